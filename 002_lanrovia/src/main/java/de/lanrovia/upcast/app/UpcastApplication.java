package de.lanrovia.upcast.app;

import de.lanrovia.upcast.AppUI;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.catalog.ResolverContext;
import de.lanrovia.upcast.catalog.VariableResolver;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.dialog.MessageDialog;
import de.lanrovia.license.UpcastLicense;
import de.lanrovia.util.Preferences;
import de.lanrovia.util.Triple;
import de.lanrovia.util.Utility;
import de.lanrovia.util.enc.UnicodeEncodingConverter;
import de.lanrovia.util.enc.encodings.EncodingBase;
import de.lanrovia.util.enc.encodings.EncodingNotFound;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.FileOutputstreamFactory;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.inout.OutputProxy;
import de.lanrovia.util.inout.OutputstreamFactory;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.log.StaticLogger;
import de.lanrovia.util.log.filter.LogEventFilter;
import de.lanrovia.util.log.handlers.LogfileWriter;
import de.lanrovia.util.log.helpers.LoggingContextObject;
import de.lanrovia.util.markup.CatalogUriResolver;
import de.lanrovia.util.markup.ThrowingErrorListener;
import de.lanrovia.util.markup.XMLProcessingConfiguration;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.sys.HostProperties;
import de.lanrovia.util.sys.bridges.OfficeBridge;
import de.lanrovia.util.sys.bridges.WatchedCommandExecutor;

import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.io.File;
import java.io.FilenameFilter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;

import javax.swing.SwingUtilities;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.dom.NodeImpl;
import org.apache.xerces.impl.Version;

/**
 * This class provides a number of application-wide services for the upCast product.
 * It is typically utilized in the context of plug-ins to provide access to central aspects of the product.
 * It can be subclassed by the extending code, but should only be extended in rare cases.
 */
public class UpcastApplication extends UpcastApplicationBase {
  /**
   * Accepts names by case-sensitive suffix only; "a.UCLICENSE" is rejected, and the directory is
   * ignored.
   */
  public static class LicenseFileFilter implements FilenameFilter {
    public boolean accept(File dir, String name) {
      boolean retval = false;
      if (name.endsWith(".uclicense")) retval = true;

      return retval;
    }
  }

  /**
   * Accepts either pipeline suffix, case-sensitive; the directory is ignored.
   */
  public static class PipelineFileFilter implements FilenameFilter {
    public boolean accept(File dir, String name) {
      boolean retval = false;
      if (name.endsWith(".ucdoc")) retval = true;
      if (name.endsWith(".ucpar")) retval = true;
      return retval;
    }
  }

  public static final String kAppPrefPathPrefix = "application" + Preferences.kPrefpathSeparatorString;

  /**
   * Default value of the "Catalogs" preference. Each line is variable-expanded by
   * updateXMLCatalogInfoFromPreferences.
   */
  public static final String kCatalogDefaults =
    "// upCast's bundled default catalog file:\n"
    +"${application:BundledResources}/root-catalog\n"
    +"\n"
    +"// add your own catalogs below here:\n";

  public static final String kEncodingDefaults =
    "// upCast's bundled default encoding files:\n"
    +"${application:BundledResources}/encodings/\n"
    +"\n"
    +"// add your own custom *.encoding files or search folders below here:\n";

  public static final String kPipelineTemplatePathDefaults =
    "// upCast's bundled templates:\n"
    +"${application:BundledResources}/templates\n"
    +"\n"
    +"// add your own pipeline template paths here:\n";

  /**
   * A private named AWT clipboard, separate from the system clipboard.
   */
  private Clipboard applicationClipboard = new Clipboard("app");
  /**
   * Null until initialize has run.
   */
  public static UpcastApplication applicationInstanceSingleton = null;

  /**
   * Used as an ordered list: index 0 is the first directory added and is searched first.
   */
  protected Stack searchDirectories = new Stack();
  private long uniqueIdCounter = 0;

  private String resourceRoot;
  private String upcastResourceRoot;
  private String licensesRoot;
  private String configRoot;

  public String appLicense;
  public String appEvalLicense;
  private String logfileName;
  private String preferencesFileName;
  public String applicationInstallationDir;
  private UpcastLicense applicationLicense = null; // local copy of application license object
  /**
   * Static, so one bridge is shared by all instances even though it is set through instance
   * methods.
   */
  private static OfficeBridge officeBridge = null; // the Java/Office bridge

  /**
   * This is the OOP factory for creating outputstreams.
   */
  public static OutputstreamFactory outputstreamFactory = new FileOutputstreamFactory();
  private long characterCounter = 0; // # of character data characters processed
  private int conversionCounter = 0; // # of documents produced
  /**
   * Defaults to the moment this object was created.
   */
  public Calendar statisticsStartDate = new GregorianCalendar(); // start date of statistics tracking

  // the resolver that holds the application-wide XML catalogs
  public static CatalogUriResolver globalEntityResolver = null;

  /**
   * Path IDs for getPath. kPATHAppJARConfigPath is resolved only by the two-argument overload.
   */
  public static final int kPATHAppJARRegistryPath = 14; // path to the license files within the upcast.jar
  public static final int kPATHAppSupportDirPath = 15; // path to the application support directory
  public static final int kPATHAppJARConfigPath = 16; // path to the XML configuration files within the upcast.jar
  public static final int kPATHAppLicensesPath = 17; // path to the location where license files are stored
  public static final int kPATHAppHelpFile = 18; // name of the HTML file representing the upCast Manual
  public static final int kPATHAppHelpPath = 19; // path to the upCast Manual directory within the bundled resources
  public static final int kPATHAppHelpFull = 20; // full path of the upCast Manual base html within the bundled resources
  public static final int kPATHAppJARResourcesPath = 21; // path to an application resource with respect to the upcast.jar
  public static final int kPATHJARResourcesPath = 24; // path to a developer resource with respect to the upcast.jar
  public static final int kPATHAppLogfileFull = 26; // full path of the logfilename
  public static final int kPATHAppPreferencesFull = 27; // full path of the preferences file
  public static final int kPATHUPLHelpFile = 28;
  public static final int kPATHUPLHelpPath = 29;
  public static final int kPATHUPLHelpFull = 30;

  public static final int kPATHJavadocHelpFile = 31;
  public static final int kPATHJavadocHelpPath = 32;
  public static final int kPATHJavadocHelpFull = 33;

  public static final String kFeatureCore = "636f7265";
  public static final String kFeatureUpcastGUI = "7570636173742D677569";
  public static final String kFeatureUpcastAPI = "7570636173742D617069";
  public static final String kFeatureUpcastCommandline = "7570636173742D636D64";
  public static final String kFeatureDowncastGUI = "646F776E636173742D677569";
  public static final String kFeatureDowncastAPI = "646F776E636173742D617069";
  public static final String kFeatureDowncastCommandline = "646F776E636173742D636D64";
  public static final String kFeatureUPLGUI = "75706C2D677569";
  public static final String kFeatureUPLAPI = "75706C2D617069";
  public static final String kFeatureUPLCommandline = "75706C2D636D64";

  // flags for logStartup()
  public static final long kStartupLogFlag_NewFile = 1L;
  /**
   * Bit flags for logStartup, combined with "|".
   */
  public static final long kStartupLogFlag_SystemInfo = 2L;
  public static final long kStartupLogFlag_SeparatorBefore = 4L;
  public static final long kStartupLogFlag_CloseAfter = 8L;

  // ---------------------------------------------------------------------------

  public void initialize() {
    // The resolver must exist before anything else runs, because
    // updateXMLCatalogInfoFromPreferences below reaches it through getGlobalEntityResolver.
    // Calling initialize again replaces it, so every catalog registered earlier is dropped.
    globalEntityResolver = new CatalogUriResolver(getLogger());

    // Set on every call, so the most recently initialized instance becomes the singleton.
    applicationInstanceSingleton = this;
    resourceRoot = "/de/lanrovia/resources/";
    upcastResourceRoot = "/de/lanrovia/upcast/resources/";
    licensesRoot = upcastResourceRoot + "licenses/";
    configRoot = upcastResourceRoot + "config/";
    logfileName = new String("upcast.log");

    getLogger().info("APPLICATION LAUNCH (upCast RT)");
    HostProperties.logStatus();

    // write application information into the log
    getLogger().info("upCast RT, version " + Utility.makeVersionString(getVersion()) + " (Build: " + getBuild() + ")" + (isBeta() ? " [beta]" : ""));

    applicationInstallationDir = System.getProperty("de.lanrovia.application.location"); // get application directory

    // fall back to user.dir if no application location was set
    if ((applicationInstallationDir == null) || (applicationInstallationDir.length() < 1)) applicationInstallationDir = System.getProperty("user.dir", "");

    // platform 3: check if application location differs from user.dir
    else if (HostProperties.getHostPlatform() == 3) {
      // Only reached when the location property was set to a non-empty value, because the "else"
      // binds to the user.dir fallback. The adjustment applies only on platform 3, and only if the
      // location differs from user.dir.
      if (!applicationInstallationDir.equals(System.getProperty("user.dir", ""))) {
        // application location was set and could be used -> add path components
        applicationInstallationDir = DiskFile.makePathString(applicationInstallationDir);
        // Worked example: "/Apps/upCast" becomes "/Apps/upCast/", then "/Apps/upCast/Contents",
        // then "/Apps/upCast/Contents/".
        applicationInstallationDir = applicationInstallationDir + "Contents";
        applicationInstallationDir = DiskFile.makePathString(applicationInstallationDir);
      }
    }

    // standardize applicationInstallDir
    applicationInstallationDir = DiskFile.makePathString(applicationInstallationDir); // adds a missing DirSep

    // initialize license settings
    appLicense = new String("upcast.uclicense");
    appEvalLicense = new String("upcast-eval.uclicense");
    preferencesFileName = new String("preferences7.plist");

    // set up search directories
    addSearchDirectory(HostProperties.getAppBundledResourcesDir());
    addSearchDirectory(HostProperties.getAppSupportDir());
    addSearchDirectory(HostProperties.getAppSupportDir() + HostProperties.getDirSep() + "upCast V5.0");

    // Depends on the resolver created at the top of this method.
    updateXMLCatalogInfoFromPreferences();

    // initialize the Windows API bridge
    if (HostProperties.getHostPlatform() == 1 && getWindowsBridge().isGatewayAvailable()) {
      // Only reached on platform 1 when the gateway executable answers. The Word check needs a
      // working gateway.
      if (getWindowsBridge().isWordInstalled()) {
         getLogger().info("WordLink is available (Version " + getWindowsBridge().getGatewayVersion() + ", linked to Word Version " + getWindowsBridge().getWordVersion() + ")");
      } else {
        getLogger().warn("WordLink is not operational since no installed copy of MS Word 97 or later was found on this machine. " +
                         "(upCast's WordLink components are installed and functional.)");
      }
      int dllVersion = getWindowsBridge().getDllVersion();
      // A negative DLL version means the DLL is not installed.
      if (dllVersion < 0) {
        getLogger().info("C/VB-API 'i-loop.dll' is not installed");
      } else {
        getLogger().info("C/VB-API 'i-loop.dll' is installed (Version: " + dllVersion + ")");
      }
    } else {
      getLogger().info("WordLink is not available");
    }

    if (HostProperties.getHostPlatform() == 1 && getWindowsBridge().isMathTypeAvailable()) {
      getLogger().info("MathType bridge is available (Version " + getWindowsBridge().getMathTypeBridgeVersion() + ")");
    } else {
      getLogger().info("MathType bridge is not available");
    }

    // The property takes a level name, not a number. It is converted to a level ID and then into a
    // filter for the external logger.
    String logLevelStr = System.getProperty("de.lanrovia.loglevel", LogEvent.getLevelName(LogEvent.INFO));
    String logfilter = LogEventFilter.makeFilterSpecFromLogLevel(LogEvent.getLevelId(logLevelStr));
    updateExternalLoggerFilter(logfilter);
  }

  // ---------------------------------------------------------------------------
  //
  // central queries for various settings
  //
  //
  // ---------------------------------------------------------------------------

  /**
   * get a unique identifier for this application instance.
   * This identifier is guaranteed to be incremented with every call for the runtime
   * of the application.
   * @return (long) unique identifier number
   */
  public long getUniqueId() { uniqueIdCounter++; return uniqueIdCounter; }
  /**
   * get a unique identifier for this application instance.
   * This identifier is guaranteed to be incremented with every call for the runtime
   * of the application.
   * @return (String) unique identifier number, printed as String value
   */
  public String getUniqueIdString() { return Long.toString(getUniqueId()); }

  /**
   * read XML catalog files from Preferences and re-build the XML catalog search path with it
   */
  public void updateXMLCatalogInfoFromPreferences() {
    // The preference is multi-line text with one catalog entry per line. It is read under
    // kAppPrefPathPrefix + "Catalogs" and falls back to kCatalogDefaults. Variables such as
    // ${application:BundledResources} are expanded line by line before registration.
    String catalog = getPreferenceAsString("Catalogs", kCatalogDefaults);
    initializeCatalogs(VariableResolver.expandAll(new ResolverContext(this, null, null), Utility.splitTextToLines(catalog, true, true)));
    // Only catalog files that exist on disk are named in the log. Entries that do not exist stay
    // registered but are not reported.
    ArrayList catalogs = UpcastApplication.getRegisteredCatalogSearchPaths();
    boolean anyFound = false;
    String files = "";
    // Tolerates a null catalog list from the resolver.
    for (int i = 0; (catalogs != null) && (i < catalogs.size()); i++) {
      DiskFile cat = new DiskFile(catalogs.get(i).toString());
      if (cat.exists()) {
        anyFound = true;
        files += (catalogs.get(i).toString() + " ");
      }
    }
    if (anyFound) {
      getLogger().info("these XML catalogs have been set up: " + files);
    } else {
      getLogger().info("no XML catalogs set up");
    }
  }

  /**
   * get the application license
   *
   * @return the application license
   * @see #setApplicationLicense
   */
  public UpcastLicense getApplicationLicense() {
    return applicationLicense;
  }

  /**
   * set the application license
   *
   * @param aLicense the new application license
   * @see #getApplicationLicense
   */
  public void setApplicationLicense(UpcastLicense aLicense) {
    applicationLicense = aLicense;
  }
  // ---------------------------------------------------------------------------
  //
  // queries for file names and paths
  //
  // path names are always returned with a trailing directory separator
  //
  // ---------------------------------------------------------------------------
  /**
   * get an application-wide path
   * @param pathId the ID of the path value to request
   * @return the requested path or file name, or null for an unknown ID
   */
  public String getPath(int pathId) {
    // Several IDs create their directory as a side effect through ensurePath: licenses, support,
    // log file folder and preferences folder. IDs without a case here, kPATHAppJARConfigPath
    // included, return null.
    String path = null;
    String logfileNameTemp = null;

    switch (pathId) {
      case kPATHAppJARRegistryPath:
        path = licensesRoot;
        break;
      case kPATHAppLicensesPath:
        path = DiskFile.makePathString(HostProperties.getAppLicensesDir());
        DiskFile licensesDir = new DiskFile(path);
        licensesDir.ensurePath();
        break;
      case kPATHAppHelpFile :
        path = "index.html";
        break;
      case kPATHAppHelpPath:
        path = DiskFile.makePathString(HostProperties.getAppBundledResourcesDir());
        // Each step appends one folder with a trailing separator: "<res>/" becomes
        // "<res>/doc/manual/html/".
        path = DiskFile.makePathString(path + "doc");
        path = DiskFile.makePathString(path + "manual");
        path = DiskFile.makePathString(path + "html");
        break;
      case kPATHAppHelpFull:
        path = DiskFile.makePathString(HostProperties.getAppBundledResourcesDir());
        path = DiskFile.makePathString(path + "doc");
        path = DiskFile.makePathString(path + "manual");
        path = DiskFile.makePathString(path + "html");
        path = path + "index.html";
        break;
      case kPATHAppJARResourcesPath:
        path = upcastResourceRoot;
        break;
      case kPATHAppSupportDirPath:
        path = HostProperties.getAppSupportDir();
        path = DiskFile.makePathString(path);
        (new DiskFile(DiskFile.makePathString(HostProperties.getAppSupportDir()))).ensurePath();
        break;
      case kPATHJARResourcesPath:
        path = resourceRoot;
        break;
      case kPATHAppLogfileFull:
        // ensure that the path is valid
        logfileNameTemp = DiskFile.makePathString(HostProperties.getAppLogDir()) + logfileName;
        // The system property overrides the default "<log dir>/upcast.log". The folder of
        // whichever path wins is created, never the file itself.
        path = System.getProperty("de.lanrovia.application.logfile", logfileNameTemp);
        DiskFile logfile = new DiskFile(path);
        String logfilePathFull = logfile.getPathOnly().toLocalPathString();
        DiskFile logfileDir = new DiskFile(logfilePathFull);
        logfileDir.ensurePath();
        break;
      case kPATHAppPreferencesFull:
        path = DiskFile.makePathString(HostProperties.getAppPreferencesDir()) + preferencesFileName;
        DiskFile preferencesDir = new DiskFile(DiskFile.makePathString(HostProperties.getAppPreferencesDir()));
        preferencesDir.ensurePath();
        break;
      case kPATHUPLHelpFile :
        path = "upl.html";
        break;
      case kPATHUPLHelpPath:
        path = DiskFile.makePathString(HostProperties.getAppBundledResourcesDir());
        path = DiskFile.makePathString(path + "doc");
        path = DiskFile.makePathString(path + "manual");
        path = DiskFile.makePathString(path + "html");
        break;
      case kPATHUPLHelpFull:
        path = DiskFile.makePathString(HostProperties.getAppBundledResourcesDir());
        path = DiskFile.makePathString(path + "doc");
        path = DiskFile.makePathString(path + "manual");
        path = DiskFile.makePathString(path + "html");
        path = path + "upl.html";
        break;
      case kPATHJavadocHelpFile :
        path = "index.html";
        break;
      case kPATHJavadocHelpPath:
        path = DiskFile.makePathString(HostProperties.getAppBundledResourcesDir());
        path = DiskFile.makePathString(path + "doc");
        path = DiskFile.makePathString(path + "javadoc");
        path = DiskFile.makePathString(path + "html");
        break;
      case kPATHJavadocHelpFull:
        path = DiskFile.makePathString(HostProperties.getAppBundledResourcesDir());
        path = DiskFile.makePathString(path + "doc");
        path = DiskFile.makePathString(path + "javadoc");
        path = DiskFile.makePathString(path + "html");
        path = path + "index.html";
        break;
      }
    return path;
  }

/**
 * get the fully qualified path of the indicated resource
 * @param pathId the ID of the path value to request
 * @param fileName the trailing file or path name
 * @return the full path, or null for an unknown ID. Note that this path may point to a file or a directory.
 */
  public String getPath(int pathId, String fileName) {
    // Unlike the one-argument form, this overload creates no directories. JAR roots are classpath
    // paths starting with "/". For example (kPATHAppJARResourcesPath, "xslt/x.xsl") gives
    // "/de/lanrovia/upcast/resources/xslt/x.xsl".
    String path = null;
    switch (pathId) {
      case kPATHAppJARRegistryPath:
        path = licensesRoot + fileName;
        break;
      case kPATHAppJARConfigPath:
        path = configRoot + fileName;
        break;
      case kPATHAppJARResourcesPath:
        path = upcastResourceRoot + fileName;
        break;
      case kPATHAppLicensesPath:
        path = DiskFile.makePathString(HostProperties.getAppLicensesDir());
        path = path + fileName;
        break;
      case kPATHAppHelpPath:
        path = DiskFile.makePathString(HostProperties.getAppBundledResourcesDir());
        path = DiskFile.makePathString(path + "doc");
        path = DiskFile.makePathString(path + "manual");
        path = DiskFile.makePathString(path + "html");
        path = path + fileName;
        break;
      case kPATHAppSupportDirPath:
        path = DiskFile.makePathString(HostProperties.getAppSupportDir());
        path = path + fileName;
        break;
      case kPATHJARResourcesPath:
        path = resourceRoot + fileName;
        break;
    }
    return path;
  }

  /**
   * return all current system and application values as a list
   * @return (String) list of all current system and application values, each line prepended with linePrefix, separated by lineSeparator
   */
  public String collectSystemValues(String linePrefix, String lineSeparator) {
    // Besides building the report, this method has side effects. It runs the garbage collector. On
    // Windows it drops and rebuilds the shared office bridge. It may create the support and
    // licenses directories through getPath. It also instantiates every module on the module stack.
    StringBuffer sb = new StringBuffer(512);
    UpcastLicense lic = getApplicationLicense();
    String name = getApplicationName();

    sb.append(linePrefix + "UPCAST APPLICATION" + lineSeparator);
    sb.append(linePrefix + "    Version : " + Utility.makeVersionString(getVersion()) + " (Build: " + getBuild() + ")" + (isBeta() ? " [beta]" : "") + lineSeparator);
    sb.append(linePrefix + "    Build   : " + getBuildID() + " (created " + getBuildTimestamp() + ")" + lineSeparator);
    sb.append(linePrefix + lineSeparator);
    sb.append(linePrefix + "SYSTEM EXECUTION ENVIRONMENT" + lineSeparator);
    // get all JVM-specific properties
    Properties axObj = System.getProperties();
    // Copying into a TreeMap sorts the property keys, so the report lists them alphabetically.
    TreeMap refObj = new TreeMap(axObj);
    Iterator axIter = refObj.keySet().iterator();
    String key;
    while (axIter.hasNext()) {
      key = axIter.next().toString();
      sb.append(linePrefix + "    " + key + "=" + refObj.get(key).toString() + lineSeparator);
    }
    Runtime rt = Runtime.getRuntime();
    // force JVM to run garbage collection to get a more accurate amount of free memory
    rt.gc();

    sb.append(linePrefix + lineSeparator);
    // Integer division truncates to whole megabytes: 1,572,864 bytes prints as 1 MB, and anything
    // under 1 MB prints as 0.
    sb.append(linePrefix + "    free memory       : " + rt.freeMemory() / 1024 / 1024 + " MB" + lineSeparator);
    sb.append(linePrefix + "    total memory      : " + rt.totalMemory() / 1024 / 1024 + " MB" + lineSeparator);
    sb.append(linePrefix + "    # of processors   : " + rt.availableProcessors() + lineSeparator);
    sb.append(linePrefix + "    max memory        : " + rt.maxMemory() / 1024 / 1024 + " MB" + lineSeparator);

    sb.append(linePrefix + lineSeparator);
    sb.append(linePrefix + "APPLICATION EXECUTION ENVIRONMENT" + lineSeparator);

    sb.append(linePrefix + "    Installation Folder        : " + ((applicationInstallationDir == null) ? "<not specified>" : applicationInstallationDir) + lineSeparator);
    sb.append(linePrefix + "    Bundled Resources Folder   : " + new DiskFile(HostProperties.getAppBundledResourcesDir()).toLocalPathStringNoTrailingSeparator() + lineSeparator);
    // Calling getWindowsBridge here creates the bridge object even on non-Windows hosts.
    sb.append(linePrefix + "    EXE Destination Folder     : " + ((getWindowsBridge().getConnectionType().equals("EXE")) ? new File(getWindowsBridge().getGatewayPath()).getParent() : "<not specified>" ) + lineSeparator);
    sb.append(linePrefix + "    DLL Destination Folder     : " + (System.getProperty("de.lanrovia.host.system") == null ? "<not specified>" : System.getProperty("de.lanrovia.host.system")) + lineSeparator);
    sb.append(linePrefix + "    Application Support Folder : " + getPath(kPATHAppSupportDirPath) + lineSeparator);
    sb.append(linePrefix + "    Licenses Folder            : " + getPath(kPATHAppLicensesPath) + lineSeparator);
    sb.append(linePrefix + "    JAR License Location Path  : " + getPath(kPATHAppJARRegistryPath) + lineSeparator);

    sb.append(linePrefix + lineSeparator);
    // getFile() is null when a user-supplied logging implementation replaced the built-in log file
    // writer.
    sb.append(linePrefix + "    Logfile   : " + ((getExternalLogger().getFile() == null) ? "(n/a - cannot be safely determined because a user-specified logging implementation is in use)" : getExternalLogger().getFile()) + lineSeparator);
    sb.append(linePrefix + "    Logfilter : " + getExternalLogger().getFilter().toString() + lineSeparator);

    sb.append(linePrefix + lineSeparator);
    sb.append(linePrefix + "    Documentation Folder       : " + getPath(kPATHAppHelpPath) + lineSeparator);
    sb.append(linePrefix + "        Documentation Root     : " + getPath(kPATHAppHelpFull) + lineSeparator);
    sb.append(linePrefix + "    Temporary Items Folder     : " + HostProperties.getAppTmpDir() + lineSeparator);
    sb.append(linePrefix + lineSeparator);
    ArrayList catalogs = UpcastApplication.getRegisteredCatalogSearchPaths();
    sb.append(linePrefix + "    XML Catalog System : " + ((catalogs.size() > 0) ? "set up with following catalog file(s):" : "not set up") + lineSeparator);
    for (int i = 0; i < catalogs.size(); i++) {
      sb.append(linePrefix + "        [" + i + "] " + catalogs.get(i).toString() + lineSeparator);
    }

    sb.append(linePrefix + lineSeparator);
    sb.append(linePrefix + "SOFTWARE COMPONENTS" + lineSeparator);
    // Throwable rather than Exception is caught, because a missing or older Version class surfaces
    // as a linkage Error, not an exception.
    try {
      sb.append(linePrefix + "    XERCES Environment" + lineSeparator);
      sb.append(linePrefix + "        Version: " + Version.getVersion() + lineSeparator);
      if (accessesOldXerces()) {
        sb.append(linePrefix + "        WARNING: For Node access, old Xerces classes are in use!" + lineSeparator);
        sb.append(linePrefix + "                 You have probably an outdated version of Xerces (1.x) in your classpath along with a newer version." + lineSeparator);
        sb.append(linePrefix + "                 Having *only* Xerces 2.2 or later on the classpath is recommended for best performance." + lineSeparator);
      }
    } catch (Throwable t) {
      sb.append(linePrefix + "        Version: (n/a)   You are probably using an outdated version of Xerces (1.x)." + lineSeparator);
      sb.append(linePrefix + "                         Xerces 2.2 or later is recommended for best performance." + lineSeparator);
    }

    sb.append(linePrefix + "    XALAN Environment" + lineSeparator);
    sb.append(linePrefix + "        Version: " + XMLTools.getXSLTProcessorVersionString("xalan") + lineSeparator);
    sb.append(linePrefix + "    SAXON 6.x Environment" + lineSeparator);
    sb.append(linePrefix + "        Version: " + XMLTools.getXSLTProcessorVersionString("saxon6") + lineSeparator);
    sb.append(linePrefix + "    SAXON-B Environment" + lineSeparator);
    sb.append(linePrefix + "        Version: " + XMLTools.getXSLTProcessorVersionString("saxon") + lineSeparator);

    sb.append(linePrefix + lineSeparator);
    sb.append(linePrefix + "JAVA/OFFICE BRIDGE" + lineSeparator);
    // do this only on MS Windows systems
    if (System.getProperty("os.name", "?").toUpperCase().charAt(0) == 'W') {
      // This discards any bridge attached through setOfficeInterface and rebuilds the default one
      // from the executable paths. Because officeBridge is static, the replacement is seen by all
      // instances.
      reestablishOfficeGateway();
      // If the connection type is anything other than "EXE", no status lines are written under
      // this heading.
      if (getWindowsBridge().getConnectionType().equals("EXE")) {
        if (getWindowsBridge().isGatewayAvailable()) {
          sb.append(linePrefix + "    Status    : available" + lineSeparator);
          sb.append(linePrefix + "    Type      : " + getWindowsBridge().getConnectionType() + lineSeparator);
          sb.append(linePrefix + "    Version   : " + getWindowsBridge().getGatewayVersion() + lineSeparator);
          sb.append(linePrefix + "    Gateway   : " + getWindowsBridge().getGatewayPath() + lineSeparator);
          sb.append(linePrefix + "    Word link : " + (getWindowsBridge().isWordInstalled() ? "" : "not ") + "available" + lineSeparator);
          if (!getWindowsBridge().isWordInstalled()) {
            sb.append(linePrefix + "        Reason: MS Word is not installed on this computer"+ lineSeparator);
          } else {
            sb.append(linePrefix + "        MS Word version : " + getWindowsBridge().getWordVersion() + lineSeparator);
          }
        } else {
          sb.append(linePrefix + "    Status    : not available" + lineSeparator);
          sb.append(linePrefix + "      Reason  : Java/Office Bridge not installed" + lineSeparator);
          sb.append(linePrefix + "      Solution: Set the Java system property "
                               + "de.lanrovia.exe.location" + " to the folder" + lineSeparator);
          sb.append(linePrefix + "                in which the gateway application 'il-gw.exe' resides" + lineSeparator);
        }
      }
    } else {
      sb.append(linePrefix + "    Status    : not available" + lineSeparator);
      sb.append(linePrefix + "      Reason  : the Java/Office Bridge is only available on MS Windows systems" + lineSeparator);
    }
    sb.append(linePrefix + lineSeparator);
    sb.append(linePrefix + "MATHTYPE BRIDGE" + lineSeparator);
    // do this only on MS Windows systems
    if (System.getProperty("os.name", "?").toUpperCase().charAt(0) == 'W') {
      if (getWindowsBridge().getConnectionType().equals("EXE")) {
        if (getWindowsBridge().isMathTypeAvailable()) {
          sb.append(linePrefix + "    Status    : available" + lineSeparator);
          sb.append(linePrefix + "        Bridge Version : " + getWindowsBridge().getMathTypeBridgeVersion() + lineSeparator);
          sb.append(linePrefix + "        il-mt.exe path : " + getWindowsBridge().getMathTypePath() + lineSeparator);
          sb.append(linePrefix + "        MT DLL Version : " + getWindowsBridge().getMathTypeDllVersion() + lineSeparator);
        } else {
          sb.append(linePrefix + "    Status    : not available" + lineSeparator);
          sb.append(linePrefix + "         Reason  : ");
          if (getWindowsBridge().getMathTypeDllVersion() < 0) {
            sb.append("MathType DLL not available" + lineSeparator);
          } else {
            sb.append("MathType bridge not installed" + lineSeparator);
          }
        }
      }
    } else {
      sb.append(linePrefix + "    Status    : not available" + lineSeparator);
      sb.append(linePrefix + "      Reason  : the MathType Bridge is only available on MS Windows systems" + lineSeparator);
    }
    sb.append(linePrefix + lineSeparator);
    sb.append(linePrefix + "APPLICATION STATISTICAL DATA" + lineSeparator);

    sb.append(linePrefix + "    Statistics start date: " + Utility.makeRFCDateString(statisticsStartDate) + lineSeparator);
    sb.append(linePrefix + "    # of conversions     : " + getConversionCounter() + lineSeparator);
    sb.append(linePrefix + "    # of chars (CDATA)   : " + Utility.prettyPrintBytenumber(getCharacterCounter()) + " (in " + Utility.dayDifference(Calendar.getInstance(), statisticsStartDate) + " days)" + lineSeparator);
    sb.append(linePrefix + "    avg chars/hour       : " + Utility.prettyPrintBytenumber(getCharacterCounter()/ Utility.hourDifference(Calendar.getInstance(), statisticsStartDate)) + lineSeparator);
    sb.append(linePrefix + "    avg chars/day        : " + Utility.prettyPrintBytenumber(getCharacterCounter()/ Utility.dayDifference(Calendar.getInstance(), statisticsStartDate)) + lineSeparator);

    sb.append(linePrefix + lineSeparator);
    sb.append(linePrefix + "MODULES" + lineSeparator);

    Stack moduleStack = Pipeline.getModuleStack();
    if (moduleStack.size() == 0) sb.append(linePrefix + "    (no modules available)" + lineSeparator);
    String postfix;
    for (int i = 0; i < moduleStack.size(); i++) {
      Triple info = (Triple) moduleStack.elementAt(i);
      // Right-aligns the 1-based index to three characters. For example i=0 gives "    1" and
      // keeps "  1", and i=41 keeps " 42". From 1000 on, only the last three digits remain, so
      // 1000 shows as "000".
      postfix = "   " + (i + 1);
      postfix = postfix.substring(postfix.length() - 3);
      try {
        // instantiate the module to get its version and class name before printing the module information
        Module module = Pipeline.instantiateModule((String) info.first());
        sb.append(linePrefix + "  [" + postfix + "] " + info.first().toString() + ": '" + info.second().toString() + "'" + "  v" + Utility.makeVersionString(module.getVersion()) + "  [class " + module.getClass().getName() + "]" + lineSeparator);
      } catch (Throwable t) {
        // if the module instantiation failed somehow, the module is to be omitted!
        continue;
      }
    }

    sb.append(linePrefix + lineSeparator);
    sb.append(linePrefix + "ENCODINGS" + lineSeparator);

    int numUserEncodings = 0;
    EncodingBase eb = null;
    Hashtable encodings = UnicodeEncodingConverter.encodings;
    int i = 0;
    if (encodings != null) {
      Enumeration enum1 = encodings.keys();
      while (enum1.hasMoreElements()) {
        Integer key1 = (Integer) enum1.nextElement();
        eb = (EncodingBase) encodings.get(key1);
        postfix = "   " + (i + 1);
        postfix = postfix.substring(postfix.length() - 3);
        try {
          // EncodingNotFound entries are placeholders for lookups that failed; they are kept in
          // the shared table but not listed.
          if (!(eb instanceof EncodingNotFound)) { // omit all not-found encoding tables from listing
            sb.append(linePrefix + "  [" + postfix + "] " + "CP" + eb.getCodepage() + "  " + eb.getEncodingName() + "  [" + eb.getSource() + "]" + lineSeparator);
            numUserEncodings++;
          }
        } catch (Throwable t) {
        }
        // i counts every table entry, including skipped not-found placeholders and entries that
        // threw. The printed numbering can therefore have gaps.
        i++;
      }
    }

    if (numUserEncodings == 0) sb.append(linePrefix + "    (no encodings available, using default 1:1 mapping)" + lineSeparator);
    return sb.toString();
  }

  /**
   * check if old Xerces classes are in use for Node access
   * @return true if accessing a node's user data fails, false otherwise
   */
  public boolean accessesOldXerces() {
    try {
      DocumentImpl d = new DocumentImpl();
      // A fresh element carries no user data, so the call normally returns null and falls through
      // to false. Only an exception from the cast or the call, as with old NodeImpl classes,
      // yields true.
      if (((NodeImpl) d.createElement("dummy")).getUserData("dummy") != null) return false;
    } catch (Throwable dontcare) {
      return true;
    }
    return false;
  }

  /**
   * Attach the app with an Office-driving bridge interface
   * If this method is called, the internal bridge loading process isn't executed.
   *
   * @param theInterface the new Java/Office bridge (or null for "release resources")
   * @see #reestablishOfficeGateway
   */
  public void setOfficeInterface(OfficeBridge theInterface) {
    // The field is static, so this replaces the bridge for every instance. Passing null makes the
    // next getWindowsBridge call build the default bridge again.
    this.officeBridge = theInterface;
  }

  /**
   * Release and re-establish the Java/Office API connection.
   *
   * @see #setOfficeInterface
   */
  public void reestablishOfficeGateway() {
    officeBridge = null;
    this.getWindowsBridge(); // triggers new instantiation of the internal reference
  }

/**
 * return the Java/Office bridge module.
 * If the bridge wasn't connected before, an attempt to connect it is made.
 *
 * @return the Java to Office API message processor
 */
  public OfficeBridge getWindowsBridge() {
    // The bridge is created lazily on first use and then cached until reestablishOfficeGateway or
    // setOfficeInterface clears it. Without the location property, both executables are looked for
    // in "EXEs" below the application support directory.
    if (officeBridge == null) {
      String EXEPath = System.getProperty("de.lanrovia.exe.location", null);
      String MathTypePath = System.getProperty("de.lanrovia.exe.location", null);
      if (EXEPath == null) {
        EXEPath = new File(getPath(kPATHAppSupportDirPath), "EXEs").getAbsolutePath();
      }
      if (MathTypePath == null) {
        MathTypePath = new File(getPath(kPATHAppSupportDirPath), "EXEs").getAbsolutePath();
      }
      // makePathString supplies the trailing separator before the file name is appended:
      // "<support>/EXEs" becomes "<support>/EXEs/il-gw.exe".
      EXEPath = DiskFile.makePathString(EXEPath) + "il-gw.exe";
      MathTypePath = DiskFile.makePathString(MathTypePath) + "il-mt.exe";
      officeBridge = new OfficeBridge(EXEPath, MathTypePath);
    }

    return officeBridge;
  }

/**
 * Write a key specified by aFieldName with value specified by aFieldValue into the Windows registry using il-rw.exe.
 *
 * @param anExecutor (LogSource) The log source to report to. (May not be null)
 * @param aFieldName (String) The keyname under which to store the data.
 * @param aFieldValue (String) The value of the key specified by fieldname.
 * @return (String) Null if everything went fine. Textual representation of returned value if anything went wrong.
 */
  public String writeRegistryWIN(LogSource anExecutor, String aFieldName, String aFieldValue) {
    String EXEPath = System.getProperty("de.lanrovia.exe.location", null);
    if (EXEPath == null) {
      EXEPath = new File(getPath(kPATHAppSupportDirPath), "EXEs").getAbsolutePath();
    }
    EXEPath = DiskFile.makePathString(EXEPath) + "il-rw.exe";
    String command[] = {EXEPath, "2", "0", aFieldName, aFieldValue};
    WatchedCommandExecutor exe = new WatchedCommandExecutor(command, 5000);
    try {
      int retval = exe.startCommand(anExecutor);
      // Any non-negative return value counts as success; negative values are reported as failure.
      // anExecutor is used on every path, so it must not be null.
      if (retval > -1) {
        anExecutor.info("key \"" + aFieldName + "\" with value \"" + aFieldValue +"\" successfully written to Windows Registry");
        return null;
      } else {
        anExecutor.error("error writing key \"" + aFieldName + "\" with value \"" + aFieldValue +"\" to Windows Registry. [" + retval + "]");
        return "Error writing key \"" + aFieldName + "\" with value \"" + aFieldValue +"\" to Windows Registry. [" + retval + "]";
      }
    } catch (Exception ex) {
      anExecutor.error("error writing key \"" + aFieldName + "\" with value \"" + aFieldValue +"\" to Windows Registry. [" + ex.getMessage() + "]");
      return "Error writing key \"" + aFieldName + "\" with value \"" + aFieldValue +"\" to Windows Registry. [" + ex.getMessage() + "]";
    }
  }

/**
 * log application startup information, e.g. license.
 * @param completeOptions (long) indicates which sections to write
 * @param licenseMessage (String) the licensing information to log (or null, if not to be logged)
 */
  public void logStartup(long completeOptions, String licenseMessage) {
    // Nothing is written unless debug logging is enabled. Only the SeparatorBefore and SystemInfo
    // flags are consulted here. Any exception, including one from collectSystemValues, is
    // swallowed so that startup logging cannot abort the caller.
    if (getLogger().isDebugEnabled()) {
      try {
        // Flags are tested bitwise. For example completeOptions 6 (SystemInfo | SeparatorBefore)
        // writes the separator and the system values.
        if ((completeOptions & UpcastApplication.kStartupLogFlag_SeparatorBefore) == UpcastApplication.kStartupLogFlag_SeparatorBefore) {
          getLogger().debug("--");
        }
        if (licenseMessage != null && licenseMessage.length() > 0) getLogger().verbose(licenseMessage);
        if ((completeOptions & UpcastApplication.kStartupLogFlag_SystemInfo) == UpcastApplication.kStartupLogFlag_SystemInfo) {
          getLogger().debug("System Values:");
          getLogger().debug(collectSystemValues("", HostProperties.getLineSep()));
        }
      } catch (Exception e) {
      }
    }
  }

  /**
   * Get the type of connection to the external JavaOffice bridge application software
   * @return (String) "EXE"
   */
  public String getOfficeConnectionType() {
    return "EXE";
  }

  /**
   * the (normalized) directory in which the installed upcast executables reside (without resource directory entry)
   *
   * @return the absolute application installation directory in normalized syntax, which always ends with a directory separator
   */
  public String getApplicationInstallationDir() { return applicationInstallationDir; }

  /**
   * add a new search path to the top of the search path stack.
   * The search stack allows the attachment of product-specific directories that will be included in
   * every file search through the searchSupportFile() method.
   *
   * @param aDirectory the directory to add
   * @see #searchSupportFile
   */
  public void addSearchDirectory(String aDirectory) {
    // Each entry is stored with a trailing separator. push appends to the end, which
    // searchSupportFile visits last.
    if (aDirectory != null) {
      searchDirectories.push(new String(DiskFile.makePathString(aDirectory)));
      this.getLogger().info("adding " + aDirectory + " to search directories");
    }
  }

  /**
   * find a support file in the support file directory/directories
   *
   * lookup locations:<ul>
   * <li>(1) the absolute path, if one is given
   * <li>(2) end-of-stack (first in) to stack-top (last in) in the order in which the support directories were added
   * </ul>
   *
   * @param searchFile either the absolute name of the file to locate or the relative name (only) of the file to locate
   * @return File object of the located file, or null if the file was not found
   */
  public File searchSupportFile(String searchFile) {
    // Lookup rules. A null name or a directory yields null. An existing absolute file is returned
    // as is. A non-existing absolute path falls back to its bare name, so "/a/b/x.xsl" is searched
    // as "x.xsl". A relative name keeps its subpath, so "xslt/x.xsl" is resolved inside each
    // search directory.
    if (searchFile == null) return null;
    File f = new File(searchFile);
    if (f.isDirectory()) return null; // a directory has no match in the support file search
    if (f.isAbsolute()) { // check for the file's existence, otherwise search for its name only
      if (f.exists()) {
        return f;
      } else {
        searchFile = f.getName();
      }
    }
    // if no check was successful yet, or the searchFile was relative, perform the search in the search directories...
    // walk from bottom to top directory
    File supportFile = null;
    // Index 0 is the first directory added, so directories added earlier take precedence over
    // later ones.
    for (int i = 0; i < searchDirectories.size(); i++) {
      supportFile = new File((String)searchDirectories.elementAt(i), searchFile);
      if (!supportFile.isDirectory() && supportFile.exists()) return supportFile;
    }
    return null;
  }

  /**
   * get a human-readable identification string for this application and its licence.
   * @param aLicense the license that belongs to the product
   * @param aSpecialVersion (int) the product version, if it should be forced to non-main version, otherwise set to 0
   * @return a String of type "upCast (version)"
   */
  public String getApplicationName(UpcastLicense aLicense, int aSpecialVersion) {
    String appName = "";
    // aLicense is dereferenced only when aSpecialVersion is 0. With a non-zero version, a null
    // license is accepted.
    String versionStr = Utility.makeVersionString((aSpecialVersion != 0) ? aSpecialVersion : aLicense.getFromVersion("upcast"));
    appName += "upCast ";
    appName += versionStr;

    return appName;
  }

  /**
   * get the human-readable identification string for this application, licensee and licence key.
   * @param aLicense a pointer to the current application license
   * @param aSpecialVersion (int) the product version, if it should be forced to non-main version, otherwise set to 0
   * @return a String of type "upCast (version) (licensee) (license key)"
   */
  public String getApplicationNameFull(UpcastLicense aLicense, int aSpecialVersion) {
    String appName = "";
    appName += getApplicationName(aLicense, aSpecialVersion);
    appName += " ";
    // With a null license only the name remains. The trailing blank appended above is removed by
    // trim().
    if (aLicense != null) {
      appName += aLicense.getRegisteredTo().toString();
      appName += " ";
      appName += aLicense.getUuid().toString();
    }
    return appName.trim();
  }

  // ---------------------------------------------------------------------------
  //
  // Usage statistics
  //
  // The following methods maintain the usage counters, i.e. the number of
  // conversions and the number of characters processed.
  // ---------------------------------------------------------------------------

  /**
   * method to reset the conversion counter and set it to the given value
   * @param anOffset (int) the new value
   */
  public synchronized void setConversionCounter(int anOffset) {
    conversionCounter = anOffset;
  }

  /**
   * get the conversion counter
   * @return (int) the counter
   */
  public int getConversionCounter() {
    return conversionCounter;
  }

  /**
   * method to increment the conversion counter by a certain offset value
   * @param anOffset (int) the offset
   */
  public synchronized void incrementConversionCounter(int anOffset) {
    conversionCounter += anOffset;
  }

  /**
   * method to reset the character counter and set it to the given value
   * @param anOffset (long) the new value
   */
  public synchronized void setCharacterCounter(long anOffset) {
    characterCounter = anOffset;
  }

  /**
   * method to query the character counter value
   * @return (long) the counter
   */
  public long getCharacterCounter() {
    return characterCounter;
  }

  /**
   * method to increment the character counter by a certain offset value
   * @param anOffset (long) the offset
   */
  public synchronized void incrementCharacterCounter(long anOffset) {
    characterCounter += anOffset;
  }

  /**
   * set the start date of statistics tracking to be anOffset
   * @param anOffset (Calendar) the date
   */
  public synchronized void setStartDate(Calendar anOffset) {
    this.statisticsStartDate = anOffset;
  }

  /**
   * get the start date of statistics tracking
   * @return (Calendar) the date
   */
  public synchronized Calendar getStartDate() {
    return statisticsStartDate;
  }

  /**
   * export a pipeline to a Java sourcecode library
   * @param storeFile the target file to write the list to
   * @param activePipeline the pipeline to export
   * @param aBcf2JavaXSL the name of the XSL stylesheet from within the /xslt application resource to perform export with
   * @throws Exception if a processing error occurs, or the storeFile can't be saved
   */
  public void saveConfigurationAsJava(DiskFile storeFile, Pipeline activePipeline, String aBcf2JavaXSL) throws Exception {
    StringWriter bcfData = new StringWriter();
    HashMap parms = new HashMap();
    String className = activePipeline.getParameterString("ExportJavaClass", "UpcastPipeline");
    writeBCFDocument(bcfData, activePipeline);
    parms.put("classname", className);
    parms.put("header", getApplicationNameFull(activePipeline.getEffectiveLicense(), 1895) + " (Build " + getBuildID() + "), " + Utility.makeRFCDateString(new GregorianCalendar()) + " *** (c) 1999-2014  Sample Vendor GmbH <http://www.vendor.example>");
    parms.put("appversion", Utility.makeVersionString(1895));
    // Dots in the class name become subdirectories below storeFile. For example class
    // "a.b.MyPipeline" under "/out/" gives "/out/a/b/MyPipeline.java".
    String targetFile = DiskFile.calcAbsolutePath(storeFile.toLocalPathString(), className.replace('.', '/') + ".java");
    // The package directories are created before the transformation, which writes straight to
    // targetFile.
    new DiskFile(targetFile).getPathOnly().ensurePath();

    XMLProcessingConfiguration config = new XMLProcessingConfiguration(new ThrowingErrorListener(true, true, false));
    try {
      // The stylesheet is loaded from the application JAR: getPath yields
      // "/de/lanrovia/upcast/resources/xslt/<name>", prefixed with "jar:file:!".
      XMLTools.executeSaxon9B(config, new InputProxy(new StringReader(bcfData.toString())), new InputProxy("jar:file:!" + activePipeline.getAppObject().getPath(UpcastApplication.kPATHAppJARResourcesPath, "xslt/" + aBcf2JavaXSL)), parms, new OutputProxy(targetFile));
      // On the event dispatch thread, success and failure are both reported by dialog and the
      // exception is not rethrown. On other threads, failure propagates to the caller.
      if (SwingUtilities.isEventDispatchThread()) {
        MessageDialog cmdAbout = new MessageDialog(activePipeline.getGuiModuleFrame());
        cmdAbout.setMessageText("Pipeline was successfully exported to Java source file:\n" + targetFile);
        cmdAbout.setFirstOption("OK");
        cmdAbout.show();
      }
    } catch (Exception e) {
      if (SwingUtilities.isEventDispatchThread()) {
        MessageDialog cmdAbout = new MessageDialog(activePipeline.getGuiModuleFrame());
        cmdAbout.setTitle("Error while saving Java source");
        cmdAbout.setMessageText("An error occurred while saving to the Java source file:\n" + targetFile + "\n(" + e.toString() + ")");
        cmdAbout.setFirstOption("Close");
        cmdAbout.setErrorType();
        cmdAbout.show();
      } else {
        throw e;
      }
    }
    // On the event dispatch thread this is reached even after a failed export, because the error
    // is only shown there. The last target location is then remembered anyway.
    activePipeline.getPreferences().setPreference(AppUI.kAppPrefPathPrefix + DiskFile.kLocationParamPrefix + "configurationsJava", new DiskFile(targetFile).toLocalPathString());
  }

  /**
   * export a pipeline to a HTML documentation file
   * @param storeFile the target file to write the list to
   * @param activePipeline the pipeline to export
   * @throws Exception if a processing error occurs, or the storeFile can't be saved
   */
  public void saveConfigurationAsXHTMLDocumentation(DiskFile storeFile, Pipeline activePipeline) throws Exception {
    StringWriter bcfData = new StringWriter();
    HashMap parms = new HashMap();
    // A file name without extension gets ".xhtml". The DiskFile passed in is modified in place.
    if (storeFile.getExtension().equals("")) storeFile.setExtension("xhtml");
    writeBCFDocument(bcfData, activePipeline);
    storeFile.getPathOnly().ensurePath();

    XMLProcessingConfiguration config = new XMLProcessingConfiguration(new ThrowingErrorListener(true, true, false));
    try {
      parms.put("filename", activePipeline.getParamFile().getName());
      XMLTools.executeSaxon9B(config, new InputProxy(new StringReader(bcfData.toString())), new InputProxy("jar:file:!" + activePipeline.getAppObject().getPath(UpcastApplication.kPATHAppJARResourcesPath, "xslt/ucdoc2report.xsl")), parms, new OutputProxy(storeFile));
      if (SwingUtilities.isEventDispatchThread()) {
        MessageDialog cmdAbout = new MessageDialog(activePipeline.getGuiModuleFrame());
        cmdAbout.setMessageText("Pipeline documentation was successfully written to:\n" + storeFile);
        cmdAbout.setFirstOption("OK");
        cmdAbout.show();
      }
    } catch (Exception e) {
      if (SwingUtilities.isEventDispatchThread()) {
        MessageDialog cmdAbout = new MessageDialog(activePipeline.getGuiModuleFrame());
        cmdAbout.setTitle("Error while generating/saving Pipeline documentation");
        cmdAbout.setMessageText("An error occurred while generating or saving Pipeline documentation:\n" + storeFile + "\n(" + e.toString() + ")");
        cmdAbout.setFirstOption("Close");
        cmdAbout.setErrorType();
        cmdAbout.show();
      } else {
        throw e;
      }
    }
    // As with the Java export, on the event dispatch thread the location is stored even after a
    // failure.
    activePipeline.getPreferences().setPreference(AppUI.kAppPrefPathPrefix + DiskFile.kLocationParamPrefix + "configurationsDocs", storeFile.toLocalPathString());
  }

  /**
   * export a pipeline to an Ant build file
   * @param storeFile the target file to write the list to
   * @param activePipeline the pipeline to export
   * @param aBcf2AntXSL the name of the XSL stylesheet from within the /xslt application resource to perform export with
   * @throws Exception if a processing error occurs, or the storeFile can't be saved
   */
  public void saveConfigurationAsAnttask(DiskFile storeFile, Pipeline activePipeline, String aBcf2AntXSL) throws Exception {
    StringWriter bcfData = new StringWriter();
    HashMap parms = new HashMap();
    // A file name without extension gets ".xml". The DiskFile passed in is modified in place.
    if (storeFile.getExtension().equals("")) storeFile.setExtension("xml");
    writeBCFDocument(bcfData, activePipeline);
    parms.put("upcast.jar", activePipeline.getParameterStringResolve("ExportAntJarLocation", "upcast.jar"));
    parms.put("basedir", activePipeline.getParameterStringResolve("ExportAntBasedir", activePipeline.getPipelineBase().toURLString()));
    parms.put("filename", DiskFile.calcRelativePathToFileURL(activePipeline.getPipelineFile().getPathOnly().toURLString(), activePipeline.getParamFile().toURLString(), ".."));
    parms.put("modulename", XMLTools.makeValidXMLName(new DiskFile(activePipeline.getModuleInstanceNameUser()).getBaseName()));
    parms.put("header", getApplicationNameFull(getApplicationLicense(), 1895) + " (Build " + getBuildID() + "), " + Utility.makeRFCDateString(new GregorianCalendar()) + " *** (c) 1999-2014  Sample Vendor GmbH, http://www.vendor.example");
    String sourceCode = activePipeline.getParameterString("ExportAntSourceCode", "");

    Map variables = new HashMap();
    // One trailing slash is removed before the value is offered as ${taskbase}: "file:/work/proj/"
    // becomes "file:/work/proj".
    String taskbase = parms.get("basedir").toString();
    if (taskbase.endsWith("/")) {
      taskbase = taskbase.substring(0,taskbase.length()-1);
    }
    variables.put("taskbase", taskbase);
    // ExportAntSourceCode may reference ${taskbase}; it is expanded here and passed to the
    // stylesheet as "sourcelements".
    parms.put("sourcelements", VariableResolver.expandDefault(activePipeline.createResolutionContext(variables), sourceCode));

    XMLProcessingConfiguration config = new XMLProcessingConfiguration(new ThrowingErrorListener(true, true, false));
    try {
      XMLTools.executeSaxon9B(config, new InputProxy(new StringReader(bcfData.toString())), new InputProxy("jar:file:!" + activePipeline.getAppObject().getPath(UpcastApplication.kPATHAppJARResourcesPath, "xslt/" + aBcf2AntXSL)), parms, new OutputProxy(storeFile));
      if (SwingUtilities.isEventDispatchThread()) {
        MessageDialog cmdAbout = new MessageDialog(activePipeline.getGuiModuleFrame());
        cmdAbout.setMessageText("Pipeline was successfully exported to Ant build file:\n" + storeFile);
        cmdAbout.setFirstOption("OK");
        cmdAbout.show();
      }
    } catch (Exception e) {
      if (SwingUtilities.isEventDispatchThread()) {
        MessageDialog cmdAbout = new MessageDialog(activePipeline.getGuiModuleFrame());
        cmdAbout.setTitle("Error while saving Ant build file");
        cmdAbout.setMessageText("An error occurred while saving to the Ant build file:\n" + storeFile + "\n(" + e.toString() + ")");
        cmdAbout.setFirstOption("Close");
        cmdAbout.setErrorType();
        cmdAbout.show();
      } else {
        throw e;
      }
    }
    // As with the Java export, on the event dispatch thread the location is stored even after a
    // failure.
    activePipeline.getPreferences().setPreference(AppUI.kAppPrefPathPrefix + DiskFile.kLocationParamPrefix + "configurationsAnt", storeFile.toLocalPathString());
  }


  /**
   * returns the clipboard global to the application
   *
   */
  public Clipboard getApplicationClipboard() {
     return applicationClipboard;
   }

  /**
   * get a fully qualified preference name from just the last preference key component
   * @param aKeyName (String) the preference name to find in the current preferences database
   * @return (String) the fully qualified represenatation of aKeyName
   */
   public String calcPreferencePath(String aKeyName) {
     // Every application preference key lives under kAppPrefPathPrefix: "Catalogs" becomes
     // kAppPrefPathPrefix + "Catalogs".
     return kAppPrefPathPrefix + aKeyName;
   }

   /**
   * get a preference data entry as a string.
   * @param incompleteKey (String) the preference key path, relative to the config object's top-level
   * @param aDefaultValue (String) the default value, if the preference was not found in the user's preferences
   * @return preference value as a string
   * @see #kAppPrefPathPrefix
   */
   public String getPreferenceAsString(String incompleteKey, String aDefaultValue) {
     return getPreferences().getPreferenceAsString(calcPreferencePath(incompleteKey), aDefaultValue);
   }


  /**
   * get a preference data entry as an integer.
   * @param incompleteKey (String) the preference key path, relative to the config object's top-level
   * @param aDefaultValue (int) the default value, if the preference was not found in the user's preferences
   * @return preference value as an integer
   * @see #kAppPrefPathPrefix
   */
   public int getPreferenceAsInt(String incompleteKey, int aDefaultValue) {
     return getPreferences().getPreferenceAsInt(calcPreferencePath(incompleteKey), aDefaultValue);
   }

  /**
   * get a preference data entry as an Long.
   * @param incompleteKey (String) the preference key path, relative to the config object's top-level
   * @param aDefaultValue (long) the default value, if the preference was not found in the user's preferences
   * @return preference value as a long
   * @see #kAppPrefPathPrefix
   */
   public long getPreferenceAsLong(String incompleteKey, long aDefaultValue) {
     return getPreferences().getPreferenceAsLong(calcPreferencePath(incompleteKey), aDefaultValue);
   }


  /**
   * get a preference data entry as a boolean.
   * @param incompleteKey (String) the preference key path, relative to the config object's top-level
   * @param aDefaultValue (boolean) the default value, if the preference was not found in the user's preferences
   * @return preference value as a boolean
   * @see #kAppPrefPathPrefix
   */
   public boolean getPreferenceAsBoolean(String incompleteKey, boolean aDefaultValue) {
     return getPreferences().getPreferenceAsBoolean(calcPreferencePath(incompleteKey), aDefaultValue);
   }

 /**
  * get a preferences data entry as a double.
  *
  * @param incompleteKey (String) the preference key path, relative to the config object's top-level
  * @param aDefaultValue (double) the default value, if the preference was not found in the user's preferences
  * @return (double) prefs data
  * @see #kAppPrefPathPrefix
  */
   public double getPreferenceAsDouble(String incompleteKey, double aDefaultValue) {
     return getPreferences().getPreferenceAsDouble(calcPreferencePath(incompleteKey), aDefaultValue);
  }

 /**
  * get a preferences object.
  *
  * @param incompleteKey (String) the preference key path, relative to the config object's top-level
  * @param aDefaultValue (Object) the default value to set if the preference couldn't be found
  * @return (Object) prefs value or null
  * @see #kAppPrefPathPrefix
  */
   public Object getPreferenceAsObject(String incompleteKey, Object aDefaultValue) {
    return getPreferences().getPreference(calcPreferencePath(incompleteKey), aDefaultValue);
  }

 /**
  * get a preferences entry as an array object.
  * If the node doesn't contain an array but another type of element,
  * null is returned.
  *
  * @param incompleteKey (String) the preference key path, relative to the config object's top-level
  * @param aDefaultValue (ArrayList) the default value to set if the preference couldn't be found
  * @return (ArrayList) prefs data or null
  * @see #kAppPrefPathPrefix
  */
   public ArrayList getPreferenceAsArray(String incompleteKey, ArrayList aDefaultValue) {
    return getPreferences().getPreferenceAsArray(calcPreferencePath(incompleteKey), aDefaultValue);
  }

 /**
  * get a preferences entry as an list object.
  * If the node doesn't contain a list but another type of element,
  * null is returned.
  *
  * @param incompleteKey (String) the preference key path, relative to the config object's top-level
  * @param aDefaultValue (LinkedList) the default value to set if the preference couldn't be found
  * @return (LinkedList) prefs data or null
  * @see #kAppPrefPathPrefix
  * @see #getPreferenceAsArray
  */
   public LinkedList getPreferenceAsList(String incompleteKey, LinkedList aDefaultValue) {
    return getPreferences().getPreferenceAsList(calcPreferencePath(incompleteKey), aDefaultValue);
  }

 /**
 * get a Rectangle object from the preferences.
 *
 * @param incompleteKey (String) the preference key path, relative to the config object's top-level
  * @param aDefaultValue (Rectangle) the default value to return if nothing could be found
 * @return (Rectangle) prefs value
 * @see #kAppPrefPathPrefix
 */
   public Rectangle getPreferenceAsRectangle(String incompleteKey, Rectangle aDefaultValue) {
    return getPreferences().getPreferenceAsRectangle(calcPreferencePath(incompleteKey), aDefaultValue);
  }

  /**
   * check if a value is set for the given configuration object tree path and defined key name
   * @param incompleteKey (String) the preference key path, relative to the config object's top-level
   * @return true on successful check, false on error or key not set
   * @see #kAppPrefPathPrefix
   */
   public boolean existsPreference(String incompleteKey) {
     return getPreferences().existsPreference(calcPreferencePath(incompleteKey));
   }

   /**
    * set a preference value
    * @param aKeyName (String) the name of the key
    * @param aData (Object) the object to save under the given key in the preferences file
    * @see #kAppPrefPathPrefix
    */
   public void setPreference(String aKeyName, Object aData) {
     getPreferences().setPreference(calcPreferencePath(aKeyName), aData);
   }

  /**
   * remove a preference entry and all of its subentries from the preferences database
   * @param aKeyName (String) the name of the key
   * @see #kAppPrefPathPrefix
   */
    public void removePreference(String aKeyName) {
      getPreferences().removePreference(calcPreferencePath(aKeyName));
    }
   /**
    * Keyed by pipeline name.
    */
   private HashMap pipelineObjects = new HashMap();

  /**
   * register a pipeline to the list of available pipelines.
   * This is needed for those cases in which a script hook must be able to find the pipeline it was activated with
   * again, especially if the hook needs to reference the pipeline via the application object.
   * @param aName the name of the pipeline, e.g. "Pipeline(UI<>)"
   * @param aPipeline the pipeline object itself
   */
  public void registerPipelineObject(String aName, Pipeline aPipeline) {
    // Registering under an existing name replaces the earlier pipeline in the map.
    pipelineObjects.put(aName, aPipeline);
    // Registered pipelines also receive memory-full notifications; unregisterPipelineObject undoes
    // both registrations.
    registerMemoryFullListener(aPipeline,90.);
  }

  /**
   * unregister a pipeline from the list of available pipelines.
   * This is the equivalent of registering. It must be called after the last reference to the pipeline is no longer needed to not cloud up memory.
   * @param aName the name of the pipeline, e.g. "Pipeline(UI<>)"
   */
  public void unregisterPipelineObject(String aName) {
    // The pipeline must be looked up before the map entry is removed. Otherwise the memory-full
    // listener could not be found and detached.
    unregisterMemoryFullListener(getPipelineObject(aName));
    pipelineObjects.remove(aName);
  }

  /**
   * get a previously registered pipeline object.
   * @param aName the name of the pipeline, e.g. "Pipeline(UI<>)"
   * @return the Pipeline object, or null if not found
   */
  public Pipeline getPipelineObject(String aName) {
    return (Pipeline) pipelineObjects.get(aName);
  }

  /**
   * get all registered pipeline objects.
   * @return the Pipeline objects
   */
  public Set<Pipeline> getPipelineObjects() {
    return new HashSet<Pipeline>(pipelineObjects.values());
  }

  /**
   * <br> see LoggingContextObject
   * @return (String) object representation for the log file.
   */
  @Override
  public String getHumanReadableLoggingContextRepresentation() {
    return "upCast RT-API<" + Utility.makeVersionString(1895) + ">";
  }

  /**
   * add a new logfile handler to the application instance.
   * @param aLogFileStr (String) passed on to the logfile writer
   * @param aLogFileOwner (LoggingContextObject)the object that owns this message
   * @param aLogfileFilterStr (String) logfile filter string
   * @param aLogFileName (String) the name of the logfile to write to
   * @param anAppendMode (String) "APPEND" for appending, anything else for recreation
   * @return (String) the logfile handler identifier, or null, if no logfile writer could be added
   */
  public String createLogWriter(String aLogFileStr, LoggingContextObject aLogFileOwner, String aLogfileFilterStr, String aLogFileName, String anAppendMode) {
    String logfileWriterId = null;
    try {
      LogfileWriter result = null;
      // A null append mode, an invalid file name or any other creation error is caught, and null
      // is returned instead of an exception. Only "APPEND", in any letter case, appends; every
      // other value recreates the file.
      result = new LogfileWriter(aLogFileName, aLogFileStr, aLogFileOwner, anAppendMode.equalsIgnoreCase("APPEND"));
      result.setFilter(new LogEventFilter(aLogfileFilterStr, (LogEventFilter) null));
      // The returned identifier is what discardLogWriter needs later to detach this writer.
      logfileWriterId = gAppLogAggregator.attachLogfileWriter(result);
      StaticLogger.getLogger().detail("added logfile writer \"" + logfileWriterId + "\" writing to " + aLogFileName + " (" + ((anAppendMode.equalsIgnoreCase("APPEND")) ? "appending" : "creating new file" ) + ") to the central logging hub");
    } catch (Exception ignored) { // invalid filename or creation error
    }
    return logfileWriterId;
  }

  /**
   * remove a logfile handler
   * @param aWriterId (String) the identifier of the logfile writer to discard
   * @return (boolean) the operation result (false, if the logfile wasn't found in the list of attached handlers)
   */
  public boolean discardLogWriter(String aWriterId) {
    return gAppLogAggregator.detachLogfileWriter(aWriterId);
  }

  /**
   * remove all logfile handlers that belong to the requested owner
   * @param aReference (LoggingContextObject) the owner whose assigned logfile writers are to be removed
   */
  public void discardLogWriters(LoggingContextObject aReference) {
    gAppLogAggregator.detachLogfileWriters(aReference);
  }

  /******************************************************************************************************************************/
  /*** resource catalog handling: command methods operate on the global entity resolver                                       ***/
  /******************************************************************************************************************************/

  /**
   * initialize the URI resolver using additional XML catalog files
   * @param aCatalogList the local-URL style list of XML catalog file locations to use for element and ID resolution
   */
  public void initializeCatalogs(ArrayList aCatalogList) {
    // Replaces the catalog file list of the current global resolver.
    getGlobalEntityResolver().setCatalogFiles(aCatalogList);
  }

 /**
  * clear all XML catalogs
  */
  public synchronized void discardCatalogs() {
    discardCatalogs(getLogger());
  }

 /**
  * get all entries in the catalog search path
  * @return the catalog search files
  */
  public static ArrayList getRegisteredCatalogSearchPaths() {
    return getGlobalEntityResolver().getCatalogFiles();
  }

 /**
  * clear all XML catalogs (static method)
  * @param aLogger the application's logger
  */
  public static synchronized void discardCatalogs(LogSource aLogger) {
    // Discarding replaces the whole resolver object rather than clearing it. Code still holding
    // the previous resolver keeps its catalogs.
    globalEntityResolver = new CatalogUriResolver(aLogger);
  }

 /**
  * add the given XML catalog to the list of active catalogs
  * @param aCatalog the catalog file to add
  */
  public static synchronized void addCatalog(String aCatalog) {
    getGlobalEntityResolver().addCatalogFile(aCatalog);
  }

 /**
  * getter method for the global entity resolver resource.
  * @return (CatalogUriResolver) a pointer to the reference in this class
  */
  public static synchronized CatalogUriResolver getGlobalEntityResolver() {
    return UpcastApplication.globalEntityResolver;
  }

}
