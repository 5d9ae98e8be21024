package de.lanrovia.upcast.core;

import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.upcast.app.UpcastApplicationBase;
import de.lanrovia.dialog.MessageDialog;
import de.lanrovia.license.UpcastLicense;
import de.lanrovia.upcast.AppUI;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.upl.prg.UPLException;
import de.lanrovia.upcast.upl.util.UPLVariableStore;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.util.namespace.QualifiedName;
import de.lanrovia.upcast.util.variable.VariableExpander;
import de.lanrovia.upcast.util.variable.VariableResolutionContext;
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
import de.lanrovia.util.log.handlers.XMLLogfileWriter;
import de.lanrovia.util.log.helpers.LoggingContextObject;
import de.lanrovia.util.markup.CatalogEntityResolver;
import de.lanrovia.util.markup.CatalogSource;
import de.lanrovia.util.markup.XMLParserSettings;
import de.lanrovia.util.markup.XMLProcessingConfiguration;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.sys.HostProperties;
import de.lanrovia.util.sys.bridges.WatchedCommandExecutor;
import de.lanrovia.util.sys.bridges.WindowsBridge;

import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.io.File;
import java.io.FilenameFilter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.security.CodeSource;
import java.text.MessageFormat;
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
import java.util.SortedMap;
import java.util.Stack;
import java.util.TreeMap;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.xpath.XPathFactory;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.dom.NodeImpl;
import org.apache.xerces.impl.Version;

/**
 * This class holds and manages functionality common to all upCast/upl
 * applications.<br/>
 * It provides methods to access the configuration files other than the GUI
 * layers and encapsulates persistent data of interest to
 * interactive and non-interactive code. The class also supports basic logging
 * and program version information.<br/>
 * <br/>
 * The class is used both for the interactive user interface,
 * command-line invocation and as a headless library.<br/>
 * <br/>
 * Note: This is a "headless" base class.<br/>
 * Additional methods which require a parent GUI frame to center and open
 * modal dialogs etc. are implemented in {@link AppUI}.
 */
public class AppFacelessLayer extends UpcastApplication {



	/**
	 * Common prefix for all application preference keys; see calcPreferencePath.
	 */
	public static final String kAppPrefPathPrefix			= "application" + Preferences.kPrefpathSeparatorString;
	/**
	 * Multi-line default preference texts. Each line names one location, and
	 * ${application:BundledResources} is expanded before use, as
	 * updateXMLCatalogInfoFromPreferences shows for catalogs.
	 */
	public static final String kCatalogDefaults             = "// upCast's bundled default catalog file:\n${application:BundledResources}/root-catalog\n\n// add your own catalogs below here:\n";
	public static final String kEncodingDefaults            = "// upCast's bundled default encoding files:\n${application:BundledResources}/encodings/\n\n// add your own custom *.encoding files or search folders below here:\n";
	public static final String kPipelineTemplatePathDefaults = "// upCast's bundled templates:\n${application:BundledResources}/templates\n\n// add your own pipeline template paths here:\n";

	
	
	
	/**
	 * Path Descriptives
	 */
	public static final int kPATHAppJARRegistryPath			= 14;
	/**
	 * Path selectors for the getPath overloads. The values are not contiguous, and an id an
	 * overload does not handle yields null there.
	 */
	public static final int kPATHAppSupportDirPath			= 15;
	public static final int kPATHAppJARConfigPath			= 16;
	public static final int kPATHAppLicensesPath			= 17;
	public static final int kPATHAppHelpFile				= 18;
	public static final int kPATHAppHelpPath				= 19;
	public static final int kPATHAppHelpFull				= 20;
	public static final int kPATHAppJARResourcesPath		= 21;
	public static final int kPATHJARResourcesPath			= 24;
	public static final int kPATHAppLogfileFull				= 26;
	public static final int kPATHAppPreferencesFull			= 27;
	public static final int kPATHUPLHelpFile				= 28;
	public static final int kPATHUPLHelpPath				= 29;
	public static final int kPATHUPLHelpFull				= 30;
	public static final int kPATHJavadocHelpFile			= 31;
	public static final int kPATHJavadocHelpPath			= 32;
	public static final int kPATHJavadocHelpFull			= 33;


	/**
	 * Modularity
	 */

	// features
	public static final String kFeatureCore					= "636f7265";
	public static final String kFeatureUpcastGUI			= "7570636173742D677569";
	public static final String kFeatureUpcastAPI			= "7570636173742D617069";
	public static final String kFeatureUpcastCommandline	= "7570636173742D636D64";
	public static final String kFeatureDowncastGUI			= "646F776E636173742D677569";
	public static final String kFeatureDowncastAPI			= "646F776E636173742D617069";
	public static final String kFeatureDowncastCommandline	= "646F776E636173742D636D64";
	public static final String kFeatureUPLGUI				= "75706C2D677569";
	public static final String kFeatureUPLAPI				= "75706C2D617069";
	public static final String kFeatureUPLCommandline		= "75706C2D636D64";

	
	

	// startup log definition flags
	public static final long kStartupLogFlag_NewFile                = 0x01L;
	/**
	 * Bit flags for logStartup, combined with OR. For example, SystemInfo | SeparatorBefore =
	 * 0x06.
	 */
	public static final long kStartupLogFlag_SystemInfo             = 0x02L;
	public static final long kStartupLogFlag_SeparatorBefore        = 0x04L;
	public static final long kStartupLogFlag_CloseAfter             = 0x08L;
	


	
    /**
     * internal class to filter upCast license files
     */
    public static class LicenseFileFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String filename) {
            // Suffix match via endsWith is case-sensitive, so "X.UCLICENSE" is rejected; the
            // directory is not consulted.
            if (filename.endsWith(".uclicense")) return true;
            return false;
        }
    }
    
    
    /**
     * internal class to filter upCast license files
     */
    public static class UclicenseFileFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String filename) {
            if (filename.endsWith(".uclicense")) return true;
            return false;
        }
    }
    
    
	/**
	 * internal class to filter upCast documents
	 */
	public static class UpcastDocumentFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String filename) {
			// Accepts both document suffixes, case-sensitively; the directory is not consulted.
			if (filename.endsWith(".ucdoc")) return true;
			if (filename.endsWith(".ucpar")) return true;
			return false;
		}
	}

	/**
	 * internal class to filter upCast documents
	 */
	public static class DocumentParFileFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String filename) {
			if (filename.endsWith(".ucdoc")) return true;
			if (filename.endsWith(".ucpar")) return true;
			return false;
		}
	}



	/**
	 * Private to the application and separate from the system clipboard. Each instance has its own
	 * clipboard.
	 */
	private Clipboard 				clipboard = new Clipboard("app");
	/**
	 * Static and set by initialize(), so it refers to the most recently initialized instance.
	 */
	public  static AppFacelessLayer  applicationInstanceSingleton = null;
    protected Stack searchDirectories = new Stack();

	private	long		uniqueIdCounter = 0L;						// to be incremented to generate a counted series of unique Ids

	private String		jarLicensesPath;
	private String		jarConfigPath;
	public  String		appLicense;
	public  String		appEvalLicense;
	private String		logfileName;
	private String		preferencesFileName;
	private String		jarResourcesPath;
	private String		baseResourcesPath;
	public  String		applicationInstallationDir;
	private UpcastLicense	applicationLicense = null;
	private static WindowsBridge	windowsBridge = null;
	public  static OutputstreamFactory	outputstreamFactory = new FileOutputstreamFactory();
	private long		characterCounter = 0L;
	private int			conversionCounter = 0;
	public  Calendar	statisticsStartDate = new GregorianCalendar();





	/**
	 * Order matters. The global entity resolver must exist before
	 * updateXMLCatalogInfoFromPreferences installs catalog sources into it. The search directories
	 * and resource paths must be set before anything resolves support files. Calling this on a
	 * second instance replaces both the singleton and the static entity resolver.
	 */
	public void initialize() {

		// define global entity etc. modules
		globalEntityResolver = new CatalogEntityResolver(getLogger());		

		//
		// keep hold on global single instance of this object
		//
		applicationInstanceSingleton = this;

        
		// globally defined pathes
		baseResourcesPath		= "/de/lanrovia/resources/";
		// Classpath-absolute resource roots end in "/" so that getPath can append relative
		// resource names directly.
		jarResourcesPath      = "/de/lanrovia/upcast/resources/";
        jarLicensesPath         = jarResourcesPath + "licenses/";
        jarConfigPath           = jarResourcesPath + "config/";
        logfileName             = "upcast.log";

        
        // log the product name and version
        getLogger().info("APPLICATION LAUNCH (upCast RT)");
        HostProperties.logStatus();
        getLogger().info("upCast RT, version " + Utility.makeVersionString(getVersion()) + " (Build: " + getBuild() + ")" + (isBeta() ? " [beta]" : ""));

		
		// get the application installation dir
		applicationInstallationDir = System.getProperty("de.lanrovia.application.location");
		if (applicationInstallationDir == null || applicationInstallationDir.length() < 1) {
			// try the CWD
			applicationInstallationDir = System.getProperty("user.dir", "");
		}
		else if (HostProperties.getHostPlatform() == 3) {
			// on OSX, the installation path is ".../<app>.app/" by default; re-basedir to ".../<app>.app/Contents/"
			if (!applicationInstallationDir.equals(System.getProperty("user.dir", ""))) {
				// but only if not CWD
				applicationInstallationDir = DiskFile.makePathString(DiskFile.makePathString(applicationInstallationDir) + "Contents");
			}
		}
		// Normalized with DiskFile.makePathString. The rest of the class appends names directly to
		// such strings, as in the "Contents" rebase above.
		applicationInstallationDir = DiskFile.makePathString(applicationInstallationDir);



		// the license information for the application
		appLicense              = new String("upcast.uclicense");
		appEvalLicense          = new String("upcast-eval.uclicense");
        
        // the name of the application specific preferences
        preferencesFileName     = HostProperties.getAppPreferencesName();

		// set up the search directories
		addSearchDirectory(HostProperties.getAppBundledResourcesDir());		// highest priority
		addSearchDirectory(HostProperties.getAppSupportDir());
		addSearchDirectory(HostProperties.getAppSupportDir() + HostProperties.getDirSep() + "upCast V5.0");

		// set up catalog configuration
		updateXMLCatalogInfoFromPreferences();

        // see if WordLink service is addressable
        if (HostProperties.getHostPlatform() == 1 && getWindowsBridge().isGatewayAvailable()) {
            if ( getWindowsBridge().isWordAvailable() ) 
    	        getLogger().info("WordLink is available (Version " + getWindowsBridge().getGatewayVersion() + ", linked to Word Version " + getWindowsBridge().getWordVersion() + ")");
            else
    			getLogger().warn("WordLink is not operational since no installed copy of MS Word 97 or later was found on this machine. (upCast's WordLink components are installed and functional.)");
        	// A negative DLL version means the DLL is not installed.
        	int installed = getWindowsBridge().getDllVersion();
            if (installed < 0)
            	getLogger().info("C/VB-API 'i-loop.dll' is not installed");
            else
            	getLogger().info("C/VB-API 'i-loop.dll' is installed (Version: " + installed + ")");
        } 
        else
            getLogger().info("WordLink is not available");
        
        // see if MathType interface is addressable
        if (HostProperties.getHostPlatform() == 1 && getWindowsBridge().isMathTypeAvailable())
            getLogger().info("MathType bridge is available (Version " + getWindowsBridge().getMathTypeBridgeVersion() + ")");
        else
            getLogger().info("MathType bridge is not available");

        // set the logging verbosity to what is set by default or user property
        updateExternalLoggerFilter(LogEventFilter.makeFilterSpecFromLogLevel(
        		LogEvent.getLevelId(System.getProperty("de.lanrovia.loglevel", LogEvent.getLevelName(LogEvent.INFO)))
                                                                             ));
	}
    
    
    /**
     * Construct a (globally) unique ID, used i.e. for clipboard data processing.
     * @return a numeric key unique within this VM
     */
    public long getUniqueId() {
    	// Counts per instance starting at 1, so the first id handed out is 1.
    	uniqueIdCounter++;
    	return uniqueIdCounter;
	}


	
	/**
	 * Construct a (globally) unique ID string, used i.e. for clipboard data processing.
	 * @return a numeric (String) key unique within this VM
	 */
	public String getUniqueIdString() {
		return Long.toString(getUniqueId());
    }
    
    
    /**
     * Update the XML catalog setup from the preferences.
     */
    public void updateXMLCatalogInfoFromPreferences() {

		// init XML catalog resolver
		ArrayList cStd = Utility.splitTextToLines(getPreferenceAsString("Catalogs", kCatalogDefaults), true, true);
		cStd = VariableExpander.expandVariablesArray(new VariableResolutionContext(this, null, null), cStd, true);

		// make a list of resolvers
		ArrayList cStdResv = new ArrayList();
        Iterator cSDI = cStd.iterator();
		while (cSDI.hasNext()) {
			String cSEnt = (String) cSDI.next();
			CatalogSource cSI = new CatalogSource(cSEnt);
			cStdResv.add(cSI);
		}

		// add catalogs as found
		initializeCatalogs(cStdResv);
		ArrayList xmlCatalogs = getRegisteredCatalogSearchPaths();
		boolean catalogsExists = false;
		String catalogsNames = "";
		// Only non-resolver entries whose file exists on disk are reported. A null list counts as
		// "no XML catalogs". Names are joined with a trailing space after each.
		for (int s=0; xmlCatalogs != null && s<xmlCatalogs.size(); s++) {
			if (!((CatalogSource) xmlCatalogs.get(s)).isResolver() && (new DiskFile(((CatalogSource) xmlCatalogs.get(s)).toString())).exists()) {
				catalogsExists = true;
				catalogsNames += ((CatalogSource) xmlCatalogs.get(s)).toString() + " ";
			}
		}
		if (catalogsExists) {
			getLogger().info("these XML catalogs have been set up: " + catalogsNames);
		} else {
			getLogger().info("no XML catalogs set up");
		}
    }
    
    
    public UpcastLicense getApplicationLicense() {
        return applicationLicense;
    }
    
    
    public void setApplicationLicense(UpcastLicense license) {
		this.applicationLicense = license;
    }
    
    
    
    /**
     * Return a path string, specified by the argument.
	 * @param argument
     * @return  path string
     */
    public String getPath(int argument) {
        
        String         pathString = null;
        
        switch (argument){
			case kPATHAppJARRegistryPath:
				pathString = jarLicensesPath;
				break;
		    case kPATHAppSupportDirPath:
		        pathString = DiskFile.makePathString(HostProperties.getAppSupportDir());
		        (new DiskFile(DiskFile.makePathString(HostProperties.getAppSupportDir()))).ensurePath();
		        break;
            case kPATHAppLicensesPath:
                pathString = DiskFile.makePathString(HostProperties.getAppLicensesDir());
                (new DiskFile(pathString)).ensurePath();
                break;
            case kPATHAppHelpFile:
                pathString = "index.html";
                break;
    		case kPATHUPLHelpFile:
				pathString = "upl.html";
				break;
            case kPATHAppHelpPath:
				pathString = DiskFile.makePathString( DiskFile.makePathString( DiskFile.makePathString( DiskFile.makePathString(HostProperties.getAppBundledResourcesDir()) + "doc" ) + "manual" ) + "html" );
                break;
    		case kPATHUPLHelpPath:
				pathString = DiskFile.makePathString(DiskFile.makePathString(DiskFile.makePathString(DiskFile.makePathString(HostProperties.getAppBundledResourcesDir()) + "doc" ) + "manual" ) + "html");
				break;
       		case kPATHJavadocHelpFile:
				pathString = "index.html";
				break;
       		case kPATHJavadocHelpPath:
				pathString = DiskFile.makePathString(DiskFile.makePathString(DiskFile.makePathString(DiskFile.makePathString(HostProperties.getAppBundledResourcesDir()) + "doc" ) + "javadoc" ) + "html");
				break;
            case kPATHAppHelpFull:
				pathString = DiskFile.makePathString(DiskFile.makePathString(DiskFile.makePathString(DiskFile.makePathString(HostProperties.getAppBundledResourcesDir()) + "doc" ) + "manual" ) + "html") + "index.html";
                break;
    		case kPATHUPLHelpFull:
    			pathString = DiskFile.makePathString(DiskFile.makePathString(DiskFile.makePathString(DiskFile.makePathString(HostProperties.getAppBundledResourcesDir()) + "doc" ) + "manual" ) + "html") + "upl.html";
    			break;
    		case kPATHJavadocHelpFull:
    			pathString = DiskFile.makePathString(DiskFile.makePathString(DiskFile.makePathString(DiskFile.makePathString(HostProperties.getAppBundledResourcesDir()) + "doc" ) + "javadoc" ) + "html") + "index.html";
    			break;
            case kPATHAppJARResourcesPath:
				pathString = jarResourcesPath;
                break;
            case kPATHJARResourcesPath:
				pathString = baseResourcesPath;
                break;
            case kPATHAppLogfileFull:
                // The system property de.lanrovia.application.logfile overrides the whole log
                // file path. The parent directory is created whether the path came from the
                // property or from the default log dir.
                pathString = System.getProperty("de.lanrovia.application.logfile",
                                                DiskFile.makePathString(HostProperties.getAppLogDir()) + logfileName);
                (new DiskFile((new DiskFile(pathString)).getPathOnly().toLocalPathString())).ensurePath();
                break;
            case kPATHAppPreferencesFull:
                pathString = DiskFile.makePathString(HostProperties.getAppPreferencesDir()) + preferencesFileName;
                (new DiskFile(DiskFile.makePathString(HostProperties.getAppPreferencesDir()))).ensurePath();
                break;
            default:
                pathString = null;
		}
        
		return pathString;
	}


		
	/**
	 * Return a path string, appended to a path constructed from the argument.
	 * @param argument
	 * @param append to append to the path(s) constructed
	 * @return complete path
	 */
	public String getPath(int argument, String append) {
		
		String         pathString = null;
        
        switch (argument){
			case kPATHAppJARRegistryPath:
				pathString = jarLicensesPath + append;
				break;
		    case kPATHAppSupportDirPath:
		        pathString = DiskFile.makePathString(HostProperties.getAppSupportDir()) + append;
		        break;
		    case kPATHAppJARConfigPath:
                pathString = jarConfigPath + append;
                break;
            case kPATHAppLicensesPath:
                pathString = DiskFile.makePathString(HostProperties.getAppLicensesDir()) + append;
                break;
            case kPATHAppHelpPath:
				pathString = DiskFile.makePathString(DiskFile.makePathString(DiskFile.makePathString(DiskFile.makePathString(HostProperties.getAppBundledResourcesDir()) + "doc") + "manual") + "html") + append;
                break;
            case kPATHAppJARResourcesPath:
                pathString = jarResourcesPath + append;
                break;
            case kPATHJARResourcesPath:
                pathString = baseResourcesPath + append;
                break;
            default:
                pathString = null;
		}
        
		return pathString;
    }


		
	/**
	 * Collect all of the interesting system and application values and
	 * return a human readable list of them.
	 * Line prefixes and separators have to be supplied by the caller, making
	 * the implementation independent from embedding markup structures such
	 * as HTML or BCF files.
	 * @param prefix the String to prepend to each line
	 * @param separator the String to append to each line
	 * @return the list of environment values
	 */
	public String collectSystemValues(String prefix, String separator) {

        String environment;
		StringBuffer envBuffer   = new StringBuffer(512);
        
        UpcastLicense lic       = this.getApplicationLicense();
        String      appName     = this.getApplicationName();

        envBuffer.append(prefix + "UPCAST APPLICATION" + separator);
        envBuffer.append(prefix + "    Version : " + Utility.makeVersionString(getVersion()) + " (Build: " + getBuild() + ")" + (isBeta() ? " [beta]" : "") + separator);
        envBuffer.append(prefix + "    Build   : " + getBuildID() + " (created " + getBuildTimestamp() + ")" + separator);
        envBuffer.append(prefix + separator);
		
        // build a string of the system properties (and their respective values)
		envBuffer.append(prefix + "SYSTEM EXECUTION ENVIRONMENT" + separator);
		Properties sysProps = System.getProperties();
		// Copying into a TreeMap sorts the system properties by key, so the report order is stable
		// across runs.
		TreeMap sysMap = new TreeMap(sysProps);
		Iterator sysIter = sysMap.keySet().iterator();
		while (sysIter.hasNext()) {
			String key = sysIter.next().toString();
			envBuffer.append(prefix + "    " + key + "=" + sysMap.get(key).toString() + separator);
		}

		// memory sizes
		Runtime rt = Runtime.getRuntime();
        // Requests a collection first so the free-memory figure below reflects reclaimable memory
        // as closely as the VM allows.
        System.gc();    // make sure the garbage collector has collected all freeable memory
        envBuffer.append(prefix + separator);
		// Integer division truncates to whole megabytes: 1610612736 bytes gives 1536 MB, and
		// anything under 1 MB shows as 0.
		envBuffer.append(prefix + "    free memory       : " + rt.freeMemory() / 1024 / 1024 + " MB" + separator);
		envBuffer.append(prefix + "    total memory      : " + rt.totalMemory() / 1024 / 1024 + " MB" + separator);
		envBuffer.append(prefix + "    max memory        : " + rt.maxMemory() / 1024 / 1024 + " MB" + separator);
		envBuffer.append(prefix + "    # of processors   : " + rt.availableProcessors() + separator);
		envBuffer.append(prefix + separator);

		// some other status info
		envBuffer.append(prefix + "APPLICATION EXECUTION ENVIRONMENT" + separator);
        envBuffer.append(prefix + "    Installation Folder        : " + (applicationInstallationDir == null ? "<not specified>" : applicationInstallationDir) + separator);
		envBuffer.append(prefix + "    Bundled Resources Folder   : " + (new DiskFile(HostProperties.getAppBundledResourcesDir())).toLocalPathStringNoTrailingSeparator() + separator);
		envBuffer.append(prefix + "    EXE Destination Folder     : " + (getWindowsBridge().getConnectionType().equals("EXE") ? new File(getWindowsBridge().getGatewayPath()).getParent() : "<not specified>") + separator);
		envBuffer.append(prefix + "    DLL Destination Folder     : " + (System.getProperty("de.lanrovia.host.system") == null ? "<not specified>" : System.getProperty("de.lanrovia.host.system")) + separator);
		envBuffer.append(prefix + "    Application Support Folder : " + getPath(kPATHAppSupportDirPath) + separator);
		envBuffer.append(prefix + "    Licenses Folder            : " + getPath(kPATHAppLicensesPath) + separator);
		envBuffer.append(prefix + "    JAR License Location Path  : " + getPath(kPATHAppJARRegistryPath) + separator);
        envBuffer.append(prefix + separator);
		envBuffer.append(prefix + "    Logfile   : " + (getExternalLogger().getFile() == null ? "(n/a - cannot be safely determined because a user-specified logging implementation is in use)" : getExternalLogger().getFile()) + separator);
		envBuffer.append(prefix + "    Logfilter : " + getExternalLogger().getFilter().toString() + separator);
        envBuffer.append(prefix + separator);
		envBuffer.append(prefix + "    Documentation Folder       : " + getPath(kPATHAppHelpPath) + separator);
		envBuffer.append(prefix + "        Documentation Root     : " + getPath(kPATHAppHelpFull) + separator);
		envBuffer.append(prefix + "    Temporary Items Folder     : " + HostProperties.getAppTmpDir() + separator);
        envBuffer.append(prefix + separator);

		//  local XMLCatlog specifics
		ArrayList xmlCatalogs = getRegisteredCatalogSearchPaths();
		envBuffer.append(prefix + "    XML Catalog System : " + (xmlCatalogs.size() > 0 ? ("set up with following catalog file(s):") : "not set up") + separator);
		for (int ev=0; ev<xmlCatalogs.size(); ev++)
			envBuffer.append(prefix + "        [" + ev + "] " + (xmlCatalogs.get(ev)).toString() + separator);
        envBuffer.append(prefix + separator);

		//  common JAR info
		envBuffer.append(prefix + "SOFTWARE COMPONENTS" + separator);

		// test for availability of XERCES
		try {
            envBuffer.append(prefix + "    XERCES Environment" + separator);
			envBuffer.append(prefix + "        Version: " + Version.getVersion() + separator);
            if (accessesOldXerces())
                envBuffer.append(prefix + "        WARNING: For Node access, old Xerces classes are in use!"  + separator +
                                 prefix + "                 You have probably an outdated version of Xerces (1.x) in your classpath along with a newer version." + separator +
                                 prefix + "                 Having *only* Xerces 2.2 or later on the classpath is recommended for best performance." + separator);
        }
		catch (Throwable ex) {
            envBuffer.append(prefix + "        Version: (n/a)   You are probably using an outdated version of Xerces (1.x)." + separator);
            envBuffer.append(prefix + "                         Xerces 2.2 or later is recommended for best performance." + separator);
		}

		// test for availability of Xalan
        envBuffer.append(prefix + "    XALAN Environment" + separator);
		envBuffer.append(prefix + "        Version: " + XMLTools.getXSLTProcessorVersionString("xalan") + separator);
			
		// test for availability of SAXON 6.x
        envBuffer.append(prefix + "    SAXON 6.x Environment" + separator);
		envBuffer.append(prefix + "        Version: " + XMLTools.getXSLTProcessorVersionString("saxon6") + separator);

		// test for availability of SAXON-B
        envBuffer.append(prefix + "    SAXON-B Environment" + separator);
		envBuffer.append(prefix + "        Version: " + XMLTools.getXSLTProcessorVersionString("saxon") + separator);

        // show JAXP class names
        envBuffer.append(prefix + separator);
        envBuffer.append(prefix + "    JAXP Environment" + separator);
        envBuffer.append(prefix + "        " + describeImplementation("DocumentBuilderFactory", DocumentBuilderFactory.newInstance().getClass()) + separator);
        envBuffer.append(prefix + "        " + describeImplementation("TransformerFactory", TransformerFactory.newInstance().getClass()) + separator);
        envBuffer.append(prefix + "        " + describeImplementation("SAXParserFactory", SAXParserFactory.newInstance().getClass()) + separator);
        envBuffer.append(prefix + "        " + describeImplementation("XPathFactory", XPathFactory.newInstance().getClass()) + separator);
        
        // platform-specific
        envBuffer.append(prefix + separator);
		envBuffer.append(prefix + "JAVA/OFFICE BRIDGE" + separator);
		// The platform test is the first letter of the upper-cased os.name. The "?" default never
		// matches, so an unknown OS goes to the "not available" branch.
		if ((System.getProperty("os.name", "?").toUpperCase()).charAt(0) == 'W') {
			// Rebuilding the bridge here means that producing this report has the side effect of
			// replacing the shared bridge instance.
			reestablishOfficeGateway();
			String connType = getWindowsBridge().getConnectionType();
			// Only the "EXE" connection type produces detail lines. Any other type leaves the
			// section with just its heading.
			if (connType.equals("EXE")) {
				if (getWindowsBridge().isGatewayAvailable()) {
					envBuffer.append(prefix + "    Status    : available" + separator);
					envBuffer.append(prefix + "    Type      : " + getWindowsBridge().getConnectionType() + separator);
					envBuffer.append(prefix + "    Version   : " + getWindowsBridge().getGatewayVersion() + separator);
					envBuffer.append(prefix + "    Gateway   : " + getWindowsBridge().getGatewayPath() + separator);
					envBuffer.append(prefix + "    Word link : " + (getWindowsBridge().isWordAvailable() ? "" : "not ") + "available" + separator);
					if (!getWindowsBridge().isWordAvailable())
						envBuffer.append(prefix + "        Reason: MS Word is not installed on this computer" + separator);
					else
						envBuffer.append(prefix + "        MS Word version : " + getWindowsBridge().getWordVersion() + separator);
				}
				else {
					envBuffer.append(prefix + "    Status    : not available" + separator);
					envBuffer.append(prefix + "      Reason  : Java/Office Bridge not installed" + separator);
					envBuffer.append(prefix + "      Solution: Set the Java system property " + "de.lanrovia.exe.location" + " to the folder" + separator);
					envBuffer.append(prefix + "                in which the gateway application 'il-gw.exe' resides" + separator);
				}
			}
		}
		else {
			envBuffer.append(prefix + "    Status    : not available" + separator);
			envBuffer.append(prefix + "      Reason  : the Java/Office Bridge is only available on MS Windows systems" + separator);
		}

        // MathType bridge information
        envBuffer.append(prefix + separator);
        envBuffer.append(prefix + "MATHTYPE BRIDGE" + separator);
        if ((System.getProperty("os.name", "?").toUpperCase()).charAt(0) == 'W') {
            String connType = getWindowsBridge().getConnectionType();
            if (connType.equals("EXE")) {
                if (getWindowsBridge().isMathTypeAvailable()) {
                    envBuffer.append(prefix + "    Status    : available" + separator);
                    envBuffer.append(prefix + "        Bridge Version : " + getWindowsBridge().getMathTypeBridgeVersion() + separator);
                    envBuffer.append(prefix + "        il-mt.exe path : " + getWindowsBridge().getMathTypeBridgePath() + separator);
                    envBuffer.append(prefix + "        MT DLL Version : " + getWindowsBridge().getMathTypeDllVersion() + separator);
                }
                else {
                    envBuffer.append(prefix + "    Status    : not available" + separator);
                    envBuffer.append(prefix + "         Reason  : ");
                    if (getWindowsBridge().getMathTypeDllVersion() < 0)
                        envBuffer.append("MathType DLL not available" + separator);
                    else
                        envBuffer.append("MathType bridge not installed" + separator);
                }
            }
        }
        else {
            envBuffer.append(prefix + "    Status    : not available" + separator);
            envBuffer.append(prefix + "      Reason  : the MathType Bridge is only available on MS Windows systems" + separator);
        }
        
        
        // update statistics
        envBuffer.append(prefix + separator);
		envBuffer.append(prefix + "APPLICATION STATISTICAL DATA" + separator);
		envBuffer.append(prefix + "    Statistics start date: " + Utility.makeRFCDateString(statisticsStartDate) + separator);
		envBuffer.append(prefix + "    # of conversions     : " + getConversionCounter() + separator);
		envBuffer.append(prefix + "    # of chars (CDATA)   : " + Utility.prettyPrintBytenumber(getCharacterCounter()) + " (in " + Utility.dayDifference(Calendar.getInstance(), statisticsStartDate) + " days)" + separator);
		envBuffer.append(prefix + "    avg chars/hour       : " + Utility.prettyPrintBytenumber(getCharacterCounter() / Utility.hourDifference(Calendar.getInstance(), statisticsStartDate)) + separator);
		envBuffer.append(prefix + "    avg chars/day        : " + Utility.prettyPrintBytenumber(getCharacterCounter() / Utility.dayDifference(Calendar.getInstance(), statisticsStartDate)) + separator);

        envBuffer.append(prefix + separator);
        envBuffer.append(prefix + "MODULES" + separator);
        Stack mStr = Pipeline.getModuleStack();
        if (mStr.size() == 0) envBuffer.append(prefix + "    (no modules available)" + separator);
        for (int i=0; i<mStr.size(); i++) {
            Triple mI = (Triple) mStr.elementAt(i);
            // Right-aligns the 1-based index in three columns: 7 gives "  7" and 42 gives " 42".
            // Values above 999 keep only their last three digits, so 1234 gives "234".
            String tmpInt = "   " + (i + 1);
            tmpInt  = tmpInt.substring(tmpInt.length()-3);
            try {
                // A module whose instance or version cannot be obtained is skipped silently,
                // leaving a gap in the numbering.
                Module modI = Pipeline.instantiateModule((String) mI.first());
	            envBuffer.append(prefix + "  [" + tmpInt + "] " + mI.first().toString() + ": '" + mI.second().toString() + "'" +
	                                      "  v" + Utility.makeVersionString(modI.getVersion()) + "  [class " + modI.getClass().getName() + "]" +
	                                      separator);
            }
            catch (Throwable lex) {}
        }


        // list RTF encodings
        envBuffer.append(prefix + separator);
        envBuffer.append(prefix + "RTF ENCODINGS" + separator);
        Hashtable conversions = UnicodeEncodingConverter.encodings;
        int encsCounter = 0;
        int i = 0;
        if (conversions != null) {
            for (Enumeration e = conversions.keys(); e.hasMoreElements(); i++) {
                EncodingBase c = (EncodingBase) conversions.get((Integer) e.nextElement());
                String tmpInt = "   " + (i + 1);
                tmpInt  = tmpInt.substring(tmpInt.length()-3);
                try {
                    // EncodingNotFound entries are neither printed nor counted, so the fallback
                    // note below appears when no encoding is listed.
                    if (!(c instanceof EncodingNotFound)) {
                        envBuffer.append(prefix + "  [" + tmpInt + "]" + " CP" + c.getCodepage() + "  " + c.getEncodingName() + "  [" + c.getSource() + "]" + separator);
                        encsCounter++;
                    }
                }
                catch (Throwable lex) {}
            }
        }
        if (encsCounter == 0) envBuffer.append(prefix + "    (no encodings available, using default 1:1 mapping)" + separator);
        

        // list JVM character encodings
        envBuffer.append(prefix + separator);
        envBuffer.append(prefix + "TEXT ENCODINGS (available for en- and decoding in this Java VM)" + separator);
        envBuffer.append(prefix + "    Format: <display name>: \"<canonical name>\" (<alias>, ...)" + separator);
        envBuffer.append(prefix + "    Note: In upCast (UPL), specify encodings using its <canonical name>." + separator);
        SortedMap encodings = Charset.availableCharsets();
        i = 1;
        // Charsets come sorted by canonical name. Only those that can encode are listed, and the
        // index advances only for listed ones.
        for (Iterator keyIterator = encodings.keySet().iterator(); keyIterator.hasNext(); /**/) {
            String key = (String) keyIterator.next();
            Charset charset = (Charset) encodings.get(key);
            String charsetName = charset.displayName();
            if (charset.canEncode()) {
                String tmpInt = "   " + (i++);
                tmpInt  = tmpInt.substring(tmpInt.length()-3);
                envBuffer.append(prefix + "  [" + tmpInt + "] " + charset.displayName() + ": \"" + charset.name() + "\"");
                Set aliases = charset.aliases();
                if (aliases.size() > 0) {
                    envBuffer.append(" (");
                    Iterator aliasIt = aliases.iterator();
                    while (aliasIt.hasNext()) {
                        String alias = (String) aliasIt.next();
                        envBuffer.append(alias);
                        if (aliasIt.hasNext()) {
                            envBuffer.append(", ");
                        }
                    }
                    envBuffer.append(")");
                }
                envBuffer.append(separator);
            }
        }
        
        envReadout: {
            environment = envBuffer.toString();
        }
		return environment;
	}
    
    
    /**
     * Construct a descriptiive string about a class' implemented interface
     * @param infc a String with the interface's name
     * @param implementation the class to describe
     * @return a String describing the interface and its implementing class
     */
    private String describeImplementation(String infc, Class implementation) {
        // A class loaded by the bootstrap loader has no code source, which is reported as "Java
        // Runtime".
        CodeSource s = implementation.getProtectionDomain().getCodeSource();
        return MessageFormat.format("{0} implementation: {1} loaded from: {2}",
                                    infc,
                                    implementation.getName(),
                                    (s == null ? "Java Runtime" : s.getLocation()));
    }
    
    
    /**
     * Interface and implementation status of the Xerces
     * parser for XML access exist in 
     * <li> { org.w3c.dom.Node ¦ org.apache.xerces.dom.NodeImpl }, and
     * <li> { org.apache.xerces.xni.* }
     * <p>
     * which may be provided as conflicting version's of
     * Xerces (one 1.x, another one 2.x).
     * <br>
     * If the one that is available but erroneously conflicting 
     * classes cannot be mixed, these properties will
     * conflict and throw exceptions such as {NoClassDefFoundError}.
     * <br>
     * This routine tests if this condition exists in order to
     * ward off such most obscure faults.
     * Those will tend to have nested exceptions which definitely
     * cause great confusion when trying to fix corrupt
     * document construction.
     * 
     * @return  true     if both Xerces 1.x and 2.x classes create conflicts
     */
    public boolean accessesOldXerces() {

        NodeImpl            i;
        
        // Any Throwable while creating or querying the element, including linkage errors from
        // mixed parser versions, is reported as true.
        try {
            i = (NodeImpl) (new DocumentImpl()).createElement("dummy");
        }
        catch (Throwable t) {
            return true;
        }
        
        try {
            if (i.getUserData("dummy") != null) {
                // causes exception when faced with Xerces inconsistencies
                return false;
            } 
            else
                return false;
        }
        catch (Throwable t) {
            return true;
        }
    }

	/**
     * Sets the WindowsBridge.
     * @param w the windowsBridge to set
     */
    public void setOfficeInterface(WindowsBridge w) {
		AppFacelessLayer.windowsBridge = w;
	}


	/**
	 * trigger reestablishment of the office interface to the
     * application. This reroots the periphery (i.e. the local helper
     * executables).
	 */
	public void reestablishOfficeGateway() {
		// Drops the shared bridge and rebuilds it at once, so changes to
		// de.lanrovia.exe.location or the support folder take effect. The rebuild affects
		// every user of the static bridge.
		windowsBridge = null;
        getWindowsBridge();
	}


	/**
	 * get the WindowsBridge instance; construct a new, uninitialized one
     * if there is none; to default parameters.
	 */
	public WindowsBridge getWindowsBridge() {
		// The bridge is static and built lazily, so all instances share one bridge. Both
		// executables are located through the same system property, falling back to "<support
		// dir>/EXEs". Resolving the fallback calls getPath(kPATHAppSupportDirPath), which also
		// creates the support directory on disk. For a support dir "/x/", the gateway becomes
		// "/x/EXEs/il-gw.exe".
		if (windowsBridge == null) {
            // note the gateways filename is hard coded!
			String gwLoc = System.getProperty("de.lanrovia.exe.location", null);
			String mtLoc = System.getProperty("de.lanrovia.exe.location", null);
			if (gwLoc == null) {
				gwLoc = new File(getPath(kPATHAppSupportDirPath), "EXEs").getAbsolutePath();
			}
			if (mtLoc == null) {
				mtLoc = new File(getPath(kPATHAppSupportDirPath), "EXEs").getAbsolutePath();
			}
			
			gwLoc = DiskFile.makePathString(gwLoc) + "il-gw.exe";
			mtLoc = DiskFile.makePathString(mtLoc) + "il-mt.exe";
            
			windowsBridge = new WindowsBridge(gwLoc, mtLoc);
		}
		return windowsBridge;
	}

	/**
     * @param keyname
     * @param keyvalue
     */
    public String writeRegistryWIN(LogSource logger, String keyname, String keyvalue) {
    	String                    gwLoc = System.getProperty("de.lanrovia.exe.location", null);
    	if (gwLoc == null) {
    		gwLoc = new File(getPath(kPATHAppSupportDirPath), "EXEs").getAbsolutePath();
    	}
    	gwLoc = DiskFile.makePathString(gwLoc) + "il-rw.exe";
    	
    	WatchedCommandExecutor	executor = new WatchedCommandExecutor(new String[] { gwLoc, "2", "0", keyname, keyvalue }, 5000);
    	int						retval = 0;
    	
    	try {
    		retval = executor.startCommand(logger);
    		if (retval > -1) {
    			logger.info("key \"" + keyname + "\" with value \"" + keyvalue + "\" successfully written to Windows Registry");
    			return null;
    		}
    		else {
    			logger.error("error writing key \"" + keyname + "\" with value \"" + keyvalue + "\" to Windows Registry. [" + retval + "]");
    			return "Error writing key \"" + keyname + "\" with value \"" + keyvalue + "\" to Windows Registry. [" + retval + "]";
    		}
    	}
    	catch (Exception e) {
    		logger.error("error writing key \"" + keyname + "\" with value \"" + keyvalue + "\" to Windows Registry. [" + e.getMessage() + "]");
    		return "Error writing key \"" + keyname + "\" with value \"" + keyvalue + "\" to Windows Registry. [" + e.getMessage() + "]";
    	}
    }


	/**
	 * Log the startup message and optional system environment information.
     * This <em>user-level</em> method logs only if debug logging is in effect.
     * @param startupFlags a flag structure to shape the call's behavior.
	 * @param startupMessage
	 */
	public void logStartup(long startupFlags, String startupMessage) {
        // Nothing is logged unless debug logging is on. Of the flags, only SeparatorBefore and
        // SystemInfo are tested here. Exceptions are swallowed, so startup logging never aborts
        // the caller.
        if (getLogger().isDebugEnabled()) {
            try {
                if ((startupFlags & kStartupLogFlag_SeparatorBefore) == kStartupLogFlag_SeparatorBefore)
                    getLogger().debug("--");

                if (startupMessage != null && startupMessage.length() > 0)
                    getLogger().verbose(startupMessage);
                		
                // log some startup context heuristics
                if ((startupFlags & kStartupLogFlag_SystemInfo) == kStartupLogFlag_SystemInfo) {
                    getLogger().debug("System Values:");
                    getLogger().debug(collectSystemValues("", HostProperties.getLineSep()));
                }
            }
            catch (Exception e) {
            }
        }
	}

    
    /**
	 * Return a string denoting the connection type in use; always
	 * "EXE" for a connection to a satellite executable.
	 * @return the connection type.
	 */
	public String getOfficeConnectionType() {
        return "EXE";
	}


	/**
	 * @return the applicationInstallationDir
	 */
	public String getApplicationInstallationDir() {
		return applicationInstallationDir;
	}

	/**
	 * Add a search directory for support files.
	 * @param dirName
	 */
	public void addSearchDirectory(String dirName) {
		if (dirName != null) {
			// Stored in normalized form; the same directory may be pushed more than once.
			searchDirectories.push(new String(DiskFile.makePathString(dirName)));
			getLogger().info("adding " + dirName + " to search directories");
		}
	}


	/**
	 * Return a File object for a file passed by name in which
	 * resources can be looked up
	 * @param fileName the file/resource name to search
	 * @return a File object or null, if the name cannot be resolved
	 */
	public File searchSupportFile(String fileName) {
		// Resolution rules: null or a name that is a directory relative to the CWD yields null. An
		// absolute name is returned as is if it exists. If it does not exist, only its last
		// component is looked up in the search directories. For example, a missing
		// "/old/place/foo.xml" is retried as "foo.xml" in each directory. A relative name is never
		// returned from the CWD itself, only from a search directory.
		if (fileName == null) {
			return null;
		}
		File inFile = new File(fileName);
		if (inFile.isDirectory()) {
			return null;
		}
		if (inFile.isAbsolute()) {
			if (inFile.exists()) {
				return inFile;
			}
			else
				fileName = inFile.getName();
		}
		for (int s=0; s<searchDirectories.size(); s++) {
			inFile = new File((String) searchDirectories.elementAt(s), fileName);
			if (inFile.isDirectory()) {
				continue;
			}
			if (inFile.exists()) {
				return inFile;
			}
		}
		return null;
	}

	/**
     * Returns the application's name with its version.
     * @param lic the license to take the version from if no build is given
     * @param build the version to use, or 0
     * @return THe name as a String.
     */
    public String getApplicationName(UpcastLicense lic, int build) {
		// A non-zero build wins; otherwise the version comes from the license's "upcast" feature,
		// so lic must not be null when build is 0.
		String versionString = Utility.makeVersionString(build != 0 ? build : lic.getFromVersion("upcast"));

		String applicationName = new String("");
		applicationName += "upCast ";
		applicationName += versionString;

      return applicationName;
    }

	/**
     * Returns the application's name with its version, product type and scope.
     * @param lic the license to take the version and product data from
     * @param build the version to use, or 0
     * @return THe name as a String.
     */
    public String getApplicationNameFull(UpcastLicense lic, int build) {
		String applicationName = this.getApplicationName(lic, build) + " ";
        // A null license is accepted here only when build is non-zero, because getApplicationName
        // reads the license otherwise. trim() removes the trailing space when no license data is
        // added.
        if (lic != null) {
            applicationName     += lic.getType().toString() + " ";
            applicationName     += lic.getScope().toString();
        }

      return applicationName.trim();
    }

    
	/**
	 * set the conversion counter
	 * @param counter the new value
	 */
	public synchronized void setConversionCounter(int counter) {
        conversionCounter = counter;
    }
    
	/**
	 * query the conversion counter
	 * @return the counter
	 */
	public int getConversionCounter() {
        return conversionCounter;
    }
    
	/**
	 * set the conversion counter incrementally
	 * @param increment the amount to add
	 */
	public synchronized void incrementConversionCounter(int increment) {
        conversionCounter += increment;
    }
    
	/**
	 * set the character counter
	 * @param counter the new value
	 */
	public synchronized void setCharacterCounter(long counter) {
        characterCounter = counter;
    }
    
    /**
	 * query the total character counter
	 * @return the counter
	 */
	public long getCharacterCounter() {
        return characterCounter;
    }
    
	/**
	 * set the character counter incrementally
	 * @param increment the amount to add
	 */
	public synchronized void incrementCharacterCounter(long increment) {
        characterCounter += increment;
    }
    
	/**
	 * set the start date
	 * @param startData the statistics start date
	 */
	public synchronized void setStartDate(Calendar startData) {
        // Stores the caller's Calendar object itself, so later changes the caller makes to it
        // alter the statistics start.
        statisticsStartDate = startData;
    }
    
	/**
	 * get the start date
	 * @return the start date
	 */
	public synchronized Calendar getStartDate() {
        return statisticsStartDate;
    }
    
	/**
	 * Exports a configuration GRAPH to a Java class that executes the
	 * configuration.
	 * @param targetFile the File object to save to
	 * @param topModule the module to traverse down from
	 * @param xslExtensionPath the path to the exporter stylesheet
	 */
	public void saveConfigurationAsJava (DiskFile targetFile, Pipeline topModule, String xslExtensionPath) throws Exception {
		// The class name's dots become folders under the target directory. For example,
		// "com.acme.Run" is written to "<target>/com/acme/Run.java", and that folder is created
		// first. The stylesheet is read from the application JAR through a "jar:file:!" URL.
		StringWriter sw = new StringWriter();
		HashMap<String,String> parameters = new HashMap<String,String>();
		String className = topModule.getParameterString("ExportJavaClass", "UpcastPipeline");
		
		// export the pipeline to XML
		writeBCFDocument(sw, topModule);

		// make parameters
		parameters.put("classname",    className);
		parameters.put("header",       getApplicationNameFull(topModule.getEffectiveLicense(), 2064) + " (Build " + getBuildID() + "), " + Utility.makeRFCDateString(new GregorianCalendar()) + " *** " + "(c) 1999-2016  Example Vendor Corp" + " <http://www.vendor.example>");
		parameters.put("appversion",   Utility.makeVersionString(2064));

		String export = DiskFile.calcAbsolutePath(targetFile.toLocalPathString(), className.replace('.', '/') + ".java");

		// make sure the target dir exists
		(new DiskFile(export)).getPathOnly().ensurePath();

        XMLProcessingConfiguration xmlProcConfig = new XMLProcessingConfiguration(new XMLParserSettings(true, true, false));
        try {
            XMLTools.executeSaxon9B(xmlProcConfig, new InputProxy(new StringReader(sw.toString())), new InputProxy("jar:file:!" + topModule.getAppObject().getPath(AppFacelessLayer.kPATHAppJARResourcesPath, "xslt/" + xslExtensionPath)), parameters, new OutputProxy(export));
            
            // feedback to the GUI is only appropriate if we have a GUI
            if (SwingUtilities.isEventDispatchThread()) {
                MessageDialog   cD = new MessageDialog(topModule.getGuiModuleFrame());
                
                cD.setMessageText("Pipeline was successfully exported to Java source file:\n" + export);
                cD.setFirstOption("OK");
                cD.show();
            }
        }
		catch (Exception ex) {
            if (SwingUtilities.isEventDispatchThread()) {
                MessageDialog   cD = new MessageDialog(topModule.getGuiModuleFrame());
                
                cD.setTitle("Error while saving Java source");
                cD.setMessageText("An error occurred while saving to the Java source file:\n" + export + "\n(" + ex.toString() + ")");
                cD.setFirstOption("Close");
                cD.setErrorType();
                cD.show();
            }
            else
                throw ex;
		}
		topModule.getPreferences().setPreference(AppUI.kAppPrefPathPrefix + DiskFile.kLocationParamPrefix + "configurationsJava", (new DiskFile(export)).toLocalPathString());
	}

	/**
	 * Exports a configuration GRAPH XHTML documentation.
	 * @param targetFile the File object to save to
	 * @param topModule the module to traverse down from
     */
    public void saveConfigurationAsXHTMLDocumentation (DiskFile targetFile, Pipeline topModule) throws Exception {
        StringWriter sw = new StringWriter();
        HashMap<String,String> parameters = new HashMap<String,String>();
        // An empty extension becomes "xhtml". An existing extension is kept as given.
        if (targetFile.getExtension().equals(""))
        	targetFile.setExtension("xhtml");

        // export the pipeline to XML
        writeBCFDocument(sw, topModule);
        
        // make sure the target dir exists
		targetFile.getPathOnly().ensurePath();
		
        XMLProcessingConfiguration xmlProcConfig = new XMLProcessingConfiguration(new XMLParserSettings(true, true, false));
        try {
            parameters.put("filename",      (topModule.getParamFile()).getName());
            XMLTools.executeSaxon9B(xmlProcConfig, new InputProxy(new StringReader(sw.toString())), new InputProxy("jar:file:!" + topModule.getAppObject().getPath(AppFacelessLayer.kPATHAppJARResourcesPath, "xslt/ucdoc2report.xsl")), parameters, new OutputProxy(targetFile));

            // feedback is only appropriate if we have a GUI
            if (SwingUtilities.isEventDispatchThread()) {
                MessageDialog   cD = new MessageDialog(topModule.getGuiModuleFrame());
                
                cD.setMessageText("Pipeline documentation was successfully written to:\n" + targetFile);
                cD.setFirstOption("OK");
                cD.show();
            }
        }
		catch (Exception ex) {
            if (SwingUtilities.isEventDispatchThread()) {
                MessageDialog   cD = new MessageDialog(topModule.getGuiModuleFrame());
                
                cD.setTitle("Error while generating/saving Pipeline documentation");
                cD.setMessageText("An error occurred while generating or saving Pipeline documentation:\n" + targetFile + "\n(" + ex.toString() + ")");
                cD.setFirstOption("Close");
                cD.setErrorType();
                cD.show();
            }
            else
                throw ex;
        }
		topModule.getPreferences().setPreference(AppUI.kAppPrefPathPrefix + DiskFile.kLocationParamPrefix + "configurationsDocs", targetFile.toLocalPathString());
    }

    /**
	 * Exports a configuration GRAPH to an Ant buildfile.
	 * @param targetFile the File object to save to
	 * @param topModule the module to traverse down from
     * @param extSheet the stylesheet for export logic.
     */
    public void saveConfigurationAsAnttask (DiskFile targetFile, Pipeline topModule, String extSheet) throws Exception {
        StringWriter sw = new StringWriter();
		HashMap<String,String> parameters = new HashMap<String,String>();
        if (targetFile.getExtension().equals(""))
        	targetFile.setExtension("xml");
        // export the pipeline to XML
        writeBCFDocument(sw, topModule);
        
        // add jar location parameters
        parameters.put("upcast.jar", topModule.getParameterStringResolve("ExportAntJarLocation", "upcast.jar"));
        parameters.put("basedir",    topModule.getParameterStringResolve("ExportAntBasedir", topModule.getPipelineBase().toURLString()));
        // This is the document's path relative to the folder of the export file, so the generated
        // build file can be moved together with the document.
        parameters.put("filename",   DiskFile.calcRelativePathToFileURL(topModule.getPipelineFile().getPathOnly().toURLString(), topModule.getParamFile().toURLString(), ".."));
        // The pipeline's user-visible name is reduced to its base name and forced into a valid XML
        // name, so that it can be used as a build-file identifier.
        parameters.put("modulename", XMLTools.makeValidXMLName((new DiskFile(topModule.getModuleInstanceNameUser())).getBaseName()));
        parameters.put("header",     getApplicationNameFull(this.getApplicationLicense(), 2064) + " (Build " + getBuildID() + "), " + Utility.makeRFCDateString(new GregorianCalendar()) + " *** " + "(c) 1999-2016  Example Vendor Corp" + ", http://www.vendor.example");        
        
        // create a dynamic build task to be used within the generated build file
        String extBuildTaskString = topModule.getParameterString("ExportAntSourceCode", "");
		Map<String,String> extBuildTask = new HashMap<String,String>();
		// The document base URL loses one trailing "/", so "file:/a/b/" becomes "file:/a/b". It is
		// then offered as the variable taskbase while the ExportAntSourceCode text is expanded.
		String taskbase = (parameters.get("basedir")).toString();
		if (taskbase.endsWith("/"))
			taskbase = taskbase.substring(0, taskbase.length() - 1);
		extBuildTask.put("taskbase", taskbase);
		extBuildTaskString = VariableExpander.expandVariables(new VariableResolutionContext(this, topModule, null, extBuildTask), extBuildTaskString, true);
		parameters.put("sourcelements", extBuildTaskString);        
        
        XMLProcessingConfiguration xmlProcConfig = new XMLProcessingConfiguration(new XMLParserSettings(true, true, false));
        try {
            XMLTools.executeSaxon9B(xmlProcConfig, new InputProxy(new StringReader(sw.toString())), new InputProxy("jar:file:!" + topModule.getAppObject().getPath(AppFacelessLayer.kPATHAppJARResourcesPath, "xslt/" + extSheet)), parameters, new OutputProxy(targetFile));
            
            // feedback is only appropriate if we have a GUI
            if (SwingUtilities.isEventDispatchThread()) {
                MessageDialog   cD = new MessageDialog(topModule.getGuiModuleFrame());
                
                cD.setMessageText("Pipeline was successfully exported to Ant build file:\n" + targetFile);
                cD.setFirstOption("OK");
                cD.show();
            }
        }
		catch (Exception ex) {
            if (SwingUtilities.isEventDispatchThread()) {
                MessageDialog   cD = new MessageDialog(topModule.getGuiModuleFrame());
                
                cD.setTitle("Error while saving Ant build file");
                cD.setMessageText("An error occurred while saving to the Ant build file:\n" + targetFile + "\n(" + ex.toString() + ")");
                cD.setFirstOption("Close");
                cD.setErrorType();
                cD.show();
            }
            else
                throw ex;
        }
		topModule.getPreferences().setPreference(AppUI.kAppPrefPathPrefix + DiskFile.kLocationParamPrefix + "configurationsAnt", targetFile.toLocalPathString());
    }
    
    
	/**
	 * Getter for application Clipboard.
	 * @return the application Clipboard
	 */
	public final Clipboard getApplicationClipboard(){
		return clipboard;
	}

	// convenience method to allow for a common centralization of the preferences/app association
	public String calcPreferencePath(String slashSeparatedPath) {
		// Every application preference lives under kAppPrefPathPrefix. For example, "Catalogs"
		// becomes "application" + separator + "Catalogs".
		return AppFacelessLayer.kAppPrefPathPrefix + slashSeparatedPath;
	}

	public String getPreferenceAsString(String slashSeparatedPath, String defaultValue) {
		return getPreferences().getPreferenceAsString(calcPreferencePath(slashSeparatedPath), defaultValue);
	}

	public int getPreferenceAsInt(String slashSeparatedPath, int defaultValue) {
		return getPreferences().getPreferenceAsInt(calcPreferencePath(slashSeparatedPath), defaultValue);
	}

	public long getPreferenceAsLong(String slashSeparatedPath, long defaultValue) {
		return getPreferences().getPreferenceAsLong(calcPreferencePath(slashSeparatedPath), defaultValue);
	}

	public boolean getPreferenceAsBoolean(String slashSeparatedPath, boolean defaultValue) {
		return getPreferences().getPreferenceAsBoolean(calcPreferencePath(slashSeparatedPath), defaultValue);
	}

	public double getPreferenceAsDouble(String slashSeparatedPath, double defaultValue) {
		return getPreferences().getPreferenceAsDouble(calcPreferencePath(slashSeparatedPath), defaultValue);
	}

	public Object getPreferenceAsObject(String slashSeparatedPath, Object defaultValue) {
		return getPreferences().getPreference(calcPreferencePath(slashSeparatedPath), defaultValue);
	}

    public ArrayList getPreferenceAsArray(String slashSeparatedPath, ArrayList defaultValue) {
        return getPreferences().getPreferenceAsArray(calcPreferencePath(slashSeparatedPath), defaultValue);
    }

    public LinkedList getPreferenceAsList(String slashSeparatedPath, LinkedList defaultValue) {
		return getPreferences().getPreferenceAsList(calcPreferencePath(slashSeparatedPath), defaultValue);
	}

	public Rectangle getPreferenceAsRectangle(String slashSeparatedPath, Rectangle defaultValue) {
		return getPreferences().getPreferenceAsRectangle(calcPreferencePath(slashSeparatedPath), defaultValue);
	}

	public boolean existsPreference(String slashSeparatedPath) {
		return getPreferences().existsPreference(calcPreferencePath(slashSeparatedPath));
	}

	public void setPreference(String slashSeparatedPath, Object value) {
		getPreferences().setPreference(calcPreferencePath(slashSeparatedPath), value);
	}

	public void removePreference(String slashSeparatedPath) {
		getPreferences().removePreference(calcPreferencePath(slashSeparatedPath));
	}

    
    private HashMap<String,Pipeline>	pipelineObjectMap	= new HashMap<String,Pipeline>();
    
    /**
     * Every registered pipeline is also registered as a memory-full listener with a threshold of
     * 90.0. Registering the same id again replaces the map entry but adds another listener.
     */
    public final synchronized void registerPipelineObject(String id, Pipeline po) {
    	this.pipelineObjectMap.put(id, po);

        // add pipeline as a memory resource guard; see details in registerMemoryFullListener()
        this.registerMemoryFullListener(po, 90.0);
    }

    /**
     * Unregisters the memory listener before removing the map entry, because getPipelineObject(id)
     * needs the entry to still be there. Reversing the two calls would pass null to
     * unregisterMemoryFullListener.
     */
    public final synchronized void unregisterPipelineObject(String id) {
    	this.unregisterMemoryFullListener(getPipelineObject(id));
    	this.pipelineObjectMap.remove(id);
    }
    
    public final Pipeline getPipelineObject(String id) {
    	return this.pipelineObjectMap.get(id);
    }
    
    /**
     * Returns the map's live key set view, so it changes as pipelines are registered or
     * unregistered.
     */
    public final Set<String> getPipelineObjectUids() {
    	return pipelineObjectMap.keySet();
    }
    
    /**
     * Collects each entry's getPipeline() into a set. Entries that share a pipeline therefore
     * appear once.
     */
    public final Set<Pipeline> getPipelineObjects() {
        Set<Pipeline> pipelines = new HashSet<Pipeline>();
    	for (Pipeline pipelineObject : pipelineObjectMap.values()) {
            pipelines.add(pipelineObject.getPipeline());
    	}
    	return pipelines;
    }
    
    
    /**
     * Returns a human readable String denoting the context, e.g. as seen in a user interface
     * or on an edit/monitoring surface.
     * @return a human readable representation of this context.
     */
    @Override
    public String getHumanReadableLoggingContextRepresentation() {
    	return "upCast RT-API" + "<" + Utility.makeVersionString(2064) + ">";
    }
    
    /**
     * handlerType "TEXT" (any case) selects the plain-text writer, and every other value selects
     * the XML writer. Only "APPEND" (any case) appends; any other value starts a new file. Any
     * failure is swallowed and reported as a null id.
     */
    public String createLogWriter(String filterSpecs, LoggingContextObject requester, String logWriterName, String fileOutPath, String overwriteAppend, String handlerType) {
        String                   logWriterId            = null;
        
        try {
            LogfileWriter        logWriter              = null;
            
            if (handlerType.equalsIgnoreCase("TEXT"))
                logWriter = new LogfileWriter(fileOutPath, logWriterName, requester, filterSpecs, overwriteAppend.equalsIgnoreCase("APPEND"));
            else
                logWriter = new XMLLogfileWriter(fileOutPath, logWriterName, requester, filterSpecs, overwriteAppend.equalsIgnoreCase("APPEND"));
            
            logWriterId = UpcastApplicationBase.gAppLogAggregator.attachLogfileWriter(logWriter);
            StaticLogger.getLogger().detail("added logfile writer \"" + logWriterId + "\" writing to " + fileOutPath + " (" + (overwriteAppend.equalsIgnoreCase("APPEND") ? "appending" : "creating new file") + ") to the central logging hub");
        }
        catch (Exception ex) {
        }
        return logWriterId;
    }
    
    public boolean discardLogWriter(String logWriterID) {
        return UpcastApplicationBase.gAppLogAggregator.detachLogfileWriter(logWriterID);
    }
    
    public void discardLogWriters(LoggingContextObject requester) {
        UpcastApplicationBase.gAppLogAggregator.detachLogfileWriters(requester);
    }
    
    
    /** SBCF CATALOGS HANDLING ******/
    
    /**
	 * Set the list of catalogs to use for entity resolution.
	 * @param s the list of catalogs.
	 */
	public void initializeCatalogs(ArrayList s) {
		getGlobalEntityResolver().setCatalogSources(s);              
	}

    public synchronized void discardCatalogs() {
    	discardCatalogs(getLogger());
	}

    public static ArrayList<CatalogSource> getRegisteredCatalogSearchPaths() {
        return getGlobalEntityResolver().getCatalogSources();
	}

	/**
	 * Replaces the resolver rather than clearing it. Callers holding the old resolver keep seeing
	 * the old catalogs.
	 */
	public static synchronized void discardCatalogs(LogSource l) {
		globalEntityResolver = new CatalogEntityResolver(l);
	}

	public static synchronized void addCatalog(String catalogURL) {
		getGlobalEntityResolver().addCatalog(catalogURL);              
	}

	/**
	 * The resolver is the one static globalEntityResolver of UpcastApplication, shared by every
	 * instance. initialize() and discardCatalogs(LogSource) replace it wholesale, which drops all
	 * catalogs added so far.
	 */
	public static synchronized CatalogEntityResolver getGlobalEntityResolver() {
		return (CatalogEntityResolver) globalEntityResolver;
	}
    
    /**
     * Check whether the given variable is declared final.
     * @param uplVarID a UPLVariable identifier
     * @return true if the variable is final
     */
    public boolean getUPLVariableModifierFinal(QualifiedName uplVarID)
        throws UPLException {
        return this.variableStore.isReadOnly(uplVarID);
    }
    

    /**
	 * Return type of a variable given by the scope prefix set here and the name passed as an argument.
	 * @param identifier variable name, type and scope.
	 * @return type
	 */
	public int getUPLVariableAssociatedType(QualifiedName identifier) throws UPLException {
		return this.variableStore.getVariableType(identifier);
    }
    
    
    /**
	 * Return the current value of a variable given by the scope prefix set here and the name passed as an argument.
	 * @param identifier Variable name and scope.
	 * @return the value as a UPLValue
	 */
	public UPLValue getUPLVariableValue(QualifiedName identifier) {
		return this.variableStore.getVariable(identifier);
    }
    
    
    /**
     * Store a UPL variable value.
	 * @param identifier variable name and scope.
	 * @param uType the type of the value
	 * @param value the value of the variable
	 */
	public void setUPLVariableValue(QualifiedName identifier, int uType, UPLValue value) throws UPLException {
		this.variableStore.setVariable(identifier, uType, value); 
    }
    
    
    /**
	 * Check if a variable given by the scope prefix set here and the name passed as an argument exists.
	 * @param identifier variable name and scope.
	 * @return true if the variable exists under this name, false otherwise.
	 */
	public boolean existsUPLVariable(QualifiedName identifier) {
		return this.variableStore.containsVariable(identifier);
    }
    
    /**
     * <em>UPL internal variable store. Do not manipulate.</em>
     */
    protected UPLVariableStore     variableStore = new UPLVariableStore(getClass().getName());
    
}
