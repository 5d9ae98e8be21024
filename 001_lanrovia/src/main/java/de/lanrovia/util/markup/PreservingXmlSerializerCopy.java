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
 * A version of the default serializer which actually takes care of white space truly in files that preserve white
 * space.
 */
public class PreservingXmlSerializerCopy extends org.apache.xml.serialize.XMLSerializer
{

    /**
     * Outside of a document module we might have no module reference - that's when we skip the lookup context
     */
    private Module module = null;

    /**
     * A stack implementation with an additional parameter on pop and push for debugging rollbacks
     */
    @SuppressWarnings("serial")
    private class PreserveStack extends Stack
    {

        /**
         * @param elementName
         *            a String with the element name - just for information (we could check the rollback against it, but
         *            don't for efficiency reasons)
         * @return the popped flag (a Boolean)
         */
        public synchronized Object popFlag(String elementName)
        {
            return super.pop();
        }

        /**
         * @param elementName
         *            a String with the element name - just for information (we could check the rollback against it, but
         *            don't for efficiency reasons)
         * @param flag
         *            the newly pushed flag (a Boolean)
         * @return the pushed flag
         */
        public Object pushFlag(String elementName, Object flag)
        {
            return super.push(flag);
        }
    }

    private PreserveStack preserveStack = new PreserveStack();

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.xml.serialize.XMLSerializer#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void endElement(String uri, String localName, String arg2) throws SAXException
    {
        // The end tag is written first. The pop then restores the parent's mode for the text that
        // follows.
        super.endElement(uri, localName, arg2);
        preserveStack.popFlag(arg2); // we just use the argument for information on the level, not for real control

        // Identity comparison holds because only the Boolean.TRUE and Boolean.FALSE constants are
        // ever pushed.
        if (((Boolean) preserveStack.peek()) == Boolean.TRUE)
        {
            this.startPreserving();
        } else
        {
            this.endPreserving();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.xml.serialize.XMLSerializer#startElement(java.lang.String, java.lang.String, java.lang.String,
     * org.xml.sax.Attributes)
     */
    @Override
    public void startElement(String uri, String localName, String arg2, Attributes arg3) throws SAXException
    {
        // Module namespace: par, heading and reference preserve, document does not, and all others
        // inherit from their parent.
        if ((uri != null) && uri.equals("http://www.infinity-loop.de/namespace/2006/upcast-internal")) // this is an upcast module namespace
        {
            if (localName.equals("par") || localName.equals("heading") || localName.equals("reference"))
            { // elements at this transformation level that require literal preservation
                preserveStack.pushFlag(arg2, Boolean.TRUE);
            } else if (localName.equals("document"))
            {
                preserveStack.pushFlag(arg2, Boolean.FALSE); // that one doesn't require preservation (we fall back to our default white space
                                                             // elimination)
            } else
            { // all other elements (character styling, lists, etc.), we just pass this property (preserve or not) on down the document hierarchy
                preserveStack.pushFlag(arg2, preserveStack.peek()); // inherit the parent's flag
            }
        } else
        if ((uri != null) && uri.equals("http://www.w3.org/HTML/1998/html4"))
        {
            // HTML 4 namespace: span, p and h1 to h6 preserve, table does not, and the rest
            // inherit.
            if (localName.equals("span") || localName.equals("p") || localName.equals("h1") || localName.equals("h2") || localName.equals("h3") || localName.equals("h4") || localName.equals("h5")
                    || localName.equals("h6"))
            { // elements at this transformation level that require literal preservation
                preserveStack.pushFlag(arg2, Boolean.TRUE);
            } else if (localName.equals("table"))
            {
                preserveStack.pushFlag(arg2, Boolean.FALSE); // that one doesn't require preservation (we fall back to our default white space
                                                             // elimination)
            } else
            { // all other elements, we just pass this property (preserve or not) on down the document hierarchy
                preserveStack.pushFlag(arg2, preserveStack.peek()); // inherit the parent's flag
            }
        } else
        { // unknown namespaces, don't know how the default element behaves
            // This also covers a null uri.
            preserveStack.pushFlag(arg2, Boolean.TRUE); // so preserve
        }

        // The flag is pushed before the start tag is written. The mode switch after it applies to
        // the element's content.
        super.startElement(uri, localName, arg2, arg3);

        if (((Boolean) preserveStack.peek()) == Boolean.TRUE)
        {
            this.startPreserving();
        } else
        {
            this.endPreserving();
        }

    }

    public PreservingXmlSerializerCopy(Module node, Writer writer, OutputFormat format)
    {
        super(writer, format);
        this.module = node;
        // Base entry, so the top-level element can inherit and the final pop still leaves a flag
        // to peek.
        this.preserveStack.pushFlag("#init", Boolean.TRUE); // that one should of course keep preservation
    }

    public PreservingXmlSerializerCopy(Writer writer, OutputFormat format)
    {
        super(writer, format);
        this.module = null;
        this.preserveStack.pushFlag("#init", Boolean.TRUE); // that one should of course keep preservation
    }

    /** Prints the specified string after escaping all invalid characters. @throws IOException An I/O exception occured
     * writing to the output stream. */
    protected void printEscaped(String source) throws IOException
    {
        // Text is first passed through makePCDATAAttr_XML, the module's own when there is one.
        String src = null;
        if (module == null)
        {
            src = XMLTools.makePCDATAAttr_XML(source);
        } else
        {
            src = module.makePCDATAAttr_XML(source);
        }

        int length = src.length();
        for (int i = 0; i < length; ++i)
        {
            int ch = src.charAt(i);

            // if this is a high surrogate, we'll print the decoded character
            if (!XMLChar.isValid(ch))
            {
                // An invalid char is taken as the first half of a surrogate pair, and the next
                // char is consumed with it. A lone one at the end is fatal.
                if (++i < length)
                {
                    surrogates(ch, src.charAt(i), false);
                } else
                {
                    fatalError("The character '" + ((char) ch) + "' is an invalid XML character");
                }
                continue;
            }

            // Valid control chars below 0x20, such as tab, and chars the output encoding cannot
            // print become hex references: tab gives "&#x9;".
            if ((ch < 0x20) || !_encodingInfo.isPrintable((char) ch))
            {
                printCharRef(ch);
                continue;
            }

            _printer.printText((char) ch);

        }
    } // printEscaped(String)

    /** Prints the character as a hexadecimal character reference. */
    private void printCharRef(int ch) throws IOException
    {
        _printer.printText("&#x");
        _printer.printText(Integer.toHexString(ch));
        _printer.printText(';');
    }
}
