package de.lanrovia.upcast.webserver.server;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.core.AppFacelessLayer;
import de.lanrovia.upcast.core.ComponentCore;
import de.lanrovia.upcast.modules.ModuleBase;
import de.lanrovia.upcast.util.variable.VariableResolutionContext;
import de.lanrovia.upcast.webserver.request.AnalyzedRequest;
import de.lanrovia.upcast.webserver.response.ManagedResponse;
import de.lanrovia.upcast.webserver.session.Session;
import de.lanrovia.util.Preferences;

import org.apache.xml.resolver.tools.CatalogResolver;

/**
 * Only hands out the request-scoped context: server, request, response, pipeline, module and
 * resolver. Its action methods return null or throw.
 */
public class ServerCompCore extends ComponentCore {
	
	private Server server = null;
	private AnalyzedRequest analyzedRequest = null;
	private ManagedResponse managedResponse = null;
	private AppFacelessLayer appFacelessLayer = null;
	private Pipeline pipeline = null;
	private ModuleBase module = null;
	private ServerURLResolver serverURLResolver = null;
	/**
	 * Each instance gets its own Preferences object.
	 */
	private Preferences preferences = new Preferences("upcast-pipeline", 4);
	
	public ServerCompCore(Server server, AnalyzedRequest analyzedRequest, ManagedResponse managedResponse, AppFacelessLayer appFacelessLayer, Pipeline pipeline, ModuleBase module, ServerURLResolver serverURLResolver) {
		this.server = server;
		this.analyzedRequest = analyzedRequest;
		this.managedResponse = managedResponse;
		this.appFacelessLayer = appFacelessLayer;
		this.pipeline = pipeline;
		this.module = module;
		this.serverURLResolver = serverURLResolver; 
	}

  @Override
  public String getHumanReadableLoggingContextRepresentation() {
    return "todo-getHumanReadableLoggingContextRepresentation";
  }
	
	@Override
	public Preferences getPreferences() {
	  return preferences;
	}

	/**
	 * Callers get a null ActionResult.
	 */
	@Override
	protected ActionResult performAction() {
		// if this should ever be called...
		return null;
	}
  
  protected ActionResult runComponentFinalizers(ActionResult actionResult, boolean isLastExecution) {
   // if this should ever be called...
   return null;
  }
  
	@Override
	public Pipeline getPipeline() {
		return pipeline;
	}
	
	@Override
	public Pipeline getRootPipeline() {
		// Throws if the component was built with a null pipeline.
		return pipeline.getRootPipeline();
	}

	@Override
	public VariableResolutionContext createVariableResolutionContext() {
	  final AppFacelessLayer appObject = getAppObject();
		final Pipeline pipeline = getPipeline();
		// Built through getAppObject and getPipeline, so overriding those changes the context.
		return new VariableResolutionContext(appObject, pipeline, module);
	}

	@Override
	public AppFacelessLayer getAppObject() {
		return appFacelessLayer;
	}
	
	@Override
	public ModuleBase getModule() {
		return module;
	}
	
	@Override
	public Server getServer() {
		return server;
	}
	
	@Override
	public Session getSession() {
		// The session always comes from the analyzed request.
		return analyzedRequest.getSession();
	}

	@Override
	public AnalyzedRequest getAnalyzedRequest() {
		return analyzedRequest;
	}
	
	public ManagedResponse getManagedResponse() {
		return managedResponse;
	}
	
	@Override
	public CatalogResolver getResolver() {
		return serverURLResolver;
	}

  /**
   * Callers must accept null class names.
   */
  @Override
  public String getDisplayedComponentClassName() {
    return null;
  }

  @Override
  public String getInternalComponentClassName() {
    return null;
  }

  // not implemented by this component
  protected ActionResult finishAction(ActionResult actionResult, boolean isLastExecution) {
    // if this should ever be called...
    return null;
  }
}
