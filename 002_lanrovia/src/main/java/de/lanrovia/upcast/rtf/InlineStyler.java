/*
 * Builds the marker elements for a run of RTF text in the output DOM. shouldEnd first checks the
 * inherited level and tracked state; depending on them, it finishes and hands the decision to the
 * parent, a new TableLayout or a new ListBuilder. Otherwise it appends a "par" marker, or styled
 * content, under currentNode, writes out the baseline nodes and opens a fresh inline node. Styles
 * are resolved against the module's style table. A default plain style is built whenever the table
 * has no entry. The paragraph differences go onto the paragraph ancestor and the character
 * differences into "inline" markers. finish flushes text and runs InlineCleaner over the paragraph
 * ancestor.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.markup.XNode;
import de.lanrovia.util.style.CSSPropertyFilter;
import de.lanrovia.upcast.treeprocessors.InlineCleaner;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class InlineStyler extends RtfHandler {

    public InlineStyler(RtfHandler parent, LayoutContext lc, Node currentNode) {
        super(parent, lc, currentNode);
    }

    @Override
    public boolean shouldEnd() {
        Node newNode = null;
        int newDepth = 0;
        RtfHandler parent = getParent();

        updateState();

        int paraLevel = 0;
        RtfStyle paraStyle = null;

        try {
            newDepth = getContext().getCurrentStyle().readParagraphId(true);
            paraStyle = getModule().getStyleTableNative().getStyle(newDepth, 2);
        } catch (Exception ex) {
        }

        RtfStyle currentStyle = getContext().getCurrentStyle();
        if (paraStyle == null)
            paraStyle = currentStyle;
        // Only the current style's outline level drives the branches below.
        paraLevel = currentStyle.getOutlineLevel();
        // Runs when the inherited savedLevel exceeds depth and the parent is not an
        // RtfBlockHandler. The parent decides if the fragment has content; an empty fragment goes
        // to a new TableLayout on the insert node.
        if ((savedLevel > depth) && !(parent instanceof RtfBlockHandler))
            if (getFragment().hasChildNodes()) {
                finish();

                return parent.shouldEnd();
            } else {
                finish();
                return (new TableLayout(parent, getContext(), getInsertNode())).shouldEnd();
            }

        // With trackedState set, level 0 either finishes and notifies the parent, returning true
        // whatever the parent answers, or passes an empty fragment to a new ListBuilder. A nonzero
        // level clears trackedState. Every path that continues disables the baseline tracker.
        if (trackedState) {
            if (paraLevel == 0) {
                if (getFragment().hasChildNodes()) {
                    finish();
                    parent.shouldEnd();
                    return true;
                } else
                    return (new ListBuilder(this, getContext(), currentNode)).shouldEnd();
            } else {
                trackedState = false;
                getContext().getBaselineTracker().setEnabled(false);
            }
        } else
            getContext().getBaselineTracker().setEnabled(false);

        if (!hasParagraphAncestor(currentNode)) {
            int lvl = paraLevel;

            // lvl keeps paraLevel only with no parent or with an XmlPartDest parent of part type
            // 0; any other parent gives 0. For example, paraLevel 2 under a ListParagraph parent
            // yields a par marker with indent level 0.
            if (getParent() != null)
                if (!((getParent() instanceof XmlPartDest) && (((XmlPartDest) getParent()).getPartType() == 0)))
                    lvl = 0;
                else
                    lvl = paraLevel;

            currentNode = appendParMarker(currentNode, getContext().getCurrentStyle(), lvl);

            // The pending node moves into the new par only at a positive level, and is then
            // cleared so it is appended once.
            if ((lvl > 0) && (getContext().getPendingNode() != null)) {
                currentNode.appendChild(getContext().getPendingNode());
                getContext().setPendingNode(null);
            }

            currentNode = appendIndexedNode(currentNode, getContext().getCurrentStyle());

        } else
            currentNode = appendStyledNode(currentNode, getContext().getCurrentStyle());


        // With no RtfBlockHandler in the chain, the baseline's start and end nodes go into this
        // node and a fresh RtfSavedState takes over. Inside one, the baseline is left untouched.
        if (!isInsideFloater()) {
            currentNode.appendChild(getContext().getBaselineTracker().getBaseline().getStartNode());
            currentNode.appendChild(getContext().getBaselineTracker().getBaseline().getEndNode());

            getContext().getBaselineTracker().setBaseline(new RtfSavedState(getConfig()));
        }

        currentNode = finishNode(currentNode);

        return true;
    }

    private Node finishNode(Node n) {
        try {
            getContext().startInline();
            getContext().setPendingNode(getConfig().createTextNode(""));
        } catch (Exception e) {
            getLogger().message(-68, new Object[]{getModule().makePositionString(), e.getMessage()});
        }

        // The inline node is appended and returned even when startInline failed and only the log
        // message was written.
        n.appendChild(getContext().getInlineNode());

        return getContext().getInlineNode();
    }

    public Node appendParMarker(Node n, RtfStyle paraBaselineStyle, int lvl) {
        try {
            // The XNode gets the indent level, the resolved style as base and the baseline's
            // changes against it as paragraph style. The new element is returned, so later nodes
            // nest inside it. On UpcastException nothing is appended and n is returned.
            Element xparn = getConfig().createElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", "par");
            XNode p = getModule().getXNode(xparn);
            int id = paraBaselineStyle.readParagraphId(true);

            RtfStyle realStyle = null;

            try {
                realStyle = getModule().getStyleTableNative().getStyle(id, 2);
            } catch (Exception e) {
                realStyle = null;
                getLogger().message(-129, new Object[]{new Integer(id)});
            }

            RtfStyle bstyle = paraBaselineStyle.mergeInheritedStyle();
            p.setIndentLevel(lvl);
            // Without a style-table entry, a default style (stylesheet loaded, then reset to
            // plain) is used, and its own paragraph id replaces the one read from the baseline.
            if (realStyle == null) {
                realStyle = new RtfStyle(getModule());
                realStyle.loadFromStylesheet();
                realStyle.resetToPlain();
                id = realStyle.readParagraphId(true);
            }
            p.setBaseStyle(realStyle.mergeInheritedStyle());
            p.setParagraphStyle(bstyle.extractChanges(realStyle.mergeInheritedStyle()));

            // A null result from extractChanges is replaced with an empty style, so setParagraphId
            // below always has a target.
            if (p.getParagraphStyle() == null)
                p.setParagraphStyle(new RtfStyle(getModule()));

            p.getParagraphStyle().setParagraphId(id);

            n = n.appendChild(xparn);
        } catch (UpcastException e) {
        }
        return n;
    }

    public Node appendInlineMarker(Node n, RtfStyle paraBaselineStyle, RtfStyle charDeltaStyle) {
        try {
            Element xparn = getConfig().createElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", "inline");
            XNode p = getModule().getXNode(xparn);
            p.setBaseStyle(paraBaselineStyle.mergeInheritedStyle());
            p.setParagraphStyle(charDeltaStyle.copyStyle());
            n = n.appendChild(xparn);
        } catch (UpcastException e) {
        }
        return n;
    }

    private Node appendIndexedNode(Node n, RtfStyle paraStyle) {
        // The indexlevel attribute is set on the paragraph ancestor only for a positive tracker
        // index level.
        if (getContext().getBaselineTracker().getIndexLevel() > 0) {
            Element parn = getParagraphAncestor(n);
            getModule().getDoc().setInternalAttribute(parn, "indexlevel", Integer.toString(getContext().getBaselineTracker().getIndexLevel()));
        }
        return appendStyledNode(n, paraStyle);
    }

    public void applyStyleToElement(Element e, RtfStyle bstyle) {
        RtfStyle realStyle = null;

        RtfStyle origStyle = null;
        try {
            realStyle = getModule().getStyleTableNative().getStyle(bstyle.readParagraphId(true), 2);
        } catch (Exception e1) {
            realStyle = null;
        }

        if (realStyle == null) {
            realStyle = new RtfStyle(getModule());
            realStyle.loadFromStylesheet();
            realStyle.resetToPlain();
        }

        // Keeps only paragraph-level differences. Character properties are cleared because
        // appendStyledNode writes character differences into inline markers.
        RtfStyle paraDeltaStyle = (bstyle).mergeInheritedStyle().extractChanges(realStyle);

        if (paraDeltaStyle == null)
            paraDeltaStyle = new RtfStyle(getModule());

        paraDeltaStyle.getCharacterProps().clear();

        XNode xml = null;
        try {
            xml = getModule().getXNode(e);
        } catch (UpcastException e1) {
            xml = null;
        }

        // Both styles get the baseline's paragraph id, even when realStyle is the default built
        // above.
        realStyle.setParagraphId(bstyle.readParagraphId(true));
        paraDeltaStyle.setParagraphId(bstyle.readParagraphId(true));

        if (xml != null) {
            xml.setBaseStyle(realStyle);
            xml.setParagraphStyle(paraDeltaStyle);
        }
    }

    private Node appendStyledNode(Node n, RtfStyle bstyle) {
        RtfStyle paraStyle = null;
        RtfStyle baseStyle = null;
        RtfStyle realParaStyle = null;
        RtfStyle realCharStyle = null;

        Element parn = getParagraphAncestor(n);

        RtfStyle origStyle = null;

        try {
            realParaStyle = getModule().getStyleTableNative().getStyle(bstyle.readParagraphId(true), 2);
        } catch (Exception e) {
            realParaStyle = null;
        }

        try {
            realCharStyle = getModule().getStyleTableNative().getStyle(bstyle.readCharacterId(true), 1);
        } catch (Exception e) {
            realCharStyle = null;
        }

        // Four cases pick the base style. With both table styles found, the character properties
        // are merged into the paragraph style. With only a character style, it is merged into a
        // default paragraph style. With neither, the default is used. With only a paragraph style,
        // that style is used alone.
        if (realParaStyle != null && realCharStyle != null)
            baseStyle = paraStyle = RtfStyle.mergeCharProps(realParaStyle, realCharStyle);
        else if (realParaStyle == null && realCharStyle != null) {
            realParaStyle = new RtfStyle(getModule());
            realParaStyle.loadFromStylesheet();
            realParaStyle.resetToPlain();
            baseStyle = paraStyle = RtfStyle.mergeCharProps(realParaStyle, realCharStyle);
        } else if (realParaStyle == null && realCharStyle == null) {
            realParaStyle = new RtfStyle(getModule());
            realParaStyle.loadFromStylesheet();
            realParaStyle.resetToPlain();
            baseStyle = paraStyle = realParaStyle;
        } else
            baseStyle = paraStyle = realParaStyle;

        // The merged current style is diffed against the base; a null delta means no inline marker
        // is appended below.
        RtfStyle charDeltaStyle = bstyle.mergeInheritedStyle()
                .diffFrom(baseStyle,
                        new CSSPropertyFilter(1, new String[]{"_sid"})
                        , true);

        if (getLogger().isDebugEnabled())
            getLogger().detail("style " + bstyle.mergeInheritedStyle() + " - base " + baseStyle + " = " + charDeltaStyle);

        // drop properties that the character style already supplies
        if ((charDeltaStyle != null) && (realCharStyle != null)) {
            if (getLogger().isDebugEnabled())
                getLogger().detail(" **filtering charstyle inlines**");
            charDeltaStyle = charDeltaStyle.diffFrom(realCharStyle, new CSSPropertyFilter(1, new String[]{"_sid"}), false);
        }
        if (getLogger().isDebugEnabled())
            getLogger().detail("  finalinlinedeltastyle " + charDeltaStyle);

        if (parn != null)
            applyStyleToElement(parn, bstyle);

        // The inline marker goes under the paragraph ancestor, not under n. Without a delta, the
        // container ancestor of n becomes the next insertion point.
        if (charDeltaStyle != null)
            n = appendInlineMarker(parn, bstyle, charDeltaStyle);
        else
            n = getContainerAncestor(n);

        return n;
    }

    @Override
    public void finish() {
        // Captured before flushText and super.finish run; its paragraph ancestor then goes to
        // InlineCleaner, and a null ancestor skips the cleaner.
        Node node = getCurrentNode();

        getContext().flushText();

        super.finish();


        try {
            runPostProcessor(getParagraphAncestor(node));
        } catch (UpcastException e) {
        }
    }

    private void runPostProcessor(Element baseLarn) throws UpcastException {
        if (baseLarn == null)
            return;
        InlineCleaner pp = new InlineCleaner(getOutput(), getModule(), getConfig());
        pp.cleanElement(baseLarn);
    }

    @Override
    public void handleCommand(int command, Object arg1, Object arg2) {
        switch (command) {
            case 3:
                // Command 3 finishes a ListParagraph parent instead of this handler. Commands 35
                // and 18 go to the base class, and any other command is ignored.
                if (getParent() instanceof ListParagraph)
                    getParent().finish();
                else
                    finish();
                break;
            case 35:
            case 18:
                super.handleCommand(command, arg1, arg2);
                break;
        }
    }

    private boolean isInsideFloater() {
        // Walks this handler and then its parents; any RtfBlockHandler in the chain gives true.
        RtfHandler h = this;
        while (h != null) {
            if (h instanceof RtfBlockHandler)
                return true;
            h = h.getParent();
        }
        return false;
    }
}
