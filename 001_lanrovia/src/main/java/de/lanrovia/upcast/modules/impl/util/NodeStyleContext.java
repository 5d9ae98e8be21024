package de.lanrovia.upcast.modules.impl.util;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.upcast.modules.process.grouping.CascadedStyle;
import de.lanrovia.upcast.rtf.RtfStyle;

import java.util.Map;

import org.w3c.dom.Node;

/**
 * The cascaded style of one node as the UPL context and the XML serializer see it, with the CSS,
 * override and class views read from it. Inside a "cell" the cell's own vertical alignment
 * does not reach the content.
 */
public class NodeStyleContext extends CascadedStyle
{
    public static NodeStyleContext createRoot(Pipeline p, RtfImporter importer)
    {
        return new NodeStyleContext(null, null, CascadedStyle.create(p, importer), null);
    }

    /**
     * The context of node, from the styles in its markup info and the context of its parent topNode.
     */
    public NodeStyleContext(Node node, CascadedStyle parentContext, Node topNode)
    {
        super(node, outsideCell(parentContext, topNode));
    }

    public NodeStyleContext(RtfStyle diffStyle, RtfStyle fullStyle, CascadedStyle parent, Node parentNode)
    {
        super(diffStyle, fullStyle, outsideCell(parent, parentNode));
    }

    /**
     * For the content of an internal "cell" element: a copy of the parent context without the
     * cell's vertical-align in local and inherited style, and baseline in the effective style.
     */
    private static CascadedStyle outsideCell(CascadedStyle parent, Node parentNode)
    {
        if (parentNode == null || parentNode.getNodeType() != Node.ELEMENT_NODE || !"cell".equals(UpcastDocument.getInternalNodeName(parentNode)))
            return parent;
        try
        {
            CascadedStyle copy = (CascadedStyle) parent.clone();
            copy.getLocalStyle().removeKey(copy.getLocalStyle().getParagraphProps(), "vertical-align");
            copy.getInheritedStyle().removeKey(copy.getInheritedStyle().getParagraphProps(), "vertical-align");
            copy.getEffectiveStyle().putString(copy.getEffectiveStyle().getParagraphProps(), "vertical-align", "baseline");
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            return parent;
        }
    }

    /** The computed style: all properties in effect at the node. */
    public final RtfStyle getCssStyle()
    {
        return getEffectiveStyle();
    }

    public final RtfStyle getOverrideStyle()
    {
        return getDirectStyle();
    }

    public final RtfStyle getClassStyle()
    {
        return getTableStyle();
    }

    public final RtfStyle getOverrideDeclaration()
    {
        return getDirectStyle();
    }

    public final RtfStyle getClassDeclaration()
    {
        return getTableStyle();
    }

    /** CSS property name to CSSValue. */
    public final Map getComputedValues()
    {
        return getEffectiveStyle().getAllProperties(null);
    }

    public final Map getOverrideValues()
    {
        return getDirectStyle().getAllProperties(null);
    }

    public final Map getClassValues()
    {
        return getTableStyle().getAllProperties(null);
    }

    /** Keeps the subclass, so that a copied XNode layout is still a NodeStyleContext. */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        NodeStyleContext copy = createRoot(getPipeline(), getContext());
        copy.setEffectiveStyle((RtfStyle) getEffectiveStyle().clone());
        copy.setLocalStyle((RtfStyle) getLocalStyle().clone());
        copy.setInheritedStyle((RtfStyle) getInheritedStyle().clone());
        return copy;
    }
}
