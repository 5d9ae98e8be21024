/*
 * Runs an XSLT transformation of a source file with one or more stylesheets into a destination,
 * passing parameters taken from StylesheetParameters. performAction resolves the three locations,
 * falls back to a plain copy when no stylesheet resolves, builds the parameter map and hands
 * everything to XSLTTransformationUtil. The instance is itself the ErrorListener and InfoListener
 * for that run, so the transformation's errors, warnings and notes arrive at its callbacks and
 * become logged messages.
 */
package de.lanrovia.upcast.modules.impl;

import de.lanrovia.license.UpcastLicense;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.editor.XsltPanel;
import de.lanrovia.upcast.catalog.VariableResolver;
import de.lanrovia.upcast.c.c.resolve.IncludeResolver;
import de.lanrovia.util.Pair;
import de.lanrovia.util.Utility;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.inout.OutputProxy;
import de.lanrovia.util.markup.ErrorListener2ErrorHandler;
import de.lanrovia.util.markup.InfoListener;
import de.lanrovia.util.markup.XMLProcessingConfiguration;
import de.lanrovia.util.markup.XSLTTransformationUtil;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Map;
import java.util.Stack;

import javax.swing.JComponent;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

public class XSLTProcessor extends Module implements
    ErrorListener, InfoListener {

    private static final int kVersion = 256;

    public XSLTProcessor(Pipeline applicationPipeline) {
        super(applicationPipeline);
    }

    public XSLTProcessor() {
        super();
    }

    public int getVersion() {
        return (kVersion);
    }

    public String getDisplayedComponentClassName() {
        return ("XSLT Processor");
    }

    public  String getModuleUIShorthand(){
        return("XSLT");
    }

    public String getInternalComponentClassName() {
    	return("xslt");
    }
    
    public UpcastLicense.LicenseStatus getLicensingState(UpcastLicense l,
        ClientType env){
            return(UpcastLicense.LicenseStatus.FullyLicensed);
    }

    /**
     * Set initial values of generic parameters.
     * The method stores initial values of generic parameters in the module instance's parameter list.
     */
    public void initializeConfiguration() {
        super.initializeConfiguration();
        
        setParameter("SourceFile","");
    
        setParameter("Stylesheet","");
        setParameter("StylesheetParameters","");
        // This is only the configured default; performAction falls back to xalan when the
        // parameter is missing altogether.
        setParameter("XSLTProcessor","saxon");
    }

    protected AbstractComponent.ExecutionResult performAction() {

        // a) resolve SourceFile
        InputProxy source = toInputProxy(getParameterObjectResolve("SourceFile",null));
        ArrayList stylesheets = toInputProxies(getParameterObjectResolve("Stylesheet",null));
        OutputProxy dest = toOutputProxy(getParameterObjectResolve("DestinationFile",null));

        java.util.Stack parameters=new java.util.Stack();

        if (source == null){
            issueError("cannot resolve the SourceFile expression >"+getParameterObject("SourceFile","[not specified]")+"<.");
            return(AbstractComponent.ExecutionResult.CONTINUE);
        }

        if (dest == null){
            issueError("cannot resolve the DestinationFile expression >"+getParameterObject("DestinationFile","[not specified]")+"<.");
            return(AbstractComponent.ExecutionResult.CONTINUE);
        }

        // Without any stylesheet, the source is copied unchanged to the destination with a
        // warning. A failed copy is reported as message -151 with an unknown-error text, and the
        // module still returns CONTINUE.
        if(stylesheets.size()== 0){
            issueWarning("cannot resolve the Stylesheet expression >"+getParameterObject("Stylesheet","[not specified]").toString()+"< to (at least) one stylesheet - copying "+source.getSystemId()+" to "+dest.getSystemId()+" destination unchanged");
            if(!new DiskFile(source.getSystemId()).copy(new DiskFile(dest.getSystemId()))){
                    issueMessage(-151, new Object[] { source.getSystemId(),
                                                      dest.getSystemId(),
                                                      "(unknown error)"});
            }
            return(AbstractComponent.ExecutionResult.CONTINUE);
        }

        getProgressMeter().setStatusText("applying XSLT");

        // Parameters are expanded twice. The whole string is expanded first, includes included,
        // before it is split into name/value pairs, and then each value is expanded again on its
        // own.
        String parameter = getParameterString("StylesheetParameters","");
        String ttemp = VariableResolver.expandWith(createVariableResolutionContext(), new IncludeResolver(), parameter);
        issueDebug(1,"final source of parameter before name/value parsing is " + ttemp);

        Stack parsedParameters=Utility.resolveParameters(ttemp);
        for(int parameterIndex=0;parameterIndex<parsedParameters.size();parameterIndex++){
            Pair pv=(Pair)parsedParameters.elementAt(parameterIndex);
            String strVariable=XSLTProcessor.this.expandVariables(createVariableResolutionContext(), pv.second().toString());
            
            // A value whose expansion yields null is logged as message -20 and left out. A value
            // that fails numeric entity resolution is reported as message -92 and also left out,
            // so only fully resolved parameters reach the transformer.
            if (strVariable == null){
                getLogger().message(-20, new Object[] { pv.first(), pv.second().toString() });
            }else{
                try{
                    parameters.push(new Pair(((String)pv.first()).toString(),
                            Utility.resolveNumericalEntities(strVariable)));
                    
                }catch(Exception e){
                    issueMessage(-92, new Object[] { pv.first(), e.getMessage() });
                }                    
            }
        }

        // Transformer errors come back to this instance, and SAX parser errors reach it through
        // the ErrorListener2ErrorHandler adapter. The pipeline's resolver serves both entity and
        // URI lookups.
        XMLProcessingConfiguration config=new XMLProcessingConfiguration();
        config.setErrorListener(this);
        config.setErrorHandler(new ErrorListener2ErrorHandler(this));
        config.setEntityResolver(getPipeline().getResolver());
        config.setUriResolver(getPipeline().getResolver());

	// The pushed name/value pairs become the map of stylesheet parameters handed to the
	// transformer.
	Map params=Utility.convertVectorToHashMap(parameters);
	String implementation = getParameterString("XSLTProcessor", "xalan");
	new XSLTTransformationUtil(source, stylesheets, params, dest, implementation,
				   config, getPipeline(), getLogger()).runTransformation();

        // Every path ends in CONTINUE, including the failures above, so problems surface only as
        // messages.
        return(AbstractComponent.ExecutionResult.CONTINUE);
    }

    /**
     * Receive notification of a recoverable error.
     *
     * @param exception The error information encapsulated in a transformer exception.
     */
    public void error(TransformerException exception){
       issueMessage(-22, new Object[] { exception.getMessageAndLocation() });
    }

    /**
     * Receive notification of a non-recoverable error.
     *
     * @param exception The error information encapsulated in a transformer exception.
     */
    public void fatalError(TransformerException exception){
       // Of the four callbacks, only a fatal error also prints its stack trace. Each callback logs
       // getMessageAndLocation under its own message code and throws nothing.
       exception.printStackTrace();
       issueMessage(-185, new Object[] { exception.getMessageAndLocation() });
    }

    /**
     * Receive notification of a warning.
     *
     * @param exception The warning information encapsulated in a transformer exception.
     */
    public void warning(TransformerException exception){
       issueMessage(-80, new Object[] { exception.getMessageAndLocation() });
    }

    /**
     * Receive notification of some information
     *
     * @param exception The information
     */ 
    public void info(TransformerException exception){
        issueMessage(-180, new Object[] { exception.getMessageAndLocation() });
    }
    
     /**
      * Created lazily by getEditorUI. loadSettings and saveSettings run only once it exists.
      */
     private XsltPanel editorUISingleton = null;

    public JComponent getEditorUI (Frame parent) {
        if (editorUISingleton == null) {
            editorUISingleton = new XsltPanel(parent, this);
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
