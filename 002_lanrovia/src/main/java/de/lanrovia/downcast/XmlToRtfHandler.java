package de.lanrovia.downcast;

import de.lanrovia.dialog.ProgressMonitor;
import de.lanrovia.downcast.rtflib.NoopWhiteSpaceHandler;
import de.lanrovia.downcast.rtflib.RTFLibSAX;
import de.lanrovia.downcast.rtflib.RTFODocument;
import de.lanrovia.downcast.rtflib.WhiteSpaceHandler;
import de.lanrovia.license.UpcastLicense;
import de.lanrovia.upcast.modules.context.RtfExporter;
import de.lanrovia.upcast.util.CharExchanger;
import de.lanrovia.util.Pair;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.markup.XMLProcessingConfiguration;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.style.CSS2Parser;
import de.lanrovia.util.style.CSSSelector;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.Random;
import java.util.Stack;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.CSSParseException;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class handling the work from an input XML document to an RTF output document
 */
public class XmlToRtfHandler extends DefaultHandler
{
    /**
     * keeps track on how nested we currently are into a style statement
     */
    int styleDepth = 0;
    /**
     * the SAX document locator, if we're currently parsing
     */
    private Locator locator = null;
    /**
     * the RTF producing handler
     */
    private RTFLibSAX rtfBuilder;
    /**
     * keeps a pointer to the module for all resolving information
     */
    private RtfExporter module = null;
    /**
     * keeps a pointer to the pipeline's progress monitor. needed to update progress.
     */
    private ProgressMonitor progress = null;
    /**
     * keeps the name of the document if available (file path, most probably).
     */
    private String documentName = "(n/a)";
    /**
     * for character mapping.
     */
    private CharExchanger ctm = new CharExchanger(-630998543L, 140.0);

    /**
     * Handling constructor. builds instance with module that controls all parameters.
     *
     * @param module the module to be used within the context
     */
    public XmlToRtfHandler(RtfExporter module) throws UpcastException
    {
        this.module = module;
        this.progress = module.getPipeline().getProgress();
        reset();
    }

    /**
     * Retrieves the logger from whom to grab logging messages if available.
     *
     * @return the logger to be used.
     */
    protected LogSource getLogger()
    {
        if (module != null)
            return module.getLogger();
        else
            throw new IllegalStateException("unconnected logger!!!");
    }

    /**
     * performs a total reset of all internal state values and other
     * data of this handler in order to be ready to parse a new document.
     */
    public void reset() throws UpcastException
    {
        try
        {
            locator = null;
            documentName = "(n/a)";
            timer = 0.0;
            random = new Random(seed);
            counter = 0;
            Utility.resetTimers();
        } catch (Exception ex)
        {
            ex.printStackTrace();
            throw new UpcastException(ex);
        }
        styleDepth = 0;
    }

    /**
     * performs the actual conversion of an XML document with neutral schema into a dummy document.
     * this is the sax conversion only, no image embedding or external file updating is performed here.
     *
     * @param in         an input steam supplying the instance document
     * @param inDocName  the document name of the instance document
     * @param out        an output stream to write data into, e.g. an RTF document
     * @param outDocName the name of the document to produce, such as a local file or a URL
     */
    public void convert(InputStream in, String inDocName, OutputStream out, String outDocName) throws UpcastException
    {
        this.documentName = inDocName;
        String wsChandlerClass = "???";

        // choose whitespace handler
        WhiteSpaceHandler wsChandler;
        try
        {
            wsChandlerClass = module.getParameterString("WhitespaceHandlerClass", "*").trim();
            if (wsChandlerClass.equals("*"))
                wsChandlerClass = "de.lanrovia.downcast.rtflib.NoopWhiteSpaceHandler";
            if (wsChandlerClass.equals(""))
                wsChandlerClass = "de.lanrovia.downcast.rtflib.NoopWhiteSpaceHandler";

            wsChandler = createWhiteSpaceHandler(wsChandlerClass);
        } catch (Exception ex)
        {
            wsChandler = new NoopWhiteSpaceHandler();
            getLogger().message(-128, new Object[]{wsChandlerClass, ex.getMessage()});
        }

        // create rtf builder
        rtfBuilder = new RTFLibSAX(inDocName, module, wsChandler);
        try
        {
            progress.setTitle("Importing XML document...");
            progress.setIndeterminate();

            long startTime;

            startTime = System.currentTimeMillis();

            XMLProcessingConfiguration xml_parser_config = new XMLProcessingConfiguration(this);

            xml_parser_config.setFeature("http://xml.org/sax/features/namespace-prefixes", Boolean.TRUE);
            xml_parser_config.setFeature("http://xml.org/sax/features/validation", Boolean.TRUE);
            xml_parser_config.setFeature("http://xml.org/sax/features/namespaces", Boolean.TRUE);
            xml_parser_config.setFeature("http://apache.org/xml/features/validation/dynamic", Boolean.TRUE);
            xml_parser_config.setEntityResolver(module.getPipeline().getResolver());
            xml_parser_config.setUriResolver(module.getPipeline().getResolver());
            XMLTools.parseSAX(xml_parser_config, new InputProxy(in, inDocName));

            module.issueInfo("document imported in "+(System.currentTimeMillis()-startTime)/1000.0+" seconds");

            progress.nextStep();

            if (module.getPipeline().isAborted()) throw new UpcastException(new LogEvent(-142, (Object[]) null));

            BufferedWriter dataWriter = new BufferedWriter(new OutputStreamWriter(out));
            progress.setTitle("writing RTF document...");
            startTime = System.currentTimeMillis();
            rtfBuilder.render(dataWriter);
            dataWriter.flush();
            getLogger().info("document written to RTF in " + (System.currentTimeMillis() - startTime)/1000.0+" seconds");
        } catch (UpcastException upex)
        {
            upex.printStackTrace();
            getLogger().error(upex.getMessage(), upex);
            throw upex;
        } catch (Exception ex)
        {
            ex.printStackTrace();
            getLogger().message(-68, new Object[]{describeLocation(), ex.toString()});
            throw new UpcastException(ex);
        }
    }

    /**
     * loads and instantiates a whitespace handler class; the class must implement WhiteSpaceHandler.
     *
     * @param className the fully qualified class name
     * @return the new whitespace handler
     */
    private static WhiteSpaceHandler createWhiteSpaceHandler(String className) throws Exception
    {
        Class<?> c = Class.forName(className, false, XmlToRtfHandler.class.getClassLoader());
        return c.asSubclass(WhiteSpaceHandler.class).newInstance();
    }

    /**
     * creates a short textual description for a document location, for diagnostics output.
     *
     * @return a textual description such as "file.xml#5:10" e.g.
     */
    public String describeLocation()
    {
        String sysID = (locator != null) ? locator.getSystemId() : "<n/a>";
        int line = (locator != null) ? locator.getLineNumber() : -1;
        int col = (locator != null) ? locator.getColumnNumber() : -1;
        return (sysID + "#" + line + ":" + col);
    }

    /**
     * helper method, parses a given style attribute into final table format.
     * this method performs all diagnostics output in case of problems!
     * in any case, a valid table (probably empty) is returned.
     *
     * @param attr the style attribute to be parsed.
     * @return the table with style properties inside
     */
    protected Stack parseStyleAttribute(String attr)
    {
        Stack props = new Stack();
        try
        {
            CSS2Parser cpr = new CSS2Parser();
            props = cpr.parsePropertyList(attr);
            reportCssErrors(cpr.getErrors());
        } catch (Exception ex)
        {
            String sysID = (locator != null) ? locator.getSystemId() : "<n/a>";
            int line = (locator != null) ? locator.getLineNumber() : 0;
            int col = (locator != null) ? locator.getColumnNumber() : 0;

            ex.printStackTrace();
            getLogger().message(-126,
                    new Object[]{attr.trim(), sysID, new Integer(line), new Integer(col), ex.getMessage()});
        }

        return props;
    }


    /**
     * private method handling the instructions of a "downcast" processing instruction, line by line.
     *
     * @param dataAfterTarget the PI's data portion, without PI target.
     */
    private void processDowncastInstruction(String dataAfterTarget)
    {
        dataAfterTarget = dataAfterTarget.trim();
        StringBuffer buf = new StringBuffer();

        try
        {
            LineNumberReader instructions;
            instructions = new LineNumberReader(new StringReader(dataAfterTarget));
            String _line = "";
            while (true)
            {
                _line = instructions.readLine().trim();
                getLogger().verbose("handling downcast PI: '" + dataAfterTarget + "'");
                if (_line.length() == 0)
                    continue;

                switch (_line.charAt(0))
                {
                    case '/':
                    case '#':
                    case '*':
                    case ';':
                    case ' ':
                        continue;
                    default:
                        break;
                }

                String[] verbAndArgs = Utility.resolveArgumentString(_line, null);
                try
                {
                    if (verbAndArgs.length >= 1)
                    {
                        if (verbAndArgs[0].equals("setglobalparameter"))
                        {
                            String argName = verbAndArgs[1];
                            String argValue = verbAndArgs[2];

                            getLogger().debug("setting global parameter '" + argName + "' to '" + argValue + "' via document instance PI");
                            module.setParameter(argName, argValue);

                            // a new whitespace handler also replaces the active one
                            if (argName.equals("WhitespaceHandlerClass"))
                            {
                                WhiteSpaceHandler wsChandler;
                                String wsChandlerClass;
                                wsChandlerClass = argValue;
                                try
                                {
                                    if (wsChandlerClass.equals("*"))
                                        wsChandlerClass = "de.lanrovia.downcast.rtflib.NoopWhiteSpaceHandler";
                                    if (wsChandlerClass.equals(""))
                                        wsChandlerClass = "de.lanrovia.downcast.rtflib.NoopWhiteSpaceHandler";

                                    wsChandler = createWhiteSpaceHandler(wsChandlerClass);
                                } catch (Exception ex)
                                {
                                    wsChandler = new NoopWhiteSpaceHandler();
                                    getLogger().message(-128,
                                            new Object[]{wsChandlerClass, ex.getMessage()});
                                }
                                rtfBuilder.setWhiteSpaceHandler(wsChandler);
                            }
                        } else if (verbAndArgs[0].equals("revision"))
                        {
                            rtfBuilder.processingInstruction(verbAndArgs);
                        }
                    }

                } catch (Exception ex)
                {
                    getLogger().error("while processing downcast PI '" + dataAfterTarget + "': " + ex.toString());
                }
            }
        } catch (Exception ex)
        {
        }

    }

    /**
     * handler method called when an element starts.
     */
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) throws SAXException
    {
        try
        {
            String styleProps = attrs.getValue("style");
            Stack props = new Stack();
            if (styleProps != null)
                props = parseStyleAttribute(styleProps);

            if (localName.equalsIgnoreCase("style") || localName.equalsIgnoreCase("ole"))
                styleDepth++;

            // MathML elements get the namespace URI prepended to their name
            if ((namespaceURI != null) && namespaceURI.equals("http://www.w3.org/1998/Math/MathML"))
                localName = "http://www.w3.org/1998/Math/MathML" + localName;

            // the builder reads attributes by their plain names; the upCast XML export writes them
            // in its internal namespace
            AttributesImpl plainAttrs = new AttributesImpl(attrs);
            for (int i = 0; i < attrs.getLength(); i++)
                if ("http://www.infinity-loop.de/namespace/2006/upcast-internal".equals(attrs.getURI(i)))
                    plainAttrs.addAttribute("", attrs.getLocalName(i), attrs.getLocalName(i), attrs.getType(i), attrs.getValue(i));

            rtfBuilder.open(localName, plainAttrs, props, locator);
        } catch (Exception ex)
        {
            ex.printStackTrace();
            throw new SAXException(ex);
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
        if (localName.equalsIgnoreCase("style") || localName.equalsIgnoreCase("ole"))
        {
            styleDepth--;
        }

        rtfBuilder.close(locator);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        module.getPipeline().getEffectiveLicense();

        try
        {
            StringBuffer buf = new StringBuffer(length);
            // without a full license, non-blank text outside style/ole elements goes through the character translator
            if ((module.getLicensingState(module.getPipeline().getEffectiveLicense(), module.getPipeline().getRunMode()) != UpcastLicense.LicenseStatus.FullyLicensed) &&
                    (styleDepth == 0) &&
                    (length > 0) &&
                    !Utility.collapseWhitespace(new String(ch, start, length)).equals(" ")
                    )
            {
                for (int i = start; i < (start + length); i++)
                    buf.append((char) ctm.scrambleCDATA(ch[i]));
            } else
                buf.append(ch, start, length);

            rtfBuilder.text(buf.toString());
        } catch (UpcastException upex)
        {
            throw new SAXException(upex);
        }
    }

    private static double fallbackRatio = 142.0;

    private static long seed = -630998543L;
    private double timer = 0.0;


    private Random random = null;
    private int counter = 0;
    private char[] charBuffer = new char[128];

    @Override
    public void processingInstruction(String target, String data) throws SAXException
    {
        String cssURL = "";

        if (target.toLowerCase().equals("xml-stylesheet") &&
                (data.toLowerCase().indexOf("text/css") >= 0))
        {
            // get href attribute
            int pos = data.indexOf("href=");
            if (pos >= 0)
            {
                pos += 5;
                for (; pos < data.length() && data.charAt(pos) != '\"' && data.charAt(pos) != '\''; pos++) ;
                if (pos < data.length())
                {
                    char quote = data.charAt(pos++);
                    for (; pos < data.length() && data.charAt(pos) != quote; pos++)
                        cssURL = cssURL + data.charAt(pos);
                }
            }

            try
            {
                applyStylesheet(cssURL, new InputProxy(rtfBuilder.makeAbsoluteURL(cssURL)), rtfBuilder.getDocumentRoot());
            } catch (Exception ex)
            {
                ex.printStackTrace();
                throw new SAXException(ex);
            }
        } else if (target.toLowerCase().equals("downcast"))
        {
            processDowncastInstruction(data);
        }
    }

    @Override
    public void setDocumentLocator(Locator locator)
    {
        this.locator = locator;
    }

    @Override
    public void error(SAXParseException exception) throws SAXException
    {
        throw exception;
    }

    @Override
    public void fatalError(SAXParseException exception) throws SAXException
    {
        throw exception;
    }

    @Override
    public void warning(SAXParseException exception)
    {
        getLogger().message(-68,
                new Object[]{"[" + exception.getLineNumber() +
                ":" + exception.getColumnNumber() + "]", exception.toString()});
    }

    /**
     * parses a CSS stylesheet and adds its rules to the given document.
     *
     * @param optionalFileName a file name for display in diagnostics
     * @param cssStyleStream   the stream supplying the css stylesheet
     * @param targetDocument   the document to work on
     */
    public void applyStylesheet(String optionalFileName, InputProxy cssStyleStream, RTFODocument targetDocument) throws UpcastException
    {
        try
        {
            CSS2Parser cp = new CSS2Parser();
            cp.addMediaFilter("print");
            Stack stylesheet = cp.parseStylesheet(cssStyleStream);
            reportCssErrors(cp.getErrors());
            for (int i = 0; i < stylesheet.size(); i++)
            {
                Pair rule = (Pair) stylesheet.elementAt(i);
                targetDocument.appendStyleDefinition((CSSSelector) rule.first(), (Stack) rule.second());
            }
        } catch (Exception ex)
        {
            getLogger().message(-127,
                    new Object[]{optionalFileName, ex.getMessage()});
        }
    }

    /**
     * logs the errors collected by a css parser
     */
    protected void reportCssErrors(Stack errors)
    {
        if (errors == null)
            return;

        for (int i = 0; i < errors.size(); i++)
        {
            CSSException ex = (CSSException) errors.elementAt(i);
            if (ex instanceof CSSParseException)
            {
                getLogger().message(-127,
                        new Object[]{((CSSParseException) ex).getURI(), ex.getMessage()});
            } else
            {
                getLogger().message(-127,
                        new Object[]{"[n/a]", ex.getMessage()});
            }
        }
    }

}
