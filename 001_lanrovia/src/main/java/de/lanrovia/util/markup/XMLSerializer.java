package de.lanrovia.util.markup;

import de.lanrovia.upcast.modules.Module;

import java.io.IOException;
import java.io.Writer;
import java.util.Stack;

import org.apache.xerces.util.XMLChar;
import org.apache.xml.serialize.OutputFormat;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * a xml serializer having module base support. 
 */
public class XMLSerializer extends org.apache.xml.serialize.XMLSerializer {
		  
	/**
	 * used by some callback functions in this implementation
	 */
	private Module module = null;

	/**
	 * stack whose push/pop also take the element name (which is ignored)
	 */
	private class StateStack extends Stack {
		  /**
		   * The name argument is ignored and only documents the call sites.
		   */
		  public synchronized Object pop(String idx) {
			  return pop();
		  }
		  
		  public Object push(String idx, Object o) {
			  return super.push(o);
		  }
	}
	/**
	 * whitespace preserving state for each open element
	 */
	private StateStack wsPreservingState = new StateStack();
	{
		// A bottom entry that is never popped with balanced events, so peek still works after the
		// outermost element closes.
		wsPreservingState.push("#init", Boolean.TRUE);
	}

	/**
	 * create new xml serializer having module base support
	 */
	public XMLSerializer(Module module) {
		this.module = module;
	}
	
	  public void endElement(String namespaceURI, String localName, String rawName) throws SAXException {
		  super.endElement(namespaceURI, localName, rawName);

		  // The pop comes after the end tag is written, so the parent's mode is restored only for
		  // the content that follows.
		  wsPreservingState.pop(rawName);
		  if (((Boolean)wsPreservingState.peek()).equals(Boolean.TRUE)) {
			  startPreserving();
		  }
		  else {
			  endPreserving();
		  }
	  }
	  
	  public void startElement(String namespaceURI, String localName, String rawName, Attributes attrs) throws SAXException {

		  // In the internal namespace, par, heading and reference preserve whitespace, document
		  // does not, and everything else inherits.
		  if (namespaceURI != null && namespaceURI.equals("http://www.infinity-loop.de/namespace/2006/upcast-internal")) {
			  if (localName.equals("par") || localName.equals("heading") || localName.equals("reference"))
				  wsPreservingState.push(rawName, Boolean.TRUE);
			  else if (localName.equals("document"))
				  wsPreservingState.push(rawName, Boolean.FALSE);
			  else
				  wsPreservingState.push(rawName, wsPreservingState.peek());
		  }
		  else if (namespaceURI != null && namespaceURI.equals("http://www.w3.org/HTML/1998/html4")) {
			  /* HTML */
			  if (localName.equals("span") || localName.equals("p") || localName.equals("h1") 
					  || localName.equals("h2") || localName.equals("h3") || localName.equals("h4")
					  || localName.equals("h5") || localName.equals("h6"))
				  wsPreservingState.push(rawName, Boolean.TRUE);
			  else if (localName.equals("table"))
				  wsPreservingState.push(rawName, Boolean.FALSE);
			  else
				  wsPreservingState.push(rawName, wsPreservingState.peek()); /* no change applied */
		  }
		  else {
			  // Elements in any other namespace, or in none, always preserve whitespace.
			  wsPreservingState.push(rawName, Boolean.TRUE);
		  }
		  super.startElement(namespaceURI, localName, rawName, attrs);
		  // The mode is applied after the start tag is written, so it governs the element's
		  // content.
		  if (((Boolean)wsPreservingState.peek()).equals(Boolean.TRUE)) {
			  startPreserving();
		  }
		  else {
			  endPreserving();
		  }
	  }	
	
	/**
	 * create new xml serializer having module base support
	 */
	public XMLSerializer(Module module, Writer writer, OutputFormat format) {
		super(writer, format);
		this.module = module;
	}
	
	  /**
	   * initialization of serializer without a module base
	   */
	  public XMLSerializer(Writer writer, OutputFormat format) {
		super(writer, format);
		this.module = null;
	}

	/**
	   * Called to print a string in text mode. Escapes the text given
	   * and calls {@link Printer#printText(char)}.
	   *
	   * @param source The text to print
	   */
	  protected void printEscaped(String source) throws IOException {
		  char    ch;
		  int     index;
		  
		  // The text is escaped first, by the module when one is set. The loop below only handles
		  // characters that remain invalid or unprintable.
		  source = (this.module == null ? 
				  /* escape without a module object */
				  XMLTools.makePCDATAAttr_XML(source) :
					  this.module.makePCDATAAttr_XML(source)
		  );
		  int length = source.length();		  
		  for (index = 0; index < length; ++index) {
			  ch = source.charAt(index);
			  /* invalid xml characters are treated as surrogate pairs */
			  if (!XMLChar.isValid(ch)) {
				  // The next char is taken as the low half of a pair, and the loop's increment
				  // skips past it. A lone char at the end is a fatal error.
				  ++index;
				  if ( index < length ) {
					  surrogates(ch, source.charAt(index), false);
				  }
				  else {
					  fatalError("The character '"+(char)ch+"' is an invalid XML character");
				  }
			  }
			  /* control characters and characters not printable in the output encoding */
			  else if ((ch < 0x20) || !(_encodingInfo.isPrintable((char)ch))) {
				  // Control and unprintable characters become numeric references; a tab (0x09)
				  // becomes "&#x9;" and "é" in ASCII output becomes "&#xe9;".
				  printHex((int) ch);
				  continue;
			  }
			  else 
				  _printer.printText((char)ch);
		  }
	  }
	  
	  /**
	   * print a unicode value as a hexadecimal representation
	   */
	  private void printHex(int value) throws IOException {
		  _printer.printText("&#x");
 	      // Lowercase and unpadded, so 10 prints as "&#xa;".
 	      _printer.printText(Integer.toHexString((int)value));
 		  _printer.printText(';');
	  }
}
