/*
 * Holds one log message as a code, optional parameters, template and exception, a creation time, a
 * level and a snapshot of the MDC context objects taken in the constructor. Text is built on
 * demand: the template is the one passed in or is looked up by code in a static ResourceBundle,
 * then filled in by MessageFormat, with any exception's stack trace appended. A level left UNSET
 * is derived from the code via Msg. Static helpers convert level numbers and names and push and
 * restore MDC entries.
 */
package de.lanrovia.util.log;

import de.lanrovia.msg.Msg;
import de.lanrovia.util.Utility;
import de.lanrovia.util.log.helpers.LoggingContextObject;
import de.lanrovia.util.log.helpers.MDC;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

/** LogEvent implements the concept messages which are formatted using
 *  the template in Messages-xx.properties identified by the code parameter
 *  and the values in parameter. It provides all formatting and message lookup
 *  capabilities which are required throughout the logging system.
 *  
 *  <p>
 *  To support this message layer, two functions are required:
 *  <ul>
 *  
 * <li>*setMessageBundle(String)*: sets the name of the Messages bundle and loads it. This
 *     call can be used to override the default name,
 *     in case it conflicts with your own projects default names. (If Messages-xx.properties is used within
 *     yor own project, this call prevents the chance of name conflicts between <em>your</em> messages
 *     bundle file and <em>ours</em>.</li>
 * <li>*getMessageTemplate()*: retrieves the template from the message bundle. This function
 *     is used to retrieve the template and evaluate the parameter list to construct a message.</li>
 *  </ul>
 *  
*/
public class LogEvent {

	// support MDC contexts
	public static final String kMDCRootKey = "root";
	public static final String kMDCApplicationKey = "application";
	public static final String kMDCPipelineKey = "pipeline";
	public static final String kMDCModuleKey = "module";
	public static final String kMDCComponentKey = "component";
	private static String[] mdcKeys = 
		{kMDCRootKey, kMDCApplicationKey, kMDCPipelineKey, kMDCModuleKey, kMDCComponentKey};
	
	/**
	 * Shared by all events; stays null when loading fails, and every code-based lookup then yields
	 * the placeholder text from getMessageTemplate.
	 */
	private static ResourceBundle messageBundle = null;
	private static String messageBundleName = null;
	
	// setup default bundle messages
	static {
		// Static initialisers run in textual order, so this block must stay below the two field
		// declarations above, or their null initialisers would wipe out the loaded bundle.
		setMessageBundle("de.lanrovia.msg.Messages");
	}

	/**
	 * UNSET is a sentinel meaning no explicit level, so getMessageLevel asks Msg for the level of
	 * the code.
	 */
	public final static int UNSET = -999;
	public final static int INHERIT = -2;
	public final static int OFF = -1;
	public final static int FATAL = 0;
	public final static int ERROR = 1;
	public final static int WARN = 2;
	public final static int WARNING = 2;
	public final static int INFO = 3;
	public final static int DEBUG = 4;
	public final static int VERBOSE = 5;
	public final static int DETAIL = 6;
	public final static int TRACE = 7;
	public final static int ALL = 8;
	
	/**
	 * Indexed by level + 2, so INHERIT (-2) is index 0, OFF (-1) index 1 and ALL (8) index 10.
	 */
	private static String[] levelNames = {
		"inherit", "OFF", "FATAL", "ERROR", "WARN", "INFO", "DEBUG", "VERBOSE", "DETAIL", "TRACE", "ALL"
	};
	
	private Throwable associatedException;
	private int messageCode;
	private Object [] messageParameters = null;
	private String messageTemplate = null;
	private Date timestamp = new Date();
	private int messageLevel = UNSET;
	
	/**
	 * Filled once by loadContexts in every constructor; later MDC changes do not reach this event.
	 */
	private LoggingContextObject rootContext = null;
	private LoggingContextObject applicationContext = null;
	private LoggingContextObject pipelineContext = null;
	private LoggingContextObject moduleContext = null;
	private LoggingContextObject componentContext = null;

	public LogEvent(int code, Object[] params, Throwable exception) {
		associatedException = exception;
		messageCode = code;
		messageParameters = params;
		loadContexts();
	}
	
	public LogEvent(int code, Object param1) {
		associatedException = null;
		messageCode = code;
		messageParameters = new Object[] {param1};
		loadContexts();
	}

	public LogEvent(int code, Object param1, Object param2) {
		associatedException = null;
		messageCode = code;
		messageParameters = new Object[] {param1, param2};
		loadContexts();
	}

	public LogEvent(int code, Object[] params) {
		associatedException = null;
		messageCode = code;
		messageParameters = params;
		loadContexts();
	}
	
	public LogEvent(int messageCode, int messageLevel, Object[] messageParameters, Throwable exception) {
		associatedException = exception;
		this.messageCode = messageCode;
		this.messageParameters = messageParameters;
		this.messageLevel = messageLevel;
		loadContexts();
	}
	
	public LogEvent(int code, String template, Object[] params, Throwable exception) {
		associatedException = exception;
		messageCode = code;
		messageParameters = params;
		// A null template throws NullPointerException here.
		messageTemplate = template.intern();
		loadContexts();
	}
	
	/**
	 * Leaves messageLevel UNSET and parameters and exception null: the level argument only chooses
	 * the code, and the reported level is later looked up from that code. For example WARN (2)
	 * gives code -161, while INFO (3) has no case and falls to the default.
	 */
	public LogEvent(int level, String message) {
		messageTemplate = message.intern();
		loadContexts();
		// pick the plain text message code for the given level
		switch(level) {
		case FATAL:
			messageCode = -167;
			break;
		case OFF:
			messageCode = -167;
			break;
		case ERROR:
			messageCode = -1;
			break;
		case WARN:
			messageCode = -161;
			break;
		case DEBUG:
			messageCode = -162;
			break;
		case VERBOSE:
			messageCode = -163;
			break;
		case DETAIL:
			messageCode = -164;
			break;
		case TRACE:
			messageCode = -165;
			break;
		default:
			messageCode = -175;
		}
	}

	/**
	 * Unlike the level-and-message constructor, this one stores the level as given, so Msg is
	 * never consulted.
	 */
	public LogEvent(int messageLevel, int messageCode, String messageTemplate) {
		this.messageLevel = messageLevel;
		this.messageCode = messageCode;
		this.messageTemplate = messageTemplate.intern();
		loadContexts();
	}
	
	public Throwable getAssociatedException() {
		return associatedException;
	}

	public int getMessageCode() {
		return messageCode;
	}
	
	public String getMessageTemplate() {
		String template = null;
		// A template given at construction always wins over the bundle entry for the code.
		if (messageTemplate != null) {
			return messageTemplate;
		} else {
			try {
			    // The key is the code in decimal, so code -161 looks up key "-161"; a missing key
			    // or a null bundle throws, and the catch turns either into the placeholder.
			    template = messageBundle.getString(Integer.toString(getMessageCode()));
			} catch (Exception x) {
			    // The placeholder still shows the bundle name, code and parameters; null
			    // parameters print as null.
			    template = "** missing message bundle " + messageBundleName + " or entry ** [ID=" + getMessageCode() + " with parameters " + Arrays.toString(getMessageParameters()) + "]"; 
			}
			return template;
		}
	}

	public String getMessage() {
		// Gives LEVEL [contextpath#code] text; code 42 at level WARN with no contexts reads WARN
		// [~#42] followed by the formatted text.
		return getLevelName(getMessageLevel()) + " [" + getContextPath() + "#" + messageCode + "] " + formatMessage();
	}
	
	public String getFullMessage() {
		return getMessageTimestamp() + 
			" " + getLevelName(getMessageLevel()) + 
			" [" + getContextPath() + "#" + messageCode + "] " + formatMessage();
	}

	public Object[] getMessageParameters() {
		return messageParameters;
	}
	
	public String toString() {
		return formatMessage();
	}
	
	private String formatMessage() {
		String template = getMessageTemplate();
		
		try {
			// A formatting failure is swallowed and the unformatted template kept; MessageFormat
			// treats single quotes as escapes and {n} as the nth parameter.
			template = MessageFormat.format(template, getMessageParameters());
		} catch (Exception x) {}
		
		if(template == null) {
			return "[" + getMessageCode() + ": no description available - please submit this line to <support@logging.example>]";
		}

		if(getAssociatedException() != null) {
			template += "\n" + Utility.serializeExceptionStacktrace(getAssociatedException());
		}
		
		return template;
	}

	public int getMessageLevel() {
		if (messageLevel != UNSET) {
			return messageLevel;
		} else {
			return Msg.getMessageLevel(getMessageCode());
		}
	}
	
	/**
	*	Sets Messages bundle name and tries to load the bundle.
	* 
	*/
    public static void setMessageBundle(String name) {
		// The name is stored even if loading fails, so the placeholder can report which bundle was
		// missing.
		messageBundleName = name;
        // try to load the message bundle
        try {
            // Any failure leaves the bundle null instead of propagating, so the static initialiser
            // still completes.
            messageBundle = (ResourceBundle) ResourceBundle.getBundle(messageBundleName, Locale.getDefault());
        } catch (Exception x) {
            messageBundle = null;
        }
    }
	
	public static String getLevelName(int level) {
		try {
			// Out-of-range levels fall into the catch and read as OFF; UNSET (-999) gives index
			// -997 and level 9 gives index 11, both reported as OFF.
			return levelNames[level + 2];
		} catch (Exception x) {
			return levelNames[1];
		}
	}
	
	public static int getLevelId(String name) {

		// Matching ignores case and a null name throws NullPointerException; WARNING gives WARN,
		// ALL and ANY give TRACE, and any unrecognised name gives OFF.
		if(name.equalsIgnoreCase("FATAL"))
			return FATAL; 
		else if(name.equalsIgnoreCase("ERROR"))
			return ERROR;
		else if(name.equalsIgnoreCase("WARN"))
			return WARN;
		else if(name.equalsIgnoreCase("WARNING"))
			return WARN;
		else if(name.equalsIgnoreCase("INFO"))
			return INFO;
		else if(name.equalsIgnoreCase("DEBUG"))
			return DEBUG;
		else if(name.equalsIgnoreCase("VERBOSE"))
			return VERBOSE;
		else if(name.equalsIgnoreCase("DETAIL"))
			return DETAIL;
		else if(name.equalsIgnoreCase("TRACE"))
			return TRACE;
		else if(name.equalsIgnoreCase("ALL"))
			return TRACE;
		else if(name.equalsIgnoreCase("ANY"))
			return TRACE;
		else if(name.equalsIgnoreCase("INHERIT"))
			return INHERIT;
		else if(name.equalsIgnoreCase("OFF"))
			return OFF;
		else
			return OFF;
		
	}
		
	public String getMessageTimestamp() {
		// A new formatter per call, because one SimpleDateFormat must not be used by several
		// threads at once; output is day, English month abbreviation, two-digit year and 24-hour
		// time with milliseconds.
		SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yy HH:mm:ss.SSS", Locale.US);
		return formatter.format(timestamp);
	}
	
	// allow to save & restore MDCs
	public static LoggingContextObject saveAndPushMDC(String key, LoggingContextObject newContext) {
		LoggingContextObject previous = null;

		// save old context for this key
		try {
			// Pass the returned value to popAndRestoreMDC with the same key to undo this push; a
			// failed read counts as no previous context.
			previous = MDC.get(key);
		} catch (Exception x) {
			previous = null;
		}
		
		// now setup context as given in parameter
		if (newContext == null) {
			// A null new context removes the key instead of storing null.
			MDC.remove(key);
		} else {
			MDC.put(key, newContext);
		}
		
		return previous;
	}

	public static void popAndRestoreMDC(String key, LoggingContextObject lastContext) {
		// setup given previous context for this key
		if (lastContext == null) {
			// A null saved context means the key was absent before, so it is removed again.
			MDC.remove(key);
		} else {
			MDC.put(key, lastContext);
		}
	}

	// collect context objects
	private void loadContexts() {
		
		// The casts below expect every MDC value to be a WeakReference; its get() can return null,
		// so a context can be null even when its key is present.
		HashMap map = MDC.getContext();
		
		if(map == null) {
			
			rootContext = null;
			applicationContext = null;
			pipelineContext = null;
			moduleContext = null;
			componentContext = null;
			
			return;
			
		}
		
		if(map.get(kMDCRootKey) != null)
			rootContext = (LoggingContextObject)((WeakReference)map.get(kMDCRootKey)).get();
		else
			rootContext = null;
		
		if(map.get(kMDCApplicationKey) != null)
			applicationContext = (LoggingContextObject)((WeakReference)map.get(kMDCApplicationKey)).get();
		else
			applicationContext = null;
		
		if(map.get(kMDCPipelineKey) != null)
			pipelineContext = (LoggingContextObject)((WeakReference)map.get(kMDCPipelineKey)).get();
		else
			pipelineContext = null;
		
		if(map.get(kMDCModuleKey) != null)
			moduleContext = (LoggingContextObject)((WeakReference)map.get(kMDCModuleKey)).get();
		else
			moduleContext = null;
		
		if(map.get(kMDCComponentKey) != null)
			componentContext = (LoggingContextObject)((WeakReference)map.get(kMDCComponentKey)).get();
		else
			componentContext = null;
		
	}
	
	/**
	 * Context getters return the snapshot from construction, not the current MDC.
	 */
	public LoggingContextObject getRoot() {
		return rootContext;
	}
	
	public LoggingContextObject getApplication() {
		return applicationContext;
	}

	public LoggingContextObject getPipeline() {
		return pipelineContext;
	}
	
	public LoggingContextObject getModule() {
		return moduleContext;
	}
	
	public LoggingContextObject getComponent() {
		return componentContext;
	}
	
	/** returns context path names for this object.
	 * 
	 * @return context path names
	 */
	private String getContextPath() {
		// Builds /root/pipeline/module/component from the parts present, starting with ~ when
		// there is no root; the application context is left out. With only root R and module M the
		// path is /R/M; with no contexts it is ~.
		StringBuffer contextPath = new StringBuffer(128);
		
		if (getRoot() != null) {
			contextPath.append("/");
			contextPath.append(getRoot().getHumanReadableLoggingContextRepresentation()); 
		} else {
			contextPath.append("~");
		}
		if (getPipeline() != null) {
			contextPath.append("/");
			contextPath.append(getPipeline().getHumanReadableLoggingContextRepresentation()); 
		}
		if (getModule() != null) {
			contextPath.append("/");
			contextPath.append(getModule().getHumanReadableLoggingContextRepresentation());
		}
		if (getComponent() != null) {
			contextPath.append("/");
			contextPath.append(getComponent().getHumanReadableLoggingContextRepresentation());
		}
		
		return contextPath.toString();
	}
	
}
