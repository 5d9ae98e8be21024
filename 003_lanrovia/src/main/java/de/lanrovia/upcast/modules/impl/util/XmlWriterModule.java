/*
 * Serializes the document as XML through a Xerces OutputFormat and writes the document header.
 * writeHeader creates the serializer on the inherited writer via createSerializer and starts the
 * document. It then emits optional generator comments and an optional stylesheet processing
 * instruction. Parameters and pipeline variables are read from the ModuleBase passed in.
 */
package de.lanrovia.upcast.modules.impl.util;

import de.lanrovia.security.UpcastLicense;
import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.ModuleBase;
import de.lanrovia.upcast.util.UpcastDocumentWriter;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.enc.UnicodeTranslator;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.markup.XmlOutputSerializer;
import de.lanrovia.util.sys.HostProperties;

import java.io.IOException;
import java.io.Writer;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Stack;

import javax.xml.transform.ErrorListener;

import org.apache.xml.serialize.OutputFormat;
import org.xml.sax.SAXException;

/**
 * XML output writer
 * 
 */
public class XmlWriterModule extends UpcastDocumentWriter implements ErrorListener
{
    /**
     * Supplies parameters, pipeline variables and variable expansion for the header, and is handed
     * to each serializer.
     */
    private ModuleBase module = null;
    
    public XmlWriterModule(final ModuleBase module, final UpcastLicense.LicensingState state, final UpcastDocument doc, final UnicodeTranslator u, final Map<String, Object> p)
    {
        super(state, doc, u, p);
        
        this.module = module;
    }
    
    /**
     * Creates the serializer based on the given Writer.
     * Subclasses may overwrite this method to provide specific serializer properties.
     * Must never return <code>null</code> but fail instead!
     * 
     * @param w Target writer
     * @return The initialized serializer instance
     */
    @Override
    protected XmlOutputSerializer createSerializer(final Writer w)
    {
        // Defaults assume indenting; the isIndenting branch below resets the indent settings
        // either way.
        final OutputFormat format = new OutputFormat("xml", getEncoding(), true);
        format.setIndent(2);
        format.setLineSeparator(HostProperties.getLineSep());
        // In Xerces OutputFormat a line width of 0 turns line wrapping off, so long lines are
        // never broken.
        format.setLineWidth(0);
        format.setOmitComments(false);
        format.setOmitXMLDeclaration(false);
        format.setVersion("1.0");
        
        // update writer context according to requested output
        // format properties
        if(isIndenting() == true)
        {
            format.setIndenting(true);
            format.setIndent(2);
            format.setLineSeparator(HostProperties.getLineSep());
            format.setLineWidth(0);
        } else
        {
            // Without indenting, no indentation or line breaks are added between elements.
            format.setIndent(0);
            format.setLineSeparator(HostProperties.getLineSep());
            format.setLineWidth(0);
            format.setIndenting(false);
        }
        
        return new XmlOutputSerializer(module, w, format);
    }
    
    /**
     * Generates the header of the output document, especially all doc comments
     * and processing instructions.
     * This method should be overwritten by all subclasses in case header generation has to fullfill special tasks.
     * 
     * @throws UpcastException
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void writeHeader() throws UpcastException
    {
        try
        {
            // Start document, which also starts the serialization into
            // the output stream
            serializer = createSerializer(writer);
            // startDocument must come before the comments and instructions written below.
            serializer.startDocument();
            
            // generate upcast doc comment
            if(module.getParameterBooleanResolve("IncludeGeneratorInfo", true) == true)
            {
                // Comments stored under the pipeline variable rtfimport:DocComments are written
                // first, in push order since the Stack is read by index from 0. Each gets a
                // leading newline so its text starts on its own line.
                if(((Stack)module.getPipelineVariable("rtfimport:DocComments", new Stack<String>())).size() > 0)
                {
                    final Stack<String> comments = (Stack<String>)module.getPipelineVariable("rtfimport:DocComments", new Stack<String>());
                    for(int i = 0; i < comments.size(); i += 1)
                        serializer.comment("\n" + (String)comments.elementAt(i));
                }
                
                // The generator comment carries the full application name, build ID and the
                // current date and time in RFC format.
                serializer.comment("\nThis document was created by:\n    " + getDocument().getAppObject().getApplicationNameFull(getDocument().getLicensingState(), 2064) + " (Build " + getDocument().getAppObject().getBuildID() + ")\n" + "    " + Utility.makeRFCDateString(new GregorianCalendar()) + "\n" + "(c) 1999-2016  Example Vendor <http://www.vendor.example>\n");
            }
            
            // write regular stylesheet instruction
            final String stylemode = getStylesheetMode();
            // external mode links a CSS file named after the destination file's base path plus
            // .css; any mode other than external or custom writes no instruction.
            if(stylemode.equals("external"))
                serializer.processingInstruction("xml-stylesheet", "href=\"" + module.expandVariables(module.createVariableResolutionContext(), "${module:DestinationFile#urlbasenamepath}.css") + "\" type=\"text/css\"");
            else if(stylemode.equals("custom"))
            {
                String line = module.getParameterStringResolve("CustomStylesheetPI", "").trim();
                if(line.length() > 0)
                {
                    // The parameter holds a whole instruction, so the two-character delimiters at
                    // each end are cut off.
                    line = line.substring(2);
                    line = line.substring(0, line.length() - 2);
                    
                    final int spindex = line.indexOf(' ');
                    if(spindex == -1)
                        throw new UpcastException(new LogEvent( -1, new Object[] { "processing instruction fragment '" + line + "' cannot be parsed into a target and data part (no separating space (U+0020) found)" }));
                    
                    // Text before the first space is the target, the rest the data; e.g.
                    // <?xml-stylesheet href="a.css"?> gives target xml-stylesheet and data
                    // href="a.css".
                    final String target = line.substring(0, spindex).trim();
                    final String data = line.substring(spindex).trim();
                    serializer.processingInstruction(target, data);
                }
            }
            
        } catch(SAXException e)
        {
            // SAX and I/O failures are both rethrown as UpcastException, so callers handle one
            // exception type.
            throw new UpcastException(e);
        } catch(IOException e)
        {
            throw new UpcastException(e);
        }
        
    }
    
}// end class XmlWriterModule
