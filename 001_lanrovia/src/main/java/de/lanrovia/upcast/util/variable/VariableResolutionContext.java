package de.lanrovia.upcast.util.variable;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.upcast.catalog.ResolverContext;
import de.lanrovia.upcast.modules.Module;

import java.util.Map;

/**
 * What the variable resolvers may consult: the application, the pipeline and the module whose
 * parameters are resolved, plus the values of the map realm. It is the engine's resolver context
 * under the name the resolvers of this package use. Any of them may be null; the resolvers flag an
 * error when the one they need is missing.
 */
public class VariableResolutionContext extends ResolverContext {

    public VariableResolutionContext(UpcastApplication application, Pipeline pipeline, Module module) {
        super(application, pipeline, module);
    }

    /**
     * The map gives the values of the map realm; null gives an empty one.
     */
    public VariableResolutionContext(UpcastApplication application, Pipeline pipeline, Module module, Map map) {
        super(application, pipeline, module, map);
    }
}
