/*
 * Exports a pipeline or parameter set as an XML document with a ucdoc root element, and supplies
 * application-wide logging, version data and memory-threshold monitoring. saveConfigurationAsBCF
 * opens a UTF-8 file and hands the writer to writeBCFDocument. That method writes the header, the
 * application settings, the pipeline settings and parameters, and then calls
 * createBCFFragmentFromModule once for each module. The constructor wires the static logger and
 * the instance log into a shared aggregator that feeds the external logging bridge. That bridge is
 * held in a static field, and updateExternalLoggerFilter reads its filter, so at least one
 * instance must have been constructed before the filter is updated.
 */
package de.lanrovia.upcast.app;

import de.lanrovia.common.Params;
import de.lanrovia.dialog.MessageDialog;
import de.lanrovia.upcast.AppUI;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.migration.FinalizationModeUpgrader;
import de.lanrovia.upcast.migration.FullUpgradeChain;
import de.lanrovia.upcast.migration.IdentityUpgrader;
import de.lanrovia.upcast.migration.LoggingFilterUpgrader;
import de.lanrovia.upcast.migration.PipelineNameUpgrader;
import de.lanrovia.upcast.migration.Upgrade0To2Chain;
import de.lanrovia.upcast.migration.Upgrade0To3Chain;
import de.lanrovia.upcast.migration.Upgrade1To3Chain;
import de.lanrovia.upcast.migration.Upgrade1To4Chain;
import de.lanrovia.upcast.migration.Upgrade2To4Chain;
import de.lanrovia.upcast.migration.XmlExportUpgrader;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.util.PipelineParameterDescription;
import de.lanrovia.util.Preferences;
import de.lanrovia.util.PreferenceStore;
import de.lanrovia.util.Utility;
import de.lanrovia.util.enc.UnicodeEncodingConverter;
import de.lanrovia.util.enc.encodings.EncodingBase;
import de.lanrovia.util.enc.encodings.EncodingNotFound;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.log.LogEventAggregator;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.log.ExternalLogSystemDriver;
import de.lanrovia.util.log.StaticLogger;
import de.lanrovia.util.log.filter.LogEventFilter;
import de.lanrovia.util.log.helpers.DummyLoggingContextWrapper;
import de.lanrovia.util.log.helpers.LoggingContextObject;
import de.lanrovia.util.log.helpers.MDC;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.style.val.CSSValue;
import de.lanrovia.util.sys.HostProperties;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.swing.SwingUtilities;

public class UpcastApplicationBase implements LoggingContextObject {

     /**
      * Location-key names. saveConfigurationAsBCF appends kConfigurationFileBCFLocationKey to the
      * application and location prefixes to build the preference key that remembers the last
      * export path.
      */
     public static final String kSourceFileXMLLocationKey = "sourcefileXML";

     public static final String kSourceFileBCFLocationKey = "sourcefileBCF";

     public static final String kSourceFileRTFLocationKey = "sourcefileRTF";

     public static final String kDestFolderLocationKey = "destfolder";

     public static final String kTempFolderLocationKey = "tempfolder";

     public static final String kPipelineLocationKey = "pipeline";

     public static final String kConfigurationFileLocationKey = "configurations";

     public static final String kParameterSetFileLocationKey = "paramsets";

     public static final String kConfigurationFileBCFLocationKey = "configurationsBCF";

     public static final String kConfigurationFileAntLocationKey = "configurationsAnt";

     public static final String kConfigurationFileJavaLocationKey = "configurationsJava";

     public static final String kConfigurationFileDocumentationLocationKey = "configurationsDocs";

     public static final String kLicenseFileLocationKey = "licenses";

     public static final String kTextExportLocationKey = "textexport";

     public static final String kXSLFilesLocationKey = "xslfiles";

     public static final String kWindowsSystemLocationKey = "windowssys";

     public static final String kCatalogFileLocationKey = "xmlcatalog";

     public static final String kStandardLocationKey = "standard";

     public static final String kUnicodeMappingFilesLocationKey = "ucmapfiles";

     public static final String kDestFileXMLLocationKey = "destfileXML";

     public static final String kSourceFileCSSLocationKey = "sourcefileCSS";

     public static final String kDestFileRTFLocationKey = "destfileRTF";

     public static final String kDestFileStdoutLocationKey = "destfileStdout";

     public static final String kDestFileStderrLocationKey = "destfileStderr";

     public static final String kCustomEncodingsLocationKey = "customencodings";

     public static final String kPipelineTemplatesLocationKey = "pipelinetemplates";

     public static final String kSimpleViewLocationKey = "simpleview";

     /**
      * Application preferences get a single identity upgrader. The pipeline-document list below
      * holds ten converters, and the license list again holds only the identity upgrader.
      */
     public static final PreferenceStore[] gApplicationPreferencesFormatConverters = {new IdentityUpgrader()};

     public static final PreferenceStore[] gPipelineDocumentFormatConverters = {new PipelineNameUpgrader(), new XmlExportUpgrader(),
             new FinalizationModeUpgrader(), new LoggingFilterUpgrader(), new Upgrade0To2Chain(), new Upgrade0To3Chain(), new FullUpgradeChain(),
             new Upgrade1To3Chain(), new Upgrade1To4Chain(), new Upgrade2To4Chain()};

     public static final PreferenceStore[] gLicenseFileFormatConverters = {new IdentityUpgrader()};

     /**
      * Static field that every constructor call overwrites with the bridge current at that time,
      * so all instances share whichever bridge was fetched last. It stays null until the first
      * instance is built.
      */
     public static ExternalLogSystemDriver gSystemLoggingBridge = null;

     /**
      * Shared by all instances, so each constructor call adds its own listeners to this one
      * aggregator.
      */
     public static LogEventAggregator gAppLogAggregator = new LogEventAggregator();

     protected LogSource log = new LogSource("Application");

     /**
      * Null until updateExternalLoggerFilter runs. After that it holds the external logger's
      * filter object, which the method then updates in place.
      */
     public static LogEventFilter gLogEventFilter = null;

     protected Preferences prefs;


    /**
     * Creates the application preferences named "upcast-prefs" with the argument 1. It registers a
     * placeholder context under "root" and this instance under "application" in the MDC, then
     * connects the log chain.
     */
    protected UpcastApplicationBase()
    {
        prefs = new Preferences("upcast-prefs", 1);
        MDC.put("root", new DummyLoggingContextWrapper("~"));
        MDC.put("application", this);
        gSystemLoggingBridge = ExternalLogSystemDriver.getLoggingBridge();
        // Log events flow from the static logger and the application's own log into the shared
        // aggregator and from there to the system logging bridge. The bridge must be obtained
        // before it is chained in.
        StaticLogger.getLogger().addLogListener(gAppLogAggregator);
        log.addLogListener(gAppLogAggregator);
        gAppLogAggregator.addLogListener(gSystemLoggingBridge);
    }

    public ExternalLogSystemDriver getExternalLogger()
    {
        return gSystemLoggingBridge;
    }

    public String getCurrentVersionFileURL()
    {
        return "http://versioncheck.vendor.example/release7.plist";
    }

    /**
     * Maps null to an empty string and returns any other input unchanged. It does no escaping of
     * its own; every caller passes the result through XMLTools.makePCDATAAttr_XML for that.
     */
    public static String quoteForBCF(String param)
    {
        if (param == null)
            return "";
        else
            return param.toString();
    }

    /**
     * Writes the whole document in a fixed order: header, application-settings, settings (license,
     * logging, catalogs, encodings, fontconfig, parameters, config), then pipeline. The order of
     * statements is the order of the file. Nesting is tracked by indent: indent++ writes a tag at
     * the current level and then deepens it, --indent steps back before the closing tag. For
     * example, ucdoc is at 0, settings at 1, catalogs at 2 and each catalog at indent+1 = 4. Every
     * opened level is closed again, so indent returns to 0 at </ucdoc>. The writer is closed at
     * the end.
     */
    protected static void writeBCFDocument(Writer os, Pipeline pipeline)
        throws IOException
    {
        int indent = 0;
        String indentString = "  ";
        // Runs before any value is read from the pipeline, so every attribute below reflects the
        // pipeline's prepared export state.
        pipeline.prepareForExport();
        os.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + HostProperties.getLineSep());
        os.write("<!-- upCast Document Processing Pipeline file generated " + Utility.makeRFCDateString(new GregorianCalendar()) +
                    " by upCast " + Utility.makeVersionString(1895, "1752") +
                    " " + "(c) 1999-2014  Sample Software Inc." + " -->" + HostProperties.getLineSep());
        os.write(Utility.indentation(indent++, indentString) + "<ucdoc");
        // Parameter sets and plain pipelines share this writer. isParamSet also decides below
        // whether the param-base, param-url, public-idref and system-idref attributes appear, and
        // whether public-id is written instead.
        os.write(" type=\"" + (pipeline.isParamSet() ? "parameter-set" : "pipeline") + "\"");
        os.write(" name=\"" +
                   XMLTools.makePCDATAAttr_XML((new DiskFile(pipeline.getModuleInstanceNameUser())).getBaseName())
                   + "\"");
        // The base URL is stripped of any trailing separator and then given exactly one "/", so
        // base and pipeline-base always end in a single slash.
        os.write(" base=\"" + pipeline.getPipelineBase().toURLStringNoTrailingSeparator() + "/\"");
        os.write(" pipeline-base=\"" + pipeline.getPipelineBase().toURLStringNoTrailingSeparator() + "/\"");
        os.write(pipeline.isParamSet() ? " param-base=\"" + pipeline.getParamBase().toURLStringNoTrailingSeparator() + "/\"" : "");
        os.write(" pipeline-url=\"" + pipeline.getPipelineFile().toURLStringNoTrailingSeparator() + "\"");
        os.write(pipeline.isParamSet() ? " param-url=\"" + pipeline.getParamFile().toURLStringNoTrailingSeparator() + "\"" : "");
        os.write(
                pipeline.isParamSet() ?
                " public-idref=\"" +
                            XMLTools.makePCDATAAttr_XML(pipeline.getPipelineImpl().getLinkedPublicId())
                            + "\"" :
                 " public-id=\"" + pipeline.getParameterStringResolve("PipelineUUID", "") + "\""
                );
        os.write(pipeline.isParamSet() ? " system-idref=\""+ (new DiskFile(pipeline.getPipelineImpl().getLinkedSystemId())).toURLString() + "\"" : "");
        os.write(">");
        os.write((HostProperties.getLineSep()));
        os.write(Utility.indentation(indent++, indentString) + "<application-settings>" + HostProperties.getLineSep());
            //// application settings start
            os.write(Utility.indentation(indent++, indentString) + "<catalogs>" + HostProperties.getLineSep());
                //// catalogs start
                StringBuffer sb = new StringBuffer();
                pipeline.getAppObject();
                // Global catalogs come from the application-wide entity resolver, not from this
                // pipeline. A null list writes an empty catalogs element.
                ArrayList catalogs = UpcastApplication.getGlobalEntityResolver().getCatalogFiles();
                if (catalogs != null)
                {
                    for (int i = 0; i < catalogs.size(); ++i)
                    {
                        os.write(Utility.indentation(indent + 1, indentString)+ "<catalog");
                        // Each catalog entry is made absolute before it is turned into a URL, so
                        // these global entries carry only an absolute url and no relative-url.
                        os.write(" url=\"" + (new DiskFile(catalogs.get(i).toString())).makeAbsolute(null).toURLString() + "\"");
                        os.write(" />" + HostProperties.getLineSep());
                    }
                }                
                //// catalogs end
            os.write(Utility.indentation(--indent, indentString) + "</catalogs>" + HostProperties.getLineSep());
        os.write(Utility.indentation(--indent, indentString) + "</application-settings>" + HostProperties.getLineSep());
        {
            os.write(Utility.indentation(indent++, indentString) + "<settings>" + HostProperties.getLineSep());
                //// license file start
                boolean usePipelineLicense = false;
                os.write(Utility.indentation(indent + 0, indentString) + "<licensefile");
                // The flag is assigned inside the condition, with true when the parameter is
                // missing. When it is true, the application's license URL is written; when false,
                // the pipeline's effective license. The flag is then written as the inherited
                // attribute.
                if (usePipelineLicense
                        = pipeline.getParameterBooleanResolve("UseGlobalLicense", true))
                {
                    // Any failure while resolving the license drops the attribute silently. If the
                    // first write succeeds and the second fails, the element has url but no
                    // relative-url.
                    try
                     {
                         os.write(" url=\""
                                + (new DiskFile(pipeline.getAppObject().getApplicationLicense().getUrl())).makeAbsolute(null).toURLString()
                                + "\"");
                         // In this branch relative-url is computed from the already absolute
                         // application license URL. The other branch passes the raw
                         // effective-license URL to toParamRelativePath.
                         os.write(" relative-url=\""
                                + pipeline.toParamRelativePath((new DiskFile(pipeline.getAppObject().getApplicationLicense().getUrl())).makeAbsolute(null).toURLString(), false, true)
                                + "\"");
                     }
                     catch (Exception e)
                     {
                     }
                }
                else
                {
                    try
                    {
                        os.write(" url=\""
                                + (new DiskFile(pipeline.getEffectiveLicense().getUrl())).makeAbsolute(null).toURLString()
                                + "\"");
                        os.write(" relative-url=\""
                                + pipeline.toParamRelativePath(pipeline.getEffectiveLicense().getUrl(), false, true)
                                + "\"");
                    }
                    catch (Exception e)
                    {
                    }
                }
                os.write(" inherited=\"" + usePipelineLicense + "\"");
                os.write(" />" +  HostProperties.getLineSep());
                os.write(Utility.indentation(indent + 0, indentString) + "<logging");
                // The log file location is written twice: relative to the parameter base, and as
                // an absolute URL. The filter attribute is the string form of the external
                // logger's current filter.
                os.write(" relative-url=\""
                                + pipeline.toParamRelativePath((new DiskFile(pipeline.getAppObject().getPath(0x1a))).toURLString(), false, true)
                                + "\"");
                os.write(" url=\"" + (new DiskFile(pipeline.getAppObject().getPath(0x1a))).makeAbsolute(null).toURLString() + "\"");
                os.write(" filter=\"" + pipeline.getAppObject().getExternalLogger().getFilter().toString() + "\"");
                os.write(" />" +  HostProperties.getLineSep());
                //// license file end
                //// catalogs start
                os.write(Utility.indentation(indent++, indentString) + "<catalogs");
                boolean usePipelineCatalogs = false;
                // Like the license flag, the value is assigned inside the expression and defaults
                // to true. Only the inherited attribute uses it; the pipeline's own catalogs are
                // listed whatever its value.
                os.write(" inherited=\"" + (usePipelineCatalogs = pipeline.getParameterBooleanResolve("UseGlobalCatalogs", true)) + "\">" +  HostProperties.getLineSep());
                sb = new StringBuffer();
                // Unlike the global catalogs above, these entries get both a parameter-relative
                // URL and an absolute URL.
                catalogs = pipeline.getCatalogs().getCatalogFiles();
                if (catalogs != null)
                {
                    for (int i = 0; i < catalogs.size(); ++i)
                    {
                        os.write(Utility.indentation(indent + 1, indentString)+ "<catalog");
                        os.write(" relative-url=\""
                                        + pipeline.toParamRelativePath((new DiskFile(catalogs.get(i).toString())).toURLString(), false, true)
                                        + "\"");
                        os.write(" url=\"" + (new DiskFile(catalogs.get(i).toString())).makeAbsolute(null).toURLString() + "\"");
                        os.write(" />" + HostProperties.getLineSep());
                    }
                }
                //// catalogs end
            os.write(Utility.indentation(--indent, indentString) + "</catalogs>" + HostProperties.getLineSep());
            //// encodings start
            os.write(Utility.indentation(indent++, indentString) + "<encodings");
            boolean useGlobalEncodings = false;
            os.write(" inherited=\"" + (useGlobalEncodings = pipeline.getParameterBooleanResolve("UseGlobalEncodings", true)) + "\">" +  HostProperties.getLineSep());
            // Reads the converter's static encoding table directly. Hashtable enumeration order is
            // unspecified, so the order of encoding elements may differ between exports.
            Hashtable encodings = UnicodeEncodingConverter.encodings;
            sb = new StringBuffer();
            if (encodings != null)
            {
                for (Enumeration e1 = encodings.keys(); e1.hasMoreElements();)
                {
                    Integer value = (Integer) e1.nextElement();
                    EncodingBase encoding = (EncodingBase) encodings.get(value);
                    try {
                        // Skips placeholder EncodingNotFound entries and encodings whose source
                        // starts with "class". Only sources that can be written as a file or URL
                        // are exported.
                        if (!(encoding instanceof EncodingNotFound) && !encoding.getSource().startsWith("class"))
                        {
                            os.write(Utility.indentation(indent + 1, indentString) + "<encoding");
                            os.write(" relative-url=\""
                                    + pipeline.toParamRelativePath((new DiskFile(encoding.getSource())).toURLString(), false, true)
                                    + "\"");
                            os.write(" url=\"" + (new DiskFile(encoding.getSource())).makeAbsolute(null).toURLString() + "\"");
                            os.write(" />" + HostProperties.getLineSep());
                        }
                    } catch (Throwable e)
                    {
                    }
                }
            }
            //// encodings end
            os.write(Utility.indentation(--indent, indentString) + "</encodings>" + HostProperties.getLineSep());
            //// fontconfig start
            boolean usePipelineFontConfig = false;
            os.write(Utility.indentation(indent, indentString) + "<fontconfig");
            // The flag defaults to true when unset. The font configuration text is trimmed and
            // escaped as element content. The closing tag is written without indentation, right
            // after the text.
            os.write(" inherited=\"" +  (usePipelineFontConfig = pipeline.getParameterBooleanResolve("UseGlobalFontConfig", true)) + "\">" + HostProperties.getLineSep());
            os.write(XMLTools.makePCDATA_XML(pipeline.getFontConfig().getText().trim()));
            os.write("</fontconfig>" + HostProperties.getLineSep());
            //// fontconfig end
            os.write(Utility.indentation(indent++, indentString) + "<parameters>" + HostProperties.getLineSep());
                //// paramset(DEFS) start
                ArrayList paramDefs = pipeline.getParameterDefinitions();
                if (paramDefs != null)
                {
                    for (int index = 0; index < paramDefs.size(); ++index)
                    {
                        PipelineParameterDescription def = (PipelineParameterDescription) paramDefs.get(index);
                        Map attrMap = def.getProperties();
                        if (def.getParamName() != null && def.getParamName().length() > 0)
                        {
                            os.write(Utility.indentation(indent + 1, indentString) + "<param");
                            os.write(" name=\"" + XMLTools.makePCDATAAttr_XML(def.getParamName())
                                                + "\"");
                            for (Iterator e = attrMap.keySet().iterator(); e.hasNext();)
                            {
                                String currentName = e.next().toString();
                                os.write(" " + XMLTools.makeValidXMLName(currentName)
                                                + "=\""
                                                + XMLTools.makePCDATAAttr_XML(((CSSValue) attrMap.get(currentName)).getAsString())
                                                + "\"");
                            }
                            // For a parameter set, stored values are reloaded before each saved
                            // value is read. Saved values live under the key "saved." plus the
                            // parameter name; for a parameter named Width that is "saved.Width". A
                            // null result leaves the value attribute out.
                            if (pipeline.isParamSet())
                                pipeline.loadParameterValues(false);
                            String value = pipeline.getParameterString("saved." + def.getParamName(), null);
                            if (value != null)
                                os.write(" value=\"" + XMLTools.makePCDATAAttr_XML(value) + "\"");
                            os.write(" />" + HostProperties.getLineSep());
                        }
                    }
                }
                //// paramset(DEFS) end
            os.write(Utility.indentation(--indent, indentString) + "</parameters>" + HostProperties.getLineSep());
            os.write(Utility.indentation(indent++, indentString) + "<config>" + HostProperties.getLineSep());
                //// paramset(VALS) start
                {
                    // Keys that the settings section already covers, or that are internal
                    // bookkeeping, are left out of the config dump.
                    String reservedKeys[] = {
                        "Catalogs", "CustomEncodings", "FontConfiguration",
                        "InstanceID", "LicenseFile", "ModuleClasses",
                        "ModuleCount", "ModuleInstanceIDs", "ParameterDefinitions",
                        "UseGlobalCatalogs", "UseGlobalEncodings",
                        "UseGlobalFontConfig", "UseGlobalLicense"
                    };
                    HashSet reservedSet = new HashSet();
                    for (int index = 0; index < reservedKeys.length; ++index)
                        reservedSet.add(reservedKeys[index]);
                    // An empty prefix returns all of the pipeline's preference keys. Each key is
                    // expected to start with the class name, separator, instance ID and separator.
                    // That prefix is cut off by length, so a key C, sep, I, sep, Name becomes
                    // Name. A key shorter than the prefix would make substring throw.
                    List prefList = pipeline.findPreferences("");
                    for (int index = 0; index < prefList.size(); ++index)
                    {
                        String key = (String) prefList.get(index);
                        String tmp = pipeline.getInternalComponentClassName()
                                    + Preferences.kPrefpathSeparatorString
                                    + pipeline.getComponentInstanceID()
                                    + Preferences.kPrefpathSeparatorString;
                        key = key.substring(tmp.length());
                        // A key is skipped when it is reserved, or when Params has no constant
                        // name for it with an empty class name. Unlike the module writer, config
                        // params are therefore limited to keys Params knows.
                        if ((reservedSet.contains(key)) || Params.getConstantName(key, "") == null)
                            continue;
                        String value = pipeline.getParameterString(key, "");
                        String type = Params.getType(key);
                        String symbolicName = Params.getConstantName(key, pipeline.getInternalComponentClassName());
                        // Builds the symbolic name from the simple class name of Params plus the
                        // constant, e.g. "de.lanrovia.common.Params" is cut after its last '.'
                        // to give "Params", so a constant NAME becomes "Params.NAME". A null
                        // constant name leaves the attribute out.
                        symbolicName =
                            (symbolicName == null) ? null :
                            (Params.class.getName().substring(Params.class.getName().lastIndexOf('.') + 1) +
                             "." + Params.getConstantName(key, pipeline.getInternalComponentClassName()));
                        // Config params sit at the current indent level, not indent+1, so they
                        // align one level under config.
                        os.write(  Utility.indentation(indent, indentString)
                                    + "<param"
                                    + " name=\"" + XMLTools.makePCDATAAttr_XML(quoteForBCF(key)) + "\""
                                    + " value=\"" + XMLTools.makePCDATAAttr_XML(quoteForBCF(value)) + "\""
                                    + " type=\"" + XMLTools.makePCDATAAttr_XML(quoteForBCF(type)) + "\""
                                    + ((symbolicName != null) ? " symbolic-name=\"" + XMLTools.makePCDATAAttr_XML(quoteForBCF(symbolicName)) + "\"" : "")
                                    + "/>"
                                    + HostProperties.getLineSep());
                    }
                }
                //// paramset(VALS) end
            os.write(Utility.indentation(--indent, indentString) + "</config>" + HostProperties.getLineSep());
        os.write(Utility.indentation(--indent, indentString) + "</settings>" + HostProperties.getLineSep());
        }
        //// "settings" part end
        os.write(Utility.indentation(indent++, indentString) + "<pipeline>" + HostProperties.getLineSep());
        //// pipeline start
        ArrayList mods = pipeline.getModules();
        // Each module is written at the pipeline's current indent. The helper keeps its own copy
        // of indent, so its increments do not change the level used here for </pipeline>.
        for (int index = 0; index < mods.size(); ++index)
        {
            Module mod = (Module) mods.get(index);
            createBCFFragmentFromModule(os, indent, indentString, mod);
        }
        //// pipeline end
        os.write(Utility.indentation(--indent, indentString) + "</pipeline>" + HostProperties.getLineSep());
        os.write(Utility.indentation(--indent, indentString) + "</ucdoc>" + HostProperties.getLineSep());
        os.close();
        os = null;
    }

    /**
     * Writes a module element with one param child for each preference. The indent argument is a
     * copy: the opening tag uses the given level, params go one deeper, and the closing tag steps
     * back to the given level. The export attribute comes from ModuleExported and defaults to
     * "true".
     */
    public static void createBCFFragmentFromModule(Writer os, int indent, String indentString, Module mod)
        throws IOException
    {
        String moduleClassName = mod.getInternalComponentClassName();
        List prefList = mod.findPreferences("");
        //// module start
        os.write(Utility.indentation(indent++, indentString)
                        + "<module"
                        + " type=\"" + XMLTools.makePCDATAAttr_XML(quoteForBCF(moduleClassName)) + "\""
                        + " name=\"" + XMLTools.makePCDATAAttr_XML(quoteForBCF(mod.getModuleInstanceNameUser())) + "\""
                        + " export=\"" + XMLTools.makePCDATAAttr_XML(quoteForBCF(mod.getParameterString("ModuleExported", "true"))) + "\">"
                        + HostProperties.getLineSep());
        {
            for (int index = 0; index < prefList.size(); ++index)
            {
                String key = (String) prefList.get(index);
                String tmp = mod.getInternalComponentClassName()
                            + Preferences.kPrefpathSeparatorString
                            + mod.getComponentInstanceID()
                            + Preferences.kPrefpathSeparatorString;
                // The same prefix stripping as in the config section, using this module's class
                // name and instance ID. Every key returned by findPreferences must start with that
                // prefix.
                key = key.substring(tmp.length());
                String value = mod.getParameterString(key, "");
                String type = Params.getType(key);
                String symbolicName = Params.getConstantName(key, moduleClassName);
                symbolicName =
                    (symbolicName == null) ? null :
                    (Params.class.getName().substring(Params.class.getName().lastIndexOf('.') + 1) +
                     "." + Params.getConstantName(key, moduleClassName));
                // ModuleExported is already written as the export attribute, so it is skipped here
                // to avoid a duplicate param. Keys without a Params constant are still written,
                // just without symbolic-name.
                if (key.equalsIgnoreCase("ModuleExported"))
                    continue;
                os.write(  Utility.indentation(indent, indentString)
                            + "<param"
                            + " name=\"" + XMLTools.makePCDATAAttr_XML(quoteForBCF(key)) + "\""
                            + " value=\"" + XMLTools.makePCDATAAttr_XML(quoteForBCF(value)) + "\""
                            + " type=\"" + XMLTools.makePCDATAAttr_XML(quoteForBCF(type)) + "\""
                            + ((symbolicName != null) ? " symbolic-name=\"" + XMLTools.makePCDATAAttr_XML(quoteForBCF(symbolicName)) + "\"" : "")
                            + "/>"
                            + HostProperties.getLineSep());
            }
        }
        //// module end
        os.write(Utility.indentation(--indent, indentString)
                        + "</module>"
                        + HostProperties.getLineSep());
    }

    /**
     * Exports the pipeline to disk, tells the user when running in the GUI, and stores the path as
     * the last BCF location. A write failure propagates after the finally block, so neither the
     * dialog nor the preference update happens.
     */
    public static void saveConfigurationAsBCF(DiskFile outFileName, Pipeline pipeline)
        throws Exception
    {
        // A name with no extension gets ".xml"; for example, "mypipe" is written as "mypipe.xml".
        // Any existing extension is kept unchanged.
        if (outFileName.getExtension().equals(""))
            outFileName.setExtension("xml");
        // The stream is closed by writeBCFDocument, or by the finally block when writing fails.
        Writer ps = new OutputStreamWriter(new FileOutputStream(outFileName.getFile()), "UTF-8");
        try
        {
            writeBCFDocument(ps, pipeline);
        }
        finally
        {
            ps.close();
        }
        // The dialog is shown only on the Swing event thread, so headless or background exports
        // finish without user interaction.
        if (SwingUtilities.isEventDispatchThread())
        {
            MessageDialog md = new MessageDialog(pipeline.getGuiModuleFrame());
            md.setMessageText("Pipeline was successfully exported to XML:\n" + outFileName);
            md.setFirstOption("OK");
            md.show();
        }
        // Stored in the pipeline's preferences under the application prefix plus the location
        // prefix plus "configurationsBCF", as a local path string.
        pipeline.getPreferences().setPreference(
                AppUI.kAppPrefPathPrefix
                + DiskFile.kLocationParamPrefix
                + UpcastApplicationBase.kConfigurationFileBCFLocationKey,
                outFileName.toLocalPathString());
    }

    public String getApplicationName()
    {
        return "upCast RT";
    }

    public int getVersion()
    {
        return 1895;
    }

    /**
     * Parses the fixed build-ID string. A parse failure falls back to 0 instead of throwing.
     */
    public int getBuild()
    {
        try
        {
            return Integer.parseInt("1752");
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    public String getBuildID()
    {
        return "1752";
    }

    public String getBuildTimestamp()
    {
        return "2014-04-04 12:42:17 +0000";
    }

    public boolean isBeta()
    {
        return false;
    }

    public Preferences getPreferences()
    {
        return prefs;
    }

    public final LogSource getLogger()
    {
        return log;
    }

    /**
     * Always refreshes gLogEventFilter from the external logger, even when no spec is given. A
     * null or blank spec returns after that with the filter unchanged. Otherwise the spec is first
     * converted to its effective form and then applied to the shared filter object.
     */
    public final void updateExternalLoggerFilter(String filterSpec)
    {
        gLogEventFilter = getExternalLogger().getFilter();
        if (filterSpec == null || filterSpec.trim().length() == 0)
            return ;
        String effectiveFilterSpec = LogEventFilter.calcEffectiveLogfilterspec(filterSpec);
        gLogEventFilter.updateFilter(effectiveFilterSpec, null, null);
    }

    /**
     * Attaches the listener to the platform memory bean's notification emitter. It then sets a
     * usage threshold on each memory pool that supports thresholds; pools that do not are skipped.
     * The threshold is the given percentage of the pool's committed size at call time, so later
     * growth of the pool does not move it. For example, 80 percent of 200000K committed gives
     * 160000K. maxMemory holds the committed value, which is what the log line reports as
     * committed.
     */
    public final void registerMemoryFullListener(NotificationListener nl, double warnThresholdPercent)
    {
        NotificationEmitter emitter = (NotificationEmitter) ManagementFactory.getMemoryMXBean();
        emitter.addNotificationListener(nl, null, null);
        MemoryPoolMXBean mpoolBeans[] = (MemoryPoolMXBean[]) ManagementFactory.getMemoryPoolMXBeans().toArray(new MemoryPoolMXBean[0]);
        for (int index = 0; index < mpoolBeans.length; ++index)
            if (!mpoolBeans[index].isUsageThresholdSupported())
            {
                continue;
            } else
            {
                MemoryUsage mUage = mpoolBeans[index].getUsage();
                long maxMemory = mUage.getMax();
                long usedMemory = mUage.getCommitted();
                maxMemory = usedMemory;
                long warnThreshold;
                if (warnThresholdPercent <= 100D)
                    warnThreshold = (long)(((double)usedMemory * warnThresholdPercent) / 100D);
                else
                    // values above 100 percent yield a zero threshold, which disables threshold checking
                    warnThreshold = (long)(warnThresholdPercent - warnThresholdPercent);
                getLogger().detail((new StringBuilder("memory pool \"")).append(mpoolBeans[index].getName()).append("\": used=").append(mUage.getUsed() / 1024L).append("K, committed=").append(maxMemory / 1024L).append("K, max=").append(mUage.getMax() / 1024L).append("K").toString());
                mpoolBeans[index].setUsageThreshold(warnThreshold);
            }

    }

    /**
     * Detaches the listener from the memory bean. Exceptions are ignored, so removing a listener
     * that was never registered does nothing. Thresholds already set on the memory pools are not
     * reset.
     */
    public final void unregisterMemoryFullListener(NotificationListener nl)
    {
        NotificationEmitter emitter = (NotificationEmitter) ManagementFactory.getMemoryMXBean();
        try
        {
            emitter.removeNotificationListener(nl);
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Built from the application name core and the version number; this is the text shown for this
     * object as a logging context.
     */
    public String getHumanReadableLoggingContextRepresentation()
    {
        return "upCast RT-CORE<"+ Utility.makeVersionString(1895) +">";
    }
}
