package de.lanrovia.upcast.modules.impl.util;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.modules.ModuleBase;
import de.lanrovia.upcast.rtf.RTFStyle;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.util.namespace.QualifiedName;
import de.lanrovia.upcast.util.search.NodeMarker;
import de.lanrovia.upcast.util.search.NodeSearcher;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.markup.XNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Wraps runs of marked sibling nodes into wrapper elements, one marker color at a time.
 */
public class Grouper {

    private String currentColor = null;
    private ModuleBase module = null;
    private QualifiedName wrapperName = null;

    public Grouper(ModuleBase caller, QualifiedName wrapperName) {
        this.module = caller;
        this.wrapperName = wrapperName;
    }

    private Pipeline getPipeline() {
        return module.getPipeline();
    }

    private ModuleBase getModule() {
        return module;
    }

    private final TreeSet getMarkerColors() {
        // Marker colors live in a pipeline variable as a sorted set, so alphabetic order is the
        // set's natural order.
        return (TreeSet) getModule().getPipelineVariable("grouper:MarkerColors", new TreeSet());
    }

    private final void resetMarkerColors() throws UpcastException {
        // Resetting drops both the color set and the marker info on every node, so the next
        // grouping run starts clean.
        getModule().setPipelineVariable("grouper:MarkerColors", new TreeSet());
        clearMarkerInfo(getModule().getDoc().getRootNode());
    }

    public void group() {

        try {
            // get color order
            TreeSet colorSet = getMarkerColors();
            // fixed delims!
            String delims = " \t\n\r,;|/";

            String[] analysisOrder = null;
            // In "only" mode the configured list is used as given, including colors that were
            // never marked. Any mode other than alphabetic and only puts the configured colors
            // present in the set first, in list order, then the rest alphabetically.
            String colorOrderMode = getModule().getParameterStringResolve("GroupingColorOrder", "alphabetic");
            // a. alphabetic or color ordering?
            if (colorOrderMode.equalsIgnoreCase("alphabetic")) {
                analysisOrder = (String[]) colorSet.toArray(new String[0]);
            } else if (colorOrderMode.equalsIgnoreCase("only")) {
                // fixed order from "only" color list
                analysisOrder = Utility.resolveArgumentString(getModule().getParameterStringResolve("GroupingColors", ""), null, delims);
            } else {
                analysisOrder = new String[colorSet.size()];

                // this is the fixed lookup list
                String[] lookupList = Utility.resolveArgumentString(getModule().getParameterStringResolve("GroupingColors", ""), null, delims);

                // make rest list based on colorSet
                TreeSet restColors = new TreeSet(colorSet);

                // at first: position lookuplist entries at the beginning
                int pos = 0;
                for (int i = 0; i < lookupList.length; i++) {
                    // Example: the set {a, b, c} with the list "c x a" gives c, a, b. Unknown or
                    // repeated list entries fail remove and are skipped, so pos never exceeds the
                    // array size.
                    if (restColors.remove(lookupList[i]) == true) {
                        analysisOrder[pos] = lookupList[i];
                        pos++;
                    }
                }

                // then append rest of list
                String[] restList = (String[]) restColors.toArray(new String[0]);
                for (int i = 0; i < restList.length; i++) {
                    analysisOrder[pos] = restList[i];
                    pos++;
                }
            }

                // Run the grouper at first
            if (getModule().getDoc().getRootNode() != null) {
                for (int i = 0; i < analysisOrder.length; i++) {
                    // Each color is a full pass over the tree, so later colors see the wrappers
                    // made by earlier ones.
                    setCurrentColor(analysisOrder[i]);
                    getModule().getProgressMeter().setStatus("grouping '" + getCurrentColor() + "'");
                    getModule().issueDebug(4, "grouping elements for color '" + getCurrentColor() + "'");
                    groupChildNodes(getModule().getDoc().getRootNode());
                }
            } else {
                // Marker info is still reset for an empty document.
                getModule().issueDebug(1, "cannot run Grouper on document (it is empty)");
            }

            // remove marker information
            resetMarkerColors();
        } catch (UpcastException e) {
            // Only UpcastException is logged here. Other exceptions propagate and leave marker
            // info in place.
            e.flushToLogger(getModule().getLogger());
        }
    }

    private void groupChildNodes(Node parent) throws UpcastException {

        // get child list
        NodeList cn = parent.getChildNodes();

        // check for nesting
        for (int i = 0; i < cn.getLength(); i++) {
            Node x = cn.item(i);
            // The marker is read before recursing, and the subtree is grouped before this level.
            NodeMarker mi = getPipeline().getDoc().getXNode(x).getAttributeEntry(getCurrentColor());
            if (x.getNodeType() == Node.ELEMENT_NODE) {
                groupChildNodes(x);
            }

            // nothing found?
            if (mi == null) {
                continue;
            }

            // debug mode
            traceMessage(getPipeline(), x, " || MarkerInfo[" + getCurrentColor() + "]=" + mi);

            // Hot Spot grouped?
            if (mi.painters != null) {
                ArrayList pa = mi.painters;

                // abort upon first match
                for (int y = 0; y < pa.size(); y++) {
                    try {
                        // Painters are tried in order until one search succeeds. A painter that
                        // throws, for example on an unknown key, is skipped.
                        NodeSearcher ns = NodeSearcher.getInstanceFromKey(pa.get(y).toString());
                        if (ns.search(getPipeline(), getCurrentColor(), cn, i) == true) {
                            traceMessage(getPipeline(), x, " p:" + pa.get(y).toString() + "=MATCH!");
                            break;
                        } else {
                            traceMessage(getPipeline(), x, " p:" + pa.get(y).toString() + "=FAIL");
                        }
                    } catch (Exception e) {
                        continue;
                    }
                }
            } else {
                traceMessage(getPipeline(), x, " p:NO PAINTERS!");
            }
        }

        // group items in this element's childnodes
        groupSiblings(parent, cn, getCurrentColor());
    }

    private Node wrapFragment(QualifiedName elementName, String markerColor, DocumentFragment df, HashMap<String, NodeMarker.Attribute> a, HashMap<String, UPLValue> uv) {
        if (df.hasChildNodes() == false) {
            // An empty fragment is returned unwrapped, and appending it adds nothing.
            return df;
        }

        Element scr = getPipeline().getDoc().createElement(elementName.getNamespaceURI(), elementName.getPrefix(), elementName.getLocalName());
        // The wrapper records the color in its type attribute.
        getPipeline().getDoc().setAttribute(scr, "type", markerColor);

        // apply attributes (if any)
        Iterator i = a.keySet().iterator();
        while (i.hasNext()) {
            Object key = i.next();
            NodeMarker.Attribute ad = a.get(key);
            // Attribute names are turned into valid XML names before use.
            getPipeline().getDoc().addAttribute(scr, ad.namespace, XMLTools.makeValidXMLName(ad.name), ad.value);
        }
        // Clearing the shared map keeps these attributes off the next group.
        a.clear();

        // apply variables (if any)
        XNode scrxNode = getPipeline().getDoc().getXNode(scr);
        // Wrappers other than uci:inline get a paragraph style at level 0, reusing any existing
        // style.
        if ((elementName.getLocalName().equals("inline") && elementName.getNamespaceURI().equals("http://www.vendor.example/namespace/2006/upcast-internal")) == false) {
            RTFStyle rs = scrxNode.getParagraphStyle();
            if (rs == null) {
                rs = new RTFStyle(getModule().getFilter());
            }
            rs.setLevel(0);
            scrxNode.setParagraphStyle(rs);
        }

        i = uv.keySet().iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            try {
                scrxNode.putVariable(new QualifiedName(key), uv.get(key));
            } catch (UpcastException ee) {
                // A variable that cannot be set is reported and skipped; the others are still
                // applied.
                getModule().issueError(ee.toString());
            }
        }

        // add contents
        scr.appendChild(df);

        // add DocFrag to parent
        return scr;
    }

    /**
     * group sequences of childNodes supplied by siblings
     *
     * @param parent node that receives the grouped children
     * @param siblings child nodes of parent to be grouped
     * @param markerColor marker color whose groups are built
     * @throws UpcastException if grouping fails
     */
    private void groupSiblings(Node parent, NodeList siblings, String markerColor) throws UpcastException {
        // Children are moved out into rootFrag and appended back in the same order at the end.
        DocumentFragment rootFrag = getModule().getDoc().createDocumentFragment();
        DocumentFragment dfrag = getModule().getDoc().createDocumentFragment();
        boolean isGroup = false;

        NodeMarker mi = null;

        // attributes and variables in case wrapping nodes exist
        HashMap rtfAttributes = new HashMap();
        HashMap rtfVariables = new HashMap();

        QualifiedName nName = null;
        // A configured wrapper name wins. Otherwise uci:block is used, or uci:inline when parent
        // is or lies inside a par element.
        if (wrapperName != null) {
            nName = wrapperName;
        } else {
            nName = new QualifiedName("http://www.vendor.example/namespace/2006/upcast-internal", "uci", "block");
            if (parent instanceof Element && XMLTools.findNamedAncestorOrSelf(new QualifiedName("http://www.vendor.example/namespace/2006/upcast-internal", "par"), (Element) parent) != null) {
                nName = new QualifiedName("http://www.vendor.example/namespace/2006/upcast-internal", "uci", "inline");
            }
        }

        // do grouping
        while (siblings.getLength() > 0) {
            // siblings is the live child list of parent. Each pass moves item(0) out, so the list
            // shrinks and the loop ends when parent is empty; every branch must move x.
            Node x = siblings.item(0);
            mi = getPipeline().getDoc().getXNode(x).getAttributeEntry(markerColor);

            traceMessage(getPipeline(), x, " ## [" + markerColor + "]=");

            // group node found?
            if ((mi != null) && (mi.grouped == true)) {

                // normal group processing
                if (mi.startGroup) {
                    // A new start marker closes any open group first.
                    if (isGroup) {
                        // add cell contents if we have an open row
                        rootFrag.appendChild(wrapFragment(nName, markerColor, dfrag, rtfAttributes, rtfVariables));
                        dfrag = getModule().getDoc().createDocumentFragment();
                    }
                    traceMessage(getPipeline(), x, "STARTGROUP ");
                }

                // node attributes in RTF?
                if (mi.getAttributes() != null) {
                    // Attributes and variables accumulate across a group, and later nodes
                    // overwrite equal keys. Variables are only taken when attributes exist.
                    rtfAttributes.putAll(mi.getAttributes());
                    rtfVariables.putAll(mi.getVariables());
                }

                // add node to current row
                dfrag.appendChild(x);
                // A grouped node without a start marker joins the open group or opens a new one.
                isGroup = true;
                traceMessage(getPipeline(), x, "ADDGROUP ");

                if (mi.endGroup) {
                    // add cell contents if we have an open row
                    rootFrag.appendChild(wrapFragment(nName, markerColor, dfrag, rtfAttributes, rtfVariables));
                    dfrag = getModule().getDoc().createDocumentFragment();
                    isGroup = false;
                    traceMessage(getPipeline(), x, "ENDGROUP ");
                }
            } else {

                // add to rootFrag total if its no group node
                if (isGroup) {
                    // add cell contents if we have an open row
                    rootFrag.appendChild(wrapFragment(nName, markerColor, dfrag, rtfAttributes, rtfVariables));
                    dfrag = getModule().getDoc().createDocumentFragment();
                }

                // An unmarked node closes any open group and stays unwrapped.
                rootFrag.appendChild(x);
                isGroup = false;
                traceMessage(getPipeline(), x, "NOGROUP ");
            }
        }

        // Closes a group still open at the end. Otherwise dfrag is empty and nothing is added.
        rootFrag.appendChild(wrapFragment(nName, markerColor, dfrag, rtfAttributes, rtfVariables));

        // add DocFrag back to parent
        parent.appendChild(rootFrag);
    }

    private void clearMarkerInfo(Node x) throws UpcastException {
        // A null root from an empty document ends here.
        if (x == null) {
            return;
        }

        // Marker info is cleared on every node, including text nodes.
        getPipeline().getDoc().getXNode(x).clearElementAttributes();

        // process all children
        NodeList cl = x.getChildNodes();
        for (int i = 0; i < cl.getLength(); i++) {
            clearMarkerInfo(cl.item(i));
        }
    }

    private final String getCurrentColor() {
        return currentColor;
    }

    private final void setCurrentColor(String newColor) {
        currentColor = newColor;
    }

    public static void traceMessage(Pipeline ua, Node n, String m) {
    }
}
