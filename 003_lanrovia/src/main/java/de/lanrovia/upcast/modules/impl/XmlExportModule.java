package de.lanrovia.upcast.modules.impl;

import de.lanrovia.license.UpcastLicense;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.impl.util.XMLExporterUpcastSerializer;
import de.lanrovia.upcast.modules.ui.XmlExportEditorPanel;
import de.lanrovia.upcast.util.UpcastXMLSerializer;
import de.lanrovia.util.UnitConverter;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.inout.OutputProxy;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.style.CSSUnitsMap;
import de.lanrovia.util.sys.HostProperties;

import java.awt.Frame;
import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import javax.swing.JComponent;

/**
 * The XMLExportModule is a configurable UPCAST transformation module that serializes the
 * pipeline's document to XML output; mainly it makes use of the {@link XMLExporterUpcastSerializer}
 * to implement its operation.<br/>
 * Its licensing state depends on the rtfimport and upl features of the user license.
 */
public class XmlExportModule extends Module {

  protected static int version = 0x0100;

  /**
   * The processor serializing the document.
   */
  XMLExporterUpcastSerializer exportProcessor = null;

  /**
   * State stack, holding a single FALSE entry after a reset.
   */
  protected Stack<Boolean> stateStack = new Stack<>();

  /**
   * The writer of the current export.
   */
  protected Writer outputWriter = null;

  /**
   * The preferences.
   */
  private HashMap<String, Object> preferences = new HashMap<>();

  /**
   * The Constructor for XmlExportModule.
   * 
   * @param pipeline the pipeline to which we belong
   */
  public XmlExportModule(Pipeline pipeline) {
    super(pipeline);
  }

  public XmlExportModule() {
    super();
  }

  /**
   * Returns the module major+minor version number
   * 
   * @return the integer holding the current module's version
   */
  public int getVersion() {
    return version;
  }

  
  /**
   * The result is the lower of the two feature states by enum ordinal, capped at FullyLicensed, so
   * this relies on LicenseStatus's declaration order. For example, ordinals 3 and 1 give 1. A
   * null license defers to the base class.
   */
  public UpcastLicense.LicenseStatus getLicensingState(UpcastLicense license, ClientType environment) {
    if (license != null) {
      // the lower of the rtfimport and upl feature states, capped at FullyLicensed
      return UpcastLicense.LicenseStatus.values()[
        Math.min(Math.min(
          license.getLicenseStatus(environment, UpcastLicense.Module.rtfimport.toString()).ordinal(),
          license.getLicenseStatus(environment, UpcastLicense.Module.upl.toString()).ordinal()
        ), UpcastLicense.LicenseStatus.FullyLicensed.ordinal())
      ];
    } else {
      return super.getLicensingState(license, environment);
    }
  }

  /**
   * Returns a human readable class name for being presented to the user
   * interface
   * 
   * @return an idiomatic name of the module for inclusion in JComboBoxes
   *         mainly
   */
  public String getDisplayedComponentClassName() {
    return "XML Exporter";
  }

  /**
   * Returns a human readable class name for being presented to the user
   * interface
   * 
   * @return an idiomatic name of the module for inclusion in JComboBoxes
   *         mainly
   */
  public String getModuleUIShorthand() {
    return "XMLE";
  }

  /**
   * Returns the component class name suitable for internal use
   * 
   * @return <B>xmlexport</B> as a class name suitable for identifying XML file
   *         exporter in command line arguments or log messages
   */
  public String getInternalComponentClassName() {
    return "xmlexport";
  }

  /**
   * The method coordinating all the action related to the module upon the time of
   * the pipeline being executed and this module being part of it
   */
  public AbstractComponent.ExecutionResult performAction() {
    AbstractComponent.ExecutionResult res = AbstractComponent.ExecutionResult.CONTINUE;

    OutputProxy out = toOutputProxy(getParameterObjectResolve(
        "DestinationFile", "out.xml"));

    String displaySourceNameTrunc = "(streamed data)";

    // Only a non-empty system id names a file. Otherwise the log keeps the "(streamed data)"
    // placeholder.
    if ((out.getSystemId() != null) && ((out.getSystemId() != null) && (!out.getSystemId().equals(""))))
      displaySourceNameTrunc = new DiskFile(out.getSystemId()).toLocalPathString();

    OutputStreamWriter ows = null;

    try {
      // The translator is loaded before the processor is built, because the processor receives
      // this same translator.
      getUnicodeTranslator().loadMap(
          getParameterStringResolve("UnicodeTranslationMap", ""));

      // OutputResolution is read again for the UnitConverter below. Both places default to 96.0
      // and must agree.
      getPipeline().getUnitConverter().setDPI(
          getParameterDouble("OutputResolution", 96.0));
      
      // make the configured CSS unit mappings available to the pipeline
      getPipeline().setCssUnitsMap(new CSSUnitsMap(new InputProxy(new StringReader(getParameterStringResolve("CSSPropertyUnitMap", "")))));

      // The processor gets the preferences map filled by loadPreferences(). If neither
      // initializeConfiguration() nor updateConfiguration() has run, the map is empty.
      exportProcessor = new XMLExporterUpcastSerializer(
              this,
              getLicensingState(getPipeline().getEffectiveLicense(), getPipeline().getRunMode()),
              getPipeline().getUpcastDocument(),
              getUnicodeTranslator(),
              preferences
      );
      
      // the destination folder is the output file's folder, else the configured DestinationFolder
      exportProcessor.setDestinationFolder(
              
        new DiskFile(
            (
              (out.getSystemId() != null) && ((out.getSystemId() != null) && (!out.getSystemId().equals("")))
                              ?
                new DiskFile(out.getSystemId()).getPathOnly().toLocalPathString()
                              :
                new DiskFile(
                  getParameterStringResolve(
                    "DestinationFolder",
                    HostProperties.getCurrentDir()
                  )
                ).getPathOnly().toLocalPathString()
            ),
            true
        )
      );
      
      // The folder is created before anything is written into it.
      exportProcessor.getDestinationFolder().ensurePath();
      
      // write the resolved destination folder back into the configuration
      setParameter("DestinationFolder", 
              exportProcessor.getDestinationFolder().toURLString());

      // A blank setting is removed so the lookup below falls back to its default, the destination
      // folder, instead of an empty string.
      if (getParameterString("ImageDestinationFolder", "").trim().length() == 0) {
        removeParameter("ImageDestinationFolder");
      }

      exportProcessor.setImageDestinationFolder(
        new DiskFile(
          getParameterStringResolve(
            "ImageDestinationFolder",
            exportProcessor.getDestinationFolder().toURLString()
          ),
          true
        )
      );
      
      // ensure, that the encoding conversion takes place with the correct charset:
      outputWriter = new BufferedWriter(
        ows = new OutputStreamWriter(
          out.getByteStream(true),
          getParameterString("OutputEncoding", "UTF-8")
        ),
        8192
      );

      issueInfo("exporting to " + displaySourceNameTrunc);

      // signal the progress meter that work is beginning:
      getProgressMeter().setMessage("processing...");

      // and set it's maximum to the length of the input document:
      getProgressMeter().setSubMax(getPipeline().getStateCounter());

      // Without a document element nothing is serialized and event -177 is logged. The destination
      // is still flushed and closed normally.
      if (getDoc().getDocument().getDocumentElement() != null) {
        try {
          // The name is upper-cased before valueOf, so case does not matter. An unknown name
          // throws IllegalArgumentException, which the catch below logs, and export is skipped.
          exportProcessor.setTableModel(
            UpcastXMLSerializer
              .TableModel
              .valueOf(
                  getParameterString("TableModel", UpcastXMLSerializer.TableModel.HTML.toString())
                    .toUpperCase())
          );
          exportProcessor.setUnitConverter(
            new UnitConverter(
              getParameterDouble(
                "OutputResolution",
                96.0
              )
            )
          );
          exportProcessor.serialize(outputWriter);

        } catch (Exception ex) {
          // Errors inside the export stop here. They never reach the outer handler, so a partly
          // written file is kept rather than deleted.
          ex.printStackTrace();
          new UpcastException(ex).flushToLogger(getLogger());
        }
      } else {
        new UpcastException(
          new LogEvent(
            -177,
            (Object[]) null
          )
        ).flushToLogger(
          getLogger()
        );
      }

      // Every path returns CONTINUE. Failures are reported only through the logger.
      res = AbstractComponent.ExecutionResult.CONTINUE;

      // The 8192-char buffer must be flushed into the encoder before out.close(). The writers
      // themselves are never closed, so unflushed characters would be lost.
      outputWriter.flush();

      try {
        // Errors from this second flush are ignored.
        ows.flush();
      } catch (Exception Ex) {
      }

      out.close();
      outputWriter = null;
    } catch (Exception ex) {

      // Reached on setup failures too, such as an unsupported OutputEncoding name when the writer
      // is created.
      new UpcastException(ex).flushToLogger(getLogger());

      // do not leave behind some corrupt incomplete XML document
      out.close();
      // With debug logging on, the incomplete output is kept for inspection. Otherwise it is
      // deleted, and a failed delete only raises a warning.
      if (getLogger().isDebugEnabled()) {
        ;
      } else {
        try {
        	new DiskFile(out.getSystemId()).getFile().delete();
        } catch (Exception e) {
          issueWarning("could not delete " + displaySourceNameTrunc + ": handle with care, it is probably corrupt or incomplete [" + e.getMessage() + "]");
        }
      }
    }

    return res;
  }

  /**
   * Loads the preferences from the configuration list.
   */
  private void loadPreferences()
  {
    // The map is rebuilt from scratch on every call. Entries from earlier configurations do not
    // survive.
    preferences.clear();
    List preferenceList = findPreferences("");
    // retrieve all preferences and store their entry for fast access
    for (int i = 0; i < preferenceList.size(); i++)
    {
      String preferenceKey = preferenceList.get(i).toString();
      preferences.put(
          preferenceKey.substring(preferenceKey.lastIndexOf('\u00a7') + 1),
          getParameterObject(
              preferenceKey.substring(preferenceKey.lastIndexOf('\u00a7') + 1),
              null));
    }
  }
  
  /**
   * The module level override for resetting the member data.
   *
   */
  public void reset() {
    // After a reset the stack always holds exactly one FALSE entry.
    super.reset();
    stateStack = new Stack<>();
    stateStack.push(Boolean.FALSE);
  }

  /**
   * Gets called when the configuration should get updated; reloads the preferences.
   */
  public void updateConfiguration()
  { 
    super.updateConfiguration();

    // Runs after the base update so the map reflects the updated parameters.
    loadPreferences();
  }
  
  /**
   * The module level override for cleaning up the member data.
   *
   */
  public void cleanup() {
    super.cleanup();
  }

  /**
   * Sets the default values of the configuration parameters.
   */
  public void initializeConfiguration() {
    super.initializeConfiguration();

    setParameter("TableModel", new String(UpcastXMLSerializer.TableModel.HTML.toString()));
    // Derived from DestinationFile, so images follow the output file unless configured otherwise.
    setParameter("ImageDestinationFolder", "${local:DestinationFile#urlpath}");
    // This default replaces the "out.xml" fallback used in performAction(), which applies only
    // when the parameter is absent.
    setParameter("DestinationFile", "${pipeline:DestinationFolder#url}/${pipeline:SourceFile#urlbasename}.xml");
    setParameter("PrettyPrint", new Boolean(false));
    setParameter("IncludeGeneratorInfo", new Boolean(true));
    setParameter("OutputEncoding", new String("UTF-8"));
    setParameter("OutputResolution", de.lanrovia.util.IntegerFactory.get(96));
    setParameter("MarkTextNodes", Boolean.FALSE);
    setParameter("ExplodeStyleInfo", Boolean.FALSE);
    // The html and cals prefixes here are bound to the same URIs that are set as HTMLNamespace and
    // CALSNamespace below. Changing one side alone makes them differ.
    setParameter("SerializationFilter",
      "#namespace uci \"http://www.infinity-loop.de/namespace/2006/upcast-internal\";\n" + 
      "#namespace css \"http://www.infinity-loop.de/namespace/2006/upcast-css\";\n" + 
      "#namespace cssc \"http://www.infinity-loop.de/namespace/2006/upcast-cssclass\";\n" +
      "#namespace csso \"http://www.infinity-loop.de/namespace/2006/upcast-cssoverride\";\n" +
      "#namespace html \"http://www.w3.org/HTML/1998/html4\";\n" +
      "#namespace cals \"http://www.infinity-loop.de/namespace/2006/upcast-cals\";\n" +
      "#namespace xlink \"http://www.w3.org/1999/xlink\";\n" +
      "\n" +
      "/*** Paragraphs and Inlines ***/\n" +
      "[\n" +
      "  element(uci:par) \n" +
      "  or element(uci:inline)\n" + 
      "] {\n" +
      "  filter-attrs(\n" + 
      "  {\n" +
      "    { EXCLUDE, *:* },\n" +
      "    { INCLUDE, xml:* },\n" +
      "    { INCLUDE, uci:* },\n" +
      "    { INCLUDE, css:* },\n" +
      "    { INCLUDE, csso:* }\n" +
      "  } );\n" +
      "}\n" +
      "\n" +
      "/*** Part ***/\n" + 
      "[element(uci:part)] {\n" + 
      "  filter-attrs(\n" + 
      "  {\n" +
      "    { EXCLUDE, *:* },\n" +
      "    { INCLUDE, uci:diffStyle }\n" + 
      "  } );\n" + 
      "}\n" + 
      "\n" +
      "/*** Tables ***/\n" +
      "[\n" +
      "  element(html:col) \n" +
      "  or element(html:colgroup) \n" +
      "] {\n" +
      "  filter-attrs(\n" + 
      "  {\n" +
      "    { EXCLUDE, *:* },\n" +
      "    { INCLUDE, uci:* },\n" + 
      "    { INCLUDE, html:* }\n" + 
      "  } );\n" + 
      "}\n" + 
      "\n" +
      "[\n" +
      "  element(cals:*)\n" +
      "] {\n" +
      "  filter-attrs(\n" + 
      "  {\n" +
      "    { EXCLUDE, *:* },\n" +
      "    { INCLUDE, cals:* }\n" +
      "  } );\n" + 
      "}\n" + 
      "\n" +
      "[\n" +
      "  element(uci:table) \n" +
      "  or element(uci:row)\n" +
      "  or element(uci:cell)\n" +
      "  or element(html:*)\n" +
      "] {\n" +
      "  filter-attrs(\n" + 
      "  {\n" +
      "    { EXCLUDE, *:* },\n" +
      "    { INCLUDE, uci:* },\n" + 
      "    { INCLUDE, css:* },\n" +
      "    { INCLUDE, html:* },\n" + 
      "    { INCLUDE, csso:* },\n" + 
      "    { INCLUDE, uci:diffStyle }\n" + 
      "  } );\n" + 
      "}\n" + 
      "\n" +
      "\n" +
      "/*** Lists ***/\n" +
      "[\n" +
      "  element(uci:list) \n" +
      "] {\n" +
      "  filter-attrs(\n" + 
      "  {\n" +
      "    { EXCLUDE, *:* },\n" +
      "    { INCLUDE, uci:* },    \n" +
      "    { INCLUDE, css:* },\n" + 
      "    { INCLUDE, csso:* }\n" + 
      "  } );\n" + 
      "}\n" + 
      "\n" +
      "[\n" +
      "  element(uci:item) \n" +
      "] {\n" +
      "  filter-attrs(\n" + 
      "  {\n" +
      "    { EXCLUDE, *:* },\n" +
      "    { INCLUDE, uci:* }\n" + 
      "  } );\n" + 
      "}\n" + 
      "\n" +
      "\n" +
      "/*** All other elements ***/\n" +
      "[element()] {\n" + 
      "  filter-attrs(\n" +
      "  {\n" +
      "    { EXCLUDE, *:* },\n" +
      "    { INCLUDE, xml:* },\n" +
      "    { INCLUDE, xmlns:* },\n" +
      "    { INCLUDE, csso:* },\n" + 
      "    { INCLUDE, uci:* },\n" +
      "    { INCLUDE, html:* },\n" + 
      "    { INCLUDE, cals:* },\n" +
      "    { INCLUDE, xlink:* },\n" + 
      "    { EXCLUDE, uci:fullStyle },\n" +
      "    { EXCLUDE, uci:diffStyle },\n" + 
      "    { EXCLUDE, uci:classStyle }\n" + 
      "  } );\n" +
      "}\n" +
      "\n");

      setParameter("HTMLNamespace", "http://www.w3.org/HTML/1998/html4");
      setParameter("CALSNamespace", "http://www.infinity-loop.de/namespace/2006/upcast-cals");
      
      // Fills the preferences map from the fresh defaults, so it is populated before any
      // updateConfiguration() call.
      loadPreferences();
  }

  private XmlExportEditorPanel exportEditorPanel = null;

  public JComponent getEditorUI(Frame masterFrame) {
    // The panel is created once. Later calls return the same instance and ignore their
    // masterFrame.
    if (exportEditorPanel == null)
      exportEditorPanel = new XmlExportEditorPanel(masterFrame, this);

    return exportEditorPanel;
  }

  public void readCurrentUIValues() {
    super.readCurrentUIValues();
    // Until getEditorUI() has been called there is no panel, and only the base values are read.
    if (exportEditorPanel != null)
      exportEditorPanel.loadSettings();
  }

  public void storeCurrentUIValues() {
    super.storeCurrentUIValues();
    // Until getEditorUI() has been called there is no panel, and only the base values are stored.
    if (exportEditorPanel != null)
      exportEditorPanel.saveSettings();
  }
}
