/*
 * Copies an XML document from SourceFile to DestinationFile and rewrites each Unicode code point
 * through the module's Unicode translator. performAction loads the translation map and wraps the
 * destination's character stream in an XmlWriterHandler. It then sets parser features and runs a
 * SAX parse. The handler writes each SAX event straight back out as XML text. Character data goes
 * through translateCDATA, and attribute values that are not ID or IDREF go through translateAttr.
 * CDATA sections are copied unchanged, and the DOCTYPE is either rebuilt from the input or
 * replaced by the DOCTYPEDeclaration parameter.
 */
package de.lanrovia.upcast.modules.context;

import de.lanrovia.license.UpcastLicense;
import de.lanrovia.license.UpcastLicense.LicenseStatus;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.AbstractComponent.ExecutionResult;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.editor.XmlOutputPanel;
import de.lanrovia.util.IntegerCache;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.inout.OutputProxy;
import de.lanrovia.util.markup.XMLProcessingConfiguration;
import de.lanrovia.util.markup.XMLTools;

import java.awt.Frame;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComponent;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

public class UnicodeTranslationModule extends Module {

	/**
	 * SAX content, error and lexical handler that writes the document to writer as it is parsed.
	 * Its constructor already writes the XML declaration, so it must be created before the parse
	 * starts.
	 */
	private class XmlWriterHandler
extends DefaultHandler
implements LexicalHandler {

  private OutputProxy outputProxy;
  private InputProxy inputProxy;
  private Locator locator;
  
	  /**
	   * Character stream of the destination, opened in the constructor with the chosen output
	   * encoding; every callback writes here.
	   */
	  Writer writer = null;
	  
	  UnicodeTranslationModule owner;
	  
	  /**
	   * Set between startCDATA and endCDATA so that characters copies the text raw instead of
	   * translating it.
	   */
	  boolean inCDATA = false; 
	  /**
	   * Set between startDTD and endDTD; comments reported inside the DTD are not written.
	   */
	  boolean inDTD = false;
	  
	  /**
	   * Becomes true on the first error or fatal error; reportParseProblem uses it to decide
	   * whether type 3 problems are logged.
	   */
	  private boolean hadError = false;
	  /**
	   * Makes sure a DOCTYPEDeclaration override is written only once, just before the first start
	   * tag.
	   */
	  private boolean doctypeWritten = false;

	  //--------- namespace tracing --------
	  private HashMap<String,String> prefixMappings = new HashMap<String,String>();

	  /**
	   * A blank OutputEncoding falls back to UTF-8. With XMLVersion "1.0" and encoding UTF-8, the
	   * first line written is <?xml version="1.0" encoding="UTF-8" ?> plus the host line
	   * separator. A blank XMLVersion writes no declaration at all.
	   */
	  public XmlWriterHandler(UnicodeTranslationModule owner, InputProxy inputProxy, OutputProxy outputProxy)
	  throws Exception {

	    this.outputProxy = outputProxy;
	    this.inputProxy = inputProxy;
	    this.owner = owner;
	    
	    prefixMappings.clear();
	    
	    String encoding = owner.getParameterString("OutputEncoding", "").trim().length()==0 ? "UTF-8" : owner.getParameterString("OutputEncoding", "").trim();
	    
	    writer = outputProxy.getCharacterStream(encoding);
	    if (owner.getParameterString("XMLVersion", "").trim().length()>0) writer.write("<?xml version=\"" + owner.getParameterString("XMLVersion", "").trim() + "\" encoding=\"" +encoding + "\" ?>"+ de.lanrovia.util.sys.HostProperties.getLineSep());
	  } // constructor

	  public void setDocumentLocator (Locator locator) {
	    this.locator = locator;
	  }

	  public void endPrefixMapping (String prefix) throws SAXException {
	    // nothing to do here
	    super.endPrefixMapping(prefix);
	  }

	  public void startPrefixMapping (String prefix, String uri) throws SAXException {
	    prefixMappings.put(prefix, uri);
	    super.startPrefixMapping(prefix, uri);
	  }

	  public void startElement (String namespaceURI, String localName, String qName, Attributes attributes)
	  throws SAXException {
	    // An empty qName (namespace-aware parsing without qualified names) falls back to
	    // localName.
	    String qn = qName.length() == 0 ? localName : qName;
	    if (qn == null || qn.length()==0) {
	      // With no usable name at all, message -26 is logged and the thrown SAXException ends the
	      // parse.
	      owner.issueMessage(-26, new Object[]{locator.toString()});
	      throw new SAXException(owner.getModuleInstanceNameUser() + ": missing element name at " + locator.toString());
	    }
	    
	    try {
	      
	      // startDTD has already run by now if the input has a DOCTYPE. When the parameter is "*",
	      // that input DOCTYPE was written there; any other value is written here verbatim, with
	      // no line separator added.
	      if (!doctypeWritten) {
	        if (!getParameterStringResolve("DOCTYPEDeclaration", "*").trim().equals("*")) {
	          writer.write(getParameterStringResolve("DOCTYPEDeclaration", ""));
	        }
	        doctypeWritten = true;
	      }
	      
	      writer.write("<" + qn);
	      //---- write the namespace declarations
	      for (String prefix : prefixMappings.keySet()) {
	        writer.write(" xmlns" + (prefix.length() == 0 ? "" : ":" + prefix) + "=\"" + prefixMappings.get(prefix) + "\"");
	      }
	      prefixMappings.clear();
	      //---- write the attributes
	      for (int i=0; i<attributes.getLength(); i++) {
	        String attrQName = attributes.getQName(i);
	        if (attrQName.length()==0) attrQName = attributes.getLocalName(i);
	        String attrValue = attributes.getValue(i);
	        // Attribute types come from the DTD. Without one, every attribute reports CDATA, so
	        // every value goes through translateAttr.
	        if (attributes.getType(i).equals("ID") || attributes.getType(i).equals("IDREF")) {
	          //---- IDs and IDREFs are written untranslated
	          writer.write(" " + attrQName + "=\"" + attrValue + "\"");
	        }
	        else {
	          writer.write(" " + attrQName + "=\"" + owner.translateAttr(attrValue) + "\"");
	        }
	      } // for all attributes
	      
	      writer.write(">");
	    }
	    catch (java.io.IOException ioex) {
	      throw new SAXException(ioex);
	    }
	    
	  }

	  /**
	   * Every element is closed with an explicit end tag, so an empty element like <a/> comes out
	   * as <a></a>.
	   */
	  public void endElement (String namespaceURI, String localName, String qName)
	  throws SAXException {
	    String qn = qName.length() == 0 ? localName : qName;
	    if (qn == null || qn.length() == 0) {
	      owner.getLogger().message(-26, new Object[]{locator.toString()});
	      throw new SAXException(owner.getModuleInstanceNameUser() + ": missing element name at " + locator.toString());
	    }
	    
	    try {
	      writer.write("</" + qn + ">");
	    }
	    catch (java.io.IOException ioex) {
	      throw new SAXException(ioex);
	    }
	    
	  }

	  public void ignorableWhitespace (char[] ch, int start, int length)
	  throws SAXException {
	    try {
	      writer.write(owner.translateCDATA(ch, start, length));
	    }
	    catch (java.io.IOException ioex) {
	      throw new SAXException(ioex);
	    }
	  }

	  public void processingInstruction (String target, String data)
	  throws SAXException {
	    try {
	      // A space is always put between target and data, so an empty data string gives <?t ?>.
	      writer.write("<?" + target + " " + data + "?>");
	    }
	    catch (java.io.IOException ioex) {
	      throw new SAXException(ioex);
	    }
	  }

	  public void characters (char[] ch, int start, int length)
	  throws SAXException {
	    try {
	      if (!inCDATA) {
	        writer.write(owner.translateCDATA(ch, start, length));
	      } else {
	        // CDATA content is written as is
	        writer.write(ch, start, length);
	      }
	    }
	    catch (java.io.IOException ioex) {
	      throw new SAXException(ioex);
	    }
	  }

	  /**
	   * The text is padded with one space on each side, so a comment "x" becomes <!-- x -->.
	   */
	  public void comment(char[] ch, int start, int length)
	  throws SAXException {
	    if (!inDTD) {
	      try {
	        writer.write("<!-- " + new String(ch, start, length).toString() + " -->");
	      }
	      catch (java.io.IOException ioex) {
	        throw new SAXException(ioex);
	      }
	    }
	  }

	  public void startCDATA() throws SAXException {
	    inCDATA = true;
	    try {
	      writer.write("<![CDATA[");
	    }
	    catch (java.io.IOException ioex) {
	      throw new SAXException(ioex);
	    }
	  }

	  public void endCDATA() throws SAXException {
	    inCDATA = false;
	    try {
	      writer.write("]]>");
	    }
	    catch (java.io.IOException ioex) {
	      throw new SAXException(ioex);
	    }
	  }

	  /**
	   * Type 0 is a warning, logged as message -27. Types 1, 2 and any unknown value set hadError
	   * and log -182. Type 3 logs -182 with "?" for line and column, but only if an error was
	   * already recorded.
	   */
	  private void reportParseProblem(SAXParseException sex, int type) {
	    switch (type) {
	    case 0: // warning
	      owner.getLogger().message(-27, new Object[]{inputProxy.getSystemId(), IntegerCache.valueOf(sex.getLineNumber()), IntegerCache.valueOf(sex.getColumnNumber()), sex.getMessage()});
	      break;
	    case 1: // error
	    case 2: // fatal
	    default: // error
	      hadError = true;
	      owner.getLogger().message(-182, new Object[]{inputProxy.getSystemId(), IntegerCache.valueOf(sex.getLineNumber()), IntegerCache.valueOf(sex.getColumnNumber()), sex.getMessage()});
	      break;
	    case 3: // reported only after an error occurred
	      if (hadError) owner.getLogger().message(-182, new Object[]{inputProxy.getSystemId(), "?", "?", sex.getMessage()});
	      break;
	    } // switch
	  }
	  
	  /**
	   * The problem is only logged and not rethrown, so the parser decides whether it goes on
	   * after an error.
	   */
	  public void error(SAXParseException sex) {
	    reportParseProblem(sex, 1);
	  }

	  public void fatalError(SAXParseException sex) {
	    reportParseProblem(sex, 2);
	  }

	  public void warning(SAXParseException sex) {
	    reportParseProblem(sex, 0);
	  }

	  /**
	   * Entity boundaries are ignored; the text they expand to arrives through characters and is
	   * written in its place.
	   */
	  public void startEntity (String name) throws SAXException { }

	  public void endEntity (String name) throws SAXException { }

	  /**
	   * Rebuilds the DOCTYPE only when DOCTYPEDeclaration is "*". For root doc, with systemId
	   * "a.dtd" and no publicId, the result is <!DOCTYPE doc SYSTEM "a.dtd">. With publicId "P"
	   * and systemId "s" it is <!DOCTYPE doc PUBLIC "P" "s">. With neither it is <!DOCTYPE doc >.
	   * The internal subset is not written out.
	   */
	  public void startDTD(String name, String publicId, String systemId) throws SAXException {
	    inDTD = true;
	    
	    try {
	      if (owner.getParameterStringResolve("DOCTYPEDeclaration", "*").trim().equals("*")) {
	        writer.write("<!DOCTYPE " + name + " " +
	                     (publicId != null ? "PUBLIC \"" + publicId + "\" " : (systemId != null ? "SYSTEM " : "")) +
	                     (systemId != null ? "\"" + systemId + "\"" : "") +
	                     ">" + de.lanrovia.util.sys.HostProperties.getLineSep());
	      }
	    }
	    catch (java.io.IOException ioex) {
	      throw new SAXException(ioex);
	    }
	  }

	  public void endDTD() throws SAXException { 
	    inDTD = false;
	  }

	} // class XmlWriterHandler

	
	/**
	 * Walks the string one code point at a time and advances by one or two chars, so a surrogate
	 * pair is read as a single code. Each code is passed to translate with true, which is the
	 * attribute case. If the result begins with the original code point, the check treats it as
	 * untranslated and passes it through makePCDATAAttr_XML. Any other result is appended exactly
	 * as returned, and an empty result drops the character.
	 */
	public java.lang.String translateAttr(java.lang.String in) {
		java.lang.StringBuffer sb = new java.lang.StringBuffer();
		int p = 0;
		while (p<in.length()) {
			//---- parse Unicode
			int code = in.codePointAt(p);
			p = p + java.lang.Character.toChars(code).length;
			//---- check whether translation is there
			java.lang.String replacement = getUnicodeTranslator().translate(code, true);
			if (replacement.length()!=0 && replacement.codePointAt(0) == code) {
				//---- still the same?
				replacement = de.lanrovia.util.markup.XMLTools.makePCDATAAttr_XML(replacement);
			}
			sb.append(replacement);
		}
		return sb.toString();
	}

	/**
	 * Same code-point walk as translateAttr over ch[start, start+length), but calls translate with
	 * false and escapes untranslated results through makePCDATA_XML.
	 */
	public java.lang.String translateCDATA(char[] ch, int start, int length) {
		java.lang.StringBuffer sb = new java.lang.StringBuffer();
		java.lang.String in = new java.lang.String(ch, start, length);
		int p = 0;
		while (p<in.length()) {
			//---- parse Unicode
			int code = in.codePointAt(p);
			p = p + java.lang.Character.toChars(code).length;
			//---- check whether translation is there
			java.lang.String replacement = getUnicodeTranslator().translate(code, false);
			if (replacement.length()!=0 && replacement.codePointAt(0) == code) {
				//---- still the same?
				replacement = de.lanrovia.util.markup.XMLTools.makePCDATA_XML(replacement);
			}
			sb.append(replacement);
		}
		return sb.toString();
	}

	public UnicodeTranslationModule(Pipeline pipeline) {
    super(pipeline);
  }

  public UnicodeTranslationModule() {
  }

  public int getVersion() {
    // Version 0x0100, which is 256 in decimal.
    return 0x0100;
  }

  public java.lang.String getDisplayedComponentClassName() {
    return "Unicode Translation Processor";
  }

  public java.lang.String getModuleUIShorthand() {
    return "UTP";
  }

  public java.lang.String getInternalComponentClassName() {
    return "unicodetranslator";
  }

/**
 * Missing source or destination is reported and the method returns CONTINUE without parsing. Every
 * path, including a failed parse, returns CONTINUE, so the pipeline goes on.
 */
protected ExecutionResult performAction() {

		InputProxy src = toInputProxy(getParameterObjectResolve("SourceFile", null));
		OutputProxy dst = toOutputProxy(getParameterObjectResolve("DestinationFile", null));
		String unicodeTranslationMap = getParameterStringResolve("UnicodeTranslationMap", "");

		if (src == null) {
			issueError("cannot resolve the SourceFile expression >" + getParameterObject("SourceFile", "[not specified]") + "<.");
			return ExecutionResult.CONTINUE;
		}
		if (dst == null) {
			issueError("cannot resolve the DestinationFile expression >" + getParameterObject("DestinationFile", "[not specified]") + "<.");
			return ExecutionResult.CONTINUE;
		}
		
		getProgressMeter().setStatusText("applying Unicode Translation Map");

		// parse and write XML with translated symbols 
		try {
			// The map must be loaded before the parse starts, since every translate call during
			// parsing depends on it.
			getUnicodeTranslator(1252).loadMap(unicodeTranslationMap);
			XMLProcessingConfiguration xmlconfig = new XMLProcessingConfiguration(new XmlWriterHandler(this, src, dst));
			xmlconfig.setEntityResolver(getPipeline().getResolver());
			xmlconfig.setUriResolver(getPipeline().getResolver());
			List suppPFeats = getPreferences().findPreferences("http://");
			for (int i=0; i<suppPFeats.size(); i++) {
				String entireParsingFeatureName = suppPFeats.get(i).toString();
				// the feature name follows the last section sign (167)
				String parsingFeatureName = entireParsingFeatureName.substring(entireParsingFeatureName.lastIndexOf(167)+1);
				// The parameter text is turned into a Boolean, so any value other than "true"
				// (case ignored) switches the feature off.
				xmlconfig.setFeature(parsingFeatureName, new Boolean(getParameterString(entireParsingFeatureName, "true")));
			}
			// Set after the preference loop, so validation stays off even if a preference enables
			// it.
			xmlconfig.setFeature("http://xml.org/sax/features/validation", Boolean.FALSE);
			XMLTools.parseSAX(xmlconfig, new InputProxy(src.getByteStream(), src.getSystemId()));
			dst.close();
		}
		catch (UpcastException uex) {
			// Problems reported as UpcastException are passed to the logger; any other exception
			// is logged as message -181 with the destination's system id.
			uex.flushToLogger(getLogger());
		}
		catch (Exception ex) {
			issueMessage(-181, new Object[]{dst.getSystemId(), ex});
		}
		finally {
			dst.close();
			src.close();
		}
	  
	  return ExecutionResult.CONTINUE;
	}

	/**
	 * Always reports the module as fully licensed, whatever the license or client type.
	 */
	public LicenseStatus getLicensingState(UpcastLicense license,
			ClientType currentClientType) {
		return LicenseStatus.FullyLicensed;
	}

	/**
	 * DOCTYPEDeclaration "*" keeps the input's DOCTYPE. The destination name is the source base
	 * name with the suffix -utmapped.xml.
	 */
	public void initializeConfiguration() {
		super.initializeConfiguration();
		setParameter("OutputEncoding", "UTF-8");
		setParameter("UnicodeTranslationMap", "");
		setParameter("XMLVersion", "1.0");
		setParameter("SourceFile", "${pipeline:SourceFile#localbasename}");
		setParameter("DestinationFile", "${pipeline:SourceFile#localbasename}-utmapped.xml");
		setParameter("DOCTYPEDeclaration", "*");
	}

	/**
	 * Created lazily by getEditorUI. readCurrentUIValues and storeCurrentUIValues use it without a
	 * null check, so getEditorUI must be called before either of them.
	 */
	private XmlOutputPanel editorPanel = null;
  public JComponent getEditorUI(Frame owningFrame) {
    if (editorPanel == null) {
      editorPanel = new XmlOutputPanel(owningFrame, this);
    }
    return editorPanel;
  }
  
  public void readCurrentUIValues() {
    super.readCurrentUIValues();
    editorPanel.loadParameters();
  }
  
  public void storeCurrentUIValues() {
    super.storeCurrentUIValues();
    editorPanel.saveParameters();
  }

} // UnicodeTranslationModule
