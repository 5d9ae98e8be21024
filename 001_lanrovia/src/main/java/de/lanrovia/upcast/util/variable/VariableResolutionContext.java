package de.lanrovia.upcast.util.variable;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.core.AppFacelessLayer;
import de.lanrovia.upcast.core.ComponentCore;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.sys.HostProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * What the variable resolvers may consult: the application, the pipeline (the "converter") and the
 * module whose parameters are resolved. Any of them may be null; the resolvers flag an error when
 * the one they need is missing.
 */
public class VariableResolutionContext {
    private AppFacelessLayer application;
    private Pipeline converter;
    private ComponentCore module;
    private Map map;

    public VariableResolutionContext(AppFacelessLayer application, Pipeline converter, ComponentCore module) {
        this(application, converter, module, null);
    }

    /**
     * The map gives the values of the map realm; null gives an empty one.
     */
    public VariableResolutionContext(AppFacelessLayer application, Pipeline converter, ComponentCore module, Map map) {
        this.application = application;
        this.converter = converter;
        this.module = module;
        this.map = map != null ? map : new HashMap();
    }

    public final AppFacelessLayer getApplication() {
        return application;
    }

    public final Pipeline getConverter() {
        return converter;
    }

    public final Pipeline getPipeline() {
        return converter;
    }

    public final ComponentCore getModule() {
        return module;
    }

    /**
     * The values of the map realm.
     */
    public final Map getMap() {
        return map;
    }

    /**
     * Relative include locations resolve against the pipeline's folder, or the current folder
     * when there is no pipeline.
     */
    public final DiskFile getPipelineBase() {
        return converter != null ? converter.getPipelineBase() : new DiskFile(HostProperties.getCurrentDir());
    }
}
