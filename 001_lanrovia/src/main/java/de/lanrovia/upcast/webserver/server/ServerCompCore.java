/*
 * Presents one server request to the pipeline framework as an AbstractComponent, holding the
 * server, analyzed request, managed response, application layer, pipeline, module and URL resolver
 * passed in by its creator. It acts as a context object: pipeline and variable resolution read
 * these values through the getters. The execution hooks do no work and return null, and both
 * class-name getters return null. Each instance owns its own Preferences.
 */
package de.lanrovia.upcast.webserver.server;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.core.AppFacelessLayer;
import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.util.variable.VariableResolutionContext;
import de.lanrovia.upcast.webserver.request.AnalyzedRequest;
import de.lanrovia.upcast.webserver.response.ManagedResponse;
import de.lanrovia.upcast.webserver.session.Session;
import de.lanrovia.util.Preferences;

import org.apache.xml.resolver.tools.CatalogResolver;

public class ServerCompCore extends AbstractComponent {
	
	private Server server = null;
	private AnalyzedRequest analyzedRequest = null;
	private ManagedResponse managedResponse = null;
	private AppFacelessLayer appFacelessLayer = null;
	private Pipeline pipeline = null;
	private Module module = null;
	private ServerURLResolver serverURLResolver = null;
	private Preferences preferences = new Preferences("upcast-pipeline", 4);
	
	public ServerCompCore(Server server, AnalyzedRequest analyzedRequest, ManagedResponse managedResponse, AppFacelessLayer appFacelessLayer, Pipeline pipeline, Module module, ServerURLResolver serverURLResolver) {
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
	 * Callers get a null ExecutionResult.
	 */
	@Override
	protected ExecutionResult performAction() {
		// if this should ever be called...
		return null;
	}
  
  protected ExecutionResult runComponentFinalizers(ExecutionResult actionResult, boolean isLastExecution) {
   // if this should ever be called...
   return null;
  }
  
	@Override
	public Pipeline getPipeline() {
		return pipeline;
	}
	
	/**
	 * Needs a non-null pipeline; the root is looked up through it on each call.
	 */
	public Pipeline getRootPipeline() {
		return pipeline.getRootPipeline();
	}

	@Override
	public VariableResolutionContext createVariableResolutionContext() {
	  // The context joins the same application, pipeline and module this component holds.
	  final AppFacelessLayer appObject = getAppObject();
		final Pipeline pipeline = getPipeline();
		return new VariableResolutionContext(appObject, pipeline, module);
	}

	@Override
	public AppFacelessLayer getAppObject() {
		return appFacelessLayer;
	}
	
	public Module getModule() {
		return module;
	}
	
	public Server getServer() {
		return server;
	}
	
	/**
	 * The session is not stored here; it is read from the analyzed request on each call.
	 */
	public Session getSession() {
		return analyzedRequest.getSession();
	}

	public AnalyzedRequest getAnalyzedRequest() {
		return analyzedRequest;
	}
	
	public ManagedResponse getManagedResponse() {
		return managedResponse;
	}
	
	/**
	 * The ServerURLResolver is returned through its CatalogResolver supertype, so callers get the
	 * same object but cannot add rules through this reference.
	 */
	public CatalogResolver getResolver() {
		return serverURLResolver;
	}

  @Override
  public String getDisplayedComponentClassName() {
    return null;
  }

  @Override
  public String getInternalComponentClassName() {
    return null;
  }

  // not implemented by this component
  protected ExecutionResult finalizeResult(ExecutionResult actionResult, boolean isLastExecution) {
    // if this should ever be called...
    return null;
  }
}
