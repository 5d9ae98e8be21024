package de.lanrovia.upcast.modules.impl;

import de.lanrovia.license.UpcastLicense;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.ui.XmlImportEditorPanel;
import de.lanrovia.upcast.util.UpcastXMLDocumentImporter;
import de.lanrovia.util.inout.InputProxy;

import java.awt.Frame;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

/**
 * The XMLImportModule is a configurable UPCAST transformation module which converts an
 * XML based document into an UPCAST object model, using the {@link UpcastXMLDocumentImporter}
 * with the flags read from the according preference keys.
 */
public class XmlImportModule extends Module
{

    /**
     * The constructor for XMLImportModule.
     *
     * @param pipeline the pipeline we belong to
     */
    public XmlImportModule(Pipeline pipeline)
    {
        super(pipeline);
    }

    public XmlImportModule()
    {
        super();
    }

    /**
     * Return the module major+minor version number
     *
     * @return the integer holding the current module's version
     */
    public int getVersion()
    {
        return 0x0100;
    }

    /**
     * Return a human readable class name for being presented to the user interface
     *
     * @return an idiomatic name of the module for inclusion in JComboBoxes mainly
     */
    public String getDisplayedComponentClassName()
    {
        return "XML Importer";
    }

    /**
     * Returns a human readable class name for being presented to the user
     * interface
     *
     * @return an idiomatic name of the module for inclusion in JComboBoxes mainly
     */
    public String getModuleUIShorthand()
    {
        return "XMLI";
    }
    
    /**
     * Return the component class name suitable for internal use
     *
     * @return <B>xmlimport</B> as a class name suitable for identifying XML file importer in command line
     *         arguments or log messages
     */
    public String getInternalComponentClassName()
    {
        return "xmlimport";
    }

    /**
     * The method coordinating all the action related to the module upon the time of the
     * pipeline being executed and this module being part of it
     */
    protected AbstractComponent.ExecutionResult performAction()
    {
        // resolve the input Proxy for the document to be imported:
        InputProxy in = toInputProxy(getParameterObjectResolve("SourceFile", null));

        // the options handed to the loader:
        Map params = new HashMap();

        // A missing source is reported as an error, but the pipeline still continues.
        if (in == null)
        {
            issueError("cannot resolve the SourceFile expression >" + getParameterObject("SourceFile", "[not specified]") + "<.");
            return AbstractComponent.ExecutionResult.CONTINUE;
        }

        // grab all the preferences entries captured by the UI:
        List preferenceList = getPreferences().findPreferences("http://");

        // retrieve all preferences and store their entry for fast access
        for (int i = 0; i < preferenceList.size(); i++)
        {
            String preferenceKey = preferenceList.get(i).toString();
            // new Boolean(String) is TRUE only for "true", ignoring case. Any other text gives
            // FALSE, and a missing entry gives the default "true".
            params.put(preferenceKey.substring(preferenceKey.lastIndexOf('\u00a7') + 1), new Boolean(getParameterString(preferenceKey, "true")));
        }

        // also retrieve the local entries for the external subset location and the two flags:
        params.put("ExternalSubsetLocation", getParameterStringResolve("ExternalSubsetLocation", ""));
        // These are put after the preference flags, so they replace any flag with the same name.
        params.put("DiscardIgnorableWhitespace", getParameterBooleanResolve("DiscardIgnorableWhitespace", true));
        // The true default applies only when the parameter is absent. initializeConfiguration()
        // sets it to FALSE.
        params.put("AttachLocatorInfo", getParameterBooleanResolve("AttachLocatorInfo", true));

        // now construct the loader for the actual operation:
        new UpcastXMLDocumentImporter(in, getPipeline().getUpcastDocument(), params).importDocument();

        return AbstractComponent.ExecutionResult.CONTINUE;
    }

    public UpcastLicense.LicenseStatus getLicensingState(UpcastLicense license, ClientType environment)
    {
        // Licensed regardless of the license, which may be null.
        return UpcastLicense.LicenseStatus.FullyLicensed;
    }

    /**
     * Sets the default values of the configuration parameters.
     */
    public void initializeConfiguration()
    {
        super.initializeConfiguration();

        setParameter("SourceFile", "");
        setParameter("AttachLocatorInfo", Boolean.FALSE);
    }

    private XmlImportEditorPanel importEditorPanel = null;

    public JComponent getEditorUI(Frame masterFrame)
    {
        if (importEditorPanel == null)
            importEditorPanel = new XmlImportEditorPanel(masterFrame, this);

        return importEditorPanel;
    }

    public void readCurrentUIValues()
    {
        super.readCurrentUIValues();

        // Requires getEditorUI() to have created the panel first.
        importEditorPanel.loadSettings();
    }

    public void storeCurrentUIValues()
    {
        super.storeCurrentUIValues();
        // Requires getEditorUI() to have created the panel first.
        importEditorPanel.saveSettings();
    }
}
