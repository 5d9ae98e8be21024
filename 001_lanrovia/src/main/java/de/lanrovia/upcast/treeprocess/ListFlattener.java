/*
 * Walks the DOM once, pushing onto a stack the left margin of each list met so nested lists build
 * on their enclosing one, and copying list style properties first onto each item's paragraph style
 * and then onto the character styles of the item's content children. Along the way items and their
 * content children get attributes for first-item status, child index, marker presence and list
 * type, and the item's marker is removed or, with serialized markers, moved into an inline at the
 * start of the first content child. List and item elements are only collected during the walk and
 * are removed with XMLTools.removeNodeOnly after it ends.
 */
package de.lanrovia.upcast.treeprocess;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.upcast.rtf.RTFStyle;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.style.CSSProperties;

import java.util.HashSet;
import java.util.Stack;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Flattens nested lists by copying the list properties onto the items' contents and removing the list and item elements. */
public class ListFlattener extends TreeProcessor
{
    /**
     * Left margins of the lists currently being walked; run seeds it with 0, each list pushes its
     * level plus its left indent and pops after its subtree, so the top is the enclosing list's
     * margin.
     */
    private Stack<Integer> levelStack;
    /**
     * A set, so a list or item added once per qualifying child is still removed only once.
     */
    private HashSet<Node> nodesToRemove;
    private boolean pendingFlag = false;
    private boolean serializeMarkers = false;

    public ListFlattener(Pipeline pipeline, RtfImporter importer, UpcastDocument doc)
    {
        super(pipeline, importer, doc);
        // True when the FlattenListOptions parameter contains the substring serializemarkers
        // anywhere, the empty default leaving it false; the importer must be non-null because its
        // parameter is read here.
        serializeMarkers = this.getImporter().getParameterStringResolve("FlattenListOptions", "").indexOf("serializemarkers") > -1;
    }

    public boolean run() throws UpcastException
    {
        this.getLogger().verbose("running list flattener");
        // Stack and set are rebuilt on every run, so a second run starts without leftovers from
        // the first.
        levelStack = new Stack<Integer>();
        levelStack.push(new Integer(0));
        nodesToRemove = new HashSet<Node>();
        if(importer instanceof RtfImporter)
        {
            // Removal waits until the walk is over so list and item elements stay in place as
            // ancestors while their descendants are visited.
            boolean result = super.run();
            for (Node aNodesToRemove : nodesToRemove) {
                try {
                    XMLTools.removeNodeOnly((aNodesToRemove));
                } catch (Exception ex) {
                    // The first failed removal ends the loop and is rethrown; nodes not yet
                    // reached in the set stay in the tree.
                    throw new UpcastException(ex);
                }
            }
            return result;
        }
        else
        {
            // The importer field is declared RtfImporter, so this branch is taken only for a null
            // importer.
            return false;
        }
    }

    @Override
    protected void visit(Node n) throws UpcastException
    {
        if(this.importer == null) return;
        switch(n.getNodeType())
        {
            case Node.ELEMENT_NODE:
            {
                Element e = (Element)n;
                String elemName = UpcastDocument.getUpcastNodeName(e);
                if(elemName.equals("list"))
                {
                    // find level of children node
                    Element list = e;
                    RTFStyle ls = this.getUpcastDocument().getStyleInfo(list).getParagraphStyle();
                    // A list whose property named by CSSProperties.translateToName(99) equals 1
                    // starts from level 0; any other list starts from the enclosing list's margin
                    // on the stack.
                    int level =
                        ls.getIntProperty(ls.getParagraphProperties(), CSSProperties.translateToName(99)) == 1
                        ?
                        0
                        :
                        ((int)levelStack.peek());
                    // Example: inside a list with margin 360, a nested list with left indent 360
                    // pushes 720, or 360 if it starts from level 0.
                    int leftMargin = level + ls.getLeftIndent();
                    levelStack.push(new Integer(leftMargin));
                    // pass 1: children style inheritance
                    boolean isFirst = true;
                    // Items are styled here before any descent, so when an item is visited below,
                    // its inherited style and its list-firstitem and list-itemindex attributes
                    // already exist.
                    for(int i=0; i<list.getChildNodes().getLength(); i++)
                    {
                        Node child = list.getChildNodes().item(i);
                        if(child.getNodeType() == Node.ELEMENT_NODE)
                        {
                            // handle the children of the list
                            String childName = UpcastDocument.getUpcastNodeName(child);
                            if(childName.equals("item"))
                            {
                                // process the item learning everything from its parent
                                Element item = (Element)child;
                                RTFStyle is = this.getUpcastDocument().getStyleInfo(item).getParagraphStyle();
                                if(is == null)
                                {
                                    is = new RTFStyle(getImporter());
                                    // The new style is attached to the item so the item branch
                                    // finds it when it copies properties down to the children.
                                    this.getUpcastDocument().getStyleInfo(item).setParagraphStyle(is);
                                }
                                // copy and inherit all list properties on the list item style
                                copyListStyle(ls, is, ((int)levelStack.peek()));
                                if(isFirst)
                                {
                                    isFirst = false;
                                    this.getUpcastDocument().setUpcastAttribute(item, "list-firstitem", "true");
                                }
                                else
                                {
                                    this.getUpcastDocument().setUpcastAttribute(item, "list-firstitem", "false");
                                }
                                // i counts all child nodes, text included, so three items each
                                // preceded by whitespace text get indexes 1, 3, 5 rather than 0,
                                // 1, 2.
                                this.getUpcastDocument().setUpcastAttribute(item, "list-itemindex", Integer.toString(i));
                                // The list itself is queued once it has at least one item child; a
                                // list without items is left in the tree.
                                this.nodesToRemove.add(n);
                            }
                        }
                    }
                    // process the rest
                    this.visitChildren(n);
                    // Popping after the subtree restores the enclosing margin for the list's
                    // following siblings.
                    levelStack.pop();
                }
                else if(elemName.equals("item"))
                {
                    // pass 1: children style inheritance
                    // process the item learning everything from its parent
                    Element item = (Element)e;
                    Element markerElement = null;
                    RTFStyle is = this.getUpcastDocument().getStyleInfo(item).getParagraphStyle();
                    // A style created here is only used for this call and is not attached to the
                    // item.
                    if(is == null)
                    {
                        System.out.println("style on listitem == null!");
                        is = new RTFStyle(getImporter());
                    }
                    // Only the first element child that is neither marker nor list receives the
                    // marker; later content children are flagged as having none.
                    boolean firstFlag = true;
                    for(int i=0; i<item.getChildNodes().getLength(); i++)
                    {
                        Node child = item.getChildNodes().item(i);
                        if(child.getNodeType() == Node.ELEMENT_NODE)
                        {
                            // handle the children of the list
                            String childName = "";
                            Element c = (Element)child;
                            RTFStyle cs = this.getUpcastDocument().getStyleInfo(c).getCharacterStyle();
                            childName = UpcastDocument.getUpcastNodeName(child);
                            if(childName.equals("marker"))
                            {
                                // Only the first content child acts on the marker, so a marker
                                // found after it is remembered but neither moved nor removed.
                                markerElement = c;
                                // marker comes before children, so we should be ok for now
                            }
                            else if (childName.equals("list"))
                            {
                                // sub list
                            }
                            else
                            {
                                if(cs == null)
                                {
                                    this.getUpcastDocument().getStyleInfo(c).setCharacterStyle(cs = new RTFStyle(getImporter()));
                                }
                                // The level is the enclosing list's margin, the same value that
                                // list applied to the item, so the item's paragraph properties and
                                // margin are copied into the child's character style.
                                copyItemStyle(is, cs, ((int)levelStack.peek()), firstFlag);
                                if(firstFlag)
                                {
                                    firstFlag = false;
                                    this.getUpcastDocument().setUpcastAttribute(c, "list-hasmarker", "true");
                                    this.getUpcastDocument().setUpcastAttribute(c, "numberingtext", UpcastDocument.getUpcastAttribute(item, "numberingtext"));
                                    if(serializeMarkers)
                                    {
                                        // The inline is created and inserted even without a
                                        // marker, leaving an empty listmarker inline at the front
                                        // of the child.
                                        Element inline = this.getUpcastDocument().createUpcastElement("inline");
                                        this.getUpcastDocument().setUpcastAttribute(inline, "type", "listmarker");
                                        // move contents of markerElement
                                        if(markerElement != null)
                                        {
                                            try
                                            {
                                                XMLTools.moveChildren(markerElement, inline);
                                            }
                                            catch(Exception ex)
                                            {
                                                this.getLogger().error("could not move marker element contents to inline contents", ex);
                                            }
                                            // Example: marker at index 0 and content at 1; after
                                            // removal the content sits at 0, i drops to 0 and the
                                            // loop step moves on to the next unseen child at 1.
                                            item.removeChild(markerElement);	// instead of removing, maybe we could just retype this element
                                            // the marker preceded this child, so the remaining children moved up by one
                                            i--;
                                        }
                                        // Inserting before the first child makes the marker text
                                        // lead the content; for a child with no children,
                                        // insertBefore with null appends.
                                        c.insertBefore(inline, c.getFirstChild());
                                    }
                                    else if(markerElement != null)
                                    {
                                        item.removeChild(markerElement);
                                        // the marker preceded this child, so the remaining children moved up by one
                                        i--;
                                    }
                                }
                                else
                                {
                                     this.getUpcastDocument().setUpcastAttribute(c, "list-hasmarker", "false");
                                }
                                // take over "is first" and "index"
                                this.getUpcastDocument().setUpcastAttribute(c, "list-firstitem", UpcastDocument.getUpcastAttribute(item, "list-firstitem"));
                                this.getUpcastDocument().setUpcastAttribute(c, "list-itemindex", UpcastDocument.getUpcastAttribute(item, "list-itemindex"));
                                // take over "type" from parent list style
                                this.getUpcastDocument().setUpcastAttribute(c, "list-type", is.getListTypeName( is.getIntProperty(is.getParagraphProperties(), "_lstyl") ) );
                            }
                            // The item is queued once for each element child, marker and sub list
                            // included; the set keeps a single entry, and an item without element
                            // children is never removed.
                            nodesToRemove.add(n);
                        }
                    }
                    // Markers already removed are not visited; nested lists under the item are
                    // reached here while this list's margin is still on the stack.
                    this.visitChildren(n);
                }
                else
                {
                    this.visitChildren(n);
                }
                break;
            }
            default:
                this.visitChildren(n);
                break;
        }
    }

    /** Copies the list properties of the list style onto the item style. */
    private void copyListStyle(RTFStyle ls, RTFStyle is, int level)
    {
        // pick and copy all relevant properties from the ListStyle definition
        is.setProperty(is.getParagraphProperties(), "_lstyl", ls.getIntProperty(ls.getParagraphProperties(), "_lstyl"));
        // These five properties and _lstyl are copied whether or not the list defines them, while
        // the conditional ones below leave the item's own value when the list lacks them.
        is.setProperty(is.getParagraphProperties(), CSSProperties.translateToName(99), ls.getIntProperty(ls.getParagraphProperties(), CSSProperties.translateToName(99)));
        is.setProperty(is.getParagraphProperties(), CSSProperties.translateToName(219), ls.getStringProperty(ls.getParagraphProperties(), CSSProperties.translateToName(219)));
        is.setProperty(is.getParagraphProperties(), CSSProperties.translateToName(220), ls.getStringProperty(ls.getParagraphProperties(), CSSProperties.translateToName(220)));
        is.setProperty(is.getParagraphProperties(), CSSProperties.translateToName(221), ls.getIntProperty(ls.getParagraphProperties(), CSSProperties.translateToName(221)));
        is.setProperty(is.getParagraphProperties(), CSSProperties.translateToName(218), ls.getStringProperty(ls.getParagraphProperties(), CSSProperties.translateToName(218)));
        if(ls.hasProperty(ls.getParagraphProperties(), CSSProperties.translateToName(272)))
            is.setProperty(is.getParagraphProperties(), CSSProperties.translateToName(272), ls.getStringProperty(ls.getParagraphProperties(), CSSProperties.translateToName(272)));
        if(ls.hasProperty(ls.getParagraphProperties(), CSSProperties.translateToName(273)))
            is.setProperty(is.getParagraphProperties(), CSSProperties.translateToName(273), ls.getStringProperty(ls.getParagraphProperties(), CSSProperties.translateToName(273)));
        if(ls.hasProperty(ls.getParagraphProperties(), CSSProperties.translateToName(306)))
            is.setProperty(is.getParagraphProperties(), CSSProperties.translateToName(306), ls.getStringProperty(ls.getParagraphProperties(), CSSProperties.translateToName(306)));
        if(ls.hasProperty(ls.getParagraphProperties(), CSSProperties.translateToName(217)))
            is.setProperty(is.getParagraphProperties(), CSSProperties.translateToName(217), ls.getIntProperty(ls.getParagraphProperties(), CSSProperties.translateToName(217)));
        if(ls.hasProperty(ls.getParagraphProperties(), CSSProperties.translateToName(211)))
            is.setProperty(is.getParagraphProperties(), CSSProperties.translateToName(211), ls.getIntProperty(ls.getParagraphProperties(), CSSProperties.translateToName(211)));
        // process the level
        is.setLeftMargin(level);
        // The margin first takes the level, then _origleftmrg replaces it when reading that
        // property does not throw; a failed read is ignored and the level stays.
        try
        {	
            is.setLeftMargin(is.getIntProperty(is.getParagraphProperties(), "_origleftmrg") );
        }
        catch(Exception e)
        {
        }
        try
        {
            // Same pattern for the property named by CSSProperties.translateToName(27): it is set
            // from _origtxtindent only when that read succeeds.
            is.setProperty(is.getParagraphProperties(), CSSProperties.translateToName(27), is.getIntProperty( is.getParagraphProperties(), "_origtxtindent" ) );
        }
        catch(Exception e)
        {	
        }
    }
	
    private void copyItemStyle(RTFStyle ls, RTFStyle is, int level, boolean isFirst)
    {
        // The isFirst argument does not change the result; the item's style is copied onto a
        // child's character style just as the list's is onto the item.
        copyListStyle(ls, is, level);
    }
}
