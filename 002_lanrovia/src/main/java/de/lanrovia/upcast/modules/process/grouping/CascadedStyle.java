/*
 * Works out which RTF styles apply to a document node by combining the node's paragraph and
 * character styles with the styles already worked out for its parent. A root instance comes from
 * create. Each further instance is built from a node, or from explicit styles, plus a parent
 * instance, so styles flow down a chain of objects that share one Pipeline and RtfImporter. The
 * effective style is the accumulated result; the local, inherited, table and direct styles are
 * kept apart so that child instances can build on them.
 */
package de.lanrovia.upcast.modules.process.grouping;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.upcast.rtf.RtfStyle;
import de.lanrovia.util.markup.XNode;

import org.w3c.dom.Node;

/*
 * Holds the effective, local, inherited, table and direct styles of a node, cascaded from a parent CascadedStyle.
 */

public class CascadedStyle {
    private RtfStyle effectiveStyle = null;
    private RtfStyle localStyle = null;
    private RtfStyle inheritedStyle = null;
    private RtfStyle tableStyle = null;
    private RtfStyle directStyle = null;
    RtfImporter context = null;
    Pipeline pipeline = null;
    
    public static CascadedStyle create(Pipeline p, RtfImporter c) {
        return new CascadedStyle(p, c);
    }
    /**
     * A missing importer is created from the pipeline. The effective, local and inherited styles
     * start as one shared empty RtfStyle object, while the table and direct styles stay null
     * because applyStyles never runs for instances made here.
     */
    private CascadedStyle(Pipeline p, RtfImporter c) {
        pipeline = p;
        if (c==null)
            context = new RtfImporter(pipeline);
        else
            context = c;
        RtfStyle sharedStyle = new RtfStyle(context);
        inheritedStyle = sharedStyle;
        localStyle = sharedStyle;
        effectiveStyle = sharedStyle;
    }
    
    /*
     * Constructs the cascaded style from the indexed and override styles stored in the markup info of the given node.
     */
    public CascadedStyle(Node startLevel, CascadedStyle parentStyle) {
        pipeline = parentStyle.getPipeline();
        context = parentStyle.getContext();
        // The node's markup info supplies both inputs: its paragraph style serves as the indexed
        // style and its character style as the override.
        XNode mi = this.pipeline.getDomHelper().getUserInfo(startLevel);
        RtfStyle indexedStyle = mi.getParagraphStyle();
        RtfStyle overrideStyle = mi.getCharacterStyle();
        applyStyles(indexedStyle,overrideStyle, parentStyle);
    }
    
    /*
     * Constructs the cascaded style from the given indexed and override styles.
     */
    public CascadedStyle(RtfStyle indexedStyle, RtfStyle overrideStyle, CascadedStyle parentStyle) {
        pipeline = parentStyle.getPipeline();
        context = parentStyle.getContext();
        applyStyles(indexedStyle, overrideStyle, parentStyle);
    }
    private CascadedStyle applyStyles(RtfStyle indexedStyle, RtfStyle overrideStyle, CascadedStyle parent) {
        // the indexed style is looked up in the style table; the override style is applied directly;
        // the effective style merges the parent's effective style with the indexed, local and inherited styles
        int indexedStyleId = 0;
        int directStyleId = 0;
        int styleId = -1;
        // styleId is assigned only inside the short-circuit, so it stays -1 when indexedStyle is
        // null. A negative id counts as not found, and the table lookup uses the id together with
        // the style type.
        boolean indexedFound = indexedStyle!=null && (styleId = indexedStyle.getStyleId(false)) >= 0;
        boolean directFound = overrideStyle!=null;
        if (indexedFound)
            tableStyle = context.getStyleTableNative().getStyle(styleId,indexedStyle.getStyleType());
        else
            tableStyle = new RtfStyle(context);
        if (directFound)
            directStyle = overrideStyle;
        else
            directStyle = new RtfStyle(context);
        if (parent==null)
            inheritedStyle = new RtfStyle(context);
        else
            inheritedStyle = parent.getInheritedStyle();
        // With a table match, the local style becomes the table style and the parent's inherited
        // style is passed through removeStyleProps against it. Without a match, the local style is
        // the parent's or a new empty one.
        if (indexedFound) {
            localStyle = tableStyle;
            inheritedStyle = RtfStyle.removeStyleProps(inheritedStyle, localStyle);
        }
        else if (parent==null) {
            localStyle = new RtfStyle(context);
        }
        else
            localStyle = parent.getLocalStyle();
        // The override is merged into whatever inherited style the previous step produced, so with
        // a table match it lands on the filtered inherited style.
        if (directFound) {
            inheritedStyle = RtfStyle.mergeAllProps(inheritedStyle, overrideStyle);
        }
        else if (!indexedFound && parent==null) {
            inheritedStyle = new RtfStyle(context);
        }
        else if (!indexedFound) {
            inheritedStyle = parent.getInheritedStyle();
        }
        if (parent==null)
            effectiveStyle = new RtfStyle(context);
        else {
            effectiveStyle = parent.getEffectiveStyle();
        }
        // indexedStyle is merged even when its id was not found in the table, unlike the local
        // style below.
        if (indexedStyle!=null)
            effectiveStyle = RtfStyle.mergeAllProps(effectiveStyle,indexedStyle);
        if (indexedFound)
            effectiveStyle = RtfStyle.mergeAllProps(effectiveStyle,localStyle);
        if (directFound)
            effectiveStyle = RtfStyle.mergeAllProps(effectiveStyle, inheritedStyle);
        return this;
    }
    
    public final RtfStyle getEffectiveStyle() {
        return effectiveStyle;
    }
    
    public final void setEffectiveStyle(RtfStyle style) {
        effectiveStyle = style;
    }
    
    public final RtfStyle getLocalStyle() {
        return localStyle;
    }
    
    public final RtfStyle getTableStyle() {
        return tableStyle;
    }
    
    public final void setLocalStyle(RtfStyle style) {
        localStyle = style;
    }
    
    public final RtfStyle getInheritedStyle() {
        return inheritedStyle;
    }
    public final RtfStyle getDirectStyle() {
        return directStyle;
    }
    public final void setInheritedStyle(RtfStyle style) {
        inheritedStyle = style;
    }
    
   /*
    * This only clones the effective, local and inherited styles.
    */
    public Object clone() throws CloneNotSupportedException {
        CascadedStyle newInstance = CascadedStyle.create(pipeline, context);
        newInstance.setEffectiveStyle((RtfStyle)this.getEffectiveStyle().clone());
        newInstance.setLocalStyle((RtfStyle)this.getLocalStyle().clone());
        newInstance.setInheritedStyle((RtfStyle)this.getInheritedStyle().clone());
        return newInstance;
    }
    public final RtfImporter getContext() {
        return context;
    }
    public final Pipeline getPipeline() {
        return pipeline;
    }
}
