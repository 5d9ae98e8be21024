/*
 * For each marker color, walks the document tree, lets each node's painter rules mark it for that
 * color, then rebuilds each node's child list so that runs of painted siblings sit inside a
 * wrapper element. run picks the color order, stores each color in currentColor for the recursion
 * to read, and calls groupNodes once per color on the root. groupNodes recurses depth first and
 * finishes each node with groupSiblings, which calls wrapFragment for each group it closes. The
 * colors come from the pipeline variable "grouper:MarkerColors". Once all colors are done, that
 * variable is replaced by an empty set and every node's paint states are reset, so each run uses
 * the marks up.
 */
package de.lanrovia.upcast.modules.impl.util;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.modules.ModuleBase;
import de.lanrovia.upcast.rtf.RTFStyle;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.util.paint.PaintRule;
import de.lanrovia.upcast.util.paint.PaintState;
import de.lanrovia.upcast.util.namespace.QualifiedName;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.markup.XNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Wraps sibling nodes that carry the same marker color into group elements.
 */
public class Grouper
{
    /**
     * Color of the current pass; set by run before each groupNodes call and read throughout the
     * recursion.
     */
    private String     currentColor = null;

    private ModuleBase module       = null;

    /**
     * Wrapper element name; when null, groupSiblings picks an internal block or inline element for
     * each parent.
     */
    private QualifiedName elementName = null;

    public Grouper(ModuleBase module, QualifiedName elementName)
    {
        this.module = module;
        this.elementName = elementName;
    }

    private Pipeline getPipeline()
    {
        return module.getPipeline();
    }

    private ModuleBase getModule()
    {
        return module;
    }

    /**
     * Reads the color set from the pipeline, passing a new empty TreeSet as the fallback;
     * iteration follows the set's natural String order.
     */
    private final TreeSet getMarkerColors()
    {
        return (TreeSet) getModule().getPipelineVariable("grouper:MarkerColors",
                                                         new TreeSet());
    }

    /**
     * Runs at the end of run even when the root is null, which resetNodes accepts.
     */
    private final void resetMarkerColors()
        throws UpcastException
    {
        getModule().setPipelineVariable("grouper:MarkerColors", new TreeSet());
        resetNodes(getModule().getDoc().getRootNode());
    }

    public void run()
    {
        try
        {

            TreeSet groupingColorsTree = getMarkerColors();

            // Separators accepted between names in the GroupingColors parameter.
            final String kColorTokens = " " + "\t" + "\n" + "\r" + "," + ";" + "|" + "/";

            String order = getModule().getParameterStringResolve("GroupingColorOrder", "alphabetic");

            String[] groupingColors;

            // alphabetic uses TreeSet order. only uses exactly the listed names, whether or not
            // they occur in the document. Any other value puts the listed names found in the
            // document first, then the rest in TreeSet order.
            if (order.equalsIgnoreCase("alphabetic"))
            {
                groupingColors = (String[]) groupingColorsTree.toArray(new String[0]);
            }
            else
            {
                if (order.equalsIgnoreCase("only"))
                {
                    groupingColors = Utility.resolveArgumentString(
                                                                   getModule().getParameterStringResolve("GroupingColors",
                                                                                                         ""), null, kColorTokens);
                }
                else
                {
                    // Sized to the document's colors: a listed name is placed only when remove
                    // succeeds, so absent and repeated names are skipped and current never passes
                    // the array length. Example: colors {blue, green, red} with GroupingColors
                    // "red, blue, red" give [red, blue, green].
                    groupingColors = new String[groupingColorsTree.size()];

                    // first fill in the ones we have declared a specific order
                    // for.
                    String[] groupingPrefixes = Utility.resolveArgumentString(
                                                                              getModule().getParameterStringResolve("GroupingColors",
                                                                                                                    ""), null,
                                                                              kColorTokens);
                    TreeSet remainingGroupingColors = new TreeSet(groupingColorsTree);
                    int current = 0;

                    for (int i = 0; i < groupingPrefixes.length; i++)
                    {
                        if (remainingGroupingColors.remove(groupingPrefixes[i]))
                        {
                            groupingColors[current] = groupingPrefixes[i];
                            current++;
                        }
                    }

                    // add the leftover (not specified in parameter, but found
                    // in document).
                    String[] remainingGroupingColorsArray = (String[]) remainingGroupingColors
                            .toArray(new String[0]);

                    for (int i = 0; i < remainingGroupingColorsArray.length; i++)
                    {
                        groupingColors[current] = remainingGroupingColorsArray[i];
                        current++;
                    }
                }
            }

            // Each pass starts again at the root and sees the tree as rebuilt by earlier passes,
            // so the color order decides how wrappers of different colors nest.
            if (getModule().getDoc().getRootNode() != null)
            {
                for (int i = 0; i < groupingColors.length; i++)
                {
                    setCurrentColor(groupingColors[i]);

                    getModule().getProgressMeter().setMessage(
                                                                                        "grouping '"
                                                                                                + getCurrentColor()
                                                                                                + "'");

                    getModule().issueDebug(
                                           4,
                                           "grouping elements for color '" + getCurrentColor()
                                                   + "'");

                    groupNodes(getModule().getDoc().getRootNode());
                }
            }
            else
            {
                getModule().issueDebug(1,
                                       "cannot run Grouper on document (it is empty)");
            }

            resetMarkerColors();
        }
        catch (UpcastException e)
        {
            // Only UpcastException is caught; its messages go to the module logger, and
            // resetMarkerColors is skipped when the exception came before it.
            e.flushToLogger(getModule().getLogger());
        }
    }

    /**
     * Children are handled depth first: an element child is grouped internally before its own
     * painter rules run. groupSiblings for n comes last because it detaches and re-adds all of n's
     * children.
     */
    private void groupNodes(Node n)
        throws UpcastException
    {
        NodeList nl = n.getChildNodes();

        for (int i = 0; i < nl.getLength(); i++)
        {
            Node current = nl.item(i);

            // Null when the node has no paint state for this color; then no painter rules run for
            // it.
            PaintState markerInfo = getPipeline().getUpcastDocument().getXNode(current).getPaintState(
                                                                       getCurrentColor());

            if (current.getNodeType() == Node.ELEMENT_NODE)
            {
                groupNodes(current);
            }

            if (markerInfo != null)
            {
                trace(getPipeline(),
                      current,
                      " || MarkerInfo[" + getCurrentColor() + "]=" + markerInfo);

                if (markerInfo.painters != null)
                {
                    ArrayList v = markerInfo.painters;

                    // Painters are tried in order and the first whose rule applies ends the loop;
                    // a rule that throws counts like a failure and the next one is tried. Each
                    // rule gets the live sibling list and the current index.
                    for (int j = 0; j < v.size(); j++)
                    {
                        try
                        {
                            if (PaintRule.getRule(v.get(j).toString()).apply(getPipeline(),
                                                                                  getCurrentColor(),
                                                                                  nl,
                                                                                  i) == true)
                            {
                                trace(getPipeline(), current, " p:" + v.get(j).toString()
                                        + "=MATCH!");
                                break;
                            }
                            else
                            {
                                trace(getPipeline(), current, " p:" + v.get(j).toString()
                                        + "=FAIL");
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
                else
                {
                    trace(getPipeline(), current, " p:NO PAINTERS!");
                }
            }
        }

        groupSiblings(n, nl, getCurrentColor());
    }

    /**
     * Returns df itself when it is empty, so closing an empty group adds nothing and both maps
     * keep their entries for the next group. Otherwise builds the wrapper, tags it with the color
     * as internal type attribute, copies the collected paint attributes (names passed through
     * makeValidXMLName) and UPL attributes, and moves df's children into it. The maps are then
     * cleared, so the next group starts empty.
     */
    private Node wrapFragment(QualifiedName groupWrapper, String color, DocumentFragment df, HashMap<String, PaintState.PaintAttribute> attributes, HashMap<String, UPLValue> uplAttributes)
    {
        if (df.hasChildNodes())
        {
            Element e = getPipeline().getUpcastDocument().createNamespacedElement(
                                                                     groupWrapper.getNamespaceURI(),
                                                                     groupWrapper.getPrefix(),
                                                                     groupWrapper.getLocalName());
            getPipeline().getUpcastDocument().setInternalAttribute(e, "type", color);

            for (String key : attributes.keySet())
            {
                PaintState.PaintAttribute attribute = attributes.get(key);
                getPipeline().getUpcastDocument().setAttribute(
                        e,
                        attribute.namespace,
                        XMLTools.makeValidXMLName(attribute.localName),
                        attribute.value);
            }

            attributes.clear();

            XNode node = getPipeline().getUpcastDocument().getXNode(e);

            // Every wrapper except the internal inline element gets a style with tracking mode 0,
            // created when the node has none.
            if (!groupWrapper.getLocalName().equals("inline")
                    || !groupWrapper.getNamespaceURI().equals("http://www.vendor.example/namespace/2006/upcast-internal"))
            {
                RTFStyle insertedStyle = node.getStyle();

                if (insertedStyle == null)
                    insertedStyle = new RTFStyle(getModule().getFilter());
                insertedStyle.setTrackingMode(0);
                node.setStyle(insertedStyle);
            }

            for (String key : uplAttributes.keySet())
            {
                try
                {
                    node.setUplAttribute(new QualifiedName(key), uplAttributes.get(key));
                }
                catch (UpcastException x)
                {
                    // A bad UPL attribute name is reported and the remaining attributes are still
                    // set.
                    getModule().issueError(x.toString());
                }
            }
            uplAttributes.clear();

            e.appendChild(df);
            return e;
        }
        else
        {
            return df;
        }
    }

    /**
     * siblings is n's live child list: appending an item to a fragment removes it from n, so
     * item(0) is always the next unprocessed child and the loop ends when n is empty. result is
     * then appended back to n. Example: A painted with startsGroup, B painted, C unpainted, D
     * painted with startsGroup and endsGroup become wrapper[A,B], C, wrapper[D].
     */
    private void groupSiblings(Node n, NodeList siblings, String currentColor)
        throws UpcastException
    {
        DocumentFragment result = getModule().getDoc().createDocumentFragment();
        DocumentFragment currentDF = getModule().getDoc().createDocumentFragment();
        boolean isInGroup = false;
        HashMap<String, PaintState.PaintAttribute> groupAttributes = new HashMap<String, PaintState.PaintAttribute>();
        HashMap<String, UPLValue> groupUplAttributes = new HashMap<String, UPLValue>();

        Node item = null;

        QualifiedName groupWrapper = null;
        
        if (elementName != null)
        {
            groupWrapper = elementName;
        }
        else 
        {
            // Without a configured name the wrapper is the internal block element, switched to
            // inline when n is, or lies inside, an internal par element.
            groupWrapper = new QualifiedName("http://www.vendor.example/namespace/2006/upcast-internal", "uci", "block");
            if (n instanceof Element && XMLTools.findNamedAncestorOrSelf(new QualifiedName("http://www.vendor.example/namespace/2006/upcast-internal", "par"), (Element) n) != null)
                groupWrapper = new QualifiedName("http://www.vendor.example/namespace/2006/upcast-internal", "uci", "inline");
        }

        while (siblings.getLength() > 0)
        {
            item = siblings.item(0);

            PaintState markerInfo = getPipeline().getUpcastDocument().getXNode(item).getPaintState(currentColor);

            trace(getPipeline(), item, " ## [" + currentColor + "]=");

            // Only painted nodes join groups; a node whose paint state has painted false is
            // handled like an unpainted one.
            if (markerInfo != null && markerInfo.painted == true)
            {
                // startsGroup closes any open group first, so two adjacent start nodes produce two
                // wrappers.
                if (markerInfo.startsGroup == true)
                {
                    if (isInGroup == true)
                    {
                        // add markup to the document fragment before continuing
                        result.appendChild(wrapFragment(groupWrapper, currentColor, currentDF, groupAttributes, groupUplAttributes));
                        currentDF = getModule().getDoc().createDocumentFragment();
                    }

                    trace(getPipeline(), item, "STARTGROUP ");
                }

                // Attributes of all members are merged, with later members overwriting equal keys;
                // UPL attributes are merged only when getAttributes is non-null.
                if (markerInfo.getAttributes() != null)
                {
                    groupAttributes.putAll(markerInfo.getAttributes());
                    groupUplAttributes.putAll(markerInfo.getUplAttributes());
                }

                currentDF.appendChild(item);

                isInGroup = true;

                trace(getPipeline(), item, "ADDGROUP ");

                if (markerInfo.endsGroup == true)
                {
                    // add markup to the document fragment before
                    // continuing
                    result.appendChild(wrapFragment(groupWrapper, currentColor, currentDF, groupAttributes, groupUplAttributes));
                    currentDF = getModule().getDoc().createDocumentFragment();
                    isInGroup = false;

                    trace(getPipeline(), item, "ENDGROUP ");
                }

                continue;
            }

            // An unpainted node closes the open group and stays outside any wrapper.
            if (isInGroup == true)
            {
                // add markup to the document fragment before
                // continuing
                result.appendChild(wrapFragment(groupWrapper, currentColor, currentDF, groupAttributes, groupUplAttributes));
                currentDF = getModule().getDoc().createDocumentFragment();
            }

            result.appendChild(item);
            isInGroup = false;

            trace(getPipeline(), item, "NOGROUP ");
        }
        // Closes a group still open at the end; an empty fragment adds nothing.
        result.appendChild(wrapFragment(groupWrapper, currentColor, currentDF, groupAttributes, groupUplAttributes));
        n.appendChild(result);
    }

    /**
     * Clears the paint states of n and all its descendants, depth first; a null n does nothing.
     */
    private void resetNodes(Node n)
        throws UpcastException
    {
        if (n != null)
        {
            getPipeline().getUpcastDocument().getXNode(n).resetPaintStates();

            NodeList nl = n.getChildNodes();

            for (int i = 0; i < nl.getLength(); i++)
            {
                resetNodes(nl.item(i));
            }
        }
    }

    private final String getCurrentColor()
    {
        return currentColor;
    }

    private final void setCurrentColor(String pCurrentColor)
    {
        currentColor = pCurrentColor;
    }

    /**
     * Does nothing, so the trace strings built at call sites are discarded.
     */
    public static void trace(Pipeline p, Node n, String text)
    {
        // no-op
    }
}
