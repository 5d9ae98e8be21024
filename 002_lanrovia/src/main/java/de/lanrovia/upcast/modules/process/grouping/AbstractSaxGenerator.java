/*
 * Replays a grouped DOM document from the RTF import pipeline as a stream of SAX-style events,
 * through abstract callbacks that subclasses implement for a concrete output format. performAction
 * calls startDocument, walks the tree recursively through processNode and processChildren, then
 * calls endDocument. Each element goes out through emitElement, which pushes a cascaded style and
 * an attribute set onto parallel stacks that closeElement pops, so every emitElement must be
 * matched by exactly one closeElement in nested order. UCI table, row and cell elements are
 * rewritten as HTML, CALS or native markup according to the active table model, with stacks
 * tracking head and body sections, column indexes and indentation. Image references are copied or
 * relinked according to the image parameters, and an optional UPL serialization filter, compiled
 * in reset, can rename an element or strip its attributes before it is emitted.
 */
package de.lanrovia.upcast.modules.process.grouping;

import de.lanrovia.common.Constants;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.c.d.namespace.QualifiedName;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.upcast.rtf.RtfDocumentDest;
import de.lanrovia.upcast.rtf.RtfStyle;
import de.lanrovia.upcast.upl.ast.UPLException;
import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.compile.UPLRunner;
import de.lanrovia.util.IntegerCache;
import de.lanrovia.util.Pair;
import de.lanrovia.util.UnitConverter;
import de.lanrovia.util.Units;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.log.StaticLogger;
import de.lanrovia.util.style.CSS2Parser;
import de.lanrovia.util.style.CSSProperties;
import de.lanrovia.util.style.CSSPropertyFilter;
import de.lanrovia.util.style.val.CSSValue;
import de.lanrovia.util.sys.HostProperties;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This module encapsulates procedures common to the UCI/SAX
 * output generator, so that it can be reused as a basis for other target
 * format generators.
 * 
 * It is assumed that the document that is input to this module is completely
 * grouped.
 * 
 * <table border="1">
 *   <tr>
 *     <td>parameter name</td>
 *     <td nowrap="nowrap">type</td>
 *     <td>description</td>
 *   </tr>
 *   <tr>
 *     <td valign="top">EmbeddedImagesHandling</td>
 *     <td valign="top" nowrap="nowrap">String</td>
 *     <td>selector to determine what to do with images that are contained in the source
 *       document as embedded objects.  Possible values are: 
 *       <ul>
 *         <li><b>discard</b> -- embedded images are not
 *           included into the output document</li>
 *         <li><b>copy</b> -- embedded images are copied 
 *           to the destination directory, preserving their original file name; 
 *           the image reference in the output document is made relative
 *           if possible. If such a file already exists, a new name
 *           is chosen for the file to copy</li>
 *         <li><b>copyreplace</b> -- like <b>copy</b>, but an existing file
 *           is overwritten</li>
 *         <li><b>internal</b> -- embedded images are not copied; the
 *           specified source is kept as the image reference</li>
 *       </ul>
 *     </td>
 *   </tr>
 *   <tr>
 *     <td valign="top">LinkedImagesHandling</td>
 *     <td valign="top" nowrap="nowrap">String</td>
 *     <td>selector to determine what to do with images that are not contained in the source
 *       document as embedded objects but as external references.  Possible values are: 
 *       <ul>
 *         <li><b>discard</b> -- linked images are not
 *           included into the output document</li>
 *         <li><b>copy</b> -- linked images are copied 
 *           to the destination directory, preserving their original file name; 
 *           the image reference in the output document is made relative to the copy.
 *           If such a file already exists, a new name is chosen for the file to copy</li>
 *         <li><b>copyreplace</b> -- like <b>copy</b>, but an existing file
 *           is overwritten</li>
 *         <li><b>keep</b> -- keep the exact linked SRC as it is found in the source
 *           document</li>
 *         <li><b>update</b> -- make the path of the referenced image
 *           relative to the base directory of the output document</li>
 *       </ul>
 *     </td>
 *   </tr>
 *   <tr>
 *     <td>MarkTextNodes</td>
 *     <td valign="top" nowrap="nowrap">Boolean</td>
 *     <td>if <b>true</b>, marks the text content of the
 *       document with additional markup, useful for development
 *       purposes to increase readability</td>
 *   </tr>
 *   <tr>
 *     <td>StylesheetMode</td>
 *     <td valign="top" nowrap="nowrap">String</td>
 *     <td>switch to control where the style sheet
 *       for the output document is placed: if this value is
 *       set to <b>internal</b>, the style sheet is added
 *       as an embedded style definition.  The default is <b>none</b></td>
 *   </tr>
 *   <tr>
 *     <td>TableModel</td>
 *     <td valign="top" nowrap="nowrap">String</td>
 *     <td>selector to determine how to represent tables
 *       in UCI:
 *       <ul>
 *         <li><b>html</b> -- tables are written as HTML 4.01
 *           elements</li>
 *         <li><b>cals</b> -- tables are serialized using the
 *           CALS DTD</li>
 *         <li><b>native</b> -- tables are serialized using the
 *           UCI native representation</li> 
 *       </ul>
 *     </td>
 *   </tr>
 *   <tr>
 *     <td>OutputResolution</td>
 *     <td valign="top" nowrap="nowrap">Double</td>
 *     <td>the resolution in pixel/inch that will be used for the conversion 
 *       of absolute units into their pixel equivalents.  The default
 *       setting for this value is "96".
 *     </td>
 *   </tr>
 *   <tr>
 *     <td>ExplodeStyleInfo</td>
 *     <td valign="top" nowrap="nowrap">Boolean</td>
 *     <td>controls how style information is applied to the output document;
 *       the default is <b>false</b>.</td>
 *   </tr>
 *   <tr>
 *     <td>SerializationFilter</td>
 *     <td valign="top" nowrap="nowrap">String</td>
 *     <td>An UPL specification that is applied to every element before it is
 *       emitted to the SAX event stream. If you leave this parameter empty, no filtering is performed.
 *       The default filters the attributes written for each kind of element.
 *     </td>
 *   </tr>
 *   
 * </table>
 * 
 * <b>Note to developers:</b> UCI elements must refer to the namespace
 * {http://www.infinity-loop.de/namespace/2006/upcast-internal}.
 * HTML elements come from {http://www.w3.org/HTML/1998/html4}.
 * CSS declarations occurring in the document as local attributes
 * are in the {http://www.infinity-loop.de/namespace/2006/upcast-css},
 * {http://www.infinity-loop.de/namespace/2006/upcast-cssoverride} or
 * {http://www.infinity-loop.de/namespace/2006/upcast-cssclass} namespaces.
 * CALS tables reside in the
 * {http://www.infinity-loop.de/namespace/2006/upcast-cals} namespace.
 * XLINK markup is assumed to occur in the namespace 
 * {http://www.w3.org/1999/xlink}.
 * 
 * The prefixes used for these namespaces are taken from the
 * namespace context of the document served to this component.
 */
public abstract class AbstractSaxGenerator
    extends Module
{
  /**
   * Accepted values of the LinkedImagesHandling parameter. The image branch of processNode
   * compares them case-insensitively. Any other value is treated as "update" on the next pass of
   * its retry loop.
   */
  public static final String kLinkedImageDiscardParamValue = "discard";
  public static final String kLinkedImageCopyParamValue = "copy";
  public static final String kLinkedImageCopyReplaceParamValue = "copyreplace";
  public static final String kLinkedImageKeepParamValue = "keep";
  public static final String kLinkedImageUpdateParamValue = "update";

  /**
   * Accepted values of the EmbeddedImagesHandling parameter. "discard" and "copy" share their
   * spelling with the linked-image values. A value matching none of them leaves the specified
   * source as the image reference and copies nothing.
   */
  public static final String kEmbeddedImageDiscardParamValue = "discard";
  public static final String kEmbeddedImageCopyParamValue = "copy";
  public static final String kEmbeddedImageCopyReplaceParamValue = "copyreplace";
  public static final String kEmbeddedImageInternalTreeParamValue = "internal";
  

  /**
   * Stack of the attribute sets of the currently open elements.
   */
  private class SynchronizedStack extends Stack
  {
    /**
     * Both overrides delegate straight to Stack. Only pop is declared synchronized on the stack
     * instance.
     */
    @Override
    public synchronized Object pop()
    {
      return super.pop();
    }

    @Override
    public Object push(Object item)
    {
      return super.push(item);
    }
  }

  /**
   * a local copy of the reference to the RTF importer object
   */
  protected RtfImporter importer = null;
  /**
   * Counts every node that processNode visits, including text, comment and CDATA nodes. The count
   * is reported as sub-progress and reset to zero in reset.
   */
  private long nodeCount = 0;
  /**
   * Holds one Boolean per open HTML table or CALS tgroup. The entry is true while a thead element
   * is open and not yet closed. Row handling changes the top entry by popping it and pushing the
   * new value.
   */
  private Stack theadStack = new Stack(); // thead has been opened
  /**
   * Parallel to theadStack: the top entry is true while a tbody element is open for the innermost
   * table or tgroup. Both stacks are always pushed and popped together.
   */
  private Stack tbodyStack = new Stack();
  /**
   * Table elements currently being processed, with the innermost on top. CALS row handling peeks
   * at it to close and reopen the current table's tgroup, and emitTableGroup reads the column
   * attributes from it.
   */
  private Stack tableNodes = new Stack();
  /**
   * Holds one column counter per table nesting level on top of the base 0 pushed by reset. Each
   * table pushes a fresh 0 and pops it when done. A CALS row resets the top to 0, and each CALS
   * cell increments it before use, so the first cell of a row is numbered 1.
   */
  private Stack<Integer> columnIndexStack = new Stack<Integer>();
  /**
   * Accumulated indent for the current nesting. A list pushes its own indent added to the
   * enclosing value, a cell pushes 0, and paragraphs and HTML tables read the top value as their
   * margin adjustment. reset seeds a 0 so that peek succeeds at the outermost level.
   */
  private Stack sizeStack = new Stack(); // used for table indenting
  /**
   * Passed as the deeper argument of hasVisualContent. updateConfiguration sets it to false, and
   * in that case any element node counts as visual without its content being inspected.
   */
  private boolean elementsAreVisual = true;

  /**
   * This class describes the tabular data models that can be used to represent
   * RTF tables in the UCI output document.
   */
  public enum TableModel
  {
    /**
     * Table data will be stored with HTML 4.01 table elements.
     */
    HTML,
    /**
     * Table data will be stored with CALS table elements.
     */
    CALS,
    /**
     * Table data will be stored with UCI table elements. 
     */
    NATIVE;
    /**
     * NATIVE prints as "native" and the others print as their enum names, "HTML" and "CALS".
     * Parsing elsewhere upper-cases the text before valueOf, so "native", "html" and "cals" all
     * map back to the right constant.
     */
    @Override
    public String toString()
    {
      if (this == NATIVE)
        return "native";
      else
        return this.name();
    }
  };
  /**
   * Model for the table currently being written. It is saved and restored around each uci:table,
   * so a nested table can use its own table-model attribute. Row and cell handling read it to pick
   * their markup.
   */
  private TableModel tableModel = TableModel.HTML;
  /**
   * Passed to hasVisualContent. While it is true, the inline check there never reports an inline
   * as invisible. updateConfiguration sets it to true.
   */
  private boolean textIsVisual = true;
  /**
   * Holds one Attributes object per open emitted element. emitElement pushes the set built for the
   * element, and closeElement pops it and hands it to endElement, so the depth always equals the
   * number of open emitted elements.
   */
  private SynchronizedStack attributeStack = new SynchronizedStack();
  /**
   * Saved before and restored after each emitted section, so any change made while the section's
   * children are processed does not outlive the section.
   */
  private int sectionDepth = 0;
  
  /**
   * The name of the attribute that is used internally to signal the difference between 
   * the local style and the full style of an element.
   */
  protected String diffStyleAttribute = "diffStyle";
  private int tableDepth = 0;
  private int itemDepth = 0;
  /**
   * Converts twips and CSS lengths into pixels and CSS units for column widths and image sizes.
   * updateConfiguration rebuilds it with the OutputResolution parameter, which defaults to 96
   * pixels per inch.
   */
  protected UnitConverter unitConverter = new UnitConverter();

  /* prefixes */
  String uciPrefix = null,
    cssPrefix = null,
    cssOverridePrefix = null,
    cssClassPrefix = null,
    htmlPrefix = null,
    xlinkPrefix = null,
    xsiPrefix = null,
    internalPrefix = null,
    calsPrefix = null;
  /**
   * Chain of CascadedStyle objects mirroring the open elements. emitElement pushes a new entry
   * linked to the current top, and closeElement pops it. buildAttributes reads the top entry's
   * effective style as the element's full style. reset seeds a base entry so the root element has
   * a parent.
   */
  private CascadedStyleStack styleStack = new CascadedStyleStack();
  /**
   * UPL program compiled in reset from the SerializationFilter parameter. emitElement evaluates it
   * against a detached copy of every element before the element is written.
   */
  private UPLRunner serializer = null;
  
  /**
   * False when the SerializationFilter parameter is empty or whitespace only. In that case
   * emitElement passes names and attributes through without building a copy for the filter.
   */
  private boolean serializationFilterActive = true;

  /**
   * constructs a AbstractGenerator module.
   *
   * @param _p  the pipeline the generator will be requested for
   */
  public AbstractSaxGenerator(Pipeline _p)
  {
    super(_p);
  }

  /**
   * constructs a AbstractGenerator module.
   */
  public AbstractSaxGenerator()
  {
  }

  /**
   * resets this module, reading the pipeline RTF import module reference into a working
   * variable of this class.
   */
  @Override
  public void reset()
  {
    // Order matters here: super.reset runs first, then the importer is fetched, because
    // CascadedStyle.create and every fallback RtfStyle built in processNode take the importer.
    super.reset();
    // Null when the pipeline variable is not set. buildAttributes checks for null before using the
    // importer for class styles.
    importer = (RtfImporter) getPipelineVariable("rtfimport:ImporterObject", null);
    nodeCount = 0;
    // A fresh indent stack with a base value of 0, so that list, cell and paragraph handling can
    // always peek at it.
    sizeStack = new Stack();
    sizeStack.push(IntegerCache.valueOf(0));
    attributeStack = new SynchronizedStack();
    styleStack = new CascadedStyleStack();
    styleStack.push(CascadedStyle.create(getPipeline(), importer));
    sectionDepth = 0;
    tableDepth = 0;
    itemDepth = 0;
    // The column counter stack is emptied and given a base 0, so stale counters from an earlier
    // run, including one that ended by an exception, do not carry over.
    columnIndexStack.clear();
    columnIndexStack.push(0);
    // Clearing the cached prefixes makes each getXPrefix method resolve its prefix again against
    // the current document's namespace context on first use. Without a document or a namespace
    // context, message -177 is issued and the old prefixes stay.
    if (getDoc() != null && getDoc().getNamespaceContext() != null)
    {
      uciPrefix = null;
      cssClassPrefix = null;
      htmlPrefix = null;
      cssOverridePrefix = null;
      xsiPrefix = null;
      cssPrefix = null;
      xlinkPrefix = null;
      internalPrefix = null;
      calsPrefix = null;
    }
    else
      issueMessage(-177, null);
    /* compile the serialization filter */
    serializer = new UPLRunner(getPipeline().getPipelineBase(), UPLRunner.getOrCreateImporter(this), getLogger());
    try
    {
      // Compiles the SerializationFilter text, which defaults to the program set in
      // initializeConfiguration, in the context of the document. Both UPLException and
      // IllegalArgumentException are turned into an UpcastException carrying log event -167, so
      // reset fails on an invalid filter.
      serializer.execute(this.getParameterStringResolve("SerializationFilter", ""), new NodeContext(getDoc().getDocument(), this, serializer, true));
    }
    catch (UPLException ex)
    {
      throw new UpcastException(new LogEvent(-167, new Object[] { "cannot compile serialization filter specification: " + ex.toString() }));
    }
    catch (IllegalArgumentException ex)
    {
      throw new UpcastException(new LogEvent(-167, new Object[] { "cannot compile serialization filter specification: " + ex.toString() }));
    }
    // Computed from the same parameter after it has compiled. For example, a value of "  \n" trims
    // to empty, so the filter is inactive.
    this.serializationFilterActive = !this.getParameterStringResolve("SerializationFilter", "").trim().equals("");
  }

  @Override
  protected AbstractComponent.ExecutionResult performAction()
  {
    // Output only happens when the document has a root element; otherwise event -177 is logged.
    // Exceptions during streaming are printed and flushed to the logger instead of being rethrown,
    // and the method returns CONTINUE in every case.
    if (getDoc().getDocument().getDocumentElement() != null)
    {
      try
      {
        // startDocument must come before the traversal and endDocument after it. Traversal starts
        // at the Document node, whose case descends only into the document element, so comments,
        // processing instructions and the doctype outside the root are not replayed from here.
        startDocument();
        processNode(getDoc().getDocument());
        endDocument();
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
        (new UpcastException(ex)).flushToLogger(getLogger());
      }
    }
    else // NULL document element
      (new UpcastException(new LogEvent(-177, (Object[]) null))).flushToLogger(getLogger());
    return AbstractComponent.ExecutionResult.CONTINUE;
  }

  /**
   * Dispatches one node to the matching SAX-style callbacks and recurses through processChildren.
   * The character style (s) and the paragraph style (localDiffRtfStyle) come from the node's user
   * info. Each is replaced by an empty RtfStyle when missing, so later code never receives null
   * for either.
   */
  protected final void processNode(Node _node)
      throws UpcastException
  {
    // here we collect the properties from the user info object that this document is
    // supplied with.  We gather the current RTF style of this node, from which we know what CSS2
    // values it should get.
    RtfStyle s = getDoc().getUserInfo(_node).getCharacterStyle();
    RtfStyle localDiffRtfStyle = getDoc().getUserInfo(_node).getParagraphStyle();
    if (localDiffRtfStyle == null)
      localDiffRtfStyle = new RtfStyle(importer);
    if (s == null)
      s = new RtfStyle(importer);

    // Progress is updated before the abort check, so skipped nodes are still counted.
    nodeCount++;
    getProgressMeter().setSubProgress(nodeCount);

    // Once the pipeline is aborted, every later node calls prepare and returns without output.
    // Elements that are already open are still closed by their callers after processChildren
    // returns.
    if (getPipeline().isAborted())
    {
      prepare();
      return;
    }

    switch (_node.getNodeType())
    {
      case Node.ELEMENT_NODE:
      {
        Element e = (Element) _node;
        String nodeName = e.getLocalName();
        String qName = e.getNodeName();

        // The root element is handled separately: it carries the namespace declarations of the
        // whole output, and it returns early so the UCI dispatch below never sees it.
        if (e == getDoc().getDocument().getDocumentElement())
        {
          Stack prefixPairs = new Stack();
          // For a uci:document root, all prefix getters are called before the declarations are
          // collected. Each ensurePrefix registers its namespace in the namespace context, so it
          // appears among the xmlns pairs built below instead of being bound after the root start
          // tag is written. With the NATIVE model an xsi:schemaLocation attribute is added.
          if (e.getNamespaceURI() != null
            && e.getNamespaceURI().equals("http://www.infinity-loop.de/namespace/2006/upcast-internal")
            && nodeName.equals("document"))
          {
            this.getCalsPrefix();
            this.getCssClassPrefix();
            this.getCssPrefix();
            this.getCssOverridePrefix();
            this.getHtmlPrefix();
            this.getUciPrefix();
            this.getXlinkPrefix();
            if (this.tableModel == TableModel.NATIVE)
              prefixPairs.push(new Pair(this.getXsiPrefix() + "schemaLocation", "http://www.infinity-loop.de/namespace/2006/upcast-internal http://schema.upcast.de/upcast-internal/1.0/uci.xsd"));
          }

          // add declarations of all the namespaces that have explicit prefixes
          // attached to them in the document's namespace context.
          HashMap nsNamesBinding = getDoc().getNamespaceContext().getPrefixToUri();
          // Each prefix-to-URI binding becomes an xmlns:prefix pair, and the "#default" key
          // becomes a plain xmlns pair. Prefixes beginning with "xml", such as xml or xmlns, are
          // skipped. For example, {uci→U, #default→H} yields xmlns:uci="U" and xmlns="H".
          for (Object mapKey : nsNamesBinding.keySet())
          {
            String namespacePrefixString = mapKey.toString();
            String namespaceURIString = nsNamesBinding.get(namespacePrefixString).toString();
            if (!namespacePrefixString.equals("#default"))
            {
              if (!namespacePrefixString.startsWith("xmlns") && !namespacePrefixString.startsWith("xml"))
                prefixPairs.push(new Pair("xmlns:" + namespacePrefixString, namespaceURIString));
            }
            else
            {
              prefixPairs.push(new Pair("xmlns", namespaceURIString));
            }
          }

          emitElement(_node, e.getNamespaceURI(), nodeName, qName, prefixPairs, localDiffRtfStyle, s);
          processChildren(_node);
          closeElement(e.getNamespaceURI(), nodeName, qName);
          return;
        }

        // elements in the UCI namespace get special handling
        if (e.getNamespaceURI() != null
          && e.getNamespaceURI().equals("http://www.infinity-loop.de/namespace/2006/upcast-internal"))
        {
          if (nodeName.equals("part"))
          {
            RtfStyle copyStyle = "".length() > 0 ? new RtfStyle(importer) : null;
            // The part element is emitted with a clone of the character style rather than s
            // itself. A failed clone aborts the traversal with an UpcastException.
            try
            {
              copyStyle = (RtfStyle) s.clone();
            }
            catch (Exception ex)
            {
              throw new UpcastException(ex);
            }
            emitElement(_node, "http://www.infinity-loop.de/namespace/2006/upcast-internal", nodeName, qName, null, localDiffRtfStyle, copyStyle);
            processChildren(_node);
            closeElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", nodeName, qName);
          }
          else if (nodeName.equals("table"))
          {
            // save the table model before entering the table handler
            TableModel oldTableModel = tableModel;

            // The element's internal table-model attribute takes precedence over the TableModel
            // parameter, which defaults to "HTML". The value is upper-cased, so "cals" selects
            // CALS. A value that is not a model name makes valueOf throw IllegalArgumentException,
            // which reaches performAction.
            tableModel = TableModel.valueOf(getDoc().getInternalAttributeOrDefault(e, "table-model", this.getParameterString("TableModel", TableModel.HTML.toString())).toUpperCase());

            // A fresh column counter for this table. It is popped after the switch whatever the
            // model is.
            columnIndexStack.push(0);
            switch (tableModel)
            {
              case NATIVE:
              {
                // Native tables keep their UCI element name and are only recorded in tableNodes,
                // so rows and cells inside them pass through as UCI elements too.
                tableNodes.push(_node);
                
                emitElement(_node, "http://www.infinity-loop.de/namespace/2006/upcast-internal", nodeName, qName, null, localDiffRtfStyle, s);
                processChildren(_node);
                closeElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", nodeName, qName);
                break;
              }
              case CALS:
              {
                // The CALS frame defaults to "all" unless the internal frame attribute is
                // non-empty, in which case that value is copied unchanged into cals:frame.
                String rule = "all";
                Stack attributeList = new Stack();

                getDoc();
                if (DomHelper.getInternalAttribute(e, "frame").length() != 0)
                {
                  getDoc();
                  rule = DomHelper.getInternalAttribute(e, "frame");
                }
                attributeList.push(new Pair(this.getCalsPrefix() + "frame", rule));
                tableNodes.push(_node);
                // A cals:table wraps a tgroup. emitTableGroup(true) opens the tgroup with its
                // colspecs and pushes the section flags, rows then open thead and tbody, and
                // emitTableGroup(false) closes whatever is open, closes the tgroup and pops the
                // flags.
                emitElement(_node, "http://www.infinity-loop.de/namespace/2006/upcast-cals", "table", this.getCalsPrefix() + "table", attributeList, localDiffRtfStyle, s);
                emitTableGroup((Element) tableNodes.peek(), true, attributeList, localDiffRtfStyle, s);
                processChildren(_node);
                emitTableGroup((Element) tableNodes.peek(), false, attributeList, localDiffRtfStyle, s);
                closeElement("http://www.infinity-loop.de/namespace/2006/upcast-cals", "table", this.getCalsPrefix() + "table");
                break;
              }
              default: /* HTML 4.01 tables */
              {
                String halign;

                getDoc();
                halign = DomHelper.getInternalAttribute(e, "halign");
                Stack attributeList = new Stack();
                // The table style is derived by RtfStyle.adjustMargin from the current indent and
                // both styles. halign left, right or center then overwrites the paragraph
                // properties named by CSSProperties.translateToName(36) and translateToName(37)
                // with the given values. Any other halign leaves the adjusted style as it is.
                RtfStyle tableStyle = RtfStyle.adjustMargin(((Integer) this.sizeStack.peek()).intValue(), localDiffRtfStyle, s);
                if (halign.equals("left"))
                {
                  tableStyle.putInt(tableStyle.getParagraphProps(), CSSProperties.translateToName(37), Integer.MIN_VALUE);
                }
                else if (halign.equals("right"))
                {
                  tableStyle.putInt(tableStyle.getParagraphProps(), CSSProperties.translateToName(36), Integer.MIN_VALUE);
                  tableStyle.putInt(tableStyle.getParagraphProps(), CSSProperties.translateToName(37), -70);
                }
                else if (halign.equals("center"))
                {
                  tableStyle.putInt(tableStyle.getParagraphProps(), CSSProperties.translateToName(36), Integer.MIN_VALUE);
                  tableStyle.putInt(tableStyle.getParagraphProps(), CSSProperties.translateToName(37), Integer.MIN_VALUE);
                }
                /* is this a visible border? */
                getDoc();
                // RTF frame values are mapped onto HTML 4 frame values: top→above, bottom→below,
                // topbot→hsides, all→box, sides→vsides, none→void. An empty or unlisted value adds
                // no frame attribute.
                String rule = DomHelper.getInternalAttribute(e, "frame");
                if (rule != null && rule.length() > 0)
                {
                  if (rule.equals("top"))
                  {
                    attributeList.push(new Pair(this.getHtmlPrefix() + "frame", "above"));
                  }
                  else if (rule.equals("bottom"))
                  {
                    attributeList.push(new Pair(this.getHtmlPrefix() + "frame", "below"));
                  }
                  else if (rule.equals("topbot"))
                  {
                    attributeList.push(new Pair(this.getHtmlPrefix() + "frame", "hsides"));
                  }
                  else if (rule.equals("all"))
                  {
                    attributeList.push(new Pair(this.getHtmlPrefix() + "frame", "box"));
                  }
                  else if (rule.equals("sides"))
                  {
                    attributeList.push(new Pair(this.getHtmlPrefix() + "frame", "vsides"));
                  }
                  else if (rule.equals("none"))
                  {
                    attributeList.push(new Pair(this.getHtmlPrefix() + "frame", "void"));
                  }
                }

                // The table is recorded and its thead and tbody flags start false before the
                // children run, so that rows can open sections. The flags are popped again after
                // the children.
                tableNodes.push(_node);
                emitElement(_node, "http://www.w3.org/HTML/1998/html4", "table", this.getHtmlPrefix() + "table", attributeList, localDiffRtfStyle, tableStyle);
                theadStack.push(Boolean.FALSE);
                tbodyStack.push(Boolean.FALSE);
                /* process col definitions first */
                String tcw;
                getDoc();
                tcw = DomHelper.getInternalAttribute((Element) _node, "tablecolwidths");

                String tcwp;
                getDoc();
                tcwp = DomHelper.getInternalAttribute((Element) _node, "tablecolwidths-percent");
                // A colgroup is written only when tablecolwidths is non-empty. The percent list
                // tablecolwidths-percent is read at the same index as each width.
                if ((tcw != null) && (tcw.length() > 0))
                {
                  emitElement(null, "http://www.w3.org/HTML/1998/html4", "colgroup", this.getHtmlPrefix() + "colgroup", null, null, null);
                  String ptn = null, ataw = null, patw = null;
                  // i is 1-based while the component index is i-1. The loop ends when
                  // getMangledComponent returns null, so it writes one col per width entry.
                  for (int i = 1; (ptn = Utility.getMangledComponent(i - 1, tcw)) != null; i++)
                  {
                    patw = Utility.getMangledComponent(i - 1, tcwp);
                    // An empty entry gets "*" for the width, the absolute and the percent width.
                    if (ptn.length() == 0)
                    {
                      ptn = "*";
                      ataw = "*";
                      patw = "*";
                    }
                    else
                    {
                      try
                      {
                        // The twips width is converted twice. width_abs gets the unit and
                        // precision that the pipeline's CSS units map assigns to property
                        // translateToName(92), and html:width gets whole pixels with the "px"
                        // suffix cut off. With the default 96 dpi, "1440" gives "96px", stored as
                        // "96". A conversion that fails yields "*".
                        double w = Integer.parseInt(ptn);
                        ataw = this.unitConverter.convertString(w, Units.TW, getPipeline().getCssUnitsMap().getUnitId(CSSProperties.translateToName(92)), getPipeline().getCssUnitsMap().getUnitPrecision(CSSProperties.translateToName(92)));
                      }
                      catch (Exception ex)
                      {
                        ataw = "*";
                      }
                      try
                      {
                        double w = Integer.parseInt(ptn);
                        ptn = this.unitConverter.convertString(w, Units.TW, Units.PX, 0);
                        ptn = ptn.substring(0, ptn.length() - "px".length());
                      }
                      catch (Exception ex)
                      {
                        ptn = "*";
                      }
                    }
                    // Each col is opened and closed at once as an empty element with span 1. It is
                    // emitted with no node and no styles, so buildAttributes adds only the
                    // inherited full style.
                    Stack ats = new Stack();
                    ats.push(new Pair(this.getHtmlPrefix() + "span", "1"));
                    ats.push(new Pair(this.getHtmlPrefix() + "width", ptn));
                    ats.push(new Pair(this.getUciPrefix() + "width_abs", ataw));
                    ats.push(new Pair(this.getUciPrefix() + "width_percent", patw));
                    emitElement(null, "http://www.w3.org/HTML/1998/html4", "col", this.getHtmlPrefix() + "col", ats, null, null);
                    closeElement("http://www.w3.org/HTML/1998/html4", "col", this.getHtmlPrefix() + "col");
                  }
                  closeElement("http://www.w3.org/HTML/1998/html4", "colgroup", this.getHtmlPrefix() + "colgroup");
                }
                // After the rows, an open thead and then an open tbody are closed before the table
                // itself, because they are its children in the event stream. Then this table's
                // flags are popped.
                processChildren(_node);
                if ((Boolean) theadStack.peek() == true)
                {
                  closeElement("http://www.w3.org/HTML/1998/html4", "thead", this.getHtmlPrefix() + "thead");
                  theadStack.pop();
                  theadStack.push(Boolean.FALSE);
                }
                if ((Boolean) tbodyStack.peek() == true)
                {
                  closeElement("http://www.w3.org/HTML/1998/html4", "tbody", this.getHtmlPrefix() + "tbody");
                  tbodyStack.pop();
                  tbodyStack.push(Boolean.FALSE);
                }
                theadStack.pop();
                tbodyStack.pop();
                closeElement("http://www.w3.org/HTML/1998/html4", "table", this.getHtmlPrefix() + "table");
              }
              break;
            } // switch ...
            // Runs for every model: the column counter and table node are popped, and the model is
            // restored so that rows of an enclosing table keep their own markup.
            columnIndexStack.pop();
            tableNodes.pop();
            // restore the table model to the model it had before the table processing
            tableModel = oldTableModel;
          } // if table
          else if (nodeName.equals("row"))
          {
            // A row outside any table only logs -143, and only for non-native models. The row is
            // not skipped.
            if (theadStack.size() == 0 || tbodyStack.size() == 0)
            {
              if (tableModel != TableModel.NATIVE)
                getLogger().message(-143, "row element is missing a parent table element");
            }
            switch (tableModel)
            {
              case NATIVE:
                {
                  emitElement(_node, "http://www.infinity-loop.de/namespace/2006/upcast-internal", nodeName, qName, null, localDiffRtfStyle, s);
                  processChildren(_node);
                  closeElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", nodeName, qName);
                }
                break;
              case CALS:
                {
                  // Resets the current table's column counter, so the first cell of this row
                  // increments it to 1.
                  columnIndexStack.pop();
                  columnIndexStack.push(0);
                  getDoc();
                  // A header row arriving while a tbody is open ends the current tgroup and starts
                  // a new one with fresh colspecs and cleared flags, so a thead always comes
                  // before the tbody inside its tgroup.
                  if (DomHelper.getInternalAttribute((Element) _node, "rowisheader").equals("1"))
                  {
                    /* ensure that there is a thead section */
                    if ((Boolean) tbodyStack.peek() == true)
                    {
                      // ensure the order of this table as THEAD->TBODY
                      emitTableGroup((Element) tableNodes.peek(), false, new Stack(), localDiffRtfStyle, s);
                      emitTableGroup((Element) tableNodes.peek(), true, new Stack(), localDiffRtfStyle, s);
                    }
                    // A thead is opened only when none is open, so consecutive header rows share
                    // one thead.
                    if ((Boolean) theadStack.peek() == false)
                    {
                      emitElement(_node, "http://www.infinity-loop.de/namespace/2006/upcast-cals", "thead", this.getCalsPrefix() + "thead", null, localDiffRtfStyle, s);
                      theadStack.pop();
                      theadStack.push(Boolean.TRUE);
                    }
                  }
                  else
                  {
                    // A body row closes an open thead and opens a tbody if none is open, so
                    // consecutive body rows share one tbody.
                    if ((Boolean) theadStack.peek() == true)
                    {
                      closeElement("http://www.infinity-loop.de/namespace/2006/upcast-cals", "thead", this.getCalsPrefix() + "thead");
                      theadStack.pop();
                      theadStack.push(Boolean.FALSE);
                    }
                    if ((Boolean) tbodyStack.peek() == false)
                    {
                      emitElement(_node, "http://www.infinity-loop.de/namespace/2006/upcast-cals", "tbody", this.getCalsPrefix() + "tbody", null, localDiffRtfStyle, s);
                      tbodyStack.pop();
                      tbodyStack.push(Boolean.TRUE);
                    }
                  }
                  emitElement(_node, "http://www.infinity-loop.de/namespace/2006/upcast-cals", "row", this.getCalsPrefix() + "row", null, localDiffRtfStyle, s);
                  processChildren(_node);
                  closeElement("http://www.infinity-loop.de/namespace/2006/upcast-cals", "row", this.getCalsPrefix() + "row");
                }
                break;
              default: /* HTML 4.01 */
                {
                  getDoc();
                  // In the HTML model a header row only opens a thead when none is open, and a
                  // body row closes the thead and opens a tbody when needed. There is no tgroup to
                  // restart.
                  if (DomHelper.getInternalAttribute(e, "rowisheader").equals("1"))
                  {
                    if ((Boolean) theadStack.peek() == false)
                    {
                      emitElement(_node, "http://www.w3.org/HTML/1998/html4", "thead", this.getHtmlPrefix() + "thead", null, localDiffRtfStyle, s);
                      theadStack.pop();
                      theadStack.push(Boolean.TRUE);
                    }
                  }
                  else
                  {
                    if ((Boolean) theadStack.peek() == true)
                    {
                      closeElement("http://www.w3.org/HTML/1998/html4", "thead", this.getHtmlPrefix() + "thead");
                      theadStack.pop();
                      theadStack.push(Boolean.FALSE);
                    }
                    if ((Boolean) tbodyStack.peek() == false)
                    {
                      emitElement(_node, "http://www.w3.org/HTML/1998/html4", "tbody", this.getHtmlPrefix() + "tbody", null, localDiffRtfStyle, s);
                      tbodyStack.pop();
                      tbodyStack.push(Boolean.TRUE);
                    }
                  }
                  emitElement(_node, "http://www.w3.org/HTML/1998/html4", "tr", this.getHtmlPrefix() + "tr", null, localDiffRtfStyle, s);
                  processChildren(_node);
                  closeElement("http://www.w3.org/HTML/1998/html4", "tr", this.getHtmlPrefix() + "tr");
                }
            }
          } // if row
          else if (nodeName.equals("cell"))
          {
            // Each cell pushes an indent of 0, so that paragraphs and tables inside it are not
            // shifted by an enclosing list's indent. It is popped after the switch for every
            // model.
            sizeStack.push(IntegerCache.valueOf(0));

            switch (tableModel)
            {
              case NATIVE:
              {
                emitElement(_node, "http://www.infinity-loop.de/namespace/2006/upcast-internal", nodeName, qName, null, localDiffRtfStyle, s);
                processChildren(_node);
                closeElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", nodeName, qName);
                break;
              }
              case CALS:
              {
                // adjust the "column index" that we hold internally
                columnIndexStack.push(columnIndexStack.pop().intValue() + 1);

                getDoc();
                // An invisible cell still advances the column counter but produces no entry.
                if (DomHelper.getInternalAttribute((Element) _node, "invisible").length() == 0)
                {
                  getDoc();
                  String spanExt = DomHelper.getInternalAttribute(e, "colspan");
                  getDoc();
                  String rowsVerticalExt = DomHelper.getInternalAttribute(e, "rowspan");

                  getDoc();
                  String vertAlignment = DomHelper.getInternalAttribute(e, "valign");

                  getDoc();
                  String colsep = DomHelper.getInternalAttribute(e, "colsep");

                  getDoc();
                  String rowsep = DomHelper.getInternalAttribute(e, "rowsep");

                  getDoc();
                  String rotated = DomHelper.getInternalAttribute(e, "rotate");

                  Stack att = new Stack();
                  // colname always names the cell's own column. A colspan above 1 adds namest and
                  // nameend. For example, at counter 2 with colspan 3 the entry gets namest col2,
                  // nameend col4 and colname col2. A non-numeric colspan throws
                  // NumberFormatException.
                  if (spanExt.length() > 0)
                  {
                    int i = Integer.parseInt(spanExt);
                    if (i > 1)
                    {
                      att.push(new Pair(this.getCalsPrefix() + "namest", "col" + columnIndexStack.peek()));
                      att.push(new Pair(this.getCalsPrefix() + "nameend", "col" + (columnIndexStack.peek().intValue() + i - 1)));
                    }
                    att.push(new Pair(this.getCalsPrefix() + "colname", "col" + columnIndexStack.peek()));
                  }
                  else
                    att.push(new Pair(this.getCalsPrefix() + "colname", "col" + columnIndexStack.peek()));

                  // morerows counts the extra rows only: a rowspan of 3 gives morerows "2", and a
                  // rowspan of 1 or an empty one adds nothing.
                  if (rowsVerticalExt.length() > 0)
                  {
                    int i = Integer.parseInt(rowsVerticalExt);
                    if (i > 1)
                    {
                      att.push(new Pair(this.getCalsPrefix() + "morerows", i - 1 + ""));
                    }
                  }
                  // valign is copied only when it is longer than one character, colsep and rowsep
                  // whenever they are non-empty, and rotate only when it is exactly "1".
                  if (vertAlignment.length() > 1)
                  {
                    att.push(new Pair(this.getCalsPrefix() + "valign", vertAlignment));
                  }
                  if (colsep.length() > 0)
                  {
                    att.push(new Pair(this.getCalsPrefix() + "colsep", colsep));
                  }
                  if (rowsep.length() > 0)
                  {
                    att.push(new Pair(this.getCalsPrefix() + "rowsep", rowsep));
                  }
                  if (rotated.length() > 0 && rotated.equals("1"))
                  {
                    att.push(new Pair(this.getCalsPrefix() + "rotate", rotated));
                  }
                  emitElement(_node, "http://www.infinity-loop.de/namespace/2006/upcast-cals", "entry", this.getCalsPrefix() + "entry", att, localDiffRtfStyle, s);
                  processChildren(_node);
                  closeElement("http://www.infinity-loop.de/namespace/2006/upcast-cals", "entry", this.getCalsPrefix() + "entry");
                }
                break;
              }
              default: /* HTML 4.01 */
              {
                String spanExt, rowsExt, vertAlignment;
                Stack ats = new Stack();

                getDoc();
                spanExt = DomHelper.getInternalAttribute(e, "colspan");
                getDoc();
                rowsExt = DomHelper.getInternalAttribute(e, "rowspan");

                getDoc();
                vertAlignment = DomHelper.getInternalAttribute(e, "valign");

                // HTML colspan and rowspan are copied verbatim only when they parse to more than
                // 1. A value of 1 or an empty value is omitted, and a non-numeric one throws
                // NumberFormatException.
                if (spanExt.length() > 0)
                {
                  int i = Integer.parseInt(spanExt);
                  if (i > 1)
                    ats.push(new Pair(this.getHtmlPrefix() + "colspan", spanExt));
                }
                if (rowsExt.length() > 0)
                {
                  int i = Integer.parseInt(rowsExt);
                  if (i > 1)
                    ats.push(new Pair(this.getHtmlPrefix() + "rowspan", rowsExt));
                }
                getDoc();
                // Invisible cells produce no td and none of their content.
                if (DomHelper.getInternalAttribute((Element) _node, "invisible").length() == 0)
                {
                  emitElement(_node, "http://www.w3.org/HTML/1998/html4", "td", this.getHtmlPrefix() + "td", ats, localDiffRtfStyle, s);
                  processChildren(_node);
                  closeElement("http://www.w3.org/HTML/1998/html4", "td", this.getHtmlPrefix() + "td");
                }
              }
            } // switch
            sizeStack.pop();
          } // if cell
          else if (nodeName.equals("list"))
          {
            int usebrk = "".length();
            int rindent = 0;
            
            // A list adds its paragraph-style indent to the enclosing accumulated value. For
            // example, an enclosing 720 and a list indent of 360 push 1080 for the list's
            // paragraphs and tables. The entry is popped after the list closes.
            sizeStack.push(IntegerCache.valueOf((rindent = localDiffRtfStyle.getIndent()) + ((Integer) sizeStack.peek()).intValue()));
            if (usebrk != 0)
            {
              emitElement(null, "http://www.infinity-loop.de/namespace/2006/upcast-internal", "item", this.getUciPrefix() + "item", null, null, null);
            }
            // The list element is emitted with its paragraph style as both the local and the
            // current style.
            emitElement(_node, "http://www.infinity-loop.de/namespace/2006/upcast-internal", nodeName, qName, null, localDiffRtfStyle, localDiffRtfStyle);
            processChildren(_node);
            closeElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", nodeName, qName);
            if (usebrk != 0)
            {
              closeElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", "item", this.getUciPrefix() + "item");
            }
            sizeStack.pop();
          }
          else if (nodeName.equals("item"))
          {
            // if this is not a visually displayable item, don't emit it
            if (hasVisualContent(_node, elementsAreVisual, textIsVisual))
            {
              // Only items that hasVisualContent accepts are emitted. A rejected item drops its
              // whole subtree.
              emitElement(_node, "http://www.infinity-loop.de/namespace/2006/upcast-internal", nodeName, qName, null, localDiffRtfStyle, s);
              processChildren(_node);
              closeElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", nodeName, qName);
            }
          }
          else if (nodeName.equals("par"))
          {
            // if this is not a visually displayable par, don't emit it
            boolean valid = hasVisualContent(_node, elementsAreVisual, textIsVisual);

            int hlevel = -1;
            String type = "par";
            int parIndent = 0;
            Stack ats = new Stack();
            int pageBreak = 0;
            boolean asLi = false;
            boolean nonsemantic = false;

            try
            {
              // asLi is true when the parent is a UCI item. Any exception during the lookup leaves
              // it false.
              asLi = DomHelper.getInternalName(e.getParentNode()).equals("item");
            }
            catch(Exception ignore) {}

            // An invisible par returns before any output, so its children are dropped as well.
            if (!valid)
              return;
            
            // The margin is shifted by the accumulated indent on sizeStack.
            RtfStyle adjustedDiffRtfStyle = RtfStyle.adjustMargin(((Integer) sizeStack.peek()).intValue(), localDiffRtfStyle, s);
            // Inside an item, a negative (hanging) text indent is cancelled. If the paragraph
            // style itself has a zero text-indent, the key is removed; otherwise it is set to 0.
            // For example, a par in an item with a text-indent of -360 is written with text-indent
            // 0.
            if (asLi && (adjustedDiffRtfStyle.getTextIndent() < 0 || localDiffRtfStyle.getTextIndent() < 0))
            {
              if (localDiffRtfStyle.getTextIndent() == 0)
                adjustedDiffRtfStyle.removeKey(adjustedDiffRtfStyle.getParagraphProps(), "text-indent");
              else
                adjustedDiffRtfStyle.putInt(adjustedDiffRtfStyle.getParagraphProps(), "text-indent", 0);
            }
            
            // A style id above -1 is looked up in the importer's native style table with type 2.
            // Its name goes to uci:rawclass verbatim and to uci:class through replaceSpaces.
            int styleId = localDiffRtfStyle.readParagraphId(true);
            if (styleId > -1)
            {
              try
              {
                RtfStyle paragraphStyle = importer.getStyleTableNative().getStyle(styleId, 2);
                try
                {
                  // When heading-level does not parse as an integer, a uci:heading-level attribute
                  // of "0" is added to the par.
                  hlevel = Integer.parseInt(DomHelper.getInternalAttribute(e, "heading-level")) > 0 ? 1 : 0;
                }
                catch (Exception ex)
                {
                  ats.push(new Pair(this.getUciPrefix() + "heading-level", "0"));
                }

                String sname = paragraphStyle.getStyleName();
                ats.push(new Pair(this.getUciPrefix() + "rawclass", sname));
                ats.push(new Pair(this.getUciPrefix() + "class", replaceSpaces(sname)));

                if (!nonsemantic)
                  emitElement(_node, "http://www.infinity-loop.de/namespace/2006/upcast-internal", nodeName, qName, ats, localDiffRtfStyle, adjustedDiffRtfStyle);
                processChildren(_node);
                if (!nonsemantic)
                  closeElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", nodeName, qName);
              }
              catch (NullPointerException ex)
              {
                if (!nonsemantic)
                  emitElement(_node, "http://www.infinity-loop.de/namespace/2006/upcast-internal", nodeName, qName, ats, localDiffRtfStyle, adjustedDiffRtfStyle);
                processChildren(_node);
                if (!nonsemantic)
                  closeElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", nodeName, qName);
              }
            }
            else
            {
              // A par without a style id gets no class attributes.
              if (!nonsemantic)
                emitElement(_node, "http://www.infinity-loop.de/namespace/2006/upcast-internal", nodeName, qName, ats, localDiffRtfStyle, adjustedDiffRtfStyle);
              processChildren(_node);
              if (!nonsemantic)
                closeElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", nodeName, qName);
            }
          } // if par
          else if (nodeName.equals("section"))
          {
            boolean valid = hasVisualContent(_node, elementsAreVisual, textIsVisual);
            // if this is not a visually displayable item, don't emit it
            if (valid)
            {
              // The section is emitted only when it has visual content, and sectionDepth is
              // restored once its children are done.
              int oldSectionDepth = this.sectionDepth;
              emitElement(_node, "http://www.infinity-loop.de/namespace/2006/upcast-internal", nodeName, qName, new Stack(), localDiffRtfStyle, s);
              processChildren(_node);
              closeElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", nodeName, qName);
              this.sectionDepth = oldSectionDepth;
            }
          }
          else if (nodeName.equals("image"))
          {
            Stack imageAttributes = new Stack();
            String sourceType;
            getDoc();
            // A missing sourcetype counts as "embed", and any value other than "reference" takes
            // the embedded-image path.
            if (DomHelper.getInternalAttribute(e, "sourcetype").length() > 0)
            {
              getDoc();
              sourceType = DomHelper.getInternalAttribute(e, "sourcetype");
            }
            else
              sourceType = "embed";
            String description, resultSource;
            String specifiedSource = null;
            String source = null;
            String destDir = this.getDestDir();
            String baseDir = this.getBaseDir();

            // source is the internal source attribute as a URL. A blank specified-source falls
            // back to it. The description is read from the character style's paragraph property
            // named by translateToName(90) and may be null.
            source = new DiskFile(DomHelper.getInternalAttribute(e, "source")).toURLString();
            getDoc();
            specifiedSource = DomHelper.getInternalAttribute(e, "specified-source");
            description = s.getStringOr(s.getParagraphProps(), CSSProperties.translateToName(90), null, false);

            if (specifiedSource == null || specifiedSource.trim().length() == 0)
              specifiedSource = source;
            resultSource = source;

            if (sourceType.equals("reference"))
            {
              // image is from a linked location
              String cmd = getParameterString("LinkedImagesHandling", kLinkedImageUpdateParamValue);
              // Each pass either finishes, returns, or switches cmd to "update". Since "update"
              // always finishes, a failed copy or an unknown value takes exactly two passes.
              boolean finished = false;
              while (!finished)
              {
                if (cmd.equalsIgnoreCase(kLinkedImageKeepParamValue))
                {
                  resultSource = specifiedSource;
                  finished = true;
                }
                else if (cmd.equalsIgnoreCase(kLinkedImageCopyParamValue) ||
                         cmd.equalsIgnoreCase(kLinkedImageCopyReplaceParamValue))
                {
                  // copy the source image file to the destination dir, specify relative path name
                  File dest = null;

                  String s1 = source;

                  issueDebug(4, "image " + s1 + " to destdir " + destDir + ": COPY");

                  // "copy" picks a file name that does not exist yet in the destination directory,
                  // while "copyreplace" uses the source's own name and overwrites an existing
                  // file.
                  if (cmd.equalsIgnoreCase(kLinkedImageCopyParamValue))
                    dest = DiskFile.ensureNotExistingFilename(new DiskFile(new File(new DiskFile(destDir, true).toLocalPathString(), new DiskFile(s1).getName()))).getFile();
                  else
                    dest = new DiskFile(new File(new DiskFile(destDir, true).toLocalPathString(), new DiskFile(s1).getName())).getFile();

                  InputStream is;
                  // A missing, unreadable or unwritable file logs -191 and retries the image with
                  // "update" through continue.
                  try
                  {
                    is = ((new DiskFile(s1)).getInputStream(true));

                    DiskFile.copyFile(is, dest);
                  }
                  catch (Exception ex)
                  {
                    issueMessage(-191, new Object[]
                    {
                      s1, dest.toString(), "source does not exist, is not readable or destination is not writable; using '" + kLinkedImageUpdateParamValue + "' value for LinkedImagesHandling parameter as fallback"
                    });
                    cmd = kLinkedImageUpdateParamValue;
                    continue;
                  }
                  // The reference becomes the relative path from the base directory to the copy's
                  // directory, with ".." as the parent step, followed by the URL-encoded file
                  // name.
                  resultSource = DiskFile.calcRelativePathURL(baseDir, dest.getParentFile().getAbsolutePath(), "..") + new DiskFile(dest).getNameURLEncoded();

                  issueDebug(4, "...succeeded COPY: " + resultSource);
                  getPipeline().removeTempFile(dest.getAbsolutePath());
                  finished = true;
                }
                else if (cmd.equalsIgnoreCase(kLinkedImageUpdateParamValue))
                {
                  // do a linked image path update operation
                  String linkedSource = source;

                  issueDebug(4, "update image source location " + linkedSource + " for destdir " + destDir + ": LINKUPDATE");
                  // create a relative URL to the base directory
                  String targetSource = DiskFile.calcRelativePathToFileURL(baseDir, (new DiskFile(linkedSource)).toURLString(), "..");
                  resultSource = targetSource;
                  issueDebug(4, "...succeeded LINKUPDATE: " + resultSource);
                  getPipeline().removeTempFile(linkedSource);
                  finished = true;
                }
                else if (cmd.equalsIgnoreCase(kLinkedImageDiscardParamValue))
                {
                  // discard linked image
                  processChildren(_node);
                  return;
                }
                else
                {
                  // unknown value: fall back to the default handling
                  cmd = kLinkedImageUpdateParamValue;
                }
              }
            }
            else
            {
              // the SourceType = "embed"
              String cmd = this.getParameterString("EmbeddedImagesHandling", AbstractSaxGenerator.kEmbeddedImageCopyParamValue);
              resultSource = specifiedSource;
              if (cmd.equalsIgnoreCase(kEmbeddedImageInternalTreeParamValue))
              {
                source = specifiedSource;
                getPipeline().removeTempFile(source);
              }
              else if (cmd.equalsIgnoreCase(kEmbeddedImageDiscardParamValue))
              {
                // discard embedded image
                processChildren(_node);
                return;
              }
              else if (cmd.equalsIgnoreCase(kEmbeddedImageCopyParamValue) ||
                       cmd.equalsIgnoreCase(kEmbeddedImageCopyReplaceParamValue))
              {
                // copy embedded image to destination dir, specify relative path name
                File dest, src;
                issueDebug(4, "copying image " + source + " to destdir " + destDir + ", updating reference to be relative if possible");
                src = (new DiskFile(source)).getFile();

                if (cmd.equalsIgnoreCase(kEmbeddedImageCopyParamValue))
                  dest = DiskFile.ensureNotExistingFilename(new DiskFile(new File(new DiskFile(destDir, true).toLocalPathString(), new DiskFile(source).getName()))).getFile();
                else
                  dest = new DiskFile(new File(new DiskFile(destDir, true).toLocalPathString(), new DiskFile(source).getName())).getFile();

                // copyFile reports failure through its return value. After a failure, resultSource
                // stays the specified source and -191 is logged.
                boolean written = DiskFile.copyFile(src, dest);
                if (!written)
                  issueMessage(-191, new Object[] { source, dest.toString(), "source does not exist, is not readable or destination is not writable - keeping absolute path to temporary image file" });
                else
                {
                  // create a relative URL to the base directory
                  String targetSource = DiskFile.calcRelativePathURL(baseDir, dest.getParentFile().getAbsolutePath(), "..") + new DiskFile(dest).getNameURLEncoded();
                  resultSource = targetSource;
                  issueDebug(4, "...succeeded, new path is: " + resultSource);
                }

                getPipeline().removeTempFile(dest.getAbsolutePath());
              }
            }

            // source and href are the same result in two forms: a local path and a URL. A null
            // description is dropped later, because buildAttributes skips pairs with a null value.
            imageAttributes.push(new Pair(this.getUciPrefix() + "source", new DiskFile(resultSource).toLocalPathString()));
            imageAttributes.push(new Pair(this.getUciPrefix() + "href", new DiskFile(resultSource).toURLString()));
            imageAttributes.push(new Pair(this.getUciPrefix() + "description", description));
            // The internal width and height are converted to pixels at the configured resolution
            // and rounded. For example, "1in" at 96 dpi gives width_px "96". A missing or
            // unconvertible value only logs a debug line and leaves the attribute out.
            try
            {
              imageAttributes.push(new Pair(this.getUciPrefix() + "width_px", Integer.toString((int) Math.round(unitConverter.convert(DomHelper.getInternalAttribute(e, "width"), Units.PX)))));
            }
            catch (Exception ex)
            {
              issueDebug(4, "cannot generate 'width_px' attribute on image " + resultSource + ": " + ex.toString());
            }
            try
            {
              imageAttributes.push(new Pair(this.getUciPrefix() + "height_px", Integer.toString((int) Math.round(unitConverter.convert(DomHelper.getInternalAttribute(e, "height"), Units.PX)))));
            }
            catch (Exception ex)
            {
              issueDebug(4, "cannot generate 'height_px' attribute on image " + resultSource + ": " + ex.toString());
            }
            emitElement(_node, "http://www.infinity-loop.de/namespace/2006/upcast-internal", nodeName, qName, imageAttributes, localDiffRtfStyle, s);
            processChildren(_node);
            closeElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", nodeName, qName);
          }
          else if (nodeName.equals("floater"))
          {
            emitElement(_node, "http://www.infinity-loop.de/namespace/2006/upcast-internal", nodeName, qName, null, localDiffRtfStyle, s);
            processChildren(_node);
            closeElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", nodeName, qName);
          }
          else if (nodeName.equals("documentinfo"))
          {
            // documentinfo is closed first. With StylesheetMode "internal", a uci:style sibling of
            // type text/css follows it, carrying the escaped default rules plus the page rules and
            // class rules, all passed to characters in one chunk.
            emitElement(_node, "http://www.infinity-loop.de/namespace/2006/upcast-internal", nodeName, qName, null, localDiffRtfStyle, s);
            processChildren(_node);
            closeElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", nodeName, qName);

            Stack ats = new Stack();

            String mode = getParameterString("StylesheetMode", "none");

            if (mode.equals("internal"))
            {
              ats.push(new Pair(this.getUciPrefix() + "type", "text/css"));
              emitElement(_node, "http://www.infinity-loop.de/namespace/2006/upcast-internal", "style", this.getUciPrefix() + "style", ats, localDiffRtfStyle, s);
              StringBuffer cdata = new StringBuffer();
              cdata.append(escapeText(buildDefaultStyleSheet()));
              cdata.append(buildStyleSheet(null, true, true));
              characters(cdata.toString());
              closeElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", "style", this.getUciPrefix() + "style");
            }
          }
          else if (nodeName.equals("reference"))
          {
            emitElement(_node, "http://www.infinity-loop.de/namespace/2006/upcast-internal", nodeName, qName, null, localDiffRtfStyle, s);
            processChildren(_node);
            closeElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", nodeName, qName);
          }
          else
          {
            // unspecified UCI element, bypass it
            emitElement(_node, "http://www.infinity-loop.de/namespace/2006/upcast-internal", nodeName, qName, null, localDiffRtfStyle, s);
            processChildren(_node);
            closeElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", nodeName, qName);
          }
        } // UCI namespace only
        else
        {
          // bypass this element
          emitElement(_node, e.getNamespaceURI(), e.getLocalName(), e.getNodeName(), null, localDiffRtfStyle, s);
          processChildren(_node);
          closeElement(e.getNamespaceURI(), e.getLocalName(), e.getNodeName());
        }
        break; // case 1 ELEMENT_NODE
      }

      /************* TEXT CONTENT ****************/
      case Node.TEXT_NODE:
      {
        String content = _node.getNodeValue();

        // MarkTextNodes wraps each text node, so "abc" is sent as "[#[abc]".
        if (getParameterBoolean("MarkTextNodes", false))
          content = "[#[" + content + "]";
        characters(content);
        break;
      }

      /************* CDATA ****************/
      case Node.CDATA_SECTION_NODE:
      {
        // CDATA content is passed on unchanged, without the MarkTextNodes wrapping.
        cdata(_node.getNodeValue());
        break;
      }

      /************* PI **************/
      case Node.PROCESSING_INSTRUCTION_NODE:
      {
        // Processing instructions go to getPreferenceString with their target and data.
        ProcessingInstruction p = (ProcessingInstruction) _node;
        getPreferenceString(p.getTarget(), p.getData());
        break;
      }

      /************* COMMENT **************/
      case Node.COMMENT_NODE:
      {
        comment(_node.getNodeValue());
        break;
      }

      /**************** Document node!! ****************/
      case Node.DOCUMENT_NODE:
      {
        // Only the document element is visited from the Document node; its other children are not.
        processNode(((Document) _node).getDocumentElement());
        break;
      }

      /**************** DOCTYPE ******************/
      case Node.DOCUMENT_TYPE_NODE:
      {
        // Reached only when processNode is called on a DocumentType node directly.
        DocumentType dt = (DocumentType) _node;
        doctype(dt.getName(), dt.getPublicId(), dt.getSystemId());
        break;
      }
    }
  }

  /**
   * Internally used utility method for element creation.
   * @param namespaceAttributes pairs of qualified attribute names and values that are added
   *                            to the element's attributes
   */
  private final Attributes buildAttributes(Node _node, Stack namespaceAttributes, RtfStyle currentRtfStyle, RtfStyle localDiffRtfStyle, CSSPropertyFilter targetFilter)
  {

    // Builds three layers in order: CSS-derived attributes first, then the node's own plain
    // attributes replacing any with the same namespace and local name, then the
    // namespaceAttributes pairs replacing both. Explicit pairs therefore always win. Via
    // emitElement, the localDiffRtfStyle parameter receives the caller's current style and
    // currentRtfStyle receives the local one.
    AttributesImpl plainAttrs = new AttributesImpl();
    AttributesImpl result = new AttributesImpl();
    AttributesImpl overrideAttributes = new AttributesImpl();
    StringBuffer cssSpec = new StringBuffer();
    Map cssProperties = new HashMap();
    NamedNodeMap attrs = null;
    if (_node != null)
      attrs = _node.getAttributes();
    // remove duplicate attributes from attributes list
    if (attrs != null)
    {
      // A repeated qualified name keeps the later attribute. Attributes in the three CSS
      // namespaces are turned into CSS properties rather than copied, and a local name starting
      // with "ilx-" gains a leading hyphen, so css:ilx-x becomes property -ilx-x. A plain
      // attribute whose local name ends in "id" is typed ID, otherwise CDATA.
      for (int i = 0; i < attrs.getLength(); i++)
      {
        Attr a = (Attr) attrs.item(i);
        int k;
        if ((k = plainAttrs.getIndex(a.getName())) != -1)
          plainAttrs.removeAttribute(k);
        if ((a.getNamespaceURI() != null &&
             ( a.getNamespaceURI().equals("http://www.infinity-loop.de/namespace/2006/upcast-css") ||
               a.getNamespaceURI().equals("http://www.infinity-loop.de/namespace/2006/upcast-cssoverride") ||
               a.getNamespaceURI().equals("http://www.infinity-loop.de/namespace/2006/upcast-cssclass")
             )))
        {
          String propName = (a.getLocalName().startsWith("ilx-") ? "-" : "") + a.getLocalName();
          String val = a.getValue();
          cssProperties.put(propName, CSSValue.createIdent(val));
          // The CSS attributes are also collected as "name:value;" text, which is appended to the
          // diff style string below.
          cssSpec.append(CSSProperties.makeValidCSS2Identifier(propName)).append(":").append(CSSProperties.makeValidCSS2PropertyValue(val)).append(";");
        }
        else
        {
          plainAttrs.addAttribute(a.getNamespaceURI() != null ? a.getNamespaceURI() : "", a.getLocalName(), a.getName(),
              a.getLocalName() != null && a.getLocalName().endsWith("id") ? "ID" : "CDATA", a.getValue());
        }
      }
    }

    String fullStyle = "", diffStyle = "", cssClass = "";
    Map fullStyleProps = new HashMap(), diffStyleProps = new HashMap(), classStyleProps = new HashMap();

    // Define the "full style" that is going to be applied to the element. This is composed
    // of the current and all applicable previous (parent) styles.
    RtfStyle fullRtfStyle;
    // UCI elements listed in Constants.kNoFullStyleInfoElements get an empty full style. All
    // others copy the effective style of the cascade entry that emitElement has just pushed, minus
    // the internal _sid keys of both property sets.
    if (_node != null && _node.getNamespaceURI() != null && _node.getNamespaceURI().equals("http://www.infinity-loop.de/namespace/2006/upcast-internal") && Constants.kNoFullStyleInfoElements.contains(_node.getLocalName() != null ? _node.getLocalName() : ""))
    {
      fullRtfStyle = new RtfStyle(importer);
    }
    else
    {
      fullRtfStyle = styleStack.peek().getEffectiveStyle().copyStyle();
      fullRtfStyle.removeKey(fullRtfStyle.getParagraphProps(), "_sid");
      fullRtfStyle.removeKey(fullRtfStyle.getCharacterProps(), "_sid");
    }

    // Calculate the full and difference RTF styles that we use to describe the information
    // to write to attributes.
    if (fullRtfStyle != null)
    {
      fullStyleProps = fullRtfStyle.getAllProperties(targetFilter);
      fullStyle = fullRtfStyle.toCssPlain(fullStyleProps, false, fullRtfStyle.getUnitsMap());
    }
    if (localDiffRtfStyle != null)
    {
      // The diff style is the CSS text of localDiffRtfStyle plus the attribute-derived CSS,
      // rendered with the full style's units map. In the property map, the attribute-derived
      // values override same-named ones.
      diffStyleProps = localDiffRtfStyle.getAllProperties(targetFilter);
      diffStyle = localDiffRtfStyle.toCssPlain(diffStyleProps, false, fullRtfStyle.getUnitsMap())
            + cssSpec.toString();
      diffStyleProps.putAll(cssProperties);
    }
    // The class style comes from the native style table entry for currentRtfStyle's style id and
    // style type. It is skipped when there is no id, no importer, or no table entry.
    if (currentRtfStyle != null)
    {
      RtfStyle paragraphRtfStyle = null;
      int paraStyleId = currentRtfStyle.getStyleId(false);
      if (paraStyleId != -1)
      {
        if (this.importer != null)
        {
          // dynamic read from table
          paragraphRtfStyle = importer.getStyleTableNative().getStyle(paraStyleId, currentRtfStyle.getStyleType());
          if (paragraphRtfStyle != null)
          {
            classStyleProps = paragraphRtfStyle.getAllProperties(targetFilter);
            cssClass = paragraphRtfStyle.toCssPlain(classStyleProps, false, currentRtfStyle.getUnitsMap());
          }
        }
      }
    }

    // css: attributes come from the full style and are then overwritten by the diff style. csso:
    // attributes come from the diff style only, and cssc: attributes from the class style.
    if (fullStyle.trim().length() > 0)
      addCssAttributes(result, fullStyleProps, this.getCssPrefix());
    if (diffStyle.trim().length() > 0)
    {
      addCssAttributes(result, diffStyleProps, this.getCssPrefix());
      addCssOverrideAttributes(result, diffStyleProps, this.getCssOverridePrefix());
    }
    if (cssClass.trim().length() > 0)
      addCssClassAttributes(result, classStyleProps, this.getCssClassPrefix());

    // The three summary strings are written only when non-blank, as uci:fullStyle, uci:diffStyle
    // and uci:classStyle.
    if (fullStyle.trim().length() > 0)
      result.addAttribute("http://www.infinity-loop.de/namespace/2006/upcast-internal", "fullStyle", this.getUciPrefix() + "fullStyle", "CDATA", fullStyle);
    if (diffStyle.trim().length() > 0)
      result.addAttribute("http://www.infinity-loop.de/namespace/2006/upcast-internal", "diffStyle", this.getUciPrefix() + "diffStyle", "CDATA", diffStyle);
    if (cssClass.trim().length() > 0)
      result.addAttribute("http://www.infinity-loop.de/namespace/2006/upcast-internal", "classStyle", this.getUciPrefix() + "classStyle", "CDATA", cssClass);

    for (int i = 0; i < plainAttrs.getLength(); i++)
    {
      int k;
      // The node's own attributes replace CSS-derived ones with the same namespace URI and local
      // name.
      if ((k = result.getIndex(plainAttrs.getURI(i), plainAttrs.getLocalName(i))) != -1)
        result.removeAttribute(k);
      result.addAttribute(plainAttrs.getURI(i) != null ? plainAttrs.getURI(i) : "", plainAttrs.getLocalName(i), plainAttrs.getQName(i), plainAttrs.getType(i), plainAttrs.getValue(i));
    }

    String qname = null;
    String namespaceUri = null;
    if (namespaceAttributes != null)
    {
      // Each pair's name is resolved through the document's namespace context. Pairs with a null
      // name or value are skipped, and values are stringified. For example, ("html:frame", "box")
      // becomes frame="box" in the HTML namespace.
      for (int i = 0; i < namespaceAttributes.size(); i++)
      {
        Pair p = (Pair) namespaceAttributes.elementAt(i);
        QualifiedName qn = new QualifiedName(this.getDoc().getNamespaceContext(), (String) p.first());

        if (p.second() != null && p.first() != null)
        {
          // plain attribute insertion
          // delete existing attribute from list
          int k;
          if ((k = result.getIndex(qn.getNamespaceUri(), qn.getLocalName())) != -1)
            result.removeAttribute(k);
          result.addAttribute(qn.getNamespaceUri() != null ? qn.getNamespaceUri() : "", qn.getLocalName(), qn.getQualifiedName(), "CDATA", "" + p.second());
        }
      }
    }

    return result;
  }
  

  /**
   * A font-family value containing a space, tab or line break is returned unchanged with its
   * quotes, as in "\"Times New Roman\"". Any other value enclosed in double quotes loses them, so
   * "\"Arial\"" becomes Arial.
   */
  private String unquoteStyleValue (String propertyName, String value)
  {
    if (propertyName.equals ("font-family"))
    {
      // send font-family value out unquoted
      if (value.indexOf(' ') > -1 || value.indexOf('\t') > -1 || value.indexOf('\n') > -1 || value.indexOf('\r') > -1)
        return value;
    }
    if (value.startsWith("\"") && value.endsWith("\""))
      return value.substring(1, value.length() - 1);
    else
      return value;
  }

  /**
   * Each value is rendered with the unit and precision that the pipeline's CSS units map gives its
   * property, then unquoted twice. A "-ilx-" name loses its leading hyphen, so -ilx-x becomes
   * local name ilx-x. An existing css: attribute with that name is replaced, which lets the diff
   * style overwrite the full style.
   */
  private void addCssAttributes(AttributesImpl a, Map cssProps, String prefix)
  {
    for (Object o : cssProps.keySet())
    {
      String k = "" + o;
      String val = Utility.unquoteCSS2IdentifierOrString (this.unquoteStyleValue(k, ((CSSValue) cssProps.get(k)).getAsString(getPipeline().getCssUnitsMap().getUnitId(k), getPipeline().getCssUnitsMap().getUnitPrecision(k))));
      if (k.startsWith("-ilx-"))
        k = k.substring(1);
      int i;
      if ((i = a.getIndex("http://www.infinity-loop.de/namespace/2006/upcast-css", k)) != -1)
        a.removeAttribute(i);
      a.addAttribute("http://www.infinity-loop.de/namespace/2006/upcast-css", k, prefix + k, "CDATA", val);
    }
  }

  /**
   * Same rendering and name rules as addCssAttributes, targeting the csso namespace; it is called
   * with the diff style properties only.
   */
  private void addCssOverrideAttributes(AttributesImpl a, Map cssProps, String prefix)
  {
    for (Object o : cssProps.keySet())
    {
      String k = "" + o;
      String val = Utility.unquoteCSS2IdentifierOrString (this.unquoteStyleValue(k, ((CSSValue) cssProps.get(k)).getAsString(getPipeline().getCssUnitsMap().getUnitId(k), getPipeline().getCssUnitsMap().getUnitPrecision(k))));
      if (k.startsWith("-ilx-"))
        k = k.substring(1);
      int i;
      if ((i = a.getIndex("http://www.infinity-loop.de/namespace/2006/upcast-cssoverride", k)) != -1)
        a.removeAttribute(i);
      a.addAttribute("http://www.infinity-loop.de/namespace/2006/upcast-cssoverride", k, prefix + k, "CDATA", val);
    }
  }

  /**
   * Same rendering and name rules again, targeting the cssc namespace; it is fed the properties of
   * the element's class style.
   */
  private void addCssClassAttributes(AttributesImpl a, Map cssProps, String prefix)
  {
    for (Object o : cssProps.keySet())
    {
      String k = "" + o;
      String val = Utility.unquoteCSS2IdentifierOrString (this.unquoteStyleValue(k, ((CSSValue) cssProps.get(k)).getAsString(getPipeline().getCssUnitsMap().getUnitId(k), getPipeline().getCssUnitsMap().getUnitPrecision(k))));
      if (k.startsWith("-ilx-"))
        k = k.substring(1);
      int i;
      if ((i = a.getIndex("http://www.infinity-loop.de/namespace/2006/upcast-cssclass", k)) != -1)
        a.removeAttribute(i);
      a.addAttribute("http://www.infinity-loop.de/namespace/2006/upcast-cssclass", k, prefix + k, "CDATA", val);
    }
  }

  protected final void reportProgress(String _text)
  {
    // The status line shows the module instance's user-visible name, a colon and the text.
    getProgressMeter().setStatus(getModuleInstanceNameUser() + ": " + _text);
  }

  protected String filterStyleProperties(String _properties, CSSPropertyFilter targetFilter)
  {
    // A null filter returns the text unchanged. Otherwise the declarations are parsed, filtered
    // and re-serialized with the pipeline's CSS units map.
    if (targetFilter == null)
      return _properties;
    return CSS2Parser.makePropertyStringFromStack(CSS2Parser.filterProperties(new CSS2Parser().parsePropertyList(_properties), targetFilter), getPipeline().getCssUnitsMap());
  }

  /**
   * inserts a number of build parameters and default values into the module
   */
  @Override
  public void initializeConfiguration()
  {
    // Sets the defaults that updateConfiguration and reset read. The default filter program is a
    // series of blocks, each selecting elements and listing EXCLUDE and INCLUDE patterns by
    // namespace and local name. For example, uci:par and uci:inline keep xml, uci, css and csso
    // attributes, and the catch-all block drops uci:fullStyle, uci:diffStyle and uci:classStyle.
    super.initializeConfiguration();
    setParameter("OutputEncoding", new String("UTF-8"));
    setParameter("OutputResolution", IntegerCache.valueOf(96));
    setParameter("MarkTextNodes", Boolean.FALSE);
    setParameter("ExplodeStyleInfo", Boolean.FALSE);
    setParameter("SerializationFilter", new String (
        "#namespace uci \"http://www.infinity-loop.de/namespace/2006/upcast-internal\";\n" +
        "#namespace css \"http://www.infinity-loop.de/namespace/2006/upcast-css\";\n" +
        "#namespace cssc \"http://www.infinity-loop.de/namespace/2006/upcast-cssclass\";\n" +
        "#namespace csso \"http://www.infinity-loop.de/namespace/2006/upcast-cssoverride\";\n" +
        "#namespace html \"http://www.w3.org/HTML/1998/html4\";\n" +
        "#namespace cals \"http://www.infinity-loop.de/namespace/2006/upcast-cals\";\n" +
        "#namespace xlink \"http://www.w3.org/1999/xlink\";\n" +
        "\n" +
        "/*** Paragraphs and Inlines ***/" + "\n" +
        "[" + "\n" +
        "  element(uci:par) " + "\n" +
        "  or element(uci:inline)" + "\n" +
        "] {\n" +
        "  filter-attrs(" + "\n" +
        "  {" + "\n" +
        "    { EXCLUDE, *:* }," + "\n" +
        "    { INCLUDE, xml:* }," + "\n" +
        "    { INCLUDE, uci:* }," + "\n" +
        "    { INCLUDE, css:* }," + "\n" +
        "    { INCLUDE, csso:* }" + "\n" +
        "  } );" + "\n" +
        "}" + "\n" +
        "\n" +
        "/*** Part ***/" + "\n" +
        "[element(uci:part)] {" + "\n" +
        "  filter-attrs(" + "\n" +
        "  {" + "\n" +
        "    { EXCLUDE, *:* }," + "\n" +
        "    { INCLUDE, uci:diffStyle }" + "\n" +
        "  } );" + "\n" +
        "}" + "\n" +
        "\n" +
        "/*** Tables ***/" + "\n" +
        "[" + "\n" +
        "  element(html:col) " + "\n" +
        "  or element(html:colgroup) " + "\n" +
        "] {" + "\n" +
        "  filter-attrs(" + "\n" +
        "  {" + "\n" +
        "    { EXCLUDE, *:* }," + "\n" +
        "    { INCLUDE, uci:* }," + "\n" +
        "    { INCLUDE, html:* }" + "\n" +
        "  } );" + "\n" +
        "}" + "\n" +
        "\n" +
        "[" + "\n" +
        "  element(cals:*)" + "\n" +
        "] {" + "\n" +
        "  filter-attrs(" + "\n" +
        "  {" + "\n" +
        "    { EXCLUDE, *:* }," + "\n" +
        "    { INCLUDE, cals:* }" + "\n" +
        "  } );" + "\n" +
        "}" + "\n" +
        "\n" +
        "[" + "\n" +
        "  element(uci:table) " + "\n" +
        "  or element(uci:row)" + "\n" +
        "  or element(uci:cell)" + "\n" +
        "  or element(html:*)" + "\n" +
        "] {" + "\n" +
        "  filter-attrs(" + "\n" +
        "  {" + "\n" +
        "    { EXCLUDE, *:* }," + "\n" +
        "    { INCLUDE, uci:* }," + "\n" +
        "    { INCLUDE, css:* }," + "\n" +
        "    { INCLUDE, html:* }," + "\n" +
        "    { INCLUDE, csso:* }," + "\n" +
        "    { INCLUDE, uci:diffStyle }" + "\n" +
        "  } );" + "\n" +
        "}" + "\n" +
        "\n" +
        "\n" +
        "/*** Lists ***/" + "\n" +
        "[" + "\n" +
        "  element(uci:list) " + "\n" +
        "] {" + "\n" +
        "  filter-attrs(" + "\n" +
        "  {" + "\n" +
        "    { EXCLUDE, *:* }," + "\n" +
        "    { INCLUDE, uci:* },    " + "\n" +
        "    { INCLUDE, css:* }," + "\n" +
        "    { INCLUDE, csso:* }" + "\n" +
        "  } );" + "\n" +
        "}" + "\n" +
        "\n" +
        "[" + "\n" +
        "  element(uci:item) " + "\n" +
        "] {" + "\n" +
        "  filter-attrs(" + "\n" +
        "  {" + "\n" +
        "    { EXCLUDE, *:* }," + "\n" +
        "    { INCLUDE, uci:* }" + "\n" +
        "  } );" + "\n" +
        "}" + "\n" +
        "\n" +
        "\n" +
        "/*** All other elements ***/" + "\n" +
        "[element()] {" + "\n" +
        "  filter-attrs(" + "\n" +
        "  {" + "\n" +
        "    { EXCLUDE, *:* }," + "\n" +
        "    { INCLUDE, xml:* }," + "\n" +
        "    { INCLUDE, xmlns:* }," + "\n" +
        "    { INCLUDE, csso:* }," + "\n" +
        "    { INCLUDE, uci:* }," + "\n" +
        "    { INCLUDE, html:* }," + "\n" +
        "    { INCLUDE, cals:* }," + "\n" +
        "    { INCLUDE, xlink:* }," + "\n" +
        "    { EXCLUDE, uci:fullStyle }," + "\n" +
        "    { EXCLUDE, uci:diffStyle }," + "\n" +
        "    { EXCLUDE, uci:classStyle }" + "\n" +
        "  } );" + "\n" +
        "}" + "\n" +
        "\n"
        ));
  }

  /**
   * performs the run-time configuation update so that results
   * of a parameter change will be absorbed by the module.
   */
  @Override
  public void updateConfiguration()
  {
    // currently inserted elements are not visible
    elementsAreVisual = false;
    // The table model is read with valueOf after upper-casing, so an unknown TableModel value
    // throws IllegalArgumentException. The unit converter is rebuilt at the configured
    // OutputResolution, which every twips and pixel conversion then uses.
    textIsVisual = true;
    tableModel = TableModel.valueOf(getParameterString("TableModel", TableModel.HTML.toString()).toUpperCase());
    unitConverter = new UnitConverter(getParameterDouble("OutputResolution", 96));
  }

  /**
   * Called when the pipeline has been aborted while nodes are processed; does nothing by default.
   */
  @Override
  protected void prepare()
  {
  }

  /**
   * in implementations of this method, the SAX parser is confronted with the corresponding
   * SAX startDocument event.
   */
  protected abstract void startDocument()
      throws UpcastException;

  /**
   * in implementations of this method, the SAX parser is confronted with the corresponding
   * SAX endDocument event.
   */
  protected abstract void endDocument()
      throws UpcastException;

  /**
   * in implementations of this method, the SAX parser is confronted with the corresponding
   * SAX startElement event.
   */
  protected abstract void startElement(String _namespaceURI, String _localName, String _qName, Attributes _a)
      throws UpcastException;

  /**
   * in implementations of this method, the SAX parser is confronted with the corresponding
   * SAX endElement event.
   */
  protected abstract void endElement(String _namespaceURI, String _localName, String _qName, Attributes _a)
      throws UpcastException;

  /**
   * in implementations of this method, the SAX parser is confronted with the corresponding
   * SAX characters event.
   */
  protected abstract void characters(String _chars)
      throws UpcastException;

  /**
   * Receives the value of each CDATA section node unchanged.
   */
  protected abstract void cdata(String _chars)
      throws UpcastException;

  /**
   * in implementations of this method, the SAX parser is confronted with the corresponding
   * SAX processingInstruction event.
   */
  protected abstract void getPreferenceString(String _target, String _value)
      throws UpcastException;

  /**
   * in implementations of this method, the SAX parser is confronted with an artificially
   * generated SAX comment event.
   */
  protected abstract void comment(String _text)
      throws UpcastException;

  /**
   * in implementations of this method, the SAX parser is confronted with an artificially
   * generated DOCTYPE declaration.
   */
  protected abstract void doctype(String _name, String _publicId, String _systemId)
      throws UpcastException;

  protected void processChildren(Node _parent)
      throws UpcastException
  {
    // Children are visited in document order. The serialization filter works on detached copies,
    // so the child list is not changed during the loop.
    if (_parent.hasChildNodes())
    {
      NodeList c = _parent.getChildNodes();
      for (int i = 0; i < c.getLength(); i++)
      {
        processNode(c.item(i));
      }
    }
  }

  /**
   * Checks run in order and the first match decides. A non-deep element is visual; a character
   * style whose keep property, named by translateToName(53), is "always" is visual. An inline
   * whose character property translateToName(208) is "none" is not visual while textIsVisual is
   * false. The first child of a section that is a par with a heading-level other than "0" is
   * visual, and so is a floater with a subdoctype of 17 or 18.
   */
  public static boolean hasVisualContent(Node n, boolean deeper, boolean textIsVisual)
  {
    try
    {

      if (!deeper && n instanceof Element)
        return true;

      RtfStyle s = DomHelper.getUserInfoOrCreate(n).getCharacterStyle();
      // if the "keep" property is set on this object, it is visible all the time
      if (s != null && s.getStringOr(s.getParagraphProps(), CSSProperties.translateToName(53), "auto", false).equals("always"))
        return true;

      boolean valid = false;
      // an uci:inline element is not visible if its visibility is switched off
      if (n instanceof Element && DomHelper.getInternalName(n).equals("inline"))
      {
        s = DomHelper.getUserInfoOrCreate(n).getCharacterStyle();
        if (s != null && s.hasKey (s.getCharacterProps(), CSSProperties.translateToName(208)))
        {
          if (s.getString(s.getCharacterProps(), CSSProperties.translateToName(208)).equals("none"))
          {
            if (!textIsVisual)
            {
              return false;
            }
          }
        }
      }

      // the first paragraph in a section is visually present
      if (n instanceof Element && DomHelper.getInternalName(n).equals("par") && !DomHelper.getInternalAttribute((Element) n, "heading-level").equals("0")
         && DomHelper.getInternalName(((Element) n).getParentNode()).equals("section")
         && ((Element) ((Element) n).getParentNode()).getFirstChild() == n)
        return true;

      // footnotes and endnotes are visual
      if (n instanceof Element && DomHelper.getInternalName(n).equals("floater") && DomHelper.getInternalAttribute((Element) n, "subdoctype").length() != 0 && (Integer.parseInt(DomHelper.getInternalAttribute((Element) n, "subdoctype")) == 17 || Integer.parseInt(DomHelper.getInternalAttribute((Element) n, "subdoctype")) == 18))
      {
        return true;
      }
      else if (n instanceof Element)
      {
        String nodeName = DomHelper.getInternalName(n);
        // These element kinds count as visual without looking at their content.
        if (nodeName.equals("image") || nodeName.equals("indextarget") || nodeName.equals("link") || nodeName.equals("target") || nodeName.equals("table") || nodeName.equals("row") || nodeName.equals("cell") || nodeName.equals("item") || nodeName.equals("contentref"))
          return true;
      }

      // A node with no children falls through as not visual, so an empty par or section is dropped
      // by its caller.
      if (!n.hasChildNodes())
        return valid;

      NodeList children = n.getChildNodes();
      for (int i = 0; i < children.getLength(); i++)
      {
        Node c = children.item(i);

        RtfStyle localRtfStyle = DomHelper.getUserInfoOrCreate(c).getCharacterStyle();

        if (!deeper)
        {
          return true;
        }

        if (c instanceof Element)
        {
          String nodeName = DomHelper.getInternalName(c);
          // These children make their parent visual at once, including inlines whose style carries
          // _gentext or _ref. Other element children are checked recursively and OR-ed into the
          // result.
          if (nodeName.equals("image")
              || nodeName.equals("list")
              || nodeName.equals("indextarget")
              || nodeName.equals("link")
              || nodeName.equals("target")
              || nodeName.equals("table")
              || nodeName.equals("item")
              || nodeName.equals("gentext")
              || nodeName.equals("reference")
              || (nodeName.equals("inline") && localRtfStyle != null && (localRtfStyle.hasKey (localRtfStyle.getCharacterProps(), "_gentext") || localRtfStyle.hasKey (localRtfStyle.getCharacterProps(), "_ref"))) // generated text
              || (nodeName.equals("floater") && DomHelper.getInternalAttribute((Element) c, "subdoctype").length() != 0 && (Integer.parseInt(DomHelper.getInternalAttribute((Element) c, "subdoctype")) == 17 || Integer.parseInt(DomHelper.getInternalAttribute((Element) c, "subdoctype")) == 18)) // footnote
             )
          {
            return true;
          }
          else
            valid |= hasVisualContent(c, deeper, textIsVisual);
        }
        else if (!(c instanceof Attr))
        {
          // Any non-empty text child makes the parent visual, even one that is only whitespace,
          // such as "  ".
          if (c instanceof Text)
          {
            if (c.getNodeValue() != null && c.getNodeValue().length() > 0)
              return true;
          }
        }
      }

      return valid;
    }
    catch (Exception ex)
    {
      // Any exception, such as a non-numeric subdoctype, is logged and the node is treated as
      // visual, so it is kept rather than lost.
      StaticLogger.getLogger().error("exception in hasVisualContent(): " + ex.getMessage() + " - returning 'true'");
      return true;
    }
  }

  /**
   * Fixed display rules keyed by the UCI and HTML prefixes, after passing them through
   * CSSProperties.makeValidCSS2Identifier, with lines joined by the host's line separator. The
   * doubled backslash puts "\-ilx-" into the CSS text, escaping the leading hyphen of those vendor
   * properties.
   */
  protected String buildDefaultStyleSheet()
  {
    StringBuffer totalUci = new StringBuffer();
    String newLine = HostProperties.getLineSep();

    String uciPrefix = CSSProperties.makeValidCSS2Identifier(this.getUciPrefix());
    String htmlPrefix = CSSProperties.makeValidCSS2Identifier(this.getHtmlPrefix());

    totalUci.append("/** General element properties **/");
    totalUci.append(newLine);
    totalUci.append(uciPrefix + "list { display: block; padding: 0mm; margin: 0mm; }");
    totalUci.append(newLine);
    totalUci.append(uciPrefix + "item { display: list-item; }");
    totalUci.append(newLine);
    totalUci.append(uciPrefix + "par, " + uciPrefix + "toc { display: block; }");
    totalUci.append(newLine);
    totalUci.append(uciPrefix + "inline { display: inline; }");
    totalUci.append(newLine);
    totalUci.append(uciPrefix + "gentext { display: inline; }");
    totalUci.append(newLine);
    totalUci.append(uciPrefix + "table, " + htmlPrefix + "table { display: table; }");
    totalUci.append(newLine);
    totalUci.append(uciPrefix + "row, " + htmlPrefix + "tr { display: table-row; }");
    totalUci.append(newLine);
    totalUci.append(htmlPrefix + "tbody { display: table-row-group; }");
    totalUci.append(newLine);
    totalUci.append(htmlPrefix + "thead { display: table-header-group; }");
    totalUci.append(newLine);
    totalUci.append(uciPrefix + "cell, " + htmlPrefix + "td { display: table-cell; }");
    totalUci.append(newLine);
    totalUci.append(uciPrefix + "footnote { \\-ilx-footnote-marker: suppress; }");
    totalUci.append(newLine);
    totalUci.append(uciPrefix + "endnote { \\-ilx-footnote-marker: suppress; }");
    totalUci.append(newLine);
    totalUci.append(uciPrefix + "annotation { \\-ilx-annotation-marker: suppress; }");
    totalUci.append(newLine);

    return totalUci.toString();
  }

  protected String buildPageRules()
  {
    StringBuffer result = new StringBuffer();
    RtfImporter importer = this.importer;
    String newLine = HostProperties.getLineSep();
    RtfDocumentDest rootDestination = importer.getRootDestination();

    // page geometry in millimeters; values from the document (in twips) replace the defaults
    double pageWidth = unitConverter.convert(importer.getParameterString("DefaultPagewidth", "215.9mm"), Units.MM);
    double pageHeight = unitConverter.convert(importer.getParameterString("DefaultPageheight", "279.4mm"), Units.MM);
    double marginLeft = unitConverter.convert(importer.getParameterString("DefaultPagemarginLeft", "31.8mm"), Units.MM);
    double marginRight = unitConverter.convert(importer.getParameterString("DefaultPagemarginRight", "31.8mm"), Units.MM);
    double marginTop = unitConverter.convert(importer.getParameterString("DefaultPagemarginTop", "25.4mm"), Units.MM);
    double marginBottom = unitConverter.convert(importer.getParameterString("DefaultPagemarginBottom", "25.4mm"), Units.MM);
    double gutter = 0.0;
    if (rootDestination.pageWidth != -1)
      pageWidth = rootDestination.pageWidth / 1440.0 * 2.54 * 10.0;
    if (rootDestination.pageHeight != -1)
      pageHeight = rootDestination.pageHeight / 1440.0 * 2.54 * 10.0;
    if (rootDestination.marginLeft != -1)
      marginLeft = rootDestination.marginLeft / 1440.0 * 2.54 * 10.0;
    if (rootDestination.marginRight != -1)
      marginRight = rootDestination.marginRight / 1440.0 * 2.54 * 10.0;
    if (rootDestination.marginTop != -1)
      marginTop = rootDestination.marginTop / 1440.0 * 2.54 * 10.0;
    if (rootDestination.marginBottom != -1)
      marginBottom = rootDestination.marginBottom / 1440.0 * 2.54 * 10.0;
    if (rootDestination.gutter != -1)
      gutter = rootDestination.gutter / 1440.0 * 2.54 * 10.0;

    String sizeSpec;
    // The size is written in whole millimetres, truncated by the int cast, so 215.9 becomes 215.
    // It becomes auto when either dimension is zero or negative.
    if (!(pageWidth <= 0.0) && !(pageHeight <= 0.0))
      sizeSpec = "size: " + (int) pageWidth + "mm " + (int) pageHeight + "mm";
    else
      sizeSpec = "size: auto";

    // Without mirrored margins or facing pages, one @page rule is written, containing only the
    // positive margins, with the gutter added to the left margin.
    if (!rootDestination.mirrorMargins && !rootDestination.facingPages)
    {
      result.append("@page { " + sizeSpec + (marginTop > 0.0 ? "; margin-top: " + (int) marginTop + "mm" : "")
          + (marginBottom > 0.0 ? "; margin-bottom: " + (int) marginBottom + "mm" : "")
          + (marginLeft > 0.0 ? "; margin-left: " + (int) (marginLeft + gutter) + "mm" : "")
          + (marginRight > 0.0 ? "; margin-right: " + (int) marginRight + "mm " : "") + "; }");
    }
    else
    {
      // The left-page rule swaps the margins when mirrored and puts the gutter on the inner side.
      // The right-page rule always adds the gutter to its left margin.
      result.append("@page :left { " + sizeSpec + "; margin-top: " + (int) marginTop + "mm; margin-bottom: "
          + (int) marginBottom + "mm; ");
      if (rootDestination.mirrorMargins)
        result.append("margin-left: " + (int) marginRight + "mm; margin-right: " + (int) (marginLeft + gutter) + "mm; }");
      else if (rootDestination.gutter != 0)
        result.append("margin-left: " + (int) marginLeft + "mm; margin-right: " + (int) (marginRight + gutter) + "mm; }");
      else
        result.append("margin-left: " + (int) (marginLeft + gutter) + "mm; margin-right: " + (int) marginRight + "mm; }");
      result.append(newLine);
      result.append("@page :right { " + sizeSpec + "; margin-top: " + (int) marginTop + "mm; margin-bottom: "
          + (int) marginBottom + "mm; ");
      result.append("margin-left: " + (int) (marginLeft + gutter) + "mm; margin-right: " + (int) marginRight + "mm; }");
    }
    result.append(newLine);
    result.append("/** Page Size information for parts **/");
    result.append(newLine);
    // Each (name, style) pair from the importer is written as a named page rule through
    // buildPageRule, one per line.
    Vector pageRules = importer.getPageRules();
    for (int i = 0; i < pageRules.size(); i++)
    {
      Pair pair = (Pair) pageRules.elementAt(i);
      result.append(((RtfStyle) pair.second()).buildPageRule(false, null, 255, 2, (String) pair.first()));
      result.append(newLine);
    }
    
    return result.toString();
  }
  
  protected String buildStyleSheet(CSSPropertyFilter targetFilter, boolean transposeDotToCss, boolean addPageRules)
  {
    StringBuffer totalUci = new StringBuffer();
    RtfImporter importer = this.importer;
    
    // Page rules come first when requested. Then each style of the importer, looked up by name,
    // becomes a ".name" class rule when transposeDotToCss is true, or a "*[class~=name]" rule
    // passed through escapeForText otherwise. targetFilter limits the properties, and null keeps
    // them all.
    if (addPageRules)
    {
      totalUci.append(this.buildPageRules());
      totalUci.append(HostProperties.getLineSep());
    }

    if (importer.hasStyles())
    {
      int libOffset = 0;
      Enumeration<String> styleKeys = importer.getStyleKeys();
      while (styleKeys.hasMoreElements())
      {
        String key = styleKeys.nextElement();
        
        RtfStyle paragraphRtfStyle = (RtfStyle) importer.getStyleTableNative().getStyleByName(key);
        String styleName = CSSProperties.makeValidCSS2Identifier(paragraphRtfStyle.getStyleName());

        if (transposeDotToCss)
        {
          totalUci.append("." + styleName + " { " + filterStyleProperties(importer.getCSS2StyleRepresentation(paragraphRtfStyle, false, paragraphRtfStyle.getUnitsMap()), targetFilter) + "}");
          totalUci.append(HostProperties.getLineSep());
        }
        else
        {
          totalUci.append(escapeForText("*[class~=" + styleName + "] { " + filterStyleProperties(importer.getCSS2StyleRepresentation(paragraphRtfStyle, false, paragraphRtfStyle.getUnitsMap()), targetFilter) + "}"));
          totalUci.append(HostProperties.getLineSep());
        }
      }
    }

    return totalUci.toString();
  }

  private void emitElement(Node _node, String namespaceName, String localName, String qName, Stack namespaceAttributes, RtfStyle localDiffRtfStyle, RtfStyle currentRtfStyle)
  {
    // The cascade entry is pushed before the attributes are built, so buildAttributes sees this
    // element's own effective style. Note that localDiffRtfStyle and currentRtfStyle are passed to
    // buildAttributes in swapped positions.
    this.styleStack.push(new CascadedStyle(localDiffRtfStyle, currentRtfStyle, this.styleStack.peek()));
    // The unfiltered attribute set is what gets pushed, so closeElement hands endElement these
    // attributes even when startElement received filtered ones.
    Attributes attrs = (Attributes) attributeStack.push(buildAttributes(_node, namespaceAttributes, localDiffRtfStyle, currentRtfStyle, null));
    if (this.serializationFilterActive)
    {
      // run the element through the serialization filter on a detached copy
      DocumentFragment df = this.getPipeline().getDocument().createDocumentFragment();
      // The filter runs on a copy built in a detached fragment with the same qualified name and
      // attributes, and the fragment's first child is read back afterwards, because the filter may
      // replace the element. A failure becomes an UpcastException carrying -167.
      Element e = this.getPipeline().getDocument().createElementNS(namespaceName, qName);
      df.appendChild(e);
      for (int i = 0; i < attrs.getLength(); i++)
      {
        e.setAttributeNS(attrs.getURI(i), attrs.getQName(i), attrs.getValue(i));
      }
      try
      {
        this.serializer.evaluate(new NodeContext(e, this, this.serializer, true));
        e = (Element) df.getFirstChild();
      }
      catch (Exception ex)
      {
        throw new UpcastException(new LogEvent(-167, new Object[] { "cannot evaluate serialization filter specification: " + ex.toString() }));
      }
      // adjust names and attributes to the new output criteria
      namespaceName = e.getNamespaceURI();
      localName = e.getLocalName();
      qName = new QualifiedName(this.getPipeline().getDomHelper().getNamespaceContext(), namespaceName, e.getNodeName(), localName).getQualifiedName();
      NamedNodeMap nnm = e.getAttributes();
      attrs = new AttributesImpl();
      if (nnm != null)
        for (int i = 0; i < (int) nnm.getLength(); i++)
        {
          Attr a = (Attr) nnm.item(i);
          ((AttributesImpl)attrs).addAttribute(a.getNamespaceURI() != null ? a.getNamespaceURI() : "", a.getLocalName(), a.getName(), a.getLocalName() != null && a.getLocalName().endsWith("id") ? "ID" : "CDATA", a.getValue());
        }
    }
    startElement(namespaceName, localName, qName, attrs);
  }

  private void emitTableGroup(Element _tableNode, boolean start, Stack namespaceAttributes, RtfStyle localDiffRtfStyle, RtfStyle currentRtfStyle)
  {
    // start opens a tgroup whose cols value is the table's internal columns attribute, pushes
    // fresh section flags, and writes one empty colspec per tablecolwidths entry. end closes any
    // open thead and tbody, closes the tgroup and pops the flags, so every start must be followed
    // by exactly one end.
    if (start)
    {
      Stack ats = new Stack();
      getDoc();
      ats.push(new Pair(this.getCalsPrefix() + "cols", DomHelper.getInternalAttribute(_tableNode, "columns")));
      emitElement(_tableNode, "http://www.infinity-loop.de/namespace/2006/upcast-cals", "tgroup", this.getCalsPrefix() + "tgroup", ats, localDiffRtfStyle, currentRtfStyle);
      theadStack.push(Boolean.FALSE);
      tbodyStack.push(Boolean.FALSE);
      /* process col definitions first */
      String tcw;
      getDoc();
      tcw = DomHelper.getInternalAttribute(_tableNode, "tablecolwidths");
      String tcwp;
      getDoc();
      tcwp = DomHelper.getInternalAttribute(_tableNode, "tablecolwidths-percent");
      if ((tcw != null) && (tcw.length() > 0))
      {
        String ptn = null, ataw = null, patw = null;
        // Colspecs are numbered from 1, so colname col1 matches the col1 that the first cell gets
        // from columnIndexStack. A width that cannot be converted, or an empty entry, gives
        // colwidth "*".
        for (int i = 1; (ptn = Utility.getMangledComponent(i - 1, tcw)) != null; i++)
        {
          patw = Utility.getMangledComponent(i - 1, tcwp);
          if (ptn.length() == 0)
          {
            ataw = "*";
            patw = "*";
          }
          else
          {
            try
            {
              double w = Integer.parseInt(ptn);
              ataw = this.unitConverter.convertString(w, Units.TW, getPipeline().getCssUnitsMap().getUnitId(CSSProperties.translateToName(92)), getPipeline().getCssUnitsMap().getUnitPrecision(CSSProperties.translateToName(92)));
            }
            catch (Exception ex)
            {
              ataw = "*";
            }
          }
          Stack ats2 = new Stack();
          ats2.push(new Pair(this.getCalsPrefix() + "colnum", i + ""));
          ats2.push(new Pair(this.getCalsPrefix() + "colname", "col" + i));
          ats2.push(new Pair(this.getCalsPrefix() + "colwidth", ataw));
          ats2.push(new Pair(this.getUciPrefix() + "colwidth_percent", patw));
          emitElement(_tableNode, "http://www.infinity-loop.de/namespace/2006/upcast-cals", "colspec", this.getCalsPrefix() + "colspec", ats2, localDiffRtfStyle, currentRtfStyle);
          closeElement("http://www.infinity-loop.de/namespace/2006/upcast-cals", "colspec", this.getCalsPrefix() + "colspec");
        }
      }
    }
    else
    {
      if ((Boolean) theadStack.peek() == true)
      {
        closeElement("http://www.infinity-loop.de/namespace/2006/upcast-cals", "thead", this.getCalsPrefix() + "thead");
        theadStack.pop();
        theadStack.push(Boolean.FALSE);
      }
      if ((Boolean) tbodyStack.peek() == true)
      {
        closeElement("http://www.infinity-loop.de/namespace/2006/upcast-cals", "tbody", this.getCalsPrefix() + "tbody");
        tbodyStack.pop();
        tbodyStack.push(Boolean.FALSE);
      }
      closeElement("http://www.infinity-loop.de/namespace/2006/upcast-cals", "tgroup", this.getCalsPrefix() + "tgroup");
      theadStack.pop();
      tbodyStack.pop();
    }
  }

  private void closeElement(String namespaceName, String localName, String qName)
  {
    // Pops the attribute set and the cascade entry pushed by the matching emitElement. A missing
    // or extra call would leave both stacks out of step with the open elements.
    endElement(namespaceName, localName, qName, (Attributes) attributeStack.pop());
    this.styleStack.pop();
  }

  private String getUciPrefix()
  {
    // Each prefix getter resolves its namespace once through ensurePrefix with a preferred prefix,
    // appends a colon and caches the result, for example "uci:", until reset clears it.
    if (this.uciPrefix == null)
    {
      uciPrefix = this.getDoc().getNamespaceContext().ensurePrefix("http://www.infinity-loop.de/namespace/2006/upcast-internal", "uci") + ":";
    }
    return uciPrefix;
  }

  private String getCssPrefix()
  {
    if (this.cssPrefix == null)
    {
      cssPrefix = this.getDoc().getNamespaceContext().ensurePrefix("http://www.infinity-loop.de/namespace/2006/upcast-css", "css") + ":";
    }
    return cssPrefix;
  }

  private String getCssOverridePrefix()
  {
    if (this.cssOverridePrefix == null)
    {
      cssOverridePrefix = this.getDoc().getNamespaceContext().ensurePrefix("http://www.infinity-loop.de/namespace/2006/upcast-cssoverride", "csso") + ":";
    }
    return cssOverridePrefix;
  }

  private String getCssClassPrefix()
  {
    if (this.cssClassPrefix == null)
    {
      cssClassPrefix = this.getDoc().getNamespaceContext().ensurePrefix("http://www.infinity-loop.de/namespace/2006/upcast-cssclass", "cssc") + ":";
    }
    return cssClassPrefix;
  }

  private String getHtmlPrefix()
  {
    if (this.htmlPrefix == null)
    {
      htmlPrefix = this.getDoc().getNamespaceContext().ensurePrefix("http://www.w3.org/HTML/1998/html4", "html") + ":";
    }
    return htmlPrefix;
  }
  
  private String getCalsPrefix()
  {
    if (this.calsPrefix == null)
    {
      calsPrefix = this.getDoc().getNamespaceContext().ensurePrefix("http://www.infinity-loop.de/namespace/2006/upcast-cals", "cals") + ":";
    }
    return calsPrefix;
  }

  private String getXlinkPrefix()
  {
    if (this.xlinkPrefix == null)
    {
      xlinkPrefix = this.getDoc().getNamespaceContext().ensurePrefix("http://www.w3.org/1999/xlink", "xlink") + ":";
    }
    return xlinkPrefix;
  }

  private String getXsiPrefix()
  {
    if (this.xsiPrefix == null)
    {
      // The xsi prefix is requested only for a uci:document root under the NATIVE model, where it
      // qualifies schemaLocation.
      xsiPrefix = this.getDoc().getNamespaceContext().ensurePrefix("http://www.w3.org/2001/XMLSchema-instance", "xsi") + ":";
    }
    return xsiPrefix;
  }

  /**
   * Subclasses provide the directory that image copies are written to, and the base directory that
   * rewritten image references are made relative to.
   */
  protected abstract String getDestDir();
  protected abstract String getBaseDir();
}
