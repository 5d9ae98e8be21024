/*
 * Converts an RTF input into the pipeline's DOM tree and its CSS-style data, then post-processes
 * that tree. performAction resolves the source, optionally runs it through the Office bridge
 * first, and builds a root RtfDocumentDest, LayoutContext and RtfTokenizer. It then feeds tokens
 * from getNextTokenNormalized into the current destination until input ends, an error occurs or
 * the pipeline aborts. Normalization keeps shared state: codepage fields, a skip counter and a
 * one-token lookahead that inserts note-reference objects. Registered tree processors then run in
 * order over the finished tree. calcPositionedBoxDiffStyle turns shape properties into a
 * positioning style and must run while the tree builder exists, which is only during
 * performAction.
 */
package de.lanrovia.upcast.modules.context;

import de.lanrovia.license.UpcastLicense;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.editor.ConverterOptionsPanel;
import de.lanrovia.upcast.rtf.BookmarkHandler;
import de.lanrovia.upcast.rtf.RTFColor;
import de.lanrovia.upcast.rtf.DestinationException;
import de.lanrovia.upcast.rtf.DocInfoHandler;
import de.lanrovia.upcast.rtf.FontTableHandler;
import de.lanrovia.upcast.rtf.LayoutContext;
import de.lanrovia.upcast.rtf.ListTable;
import de.lanrovia.upcast.rtf.ListTableHandler;
import de.lanrovia.upcast.rtf.PictureDest;
import de.lanrovia.upcast.rtf.RtfDestination;
import de.lanrovia.upcast.rtf.RtfDocumentDest;
import de.lanrovia.upcast.rtf.RtfListDefsDest;
import de.lanrovia.upcast.rtf.RtfStyle;
import de.lanrovia.upcast.rtf.RtfToken;
import de.lanrovia.upcast.rtf.RtfTokenizer;
import de.lanrovia.upcast.rtf.StyleTable;
import de.lanrovia.upcast.treeprocessors.FootnoteProcessor;
import de.lanrovia.upcast.treeprocessors.IndexTargetTreeprocessor;
import de.lanrovia.upcast.treeprocessors.IntDtdPreparer;
import de.lanrovia.upcast.treeprocessors.ListFlattener;
import de.lanrovia.upcast.treeprocessors.LiteralStyleWalker;
import de.lanrovia.upcast.treeprocessors.NoteNumberProcessor;
import de.lanrovia.upcast.treeprocessors.OrphanEndTargetRemover;
import de.lanrovia.upcast.treeprocessors.PageDimensionsProcessor;
import de.lanrovia.upcast.treeprocessors.PagebreakTreeprocessor;
import de.lanrovia.upcast.treeprocessors.SeeProcessor;
import de.lanrovia.upcast.treeprocessors.TreeProcessor;
import de.lanrovia.upcast.treeprocessors.XmlLangOptimizer;
import de.lanrovia.util.IntegerCache;
import de.lanrovia.util.Pair;
import de.lanrovia.util.UnitConverter;
import de.lanrovia.util.Units;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.enc.FontDescriptor;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.markup.XNode;
import de.lanrovia.util.style.CSSProperties;
import de.lanrovia.util.style.CSSPropertyFilter;
import de.lanrovia.util.style.CSSUnitsMap;
import de.lanrovia.util.sys.HostProperties;
import de.lanrovia.util.sys.bridges.OfficeBridge;

import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import javax.swing.JComponent;

import org.w3c.dom.Node;

/**
 * The importer module responsible for converting RTF input
 * into a document tree, including CSS style rules.
 */
public class RtfImporter extends Module {
  /**
   * Values for the per-format "<prefix>DestFormat" parameters; initializeConfiguration uses some
   * of them as defaults, for example WMFDestFormat becomes JPEG.
   */
  public static final String kNoChangeFormatParamValue = "unchanged";
  public static final String kDisposeFormatParamValue = "dispose";
  public static final String kUseWMFSubstitutionFormatParamValue = "UseWMFSubstitute";
  public static final String kExternalCommandParamValue = "ExternalCommand";
  public static final String kJPEGFormatParamValue = "JPEG";
  public static final String kPNGFormatParamValue = "PNG";
  public static final String kBMPFormatParamValue = "BMP";
  public static final String kPICTFormatParamValue = "PICT";

  /**
   * Values for the "<prefix>.PNG.CmprType" parameters; initializeConfiguration sets "default" for
   * every image prefix.
   */
  public static final String kPNGCmprTypeDefaultParamValue = "default";
  public static final String kPNGCmprTypeFastParamValue = "fast";
  public static final String kPNGCmprTypeMaxParamValue = "max";
  public static final String kPNGCmprTypeNoneParamValue = "none";

  public static final String kInlineResolutionPreferSameRangeParamValue = "preferSameRange";
  public static final String kInlineResolutionPreferBiggestRangeParamValue = "preferBiggestRange";

  public static final String kWordLinkCommandPagesParamValue = "Pages";
  public static final String kWordLinkCommandUpdateParamValue = "Update";
  public static final String kWordLinkCommandPremacroParamValue = "Premacro";
  public static final String kWordLinkCommandLinesParamValue = "Lines";
  public static final String kWordLinkCommandIncludelinkedimagesParamValue = "Includelinkedimages";
  public static final String kWordLinkCommandUpdatelinksParamValue = "Updatelinks";

  /**
   * Prefixes joined with "." to the option names below, so WMFDest plus JPEG.Quality gives the
   * parameter "WMFDest.JPEG.Quality".
   */
  public static final String k_WMFPrefixParamName = "WMFDest";
  public static final String k_EMFPrefixParamName = "EMFDest";
  public static final String k_JPEGPrefixParamName = "JPEGDest";
  public static final String k_PNGPrefixParamName = "PNGDest";
  public static final String k_PICTPrefixParamName = "PICTDest";

  public static final String k_JPEGQualityParamName = "JPEG.Quality";
  public static final String k_PNGCompressionTypeParamName = "PNG.CmprType";

  // references to the helper objects
  public PictureDest rtfPictDestHelper = new PictureDest(null);

  /**
   * List containing the configured treeprocessors.
   */
  protected ArrayList treeProcessors = new ArrayList();
  /**
   * The main document destination.
   */
  protected RtfDocumentDest rootDestination;
  /**
   * The current codepage configured in the source document.
   * Use the currentCodePage to determine the
   * appropriate character encoding translation routines.
   */
  protected int currentCodepage = 0;
  /**
   * The default encoding configured in the source document.
   * Use the defaultEncoding to determine the
   * appropriate character encoding translation routines.
   */
  protected int defaultEncoding = 1252;
  /**
   * Number of upcoming group characters/tokens to skip.
   */
  protected int skipCount = 0;
  /**
   * The DOM node currently responsible for
   * text output.
   */
  protected Node currentNode = null;
  /**
   * The tree builder instance responsible for
   * handling the text output.
   */
  protected LayoutContext treeBuilder = null;

  /**
   * Text comments collected during a conversion; after processing the whole stack is published as
   * the pipeline variable "rtfimport:DocComments".
   */
  protected Stack comments = new Stack();

  // Layout optimization automata

  /**
   * Current nesting depth of styles which are designated literal (i.e. "code")
   */
  protected int literalStyleDepth = 0;

  /**
   * Nesting depth of field result destinations.
   */
  protected int fieldResultDepth = 0;

  /**
   * Contains the ids of all styles which are literal paragraph styles.
   */
  protected Vector literalParagraphStyleIds = new Vector();

  /**
   * Contains the ids of all styles which are literal character styles.
   */
  protected Vector literalCharacterStyleIds = new Vector();

  // Layout customization options

  /**
   * The resolution of the document in pixels/inch, as configured in the import preferences.
   */
  public int prefDocumentResolution = 96;

  /**
   * Determines whether to use WMF substitution graphics in case of an EMF graphics object (true = yes, false = no).
   */
  public boolean prefUseWMFSubstitute = false;

  /**
   * Determines whether the section marked as "code style" in the RTF stylesheet are to be treated as literals <PRE> (true) or not (false = default).
   */
  public boolean prefUseLiteralStyles = false;

  /**
   * Contains the names of all styles which are literal paragraph styles.
   */
  public String prefLiteralParagraphStyleNames = "";

  /**
   * Contains the names of all styles which are literal character styles.
   */
  public String prefLiteralCharacterStyleNames = "";

  /**
   * The mode for including MathML style and formula data in the XML stream.
   */
  public String prefMathMLMode = "none";

  /**
   * Contains the names of all styles which are literal MathML character styles.
   */
  public String prefMathMLCharStyles = "";

  /**
   * Created per run in performAction; the position getters return -1 while it is still null.
   */
  private RtfTokenizer tokenizer = null;

  /**
   * Pairs of (generated name, style) built by addPageRule; the stack position fixes the number in
   * each name.
   */
  private Stack pageRules = new Stack();
  private BookmarkHandler bookmarkHandler = null;

  private UnitConverter unitConverter = new UnitConverter();
  /**
   * Resolved afresh at the start of every performAction from TemporaryItemsFolder, falling back to
   * the application temp directory.
   */
  private String extractedItemsFolder = ""; // Folder for storing extracted items

  private String sourceDocSystemID = "";

  /**
   * The tokenizer stays null until performAction creates one, so position queries made before a
   * run return -1.
   */
  public RtfImporter(Pipeline parent) {
    super(parent);
    tokenizer = null;
  }

  /**
   * Constructs a new object with no specific
   * owner.
   */
  public RtfImporter() {
    tokenizer = null;
  }

  /**
   * Resets the component's internal state
   * before each conversion activity.
   */
  public void reset() {
    // Runs the superclass reset first and then rebuilds per-document state. defaultEncoding is 0
    // here, unlike its 1252 field initializer, until a codepage token sets it. The namespace
    // prefixes uci, css, csso, cssc and cssx are registered on the DOM helper so that later output
    // can use them.
    super.reset();
    currentCodepage = 0;
    defaultEncoding = 0;
    skipCount = 0;
    pageRules = new Stack();
    comments = new Stack();
    // A fresh BookmarkHandler per reset, so bookmarks never carry over between documents.
    bookmarkHandler = new BookmarkHandler(this);
    getDoc().initDocument();
    getDoc().getNamespaceContext().addNamespace("uci", "http://www.infinity-loop.de/namespace/2006/upcast-internal");
    getDoc().getNamespaceContext().addNamespace("css", "http://www.infinity-loop.de/namespace/2006/upcast-css");
    getDoc().getNamespaceContext().addNamespace("csso", "http://www.infinity-loop.de/namespace/2006/upcast-cssoverride");
    getDoc().getNamespaceContext().addNamespace("cssc", "http://www.infinity-loop.de/namespace/2006/upcast-cssclass");
    getDoc().getNamespaceContext().addNamespace("cssx", "http://www.infinity-loop.de/namespace/cssx");
    // Installs the RTF style units map on the pipeline, so CSS values written later are read in
    // those units.
    getPipeline().setCssUnitsMap(RtfStyle.getDefaultUnitsMap());
  }

  /**
   * Fetches the XNode user data that the pipeline's DomHelper has attached to a DOM node.
   */
  public XNode getXNode(Node n) throws UpcastException {
    return getPipeline().getDomHelper().getUserInfo(n);
  }

  /**
   * Returns the internal class identifier for this Module
   * @return java.lang.String
   */
  public String getInternalComponentClassName() {
    return "rtfimport";
  }

  /**
   * Returns the version of the module.
   * @return int
   */
  /**
   * Whether an embedded object's content is read as content (new style) rather than as a section
   * (parameter UseNewObjectStyle, off by default).
   */
  public boolean useNewObjectStyle() {
    // Reads UseNewObjectStyle afresh on each call and defaults to false when the parameter is
    // unset.
    return getParameterBoolean("UseNewObjectStyle", false);
  }

  /** the highest form field format version this importer reads */
  public int getFormFieldVersion() {
    return 2;
  }

  public int getVersion() {
    // Packs major version 1 into the high byte and minor 0 into the low byte, giving 256.
    return (1 << 8) + 0;
  }

  /**
   * Returns the displayed name of this component.
   * @return java.lang.String
   */
  public String getDisplayedComponentClassName() {
    return "RTF Importer (upCast)";
  }

  /**
   * Returns the user interface shorthand identifier for this
   * module.
   * @return java.lang.String
   */
  public String getModuleUIShorthand() {
    return "RTFI";
  }

  /**
   * Document-scoped counter, set back to 0 by resetUniqueIds before each conversion.
   */
  protected long uniqueIdCounter = 0;

  /**
   * Returns a sequence number that is unique within this document.
   *
   * @return long
   */
  public long getUniqueIdDocument() {
    // Pre-increments, so the first id after a reset is 1, then 2, and so on.
    uniqueIdCounter++;
    return uniqueIdCounter;
  }

  /**
   * Returns a string representation of the sequence number.
   *
   * @return java.lang.String
   */
  public String getUniqueIdDocumentString() {
    // Decimal text of the next id; each call consumes a number.
    return Long.toString(getUniqueIdDocument());
  }

  /**
   * Resets the document-level unique ID counter.
   */
  protected void resetUniqueIds() {
    this.uniqueIdCounter = 0;
  }

  /**
   * Performs the actual conversion of the RTF document.
   */
  public AbstractComponent.ExecutionResult performAction() {

    // Sequence: resolve the source, set the temp folder, record the system id, optionally
    // pre-convert via the Office bridge, parse every token, then close the streams, run the tree
    // processors, delete the temporary file and publish the comments. Every path returns CONTINUE,
    // so a failed import does not halt the pipeline.
    Object rtfOleDataObject = null;
    InputProxy fileToProcess = toInputProxy(getParameterObjectResolve("SourceFile", null));
    // The temporary folder is resolved on each run so getExtractedItemsFolder reflects the current
    // configuration.
    extractedItemsFolder = new DiskFile(
        getParameterStringResolve("TemporaryItemsFolder",
                                  HostProperties.getAppTmpDir()),
        true).toLocalPathString();
    InputStream rtfToProcess = null;

    // skip any whitespace following a token
    boolean needWhite = false;

    InputProxy rtfFileSource = fileToProcess;

    if (fileToProcess.getSystemId() != null) {
      // Kept as a local path for makePositionString and for other helpers reading
      // getSourceDocSytemID.
      sourceDocSystemID = (new DiskFile(fileToProcess.getSystemId())).
          toLocalPathString();
    }

    // Store this converter module for later retrieval.
    this.setPipelineVariable("rtfimport:ImporterObject", this);

    // By Java precedence this is (WordLinkMode is "all" AND host platform is 1) OR (a system id
    // exists AND the file is a Word binary). A Word binary file therefore always takes the bridge
    // route, whatever the mode.
    boolean useWordLink = getParameterString("WordLinkMode", "doc").equals("all")
                          && HostProperties.getHostPlatform() == 1 ||
                          (fileToProcess.getSystemId() != null &&
                           Utility.isWordBinaryFile(new DiskFile(fileToProcess.
        getSystemId())));
    // hook up Word gateway class for premacro'ing

    if (useWordLink) {
      getPipeline().getAppObject().reestablishOfficeGateway();

      getProgressMeter().setStatus("Preprocessing " +
                                    fileToProcess.getSystemId() +
                                    " ...");

      try {
        // From here on rtfFileSource points at the temporary RTF produced by the bridge;
        // fileToProcess still holds the original document.
        rtfFileSource = new InputProxy(runWordLinkConversion(fileToProcess.
            getSystemId()));
      }
      catch (Exception e) {
        (new UpcastException(e)).flushToLogger(getLogger());
        // A bridge exception is logged and the module ends without importing anything.
        return AbstractComponent.ExecutionResult.CONTINUE;
      }
    }

    // end premacro

    resetUniqueIds();

    InputStream rtfByteStream = rtfFileSource.getByteStream();

    if (rtfByteStream == null) {
      // With no byte stream nothing can be parsed, so message -39 is issued and the run ends
      // early.
      issueMessage(-39, new Object[] {rtfFileSource});

      return AbstractComponent.ExecutionResult.CONTINUE;
    }
    else {
      try {
        // 128 * 1024 = 131072-byte buffer around the raw stream; both streams are closed after
        // parsing.
        rtfToProcess = new BufferedInputStream(rtfByteStream, 128 * 1024);
      }
      catch (Exception e) {
        issueMessage(-39, new Object[] {fileToProcess});
      }
    }

    RtfDestination destination = null;

    RtfToken token = null;

    // The root destination is both the starting destination and the fallback target of the loop
    // below, so it must be set up before the tree builder that receives it.
    destination = rootDestination = new RtfDocumentDest(this);
    rootDestination.initDocument();
    treeBuilder = new LayoutContext(this, rootDestination, this.getPipeline());
    // Built after treeBuilder, because PictureDest takes the tree builder, which is null before
    // this point.
    rtfPictDestHelper = new PictureDest(getTreeBuilder());

    tokenizer = new RtfTokenizer(rtfToProcess, getPipeline());
    tokenizer.setProgressListener(getPipeline().getProgress());
    try {
      // available() is only an estimate of bytes readable without blocking; if it throws, the
      // tokenizer keeps whatever buffer size it had.
      tokenizer.setBufferSize((long) rtfByteStream.available());
    }
    catch (IOException ioe) {}
    getPipeline().getProgress().setStatus("Importing RTF File...");
    getPipeline().getAppObject().incrementConversionCounter(1);

    // Under a restricted licence a warning text is pushed onto the comments stack before parsing
    // starts.
    if (getLicensingState(getPipeline().getEffectiveLicense(), getPipeline().getRunMode())
        == UpcastLicense.LicenseStatus.RestrictedlyLicensed) {
      addCommentEvaluationWarning();
    }

    try {
      boolean error = false;

      // The loop stops on end of input (null token), on a failed root dispatch, or when the
      // pipeline reports an abort.
      while ( (token = this.getNextTokenNormalized()) != null && error == false &&
             !getPipeline().isAborted()) {

        if (token.isControlWord()) {
          // A control word drops any pending separator, so a type-4 token directly before a
          // control word is never emitted.
          needWhite = false;

          switch (token.getType()) {
            // switch out of current destination
            case 100:
              // Type 100 forces a return to the root destination before this very token is
              // dispatched there.
              destination = rootDestination;
              break;

          }

          // process the control symbol
          if (!destination.dispatch(token)) {
            throw new DestinationException(
                "Error during RTF symbol dispatching.");
          }

        }
        else {
          // This "non-control word" stuff is getting hairy. Basically, we get
          // these kinds of items: "Text blabla\par" and "Text\rtlch text2"
          // we need to switch out of rtlch mode as soon as we encounter some
          // real text
          switch (token.getType()) {
            // handle control characters
            case 4:
              // A type-4 token is not dispatched itself; it is replaced by a synthetic RtfToken(4,
              // 0) that is emitted one step late. With text, 4, 4, text, the second 4 and the
              // final text each emit one synthetic token, so two are emitted in all.
              if (needWhite) {
                if ( (destination.dispatch(new RtfToken(4, 0))) ==
                    false) {
                  throw new DestinationException(
                      "Error during RTF symbol dispatching.");
                }
              }

              needWhite = true;
              break;

            default:
              if (needWhite) {
                // Flushes the separator held back from an earlier type-4 token before ordinary
                // content.
                if (! (destination.dispatch(new RtfToken(4, 0)))) {
                  throw new DestinationException(
                      "Error during RTF symbol dispatching.");
                }
                needWhite = false;
              }
              if (! (destination.dispatch(token))) {
                // A sub-destination that rejects a token hands control back to the root; the
                // rejected token is not dispatched again.
                if (destination != rootDestination) {
                  // switch back to the root destination
                  destination = rootDestination;
                  continue;
                }
                else {
                  // Only a rejection by the root destination ends parsing.
                  error = true;
                }
              }
          } // end switch rtf token type
        } // end if types not equal
      } // end while
      // make sure any runaway elements are shut down properly
      treeBuilder.processCommand(2);

    }
    catch (Exception fne) {
      // Any exception ends parsing; the report carries file:line:column and byte offset from
      // makePositionString. The processCommand(2) call inside the try is skipped in that case.
      fne.printStackTrace();
      issueMessage(-41, new Object[] {makePositionString(),
                   fne});
    }

    try {
      // Both the buffered wrapper and the raw stream are closed; close failures are ignored.
      rtfToProcess.close();
      rtfByteStream.close();
    }
    catch (Exception e2) {}

    // The fixed processors are registered before the configuration-dependent ones, and
    // runTreeProcessors executes them in that order.
    registerTreeProcessors(this.getPipeline()); // register the fixed treeprocessors
    registerFinalTreeProcessors(this.getPipeline()); // register the final treeprocessors
    runTreeProcessors();
    // The bridge output is a temporary file and is deleted unless KeepTempItems is true; a failed
    // delete only issues message -61.
    if (useWordLink && getParameterBoolean("KeepTempItems", false) == false) {
      try {
        (new DiskFile(rtfFileSource.getSystemId())).delete();
      }
      catch (Exception eex) {

        issueMessage(-61, new Object[] {rtfFileSource.getSystemId()});
      }
    }

    setPipelineVariable("rtfimport:DocComments", getComments());

    // Both are released, so getTreeBuilder returns null after a run and calcPositionedBoxDiffStyle
    // can only be used during performAction.
    rtfPictDestHelper = null; // reduce memory footprint
    treeBuilder = null;

    return AbstractComponent.ExecutionResult.CONTINUE;
  }

  /**
   * Returns the next raw token found in the RTF input stream.
   * The tokens generated in this step will generally pertain to control
   * words that have a meaning on the structural level only, such as
   * {, }, \rtf, {\*, and the like. In general, the tokens
   * returned will not be particularly useful for determining the
   * content of the RTF document.
   *
   * @return de.lanrovia.upcast.rtf.RtfToken
   */
  public RtfToken getNextTokenRaw() {
    // Bypasses normalization: skipCount, codepage updates and lookahead handling are all left out.
    return tokenizer.nextToken();
  }

  /**
   * Returns the next token found in the RTF input stream
   * subject to normalization of abstract symbols. Specifically,
   * revision marks, unicode and such are to be normalized here.
   * Tokens in this step can be regarded as straight-forward
   * content, ie. characters and their attributes and such.
   */
  public RtfToken getNextTokenNormalized() throws UpcastException {

    // Fetches tokens until one qualifies, remaps special symbols and codepage switches, decodes
    // character tokens through the current font's encoding, and peeks two tokens ahead for
    // note-reference markers.
    RtfToken token = null;
    boolean tokenFound = false;
    boolean domainLock = false;

    do {
      // End of input returns null at once, which ends the loop in performAction.
      token = tokenizer.nextToken();
      if (token == null) {
        return null;
      }

      // A type-50 token is never returned; it only makes the next returned token forced into the
      // text domain.
      if (token.getType() != 50) {
        // With skipCount 0 the token is returned, flagged as forced-text only if a type-50 token
        // came just before it.
        if (skipCount == 0) {
          if (domainLock == true) {
            token.setForceTextDomain(true); // flag the token as "forced to be normal domain"
          }
          tokenFound = true;
        }
        else if ( (token.getType()) == 3) {
          skipCount--;
        }
        else {
          // Any other token cancels the rest of the skip and is returned, but without the
          // forced-text flag.
          skipCount = 0;
          tokenFound = true;
        }
        domainLock = false;
      }
      else {
        domainLock = true; // next token MUST be generated by the text domain
      }
    }
    while (tokenFound == false);

    switch (token.getType()) {
      case 129:
        // Each "onlyUnicode" case here rewrites the token to one fixed code point, so the
        // destinations receive it as a plain character.
        token.setDomain("onlyUnicode");
        token.setValue(12);
        break;
      case 130:
        token.setDomain("onlyUnicode");
        token.setValue(8221);
        break; //   8221 = 201D    "

      case 133:
      case 754:
        // These codepage cases keep currentCodepage, defaultEncoding and the Unicode translator in
        // step; the token itself passes on unchanged.
        currentCodepage = 1252;
        defaultEncoding = 1252;
        this.getUnicodeTranslator().setCodepage(defaultEncoding);
        break;

      case 134:
        // The codepage number is carried in the token's value.
        currentCodepage = token.getValue();
        this.getUnicodeTranslator().setCodepage(token.getValue());
        defaultEncoding = currentCodepage;
        break;

      case 239:
        token.setDomain("onlyUnicode");
        token.setValue(8226);
        break;
      case 240:
        token.setDomain("onlyUnicode");
        token.setValue(8211);
        break; //   8211 = 2013
      case 241:
        token.setDomain("onlyUnicode");
        token.setValue(8212);
        break; //   8212 = 2014
      case 242:
        token.setDomain("onlyUnicode");
        token.setValue(8216);
        break; //   8216 = 2018    '
      case 243:
        token.setDomain("onlyUnicode");
        token.setValue(8217);
        break; //   8217 = 2019    '
      case 244:
        token.setDomain("onlyUnicode");
        token.setValue(8220);
        break; //   8220 = 201C    "
      case 245:
        token.setDomain("onlyUnicode");
        // The number of following type-3 tokens to drop is taken from the root destination's
        // current font id.
        skipCount = rootDestination.getCurrentFontId();
        break;

      case 247:
        currentCodepage = 10000;
        defaultEncoding = 10000;
        this.getUnicodeTranslator().setCodepage(10000);
        break;
      case 248:
        currentCodepage = 437;
        this.getUnicodeTranslator().setCodepage(437);
        defaultEncoding = 437;
        break;
      case 249:
        currentCodepage = 850;
        this.getUnicodeTranslator().setCodepage(850);
        defaultEncoding = 850;
        break;

      case 355:
        token.setDomain("onlyUnicode");
        token.setValue(9);
        break; //   9 tab
      case 356:
        token.setDomain("onlyUnicode");
        token.setValue(8232);
        break; //   8232 = 2028
      case 659:
        token.setDomain("onlyUnicode");
        token.setValue(57346);
        break;

      case 683:
        token.setDomain("onlyUnicode");
        token.setValue(8195);
        break;

      case 684:
        token.setDomain("onlyUnicode");
        token.setValue(8194);
        break;

      case 685:
        token.setDomain("onlyUnicode");
        token.setValue(8197);
        break;

      case 996:
        token.setDomain("onlyUnicode");
        token.setValue(8204);
        break;

      case 997:
        token.setDomain("onlyUnicode");
        token.setValue(8205);
        break;

      case 998:
        token.setDomain("onlyUnicode");
        token.setValue(131);
        break;
      case 999:
        token.setDomain("onlyUnicode");
        token.setValue(130);
        break;

      case 1000:
        token.setDomain("onlyUnicode");
        token.setValue(8207);
        break;
      case 1001:
        token.setDomain("onlyUnicode");
        token.setValue(8206);
        break;

      default:
        break;
    }

    if (token.getType() == 3) {
      // Type-3 tokens are decoded through the encoding of the current font; currentCodepage
      // follows that font's codepage.
      FontDescriptor encoding = rootDestination.
          getEncodingWithCodepage();
      currentCodepage = encoding.getCodepage();

      char chr = getUnicodeTranslator(1252).decodeChar(
          encoding,
          (char) token.getValue());
      if (chr != '\ufffe') {
        token.setValue( (int) chr);
        token.setDomain("onlyUnicode"); // mark the token to be generated in the unicode domain only

      }
      else {
        return getNextTokenNormalized();
      }

    }
    else if (token.getType() == 6) {
      // Type-6 tokens use decodeRtfChar and have no sentinel check, so they are always returned.
      FontDescriptor encoding = rootDestination.
          getEncodingWithCodepage();
      currentCodepage = encoding.getCodepage();
      token.setValue(getUnicodeTranslator(1252).decodeRtfChar(encoding,
          (char) token.getValue()));
    }
    // Looks two tokens ahead without consuming them. On type 108 or 357 the marker object is
    // inserted before the current token is returned and dispatched, so it precedes that token's
    // output.
    RtfToken nextToken = tokenizer.peekAhead(2);
    if (nextToken != null) {
      switch (nextToken.getType()) {
        case 108:
        case 357:
          getTreeBuilder().processCommand(36);

          RtfStyle activeStyle = this.getCurrentStyle();

          // Only the style names footnote reference, endnote reference and annotation reference
          // get the _noterefinst id; the marker object below is inserted for any style.
          if (activeStyle.getStyleName().equals(
              "footnote reference") ||
              activeStyle.getStyleName().equals(
              "endnote reference") ||
              activeStyle.getStyleName().equals(
              "annotation reference")) { // mark this span as a note reference instruction

            activeStyle.putObject(activeStyle.
                                  getCharacterProps(), "_noterefinst",
                                  RtfStyle.
                                  nextId());
          }

          getTreeBuilder().insertObject(11,
              new Character('\ue001'));
          break;
        default:
        break;
      }
    }

    return token;
  }

  /**
   * Returns a string representation of the object.
   * @return java.lang.String
   */
  public String toString() {
    // Identity hash instead of field values, so two importers are told apart in logs.
    return "RTFImporter@" + System.identityHashCode(this);
  }

  /**
  * Returns a string representation of the specified RtfStyle that uses
  * several CSS style rules.
  * @return java.lang.String
  * @param style de.lanrovia.upcast.rtf.RtfStyle
  */
  public String getCSS2StyleRepresentation(RtfStyle style,
                                           boolean prettyPrint,
                                           CSSUnitsMap uMap) {
    // Style type 1 becomes an inline display, every other type a block display; the style's own
    // property list follows.
    final RtfStyle target = style;
    StringBuffer cssPropList = new StringBuffer(512);

    String nl = (prettyPrint ? HostProperties.getLineSep() : "");
    String indent = (prettyPrint ? "      " : "");

    switch (target.getStyleType()) {
      case 1:
        cssPropList.append(indent + "display: inline; " + nl);
        break;
      default:
        cssPropList.append(indent + "display: block; " + nl);
        break;
    }
    if (target.getTabs() != null) {
      // The shift modifies the style's own tab set, so each call shifts it again. For example,
      // with left margin 360 a tab at 720 becomes 360 after one call.
      target.getTabs().shiftPositions( -target.getLeftMargin());
    }

    // Passing a null filter takes every property of the style.
    cssPropList.append(target.toCssPlain(target.getAllProperties((CSSPropertyFilter) null), prettyPrint, uMap));

    return cssPropList.toString();

  }

  /**
   * Returns a list of all styles that have been recognized in the document.
   * @return java.util.Enumeration
   */
  public Enumeration getStyleKeys() {
    // Delegates to whatever table getStyleTableNative returns; its keys form the enumeration.
    return this.getStyleTableNative().getKeys();
  }

  /**
   * Returns a list of all colors that have been recognized in the document.
   * @return java.util.Set
   */
  public Set getColorKeys() {
    // The ids come from the table returned by getColorTableNative.
    return getColorTableNative().getListIds();
  }

  /**
   * Returns the line in the RTF stream that is currently being processed.
   */
  public long getCurrentLine() {
    if (tokenizer != null) {
      return tokenizer.getLine();
    }
    return -1;
  }

  /**
   * Returns the column in the current line of the RTF stream that is currently
   * being processed.
   */
  public long getCurrentColumn() {
    if (tokenizer != null) {
      return tokenizer.getColumn();
    }
    return -1;
  }

  /**
   * Returns the byte offset in the RTF stream that is currently being processed.
   */
  public long getCurrentByteOffset() {
    if (tokenizer != null) {
      return tokenizer.getOffset();
    }
    return -1;
  }

  /**
   * Returns a short string indicating the position in the RTF stream that is
   * being processed.
   * @return String A location string for debugging purposes.
   */
  public String makePositionString() {
    // Produces text such as "doc.rtf:12:5, byteoffs=340"; before a tokenizer exists the three
    // numbers are -1.
    return (new DiskFile(getSourceDocSytemID())).getName() +
        ":" +
        getCurrentLine() + ":" + getCurrentColumn() + ", byteoffs=" +
        getCurrentByteOffset();

  }

  /**
   * Register a LiteralStyleWalker that applies additional literal processing
   * of paragraphs that are formatted according to the "code style".
   */
  public void setupLiteralProcessor(Pipeline pipeline, RtfImporter importer, DomHelper dom) {
    // Nothing is registered unless LiteralProcessing was enabled through updateConfiguration.
    if (this.prefUseLiteralStyles) {
      List literalParagraphNames = new ArrayList();
      List literalCharacterNames = new ArrayList();

      // Unless MathMLMode is "none", the MathML character style names are appended to the literal
      // character names and handled the same way.
      if (!this.prefMathMLMode.equals("none")) {
        literalCharacterNames = Utility.arr2ArrayList(Utility.
                                                           resolveArgumentString(this.
            prefLiteralCharacterStyleNames + " " + this.prefMathMLCharStyles,
                                               null));
      }
      else {
        literalCharacterNames = Utility.arr2ArrayList(Utility.
            resolveArgumentString(this.prefLiteralCharacterStyleNames,
                                  null));
      }

      literalParagraphNames = Utility.arr2ArrayList(Utility.
          resolveArgumentString(this.prefLiteralParagraphStyleNames,
                                null));

      // Names are looked up as type 2 (paragraph) and type 1 (character) styles; -1 means not
      // found and the name is dropped.
      int index = 0;
      int style;
      this.literalParagraphStyleIds = new Vector();
      for (index = 0; index < literalParagraphNames.size(); index++) {
        style = this.getStyleTableNative().findStyleId( (String)literalParagraphNames.get(index),
            2);
        if (style != -1) {
          this.literalParagraphStyleIds.add( IntegerCache.valueOf(style));
        }
      }

      this.literalCharacterStyleIds = new Vector();
      for (index = 0; index < literalCharacterNames.size(); index++) {
        style = this.getStyleTableNative().findStyleId( (String)literalCharacterNames.get(index),
            1);
        if (style != -1) {
          this.literalCharacterStyleIds.add( IntegerCache.valueOf(style));
        }
      }

      // The walker is registered only if at least one configured name matched a style in this
      // document.
      if (this.literalParagraphStyleIds.size() > 0 || this.literalCharacterStyleIds.size() > 0) {
        this.registerTreeProcessor(new LiteralStyleWalker(pipeline,
            importer, dom));
      }
    }
  }

  /**
   * Returns the font table of the document.
   * @return de.lanrovia.upcast.rtf.FontTableHandler
   */
  public FontTableHandler getFontTableNative() {
    // These accessors all delegate to the root destination, so they are only valid once
    // performAction has created it.
    return getRootDestination().getFontTable();
  }

  public StyleTable getStyleTableNative() {
    return getRootDestination().getSection();
  }

  public ListTableHandler getColorTableNative() {
    return getRootDestination().getStyleSheet();
  }

  public ListTableHandler getListTable() {
    // Returns the same handler as getColorTableNative.
    return getColorTableNative();
  }

  public RtfListDefsDest getListTableNative() {
    return getRootDestination().getListTable();
  }

  public ListTable getListOverrideTableNative() {
    return getRootDestination().getColorTable();
  }

  public DocInfoHandler getInfoTableNative() {
    return getRootDestination().getParagraphProps();
  }

  /**
   * Returns the DOM node that is responsible for text output.
   * @return org.w3c.dom.Node
   */
  public Node getCurrentNode() {
    return currentNode;
  }

  /**
   * Sets the DOM node responsible for text output. This is
   * mainly an internal method.
   * @param p org.w3c.dom.Node
   */
  public void setCurrentNode(Node p) {
    // Not validated; the caller owns which node receives text output.
    currentNode = p;
  }

  public DomHelper getDoc() {
    return getPipeline().getDomHelper();
  }

  public final String getSourceDocSytemID() {
    return sourceDocSystemID;
  }

  public LayoutContext getTreeBuilder() {
    return treeBuilder;
  }

  /**
   * Returns the RTF style of the current active nesting level.
   * @return de.lanrovia.upcast.rtf.RtfStyle
   */
  public RtfStyle getCurrentStyle() {
    // The style of the innermost open group on the root destination's group stack.
    return rootDestination.getCurrentGroup();
  }

  public RtfDocumentDest getRootDestination() {
    return rootDestination;
  }

  public Stack getStyleStack() {
    return getRootDestination().getGroupStack();
  }

  public int getDefaultEncoding() {
    return defaultEncoding;
  }

  public final UnitConverter getUnitConverter() {
    return unitConverter;
  }

  /**
   * Determines if there is a style table in the document.
   * @return boolean
   */
  public boolean hasStyles() {
    // True whenever getStyleTableNative returns a non-null table.
    return getStyleTableNative() != null;
  }

  /**
   * Determines if there is a color table in the document.
   * @return boolean
   */
  public boolean hasColors() {
    return getColorTableNative() != null;
  }

  /**
   * Returns the number of styles in the document.
   * @return int
   */
  public int numberOfStyles() {
    // 0 when there is no style table, otherwise that table's size.
    return hasStyles() ? getStyleTableNative().size() : 0;
  }

  public RtfTokenizer getTokenizer() {
    return tokenizer;
  }

  /**
   * Queries whether we're still somewhere within a field destination.
   *
   * @return boolean
   */
  public boolean isInFieldResult() {
    // A depth rather than a flag, so nested fields need matching enter and exit calls; the state
    // stays true while any level is open.
    return fieldResultDepth > 0;
  }

  /**
   * Signals that we've just entered a field destination.
   */
  public void enterFieldResult() {
    ++fieldResultDepth;
  }

  /**
   * Signals that we're about to exit a field destination.
   */
  public void exitFieldResult() {
    --fieldResultDepth;
  }

  /**
   * Queries whether the importer is currently somewhere within a "literal style" context.
   * @return boolean
   */
  public boolean isInLiteralStyle() {
    // Same depth counting as fields: true while at least one literal context is open.
    return this.literalStyleDepth > 0;
  }

  /**
   * Signals that we've just entered a "literal style" context.
   */
  public void enterLiteralStyle() {
    ++this.literalStyleDepth;
  }

  /**
   * Signals that we're about to exit a "literal style" context.
   */
  public void exitLiteralStyle() {
    --this.literalStyleDepth;
  }

  /**
   * Returns a list of all styleids that denote styles which are literal paragraphs
   */
  public Vector getLiteralParagraphStyleIds() {
    // Filled by setupLiteralProcessor and replaced with a new Vector on each call, so old
    // references go stale.
    return this.literalParagraphStyleIds;
  }

  /**
   * Returns a list of all styleids that denote styles which are literal character spans
   */
  public Vector getLiteralCharacterStyleIds() {
    return this.literalCharacterStyleIds;
  }

  public int scale72dpiToOutputRez(double dx) {
    // Truncates toward zero: 72 units at 96 dpi give 96, and 10 give 13.33, returned as 13.
    return (int) (dx * (this.prefDocumentResolution / 72.0));
  }

  public BookmarkHandler getBookmarkHandler() {
    return this.bookmarkHandler;
  }

  /**
   * Initializes the component with the default configuration.
   */
  public void initializeConfiguration() {
    // The defaults here pair with the names read in updateConfiguration and performAction;
    // updateConfiguration must run for the pref* fields to change.
    super.initializeConfiguration();

    this.setParameter("SourceFile", "${pipeline:SourceFile}");
    this.setParameter("TemporaryItemsFolder",
                      "${pipeline:TemporaryItemsFolder}");
    this.setParameter("IncludeImages", Boolean.TRUE);
    this.setParameter("LiteralProcessing", Boolean.FALSE);
    // The quotes are part of the value; resolveArgumentString splits these strings in
    // setupLiteralProcessor.
    this.setParameter("LiteralParStyle", new String("\"LITERAL\""));
    this.setParameter("LiteralCharStyle", new String("\"LITERALCHAR\""));

    this.setParameter("ImageRenderingResolution", IntegerCache.valueOf(96));
    this.setParameter("DefaultPixmapResolution", "*");
    this.setParameter("InlineReferencedImages", Boolean.FALSE);
    this.setParameter("LinkedImagesHandling", "linkupdate");

    this.setParameter("WMFDestFormat", kJPEGFormatParamValue);
    this.setParameter("EMFDestFormat", kUseWMFSubstitutionFormatParamValue);
    this.setParameter("JPEGDestFormat", kNoChangeFormatParamValue);
    this.setParameter("PNGDestFormat", kNoChangeFormatParamValue);
    this.setParameter("PICTDestFormat", kJPEGFormatParamValue);

    // Each image prefix receives JPEG quality 100 and PNG compression "default", for example
    // "PICTDest.PNG.CmprType" = "default".
    this.setParameter(k_WMFPrefixParamName + "." + k_JPEGQualityParamName,
                      IntegerCache.valueOf(100));
    this.setParameter(k_WMFPrefixParamName + "." + k_PNGCompressionTypeParamName,
                      kPNGCmprTypeDefaultParamValue);
    this.setParameter(k_JPEGPrefixParamName + "." + k_JPEGQualityParamName,
                      IntegerCache.valueOf(100));
    this.setParameter(k_JPEGPrefixParamName + "." + k_PNGCompressionTypeParamName,
                      kPNGCmprTypeDefaultParamValue);
    this.setParameter(k_PNGPrefixParamName + "." + k_JPEGQualityParamName,
                      IntegerCache.valueOf(100));
    this.setParameter(k_PNGPrefixParamName + "." + k_PNGCompressionTypeParamName,
                      kPNGCmprTypeDefaultParamValue);
    this.setParameter(k_PICTPrefixParamName + "." + k_JPEGQualityParamName,
                      IntegerCache.valueOf(100));
    this.setParameter(k_PICTPrefixParamName + "." + k_PNGCompressionTypeParamName,
                      kPNGCmprTypeDefaultParamValue);

    this.setParameter("HoistCommonInlines", new Boolean(true));
    this.setParameter("RemoveEmptyInlines", new Boolean(false));
    this.setParameter("DefaultFontSize", new String("*"));
    this.setParameter("ObjectHandling", new String("image"));
    this.setParameter("ApplyListHeuristics", Boolean.TRUE);
    this.setParameter("FlattenListStructures", Boolean.FALSE);
    this.setParameter("UseCSSForPagebreaks", Boolean.FALSE);
    this.setParameter("WordLinkMode", "doc");
    this.setParameter("WordLinkCommand", "");
  }

  /**
   * Update (pre-compile) the internal representation of
   * the component's configuration. This method must be called
   * after each change of the component configuration for the new
   * values to take effect.
   */
  public void updateConfiguration() {

    // 0 is treated as unset and becomes 96; other values are clamped to 20..360, so 500 becomes
    // 360 and 10 becomes 20, each clamp issuing message -90.
    int tmpPref = this.getParameterInt("ImageRenderingResolution", 96);
    this.prefDocumentResolution = (tmpPref == 0) ? 96 : tmpPref;
    if (this.prefDocumentResolution < 20) {
      issueMessage(-90,
                   new Object[] {IntegerCache.valueOf(this.prefDocumentResolution),
                   IntegerCache.valueOf(60)});
      this.prefDocumentResolution = 20;
    }
    if (this.prefDocumentResolution > 360) {
      issueMessage(-90,
                   new Object[] {IntegerCache.valueOf(this.prefDocumentResolution),
                   IntegerCache.valueOf(360)});
      this.prefDocumentResolution = 360;
    }
    // The converter is rebuilt from the clamped resolution, so EMU/PT/TW conversions follow it.
    this.unitConverter = new UnitConverter(this.prefDocumentResolution);
    this.prefUseLiteralStyles = this.getParameterBoolean("LiteralProcessing",
        false);
    this.prefLiteralParagraphStyleNames = this.getParameterString("LiteralParStyle",
        "\"LITERAL\"");
    this.prefLiteralCharacterStyleNames = this.getParameterString("LiteralCharStyle",
        "\"LITERALCHAR\"");
    this.prefMathMLMode = this.getParameterString("MathMLMode", "none");
    this.prefMathMLCharStyles = this.getParameterString("MathMLCharStyles", "");
    // Called last, after this module's fields are set.
    super.updateConfiguration();
  }

  /**
   * Page styles are compared by the text buildPageRule produces with fixed arguments, so two
   * styles giving the same rule count as duplicates. Returns false for a duplicate; otherwise
   * stores it under pageStyleN, where N is the new size (first pageStyle1, then pageStyle2).
   */
  public boolean addPageRule(RtfStyle style) {
    int i;

    for (i = 0; i < this.pageRules.size(); i++) {
      RtfStyle curStyle = (RtfStyle)
          ((Pair) this.pageRules.elementAt(i)).
          second();
      if (style.buildPageRule(false, null, 5,
                              1, null).equals(
          curStyle.buildPageRule(false, null, 5,
                                 1, null))) {
        return false;
      }
    }

    this.pageRules.push(new Pair("pageStyle" +
                                 (this.pageRules.size() + 1), style));

    return true;

  }

  /**
   * Uses the same rule-text comparison as addPageRule and returns the first matching name, or null
   * when the style was never added.
   */
  public String getPageRuleName(RtfStyle style) {

    for (int i = 0; i < this.pageRules.size(); i++) {
      Pair token = (Pair) this.pageRules.elementAt(i);
      RtfStyle curStyle = (RtfStyle) token.second();
      if (style.buildPageRule(false, null, 5,
                              1, null).equals(
          curStyle.buildPageRule(false, null, 5,
                                 1, null))) {
        return (String) token.first();
      }
    }
    return null;
  }

  public Vector getPageRules() {
    // Returns the live stack, so changes made by a caller affect later name lookups.
    return this.pageRules;
  }

  /**
   * Registers the fixed tree processors using the public
   * registerTreeProcessor method.
   *
   * @param app The pipeline object.
   */
  protected void registerTreeProcessors(Pipeline app) {

    // Registration order is execution order in runTreeProcessors.
    registerTreeProcessor(new PagebreakTreeprocessor(app, this, getDoc()));
    registerTreeProcessor(new PageDimensionsProcessor(app, this, getDoc()));
    registerTreeProcessor(new FootnoteProcessor(app, this, getDoc()));
    registerTreeProcessor(new IndexTargetTreeprocessor(app, this, getDoc()));

    registerTreeProcessor(new IntDtdPreparer(app, this, getDoc()));
    registerTreeProcessor(new SeeProcessor(app, this, getDoc()));

    registerTreeProcessor(new OrphanEndTargetRemover(app, this, getDoc()));
    registerTreeProcessor(new NoteNumberProcessor(app, this, getDoc()));
    registerTreeProcessor(new XmlLangOptimizer(app, this, getDoc()));

    if (getLogger().isDebugEnabled() == true) {
    }
  }

  /**
   * Registers the configuration-dependent final tree processors using the public
   * registerTreeProcessor method.
   *
   * @param app The pipeline object.
   */
  protected void registerFinalTreeProcessors(Pipeline app) {
    // ListFlattener is added only when FlattenListStructures is true; the literal walker follows
    // it.
    if (getParameterBoolean("FlattenListStructures", false) == true) {
      registerTreeProcessor(new ListFlattener(app, this, getDoc()));
    }

    setupLiteralProcessor(app, this, this.getDoc());
  }

  /**
   * @param p de.lanrovia.upcast.treeprocessors.TreeProcessor
   */
  public void registerTreeProcessor(TreeProcessor p) {
    // No duplicate check, so adding the same processor twice runs it twice.
    treeProcessors.add(p);
  }

  /**
   * Runs all registered tree processors.
   */
  public void runTreeProcessors() {
    try {
      // Runs in registration order; a Throwable stops the remaining processors and is reported as
      // message -1.
      for (int i = 0; i < treeProcessors.size(); i++) {
        ( (TreeProcessor) treeProcessors.get(i)).run();
      }
    }
    catch (Throwable e) {
      e.printStackTrace();
      this.issueMessage(-1, new Object[] {e.toString()});
    }

    // The list is emptied after every run, so each conversion has to register its processors
    // again.
    treeProcessors = new ArrayList();
  }

  public RtfStyle calcPositionedBoxDiffStyle(Hashtable shape) {
    // Builds a style holding only positioning, wrapping, border and fill properties from the shape
    // table; missing or unparsable entries fall back to defaults. With a null table it returns an
    // empty style.
    RtfStyle posDStyle = new RtfStyle(getTreeBuilder().getImporter());
    int x2, y2 ;
    int x, y;
    int wrapType;
    int tmpInt;
    int behindText;
    int zIndex;

    boolean horzPageTrue, horzMarginTrue, horzColumnTrue, horzIgnore,
        vertPageTrue,
        vertMarginTrue, vertParaTrue, vertIgnore;

    if (shape != null) {
      boolean bottomSet = false;
      boolean rightSet = false;

      try {
        // Missing coordinates default to top 0, left 0, right 1440 and bottom 720; the width and
        // height are written only when right or bottom actually parsed.
        y = Integer.parseInt(shape.get("shptop").toString().trim());
      }
      catch (Exception e) {
        y = 0;
      }
      try {
        x = Integer.parseInt(shape.get("shpleft").toString().trim());
      }
      catch (Exception e) {
        x = 0;
      }
      try {

        x2 = Integer.parseInt(shape.get("shpright").toString().trim());
        rightSet = true;
      }
      catch (Exception e) {
        x2 = 1440;
      }
      try {

        y2 = Integer.parseInt(shape.get("shpbottom").toString().trim());
        bottomSet = true;
      }
      catch (Exception e) {
        y2 = 720;
      }
      try {

        // wrapType 3 selects the positioned branch below; any other value floats the shape.
        wrapType = Integer.parseInt(shape.get("shpwr").toString().trim());
      }
      catch (Exception e) {
        wrapType = 3;
      }
      try {

        tmpInt = Integer.parseInt(shape.get("shpwrk").toString().trim());
      }
      catch (Exception e) {
        tmpInt = 3;
      }
      try {

        behindText = Integer.parseInt(shape.get("shpfblwtxt").toString().trim());
      }
      catch (Exception e) {
        behindText = 0;
      }
      try {

        zIndex = Integer.parseInt(shape.get("shpz").toString().trim());
      }
      catch (Exception e) {
        zIndex = 0;
      }

      // positioning attributes /////

      int xAlign;
      try {

        xAlign = Integer.parseInt(shape.get("posh").toString().trim());
      }
      catch (Exception e) {
        xAlign = -1;
      }
      int yAlign;
      try {

        yAlign = Integer.parseInt(shape.get("posv").toString().trim());
      }
      catch (Exception e) {
        yAlign = -1;
      }
      int horzReference;
      try {

        horzReference = Integer.parseInt(shape.get("posrelh").toString().trim());
      }
      catch (Exception e) {
        // Without posrelh the reference is -1 when posh is absent and 2 otherwise; posrelv is
        // treated the same way.
        horzReference = (xAlign == -1 ? -1 : 2);
      }
      int vertReference;
      try {

        vertReference = Integer.parseInt(shape.get("posrelv").toString().trim());
      }
      catch (Exception e) {
        vertReference = ( (yAlign == -1) ? -1 : 2);
      }
      int absWrap;

      try {

        absWrap = Integer.parseInt(shape.get("fBehindDocument").toString().trim());
      }
      catch (Exception e) {
        absWrap = 0;
      }
      try {

        // Boolean.valueOf yields true only for the text "true" in any case, so a value such as "1"
        // reads as false.
        horzPageTrue = Boolean.valueOf(shape.get("shpbxpage").toString().trim()).
            booleanValue();
      }
      catch (Exception e) {
        horzPageTrue = false;
      }
      try {

        horzMarginTrue = Boolean.valueOf(shape.get("shpbxmargin").toString()
            .trim()).booleanValue();
      }
      catch (Exception e) {
        horzMarginTrue = false;
      }
      try {

        horzColumnTrue = Boolean.valueOf(shape.get("shpbxcolumn").toString()
            .trim()).booleanValue();

      }
      catch (Exception e) {
        horzColumnTrue = false;
      }
      try {

        horzIgnore = Boolean.valueOf(shape.get("shpbxignore").toString().trim()).
            booleanValue();
      }
      catch (Exception e) {
        horzIgnore = false;
      }
      try {

        vertPageTrue = Boolean.valueOf(shape.get("shpbypage").toString().trim()).
            booleanValue();
      }
      catch (Exception e) {
        vertPageTrue = false;
      }
      try {

        vertMarginTrue = Boolean.valueOf(shape.get("shpbymargin").toString()
            .trim()).booleanValue();
      }
      catch (Exception e) {
        vertMarginTrue = false;
      }
      try {

        vertParaTrue = Boolean.valueOf(shape.get("shpbypara").toString().trim()).
            booleanValue();
      }
      catch (Exception e) {
        vertParaTrue = false;
      }
      try {
        vertIgnore = Boolean.valueOf(shape.get("shpbyignore").toString().trim()).
            booleanValue();
      }
      catch (Exception e) {
        vertIgnore = false;
      }

      // Example: shpleft 100 and shpright 1540 give width 1440.
      int absWidth = x2 - x;
      int absHeight = y2 - y;

      // The page, margin and column flags override posrelh, in that priority, giving references 1,
      // 0 and 2 unless shpbxignore is true; the vertical flags work the same.
      if (!horzIgnore) {
        if (horzPageTrue) {
          horzReference = 1;
        }
        else if (horzMarginTrue) {
          horzReference = 0;
        }
        else if (horzColumnTrue) {
          horzReference = 2;
        }
      }

      if (!vertIgnore) {
        if (vertPageTrue) {
          vertReference = 1;
        }
        else if (vertMarginTrue) {
          vertReference = 0;
        }
        else if (vertParaTrue) {
          vertReference = 2;
        }
      }

      if (yAlign > 0) {
        // With a vertical alignment above 0 the top offset is dropped.
        y = 0;
      }

      if (rightSet) {
        posDStyle.putInt(posDStyle.getParagraphProps(),
                         CSSProperties.translateToName(34),
                         absWidth);
      }
      if (bottomSet) {
        posDStyle.putInt(posDStyle.getParagraphProps(),
                         CSSProperties.translateToName(35),
                         absHeight);
      }

      if (this.getLogger().isDebugEnabled() == true) {
        getLogger().detail("shape parameters={0}", shape);
      }

      if (wrapType == 3) {
        // Page-relative on both axes gives "fixed" with the top offset; the next branch also gives
        // "fixed" when only the vertical axis is page-relative, with the same property writes.
        if ( ( (xAlign < 0 && horzPageTrue) || horzReference == 1) &&
            ( (yAlign < 0 && vertPageTrue) || vertReference == 1)) { // page-absolute
          posDStyle.putString(posDStyle.getParagraphProps(),
                              CSSProperties.translateToName(74),
                              "fixed");
          posDStyle.putInt(posDStyle.getParagraphProps(),
                           CSSProperties.translateToName(75),
                           y);

          // Alignment 2 zeroes properties 78 and 76 and sets 36 and 37 to Integer.MIN_VALUE;
          // because those keys then exist, the wrap-distance defaults further down are skipped for
          // them.
          if (xAlign == 2) {
            posDStyle.putInt(posDStyle.getParagraphProps(),
                             CSSProperties.translateToName(78),
                             0);
            posDStyle.putInt(posDStyle.getParagraphProps(),
                             CSSProperties.translateToName(76),
                             0);
            posDStyle.putInt(posDStyle.getParagraphProps(),
                             CSSProperties.translateToName(36),
                             Integer.MIN_VALUE);
            posDStyle.putInt(posDStyle.getParagraphProps(),
                             CSSProperties.translateToName(37),
                             Integer.MIN_VALUE);
          }
          else if (xAlign == 1) {
            posDStyle.putInt(posDStyle.getParagraphProps(),
                             CSSProperties.translateToName(78),
                             0);
          }
          else if (xAlign == 3) {
            posDStyle.putInt(posDStyle.getParagraphProps(),
                             CSSProperties.translateToName(76),
                             0);
          }
          else {
            posDStyle.putInt(posDStyle.getParagraphProps(),
                             CSSProperties.translateToName(78),
                             x);
          }

          // shapes behind text or behind the document are moved below the others
          posDStyle.putInt(posDStyle.getParagraphProps(),
                           CSSProperties.translateToName(79),
              (behindText == 0 && absWrap == 0) ? 0 + zIndex : -1000 + zIndex);
          posDStyle.putString(posDStyle.getParagraphProps(),
                              CSSProperties.translateToName(56),
                              "block");
        }
        else if ( (yAlign < 0 && vertPageTrue) || vertReference == 1) {
          posDStyle.putString(posDStyle.getParagraphProps(),
                              CSSProperties.translateToName(74),
                              "fixed");
          posDStyle.putInt(posDStyle.getParagraphProps(),
                           CSSProperties.translateToName(75),
                           y);

          if (xAlign == 2) {
            posDStyle.putInt(posDStyle.getParagraphProps(),
                             CSSProperties.translateToName(78),
                             0);
            posDStyle.putInt(posDStyle.getParagraphProps(),
                             CSSProperties.translateToName(76),
                             0);
            posDStyle.putInt(posDStyle.getParagraphProps(),
                             CSSProperties.translateToName(36),
                             Integer.MIN_VALUE);
            posDStyle.putInt(posDStyle.getParagraphProps(),
                             CSSProperties.translateToName(37),
                             Integer.MIN_VALUE);
          }
          else if (xAlign == 1) {
            posDStyle.putInt(posDStyle.getParagraphProps(),
                             CSSProperties.translateToName(78),
                             0);
          }
          else if (xAlign == 3) {
            posDStyle.putInt(posDStyle.getParagraphProps(),
                             CSSProperties.translateToName(76),
                             0);
          }
          else {
            posDStyle.putInt(posDStyle.getParagraphProps(),
                             CSSProperties.translateToName(78),
                             x);
          }
          posDStyle.putInt(posDStyle.getParagraphProps(),
                           CSSProperties.translateToName(79),
              (behindText == 0 && absWrap == 0) ? 0 + zIndex : -1000 + zIndex);
          posDStyle.putString(posDStyle.getParagraphProps(),
                              CSSProperties.translateToName(56),
                              "block");
        }
        else if (horzReference == -1 && vertReference == -1) {
          // With no reference on either axis the shape stays in normal flow as "static".
          posDStyle.putString(posDStyle.getParagraphProps(),
                              CSSProperties.translateToName(74),
                              "static");
        }
        else {
          // Any remaining reference combination positions absolutely, with the same alignment
          // handling as the fixed cases.
          posDStyle.putString(posDStyle.getParagraphProps(),
                              CSSProperties.translateToName(74),
                              "absolute");
          posDStyle.putInt(posDStyle.getParagraphProps(),
                           CSSProperties.translateToName(75),
                           y);

          if (xAlign == 2) {
            posDStyle.putInt(posDStyle.getParagraphProps(),
                             CSSProperties.translateToName(78),
                             0);
            posDStyle.putInt(posDStyle.getParagraphProps(),
                             CSSProperties.translateToName(76),
                             0);
            posDStyle.putInt(posDStyle.getParagraphProps(),
                             CSSProperties.translateToName(36),
                             Integer.MIN_VALUE);
            posDStyle.putInt(posDStyle.getParagraphProps(),
                             CSSProperties.translateToName(37),
                             Integer.MIN_VALUE);
          }
          else if (xAlign == 1) {
            posDStyle.putInt(posDStyle.getParagraphProps(),
                             CSSProperties.translateToName(78),
                             0);
          }
          else if (xAlign == 3) {
            posDStyle.putInt(posDStyle.getParagraphProps(),
                             CSSProperties.translateToName(76),
                             0);
          }
          else {
            posDStyle.putInt(posDStyle.getParagraphProps(),
                             CSSProperties.translateToName(78),
                             x);
          }

          posDStyle.putInt(posDStyle.getParagraphProps(),
                           CSSProperties.translateToName(79),
              (behindText == 0 && absWrap == 0) ? 0 + zIndex : -1000 + zIndex);

          posDStyle.putString(posDStyle.getParagraphProps(),
                              CSSProperties.translateToName(56),
                              "block");
        }
      }
      else {
        // Floating shapes take property 58 from alignment 3 (right) or 2 (center); anything else
        // becomes left and xAlign is set to 1, which zeroes the left wrap distance below.
        if (xAlign == 3) {
          posDStyle.putString(posDStyle.getParagraphProps(),
                              CSSProperties.translateToName(58),
                              "right");
        }
        else if (xAlign == 2) {
          posDStyle.putString(posDStyle.getParagraphProps(),
                              CSSProperties.translateToName(58),
                              "center");
        }
        else { //left wrap
          xAlign = 1;
          posDStyle.putString(posDStyle.getParagraphProps(),
                              CSSProperties.translateToName(58),
                              "left");
        } //endleft wrap

        posDStyle.putString(posDStyle.getParagraphProps(),
                            CSSProperties.translateToName(56),
                            "block");
      }

      try {
        // EMU to twips through the resolution-aware converter; a missing key is skipped silently.
        posDStyle.putInt(posDStyle.getParagraphProps(),
                         CSSProperties.translateToName(38),
            (int) this.getUnitConverter().convert(Integer.parseInt(
            shape.get("dyWrapDistTop").toString().trim()),
                                                  Units.EMU,
                                                  Units.TW));
      }
      catch (Exception e) {}
      try {
        posDStyle.putInt(posDStyle.getParagraphProps(),
                         CSSProperties.translateToName(39),
            (int) this.getUnitConverter().convert(Integer.parseInt(
            shape.get("dyWrapDistBottom").toString().trim()),
                                                  Units.EMU,
                                                  Units.TW));
      }
      catch (Exception e) {}

      // Set only if no branch above wrote it. The left distance is 0 for alignments 1 and -1, and
      // otherwise comes from dxWrapDistLeft.
      if (!posDStyle.hasKey(posDStyle.getParagraphProps(),
                            CSSProperties.translateToName(36))) {
        try {
          posDStyle.putInt(posDStyle.getParagraphProps(),
                           CSSProperties.translateToName(36),
              (int) this.getUnitConverter().convert( ( (xAlign == 1 || xAlign == -1)) ? 0 :
                                                               Integer.
                                                               parseInt(shape.get(
              "dxWrapDistLeft").toString().trim()),
                                                    Units.EMU,
                                                    Units.TW));
        }
        catch (Exception e) {
          // Fallback when dxWrapDistLeft is missing or unparsable: 114305 converted from Units.EMU,
          // or 0 for xAlign 1 and -1.
          posDStyle.putInt(posDStyle.getParagraphProps(),
                           CSSProperties.translateToName(36),
                           (int) this.getUnitConverter().convert(
              ( (xAlign == 1 || xAlign == -1)) ? 0 : 114305,
                                                     Units.EMU,
                                                     Units.TW));
        }
      }
      if (!posDStyle.hasKey(posDStyle.getParagraphProps(),
                            CSSProperties.translateToName(37))) {
        // Mirror of the left case: 0 for alignments 3 and -1, otherwise dxWrapDistRight, falling
        // back to 114305 converted from EMU.
        try {
          posDStyle.putInt(posDStyle.getParagraphProps(),
                           CSSProperties.translateToName(37),
              (int) this.getUnitConverter().convert( (xAlign == 3 || xAlign == -1) ? 0 :
                                                               Integer.
                                                               parseInt(shape.get(
              "dxWrapDistRight").toString().trim()),
                                                    Units.EMU,
                                                    Units.TW));
        }
        catch (Exception e) {
          posDStyle.putInt(posDStyle.getParagraphProps(),
                           CSSProperties.translateToName(37),
              (int) this.getUnitConverter().convert( (xAlign == 3 || xAlign == -1) ? 0 : 114305,
                                                    Units.EMU,
                                                    Units.TW));
        }
      }
      // The text insets are optional; each missing or bad one is skipped on its own.
      try {
        posDStyle.putInt(posDStyle.getParagraphProps(),
                         CSSProperties.translateToName(42),
            (int) this.getUnitConverter().convert(Integer.parseInt(
            shape.get("dyTextTop").toString().trim()),
                                                  Units.EMU,
                                                  Units.TW));
      }
      catch (Exception e) {}
      try {
        posDStyle.putInt(posDStyle.getParagraphProps(),
                         CSSProperties.translateToName(41),
            (int) this.getUnitConverter().convert(Integer.parseInt(
            shape.get("dxTextRight").toString().trim()),
                                                  Units.EMU,
                                                  Units.TW));
      }
      catch (Exception e) {}
      try {
        posDStyle.putInt(posDStyle.getParagraphProps(),
                         CSSProperties.translateToName(43),
            (int) this.getUnitConverter().convert(Integer.parseInt(
            shape.get("dyTextBottom").toString().trim()),
                                                  Units.EMU,
                                                  Units.TW));
      }
      catch (Exception e) {}
      try {
        posDStyle.putInt(posDStyle.getParagraphProps(),
                         CSSProperties.translateToName(40),
            (int) this.getUnitConverter().convert(Integer.parseInt(
            shape.get("dxTextLeft").toString().trim()),
                                                  Units.EMU,
                                                  Units.TW));
      }
      catch (Exception e) {}

      // equals("1") here compares the stored object as is, without trimming, while the "0" test
      // below trims its string form.
      if (shape.get("fLine") != null &&
          shape.get("fLine").equals("1")) {

        try {
          int colHex = Integer.parseInt(shape.get("lineColor").toString().
                                        trim());
          // The lowest byte becomes the first RTFColor argument, then the next two bytes: 0x0000FF
          // gives (255, 0, 0).
          RTFColor c = new RTFColor( (colHex & 0xff), (colHex >> 8) & 0xff,
                           (colHex >> 16) & 0xff);
          // The color is looked up in the table from getColorTableNative, and its index becomes
          // the border color of side 100.
          int idx = getTreeBuilder().getImporter().
              getColorTableNative().getColorIndex(c);
          posDStyle.setBorderColor(100, idx);
        }
        catch (Exception e) {}

        try {
          posDStyle.setBorderType(100,
                                  (int) this.getUnitConverter().convert(
              Integer.parseInt(shape.get("lineWidth").toString()
                                       .trim()),
                                                       Units.EMU,
                                                       Units.TW));
        }
        catch (Exception e) {}
        posDStyle.putString(posDStyle.getParagraphProps(),
                            CSSProperties.translateToName(81),
                            "solid");

        try { // line style
          int dtype = Integer.parseInt(shape.get("lineStyle").toString().
                                       trim());
          // Line style 1 to 4 gives spacing 3 (case 1 falls through), any other value 1; a valid
          // lineDashing below overrides this choice.
          switch (dtype) {
            case 1:

            case 2:
            case 3:
            case 4:
              posDStyle.setBorderSpacing(100, 3);
              break;
            default:
              posDStyle.setBorderSpacing(100, 1);
          }
        }
        catch (Exception e) {}

        try { // dash type
          int dtype = Integer.parseInt(shape.get("lineDashing").toString().
                                       trim());
          // Dash types 0, {1,3,7,8,11} and {2,4,6,9,10} map to spacing 1, 5 and 4; other values
          // leave the line-style result.
          switch (dtype) {
            case 0:
              posDStyle.setBorderSpacing(100, 1);
              break;

            case 1:
            case 3:
            case 7:
            case 8:
            case 11:
              posDStyle.setBorderSpacing(100, 5);
              break;

            case 2:
            case 4:
            case 6:
            case 9:
            case 10:
              posDStyle.setBorderSpacing(100, 4);
              break;

          }
        }
        catch (Exception e) {}

        // Sets the width again; here a missing or bad lineWidth falls back to 0.75 converted from
        // Units.PT.
        try { // line width
          posDStyle.setBorderType(100, (int) this.getUnitConverter().convert(Integer.
              parseInt(shape.get("lineWidth").toString().trim()), Units.EMU, Units.TW));

        }
        catch (Exception e) {
          posDStyle.setBorderType(100, (int) this.getUnitConverter().convert(.75,
              Units.PT, Units.TW));

        }

      } // end hasline
      else if (shape.get("fLine") != null &&
               shape.get("fLine").toString().trim().
               equals("0")) {
        // An explicit fLine of "0" sets spacing 0 for side 100.
        posDStyle.setBorderSpacing(100, 0);
      }

      if (shape.get("fFilled") != null) {

        // Only an fFilled of "1" with a parsable fillColor sets property 50 to the hex form of the
        // matched color index.
        if (shape.get("fFilled").equals("1")) {
          try {
            int colHex = Integer.parseInt(shape.get("fillColor").
                                          toString().trim());
            RTFColor c = new RTFColor( (colHex & 0xff),
                             (colHex >> 8) & 0xff, (colHex >> 16) & 0xff);
            int idx = getTreeBuilder().getImporter().
                getColorTableNative().getColorIndex(c);
            posDStyle.putString(posDStyle.getParagraphProps(),
                                CSSProperties.translateToName(50),
                                posDStyle.getColorHex(idx));
          }
          catch (Exception e) {}
        }
      }

      if (shape.get("wzDescription") != null) {
        posDStyle.putString(posDStyle.getParagraphProps(),
                            CSSProperties.translateToName(90),
                            shape.get("wzDescription").toString());
      }
      if (shape.get("__style") != null) {
        // The shape's own style comes first in the merge, and the result replaces the computed
        // style.
        posDStyle = RtfStyle.mergeCharAndParaProps(
            (RtfStyle) shape.get("__style"), posDStyle);
      }
    }

    // Property 56 is removed last, so no value for it, including one from a merged __style, is
    // ever returned.
    posDStyle.removeKey(posDStyle.getParagraphProps(),
                        CSSProperties.translateToName(56));

    if (getLogger().isDebugEnabled()) {
      getLogger().detail("calcPositionedBoxDiffStyle() = " + posDStyle.toString());
    }
    return posDStyle;
  }

  private String runWordLinkConversion(String docPathname) {
    // hook up Word gateway class for premacro'ing
    OfficeBridge bridge = getPipeline().getAppObject().getWindowsBridge();
    // The bridge's kill timeout comes from WordLinkKillTimeout, 300 when unset.
    bridge.setKillTimeout(getParameterInt("WordLinkKillTimeout", 300));

    // The output is a new temporary .rtf in TemporaryItemsFolder; performAction deletes it
    // afterwards unless KeepTempItems is set.
    String outFile = DiskFile.createTemporaryFile(getParameterStringResolve(
        "TemporaryItemsFolder",
        HostProperties.getAppTmpDir()), ".rtf").
        toLocalPathString();

    boolean conversionResult = false;

    if (bridge.isAvailable()) {

      conversionResult = bridge.convertDocument(getLogger(),
                                  getParameterString("WordLinkCommand", ""),
                                  (new DiskFile(docPathname)).toLocalPathString(),
                                  outFile) == OfficeBridge.CONVERSION_OK;

      // Success needs both CONVERSION_OK and an existing output file; otherwise message -18 names
      // the input and output paths.
      if (conversionResult == false || new DiskFile(outFile).exists() == false) {
        issueMessage(-18, new Object[] {docPathname, outFile});
      }

      // The copy goes to DebugFolder (or the current directory), named from the input with the
      // suffix "-tmp.rtf".
      if (getParameterBoolean("WordLinkCopyToOutput", false) == true) { // write postprocessed file into the output directory, for testing
        DiskFile.copyFile( /*infile*/new DiskFile(outFile).getFile(),
                           /* outfile */
                           DiskFile.calcAbsoluteDestfile(docPathname,
            "-tmp.rtf",
            getPipelineVariableString("DebugFolder",
                                      HostProperties.
                                      getCurrentDir()), false).
                           getFile());
      }
    }
    else {
      // With no bridge available only message -19 is issued.
      issueMessage(-19, new Object[] {docPathname});

    }

    issueDebug(4, "The tempfile '" + outFile + "' is " +
               (new DiskFile(outFile)).getFile().length() +
               " bytes in size.");

    // The path is returned even when conversion failed or was not attempted.
    return outFile;
  }

  public void addComment(String str) {
    // Pushed in call order; the whole stack is published after processing.
    comments.push(str);
  }

  public void addCommentEvaluationWarning() {
    StringBuffer buf = new StringBuffer();

    buf.append(
        "*********************************************************************\n" +
        "                          !!! IMPORTANT !!!\n" +
        "*********************************************************************\n" +
        "\n" +
        "This document has been generated using an EVALUATION LICENSE.\n" +
        "With this license, the document text output (CDATA) will be \n" +
        "interspersed with random characters.\n" + "\n" +
        "The fully licensed version of the software will not have this \n" +
        "limitation. In case you need a time limited, fully functional \n" +
        "license for integration demos, please contact us at \n" + "\n" +
        "                      licensing@vendor.example\n" +
        "*********************************************************************\n");
    // Pushed before parsing starts, so it sits at the bottom of the comments stack.
    comments.push(buf.toString());

  }

  private Stack getComments() {
    return comments;
  }

  public final String getExtractedItemsFolder() {
    return extractedItemsFolder;
  }

  private ConverterOptionsPanel editorUI = null;

  public JComponent getEditorUI(Frame mainWindow) {
    // Created once on first request; later calls return the same panel, whatever frame they pass.
    if (editorUI == null) {
      editorUI = new ConverterOptionsPanel(mainWindow, this);
    }
    return editorUI;
  }

  public void readCurrentUIValues() {
    super.readCurrentUIValues();
    // The panel only loads parameters if it has already been created; the superclass always runs
    // first.
    if (editorUI != null) {
      editorUI.loadParameters();
    }
  }

  public void storeCurrentUIValues() {
    super.storeCurrentUIValues();
    // The panel only saves parameters if it has already been created; the superclass always runs
    // first.
    if (editorUI != null) {
      editorUI.saveParameters();
    }
  }

}
