/*
 * Provides the shared base for pipeline components. Each component instance reads and writes its
 * parameters in a Preferences store under a class/instance/parameter path, with optional variable
 * expansion, and gets its own logging. A run goes through execute, which renames the log source,
 * logs a start message, calls updateConfiguration and executeAction, then logs the elapsed time
 * and the component result. executeAction asks checkInitialization whether to run, calls reset and
 * performAction, and passes the outcome to finishAction. Sources and sinks of several types become
 * input or output proxies, with string and URI locations resolved through the pipeline's catalogs
 * against the pipeline base. Component results and pipeline variables live in the pipeline, while
 * UPL variables live in a per-component store that can be replaced.
 */
package de.lanrovia.upcast.core;

import de.lanrovia.upcast.app.UpcastApplicationBase;
import de.lanrovia.common.Params;
import de.lanrovia.security.UpcastLicense;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.modules.ModuleBase;
import de.lanrovia.upcast.upl.prg.EvaluationException;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.util.UPLVariableStore;
import de.lanrovia.upcast.upl.util.UPLValueConverter;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.util.InputProxyEnhanced;
import de.lanrovia.upcast.util.OutputProxyEnhanced;
import de.lanrovia.upcast.util.namespace.QualifiedName;
import de.lanrovia.upcast.util.variable.VariableExpander;
import de.lanrovia.upcast.util.variable.VariableResolutionContext;
import de.lanrovia.upcast.webserver.request.AnalyzedRequest;
import de.lanrovia.upcast.webserver.server.Server;
import de.lanrovia.upcast.webserver.session.Session;
import de.lanrovia.util.Preferences;
import de.lanrovia.util.Utility;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.inout.OutputProxy;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.log.LogEventCollector;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.log.filter.LogEventFilter;
import de.lanrovia.util.log.helpers.LoggingContextObject;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.management.Notification;
import javax.management.NotificationListener;

import org.apache.xml.resolver.tools.CatalogResolver;

/**
 * Subclasses supply the preferences store, both class names, the pipeline and module, the
 * resolver, the app object, the variable resolution context and the performAction/finishAction
 * pair; everything else here is shared.
 */
@SuppressWarnings({"UnnecessaryBoxing", "CallToNumericToString"})
public abstract class ComponentCore implements LoggingContextObject, NotificationListener {
    // Outcome of a run, returned by execute, executeAction, performAction and finishAction;
    // executeAction sets TERMINATE when the action throws or initialization asks to stop.
    public static enum ActionResult {CONTINUE, TERMINATE}

    // Decision returned by checkInitialization and read by executeAction: EXECUTE runs reset and
    // performAction, SKIP bypasses them and keeps CONTINUE, and TERMINATE bypasses them and yields
    // TERMINATE.
    public static enum InitializationResult {EXECUTE, SKIP, TERMINATE}

    // Second component of every preference path; while it is empty, updateLogFilter does not write
    // the filter spec back.
    protected String componentInstanceID = "";
    public static final String kConverterUserInstanceIDParamName = "UserInstanceID";
    public static final String kInstanceIDParamName = "InstanceID";
    // Field initializers run in declaration order during construction, so this name is built while
    // the instance ID still holds its initial empty value; execute and updateConfiguration rebuild
    // it once the ID is set. getInternalComponentClassName is called here from the base
    // constructor, before subclass fields are initialized, so its implementation must not depend
    // on them.
    private LogSource logSource = new LogSource("LOGSRC:" + getInternalComponentClassName() + "#" + getComponentInstanceID() + "@" +
            System.identityHashCode(this));
    // Gathers this instance's log events from logSource; its filter starts from the system logging
    // bridge's filter spec with no inherited filter and is later adjusted by updateLogFilter.
    private LogEventCollector logEventCollector =
            new LogEventCollector("LogCollector " + getInternalComponentClassName() + "#" + getComponentInstanceID() +
                    "@" + System.identityHashCode(this),
                    logSource, new LogEventFilter(UpcastApplicationBase.gSystemLoggingBridge.getFilterspec(), (LogEventFilter) null));
    // Set through setLogicalParent, whose log filter this instance then inherits; null means no
    // parent.
    private ComponentCore logicalParent = null;

    // Changing the ID moves all later parameter reads and writes to another preference subtree;
    // the log names only follow at the next updateConfiguration or execute.
    public void setComponentInstanceID(String instanceID) {
        this.componentInstanceID = instanceID;
    }

    public String getComponentInstanceID() {
        return componentInstanceID;
    }

    public abstract Preferences getPreferences();

    // Builds the path [internal class name, instance ID, parameter], so each component instance
    // reads and writes its own preference subtree; every parameter getter, setter, remover,
    // existence check and finder goes through it.
    public String calcPreferencePath(String parameter) {
        return Preferences.calcPathFromComponents(new String[]{getInternalComponentClassName(), getComponentInstanceID(), parameter});
    }

    private String readString(String parameter, String defaultValue) {
        return getPreferences().getPreferenceAsString(calcPreferencePath(parameter), defaultValue);
    }

    private int readInt(String parameter, int defaultValue) {
        return getPreferences().getPreferenceAsInt(calcPreferencePath(parameter), defaultValue);
    }

    private long readLong(String parameter, long defaultValue) {
        return getPreferences().getPreferenceAsLong(calcPreferencePath(parameter), defaultValue);
    }

    private boolean readBoolean(String parameter, boolean defaultValue) {
        return getPreferences().getPreferenceAsBoolean(calcPreferencePath(parameter), defaultValue);
    }

    private double readDouble(String parameter, double defaultValue) {
        return getPreferences().getPreferenceAsDouble(calcPreferencePath(parameter), defaultValue);
    }

    private Object readObject(String parameter, Object defaultValue) {
        return getPreferences().getPreference(calcPreferencePath(parameter), defaultValue);
    }

    @SuppressWarnings({"unchecked"})
    private ArrayList readArray(String parameter, ArrayList defaultValue) {
        return getPreferences().getPreferenceAsArray(calcPreferencePath(parameter), defaultValue);
    }

    // The prefix is scoped like a parameter, so only preferences under this instance's path are
    // searched.
    public List<String> findPreferences(String prefixPath) {
        return getPreferences().findPreferences(calcPreferencePath(prefixPath));
    }

    // The typed getters hand the instance-scoped path and defaultValue to the matching Preferences
    // accessor and return whatever that accessor yields.
    public final boolean getParameterBoolean(String parameter, boolean defaultValue) {
        return readBoolean(parameter, defaultValue);
    }

    public final int getParameterInt(String parameter, int defaultValue) {
        return readInt(parameter, defaultValue);
    }

    public final long getParameterLong(String parameter, long defaultValue) {
        return readLong(parameter, defaultValue);
    }

    public final double getParameterDouble(String parameter, double defaultValue) {
        return readDouble(parameter, defaultValue);
    }

    public final String getParameterString(String parameter, String defaultValue) {
        return readString(parameter, defaultValue);
    }

    public final Object getParameterObject(String parameter, Object defaultValue) {
        return readObject(parameter, defaultValue);
    }

    @SuppressWarnings({"unchecked"})
    public final ArrayList getParameterArray(String parameter, ArrayList defaultValue) {
        return readArray(parameter, defaultValue);
    }

    public final Rectangle getParameterRectangle(String parameter, Rectangle defaultValue) {
        return getPreferences().getPreferenceAsRectangle(calcPreferencePath(parameter), defaultValue);
    }

    public final Point getParameterPoint(String parameter, Point defaultValue) {
        return getPreferences().getPreferenceAsPoint(calcPreferencePath(parameter), defaultValue);
    }

    public final Dimension getParameterDimension(String parameter, Dimension defaultValue) {
        return getPreferences().getPreferenceAsDimension(calcPreferencePath(parameter), defaultValue);
    }

    // Runs checkParameterState first. In state 2 the old entry is removed and a message logged
    // before the new value is written; in state 1 the message is only logged.
    public void setParameter(String parameter, Object object) {
        checkParameterState(parameter);
        getPreferences().setPreference(calcPreferencePath(parameter), object);
    }

    // Looks up the name's state in Params. State 1 logs one message, state 2 logs another and
    // removes the stored parameter, and any other state does nothing; the state is returned to the
    // caller.
    protected int checkParameterState(String parameterName) {
        int alteringState = Params.getState(parameterName);
        switch (alteringState) {
            case 1:
                getLogger().message(-183, parameterName, "");
                break;
            case 2:
                getLogger().message(-184, parameterName, "");
                removeParameter(parameterName);
                break;
            default:
                break;
        }
        return alteringState;
    }

    public void removeParameter(String parameter) {
        getPreferences().removePreference(calcPreferencePath(parameter));
    }

    public boolean existsParameter(String parameter) {
        return getPreferences().existsPreference(calcPreferencePath(parameter));
    }

    // Each issue method forwards to the log source with a fixed message key and returns the
    // resulting event.
    public LogEvent issueError(String message) {
        return getLogger().message(-1, message);
    }

    public LogEvent issueFatal(String message) {
        return getLogger().message(-167, message);
    }

    public LogEvent issueWarning(String message) {
        return getLogger().message(-174, message);
    }

    public LogEvent issueMessage(int messageKeyword, Object[] params) {
        return getLogger().message(messageKeyword, params);
    }

    public LogEvent issueDetail(String message, Object[] params) {
        return getLogger().messageOverride(-164, message, params);
    }

    public LogEvent issueInfo(String message) {
        return getLogger().message(-175, message);
    }

    // Maps a numeric level onto three logger calls: up to 3 goes to debug, 4 to 7 goes to verbose,
    // and above 7 goes to detail, so level 5 yields a verbose event. When debug output is disabled
    // nothing is logged and null is returned, so callers must accept a null event.
    public LogEvent issueDebug(int level, String message) {
        if (getLogger().isDebugEnabled()) {
            if (level <= 3) return getLogger().debug(message);
            else if (level <= 7) return getLogger().verbose(message);
            else return getLogger().detail(message);
        }
        return null;
    }

    // Falls back to the displayed class name when no user name is stored.
    public final String getModuleInstanceNameUser() {
        return getParameterString("InstanceNameUser", getDisplayedComponentClassName());
    }

    // Stores through setParameter, so the parameter state check applies.
    public final void setModuleInstanceNameUser(String theName) {
        setParameter("InstanceNameUser", theName);
    }

    public LogSource getLogger() {
        return logSource;
    }

    public final LogEventCollector getLogEventCollector() {
        return logEventCollector;
    }

    public abstract String getDisplayedComponentClassName();

    public abstract String getInternalComponentClassName();

    // A Throwable from updateConfiguration or executeAction is printed, logged as fatal and not
    // propagated; because the assignment never completed, the result stays CONTINUE. The end
    // message reports the elapsed time in seconds, for example 1234 ms becomes "1.234s", together
    // with the current component result.
    public ActionResult execute() {
        ActionResult actionResult = ActionResult.CONTINUE;
        long startTimeMillis = System.currentTimeMillis();
        System.currentTimeMillis();
        // Refreshes the log source name so that it carries the instance ID set after construction.
        getLogger().setName("LOGSRC:" + getInternalComponentClassName() + "#" + getComponentInstanceID() + "@" + System.identityHashCode(this));
        issueMessage(-219, new Object[]{getModuleInstanceNameUser(), " (ver. " + getVersionString() + ")"});
        try {
            updateConfiguration();
            actionResult = executeAction();
        }
        catch (Throwable e) {
            e.printStackTrace();
            getLogger().fatal(e.toString(), e);
        }
        long endTimeMillis = System.currentTimeMillis();
        long execTimeMillis = endTimeMillis - startTimeMillis;
        issueMessage(-220, new Object[]{getModuleInstanceNameUser(), Double.toString(execTimeMillis / 1000.0) + "s", getComponentResult()});
        return actionResult;
    }

    // Joins version and build, for example "3.1" and "42" give "3.1 build 42"; with neither
    // parameter set the result is " build ".
    protected String getVersionString() {
        return getComponentVersion() + " build " + getComponentBuild();
    }

    // Read with variable expansion, so the stored parameter may contain variable expressions.
    protected String getComponentVersion() {
        return getParameterStringResolve("ComponentVersion", "");
    }

    protected String getComponentBuild() {
        return getParameterStringResolve("ComponentBuild", "");
    }

    // The default lets every run execute; override it to return SKIP or TERMINATE.
    protected InitializationResult checkInitialization() {
        return InitializationResult.EXECUTE;
    }

    // Receives the run's result and whether cleanup should happen; its return value becomes the
    // result of executeAction.
    protected abstract ActionResult finishAction(ActionResult actionResult, boolean callCleanup);

    // checkInitialization is called outside the try, so an exception there escapes to execute
    // without reaching finishAction. Only an EXECUTE result calls reset and then performAction.
    protected final ActionResult executeAction() {
        ActionResult actionResult = ActionResult.CONTINUE;
        boolean callCleanup = false;
        InitializationResult initializationResult = checkInitialization();

        if (initializationResult == InitializationResult.EXECUTE) {
            try {
                reset();
                actionResult = performAction();
                // Set only after performAction returns normally, so finishAction is asked to clean
                // up only after a completed action.
                callCleanup = true;
            }
            catch (Exception e) {
                // An Exception from reset or performAction stops the pipeline and is logged as
                // fatal; Errors are not caught here and reach the catch in execute.
                actionResult = ActionResult.TERMINATE;
                issueFatal(e.toString());
            }
        } else if (initializationResult == InitializationResult.TERMINATE) {
            issueInfo("terminating pipeline execution in " + getModuleInstanceNameUser() + " based on the result of its initialize() function");
            actionResult = ActionResult.TERMINATE;
        } else {
            // In the SKIP case the result stays CONTINUE and callCleanup stays false.
            issueInfo("skipping execution of " + getModuleInstanceNameUser() + " based on the result of its initialize() function");
        }
        return finishAction(actionResult, callCleanup);
    }

    protected abstract ActionResult performAction();

    // Renames both the log source and the log collector after the current class name and instance
    // ID; execute calls this before each run.
    public void updateConfiguration() {
        getLogger().setName("LOGSRC:" + getInternalComponentClassName() + "#" + getComponentInstanceID() + "@" + System.identityHashCode(this));
        getLogEventCollector().setName("LOGCOLL:" + getInternalComponentClassName() + "#" + getComponentInstanceID() + "@" +
                System.identityHashCode(this));
    }

    // Empty hooks for subclasses; of the three, only reset is called here, by executeAction just
    // before performAction.
    public void initializeConfiguration() {
        ;
    }

    public void reset() {
        ;
    }

    public void init() {
        ;
    }

    // Clears the events gathered by this instance and asks the app object to drop the log writers
    // registered for it.
    public void cleanup() {
        getLogEventCollector().clear();
        getAppObject().discardLogWriters(this);
    }

    public abstract Pipeline getPipeline();
    
    public abstract Pipeline getRootPipeline();

    public abstract ModuleBase getModule();

    // These defaults return null; subclasses override them to supply a server, session or analyzed
    // request.
    public Server getServer() {return null;}
    
    public Session getSession() {return null;}

    public AnalyzedRequest getAnalyzedRequest() {return null;}

    // Turns a source into an InputProxy. Strings and URIs are resolved through the pipeline's
    // catalogs relative to the pipeline base URL and opened as a DiskFile of the resolved system
    // ID. Streams and readers are wrapped, and an existing InputProxy is returned as is. Null or
    // any other type returns null.
    public InputProxy resolveInputSource(Object source) {
        try {
            if (source instanceof String) {
                String sourceFile = source.toString();
                String systemId = getPipeline().getCatalogs().resolve(sourceFile, getPipeline().getPipelineBase().toURLString()).getSystemId();
                return new InputProxy(new DiskFile(systemId));
            }
            else if (source instanceof URI) {
                String sourceFile = ((URI) source).toString();
                String systemId = getPipeline().getCatalogs().resolve(sourceFile, getPipeline().getPipelineBase().toURLString()).getSystemId();
                return new InputProxy(new DiskFile(systemId));
            }
            else if (source instanceof InputStream) {
                return new InputProxy((InputStream) source);
            }
            else if (source instanceof Reader) {
                return new InputProxy((Reader) source);
            }
            else if (source instanceof InputProxy) {
                return (InputProxy) source;
            }
        }
        catch (Exception e) {
            // Any exception while resolving falls back to opening the source's string form
            // directly as a DiskFile; if that also fails, a debug message is logged and null is
            // returned.
            if (source != null) {
                String sourceFile = source.toString();
                try {
                    return new InputProxy(new DiskFile(sourceFile));
                }
                catch (Exception ex) {
                    getLogger().debug("could not resolve " + source + " to an InputProxy: returning null");
                    return null;
                }
            }
        }
        return null;
    }

    // A String is split into lines and each line is resolved separately; a List resolves each
    // element and drops null results; anything else becomes a single entry. Only the List case
    // filters nulls, so the other two cases can add null entries. An exception prints its stack
    // trace and returns the entries collected so far.
    public ArrayList<InputProxy> resolveInputSourceArray(Object source) {
        ArrayList<InputProxy> inputSourceArray = new ArrayList<InputProxy>();
        try {
            if (source instanceof String) {
                ArrayList lines = Utility.splitTextToLines(source.toString(), true, true);
                for (int i = 0; i < lines.size(); i++) {
                    inputSourceArray.add(resolveInputSource(lines.get(i).toString()));
                }
            }
            else if (source instanceof List) {
                List list = (List) source;
                for (int i = 0; i < list.size(); i++) {
                    InputProxy resolveInputSource = resolveInputSource(list.get(i));
                    if (resolveInputSource != null) inputSourceArray.add(resolveInputSource);
                }
            }
            else {
                inputSourceArray.add(resolveInputSource(source));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return inputSourceArray;
    }

    // Works like resolveInputSourceArray but produces enhanced proxies bound to the given context.
    // An EvaluationException is wrapped in a RuntimeException so it still reaches the caller,
    // while other exceptions are printed and the partial list is returned.
    @SuppressWarnings({"unchecked"})
    public ArrayList<InputProxy> resolveInputSourceEnhancedArray(Object source, Context context) {
        ArrayList inputSourceArray = new ArrayList();
        try {
            if (source instanceof String) {
                ArrayList lines = Utility.splitTextToLines(source.toString(), true, true);
                for (int i = 0; i < lines.size(); i++) {
                    inputSourceArray.add(resolveInputSourceEnhanced(lines.get(i).toString(), context));
                }
            }
            else if (source instanceof List) {
                List list = (List) source;
                for (int i = 0; i < list.size(); i++) {
                    InputProxyEnhanced resolveInputSource = resolveInputSourceEnhanced(list.get(i), context);
                    if (resolveInputSource != null) inputSourceArray.add(resolveInputSource);
                }
            }
            else {
                inputSourceArray.add(resolveInputSourceEnhanced(source, context));
            }
        }
        catch (EvaluationException ee) {
            throw new RuntimeException(ee);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return inputSourceArray;
    }

    // Output counterpart of resolveInputSource; resolved file paths are made absolute against the
    // user.dir system property, which defaults to an empty base. An empty String matches no branch
    // here and returns null.
    public OutputProxy resolveOutputDestination(Object sink) {
        try {
            if (sink instanceof String && ((String) sink).length() > 0) {
                String sinkFile = sink.toString();
                String systemId = getPipeline().getCatalogs().resolve(sinkFile, getPipeline().getPipelineBase().toURLString()).getSystemId();
                return new OutputProxy(new DiskFile(systemId).makeAbsolute(System.getProperty("user.dir", "")));
            }
            else if (sink instanceof URI) {
                String sinkFile = ((URI) sink).toString();
                String systemId = getPipeline().getCatalogs().resolve(sinkFile, getPipeline().getPipelineBase().toURLString()).getSystemId();
                return new OutputProxy(new DiskFile(systemId).makeAbsolute(System.getProperty("user.dir", "")));
            }
            else if (sink instanceof OutputStream) {
                return new OutputProxy((OutputStream) sink);
            }
            else if (sink instanceof Writer) {
                return new OutputProxy((Writer) sink);
            }
            else if (sink instanceof OutputProxy) {
                return (OutputProxy) sink;
            }
        }
        catch (Exception e) {
            // The fallback treats the sink's string form as a file path and again makes it
            // absolute; a second failure logs a debug message and returns null.
            if (sink != null) {
                String sourceFile = sink.toString();
                try {
                    return new OutputProxy(new DiskFile(sourceFile).makeAbsolute(System.getProperty("user.dir", "")));
                }
                catch (Exception ex) {
                    getLogger().debug("could not resolve " + sink + " to an OutputProxy: returning null");
                    return null;
                }
            }
        }
        return null;
    }

    // A QualifiedName becomes a proxy bound to the context. A string starting with "upcast:" or
    // equal to "-" is passed as text together with the context's component instead of being
    // resolved as a file. An EvaluationException is rethrown unchanged; other exceptions take the
    // file-path fallback.
    public OutputProxyEnhanced resolveOutputDestinationEnhanced(Object sink, Context context) throws
            EvaluationException {
        try {
            if (sink instanceof QualifiedName) {
                return new OutputProxyEnhanced((QualifiedName) sink, context);
            }
            else if (sink instanceof String && ((String) sink).length() > 0) {
                if (sink.toString().startsWith("upcast:") || sink.toString().equals("-")) {
                    return new OutputProxyEnhanced(sink.toString(), context.getComponent());
                }
                else {
                    String sinkFile = sink.toString();
                    String systemId = getPipeline().getCatalogs().resolve(sinkFile, getPipeline().getPipelineBase().toURLString()).getSystemId();
                    return new OutputProxyEnhanced(new DiskFile(systemId).
                            makeAbsolute(System.getProperty("user.dir", "")));
                }
            }
            else if (sink instanceof URI) {
                String sinkFile = ((URI) sink).toString();
                String systemId = getPipeline().getCatalogs().resolve(sinkFile, getPipeline().getPipelineBase().toURLString()).getSystemId();
                return new OutputProxyEnhanced(new DiskFile(systemId).
                        makeAbsolute(System.getProperty("user.dir", "")));
            }
            else if (sink instanceof OutputStream) {
                return new OutputProxyEnhanced((OutputStream) sink);
            }
            else if (sink instanceof Writer) {
                return new OutputProxyEnhanced((Writer) sink);
            }
            else if (sink instanceof OutputProxyEnhanced) {
                return (OutputProxyEnhanced) sink;
            }
        }
        catch (EvaluationException ee) {
            throw ee;
        }
        catch (Exception e) {
            if (sink != null) {
                String sourceFile = sink.toString();
                try {
                    return new OutputProxyEnhanced(new DiskFile(sourceFile).makeAbsolute(System.getProperty("user" +
                            ".dir", "")));
                }
                catch (Exception ex) {
                    getLogger().debug("could not resolve " + sink + " to an OutputProxyEnhanced: returning null");
                    return null;
                }
            }
        }
        return null;
    }

    // Input counterpart of resolveOutputDestinationEnhanced. Here only the "upcast:" prefix
    // bypasses file resolution, so "-" is treated as an ordinary path. An empty String or an
    // unsupported type returns null.
    public InputProxyEnhanced resolveInputSourceEnhanced(Object source, Context context) throws EvaluationException {
        try {
            if (source instanceof QualifiedName) {
                return new InputProxyEnhanced((QualifiedName) source, context);
            }
            else if (source instanceof String && ((String) source).length() > 0) {
                if (source.toString().startsWith("upcast:")) {
                    return new InputProxyEnhanced(source.toString(), context.getComponent());
                }
                else {
                    String sourceFile = source.toString();
                    String systemId = getPipeline().getCatalogs().resolve(sourceFile, getPipeline().getPipelineBase().toURLString()).getSystemId();
                    return new InputProxyEnhanced(new DiskFile(systemId).
                            makeAbsolute(System.getProperty("user.dir", "")));
                }
            }
            else if (source instanceof URI) {
                String sourceFile = ((URI) source).toString();
                String systemId = getPipeline().getCatalogs().resolve(sourceFile, getPipeline().getPipelineBase().toURLString()).getSystemId();
                return new InputProxyEnhanced(new DiskFile(systemId).
                        makeAbsolute(System.getProperty("user.dir", "")));
            }
            else if (source instanceof InputStream) {
                return new InputProxyEnhanced((InputStream) source);
            }
            else if (source instanceof Reader) {
                return new InputProxyEnhanced((Reader) source);
            }
            else if (source instanceof InputProxyEnhanced) {
                return (InputProxyEnhanced) source;
            }
        }
        catch (EvaluationException ee) {
            throw ee;
        }
        catch (Exception e) {
            if (source != null) {
                String sourceFile = source.toString();
                try {
                    return new InputProxyEnhanced(new DiskFile(sourceFile).makeAbsolute(System.getProperty("user" +
                            ".dir", "")));
                }
                catch (Exception ex) {
                    getLogger().debug("could not resolve " + source + " to an OutputProxyEnhanced: returning null");
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Expands the variable expressions in the passed string using this component's variable resolution context.
     *
     * @param expression may contain multiple variable expressions
     * @return the expanded expression
     */
    public String expandVariables(String expression) {
        return VariableExpander.expandVariables(createVariableResolutionContext(), expression, true);
    }

    // Supplies the context that expandVariables and every *Resolve getter expand against; a new
    // context is requested for each expansion, once per element in the array case.
    public abstract VariableResolutionContext createVariableResolutionContext();

    // Whatever getParameterString returns, including the default, is passed through variable
    // expansion.
    public final String getParameterStringResolve(String parameter, String defaultValue) {
        String value = getParameterString(parameter, defaultValue);
        return VariableExpander.expandVariables(createVariableResolutionContext(), value, true);
    }

    // The default is turned into text so that it goes through the same expand-and-parse path, for
    // example 10 becomes "10" and parses back to 10. If the expanded text is not an integer, such
    // as "abc", defaultValue is returned.
    public final int getParameterIntResolve(String parameter, int defaultValue) {
        String value = getParameterString(parameter, Integer.toString(defaultValue));
        try {
            return Integer.parseInt(VariableExpander.expandVariables(createVariableResolutionContext(), value, true));
        }
        catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    // Uses the same scheme as the int version: text that Double.parseDouble rejects yields
    // defaultValue.
    public final double getParameterDoubleResolve(String parameter, double defaultValue) {
        String value = getParameterString(parameter, Double.toString(defaultValue));
        try {
            return Double.parseDouble(VariableExpander.expandVariables(createVariableResolutionContext(), value, true));
        }
        catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    // Boolean(String) gives true only for "true" in any letter case and false for anything else
    // without throwing, so "yes" yields false, not the default; the catch only covers failures
    // during expansion.
    public final boolean getParameterBooleanResolve(String parameter, boolean defaultValue) {
        String value = getParameterString(parameter, Boolean.toString(defaultValue));
        try {
            return (new Boolean(VariableExpander.expandVariables(createVariableResolutionContext(), value, true))
                    .booleanValue());
        }
        catch (Exception nfe) {
            return defaultValue;
        }
    }

    // Builds a new list in which String elements are expanded and all other elements are added
    // unchanged; the list returned by getParameterArray is not altered.
    @SuppressWarnings({"unchecked"})
    public final ArrayList getParameterArrayResolve(String parameter, ArrayList defaultValue) {
        ArrayList array = getParameterArray(parameter, defaultValue);
        ArrayList result = new ArrayList();
        for (int i = 0; i < array.size(); i++) {
            Object value = array.get(i);
            if (value instanceof String) {
                result.add(VariableExpander.expandVariables(createVariableResolutionContext(), value.toString(),
                        true));
            }
            else {
                result.add(value);
            }
        }
        return result;
    }

    // Only a String value is expanded: the parameter is read again with a null default and
    // expanded, and if that yields null the unexpanded value is returned. Non-string values come
    // back unchanged.
    public final Object getParameterObjectResolve(String parameter, Object defaultValue) {
        Object value = getParameterObject(parameter, defaultValue);
        String expanded;
        if (value instanceof String) {
            expanded = getParameterStringResolve(parameter, null);
            if (expanded == null) {
                return value;
            }
            else {
                return expanded;
            }
        }
        return value;
    }

    // Reads the instance's filter spec, defaulting to the level name for -2, and merges it with
    // the inherited filter. For a component with a non-empty instance ID, the resulting spec is
    // written back through setParameter, so the parameter state check applies.
    protected void updateLogFilter(LogEventFilter inheritedFilter) {
        String logFilterSpec = getParameterStringResolve("LogFilterSpec", LogEvent
                .getLevelName(-2));
        getLogEventCollector().getFilter().updateFilter(logFilterSpec, inheritedFilter,
                null);
        if (!getComponentInstanceID().equals("")) {
            // record possible new setting in current module instance
            setParameter("LogFilterSpec", getLogEventCollector().getFilter().getSpec());
        }
    }

    public final ComponentCore getLogicalParent() {
        return logicalParent;
    }

    // Asks the license for this class's state in the given environment; without a license the
    // state is Unlicensed.
    public UpcastLicense.LicensingState getLicensingState(UpcastLicense upcastLicense,
            ModuleBase.ExecutionEnvironment environment) {
        if (upcastLicense != null) return upcastLicense.getLicensingState(environment, getInternalComponentClassName());
        else return UpcastLicense.LicensingState.Unlicensed;
    }

    // A non-null parent immediately re-derives this instance's log filter from the parent's
    // collector filter; setting null only clears the link and leaves the filter as it is.
    public final void setLogicalParent(ComponentCore logicalParent) {
        this.logicalParent = logicalParent;
        if (getLogicalParent() != null)
            updateLogFilter(getLogicalParent().getLogEventCollector().getFilter());
    }

    public abstract CatalogResolver getResolver();

// NotificationListener methods

    @Override
    public void handleNotification(Notification arg1, Object arg2) {
        // Ignores both arguments and logs one fixed message for every notification.
        getLogger().message(-198, null);
    }

// Module result methods
    
    public Object getComponentResult() {
        // The result is kept in the pipeline variable "ModuleResult"; without a pipeline the
        // result is null.
        if (getPipeline() != null) {
            return getPipeline().getPipelineVariable("ModuleResult", null);
        }
        return null;
    }
    
    // Converts the value with UPLValueConverter before storing it under "ModuleResult"; without a
    // pipeline the call does nothing.
    protected void setComponentResult2(Object componentResult) {
        if (getPipeline() != null) {
            getPipeline().setPipelineVariable("ModuleResult", UPLValueConverter.convert(componentResult));
        }
    }

    // Provides the application object that cleanup asks to discard this instance's log writers.
    public abstract AppFacelessLayer getAppObject();

// pipeline variable methods

    public Object getPipelineVariable(String name, Object defaultValue) {
        // The pipeline variable methods delegate straight to getPipeline() and, unlike the result
        // methods, do not check it for null, so they need a pipeline to be present.
        return getPipeline().getPipelineVariable(name, defaultValue);
    }

    public String getPipelineVariableString(String name, String defaultValue) {
        return getPipeline().getPipelineVariableString(name, defaultValue);
    }

    public void setPipelineVariable(String name, Object value) {
        getPipeline().setPipelineVariable(name, value);
    }

    public void removePipelineVariable(String name) {
        getPipeline().removePipelineVariable(name);
    }

// UPL variable stuff

    private UPLVariableStore uplVariableStore = new UPLVariableStore(getClass().getName());

    // Each instance starts with its own store named after its runtime class.
    // setComponentUPLVariableStore replaces that store, and all UPL variable methods below act on
    // whichever store is current.
    public final UPLVariableStore getComponentUPLVariableStore() {
        return uplVariableStore;
    }

    public final void setComponentUPLVariableStore(UPLVariableStore uvs) {
        uplVariableStore = uvs;
    }

    public boolean getUPLVariableModifierFinal(QualifiedName varName) throws EvaluationException {
        return uplVariableStore.isReadOnly(varName);
    }

    public int getUPLVariableAssociatedType(QualifiedName varName) throws EvaluationException {
        return uplVariableStore.getVariableType(varName);
    }

    public UPLValue getUPLVariableValue(QualifiedName varName) {
        return uplVariableStore.getVariable(varName);
    }

    public void setUPLVariableValue(QualifiedName varName, int modifiers, UPLValue value) throws
            EvaluationException {
        uplVariableStore.setVariable(varName, modifiers, value);
    }

    public boolean existsUPLVariable(QualifiedName varName) {
        return uplVariableStore.containsVariable(varName);
    }
}
