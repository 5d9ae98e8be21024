/*
 * Gives API callers a single-module conversion engine per instance, plus static helpers that build
 * and run a whole pipeline from a file. A static initializer creates one shared UpcastApplication
 * before any instance exists. Constructors, logging filters, catalogs, the logger fallback and the
 * static pipeline helpers all go through that shared object. Each instance owns one Pipeline. The
 * usual call order is: construct, set a license, call setModuleType, set module and pipeline
 * parameters, call runModule, then read getPipelineResult. setModuleType replaces any earlier
 * module, so module-level calls act on the module at index 0. Log helpers prefix every message
 * with the pipeline's user instance name.
 */
package de.lanrovia.upcast;

import de.lanrovia.license.UpcastLicense;
import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.params.ParameterizedPipeline;
import de.lanrovia.upcast.catalog.VariableResolver;
import de.lanrovia.util.Preferences;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.enc.UnicodeEncodingConverter;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.log.filter.LogEventFilter;
import de.lanrovia.util.log.helpers.MDC;

import java.io.InputStream;
import java.io.Reader;
import java.util.Iterator;
import java.util.Map;

import org.apache.xml.resolver.tools.CatalogResolver;

public class UpcastEngine {
    /**
     * Type numbers accepted by setModuleType(int), which hands them to Pipeline.getModuleAt;
     * kXMLExporterType and the deprecated kXMLRawExporterType share the value 5, so both select
     * the same module.
     */
    public static final int kRTFImporterType = 1;
    public static final int kUPLTreeProcessorType = 3;
    public static final int kUPLProcessorType = 4;
    @Deprecated
    public static final int kGroupingProcessorType = 2;
    public static final int kSectionProcessorType = 6;
    public static final int kXMLExporterType = 5;
    /**
     * @deprecated use kXMLExporterType instead.
     * @see #kXMLExporterType
     */
    @Deprecated
    public static final int kXMLRawExporterType = 5;
    public static final int kCommandlineProcessorType = 7;
    public static final int kXSLTProcessorType = 8;
    public static final int kUnicodeTranslationProcessorType = 9;
    public static final int kCSSExporterType = 11;
    public static final int kValidationProcessorType = 10;
    public static final int kPipelineVariablesProcessorType = 13;
    public static final int kXMLImporterType = 14;
    public static final int kExternalPipelineProcessorType = 15;
    public static final int kRTFExporterType = 20;

    /**
     * Assigned in every constructor; if building the Pipeline throws, the constructor throws
     * UpcastException, so no instance is returned with this still null.
     */
    private Pipeline pipeline = null;
    /**
     * Shared by all engine instances and by the static methods; it is created only once, in the
     * static initializer below.
     */
    private static UpcastApplication application = null;

    static {
        // Runs once when the class is first loaded, so every constructor and static method finds
        // the application already initialized.
        UpcastEngine.application = new UpcastApplication();
        UpcastEngine.application.initialize();
        UpcastEngine.application.logStartup(0L, "starting up in API mode ...");
        UpcastEngine.application.logStartup(2L, " ");
        UpcastEngine.application.logStartup(8L, "API mode startup finished");
    }

    /**
     * Uses the pipeline's logger once the pipeline exists, and otherwise falls back to the
     * application-wide logger.
     */
    protected LogSource getLogger4() {
        return getPipeline() == null ? UpcastEngine.application.getLogger() : getPipeline().getLogger();
    }

    /**
     * Builds the engine's API-mode Pipeline under the given instance name, then logs the new
     * instance and asks the application to reestablish its office gateway.
     */
    public UpcastEngine(final String instanceName) throws UpcastException {
        try {
            // Any Throwable from registering the application in the logging context is swallowed,
            // so a failure there never stops construction.
            MDC.put("application", getApplicationObject());
        } catch (Throwable t) {
        }

        try {
            this.pipeline = new Pipeline(UpcastEngine.application, null, Module.ClientType.API, instanceName, null);
        } catch (Exception x) {
            throw new UpcastException(x);
        }
        debugMessage("UpcastEngine object instantiated, userInstanceID=" + instanceName);
        UpcastEngine.application.logStartup(2L, " ");
        UpcastEngine.application.reestablishOfficeGateway();
    }

    /**
     * Same as the one-argument constructor, but it applies the logging filter first. The filter
     * therefore already governs the messages logged during construction; because setLoggingFilter
     * is static, it changes the filter for every engine.
     */
    public UpcastEngine(final String initialLoggerFilter,
                        final String instanceName)
        throws UpcastException {
        try {
            MDC.put("application", getApplicationObject());
        } catch (Throwable t) {
        }

        // Runs before the pipeline is created and logs nothing, so it does not depend on
        // this.pipeline.
        setLoggingFilter(initialLoggerFilter);
        try {
            this.pipeline = new Pipeline(UpcastEngine.application, null, Module.ClientType.API, instanceName, null);
        } catch (Exception x) {
            throw new UpcastException(x);
        }
        debugMessage("UpcastEngine object instantiated, userInstanceID=" + instanceName);
        UpcastEngine.application.logStartup(2L, " ");
        UpcastEngine.application.reestablishOfficeGateway();
    }

    /**
     * @deprecated use UpcastEngine(String, String) instead.
     * @see #UpcastEngine(String, String)
     */
    @Deprecated
    public UpcastEngine(final boolean enableDebugging,
                        final String instanceName)
        throws UpcastException {
        try {
            MDC.put("application", getApplicationObject());
        } catch (Throwable t) {
        }

        // Unlike the non-deprecated constructors, this try also covers the debug message, startup
        // log and gateway call, so exceptions from those are wrapped too.
        try {
            setDebuggingMode(enableDebugging);
            this.pipeline = new Pipeline(UpcastEngine.application, null, Module.ClientType.API, instanceName, null);
            debugMessage("UpcastEngine object instantiated, userInstanceID=" + instanceName);
            UpcastEngine.application.logStartup(2L, " ");
            UpcastEngine.application.reestablishOfficeGateway();
        } catch (Exception x) {
            throw new UpcastException(x);
        }
    }

    /**
     * @deprecated use UpcastEngine(String, String) instead.
     * @see #UpcastEngine(String, String)
     */
    @Deprecated
    public UpcastEngine(final int initialLoggerLevel, final String instanceName) throws UpcastException {
        try {
            MDC.put("application", getApplicationObject());
        } catch (Throwable t) {
        }

        try {
            // The level is turned into a filter spec and applied application-wide before the
            // pipeline exists, as in the boolean variant.
            setLoggingLevel(initialLoggerLevel);
            this.pipeline = new Pipeline(UpcastEngine.application, null, Module.ClientType.API, instanceName, null);
            debugMessage("UpcastEngine object instantiated, userInstanceID=" + instanceName);
            UpcastEngine.application.logStartup(2L, " ");
            UpcastEngine.application.reestablishOfficeGateway();
        } catch (Exception x) {
            throw new UpcastException(x);
        }
    }

    /**
     * Runs only the module at index 0. It clears the pipeline log, then calls init and execute,
     * and returns the pipeline's component result. Any result other than CONTINUE is turned into
     * an UpcastException built from the pipeline's log event collector. If no module is set, for
     * example after a failed license check in setModuleType, this reaches the final branch and
     * throws with code -84.
     */
    public Object runModule(String moduleInstanceID) throws UpcastException {
        if (getPipeline() == null) {
            errorMessage("Internal error: Pipeline not instantiated in UpcastEngine.");
            throw new UpcastException(new LogEvent(-83, (Object[]) null));
        } else if (getPipeline().getModules() != null && getPipeline().getModules().size() >= 1) {

            getPipeline().clearLog();

            Module m = (Module) getPipeline().getModules().get(0);
            AbstractComponent.ExecutionResult result = AbstractComponent.ExecutionResult.CONTINUE;

            debugMessage("running module " + m.getModuleInstanceNameUser());

            try {
                m.init();

                result = m.execute();

                // Execution that does not ask to continue counts as failure even though no
                // exception was thrown.
                if (result != AbstractComponent.ExecutionResult.CONTINUE) {
                    throw new UpcastException(getPipeline().getLogEventCollector());
                }
            } catch (Exception x) {
                // An UpcastException is rethrown unchanged so its log events survive; any other
                // exception is wrapped.
                if (x instanceof UpcastException) {
                    throw (UpcastException) x;
                } else {
                    throw new UpcastException(x);
                }
            } finally {
                // Runs after both success and failure, including when init throws, so the module
                // is always cleaned up after an attempt.
                m.cleanup();
            }

            debugMessage("module run finished");
            return getPipeline().getComponentResult();
        } else {
            errorMessage("Error: No current module set.");
            throw new UpcastException(new LogEvent(-84, (Object[]) null));
        }
    }

    /**
     * Replaces the pipeline's module with the one registered for moduleType. It returns the path
     * that Preferences.calcPathFromComponents builds from the new module's component instance ID
     * and "srv0". An unknown type throws with code -85 and the type number. A module the effective
     * license marks Unlicensed throws with code -40.
     */
    public String setModuleType(int moduleType) throws UpcastException {

        if (getPipeline() == null) {
            errorMessage("Internal Error: Converter not instantiated in setExportFilterType().");
            throw new UpcastException(new LogEvent(-83, (Object[]) null));
        } else {
            // Removes index 0 until the list is empty, so after addModule the new module is the
            // only entry and sits at index 0.
            while (getPipeline().getModules().size() > 0) {
                getPipeline().removeModule(0);
            }

            Module m = Pipeline.getModuleAt(moduleType);

            if (m == null) {
                errorMessage("Error: no implementation found for module of type " + moduleType);
                throw new UpcastException(new LogEvent(-85, new Object[]{new Integer(moduleType)}));
            } else {
                // The pipeline is attached before the license check because the check reads the
                // pipeline's effective license and run mode.
                m.setPipeline(getPipeline());

                if (m.getLicensingState(getPipeline().getEffectiveLicense(), getPipeline().getRunMode()) == UpcastLicense.LicenseStatus.Unlicensed) {
                    // The module is detached again. Since the old modules were already removed,
                    // the pipeline is left with no module after this throw.
                    m.setPipeline(null);
                    throw new UpcastException(new LogEvent(-40,
                        new Object[]{"the supplied license does not include the required (API-) feature(s) for the module '" + m.getDisplayedComponentClassName() + "'"}));
                } else {
                    getPipeline().addModule(m, "srv0");
                    String[] comp = new String[]{((Module) getPipeline().getModules().get(0)).getComponentInstanceID(), "srv0"};
                    ((Module) getPipeline().getModules().get(0)).updateConfiguration();
                    debugMessage("module " + moduleType + " '" + ((Module) getPipeline().getModules().get(0)).getModuleInstanceNameUser() + "' set; id=" + Preferences.calcPathFromComponents(comp));
                    return Preferences.calcPathFromComponents(comp);
                }
            }
        }
    }

    /**
     * Same steps as setModuleType(int), but the module is created from a class name by
     * Pipeline.instantiateModule; on failure the -85 event carries the name instead of a number.
     */
    public String setModuleType(String moduleClassname) throws UpcastException {

        if (getPipeline() == null) {
            errorMessage("Internal Error: Converter not instantiated in setExportFilterType().");
            throw new UpcastException(new LogEvent(-83, (Object[]) null));
        } else {
            while (getPipeline().getModules().size() > 0) {
                getPipeline().removeModule(0);
            }

            // A null result, such as for a class name that yields no module, leads to the -85
            // error below.
            Module m = Pipeline.instantiateModule(moduleClassname);

            if (m == null) {
                errorMessage("Error: no implementation found for module of type '" + moduleClassname + "'");
                throw new UpcastException(new LogEvent(-85, new Object[]{moduleClassname}));
            } else {
                m.setPipeline(getPipeline());

                if (m.getLicensingState(getPipeline().getEffectiveLicense(), getPipeline().getRunMode()) == UpcastLicense.LicenseStatus.Unlicensed) {
                    m.setPipeline(null);
                    throw new UpcastException(new LogEvent(-40,
                        new Object[]{"the supplied license does not include the required (API-) feature(s) for the module '" + m.getDisplayedComponentClassName() + "'"}));
                } else {
                    getPipeline().addModule(m, "srv0");
                    String[] comp = new String[]{((Module) getPipeline().getModules().get(0)).getComponentInstanceID(), "srv0"};
                    ((Module) getPipeline().getModules().get(0)).updateConfiguration();
                    debugMessage("module " + moduleClassname + " '" + ((Module) getPipeline().getModules().get(0)).getModuleInstanceNameUser() + "' set; id=" + Preferences.calcPathFromComponents(comp));
                    return Preferences.calcPathFromComponents(comp);
                }
            }
        }
    }

    /**
     * compPath is not read: the parameter always goes to the module at index 0, so setModuleType
     * must have been called first. The configuration is updated after every single parameter.
     */
    public void setModuleParameter(String compPath, String paraName, Object pValue) throws UpcastException {
        ((Module) getPipeline().getModules().get(0)).setParameter(paraName, pValue);
        ((Module) getPipeline().getModules().get(0)).updateConfiguration();
    }

    public void setPipelineParameter(String paraName, Object pValue) throws UpcastException {
        debugMessage("setting pipeline parameter: name=" + paraName + " value=" + pValue.toString());
        getPipeline().setParameter(paraName, pValue);
    }

    public void setPipelineVariable(String varName, Object varValue) throws UpcastException {
        debugMessage("setting pipeline variable: name=" + varName + " value=" + varValue.toString());
        // This name, matched ignoring case, is not stored as a variable; it sets the progress step
        // count instead. For example, "12" gives 12 steps, while "abc" fails to parse and gives 0.
        if (varName.equalsIgnoreCase("il:NumberOfTasks")) {
            try {
                int tot = Integer.parseInt(varValue.toString());
                getPipeline().getProgress().setStepCount((long) tot);
            } catch (Exception x) {
                getPipeline().getProgress().setStepCount(0L);
            }
        } else {
            getPipeline().setPipelineVariable(varName, varValue);
        }
    }

    public String getPipelineVariable(String varName) throws UpcastException {
        return getPipeline().getPipelineVariableString(varName, null);
    }

    public String getPipelineBaseURI() throws UpcastException {
        return getPipeline().getPipelineBase().toURLString();
    }

    /**
     * The pipeline base gets the path-only part of the file, while the parameter base gets a
     * DiskFile built from the full path with the flag true. Any failure is wrapped in
     * UpcastException.
     */
    public void setPipelineBaseURI(String pathName) throws UpcastException {
        try {
            getPipeline().setPipelineBase(new DiskFile(pathName).getPathOnly());
            getPipeline().setParamBase(new DiskFile(pathName, true));
        } catch (Exception x) {
            throw new UpcastException(x);
        }
    }

    /**
     * The four log helpers write lines such as "UpcastEngine[conv1]: running module ..." and read
     * the name from this engine's pipeline.
     */
    public void debugMessage(String msg) {
        getLogger4().debug("UpcastEngine[" + getPipeline().getModuleInstanceNameUser() + "]: " + msg);
    }

    public void errorMessage(String msg) {
        getLogger4().error("UpcastEngine[" + getPipeline().getModuleInstanceNameUser() + "]: " + msg);
    }

    public void warningMessage(String msg) {
        getLogger4().warn("UpcastEngine[" + getPipeline().getModuleInstanceNameUser() + "]: " + msg);
    }

    public void infoMessage(String msg) {
        getLogger4().info("UpcastEngine[" + getPipeline().getModuleInstanceNameUser() + "]: " + msg);
    }

    /**
     * @deprecated use setLoggingFilter() instead
     * @see #setLoggingFilter(String)
     */
    @Deprecated
    public void setDebuggingMode(boolean enable) {
        // true maps to logging level 6 and false to level 3. Both go through setLoggingLevel, so
        // the change applies to the whole application.
        if (enable) {
            setLoggingLevel(6);
        } else {
            setLoggingLevel(3);
        }

    }

    /**
     * @deprecated use setLoggingFilter() instead
     * @see #setLoggingFilter(String)
     */
    @Deprecated
    public void setLoggingLevel(int level) {
        // Although this is an instance method, the filter it builds is set on the shared
        // application and so affects every engine.
        final String filter = LogEventFilter.makeFilterSpecFromLogLevel(level);
        UpcastEngine.application.updateExternalLoggerFilter(filter);
    }

    public static void setLoggingFilter(final String filterString) {
        UpcastEngine.application.updateExternalLoggerFilter(filterString);
    }

    private Pipeline getPipeline() {
        return this.pipeline;
    }

    public String getInstanceNameUser() {
        return getPipeline().getModuleInstanceNameUser();

    }

    /**
     * Returns the application-wide entity resolver from UpcastApplication, not a resolver built
     * from this pipeline's catalogs.
     */
    public CatalogResolver getCatalogResolver() {
        getApplicationObject();
        return UpcastApplication.getGlobalEntityResolver();
    }

    /**
     * If the stream cannot be loaded, the pipeline's license is reset to null and false is
     * returned; in both cases the outcome is logged at info level.
     */
    public boolean setLicense(InputStream data) {
        final UpcastLicense license = new UpcastLicense();

        if (license.load(new InputProxy(data))) {
            getPipeline().setLicense(license);
            getLogger4().info("setting license from stream succeeded");
            return true;
        } else {
            getPipeline().setLicense((UpcastLicense) null);
            getLogger4().info("setting license from stream failed");
            return false;
        }
    }

    public boolean setLicense(String pathName) {
        // Pipeline variables in the path are expanded before it is used. Any exception inside the
        // try makes the method return false without logging.
        pathName = VariableResolver.expandDefault(getPipeline().createVariableResolutionContext(), pathName);
        try {
            getLogger4().debug("trying to set license " + new DiskFile(pathName).toLocalPathString() + "...");
            final UpcastLicense license = new UpcastLicense();

            if (license.load(new InputProxy(pathName))) {
                getPipeline().setLicense(license);
                getLogger4().debug("setting license from " + pathName + " succeeded");
                return true;
            } else {
                // On a failed load, the newly created license object is still handed to the
                // pipeline, and false is returned.
                getPipeline().setLicense(license);
                getLogger4().debug("setting license from " + pathName + " failed");
                return false;
            }
        } catch (Exception x) {
            return false;
        }
    }

    public void addCustomEncoding(InputStream propertyFile) throws UpcastException {
        try {
            // The encoding is loaded through a static UnicodeEncodingConverter method rather than
            // through this pipeline. Load errors are logged at debug level and rethrown wrapped.
            UnicodeEncodingConverter.loadCustomEncoding(new InputProxy(propertyFile));
            debugMessage("added custom encoding: n/a (stream source)");
        } catch (Exception x) {
            debugMessage("error adding custom encoding: " + x.getMessage());
            throw new UpcastException(x);
        }
    }

    public void addCustomEncoding(String pathName) throws UpcastException {
        // Variables are expanded with this pipeline's resolution context before the file is
        // opened.
        pathName = VariableResolver.expandDefault(getPipeline().createVariableResolutionContext(), pathName);
        try {
            UnicodeEncodingConverter.loadCustomEncoding(new InputProxy(new DiskFile(pathName)));
            debugMessage("added custom encoding: " + pathName);
        } catch (Exception x) {
            debugMessage("error adding custom encoding: " + x.getMessage());
            throw new UpcastException(x);
        }
    }

    public void setCustomFontConfiguration(Reader fontConfig) throws UpcastException {
        try {
            // The font configuration is loaded into this engine's pipeline; failures are logged at
            // debug level and then wrapped.
            getPipeline().loadFontConfig(new InputProxy(fontConfig));
            debugMessage("setting custom standard fonts configuration: n/a (stream source)");
        } catch (Exception x) {
            debugMessage("error setting custom 'stdfonts.config': " + x.getMessage());
            throw new UpcastException(x);
        }
    }

    public void setCustomFontConfiguration(String pathName) throws UpcastException {
        pathName = VariableResolver.expandDefault(getPipeline().createVariableResolutionContext(), pathName);
        try {
            getPipeline().loadFontConfig(new InputProxy(new DiskFile(pathName)));
            debugMessage("setting custom standard fonts configuration: " + pathName);
        } catch (Exception x) {
            debugMessage("error setting custom 'stdfonts.config': " + x.getMessage());
            throw new UpcastException(x);
        }
    }

    public void addCatalog(String catalogURL) {
        // After variable expansion, the location is turned into a URL string through DiskFile and
        // added to this pipeline's catalogs only. By contrast, the static setCatalog hands its
        // argument unchanged to UpcastApplication.addCatalog.
        catalogURL = VariableResolver.expandDefault(getPipeline().createVariableResolutionContext(), catalogURL);
        getPipeline().getCatalogs().addCatalogFile((new DiskFile(catalogURL)).toURLString());
    }

    public static void setCatalog(String catalogURL) {
        UpcastApplication.addCatalog(catalogURL);
    }

    public void discardCatalogs() {
        getPipeline().resetCatalogs();
    }

    /**
     * Returns an exception built from the pipeline's collected log events without throwing it, so
     * callers can inspect the messages after a run.
     */
    public UpcastException getCollectedMessages() {
        return new UpcastException(getPipeline().getLogEventCollector());
    }

    public void clearCollectedMessages() {
        getPipeline().getLogEventCollector().clear();
    }

    public String getEnvironmentValue(String name) {
        try {
            // Any exception, including one from calling toString on a null resolution, makes the
            // method return null.
            return getPipeline().resolveSystemVariable(name).toString();
        } catch (Exception x) {
            return null;
        }
    }

    /**
     * Meant to be paired with cleanupConversion, which also clears the pipeline's abort state so
     * the engine can be reused.
     */
    public void initializeConversion() throws UpcastException {
        getPipeline().init();
    }

    public void cleanupConversion() {
        getPipeline().cleanup();
        getPipeline().clearAbort();
    }

    public static UpcastPipeline makePipeline(final String filename) throws UpcastException {
        // Sets headless mode for the whole JVM before the pipeline is built.
        System.setProperty("java.awt.headless", "true");
        ParameterizedPipeline pp = null;
        // The file is made absolute first. A case-insensitive "ucpar" extension, as in
        // "job.UCPAR", puts the file in the fourth constructor slot; any other extension puts it
        // in the third. Non-Upcast exceptions are wrapped.
        DiskFile file = (new DiskFile(filename)).makeAbsolute(null);
        try {
            if (file.getExtension().equalsIgnoreCase("ucpar")) {
                pp = new ParameterizedPipeline(UpcastEngine.application, null, null, file, UpcastEngine.application.getExternalLogger());
            } else {
                pp = new ParameterizedPipeline(UpcastEngine.application, null, file, null, UpcastEngine.application.getExternalLogger());
            }
        } catch (UpcastException x) {
            throw x;
        } catch (Exception x) {
            throw new UpcastException(x);
        }

        return new UpcastPipeline(pp);
    }

    public static Object runPipeline(final String filename, final Map object) throws UpcastException {
        return runPipeline(filename, object, null);
    }

    /**
     * Builds a fresh pipeline from the file, independent of any engine instance. Every map key is
     * converted with toString, so the key Integer 1 becomes parameter "1". The license override is
     * applied only when given, and then the pipeline runs. A null map means no parameters are set.
     */
    public static Object runPipeline(final String filename,
                                     final Map object,
                                     final String licenseOverride)
        throws UpcastException {
        UpcastPipeline up = makePipeline(filename);
        if (object != null) {
            Iterator iter = object.keySet().iterator();

            while (iter.hasNext()) {
                Object rawKey = iter.next();
                String key = rawKey.toString();
                up.setPipelineParameter(key, object.get(rawKey));
            }
        }

        try {
            if (licenseOverride != null) {
                up.setLicenseOverride(licenseOverride);
            }
        } catch (Exception x) {
            throw new UpcastException(x);
        }

        return up.runPipeline();
    }

    /**
     * Returns null instead of throwing when no pipeline exists.
     */
    public Object getPipelineResult() {
        return getPipeline() != null ? getPipeline().getComponentResult() : null;
    }

    public static UpcastApplication getApplicationObject() {
        return UpcastEngine.application;
    }

    /**
     * Keeps the current filter spec and passes -1 as the run count, while the two-argument version
     * passes the caller's value.
     */
    public static void setLogfile(String fn) {
        getApplicationObject().getExternalLogger().reconfigure(fn, getApplicationObject().getExternalLogger().getFilterspec(), -1);
    }

    public static void setLogfile(String fn, int numRunsToKeep) {
        getApplicationObject().getExternalLogger().reconfigure(fn, getApplicationObject().getExternalLogger().getFilterspec(), numRunsToKeep);
    }
}
