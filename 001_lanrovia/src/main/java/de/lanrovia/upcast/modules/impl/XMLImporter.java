/*
 * Imports an XML source file into the pipeline's document. performAction resolves SourceFile,
 * gathers parser options from preferences and three parameters into a map, and hands both to
 * UpcastXMLDocumentImporter. A source that cannot be resolved is reported as an error, but
 * execution still continues.
 */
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

import javax.swing.JComponent;

public class XMLImporter extends Module {

    private static final int kVersion = 256;

    public XMLImporter(Pipeline applicationPipeline) {
        super(applicationPipeline);
    }

    public XMLImporter() {
        super();
    }

    public int getVersion() {
        return (kVersion);
    }

    public String getDisplayedComponentClassName() {
        return ("XML Importer");
    }

    public  String getModuleUIShorthand(){
        return("XMLI");
    }

    public String getInternalComponentClassName() {
        return("xmlimport");
    }

    protected AbstractComponent.ExecutionResult performAction() {
        /**
         * resolve SourceFile
         */
        InputProxy in = toInputProxy(getParameterObjectResolve("SourceFile",null));
        HashMap params = new HashMap();

        if (in == null){
            issueError("cannot resolve the SourceFile expression >"+getParameterObject("SourceFile","[not specified]")+"<.");
            return(AbstractComponent.ExecutionResult.CONTINUE);
        }

        List lst=getPreferences().findPreferences("http://");
        for(int i=0; i<lst.size(); i++){
            String pref=lst.get(i).toString();
            params.put(pref.substring(pref.lastIndexOf('\u00a7')+1),
                       new Boolean(getParameterString(pref,"true")));
        }

        params.put("ExternalSubsetLocation",getParameterStringResolve("ExternalSubsetLocation",""));
        params.put("DiscardIgnorableWhitespace",getParameterBooleanResolve("DiscardIgnorableWhitespace", true));
        params.put("AttachLocatorInfo",getParameterBooleanResolve("AttachLocatorInfo", true));
        UpcastXMLDocumentImporter importer=new UpcastXMLDocumentImporter(in,getPipeline().getUpcastDocument(),params);
        importer.importDocument();

        return(AbstractComponent.ExecutionResult.CONTINUE);
    }

    public UpcastLicense.LicenseStatus getLicensingState(UpcastLicense l,
        ClientType env){
            return(UpcastLicense.LicenseStatus.FullyLicensed);
    }

    public void initializeConfiguration() {
        super.initializeConfiguration();
        setParameter("SourceFile","");
        // A new configuration sets AttachLocatorInfo to false; the true fallback in performAction
        // applies only when the parameter is absent.
        setParameter("AttachLocatorInfo",Boolean.FALSE);
    }

    /**
     * Created lazily by getEditorUI. loadSettings and saveSettings are skipped while it is null,
     * so the settings methods also work before any editor was shown.
     */
    private XmlImportEditorPanel editorUISingleton = null;

    public JComponent getEditorUI(Frame parent) {
        if (editorUISingleton == null) {
            editorUISingleton = new XmlImportEditorPanel(parent, this);
        }
        return (editorUISingleton);
    }

    public void readCurrentUIValues() {
        super.readCurrentUIValues();
        if (editorUISingleton != null) {
            editorUISingleton.loadSettings();
        }
    }

    public void storeCurrentUIValues(){
        super.storeCurrentUIValues();
        if (editorUISingleton != null) {
            editorUISingleton.saveSettings();
        }
    }
}
