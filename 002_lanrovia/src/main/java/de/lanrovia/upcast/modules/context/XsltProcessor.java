/*
 * Applies one or more XSLT stylesheets to a source document and writes the result to a
 * destination. performAction first resolves source, stylesheets and destination. A missing source
 * or destination is an error, and when no stylesheet resolves, the source is copied unchanged.
 * Next, the "StylesheetParameters" text is parsed into name/value pairs after variable expansion,
 * and one pair can switch on decryption of scrambled stylesheets. The stylesheets are then wrapped
 * as StylesheetSource objects sharing one configuration, and processing is dispatched on
 * "XSLTProcessor" to a Saxon 9, Saxon 6 or Xalan helper that reports failures and closes both
 * proxies. The class is also its own JAXP ErrorListener, turning transformer diagnostics into
 * module messages.
 */
package de.lanrovia.upcast.modules.context;

import de.lanrovia.license.UpcastLicense;
import de.lanrovia.license.UpcastLicense.LicenseStatus;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.catalog.VariableResolver;
import de.lanrovia.upcast.c.c.resolve.IncludeResolver;
import de.lanrovia.upcast.app.AbstractComponent.ExecutionResult;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.Module.ClientType;
import de.lanrovia.upcast.modules.editor.XsltPanel;
import de.lanrovia.util.Crypt;
import de.lanrovia.util.Pair;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.inout.OutputProxy;
import de.lanrovia.util.markup.ErrorListenerAdapter;
import de.lanrovia.util.markup.ErrorReporter;
import de.lanrovia.util.markup.StylesheetSource;
import de.lanrovia.util.markup.XMLProcessingConfiguration;
import de.lanrovia.util.markup.XMLTools;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Map;
import java.util.Stack;

import javax.swing.JComponent;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXParseException;

public class XsltProcessor extends Module implements ErrorReporter, ErrorListener
{
    public XsltProcessor(Pipeline pipe)
    {
        super(pipe);
    }

    public XsltProcessor()
    {
        super();
    }

    @Override
    public int getVersion()
    {
        return 256;
    }

    @Override
    public String getDisplayedComponentClassName()
    {
        return "XSLT Processor";
    }

    @Override
    public String getModuleUIShorthand()
    {
        return "XSLT";
    }

    @Override
    public String getInternalComponentClassName()
    {
        return "xslt";
    }

    @Override
    public LicenseStatus getLicensingState(UpcastLicense license, ClientType clientType)
    {
        return LicenseStatus.FullyLicensed;
    }

    @Override
    public void initializeConfiguration()
    {
        super.initializeConfiguration();
        this.setParameter("SourceFile", "");
        this.setParameter("Stylesheet", "");
        this.setParameter("StylesheetParameters", "");
        // Default engine for new configurations; performAction falls back to "xalan" only when the
        // parameter is absent.
        this.setParameter("XSLTProcessor", "saxon");
    }

    // method for running the module
    @Override
    protected ExecutionResult performAction()
    {
        // Each proxy is null, or for stylesheets an empty list, when its parameter expression
        // cannot be resolved.
        InputProxy proxySource = toInputProxy(getParameterObjectResolve("SourceFile", null)); // InputProxy
        ArrayList<InputProxy> proxyStylesheets = toInputProxies(getParameterObjectResolve("Stylesheet", null)); // ArrayList<InputProxy>
        OutputProxy proxyDestination = toOutputProxy(getParameterObjectResolve("DestinationFile", null)); // OutputProxy
        // Collects only the name/value pairs whose values expanded and converted without error;
        // these are handed to every stylesheet.
        Stack<Pair<Object, Object>> params = new Stack<Pair<Object, Object>>();
        // Stack of pair objects

        if (proxySource == null)
        {
            this.issueError("cannot resolve the SourceFile expression >" + this.getParameterObject("SourceFile", "[not specified]")
                            + "<.");
            // Both early returns happen before any proxy is used, so nothing needs closing.
            return ExecutionResult.CONTINUE;
        }

        if (proxyDestination == null)
        {
            this.issueError("cannot resolve the DestinationFile expression >"
                            + this.getParameterObject("DestinationFile", "[not specified]") + "<.");
            return ExecutionResult.CONTINUE;
        }

        // No resolvable stylesheet is a warning, not an error: the source file is copied byte for
        // byte to the destination instead.
        if (proxyStylesheets.size() == 0)
        {
            this.issueWarning("cannot resolve the Stylesheet expression >"
                              + this.getParameterObject("Stylesheet", "[not specified]").toString()
                              + "< to (at least) one stylesheet - copying " + proxySource.getSystemId() + " to " + proxyDestination.getSystemId()
                              + " destination unchanged");

            // The copy works on the system IDs as disk paths; a failed copy is reported with
            // "(unknown error)" as its reason.
            DiskFile outFile = new DiskFile(proxySource.getSystemId());
            if (!outFile.copy(new DiskFile(proxyDestination.getSystemId())))
            {
                this.issueMessage(- 151, new Object[] {proxySource.getSystemId(), proxyDestination.getSystemId(),
                                                       "(unknown error)"});
            }
            // The copy path ends the step without any transformation.
            return ExecutionResult.CONTINUE;
        }

        this.getProgressMeter().setStatus("applying XSLT");

        // Stays false unless the "il.stylesheet.is.scrambled" parameter resolves to "true".
        boolean scramblingOn = false;

        //
        // Get the ProcessParams elements
        //

        String nameValueContainer = this.getParameterString("StylesheetParameters", ""); // String with pairs of
        // entries
        // resolve variables
        nameValueContainer = VariableResolver.expandWith(this.createVariableResolutionContext(), new IncludeResolver(), nameValueContainer);
        // At debug level 1, the parameter string is logged after variable expansion, before it is
        // split into pairs.
        this.issueDebug(1, "final source of parameter before name/value parsing is " + nameValueContainer);
        // Splits the expanded text into Pair objects; first() is the parameter name and second()
        // the raw value.
        Stack valueSeq = Utility.resolveParameters(nameValueContainer); // contains Pair objects

        for (int i = 0; i < valueSeq.size(); i++)
        {
            de.lanrovia.util.Pair paramPair = (de.lanrovia.util.Pair) valueSeq.elementAt(i);

            // paramPair.first() contains param name, paramPair.second() contains param value.
            String resolvedValue = expandVariables(createVariableResolutionContext(), paramPair
                    .second().toString());

            // A null expansion means the value's variables could not be resolved; the pair is
            // reported and left out of params.
            if (resolvedValue == null)
            {
                this.getLogger().message(- 20, new Object[] {paramPair.first(), paramPair.second().toString()});
            }
            else
            {
                try
                {
                    // Numerical character entities in the value are resolved before it is stored;
                    // if that fails, the pair is reported and dropped.
                    params.push(new Pair(paramPair.first(), Utility.resolveNumericalEntities(resolvedValue)));
                }
                catch (Exception e)
                {
                    this.issueMessage(- 92, new Object[] {paramPair.first(), e.getMessage()});
                }
            }
            // scrambled stylesheets have to be decrypted before use
            if (paramPair.first().toString().equals("il.stylesheet.is.scrambled"))
            {
                // The name check runs even when the value failed to expand; Boolean of a null
                // value is false, so scrambling is then off. When the name occurs more than once,
                // the last one wins.
                scramblingOn = (new Boolean(resolvedValue)).booleanValue();
            }
        } // end for each param pair

        //
        // apply the stylesheet(s)
        //

        XMLProcessingConfiguration markupProcessingConfiguration = new XMLProcessingConfiguration();
        // This object handles transformer errors, and the adapter routes SAX parser errors to the
        // same listener methods.
        markupProcessingConfiguration.setErrorListener(this);
        markupProcessingConfiguration.setErrorHandler(new ErrorListenerAdapter(this));
        markupProcessingConfiguration.setEntityResolver(this.getPipeline().getResolver());
        markupProcessingConfiguration.setUriResolver(this.getPipeline().getResolver());
        // XInclude processing is switched on for documents parsed with this configuration.
        markupProcessingConfiguration.setFeature("http://apache.org/xml/features/xinclude", Boolean.TRUE);

        // The collected pairs become the parameter map shared by every StylesheetSource.
        Map paramVect = Utility.convertVectorToHashMap(params);

        try
        {
            ArrayList sources = new ArrayList(); // contains StylesheetSource

            for (int i = 0; i < proxyStylesheets.size(); i++)
            {
                InputProxy proxy = (InputProxy) proxyStylesheets.get(i);

                // With scrambling on, each stylesheet's byte stream is wrapped in a Crypt decoder,
                // while the original system ID is kept.
                if (scramblingOn)
                    proxy = new InputProxy(new Crypt(proxy.getByteStream(), "SCRAMBLE_KEY_PLACEHOLDER"), proxy.getSystemId());

                StylesheetSource sc = new StylesheetSource(proxy, paramVect, markupProcessingConfiguration);
                sources.add(sc);

            }
            // Matching below is case-insensitive; "saxon" and "saxon6" pick those engines, and any
            // other value uses Xalan.
            String xltProc = this.getParameterString("XSLTProcessor", "xalan");
            // The display name is built for the info message only; for example "saxon" gives
            // "[saxon] " followed by the pipeline property holding the Saxon version.
            String xltName = "[" + xltProc + "]";

            if (xltProc.equalsIgnoreCase("saxon"))
            {
                xltName = xltName + " " + this.getPipeline().getProperty("de.lanrovia.upcast.xslt.saxon.version");
            }
            else if (xltProc.equalsIgnoreCase("saxon6"))
            {
                xltName = xltName + " " + this.getPipeline().getProperty("de.lanrovia.upcast.xslt.saxon6.version");
            }
            else
            {
                xltName = xltName + " " + this.getPipeline().getProperty("de.lanrovia.upcast.xslt.xalan.version");
            }
            this.issueInfo("applying " + (scramblingOn ? "scrambled" : "") + " stylesheet(s): '" + proxySource + "' + '"
                           + proxyStylesheets.toString() + "'(params: " + params + ") = '" + proxyDestination
                           + "' using xslt-processor " + xltName);

            // Dispatch uses the same three-way choice as the display name, so the logged engine is
            // the one that runs.
            if (xltProc.equalsIgnoreCase("saxon"))
            {
                this.transformWithSaxon9B(markupProcessingConfiguration, proxySource, sources, proxyDestination);
            }
            else if (xltProc.equalsIgnoreCase("saxon6"))
            {
                this.transformWithSaxon6(markupProcessingConfiguration, proxySource, sources, proxyDestination);
            }
            else
            {
                this.transformWithXalan(markupProcessingConfiguration, proxySource, sources, proxyDestination);
            }
        }

        catch (UpcastException ue)
        {
            ue.flushToLogger(this.getLogger());
        }
        catch (Exception e)
        {
            this.issueMessage(- 1, new Object[] {e});
        }
        return ExecutionResult.CONTINUE;
    }

    /**
     * Each of the three helpers catches every Throwable, so a failed transformation never reaches
     * performAction. A SAXParseException is reported with its system ID, line and column, and
     * anything else only with its message. Both proxies are closed in finally, and the helper
     * returns 0 on every path, a value performAction ignores.
     */
    private int transformWithXalan(XMLProcessingConfiguration markupProcessingConfiguration, InputProxy proxySource, ArrayList sources,
                                   OutputProxy proxyDestination) throws Exception
    {
        try
        {
            XMLTools.chainXalan(markupProcessingConfiguration, proxySource, proxyDestination, sources);
        }
        catch (Throwable e)
        {
            if (e instanceof SAXParseException)
            {
                SAXParseException SAXe = (SAXParseException) e;
                // This Xalan variant reports parse errors through issueMessage, while the two
                // Saxon variants write them straight to the logger.
                this.issueMessage(- 23, new Object[] {SAXe.getSystemId(), new Integer(SAXe.getLineNumber()),
                                                      new Integer(SAXe.getColumnNumber()), SAXe.getMessage()});
            }
            else
            {
                this.issueMessage(- 179, new Object[] {e.getMessage()});
            }
            return 0;
        }
        finally
        {
            proxyDestination.close();
            proxySource.close();
        }
        return 0;
    }

    /**
     * Same pattern as transformWithXalan, but chained through XMLTools.chainSaxon9B; here the
     * source is closed before the destination.
     */
    private int transformWithSaxon9B(XMLProcessingConfiguration markupProcessingConfiguration, InputProxy proxySource, ArrayList sources,
                                     OutputProxy proxyDestination) throws Exception
    {
        try
        {
            XMLTools.chainSaxon9B(markupProcessingConfiguration, proxySource, proxyDestination, sources);
        }
        catch (Throwable e)
        {
            if (e instanceof SAXParseException)
            {
                SAXParseException SAXe = (SAXParseException) e;
                this.getLogger().message(- 23, new Object[] {SAXe.getSystemId(), new Integer(SAXe.getLineNumber()),
                                                             new Integer(SAXe.getColumnNumber()), SAXe.getMessage()});
            }
            else
            {
                this.issueMessage(- 179, new Object[] {e.getMessage()});
            }
            return 0;
        }
        finally
        {
            proxySource.close();
            proxyDestination.close();
        }
        return 0;
    }

    /**
     * Same pattern, chained through XMLTools.chainSaxon6.
     */
    private int transformWithSaxon6(XMLProcessingConfiguration markupProcessingConfiguration, InputProxy proxySource, ArrayList sources,
                                    OutputProxy proxyDestination) throws Exception
    {
        try
        {
            XMLTools.chainSaxon6(markupProcessingConfiguration, proxySource, proxyDestination, sources);
        }
        catch (Throwable e)
        {
            if (e instanceof SAXParseException)
            {
                SAXParseException SAXe = (SAXParseException) e;
                this.getLogger().message(- 23, new Object[] {SAXe.getSystemId(), new Integer(SAXe.getLineNumber()),
                                                             new Integer(SAXe.getColumnNumber()), SAXe.getMessage()});
            }
            else
            {
                this.issueMessage(- 179, new Object[] {e.getMessage()});
            }
            return 0;
        }
        finally
        {
            proxyDestination.close();
            proxySource.close();
        }
        return 0;
    }

    // Implementation of the ErrorListener - simply delegates the
    // message to the module's logging facilities.
    //--------------------------------------------------------------------------
    public void error(TransformerException e)
    {
        // Recoverable transformer errors are logged with their message and location; the
        // transformation itself decides whether to go on.
        this.issueMessage(- 22, new Object[] {e.getMessageAndLocation()});
    }

    public void fatalError(TransformerException e)
    {
        // Fatal errors also print a stack trace to standard error before being logged.
        e.printStackTrace();
        this.issueMessage(- 185, new Object[] {e.getMessageAndLocation()});
    }

    public void warning(TransformerException e)
    {
        // Warnings and info events each map to their own message number, with the message and
        // location as the only argument.
        this.issueMessage(- 80, new Object[] {e.getMessageAndLocation()});
    }

    public void info(TransformerException e)
    {
        this.issueMessage(- 180, new Object[] {e.getMessageAndLocation()});
    }

    //--- UI stuff -------------------------------------------------------------

    // BEGIN UI-Stuff

    // the component
    private XsltPanel editorUI = null;

    // method called to return the component's single configuration panel
    @Override
    public JComponent getEditorUI(Frame parent)
    {
        // Created lazily on first request and reused afterwards.
        if (this.editorUI == null)
        {
            this.editorUI = new XsltPanel(parent, this);
        }
        return this.editorUI;
    }

    // This method should make sure that the component's parameter settings
    // are consistent with the visible UI components
    @Override
    public void readCurrentUIValues()
    {
        super.readCurrentUIValues();

        // The null check makes both sync methods safe to call before the panel has been opened;
        // only the superclass part then runs.
        if (this.editorUI != null)
        {
            this.editorUI.loadSettings();
        }
    }

    // This method should make sure that the visible UI components take
    // over the values from the component parameter
    @Override
    public void storeCurrentUIValues()
    {
        super.storeCurrentUIValues();

        if (this.editorUI != null)
        {
            this.editorUI.saveSettings();
        }
    }

    // END UI-Stuff


}
