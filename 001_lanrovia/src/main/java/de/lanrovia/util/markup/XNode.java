package de.lanrovia.util.markup;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.modules.impl.util.GroupingState;
import de.lanrovia.upcast.modules.process.grouping.CascadedStyle;
import de.lanrovia.upcast.modules.process.grouping.SplitInstruction;
import de.lanrovia.upcast.rtf.PartLayout;
import de.lanrovia.upcast.rtf.RtfStyle;
import de.lanrovia.upcast.rtf.TableInfo;
import de.lanrovia.upcast.upl.val.UPLId;
import de.lanrovia.upcast.upl.val.UPLList;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;
import de.lanrovia.upcast.util.namespace.QualifiedName;
import de.lanrovia.upcast.params.selectors.NodeMarks;
import de.lanrovia.upcast.util.painter.MarkerInfoAttachment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Per-node formatting state: paragraph and character styles, layout, indent level, table info,
 * attribute markers, variables and shading. Most reference fields start out null and are created
 * on first use.
 */
public class XNode
{

    private RtfStyle              paragraphStyle    = null;
    private RtfStyle              characterStyle    = null;
    private CascadedStyle         layout            = null;
    private int                   indentLevel       = 0;
    private TableInfo             tableInfo         = null;
    private HashMap               elementAttributes = null;
    private HashMap               variables         = null;
    private GroupingState             shading           = null;

    /**
     * -1 means the offset has not been set.
     */
    private long                  startOffset       = -1;
    private long                  endOffset         = -1;
    private boolean               hasContent        = false;
    private boolean               suppressed        = false;
    private boolean               finished          = false;
    private Object                splitRule         = null;
    private PartLayout            partLayout        = null;
    private SplitInstruction      splitInstruction  = null;

    /**
     * The Pipeline argument is not used.
     */
    public XNode(Pipeline p)
    {
        super();
    }

    /**
     * Resets only the reference-typed state to null. Offsets, indent level and the boolean flags
     * are kept.
     */
    public void clearStyles()
    {
        paragraphStyle = null;
        characterStyle = null;
        layout = null;
        tableInfo = null;
        elementAttributes = null;
        variables = null;
        shading = null;
        partLayout = null;
        splitInstruction = null;
    }

    /**
     * Styles and layout are cloned, and the attribute and variable maps are copied into new
     * HashMaps whose entries are shared with the source. Shading is not cloned, so both nodes
     * share one GroupingState. Fields that are null on the source leave this node's value as it
     * was. Table info, suppressed, finished and the split instruction are not copied.
     */
    public void copyFrom(XNode sourceNode)
    {
        try
        {
            if (sourceNode.getParagraphStyle() != null) setParagraphStyle((RtfStyle) sourceNode.getParagraphStyle().clone());
            if (sourceNode.getCharacterStyle() != null) setCharacterStyle((RtfStyle) sourceNode.getCharacterStyle().clone());
            if (sourceNode.getLayout() != null) setLayout((CascadedStyle) sourceNode.getLayout().clone());
            if (sourceNode.getPartLayout() != null) setPartLayout(sourceNode.getPartLayout());

            setStartOffset(sourceNode.getStartOffset());
            setEndOffset(sourceNode.getEndOffset());
            setHasContent(sourceNode.isHasContent());
            setIndentLevel(sourceNode.getIndentLevel());
            // getElementAttributes never returns null, so this node always receives its own map.
            // It is empty if the source had none.
            if (sourceNode.getElementAttributes() != null)
            {
                setElementAttributes(new java.util.HashMap(sourceNode.getElementAttributes()));
            }
            if (sourceNode.getVariables() != null)
            {
                setVariables(new java.util.HashMap(sourceNode.getVariables()));
            }
            // getShading creates a GroupingState on the source if it had none, so the shared
            // instance is never null.
            setShading(sourceNode.getShading());
        } catch (CloneNotSupportedException e)
        {}
    }

    /**
     * @param paragraphStyle
     *            the paragraphStyle to set
     */
    public void setParagraphStyle(RtfStyle paragraphStyle)
    {
        this.paragraphStyle = paragraphStyle;
    }

    /**
     * @return the paragraphStyle
     */
    public RtfStyle getParagraphStyle()
    {
        return paragraphStyle;
    }

    /**
     * @param characterStyle
     *            the characterStyle to set
     */
    public void setCharacterStyle(RtfStyle characterStyle)
    {
        this.characterStyle = characterStyle;
    }

    /**
     * @return the characterStyle
     */
    public RtfStyle getCharacterStyle()
    {
        return characterStyle;
    }

    /**
     * Merges s into the character style this node has; without one, the node gets a copy of s.
     */
    public void addStyle(RtfStyle s)
    {
        characterStyle = RtfStyle.mergeAllProps(characterStyle, s);
    }

    /**
     * The node's base style: the character style.
     */
    public RtfStyle getBaseStyle()
    {
        return characterStyle;
    }

    public void setBaseStyle(RtfStyle baseStyle)
    {
        this.characterStyle = baseStyle;
    }

    /**
     * @param layout
     *            the layout to set
     */
    public void setLayout(CascadedStyle layout)
    {
        this.layout = layout;
    }

    /**
     * @return the layout
     */
    public CascadedStyle getLayout()
    {
        return layout;
    }

    public void clearLayout()
    {
        layout = null;
    }

    public PartLayout getPartLayout()
    {
        return partLayout;
    }

    public void setPartLayout(PartLayout layout)
    {
        partLayout = layout;
    }

    public StyleInfo getStyleInfo()
    {
        if (styleInfo == null) styleInfo = new StyleInfo();
        return styleInfo;
    }

    private StyleInfo styleInfo;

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
            return indentLevel - 1;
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
         * cached layout so that it is built from the new ids.
         */
        public void update()
        {
            RtfStyle[] styles = {characterStyle, paragraphStyle};
            for (int i = 0; i < styles.length; i++)
            {
                if (styles[i] == null) continue;
                if (paragraphId >= 0) styles[i].setParagraphId(paragraphId);
                if (characterId >= 0) styles[i].setCharacterId(characterId);
            }
            clearLayout();
        }
    }

    /**
     * @param indentLevel
     *            the indentLevel to set
     */
    public void setIndentLevel(int indentLevel)
    {
        this.indentLevel = indentLevel;
    }

    /**
     * @return the indentLevel
     */
    public int getIndentLevel()
    {
        return indentLevel;
    }

    /**
     * @return the shading
     */
    public GroupingState getShading()
    {
        // Created lazily, so this never returns null. After clearShading, the next call hands out
        // a fresh instance.
        if (shading == null) shading = new GroupingState();
        return shading;
    }

    /**
     * @param shading
     *            the shading to set
     */
    public void setShading(GroupingState shading)
    {
        this.shading = shading;
    }

    public void clearShading()
    {
        this.setShading((GroupingState) null);
    }

    /**
     * @param tableInfo
     *            the tableInfo to set
     */
    public void setTableInfo(TableInfo tableInfo)
    {
        this.tableInfo = tableInfo;
    }

    /**
     * @return the tableInfo
     */
    public TableInfo getTableInfo()
    {
        return tableInfo;
    }

    /**
     * The map is created on the first put. Putting an equal name again replaces the earlier value.
     */
    public void putVariable(QualifiedName name, UPLValue value)
    {
        if (variables == null)
        {
            variables = new HashMap();
        }
        variables.put(name, value);
    }

    public void setUPLValue(QualifiedName name, UPLValue value)
    {
        putVariable(name, value);
    }

    /**
     * The same with a name of the UPL engine.
     */
    public void putVariable(de.lanrovia.upcast.c.d.namespace.QualifiedName name, UPLValue value)
    {
        putVariable(QualifiedName.fromEngineName(name), value);
    }

    public UPLValue getVariable(de.lanrovia.upcast.c.d.namespace.QualifiedName name)
    {
        return getVariable(QualifiedName.fromEngineName(name));
    }

    public UPLList removeVariablesMatching(de.lanrovia.upcast.c.d.namespace.QualifiedName name)
    {
        return removeVariablesMatching(QualifiedName.fromEngineName(name));
    }

    public UPLValue getVariable(QualifiedName name)
    {
        // Null is returned both when no variable was ever set and when the name is absent.
        if (variables == null) return null;
        return (UPLValue) variables.get(name);
    }

    /**
     * Removes every variable whose name matches and returns the removed names as UPLIds. With no
     * variables it returns an empty list. The order follows HashMap iteration and is unspecified.
     */
    public UPLList removeVariablesMatching(QualifiedName name)
    {
        UPLList retVal = new UPLList();
        if (variables == null) return retVal;
        Iterator itr = variables.keySet().iterator();
        while (itr.hasNext())
        {
            QualifiedName currentKey = (QualifiedName) itr.next();
            if (currentKey.matches(name))
            {
                try
                {
                    retVal.append(new UPLId(new de.lanrovia.upcast.c.d.namespace.QualifiedName(currentKey.getNamespaceUri(), currentKey.getQualifiedName())));
                } catch (UPLValueException e)
                {}
                // Removal goes through the iterator because removing from the map during iteration
                // would throw ConcurrentModificationException.
                itr.remove();
            }
        }
        return retVal;
    }

    /**
     * Same matching as removeVariablesMatching, but the map is left unchanged.
     */
    public UPLList listVariablesMatching(QualifiedName name)
    {
        UPLList retVal = new UPLList();
        if (variables == null) return retVal;
        Iterator itr = variables.keySet().iterator();
        while (itr.hasNext())
        {
            QualifiedName currentKey = (QualifiedName) itr.next();
            if (currentKey.matches(name))
            {
                try
                {
                    retVal.append(new UPLId(new de.lanrovia.upcast.c.d.namespace.QualifiedName(currentKey.getNamespaceUri(), currentKey.getQualifiedName())));
                } catch (UPLValueException e)
                {}
            }
        }
        return retVal;

    }

    /**
     * Created lazily, so callers never see null.
     */
    private HashMap getElementAttributes()
    {
        if (elementAttributes == null)
        {
            setElementAttributes(new HashMap());
        }
        return elementAttributes;
    }

    private void setElementAttributes(HashMap elementAttributes)
    {
        this.elementAttributes = elementAttributes;
    }

    /**
     * Replaces the values list of the marker for attrName, creating the marker if absent. The
     * value may be null.
     */
    public void setAttributeValues(String attrName, ArrayList value)
    {
        NodeMarks marker = (NodeMarks) getElementAttributes().get(attrName);
        if (marker == null)
        {
            marker = new MarkerInfoAttachment();
        }
        marker.entries = value;
        // The put is needed when the marker was newly created. For an existing marker it stores
        // the same object again.
        getElementAttributes().put(attrName, marker);
    }

    public void addAttribute(String name, String attributeName, String namespace, String attributeValueType)
    {
        NodeMarks marker = (NodeMarks) getElementAttributes().get(name);
        if (marker == null)
        {
            marker = new MarkerInfoAttachment();
        }
        ((MarkerInfoAttachment) marker).setPaintAttribute(attributeName, namespace, attributeValueType);
        getElementAttributes().put(name, marker);
    }

    public void putAttributeValue(String attrName, String attrKey, UPLValue newValue)
    {
        NodeMarks marker = (NodeMarks) getElementAttributes().get(attrName);
        if (marker == null)
        {
            marker = new MarkerInfoAttachment();
        }
        ((MarkerInfoAttachment) marker).setPaintValue(attrKey, newValue);
        getElementAttributes().put(attrName, marker);
    }

    /**
     * Never returns null. A missing entry is created as a marker with null values and stored, so a
     * lookup can add an entry.
     */
    public NodeMarks getAttributeEntry(String attrName)
    {
        NodeMarks marker = (NodeMarks) getElementAttributes().get(attrName);
        if (marker == null)
        {
            setAttributeValues(attrName, null);
            marker = (NodeMarks) getElementAttributes().get(attrName);
        }
        return marker;
    }

    /**
     * The marks of this node under a group name, as read by the painters and the grouper; the
     * same entry as getAttributeEntry.
     */
    public MarkerInfoAttachment getMarkerInfo(String attrName)
    {
        return (MarkerInfoAttachment) getAttributeEntry(attrName);
    }

    /**
     * The next attribute access starts over with a fresh empty map.
     */
    public void clearElementAttributes()
    {
        this.setElementAttributes((HashMap) null);
    }

    /**
     * The node's split rule (a modules.impl.util.SplitProperties), or null when it has none.
     */
    public Object getSplitRule()
    {
        return splitRule;
    }

    public void clearSplitRule()
    {
        this.splitRule = null;
    }

    public void setSplitRule(Object splitRule)
    {
        this.splitRule = splitRule;
    }

    /**
     * Created on first use, so this never returns null. The UPL break rules set it, and the
     * element splitter reads it as the node's split instruction.
     */
    public SplitInstruction getSplitInstruction()
    {
        if (splitInstruction == null) splitInstruction = new SplitInstruction();
        return splitInstruction;
    }

    public void clearSplitInstruction()
    {
        splitInstruction = null;
    }

    /**
     * Discards all marks (painting info) of this node.
     */
    public void discardPaintInfo()
    {
        clearElementAttributes();
    }

    /**
     * Discards this node's marks of one group name (color).
     */
    public void discardPaintInfo(String attrName)
    {
        getElementAttributes().remove(attrName);
    }

    /**
     * @param startOffset
     *            the startOffset to set
     */
    public void setStartOffset(long startOffset)
    {
        this.startOffset = startOffset;
    }

    public void setEndOffset(long endOffset)
    {
        this.endOffset = endOffset;
    }

    public long getStartOffset()
    {
        return startOffset;
    }

    public long getEndOffset()
    {
        return endOffset;
    }

    /**
     * @param hasContent
     *            the hasContent to set
     */
    public void setHasContent(boolean hasContent)
    {
        this.hasContent = hasContent;
    }

    /**
     * @return the hasContent
     */
    public boolean isHasContent()
    {
        return hasContent;
    }

    /**
     * @return the variables
     */
    public final HashMap getVariables()
    {
        return variables;
    }

    /**
     * @param variables
     *            the variables to set
     */
    public final void setVariables(HashMap variables)
    {
        this.variables = variables;
    }

    public final void setSuppressed(boolean suppressed)
    {
        this.suppressed = suppressed;
    }

    /**
     * A suppressed node stays in the tree until its runner removes it.
     */
    public final boolean isSuppressed()
    {
        return suppressed;
    }

    public final void setFinished(boolean finished)
    {
        this.finished = finished;
    }

}
