/*
 * Carries what a lookup may need: the application, pipeline and module, any of which may be null,
 * plus a parameter map. Resolvers check the object their realm needs and record an error when it
 * is missing.
 */
package de.lanrovia.upcast.catalog;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.sys.HostProperties;

import java.util.HashMap;
import java.util.Map;

public class ResolverContext {
    private Pipeline pipeline = null;
    private UpcastApplication application = null;
    private Module module = null;
    private Map parameters = null;
    private int depth = 0;

    public ResolverContext(final UpcastApplication application, final Pipeline pipeline, final Module module) {
        this(application, pipeline, module, null);
    }

    public ResolverContext(final UpcastApplication application, final Pipeline pipeline, final Module module, final Map parameters) {
        this.application = application;
        this.pipeline = pipeline;
        this.module = module;
        // A null map becomes an empty HashMap, so map lookups need no null check; a given map is
        // stored by reference, not copied.
        this.parameters = parameters != null ? parameters : new HashMap();
    }

    public final UpcastApplication getApplication() {
        return application;
    }

    public final Pipeline getPipeline() {
        return pipeline;
    }

    public final Module getModule() {
        return module;
    }

    public final Map getParameters() {
        return parameters;
    }

    /**
     * Base for relative include paths: the pipeline's base when a pipeline is set, else the
     * current directory.
     */
    public final DiskFile getBaseFile() {
        if (getPipeline() != null) {
            return getPipeline().getPipelineBase();
        }
        else {
            return new DiskFile(HostProperties.getCurrentDir());
        }
    }
}
