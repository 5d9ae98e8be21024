package de.lanrovia.upcast.modules.impl;

import de.lanrovia.license.UpcastLicense;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.ui.XsltEditorPanel;
import de.lanrovia.util.Pair;
import de.lanrovia.util.Utility;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.inout.OutputProxy;
import de.lanrovia.util.markup.MarkupErrorHandler;
import de.lanrovia.util.markup.MarkupMessageListener;
import de.lanrovia.util.markup.MarkupTransformer;
import de.lanrovia.util.markup.XMLProcessingConfiguration;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Stack;

import javax.swing.JComponent;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
 * The module is its own ErrorListener, registered in performAction(), so transformer errors are
 * reported as module messages.
 */
public class XsltModule extends Module implements MarkupMessageListener, ErrorListener
{

    /**
     * The Constructor for XsltModule.
     *
     * @param pipeline the pipeline to which we belong
     */
    public XsltModule(Pipeline pipeline)
    {
        super(pipeline);
    }

    public XsltModule()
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
        return "XSLT Processor";
    }

    /**
     * Returns a human readable class name for being presented to the user
     * interface
     *
     * @return an idiomatic name of the module for inclusion in JComboBoxes mainly
     */
    public String getModuleUIShorthand()
    {
        return "XSLT";
    }

    /**
     * Return the component class name suitable for internal use
     *
     * @return <B>xslt</B> as a class name suitable for identifying XSL Transformation processors in
     *         command line arguments or log messages
     */
    public String getInternalComponentClassName()
    {
        return "xslt";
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
        setParameter("Stylesheet", "");
        setParameter("StylesheetParameters", "");
        // The "xalan" fallback in performAction() applies only when this parameter is absent.
        setParameter("XSLTProcessor", "saxon");
    }

    /**
     * The method coordinating all the action related to the module upon the time of the
     * pipeline being executed and this module being part of it
     */
    protected AbstractComponent.ExecutionResult performAction()
    {
        AbstractComponent.ExecutionResult res = AbstractComponent.ExecutionResult.CONTINUE;

        // resolve the input Proxy for the document to be transformed:
        InputProxy in = toInputProxy(getParameterObjectResolve("SourceFile", null));
        // resolve the collection of Proxies to use for loading the stylesheet(s):
        ArrayList styleSheets = toInputProxies(getParameterObjectResolve("Stylesheet", null));

        OutputProxy out = toOutputProxy(getParameterObjectResolve("DestinationFile", null));

        Stack paramStack = new Stack();

        // A missing source or destination is reported as an error, but the pipeline still
        // continues.
        if (in == null)
        {
            issueError("cannot resolve the SourceFile expression >" + getParameterObject("SourceFile", "[not specified]") + "<.");
            return AbstractComponent.ExecutionResult.CONTINUE;
        }

        if (out == null)
        {
            issueError("cannot resolve the DestinationFile expression >" + getParameterObject("DestinationFile", "[not specified]") + "<.");
            return AbstractComponent.ExecutionResult.CONTINUE;
        }

        // With no stylesheet the file is copied, not transformed. A failed copy is reported as
        // message -151.
        if (styleSheets.size() == 0)
        {
            // without a stylesheet the source is copied to the destination unchanged
            issueWarning(
                    "cannot resolve the Stylesheet expression >" + getParameterObject("Stylesheet", "[not specified]").toString() + "< to (at least) one stylesheet - copying " + in.getSystemId() + " to " + out.getSystemId() + " destination unchanged");
            // copy the document
            if (!new DiskFile(in.getSystemId()).copy(new DiskFile(out.getSystemId())))
                this.issueMessage(-151, new Object[]{in.getSystemId(), out.getSystemId(), "(unknown error)"});

            return AbstractComponent.ExecutionResult.CONTINUE;
        }

        getProgressMeter().setMessage("applying XSLT");

        String localParameters = getParameterString("StylesheetParameters", "");

        // expand all the dynamic values...
        localParameters = expandVariables(createVariableResolutionContext(), localParameters);

        issueDebug(1, "final source of parameter before name/value parsing is " + localParameters);

        // The parsed result is a Stack of Pairs: first is the parameter name, second its value
        // expression.
        Stack parameters = (Stack) Utility.resolveParameters(localParameters);

        Pair k = null;
        // Values are expanded twice: once in the whole parameter string above, then again per
        // value here.
        for (int i = 0; i < parameters.size(); i++)
        {
            k = (Pair) parameters.elementAt(i);

            // First, expand variables in whatever the parameter identifier resolves to:
            String var = expandVariables(this.createVariableResolutionContext(), k.second().toString());
            // An unexpandable value is reported as -20 and dropped. The other parameters are still
            // passed.
            if (var == null)
            {
              this.getLogger().message(-20, new Object[]{k.first(), k.second().toString()});
            }
            else
            {
              // A value whose numerical entities fail to resolve is reported as -92 and skipped.
              try
              {
                // finally insert the parsed and expanded constant into the stack:
                paramStack.push(new Pair(((String) k.first()).toString(), Utility.resolveNumericalEntities(var)));
              }
              catch (Exception ex)
              {
                issueMessage(-92, new Object[]{k.first(), ex.getMessage()});
              }
            }
        }
        
        // finally prepare the XML call config by grabbing the error and URI handlers:
        XMLProcessingConfiguration cfg = new XMLProcessingConfiguration();
        cfg.setErrorListener(this);
        // Parse errors go to the MarkupErrorHandler, transform errors to this module. One resolver
        // serves both entities and URIs.
        cfg.setErrorHandler(new MarkupErrorHandler(this));
        cfg.setEntityResolver(getPipeline().getResolver());
        cfg.setUriResolver(getPipeline().getResolver());

        // eventually, do the transformation:
        new MarkupTransformer(
                    in,
                      styleSheets,
                      Utility.convertVectorToHashMap(paramStack),
                      out,
                      getParameterString("XSLTProcessor", "xalan"),
                      cfg,
                      getPipeline(),
                      getLogger()
                 ).transform();

        // Always CONTINUE. Transformation problems are reported through the listener methods
        // below.
        return res;
    }

    public void error(
            TransformerException mainException)
    {
        // None of the listener methods throws, so processing continues as far as the transformer
        // allows.
        this.issueMessage(-22, new Object[]{mainException.getMessageAndLocation()});
    }

    public void fatalError(
            TransformerException mainException)
    {
        // Only fatal errors also print a stack trace.
        mainException.printStackTrace();
        this.issueMessage(-185, new Object[]{mainException.getMessageAndLocation()});
    }

    public void warning(
            TransformerException mainException)
    {
        this.issueMessage(-80, new Object[]{mainException.getMessageAndLocation()});
    }

    public void info(
            TransformerException mainException)
    {
        this.issueMessage(-180, new Object[]{mainException.getMessageAndLocation()});
    }

    private XsltEditorPanel xsltEditorPanel = null;

    public JComponent getEditorUI(Frame masterFrame)
    {
        // The panel is created once. Later calls return the same instance and ignore their
        // masterFrame.
        if (xsltEditorPanel == null)
            xsltEditorPanel = new XsltEditorPanel(masterFrame, this);

        return xsltEditorPanel;
    }

    public void readCurrentUIValues()
    {
        super.readCurrentUIValues();
        // Until getEditorUI() has been called there is no panel, and only the base values are
        // read.
        if (xsltEditorPanel != null)
            xsltEditorPanel.loadSettings();
    }

    public void storeCurrentUIValues()
    {
        super.storeCurrentUIValues();
        if (xsltEditorPanel != null)
            xsltEditorPanel.saveSettings();
    }
}
