/*
 * Writes an UpcastDocument's content as XML text to a Writer through a PreservingXmlSerializer,
 * passing every code point of ordinary text through a CharExchanger together with the license
 * status on top of a stack. serializeDocument or serializeNode stores the writer first, and
 * startDocument later builds the serializer from that stored writer. The write callbacks then feed
 * elements, text, CDATA, comments, DOCTYPE and processing instructions to it. The status given to
 * the constructor sits at the bottom of the stack, and each internal-namespace "style" element
 * pushes FullyLicensed at its start tag and pops it at its end tag. The TransformerException
 * callbacks only forward messages to the logger.
 */
package de.lanrovia.upcast.util;

import de.lanrovia.license.UpcastLicense;
import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.enc.UnicodeEncodingConverter;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.markup.PreservingXmlSerializer;
import de.lanrovia.util.sys.HostProperties;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.Stack;

import javax.xml.transform.TransformerException;

import org.apache.xml.serialize.OutputFormat;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LicensedXmlSerializer extends UpcastXMLSerializer {

	/**
	 * writeText applies this filter to each code point, passing the status currently on top of
	 * licensingStates.
	 */
	private CharExchanger charFilter = new CharExchanger(1056598161L, 135.0);
	/**
	 * writeText reads the top entry with peek, so the stack must never become empty; that holds
	 * only while every "style" end tag matches an earlier "style" start tag.
	 */
	private Stack<UpcastLicense.LicenseStatus> licensingStates = new Stack<UpcastLicense.LicenseStatus>();
	protected Writer writer = null;
	/**
	 * Stays null until startDocument runs, and every write method dereferences it, so none of them
	 * may be called before startDocument.
	 */
	protected PreservingXmlSerializer xmlSerializer = null;
	
	public LicensedXmlSerializer(
			UpcastLicense.LicenseStatus licensingState,
			UpcastDocument uPDocument,
			UnicodeEncodingConverter unicodeTranslator,
			Map<String, Object> serializationProperties) {
		super(uPDocument, unicodeTranslator, serializationProperties);
		licensingStates.push(licensingState);
	}
	
	/**
	 * The writer must be set before serialization starts, because startDocument builds the serializer
	 * from this field.
	 */
	public void serializeDocument(Writer writer) {
		this.writer = writer;
		super.serializeDocument();
	}

	
	/**
	 * Stores the writer before handing the node to the inherited serialize method.
	 */
	public void serializeNode(Writer writer, Node node) {
		this.writer = writer;
		super.serialize(node);
	}

	
	protected PreservingXmlSerializer createSerializer(Writer localWriter) {
		
		
    // The indent, line separator and line width set just below are set again in both branches of
    // the isPrettyPrint check, so the branch values are the ones that take effect.
    OutputFormat xmlFormat = new OutputFormat("xml", getOutputEncoding(), true);
		
    xmlFormat.setIndent(2);
    	
    xmlFormat.setLineSeparator(HostProperties.getLineSep());
    xmlFormat.setLineWidth(0);
    xmlFormat.setOmitComments(false);
    xmlFormat.setOmitXMLDeclaration(true);
    xmlFormat.setVersion("1.0");
    
    // Pretty printing indents by two spaces and plain output uses no indenting. Both use a line
    // width of 0, which turns line wrapping off.
    if (isPrettyPrint()) {
			  // only for pretty printing!!!
				xmlFormat.setIndenting(true);
				xmlFormat.setIndent(2);
				xmlFormat.setLineSeparator(HostProperties.getLineSep());
				xmlFormat.setLineWidth(0);
    } else {
      		xmlFormat.setIndent(0);
      		xmlFormat.setLineSeparator(HostProperties.getLineSep());
      		xmlFormat.setLineWidth(0);
      		xmlFormat.setIndenting(false);
    }

    PreservingXmlSerializer localSerializer = new PreservingXmlSerializer(localWriter, xmlFormat);
		
		return localSerializer;
	}
	
	@Override
	protected void startDocument() throws UpcastException {
		
		try {
			// The serializer is built here and not in the constructor because the writer is known
			// only after serializeDocument or serializeNode has stored it.
			xmlSerializer = createSerializer(writer);
			
			xmlSerializer.startDocument();
		} catch (SAXException ex) {
			throw new UpcastException(ex);
		}
		
	}
	
	@Override
	protected void endDocument() throws UpcastException {
		try {
			xmlSerializer.endDocument();
		} catch (SAXException ex) {
			throw new UpcastException(ex);
		}
	}

	@Override
	protected void writeStartElement(String namespaceURI, String localName, String qName,
			Attributes atts, Node nodeReference) throws UpcastException {
		
		try {
			xmlSerializer.startElement(namespaceURI, localName, qName, atts);
			
			// The push happens after the start tag is written, so the full-license status covers
			// only the element's content.
			if ((namespaceURI != null) && namespaceURI.equals("http://www.infinity-loop.de/namespace/2006/upcast-internal") && localName.equals("style")) {
			   // push new state (full license) 
			   licensingStates.push(UpcastLicense.LicenseStatus.FullyLicensed);
			}
		} catch (SAXException ex) {
			throw new UpcastException(ex);
		}
	}
	
	@Override
	protected void writeEndElement(String namespaceURI,
			String localName,
			String qName,
			Attributes atts) throws UpcastException {
		
		try {
			
			// The pop happens before the end tag is written and balances the push that
			// writeStartElement made for the same internal "style" element.
			if ((namespaceURI != null) && namespaceURI.equals("http://www.infinity-loop.de/namespace/2006/upcast-internal") && localName.equals("style")) {
				// pop current state (full license) 
				licensingStates.pop();
			}
			
			xmlSerializer.endElement(namespaceURI, localName, qName);
		} catch (SAXException ex) {
			throw new UpcastException(ex);
		}
	}

	@Override
	protected void writeText(String resultingString, Node jdomReference) throws UpcastException {
		
		StringBuffer result = new StringBuffer(resultingString.length());
		
			// Non-escaping mode covers the whole loop because every piece handed to characters is
			// already final: either escaped here with makePCDATA_XML or passed on as the
			// translator returned it.
			xmlSerializer.startNonEscaping();
			
			try {
	    		// split data into unicode code points, for non-chars - remove ...
	    		// and perform filtering and subsequent translation steps...
				
				int xc = 0; // xc - code point of the current character
				int currIndex = 0;
				
				while (currIndex < resultingString.length()) {
					xc = resultingString.codePointAt(currIndex);
					// Advances by one or two chars, depending on whether the code point needs a
					// surrogate pair. For example, U+1F600 is two chars and moves currIndex by 2,
					// while "A" moves it by 1.
					currIndex = currIndex + Character.toChars(xc).length;
					
					int resultCode = charFilter.scrambleCDATA(xc, licensingStates.peek());
					
					String translatedCode = this.getUnicodeTranslator().translate(resultCode, false);
					
					// An empty translation drops the character from the output entirely.
					if (translatedCode.length() == 0) {
						// ignore this code, it couldn't be translated ...
						continue;
					}

					// Only the first code point of the translation is compared. When it equals the
					// filtered code point, the text is PCDATA-escaped; otherwise the translation
					// is written without escaping.
					if (translatedCode.codePointAt(0) == resultCode)
					{ 
						// use resulting character as it is, escaped for PCDATA
						String entry = XMLTools.makePCDATA_XML(translatedCode);
						
						xmlSerializer.characters(entry.toCharArray(), 0, entry.length() );
						continue;
					}
					
				xmlSerializer.characters(translatedCode.toCharArray(), 0, translatedCode.length() );
				}
				
			} catch (SAXException ex) {
				throw new UpcastException(ex);
			}
			xmlSerializer.endNonEscaping();
	}

	@Override
	protected void writeCDATA(String resultingString) throws UpcastException {
		
		// CDATA text skips both the character filter and the translator and is written as given.
		xmlSerializer.startNonEscaping();
		
		try {
			xmlSerializer.characters(resultingString.toCharArray(), 0, resultingString.length());
		} catch (SAXException ex) {
			throw new UpcastException(ex);
		}
		
		xmlSerializer.endNonEscaping();

	}

	@Override
	protected void writeComment(String data) throws UpcastException {
		
		// write the contents - unmodified
		try {
			 xmlSerializer.comment(data);
		} catch (IOException ex) {
			throw new UpcastException(ex);
		}
	}

	@Override
	protected void writeDocType(String qualifiedName, String publicID, String systemID)
			throws UpcastException {
		
		// write the contents - un-translated
		try {
			// Only the DOCTYPE declaration is written; nothing is emitted between startDTD and
			// endDTD.
			xmlSerializer.startDTD(qualifiedName, publicID, systemID);
			
			xmlSerializer.endDTD();
		} catch (Exception ex) {
			throw new UpcastException(ex);
		}
	}

	@Override
	protected void writeProcessingInstruction(String target, String data) throws UpcastException {

		// write the contents - un-translated
		try {
			xmlSerializer.processingInstruction(target, data);
		} catch (SAXException ex) {
			throw new UpcastException(ex);
		}
	}


	
	 /**
	  * The three TransformerException callbacks only log the message with its location under
	  * different message codes and never rethrow.
	  */
	 public void error(TransformerException e)
	   {
	        getLogger().message(
	            -22,
	            new Object[] { e.getMessageAndLocation()});
	    }          

	    public void fatalError(TransformerException e) 
	    {
	        getLogger().message(
	            -185,
	            new Object[] { e.getMessageAndLocation()});
	    }


	    public void warning(TransformerException e)
	    {
	        getLogger().message(
	            -80,
	            new Object[] { e.getMessageAndLocation()});
	    }
	    
}
