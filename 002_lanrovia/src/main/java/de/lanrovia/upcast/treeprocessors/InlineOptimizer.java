/*
 * Rebuilds the inline markup of one paragraph element so that equal character properties over
 * neighbouring children share as few nested inline elements as possible. optimize resets the
 * per-paragraph state and runs optimizeInlines. That method drops empty inlines and records in
 * inlineTable the child positions each property covers. It then trims ranges that clash with a
 * position's character style, moves each child's content into a per-position fragment, hoists
 * properties covering the whole paragraph onto the paragraph's own style, and rebuilds the
 * children by passing each fragment through wrapInlines. init must run first, because every step
 * reads the pipeline, import module, helper and logger it stores.
 */
package de.lanrovia.upcast.treeprocessors;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.upcast.params.InlineRange;
import de.lanrovia.upcast.rtf.RtfStyle;
import de.lanrovia.util.Pair;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.markup.XNode;
import de.lanrovia.util.markup.XMLTools;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class InlineOptimizer
{
    /**
     * Taken from the import module in init; the debug checks in optimizeInlines dereference it, so
     * init has to be called before optimize.
     */
    private LogSource logger = null;

    /**
     * The context class.
     */
    protected Pipeline context = null;

    /**
     * The RTF import module.
     */
    protected RtfImporter params = null;

    /**
     * The DOM helper class.
     */
    protected DomHelper helper = null;

    /**
     * An hashtable containing all inlines of a current paragraph and their start and end positions and their value.
     */
    protected Hashtable<String, InlineRange> inlineTable;

    /**
     * A Stack containing all cleaned text nodes of an inline.
     */
    protected Stack<DocumentFragment> fragments = null;

    /**
     * Contains all character styles of the current par in the same order as inline characters but sorted so that positions match characters of
     * all fragments
     */
    protected Vector<RtfStyle> charStyles = null;

    /**
     * Initializes the processor.
     * 
     * @param context
     *            the core class.
     * @param usedParams
     *            the RTF import module.
     * @param helper
     *            the DOM helper class.
     */
    public void init(final Pipeline context, final RtfImporter usedParams, final DomHelper helper)
    {
        this.context = context;
        this.params = usedParams;
        this.helper = helper;
        // The logger comes from the import module, not from the pipeline, so getLogger returns the
        // module's logger.
        this.logger = usedParams.getLogger();
    }

    /**
     * Processes the specified node.
     * 
     * @param node
     *            the node to process.
     * @throws UpcastException
     */
    public void optimize(Element node, Element v3node) throws UpcastException
    {
        // init
        this.inlineTable = new Hashtable<>();
        // Fragments are indexed by child position; phase 3 inserts each one at index 0 while
        // walking backwards, so this stack must start empty for the positions to line up.
        this.fragments = new Stack<>();

        this.optimizeInlines(node, v3node);
    }

    private void optimizeInlines(Element node, Element v3node) throws UpcastException
    {
        // The child count is taken once, before any inline is removed; because the loop walks
        // backwards, a removal at index i only shifts children that were already visited.
        int maxFins = node.getChildNodes().getLength();

        /*
         * PHASE 1: Clean-up. Determine actual inlines (ignore empty ones), and mark each position for later checking.
         */

        /*
         * a: Ignore empty inlines
         */
        for(int i = maxFins - 1; i >= 0; i--)
        {
            // The live child list is fetched on each pass so that item(i) reflects removals made
            // at higher indices.
            NodeList inlines = node.getChildNodes();

            if(!(inlines.item(i) instanceof Element))
            {
                continue;
            }

            if(!this.params.getDoc().getInternalName(inlines.item(i)).equals("inline"))
            {
                continue;
            }

            Element thisInline = (Element)inlines.item(i);
            RtfStyle thisIstyle = this.context.getDomHelper().getUserInfo(thisInline).getCharacterStyle();

            boolean ignoreThis = false;
            Element nextInline = null;
            Element prevInline = null;
            RtfStyle nextIStyle = null;
            RtfStyle prevIStyle = null;

            // determine previous inline
            if(i - 1 < 0)
            {
                prevInline = null;
            }
            else
            {
                try
                {
                    // A neighbour that is not an element, such as a text node, makes the cast
                    // throw ClassCastException, which is caught and treated as no previous inline.
                    prevInline = (Element)inlines.item(i - 1);
                }
                catch(Exception e)
                {
                    prevInline = null;
                }
            }

            // determine next inline
            if(i + 1 > maxFins - 1)
            {
                nextInline = null;
            }
            else
            {
                try
                {
                    // Same handling as for the previous neighbour: a non-element next sibling, or
                    // a null item, ends up as no next inline.
                    nextInline = (Element)inlines.item(i + 1);
                }
                catch(Exception e)
                {
                    nextInline = null;
                }
            }

            // Neighbours that are elements but are not internally named inline do not count, so
            // their styles are never compared.
            if(prevInline != null)
            {
                if(!this.params.getDoc().getInternalName(prevInline).equals("inline"))
                {
                    prevInline = null; // not an inline
                }
            }

            if(nextInline != null)
            {
                if(!this.params.getDoc().getInternalName(nextInline).equals("inline"))
                {
                    nextInline = null; // not an inline
                }
            }

            if(prevInline != null)
            {
                prevIStyle = this.context.getDomHelper().getUserInfo(prevInline).getCharacterStyle();
            }
            if(nextInline != null)
            {
                nextIStyle = this.context.getDomHelper().getUserInfo(nextInline).getCharacterStyle();
            }

            Map<String, Object> thisIprops = thisIstyle.getCharacterProps();
            Map<String, Object> prevIprops = null, nextIprops = null;
            if(prevIStyle != null)
            {
                prevIprops = prevIStyle.getCharacterProps();
            }
            if(nextIStyle != null)
            {
                nextIprops = nextIStyle.getCharacterProps();
            }

            // check for ignoring
            if(thisInline.getChildNodes().getLength() == 1 && thisInline.getFirstChild().getNodeType() == Node.TEXT_NODE && ((Text)thisInline.getFirstChild()).getLength() == 0)
            {
                ignoreThis = true;
                for(String iProp : thisIprops.keySet())
                {
                    boolean thisProperty = false;
                    String ip = RtfStyle.toPropertyKey(iProp);

                    if(ip == null)
                    {
                        continue;
                    }

                    String thisValue = thisIprops.get(ip).toString();
                    String prevValue = "";
                    String nextValue = "";

                    // A missing neighbour leaves prevIprops null, and a neighbour without this key
                    // returns null; either way the call throws, the catch swallows it, and this
                    // side counts as no match.
                    try
                    {
                        prevValue = prevIprops.get(ip).toString();
                        if(prevValue.equals(thisValue))
                        {
                            thisProperty = true;
                        }
                    }
                    catch(Exception e)
                    {
                    }

                    try
                    {
                        nextValue = nextIprops.get(ip).toString();
                        if(nextValue.equals(thisValue))
                        {
                            thisProperty = true;
                        }
                    }
                    catch(Exception e)
                    {
                    }

                    // One unmatched property is enough to keep the inline, so the scan stops
                    // there.
                    if(!thisProperty)
                    {
                        ignoreThis = false;
                        break;
                    }
                }
                if(ignoreThis)
                {
                    node.removeChild(inlines.item(i));
                }
            }

            // unwrap inlines whose only child is a floater of subdoctype 17
            if(thisInline.getChildNodes().getLength() == 1 && thisInline.getFirstChild().getNodeType() == Node.ELEMENT_NODE)
            {
                if(this.helper.getInternalName(thisInline.getFirstChild()).equals("floater"))
                {
                    if(this.helper.getInternalAttribute((Element)thisInline.getFirstChild(), "subdoctype").equals(17 + ""))
                    {
                        try
                        {
                            XMLTools.removeNodeOnly(thisInline);
                        }
                        catch(Exception e)
                        {
                        }
                    }
                }
            }
        }

        /*
         * b: Mark each position for later checking. It's non-trivial to do this 'on-line' because of possibly overlapping or interrupting
         * inlines
         */

        // fill charStyles vector with all char styles in the same order as the child nodes,
        // so that they get the same positions as the fragments
        NodeList inlineNodes = node.getChildNodes();
        // size counts every child, not only inlines, so positions in inlineTable, charStyles and
        // fragments are child indices, and non-inline children occupy positions too.
        int size = inlineNodes.getLength();

        this.charStyles = new Vector<>(size);
        // setSize pads with nulls, so every position without an inline, or without a usable _sid
        // style, reads as null later and is skipped by resolveConflicts.
        this.charStyles.setSize(size);

        for(int i = 0; i < size; i++)
        {
            Element thisInline = null;
            RtfStyle s = null;

            if(!(inlineNodes.item(i) instanceof Element))
            {
                continue;
            }

            if(!this.params.getDoc().getInternalName(inlineNodes.item(i)).equals("inline"))
            {
                continue;
            }

            thisInline = (Element)inlineNodes.item(i);
            s = this.context.getDomHelper().getUserInfo(thisInline).getCharacterStyle();

            Map<String, Object> iprops = s.getCharacterProps();

            for(String iProp : iprops.keySet())
            {
                String ip = RtfStyle.toPropertyKey(iProp);

                if(ip == null)
                {
                    continue;
                }

                // Ranges are keyed by the description string from describeProperty, so positions
                // whose inlines give an equal description accumulate in one InlineRange. Example:
                // children 0 and 2 with equal descriptions give a single range with positions 0
                // and 2.
                String value = s.describeProperty(ip);
                InlineRange ival = this.inlineTable.get(value);

                if(ival == null)
                {
                    // The range keeps the property key and value from the first inline seen; later
                    // inlines with the same description only add positions.
                    this.inlineTable.put(value, new InlineRange(ip, iprops.get(ip)));
                }

                ival = this.inlineTable.get(value);
                ival.addPosition(i);
                // For the _sid property, the character style it names is looked up with findStyle
                // using type argument 1, and a copy is stored in charStyles at this position.
                if(ival.key.equals("_sid"))
                {
                    try
                    {
                        this.charStyles.setElementAt(this.params.getStyleTableNative().findStyle(Integer.parseInt(ival.value.toString()), 1).copyStyle(), i);
                        // Only a style whose type is 1 is kept; any other type, or any failure in
                        // parsing the id or finding the style, leaves null at this position.
                        if(this.charStyles.elementAt(i).getStyleType() != 1)
                        {
                            this.charStyles.setElementAt(null, i);
                            // The continue also skips carrying _noterefinst over for this
                            // position.
                            continue;
                        }
                        if(s.hasKey(s.getCharacterProps(), "_noterefinst"))
                        {
                            // A _noterefinst on the inline's own style is carried over onto the
                            // style stored at this position.
                            this.charStyles.elementAt(i).putObject(this.charStyles.elementAt(i).getCharacterProps(), "_noterefinst", s.findObject(s.getCharacterProps(), "_noterefinst"));
                        }
                    }
                    catch(Exception e)
                    {
                        this.charStyles.setElementAt(null, i);
                    }
                }
            }
        }

        /*
         * PHASE 2: Clean up conflicts resulting from charStyle changes. Keep only where at least in charstyle should contain a conflicting
         * property because the charStyle will be applied last
         */
        if(this.logger.isDebugEnabled())
        {
            getLogger().detail("inlines:" + this.inlineTable + " charstyles=" + this.charStyles);
        }

        // Must run after charStyles is filled and before hoisting, because hoisting tests range
        // lengths that this step can shorten.
        this.inlineTable = this.resolveConflicts(this.inlineTable, size, this.charStyles);

        if(this.logger.isDebugEnabled())
        {
            getLogger().detail("inlines (opt):" + this.inlineTable);
        }

        /*
         * PHASE 3: Split all fragments into text nodes.
         */
        /*
         * Read the content of <inline> elements and move it into a fragment per position; non-inline nodes get a fragment of their own.
         */
        for(int i = size - 1; i >= 0; i--)
        {
            // Moving child i out of the paragraph shrinks the live inlineNodes list, but only at
            // indices at or above i, which the backwards loop has already passed.
            DocumentFragment cleaned = this.helper.createDocumentFragment();

            // A non-element child, such as text, is moved unchanged into its own fragment.
            if(!(inlineNodes.item(i) instanceof Element))
            {
                cleaned.appendChild(inlineNodes.item(i));
            }
            else
            {
                if(this.params.getDoc().getInternalName(inlineNodes.item(i)).equals("inline"))
                {
                    // cleaning everything from inline element
                    Element thisInline = (Element)inlineNodes.item(i);

                    // Children are taken last to first and each is inserted before the fragment's
                    // first child, which keeps their original order while moving them out of the
                    // inline.
                    for(int j = thisInline.getChildNodes().getLength() - 1; j >= 0; j--)
                    {
                        cleaned.insertBefore(thisInline.getChildNodes().item(j), cleaned.getFirstChild());
                    }
                }
                else
                // cleaning non-inline nodes
                {
                    cleaned.appendChild(inlineNodes.item(i));
                }
            }
            // Inserting at 0 while i counts down leaves fragments.elementAt(i) holding the content
            // of child i.
            this.fragments.insertElementAt(cleaned, 0);
        }

        // delete all cleaned children
        for(int i = inlineNodes.getLength() - 1; i >= 0; i--)
        {
            // Only the emptied inline elements remain as children at this point; they are removed
            // so the rebuilt content can be appended in phase 4.
            node.removeChild(inlineNodes.item(i));
        }

        // preparation
        Stack<Pair<String, Object>> hoistedInlines = new Stack<>(); // collects properties that were hoisted (used by reduceStacks())
        int prPosition = 1;

        // HoistCommonInlines defaults to true; when it is false, no property is moved onto the
        // paragraph style.
        if(this.params.getParameterBoolean("HoistCommonInlines", true))
        {
            // hoist all common inlines to paragraph style
            Stack<InlineRange> hInlines = this.collectInlinesAt(0);
            // Gives one value per key at position 0; it is used below to find the paragraph's
            // _sid.
            Hashtable<String, Object> hIhash = this.collectInlineMap(0);

            // hoist each inline that covers the whole paragraph to style
            for(int ihoi = 0; ihoi < hInlines.size(); ihoi++)
            {
                InlineRange hmIns = hInlines.elementAt(ihoi);
                // Only a range whose getRangeLength(0) equals size is hoisted, and size counts
                // non-inline children too. Example: with three children, the range must report a
                // length of 3 from position 0.
                if(hmIns.getRangeLength(0) == size)
                {
                    // is not hoistable if the style of the sid found at position 0 has this inline as a
                    // property and it's different from the one to hoist

                    boolean hoistable = true;
                    Object sidfound = null;

                    if((sidfound = hIhash.get("_sid")) != null)
                    {
                        try
                        {
                            int sid = Integer.parseInt(sidfound.toString());
                            // The paragraph style is looked up with type argument 2; a parse or
                            // lookup failure is swallowed and leaves the range hoistable.
                            RtfStyle paraStyle = this.params.getStyleTableNative().findStyle(sid, 2);

                            if(paraStyle.hasDeepKey(paraStyle.getCharacterProps(), hmIns.key))
                            {
                                if(!paraStyle.getDeepObject(paraStyle.getCharacterProps(), hmIns.key).toString().equals(hmIns.value.toString()))
                                {
                                    hoistable = false;
                                }
                            }
                        }
                        catch(Exception e)
                        {
                        }
                    }

                    RtfStyle thisStyle = this.context.getDomHelper().getUserInfo(node).getCharacterStyle();

                    // Ranges keyed _link, _ref, _sid, _ins, _del, _gentext or _hilite are never
                    // hoisted and stay as inlines.
                    if(hmIns.key.equals("_link") || hmIns.key.equals("_ref") || hmIns.key.equals("_sid") || hmIns.key.equals("_ins") || hmIns.key.equals("_del") || hmIns.key.equals("_gentext") || hmIns.key.equals("_hilite"))
                    {
                        getLogger().detail("  not hoisting (pass 1): " + hmIns.key + ": " + hmIns.value);
                    }
                    else if(!hoistable)
                    {
                        getLogger().detail("  not hoisting (pass 1): " + hmIns.key + ": " + hmIns.value);
                    }
                    else
                    {
                        // The property goes onto the paragraph element's character style and is
                        // dropped from inlineTable so phase 4 does not wrap it again. The removal
                        // key is built as key, dot, value, and only removes the entry if that
                        // string equals the description it was stored under.
                        thisStyle.putObject(thisStyle.getCharacterProps(), hmIns.key, hmIns.value);
                        // Recorded pairs are handed to reduceStacks as its list to ignore.
                        hoistedInlines.push(new Pair<>(hmIns.key, hmIns.value));
                        getLogger().detail("  hoisting (pass 1): " + hmIns.key + ": " + hmIns.value);
                        this.inlineTable.remove(hmIns.key + "." + hmIns.value.toString());
                    }
                }
            }
        }

        // collect all possible orthogonal positions and reduce
        Stack<Stack<Pair<String, Object>>> plist = null;
        Stack<DocumentFragment> flist = null;
        plist = new Stack<>();
        flist = new Stack<>();

        // For every position, the selected properties in wrapping order go into plist and the
        // position's fragment into flist at the same index, so both stacks line up with child
        // positions.
        for(int ireduce = 0; ireduce < size; ireduce++)
        {
            // first fill plist
            Stack<InlineRange> iranges = this.selectInlines(this.collectInlinesAt(ireduce), ireduce);
            Stack<Pair<String, Object>> thispositions = new Stack<>();

            for(int ip = 0; ip < iranges.size(); ip++)
            {
                thispositions.push(new Pair<>(iranges.elementAt(ip).key, iranges.elementAt(ip).value));
            }
            plist.push(thispositions);

            // and fill flist
            flist.push(this.fragments.elementAt(ireduce));
        }

        StackPair pair = new StackPair(plist, flist);
        // With a null result, the table rebuild and the second hoisting pass are skipped, and
        // phase 4 works from inlineTable as the first pass left it.
        pair = this.reduceStacks(pair, hoistedInlines);

        // pair contains paired lists of stacks and fragments
        if(pair != null)
        {
            // RENEW THE INLINETABLE AFTER REDUCTION
            this.inlineTable = new Hashtable<String, InlineRange>();

            // The table is rebuilt from the reduced per-position pairs, keyed by property key, dot
            // and value, so the ranges reflect positions after reduction; pairs without a property
            // key are skipped.
            for(int ix = 0; ix < size; ix++)
            {
                Stack<Pair<String, Object>> slist = pair.getStack(ix);

                for(int six = 0; six < slist.size(); six++)
                {
                    Pair<String, Object> pix = slist.elementAt(six);
                    String pixkey = RtfStyle.toPropertyKey(pix.first());

                    if(pixkey == null)
                    {
                        continue;
                    }

                    String hash_index = pixkey + "." + pix.second().toString();
                    if(this.inlineTable.get(hash_index) == null)
                    {
                        this.inlineTable.put(hash_index, new InlineRange(pixkey, pix.second()));
                    }
                    InlineRange r = this.inlineTable.get(hash_index);
                    r.addPosition(ix);
                }
            }

            Stack<Pair<String, Object>> hoistedInlines2 = new Stack<>(); // collects properties that were hoisted in the second pass
            // The second pass repeats the whole-paragraph hoisting on the rebuilt table, with the
            // same exclusions and the same paragraph-style check as the first pass.
            if(this.params.getParameterBoolean("HoistCommonInlines", true))
            {
                // hoist all common inlines to paragraph style
                Stack<InlineRange> hInlines = this.collectInlinesAt(0);

                Hashtable<String, Object> hIhash = this.collectInlineMap(0);

                // hoist each inline that covers the whole paragraph to style
                for(int ihoi = 0; ihoi < hInlines.size(); ihoi++)
                {
                    InlineRange hmIns = hInlines.elementAt(ihoi);
                    if(hmIns.getRangeLength(0) == size)
                    {
                        // is not hoistable if the style of the sid found at position 0 has this inline
                        // as a property and it's different from the one to hoist

                        boolean hoistable = true;
                        Object sidfound = null;

                        if((sidfound = hIhash.get("_sid")) != null)
                        {
                            try
                            {
                                int sid = Integer.parseInt(sidfound.toString());
                                RtfStyle paraStyle = this.params.getStyleTableNative().findStyle(sid, 2);
                                if(paraStyle.hasDeepKey(paraStyle.getCharacterProps(), hmIns.key))
                                {
                                    if(!paraStyle.getDeepObject(paraStyle.getCharacterProps(), hmIns.key).toString().equals(hmIns.value.toString()))
                                    {
                                        hoistable = false;
                                    }
                                }

                            }
                            catch(Exception e)
                            {
                            }
                        }

                        RtfStyle thisStyle = this.context.getDomHelper().getUserInfo(node).getCharacterStyle();

                        if((hmIns.key.equals("_link") || hmIns.key.equals("_ref")) || (hmIns.key.equals("_sid") || hmIns.key.equals("_ins") || hmIns.key.equals("_del") || hmIns.key.equals("_gentext") || hmIns.key.equals("_hilite")))
                        {
                            getLogger().detail("  not hoisting (pass 2): " + hmIns.key + ": " + hmIns.value);
                        }
                        else if(!hoistable)
                        {
                            getLogger().detail("  not hoisting (pass 2): " + hmIns.key + ": " + hmIns.value);
                        }
                        else
                        {
                            thisStyle.putObject(thisStyle.getCharacterProps(), hmIns.key, hmIns.value);
                            hoistedInlines2.push(new Pair<>(hmIns.key, hmIns.value));
                            getLogger().detail("  hoisting (pass 2): " + hmIns.key + ": " + hmIns.value);
                            this.inlineTable.remove(hmIns.key + "." + hmIns.value.toString());
                        }
                    }
                }
            }
        }

        /*
         * PHASE 4: Building the actual inline chain. <inline>Hello <b>world</b><b><i>!</i></b></inline> and so on.
         */
        DocumentFragment newFrag = this.helper.createDocumentFragment();

        // For each position, selectInlines orders the properties covering it, and wrapInlines
        // returns the innermost inline for that order; the position's fragment is appended there.
        // When matchesStyles accepts the open inlines left by the previous position, they are
        // reused, so equal neighbouring positions end up in the same inline.
        for(int i = 0; i < size; i++)
        {
            // Build the next chain based on this position.
            DocumentFragment dummy = newFrag;
            Stack<InlineRange> rangesAt = this.selectInlines(this.collectInlinesAt(i), i);
            Node dummyNode = this.wrapInlines(i, rangesAt, newFrag, node);

            // Append the data to the wrapped inline nodes.
            dummyNode.appendChild(this.fragments.elementAt(i));
        }

        // Appending the fragment moves all rebuilt children into the paragraph in one step.
        node.appendChild(newFrag);

        getLogger().detail("Optimized result: " + XMLTools.serializeNodeToString(node, true));
    }

    /**
     * Ranges in a row whose getPairAt(pos) values are equal form one sequence, and each sequence
     * becomes one nesting level. Starting from parentNode, a level reuses the last child when it
     * is an inline whose style matches the sequence exactly; otherwise a new inline is appended.
     * The innermost node is returned, or parentNode itself when no range covers pos.
     */
    private Node wrapInlines(int pos, Stack<InlineRange> rangesAt, Node parentNode, Element node) throws UpcastException
    {
        Stack<Stack<InlineRange>> iranglist = new Stack<>();
        Stack<InlineRange> subparts = new Stack<>();
        Pair<String, Object> old = null;
        Node result = parentNode;

        for(int ix = 0; ix < rangesAt.size(); ix++)
        {
            InlineRange range = rangesAt.elementAt(ix);

            if(old != null)
            {
                // Example: pairs (p,1), (p,1), (q,2) give two sequences, [(p,1),(p,1)] and
                // [(q,2)], and so two nesting levels.
                if(range.getPairAt(pos).equals(old))
                {
                    subparts.push(range);
                }
                else
                {
                    // start a new sequence because pairs are different
                    iranglist.push(subparts);
                    subparts = new Stack<>();
                    subparts.push(range);
                    old = range.getPairAt(pos);
                }
            }
            else
            {
                subparts.push(range);
                old = range.getPairAt(pos);
            }
        }

        // push also the last sequence without adding
        if(subparts.size() > 0)
        {
            iranglist.push(subparts);
        }

        // iterate over the sequences
        RtfStyle parent = this.context.getDomHelper().getUserInfo(node).getCharacterStyle();
        for(int ix = 0; ix < iranglist.size(); ix++)
        {
            // Only the last child is looked at, so an inline can be reused only by the position
            // directly following the one that left it open.
            Node child = result.getLastChild();
            if(child != null && child instanceof Element && this.params.getDoc().getInternalName(child).equals("inline") && this.matchesStyles((Element)child, iranglist.elementAt(ix)))
            {
                // we have (a) last child of element (b) that is an element (c) that is internally an "inline" (d) that matches our
                // styles
                result = child;
                continue;
            }

            // create a new inline
            Element nls = this.helper.createElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", "inline");
            XNode l = this.context.getDomHelper().getUserInfo(nls);
            RtfStyle newStyle = this.createInlineStyle(iranglist.elementAt(ix), parent);
            l.setCharacterStyle(newStyle);
            // the inline's own character differences, which IntDtdPreparer turns into markup
            l.setParagraphStyle(newStyle);
            // Each new level's style is built on the previous new one, so nested inlines inherit
            // outer properties; on reuse, parent is left unchanged.
            parent = newStyle;
            result = result.appendChild(nls);
        }

        return result;
    }

    /**
     * Creates a style whose parent is parentStyle and puts every range's key and value into its
     * character properties; a later range with the same key overwrites an earlier one.
     */
    protected RtfStyle createInlineStyle(Stack<InlineRange> inlines, RtfStyle parentStyle)
    {
        RtfStyle result = new RtfStyle(this.params, parentStyle);

        for(int i = 0; i < inlines.size(); i++)
        {
            InlineRange thisInline = inlines.elementAt(i);

            result.putObject(result.getCharacterProps(), thisInline.key, thisInline.value);
        }

        return result;
    }

    /**
     * Gathers the node's character properties under their property keys and checks them against
     * the wanted ranges. A missing key fails at once, an equal value consumes the key, and the
     * node matches only if every property was consumed. Example: a node with p=1 and q=2, wanted
     * as [p=1], keeps q and does not match; wanted as [p=1, q=2], it matches.
     */
    protected boolean matchesStyles(Element node, Stack<InlineRange> inlines) throws UpcastException
    {
        RtfStyle nodeStyle = this.context.getDomHelper().getUserInfo(node).getCharacterStyle();
        Hashtable<String, Object> props = new Hashtable<>();

        for(String key : (Set<String>)nodeStyle.getCharacterProps().keySet())
        {
            String pkey = RtfStyle.toPropertyKey(key);
            Object value = nodeStyle.getCharacterProps().get(pkey);

            if(pkey != null)
            {
                props.put(pkey, value);
            }
        }

        for(int i = 0; i < inlines.size(); i++)
        {
            InlineRange thisInline = inlines.elementAt(i);
            Object thisValue = null;

            if((thisValue = props.get(thisInline.key)) == null)
            {
                return false;
            }
            // equals compares the objects themselves, so a value of another type that prints the
            // same does not consume the key.
            if(thisValue.equals(thisInline.value))
            {
                props.remove(thisInline.key);
            }
        }

        // check if we have processed all properties; if we did, this inline matches the styles
        if(props.size() != 0)
        {
            return false;
        }

        return true;
    }

    private Stack<InlineRange> selectInlines(Stack<InlineRange> iranges, int position)
    {
        Stack<InlineRange> result = new Stack<>();

        // Consumes iranges and returns it reordered: keys starting with _ref or _link first, then
        // _sid, _noterefinst and _gentext, then the rest by descending getRangeLength(position).
        if(this.params.getParameterString("InlineResolutionAlgorithm", "preferBiggestRange").equals("preferBiggestRange"))
        {
            // Move all link and ref targets onto the stack first.
            for(int i = 0; i < iranges.size(); i++)
            {

                InlineRange ins = iranges.elementAt(i);
                if(ins.key.startsWith("_ref") || ins.key.startsWith("_link"))
                {
                    result.push(iranges.elementAt(i));
                    // The i-- compensates for the removal so the element that slid into slot i is
                    // not skipped.
                    iranges.removeElementAt(i--);
                }
            }

            // Move sid, noterefinst and gentexts other than note numbers onto the stack.
            for(int i = 0; i < iranges.size(); i++)
            {
                InlineRange ins = iranges.elementAt(i);
                // && binds tighter than ||, so the four note-number exclusions apply only to
                // _gentext; a _gentext with one of those values is left for the length ordering.
                if(ins.key.startsWith("_sid") || ins.key.startsWith("_noterefinst") || ins.key.startsWith("_gentext") && !ins.value.equals("upcast-NOTENUMBER") && !ins.value.equals("upcast-FOOTNOTENUMBER") && !ins.value.equals("upcast-ENDNOTENUMBER") && !ins.value.equals("upcast-ANNOTATIONNUMBER"))
                {
                    result.push(iranges.elementAt(i));
                    iranges.removeElementAt(i--);
                }
            }

            while(iranges.size() > 0)
            {
                int maxRange = 0;
                int maxRangeIndex = 0;
                boolean equalRange = false;

                for(int i = 0; i < iranges.size(); i++)
                {
                    int thisRange;
                    // The strict comparison keeps the earliest index among equal lengths, and when
                    // every length is 0, index 0 is taken. Example: lengths [2,5,5] pick index 1,
                    // then [2,5] pick index 1, then the 2. Since inlineTable is a Hashtable, the
                    // input order is its enumeration order, not insertion order.
                    if((thisRange = iranges.elementAt(i).getRangeLength(position)) > maxRange)
                    {
                        maxRange = thisRange;
                        maxRangeIndex = i;
                    }
                }

                result.push(iranges.elementAt(maxRangeIndex));
                iranges.removeElementAt(maxRangeIndex);
            }
        }
        else
        {
            // Any other parameter value is warned about and removed, so the lookup falls back to
            // the default given above, and the selection is repeated.
            getLogger().warn("inline resolution algorithm 'preferSameRange' not yet supported. " + "Using 'preferBiggestRange' instead.");
            this.params.removeParameter("InlineResolutionAlgorithm");
            return this.selectInlines(iranges, position);
        }

        return result;
    }

    /**
     * Returns every range in inlineTable for which covers(position) holds, in Hashtable
     * enumeration order.
     */
    private Stack<InlineRange> collectInlinesAt(int position)
    {
        Stack<InlineRange> result = new Stack<>();
        Enumeration<String> e = this.inlineTable.keys();
        while(e.hasMoreElements())
        {
            String ikey = e.nextElement();
            InlineRange ivalue_t = this.inlineTable.get(ikey);

            if(ivalue_t.covers(position))
            {
                result.push(ivalue_t);
            }
        }
        return result;
    }

    /**
     * Similar in functionality to collectInlinesAt(pos) but instead returns a Hashtable<key, value>.
     */
    private Hashtable collectInlineMap(int pos)
    {
        // If two ranges with the same property key cover pos, the one enumerated later overwrites
        // the value of the earlier one.
        Hashtable result = new Hashtable();
        Enumeration<String> e = this.inlineTable.keys();
        while(e.hasMoreElements())
        {
            String ikey = e.nextElement();
            InlineRange ivalue_t = this.inlineTable.get(ikey);

            if(ivalue_t.covers(pos))
            {
                result.put(ivalue_t.key, ivalue_t.value);
            }
        }
        return result;
    }

    /**
     * Works on the given table in place and returns that same table. For every non-_sid range and
     * every position with a stored character style, a different value for the same key in that
     * style removes positions from the range, so the character style's value wins.
     */
    private Hashtable resolveConflicts(Hashtable<String, InlineRange> inlines, int size, Vector<RtfStyle> charStyles)
    {
        Enumeration e = inlines.keys();
        while(e.hasMoreElements())
        {
            String curKey = (String)e.nextElement();
            InlineRange thisInline = inlines.get(curKey);

            // dont optimize sid
            if(thisInline.key.equals("_sid"))
            {
                continue;
            }

            for(int i = 0; i < size; i++)
            {
                RtfStyle charS = charStyles.elementAt(i);
                if(charS == null)
                {
                    continue;
                }
                // c is looked up by the description of this position's _sid; its range length from
                // i decides the second position removed below.
                InlineRange c = inlines.get(charS.describeProperty("_sid"));

                if(thisInline.covers(i) && charS.hasDeepKey(charS.getCharacterProps(), thisInline.key))
                {
                    if(this.logger.isDebugEnabled())
                    {
                        getLogger().detail(thisInline.key + ": here=" + thisInline.value.toString() + " cs=" + charS.getDeepObject(charS.getCharacterProps(), thisInline.key).toString());
                    }
                    // Values are compared by their string forms, so objects that print the same
                    // count as equal.
                    if(!charS.getDeepObject(charS.getCharacterProps(), thisInline.key).toString().equals(thisInline.value.toString()))
                    {
                        // On a conflict, both i and the last position of the run of c from i,
                        // which has the same character style, are removed from the range, where c
                        // is the range of this position's _sid.
                        thisInline.removeAt(i);
                        // Example: a range p=1 covers positions 0 to 3, and the style at position
                        // 1 has p=0. If c.getRangeLength(1) is 2, positions 1 and 2 are removed.
                        thisInline.removeAt(i + c.getRangeLength(i) - 1);
                    }
                }
            }
        }

        return inlines;
    }

    protected StackPair reduceStacks(StackPair stackPair, Vector listToIgnore)
    {
        return null;
    }

    public final LogSource getLogger()
    {
        return this.logger;
    }
}
