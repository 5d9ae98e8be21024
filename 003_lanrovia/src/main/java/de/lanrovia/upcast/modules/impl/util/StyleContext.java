/*
 * Holds the cascaded RTF style state of one node during a document walk. It keeps the style-table
 * entry named by the node's style index (own), its override style, and the local, inherited and
 * combined styles, and builds CSS maps of the last three on demand. A root context comes from
 * create. A child context is derived from its parent's context plus the node's style and override
 * through computeStyles, after applyCellAlignment has substituted an adjusted parent copy for cell
 * elements. Setters replace a style and drop its cached CSS map.
 */
package de.lanrovia.upcast.modules.impl.util;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.modules.impl.RTFImporter;
import de.lanrovia.upcast.rtf.RTFStyle;
import de.lanrovia.util.markup.XNode;
import de.lanrovia.util.style.CSSProperties;
import de.lanrovia.util.style.CSSPropertyFilter;

import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StyleContext
{
    private RTFStyle    combined = null;
    private RTFStyle    local    = null;
    private RTFStyle    inherited = null;
    private RTFStyle    own      = null;
    private RTFStyle    override = null;

    /**
     * Package-private; handed unchanged to every context derived from this one.
     */
    RTFImporter         importer = null;
    Pipeline            pipeline = null;

    /**
     * Filled by the matching get...Css method and reset to null by the setter of the same style;
     * changes made inside a returned RTFStyle do not clear them.
     */
    private Map         combinedCss = null;
    private Map         inheritedCss = null;
    private Map         localCss = null;

    /**
     * Starts a root context; a null importer makes the constructor create a new RTFImporter for
     * the pipeline.
     */
    public static StyleContext create(Pipeline p, RTFImporter importer)
    {
        return new StyleContext(p, importer);
    }

    private StyleContext(Pipeline p, RTFImporter importer)
    {
        this.pipeline = p;

        if (importer == null)
            this.importer = new RTFImporter(pipeline);
        else
            this.importer = importer;

        // The three roles start as one shared empty RTFStyle, while own and override stay null in
        // a root context; clone replaces the three with separate copies.
        inherited = local = combined = new RTFStyle(this.importer);

        // Registers the css, csso and cssc prefixes on the importer's document for every root
        // context, clones included.
        this.importer.getDoc().getNamespaceContext().addNamespace("css", "http://www.vendor.example/namespace/2006/upcast-css");
        this.importer.getDoc().getNamespaceContext().addNamespace("csso", "http://www.vendor.example/namespace/2006/upcast-cssoverride");
        this.importer.getDoc().getNamespaceContext().addNamespace("cssc", "http://www.vendor.example/namespace/2006/upcast-cssclass");
    }

    /**
     * relativeTo supplies the stored style, override style and class attributes. node is only
     * checked for being a cell, and parentStyle supplies pipeline, importer and the styles passed
     * down.
     */
    public StyleContext(Node relativeTo, StyleContext parentStyle, Node node)
    {
        this.pipeline = parentStyle.getPipeline();
        this.importer = parentStyle.getImporter();

        this.combinedCss = null;
        this.inheritedCss = null;
        this.localCss = null;

        XNode xNode = this.pipeline.getUpcastDocument().getXNode(relativeTo);

        // These locals shadow the fields; they are the inputs for computeStyles, which sets the
        // fields.
        RTFStyle local = xNode.getStyle();
        RTFStyle override = xNode.getOverrideStyle();

        int rtfStyleIndex = -1;
        String classStyle = null;
        String rawClass = null;

        if (relativeTo instanceof Element)
        {
            // Short-circuit: rawclass is read only when classStyle is absent, so when both exist
            // the class name comes from classStyle.
            if (((classStyle = pipeline.getUpcastDocument().getInternalAttribute((Element) relativeTo, "classStyle", null)) != null)
                    || ((rawClass = pipeline.getUpcastDocument().getInternalAttribute((Element) relativeTo, "rawclass", null)) != null))
            {
                if (local == null)
                {
                    local = new RTFStyle(this.importer);
                }
                else
                {
                    // Later changes go to local.copy() rather than to the style held by the XNode.
                    local = local.copy();
                }
                
                if ((rtfStyleIndex = local.getStyleIndex(false)) == -1)
                {
                    // if there was an RTFStyle set, then we do use that instead of the resolved information 
                    // to avoid informationLoss
                    String className = rawClass != null ? rawClass
                            : classStyle != null ? CSSProperties.normalizeSingleClassValue(classStyle) : null;

                    if (className != null)
                    {
                        // findStyleIndex's result is stored in rtfStyleIndex inside the getStyle
                        // call. The found style's type selects which of local's style slots
                        // receives the index; no style found, or a type outside the four cases,
                        // leaves local unchanged.
                        RTFStyle cssStyle = importer
                                .getStyleTableNative()
                                .getStyle(
                                        (rtfStyleIndex = importer
                                                .getStyleTableNative()
                                                .findStyleIndex(className, 0)),
                                        0);

                        if (cssStyle != null)
                        {
                            switch (cssStyle.getStyleType())
                            {
                            case 1:
                                // set the detected character style
                                local.setCharacterStyle(rtfStyleIndex);
                                break;

                            case 2:
                                // set the detected row style
                                local.setRowStyle(rtfStyleIndex);
                                break;

                            case 3:
                                // set the detected table style
                                local.setTableStyle(rtfStyleIndex);
                                break;

                            case 4:
                                local.setParagraphStyle(rtfStyleIndex);
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Cell handling looks at node, while the styles come from relativeTo.
        computeStyles(local, override, applyCellAlignment(node, parentStyle));
    }

    /**
     * For an element whose internal name is cell, returns a clone of ctx with vertical-align
     * removed from local and inherited and set to baseline in combined; otherwise returns ctx. An
     * exception is ignored, and then ctx or the partly changed clone is returned.
     */
    private StyleContext applyCellAlignment(Node node, StyleContext ctx)
    {
        StyleContext returnValue = ctx;

        if (node != null && node instanceof Element)
        {
            if (ctx.getPipeline().getUpcastDocument().getInternalNodeName(node).equals("cell") == true)
            {
                try
                {
                    returnValue = (StyleContext) ctx.clone();
                    returnValue.getLocal().removeProperty(returnValue.getLocal().getProperties(), "vertical-align");
                    returnValue.getCombined().setProperty(
                            returnValue.getCombined().getProperties(),
                            "vertical-align",
                            "baseline");
                            returnValue.getInherited().removeProperty(returnValue.getInherited().getProperties(), "vertical-align");
                }
                catch (Exception e)
                {
                    // ignore
                }
            }
        }

        return returnValue;
    }

    /**
     * Builds a child context from explicit styles instead of reading them from a node; relativeTo
     * is only checked for being a cell.
     */
    public StyleContext(RTFStyle local, RTFStyle override, StyleContext ctx, Node relativeTo)
    {
        this.pipeline = ctx.getPipeline();
        this.importer = ctx.getImporter();

        this.combinedCss = null;
        this.inheritedCss = null;
        this.localCss = null;

        computeStyles(local, override, applyCellAlignment(relativeTo, ctx));
    }

    /**
     * own is a copy of the style-table entry named by local's index, or empty; override is a copy
     * of propertyOverrides, or empty. With an index, local becomes own and inherited is the
     * parent's inherited combined with it; without one, local is a copy of the parent's local.
     * Overrides are then combined into inherited; with neither, inherited is the parent's copy
     * again. combined is the parent's combined, merged in turn with the passed local, own and the
     * whole inherited. Example: no index and no override give parent copies, with the passed local
     * added to combined.
     */
    private StyleContext computeStyles(RTFStyle local, RTFStyle propertyOverrides, StyleContext ctx)
    {
        // override variables.
        boolean bOverrideRTFStyleIndex = false;
        boolean bOverrideRTFStyleCSS = false;
        int previousRTFStyleIndex = -1;

        // An index of -1 means no style-table style; the entry is looked up with local's style
        // type.
        if ((local != null) && (previousRTFStyleIndex = local.getStyleIndex(false)) >= 0) bOverrideRTFStyleIndex = true;

        if (propertyOverrides != null) bOverrideRTFStyleCSS = true;

        if (bOverrideRTFStyleIndex == true)
        {
            this.own = importer.getStyleTableNative().getStyle(
                    previousRTFStyleIndex,
                    local.getStyleType()).copy();
        }
        else
        {
            this.own = new RTFStyle(this.importer);
        }

        if (bOverrideRTFStyleCSS == true)
        {
            this.override = propertyOverrides.copy();
        }
        else
        {
            // create empty RTFStyle
            this.override = new RTFStyle(this.importer);
        }

        // Both public constructors dereference their context first, so ctx is non-null when
        // reached from them.
        if (ctx == null)
        {
            this.inherited = new RTFStyle(this.importer);
        }
        else
        {
            this.inherited = ((StyleContext) ctx).getInherited().copy();
        }

        if (bOverrideRTFStyleIndex == true)
        {
            this.local = this.own;
            this.inherited = RTFStyle.combineInherited(this.inherited, this.local);
        }
        else
        {
            if (ctx == null)
            {
                this.local = new RTFStyle(this.importer);
            }
            else
            {
                this.local = ((StyleContext) ctx).getLocal().copy();
            }
        }

        if (bOverrideRTFStyleCSS == true)
        {
            // Overrides land in inherited, which is merged into combined last.
            this.inherited = RTFStyle.combine(this.inherited, this.override);
        }
        else if (bOverrideRTFStyleIndex == false)
        {
            if (ctx == null)
            {
                this.inherited = new RTFStyle(this.importer);
            }
            else
            {
                this.inherited = ((StyleContext) ctx).getInherited().copy();
            }
        }

        if (ctx == null)
        {
            this.combined = new RTFStyle(this.importer);
        }
        else
        {
            this.combined = ((StyleContext) ctx).getCombined().copy();
        }

        // Uses the parameter local, the node's stored style, not the field this.local.
        if (local != null) this.combined = RTFStyle.combine(this.combined, local);

        if (bOverrideRTFStyleIndex == true) this.combined = RTFStyle.combine(this.combined, this.local);

        if (bOverrideRTFStyleCSS == true) this.combined = RTFStyle.combine(this.combined, this.inherited);

        return this;
    }

    public final RTFStyle getCombined()
    {
        return this.combined;
    }

    public final Map getCombinedCss()
    {
        // Computed on first call and kept until setCombined; stays null when combined is null.
        if (this.combinedCss == null && getCombined() != null)
            this.combinedCss = getCombined().getCssProperties((CSSPropertyFilter) null);

        return this.combinedCss;
    }

    public final void setCombined(RTFStyle combined)
    {
        this.combined = combined;
        this.combinedCss = null;
    }


    public final RTFStyle getLocal()
    {
        return this.local;
    }

    public final Map getLocalCss()
    {
        if (this.localCss == null && getLocal() != null
                )
            this.localCss = getLocal().getCssProperties((CSSPropertyFilter) null);

        return this.localCss;
    }

    public final void setLocal(RTFStyle local)
    {
        this.local = local;
        this.localCss = null;
    }

    public final RTFStyle getOwn()
    {
        return this.own;
    }

    public final RTFStyle getInherited()
    {
        return this.inherited;
    }

    public final Map getInheritedCss()
    {
        if (this.inheritedCss == null && getInherited() != null)
            this.inheritedCss = getInherited().getCssProperties((CSSPropertyFilter) null);

        return this.inheritedCss;
    }

    public final RTFStyle getOverride()
    {
        return this.override;
    }

    public final void setInherited(RTFStyle inherited)
    {
        this.inherited = inherited;
        this.inheritedCss = null;
    }

    @Override
    public Object clone()
        throws CloneNotSupportedException
    {
        // Builds a fresh root context and gives it copies of combined, local and inherited; own
        // and override stay null, and computeStyles never reads them from its parent.
        StyleContext rv = StyleContext.create(this.pipeline, this.importer);

        rv.setCombined(this.getCombined().copy());
        rv.setLocal(this.getLocal().copy());
        rv.setInherited(this.getInherited().copy());

        return rv;
    }
    
    public final RTFImporter getImporter()
    {
        return importer;
    }
    
    public final Pipeline getPipeline()
    {
        return pipeline;
    }
}
