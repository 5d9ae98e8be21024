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

import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;

/**
 * Class for transforming an XML document by an Annotated Stylesheet
 * processing.
 * 
 */
public class MarkupTransformer {

  // input source file - the primary source file
  private InputProxy inputSource;

  // input source tree - the upper-cast document to transform
  private Document document;

  // stylesheet files - must at least be one
  private ArrayList<InputProxy> stylesheets;

  // parameters available for XSLT transformation
  private Map<String, Object> params;

  // destination file - this is the output
  private OutputProxy destination;

  // transformation engine to use, SAXON, SAXON6 or XALAN
  private String engine;

  // XML processing configuration for Xerces, Xalan, etc
  private XMLProcessingConfiguration configuration;

  // logger for errors and infos
  private LogSource logger;

  // the upcast pipeline from which we get the versions of the
  // installed processing engines
  private Pipeline pipeline = null;

  /**
   * Constructor
   */
  public MarkupTransformer(Object source, ArrayList<InputProxy> stylesheets,
      Map<String, Object> params, OutputProxy destination, String engine,
      XMLProcessingConfiguration configuration, Pipeline pipeline,
      LogSource logger) {
    // A Document source selects the DOM-tree branch of transform(); any other object is cast to
    // InputProxy, so a source of another type throws ClassCastException here. A null source leaves
    // both fields null, which transform() reports as an error.
    if (source instanceof Document)
      this.document = (Document) source;
    else
      this.inputSource = (InputProxy) source;

    // The list and map are kept by reference. transform() calls size() and get() on them without a
    // null check, so both must be non-null.
    this.stylesheets = stylesheets;
    this.params = params;
    this.destination = destination;
    // A null engine is allowed. transform() fills in the default for its branch (saxon for a DOM
    // tree, xalan for a file) and writes it back into this field.
    this.engine = engine;
    this.configuration = configuration;
    // pipeline may be null; it is only read to append engine version strings to the log message.
    this.pipeline = pipeline;
    this.logger = logger;
  }

  /**
   * This method transforms the source file or the internal DOM tree with the
   * specified stylesheets into the specified output file using the specified
   * parameters for the transform.
   */
  public void transform() {

    // check preconditions
    if ((this.inputSource == null) && (this.document == null)) {
      // Precondition failures are only logged and the method returns normally; nothing is thrown
      // to the caller.
      logger.error("no source file or tree specified");
      return;
    }
    if (this.destination == null) {
      logger.error("no destination file specified");
      return;
    }

    // ############################################################################
    // if input source is null, then the input is the internal DOM tree
    // ############################################################################
    if (this.inputSource == null) {

      // if we have nothing to apply, simply bail out
      if (this.stylesheets.size() == 0) {
        // A DOM tree has no file to fall back to, so an empty stylesheet list ends the call here,
        // unlike the file branch, which copies its source.
        logger
            .warn("not (at least) one transformation sheet specified - aborting");
        return;
      }

      // Boolean(String) is true only for "true" in any letter case, so values such as "yes" or "1"
      // leave the flag off.
      boolean scrambled = false;
      if (params.get("il.stylesheet.is.scrambled") != null)
        scrambled = new Boolean(
            params.get("il.stylesheet.is.scrambled").toString())
            .booleanValue();

      // get intermediates directory
      String intermediatesFolder = (String) params.get("il.stylesheet.intermediates.folder");

      // set parameter to tell transformer to resolve embedded XIncludes
      configuration.setFeature(
          "http://apache.org/xml/features/xinclude",
          Boolean.TRUE);

      // The XInclude feature has already been set on the shared configuration, and it stays set
      // even if anything below fails.
      try {
        // assemble stylesheets into the stylesheet-list
        ArrayList sheets = new ArrayList();
        // Sheets are added in list order, and that order is what the chaining call receives.
        for (int i = 0; i < this.stylesheets.size(); i++) {
          // get the stylesheet file
          InputProxy sheetfile = this.stylesheets.get(i);

          // if we have a scrambled stylesheet, we need to decrypt it first
          if (scrambled) {
            // Each sheet's byte stream is wrapped in a Crypt stream, while the original system id
            // is kept on the new proxy.
            sheetfile = new InputProxy(new Crypt(
                sheetfile.getByteStream(), "103948562839456672839033489214"),
                sheetfile.getSystemId());
          }

          // add the input source to the vector of files to transform by
          sheets.add(new Stylesheet(sheetfile, this.params, this.configuration));
        }

        // check engine
        if (this.engine == null) {
          // The DOM branch defaults to saxon because it is the only engine accepted for a
          // Document; any other name ends in the error below.
          this.engine = "saxon";
        }

        // try to transform with the correct engine
        if (this.engine.equalsIgnoreCase("saxon")) {
          // Without a pipeline, the log shows only the bracketed engine name.
          String displayName = "[" + this.engine + "]";
          if (this.pipeline != null)
            displayName += " "
                + this.pipeline
                    .getProperty("de.lanrovia.upcast.xslt.saxon.version");

          // tell what we do
          logger.info("applying "
              + (scrambled ? "scrambled" : "") + " stylesheet(s): '"
              + "<internal DOM tree>" + "' + '" + this.stylesheets.toString()
              + "'" + "(params: " + this.params + ") = '" + this.destination
              + "' using xslt-processor " + displayName);

          // transform with SAXON
          runSaxon9BTree(
              this.configuration,
              this.document,
              sheets,
              this.destination,
              intermediatesFolder);

        } else {
          // no other engine is possible - bail out
          logger
              .error("transforming the internal DOM is only supported for Saxon-B (SAXON)");
          return;
        }

      } catch (UpcastException ex) {
        // Known failures are flushed to the logger instead of being propagated, so transform()
        // does not throw from this block.
        ex.flushToLogger(logger);

      } catch (Exception ex) {
        // catch all others (internal error)
        logger.message(-1, new Object[] { ex });
      }

    } else {

      // ############################################################################
      // if we have a inputSource != null the input is given by the file
      // ############################################################################

      // if we have nothing to apply, simply copy the original file
      if (this.stylesheets.size() == 0) {
        // With no stylesheets, a file source is copied to the destination unchanged rather than
        // transformed.
        logger.warn("not (at least) one transformation sheet specified - "
            + "directly copying source " + this.inputSource.getSystemId()
            + " to destination " + this.destination.getSystemId()
            + " (unchanged)");
        // Both system ids are taken as disk paths for the copy.
        DiskFile src = new DiskFile(this.inputSource.getSystemId());
        DiskFile dst = new DiskFile(this.destination.getSystemId());
        // report the failed copy
        if (!src.copy(dst))
          logger.message(-151, new Object[] {
              this.inputSource.getSystemId(), this.destination.getSystemId(),
              "(unknown error)" });
        // The method returns whether or not the copy succeeded; a failure is only logged as
        // message -151, with both system ids.
        return;
      }

      // This is the same flag parsing as in the DOM branch: only "true", in any letter case,
      // switches it on.
      boolean scrambled = false;
      if (params.get("il.stylesheet.is.scrambled") != null)
        scrambled = new Boolean(
            params.get("il.stylesheet.is.scrambled").toString())
            .booleanValue();

      // get intermediates directory
      String intermediatesFolder = (String) params.get("il.stylesheet.intermediates.folder");

      // set parameter to tell transformer to resolve embedded XIncludes
      configuration.setFeature(
          "http://apache.org/xml/features/xinclude",
          Boolean.TRUE);

      // Every exception in sheet assembly or transformation is caught below and logged, never
      // rethrown.
      try {
        // assemble stylesheets into the stylesheet-list
        ArrayList sheets = new ArrayList();
        for (int i = 0; i < this.stylesheets.size(); i++) {
          // get the stylesheet file
          InputProxy sheetfile = this.stylesheets.get(i);

          // if we have a scrambled stylesheet, we need to decrypt it first
          if (scrambled) {
            sheetfile = new InputProxy(new Crypt(
                sheetfile.getByteStream(), "103948562839456672839033489214"),
                sheetfile.getSystemId());
          }

          // add the input source to the vector of files to transform by
          sheets.add(new Stylesheet(sheetfile, this.params, this.configuration));
        }

        // default XSLT engine is Xalan
        if (this.engine == null)
          this.engine = "xalan";

        // normalize engine name for printout
        String displayName = "[" + this.engine + "]";
        // The version property is chosen by engine name. Any name other than saxon or saxon6
        // reports the Xalan version, which matches the Xalan fallback below.
        if (this.pipeline != null) {
          if (this.engine.equalsIgnoreCase("saxon"))
            displayName += " "
                + this.pipeline
                    .getProperty("de.lanrovia.upcast.xslt.saxon.version");
          else if (this.engine.equalsIgnoreCase("saxon6"))
            displayName += " "
                + this.pipeline
                    .getProperty("de.lanrovia.upcast.xslt.saxon6.version");
          else
            displayName += " "
                + this.pipeline
                    .getProperty("de.lanrovia.upcast.xslt.xalan.version");
        }

        // tell what we do
        logger.info("applying " + (scrambled ? "scrambled" : "")
            + " stylesheet(s): '" + this.inputSource + "' + '"
            + this.stylesheets.toString() + "'" + "(params: " + this.params
            + ") = '" + this.destination + "' using xslt-processor "
            + displayName);

        // try to transform with the correct engine
        if (this.engine.equalsIgnoreCase("saxon"))
          runSaxon9B(
              this.configuration,
              this.inputSource,
              sheets,
              this.destination,
              intermediatesFolder);
        else if (this.engine.equalsIgnoreCase("saxon6"))
          runSaxon6(
              this.configuration,
              this.inputSource,
              sheets,
              this.destination,
              intermediatesFolder);
        else
          // default fallback is Xalan
          runXalan(
              this.configuration,
              this.inputSource,
              sheets,
              this.destination,
              intermediatesFolder);

      } catch (UpcastException ex) {
        // Known failures are flushed to the logger instead of being propagated.
        ex.flushToLogger(logger);

      } catch (Exception ex) {
        // catch all others (internal error)
        logger.message(-1, new Object[] { ex });
      }
    }

  }

  /**
   * Run the Xalan stylesheet transformation engine
   * 
   * @param configuration
   *          the configuration for this transformation, e.g. a catalog for
   *          entity resolution
   * @param inputSource
   *          the file to transform with the Annotated Stylesheet
   * @param xslStyleSheets
   *          the stylesheets (Annotated Stylesheet) to use for transformation
   * @param destination
   *          the output file of the transformation
   * @param intermediatesFolder
   *          the folder (on the disk) where intermediate states of the
   *          transformation can be dumped for debugging
   * @return always 0, errors are reported to the logger
   * 
   * @throws Exception
   *           if an unknown internal error occurs
   */
  private int runXalan(XMLProcessingConfiguration configuration,
      InputProxy inputSource, ArrayList xslStyleSheets,
      OutputProxy destination, String intermediatesFolder) throws Exception {
    // errcode is 0 on every path, so callers cannot detect failure from the return value, only
    // from the logger.
    int errcode = 0;

    // Throwable is caught, so Errors as well as exceptions end up as log messages.
    try {
      // here we run the XSLTransformer
      XMLTools.chainXalanWithIntermediates(configuration, inputSource,
          destination, xslStyleSheets, intermediatesFolder);

    } catch (Throwable ex) {
      // A parse error is logged with system id, line and column. Any other failure is logged with
      // its message only, which may be null.
      if (ex instanceof SAXParseException) {
        SAXParseException e = (SAXParseException) ex;
        // invalid XML at the given position
        this.logger.message(-23,
            new Object[] { e.getSystemId(), new Integer(e.getLineNumber()),
                new Integer(e.getColumnNumber()), e.getMessage() });
        errcode = 0;
      } else {
        // transformation failed
        this.logger
            .message(-179, new Object[] { ex.getMessage() });
        errcode = 0;
      }

    } finally {
      // finally, we still close the output file
      destination.close();
      // and close input file
      inputSource.close();
    }

    return errcode;
  }

  /**
   * Run the Saxon-B stylesheet transformation
   * 
   * @param configuration
   *          the configuration for this transformation, e.g. a catalog for
   *          entity resolution
   * @param inputSource
   *          the file to transform with the Annotated Stylesheet
   * @param xslStyleSheets
   *          the stylesheets (Annotated Stylesheet) to use for transformation
   * @param destination
   *          the output file of the transformation
   * @param intermediatesFolder
   *          the folder (on the disk) where intermediate states of the
   *          transformation can be dumped for debugging
   * @return always 0, errors are reported to the logger
   * 
   * @throws Exception
   *           if an unknown internal error occurs
   */
  private int runSaxon9B(XMLProcessingConfiguration configuration,
      InputProxy inputSource, ArrayList xslStyleSheets,
      OutputProxy destination, String intermediatesFolder) throws Exception {
    int errcode = 0;

    // Throwable is caught, so Errors are also logged rather than propagated; both proxies are
    // closed in every case.
    try {
      // Here we run the XSLTransformer
      XMLTools.chainSaxon9BWithIntermediates(configuration, inputSource,
          destination, xslStyleSheets, intermediatesFolder);

    } catch (Throwable ex) {
      if (ex instanceof SAXParseException) {
        SAXParseException e = (SAXParseException) ex;
        // invalid XML at the given position
        this.logger.message(-23,
            new Object[] { e.getSystemId(), new Integer(e.getLineNumber()),
                new Integer(e.getColumnNumber()), e.getMessage() });
        errcode = 0;
      } else {
        // transformation failed
        this.logger
            .message(-179, new Object[] { ex.getMessage() });
        errcode = 0;
      }

    } finally {
      // close both input and output files
      inputSource.close();
      destination.close();
    }

    return errcode;
  }

  /**
   * Run the Saxon-B stylesheet transformation on a given internal DOM tree
   * (instead of an XML file!)
   * 
   * @param configuration
   *          the configuration for this transformation, e.g. a catalog for
   *          entity resolution
   * @param document
   *          the document tree to transform with the Annotated Stylesheet
   * @param xslStyleSheets
   *          the stylesheets (Annotated Stylesheet) to use for transformation
   * @param destination
   *          the output file of the transformation
   * @param intermediatesFolder
   *          not used for the transformation of a DOM tree
   * @return always 0, errors are reported to the logger
   * 
   * @throws Exception
   *           if an unknown internal error occurs
   */
  private int runSaxon9BTree(XMLProcessingConfiguration configuration,
      Document document, ArrayList xslStyleSheets, OutputProxy destination,
      String intermediatesFolder) throws Exception {
    int errcode = 0;

    // intermediatesFolder is not passed on, so nothing is dumped for a DOM-tree transform. Only
    // the destination is closed, because the Document has no stream to close.
    try {
      // Here we run the XSLTransformer
      XMLTools.chainSaxon9B(configuration, document, destination,
          xslStyleSheets);

    } catch (Throwable ex) {
      if (ex instanceof SAXParseException) {
        SAXParseException e = (SAXParseException) ex;
        // invalid XML at the given position
        this.logger.message(-23,
            new Object[] { e.getSystemId(), new Integer(e.getLineNumber()),
                new Integer(e.getColumnNumber()), e.getMessage() });
        errcode = 0;
      } else {
        // transformation failed
        this.logger
            .message(-179, new Object[] { ex.getMessage() });
        errcode = 0;
      }

    } finally {
      // close output file
      destination.close();
    }

    return errcode;
  }

  /**
   * Run the Saxon6 stylesheet transformation
   * 
   * @param configuration
   *          the configuration for this transformation, e.g. a catalog for
   *          entity resolution
   * @param inputSource
   *          the file to transform with the Annotated Stylesheet
   * @param xslStyleSheets
   *          the stylesheets (Annotated Stylesheet) to use for transformation
   * @param destination
   *          the output file of the transformation
   * @param intermediatesFolder
   *          not used by the Saxon6 transformation
   * @return always 0, errors are reported to the logger
   * 
   * @throws Exception
   *           if an unknown internal error occurs
   */
  private int runSaxon6(XMLProcessingConfiguration configuration,
      InputProxy inputSource, ArrayList xslStyleSheets,
      OutputProxy destination, String intermediatesFolder) throws Exception {
    int errcode = 0;

    // intermediatesFolder is not passed to the Saxon6 chain.
    try {
      // Here we run the XSLTransformer
      XMLTools.chainSaxon6(configuration, inputSource, destination,
          xslStyleSheets);

    } catch (Throwable ex) {
      if (ex instanceof SAXParseException) {
        SAXParseException e = (SAXParseException) ex;
        // invalid XML at the given position
        this.logger.message(-23,
            new Object[] { e.getSystemId(), new Integer(e.getLineNumber()),
                new Integer(e.getColumnNumber()), e.getMessage() });
        errcode = 0;
      } else {
        // transformation failed
        this.logger
            .message(-179, new Object[] { ex.getMessage() });
        errcode = 0;
      }

    } finally {
      // close both input and output files
      destination.close();
      inputSource.close();
    }

    return errcode;
  }
}
