/*
 * Presents one server request to the pipeline framework in the same context role as
 * ServerCompCore, but holds a ResponseWriter, an UpcastApplication and a CatalogRewriteResolver.
 * The getters pass these objects to pipeline and variable resolution. Both execution hooks return
 * null, and both component class-name getters return null.
 */
package de.lanrovia.upcast.webserver.server;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.util.variable.VariableResolutionContext;
import de.lanrovia.upcast.webserver.request.AnalyzedRequest;
import de.lanrovia.upcast.webserver.response2.ResponseWriter;
import de.lanrovia.upcast.webserver.session.Session;
import de.lanrovia.util.Preferences;

import org.apache.xml.resolver.tools.CatalogResolver;

public class ServerComponent extends AbstractComponent {
	
	private Server server = null;
	private AnalyzedRequest analyzedRequest = null;
	private ResponseWriter responseWriter = null;
	private UpcastApplication appFacelessLayer = null;
	private Pipeline pipeline = null;
	private Module module = null;
	private CatalogRewriteResolver serverURLResolver = null;
	/**
	 * Each component gets its own Preferences instance rather than sharing one.
	 */
	private Preferences preferences = new Preferences("upcast-pipeline", 4);
	
	public ServerComponent(Server server, AnalyzedRequest analyzedRequest, ResponseWriter responseWriter, UpcastApplication appFacelessLayer, Pipeline pipeline, Module module, CatalogRewriteResolver serverURLResolver) {
		this.server = server;
		this.analyzedRequest = analyzedRequest;
		this.responseWriter = responseWriter;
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
	 * finalizeResult and performAction both return null, so running this component yields no
	 * result.
	 */
	@Override
	protected ExecutionResult finalizeResult(ExecutionResult actionResult, boolean isLastExecution) {
	  // if this should ever be called...
	  return null;
	}
	
	/**
	 * Callers get a null ExecutionResult.
	 */
	@Override
	protected ExecutionResult performAction() {
		// if this should ever be called...
		return null;
	}
  
	@Override
	public Pipeline getPipeline() {
		return pipeline;
	}
	
	public Pipeline getRootPipeline() {
		return pipeline.getRootPipeline();
	}

	@Override
	public VariableResolutionContext createVariableResolutionContext() {
	  // Built from the held application, pipeline and module, so variables resolve in this
	  // request's context.
	  final UpcastApplication appObject = getAppObject();
		final Pipeline pipeline = getPipeline();
		return new VariableResolutionContext(appObject, pipeline, module);
	}

	@Override
	public UpcastApplication getAppObject() {
		return appFacelessLayer;
	}
	
	public Module getModule() {
		return module;
	}
	
	public Server getServer() {
		return server;
	}
	
	/**
	 * Read from the analyzed request on each call rather than stored here.
	 */
	public Session getSession() {
		return analyzedRequest.getSession();
	}

	public AnalyzedRequest getAnalyzedRequest() {
		return analyzedRequest;
	}
	
	/**
	 * Despite the getter's name, this returns the ResponseWriter given to the constructor.
	 */
	public ResponseWriter getManagedResponse() {
		return responseWriter;
	}
	
	public CatalogResolver getResolver() {
		// The same resolver object is returned, so rules later added to it through
		// resolveFromCatalog are seen by every holder of this reference.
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
	
}
