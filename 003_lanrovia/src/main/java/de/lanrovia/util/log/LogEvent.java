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

/**
 * Encapsulates logging events and provides a single gateway for message localization. Provides a
 * foundation for more sophisticated message routing and handling.
 * 
 */
public class LogEvent {

    /**
     * A simple counter for message ID generation
     */
    private static long uidCounter = 0;

    /**
     * MDC keys under which the logging context objects are held. loadLoggingContext reads these
     * same keys back.
     */
    public static final String kMDCRootKey = "root";
    public static final String kMDCApplicationKey = "application";
    public static final String kMDCRunKey = "run";
    public static final String kMDCPipelineKey = "pipeline";
    public static final String kMDCModuleKey = "module";
    public static final String kMDCComponentKey = "component";
    public static final String kMDCServerKey = "server";
    private static String[] contextKeys = new String[] {kMDCRootKey, kMDCApplicationKey, kMDCRunKey,
            kMDCPipelineKey, kMDCModuleKey, kMDCComponentKey, kMDCServerKey};


    /**
     * This is shared by all events. It stays null when the bundle cannot be loaded, and
     * getMessageTemplate then falls back to a placeholder text. The name is kept so it can appear
     * in that text.
     */
    private static ResourceBundle messageBundle = null;
    private static String messageBundleName = null;

    /**
     * Level values double as offsets into levelNames (index = level + 2). UNSET marks an event
     * whose level is looked up from its code. WARN and WARNING are the same value.
     */
    public static final int UNSET = -999;
    public static final int INHERIT = -2;
    public static final int OFF = -1;
    public static final int FATAL = 0;
    public static final int ERROR = 1;
    public static final int WARN = 2;
    public static final int WARNING = 2;
    public static final int INFO = 3;
    public static final int DEBUG = 4;
    public static final int VERBOSE = 5;
    public static final int DETAIL = 6;
    public static final int TRACE = 7;
    public static final int ALL = 8;

    private Date timestamp;

    /**
     * Indexed by level + 2, so INHERIT (-2) is index 0 and ALL (8) is index 10. Only WARN is
     * listed, so getLevelId accepts WARNING separately.
     */
    private static String[] levelNames =
            {"inherit", "OFF", "FATAL", "ERROR", "WARN", "INFO", "DEBUG", "VERBOSE", "DETAIL",
                    "TRACE", "ALL"};

    static {
        // Runs once when the class loads, using the default locale at that moment. A missing
        // bundle is not an error here.
        setMessageBundle("de.lanrovia.msg.Messages");
    };

    private int messageCode;
    private Throwable associatedException;
    private Object[] messageParameters = null;

    private String messageTemplate = null;

    private int messageLevel = UNSET;

    private long messageId = -1;

    /**
     * Weak references, so an event does not keep its context objects alive. The getters return
     * null once those objects are collected.
     */
    private WeakReference<LoggingContextObject> rootRef = null;
    private WeakReference<LoggingContextObject> applicationRef = null;
    private WeakReference<LoggingContextObject> runRef = null;
    private WeakReference<LoggingContextObject> pipelineRef = null;
    private WeakReference<LoggingContextObject> moduleRef = null;
    private WeakReference<LoggingContextObject> componentRef = null;
    private WeakReference<LoggingContextObject> serverRef = null;

    /**
     * Creates a new logging event with the given message code, parameters and exception
     * 
     * @param messageCode
     *            An integer value that is used to identify the event (in a human readable way) for
     *            the context of an application.
     * @param messageParameters
     *            Parameters used for localization
     * @param exception
     *            Optional exception appended to the message text.
     */
    public LogEvent(int messageCode, Object[] messageParameters, Throwable exception) {
        // Every constructor stamps the time and captures the MDC context current at construction.
        // The id is taken last. An event formatted later still shows the context it was created
        // in.
        super();
        timestamp = new Date();
        this.associatedException = exception;
        this.messageCode = messageCode;
        this.messageParameters = messageParameters;

        loadLoggingContext();

        this.messageId = getNextUID();
    }

    /**
     * Creates a new logging event with a single replacement parameter
     * 
     * @param messageCode
     *            An integer value that is used to identify the event (in a human readable way) for
     *            the context of an application.
     * @param messageParameter
     *            Parameter used for localization
     * 
     */
    public LogEvent(int messageCode, Object messageParameter) {
        super();
        timestamp = new Date();
        associatedException = null;
        this.messageCode = messageCode;
        messageParameters = new Object[1];
        messageParameters[0] = messageParameter;

        loadLoggingContext();

        this.messageId = getNextUID();
    }

    /**
     * Creates a new logging event with two replacement parameters
     * 
     * @param messageCode
     *            An integer value that is used to identify the event (in a human readable way) for
     *            the context of an application.
     * @param messageParam1
     *            First parameter used for localization
     * @param messageParam2
     *            Second parameter used for localization
     * 
     */
    public LogEvent(int messageCode, Object messageParam1, Object messageParam2) {
        super();
        timestamp = new Date();
        associatedException = null;
        this.messageCode = messageCode;
        messageParameters = new Object[2];
        messageParameters[0] = messageParam1;
        messageParameters[1] = messageParam2;

        loadLoggingContext();

        this.messageId = getNextUID();
    }

    /**
     * Creates a new logging event with parameter replacement
     * 
     * @param messageCode
     *            An integer value that is used to identify the event (in a human readable way) for
     *            the context of an application.
     * @param messageParameters
     *            Parameters used for localization
     * 
     */
    public LogEvent(int messageCode, Object[] messageParameters) {
        super();
        timestamp = new Date();
        associatedException = null;
        this.messageCode = messageCode;
        this.messageParameters = messageParameters;

        loadLoggingContext();

        this.messageId = getNextUID();
    }

    /**
     * Creates a new logging event with parameter replacement and custom supplied level
     * 
     * @param messageCode
     *            An integer value that is used to identify the event (in a human readable way) for
     *            the context of an application.
     * @param level
     *            The logging level of this message
     * @param messageParameters
     *            Parameters used for localization
     * @param exception
     *            Optional parameter that can be used to extend the standard message to display
     *            underlying exception information.
     */
    public LogEvent(int messageCode, int level, Object[] messageParameters, Throwable exception) {
        super();

        timestamp = new Date();

        this.associatedException = exception;
        this.messageCode = messageCode;
        this.messageParameters = messageParameters;
        messageLevel = level;

        loadLoggingContext();

        this.messageId = getNextUID();
    }

    /**
     * Creates a new logging event from a static message text with parameter replacement
     * 
     * @param messageCode
     *            An integer value that is used to identify the event
     * @param messageTemplate
     *            A template text for the message (supporting format string)
     * @param messageParameters
     *            Parameters used for formatting
     * @param exception
     *            Optional parameter that can be used to extend the standard message to display
     *            underlying exception information.
     */
    public LogEvent(int messageCode, String messageTemplate, Object[] messageParameters,
            Throwable exception) {
        super();

        timestamp = new Date();

        this.associatedException = exception;
        this.messageCode = messageCode;
        this.messageParameters = messageParameters;
        // intern() makes a null template throw NullPointerException, here and in the other
        // template constructors.
        this.messageTemplate = messageTemplate.intern();

        loadLoggingContext();

        this.messageId = getNextUID();
    }

    /**
     * Creates a new logging event from a static message text; the message code is derived from
     * the given level
     * 
     * @param level
     *            The logging level of this message (see constants denoting the logging levels in
     *            this class)
     * @param messageTemplate
     *            A template text for the message (supporting format string)
     */
    public LogEvent(int level, String messageTemplate) {
        // messageLevel stays UNSET here, so getMessageLevel later looks the level up from the code
        // chosen below. The level only selects a code: OFF and FATAL share one, and any other
        // value (INHERIT, ALL, UNSET) gets the same code as INFO. Exception and parameters stay
        // null.
        super();

        timestamp = new Date();

        this.messageTemplate = messageTemplate.intern();

        loadLoggingContext();

        switch (level) {

            case LogEvent.OFF:
            case LogEvent.FATAL:
                messageCode = -167;
                break;

            case LogEvent.ERROR:
                messageCode = -1;
                break;

            case LogEvent.WARNING:
                messageCode = -161;
                break;

            case LogEvent.INFO:
                messageCode = -175;
                break;

            case LogEvent.DEBUG:
                messageCode = -162;
                break;

            case LogEvent.VERBOSE:
                messageCode = -163;
                break;

            case LogEvent.DETAIL:
                messageCode = -164;
                break;

            case LogEvent.TRACE:
                messageCode = -165;
                break;

            default:
                messageCode = -175;
        }

        this.messageId = getNextUID();
    }

    /**
     * Creates a new logging event from a message text that may contain standard format string
     * parameters
     * 
     * @param level
     *            The logging level of this message (see constants denoting the logging levels in
     *            this class)
     * @param messageCode
     *            An integer value that is used to identify the event
     * @param messageTemplate
     *            A template text for the message (supporting format string)
     */
    public LogEvent(int level, int messageCode, String messageTemplate) {
        super();

        timestamp = new Date();

        associatedException = null;
        messageLevel = level;
        this.messageCode = messageCode;
        this.messageTemplate = messageTemplate.intern();

        loadLoggingContext();

        messageId = getNextUID();
    }

    /**
     * Creates a new logging event from a message text that may contain standard format string
     * parameters
     * 
     * @param level
     *            The logging level of this message (see constants denoting the logging levels in
     *            this class)
     * @param messageCode
     *            An integer value that is used to identify the event
     * @param messageTemplate
     *            A template text for the message (supporting format string)
     * @param exception
     *            Optional exception appended to the message text.
     */
    public LogEvent(int level, int messageCode, String messageTemplate, Throwable exception) {
        super();

        timestamp = new Date();

        associatedException = exception;
        messageLevel = level;
        this.messageCode = messageCode;
        this.messageTemplate = messageTemplate.intern();

        loadLoggingContext();

        messageId = getNextUID();
    }

    public Throwable getAssociatedException() {
        return associatedException;
    }

    /**
     * @return the messageCode
     */
    public int getMessageCode() {
        return messageCode;
    }

    public String getMessageTemplate() {
        String returnMessage = null;

        // first, look for a message template possibly provided directly
        if (messageTemplate != null) {
            returnMessage = messageTemplate;
        }
        else {
            try {
                String propertyString;

                propertyString = Integer.toString(getMessageCode());

                // The key is the decimal code, so code 42 looks up "42". A null bundle and a
                // missing key both land in the catch.
                returnMessage = messageBundle.getString(propertyString);
            }
            catch (Exception ex) {
                // Failures become a visible placeholder instead of null, and formatMessage then
                // formats it like any template.
                returnMessage =
                        "** missing message bundle " + messageBundleName + " " + "or entry ** [ID="
                                + getMessageCode() + " with parameters "
                                + Arrays.toString(getMessageParameters())
                                + "]";
            }
        }

        return returnMessage;
    }

    /**
     * Returns a message description including the message type ("level"), the message code and the
     * encoded message text with inserted optional parameters.
     * 
     * @return the message text
     */
    public String getMessage() {
        // Format is LEVEL [context#code] text. For example, root A and module M give "INFO
        // [/A/M#42] Done".
        return getLevelName(getMessageLevel()) + " [" + getLoggingContextAsString() + "#"
                + messageCode + "] " + formatMessage();

    }

    /**
     * Returns the message text with any parameters substituted; neither a level prefix nor the
     * message type prepended.
     * 
     * @return the message text
     */
    public String getRawMessage() {
        return formatMessage();
    }

    public String getMessageLevelName() {
        return getLevelName(getMessageLevel());
    }

    /**
     * Returns a message description including the message type ("level"), the message code and the
     * encoded message text with inserted optional parameters. Also includes the timestamp for the
     * message.
     * 
     * @return the message text
     */
    public String getFullMessage() {
        // Same as getMessage, with the timestamp in front.
        return getMessageTimestamp() + " " + getLevelName(getMessageLevel()) + " ["
                + getLoggingContextAsString() + "#" + messageCode + "] " + formatMessage();

    }

    public Object[] getMessageParameters() {
        return messageParameters;
    }

    /**
     * Includes any appended stack trace, but no level or context.
     */
    public String toString() {
        return formatMessage();
    }

    private String formatMessage() {
        String returnMessage;
        String texttemplate = getMessageTemplate();

        try {
            // A malformed pattern throws IllegalArgumentException, and the raw template is then
            // used unformatted. With null parameters, placeholders such as {0} stay in the text.
            // Single quotes in the template act as MessageFormat quote characters.
            returnMessage = MessageFormat.format(texttemplate, getMessageParameters());
        }
        catch (Exception ex) {
            returnMessage = texttemplate;
        }

        if (returnMessage == null) {
            returnMessage =
                    "[" + getMessageCode()
                            + ": no description available - please submit this line to <support@vendor.example>]";
        }
        else if (getAssociatedException() != null) {
            // The stack trace follows the message text, starting on a new line.
            returnMessage += "\n" + Utility.serializeExceptionStacktrace(getAssociatedException());
        }

        return returnMessage;
    }

    public int getMessageLevel() {
        // An explicit level wins. Otherwise the level comes from the code through Msg.
        if (messageLevel != UNSET) {
            return messageLevel;
        }
        else {
            return Msg.getMessageLevel(getMessageCode());
        }
    }

    /**
     * Affects all events, including ones already created, because the template lookup happens at
     * format time. On failure the bundle becomes null but the name is still stored.
     */
    public static void setMessageBundle(String bundleName) {
        messageBundleName = bundleName;

        try {
            messageBundle = ResourceBundle.getBundle(bundleName, Locale.getDefault());
        }
        catch (Exception ex) {
            messageBundle = null;
        }
    }

    public static String getLevelName(int level) {
        String returnValue;

        try {
            // For example, level 3 reads index 5, "INFO". Out-of-range values, UNSET included,
            // fall into the catch and read as "OFF".
            returnValue = levelNames[level + 2];
        }
        catch (Exception ex) {
            returnValue = "OFF";
        }

        return returnValue;
    }

    /**
     * Case-insensitive reverse of getLevelName. ALL and ANY both return TRACE, not ALL. Unknown
     * names return OFF, and a null name throws NullPointerException.
     */
    public static int getLevelId(String levelName) {

        if (levelName.equalsIgnoreCase(levelNames[FATAL + 2])) {
            return FATAL;
        }

        if (levelName.equalsIgnoreCase(levelNames[ERROR + 2])) {
            return ERROR;
        }

        if (levelName.equalsIgnoreCase(levelNames[WARN + 2])) {
            return WARN;
        }

        if (levelName.equalsIgnoreCase("WARNING")) {
            return WARNING;
        }

        if (levelName.equalsIgnoreCase(levelNames[INFO + 2])) {
            return INFO;
        }

        if (levelName.equalsIgnoreCase(levelNames[DEBUG + 2])) {
            return DEBUG;
        }

        if (levelName.equalsIgnoreCase(levelNames[VERBOSE + 2])) {
            return VERBOSE;
        }

        if (levelName.equalsIgnoreCase(levelNames[DETAIL + 2])) {
            return DETAIL;
        }

        if (levelName.equalsIgnoreCase(levelNames[TRACE + 2])) {
            return TRACE;
        }

        if (levelName.equalsIgnoreCase(levelNames[ALL + 2])) {
            return TRACE;
        }

        if (levelName.equalsIgnoreCase("ANY")) {
            return TRACE;
        }

        if (levelName.equalsIgnoreCase("INHERIT")) {
            return INHERIT;
        }

        if (levelName.equalsIgnoreCase(levelNames[OFF + 2])) {
            return OFF;
        }

        return OFF;
    }

    public String getMessageTimestamp() {
        // A new formatter is built per call because SimpleDateFormat is not thread-safe. Locale.US
        // keeps the month abbreviations English whatever the default locale is.
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yy HH:mm:ss.SSS", Locale.US);
        return formatter.format(timestamp);
    }

    /**
     * Sets key to ref, or removes the key when ref is null. Returns the value it replaced, or null
     * if there was none or the lookup failed. Pass that value to popAndRestoreMDC to undo the
     * change.
     */
    public static LoggingContextObject saveAndPushMDC(String key, LoggingContextObject ref) {
        LoggingContextObject oldContext;

        oldContext = null;

        try {
            oldContext = MDC.get(key);
        }
        catch (Exception ex) {
            oldContext = null;
        }

        if (ref == null) {
            MDC.remove(key);
        }
        else {
            MDC.put(key, ref);
        }

        return oldContext;
    }

    /**
     * Same put-or-remove as saveAndPushMDC, so a null ref leaves the key unset.
     */
    public static void popAndRestoreMDC(String key, LoggingContextObject ref) {
        if (ref == null) {
            MDC.remove(key);
        }
        else {
            MDC.put(key, ref);
        }
    }

    /**
     * Copies the MDC entries for the context keys into this event. Map values are cast to
     * WeakReference, so each must be stored that way, and any other type throws ClassCastException
     * here. With no context map, all references are null.
     */
    private void loadLoggingContext() {
        HashMap hmContext;

        hmContext = MDC.getContext();

        if (hmContext == null) {
            rootRef = null;
            applicationRef = null;
            runRef = null;
            pipelineRef = null;
            moduleRef = null;
            componentRef = null;
            serverRef = null;
        }
        else {
            if (hmContext.get(kMDCRootKey) != null) {
                rootRef = (WeakReference<LoggingContextObject>) hmContext.get(kMDCRootKey);
            }
            else {
                rootRef = null;
            }

            if (hmContext.get(kMDCApplicationKey) != null) {
                applicationRef =
                        (WeakReference<LoggingContextObject>) hmContext.get(kMDCApplicationKey);
            }
            else {
                applicationRef = null;
            }

            if (hmContext.get(kMDCRunKey) != null) {
                runRef = (WeakReference<LoggingContextObject>) hmContext.get(kMDCRunKey);
            }
            else {
                runRef = null;
            }

            if (hmContext.get(kMDCPipelineKey) != null) {
                pipelineRef = (WeakReference<LoggingContextObject>) hmContext.get(kMDCPipelineKey);
            }
            else {
                pipelineRef = null;
            }

            if (hmContext.get(kMDCServerKey) != null) {
                serverRef = (WeakReference<LoggingContextObject>) hmContext.get(kMDCServerKey);
            }
            else {
                serverRef = null;
            }

            if (hmContext.get(kMDCModuleKey) != null) {
                moduleRef = (WeakReference<LoggingContextObject>) hmContext.get(kMDCModuleKey);
            }
            else {
                moduleRef = null;
            }

            if (hmContext.get(kMDCComponentKey) != null) {
                componentRef = (WeakReference<LoggingContextObject>) hmContext.get(kMDCComponentKey);
            }
            else {
                componentRef = null;
            }
        }
    }


    public LoggingContextObject getRoot() {
        return rootRef == null ? null : rootRef.get();
    }


    public LoggingContextObject getApplication() {
        return applicationRef == null ? null : applicationRef.get();
    }


    public LoggingContextObject getRun() {
        return runRef == null ? null : runRef.get();
    }


    public LoggingContextObject getPipeline() {
        return pipelineRef == null ? null : pipelineRef.get();
    }


    public LoggingContextObject getModule() {
        return moduleRef == null ? null : moduleRef.get();
    }


    public LoggingContextObject getComponent() {
        return componentRef == null ? null : componentRef.get();
    }


    public LoggingContextObject getServer() {
        return serverRef == null ? null : serverRef.get();
    }


    public long getMessageId() {
        return messageId;
    }


    public String getMessageIdAsString() {
        return "mid" + messageId;
    }


    /**
     * Root comes first, or "~" when there is none. Pipeline, module, component and server follow
     * as "/" segments; application and run are not shown. For example, no root with pipeline P
     * gives "~/P".
     */
    public String getLoggingContextAsString() {
        StringBuffer output = new StringBuffer(128);

        LoggingContextObject context = getRoot();
        if (context != null) {
            output.append("/");
            output.append(context.getHumanReadableLoggingContextRepresentation());
        }
        else {
            output.append("~");
        }

        context = getPipeline();
        if (context != null) {
            output.append("/");
            output.append(context.getHumanReadableLoggingContextRepresentation());
        }

        context = getModule();
        if (context != null) {
            output.append("/");
            output.append(context.getHumanReadableLoggingContextRepresentation());
        }

        context = getComponent();
        if (context != null) {
            output.append("/");
            output.append(context.getHumanReadableLoggingContextRepresentation());
        }

        context = getServer();
        if (context != null) {
            output.append("/");
            output.append(context.getHumanReadableLoggingContextRepresentation());
        }

        return output.toString();
    }

    /**
     * Synchronized so concurrent events get distinct ids. Ids count up from 0 per class load, in
     * construction order.
     */
    protected static synchronized long getNextUID() {
        return uidCounter++;
    }
}
