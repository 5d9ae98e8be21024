/*
 * Runs a chain of XSLT stylesheets over one source input into one destination output with Xalan,
 * Saxon 9 or Saxon 6, picked by the processor name. runTransformation checks its inputs, copies
 * the source unchanged when there are no sheets, can wrap each sheet in a decrypting stream, and
 * builds one TransformationChainElement per sheet sharing the parameter map and XML configuration.
 * The chain then goes to the matching XMLTools method. Failures are reported through the LogSource
 * rather than thrown, and each execute method closes source and destination in a finally block.
 */
package de.lanrovia.util.markup;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.util.Crypt;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.inout.OutputProxy;
import de.lanrovia.util.log.LogSource;

import java.util.ArrayList;
import java.util.Map;

import org.xml.sax.SAXParseException;

public class XSLTTransformationUtil
{

    /**
     * Key handed to Crypt to decrypt each stylesheet stream when the scrambled parameter is set.
     */
    protected static final String kDecryptionKey = "103948562839456672839033489214";

    private InputProxy                  sourcefile;
    private ArrayList<InputProxy>       transformations;
    private Map<String, Object>         parameters;
    private OutputProxy                 destfile;
    private String                  processor;
    private XMLProcessingConfiguration  xmlconfig;
    private LogSource               logger;
    private Pipeline                pipeline = null;

    public XSLTTransformationUtil(InputProxy sourcefile, ArrayList<InputProxy> transformations, Map<String, Object> parameters, OutputProxy destfile, String processor, XMLProcessingConfiguration xmlconfig, Pipeline pipeline, LogSource logger)
    {
        this.sourcefile = sourcefile;
        this.transformations = transformations;
        this.parameters = parameters;
        this.destfile = destfile;
        this.processor = processor;
        this.xmlconfig = xmlconfig;
        this.pipeline = pipeline;
        this.logger = logger;
    }

    /**
     * Returns normally in every path shown: a missing source or destination logs an error and does
     * nothing, and exceptions from building or running the chain are caught and logged below.
     */
    public void runTransformation()
    {
        // check for required parameters:

        if (sourcefile == null)
        {
            logger.error("no source file specified");
            return;
        }

        if (destfile == null)
        {
            logger.error("no destination file specified");
            return;
        }

        // With an empty sheet list the source is copied unchanged via DiskFile, using both system
        // IDs as paths; a failed copy logs message -151 with the two IDs.
        if (transformations.size() == 0)
        {
            logger.warn("not (at least) one transformation sheet specified - directly copying source " + sourcefile.getSystemId() + " to destination " + destfile.getSystemId() + " (unchanged)");
            if (!((new DiskFile(sourcefile.getSystemId())).copy(new DiskFile(destfile.getSystemId())))) logger.message(-151, new Object[] { sourcefile.getSystemId(), destfile.getSystemId(), "(unknown error)" });
            return;
        }

        boolean scrambleFlag = false; // triggers decryption of the stylesheets
        if (parameters.get("il.stylesheet.is.scrambled") != null)
        {
            // Any value is read through toString, and only "true" in any letter case gives true:
            // "TRUE" turns decryption on, "yes" or "1" leaves it off.
            scrambleFlag = new Boolean(parameters.get("il.stylesheet.is.scrambled").toString()).booleanValue();
        }

        // May be null; it goes to the Xalan and Saxon 9 chaining calls as their work directory for
        // intermediate results.
        String intermediatesFolder = (String) parameters.get("il.stylesheet.intermediates.folder");

        // # per default: xinclude verwenden
        xmlconfig.setFeature("http://apache.org/xml/features/xinclude", Boolean.TRUE);

        // The XInclude feature set just above stays switched on in the caller's configuration
        // after this method returns.
        try
        {

            // build the transformation chain
            ArrayList chain = new ArrayList();
            for (int i = 0; i < transformations.size(); i++)
            {
                InputProxy transformationSheet = transformations.get(i);
                if (scrambleFlag)
                {
                    // The decrypting stream replaces the sheet's byte stream while the sheet's
                    // system ID is kept.
                    transformationSheet = new InputProxy(new Crypt(transformationSheet.getByteStream(), kDecryptionKey), transformationSheet.getSystemId());
                }
                chain.add(new TransformationChainElement(transformationSheet, parameters, xmlconfig));
            }
            // The default is written back into the field, so later runs of this object also use
            // Xalan.
            if (processor == null) // chose default
            {
                processor = "xalan";
            }
            // Without a pipeline the description is only the bracketed name; with one, the version
            // from the environment is appended, e.g. "[saxon6] " followed by that value.
            String description = "[" + processor + "]";
            if (pipeline != null)
            {
                if (processor.equalsIgnoreCase("saxon"))
                {
                    description += " " + pipeline.getEnvironmentValue("de.lanrovia.upcast.xslt.saxon.version");
                } else if (processor.equalsIgnoreCase("saxon6"))
                {
                    description += " " + pipeline.getEnvironmentValue("de.lanrovia.upcast.xslt.saxon6.version");
                } else
                {
                    description += " " + pipeline.getEnvironmentValue("de.lanrovia.upcast.xslt.xalan.version");
                }
            }
            logger.info("applying " + (scrambleFlag ? "scrambled" : "") + " stylesheet(s): '" + sourcefile + "' + '" + transformations.toString() + "'(params: " + parameters + ") = '" + destfile + "' using xslt-processor " + description);
            // Matching ignores case, and any name other than saxon or saxon6, such as "XSLTC",
            // falls through to Xalan.
            if (processor.equalsIgnoreCase("saxon"))
            {
                executeSAXON9B(xmlconfig, sourcefile, chain, destfile, intermediatesFolder);
            } else if (processor.equalsIgnoreCase("saxon6"))
            {
                executeSAXON6(xmlconfig, sourcefile, chain, destfile, intermediatesFolder);
            } else
            {
                executeXALAN(xmlconfig, sourcefile, chain, destfile, intermediatesFolder);
            }

        } catch (UpcastException ue)
        {
            // An UpcastException writes its own collected messages; any other exception is logged
            // as message -1.
            ue.flushToLogger(logger);
        } catch (Exception e)
        {
            logger.message(-1, new Object[] { e });
        }
    }

    /**
     * Every Throwable from the chain is caught here: a SAXParseException is logged as message -23
     * with system ID, line, column and message, anything else as -179 with only its message. The
     * result is 0 on every path.
     */
    private int executeXALAN(XMLProcessingConfiguration transformationprocfg, InputProxy srcStdin, ArrayList transformationChain, OutputProxy destinationFN, String workdir) throws Exception
    {
        try
        {
            XMLTools.chainXalanWithIntermediates(transformationprocfg, srcStdin, destinationFN, transformationChain, workdir);
        } catch (Throwable t)
        {
            if (t instanceof SAXParseException)
            {
                SAXParseException spe = (SAXParseException) t;
                logger.message(-23, new Object[] { spe.getSystemId(), new Integer(spe.getLineNumber()), new Integer(spe.getColumnNumber()), spe.getMessage() });
                return 0;
            } else
            {
                logger.message(-179, new Object[] { t.getMessage() });
            }
        } finally
        {
            // The finally block also runs after the early return on a parse error; this path
            // closes the destination before the source.
            destinationFN.close();
            srcStdin.close();
        }
        return 0;
    }

    private int executeSAXON9B(XMLProcessingConfiguration transformationprocfg, InputProxy srcStdin, ArrayList transformationChain, OutputProxy destinationFN, String workdir) throws Exception
    {
        try
        {
            // Same handling as the Xalan path, with the intermediates folder passed on as the work
            // directory.
            XMLTools.chainSaxon9BWithIntermediates(transformationprocfg, srcStdin, destinationFN, transformationChain, workdir);
        } catch (Throwable t)
        {
            if (t instanceof SAXParseException)
            {
                SAXParseException spe = (SAXParseException) t;
                logger.message(-23, new Object[] { spe.getSystemId(), new Integer(spe.getLineNumber()), new Integer(spe.getColumnNumber()), spe.getMessage() });
                return 0;
            } else
            {
                logger.message(-179, new Object[] { t.getMessage() });
            }
        } finally
        {
            // Here the source is closed before the destination.
            srcStdin.close();
            destinationFN.close();
        }
        return 0;
    }

    private int executeSAXON6(XMLProcessingConfiguration transformationprocfg, InputProxy srcStdin, ArrayList transformationChain, OutputProxy destinationFN, String workDir) throws Exception
    {
        try
        {
            // The Saxon 6 chain is called without the work directory.
            XMLTools.chainSaxon6(transformationprocfg, srcStdin, destinationFN, transformationChain);
        } catch (Throwable t)
        {
            if (t instanceof SAXParseException)
            {
                SAXParseException spe = (SAXParseException) t;
                logger.message(-23, new Object[] { spe.getSystemId(), new Integer(spe.getLineNumber()), new Integer(spe.getColumnNumber()), spe.getMessage() });
                return 0;
            } else
            {
                logger.message(-179, new Object[] { t.getMessage() });
            }
        } finally
        {
            destinationFN.close();
            srcStdin.close();
        }
        return 0;
    }
}
