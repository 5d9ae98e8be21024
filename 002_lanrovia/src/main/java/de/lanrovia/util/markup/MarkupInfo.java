package de.lanrovia.util.markup;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.c.d.namespace.QualifiedName;
import de.lanrovia.upcast.modules.process.grouping.CascadedStyle;
import de.lanrovia.upcast.modules.process.grouping.SplitInstruction;
import de.lanrovia.upcast.modules.process.grouping.UplExecutionState;
import de.lanrovia.upcast.params.selectors.NodeMarks;
import de.lanrovia.upcast.rtf.PartLayout;
import de.lanrovia.upcast.rtf.RtfStyle;
import de.lanrovia.upcast.upl.val.UPLId;
import de.lanrovia.upcast.upl.val.UPLList;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Per-node information that DomHelper keeps in a node's user data: its two styles, outline level,
 * part layout, cached cascaded style, marks of the grouping painters, values attached by UPL,
 * the pending split instruction and the deleted flag. (001 keeps the same per node as XNode.)
 * <p>
 * The two styles go by several names. The first is the node's style proper (the base style of a
 * par or inline marker, the part style of a part); the second is its difference style (the
 * delta that carries the paragraph id, the section style of a part or document, the positioned-box
 * style of an image).
 */
public class MarkupInfo
{
    private RtfStyle         style          = null;
    private RtfStyle         diffStyle      = null;
    private int              level          = 0;
    private PartLayout       partLayout     = null;
    private CascadedStyle    cascadedStyle  = null;
    private HashMap          marks          = null;
    private HashMap          realm          = null;
    private SplitInstruction executionState = null;
    private boolean          deleted        = false;

    /**
     * The Pipeline argument is not used.
     */
    public MarkupInfo(Pipeline p)
    {
        super();
    }

    /**
     * Drops everything this node holds; called when the node leaves the document.
     */
    public void release()
    {
        style = null;
        diffStyle = null;
        partLayout = null;
        cascadedStyle = null;
        marks = null;
        realm = null;
        executionState = null;
    }

    /**
     * Styles are cloned; marks and attached values are copied into new maps whose entries are
     * shared with the source. The cached cascaded style, the split instruction and the deleted
     * flag are not copied.
     */
    public void copyFrom(MarkupInfo source)
    {
        style = source.style != null ? source.style.copyStyle() : null;
        diffStyle = source.diffStyle != null ? source.diffStyle.copyStyle() : null;
        level = source.level;
        partLayout = source.partLayout;
        marks = source.marks != null ? new HashMap(source.marks) : null;
        realm = source.realm != null ? new HashMap(source.realm) : null;
    }

    // ----- the node's style

    public RtfStyle getStyle()
    {
        return style;
    }

    public void setStyle(RtfStyle s)
    {
        style = s;
    }

    /**
     * Merges s into the style this node has; without one, the node gets a copy of s.
     */
    public void addStyle(RtfStyle s)
    {
        style = RtfStyle.mergeAllProps(style, s);
    }

    public void applyStyle(RtfStyle s)
    {
        setStyle(s);
    }

    public RtfStyle getPrimaryStyle()
    {
        return style;
    }

    public void setPrimaryStyle(RtfStyle s)
    {
        style = s;
    }

    public void setBaseStyle(RtfStyle s)
    {
        style = s;
    }

    public RtfStyle getCharStyle()
    {
        return style;
    }

    public void setCharStyle(RtfStyle s)
    {
        style = s;
    }

    public RtfStyle getCharacterStyle()
    {
        return style;
    }

    public void setCharacterStyle(RtfStyle s)
    {
        style = s;
    }

    public RtfStyle getOverrideStyle()
    {
        return style;
    }

    public RtfStyle getPartStyle()
    {
        return style;
    }

    public void setPartStyle(RtfStyle s)
    {
        style = s;
    }

    // ----- the node's difference style

    public RtfStyle getDiffStyle()
    {
        return diffStyle;
    }

    public RtfStyle getDeltaStyle()
    {
        return diffStyle;
    }

    public void setDeltaStyle(RtfStyle s)
    {
        diffStyle = s;
    }

    public RtfStyle getSecondaryStyle()
    {
        return diffStyle;
    }

    public void setSecondaryStyle(RtfStyle s)
    {
        diffStyle = s;
    }

    public RtfStyle getParaStyle()
    {
        return diffStyle;
    }

    public void setParaStyle(RtfStyle s)
    {
        diffStyle = s;
    }

    public RtfStyle getParagraphStyle()
    {
        return diffStyle;
    }

    public RtfStyle getIndexedStyle()
    {
        return diffStyle;
    }

    public RtfStyle getSectionStyle()
    {
        return diffStyle;
    }

    public void setSectionStyle(RtfStyle s)
    {
        diffStyle = s;
    }

    /**
     * Replaces the difference style: the positioning of a picture or shape is recalculated and
     * set again whenever its properties change.
     */
    public void setPositionedBoxDiffStyle(RtfStyle s)
    {
        diffStyle = s;
    }

    // ----- level, layout, cascade

    /**
     * The outline level of a par marker; 0 for body text.
     */
    public void setLevel(int lvl)
    {
        level = lvl;
    }

    public PartLayout getPartLayout()
    {
        return partLayout;
    }

    public void setPartLayout(PartLayout layout)
    {
        partLayout = layout;
    }

    public CascadedStyle getCascadedStyle()
    {
        return cascadedStyle;
    }

    public void setCascadedStyle(CascadedStyle cs)
    {
        cascadedStyle = cs;
    }

    /**
     * Drops the cached cascaded style; the next lookup builds it again.
     */
    public void clearStyle()
    {
        cascadedStyle = null;
    }

    public StyleInfo getStyleInfo()
    {
        return new StyleInfo();
    }

    /**
     * The style ids and depth of the node. Ids set here reach the node's styles on update().
     */
    public class StyleInfo
    {
        private int paragraphId = -1;
        private int characterId = -1;

        /**
         * The zero-based outline level, -1 for body text.
         */
        public int getDepth()
        {
            return level - 1;
        }

        public void setParagraphStyle(int id)
        {
            paragraphId = id;
        }

        public void setCharacterStyle(int id)
        {
            characterId = id;
        }

        /**
         * Writes the ids set into both styles of the node, where it has them, and drops the
         * cached cascaded style so that it is built from the new ids.
         */
        public void update()
        {
            RtfStyle[] styles = {style, diffStyle};
            for (int i = 0; i < styles.length; i++)
            {
                if (styles[i] == null) continue;
                if (paragraphId >= 0) styles[i].setParagraphId(paragraphId);
                if (characterId >= 0) styles[i].setCharacterId(characterId);
            }
            clearStyle();
        }
    }

    // ----- deletion and splitting

    public boolean isDeleted()
    {
        return deleted;
    }

    public void setDeleted(boolean d)
    {
        deleted = d;
    }

    /**
     * Created on first use, so this never returns null. The break rules of UPL set it, and the
     * element splitter reads it as the node's split instruction.
     */
    public UplExecutionState getExecutionState()
    {
        return getSplitInstruction();
    }

    public SplitInstruction getSplitInstruction()
    {
        if (executionState == null) executionState = new SplitInstruction();
        return executionState;
    }

    public void clearSplitInstruction()
    {
        executionState = null;
    }

    // ----- marks of the grouping painters

    /**
     * Created on first use, so this never returns null.
     */
    public NodeMarks getMarks(String name)
    {
        if (marks == null) marks = new HashMap();
        NodeMarks m = (NodeMarks) marks.get(name);
        if (m == null)
        {
            m = new NodeMarks();
            marks.put(name, m);
        }
        return m;
    }

    public void clearMarks()
    {
        marks = null;
    }

    /**
     * The subgroups are the entries of the marks of name.
     */
    public void markGrouping(String name, ArrayList subgroups)
    {
        getMarks(name).entries = subgroups;
    }

    /**
     * Adds an attribute (namespace uri, local name, value) that the group made for painter name
     * receives.
     */
    public void setNamedValue(String name, String uri, String localName, String value)
    {
        getMarks(name).addTag(uri, localName, value);
    }

    /**
     * Sets a variable that the group made for painter name receives.
     */
    public void setRealmValue(String name, String localName, UPLValue value)
    {
        getMarks(name).setVariable(localName, value);
    }

    // ----- values attached to the node

    /**
     * Putting an equal name again replaces the earlier value.
     */
    public void setRealmProperty(QualifiedName name, UPLValue value)
    {
        if (realm == null) realm = new HashMap();
        realm.put(name, value);
    }

    public void setVariable(QualifiedName name, UPLValue value)
    {
        setRealmProperty(name, value);
    }

    /**
     * Null when no value of that name is attached.
     */
    public UPLValue getRealmProperty(QualifiedName name)
    {
        if (realm == null) return null;
        return (UPLValue) realm.get(name);
    }

    /**
     * Detaches every value whose name matches the pattern (null matches all) and returns the
     * detached names as a list of ids.
     */
    public UPLValue getRealmValue(QualifiedName pattern)
    {
        UPLList retVal = new UPLList();
        if (realm == null) return retVal;
        Iterator itr = realm.keySet().iterator();
        while (itr.hasNext())
        {
            QualifiedName currentKey = (QualifiedName) itr.next();
            if (currentKey.matchesPattern(pattern))
            {
                try
                {
                    retVal.append(new UPLId(currentKey));
                } catch (UPLValueException e)
                {}
                itr.remove();
            }
        }
        return retVal;
    }
}
