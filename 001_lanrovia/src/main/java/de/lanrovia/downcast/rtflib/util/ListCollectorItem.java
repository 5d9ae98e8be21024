package de.lanrovia.downcast.rtflib.util;

import de.lanrovia.downcast.rtflib.RTFODocument;
import de.lanrovia.downcast.rtflib.RTFOListTable;
import de.lanrovia.downcast.rtflib.RTFOPart;
import de.lanrovia.downcast.rtflib.RTFOProperty;
import de.lanrovia.downcast.rtflib.RTFOPropertyList;
import de.lanrovia.downcast.rtflib.RTFOSection;
import de.lanrovia.downcast.rtflib.RTFOStyleDefinition;
import de.lanrovia.util.style.engine.constants.PropertyConstants;
import de.lanrovia.util.style.val.CSSValue;
import de.lanrovia.util.sys.HostProperties;

import java.util.ArrayList;

/**
 * Node of the list collector tree. Links a list object and a list item object,
 * calculates the effective list properties of the item and holds the numbering
 * state used when the list tables are created.
 */
public class ListCollectorItem {

    /**
     * Comparison results are bit flags that compareWithNext combines with OR, so
     * kCompareStartatStyleDifference (3) is exactly 1 | 2.
     */
    public static final int kCompareNoDifference = 0;
    public static final int kCompareStartatDifference = 1;
    public static final int kCompareStyleDifference = 2;
    public static final int kCompareStartatStyleDifference = 3;

    /**
     * Matches the -1 default passed when reading property 217, so an explicit -1 in the properties
     * also counts as unassigned.
     */
    public static final int kListGroupUnassigned = -1;

    public static final int kParentColumnReference = 0;
    public static final int kParentListReference = 1;

    /**
     * The list this item belongs to; may be null.
     */
    private ListObject listRef;

    /**
     * The object representing this list item; may be null.
     */
    private ListItemObject itemRef;

    /**
     * Parent item in the collector tree.
     */
    private ListCollectorItem parent = null;

    /**
     * Child items in the collector tree.
     */
    private java.util.ArrayList children = new java.util.ArrayList();

    private boolean discontinuityNumber = false;

    private boolean discontinuityStyle = false;

    /**
     * Numbering starts at 1, and compareWithNext expects the next item in a run to carry this
     * number plus one.
     */
    private int itemNumber = 1;

    private boolean firstInList = false;

    /**
     * Id of the list override used for this item; -1 if none.
     */
    private int listOverrideId = -1;

    /**
     * Nesting level in the collector tree; -1 for the root grouper.
     */
    private int actualListLevel = -1;

    /**
     * Zero based list level taken from the list properties.
     */
    private int specifiedListLevel = -1;

    /**
     * Manual list group from the list properties; kListGroupUnassigned if none.
     */
    private int manualListGroup = ListCollectorItem.kListGroupUnassigned;

    /**
     * Index of this item within the per-level list built by
     * {@link #createOptimizedDataStructureRecursive}.
     */
    private int optimizedDataStructureIndexInLevel = -1;

    /**
     * Preceding list item.
     */
    private ListCollectorItem preceding = null;

    /**
     * Effective list item properties, merged from list and item properties.
     */
    private RTFOPropertyList effectiveProps = null;

    /**
     * kParentListReference or kParentColumnReference, depending on whether the
     * properties set the margin when a list style is referenced.
     */
    private int marginCalculationReference = ListCollectorItem.kParentListReference;

    /**
     * Set when the properties reference a paragraph style as list style.
     */
    private boolean isListStyleReference = false;

    /**
     * @param list the list reference
     * @param item the item reference
     * @param level the level
     */
    public ListCollectorItem(final ListObject list, final ListItemObject item, final int level) {
        setListRef(list);
        setItemRef(item);
        // For a style definition, both levels are taken from the caller and property 99 is not
        // read.
        if ((item != null) && (item instanceof RTFOStyleDefinition)) {
            setActualListLevel(level);
            setSpecifiedListLevel(level);
        } else {
            // Property 99 is one-based and the specified level is zero-based. The default of
            // actual + 1 yields the actual level when 99 is absent. For example, 99 = 3 gives 2,
            // and a missing 99 at actual level 1 gives 1.
            setActualListLevel((item != null) ? item.getListLevelInTree() : level);
            setSpecifiedListLevel((item != null)
                    ? (item.getListProperties().getPropertyAsInt(PropertyConstants.kCSS_ListLevel, (getActualListLevel() + 1)) - 1)
                    : getActualListLevel());
        }
    }

    /**
     * Calculates the effective properties and the manual list group.
     * Must be called after construction.
     */
    public void postInitialize() {
        // Order matters: calcManualListGroup reads effectiveProps, and calcEffectiveProps still
        // sees the previous manualListGroup, which is kListGroupUnassigned on the first call.
        effectiveProps = calcEffectiveProps();
        manualListGroup = calcManualListGroup();
    }

    /**
     * Appends a child list collector item.
     * @param child the item to add
     */
    public void appendChild(final ListCollectorItem child) {
        // The child is not removed from any earlier parent's children.
        children.add(child);
        child.setParent(this);
    }

    /**
     * Calculate manual list grouping.
     * @return the grouping index, -1 if none
     */
    private int calcManualListGroup() {
        // Precedence is the item's 217, then the list's 217 if the item gives -1, then the
        // effective properties whenever they contain 217.
        int groupIndex = ListCollectorItem.kListGroupUnassigned;
        if (getItemRef() != null) {
            groupIndex = getItemRef().getListProperties().getPropertyAsInt(PropertyConstants.kCSS_ListGroup, -1);
        }
        if ((getListRef() != null) && (groupIndex == -1)) {
            groupIndex = getListRef().getListProperties().getPropertyAsInt(PropertyConstants.kCSS_ListGroup, -1);
        }
        if ((effectiveProps != null) && effectiveProps.exists(PropertyConstants.kCSS_ListGroup)) {
            groupIndex = effectiveProps.getPropertyAsInt(PropertyConstants.kCSS_ListGroup, -1);
        }
        return groupIndex;
    }

    /**
     * @return Returns the manualListGroup.
     */
    public int getManualListGroup() {
        return manualListGroup;
    }

    /**
     * Sets the actual list level of this item and, recursively, of all children,
     * and recalculates the specified list level from the effective properties.
     * @param actualListLevel the actual list level
     */
    public void calculateLevelsRecursive(final int actualListLevel) {
        // The result is local only: the effectiveProps field is not replaced here, although the
        // style-reference flag and margin reference may be updated as a side effect.
        RTFOPropertyList effectiveProps = calcEffectiveProps();
        setActualListLevel(actualListLevel);
        // Same one-based to zero-based conversion as in the constructor, but read from the merged
        // properties.
        setSpecifiedListLevel(effectiveProps.getPropertyAsInt(PropertyConstants.kCSS_ListLevel, getActualListLevel() + 1) - 1);

        // call up recursively
        for (int chIndex = children.size()-1; chIndex>=0; chIndex--) {
            ((ListCollectorItem)children.get(chIndex)).calculateLevelsRecursive(actualListLevel+1);
        }
    }

    /**
     * Adds this item and, recursively, all children to the per-level lists.
     * @param level list of per-level lists, indexed by actual list level
     */
    public void createOptimizedDataStructureRecursive(final ArrayList level) {
        // The root grouper at level -1 gets no per-level slot, but its children are still visited.
        if (getActualListLevel() >= 0) {
            ArrayList l = null;
            try {
                l = (ArrayList)level.get(getActualListLevel());
            } catch (IndexOutOfBoundsException iobe) {
                // level not created yet
            }
            // A new level list is appended, not inserted at an index. It lands at index
            // actualListLevel only because pre-order traversal, with children one level deeper
            // than their parent, creates levels in ascending order.
            if (l == null) {
                l = new ArrayList();
                // This only reserves space and does not make the index reachable.
                level.ensureCapacity(getActualListLevel() + 1);
                level.add(l);
            }
            // Pre-order traversal, so the index is the item's position in tree order among all
            // items of that level.
            optimizedDataStructureIndexInLevel = l.size();
            l.add(this);
        }
        for (int chIndex = 0; chIndex < children.size(); chIndex++) {
            ((ListCollectorItem)children.get(chIndex)).createOptimizedDataStructureRecursive(level);
        }
    }

    /**
     * Calculates the effective list item properties from the list's and the item's
     * properties, merged with a referenced paragraph style if one is given.
     *
     * @return the merged property list
     */
    private RTFOPropertyList calcEffectiveProps() {

        RTFOPropertyList mergeListProperties = null;

        // With neither reference there is nothing to merge, and callers get null effective
        // properties.
        if ((getListRef() == null) && (getItemRef() == null)) {
            return null;

        } else {

            // build merged list property collection
            if ((getListRef() != null) && ((getItemRef() == null)
                    || (!(getListRef() instanceof RTFOSection) && !(getListRef() instanceof RTFOPart)))) {

                if (getItemRef() == null) {
                    mergeListProperties = getListRef().getListProperties();
                } else {
                    getListRef();
                    ListItemObject io = getItemRef();
                    if (io instanceof RTFOStyleDefinition) {
                        // walk up the base styles as long as they belong to the same
                        // list group and list level
                        RTFOStyleDefinition sd = (RTFOStyleDefinition)io;
                        int currListGroup = getManualListGroup();
                        int currListLevel = getSpecifiedListLevel();
                        // The update step rereads from sd, which was just advanced, so the loop
                        // climbs the base-style chain. It stops at the first base style without
                        // list info or with a different group or level. Only that topmost matching
                        // style's properties are used, without merging the styles below it.
                        for (RTFOStyleDefinition p = getOwnerDocument().getStylesheet().getSpecifiedBaseStyle(sd);
                             (p != null) && (p.getListItemInfoRef() != null)
                                     // list conditions:
                                     && (p.getListItemInfoRef().getManualListGroup() == currListGroup)
                                     && (p.getListItemInfoRef().getSpecifiedListLevel() == currListLevel);
                             p = getOwnerDocument().getStylesheet().getSpecifiedBaseStyle(sd)) {
                            sd = p;
                        }
                        mergeListProperties = sd.getListProperties();
                    } else {
                        // The second argument takes precedence, so item properties override list
                        // properties.
                        mergeListProperties = RTFOPropertyList.mergePropertyLists(getListRef().getListProperties(), io.getListProperties());
                    }
                }

            } else {

                mergeListProperties = getItemRef().getListProperties();
            }
        }

        // referenced list style class
        RTFOProperty prop;
        prop = mergeListProperties.getProperty(PropertyConstants.kCSS_ListStyleClass);
        // An auto value means no referenced list style.
        if ((prop != null) && !prop.isAuto()) {

            String styleclass = prop.getPropertyAsString();

            // Without an owner document the reference is ignored silently, with no warning.
            if (getOwnerDocument() != null) {

                RTFOStyleDefinition sdf = getOwnerDocument().getStylesheet().getStyleByName(styleclass);
                if (sdf != null) {
                    // The warning text treats type 1 as a paragraph style; any other type is
                    // ignored with a warning.
                    if (sdf.getStyleType() == 1) {
                        // calcEffectiveProps only ever sets this flag and never clears it.
                        setListStyleReference(true);

                        // Checked before the style's properties are merged in, so only property 36
                        // from the list or item decides the margin reference.
                        if (mergeListProperties.exists(PropertyConstants.kCSS_MarginLeft)) {
                            marginCalculationReference = ListCollectorItem.kParentListReference;
                        } else {
                            marginCalculationReference = ListCollectorItem.kParentColumnReference;
                        }

                        // item properties take precedence over the style's properties
                        mergeListProperties = RTFOPropertyList.mergePropertyLists(sdf.getProperties(), mergeListProperties);

                    } else {
                        getOwnerDocument().getLogger().warn("the list style reference class \"" + styleclass + "\" is not a "
                                + "paragraph style - ignored");
                    }
                } else {
                    getOwnerDocument().getLogger().warn("the list style reference class \"" + styleclass + "\" is not defined "
                            + "in the document's stylesheet - ignored");
                }
            }
        }

        return mergeListProperties;
    }

    /**
     * Builds a signature of the label formatting properties of this item.
     * Used to detect style changes between list items.
     * @return the list signature as string
     */
    public String getStyleSignature() {
        // The properties match copyLabelFormat's keys in the same order, except 289, so items
        // differing only in 289 still count as the same style.
        final StringBuffer sig = new StringBuffer(150);
        sig.append(effectiveProps.getPropertyAsString(PropertyConstants.kCSS_ListMarkerAlign, ""));
        // The private-use separator keeps adjacent values apart, so "ab" + "c" and "a" + "bc" give
        // different signatures.
        sig.append('\uEEEE');
        sig.append(effectiveProps.getPropertyAsString(PropertyConstants.kCSS_ListMarkerFollow, ""));
        sig.append('\uEEEE');
        sig.append(effectiveProps.getPropertyAsString(PropertyConstants.kCSS_ListMarkerFontFamily, ""));
        sig.append('\uEEEE');
        // Twips values use -1 for absent, so a missing value differs from an explicit zero.
        sig.append(effectiveProps.getPropertyAsTwips(PropertyConstants.kCSS_ListMarkerFontSize, -1));
        sig.append('\uEEEE');
        sig.append(effectiveProps.getPropertyAsString(PropertyConstants.kCSS_ListMarkerFontWeight, "normal"));
        sig.append('\uEEEE');
        sig.append(effectiveProps.getPropertyAsString(PropertyConstants.kCSS_ListMarkerColor, ""));
        sig.append('\uEEEE');
        sig.append(effectiveProps.getPropertyAsTwips(PropertyConstants.kCSS_ListMarkerOffset, -1));
        sig.append('\uEEEE');
        sig.append(effectiveProps.getPropertyAsString(PropertyConstants.kCSS_ListMarkerTemplate, "%%"));
        sig.append('\uEEEE');
        sig.append(effectiveProps.getPropertyAsString(PropertyConstants.kCSS_ListStyleImage, ""));
        sig.append('\uEEEE');
        sig.append(effectiveProps.getPropertyAsString(PropertyConstants.kCSS_ListStylePosition, ""));
        sig.append('\uEEEE');
        sig.append(effectiveProps.getPropertyAsString(PropertyConstants.kCSS_ListStyleType, ""));
        sig.append('\uEEEE');
        sig.append(effectiveProps.getPropertyAsString(PropertyConstants.kCSS_MarginLeft, ""));
        sig.append('\uEEEE');

        return sig.toString();
    }

    /**
     * Copies the label format properties of this item into a list level definition.
     *
     * @param ldef the list level definition receiving the formatting spec
     * @param overwriteAlreadySetAttribs true to overwrite properties already set in the definition
     */
    public void copyLabelFormat(final ListLevelDefinition ldef, final boolean overwriteAlreadySetAttribs) {

        RTFOPropertyList lprop = ldef.getProperties();

        final int[] lpattrKeys = {
            219,
            220,
            272,
            273,
            331,
            306,
            221,
            218,
            70,
            30,
            29,
            36,
            289
        };


        // Without effective properties, the definition is left untouched and not marked as
        // overriding the format.
        if (effectiveProps == null) {
            return;
        }

        ldef.setOverridesFormat(true);

        for (int i = 0; i < lpattrKeys.length; i++) {
            if (effectiveProps.exists(lpattrKeys[i])) {
                // An existing property is kept unless overwriting is requested.
                if ((!lprop.exists(lpattrKeys[i])) || overwriteAlreadySetAttribs) {
                    lprop.setProperty(effectiveProps.getProperty(lpattrKeys[i]));

                    // level placeholders must follow the difference between actual and specified level
                    switch (lpattrKeys[i]) {
                    case PropertyConstants.kCSS_ListMarkerTemplate:
                        // The adjustment applies only when 218 was copied in this call. For
                        // example, actual level 2 with specified level 0 shifts "%0." to "%2.".
                        if (getActualListLevel() != getSpecifiedListLevel()) {
                            lprop.setProperty(adjustLevelPlaceholders(lprop.getProperty(lpattrKeys[i]), getActualListLevel() - getSpecifiedListLevel()));
                        }
                        break;
                    default:
                        // do nothing
                    }

                }
            }
        }
    }

    /**
     * Shifts the level digits following a '%' placeholder by the given offset.
     * Nothing is shifted when a list style is referenced.
     * @param property the property to adjust
     * @param offset the level offset
     * @return the new property
     */
    private RTFOProperty adjustLevelPlaceholders(final RTFOProperty property, final int offset) {

        // when we have a list style here, we must not do anything.
        int ofs = isListStyleReference() ? 0 : offset;
        StringBuffer b = new StringBuffer();
        char c;
        String s = property.getPropertyAsString();
        boolean post = false;
        for (int i = 0; i < s.length(); i++) {
            c = s.charAt(i);
            switch (c) {
            // Only a digit 0 to 8 directly after a single '%' is shifted. A '9' falls through to
            // the default case and is copied unchanged. For example, "%0.%1" with offset 1 becomes
            // "%1.%2".
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
                if (post) {
                    // Shifting uses char arithmetic, so a negative offset (actual level below
                    // specified level) lowers the digit.
                    c += ofs;
                    post = false;
                } else {
                    post = false;
                }
                b.append(c);
                break;
            case '%':
                b.append(c);
                // Toggling makes "%%1" a literal percent followed by an unshifted 1, while "%%%1"
                // shifts the 1.
                post = !post; // "%%" is a literal percent sign
                break;
            default:
                b.append(c);
                post = false;
            }

        }

        // The new property keeps the original's owner and kind; only the text changes.
        return RTFOProperty.createFromCSSValue(property.getOwner(), property.getKind(), CSSValue.createString(b.toString()));
    }

    /**
     * @return Returns the listOverride.
     */
    public final int getListOverride() {
        return listOverrideId;
    }

    /**
     * @param listOverride the list override
     */
    public final void setListOverride(final int listOverride) {
        this.listOverrideId = listOverride;
    }

    /**
     * @return Returns the actual list level.
     */
    public final int getActualListLevel() {
        return actualListLevel;
    }

    /**
     * @param relativeLevel The level to set.
     */
    public final void setActualListLevel(final int relativeLevel) {
        this.actualListLevel = relativeLevel;
    }

    /**
     * @return Returns the preceding.
     */
    public final ListCollectorItem getPreceding() {
        return preceding;
    }

    /**
     * @param preceding The preceding to set.
     */
    public final void setPreceding(final ListCollectorItem preceding) {
        this.preceding = preceding;
    }

    /**
     * @return Returns the children.
     */
    public final ArrayList getChildren() {
        return children;
    }

    /**
     * @return Returns the optimizedDataStructureIndexInLevel.
     */
    public final int getOptimizedDataStructureIndexInLevel() {
        return optimizedDataStructureIndexInLevel;
    }

    /**
     * @return the listRef
     */
    public final ListObject getListRef() {
        return listRef;
    }

    /**
     * @param listRef the listRef to set
     */
    public final void setListRef(final ListObject listRef) {
        this.listRef = listRef;
        // sections are not linked back to this item
        if ((listRef != null) && !(listRef instanceof RTFOSection)) {
            // The back-reference is overwritten, so the list points to the most recently
            // constructed item that references it.
            listRef.setListInfoRef(this);
        }
    }

    /**
     * @return the itemRef
     */
    public final ListItemObject getItemRef() {
        return itemRef;
    }

    /**
     * @param itemRef the itemRef to set
     */
    public final void setItemRef(final ListItemObject itemRef) {
        this.itemRef = itemRef;
        if (itemRef != null) {
            // calcEffectiveProps reads this back-reference through getListItemInfoRef when it
            // walks base styles.
            itemRef.setListItemInfoRef(this);
        }
    }

    /**
     * @return the itemNumber
     */
    public final int getItemNumber() {
        return itemNumber;
    }

    /**
     * @param itemNumber the itemNumber to set
     */
    public final void setItemNumber(final int itemNumber) {
        this.itemNumber = itemNumber;
    }

    /**
     * @return the firstInList
     */
    public final boolean isFirstInList() {
        return firstInList;
    }

    /**
     * @param firstInList the firstInList to set
     */
    public final void setFirstInList(final boolean firstInList) {
        this.firstInList = firstInList;
    }

    /**
     * @return the parent
     */
    public final ListCollectorItem getParent() {
        return parent;
    }

    /**
     * @param parent the parent to set
     */
    public final void setParent(final ListCollectorItem parent) {
        this.parent = parent;
    }

    /**
     * @return the discontinuityNumber
     */
    public final boolean isDiscontinuityNumber() {
        return discontinuityNumber;
    }

    /**
     * @param discontinuityNumber the discontinuityNumber to set
     */
    public final void setDiscontinuityNumber(final boolean discontinuityNumber) {
        this.discontinuityNumber = discontinuityNumber;
    }

    /**
     * @return the discontinuityStyle
     */
    public final boolean isDiscontinuityStyle() {
        return discontinuityStyle;
    }

    /**
     * @param discontinuityStyle the discontinuityStyle to set
     */
    public final void setDiscontinuityStyle(final boolean discontinuityStyle) {
        this.discontinuityStyle = discontinuityStyle;
    }

    /**
     * @return the owning document, or null if neither reference is set.
     */
    private RTFODocument getOwnerDocument() {
        // The item's document is preferred over the list's.
        if (getItemRef() != null) {
            return getItemRef().getOwnerDocument();
        }
        if (getListRef() != null) {
            return getListRef().getOwnerDocument();
        }
        return null;
    }

    /**
     * @return the list table of the owning document.
     */
    private RTFOListTable getListTable() {
        return getOwnerDocument().getListTable();
    }

    /**
     * Calls {@link RTFOListTable#handleItem(ArrayList, ListCollectorItem)} for this item,
     * unless its level is -1, and recursively for all children.
     * @param vecLvl the list passed to the list table
     */
    public void createListTablesRecursive(final ArrayList vecLvl) {
        // The grouper at level -1 is skipped but its subtree is still processed, in pre-order.
        if (getActualListLevel() != -1) {
            getListTable().handleItem(vecLvl, this);
        }
        for (int chIndex = 0; chIndex < children.size(); chIndex++) {
            ((ListCollectorItem)children.get(chIndex)).createListTablesRecursive(vecLvl);
        }
    }

    /**
     * @return the list level definition used for rendering this item
     */
    public ListLevelDefinition getListLevelDefinitionForRendering() {
        return getListTable().getFinalListLevelDefinition(
                getListOverride(),
                // list style references use the specified level
                isListStyleReference() ? getSpecifiedListLevel() : getActualListLevel());
    }

    /**
     * @return true when a paragraph style is referenced as list style.
     */
    public final boolean isListStyleReference() {
        return isListStyleReference;
    }

    /**
     * @param listStyleReference the listStyleReference to set
     */
    public final void setListStyleReference(final boolean listStyleReference) {
        this.isListStyleReference = listStyleReference;
    }

    /**
     * @return true if a manual list grouping is defined
     */
    public final boolean isManualListGroup() {
        return manualListGroup != ListCollectorItem.kListGroupUnassigned;
    }

    /**
     * @return a debug dump of this item and its children, indented by level
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // indent by level
        for (int i = -1; i < getActualListLevel(); i++) {
            sb.append("  ");
        }
        sb.append((getActualListLevel() == -1 ? "GROUPER_" : "") + " #_" + hashCode() + " number=" + getItemNumber()
                + " listref=" + (listRef != null ? ("" + listRef.hashCode()) : "(null)")
                + " itemref=" + (itemRef != null ? ("" + itemRef.hashCode()) : "(null)")
                + " actLevel=" + getActualListLevel()
                + " specLevel=" + getSpecifiedListLevel()
                + " mlgroup=" + manualListGroup + "=>" + getManualListGroup()
                + " preceding=" + (preceding != null ? ("" + preceding.hashCode()) : "(null)")
                + " 1stinl=" + firstInList
                + " overrid=" + listOverrideId
                + " disNumber=" + discontinuityNumber
                + " disStyle=" + discontinuityStyle
                + " sig=" + getStyleSignature() + ""
                + " cdata=" + (itemRef != null ? itemRef.getContentsDebug() : "(null)")
                + HostProperties.getLineSep());
        for (int i = 0; i < children.size(); i++) {
            sb.append(children.get(i).toString());
        }
        return sb.toString();
    }

    /**
     * @param next the list collector item.
     * @return something from kCompare...
     */
    public int compareWithNext(final ListCollectorItem next) {
        int result = kCompareNoDifference;

        // Within a running list, any gap in numbering counts. For example, 4 followed by 6 sets
        // kCompareStartatDifference.
        if (!next.isFirstInList()) {
            if (getItemNumber() + 1 != next.getItemNumber()) {
                // numbering does not continue
                result |= ListCollectorItem.kCompareStartatDifference;
            }
        } else {
            // first in list: only a difference within the same manual list group
            if (   (getManualListGroup() == next.getManualListGroup())
                 && (getItemNumber() + 1 != next.getItemNumber()) )
            {
                result |= ListCollectorItem.kCompareStartatDifference;
            }
        }

        // A style difference can be set together with a start-at difference, giving 3.
        if (!getStyleSignature().equals(next.getStyleSignature())) {
            result |= ListCollectorItem.kCompareStyleDifference;
        }

        return result;
    }

    /**
     * @return Returns the marginCalculationReference.
     */
    public int getMarginCalculationReference() {
        return marginCalculationReference;
    }

    /**
     * @return the effectiveProps of this level item
     */
    public RTFOPropertyList getEffectiveProps() {
        return effectiveProps;
    }

    /**
     * @return the specifiedListLevel
     */
    public final int getSpecifiedListLevel() {
        return specifiedListLevel;
    }

    /**
     * @param specifiedListLevel the specifiedListLevel to set
     */
    public final void setSpecifiedListLevel(final int specifiedListLevel) {
        this.specifiedListLevel = specifiedListLevel;
    }

}
