package de.lanrovia.util.markup;

import de.lanrovia.upcast.modules.Module;

import java.io.IOException;
import java.io.Writer;
import java.util.Stack;

import org.apache.xerces.util.XMLChar;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

/**
 * XMLSerializer which switches whitespace preservation on and off depending on the element
 * being serialized.
 */
public class PreservingSerializer extends XMLSerializer
{

	private  Module
		pcdataEscaper = null;
	
	/**
	 * The names passed in are ignored. It behaves as a plain LIFO stack of Boolean values.
	 */
	private class BooleanStack extends Stack
	{
		
		public synchronized Object 	popNamed(String name)
		{
			return super.pop();
		}
		
		public Object	pushNamed(String name, Object item)
		{
			return super.push(item);
		}
		
	}

	/**
	 * The top of the stack holds the preservation state of the element currently open. The "#init"
	 * entry at the bottom is always TRUE.
	 */
	private BooleanStack preserveStack = new BooleanStack();
	
	public void endElement(String namespaceURI,
            String localName,
            String qName)
     throws org.xml.sax.SAXException
	{
		super.endElement(namespaceURI,localName,qName);
		// Pop first, then peek: this restores the parent's state for the content after the end
		// tag. An end tag without a matching start would pop the "#init" entry, and peek would
		// then throw EmptyStackException.
		preserveStack.popNamed(qName);
		// Comparing identity with Boolean.TRUE works because only the Boolean.TRUE and
		// Boolean.FALSE constants are ever pushed.
		if(((Boolean)preserveStack.peek())==Boolean.TRUE)
		{
			startPreserving();
		}
		else
		{
			endPreserving();
		}
	}
	
	public void startElement(String namespaceURI,
            String localName,
            String qName,
            org.xml.sax.Attributes atts)
     throws org.xml.sax.SAXException
	{
		// In the internal namespace, par, heading and reference preserve whitespace, document does
		// not, and all other elements inherit their parent's state.
		if(namespaceURI!=null&&namespaceURI.equals("http://www.infinity-loop.de/namespace/2006/upcast-internal"))
		{
			if(localName.equals("par")||localName.equals("heading")||localName.equals("reference"))
			{
				preserveStack.pushNamed(qName,(Object)Boolean.TRUE);
			}
			else if(localName.equals("document"))
			{
				preserveStack.pushNamed(qName,(Object)Boolean.FALSE);
			}
			else
			{
				preserveStack.pushNamed(qName,preserveStack.peek());
			}
		}
		else if(namespaceURI!=null&&namespaceURI.equals("http://www.w3.org/HTML/1998/html4"))
		{
			// HTML inline and heading elements preserve whitespace, table does not, and all other
			// elements inherit.
			if(localName.equals("span")||localName.equals("p")||localName.equals("h1")||localName.equals("h2")||localName.equals("h3")||localName.equals("h4")||localName.equals("h5")||localName.equals("h6"))
			{
				preserveStack.pushNamed(qName,(Object)Boolean.TRUE);
			}
			else if(localName.equals("table"))
			{
				preserveStack.pushNamed(qName,(Object)Boolean.FALSE);
			}
			else
			{
				preserveStack.pushNamed(qName,preserveStack.peek());
			}
		}
		else //elements in all other namespaces are rendered as they are
		{
			// This also covers elements with a null namespace.
			preserveStack.pushNamed(qName,(Object)Boolean.TRUE);
		}
		super.startElement(namespaceURI,
            localName,
            qName,
            atts);
		
		// The state is switched only after the start tag is written, so that it applies to the
		// element's content.
		if(((Boolean)preserveStack.peek())==Boolean.TRUE)
		{
			startPreserving();
		}
		else
		{
			endPreserving();
		}
	}
	
	
	/**
	 * Constructor
	 * @param writer needed to initialize XMLSerializer
	 */
	public PreservingSerializer(Module preservationModule, Writer writer, OutputFormat format)
	{
		super(writer, format);
		this.pcdataEscaper=preservationModule;
		// The initial TRUE makes top-level content preserved and gives the root's end tag a state
		// to peek at.
		preserveStack.pushNamed("#init",Boolean.TRUE); //init stack to "preserve"
	}
	
	protected void printEscaped(String source) throws IOException
    {
		// The text passes through the module's escaping first. Every following check runs on that
		// result, and the module must not be null.
		String encoding = pcdataEscaper.makePCDATAAttr_XML(source);
		
		for ( int index = 0 ; index < encoding.length() ; ++index )
        {
            char ch = encoding.charAt( index );
            // An invalid char is treated as the high half of a surrogate pair together with the
            // next char, and the index skips both. For example, U+1F600 arrives as two chars. A
            // trailing unpaired char is a fatal error.
            if(!XMLChar.isValid(ch))
            {
            	// check if it is surrogate
                if( ++index<encoding.length() ) // do we run out of length of the String??
                {
                    surrogates( ch, encoding.charAt( index ), false);
                }
                else
                {
                	fatalError("The character '"+(char)ch+"' is an invalid XML character");
                }
            }
            else
            {
	            // if printable and doesn't have to be encoded print the character as is
	            if ( ( ch >= 0x20 ) && _encodingInfo.isPrintable( (char) ch ) )
	            {
					_printer.printText( (char) ch );
	            }
	            
	            else
	                printCharRef( ch );
            }
        }
	}

	// Printing takes care of printing character references for
    // use in XML output.
    // Numeric value put out as &#xhhh;
	private void printCharRef( int value )
        throws IOException
    {
    	// The hex is lowercase with no leading zeros, so 233 is written as "&#xe9;".
    	_printer.printText( "&#x" );
    	_printer.printText( Integer.toHexString( value ) );
    	_printer.printText( ';' );
    	
	}
	
}
