/*
 * Base class for pipeline components that reads and writes per-instance settings, routes log
 * output, turns inputs and outputs into proxy objects and drives one execution run. Every
 * parameter accessor maps a short name onto a preference path built from the internal class name
 * and the instance ID. The Resolve variants then pass string values through the variable resolver
 * from createVariableResolutionContext(). execute() calls updateConfiguration() and then
 * performAndFinish(), which reads getActionMode(), calls reset() and performAction() only when
 * executing, and always ends in finalizeResult().
 */
package de.lanrovia.upcast.app;

import de.lanrovia.common.Params;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.catalog.ResolverContext;
import de.lanrovia.upcast.upl.compile.ValueConverter;
import de.lanrovia.upcast.upl.prg.UPLException;
import de.lanrovia.upcast.upl.util.UPLVariableStore;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.util.namespace.QualifiedName;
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

public abstract class AbstractComponent implements LoggingContextObject,
		NotificationListener {

	/**
	 * Second part of every preference path. It is empty until setComponentInstanceID is called,
	 * and updateLogFilter saves the filter spec back only once it is non-empty.
	 */
	protected String componentInstanceID = "";

	public static final String kConverterUserInstanceIDParamName = "UserInstanceID";
	public static final String kInstanceIDParamName = "InstanceID";

	public void setComponentInstanceID(String cid) {
		componentInstanceID = cid;
	}

	public String getComponentInstanceID() {
		return componentInstanceID;
	}

	public abstract Preferences getPreferences();

	/**
	 * Scopes a property to this instance by passing the class name, instance ID and property to
	 * Preferences, in that order. For example class "Foo", ID "3" and property "Width" give the
	 * parts Foo, 3, Width, so two instances of one class keep separate values.
	 */
	public String calcPreferencePath(String property) {
		return Preferences.calcPathFromComponents(new String[] {
				getInternalComponentClassName(), getComponentInstanceID(),
				property });
	}

	// expanded getPreference() methods
	private String getPreferenceString(String name, String defaultValue)
			{
		return getPreferences().getPreferenceAsString(calcPreferencePath(name),
				defaultValue);
	}

	private int getPreferenceInt(String name, int defaultValue) {
		return getPreferences().getPreferenceAsInt(calcPreferencePath(name),
				defaultValue);
	}

	private long getPreferenceLong(String name, long defaultValue) {
		return getPreferences().getPreferenceAsLong(calcPreferencePath(name),
				defaultValue);
	}

	private boolean getPreferenceBoolean(String name, boolean defaultValue) {
		return getPreferences().getPreferenceAsBoolean(
				calcPreferencePath(name), defaultValue);
	}

	private double getPreferenceDouble(String name, double defaultValue) {
		return getPreferences().getPreferenceAsDouble(calcPreferencePath(name),
				defaultValue);
	}

	private Object getPreferenceObject(String name, Object defaultValue) {
		return getPreferences().getPreference(calcPreferencePath(name),
				defaultValue);
	}

	private ArrayList getPreferenceArray(String name, ArrayList defaultValue) {
		return getPreferences().getPreferenceAsArray(calcPreferencePath(name),
				defaultValue);
	}

	// additional convenient methodes
	public List<String> findPreferences(String path) {
		// The path is taken relative to this instance's class name and ID rather than to the
		// preference root.
		return getPreferences().findPreferences(calcPreferencePath(path));
	}

	// user methodes
	public final boolean getParameterBoolean(String name, boolean defaultValue) {
		return getPreferenceBoolean(name, defaultValue);
	}

	public final int getParameterInt(String name, int defaultValue) {
		return getPreferenceInt(name, defaultValue);
	}

	public final long getParameterLong(String name, long defaultValue) {
		return getPreferenceLong(name, defaultValue);
	}

	public final double getParameterDouble(String name, double defaultValue) {
		return getPreferenceDouble(name, defaultValue);
	}

	public final String getParameterString(String name, String defaultValue) {
		return getPreferenceString(name, defaultValue);
	}

	public final Object getParameterObject(String name, Object defaultValue) {
		return getPreferenceObject(name, defaultValue);
	}

	public final ArrayList getParameterArray(String name, ArrayList defaultValue) {
		return getPreferenceArray(name, defaultValue);
	}

	public final Rectangle getParameterRectangle(String name,
			Rectangle defaultValue) {
		// The geometric getters call Preferences directly instead of a private wrapper, but they
		// still scope the name through calcPreferencePath.
		return getPreferences().getPreferenceAsRectangle(calcPreferencePath(name),
				defaultValue);
	}

	public final Point getParameterPoint(String name, Point defaultValue) {
		return getPreferences().getPreferenceAsPoint(calcPreferencePath(name),
				defaultValue);
	}

	public final Dimension getParameterDimension(String name,
			Dimension defaultValue) {
		return getPreferences().getPreferenceAsDimension(calcPreferencePath(name),
				defaultValue);
	}

	/**
	 * The name is checked against Params before storing. A name in state 2 has its stored value
	 * removed first, and the new value is then written in either case.
	 */
	public void setParameter(String name, Object value) {
		checkParameterState(name);
		getPreferences().setPreference(calcPreferencePath(name), value);
	}

	/**
	 * Returns the state that Params reports for the name. States 1 and 2 log their message codes,
	 * and any other state is silent.
	 */
	protected int checkParameterState(String name) {
		int state = Params.getState(name);
		switch (state) {
		case 1: {
			getLogger().message(-183, name,
					"");
			break;
		}
		case 2: {
			getLogger().message(-184, name,
					"");
			// State 2 also drops the stored value, and control then falls into the empty default
			// branch.
			removeParameter(name);
		}
		default: {
		}
			;
		}
		return state;
	}

	public void removeParameter(String name) {
		getPreferences().removePreference(calcPreferencePath(name));
	}

	public boolean existsParameter(String name) {
		return getPreferences().existsPreference(calcPreferencePath(name));
	}

	/**
	 * Each issue method logs through this component's LogSource with a fixed message code and
	 * returns the created event.
	 */
	public LogEvent issueError(String message) {
		return getLogger().message(-1, message);
	}

	public LogEvent issueFatal(String message) {
		return getLogger().message(-167, message);
	}

	public LogEvent issueWarning(String message) {
		return getLogger().message(-174, message);
	}

	public LogEvent issueMessage(int msgcode, Object... params) {
		return getLogger().message(msgcode, params);
	}

	public LogEvent issueDetail(String message, Object details[]) {
		return getLogger().messageOverride(-164,
				message, details);
	}

	public LogEvent issueInfo(String message) {
		return getLogger().message(-175, message);
	}

	/**
	 * Maps a numeric level onto three debug channels and returns null when debugging is off.
	 * Levels up to 3 go to debug, 4 to 7 go to verbose and higher levels go to detail, so level 5
	 * is logged as verbose.
	 */
	public LogEvent issueDebug(int level, String message) {
		LogEvent event = null;
		if (getLogger().isDebugEnabled()) {
			if (level <= 3) {
				event = getLogger().debug(message);
			} else
				if (level <= 7) {
					event = getLogger().verbose(message);
				} else {
					event = getLogger().detail(message);
				}

		}
		return event;
	}

	public final String getModuleInstanceNameUser() {
		// Falls back to the displayed class name, so log lines from execute() name the component
		// even without this parameter set.
		return getParameterString("InstanceNameUser",
				getDisplayedComponentClassName());
	}

	public final void setModuleInstanceNameUser(String name) {
		setParameter("InstanceNameUser", name);
	}

	/**
	 * Built during construction, so its label holds whatever the class name and instance ID
	 * methods return at that moment. A later setComponentInstanceID does not relabel it. The
	 * identity hash keeps labels of equally named instances apart.
	 */
	private LogSource logSource = new LogSource("LogSource "
			+ getInternalComponentClassName() + "#" + getComponentInstanceID()
			+ "@" + System.identityHashCode(this));
	/**
	 * Collects events from logSource through a filter seeded from the application-wide logging
	 * bridge's spec. updateLogFilter later adjusts that filter.
	 */
	private LogEventCollector logCollector = new LogEventCollector(
			"LogCollector " + getInternalComponentClassName() + "#"
					+ getComponentInstanceID() + "@"
					+ System.identityHashCode(this), logSource,
			new LogEventFilter(UpcastApplicationBase.gSystemLoggingBridge
					.getFilterspec(), (LogEventFilter) null));

	public LogSource getLogger() {
		return logSource;
	}

	public final LogEventCollector getLogEventCollector() {
		return logCollector;
	}

	public enum ExecutionResult {
		CONTINUE, TERMINATE
	}

	public enum ActionMode {
		EXECUTE, SKIP, TERMINATE
	}

	public abstract String getDisplayedComponentClassName();

	public abstract String getInternalComponentClassName();

	/**
	 * A Throwable from either step is printed and logged as fatal. The method then returns the
	 * result assigned before the throw, which is CONTINUE if none was.
	 */
	public ExecutionResult execute() {
		ExecutionResult result = ExecutionResult.CONTINUE;
		long t1;
		long t2;
		t1 = System.currentTimeMillis();
		t2 = System.currentTimeMillis();
		issueInfo("starting " + getModuleInstanceNameUser() + " (ver. "
				+ getComponentVersionBuild() + ")...");
		try {
			updateConfiguration();
			result = performAndFinish();
		} catch (Throwable e) {
			(e).printStackTrace();
			getLogger().fatal((e).toString(), e);
		}
		t2 = System.currentTimeMillis();
		// Milliseconds divided by 1000.0 give fractional seconds, so 2350 ms is reported as 2.35
		// seconds.
		issueInfo(getModuleInstanceNameUser() + " took "
				+ (((t2 - t1) / 1000.0)) + " seconds");
		return result;

	}

	// retrieves the component's version-build string from the parameters
	protected String getComponentVersionBuild() {
		// Joins the two resolved parameters, so version "4.1" and build "17" give "4.1 build 17".
		return getComponentVersion() + " build " + getComponentBuild();
	}

	// gets the component version
	protected String getComponentVersion() {
		return getParameterStringResolve("ComponentVersion", "");
	}

	// gets the component's build part
	protected String getComponentBuild() {
		return getParameterStringResolve("ComponentBuild", "");
	}

	// gets the action mode; executes by default
	protected ActionMode getActionMode() {
		// Subclasses override this to skip or stop the work. performAndFinish reads it once per
		// run.
		return ActionMode.EXECUTE;
	}

	// abstract finish
	protected abstract ExecutionResult finalizeResult(
			ExecutionResult performResult, boolean performed);

	// main function: the normal execution is splitted like the following:
	// - check the action to occur with the supplied actionMode (or
	// terminate)
	// - execute the converter work in this component with performAction, if
	// requested
	// - pass the result to finalizeResult()
	protected final ExecutionResult performAndFinish() {
		// work variables
		ExecutionResult performResult = ExecutionResult.CONTINUE;

		// read the configurated action mode
		ActionMode actionMode = getActionMode();

		// do the work
		boolean performed = false;
		// Only EXECUTE calls reset() and performAction(). An exception there makes the result
		// TERMINATE and leaves performed false, so finalizeResult can tell a completed run from
		// one that did not finish.
		if (actionMode == ActionMode.EXECUTE) {
			try {
				reset();
				performResult = performAction();
				performed = true;
			} catch (Exception e) {
				performResult = ExecutionResult.TERMINATE;
				issueFatal((e).toString());
			}
		} else {
			// TERMINATE stops without doing the work, while SKIP passes CONTINUE on unchanged.
			if (actionMode == ActionMode.TERMINATE) {
				issueInfo("terminating pipeline execution in "
						+ getModuleInstanceNameUser()
						+ " based on the result of its initialize() function");
				performResult = ExecutionResult.TERMINATE;
			} else {
				issueInfo("skipping execution of "
						+ getModuleInstanceNameUser()
						+ " based on the result of its initialize() function");
			}
		}

		// finalize
		return finalizeResult(performResult, performed);
	}

	// performs the normal mode of operation
	protected abstract ExecutionResult performAction();

	// called at the start of execute(), before the action is performed
	public void updateConfiguration() {
	}

	public void initializeConfiguration() {
	}

	// reset the inner state (prior to each performAction() call)
	public void reset() {
	}

	public void init() {
	}

	// some cleanup
	public void cleanup() {
		// Drops collected log events and has the application object release the log writers it
		// holds for this component.
		getLogEventCollector().clear();
		getAppObject().discardLogWriters(this);
	}

	// retrieves the pipeline object
	public abstract Pipeline getPipeline();

	// convert anyIncoming into an InputProxy object
	protected InputProxy toInputProxy(Object anyInput) {
		// Strings and URIs are resolved through the pipeline's catalogs against the pipeline's
		// parameter base URL, and the resolved system ID is opened as a DiskFile. Streams and
		// readers are wrapped, and an InputProxy is returned as is. Any other type, or any
		// exception, yields null, and the exception is logged as an error.
		InputProxy inputProxy = null;
		try {
			if (anyInput instanceof String) {
				String strFilename = anyInput.toString();
				String foUrl = (getPipeline().getCatalogs().resolve(
						strFilename, getPipeline().getParamBase().toURLString()))
						.getSystemId();
				inputProxy = new InputProxy(new DiskFile(foUrl));
			} else if (anyInput instanceof URI) {
				String strURIref= ((URI)anyInput).toString();
				String foUrl = (getPipeline().getCatalogs().resolve(
						strURIref, getPipeline().getParamBase().toURLString()))
						.getSystemId();
				inputProxy = new InputProxy(new DiskFile(foUrl));
			} else if (anyInput instanceof InputStream) {
				inputProxy = new InputProxy((InputStream) anyInput);
			} else if (anyInput instanceof Reader) {
				inputProxy = new InputProxy((Reader) anyInput);
			} else if (anyInput instanceof InputProxy) {
				inputProxy = (InputProxy) anyInput;
			}
		} catch (Exception e) {
			issueError((e).toString());
		}
		;
		return inputProxy;
	}

	// convert anyIncoming into some InputProxy objects
	protected ArrayList toInputProxies(Object anyInput) {
		ArrayList inputProxies = new ArrayList();
		try {
			// A string is split into lines and each line becomes its own input. In this branch a
			// line that does not convert is added as null, while the List branch drops null
			// results.
			if (anyInput instanceof String) {
				ArrayList list = Utility.splitTextToLines(
						anyInput.toString(), true, true);
				for (int i = 0; i < list.size(); i++) {
					inputProxies.add(toInputProxy(list.get(i).toString()));
				}
			} else if (anyInput instanceof List) {
				List components = (List) anyInput;
				for (int i = 0; i < components.size(); i++) {
					InputProxy ip = toInputProxy(components.get(i));
					if (ip != null)
						inputProxies.add(ip);
				}
			} else {
				// Any other single object becomes a one-element list, and that element is null for
				// an unsupported type.
				inputProxies.add(toInputProxy(anyInput));
			}
		} catch (Exception e) {
			(e).printStackTrace();
		}
		;

		return inputProxies;
	}

	// convert anyOutgoing into an OutputProxy object if a path is given
	protected OutputProxy toOutputProxy(Object anyOutput) {
		OutputProxy outputProxy = null;
		try {
			// An empty string yields null. Non-empty strings and URIs are made absolute against
			// the user.dir system property, with no catalog resolution.
			if (anyOutput instanceof String
					&& ((String) anyOutput).length() > 0) {
				outputProxy = new OutputProxy(new DiskFile(anyOutput.toString())
						.makeAbsolute(System.getProperty("user.dir", "")));
			} else if (anyOutput instanceof URI) {
				outputProxy = new OutputProxy(new DiskFile(((URI)anyOutput).toString())
						.makeAbsolute(System.getProperty("user.dir", "")));
			} else if (anyOutput instanceof OutputStream) {
				outputProxy = new OutputProxy((OutputStream) anyOutput);
			} else if (anyOutput instanceof Writer) {
				outputProxy = new OutputProxy((Writer) anyOutput);
			} else if (anyOutput instanceof OutputProxy) {
				outputProxy = (OutputProxy) anyOutput;
			}
		} catch (Exception e) {
			issueError((e).toString());
		}

		return outputProxy;
	}

	// textually resolves a string by the spec of this class
	public String expandVariables(String value) {
		return de.lanrovia.upcast.catalog.VariableResolver.expandDefault(
				createVariableResolutionContext(), value);
	}

	// create the variable resolution context
	public abstract ResolverContext createVariableResolutionContext();

	// wrappers for auto resolving of parameters
	public final String getParameterStringResolve(String path,
			String defaultValue) {
		// Expansion runs after the lookup, so a default value containing variables is expanded
		// too.
		String paramString = getParameterString(path, defaultValue);
		return de.lanrovia.upcast.catalog.VariableResolver.expandDefault(
				createVariableResolutionContext(), paramString);
	}

	public final int getParameterIntResolve(String path, int defaultValue) {
		// The default is turned into text so it passes through the same expansion and parsing. A
		// value that expands to "12" returns 12, and one that expands to "abc" returns
		// defaultValue.
		String paramString = getParameterString(path, Integer
				.toString(defaultValue));
		try {
			paramString = de.lanrovia.upcast.catalog.VariableResolver
					.expandDefault(createVariableResolutionContext(),
							paramString);
			return Integer.parseInt(paramString);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public final double getParameterDoubleResolve(String path,
			double defaultValue) {
		// A value that expands to "2.5" returns 2.5, and text that does not parse returns
		// defaultValue.
		String paramString = getParameterString(path, Double
				.toString(defaultValue));
		try {
			paramString = de.lanrovia.upcast.catalog.VariableResolver
					.expandDefault(createVariableResolutionContext(),
							paramString);
			return Double.parseDouble(paramString);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public final boolean getParameterBooleanResolve(String path,
			boolean defaultValue) {
		String paramString = getParameterString(path, Boolean
				.toString(defaultValue));
		try {
			paramString = de.lanrovia.upcast.catalog.VariableResolver
					.expandDefault(createVariableResolutionContext(),
							paramString);
			// new Boolean(String) is true only for "true" in any letter case and does not throw.
			// Text such as "yes" therefore gives false rather than defaultValue, and the catch
			// covers only failures of the expansion.
			return (new Boolean(paramString)).booleanValue();
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public final ArrayList getParameterArrayResolve(String path,
			ArrayList defaultValue) {
		// Only String elements are expanded, and other elements are copied unchanged. Results go
		// into a new list, so the stored list is left as it is.
		ArrayList paramList = getParameterArray(path, defaultValue);
		ArrayList resultList = new ArrayList();
		for (int i = 0; i < paramList.size(); i++) {
			Object element = paramList.get(i);
			if (element instanceof String) {
				element = de.lanrovia.upcast.catalog.VariableResolver
						.expandDefault(createVariableResolutionContext(),
								element.toString());
			}
			resultList.add(element);
		}
		return resultList;
	}

	public final Object getParameterObjectResolve(String path,
			Object defaultValue) {
		// For a String value the lookup is repeated through getParameterStringResolve with a null
		// default. The expanded text replaces the raw string unless that call returns null, and
		// non-string values come back as stored.
		Object paramObject = getParameterObject(path, defaultValue);
		if (paramObject instanceof String) {
			String resolved = getParameterStringResolve(path, null);
			if (resolved != null) {
				paramObject = resolved;
			}
		}
		return paramObject;
	}

	// method to override the info and log level settings from parent component
	// (e.g. application object or another component)
	protected void updateLogFilter(LogEventFilter parentFilter) {
		// The local spec defaults to the name of log level -2, and updateFilter merges it with the
		// parent filter. The merged spec is saved as a parameter only when the instance ID is
		// non-empty.
		String logFilterSpecLocal = getParameterStringResolve("LogFilterSpec",
				LogEvent.getLevelName(-2));
		getLogEventCollector().getFilter().updateFilter(logFilterSpecLocal,
				parentFilter, null);

		// save to preferences
		if (!getComponentInstanceID().equals("")) {
			setParameter("LogFilterSpec", getLogEventCollector().getFilter()
					.getSpec());
		}
	}

	// the logical parent component of this instance
	private AbstractComponent logicalParent = null;

	public final AbstractComponent getLogicalParent() {
		return logicalParent;
	}

	public final void setLogicalParent(AbstractComponent anyParent) {
		logicalParent = anyParent;
		// A non-null parent immediately reapplies the log filter with the parent's filter as base.
		// Passing null only clears the link and keeps the current filter.
		if (getLogicalParent() != null) {
			updateLogFilter(getLogicalParent().getLogEventCollector()
					.getFilter());
		}
	}

	// when a component sends a notification, it is handled here...
	public void handleNotification(Notification notification, Object handBack) {
		// Every notification logs the same fixed message, and neither the notification nor
		// handBack is read.
		getLogger().message(-198, null);
	}

	// provides access to result of this current class
	public Object getComponentResult() {
		// The result is kept in the pipeline variable "ModuleResult", and each setModuleResult
		// overwrites it. Without a pipeline the getter returns null and the setter does nothing.
		if (getPipeline() != null) {
			return getPipeline().getPipelineVariable(
					"ModuleResult", null);
		} else {
			return null;
		}
	}

	// stores the result of the current module
	protected void setModuleResult(Object result) {
		if (getPipeline() != null) {
			// ValueConverter.sanitize is applied before the value is stored.
			getPipeline().setPipelineVariable(
					"ModuleResult",
					ValueConverter.sanitize(result));
		}
	}

	public abstract UpcastApplication getAppObject();

	// get a pipeline variable
	public Object getPipelineVariable(String name, Object defValue) {
		// Unlike the ModuleResult accessors, these wrappers do not check for a missing pipeline.
		return getPipeline().getPipelineVariable(name, defValue);
	}

	public String getPipelineVariableString(String name, String defValue) {
		return getPipeline().getPipelineVariableString(name, defValue);
	}

	// set a pipeline variable
	public void setPipelineVariable(String name, Object value) {
		getPipeline().setPipelineVariable(name, value);
	}

	public void removePipelineVariable(String name) {
		getPipeline().removePipelineVariable(name);
	}

	// UPL variables of the component (module, pipeline and run storage of the UPL sheets)

	private UPLVariableStore uplVariableStore = new UPLVariableStore(getClass().getName());

	/**
	 * Each component object has its own store, labelled with its runtime class name. Type lookup
	 * and setting may throw UPLException from the store.
	 */
	public int getUPLVariableAssociatedType(QualifiedName varName) throws UPLException {
		return uplVariableStore.getVariableType(varName);
	}

	public UPLValue getUPLVariableValue(QualifiedName varName) {
		return uplVariableStore.getVariable(varName);
	}

	public void setUPLVariableValue(QualifiedName varName, int type, UPLValue value) throws UPLException {
		uplVariableStore.setVariable(varName, type, value);
	}

	public boolean existsUPLVariable(QualifiedName varName) {
		return uplVariableStore.containsVariable(varName);
	}

}
