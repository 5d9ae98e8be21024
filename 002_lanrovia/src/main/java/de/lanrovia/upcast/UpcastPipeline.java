/*
 * Thin wrapper returned by UpcastEngine.makePipeline: running, setting parameters and resolving
 * variables are all delegated to the wrapped ParameterizedPipeline.
 */
package de.lanrovia.upcast;

import de.lanrovia.upcast.params.ParameterizedPipeline;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.inout.DiskFile;

public class UpcastPipeline {
    private ParameterizedPipeline engine = null;

    public UpcastPipeline(ParameterizedPipeline engine) {
        this.engine = engine;
    }

    public Object runPipeline() throws UpcastException {
        return this.engine.process();
    }

    public void setPipelineParameter(String paraName, Object pValue) {
        this.engine.getPreferenceObject(paraName, pValue);
    }

    /**
     * The license path is made absolute and converted to a URL string before being loaded.
     */
    public void setLicenseOverride(String licenseFile) throws Exception {
        this.engine.loadLicenseOverride((new DiskFile(licenseFile)).makeAbsolute(null).toURLString());
    }

    public Object getEnvironmentValue(String name) {
        return this.engine.resolveSystemVariable(name);
    }
}
