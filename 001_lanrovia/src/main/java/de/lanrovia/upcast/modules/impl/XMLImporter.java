package de.lanrovia.upcast.modules.impl;

import de.lanrovia.security.UpcastLicense;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.core.ComponentCore;
import de.lanrovia.upcast.modules.ModuleBase;
import de.lanrovia.upcast.modules.ui.XMLImporterUI;
import de.lanrovia.upcast.util.UpcastXMLDocumentImporter;
import de.lanrovia.util.inout.InputProxy;

import java.awt.Frame;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComponent;

/**
 * Module that imports an XML source file into the pipeline document.
 */
public class XMLImporter extends ModuleBase {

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

    protected ComponentCore.ActionResult performAction() {
        /**
         * resolve SourceFile
         */
        InputProxy in = resolveInputSource(getParameterObjectResolve("SourceFile",null));
        HashMap params = new HashMap();

        if (in == null){
            issueError("cannot resolve the SourceFile expression >"+getParameterObject("SourceFile","[not specified]")+"<.");
            return(ComponentCore.ActionResult.CONTINUE);
        }

        List lst=getPreferences().findPreferences("http://");
        for(int i=0; i<lst.size(); i++){
            String pref=lst.get(i).toString();
            params.put(pref.substring(pref.lastIndexOf('\u00a7')+1),
                       new Boolean(getParameterString(pref,"true")));
        }

        // These are added after the preference loop, so they replace any preference option with
        // the same key.
        params.put("ExternalSubsetLocation",getParameterStringResolve("ExternalSubsetLocation",""));
        params.put("DiscardIgnorableWhitespace",getParameterBooleanResolve("DiscardIgnorableWhitespace", true));
        params.put("AttachLocatorInfo",getParameterBooleanResolve("AttachLocatorInfo", true));
        UpcastXMLDocumentImporter importer=new UpcastXMLDocumentImporter(in,getDoc(),params);
        importer.importDocument();

        return(ComponentCore.ActionResult.CONTINUE);
    }

    public UpcastLicense.LicensingState getLicensingState(UpcastLicense l,
        ExecutionEnvironment env){
            return(UpcastLicense.LicensingState.FullyLicensed);
    }

    public void initializeConfiguration() {
        super.initializeConfiguration();
        setParameter("SourceFile","");
        // New configurations store false here; the true fallback in performAction applies only
        // when the parameter is absent.
        setParameter("AttachLocatorInfo",Boolean.FALSE);
    }

    private XMLImporterUI editorUISingleton = null;

    public JComponent getEditorUI(Frame parent) {
        // Created on first request and reused afterwards, so a later parent frame is ignored.
        if (editorUISingleton == null) {
            editorUISingleton = new XMLImporterUI(parent, this);
        }
        return (editorUISingleton);
    }

    public void readCurrentUIValues() {
        super.readCurrentUIValues();
        editorUISingleton.readCurrentUIValues();
    }

    public void storeCurrentUIValues(){
        super.storeCurrentUIValues();
        editorUISingleton.storeCurrentUIValues();
    }
}
