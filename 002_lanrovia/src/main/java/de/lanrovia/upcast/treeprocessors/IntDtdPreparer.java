package de.lanrovia.upcast.treeprocessors;

import de.lanrovia.common.Constants;
import de.lanrovia.upcast.rtf.PartLayout;
import de.lanrovia.upcast.rtf.RtfStyle;
import de.lanrovia.util.CustomURLEncoder;
import de.lanrovia.util.Pair;
import de.lanrovia.util.Triple;
import de.lanrovia.util.UnitConverter;
import de.lanrovia.util.Units;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.style.CSSProperties;
import de.lanrovia.util.style.CSSPropertyFilter;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.c.d.namespace.QualifiedNameList;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.upcast.modules.process.grouping.ElementAttributes;
import de.lanrovia.upcast.upl.compile.UPLRunner;
import de.lanrovia.util.rtf.XMLLangCodeRTFTranslator;
import de.lanrovia.util.markup.XNode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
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
 * TreeProcessor implementation for internal DTD generation.
 *
 * This class prepares the document tree for serialization
 * to the internal DTD. Parser markup is converted to internal
 * DTD elements like parts, paragraphs, inlines etc. Notes,
 * boxes, tables of contents, index targets, choicelists,
 * binaries and page headers/footers are collected and added
 * to extflow.
 */
public class IntDtdPreparer
extends TreeProcessor
{
    /**
     * Set the system property de.lanrovia.upcast.debug.inttreeproc to "true" to serialize the
     * tree before traversal, after traversal and at the end of run.
     */
    private static final boolean debugIntTreeProc = Boolean.parseBoolean(
        System.getProperty("de.lanrovia.upcast.debug.inttreeproc", "false"));

    // footnotes to be moved to the extflow (NodeRef entries)
    private ArrayList footnotes;

    // toc elements to be referenced from the extflow
    private ArrayList tocs;
    private ArrayList endnotes;
    private ArrayList annotations;
    private ArrayList boxes;
    private ArrayList indexTargets;

    // choicelist elements
    private ArrayList choiceLists;

    // binary (ole) elements
    private ArrayList binaries;
    private ArrayList pageHeaders;
    private ArrayList pageFooters;

    // all created uci:contentref elements
    private ArrayList contentRefs;

    // when set, the next foot- or endnote increments its note counter
    private boolean pendingNoteStart = false;
    /**
     * This inner class is used to store Node references.
     */
    private class NodeRef
    extends Pair
    {
        /**
         * Sets the node reference.
         */
        public void setNode(Node node)
        {
            // Only the second slot of the pair is used.
            setSecond(node);
        }

        /**
         * Retrieves the node reference.
         */
        Node getNode()
        {
            return (Node)second();
        }

    } // NodeRef

    // the namespace prefix for the internal DTD, e.g. "uci:"
    private String namespacePrefix;

    // numbering settings read from the current part; the first set
    // belongs to footnoteCounter, the second set to endnoteCounter
    private int firstSectionStart;

    /**
     * The counter advances only when pendingNoteStart is set as a footnote is reached. A
     * restartsection start for a part is derived from it.
     */
    private int footnoteCounter;

    private String numberFormat;

    // the restart mode (0: continuous, 1: restartsection, 2: restartpage)
    private int restartMode;

    /**
     * This plays the role of firstSectionStart for the second set, together with endnoteCounter
     * and secondRestartMode.
     */
    private int secondSectionStart;

    private int endnoteCounter;

    private String romanFormat;

    // the restart mode (0: continuous, 1: restartsection, 2: restartpage)
    private int secondRestartMode;

    // the state used by processMarkup to determine whether
    // or not to create an uci:inline element
    private boolean mapInProgress;


    /**
     * Creates a new IntDtdPreparer instance.
     *
     * @param pipeline the current pipeline
     * @param importer the RtfImporter to handle style and user data.
     * @param domHelper a handy helper for DOM operations
     */
    public IntDtdPreparer(Pipeline pipeline, RtfImporter importer, DomHelper domHelper)
    {
        super(pipeline, importer, domHelper);

        footnotes = new ArrayList();
        tocs = new ArrayList();
        endnotes = new ArrayList();
        annotations = new ArrayList();
        boxes = new ArrayList();
        indexTargets = new ArrayList();
        choiceLists = new ArrayList();
        binaries = new ArrayList();
        pageHeaders = new ArrayList();
        pageFooters = new ArrayList();
        contentRefs = new ArrayList();

        // find the prefix for the internal DTD
        namespacePrefix = getStyleResolver().getNamespaceContext().getOrAssignPrefix(
            "http://www.infinity-loop.de/namespace/2006/upcast-internal")+":";
        // Until a part is read, both note sets start at 1 with continuous numbering, in decimal
        // and lower-roman respectively.
        firstSectionStart = 1;
        footnoteCounter = 1;
        numberFormat = "decimal";
        restartMode = 0;
        secondSectionStart = 1;
        endnoteCounter = 1;
        romanFormat = "lower-roman";
        secondRestartMode = 0;
    } // IntDtdPreparer

    /**
     * Runs the module.
     *
     * First an uci:body element is created and the root element's
     * children are attached under this body. Then the tree is processed
     * recursively. Finally an uci:extflow section is added at
     * the end, holding notes, toc's and other collected targets,
     * and an uci:head with the document information is inserted
     * at the start.
     *
     * @return the result of the tree processing
     * @throws UpcastException
     */
    @Override
    public boolean run()
    throws UpcastException
    {
        // Are there any nodes in the content tree?
        if (styleResolver.getRootElement() == null)
        {
            getLogger().debug("cannot run internal DTD preparation " +
                                "tree processor on document (it is empty)");
            // An empty tree is left untouched and counts as success; no body, extflow or head is
            // added.
            return true;
        }

        // build body tree structure
        Element body = getStyleResolver().createInternalElement("body");

        // The root element's children are moved into the body before traversal, so processNode
        // sees them under body.
        XMLTools.appendChildren(body, getStyleResolver().getRootElement());

        getDocument().getDocumentElement().appendChild(body);

        if (debugIntTreeProc)
            serializeTo("prepareintdtd-pre.xml");

        // run the tree processor
        boolean success = super.run(); // calls processNode(), which traverses the tree recursively

        if (debugIntTreeProc)
            serializeTo("prepareintdtd-post1.xml");

        // create extflow part (where footnotes and toc data is stored)
        Element ext = getStyleResolver().createInternalElement("extflow");

        // append footnote(s)
        Element footnotes = (Element)ext.appendChild(
            getStyleResolver().createInternalElement("footnotes"));
        // createNote removes each original note from the flow and leaves a contentref in its
        // place. Ids are drawn in the order footnotes, endnotes, annotations, boxes, tocs, index
        // targets, choicelists, binaries, headers, footers.
        for (int i = 0; i < this.footnotes.size(); i++)
            footnotes.appendChild(createNote("footnote", (NodeRef)this.footnotes.get(i)));

        // append endnote(s)
        Element endnotes = (Element)ext.appendChild(
            getStyleResolver().createInternalElement("endnotes"));
        for (int i = 0; i < this.endnotes.size(); i++)
            endnotes.appendChild(createNote("endnote", (NodeRef)this.endnotes.get(i)));

        // append annotation(s)
        Element annotations = (Element)ext.appendChild(
            getStyleResolver().createInternalElement("annotations"));
        for (int i = 0; i < this.annotations.size(); i++)
            annotations.appendChild(createNote("annotation", (NodeRef)this.annotations.get(i)));

        // append box(es)
        Element bxs = (Element)ext.appendChild(
            getStyleResolver().createInternalElement("boxes"));
        // addGenericTarget needs the box's parent to insert the contentref, so it must run before
        // appendChild moves the box out of the flow into extflow.
        for (int i = 0; i < this.boxes.size(); i++)
            bxs.appendChild(addGenericTarget("box", (Element)this.boxes.get(i)));

        // append toc's
        Element tocs = (Element)ext.appendChild(
            getStyleResolver().createInternalElement("tocs"));
        for (int i = 0; i < this.tocs.size(); i++)
            tocs.appendChild(addTocTarget((Element)this.tocs.get(i)));

        // append index target(s)
        Element indexTargets = (Element)ext.appendChild(
            getStyleResolver().createInternalElement("indextargets"));
        for (int i = 0; i < this.indexTargets.size(); i++)
            indexTargets.appendChild(addIndexTarget("indextarget", (Element)this.indexTargets.get(i)));

        // append choicelist(s)
        Element chl = (Element)ext.appendChild(
            getStyleResolver().createInternalElement("choicelists"));
        // The choicelist's parent is linked first; appendChild then moves the choicelist itself
        // into extflow.
        for (int i = 0; i < this.choiceLists.size(); i++)
            chl.appendChild(addChoiceListTarget((Element)this.choiceLists.get(i)));

        // append binary target(s)
        Element binaries = (Element)ext.appendChild(
            getStyleResolver().createInternalElement("binaries"));
        for (int i = 0; i < this.binaries.size(); i++)
            binaries.appendChild(addBinaryRef((Element)this.binaries.get(i)));

        // append page header target(s)
        Element pageheaders = (Element)ext.appendChild(
            getStyleResolver().createInternalElement("pageheaders"));
        // attachToPart finds the part via the ancestor or preceding axis, so it has to run while
        // the header is still in the flow, before appendChild moves it.
        for (int i = 0; i < this.pageHeaders.size(); i++)
            pageheaders.appendChild(attachToPart("pageheader",
                (Element)pageHeaders.get(i)));

        // append page footer target(s)
        Element pagefooters = (Element)ext.appendChild(
            getStyleResolver().createInternalElement("pagefooters"));
        for (int i = 0; i < this.pageFooters.size(); i++)
            pagefooters.appendChild(attachToPart("pagefooter",
                (Element)pageFooters.get(i)));

        // append extflow part to the document
        getDocument().getDocumentElement().appendChild(ext);

        // set the target type of each content reference from its target
        fixContentRefTargets();

        // write document information
        Element node = getStyleResolver().createInternalElement("head");
        // The head is added after fixContentRefTargets, which needs extflow already in the
        // document because its XPath starts at the document element. The head is filled first and
        // then inserted before the first child, so it comes ahead of body and extflow.
        writeDocumentInfo((Node)node);
        Node child = getDocument().getDocumentElement().getFirstChild();
        getDocument().getDocumentElement().insertBefore(node, child);

        if (debugIntTreeProc)
            serializeTo("prepareintdtd-after.xml");

        // This is the traversal result only; building extflow and head does not change it.
        return success;

    } // run

    /**
     * Processes a single tree node recursively.
     *
     * Parser elements are replaced by internal DTD elements
     * (part, image, target, endtarget, floater contents, document),
     * inlines are converted by processWrapper, notes, page headers
     * and footers, boxes, toc's, index targets, choicelists and
     * binaries are collected for the extflow, and page, line and
     * column break characters in text nodes are replaced by elements.
     *
     * @param node the node to process
     * @throws UpcastException
     */
    @Override
    protected void processNode(Node node)
    throws UpcastException
    {
        // nothing to do without a module
        if (getModule() == null)
            return;

        short nodeType = node.getNodeType();
        switch (nodeType)
        {
            // replace parser node names with internal names, for all other
            // node types traverse the tree recursively without change
            case Node.ELEMENT_NODE:
                // Converted elements are built inside the fragment node2. endElement returns
                // node2, and replaceChild(node2, nElement) puts the new element at nElement's
                // position and leaves the fragment empty.
                Element nElement = (Element)node;
                String nNodeName = DomHelper.getInternalName(nElement);
                DocumentFragment node2 = getStyleResolver().createDocumentFragment();

                // ....................
                // required variables
                RtfStyle charStyle = getStyleResolver().getUserInfo(nElement).getCharacterStyle();
                RtfStyle paraStyle = getStyleResolver().getUserInfo(nElement).getParagraphStyle();
                ElementAttributes attribs = new ElementAttributes(getStyleResolver().getNamespaceContext());

                // .................
                // create defaults
                if (charStyle == null)
                    charStyle = new RtfStyle(getModule());
                if (paraStyle == null)
                    paraStyle = new RtfStyle(getModule());

                // select XML node action, create element and attach it
                if (nNodeName.equals("part"))
                {
                    String section = "";
                    // A page rule name taken from the character style becomes the "page" section
                    // property.
                    String path = getModule().getPageRuleName(charStyle);

                    // if a page rule is given, add it
                    if (path != null)
                        paraStyle.putString(paraStyle.getSectionProps(),
                            "page", path);

                    // column layout of the section
                    PartLayout pl = getStyleResolver().getUserInfo(nElement).getPartLayout();

                    // Column settings are written only for more than one column; gap and first
                    // column width are written only when positive.
                    if (pl != null && pl.getColumnCount() > 1)
                    {
                        paraStyle.putInt(paraStyle.getSectionProps(),
                            CSSProperties.translateToName(91),
                            pl.getColumnCount());

                        if (pl.getColumnGap() > 0)
                        {
                            paraStyle.putInt(paraStyle.getSectionProps(),
                                CSSProperties.translateToName(93),
                                pl.getColumnGap());
                        }

                        paraStyle.putString(paraStyle.getSectionProps(),
                            CSSProperties.translateToName(94),
                            pl.hasSeparator() == true ? "1pt solid black" : "none");

                        if (pl.getColumnWidth(0) > 0)
                        {
                            paraStyle.putInt(paraStyle.getSectionProps(),
                                CSSProperties.translateToName(92),
                                pl.getColumnWidth(0));
                        }
                    }

                    // The start values default to 1, and the code below treats 1 as "not set".
                    firstSectionStart = paraStyle.getIntOr(paraStyle.getSectionProps(),
                        CSSProperties.translateToName(284), 1, false);

                    secondSectionStart = paraStyle.getIntOr(paraStyle.getSectionProps(),
                        CSSProperties.translateToName(285), 1, false);

                    String fType = paraStyle.getStringOr(paraStyle.getSectionProps(),
                        CSSProperties.translateToName(233), "continuous", false);

                    String sType = paraStyle.getStringOr(paraStyle.getSectionProps(),
                        CSSProperties.translateToName(257), "continuous", false);

                    // The formats default to their current values, so a part without them inherits
                    // the formats of the previous part.
                    numberFormat = paraStyle.getStringOr(paraStyle.getSectionProps(),
                        CSSProperties.translateToName(232), numberFormat, false);

                    romanFormat = paraStyle.getStringOr(paraStyle.getSectionProps(),
                        CSSProperties.translateToName(256), romanFormat, false);

                    // A value other than the three known ones leaves restartMode as the previous
                    // part set it.
                    if (fType.equalsIgnoreCase("continuous"))
                        restartMode = 0;
                    else if (fType.equalsIgnoreCase("restartsection"))
                        restartMode = 1;
                    else if (fType.equalsIgnoreCase("restartpage"))
                        restartMode = 2;

                    if (sType.equalsIgnoreCase("continuous"))
                        secondRestartMode = 0;
                    else if (sType.equalsIgnoreCase("restartsection"))
                        secondRestartMode = 1;
                    else if (sType.equalsIgnoreCase("restartpage"))
                        secondRestartMode = 2;

                    // an explicit start value is written back as continuous
                    // numbering; otherwise a per-section restart is derived
                    // from the current note counter
                    if (firstSectionStart != 1)
                    {
                        // An explicit start other than 1 overrides the restart type: the section
                        // is stored as continuous with that start.
                        paraStyle.putString(paraStyle.getSectionProps(),
                            CSSProperties.translateToName(233),
                            "continuous");

                        paraStyle.putInt(paraStyle.getSectionProps(),
                            CSSProperties.translateToName(284),
                            firstSectionStart);
                    }
                    else if (restartMode == 1)
                    {
                        // this is semantically "-(this.footnoteCounter-1)+2-1"
                        firstSectionStart = -this.footnoteCounter+2;
                    }

                    // The same rule applies to endnotes. For restartsection the derived start is
                    // kept only in the field, e.g. a counter of 4 gives -4+2 = -2.
                    if (secondSectionStart != 1)
                    {
                        paraStyle.putString(paraStyle.getSectionProps(),
                            CSSProperties.translateToName(257),
                            "continuous");

                        paraStyle.putInt(paraStyle.getSectionProps(),
                            CSSProperties.translateToName(285),
                            secondSectionStart);
                    }
                    else if (secondRestartMode == 1)
                    {
                        // this is semantically "-(this.endnoteCounter-1)+2-1"
                        secondSectionStart = -this.endnoteCounter+2;
                    }

                    // add the section element
                    Node part = appendElement((Node)node2, nNodeName,
                    buildAttributes(nElement, attribs), charStyle, paraStyle);

                    // ..............
                    // copy children
                    XMLTools.appendChildren((Node)part, nElement);

                    // finally process subtree attached to this node
                    Node next = endElement(part);
                    // The children were moved into the new part before the swap, so
                    // processChildren continues inside the new element and the original element is
                    // dropped.
                    nElement.getParentNode().replaceChild(next, nElement);
                    processChildren((Node)part);   // recurse

                }
                else if (nNodeName.equals("image"))
                {
                    UnitConverter uc = getModule().getUnitConverter();
                    String sourceType = null;

                    // An image without sourcetype is treated as "embed".
                    if (DomHelper.getInternalAttribute((Element)nElement, "sourcetype").length() > 0)
                        sourceType = DomHelper.getInternalAttribute((Element)nElement, "sourcetype");
                    else
                        sourceType = "embed";

                    try
                    {
                        // A missing or non-numeric width throws inside the try and leaves the
                        // paragraph width unset; height below behaves the same way.
                        paraStyle.putInt(paraStyle.getParagraphProps(),
                            "width",
                            (int)uc.convert(Double.parseDouble(DomHelper.getInternalAttribute((Element)nElement, "width")), Units.IN, Units.TW));
                    }
                    catch (Exception e)
                    {
                        // ignore exceptions
                    }

                    try
                    {
                        paraStyle.putInt(paraStyle.getParagraphProps(),
                            "height",
                            (int)uc.convert(Double.parseDouble(DomHelper.getInternalAttribute((Element)nElement, "height")), Units.IN, Units.TW));
                    }
                    catch (Exception e)
                    {
                        // ignore exceptions
                    }

                    try
                    {
                        paraStyle.putString(paraStyle.getParagraphProps(),
                            CSSProperties.translateToName(214),
                            sourceType);
                    }
                    catch (Exception e)
                    {
                        // ignore exceptions
                    }

                    CSSPropertyFilter filter = new CSSPropertyFilter(
                        0,
                        new String[] {
                            "border-*", "position", "top", "right", "bottom", "left", "z-index",
                            "float", "margin-*", "padding-*", "background-color",
                            "width", "height", "-ilx-image-source"});

                    try
                    {
                        // The raw value gets the suffix "in", e.g. "2.5" becomes "2.5in". Empty
                        // values add nothing.
                        if (DomHelper.getInternalAttribute((Element)nElement, "width").length() > 0)
                            attribs.addNamespacedAttribute("http://www.infinity-loop.de/namespace/2006/upcast-internal", "width",
                                DomHelper.getInternalAttribute((Element)nElement, "width")+"in");
                    }
                    catch ( Exception e )
                    {
                        // do nothing
                    }

                    try
                    {
                        if (DomHelper.getInternalAttribute((Element)nElement, "height").length() > 0)
                            attribs.addNamespacedAttribute("http://www.infinity-loop.de/namespace/2006/upcast-internal", "height",
                                DomHelper.getInternalAttribute((Element)nElement, "height")+"in");
                    }
                    catch ( Exception e )
                    {
                        // do nothing
                    }

                    // add the element
                    Node image = appendElement((Node)node2, nNodeName,
                    buildAttributes(nElement, attribs), charStyle, paraStyle);

                    // copy children
                    XMLTools.appendChildren((Node)image, nElement);

                    // process subtree attached to this node
                    Node next = endElement(image);
                    nElement.getParentNode().replaceChild(next, nElement);
                    processChildren((Node)image);   // recurse

                }
                else if (nNodeName.equals("target"))
                {
                    String rawTarget = DomHelper.getInternalAttribute((Element)nElement, "id");
                    String target = nNodeName;

                    // copy target attribute
                    attribs.addNamespacedAttribute("http://www.infinity-loop.de/namespace/2006/upcast-internal", "rawtarget", rawTarget);
                    // rawtarget keeps the id as found. id holds the form made valid by
                    // makeValidXML_ID.
                    attribs.addNamespacedAttribute("http://www.infinity-loop.de/namespace/2006/upcast-internal", "id", XMLTools.makeValidXML_ID(rawTarget));

                    Node bookmark;

                    // For render page breaks, the trimmed text after the prefix becomes
                    // pagenumber, e.g. "ilgw_RENDERPAGEBRK_ 12" gives "12". The element becomes
                    // pagestart instead of target.
                    if (rawTarget.startsWith("ilgw_RENDERPAGEBRK_"))
                    {
                        // store the page break number
                        String pageBreakNo = rawTarget.substring("ilgw_RENDERPAGEBRK_".length()).trim();
                        attribs.addNamespacedAttribute("http://www.infinity-loop.de/namespace/2006/upcast-internal", "pagenumber", pageBreakNo);

                        // add a pagestart element
                        bookmark = appendElement((Node)node2,
                            "pagestart",
                            buildAttributes(nElement, attribs), charStyle, paraStyle);

                        // copy children
                        XMLTools.appendChildren(bookmark, nElement);

                        Node next = endElement(bookmark);

                        // replace this node
                        nElement.getParentNode().replaceChild(next, nElement);

                    }
                    else if (rawTarget.startsWith("ilgw_RENDERLINEBRK_"))
                    {
                        // Render line breaks produce a linestart element instead of a target.
                        String lineBreakNo = rawTarget.substring("ilgw_RENDERLINEBRK_".length()).trim();

                        // add a linestart element
                        bookmark = appendElement((Node)node2,
                            "linestart",
                            buildAttributes(nElement, attribs), charStyle, paraStyle);

                        // copy children
                        XMLTools.appendChildren(bookmark, nElement);

                        Node next = endElement(bookmark);

                        // replace this node
                        nElement.getParentNode().replaceChild(next, nElement);

                    }
                    else
                    {
                        //  add a target node
                        bookmark = appendElement((Node)node2, target,
                        buildAttributes(nElement, attribs), charStyle, paraStyle);

                        // copy children
                        XMLTools.appendChildren(bookmark, nElement);

                        Node next = endElement(bookmark);

                        // replace this node
                        nElement.getParentNode().replaceChild(next, nElement);

                    }

                    // finally process subtree attached to this node
                    processChildren(bookmark);   // recurse

                }
                else if (nNodeName.equals("endtarget"))
                {
                    String rawTarget = DomHelper.getInternalAttribute((Element)nElement, "id");
                    // The endtarget keeps its raw id and a valid XML id, just like target.
                    attribs.addNamespacedAttribute("http://www.infinity-loop.de/namespace/2006/upcast-internal", "rawtarget", rawTarget);
                    attribs.addNamespacedAttribute("http://www.infinity-loop.de/namespace/2006/upcast-internal", "id", XMLTools.makeValidXML_ID(rawTarget));

                    // create the element
                    Node endTarget = appendElement((Node)node2, nNodeName,
                    buildAttributes(nElement, attribs), charStyle, paraStyle);

                    // ..............
                    // copy children
                    XMLTools.appendChildren((Node)endTarget, nElement);

                    // finally process subtree attached to this node
                    Node next = endElement(endTarget);
                    nElement.getParentNode().replaceChild(next, nElement);
                    processChildren((Node)endTarget);   // recurse

                }
                else if (nNodeName.equals("floater"))
                {
                    // the node whose children are processed after the switch
                    Node node3 = node;

                    // subdoctype must be an integer; a non-numeric value throws
                    // NumberFormatException out of processNode. A value with no case leaves the
                    // element unchanged, apart from processing its children.
                    switch (Integer.parseInt(DomHelper.getInternalAttribute((Element)nElement, "subdoctype")))
                    {
                        case 1: // footnote or endnote
                            // Only the exact value "1" marks an endnote. Any other value, empty or
                            // not, makes the note a footnote.
                            if (DomHelper.getInternalAttribute((Element)nElement, "is-endnote").length() != 0 &&
                                DomHelper.getInternalAttribute((Element)nElement, "is-endnote").equals("1"))
                            {
                                // store this endnote for later creation
                                NodeRef ref = new NodeRef();
                                // The note stays in the flow. Its children are processed in place
                                // after the switch, because node3 still refers to node, and
                                // createNote moves the note to the extflow later.
                                ref.setNode(node);
                                if ( pendingNoteStart )
                                    endnoteCounter++;
                                endnotes.add(ref);
                            }
                            else
                            {
                                // store this footnote for later creation
                                NodeRef ref = new NodeRef();
                                ref.setNode(node);
                                if ( pendingNoteStart )
                                    footnoteCounter++;
                                footnotes.add(ref);
                            }
                            // The flag is cleared after any note, so only the first note after it
                            // is set advances a counter.
                            pendingNoteStart = false;

                            // skip adding an element right here
                            break;

                        case 2: // annotation
                        {
                            // store this annotation for later creation
                            NodeRef ref = new NodeRef();
                            ref.setNode(node);
                            annotations.add(ref);

                            // skip adding an element right here
                            break;
                        }

                        case 3: // heading number
                        {
                            attribs.addAttribute("type", "upcast-HEADINGNUMBER");

                            // create gentext element and copy children
                            XMLTools.appendChildren(node3 = appendElement((Node)node2,
                                "gentext",
                                buildAttributes((Element)null, attribs), charStyle, paraStyle), nElement);

                            // replace this node
                            Node next = endElement(node3);
                            nElement.getParentNode().replaceChild(next, nElement);

                            // remove bullet or heading number
                            try
                            {
                                XMLTools.removeNodeOnly(node3.getFirstChild());
                            }
                            catch (Exception e)
                            {
                                // ignore exceptions
                            }
                            break;
                        }

                        case 6: // page header, all pages
                        {
                            // The header and footer cases pass null to buildAttributes, so the
                            // floater's own attributes are not carried over and only type is set.
                            attribs.addAttribute("type", "all");
                            XMLTools.appendChildren(node3 = appendElement((Node)node2,
                                "pageheader",
                                buildAttributes(null, attribs), charStyle, paraStyle), nElement);
                            Node next = endElement(node3);
                            nElement.getParentNode().replaceChild(next, nElement);

                            // enlist page header
                            pageHeaders.add(node3);
                            break;
                        }

                        case 7: // page header, even pages
                        {
                            attribs.addAttribute("type", "evenpages");
                            XMLTools.appendChildren(node3 = appendElement((Node)node2,
                                "pageheader",
                                buildAttributes(null, attribs), charStyle, paraStyle), nElement);
                            Node next = endElement(node3);
                            nElement.getParentNode().replaceChild(next, nElement);

                            // enlist page header
                            pageHeaders.add(node3);
                            break;
                        }

                        case 8: // page header, odd pages
                        {
                            attribs.addAttribute("type", "oddpages");
                            XMLTools.appendChildren(node3 = appendElement((Node)node2,
                                "pageheader",
                                buildAttributes(null, attribs), charStyle, paraStyle), nElement);
                            Node next = endElement(node3);
                            nElement.getParentNode().replaceChild(next, nElement);

                            // enlist page header
                            pageHeaders.add(node3);
                            break;
                        }

                        case 9: // page header, first page
                        {
                            attribs.addAttribute("type", "firstpage");
                            XMLTools.appendChildren(node3 = appendElement((Node)node2,
                                "pageheader",
                                buildAttributes(null, attribs), charStyle, paraStyle), nElement);
                            Node next = endElement(node3);
                            nElement.getParentNode().replaceChild(next, nElement);

                            // enlist page header
                            pageHeaders.add(node3);
                            break;
                        }

                        case 10: // page footer, all pages
                        {
                            attribs.addAttribute("type", "all");
                            XMLTools.appendChildren(node3 = appendElement((Node)node2,
                                "pagefooter",
                                buildAttributes(null, attribs), charStyle, paraStyle), nElement);
                            Node next = endElement(node3);
                            nElement.getParentNode().replaceChild(next, nElement);

                            // enlist page footer
                            pageFooters.add(node3);
                            break;
                        }

                        case 11: // page footer, even pages
                        {
                            attribs.addAttribute("type", "evenpages");
                            XMLTools.appendChildren(node3 = appendElement((Node)node2,
                                "pagefooter",
                                buildAttributes(null, attribs), charStyle, paraStyle), nElement);
                            Node next = endElement(node3);
                            nElement.getParentNode().replaceChild(next, nElement);

                            // enlist page footer
                            pageFooters.add(node3);
                            break;
                        }

                        case 12: // page footer, odd pages
                        {
                            attribs.addAttribute("type", "oddpages");
                            XMLTools.appendChildren(node3 = appendElement((Node)node2,
                                "pagefooter",
                                buildAttributes(null, attribs), charStyle, paraStyle), nElement);
                            Node next = endElement(node3);
                            nElement.getParentNode().replaceChild(next, nElement);

                            // enlist page footer
                            pageFooters.add(node3);
                            break;
                        }

                        case 13: // page footer, first page
                        {
                            attribs.addAttribute("type", "firstpage");
                            XMLTools.appendChildren(node3 = appendElement((Node)node2,
                                "pagefooter",
                                buildAttributes(null, attribs), charStyle, paraStyle), nElement);
                            Node next = endElement(node3);
                            nElement.getParentNode().replaceChild(next, nElement);

                            // enlist page footer
                            pageFooters.add(node3);
                            break;
                        }

                        case 14: // box
                        {
                            XMLTools.appendChildren(node3 = appendElement((Node)node2, "box",
                                buildAttributes(nElement, attribs), charStyle, paraStyle), nElement);
                            Node next = endElement(node3);
                            nElement.getParentNode().replaceChild(next, nElement);

                            boxes.add(node3);
                            break;
                        }

                        case 15: // toc
                        {
                            //  get data attribute
                            String data = DomHelper.getInternalAttribute((Element)nElement, "data");
                            // Only a non-empty data value is copied to the toc.
                            if ( data != null && data.length() > 0 )
                                attribs.addAttribute("data", data);

                            XMLTools.appendChildren(node3 = appendElement((Node)node2, "toc",
                                buildAttributes(null, attribs), charStyle, paraStyle), nElement);
                            Node next = endElement(node3);
                            nElement.getParentNode().replaceChild(next, nElement);

                            tocs.add(node3);
                            break;
                        }

                        case 17: // index target
                        {
                            XMLTools.appendChildren(node3 = appendElement((Node)node2,
                                "indextarget",
                                buildAttributes(nElement, attribs), charStyle, paraStyle), nElement);
                            Node next = endElement(node3);
                            nElement.getParentNode().replaceChild(next, nElement);

                            indexTargets.add(node3);
                            break;
                        }

                        // see and object elements are not collected and stay in the flow.
                        case 18: // see
                        {
                            XMLTools.appendChildren(node3 = appendElement((Node)node2,
                                "see",
                                buildAttributes(nElement, attribs), charStyle, paraStyle), nElement);
                            Node next = endElement(node3);
                            nElement.getParentNode().replaceChild(next, nElement);
                            break;
                        }

                        case 19: // object
                        {
                            XMLTools.appendChildren(node3 = appendElement((Node)node2,
                                "object",
                                buildAttributes(nElement, attribs), charStyle, paraStyle), nElement);
                            Node next = endElement(node3);
                            nElement.getParentNode().replaceChild(next, nElement);
                            break;
                        }

                        default:
                            break;
                    }

                    // For notes and annotations node3 is the original floater. For the other
                    // handled cases it is the new element, which now holds the children.
                    processChildren(node3);

                }
                else if (nNodeName.equals("ole"))
                {
                    // save this binary link
                    this.binaries.add(node);
                    // Binaries stay where they are for now. After traversal run links them through
                    // addBinaryRef and moves them into extflow.
                    this.processChildren(node);  // recurse
                }
                else if (nNodeName.equals("choicelist"))
                {
                    // save this choicelist
                    this.choiceLists.add(node);
                    this.processChildren(node);
                }
                else if (nNodeName.equals("par"))
                {
                    // get paragraph information
                    RtfStyle pb = getUpcast().getDomHelper().getUserInfo(node).getParagraphStyle();
                    int sid = -1;

                    // check for SID reference
                    if (pb != null)
                    {
                        sid = pb.getStyleId(false);
                        RtfStyle referencedStyle = null;

                        // process the style id
                        if (sid != -1)
                        {
                            // The style is looked up with type 2. Class attributes are set only
                            // when the id resolves: rawclass keeps the spaces, and class has them
                            // as no-break spaces.
                            referencedStyle = getModule().getStyleTableNative().getStyle(sid, 2);

                            if (referencedStyle != null)
                            {
                                getStyleResolver().setInternalAttribute(nElement, "rawclass", referencedStyle.getName());
                                getStyleResolver().setInternalAttribute(nElement, "class", toNonBreaking(referencedStyle.getName()));
                            }
                        }
                    }

                    // process children recursively
                    processChildren((Node)node);
                }
                else if (nNodeName.equals("inline"))
                {
                    // convert the inline's markup into nested internal
                    // elements collected in a document fragment, which
                    // replaces the inline at its position
                    DocumentFragment docFrag = getDocument().createDocumentFragment();
                    // The sibling and parent are taken before processWrapper, because
                    // processWrapper removes the node. The fragment is then inserted where the
                    // node was, or at the front when the node had no previous sibling.
                    Node left = node.getPreviousSibling();
                    Node parent = node.getParentNode();
                    processWrapper(node, docFrag);
                    if (left == null)
                        parent.insertBefore(docFrag, parent.getFirstChild());
                    else
                        parent.insertBefore(docFrag, left.getNextSibling());
                }
                else if (nNodeName.equals("document"))
                {
                    // add the element
                    String paraElemName = nNodeName;
                    paraStyle.putString(paraStyle.getParagraphProps(), CSSProperties.translateToName(276),
                        getModule().getRootDestination().showHyperlinks ? "link" : "none");
                    paraStyle.putBoolean(paraStyle.getParagraphProps(), "_widowcontrol", getModule().getRootDestination().widowControl);
                    paraStyle.putString(paraStyle.getCharacterProps(), CSSProperties.translateToName(64),
                        getModule().getRootDestination().autoHyphenation ? "hyphenate" : "normal");

                    if (getModule().getRootDestination().unhyphenatable)
                        paraStyle.putBoolean(paraStyle.getParagraphProps(), CSSProperties.translateToName(223), true);

                    // The document language is written as xml:lang on the document element.
                    attribs.addNamespacedAttribute("http://www.w3.org/XML/1998/namespace",
                        "lang", RtfStyle.toLanguageTag(getModule().getRootDestination().getLanguage()));
                    paraStyle.putInt(paraStyle.getParagraphProps(),
                        CSSProperties.translateToName(305),
                        getModule().getRootDestination().getDefaultTabWidth());

                    // docStyle, not paraStyle, becomes the paragraph style of the new document
                    // element; the settings above reach it only through createDocumentStyle.
                    RtfStyle docStyle = RtfStyle.mergeAllProps(getModule().getRootDestination().documentDefaults, paraStyle);

                    Node document = appendElement((Node)node2, paraElemName,
                        buildAttributes(nElement, attribs), charStyle, docStyle);

                    // ..............
                    // copy children
                    XMLTools.appendChildren(document, nElement);

                    // replace the document element
                    Node next = endElement(document);
                    // The original must be removed first: a Document holds at most one element
                    // child, so appending first would be rejected. This also requires nElement to
                    // be a direct child of the Document.
                    getDocument().removeChild(nElement);
                    getDocument().appendChild(next);

                    // finally process subtree attached to this node
                    processChildren(document);   // recurse
                }
                else
                {
                    processChildren(node); // process remaining tree nodes

                    if (node instanceof Element)
                    {
                        // remove remaining internal attributes
                        DomHelper.removeInternalAttribute((Element)node, "subdoctype");
                    }
                }

                break;

            case Node.TEXT_NODE:
                // split text node contents into several text nodes
                Text textNode = (Text)node;
                String text = textNode.getData();
                StringBuffer token = new StringBuffer(text.length());
                Node parent = node.getParentNode();
                // Any text node clears pendingNoteStart, so a note counts as a new start only if
                // no text lies between the flag being set and the note.
                pendingNoteStart = false;

                for (int i = 0; i < text.length(); i++)
                {
                    char ch = text.charAt(i);

                    switch (ch)
                    {
                        case 0x000C:    // page break, detach token text and append
                            // Text gathered since the last break goes before the original node,
                            // followed by the break element. E.g. "ab", a page break, then "cd"
                            // gives text "ab", a pagebreak element, and the original node reduced
                            // to "cd". A break at the very start yields an empty text node before
                            // it.
                            parent.insertBefore(
                                getDocument().createTextNode(token.toString()), textNode);
                            parent.insertBefore(getStyleResolver().createInternalElement("pagebreak"), textNode);
                            token = new StringBuffer();
                            break;

                        case 0xE002:    // column break, detach token text and append
                            parent.insertBefore(
                                getDocument().createTextNode(token.toString()), textNode);
                            parent.insertBefore(getStyleResolver().createInternalElement("columnbreak"), textNode);
                            token = new StringBuffer();
                            break;

                        case 0x2028:    // line break, detach token text and append
                            parent.insertBefore(
                                getDocument().createTextNode(token.toString()), textNode);
                            parent.insertBefore(getStyleResolver().createInternalElement("linebreak"), textNode);
                            token = new StringBuffer();
                            break;

                        default:
                            token.append(ch);
                            break;
                    }
                }

                // write remaining text to node
                if (token.length() > 0)
                    textNode.setData(token.toString());
                else
                {
                    // No text follows the last break, so the original node is dropped, or just
                    // emptied if removal fails.
                    try
                    {
                        // remove empty text node
                        XMLTools.removeNodeWithSubtree(textNode);
                    }
                    catch (Exception e)
                    {
                        textNode.setData("");
                    }
                }

                break;

            default:
                processChildren(node); // process remaining tree nodes
                break;
        }

    } // processNode

    /**
     * Assigns an id to a page header or footer and adds it to the
     * "...refs" attribute of the enclosing or preceding uci:part.
     *
     * @param type "pageheader" or "pagefooter"
     * @param element the header or footer element
     * @return the element
     */
    private Element attachToPart(String type, Element element)
    {
        // Headers get "ph" and footers get "pf"; any other type gets "il".
        String prefix = "il";
        if (type.equals("pageheader"))
            prefix = "ph";
        else if (type.equals("pagefooter"))
            prefix = "pf";

        String id = prefix+getModule().getUniqueIdDocumentString();
        getStyleResolver().setInternalAttribute(element, "id", id);
        getStyleResolver().setInternalAttribute(element, "rawtarget", id);

        // The nearest enclosing part is preferred, and the nearest preceding part is the fallback.
        List list = XMLTools.evaluateXPathDOM(getStyleResolver().getNamespaceContext(), element,
            "ancestor::"+namespacePrefix+"part"+"[position()=1]");
        Element part = null;
        if (list.size() > 0)
            part = (Element)list.get(0);
        else
        {
            List preceding = XMLTools.evaluateXPathDOM(getStyleResolver().getNamespaceContext(), element,
                "preceding::"+namespacePrefix+"part"+"[position()=1]");
            if (preceding.size() > 0)
                part = (Element)preceding.get(0);
            else
                getLogger().error("no preceding pr parent <part> element found to attach the "+type+" to");
        }

        // The id is appended to a space-separated list. An empty list plus id A gives "A", and "A"
        // plus B gives "A B".
        if (part != null)
            getStyleResolver().setInternalAttribute(part, type+"refs",
                (DomHelper.getInternalAttribute(part, type+"refs")+" "+id).trim());
        return element;

    } // attachToPart

    /**
     * Inserts a uci:contentref before a binary element and links both.
     *
     * @param binary the binary element
     * @return the binary element
     */
    private Element addBinaryRef(Element binary)
    {
        String prefix = "bin";
        // The contentref gets defId and points to the binary through idref. The binary gets refId
        // and points back to defId, so both ends are linked.
        Element noteMarker = createContentRef();
        String defId = prefix+"def"+getModule().getUniqueIdDocumentString();
        String refId = prefix+getModule().getUniqueIdDocumentString();
        getStyleResolver().setInternalAttribute(binary, "id", refId);
        getStyleResolver().setInternalAttribute(binary, "rawtarget", refId);
        getStyleResolver().setInternalAttribute(binary, "idref", defId);
        getStyleResolver().setInternalAttribute(noteMarker, "idref", refId);
        // "bindata" lasts only until fixContentRefTargets, which sets the binary's local name once
        // the binary is in extflow.
        getStyleResolver().setInternalAttribute(noteMarker, "targettype", "bindata");
        getStyleResolver().setInternalAttribute(noteMarker, "id", defId);
        getStyleResolver().setInternalAttribute(noteMarker, "refdisplay", "inflow");
        // This must run while the binary is still in the flow; the caller moves it afterwards.
        binary.getParentNode().insertBefore(noteMarker, binary);
        return binary;

    } // addBinaryRef

    /**
     * Inserts a uci:contentref before an index target and links both.
     * The visible text of the index target (without index entries and
     * see references) is copied before it.
     *
     * @param type the target type
     * @param element the index target element
     * @return the index target element
     */
    private Element addIndexTarget(String type, Element element)
    {
        String prefix = "idx";
        Element noteMarker = createContentRef();
        String defId = prefix+"def"+getModule().getUniqueIdDocumentString();
        String refId = prefix+getModule().getUniqueIdDocumentString();
        getStyleResolver().setInternalAttribute(element, "id", refId);
        getStyleResolver().setInternalAttribute(element, "rawtarget", refId);
        getStyleResolver().setInternalAttribute(element, "idref", defId);
        getStyleResolver().setInternalAttribute(noteMarker, "idref", refId);
        getStyleResolver().setInternalAttribute(noteMarker, "targettype", type);
        getStyleResolver().setInternalAttribute(noteMarker, "id", defId);
        getStyleResolver().setInternalAttribute(noteMarker, "refdisplay", "inflow");
        element.getParentNode().insertBefore(noteMarker, element);

        // The index target itself matches the unwrap list, so only its content is copied. Index
        // entries, see references and hidden elements are left out.
        DocumentFragment visible = copyFiltered(element,
            (new QualifiedNameList()).addAllInternal(new String[] {"indextarget"}),
            (new QualifiedNameList()).addAllInternal(new String[] {"indexentry", "see"}));
        // The copy is inserted only when it has non-whitespace text, and it lands between the
        // contentref and the index target.
        if (XMLTools.collectTextNodesContent(visible).trim().length() > 0)
            element.getParentNode().insertBefore(visible, element);

        try
        {
            // A failure here leaves the property in place.
            removeStyleProperty(element, CSSProperties.translateToName(208));
        }
        catch (Exception e)
        {
            // ignore exceptions
        }
        return element;

    } // addIndexTarget

    /**
     * Copies a subtree into a new document fragment. Nodes matching
     * skipNames are left out with their content, nodes matching
     * unwrapNames are replaced by copies of their children, and
     * elements with a hidden character or paragraph style are left out.
     *
     * @param node the root of the subtree
     * @param unwrapNames names of elements to unwrap
     * @param skipNames names of elements to skip
     * @return the copy
     */
    public DocumentFragment copyFiltered(Node node, QualifiedNameList unwrapNames, QualifiedNameList skipNames)
    {
        DocumentFragment fragment = node.getOwnerDocument().createDocumentFragment();
        // The checks run in order: a skipped node gives an empty fragment, an unwrapped node gives
        // copies of its children only, and then hidden elements are dropped.
        if (node != null && !XMLTools.matchNode(node, skipNames))
        {
            if (XMLTools.matchNode(node, unwrapNames))
            {
                NodeList children = node.getChildNodes();
                for (int i = 0; i < children.getLength(); i++)
                    fragment.appendChild(copyFiltered(children.item(i), unwrapNames, skipNames));
                return fragment;
            }

            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                XNode mi;
                try
                {
                    // Elements whose markup info cannot be read are treated as not hidden.
                    mi = getStyleResolver().getUserInfo(node);
                }
                catch (Exception e)
                {
                    mi = null;
                }

                if (mi != null && (mi.getCharacterStyle() != null && mi.getCharacterStyle().isHidden() ||
                    mi.getParagraphStyle() != null && mi.getParagraphStyle().isHidden()))
                    return fragment;

                // The clone is shallow and the children are added through the same filter, so
                // skips and unwraps apply at any depth.
                Element copy = (Element)node.cloneNode(false);
                fragment.appendChild(copy);
                NodeList children = node.getChildNodes();
                for (int i = 0; i < children.getLength(); i++)
                    copy.appendChild(copyFiltered(children.item(i), unwrapNames, skipNames));
            }
            else
            {
                Node copy = node.cloneNode(false);
                fragment.appendChild(copy);
                NodeList children = node.getChildNodes();
                for (int i = 0; i < children.getLength(); i++)
                    copy.appendChild(copyFiltered(children.item(i), unwrapNames, skipNames));
            }
            return fragment;
        }
        return fragment;

    } // copyFiltered

    /**
     * Removes a style property from the paragraph and character
     * properties of a subtree. Inline elements left without
     * character properties are unwrapped.
     *
     * @param node the root of the subtree
     * @param name the property name
     * @throws UpcastException
     */
    public void removeStyleProperty(Node node, String name)
    throws UpcastException
    {
        XNode mi = getUpcast().getDomHelper().getUserInfo(node);
        RtfStyle cs = mi.getCharacterStyle();
        if (cs != null)
        {
            // The name is removed from both property sets of both styles.
            cs.removeKey(cs.getParagraphProps(), name);
            cs.removeKey(cs.getCharacterProps(), name);
        }
        RtfStyle ps = mi.getParagraphStyle();
        if (ps != null)
        {
            ps.removeKey(ps.getParagraphProps(), name);
            ps.removeKey(ps.getCharacterProps(), name);
        }

        // Children are handled first, so an inline is checked only after its descendants have lost
        // the property. They are walked from the last one, so an unwrapped inline does not shift an
        // unvisited sibling into the current index.
        NodeList children = node.getChildNodes();
        for (int i = children.getLength() - 1; i >= 0; i--)
            removeStyleProperty(children.item(i), name);

        // An inline whose two styles have no character properties left carries no formatting, so
        // it is unwrapped. Failures are ignored.
        if (node.getNodeType() == Node.ELEMENT_NODE && node.getLocalName().equals("inline")
            && (cs == null || cs.getCharacterProps().size() == 0)
            && (ps == null || ps.getCharacterProps().size() == 0))
        {
            try
            {
                XMLTools.removeNodeOnly(node);
            }
            catch (Exception e)
            {
                // ignore exceptions
            }
        }

    } // removeStyleProperty

    /**
     * Inserts a uci:contentref before an element and links both.
     *
     * @param type the target type
     * @param element the target element
     * @return the target element
     */
    private Element addGenericTarget(String type, Element element)
    {
        // Each known type gets its own id prefix; any other type gets "il".
        String prefix = "il";
        if (type.equals("box"))
            prefix = "box";
        else if (type.equals("indextarget"))
            prefix = "idx";
        else if (type.equals("choicelist"))
            prefix = "cl";
        else if (type.equals("toc"))
            prefix = "toc";

        Element noteMarker = createContentRef();
        String defId = prefix+"def"+getModule().getUniqueIdDocumentString();
        String refId = prefix+getModule().getUniqueIdDocumentString();
        getStyleResolver().setInternalAttribute(element, "id", refId);
        getStyleResolver().setInternalAttribute(element, "rawtarget", refId);
        getStyleResolver().setInternalAttribute(element, "idref", defId);
        getStyleResolver().setInternalAttribute(noteMarker, "idref", refId);
        getStyleResolver().setInternalAttribute(noteMarker, "targettype", type);
        getStyleResolver().setInternalAttribute(noteMarker, "id", defId);
        getStyleResolver().setInternalAttribute(noteMarker, "refdisplay", "inflow");
        // This must run while the element is still in the flow; the caller moves the element into
        // extflow afterwards.
        element.getParentNode().insertBefore(noteMarker, element);
        return element;

    } // addGenericTarget

    /**
     * Inserts a uci:contentref before a toc and links both. An empty
     * first child element of the toc is removed.
     *
     * @param toc the toc element
     * @return the toc element
     */
    private Element addTocTarget(Element toc)
    {
        String prefix = "toc";
        Element noteMarker = createContentRef();
        String defId = prefix+"def"+getModule().getUniqueIdDocumentString();
        String refId = prefix+getModule().getUniqueIdDocumentString();
        getStyleResolver().setInternalAttribute(toc, "id", refId);
        getStyleResolver().setInternalAttribute(toc, "rawtarget", refId);
        getStyleResolver().setInternalAttribute(toc, "idref", defId);
        getStyleResolver().setInternalAttribute(noteMarker, "idref", refId);
        getStyleResolver().setInternalAttribute(noteMarker, "targettype", "toc");
        getStyleResolver().setInternalAttribute(noteMarker, "id", defId);
        getStyleResolver().setInternalAttribute(noteMarker, "refdisplay", "inflow");
        toc.getParentNode().insertBefore(noteMarker, toc);

        // Only the first internal-namespace child element is removed, and only when it has no text
        // and no child elements.
        List list = XMLTools.evaluateXPathDOM(getStyleResolver().getNamespaceContext(), toc,
            "child::"+namespacePrefix+"*[position()=1][string()='' and count(*)=0]");
        if (list.size() > 0)
            toc.removeChild((Node)list.get(0));
        return toc;

    } // addTocTarget

    /**
     * Assigns ids to a choicelist and links it with its parent element.
     *
     * @param choiceList the choicelist element
     * @return the choicelist element
     */
    private Element addChoiceListTarget(Element choiceList)
    {
        String prefix = "cl";
        // The choicelist's parent must be an element, since it receives the link attributes.
        Element parent = (Element)choiceList.getParentNode();
        String defId = prefix+"def"+getModule().getUniqueIdDocumentString();
        String refId = prefix+getModule().getUniqueIdDocumentString();
        getStyleResolver().setInternalAttribute(choiceList, "id", refId);
        getStyleResolver().setInternalAttribute(choiceList, "rawtarget", refId);
        getStyleResolver().setInternalAttribute(choiceList, "idref", defId);
        // No contentref is created here: the parent carries the link, and its own id is
        // overwritten with defId.
        getStyleResolver().setInternalAttribute(parent, "choicelistref", refId);
        getStyleResolver().setInternalAttribute(parent, "id", defId);
        return choiceList;

    } // addChoiceListTarget

    /**
     * Creates a Node to be inserted in the
     * extflow of the document tree.
     *
     * Type specific information is parsed from the original
     * node and processed before the node is attached under
     * the extflow section. The original node is removed
     * from the document flow and replaced by a uci:contentref.
     *
     * @param type a string describing the note type, i.e. "footnote", "endnote", ...
     * @param ref a reference containing the original node
     * @return Element the note object generated from the ref
     * @throws UpcastException
     */
    private Element createNote(String type, NodeRef ref)
    throws UpcastException
    {
        String authorId = null;
        String authorName = null;
        String notePrefix = "";
        String numberType = "";

        Element origNote = (Element)ref.getNode();

        // numberType is used only when the note has no enclosing marker inline and a preceding
        // gentext is searched for.
        if (type.equals("footnote"))
        {
            notePrefix = "fn";
            numberType = "upcast-NOTENUMBER";
        }
        else if (type.equals("endnote"))
        {
            notePrefix = "en";
            numberType = "upcast-NOTENUMBER";
        }
        else if (type.equals("annotation"))
        {
            notePrefix = "ann";
            numberType = "upcast-ANNOTATIONNUMBER";

            // get additional attributes
            authorId = DomHelper.getInternalAttribute((Element)origNote, "authorid");
            authorName = DomHelper.getInternalAttribute((Element)origNote, "authorname");
        }

        // create the reference, content and contentref
        Element noteRef = getStyleResolver().createInternalElement("reference");
        Element noteContent = getStyleResolver().createInternalElement("content");
        Element noteMarker = createContentRef();

        // set up idref value
        String defId = notePrefix+"def"+getModule().getUniqueIdDocumentString();
        String refId = null;

        // copy note id to new note
        refId = DomHelper.getInternalAttribute((Element)origNote, "id");

        // if there is no ID, generate a new one, else move the ID to the note
        if (refId.length() == 0)
            refId = notePrefix+getModule().getUniqueIdDocumentString();
        else
        {
            // An existing id is kept on the new note so that references to it still resolve. It is
            // removed from the original so the id is not present twice while both elements exist.
            DomHelper.removeInternalAttribute((Element)origNote, "id");
            DomHelper.removeInternalAttribute((Element)origNote, "rawtarget");
        }

        // set up the note element
        Element noteElement = getStyleResolver().createInternalElement(type);
        getStyleResolver().setInternalAttribute(noteElement, "id", refId);
        getStyleResolver().setInternalAttribute(noteElement, "rawtarget", refId);
        getStyleResolver().setInternalAttribute(noteElement, "idref", defId);
        // Numbering starts as manual and is switched to auto only when a gentext marker is found.
        getStyleResolver().setInternalAttribute(noteElement, "numbering", "manual");

        if (authorId != null) getStyleResolver().setInternalAttribute(noteElement, "authorid", authorId);
        if (authorName != null) getStyleResolver().setInternalAttribute(noteElement, "authorname", authorName);

        // set up the contentref
        getStyleResolver().setInternalAttribute(noteMarker, "idref", refId);
        getStyleResolver().setInternalAttribute(noteMarker, "targettype", type);
        getStyleResolver().setInternalAttribute(noteMarker, "role", "definition");
        getStyleResolver().setInternalAttribute(noteMarker, "id", defId);
        getStyleResolver().setInternalAttribute(noteMarker, "refdisplay", "numberwithstyle");

        // process note content
        List list = XMLTools.evaluateXPathDOM(getStyleResolver().getNamespaceContext(),
            origNote, "ancestor::"+namespacePrefix+"inline[@"+namespacePrefix+"rawclass"+"='"+type+" reference']");

        // This is the enclosed case: the note sits inside an inline whose rawclass is the note
        // type plus " reference", e.g. "footnote reference". That inline is the note marker and
        // becomes the reference part.
        if (list.size() > 0)
        {
            // ..............
            // copy children
            XMLTools.appendChildren((Node)noteContent, origNote);

            // remove note element itself
            try
            {
                XMLTools.removeNodeWithSubtree(origNote);
            }
            catch (Exception e)
            {
                getLogger().warn("could not delete "+type+
                    " original wrapper from document flow");
            }

            // this branch means that the note is enclosed by the note marker inline
            Element startOfNote = (Element)list.get(0);

            // insert the uci:contentref before the marker
            startOfNote.getParentNode().insertBefore(noteMarker, startOfNote);

            // text of the note marker
            String embeddedNoteMarkerText = XMLTools.collectTextNodesContentAndEmpties(startOfNote,
                (new QualifiedNameList()).addInternal("gentext"));

            // move contained note marker text to referencing part of note
            try
            {
                // The marker text was read before this move empties the marker. The contentref was
                // inserted before the marker while the marker still had a parent.
                XMLTools.moveChildren(startOfNote, (Element)noteRef);
            }
            catch (Exception e)
            {
                getLogger().warn("could not move note marker text "+
                    "from body to uci:reference element: "+e.toString());
            }

            // note numbering detection code
            list = XMLTools.evaluateXPathDOM(getStyleResolver().getNamespaceContext(),
                noteRef, "descendant::node()[self::text() or self::"+namespacePrefix+"*["+
                "local-name()='gentext' or "+
                "local-name()='inline' or "+
                "local-name()='image']]");
            // Numbering becomes auto only when the first text, gentext, inline or image found in
            // the reference is a gentext element. Literal marker text found first keeps it manual.
            if (list.size() > 0 && list.get(0) instanceof Element &&
                (((Element)list.get(0)).getLocalName()).equals("gentext"))
            {
                getStyleResolver().setInternalAttribute(noteElement, "numbering", "auto");
            }

            if (DomHelper.getInternalAttribute((Element)startOfNote, "rawclass").length() > 0)
            {
                getStyleResolver().setInternalAttribute(noteRef, "rawclass",
                    DomHelper.getInternalAttribute((Element)startOfNote, "rawclass"));
                getStyleResolver().setInternalAttribute(noteRef, "class",
                    toNonBreaking(DomHelper.getInternalAttribute((Element)startOfNote, "rawclass")));
            }
            // Both styles are taken over from the marker before the marker is deleted below.
            getUpcast().getDomHelper().getUserInfo(
                noteRef).setParagraphStyle(getUpcast().getDomHelper().getUserInfo(startOfNote).getParagraphStyle());
            getUpcast().getDomHelper().getUserInfo(
                noteRef).setCharacterStyle(getUpcast().getDomHelper().getUserInfo(startOfNote).getCharacterStyle());

            try
            {
                XMLTools.removeNodeWithSubtree(startOfNote);
            }
            catch (Exception e)
            {
                // ignore exceptions
            }

            // look for the note marker inside the note content
            list = XMLTools.evaluateXPathDOM(getStyleResolver().getNamespaceContext(),
                noteContent, "descendant::"+namespacePrefix+"inline["+
                "@"+namespacePrefix+"rawclass"+"='"+type+" reference']");
            // The note body may repeat the marker as an inline of the same class. Its text is
            // compared with the marker text, and it is removed when NoteMarkerHandling allows.
            if (list.size() > 0)
            {
                String referenceText = XMLTools.collectTextNodesContentAndEmpties(
                    (Element)list.get(0),
                    (new QualifiedNameList()).addInternal("gentext"));
                if (!embeddedNoteMarkerText.equals(referenceText))
                {
                    // For NoteMarkerValidation, "none" stays silent and "warn" reports with level
                    // 2. Any other value, including the default "error", reports with level 1.
                    if ( getModule().getParameterStringResolve("NoteMarkerValidation", "error").equalsIgnoreCase("none") )
                    {
                        // do nothing
                    }
                    else if ( getModule().getParameterStringResolve("NoteMarkerValidation", "error").equalsIgnoreCase("warn") )
                        getLogger().messageLevelOverride(-205, 2, type, embeddedNoteMarkerText, referenceText);
                    else
                        getLogger().messageLevelOverride(-205, 1, type, embeddedNoteMarkerText, referenceText);
                }

                // This runs only for the default "remove-style" handling. With "remove-content"
                // the repeated marker stays here and the UPL steps at the end deal with it.
                if ( getModule().getParameterStringResolve("NoteMarkerHandling", "remove-style").equalsIgnoreCase("remove-style") )
                {
                    // finally the note reference should be removed from the note content
                    try
                    {
                        XMLTools.removeNodeWithSubtree((Element)list.get(0));
                    }
                    catch (Exception e)
                    {
                        getLogger().warn("could not delete reference text from "+type+" content");
                    }

                    // remove leading whitespace from note content start
                    list = XMLTools.evaluateXPathDOM(getStyleResolver().getNamespaceContext(),
                        noteContent, "descendant::text()");

                    // Leading whitespace is stripped across text nodes until one keeps some text.
                    // E.g. "  " followed by " Note" become "" and "Note". Later text nodes are
                    // left untouched.
                    for (int i = 0; i < list.size(); i++)
                    {
                        String nn = ((Text)list.get(i)).getData();
                        StringBuffer nn2 = new StringBuffer();
                        boolean lead = true;

                        // drop leading whitespace, keep everything after it
                        for (int j = 0; j < nn.length(); j++)
                        {
                            if (!lead || !Character.isWhitespace(nn.charAt(j)))
                            {
                                lead = false;
                                nn2.append(nn.charAt(j));
                            }
                        }

                        ((Text)list.get(i)).setData(nn2.toString());

                        if (nn2.length() > 0)
                            break;
                    }
                }
            }
            else
            {
                // When the content holds no repeated marker, this is reported in the same way,
                // with an empty reference text.
                if ( getModule().getParameterStringResolve("NoteMarkerValidation", "error").equalsIgnoreCase("none") )
                {
                    // do nothing
                }
                else if ( getModule().getParameterStringResolve("NoteMarkerValidation", "error").equalsIgnoreCase("warn") )
                    getLogger().messageLevelOverride(-205, 2, type, embeddedNoteMarkerText, "");
                else
                    getLogger().messageLevelOverride(-205, 1, type, embeddedNoteMarkerText, "");
            }
        }
        else
        {
            // detect preceding gentext (a footnote / endnote / annotation marker)
            list = XMLTools.evaluateXPathDOM(getStyleResolver().getNamespaceContext(), origNote,
                "preceding::node()[(@"+namespacePrefix+"type"+"='"+numberType+"' and local-name()='gentext') "+
                "or (local-name()='par') or self::text()][position()=1 and local-name()='gentext']");
            // The XPath takes the nearest preceding node that is a gentext of numberType, a par or
            // a text node, and keeps it only if that node is the gentext. A marker is therefore
            // used only when no text and no earlier paragraph lies between it and the note.
            // Ancestors are not on the preceding axis, so the enclosing par does not block it.
            if (list.size() > 0)
            {
                Element gentext = (Element)list.get(0);

                // insert the contentref into tree
                Node refLoc = gentext.getParentNode();
                // The contentref takes the gentext's place before the gentext is moved into the
                // reference.
                refLoc.insertBefore(noteMarker, gentext);

                // move note reference text to note element
                noteRef.appendChild(gentext);

                // define new note as being of automatic reference number
                getStyleResolver().setInternalAttribute(noteElement, "numbering", "auto");
            }
            else
            {
                // attach contentref at the position of the note
                Node refLoc = origNote.getParentNode();
                // Without a marker the contentref stands where the note was, and numbering stays
                // manual.
                refLoc.insertBefore(noteMarker, origNote);
            }

            // ..............
            // copy children
            XMLTools.appendChildren((Node)noteContent, origNote);

            // remove element from DOM
            origNote.getParentNode().removeChild(origNote);

        }

        // attach reference and content
        noteElement.appendChild(noteRef);
        // The reference is attached before the content; the UPL steps below expect both in the
        // note element.
        noteElement.appendChild(noteContent);

        // remove the note marker by content
        if ( getModule().getParameterStringResolve("NoteMarkerHandling", "remove-style").equalsIgnoreCase("remove-content") )
        {
            // The three UPL steps run in order and only on this finished note element, so
            // reference and content must already be attached.
            UPLRunner.runUpl(getModule(), getLogger(),
                "#include( source:\"jar:!/de/lanrovia/upcast/resources/upl/removeNoteMarkerByContent/step1.upl\" encoding:\"UTF-8\" );",
                noteElement, false, false);
            UPLRunner.runUpl(getModule(), getLogger(),
                "#include( source:\"jar:!/de/lanrovia/upcast/resources/upl/removeNoteMarkerByContent/step2.upl\" encoding:\"UTF-8\" );",
                noteElement, false, false);
            UPLRunner.runUpl(getModule(), getLogger(),
                "#include( source:\"jar:!/de/lanrovia/upcast/resources/upl/removeNoteMarkerByContent/step3.upl\" encoding:\"UTF-8\" );",
                noteElement, false, false);
        }

        return noteElement;

    } // createNote

    /**
     * Creates and appends an XML element.
     *
     * This creates an internal DTD element (or a uci:contentref
     * via createContentRef), sets the given attributes and
     * styles and appends it to the given parent node.
     * Missing styles are replaced by new empty styles.
     *
     * @param parentNode    the node to attach the newly created element to
     * @param pElementName  the local name of the newly created element
     * @param attribs       a collection of attributes assigned to the node
     * @param cs            the initial character style
     * @param ps            the initial paragraph style
     *
     * @return the newly created node
     *
     * @throws UpcastException
     */
    private Node appendElement(Node parentNode, String pElementName,
        Attributes attribs, RtfStyle cs, RtfStyle ps)
    throws UpcastException
    {
        Element newNode = null;
        // contentref elements go through createContentRef so they are registered too.
        if (pElementName.equals("contentref"))
            newNode = createContentRef();
        else
            newNode = getStyleResolver().createElement(
                "http://www.infinity-loop.de/namespace/2006/upcast-internal", pElementName);

        // set the defined attributes
        for (int j = 0; j < attribs.getLength(); j++)
            getStyleResolver().setAttribute(newNode,
                attribs.getURI(j), attribs.getLocalName(j), attribs.getValue(j));

        // set up style information
        XNode mi = getUpcast().getDomHelper().getUserInfo(newNode);

        // Missing styles become fresh empty ones, so every new element has both styles in the
        // markup table.
        if (cs != null)
            mi.setCharacterStyle(cs);
        else
            mi.setCharacterStyle(new RtfStyle(getModule()));

        if (ps != null)
            mi.setParagraphStyle(ps);
        else
            mi.setParagraphStyle(new RtfStyle(getModule()));

        // attach element to parent
        parentNode.appendChild(newNode);

        return (Node)newNode;

    } // appendElement

    /**
     * Ends an XML element previously added by appendElement
     * and returns its parent node.
     *
     * @param lastChild the last node added to the tree.
     *
     * @return the parent node.
     */
    private Node endElement(Node lastChild)
    {
        // subdoctype is cleared on the finished element. The parent is returned so callers can
        // keep appending there.
        DomHelper.removeInternalAttribute((Element)lastChild, "subdoctype");

        return lastChild.getParentNode();

    } // endElement

    /**
     * Writes document information values to the tree.
     *
     * This procedure adds an uci:documentinfo element holding
     * one uci:property element per document property.
     *
     * @param parentNode the parent node to attach the content to
     *
     */
    private final void writeDocumentInfo(Node parentNode)
    throws UpcastException
    {
        // ...............................................
        // write out property list and set up attributes
        Stack infoTable = getModule().getInfoTableNative().getEntries();

        // add the documentinfo element
        parentNode = appendElement(parentNode, "documentinfo",
            new AttributesImpl(), null, null);

        // parentNode is the documentinfo element for the whole loop: each property is appended to
        // it and endElement returns to it.
        for (int i = 0; i < infoTable.size(); i++)
        {
            Triple  infoEntry = (Triple)infoTable.elementAt(i);
            // Types with no name in PropTypeToStringHash are written as "undefined".
            String  iname     = (String)Constants.PropTypeToStringHash.get(infoEntry.third());
            Calendar cal      = null;
            ElementAttributes attribs = new ElementAttributes(getStyleResolver().getNamespaceContext());

            // adjust type value
            if (iname == null)
                iname = "undefined";

            switch ( ((Integer)infoEntry.third()).intValue() )
            {
                // For types -7 and 64 a Calendar value is written as an RFC date string; any other
                // value, or any other type, uses toString.
                case -7:
                case 64:
                    if (infoEntry.second() instanceof Calendar)
                    {
                        cal = (Calendar)infoEntry.second();
                        // set up the element value
                        attribs.addAttribute("name", infoEntry.first().toString());
                        attribs.addAttribute("value", Utility.makeRFCDateString(cal));
                        attribs.addAttribute("type", iname);
                        parentNode = endElement(appendElement(parentNode,
                            "property", buildAttributes((Element)null,
                            attribs), null, null));
                    }
                    else
                    {
                        // set up the element value
                        attribs.addAttribute("name", infoEntry.first().toString());
                        attribs.addAttribute("value", infoEntry.second().toString());
                        attribs.addAttribute("type", iname);
                        parentNode = endElement(appendElement(parentNode,
                            "property", buildAttributes((Element)null,
                            attribs), null, null));
                    }

                    break;

                default:

                    // set up the element value
                    attribs.addAttribute("name", infoEntry.first().toString());
                    attribs.addAttribute("value", infoEntry.second().toString());
                    attribs.addAttribute("type", iname);
                    parentNode = endElement(appendElement(parentNode,
                        "property", buildAttributes((Element)null,
                        attribs), null, null));

                break;
            }

        }

        // end documentinfo element
        endElement(parentNode);

    } // writeDocumentInfo

    /**
     * Processes the markup included in the map.
     *
     * Each call handles one kind of entry of the map (link,
     * reference, style id, insertion, deletion, highlight,
     * gentext or the remaining character properties), creates
     * the matching element under the given parent and recurses
     * with the rest of the map. When nothing is left, the
     * children of the original node are moved to the parent
     * and processed.
     *
     * @param instNode the original node
     * @param hashRef the markup properties still to be processed
     * @param parent the base parent node to attach the markup nodes to.
     *
     * @throws UpcastException
     */
    private final void processMarkup(Node instNode, Map hashRef, Node parent)
    throws UpcastException
    {
        String  key;
        Object  value;
        Node    current;

        // local objects required to create attributes and elements
        ElementAttributes attribs = new ElementAttributes(getStyleResolver().getNamespaceContext());
        RtfStyle cs = null;

        // Each call handles one key and removes it before recursing, so the map shrinks and the
        // recursion ends. The order of the branches is the nesting order, with link outermost and
        // gentext innermost.
        if ( hashRef.containsKey("_link") )
        {
            value = hashRef.get("_link");
            String recordedValue = value.toString();
            // extract link properties
            String mn0 = Utility.getMangledComponent(0, recordedValue); // link target
            String mn1 = Utility.getMangledComponent(1, recordedValue); // description
            String mn2 = Utility.getMangledComponent(2, recordedValue); // base url
            String mn3 = Utility.getMangledComponent(3, recordedValue); // fragment

            // patch missing values
            if (mn3 == null) mn3 = "";
            // A missing target or fragment becomes an empty string, so href, fragment and
            // rawfragment are always written.
            if (mn0 == null) mn0 = "";

            // remove markup
            hashRef.remove("_link");

            // create the link attribute set
            attribs.addAttribute("href", (new DiskFile(mn0)).toURLString());
            attribs.addAttribute("base-url", (new DiskFile(mn2)).toURLString());

            // escape-encode the fragment
            attribs.addAttribute("fragment", CustomURLEncoder.encodeFragment(mn3));

            // raw fragment text
            attribs.addAttribute("rawfragment",mn3);

            // set the description text
            if (mn1 != null && mn1.length() > 0)
                attribs.addAttribute("description", mn1);

            // set the target attribute
            if (mn0 != null)
            {
                // A leading "#" is not part of rawtarget, e.g. "#sec1" gives "sec1".
                if (mn0.startsWith("#"))
                {
                    attribs.addAttribute("rawtarget", mn0.substring(1));
                }
                else
                    attribs.addAttribute("rawtarget", mn0);

                // add a link node and recursively process rest of current hash table
                Node l = (Node)appendElement(parent,
                    "link", buildAttributes((Element)null, attribs),
                    null, null);
                processMarkup(instNode, hashRef, l);
                endElement(l);
            }
            else
            {
                // recursively process rest of current map along original parent
                processMarkup(instNode, hashRef, parent);
            }

        } // end if lnk
        else if (hashRef.containsKey("_ref"))
        {
            // get current item and remove it from this hash table
            value = hashRef.get("_ref");
            String recordedValue = value.toString();
            hashRef.remove("_ref");

            // extract reference specific markup to attribute bundle
            boolean processText = true;
            String targetValue = XMLTools.makeValidXML_ID(Utility.getMangledComponent(0, recordedValue));
            String mn1 = Utility.getMangledComponent(1, recordedValue);
            String mn2 = Utility.getMangledComponent(2, recordedValue);
            String rt;

            if (mn1.indexOf("notenumber") >= 0)
            {
                // note numbering instance
                rt = "contentref";
                attribs.addAttribute("idref", targetValue);

                // number refers to a footnote
                attribs.addAttribute("targettype", "footnote");
                attribs.addAttribute("role", "reference");

                // Only the first "note" is removed, so "notenumber" becomes "number" as the
                // refdisplay value.
                mn1 = mn1.replaceFirst("note","");  // remove "note" prefix
                // The reference's own text is not processed, so the node's children are never
                // moved into the tree and are dropped together with the node. Only target and
                // endtarget descendants survive, as copies placed before the contentref.
                processText = false;

                // append all target elements for this note reference
                List targets = XMLTools.evaluateXPathDOM(getStyleResolver().getNamespaceContext(), instNode, "descendant::"+namespacePrefix+"target");
                for (int i = 0; i < targets.size(); i++)
                {
                    Node tNode = (Node)appendElement(parent, "target",
                        buildAttributes((Node)targets.get(i), (ElementAttributes)null),
                        null, null);
                    parent = endElement(tNode);
                    // processNode converts each copy in place into a target, pagestart or
                    // linestart element, using its copied id attribute.
                    processNode((Node)tNode);
                }

                // append all endtarget elements for this note reference
                List endtargets = XMLTools.evaluateXPathDOM(getStyleResolver().getNamespaceContext(), instNode, "descendant::"+namespacePrefix+"endtarget");
                for (int i = 0; i < endtargets.size(); i++)
                {
                    Node tNode = (Node)appendElement(parent, "endtarget",
                        buildAttributes((Node)endtargets.get(i), (ElementAttributes)null),
                        null, null);
                    parent = endElement(tNode);
                    processNode((Node)tNode);
                }

            }
            else
            {
                // Ordinary references get href "#" plus the encoded id; rawtarget keeps the id in
                // the form makeValidXML_ID returned.
                rt = "reference";
                // escape-encode the fragment
                attribs.addAttribute("href", "#"+CustomURLEncoder.encodeFragment(targetValue));
                attribs.addAttribute("rawtarget", targetValue);
            }

            // set display value
            attribs.addAttribute("refdisplay", mn1);

            // set action type
            attribs.addAttribute("action", mn2);

            // create the reference node and continue processing hash table
            Node ref = (Node)appendElement(parent, rt, buildAttributes((Element)null, attribs),
                null, null);

            if (processText)
            {
                // reference additionally contains text/etc
                processMarkup(instNode, hashRef, ref);
            }

            endElement(ref);

        } // end ref
        else if (!getModule().getParameterBoolean("CombineWithLogicalStyle", false) &&
                  hashRef.containsKey("_sid"))
        {
            // get current SID
            value = hashRef.get("_sid");
            String recordedValue = value.toString();
            hashRef.remove("_sid");

            int sid = 0;

            // check for SID reference
            if (getModule() != null &&
                getModule().getStyleTableNative()!=null)
            {
                try
                {
                    sid = Integer.parseInt(recordedValue);
                    // This is a style type 1 lookup. An unknown id yields null and ends in the
                    // NullPointerException handler, a non-numeric id ends in the
                    // NumberFormatException handler, and both log -34 and fall back to class
                    // "_unknown".
                    String charStyleName = getModule().getStyleTableNative().getStyle(sid, 1).getName();
                    cs = new RtfStyle(getModule());

                    attribs.addAttribute("rawclass", charStyleName);
                    attribs.addAttribute("class", toNonBreaking(charStyleName));

                    cs.setCharacterId(sid);

                    parent = (Node)appendElement(parent, "inline", buildAttributes((Element)null, attribs), cs, null);
                }
                catch (NullPointerException npe)
                {
                    // unknown style
                    getLogger().message(-34, new Object[] {
                        getModule().getModuleInstanceNameUser(), recordedValue});

                    attribs.addAttribute("rawclass", "_unknown");
                    attribs.addAttribute("class", toNonBreaking("_unknown"));

                    parent = (Node)appendElement(parent, "inline", buildAttributes((Element)null, attribs), null, null);
                }
                catch (NumberFormatException nfe)
                {
                    // invalid style id
                    getLogger().message(-34, new Object[] {
                        getModule().getModuleInstanceNameUser(), recordedValue});

                    attribs.addAttribute("rawclass", "_unknown");
                    attribs.addAttribute("class", toNonBreaking("_unknown"));

                    parent = (Node)appendElement(parent, "inline", buildAttributes((Element)null, attribs), null, null);
                }
            }
            else
            {
                attribs.addAttribute("rawclass", "_unknown");
                attribs.addAttribute("class", toNonBreaking("_unknown"));

                parent = (Node)appendElement(parent, "inline", buildAttributes((Element)null, attribs), null, null);
            }

            // continue traversal
            processMarkup(instNode, hashRef, parent);
            // Here parent is the new inline, so endElement is applied to it after its content has
            // been built.
            endElement(parent);

        } // end sid
        else if (hashRef.containsKey("_ins"))
        {
            // get current insert code
            value = hashRef.get("_ins");
            String recordedValue = value.toString();
            hashRef.remove("_ins");

            // extract insertion specific markup to attribute bundle
            String mn0 = Utility.getMangledComponent(0, recordedValue);
            String mn1 = Utility.getMangledComponent(1, recordedValue);
            if (mn0 != null) attribs.addAttribute("authorname", mn0);
            if (mn1 != null) attribs.addAttribute("date", mn1);

            // RevisionTracking defaults to true. When it is off, inserted content is kept but gets
            // no inserted wrapper.
            if (getModule().getParameterBoolean("RevisionTracking", true))
            {
                // create a generic inserted node
                parent = (Node)appendElement(parent, "inserted", buildAttributes((Element)null, attribs), null, null);

                // process child nodes recursively
                processMarkup(instNode, hashRef, parent);

                // move up one level
                endElement(parent);
            }
            else
            {
                // process child nodes recursively
                processMarkup(instNode, hashRef, parent);
            }

        } // end ins
        else if (hashRef.containsKey("_del"))
        {
            // get current delete code
            value = hashRef.get("_del");
            String recordedValue = value.toString();
            hashRef.remove("_del");

            // delete info extraction
            String mn0 = Utility.getMangledComponent(0, recordedValue);
            String mn1 = Utility.getMangledComponent(1, recordedValue);
            attribs.addAttribute("authorname", mn0);
            // Unlike insertions, author and date are added even when missing. With revision
            // tracking off the recursion ends below, so the deleted text and any markup not yet
            // handled are dropped together with the node.
            attribs.addAttribute("date", mn1);

            // deleted content is only kept with revision tracking
            if (getModule().getParameterBoolean("RevisionTracking", true))
            {
                current = (Node)appendElement(parent, "deleted",
                    buildAttributes((Element)null, attribs), null, null);

                // process child nodes recursively
                processMarkup(instNode, hashRef, current);
                endElement(current);
            }

        } // end del
        else if (hashRef.containsKey("_hilite"))
        {
            // get current highlight code
            value = hashRef.get("_hilite");
            String recordedValue = value.toString();
            hashRef.remove("_hilite");

            // highlight color lookup
            try
            {
                // If the index is not numeric or has no color entry, the highlight falls back to
                // "#FFFFAA".
                long hv = Integer.parseInt(recordedValue);
                attribs.addAttribute("color",
                    getModule().getColorTableNative().getColor((int)hv).getHexValue());
            }
            catch (Exception e)
            {
                getLogger().warn("could not determine highlight color, " +
                                   "using #FFFFAA (yellow)");
                attribs.addAttribute("color", "#FFFFAA");
            }

            current = (Node)appendElement(parent, "highlight",
                buildAttributes((Element)null, attribs), null, null);

            processMarkup(instNode, hashRef, current);
            endElement(current);

        } // end hilite
        else if (mapInProgress && hashRef.containsKey("_gentext"))
        {
            // This branch is reached only after the inline step has set mapInProgress, so a
            // gentext nests inside the inline when one was created.
            value = hashRef.get("_gentext");
            String recordedValue = value.toString();

            // remove markup
            hashRef.remove("_gentext");

            // extract gentext specific markup to attribute bundle
            String mn0 = Utility.getMangledComponent(0, recordedValue);
            String mn1 = Utility.getMangledComponent(1, recordedValue);
            if (mn1 == null) mn1 = "";          // default = no generation data
            if (mn0 == null) mn0 = "_unknown_type_";

            // set the element attributes
            attribs.addAttribute("data", mn1);
            attribs.addAttribute("type", mn0);

            // add the node and recursively process rest of current hash table
            Node gentext = (Node)appendElement(parent,
                "gentext", buildAttributes((Element)null, attribs),
                null, null);
            processMarkup(instNode, hashRef, gentext);
            endElement(gentext);

        } // end gentext
        else if (!mapInProgress)
        {
            // create an inline holding the style id, the language
            // and the remaining character properties of the node
            mapInProgress = true;

            // The inline step runs once per map. It gathers the style id, the language and the
            // remaining character properties into a single inline, and after it only gentext and
            // then the children follow.
            boolean createInline = false;
            ElementAttributes inlineAttribs = new ElementAttributes(getStyleResolver().getNamespaceContext());
            cs = new RtfStyle(getModule());
            RtfStyle ps = new RtfStyle(getModule());

            cs.setStyleType(1);

            if (hashRef.containsKey("_sid"))
            {
                value = hashRef.get("_sid");
                createInline = true;
                hashRef.remove("_sid");

                if (getModule() != null &&
                    getModule().getStyleTableNative()!=null)
                {
                    try
                    {
                        int sid = Integer.parseInt(value.toString());
                        String characterStyleName = getModule().getStyleTableNative().getStyle(sid, 1).getName();

                        inlineAttribs.addAttribute("rawclass", characterStyleName);
                        inlineAttribs.addAttribute("class", toNonBreaking(characterStyleName));

                        // The style id goes into ps, the properties into cs (see appendElement
                        // below).
                        ps.setParagraphId(sid);
                    }
                    catch (NullPointerException npe)
                    {
                        getLogger().message(-34, new Object[] {
                            getModule().getModuleInstanceNameUser(), value});

                        inlineAttribs.addAttribute("rawclass", "_unknown");
                        inlineAttribs.addAttribute("class", toNonBreaking("_unknown"));
                    }
                    catch (NumberFormatException nfe)
                    {
                        getLogger().message(-34, new Object[] {
                            getModule().getModuleInstanceNameUser(), value});

                        inlineAttribs.addAttribute("rawclass", "_unknown");
                        inlineAttribs.addAttribute("class", toNonBreaking("_unknown"));
                    }
                }
                else
                {
                    inlineAttribs.addAttribute("rawclass", "_unknown");
                    inlineAttribs.addAttribute("class", toNonBreaking("_unknown"));
                }
            }

            // copy all remaining entries to the character properties
            Stack pHashTable = Utility.convertHashMapToStack((HashMap)hashRef);
            for (int i = pHashTable.size()-1; i >= 0; --i)
            {
                Pair current2 = (Pair)pHashTable.elementAt(i);
                key = RtfStyle.toPropertyKey
                    ((String)current2.first());
                value = current2.second();

                if (key != null)
                    cs.putObject(cs.getCharacterProps(), key, value);
            }

            // remove the handled entries from the hash table
            for (int i = pHashTable.size()-1; i >= 0; --i)
            {
                Pair current2 = (Pair)pHashTable.elementAt(i);
                key = RtfStyle.toPropertyKey((String)current2.first());
                value = current2.second();

                if (key != null)
                {
                    // The language id becomes an xml:lang attribute and is taken out of the
                    // properties. A non-numeric value throws NumberFormatException.
                    if (key.equals(CSSProperties.translateToName(216)))
                    {
                        createInline = true;
                        hashRef.remove(key);

                        // the language becomes an xml:lang attribute
                        String lang = XMLLangCodeRTFTranslator.getXMLCode(Integer.parseInt(value.toString()));
                        inlineAttribs.addNamespacedAttribute("http://www.w3.org/XML/1998/namespace",
                            "lang", lang);

                        // already represented by the attribute
                        cs.removeKey(cs.getCharacterProps(), key);
                    }
                    else if (!key.equals("_gentext"))
                    {
                        createInline = true;
                        hashRef.remove(key);
                    }
                }
            }

            // create the node
            if (createInline)
            {
                // The character properties (cs) become the inline's own style, which the export
                // cascades over its parent; the style id (ps) goes into its difference style.
                current = (Node)appendElement(parent, "inline",
                    buildAttributes(instNode, inlineAttribs), cs, ps);
                processMarkup(instNode, hashRef, current);
                endElement(current);
            }
            else
            {
                processMarkup(instNode, hashRef, parent);
            }

        } // end inline
        else if (instNode.hasChildNodes())
        {
            // move the child nodes to the parent, then process each of them
            current = instNode.getFirstChild();
            while (current != null)
            {
                // next is read before appendChild, because appendChild detaches current from
                // instNode and would break the sibling walk.
                Node next = current.getNextSibling();
                parent.appendChild(current);
                processNode(current);
                current = next;
            }
        }

    } // processMarkup

    /**
     * Converts an inline node: the character properties of its
     * paragraph style are turned into nested elements by
     * processMarkup, which are added to docFrag together with the
     * node's children. The node itself is removed.
     *
     * @param instNode the element to operate on
     * @param docFrag the node to add the newly created nodes to
     *
     * @throws UpcastException
     *
     */
    private final void processWrapper(Node instNode, Node docFrag)
    throws UpcastException
    {
        // copy the character properties of the paragraph style
        HashMap tmp = (HashMap)getUpcast().getDomHelper().getUserInfo(instNode).getParagraphStyle().getCharacterProps();

        // The map is cloned so that the removals in processMarkup do not change the style stored
        // in the markup table.
        HashMap hash = (HashMap)tmp.clone();
        // The flag is reset so that the inline step runs once for this node's map.
        mapInProgress = false;
        processMarkup(instNode, hash, docFrag);

        // remove current node from DOM
        instNode.getParentNode().removeChild(instNode);

    } // processWrapper

    /**
     * This creates an Attributes object and fills in the
     * attributes from the given node and the given
     * ElementAttributes.
     *
     * @param node the node whose attributes are copied (may be null)
     * @param attributes additional attributes (may be null)
     *
     * @return a new Attributes object
     *
     */
    private final Attributes buildAttributes(Node node, ElementAttributes attributes)
    {
        AttributesImpl impl = new AttributesImpl();
        Attr value = null;
        int pos = 0;

        // copy the node's attributes
        NamedNodeMap map = null;
        if ( node!=null ) map = node.getAttributes();

        // The node's attributes come first; a later one with the same qualified name replaces an
        // earlier one.
        if ( map != null )
        {
            for (int idx = 0; idx < map.getLength(); idx++)
            {
                value = (Attr)map.item(idx);
                // remove existing property with this name
                pos = impl.getIndex(value.getName());
                // An attribute with local name "id" is typed ID; every other attribute is CDATA.
                if ( pos!=-1 ) impl.removeAttribute(pos);
                // append new property
                impl.addAttribute(
                    ( value.getNamespaceURI()!=null ) ?
                        value.getNamespaceURI() : "", // namespace uri
                    value.getLocalName(),            // local name
                    value.getName(),                 // qualified name
                    value.getLocalName()!=null ?
                        (value.getLocalName().equals("id")?"ID":"CDATA"):"CDATA",
                    value.getValue() );              // value
            }
        }

        // copy values from ElementAttributes to resulting attributes
        if ( attributes != null )
        {
            // Entries without a value or local name are skipped; the others replace node
            // attributes with the same namespace and local name.
            for (int i = 0; i < attributes.getAttributeCount(); i++)
            {
                // skip attributes without value or local name
                if ( attributes.getValue(i)==null ||
                     attributes.getLocalName(i)==null )
                {
                    continue;
                }

                // remove existing property with this name
                pos = impl.getIndex(attributes.getNamespace(i), attributes.getLocalName(i));
                if ( pos!=-1 ) impl.removeAttribute(pos);

                // append new property
                impl.addAttribute(
                    ( attributes.getNamespace(i)!=null ) ? attributes.getNamespace(i) : "",
                    attributes.getLocalName(i),
                    attributes.getQualifiedName(i),
                    "CDATA",
                    attributes.getValue(i));
            }
        }

        return impl;
    } // buildAttributes

    /**
     * Replaces all spaces in the given string by no-break
     * spaces (U+00A0).
     *
     * @param name the name to convert
     *
     * @return the converted name, or "" if name is null
     */
    protected final String toNonBreaking(String name)
    {
        StringBuffer ln = new StringBuffer(128);

        // null logs -91 and yields "", so class attributes are never null.
        if (name==null)
        {
            getLogger().message(-91, (Object[])null);
            return("");
        }

        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);

            switch (c)
            {
                // space becomes no-break space
                case 32:
                    // Only U+0020 is replaced, e.g. "Heading 1" becomes "Heading", U+00A0, "1".
                    c = 0xa0;
                    break;
            }

            ln.append(c);
        }

        return(ln.toString());

    } // toNonBreaking

    /**
     * Sets the target type of every created uci:contentref to the
     * local name of the extflow element it refers to.
     */
    private void fixContentRefTargets()
    {
        // Only elements below extflow that carry an id are candidates.
        List list = XMLTools.evaluateXPathDOM(getStyleResolver().getNamespaceContext(),
            getDocument().getDocumentElement(),
            namespacePrefix+"extflow/descendant::"+namespacePrefix+"*[@"+namespacePrefix+"id]");

        // collect targets by id
        HashMap targets = new HashMap(list.size());
        for (int i = 0; i < list.size(); i++)
        {
            Element element = (Element)list.get(i);
            // If an id occurs twice, the element found later replaces the earlier one.
            targets.put(DomHelper.getInternalAttribute(element, "id"), element);
        }
        // adjust content refs to match the target type
        for (int i = 0; i < contentRefs.size(); i++)
        {
            Element noteMarker = (Element)contentRefs.get(i);
            Element target = (Element)targets.get(DomHelper.getInternalAttribute(noteMarker, "idref"));
            // A contentref whose idref matches no extflow element keeps the target type it was
            // given.
            if (target != null)
                getStyleResolver().setInternalAttribute(noteMarker, "targettype", target.getLocalName());
        }

    } // fixContentRefTargets

    /**
     * Creates a content reference Element.
     *
     * @return the newly created element.
     */
    private Element createContentRef()
    {
        // Every contentref is registered here so that fixContentRefTargets can correct its target
        // type later.
        Element noteMarker = getStyleResolver().createElement(
            "http://www.infinity-loop.de/namespace/2006/upcast-internal", "contentref");
        // store element for later target type fixing
        contentRefs.add(noteMarker);
        return(noteMarker);

    } // createContentRef

} // class IntDtdPreparer
