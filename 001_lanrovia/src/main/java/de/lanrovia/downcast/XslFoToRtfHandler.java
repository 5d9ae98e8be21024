package de.lanrovia.downcast;

import de.lanrovia.downcast.rtflib.RTFLibSAX;
import de.lanrovia.downcast.rtflib.RTFODocument;
import de.lanrovia.downcast.rtflib.WhiteSpaceHandler;
import de.lanrovia.downcast.rtflib.XSLFOWhiteSpaceHandler;
import de.lanrovia.license.UpcastLicense;
import de.lanrovia.upcast.modules.context.RtfExporter;
import de.lanrovia.upcast.util.CharExchanger;
import de.lanrovia.util.Pair;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.inout.OutputProxy;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.markup.ErrorHandlerAdapter;
import de.lanrovia.util.markup.XMLProcessingConfiguration;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.markup.XSLTStep;
import de.lanrovia.util.style.CSS2Parser;
import de.lanrovia.util.style.CSSSelector;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Random;
import java.util.Stack;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.CSSParseException;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;


/**
 * Converts an XSL-FO input stream into an RTF stream.
 *
 *
 * @see RtfExporter
 */
public class XslFoToRtfHandler
	extends DefaultHandler
	implements ErrorListener
	{
	/**
	 * characters() passes text through the filter only while this is zero. reset() sets it back to
	 * zero.
	 */
	int nestingDepth = 0;
	private Locator locator = null;
	private RTFLibSAX rtfWriter;
	private RtfExporter exporter = null;
	private String sourceName = "(n/a)";
	/**
	 * Applied per character to text that is not whitespace only, whenever the licensing state is
	 * not FullyLicensed. See characters().
	 */
	private CharExchanger charTranslator = new CharExchanger(-630998543L, 140.0);

/**
* Data flow model constructor.
*/
public XslFoToRtfHandler(RtfExporter export) throws UpcastException
	{
	exporter = export;
	// The new handler starts from the same state that reset() restores between runs.
	reset();
	}

/**
* Get logger.
*/
protected LogSource getLogger()
	{
	// Every error path below logs through this. A handler without an exporter therefore fails with
	// IllegalStateException on its first logged message.
	if (exporter!=null)
		return exporter.getLogger();
	else
		throw new IllegalStateException("unconnected logger!!!");
	}

/**
* Reset variables to default state.
*/
public void reset() throws UpcastException
	{
	try
		{
		locator = null;
		sourceName = "(n/a)";
		scratchValue = 0.0;
		// Reseeding with the fixed seed gives every run the same random sequence.
		random = new Random(randomSeed);
		counter = 0;
		nestingDepth = 0;
		}
	catch (Exception e)
		{
		e.printStackTrace();
		throw new UpcastException(e);
		}
	}



// //////////////////////////////////////////////////////////
private static double defaultScale = 142.0;
private static long randomSeed = -630998543L;
private double scratchValue = 0.0;
private Random random = null;
private int counter = 0;
private char[] buffer = new char[128];
// //////////////////////////////////////////////////////////




/**
* Get a string describing the current location in the input XSL-FO document stream.
*/
public String describeLocation()
	{
	// Without a locator, before parsing or after reset(), this yields "<n/a>#-1:-1".
	String systemId = (locator!=null)?(locator.getSystemId()):"<n/a>";
	int line = (locator!=null)?(locator.getLineNumber()):(-1);
	int column = (locator!=null)?(locator.getColumnNumber()):(-1);
	return systemId+"#"+line+":"+column;
	}

/**
* Top level conversion method.
*/
public void convertFoToRtf(InputStream ins, String xmlSourceName, OutputStream outs,
	String origDocumentName)
	throws UpcastException
	{

	sourceName = xmlSourceName;
	// These are the default locations of the two preprocessing stylesheets. The XSLFOProcSheet1
	// and XSLFOProcSheet2 parameters can override them.
	String step1SystemID = "jar:!"+exporter.getAppObject().getPath(21)+"xslt/fo2uc-step1.xsl";
	String step2SystemID = "jar:!"+exporter.getAppObject().getPath(21)+"xslt/fo2uc-step2.xsl";
	String step1 = exporter.getParameterStringResolve("XSLFOProcSheet1", step1SystemID);
	String step2 = exporter.getParameterStringResolve("XSLFOProcSheet2", step2SystemID);
	ArrayList processorList = new ArrayList();
	XMLProcessingConfiguration xpc = new XMLProcessingConfiguration();
	xpc.setErrorListener(this);
	xpc.setErrorHandler(new ErrorHandlerAdapter(this));
	xpc.setEntityResolver(exporter.getPipeline().getResolver());
	xpc.setUriResolver(exporter.getPipeline().getResolver());
	// If creating a step throws, the error is logged and the method returns without converting.
	try
		{
		processorList.add(new XSLTStep(new InputProxy(step1),null,xpc));
		processorList.add(new XSLTStep(new InputProxy(step2),null,xpc));
		}
	catch(Exception e)
		{
		getLogger().error(e.getMessage(),e);
		return;
		}

	InputProxy prx = new InputProxy(ins);
	prx.setSystemId(xmlSourceName);
	try
		{
		exporter.getPipeline().getProgress().setStatus("Preprocessing XSL-FO source\u2026");
		exporter.getPipeline().getProgress().setIndeterminate();
		exporter.issueInfo("Preprocessing XSL-FO source "+prx+" using "+processorList);
		// The preprocessed FO is held as a string because it is read twice: by the debug dump and
		// by the SAX parse.
		StringWriter foWriter = new StringWriter(256000);
		XMLTools.chainXalan(xpc,prx,new OutputProxy(foWriter),processorList);

		// Whitespace handler creation
		WhiteSpaceHandler wsHandler;
		String className = "???";
		try
			{
			className = exporter.getParameterString("WhitespaceHandlerClass","*").trim();
			// "*" selects the default XSL-FO handler. An empty value selects the no-op handler.
			if (className.equals("*")) className = "de.lanrovia.downcast.rtflib.XSLFOWhiteSpaceHandler";
			if (className.equals("")) className = "de.lanrovia.downcast.rtflib.NoopWhiteSpaceHandler";
			wsHandler = (WhiteSpaceHandler)Class.forName(className).newInstance();
			}
		catch (Exception e)
			{
			// Any failure to load or instantiate the configured class falls back to the XSL-FO
			// handler, after logging the class name and the cause.
			wsHandler = new XSLFOWhiteSpaceHandler();
			getLogger().message(-128,new Object[]{className,e.getMessage()});
			}

		// This must exist before the parse below, because the SAX callbacks feed rtfWriter.
		rtfWriter = new RTFLibSAX(xmlSourceName,exporter,wsHandler);
		exporter.getPipeline().getProgress().setStatus("Importing XML document\u2026");

		// If debug logging is enabled, the intermediate result of the
		// XSL-FO preprocessing is dumped to the following file.
		if (exporter.getLogger().isDebugEnabled())
			{
			try
				{
				// The dump is written to the original document's local path with ".dcin" appended.
				// A failed dump only prints a stack trace.
				String myFile = new DiskFile(origDocumentName).toLocalPathString();
				myFile += ".dcin";
				FileOutputStream fos = new FileOutputStream(myFile);fos.write(foWriter.toString().getBytes());fos.close();
				}
			catch (Exception e)
				{
				e.printStackTrace();
				}
			}

		try
			{
			InputProxy cssPrx = new InputProxy("jar:!"+exporter.getAppObject().getPath(21)+"config/xslfo.css");
			// The built-in rules are added before any rules from xml-stylesheet instructions met
			// during the parse. A failure here is only a warning.
			loadStylesheet(cssPrx.getSystemId(),cssPrx,rtfWriter.getDocumentRoot());
			}
		catch(Exception e)
			{
			e.printStackTrace();
			getLogger().warn("could not parse internal XSL-FO stylesheet: "+e.getMessage());
			}

		XMLProcessingConfiguration cfg = new XMLProcessingConfiguration(this);
		// Prefix reporting makes qNames and xmlns attributes reach startElement.
		cfg.setFeature("http://xml.org/sax/features/namespace-prefixes",Boolean.TRUE);
		cfg.setFeature("http://xml.org/sax/features/namespaces",Boolean.TRUE);
		cfg.setFeature("http://apache.org/xml/features/validation/dynamic",Boolean.TRUE);
		cfg.setEntityResolver(exporter.getPipeline().getResolver());
		cfg.setUriResolver(exporter.getPipeline().getResolver());
		// This handler receives the events. The original source name is kept as system id, so
		// locations refer to the input document.
		XMLTools.parseSAX(cfg,new InputProxy(new StringReader(foWriter.toString()),xmlSourceName));

		// An abort during parsing stops before any RTF is written.
		if (exporter.getPipeline().isAborted())
			throw new UpcastException(getLogger().message(-142,(Object[])null));

		// No charset is given, so the platform default encoding is used.
		OutputStreamWriter writer = new OutputStreamWriter(outs);

		exporter.getPipeline().getProgress().nextStep();
		exporter.getPipeline().getProgress().setStatus("Writing RTF document\u2026");
		rtfWriter.render(writer);

		// outs is flushed but not closed; the caller owns it. The stylesheet parameters are stored
		// only after a successful write.
		writer.flush();

		// Store the resolved stylesheet parameters.
		exporter.setParameter("XSLFOProcSheet1", step1);
		exporter.setParameter("XSLFOProcSheet2", step2);

		return;
		}
	catch (UpcastException e)
		{
		// Failures are logged and passed on to the caller.
		if (getLogger().isDebugEnabled()) e.printStackTrace();
		getLogger().error(e.getMessage(),e);
		throw e;
		}
	catch (Exception e)
		{
		if (getLogger().isDebugEnabled()) e.printStackTrace();
		getLogger().message(-68,new Object[]{describeLocation(),e.toString()},e);
		throw new UpcastException(e);
		}
	}



/**
* Parse the string into style attributes.
*/
protected Stack parseStyle(String styleValue)
	{
	// When parsing throws, the empty stack is returned, so a bad style attribute loses its
	// properties but not its element.
	Stack astack = new Stack();
	try
		{
		CSS2Parser csp = new CSS2Parser();
		astack = csp.parsePropertyList(styleValue);
		reportCssErrors(csp.getErrors());
		}
	catch (Exception e)
		{
		String systemID = locator!=null?locator.getSystemId():"<n/a>";
		int lineNo = locator!=null?locator.getLineNumber():0;
		int colNo = locator!=null?locator.getColumnNumber():0;
		getLogger().message(-126,new Object[]{styleValue.trim(),systemID,new Integer(lineNo),new Integer(colNo),e.getMessage()});
		}
	return astack;
	}


// ////////////////////////////////////////////////////////////////////
// ContentHandler methods
// ////////////////////////////////////////////////////////////////////


/**
* ContentHandler: Receive notification of start tag.
*/
public void startElement(String uri, String name, String qName, Attributes attrs) throws SAXException
	{
	try
		{
		// Only an attribute whose qName is "style" is parsed as CSS.
		String styleAttr = attrs.getValue("style");
		Stack styleList = new Stack();
		if (styleAttr!=null) styleList = parseStyle(styleAttr);
		rtfWriter.open(name,attrs,styleList,locator);
		}
	catch (Exception e)
		{
		e.printStackTrace();
		// Wrapping the exception aborts the parse. convertFoToRtf then logs it with
		// describeLocation().
		throw new SAXException(e);
		}
	}


/**
* ContentHandler: tag closure.
*/
public void endElement(String namespaceURI, String name, String qName)
	throws org.xml.sax.SAXException
	{
	rtfWriter.close(locator);
	}


/**
* ContentHandler: Receive notification of character data.
*/
public void characters(char[] ch, int start, int length)
	throws org.xml.sax.SAXException
	{
  exporter.getPipeline().getEffectiveLicense();
	try
		{
		StringBuffer buf = new StringBuffer(length);
		UpcastLicense.LicenseStatus trialMode = exporter.getLicensingState(exporter.getPipeline().getEffectiveLicense(),
			exporter.getPipeline().getRunMode());

		// Text passes unchanged when the product is fully licensed, when nestingDepth is above
		// zero, or when the chunk is empty.
		if (trialMode!=UpcastLicense.LicenseStatus.FullyLicensed && nestingDepth==0 && length>0)
			{
			// Strings exclusively made of whitespace do not get watermarked.
			String tmp = Utility.collapseWhitespace(new String(ch,start,length));
			if (! tmp.equals(" "))
				{
				// Each char maps to exactly one output char, so the chunk keeps its length.
				for (int i=start; i<start+length; i++)
					{
					int watermarked = charTranslator.scrambleCDATA(ch[i]);
					buf.append((char)watermarked);
					}
				}
			else
				{
				buf.append(ch,start,length);
				}
			}
		else
			{
			buf.append(ch,start,length);
			}
		rtfWriter.text(buf.toString());
		}
 	catch (UpcastException e)
		{
		throw new SAXException(e);
		}
	}

public void processingInstruction(String target, String data) throws SAXException
	{
  // The match on target and on "text/css" is case-insensitive. Other processing instructions are
  // ignored.
  if (target.toLowerCase().equals("xml-stylesheet") &&
  		data.toLowerCase().indexOf("text/css")>=0)
  	{
  	String systemID = "";
  	// The href value is read between the first pair of matching double or single quotes after
  	// "href=", e.g. href="a.css" gives a.css. Without "href=", systemID stays empty.
  	int index = data.indexOf("href=");
  	if (index>=0)
  		{
  		index+=5;
  		while (index<data.length() && data.charAt(index)!='\"' && data.charAt(index)!='\'') index++;
  		if (index<data.length())
  			{
  			char quote = data.charAt(index++);
  			while (index<data.length() && data.charAt(index)!=quote) systemID = systemID + data.charAt(index++);
  			}
  		}
  	try
  		{
  		// The id is resolved by rtfWriter before loading. Load failures abort the parse as a
  		// SAXException.
  		InputProxy prx = new InputProxy(rtfWriter.makeAbsoluteURL(systemID));
  		loadStylesheet(systemID,prx,rtfWriter.getDocumentRoot());
      }
    catch (Exception e)
    	{
  		e.printStackTrace();
  		throw new SAXException(e);
      }
    }
	}


/**
* ContentHandler: receive document locator.
*/
public void setDocumentLocator(org.xml.sax.Locator loc)
	{locator = loc;}


// ////////////////////////////////////////////////////////////////////
// ErrorHandler methods
// ////////////////////////////////////////////////////////////////////


public void error(org.xml.sax.SAXParseException arg0)
	throws org.xml.sax.SAXException
	{
	// Recoverable errors are rethrown too, so any validation error reported with dynamic
	// validation ends the conversion.
	throw arg0;
	}

public void fatalError(org.xml.sax.SAXParseException arg0)
	throws org.xml.sax.SAXException
	{
	throw arg0;
	}

public void warning (org.xml.sax.SAXParseException arg0)
	{
	// Warnings are only logged, with the position in brackets, e.g. "[12:5]".
	getLogger().message(-68,
		new Object[]{"["+arg0.getLineNumber()+":"+arg0.getColumnNumber()+"]",arg0.getMessage()});
	}



// ////////////////////////////////////////////////////////////////////
// CSS support


/**
* Top level CSS parser driver to produce a rendering suitable
* stack.
*/
public void loadStylesheet(String systemID,InputProxy source,RTFODocument rs)
	throws UpcastException
	{
	try
		{
		CSS2Parser csp = new CSS2Parser();
		// Only rules for print media are kept.
		csp.addMediaFilter("print");
		Stack astack = csp.parseStylesheet(source);
		reportCssErrors(csp.getErrors());
		// Rules are added to rs in stylesheet order.
		for (int i=0; i<astack.size(); i++)
			{
			Pair cp = (Pair)astack.elementAt(i);
			rs.appendStyleDefinition(((CSSSelector)cp.first()),((Stack)cp.second()));
			}
		}
	catch (Exception e)
		{
		// A stylesheet that cannot be read or parsed is reported rather than thrown, so conversion
		// continues without its rules.
		exporter.issueMessage(-127,new Object[]{systemID,e.getMessage()});
		}
	}

protected void reportCssErrors(Stack errors)
	{
	// A null list means there is nothing to report.
	if (errors!=null)
		for (int i=0; i<errors.size(); i++)
			{
			CSSException csse = (CSSException)errors.elementAt(i);
			if (csse instanceof CSSParseException)
	 				exporter.issueMessage(-127,new Object[]{((CSSParseException)csse).getURI(),csse.getMessage()});
			else
				exporter.issueMessage(-127,new Object[]{"[n/a]",csse.getMessage()});
			}
	}


// ////////////////////////////////////////////////////////////////////
// Transformer ErrorListener methods


public void error (TransformerException e)
	{
	// The transformer listeners only log and never throw.
	getLogger().message(-22,new Object[]{e.getMessageAndLocation()});
	}


public void fatalError (TransformerException e)
	{
	getLogger().message(-185,new Object[]{e.getMessageAndLocation()});
	}


public void warning (TransformerException e)
	{
	getLogger().message(-80,new Object[]{e.getMessageAndLocation()});
	}


}
