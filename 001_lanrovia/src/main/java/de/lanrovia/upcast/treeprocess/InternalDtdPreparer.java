/*
 * Rewrites an imported word-processing document tree into the internal upcast vocabulary, in one
 * traversal followed by a finishing pass. run moves the content root under a body element and lets
 * the inherited traversal call visit. visit replaces source elements with internal-namespace
 * wrappers built through appendWrapper, closeWrapper and buildAttributes. Along the way it records
 * notes, tables of contents, index targets, choice lists, binaries, headers, footers, shapes and
 * equations in instance lists. Inline elements are rebuilt from their character-style property
 * maps by convertNodeContent and the recursive applyMarkup. Afterwards run turns each recorded
 * item into an extflow entry linked to the body through contentref elements with generated ids,
 * fixes contentref target types and prepends a head with document info; nothing in this class
 * clears the lists between calls to run.
 */
package de.lanrovia.upcast.treeprocess;

import de.lanrovia.common.Constants;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.upcast.modules.impl.util.AttributeCollector;
import de.lanrovia.upcast.rtf.ColumnInfo;
import de.lanrovia.upcast.rtf.RTFStyle;
import de.lanrovia.upcast.upl.util.UPLRunner;
import de.lanrovia.upcast.util.namespace.QualifiedNameList;
import de.lanrovia.util.CustomURLEncoder;
import de.lanrovia.util.Pair;
import de.lanrovia.util.Triple;
import de.lanrovia.util.UnitConverter;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.language.LanguageCodes;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.markup.XNode;
import de.lanrovia.util.style.CSSProperties;
import de.lanrovia.util.style.CSSPropertyFilter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.w3c.dom.Attr;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * visit decides for each node whether and where its children are visited, by calling visitChildren
 * either on the original node or on the new wrapper that replaced it.
 */
public class InternalDtdPreparer extends TreeProcessor
{
  /**
   * Read once when the class loads; when the system property is "true", run writes tree snapshots
   * before the traversal, after it, and after the finishing pass.
   */
  private static final boolean debugEnabled = Boolean.parseBoolean(System.getProperty("de.lanrovia.upcast.debug.inttreeproc", "false"));

  /**
   * Collected during visit and consumed in run. Footnotes, endnotes and annotations hold
   * NodeHolder entries around the unwrapped floater element, while the other lists hold the
   * element itself or its new wrapper. Entries are in visiting order, which becomes their order
   * inside extflow.
   */
  private ArrayList footnotes = new ArrayList();
  private ArrayList tocs = new ArrayList();
  private ArrayList endnotes = new ArrayList();
  private ArrayList annotations = new ArrayList();
  private ArrayList indexTargets = new ArrayList();
  private ArrayList choiceLists = new ArrayList();
  private ArrayList binaries = new ArrayList();
  private ArrayList pageHeaders = new ArrayList();
  private ArrayList pageFooters = new ArrayList();
  /**
   * Every contentref made through createContentRef, whether by a prepare method or by
   * appendWrapper with tag contentref, so that resolveTargetTypes can revisit them after extflow
   * is built.
   */
  private ArrayList contentRefs = new ArrayList();
  private ArrayList pendingNodes = new ArrayList();
  private ArrayList shapes = new ArrayList();
  private ArrayList equations = new ArrayList();
  /**
   * Checked when a note floater is recorded, to advance footnoteCount or endnoteCount, and cleared
   * at every text node and every note floater.
   */
  private boolean pendingNoteMarker = false;

  /**
   * Namespace prefixes ending in a colon, so that XPath expressions can be built by plain
   * concatenation, as in internalPrefix + "part".
   */
  private String internalPrefix = "";
  private String bibliographyPrefix = "";

  /**
   * A Pair that carries only a node, in its second slot, while the first slot stays unset; run
   * casts list entries back to this type and reads them with getNode.
   */
  private class NodeHolder extends Pair
  {
    public void setNode(Node node)
    {
      this.setSecond(node);
    }

    Node getNode()
    {
      return (Node)second();
    }
  }

  /**
   * Page numbering state taken from the most recently visited part element. The restart modes use
   * the codes in the trailing comments, and an unrecognised restart value keeps the mode of the
   * previous part.
   */
  private int firstPageNumber = 1;
  /**
   * Starts at 1 and is raised only while pendingNoteMarker is set at the moment a note floater is
   * recorded.
   */
  private int footnoteCount = 1;
  private String pageNumberFormat = "decimal";
  private int sectionRestartMode = 0; // 0=continuous,1=restart per section,2=restart per page
  private int firstSecondaryPageNumber = 1;
  private int endnoteCount = 1;
  private String secondaryPageNumberFormat = "lower-roman";
  private int secondaryRestartMode = 0; // 0=continuous,1=restart per section,2=restart per page
  /**
   * Set in the constructor when the FlattenListOptions parameter contains the substring
   * serializemarkers. Together with FlattenListStructures it decides whether marker elements
   * survive visit.
   */
  private boolean serializeMarkers = false;
  /**
   * Per-conversion flag for applyMarkup. convertNodeContent clears it, the styled-wrap branch sets
   * it, and the _gentext branch runs only once it is set, so a generated-text wrapper nests inside
   * the styled inline whenever one is created.
   */
  private boolean inStyledWrap;

  public InternalDtdPreparer(Pipeline mi, RtfImporter mod, UpcastDocument doc)
  {
    super(mi, mod, doc);
    // The internal prefix is looked up in the namespace map, while the bibliography prefix is
    // created as bib if absent. Both get a trailing colon for use in XPath strings.
    internalPrefix = getUpcastDocument().getNamespaceMap().getPrefix("http://www.infinity-loop.de/namespace/2006/upcast-internal") + ":";
    bibliographyPrefix = getUpcastDocument().getNamespaceMap().getOrCreatePrefix("http://schemas.openxmlformats.org/officeDocument/2006/bibliography", "bib") + ":"; // use namespace prefix "bib" for bibliography references instead of a synthetic one
    this.serializeMarkers = this.getImporter().getParameterStringResolve("FlattenListOptions", "").indexOf("serializemarkers") > -1;
  }

  @Override
  public boolean run() throws UpcastException
  {
    // An empty document is reported as success without any restructuring, so no body, extflow or
    // head is added.
    if(this.upcastDocument.getContentRoot() == null)
    {
      getLogger().debug("cannot run internal DTD preparation tree processor on document (it is empty)");
      return true;
    }
    // moving document to tree root
    Element body = getUpcastDocument().createElement("body");
    Node bo = getUpcastDocument().getContentRoot();
    // The content root's children move under the new body, which is then appended to the document
    // element; the traversal below therefore sees the content inside body.
    XMLTools.appendChildren(body, bo);
    getDocument().getDocumentElement().appendChild(body);

    if(debugEnabled)
    {
      writeDocument("prepareintdtd-pre.xml");
    }
    // The inherited traversal calls visit across the tree and fills every collection list during
    // this call. Its result is what run finally returns.
    boolean ret = super.run();
    if(debugEnabled)
    {
      writeDocument("prepareintdtd-post1.xml");
    }

    // extflow receives one block per kind in a fixed order: footnotes, endnotes, annotations,
    // tocs, indextargets, choicelists, binaries, bibliography, pageheaders, pagefooters, shapes
    // and equations. Blocks are created even when they stay empty.
    Element extflow = getUpcastDocument().createElement("extflow");
    Element blk = (Element)extflow.appendChild(getUpcastDocument().createElement("footnotes"));
    for(int i = 0; i < this.footnotes.size(); i++)
    {
      // prepareNote detaches the note body from the flow and leaves a contentref at the marker
      // position. It returns the note element that is appended to the block.
      Element fn = prepareNote("footnote", (NodeHolder)this.footnotes.get(i));
      blk.appendChild(fn);
    }
    blk = (Element)extflow.appendChild(getUpcastDocument().createElement("endnotes"));
    for(int i = 0; i < this.endnotes.size(); i++)
    {
      Element fe = prepareNote("endnote", (NodeHolder)this.endnotes.get(i));
      blk.appendChild(fe);
    }
    blk = (Element)extflow.appendChild(getUpcastDocument().createElement("annotations"));
    for(int i = 0; i < this.annotations.size(); i++)
    {
      Element annot = prepareNote("annotation", (NodeHolder)this.annotations.get(i));
      blk.appendChild(annot);
    }
    blk = (Element)extflow.appendChild(getUpcastDocument().createElement("tocs"));
    for(int i = 0; i < this.tocs.size(); i++)
    {
      // prepareToc inserts a contentref where the toc sat and returns the toc itself, so appending
      // it here moves it from the body into this block.
      Element toc = prepareToc((Element)this.tocs.get(i));
      blk.appendChild(toc);
    }
    blk = (Element)extflow.appendChild(getUpcastDocument().createElement("indextargets"));
    for(int i = 0; i < this.indexTargets.size(); i++)
    {
      // The tag argument becomes the targettype of the contentref that prepareIndexTarget inserts
      // in the flow.
      Element ind = prepareIndexTarget("indextarget", (Element)this.indexTargets.get(i));
      blk.appendChild(ind);
    }
    blk = (Element)extflow.appendChild(getUpcastDocument().createElement("choicelists"));
    for(int i = 0; i < this.choiceLists.size(); i++)
    {
      // prepareChoiceList adds no contentref; it only links the choice list and its parent element
      // through ids before the list is moved here.
      Element cl = prepareChoiceList((Element)this.choiceLists.get(i));
      blk.appendChild(cl);
    }
    blk = (Element)extflow.appendChild(getUpcastDocument().createElement("binaries"));
    for(int i = 0; i < this.binaries.size(); i++)
    {
      // Like the toc, each binary is linked to a contentref left in the flow and then moved into
      // this block by the append.
      Element bin = prepareBinary((Element)this.binaries.get(i));
      blk.appendChild(bin);
    }
    blk = (Element)extflow.appendChild(getUpcastDocument().createElement("bibliography"));
    // bibMap maps each source Tag text to its generated id and accumulates across all bibliography
    // holders. The citation pass below runs once for each qualifying holder, against the map built
    // so far.
    HashMap bibMap = new HashMap();
    ArrayList theBib = getImporter().getRootDestination().getBibliography();
    List l = null;
    int i;
    for(i = 0; i < theBib.size(); i++)
    {
      Element sourceHolder = (Element)theBib.get(i);
      Element bibRoot = null;
      // Only the first element child of a holder is considered. Holders without one, or whose root
      // is in another namespace, are skipped and never reach the block.
      for(int j = 0; j < sourceHolder.getChildNodes().getLength(); j++)
      {
        if(sourceHolder.getChildNodes().item(j).getNodeType() == Node.ELEMENT_NODE)
        {
          bibRoot = (Element)sourceHolder.getChildNodes().item(j);
          break;
        }
      }
      if(bibRoot != null && bibRoot.getNamespaceURI().equals("http://schemas.openxmlformats.org/officeDocument/2006/bibliography"))
      {
        // Selects the Tag child of every Source under the root. The generated id goes onto the
        // Source, the Tag's parent. For example, Tag text T1 maps to bibsrc followed by the
        // importer's unique id string. With duplicate Tag texts, the map keeps the id of the last
        // Source seen.
        l = XMLTools.evaluateXPathDOM(getUpcastDocument().getNamespaceMap(), getUpcastDocument(), bibRoot, "child::" + bibliographyPrefix + "Source/" + bibliographyPrefix + "Tag");
        for(Object item : l) 
        {
          if(item instanceof Element)
          {
            String newBibSourceId = "bibsrc" + getImporter().getUniqueIdDocumentString();
            bibMap.put(((Element)item).getTextContent(), newBibSourceId);
            getUpcastDocument().setAttribute((Element)((Node)item).getParentNode(), "id", newBibSourceId);
          }
        }

        // Searches the whole document for sourceref children of citation elements and copies the
        // id mapped from their tag attribute into idref. A tag missing from bibMap is reported
        // through the logger and its sourceref gets no idref.
        l = XMLTools.evaluateXPathDOM(getUpcastDocument().getNamespaceMap(), getUpcastDocument(), this.getDocument(), "/descendant::" + internalPrefix + "citation" + "/" + internalPrefix + "sourceref");
        for(Object item : l) 
        {
          if(item instanceof Element)
          {
            Element sourceRef = (Element)item;
            // tag referenced in the document
            String bibEntry = getUpcastDocument().getAttributeOrDefault(sourceRef, "tag", "");
            if(bibMap.get(bibEntry) != null)
            {
              getUpcastDocument().setAttribute(sourceRef, "idref", (String)bibMap.get(bibEntry));
            }
            else
            {
              getLogger().message(-227, bibEntry);
            }
          }
        }

        // Moves the holder's first element child into the bibliography block.
        blk.appendChild(bibRoot);
      }
    }

    // attachPageHeaders and attachPageFooters keep one header or footer per part and type,
    // reference the survivors from their part, and move them into these blocks.
    Element blk_ph = (Element)extflow.appendChild(getUpcastDocument().createElement("pageheaders"));
    attachPageHeaders(blk_ph, this.pageHeaders);
    Element blk_pf = (Element)extflow.appendChild(getUpcastDocument().createElement("pagefooters"));
    attachPageFooters(blk_pf, this.pageFooters);
    
    // prepareShape and prepareEquation return null for items that no longer sit under the document
    // element; those are dropped instead of being appended.
    Element blk_shp = (Element)extflow.appendChild(getUpcastDocument().createElement("shapes"));
    for(int i_shp = 0; i_shp < this.shapes.size(); i_shp++)
    {
      Element shp = prepareShape((Element)this.shapes.get(i_shp));
      if(shp != null)
      {
        blk_shp.appendChild(shp);
      }
    }
    Element blk_eq = (Element)extflow.appendChild(getUpcastDocument().createElement("equations"));
    for(int i_eq = 0; i_eq < this.equations.size(); i_eq++)
    {
      Element shp = prepareEquation((Element)this.equations.get(i_eq));
      if(shp != null)
      {
        blk_eq.appendChild(shp);
      }
    }
    
    // moving extflow to document root

    Element extFlow = extflow;
    // extflow must be a child of the document element before resolveTargetTypes runs, because that
    // method's XPath starts at the document element and looks only under extflow.
    this.getDocument().getDocumentElement().appendChild(extFlow);
    
    // resolving target types
    
    this.resolveTargetTypes();

    // creating header

    Element header = this.getUpcastDocument().createElement("head");
    // The head is filled before it is attached, then inserted as the first child, ahead of body
    // and extflow.
    this.writeDocumentInfo(header);

    // attaching header to tree

    this.getDocument().getDocumentElement().insertBefore(header, this.getDocument().getDocumentElement().getFirstChild());

    if(debugEnabled)
    {
      writeDocument("prepareintdtd-after.xml");
    }
    return ret;
  }

  @Override
  protected void visit(Node node) throws UpcastException
  {
    Element e;
    Text t;
    String tag;
    DocumentFragment fragment;
    String nt_type;

    // Without an importer no style, parameter or id source is available, so the node and its
    // subtree are left untouched.
    if(this.getImporter() == null)
    {
      return;
    }

    // find node type
    switch (node.getNodeType())
    {
    // visiting document element?
    case Node.ELEMENT_NODE:
    {
      e = (Element)node;

      // read tag name
      tag = getUpcastDocument().getTagName(e);

      // create temporary document fragment with
      // elements for:
      //
      // - paragraph style
      // - character style
      // - attributes
      //
      // as source for the new set of wrapper
      // nodes and the final node substituting
      // the old one

      fragment = getUpcastDocument().createDocumentFragment();
      // Styles come from the node's XNode. Missing ones are replaced by empty styles, so the
      // property calls below never see null.
      RTFStyle paragraphStyle = getUpcastDocument().getXNode(e).getParagraphStyle();
      RTFStyle characterStyle = getUpcastDocument().getXNode(e).getCharacterStyle();
      // attrHolder gathers the attributes for the wrapper. buildAttributes later merges them over
      // the element's own attributes, and collector values win on clashes.
      AttributeCollector attrHolder = new AttributeCollector(getUpcastDocument().getNamespaceMap());

      if(paragraphStyle == null)
      {
        paragraphStyle = new RTFStyle(getImporter());
      }
      if(characterStyle == null)
      {
        characterStyle = new RTFStyle(getImporter());
      }
      // A part carries page layout. Its page rule name, column settings and page numbering go into
      // the page properties of the character style given to the new part wrapper, and the
      // numbering values are also kept in the instance fields.
      if(tag.equals("part"))
      {
        // assign page style name
        String pageName = "";
        pageName = getImporter().getPageRuleName(paragraphStyle);
        if(pageName != null)
        {
          // modify current character style - not the original style
          // referenced by the XNode!
          characterStyle.setProperty(characterStyle.getPageProperties(), "page", pageName);
        }        
        // columns formatting
        ColumnInfo colInfo = getUpcastDocument().getXNode(e).getColumnInfo();
        // Column properties are written only for more than one column. Gap and first column width
        // are written only when positive, and the rule is either a 1pt solid black line or none.
        if(colInfo != null && colInfo.getColumnCount() > 1)
        {
          characterStyle.setProperty(characterStyle.getPageProperties(), CSSProperties.translateToName(91), colInfo.getColumnCount());
          if(colInfo.getColumnGap() > 0)
          {
            characterStyle.setProperty(characterStyle.getPageProperties(), CSSProperties.translateToName(93), colInfo.getColumnGap());
          }
          characterStyle.setProperty(characterStyle.getPageProperties(), CSSProperties.translateToName(94), colInfo.hasColumnRule() ? "1pt solid black" : "none");
          int colWidth = 0;
          if((colWidth = colInfo.getColumnWidth(0)) > 0)
          {
            characterStyle.setProperty(characterStyle.getPageProperties(), CSSProperties.translateToName(92), colWidth);
          }                          
        }
        // Both start numbers default to 1 when absent. The format lookups default to the current
        // field values, so a part without its own format inherits the previous part's format.
        this.firstPageNumber = characterStyle.getProperty(characterStyle.getPageProperties(), CSSProperties.translateToName(284),1,false);
        this.firstSecondaryPageNumber = characterStyle.getProperty(characterStyle.getPageProperties(), CSSProperties.translateToName(285),1,false);

        String sectionRestart = characterStyle.getProperty(characterStyle.getPageProperties(), CSSProperties.translateToName(233),"continuous",false);
        String secondarySectionRestart = characterStyle.getProperty(characterStyle.getPageProperties(), CSSProperties.translateToName(257),"continuous",false);
        this.pageNumberFormat = characterStyle.getProperty(characterStyle.getPageProperties(), CSSProperties.translateToName(232),pageNumberFormat,false);
        this.secondaryPageNumberFormat = characterStyle.getProperty(characterStyle.getPageProperties(), CSSProperties.translateToName(256),this.secondaryPageNumberFormat,false);
        // Restart strings are compared case-insensitively; for example, RestartPage yields mode 2.
        // Any other value leaves the mode set by the previous part.
        if(sectionRestart.equalsIgnoreCase("continuous"))
        {
          sectionRestartMode = 0;
        }
        else		
        if(sectionRestart.equalsIgnoreCase("restartsection"))
        {
          sectionRestartMode = 1;
        }
        else		
        if(sectionRestart.equalsIgnoreCase("restartpage"))
        {
          sectionRestartMode = 2;
        }
        if(secondarySectionRestart.equalsIgnoreCase("continuous"))
        {
          secondaryRestartMode = 0;
        }
        else		
        if(secondarySectionRestart.equalsIgnoreCase("restartsection"))
        {
          secondaryRestartMode = 1;
        }
        else		
        if(secondarySectionRestart.equalsIgnoreCase("restartpage"))
        {
          secondaryRestartMode = 2;
        }
        // An explicit start number other than 1 is written back together with a restart forced to
        // continuous, so the stored properties pair the explicit start with continuous numbering.
        if(this.firstPageNumber != 1)
        {
          characterStyle.setProperty(characterStyle.getPageProperties(), CSSProperties.translateToName(233),"continuous");
          characterStyle.setProperty(characterStyle.getPageProperties(), CSSProperties.translateToName(284), this.firstPageNumber);
        }
        else
        {
          if(sectionRestartMode == 1) // restart full section
          {
            this.firstPageNumber = -this.footnoteCount + 2; 
          }
        }
        if(this.firstSecondaryPageNumber != 1)
        {
          characterStyle.setProperty(characterStyle.getPageProperties(), CSSProperties.translateToName(257), "continuous");
          characterStyle.setProperty(characterStyle.getPageProperties(), CSSProperties.translateToName(285), this.firstSecondaryPageNumber);
        }
        else
        {
          if(secondaryRestartMode == 1) // restart full section
          {
            this.firstSecondaryPageNumber = -this.endnoteCount + 2; 
          }
        }
        Node wrapChild;
        Node newChild;
        // Every wrapping branch follows the same sequence. appendWrapper creates the internal
        // element inside the fragment, the original children move into it, and closeWrapper
        // returns the fragment. replaceChild with a DocumentFragment then puts the wrapper where
        // the old element was, and the children are visited under the wrapper because the old
        // element is gone.
        wrapChild = appendWrapper(fragment, tag, buildAttributes(e, attrHolder), paragraphStyle, characterStyle);

        // move child nodes

        XMLTools.appendChildren(wrapChild, e);
        newChild = closeWrapper(wrapChild);
        // substitute document element

        e.getParentNode().replaceChild(newChild, e);

        // visit newly inserted elements
        visitChildren(wrapChild);
        break;
      }
      else if(tag.equals("image")) 
      {
        // Width and height attributes are parsed as numbers and converted with the importer's unit
        // converter into integer local properties. An empty or non-numeric attribute makes
        // parseDouble throw, and that property is silently skipped.
        UnitConverter uc = getImporter().getUnitConverter();

        // The sourcetype defaults to embed when the attribute is empty.
        nt_type = (getUpcastDocument().getAttribute(e, "sourcetype").length() > 0 ? getUpcastDocument().getAttribute(e, "sourcetype") : "embed");

        try
        {
          // TO CONSIDER: possibly use double values
          characterStyle.setProperty(characterStyle.getLocalProperties(), "width", (int)uc.convert(Double.parseDouble(getUpcastDocument().getAttribute(e, "width")), 4, 5));
        }
        catch(Exception ex)
        {
          // ignore
        }
        try
        {
          characterStyle.setProperty(characterStyle.getLocalProperties(), "height", (int)uc.convert(Double.parseDouble(getUpcastDocument().getAttribute(e, "height")), 4, 5));
        }
        catch(Exception ex)
        {
          // ignore
        }
        try
        {
          characterStyle.setProperty(characterStyle.getLocalProperties(), CSSProperties.translateToName(214), nt_type);
        }
        catch(Exception ex)
        {
          // ignore
        }
        new CSSPropertyFilter(0, new String[] { "border-*", "position", "top", "right", "bottom", "left", "z-index", "float", "margin-*", "padding-*", "background-color", "width", "height", "-ilx-image-source" });
        try
        {
          // The raw width and height strings are also kept as internal attributes with an in
          // suffix; for example, width 2.5 becomes 2.5in. Empty values add nothing.
          if(getUpcastDocument().getAttribute(e, "width").length() > 0)
          {
            attrHolder.set("http://www.infinity-loop.de/namespace/2006/upcast-internal", "width", getUpcastDocument().getAttribute(e, "width") + "in");
          }
        }
        catch(Exception ex)
        {
          // ignore
        }
        try
        {
          if(getUpcastDocument().getAttribute(e, "height").length() > 0)
          {
            attrHolder.set("http://www.infinity-loop.de/namespace/2006/upcast-internal", "height", getUpcastDocument().getAttribute(e, "height") + "in");
          }
        }
        catch(Exception ex)
        {
          // ignore
        }
        Node wrapChild;
        Node newChild;
        wrapChild = appendWrapper(fragment, tag, buildAttributes(e, attrHolder), paragraphStyle, characterStyle);

        // move child nodes

        XMLTools.appendChildren(wrapChild, e);
        newChild = closeWrapper(wrapChild);
        // substitute document element

        e.getParentNode().replaceChild(newChild, e);

        // visit newly inserted elements
        visitChildren(wrapChild);
        break;
      }
      else if(tag.equals("target"))
      {
        // The id is stored twice: rawtarget keeps it unchanged, and id gets the form that
        // makeValidXMLName turns into a valid XML name.
        String targetId = getUpcastDocument().getAttribute(e, "id");
        String finalTag = tag;

        attrHolder.set("http://www.infinity-loop.de/namespace/2006/upcast-internal", "rawtarget", targetId);
        attrHolder.set("http://www.infinity-loop.de/namespace/2006/upcast-internal", "id", XMLTools.makeValidXMLName(targetId));

        Node wrapChild;
        Node newChild;
        // An id with the render page break prefix becomes a pagestart element whose pagenumber is
        // the trimmed rest of the id; for example, ilgw_RENDERPAGEBRK_12 gives 12. The render line
        // break prefix gives linestart, and any other id keeps the target tag.
        if(targetId.startsWith("ilgw_RENDERPAGEBRK_"))
        {
          String pageNumber = targetId.substring("ilgw_RENDERPAGEBRK_".length()).trim();
          attrHolder.set("http://www.infinity-loop.de/namespace/2006/upcast-internal", "pagenumber", pageNumber);
          finalTag = "pagestart";
          wrapChild = appendWrapper(fragment, finalTag, buildAttributes(e, attrHolder), paragraphStyle, characterStyle);

          // move child nodes

          XMLTools.appendChildren(wrapChild, e);

          newChild = closeWrapper(wrapChild);

          // substitute document element

          e.getParentNode().replaceChild(newChild, e);
        }
        else
        if(targetId.startsWith("ilgw_RENDERLINEBRK_"))
        {
          String lineNumber = targetId.substring("ilgw_RENDERLINEBRK_".length()).trim();
          finalTag = "linestart";
          wrapChild = appendWrapper(fragment, finalTag, buildAttributes(e, attrHolder), paragraphStyle, characterStyle);

          // move child nodes

          XMLTools.appendChildren(wrapChild, e);

          newChild = closeWrapper(wrapChild);

          // substitute document element

          e.getParentNode().replaceChild(newChild, e);
        }
        else
        {
          wrapChild = appendWrapper(fragment, finalTag, buildAttributes(e, attrHolder), paragraphStyle, characterStyle);

          // move child nodes

          XMLTools.appendChildren(wrapChild, e);
          newChild = closeWrapper(wrapChild);
          // substitute document element

          e.getParentNode().replaceChild(newChild, e);
        }
        // visit newly inserted elements
        visitChildren(wrapChild);
        break;
      }
      else if(tag.equals("endtarget"))
      {
        // End targets get the same raw and valid-name id pair as targets, without any prefix
        // handling.
        String targetId = getUpcastDocument().getAttribute(e, "id");

        attrHolder.set("http://www.infinity-loop.de/namespace/2006/upcast-internal", "rawtarget", targetId);
        attrHolder.set("http://www.infinity-loop.de/namespace/2006/upcast-internal", "id", XMLTools.makeValidXMLName(targetId));
        Node wrapChild;
        Node newChild;
        wrapChild = appendWrapper(fragment, tag, buildAttributes(e, attrHolder), paragraphStyle, characterStyle);

        // move child nodes

        XMLTools.appendChildren(wrapChild, e);
        newChild = closeWrapper(wrapChild);
        // substitute document element

        e.getParentNode().replaceChild(newChild, e);

        // visit newly inserted elements
        visitChildren(wrapChild);
        break;
      }
      else if(tag.equals("floater"))
      {
        // The subdoctype selects the handling below. A missing or non-numeric value makes parseInt
        // throw NumberFormatException out of visit.
        int subDocType = Integer.parseInt(getUpcastDocument().getAttribute(e, "subdoctype"));
        // stays the original node when no wrapper is created
        Node wrapChild = node;
        Node newChild;

        // "raw" footnote text needs to be
        // separated from document flow and later
        // returned to it as reference

        switch (subDocType)
        {
        // Type 1 notes are neither wrapped nor moved here. The floater is only recorded, as an
        // endnote when is-endnote is 1 and as a footnote otherwise, and prepareNote restructures
        // it after the traversal. Its children are still visited below, because wrapChild remains
        // the floater.
        case 1:
        {
          if(getUpcastDocument().getAttribute(e, "is-endnote").length() != 0 && getUpcastDocument().getAttribute(e, "is-endnote").equals("1"))
          {
            NodeHolder endnote = new NodeHolder();
            endnote.setNode(node);
            if(this.pendingNoteMarker)
            {
              this.endnoteCount++;
            }
            endnotes.add(endnote);
          }
          else
          {
            NodeHolder footnote = new NodeHolder();
            footnote.setNode(node);
            if(this.pendingNoteMarker)
            {
              this.footnoteCount++;
            }
            footnotes.add(footnote);
          }
          this.pendingNoteMarker = false;
          break;
        }
        // Annotations are recorded the same way and left in place for prepareNote.
        case 2:
        {
          NodeHolder annotation = new NodeHolder();
          annotation.setNode(node);
          annotations.add(annotation);
          break;
        }
        // Type 3 becomes a gentext of type upcast-HEADINGNUMBER that carries none of the floater's
        // attributes. After the swap, removeNodeOnly is applied to the wrapper's first child, and
        // any failure, such as there being no child, is ignored.
        case 3:
        {
          tag = "gentext";

          attrHolder.set("type", "upcast-HEADINGNUMBER");

          wrapChild = appendWrapper(fragment, tag, buildAttributes(null, attrHolder), paragraphStyle, characterStyle);

          // move child nodes

          XMLTools.appendChildren(wrapChild, e);
          newChild = closeWrapper(wrapChild);
          // substitute document element

          e.getParentNode().replaceChild(newChild, e);
          try
          {
            XMLTools.removeNodeOnly(wrapChild.getFirstChild());
          }
          catch(Exception ex)
          {
            // ignore
          }
          break;
        }
        // Types 6 to 9 become pageheader elements with type all, evenpages, oddpages or firstpage,
        // and types 10 to 13 become pagefooter elements with the same four types. Each wrapper is
        // recorded so that attachPageHeaders or attachPageFooters can tie it to a part. The
        // floater's own attributes are not carried over.
        case 6:
        {
          tag = "pageheader";

          // document-type drives selection of
          // stylesheet part to render pageheader
          attrHolder.set("type", "all");

          wrapChild = appendWrapper(fragment, tag, buildAttributes(null, attrHolder), paragraphStyle, characterStyle);

          // move child nodes

          XMLTools.appendChildren(wrapChild, e);
          newChild = closeWrapper(wrapChild);
          // substitute document element

          e.getParentNode().replaceChild(newChild, e);
          pageHeaders.add(wrapChild);
          break;
        }
        case 7:
        {
          tag = "pageheader";

          // document-type drives selection of
          // stylesheet part to render pageheader
          attrHolder.set("type", "evenpages");

          wrapChild = appendWrapper(fragment, tag, buildAttributes(null, attrHolder), paragraphStyle, characterStyle);

          // move child nodes

          XMLTools.appendChildren(wrapChild, e);
          newChild = closeWrapper(wrapChild);
          // substitute document element

          e.getParentNode().replaceChild(newChild, e);
          pageHeaders.add(wrapChild);
          break;
        }
        case 8:
        {
          tag = "pageheader";

          // document-type drives selection of
          // stylesheet part to render pageheader
          attrHolder.set("type", "oddpages");

          wrapChild = appendWrapper(fragment, tag, buildAttributes(null, attrHolder), paragraphStyle, characterStyle);

          // move child nodes

          XMLTools.appendChildren(wrapChild, e);
          newChild = closeWrapper(wrapChild);
          // substitute document element

          e.getParentNode().replaceChild(newChild, e);
          pageHeaders.add(wrapChild);
          break;
        }
        case 9:
        {
          tag = "pageheader";

          // document-type drives selection of
          // stylesheet part to render pageheader
          attrHolder.set("type", "firstpage");

          wrapChild = appendWrapper(fragment, tag, buildAttributes(null, attrHolder), paragraphStyle, characterStyle);

          // move child nodes

          XMLTools.appendChildren(wrapChild, e);
          newChild = closeWrapper(wrapChild);
          // substitute document element

          e.getParentNode().replaceChild(newChild, e);
          pageHeaders.add(wrapChild);
          break;
        }
        case 10:
        {
          tag = "pagefooter";

          attrHolder.set("type", "all");

          wrapChild = appendWrapper(fragment, tag, buildAttributes(null, attrHolder), paragraphStyle, characterStyle);

          // move child nodes

          XMLTools.appendChildren(wrapChild, e);
          newChild = closeWrapper(wrapChild);
          // substitute document element

          e.getParentNode().replaceChild(newChild, e);
          pageFooters.add(wrapChild);
          break;
        }
        case 11:
        {
          tag = "pagefooter";

          attrHolder.set("type", "evenpages");

          wrapChild = appendWrapper(fragment, tag, buildAttributes(null, attrHolder), paragraphStyle, characterStyle);

          // move child nodes

          XMLTools.appendChildren(wrapChild, e);
          newChild = closeWrapper(wrapChild);
          // substitute document element

          e.getParentNode().replaceChild(newChild, e);
          this.pageFooters.add(wrapChild);
          break;
        }
        case 12:
        {
          tag = "pagefooter";

          attrHolder.set("type", "oddpages");

          wrapChild = appendWrapper(fragment, tag, buildAttributes(null, attrHolder), paragraphStyle, characterStyle);

          // move child nodes

          XMLTools.appendChildren(wrapChild, e);
          newChild = closeWrapper(wrapChild);
          // substitute document element

          e.getParentNode().replaceChild(newChild, e);
          this.pageFooters.add(wrapChild);
          break;
        }
        case 13:
        {
          tag = "pagefooter";

          attrHolder.set("type", "firstpage");

          wrapChild = appendWrapper(fragment, tag, buildAttributes(null, attrHolder), paragraphStyle, characterStyle);

          // move child nodes

          XMLTools.appendChildren(wrapChild, e);
          newChild = closeWrapper(wrapChild);
          // substitute document element

          e.getParentNode().replaceChild(newChild, e);
          this.pageFooters.add(wrapChild);
          break;
        }
        // Type 14 wraps as shapetext with the floater's attributes. It is not recorded and stays
        // in the flow.
        case 14:
        {
          tag = "shapetext";

          wrapChild = appendWrapper(fragment, tag, buildAttributes(e, attrHolder), paragraphStyle, characterStyle);

          // move child nodes

          XMLTools.appendChildren(wrapChild, e);
          newChild = closeWrapper(wrapChild);
          // substitute document element

          e.getParentNode().replaceChild(newChild, e);
          break;
        }
        // Type 15 becomes a toc. A non-empty data attribute is carried over and all other
        // attributes are dropped, and the wrapper is recorded for prepareToc.
        case 15:
        {
          tag = "toc";
          String data = getUpcastDocument().getAttribute(e, "data");
          if(data != null && data.length() > 0)
          {
            attrHolder.set("data", data);
          }
          wrapChild = appendWrapper(fragment, tag, buildAttributes(null, attrHolder), paragraphStyle, characterStyle);

          // move child nodes

          XMLTools.appendChildren(wrapChild, e);
          newChild = closeWrapper(wrapChild);
          // substitute document element

          e.getParentNode().replaceChild(newChild, e);
          tocs.add(wrapChild);
          break;
        }
        case 17:
        {
          // Type 17 index targets keep the floater's attributes and are recorded for
          // prepareIndexTarget. Types 18 and 19, see and object, are wrapped but stay in the flow
          // unrecorded.
          tag = "indextarget";
          wrapChild = appendWrapper(fragment, tag, buildAttributes(e, attrHolder), paragraphStyle, characterStyle);

          // move child nodes

          XMLTools.appendChildren(wrapChild, e);
          newChild = closeWrapper(wrapChild);
          // substitute document element

          e.getParentNode().replaceChild(newChild, e);
          this.indexTargets.add(wrapChild);
          break;
        }
        case 18:
        {
          tag = "see";
          wrapChild = appendWrapper(fragment, tag, buildAttributes(e, attrHolder), paragraphStyle, characterStyle);

          // move child nodes

          XMLTools.appendChildren(wrapChild, e);
          newChild = closeWrapper(wrapChild);
          // substitute document element

          e.getParentNode().replaceChild(newChild, e);
          break;
        }
        case 19:
        {
          tag = "object";
          wrapChild = appendWrapper(fragment, tag, buildAttributes(e, attrHolder), paragraphStyle, characterStyle);

          // move child nodes

          XMLTools.appendChildren(wrapChild, e);
          newChild = closeWrapper(wrapChild);
          // substitute document element

          e.getParentNode().replaceChild(newChild, e);
          break;
        }
        // Types 20 and 24 become empty gentext elements of type INDEX or BIBLIOGRAPHY, carrying
        // data when it is present. The floater's children are not moved, so they are discarded
        // with the replaced floater, and the later visitChildren finds nothing to visit.
        case 20:
        {
          tag = "gentext";

          String data = getUpcastDocument().getAttribute(e, "data");

          attrHolder.set("type", "INDEX");
          if(data != null && data.length() > 0)
          {
            attrHolder.set("data", data);
          }

          wrapChild = appendWrapper(fragment, tag, buildAttributes(null, attrHolder), paragraphStyle, characterStyle);

          // child nodes are not taken over
          newChild = closeWrapper(wrapChild);
          // substitute document element

          e.getParentNode().replaceChild(newChild, e);
          break;
        }
        // Shapes and shape groups nested in another shape or group are wrapped but not recorded.
        // Only outermost ones get a contentref and move into extflow, and nested ones travel
        // inside their ancestor.
        case 21:
        {
          tag = "shape";
          wrapChild = appendWrapper(fragment, tag, buildAttributes(e, attrHolder), paragraphStyle, characterStyle);

          // move child nodes

          XMLTools.appendChildren(wrapChild, e);
          newChild = closeWrapper(wrapChild);
          // substitute document element

          e.getParentNode().replaceChild(newChild, e);
          if(!isInShape(wrapChild))
          {
            shapes.add(wrapChild);
          }
          break;
        }
        case 22:
        {
          tag = "shapegroup";
          wrapChild = appendWrapper(fragment, tag, buildAttributes(e, attrHolder), paragraphStyle, characterStyle);

          // move child nodes

          XMLTools.appendChildren(wrapChild, e);
          newChild = closeWrapper(wrapChild);
          // substitute document element

          e.getParentNode().replaceChild(newChild, e);
          if(!isInShape(wrapChild))
          {
            shapes.add(wrapChild);
          }
          break;
        }
        case 23:
        {
          // Equations are wrapped and recorded for prepareEquation regardless of nesting.
          tag = "equation";
          wrapChild = appendWrapper(fragment, tag, buildAttributes(e, attrHolder), paragraphStyle, characterStyle);

          // move child nodes

          XMLTools.appendChildren(wrapChild, e);
          newChild = closeWrapper(wrapChild);
          // substitute document element

          e.getParentNode().replaceChild(newChild, e);
          this.equations.add(wrapChild);
          break;
        }
        case 24:
        {
          tag = "gentext";

          String thedata = getUpcastDocument().getAttribute(e, "data");

          attrHolder.set("type", "BIBLIOGRAPHY");
          if(thedata != null && thedata.length() > 0)
          {
            attrHolder.set("data", thedata);
          }

          wrapChild = appendWrapper(fragment, tag, buildAttributes(null, attrHolder), paragraphStyle, characterStyle);

          // child nodes are not taken over
          newChild = closeWrapper(wrapChild);
          // substitute document element
          e.getParentNode().replaceChild(newChild, e);
          break;
        }
        // Unknown types leave the floater in place with all its attributes, including subdoctype;
        // only its children are visited.
        default:
        {
          // unknown subelement
          break;
        }
        }
        // For wrapped types this visits the new wrapper's children. For recorded notes and unknown
        // types it visits the floater's own children.
        visitChildren(wrapChild);
        break;
      }
      else if(tag.equals("ole"))
      {
        // OLE objects and choice lists keep their element and are only recorded; their ids and
        // links are set later by prepareBinary and prepareChoiceList.
        binaries.add(node);
        visitChildren(node);
        break;
      }
      else
      if(tag.equals("choicelist"))
      {
        choiceLists.add(node);
        visitChildren(node);
        break;
      }
      else
      if(tag.equals("table"))
      {
        // A table takes its class from the native style table through the style pointer of its
        // character style. The name is stored unchanged in rawclass and, with spaces turned into
        // no-break spaces, in class. Without a style, a pointer or a table entry, the element
        // keeps its attributes.
        String origNativeTableStyleName = null;
        RTFStyle domStyle = this.getPipeline().getUpcastDocument().getXNode(node).getCharacterStyle();
        if(domStyle != null)
        {
          int dptr = domStyle.getStylePointer(false);
          if(dptr != -1)
          {
            RTFStyle s = getImporter().getStyleTableNative().getStyle(dptr, 4);
            if(s != null)
            {
              origNativeTableStyleName = s.getName();
              this.getUpcastDocument().setAttribute(e, "rawclass", s.getName());
              this.getUpcastDocument().setAttribute(e, "class", escapeSpaces(s.getName()));
            }
          }
        }
        visitChildren(node);
        break;
      }
      else if(tag.equals("par"))
      {
        // A paragraph is named the same way, except that the lookup uses the parent style pointer
        // of its character style.
        String origNativeParagraphStyleName = null;
        RTFStyle domStyle = this.getPipeline().getUpcastDocument().getXNode(node).getCharacterStyle();
        if(domStyle != null)
        {
          int dptr = domStyle.getParentStylePointer(false);
          if(dptr != -1)
          {
            RTFStyle s = getImporter().getStyleTableNative().getStyle(dptr, 2);
            if(s != null)
            {
              origNativeParagraphStyleName = s.getName();
              this.getUpcastDocument().setAttribute(e, "rawclass", s.getName());
              this.getUpcastDocument().setAttribute(e, "class", escapeSpaces(s.getName()));
            }
          }
        }
        visitChildren(node);
        break;
      }
      else 
      if(tag.equals("inline"))
      {
        // The replacement for an inline is built in a detached fragment while the inline still
        // sits in the tree, and convertNodeContent removes the inline at the end. The previous
        // sibling, captured beforehand, fixes the insertion point; with no previous sibling the
        // fragment goes to the front of the parent. The children are visited inside applyMarkup,
        // so no visitChildren follows.
        DocumentFragment tempFragment = this.getDocument().createDocumentFragment();
        Node outerChild = node.getPreviousSibling();
        Node outerParent = node.getParentNode();
        convertNodeContent(node, tempFragment);
        if(outerChild == null)
        {
          outerParent.insertBefore(tempFragment, outerParent.getFirstChild());
        }
        else
        {
          outerParent.insertBefore(tempFragment, outerChild.getNextSibling());
        }
        break;
      }
      else 
      if(tag.equals("marker"))
      {
        // Markers survive, with their children visited, when FlattenListStructures is true or
        // serializeMarkers is set. Otherwise the marker and its subtree are removed.
        if(this.getImporter().getParameterBoolean("FlattenListStructures", false) || this.serializeMarkers)
        {
          this.visitChildren(node);
        }
        else
        {
          node.getParentNode().removeChild(node);
        }        
        break;
      }
      else
      if(tag.equals("document"))
      {
        // The document wrapper gets document-wide settings from the root destination as local and
        // inherited properties, plus xml:lang from the default language. The style given to the
        // wrapper is a copy filtered through the destination's styleFilter.
        characterStyle.setProperty(characterStyle.getLocalProperties(), CSSProperties.translateToName(276), (this.getImporter().getRootDestination().linksEnabled ? "link" : "none"));
        characterStyle.setProperty(characterStyle.getLocalProperties(), "_widowcontrol", this.getImporter().getRootDestination().widowControl);
        characterStyle.setProperty(characterStyle.getInheritedProperties(), CSSProperties.translateToName(64), (this.getImporter().getRootDestination().autoHyphenate ? "hyphenate" : "normal"));
        if(this.getImporter().getRootDestination().documentFlagEnabled)
        {
          characterStyle.setProperty(characterStyle.getLocalProperties(), CSSProperties.translateToName(223), true);
        }        
        attrHolder.set("http://www.w3.org/XML/1998/namespace", "lang", RTFStyle.getLanguageName(this.getImporter().getRootDestination().getDefaultLanguage()));
        characterStyle.setProperty(characterStyle.getLocalProperties(), CSSProperties.translateToName(305), this.getImporter().getRootDestination().getDocumentPropertyValue());
        // generating modified character style containing only properties that go auto-inheritable and 1st-level
        RTFStyle cs = RTFStyle.filterProperties(this.getImporter().getRootDestination().styleFilter, characterStyle);
        Node wrapChild = appendWrapper(fragment, tag, buildAttributes(e, attrHolder), paragraphStyle, cs);
        XMLTools.appendChildren(wrapChild, e);
        Node newChild = closeWrapper(wrapChild);
        // A DOM document holds a single document element, so the old one is removed before the
        // wrapper returned in the fragment is appended.
        this.getDocument().removeChild(e);
        this.getDocument().appendChild(newChild);        
        visitChildren(wrapChild);
        break;
      }
      else 
      {
        // visit normally child nodes of all
        // elements not reflowing element content
        visitChildren(node);
        // All other elements keep their tag and lose only the subdoctype attribute, after their
        // children have been visited.
        e = (Element)node;
        UpcastDocument.removeAttribute(e, "subdoctype");
        break;
      }
    }
      // text: split at page, line and column break characters

    case Node.TEXT_NODE:
    {
      // Splits the text at line separators, form feeds and U+E002 into text runs separated by
      // linebreak, pagebreak and columnbreak elements, all inserted before the original node,
      // which keeps only the last run. For example, "ab\fcd" gives a text node ab, a pagebreak,
      // and the original node holding cd. A break at the very start leaves an empty text node
      // before its element.
      t = (Text)node;
      String content = t.getData();
      StringBuffer sb = new StringBuffer(content.length());
      Node parent = node.getParentNode();
      this.pendingNoteMarker = false;
      for(int i = 0; i < content.length(); i++)
      {
        char c = content.charAt(i);
        switch(c)
        {
        case '\u2028':
        {
          parent.insertBefore(this.getDocument().createTextNode(sb.toString()), t);
          parent.insertBefore(this.getUpcastDocument().createElement("linebreak"), t);
          sb = new StringBuffer();
          break;
        }
        case '\f':
        {
          parent.insertBefore(this.getDocument().createTextNode(sb.toString()), t);
          parent.insertBefore(this.getUpcastDocument().createElement("pagebreak"), t);
          sb = new StringBuffer();
          break;
        }
        case '\ue002':
        {
          parent.insertBefore(this.getDocument().createTextNode(sb.toString()), t);
          parent.insertBefore(this.getUpcastDocument().createElement("columnbreak"), t);
          sb = new StringBuffer();
          break;
        }
        default:
        {
          sb.append(c);
          break;
        }
        }
      }
      // When nothing follows the last break, the original node is removed; if removal fails, it is
      // emptied instead.
      if(sb.length() > 0)
      {
        t.setData(sb.toString());
      }
      else
      {
        try
        {
          XMLTools.removeNodeWithSubtree(t);
        }
        catch(Exception ex)
        {
          t.setData("");
        }
      }
      break;
    }
    // Other node types are left in place, and only their children are visited.
    default:
      visitChildren(node);
    } 
    
  }

  /**
   * Ties each recorded header to the part it belongs to: the nearest ancestor part or, failing
   * that, the nearest preceding part. A header with neither is logged and left where it is. When
   * several headers share a part and a type, the later one wins and the earlier one is removed
   * from the tree.
   */
  private void attachPageHeaders(Element blk_ph, ArrayList pageHeaders)
  {
    HashMap headerFooterMap = new HashMap();
    for(int i = 0; i < pageHeaders.size(); i++)
    {
      Element e = (Element)pageHeaders.get(i);
      Element partEl = null;
      List l = null;

      l = XMLTools.evaluateXPathDOM(getUpcastDocument().getNamespaceMap(), getUpcastDocument(), e, "ancestor::" + internalPrefix + "part" + "[position()=1]");
      if(l.size() > 0)
      {
        partEl = (Element)l.get(0);
      }
      else
      {
        l = XMLTools.evaluateXPathDOM(getUpcastDocument().getNamespaceMap(), getUpcastDocument(), e, "preceding::" + internalPrefix + "part" + "[position()=1]");

        if(l.size() > 0)
        {
          partEl = (Element)l.get(0);
        }
        else
        {
          getLogger().error("no preceding or parent <part> element found to attach the pageheader to");
          continue;
        }
      }
      // The key combines the part's hashCode and the header type, for example p12345.evenpages, so
      // each part keeps at most one header per type. A missing type counts as all.
      String mapKey = "p" + partEl.hashCode() + "." + getUpcastDocument().getAttributeOrDefault(e, "type", "all");
      if(headerFooterMap.containsKey(mapKey))
      {
        Pair ph_r = (Pair)headerFooterMap.get(mapKey);
        getUpcastDocument().removeChild(((Element)ph_r.second()).getParentNode(), (Node)ph_r.second());
        headerFooterMap.remove(mapKey);
      }
      Pair hf = new Pair(partEl, e);
      headerFooterMap.put(mapKey, hf);
    }
    // HashMap iteration order is unspecified, so survivors get their ids and are appended in no
    // particular document order. Each gets a fresh ph id, which is added space-separated to the
    // part's pageheaderrefs; for example, ph7 becomes ph7 ph9. The header then moves into the
    // block.
    Iterator keyVals = headerFooterMap.values().iterator();
    while(keyVals.hasNext())
    {
      Pair hfEntry = (Pair)keyVals.next();
      String rawtarget = "ph" + getImporter().getUniqueIdDocumentString();
      getUpcastDocument().setAttribute((Element)hfEntry.first(), "pageheaderrefs", (getUpcastDocument().getAttribute((Element)hfEntry.first(), "pageheaderrefs") + " " + rawtarget).trim());
      getUpcastDocument().setAttribute((Element)hfEntry.second(), "id", rawtarget);
      getUpcastDocument().setAttribute((Element)hfEntry.second(), "rawtarget", rawtarget);
      blk_ph.appendChild((Node)hfEntry.second());
    }    
  }

  /**
   * Same linking as attachPageHeaders, applied to footers, with pf ids and the part's
   * pagefooterrefs attribute.
   */
  private void attachPageFooters(Element blk_pf, ArrayList pageFooters)
  {
    HashMap headerFooterMap = new HashMap();
    for(int i = 0; i < pageFooters.size(); i++)
    {
      Element e = (Element)pageFooters.get(i);
      Element partEl = null;
      List l = null;

      l = XMLTools.evaluateXPathDOM(getUpcastDocument().getNamespaceMap(), getUpcastDocument(), e, "ancestor::" + internalPrefix + "part" + "[position()=1]");
      if(l.size() > 0)
      {
        partEl = (Element)l.get(0);
      }
      else
      {
        l = XMLTools.evaluateXPathDOM(getUpcastDocument().getNamespaceMap(), getUpcastDocument(), e, "preceding::" + internalPrefix + "part" + "[position()=1]");

        if(l.size() > 0)
        {
          partEl = (Element)l.get(0);
        }
        else
        {
          getLogger().error("no preceding or parent <part> element found to attach the pageheader to");
          continue;
        }
      }
      String mapKey = "p" + partEl.hashCode() + "." + getUpcastDocument().getAttributeOrDefault(e, "type", "all");
      if(headerFooterMap.containsKey(mapKey))
      {
        Pair pf_r = (Pair)headerFooterMap.get(mapKey);
        getUpcastDocument().removeChild(((Element)pf_r.second()).getParentNode(), (Node)pf_r.second());
        headerFooterMap.remove(mapKey);
      }
      Pair hf = new Pair(partEl, e);
      headerFooterMap.put(mapKey, hf);
    }
    Iterator keyVals = headerFooterMap.values().iterator();
    while(keyVals.hasNext())
    {
      Pair hfEntry = (Pair)keyVals.next();
      String rawtarget = "pf" + getImporter().getUniqueIdDocumentString();
      getUpcastDocument().setAttribute((Element)hfEntry.first(), "pagefooterrefs", (getUpcastDocument().getAttribute((Element)hfEntry.first(), "pagefooterrefs") + " " + rawtarget).trim());
      getUpcastDocument().setAttribute((Element)hfEntry.second(), "id", rawtarget);
      getUpcastDocument().setAttribute((Element)hfEntry.second(), "rawtarget", rawtarget);
      blk_pf.appendChild((Node)hfEntry.second());
    }    
  }

  /**
   * A shape that no longer sits under the document element is detached, and null is returned so
   * that run skips it. For the others, the tag selects the id prefix, shp or shpgrp. The shape and
   * a new inflow contentref then name each other through idref, and the contentref is inserted
   * just before the shape so its body position remains once the shape moves.
   */
  private Element prepareShape(Element shapeNode)
  {
    String cr_idref_prefix = "il";
    String cr_targettype = "shape";
    
    // check if within document element
    
    if(XMLTools.isDescendantOf(shapeNode, this.getDocument().getDocumentElement()) == false)
    {
      // try to remove from tree
      try
      {
        shapeNode.getParentNode().removeChild(shapeNode);
        getLogger().verbose("removed unreferenced shape from tree: " + XMLTools.serializeNodeToString(shapeNode, false));
        return null;
      }
      catch(Exception ex)
      {
        getLogger().error("could not delete unreferenced shape from tree: " + XMLTools.serializeNodeToString(shapeNode, false));
      }
    }
    
    // checking actual target type
    
    String nodeName = getUpcastDocument().getTagName(shapeNode);
    if(nodeName.equals("shapegroup"))
    {
      cr_idref_prefix = "shpgrp";
    }
    else
    if(nodeName.equals("shape"))
    {
      cr_idref_prefix = "shp";
    }
    else
    {
      getLogger().error("Unexpected tag name for shape or shapegroup: <" + nodeName + ">");
    }
    
    // With prefix shp, the shape's id is shp followed by a unique id string, and the contentref's
    // id is shpdef followed by a second call's string. The shape also keeps that id as rawtarget.
    Element cr = this.createContentRef();
    String shapeRef_idref = cr_idref_prefix + getImporter().getUniqueIdDocumentString();
    String cr_ref = cr_idref_prefix + "def" + getImporter().getUniqueIdDocumentString();
    getUpcastDocument().setAttribute(shapeNode, "id", shapeRef_idref);
    getUpcastDocument().setAttribute(shapeNode, "rawtarget", shapeRef_idref);
    getUpcastDocument().setAttribute(shapeNode, "idref", cr_ref);
    
    getUpcastDocument().setAttribute(cr, "idref", shapeRef_idref);
    getUpcastDocument().setAttribute(cr, "targettype", nodeName);
    getUpcastDocument().setAttribute(cr, "id", cr_ref);
    getUpcastDocument().setAttribute(cr, "refdisplay", "inflow");
    
    shapeNode.getParentNode().insertBefore(cr, shapeNode);
    return shapeNode;
  }
  
  /**
   * Same linking as prepareShape, with prefix eq and targettype equation, for equations recorded
   * during the traversal.
   */
  private Element prepareEquation(Element equationNode)
  {
    String cr_idref_prefix = "eq";
    String cr_targettype = "equation";
    
    // check if within document element
    
    if(XMLTools.isDescendantOf(equationNode, this.getDocument().getDocumentElement()) == false)
    {
      // try to remove from tree
      try
      {
        equationNode.getParentNode().removeChild(equationNode);
        getLogger().verbose("removed unreferenced equation from tree: " + XMLTools.serializeNodeToString(equationNode, false));
        return null;
      }
      catch(Exception ex)
      {
        getLogger().error("could not delete unreferenced equation from tree: " + XMLTools.serializeNodeToString(equationNode, false));
      }
    }
    
    Element cr = this.createContentRef();
    String eqRef_idref = cr_idref_prefix + getImporter().getUniqueIdDocumentString();
    String cr_ref = cr_idref_prefix + "def" + getImporter().getUniqueIdDocumentString();
    getUpcastDocument().setAttribute(equationNode, "id", eqRef_idref);
    getUpcastDocument().setAttribute(equationNode, "rawtarget", eqRef_idref);
    getUpcastDocument().setAttribute(equationNode, "idref", cr_ref);
    
    getUpcastDocument().setAttribute(cr, "idref", eqRef_idref);
    getUpcastDocument().setAttribute(cr, "targettype", cr_targettype);
    getUpcastDocument().setAttribute(cr, "id", cr_ref);
    getUpcastDocument().setAttribute(cr, "refdisplay", "inflow");
    
    equationNode.getParentNode().insertBefore(cr, equationNode);
    return equationNode;
  }
  
  /**
   * Links an OLE binary with a new contentref the same way. The binary gets bin plus a unique
   * string, the contentref gets bindef plus another with targettype bindata, and the contentref is
   * inserted before the binary so run can move the binary into extflow.
   */
  private Element prepareBinary(Element binaryNode)
  {
    String cr_idref_prefix = "bin";
    Element cr = this.createContentRef();
    String binRef_idref = cr_idref_prefix + "def" + getImporter().getUniqueIdDocumentString();
    String cr_ref = cr_idref_prefix + getImporter().getUniqueIdDocumentString();
    getUpcastDocument().setAttribute(binaryNode, "id", cr_ref);
    getUpcastDocument().setAttribute(binaryNode, "rawtarget", cr_ref);
    getUpcastDocument().setAttribute(binaryNode, "idref", binRef_idref);
    getUpcastDocument().setAttribute(cr, "idref", cr_ref);
    getUpcastDocument().setAttribute(cr, "targettype", "bindata");
    getUpcastDocument().setAttribute(cr, "id", binRef_idref);
    getUpcastDocument().setAttribute(cr, "refdisplay", "inflow");
    binaryNode.getParentNode().insertBefore(cr, binaryNode);
    return binaryNode;
  }

  /**
   * Adds the toc contentref, then drops the toc's first child when that child is an
   * internal-namespace element with no text and no element children.
   */
  private Element prepareToc(Element tocNode)
  {
    String cr_idref_prefix = "toc";
    Element cr = this.createContentRef();
    String tocRef_idref = cr_idref_prefix + "def" + getImporter().getUniqueIdDocumentString();
    String cr_ref = cr_idref_prefix + getImporter().getUniqueIdDocumentString();
    getUpcastDocument().setAttribute(tocNode, "id", cr_ref);
    getUpcastDocument().setAttribute(tocNode, "rawtarget", cr_ref);
    getUpcastDocument().setAttribute(tocNode, "idref", tocRef_idref);
    getUpcastDocument().setAttribute(cr, "idref", cr_ref);
    getUpcastDocument().setAttribute(cr, "targettype", "toc");
    getUpcastDocument().setAttribute(cr, "id", tocRef_idref);
    getUpcastDocument().setAttribute(cr, "refdisplay", "inflow");
    tocNode.getParentNode().insertBefore(cr, tocNode);
    List l = XMLTools.evaluateXPathDOM(getUpcastDocument().getNamespaceMap(), getUpcastDocument(), tocNode, "child::" + this.internalPrefix + "*[position()=1][string()='' and count(*)=0]");
    if(l.size() > 0)
    {
      tocNode.removeChild(((Node)l.get(0)));
    }    
    return tocNode;
  }

  /**
   * Choice lists get no contentref. The parent element, which must be an Element for the cast,
   * receives choicelistref naming the list's id together with its own id, and the list's idref
   * names that id back.
   */
  private Element prepareChoiceList(Element choiceListNode)
  {
    String cr_idref_prefix = "cl";
    Element chl = (Element)choiceListNode.getParentNode();
    String clRef_idref = cr_idref_prefix + "def" + getImporter().getUniqueIdDocumentString();
    String cr_ref = cr_idref_prefix + getImporter().getUniqueIdDocumentString();
    getUpcastDocument().setAttribute(choiceListNode, "id", cr_ref);
    getUpcastDocument().setAttribute(choiceListNode, "rawtarget", cr_ref);
    getUpcastDocument().setAttribute(choiceListNode, "idref", clRef_idref);
    getUpcastDocument().setAttribute(chl, "choicelistref", cr_ref);
    getUpcastDocument().setAttribute(chl, "id", clRef_idref);
    return choiceListNode;
  }

  /**
   * After linking the index target with a new contentref, inserts a copy of the target's text
   * between the contentref and the target, so the words remain in the body after the target moves
   * to extflow. The copy unwraps indextarget and indexentry elements, drops see elements and
   * elements with hidden styles, and is skipped when its text is blank.
   */
  private Element prepareIndexTarget(String tag, Element indexTargetNode)
  {
    String cr_idref_prefix = "idx";
    Element cr = this.createContentRef();
    String trgRef_idref = cr_idref_prefix + "def" + getImporter().getUniqueIdDocumentString();
    String cr_ref = cr_idref_prefix + getImporter().getUniqueIdDocumentString();
    getUpcastDocument().setAttribute(indexTargetNode, "id", cr_ref);
    getUpcastDocument().setAttribute(indexTargetNode, "rawtarget", cr_ref);
    getUpcastDocument().setAttribute(indexTargetNode, "idref", trgRef_idref);
    getUpcastDocument().setAttribute(cr, "idref", cr_ref);
    getUpcastDocument().setAttribute(cr, "targettype", tag);
    getUpcastDocument().setAttribute(cr, "id", trgRef_idref);
    getUpcastDocument().setAttribute(cr, "refdisplay", "inflow");
    indexTargetNode.getParentNode().insertBefore(cr, indexTargetNode);
    DocumentFragment rawText = this.copyFragment(indexTargetNode, new QualifiedNameList().add(new String[] {"indextarget", "indexentry"}), new QualifiedNameList().add(new String[] {"see"}));
    if(XMLTools.collectTextNodesContent(rawText).trim().length() > 0)
    {
      indexTargetNode.getParentNode().insertBefore(rawText, indexTargetNode);
    }
    try
    {
      // Removes one style property from the target and all its descendants; any failure is ignored
      // and the target is still returned.
      stripStyleProperty(indexTargetNode, CSSProperties.translateToName(208));
    }
    catch(Exception ex)
    {
      // ignore
    }
    return indexTargetNode;
  }

  /**
   * Recursive deep copy into a new fragment. A node matching remove yields an empty fragment, and
   * a node matching unwrap contributes only copies of its children. An element whose paragraph or
   * character style is hidden is left out with its subtree. Every other node is shallow-cloned and
   * given copies of its children, and appending a fragment moves its children, so no extra levels
   * appear.
   */
  public DocumentFragment copyFragment(Node n, QualifiedNameList unwrap, QualifiedNameList remove)
  {
    DocumentFragment df = n.getOwnerDocument().createDocumentFragment();
    if(n == null || XMLTools.matchNode(n, remove))
    {
      return df;
    }
    else
    if(XMLTools.matchNode(n, unwrap))
    {
      NodeList children = n.getChildNodes();
      int i;
      for(i = 0; i < children.getLength(); i++)
      {
        df.appendChild(copyFragment(children.item(i), unwrap, remove));
      }
      return df;
    }
    else
    {
      Element e;
      XNode node = null;
      if(n.getNodeType() == Node.ELEMENT_NODE)
      {
        try
        {
          node = this.getUpcastDocument().getXNode(n);
        }
        catch(Exception ex)
        {
        }
        if(node != null)
        {
          if(((node.getParagraphStyle() != null && node.getParagraphStyle().isHidden())
          || (node.getCharacterStyle() != null && node.getCharacterStyle().isHidden())))
          {
            return df;
          }
        }
        e = (Element)n.cloneNode(false);
        df.appendChild(e);
        NodeList children = n.getChildNodes();
        int i;
        for(i = 0; i < children.getLength(); i++)
        {
          e.appendChild(copyFragment(children.item(i), unwrap, remove));
        }
      }
      else
      {
        Node c = n.cloneNode(false);
        df.appendChild(c);
        NodeList children = n.getChildNodes();
        int i;
        for(i = 0; i < children.getLength(); i++)
        {
          c.appendChild(copyFragment(children.item(i), unwrap, remove));
        }
      }
    }
    return df;
  }

  /**
   * Removes the named property from the local and inherited maps of both the paragraph and
   * character style of the node and every descendant. Children are handled from last to first
   * because a child can be removed during its own call; walking backwards keeps the indices of the
   * earlier, unvisited children valid.
   */
  public void stripStyleProperty(Node n, String propertyname) throws UpcastException
  {
    NodeList l;
    XNode xp;
    RTFStyle ps = null;
    RTFStyle cs = null;
    xp = this.getPipeline().getUpcastDocument().getXNode(n);
    ps = xp.getParagraphStyle();
    if(ps != null)
    {
      ps.removeProperty(ps.getLocalProperties(), propertyname);
      ps.removeProperty(ps.getInheritedProperties(), propertyname);
    }
    cs = xp.getCharacterStyle();
    if(cs != null)
    {
      cs.removeProperty(cs.getLocalProperties(), propertyname);
      cs.removeProperty(cs.getInheritedProperties(), propertyname);
    }
    l = n.getChildNodes();
    int i;
    for(i = l.getLength() - 1; i >= 0; i--)
    {
      this.stripStyleProperty(l.item(i), propertyname);
    }
    if(n.getNodeType() == Node.ELEMENT_NODE)
    {
      // An inline left with no inherited properties in either style is removed with
      // removeNodeOnly, and errors are ignored.
      if(n.getLocalName().equals("inline") && (ps == null || ps.getInheritedProperties().size() == 0) && (cs == null || cs.getInheritedProperties().size() == 0))
      {
        try
        {
          XMLTools.removeNodeOnly(n);
        }
        catch(Exception ex)
        {
          // EMPTY node not removeable
        }
      }      
    }
    return;
  }

  private Element createContentRef()
  {
    // creating content ref element and registering it for target type resolution
    
    Element cref = this.getUpcastDocument().createElementNS("http://www.infinity-loop.de/namespace/2006/upcast-internal", "contentref");
    // Contentrefs made by appendWrapper for the contentref tag also pass through here, so
    // contentRefs is the complete set that resolveTargetTypes later adjusts.
    this.contentRefs.add(cref);
    return cref;
  }
  
  /**
   * Builds the note element (footnote, endnote or annotation) with a reference child holding the
   * marker and a content child holding the note body, and leaves a definition contentref in the
   * flow. Three layouts are handled. In the first, the floater sits inside an inline whose
   * rawclass is the note type plus reference. In the second, a numbered gentext comes just before
   * the floater. In the third, neither applies and marker text is taken from neighbouring text.
   */
  private Element prepareNote(String noteType, NodeHolder nodeHolder) throws UpcastException
  {
    String noteRefId = "";
    String numberType = "";
    String noteAuthorId = null;
    String noteAuthorName = null;

    Element ef = (Element)nodeHolder.getNode();

    if(noteType.equals("footnote"))
    {
      noteRefId = "fn";
      numberType = "upcast-NOTENUMBER";
    }
    else
    if(noteType.equals("endnote"))
    {
      noteRefId = "en";
      numberType = "upcast-NOTENUMBER";
    }
    else
    if(noteType.equals("annotation"))
    {
      noteRefId = "ann";
      numberType = "upcast-ANNOTATIONNUMBER";
      noteAuthorId = UpcastDocument.getAttribute(ef, "authorid");
      noteAuthorName = UpcastDocument.getAttribute(ef, "authorname");
    }

    Element ne = getUpcastDocument().createElement("reference");
    Element contentElement = getUpcastDocument().createElement("content");

    Element cr = this.createContentRef();
    // The definition id is always generated. The reference id reuses the floater's id when there
    // is one, so id n1 stays n1, and the floater then loses id and rawtarget so the id does not
    // appear twice.
    String note_definition_id = noteRefId + "def" + this.getImporter().getUniqueIdDocumentString();
    String note_reference_id;
    if((note_reference_id = getUpcastDocument().getAttribute(ef, "id")).length() == 0)
    {
      note_reference_id = noteRefId + this.getImporter().getUniqueIdDocumentString();
    }
    else
    {
      /*
       * keep the reference ID and remove it
       * from the original element
       */
      getUpcastDocument().removeAttribute(ef, "id");
      getUpcastDocument().removeAttribute(ef, "rawtarget");
    }

    // The note element and the contentref name each other: the note's idref names the contentref,
    // and the contentref's idref names the note. numbering stays manual unless a generated number
    // is found below.
    Element ntRef = getUpcastDocument().createElement(noteType);
    getUpcastDocument().setAttribute(ntRef, "id", note_reference_id);
    getUpcastDocument().setAttribute(ntRef, "rawtarget", note_reference_id);
    getUpcastDocument().setAttribute(ntRef, "idref", note_definition_id);
    getUpcastDocument().setAttribute(ntRef, "numbering", "manual");

    if(noteAuthorId != null)
    {
      getUpcastDocument().setAttribute(ntRef, "authorid", noteAuthorId);
    }

    if(noteAuthorName != null)
    {
      getUpcastDocument().setAttribute(ntRef, "authorname", noteAuthorName);
    }

    getUpcastDocument().setAttribute(cr, "idref", note_reference_id);
    getUpcastDocument().setAttribute(cr, "targettype", noteType);
    getUpcastDocument().setAttribute(cr, "role", "definition");
    getUpcastDocument().setAttribute(cr, "id", note_definition_id);
    getUpcastDocument().setAttribute(cr, "refdisplay", "numberwithstyle");

    Element referenceParagraph = null;

    // prepare "reference" and "content" DOM fragments
    /*
     * scenario: document includes original
     * note marker
     */

    List refInlines = XMLTools.evaluateXPathDOM(getUpcastDocument().getNamespaceMap(), getUpcastDocument(), ef, "ancestor::" + internalPrefix + "inline[@" + internalPrefix + "rawclass" + "='" + noteType + " reference']");

    // First layout: an ancestor inline with a rawclass such as footnote reference marks the
    // original marker. The note body goes to content, the contentref takes the marker's place, and
    // the marker's children move into reference.
    if(refInlines.size() > 0)
    {

      XMLTools.appendChildren(contentElement, ef);

      try
      {
        XMLTools.removeNodeWithSubtree(ef);
      }
      catch(Exception e)
      {
        this.getLogger().warn("could not delete " + noteType + " original wrapper from document flow");
      }

      referenceParagraph = (Element)refInlines.get(0);

      referenceParagraph.getParentNode().insertBefore(cr, referenceParagraph);
      // The marker text is captured before the marker's children move, for comparison with any
      // marker copy found inside the note body.
      String indoc_content = XMLTools.collectTextNodesContentAndEmpties(referenceParagraph, new QualifiedNameList().add("gentext"));

      try
      {
        XMLTools.moveChildren(referenceParagraph, ne);
      }
      catch(Exception ex)
      {
        this.getLogger().warn("could not move note marker text from body to uci:reference element: " + ex.toString());
      }

      // set auto-numbering depending on
      // existence of <gentext> inside the
      // note reference

      List gt = XMLTools.evaluateXPathDOM(getUpcastDocument().getNamespaceMap(), getUpcastDocument(), ne, "descendant::node()[" + "self::text() or " + "self::" + internalPrefix + "*[local-name()='" + "gentext" + "' or local-name()='" + "image" + "']]");
      // numbering becomes auto when the first text, gentext or image inside the moved marker is a
      // gentext rather than typed text.
      if(gt.size() > 0)
      {
        if((gt.get(0) instanceof Element) && ((Element)gt.get(0)).getLocalName().equals("gentext"))
        {
          getUpcastDocument().setAttribute(ntRef, "numbering", "auto");
        }
      }

      if(UpcastDocument.getAttribute(referenceParagraph, "rawclass").length() > 0)
      {
        getUpcastDocument().setAttribute(ne, "rawclass", UpcastDocument.getAttribute(referenceParagraph, "rawclass"));
        getUpcastDocument().setAttribute(ne, "class", escapeSpaces(UpcastDocument.getAttribute(referenceParagraph, "rawclass")));
      }

      // storing reference style and
      // removing the whole inline element

      this.getPipeline().getUpcastDocument().getXNode(ne).setCharacterStyle(this.getPipeline().getUpcastDocument().getXNode(referenceParagraph).getCharacterStyle());
      this.getPipeline().getUpcastDocument().getXNode(ne).setParagraphStyle(this.getPipeline().getUpcastDocument().getXNode(referenceParagraph).getParagraphStyle()); 
      try
      {
        XMLTools.removeNodeWithSubtree(referenceParagraph);
      }
      catch(Exception ex)
      {
        // ignore everything
      }

      // removing footnote inline style
      // element from the note content

      List contentLeftovers = XMLTools.evaluateXPathDOM(getUpcastDocument().getNamespaceMap(), getUpcastDocument(), contentElement, "descendant::" + internalPrefix + "inline[" + "@" + internalPrefix + "rawclass" + "='" + noteType + " reference']");

      // A marker copy inside the note body is compared with the in-flow marker text.
      // NoteMarkerValidation none skips the report, warn reports at level 2, and any other value,
      // including the default error, reports at level 1.
      if(contentLeftovers.size() > 0)
      {
        String out_content = XMLTools.collectTextNodesContentAndEmpties((Element)contentLeftovers.get(0), new QualifiedNameList().add("gentext"));
        if(!indoc_content.equals(out_content))
        {
          if(!getImporter().getParameterStringResolve("NoteMarkerValidation", "error").equalsIgnoreCase("none"))
          {
            if(this.getImporter().getParameterStringResolve("NoteMarkerValidation", "error").equalsIgnoreCase("warn"))
            {
              this.getLogger().messageLevelOverride(-205, 2, noteType, indoc_content, out_content, XMLTools.collectTextNodesContent(contentElement, null));
            }
            else
            {
              this.getLogger().messageLevelOverride(-205, 1, noteType, indoc_content, out_content, XMLTools.collectTextNodesContent(contentElement, null));
            }
          }
        }

        // With NoteMarkerHandling remove-style, the default, the marker copy is deleted from the
        // body. Leading whitespace is then stripped from the body's text nodes in order until one
        // keeps a character; for example, text nodes " " and "  Note" become "" and "Note".
        if(getImporter().getParameterStringResolve("NoteMarkerHandling", "remove-style").equalsIgnoreCase("remove-style"))
        {
          try
          {
            XMLTools.removeNodeWithSubtree((Element)contentLeftovers.get(0));
          }
          catch(Exception e)
          {
            this.getLogger().warn("could not delete reference text from " + noteType + " content");
          }

          List outdoc_content = XMLTools.evaluateXPathDOM(getUpcastDocument().getNamespaceMap(), getUpcastDocument(), contentElement, "descendant::text()");
          for(int i = 0; i < outdoc_content.size(); i++)
          {
            boolean removeLeadingBlanks = true;
            String tt = ((Text)outdoc_content.get(i)).getData();
            StringBuffer cb = new StringBuffer();
            for(int j = 0; j < tt.length(); j++)
            {
              if(removeLeadingBlanks && Character.isWhitespace(tt.charAt(j)))
              {
                // do nothing
              }
              else
              {
                removeLeadingBlanks = false;
                cb.append(tt.charAt(j));
              }
            }
            ((Text)outdoc_content.get(i)).setData(cb.toString());

            if(cb.length() > 0)
            {
              break;
            }
          }

        }
      }
      else
      /* no marker found in the note content */
      {
        // A body without a marker copy is reported the same way, with an empty second text.
        if(!getImporter().getParameterStringResolve("NoteMarkerValidation", "error").equalsIgnoreCase("none"))
        {
          if(this.getImporter().getParameterStringResolve("NoteMarkerValidation", "error").equalsIgnoreCase("warn"))
          {
            this.getLogger().messageLevelOverride(-205, 2, noteType, indoc_content, "", XMLTools.collectTextNodesContent(contentElement, null));
          }
          else
          {
            this.getLogger().messageLevelOverride(-205, 1, noteType, indoc_content, "", XMLTools.collectTextNodesContent(contentElement, null));
          }
        }
      }
    }
    else
    {
      /*
       * scenario: no original note marker in
       * document
       */

      List autoContent = XMLTools.evaluateXPathDOM(getUpcastDocument().getNamespaceMap(), getUpcastDocument(), ef, "preceding::node()[" + "((@" + internalPrefix + "type" + "='" + numberType + "' and " + "local-name()='" + "gentext" + "') or " + "(local-name()='" + "par" + "') or " + "self::text()" + ")][position()=1 and local-name()='" + "gentext" + "']");

      // Second layout: among the nodes preceding the floater, the nearest that is a text node, a
      // par, or a gentext of this note's number type must be that gentext. It then moves into
      // reference with the contentref left in its place, and numbering becomes auto. A nearer text
      // node or par means no match.
      if(autoContent.size() > 0)
      {
        Element ff = (Element)autoContent.get(0);
        ff.getParentNode().insertBefore(cr, ff);
        ne.appendChild(ff);
        getUpcastDocument().setAttribute(ntRef, "numbering", "auto");

      }
      else
      {
        /*
         * scenario: neither note marker nor
         * generated number
         */
        String preOverhead = "";
        String postOverhead = "";

        List preInlines = XMLTools.evaluateXPathDOM(getUpcastDocument().getNamespaceMap(), getUpcastDocument(), ef, "ancestor::" + internalPrefix + "inline" + "[" + "@" + internalPrefix + "rawclass" + "]" + "[1]");

        // Third layout: the nearest ancestor inline with a rawclass supplies the class and styles
        // for reference.
        if(preInlines.size() > 0)
        {
          Element pi = (Element)preInlines.get(0);
          getUpcastDocument().setAttribute(ne, "rawclass", UpcastDocument.getAttribute(pi, "rawclass"));
          getUpcastDocument().setAttribute(ne, "class", escapeSpaces(UpcastDocument.getAttribute(pi, "rawclass")));
          // storing reference style

          getPipeline().getUpcastDocument().getXNode(ne).setCharacterStyle(this.getPipeline().getUpcastDocument().getXNode(pi).getCharacterStyle());
          getPipeline().getUpcastDocument().getXNode(ne).setParagraphStyle(this.getPipeline().getUpcastDocument().getXNode(pi).getParagraphStyle());       
        }

        /*
         * take the last character of the
         * preceding text node
         */

        List textPred = XMLTools.evaluateXPathDOM(getUpcastDocument().getNamespaceMap(), getUpcastDocument(), ef, "preceding-sibling::text()[1]");

        // The last character of the preceding sibling text is cut off and used as the start of the
        // marker; for example, "see note3" gives "3" and leaves "see note". A one-character text
        // is emptied.
        if(textPred.size() > 0 && ((Text)textPred.get(0)).getData().length() > 0)
        {
          Text f = (Text)textPred.get(0);
          preOverhead = f.getData().substring(f.getData().length() - 1);
          if(f.getData().length() > preOverhead.length())
          {
            f.setData(f.getData().substring(0, f.getData().length() - 1));
          }
          else
          {
            f.setData("");
          }
        }

        textPred = XMLTools.evaluateXPathDOM(getUpcastDocument().getNamespaceMap(), getUpcastDocument(), ef, "following-sibling::text()[string() != ''][1]");

        if(textPred.size() > 0)
        {
          Text f = (Text)textPred.get(0);
          // The pattern takes the leading non-space run of the next non-empty following sibling
          // text, or nothing if that text starts with whitespace. For example, "a more" gives "a"
          // and leaves " more". reference then gets preOverhead followed by postOverhead as one
          // text node.
          postOverhead = f.getData().replaceAll("((\\S*)\\s+.*)|(\\s*)", "$2");
          f.setData(f.getData().substring(postOverhead.length()));
        }

        ef.getParentNode().insertBefore(cr, ef);
        ne.appendChild(getUpcastDocument().createTextNode(preOverhead + postOverhead));
      }

      // In the second and third layouts, the floater's children become the content and the emptied
      // floater leaves the tree. The first layout has already removed it.
      XMLTools.appendChildren(contentElement, ef);
      ef.getParentNode().removeChild(ef);
    }
    ntRef.appendChild(ne);
    ntRef.appendChild(contentElement);

    // NoteMarkerHandling remove-content runs three UPL scripts from the jar on the finished note
    // element, in step order.
    if(getImporter().getParameterStringResolve("NoteMarkerHandling", "remove-style").equalsIgnoreCase("remove-content"))
    {
      UPLRunner.run(this.getImporter(), this.getLogger(), "#include( " + "source:\"jar:!/de/lanrovia/upcast/resources/upl/removeNoteMarkerByContent/step1.upl\" " + "encoding:\"UTF-8\" );", ntRef, false, false);

      UPLRunner.run(this.getImporter(), this.getLogger(), "#include( " + "source:\"jar:!/de/lanrovia/upcast/resources/upl/removeNoteMarkerByContent/step2.upl\" " + "encoding:\"UTF-8\" );", ntRef, false, false);

      UPLRunner.run(this.getImporter(), this.getLogger(), "#include( " + "source:\"jar:!/de/lanrovia/upcast/resources/upl/removeNoteMarkerByContent/step3.upl\" " + "encoding:\"UTF-8\" );", ntRef, false, false);
    }

    return ntRef;
  }

  /**
   * Creates the element in the internal namespace, or a registered contentref for that tag, and
   * copies all given attributes with their namespaces. It assigns the styles to the element's
   * XNode, using fresh empty styles for null arguments, and appends the element as the last child
   * of parent. The new child is returned, not the parent.
   */
  private Node appendWrapper(Node parent, String tag, Attributes attrs, RTFStyle paragraphStyle, RTFStyle characterStyle) throws UpcastException
  {
    Element child;
    if(tag.equals("contentref"))
    {
      child = createContentRef();
    }
    else
    {
      child = getUpcastDocument().createElementNS("http://www.infinity-loop.de/namespace/2006/upcast-internal", tag);
    }
    for(int i = 0; i < attrs.getLength(); i++)
    {
      getUpcastDocument().setAttributeNS(child, attrs.getURI(i), attrs.getLocalName(i), attrs.getValue(i));
    }
    XNode xn = getPipeline().getUpcastDocument().getXNode(child);
    if(paragraphStyle != null)
    {
      xn.setParagraphStyle(paragraphStyle);
    }
    else
    {
      xn.setParagraphStyle(new RTFStyle(getImporter()));
    }
    if(characterStyle != null)
    {
      xn.setCharacterStyle(characterStyle);
    }
    else
    {
      xn.setCharacterStyle(new RTFStyle(getImporter()));
    }
    parent.appendChild(child);
    return child;
  }

  /**
   * Removes subdoctype from the wrapper and returns its parent. That lets visit hand the fragment
   * to replaceChild and lets applyMarkup step back out to the enclosing level.
   */
  private Node closeWrapper(Node child)
  {
    Node parent;
    UpcastDocument.removeAttribute((Element)child, "subdoctype");
    parent = child.getParentNode();
    return parent;
  }

  /**
   * Fills metadata document node with data
   * from the document info table.
   */

  private final void writeDocumentInfo(Node documentInfo) throws UpcastException
  {
    // Each info entry is a triple of name, value and type code. The code maps to a type name
    // through PropTypeToStringHash, falling back to undefined, and each entry becomes one property
    // element with name, value and type attributes under documentinfo.
    Stack info = this.getImporter().getInfoTableNative().getProperties();
    Node infoNode = this.appendWrapper(documentInfo, "documentinfo", new AttributesImpl(), null, null);

    for(int i = 0; i < info.size(); i++)
    {
      Triple entry = (Triple)info.elementAt(i);
      String typename = (String)Constants.PropTypeToStringHash.get(entry.third());
      AttributeCollector propAttrs = new AttributeCollector(getUpcastDocument().getNamespaceMap()); 
      // test for element type
      if(typename == null)
      {
        typename = "undefined";
      }
      // test for property value type
      switch(((Integer)entry.third()).intValue())
      {
        case -7 :
        case 64 :
        {
          // For the two codes listed, a Calendar value is written through makeRFCDateString; any
          // other value, and every other code, uses toString. The code must be an Integer for the
          // switch cast.
          if((entry.second()) instanceof Calendar)
          {
            // transform Calendar into RFC date and
            // time

            propAttrs.set("name", entry.first().toString());

            propAttrs.set("value", Utility.makeRFCDateString((Calendar)entry.second()));

            propAttrs.set("type", typename);

            // closeWrapper returns infoNode again, so all property elements end up as siblings
            // under documentinfo.
            infoNode = this.closeWrapper(this.appendWrapper(infoNode, "property", buildAttributes(null, propAttrs), null, null));
          }
          else
          {
            propAttrs.set("name", entry.first().toString());

            propAttrs.set("value", entry.second().toString());

            propAttrs.set("type", typename);

            infoNode = this.closeWrapper(this.appendWrapper(infoNode, "property", buildAttributes(null, propAttrs), null, null));
          }
          break;
        }
        default :
        {
          propAttrs.set("name", entry.first().toString());

          propAttrs.set("value", entry.second().toString());

          propAttrs.set("type", typename);

          infoNode = this.closeWrapper(this.appendWrapper(infoNode, "property", buildAttributes(null, propAttrs), null, null));
        }
      } 
    }
    infoNode = this.closeWrapper(infoNode);
  }

  /*
   * wraps the content of topNode into elements
   * for links, references, styles, revisions,
   * highlighting and generated text
   */
  private final void applyMarkup(Node topNode, Map properties, Node currentChild) throws UpcastException
  {
    // Each call consumes one special key from the cloned property map and recurses, so wrappers
    // nest in a fixed priority: _link, _ref, _sid unless CombineWithLogicalStyle, _ins, _del,
    // _hilite, then the styled inline with _gentext inside it. For example, keys _link, _hilite
    // and a formatting property give link, then highlight, then inline holding the children. The
    // final call, with nothing left to handle, moves topNode's children into the innermost wrapper
    // and visits them.
    AttributeCollector attrHolder = new AttributeCollector(getUpcastDocument().getNamespaceMap());
    boolean changed = false;

    if(properties.containsKey("_link"))
    {
      Node wrapChild;
      Object data = properties.get("_link");
      String link = data.toString();
      // The link value packs four mangled components: file name, description, base path and
      // fragment mark. A missing mark or file name becomes an empty string.
      String filename = Utility.getMangledComponent(0, link);
      String description = Utility.getMangledComponent(1, link);
      String basepath = Utility.getMangledComponent(2, link);
      String mark = Utility.getMangledComponent(3, link);

      if(mark == null)
      {
        mark = "";
      }
      if(filename == null)
      {
        filename = "";
      }

      // removing style name from
      // properties map

      properties.remove("_link");

      // external or
      // internal link

      attrHolder.set("href", new DiskFile(filename).toURLString());
      attrHolder.set("base-url", new DiskFile(basepath).toURLString());
      // URL-encoded fragment
      attrHolder.set("fragment", CustomURLEncoder.encodeFragment(mark));
      attrHolder.set("rawfragment", mark);
      if(description != null && description.length() > 0)
      {
        attrHolder.set("description", description);
      }
      if(filename != null)
      {
        // A file name starting with # is an internal target, so #sec2 gives rawtarget sec2. Any
        // other file name is used as the rawtarget unchanged.
        if(filename.startsWith("#"))
        {
          // Link to internal Target
          attrHolder.set("rawtarget", filename.substring(1));
        }
        else
        {
          // external target
          attrHolder.set("rawtarget", filename);
        }
        wrapChild = appendWrapper(currentChild, "link", buildAttributes(null, attrHolder), null, null);
        this.applyMarkup(topNode, properties, wrapChild);
        currentChild = this.closeWrapper(wrapChild);
      }
      else
      {
        // no filename in link: recurse with new
        // child

        this.applyMarkup(topNode, properties, currentChild);
      }
      return;
    }
    // end if
    else
    if(properties.containsKey("_ref"))
    {
      /*
       * processing reference fields in
       * document contents
       */

      Node wrapChild = null;
      boolean descend = true;
      Object data = properties.get("_ref");
      String ref = data.toString();
      properties.remove("_ref");
      // _ref packs target name, display type and option, and the target name is made a valid XML
      // ID.
      String targetName = XMLTools.makeValidXML_ID(Utility.getMangledComponent(0, ref));
      String refType = Utility.getMangledComponent(1, ref);
      String refOption = Utility.getMangledComponent(2, ref);
      String tagname;
      // A display type containing notenumber becomes a footnote contentref with role reference,
      // and the first "note" is removed from the refdisplay, so notenumber becomes number. Because
      // descend is false, the field's children and remaining properties are not processed and its
      // result text is dropped. Instead, attribute-only copies of every target and endtarget
      // inside topNode are placed before the contentref and visited, so bookmarks are kept.
      if(refType.indexOf("notenumber") >= 0)
      {
        tagname = "contentref";
        attrHolder.set("idref", targetName);
        attrHolder.set("targettype", "footnote");
        attrHolder.set("role", "reference");
        refType = refType.replaceFirst("note", "");
        descend = false;

        /*
         * In this step, copy targets to use in
         * the bookmark table before visiting
         */

        List result = XMLTools.evaluateXPathDOM(getUpcastDocument().getNamespaceMap(), getUpcastDocument(), topNode, "descendant::" + internalPrefix + "target");

        for(int i = 0; i < result.size(); i++)
        {
          Node r = appendWrapper(currentChild, "target", buildAttributes((Node)result.get(i), null), null, null);
          currentChild = this.closeWrapper(r);
          this.visit(r);
        }

        result = XMLTools.evaluateXPathDOM(getUpcastDocument().getNamespaceMap(), getUpcastDocument(), topNode, "descendant::" + internalPrefix + "endtarget");

        for(int i = 0; i < result.size(); i++)
        {
          Node r = appendWrapper(currentChild, "endtarget", buildAttributes((Node)result.get(i), null), null, null);
          currentChild = this.closeWrapper(r);
          this.visit(r);
        }

      }
      else
      {
        // Other display types produce a reference whose href is # plus the encoded target.
        tagname = "reference";
        attrHolder.set("href", "#" + CustomURLEncoder.encodeFragment(targetName));
        attrHolder.set("rawtarget", targetName);        
      }
      attrHolder.set("refdisplay", refType);
      attrHolder.set("action", refOption);
      wrapChild = this.appendWrapper(currentChild, tagname, buildAttributes(null, attrHolder), null, null);
      if(descend)
      {
        this.applyMarkup(topNode, properties, wrapChild);
      }
      currentChild = this.closeWrapper(wrapChild);
      return;
    }
    else
    if(!getImporter().getParameterBoolean("CombineWithLogicalStyle", false) && properties.containsKey("_sid"))
    {
      Object data = properties.get("_sid");
      String sid = data.toString();
      int styleId;
      properties.remove("_sid");
      if(getImporter() != null && getImporter().getStyleTableNative() != null)
      {
        try
        {
          styleId = Integer.parseInt(sid);
          RTFStyle rs = getImporter().getStyleTableNative().getStyle(styleId, 1);
          String namedCharacterStyle = rs.getName();
          RTFStyle characterStyle = new RTFStyle(getImporter());

          attrHolder.set("rawclass", namedCharacterStyle);
          attrHolder.set("class", escapeSpaces(namedCharacterStyle));
          characterStyle.setStyleId(styleId);

          currentChild = appendWrapper(currentChild, "inline", buildAttributes(null, attrHolder), characterStyle, null);

        }
        catch(NullPointerException ex)
        {
          getLogger().message(-34, new Object[] { getImporter().getModuleInstanceNameUser(), sid });
          attrHolder.set("rawclass", "_unknown");
          attrHolder.set("class", escapeSpaces("_unknown"));
          currentChild = appendWrapper(currentChild, "inline", buildAttributes(null, attrHolder), null, null);
        }
        catch(NumberFormatException ex)
        {
          getLogger().message(-34, new Object[] { getImporter().getModuleInstanceNameUser(), sid });

          attrHolder.set("rawclass", "_unknown");
          attrHolder.set("class", escapeSpaces("_unknown"));
          currentChild = appendWrapper(currentChild, "inline", buildAttributes(null, attrHolder), null, null);
        }

      }
      else
      {
        attrHolder.set("rawclass", "_unknown");
        attrHolder.set("class", escapeSpaces("_unknown"));
        currentChild = appendWrapper(currentChild, "inline", buildAttributes(null, attrHolder), null, null);
      }
      this.applyMarkup(topNode, properties, currentChild);
      currentChild = this.closeWrapper(currentChild);
      return;
    }
    else
    if(properties.containsKey("_ins"))
    {
      // text insertion
      String name = null;
      String date = null;

      Object data = properties.get("_ins");
      String ins = data.toString();

      properties.remove("_ins");
      name = Utility.getMangledComponent(0, ins);
      date = Utility.getMangledComponent(1, ins);

      if(name != null)
      {
        attrHolder.set("authorname", name);
      }

      if(date != null)
      {
        attrHolder.set("date", date);
      }

      // RevisionTracking defaults to true. When it is false, inserted text gets no inserted
      // wrapper but is still processed.
      if(getImporter().getParameterBoolean("RevisionTracking", true))
      {
        currentChild = this.appendWrapper(currentChild, "inserted", buildAttributes(null, attrHolder), null, null);
      }
      this.applyMarkup(topNode, properties, currentChild);
      if(getImporter().getParameterBoolean("RevisionTracking", true))
      {
        currentChild = closeWrapper(currentChild);
      }

      return;
    }
    else
      if(properties.containsKey("_del"))
    {
      // text deletion
      String name = null;
      String date = null;

      Object data = properties.get("_del");
      String del = data.toString();

      properties.remove("_del");
      name = Utility.getMangledComponent(0, del);
      date = Utility.getMangledComponent(1, del);

      attrHolder.set("authorname", name);
      attrHolder.set("date", date);
      // When RevisionTracking is false, deleted content is not processed: topNode's children never
      // move, so they disappear when convertNodeContent removes topNode.
      if(getImporter().getParameterBoolean("RevisionTracking", true))
      {
        currentChild = this.appendWrapper(currentChild, "deleted", buildAttributes(null, attrHolder), null, null);
        this.applyMarkup(topNode, properties, currentChild);
        currentChild = closeWrapper(currentChild);
      }
      return;
    }
    else
      if(properties.containsKey("_hilite"))
    {
      // text highlighting

      Object data = properties.get("_hilite");
      String highlight = data.toString();

      properties.remove("_hilite");

      // highlight color from the color table
      try
      {
        // The value is a color table index. Any failure in parsing or lookup falls back to
        // #FFFFAA.
        attrHolder.set("color", getImporter().getColorTableNative().getColor(Integer.parseInt(highlight)).toHexString());
      }
      catch(Exception ex)
      {
        getLogger().warn("could not determine highlight color, using #FFFFAA (yellow)");
        attrHolder.set("color", "#FFFFAA");
      }
      currentChild = this.appendWrapper(currentChild, "highlight", buildAttributes(null, attrHolder), null, null);
      this.applyMarkup(topNode, properties, currentChild);
      currentChild = this.closeWrapper(currentChild);
      return;
    }
    else
    if(this.inStyledWrap && properties.containsKey("_gentext"))
    {
      // generated text field

      Object data = properties.get("_gentext");
      String gt = data.toString();
      String type;
      String value;

      properties.remove("_gentext");

      // Missing data becomes an empty string, and a missing type becomes _unknown_type_.
      type = Utility.getMangledComponent(0, gt);
      value = Utility.getMangledComponent(1, gt);

      if(value == null)
      {
        value = "";
      }
      if(type == null)
      {
        type = "_unknown_type_";
      }
      attrHolder.set("data", value);
      attrHolder.set("type", type);
      currentChild = this.appendWrapper(currentChild, "gentext", buildAttributes(null, attrHolder), null, null);
      this.applyMarkup(topNode, properties, currentChild);
      currentChild = this.closeWrapper(currentChild);
      return;
    }    
    else
    if(!this.inStyledWrap)
    {
      /*
       * first visit for iterative map
       * processing: wrap the content into an
       * inline element carrying the styles
       */

      this.inStyledWrap = true;
      changed = false;
      attrHolder = new AttributeCollector(getUpcastDocument().getNamespaceMap());
      RTFStyle paragraphStyle = new RTFStyle(getImporter());
      RTFStyle characterStyle = new RTFStyle(getImporter());

      paragraphStyle.setLevel(1);

      if(properties.containsKey("_sid"))
      {
        Object data = properties.get("_sid");

        int styleId;

        changed = true;
        properties.remove("_sid");
        if(getImporter() != null && getImporter().getStyleTableNative() != null)
        {
          try
          {
            styleId = Integer.parseInt(data.toString());
            RTFStyle rs = getImporter().getStyleTableNative().getStyle(styleId, 1);
            String namedCharacterStyle = rs.getName();
            attrHolder.set("rawclass", namedCharacterStyle);
            attrHolder.set("class", escapeSpaces(namedCharacterStyle));
            characterStyle.setStyleId(styleId);
          }
          catch(NullPointerException ex)
          {
            getLogger().message(-34, new Object[] { getImporter().getModuleInstanceNameUser(), data });
            attrHolder.set("rawclass", "_unknown");
            attrHolder.set("class", escapeSpaces("_unknown"));
          }
          catch(NumberFormatException ex)
          {
            getLogger().message(-34, new Object[] { getImporter().getModuleInstanceNameUser(), data });
            attrHolder.set("rawclass", "_unknown");
            attrHolder.set("class", escapeSpaces("_unknown"));
          }

        }
        else
        {
          attrHolder.set("rawclass", "_unknown");
          attrHolder.set("class", escapeSpaces("_unknown"));
        }
      }

      // merge design and logical styles
      Stack ss = Utility.convertHashMapToStack((HashMap)properties);
      for(int i = ss.size() - 1; i >= 0; i--) // reverse order
      {
        Pair tt = (Pair)ss.elementAt(i);
        String cssName = RTFStyle.toCssName((String)tt.first());
        Object value = tt.second();
        paragraphStyle.setProperty(paragraphStyle.getInheritedProperties(), cssName, value);
      }

      for(int i = ss.size() - 1; i >= 0; i--) // reverse order
      {
        Pair tt = (Pair)ss.elementAt(i);
        String cssName = RTFStyle.toCssName((String)tt.first());
        Object value = tt.second();
        if(cssName != null)
        {
          if(cssName.equals(CSSProperties.translateToName(216)))
          {
            changed = true;
            properties.remove(cssName);
            attrHolder.set("http://www.w3.org/XML/1998/namespace", "lang", LanguageCodes.toCode(Integer.parseInt(value.toString())));
            paragraphStyle.removeProperty(paragraphStyle.getInheritedProperties(), cssName);
          }
          else
          {
            if(cssName.equals("_gentext"))
            {

            }
            else
            {
              changed = true;
              properties.remove(cssName);
            }
          }
        }
      }

      // The inline wrapper is created only when some property was taken. Otherwise the children
      // end up directly under the current node.
      if(changed)
      {
        currentChild = appendWrapper(currentChild, "inline", buildAttributes(topNode, attrHolder), characterStyle, paragraphStyle);
      }

      // recurse in modified properties

      this.applyMarkup(topNode, properties, currentChild);
      if(changed)
      {
        currentChild = this.closeWrapper(currentChild);
      }
      return;
    }
    /*
     * all items have been worked off:
     * children are moved to currentChild
     * and visited
     */
    if(topNode.hasChildNodes())
    {
      // The next sibling is read ahead because appendChild moves the child and changes its
      // siblings. visit on a nested inline calls convertNodeContent and clears inStyledWrap, which
      // no enclosing level reads again.
      Node child = topNode.getFirstChild();
      Node next;
      while(child != null)
      {
        next = child.getNextSibling();
        currentChild.appendChild(child);
        this.visit(child);
        child = next;
      }
    }
  }

  /*
   * Replaces the node by markup built from
   * its character style properties.
   */
  private final void convertNodeContent(Node n, Node currentChild) throws UpcastException
  {
    XNode xn = this.getPipeline().getUpcastDocument().getXNode(n);
    // Works on a shallow clone of the character style's inherited map, so applyMarkup can remove
    // keys without changing the node's style; the character style must be present. After
    // applyMarkup has moved the children into the new markup under currentChild, the emptied node
    // is removed.
    HashMap clone = (HashMap)((HashMap)xn.getCharacterStyle().getInheritedProperties()).clone();
    this.inStyledWrap = false;
    applyMarkup(n, clone, currentChild);
    Node parent = n.getParentNode();
    parent.removeChild(n);
  }

  private final Attributes buildAttributes(Node element, AttributeCollector properties)
  {
    // Merges attributes into a SAX attribute list. The element's own attributes come first, typed
    // ID when the local name is id and CDATA otherwise. The collector's entries follow and replace
    // any attribute with the same namespace and local name. Entries with a null name or value are
    // skipped, and either argument may be null.
    AttributesImpl ret = new AttributesImpl();
    NamedNodeMap attrs = null;
    int idx;
    int i;
    Attr attr;

    if(element != null)
    {
      attrs = element.getAttributes();
    }

    if(attrs != null)
    {
      for(i = 0; i < attrs.getLength(); i++)
      {
        attr = (Attr)attrs.item(i);
        if((idx = ret.getIndex(attr.getName())) != -1)
        {
          ret.removeAttribute(idx);
        }
        ret.addAttribute((attr.getNamespaceURI() == null ? "" : attr.getNamespaceURI()), attr.getLocalName(), attr.getName(), (attr.getLocalName() == null ? "CDATA" : (attr.getLocalName().equals("id") ? "ID" : "CDATA")), attr.getValue());
      }
    }

    if(properties != null)
    {
      for(i = 0; i < properties.size(); i++)
      {
        if(properties.getValueAt(i) == null || properties.getNameAt(i) == null)
        {
        }
        else
        {
          if((idx = ret.getIndex(properties.getUriAt(i), properties.getNameAt(i))) != -1)
          {
            ret.removeAttribute(idx);
          }
          ret.addAttribute((properties.getUriAt(i) == null ? "" : properties.getUriAt(i)), properties.getNameAt(i), properties.getQNameAt(i), "CDATA", properties.getValueAt(i));
        }
      }
    }
    return ret;
  }
  
  protected final String escapeSpaces(String str)
  {
    // Replaces each ordinary space with a no-break space, so Heading 1 becomes Heading, U+00A0, 1,
    // a single token in a class attribute. Other whitespace is kept. A null input logs a message
    // and yields an empty string.
    StringBuffer sb = new StringBuffer(128);
    if(str == null)
    {
      getLogger().message(-91, (Object[])null);
      return "";
    }
    for(int i = 0; i < str.length(); i++)
    {
      char c = str.charAt(i);
      switch(c)
      {
      case ' ':
      {
        c = '\u00a0';
        break;
      }
      }
      sb.append(c);
    }
    return sb.toString();
  }
  
  private void resolveTargetTypes()
  {
    // now backreference all content references with target elements present in the document
    
    List allIdElements = XMLTools.evaluateXPathDOM(getUpcastDocument().getNamespaceMap(), getUpcastDocument(), this.getDocument().getDocumentElement(), internalPrefix + "extflow/descendant::" + internalPrefix + "*[" + "@" + internalPrefix + "id]");
    HashMap idElements = new HashMap(allIdElements.size());
    for(int i_i = 0; i_i < allIdElements.size(); i_i++)
    {
      Element e = (Element)allIdElements.get(i_i);
      idElements.put(UpcastDocument.getAttribute(e, "id"), e);
    }
    
    // scanning contentrefs
    
    for(int i_i = 0; i_i < this.contentRefs.size(); i_i++)
    {
      Element cref = (Element)this.contentRefs.get(i_i);
      String idref = UpcastDocument.getAttribute(cref, "idref");
      Element target = (Element)idElements.get(idref);
      if(target != null)
      {
        // set the target type from the referenced element
        this.getUpcastDocument().setAttribute(cref, "targettype", target.getLocalName());
      }
    }
  }
  
  private boolean isInShape(Node checkNode)
  {
    // true if the node lies inside a shape or shape group
    
    List l = XMLTools.evaluateXPathDOM(getUpcastDocument().getNamespaceMap(), getUpcastDocument(), checkNode, "ancestor::" + this.internalPrefix + "shape"
        + " | " 
        + "ancestor::" + this.internalPrefix + "shapegroup");
    // Used when recording shapes, so that a shape or group inside another one is left out of the
    // shapes list.
    return l.size() > 0;
  }
}
