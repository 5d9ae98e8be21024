package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.IntegerFactory;
import de.lanrovia.util.Pair;
import de.lanrovia.util.Units;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.style.CSS2Parser;
import de.lanrovia.util.style.CSSProperties;
import de.lanrovia.util.style.CSSPropertyFilter;
import de.lanrovia.util.style.PropertyTraits;
import de.lanrovia.util.style.engine.constants.PropertyConstants;
import de.lanrovia.util.style.val.CSSAliasValue;
import de.lanrovia.util.style.val.CSSColorValue;
import de.lanrovia.util.style.val.CSSIdentValue;
import de.lanrovia.util.style.val.CSSLengthValue;
import de.lanrovia.util.style.val.CSSValue;

import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Stack;

/**
 * Holds at most one property per id, stored at the index equal to its kind, and enumerates them in
 * the order of retrievalMapping. The enumeration state lives in the instance, so size(), filter()
 * and resetEnumeration() restart any iteration already running on the same list.
 */
public class RTFOPropertyList implements RTFORenderer {
    /**
     * Maps an enumeration position to a property id. It is shared by all lists and built once in
     * the static block.
     */
    private static int[] retrievalMapping = new int[332]; // propertyIds

    private RTFOProperty[] propertyArray = new RTFOProperty[332]; // propertyIds

    // the document to which this property set is attached
    private RTFODocument ownerDocument = null;

    private int curEnumIndex = 0;

    private ArrayList enumerationStack = new ArrayList();

    private RTFOBase owner = null;

    private static final RTFOPropertyComparator plistComparator;


    // initialize the retrieval mapping to contain the order which is defined in the property sequence template
    // as a first step and the remaining properties in arbitrary (hash-)order as a second
    static {
        // Starts with every id 0..331, then removes those the template lists, so that each id is
        // placed exactly once.
        HashSet allPropIds = new HashSet(332);

        for (int i = 0; i < 332; i++) {
            allPropIds.add(IntegerFactory.get(i));
        }

        int idx = 0;

        // The template must list distinct ids within 0..331. A duplicate or out-of-range entry
        // leaves an extra id in the set and pushes idx past 331. Example: 40 distinct template ids
        // fill slots 0..39, and the remaining 292 ids fill 40..331.
        for (int g = 0; g < RTFOPropertyComparator.propertySequenceTemplate.length; g++) {
            retrievalMapping[idx++] = RTFOPropertyComparator.propertySequenceTemplate[g];
            allPropIds.remove(IntegerFactory.get(RTFOPropertyComparator.propertySequenceTemplate[g]));
        }

        // These ids come in HashSet iteration order; only the template part has a fixed order.
        Integer[] remainingPids = (Integer[]) allPropIds.toArray(new Integer[0]);

        for (int g = 0; g < remainingPids.length; g++) {
            retrievalMapping[idx++] = remainingPids[g].intValue();
        }

        plistComparator = new RTFOPropertyComparator();
    }


    // public constructors

    // construct an empty property list, optionally filled with the initial properties
    public RTFOPropertyList(RTFODocument rtfoDoc, RTFOBase inOwner, boolean initProperties) {
        ownerDocument = rtfoDoc;
        owner = inOwner;

        // Without initProperties the list starts empty, with no derived-only defaults.
        if (initProperties) {
            initPropertyList();
        }
    }


    // construct a property list from a CSS property list in inline style
    public RTFOPropertyList(RTFODocument rtfoDoc, RTFOBase inOwner, String inlineCss) {
        ownerDocument = rtfoDoc;

        owner = inOwner;

        // The derived-only defaults go in first, so parsed declarations for the same ids replace
        // them.
        initPropertyList();

        Stack parsedProps = new Stack();

        try {
            CSS2Parser cssParser = new CSS2Parser();
            Object propDoc = null;
            parsedProps = cssParser.parsePropertyList(inlineCss);
        } catch (Exception e) {
            // On a parse failure parsedProps stays empty, and the list keeps only the defaults.
            // Logging the warning needs an owner document, because getLogger throws without one.
            getLogger().warn("Error while parsing property list \"" + inlineCss.trim() + "\" : " + e.getMessage() + " [ignoring properties]");
        }

        for (int i = 0; i < parsedProps.size(); i++) {
            Pair pair = (Pair) parsedProps.elementAt(i);

            // Each declaration is stored without copying and owned by inOwner. A later declaration
            // for the same id overwrites an earlier one.
            setProperty(CSSProperties.translateToId((String) pair.first()), (CSSValue) pair.second());
        }
    }


    // construct a property list from a set of property definitions delivered in a stack
    public RTFOPropertyList(RTFODocument rtfoDoc, RTFOBase inOwner, Stack propPairs) {
        // Unlike the other constructors, this one initializes no defaults, so derived-only
        // properties are present only if the stack supplies them.
        ownerDocument = rtfoDoc;

        owner = inOwner;

        // iterate over the properties
        for (int i = 0; i < propPairs.size(); i++) {
            Pair pair = (Pair) propPairs.elementAt(i);

            setPropertyNoCopy(RTFOProperty.createFromCSSValue(inOwner, CSSProperties.translateToId((String) pair.first()), (CSSValue) pair.second()));
        }
    }


    // copy constructor
    public RTFOPropertyList(RTFODocument rtfoDoc, RTFOBase inOwner, RTFOPropertyList source) {
        ownerDocument = rtfoDoc;

        owner = inOwner;

        // Each source entry is stored as a copy owned by inOwner. The source's enumeration state
        // is not taken over.
        for (int g = 0; g < 332; g++) {
            if (source.getPropertyArray()[g] != null) {
                setProperty(source.getPropertyArray()[g]);
            }
        }
    }


    // protected methods

    protected LogSource getLogger() {
        // Logging works only for a list attached to a document; otherwise every log call throws
        // IllegalStateException.
        if (getOwnerDocument() != null) {
            return getOwnerDocument().getModule().getLogger();
        } else {
            throw new IllegalStateException("unconnected logger!!!");
        }
    }


    // package-visible methods / non-private methods
    public RTFOProperty[] getPropertyArray() {
        // Returns the live backing array indexed by property id. Writes through it bypass the
        // ownership handling of setProperty.
        return propertyArray;
    }


    // private methods

    private void initPropertyList() {
        // init the properties that are only used as derived

        CSSIdentValue noneIdentValue = CSSValue.createIdent("none");
        CSSAliasValue inheritValue = CSSValue.createAlias(3);
        // One value object is shared by every property of its group.
        CSSLengthValue zeroLengthValue = CSSValue.createLength(CSSValue.createIdent("medium").getAsAbsoluteLength(Units.TW), Units.TW);

        // iterate over the properties
        for (int g = 0; g < RTFOPropertyComparator.propertySequenceTemplate.length; g++) {
            // Only ids listed in the template are visited, so an id in the cases below must also
            // appear in the template to get a default.
            int i = RTFOPropertyComparator.propertySequenceTemplate[g];

            switch (i) {
            // set length values to the 'medium' absolute length
            case PropertyConstants.kCSS_BorderTopWidth:
            case PropertyConstants.kCSS_BorderRightWidth:
            case PropertyConstants.kCSS_BorderBottomWidth:
            case PropertyConstants.kCSS_BorderLeftWidth:
            case PropertyConstants.kCSS_BorderHorizontalInsideWidth:
            case PropertyConstants.kCSS_BorderVerticalInsideWidth:
            case PropertyConstants.kCSS_BorderBetweenWidth:
            case PropertyConstants.kCSS_BorderBarWidth:
                putProperty(i, RTFOProperty.createSyntheticFromCSSValue(getOwner(), i, zeroLengthValue));
                break;

            // alias values for properties that only exist as "derived"-only
            case PropertyConstants.kCSS_BorderTopColor:
            case PropertyConstants.kCSS_BorderRightColor:
            case PropertyConstants.kCSS_BorderBottomColor:
            case PropertyConstants.kCSS_BorderLeftColor:
            case PropertyConstants.kCSS_BorderHorizontalInsideColor:
            case PropertyConstants.kCSS_BorderVerticalInsideColor:
            case PropertyConstants.kCSS_BorderBetweenColor:
            case PropertyConstants.kCSS_BorderBarColor:
                putProperty(i, RTFOProperty.createSyntheticFromCSSValue(getOwner(), i, inheritValue));
                break;

            // initialize these properties to 'none'
            case PropertyConstants.kCSS_BorderTopStyle:
            case PropertyConstants.kCSS_BorderRightStyle:
            case PropertyConstants.kCSS_BorderBottomStyle:
            case PropertyConstants.kCSS_BorderLeftStyle:
            case PropertyConstants.kCSS_BorderHorizontalInsideStyle:
            case PropertyConstants.kCSS_BorderVerticalInsideStyle:
            case PropertyConstants.kCSS_BorderBetweenStyle:
            case PropertyConstants.kCSS_BorderBarStyle:
                putProperty(i, RTFOProperty.createSyntheticFromCSSValue(getOwner(), i, noneIdentValue));
                break;
            }
        }
    }


    public RTFOPropertyList copyDeep() {
        return copy(null);
    }


    /**
     * A null owner keeps the current owner. The entries are re-owned by the chosen owner through
     * the copy constructor.
     */
    public RTFOPropertyList copy(RTFOBase inOwner) {
        return new RTFOPropertyList(ownerDocument, inOwner == null ? this.owner : inOwner, this);
    }


    public RTFODocument getOwnerDocument() {
        return ownerDocument;
    }


    public final RTFOBase getOwner() {
        return owner;
    }


    public final void setOwner(RTFOBase newOwner) {
        owner = newOwner;
    }


    // puts a property into the item set
    private final void putProperty(int propIdx, RTFOProperty inItem) {
        propertyArray[propIdx] = inItem;
    }


    // puts a copy of the property, owned by this list's owner, into the item set
    public final RTFOProperty setProperty(RTFOProperty inProp) {
        // Returns the argument, not the instance stored in the list.
        RTFOProperty rv = inProp;

        putProperty(rv.getKind(), rv.copy(getOwner(), rv.getKind()));

        return rv;
    }


    // puts a property into the item set (w/o cloning)
    public final RTFOProperty setPropertyNoCopy(RTFOProperty inProp) {
        RTFOProperty rv = inProp;

        // Stored as is: the property keeps its own owner, which may differ from this list's owner,
        // and it replaces any entry of the same kind.
        putProperty(rv.getKind(), rv);

        return rv;
    }


    // creates a new property for the property id specified an stores it in the item set
    public final RTFOProperty setProperty(int propertyIdx, CSSValue value) {
        if (propertyIdx == PropertyConstants.kCSS_Width) {
            return setPropertyNoCopy(RTFOProperty.createFromCSSValue(getOwner(), propertyIdx, value));
        } else {
            return setPropertyNoCopy(RTFOProperty.createFromCSSValue(getOwner(), propertyIdx, value));
        }
    }


    // creates a new synthetic property for the property id specified an stores it in the item set
    public final RTFOProperty setPropertySynthetic(int propertyIdx, CSSValue value) {
        return setPropertyNoCopy(RTFOProperty.createSyntheticFromCSSValue(getOwner(), propertyIdx, value));
    }


    /**
     * Stores value as a length in twips (Units.TW), the unit getPropertyAsTwips converts to.
     */
    public final RTFOProperty setPropertyTwips(int propertyIdx, int value) {
        if (propertyIdx == PropertyConstants.kCSS_Width) {
            return setPropertyNoCopy(RTFOProperty.createFromCSSValue(getOwner(), propertyIdx, CSSValue.createLength(value, Units.TW)));
        } else {
            return setPropertyNoCopy(RTFOProperty.createFromCSSValue(getOwner(), propertyIdx, CSSValue.createLength(value, Units.TW)));
        }
    }


    /**
     * gets a property from the list
     * 
     * @param propertyIdx
     *            the property id of the property to get
     * @return  the property as RTFOProperty
     */
    public final RTFOProperty getProperty(int propertyIdx) {
        // There is no bounds check: an id outside 0..331 throws ArrayIndexOutOfBoundsException,
        // and a missing property yields null.
        return propertyArray[propertyIdx];
    }


    public final RTFOProperty getProperty(int propertyIdx, RTFOProperty defaultValue) {
        if (propertyArray[propertyIdx] != null) {
            return propertyArray[propertyIdx];
        } else {
            // copy the property
            return defaultValue.copy(defaultValue.getOwner(), propertyIdx);
        }
    }


    /**
     * gets a property from the list
     * 
     * @param propertyName
     *            the name of the property to get
     * @return the property as RTFOProperty
     */
    public final RTFOProperty getProperty(String propertyName) {
        return getProperty(CSSProperties.translateToId(propertyName));
    }


    /**
     * removes a property from the list
     * 
     * @param propertyIdx
     *            the property id of the property to remove
     * @return  the property as RTFOProperty
     */
    public final RTFOProperty removeProperty(int propertyIdx) {
        // Returns the removed property, or null if none was set.
        RTFOProperty prop = getProperty(propertyIdx);

        if (prop != null) {
            propertyArray[propertyIdx] = null;
        }

        return prop;
    }


    /**
     * removes a property from the list
     * 
     * @param propertyName
     *            the name of the property to remove
     * @return the property as RTFOProperty
     */
    public final RTFOProperty removeProperty(String propertyName) {
        return removeProperty(CSSProperties.translateToId(propertyName));
    }


    // enumeration management - delivers items in the order given by the retrieval mapping

    // resets properties iteration
    public final void resetEnumeration() {
        RTFOProperty prop;

        // The enumeration works on a snapshot: properties set or removed after this call are not
        // seen until the next reset. absolutizeProperties relies on this while it replaces
        // entries.
        enumerationStack.clear();

        for (int i = 0; i < 332; i++) {
            if ((prop = propertyArray[retrievalMapping[i]]) != null) {
                enumerationStack.add(prop);
            }
        }

        curEnumIndex = 0;
    }


    // returns the next property in sequence
    public final RTFOProperty nextProperty() {
        // Throws IndexOutOfBoundsException once the snapshot is exhausted, so check
        // hasMoreProperties first.
        return (RTFOProperty) enumerationStack.get(curEnumIndex++);
    }


    // returns if there are more properties in the collection
    public final boolean hasMoreProperties() {
        return curEnumIndex < enumerationStack.size();
    }


    // returns a property as a string, if exists
    public final String getPropertyAsString(int propertyIdx) {
        RTFOProperty prop;

        if ((prop = getProperty(propertyIdx)) != null) {
            return prop.getPropertyAsString();
        } else {
            return null;
        }
    }


    // returns a property as a string, if exists
    public final String getPropertyAsString(int propertyIdx, String defaultValue) {
        RTFOProperty prop;

        if ((prop = getProperty(propertyIdx)) != null) {
            return prop.getPropertyAsString();
        } else {
            return defaultValue;
        }
    }


    public final int getPropertyAsInt(int propertyIdx) {
        RTFOProperty prop;

        if ((prop = getProperty(propertyIdx)) != null) {
            return prop.getPropertyAsInt();
        } else {
            // Integer.MIN_VALUE marks a missing property and cannot be told apart from a stored
            // MIN_VALUE.
            return Integer.MIN_VALUE;
        }
    }


    public final int getPropertyAsInt(int propertyIdx, int defaultValue) {
        RTFOProperty prop;

        if ((prop = getProperty(propertyIdx)) != null) {
            return prop.getPropertyAsInt();
        } else {
            return defaultValue;
        }
    }


    public final int getPropertyAsTwips(int propertyIdx) {
        RTFOProperty prop;

        if ((prop = getProperty(propertyIdx)) != null) {
            // Math.round yields a long, which is narrowed to int. Conversion errors propagate
            // here, unlike in the two-argument form.
            return (int) Math.round(prop.getPropertyAsLength(Units.TW));
        } else {
            return 0;
        }
    }


    public final int getPropertyAsTwips(int propertyIdx, int defaultValue) {
        RTFOProperty prop;

        if ((prop = getProperty(propertyIdx)) != null) {
            try {
                // A conversion failure falls back to defaultValue, just as a missing property
                // does.
                return (int) Math.round(prop.getPropertyAsLength(Units.TW));
            } catch (Exception e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }


    public final CSSColorValue getPropertyAsColor(int propertyIdx) {
        RTFOProperty prop;

        if ((prop = getProperty(propertyIdx)) != null) {
            return prop.getPropertyAsColor();
        } else {
            return null;
        }
    }


    public final CSSColorValue getPropertyAsColor(int propertyIdx, CSSColorValue defaultValue) {
        RTFOProperty prop;

        if ((prop = getProperty(propertyIdx)) != null) {
            return prop.getPropertyAsColor();
        } else {
            return defaultValue;
        }
    }


    public int getPropertyAsHp(int propertyIdx, int defaultValue) {
        RTFOProperty prop;

        if ((prop = getProperty(propertyIdx)) != null) {
            return (int) Math.round(prop.getPropertyAsLength(Units.HP));
        } else {
            return defaultValue;
        }
    }


    public boolean getPropertyAsBoolean(int propertyIdx) {
        RTFOProperty prop;

        if ((prop = getProperty(propertyIdx)) != null) {
            return prop.getPropertyAsBoolean();
        } else {
            return false;
        }
    }


    public boolean getPropertyAsBoolean(int propertyIdx, boolean defaultValue) {
        RTFOProperty prop;

        if ((prop = getProperty(propertyIdx)) != null) {
            return prop.getPropertyAsBoolean();
        } else {
            return defaultValue;
        }
    }


    // returns the number of entries
    public int size() {
        // Counts the non-null entries, but resets this list's enumeration as a side effect.
        resetEnumeration();
        return enumerationStack.size();
    }


    public RTFOPropertyList filter(CSSPropertyFilter filter) {
        // Built without defaults, so the result holds only what passes the filter.
        RTFOPropertyList rv = new RTFOPropertyList(getOwnerDocument(), getOwner(), false);

        resetEnumeration();

        while (hasMoreProperties()) {
            RTFOProperty curProp = nextProperty();

            // Synthetic properties are never taken over, and a null filter yields an empty list.
            // The copies keep the owner of the source property, not the owner of rv.
            if (!curProp.isSynthetic() && filter != null && filter.filter(curProp.getKind()) != null) {
                rv.setPropertyNoCopy(curProp.copy(curProp.getOwner(), curProp.getKind()));
            }
        }

        return rv;
    }


    // returns the collection ID of a given property, depending on the kind of its owner
    private int getCollectionPropertyId(RTFOProperty property) {
        // Maps a side-specific property id to its collection id, chosen by owner type. Inline
        // owners, including RTFOReference, map all four side groups to 244, so the order of the
        // instanceof checks matters. Ids 40..43 map only for paragraph owners. Every other case,
        // including 40..43 with other owners, returns its own kind.
        switch (property.getKind()) {
        case PropertyConstants.kCSS_BorderTopWidth:
        case PropertyConstants.kCSS_BorderTopColor:
        case PropertyConstants.kCSS_BorderTopStyle:
            if (property.getOwner() instanceof RTFOInline) {
                return 244;
            } else if (property.getOwner() instanceof RTFOTable) {
                return 245;
            } else if (property.getOwner() instanceof RTFOCell) {
                return 235;
            }

            return 240;

        case PropertyConstants.kCSS_BorderRightWidth:
        case PropertyConstants.kCSS_BorderRightColor:
        case PropertyConstants.kCSS_BorderRightStyle:

            if (property.getOwner() instanceof RTFOInline) {
                return 244;
            } else if (property.getOwner() instanceof RTFOTable) {
                return 246;
            } else if (property.getOwner() instanceof RTFOCell) {
                return 236;
            }

            return 241;

        case PropertyConstants.kCSS_BorderBottomWidth:
        case PropertyConstants.kCSS_BorderBottomColor:
        case PropertyConstants.kCSS_BorderBottomStyle:
            if (property.getOwner() instanceof RTFOInline) {
                return 244;
            } else if (property.getOwner() instanceof RTFOTable) {
                return 247;
            } else if (property.getOwner() instanceof RTFOCell) {
                return 237;
            }

            return 242;

        case PropertyConstants.kCSS_BorderLeftWidth:
        case PropertyConstants.kCSS_BorderLeftColor:
        case PropertyConstants.kCSS_BorderLeftStyle:
            if (property.getOwner() instanceof RTFOInline) {
                return 244;
            } else if (property.getOwner() instanceof RTFOTable) {
                return 248;
            } else if (property.getOwner() instanceof RTFOCell) {
                return 238;
            }

            return 243;

        case PropertyConstants.kCSS_BorderHorizontalInsideStyle:
        case PropertyConstants.kCSS_BorderHorizontalInsideColor:
        case PropertyConstants.kCSS_BorderHorizontalInsideWidth:

            return 250;

        case PropertyConstants.kCSS_BorderVerticalInsideStyle:
        case PropertyConstants.kCSS_BorderVerticalInsideColor:
        case PropertyConstants.kCSS_BorderVerticalInsideWidth:

            return 249;

        case PropertyConstants.kCSS_PaddingLeft:
            if (property.getOwner() instanceof RTFOParagraph) {
                return 243;
            }

            break;

        case PropertyConstants.kCSS_PaddingRight:
            if (property.getOwner() instanceof RTFOParagraph) {
                return 241;
            }

            break;

        case PropertyConstants.kCSS_PaddingTop:
            if (property.getOwner() instanceof RTFOParagraph) {
                return 240;
            }

            break;

        case PropertyConstants.kCSS_PaddingBottom:
            if (property.getOwner() instanceof RTFOParagraph) {
                return 242;
            }

            break;

        case PropertyConstants.kCSS_BorderBetweenWidth:
        case PropertyConstants.kCSS_BorderBetweenColor:
        case PropertyConstants.kCSS_BorderBetweenStyle:
            return 313;

        case PropertyConstants.kCSS_BorderBarWidth:
        case PropertyConstants.kCSS_BorderBarColor:
        case PropertyConstants.kCSS_BorderBarStyle:
            return 314;
        }

        return property.getKind();
    }


    @Override
    public boolean renderProperty(Writer stream, int mode, RTFOProperty prop) throws UpcastException {
        // A property list never renders single properties. The message takes the method name from
        // the current stack trace.
        throw new UnsupportedOperationException("class " + this.getClass().getName() + " does not support calling the " + new Exception().getStackTrace()[0].getMethodName() + "() method.");
    }


    // trigger the stack to update the state flags
    private void updateState(RTFOProperty renderedProp, RTFOProperty resolvedProp, RTFOPropertyList propertyListState) {
        // Without registered traits, a default PropertyTraits decides the behaviour.
        PropertyTraits traits = CSSProperties.getPropertyTraits(renderedProp.getKind());

        if (traits == null) {
            // create empty trait object
            traits = new PropertyTraits();
        }

        int indentAmount = 0;

        // Decides what is written into the state list. Behaviour 1 stores the resolved property,
        // behaviour 2 the rendered one, and anything else goes by property id. setProperty stores
        // copies owned by the state list's owner.
        switch (traits.getInheritanceBehaviour()) {
        case 1:

            propertyListState.setProperty(resolvedProp);

            break;

        case 2:

            propertyListState.setProperty(renderedProp);

            break;

        default:

            switch (renderedProp.getKind()) {
            // Ids 34 and 35 are stored as fresh length values built from the resolved twips, not
            // as the property itself.
            case 34:

                // carry the first-line indent over into the state
                propertyListState.setProperty(34, CSSValue.createLength(indentAmount + resolvedProp.getPropertyAsTwips(), Units.TW));

                break;

            case 35:

                // carry the left indent over into the state
                propertyListState.setProperty(35, CSSValue.createLength(indentAmount + resolvedProp.getPropertyAsTwips(), Units.TW));

                break;

            // The codepage is never written to the state.
            case PropertyConstants.kCSS_Codepage:

                // this property is deliberately not carried over into the state

                break;

            default:

                propertyListState.setProperty(resolvedProp);

                break;
            }

            break;
        }
    }


    // actually render the property
    private void performRender(Writer stream, int mode, RTFOProperty prop, RTFOPropertyList propertyListState, RTFOPropertyList propList) throws UpcastException {
        // The owner gets the first chance to render; only if it returns false does the property
        // render itself. The state is updated in either case.
        if (!prop.getOwner().renderProperty(stream, mode, prop)) {
            prop.render(stream, mode, propertyListState, propList);
        }

        updateState(prop, prop, propertyListState);
    }


    /**
     * For value type 17, the stack entry's computed value becomes the new specified value. If the
     * lookup fails, for example because the stack has no entry for this id, the property is kept
     * unchanged and the failure is logged at debug level.
     */
    private RTFOProperty resolveInheritedProperty(RTFOProperty prop) {
        // if the property has 'inheriting' written in it...
        CSSValue sv = prop.getSpecifiedValue();
        RTFOProperty ret = prop;

        if (sv.getValueType() == 17) {
            try {
                // ...take the computed value of the property on the stack
                RTFOProperty retInherited = ownerDocument.getStateStack().getCurrentProperties().getProperty(prop.getKind());
                ret = RTFOProperty.createFromCSSValue(prop.getOwner(), prop.getKind(), retInherited.getComputedValue());
            } catch (Exception e) {
                getLogger().debug("inheriting from the stack failed for {0}", prop, e);
                ret = prop;
            }
        }

        return ret;
    }


    private RTFOProperty resolveAliasProperty(RTFOProperty prop) {
        // if the property has an alias value, i.e. an inheriting of another property's value, we have to use that here
        CSSValue sv = prop.getSpecifiedValue();

        // Resolves only one alias level: the aliased property's specified value is taken as is,
        // even if it is itself an alias. Any failure in this list, including a missing entry,
        // switches to the state stack, and a failure there propagates. The synthetic flag is kept.
        if (sv.getValueType() == 18) {
            if (prop.isSynthetic()) {
                // ...try to take the specified value of the aliased property from this list.
                // If that fails, fall back to the property on the stack
                try {
                    prop = RTFOProperty.createSyntheticFromCSSValue(prop.getOwner(), prop.getKind(), getProperty(((CSSAliasValue) sv).getAliasProperty()).getSpecifiedValue());
                } catch (Exception e) {
                    prop = RTFOProperty.createSyntheticFromCSSValue(prop.getOwner(), prop.getKind(), ownerDocument.getStateStack().getCurrentProperties().getProperty(((CSSAliasValue) sv).getAliasProperty())
                            .getSpecifiedValue());
                }
            } else {
                // ...try to take the specified value of the aliased property from this list.
                // If that fails, fall back to the property on the stack
                try {
                    prop = RTFOProperty.createFromCSSValue(prop.getOwner(), prop.getKind(), getProperty(((CSSAliasValue) sv).getAliasProperty()).getSpecifiedValue());
                } catch (Exception e) {
                    prop = RTFOProperty.createFromCSSValue(prop.getOwner(), prop.getKind(), ownerDocument.getStateStack().getCurrentProperties().getProperty(((CSSAliasValue) sv).getAliasProperty())
                            .getSpecifiedValue());
                }
            }
        }

        // we found no better property...
        return prop;
    }


    /**
     * renders all the properties of the properties collection
     * 
     * @param stream the stream to print to
     * @param mode the rendering mode
     */
    @Override
    public void render(Writer stream, int mode) throws UpcastException {
        // getOwner() must be non-null whenever debug logging is enabled.
        if (getLogger().isDebugEnabled()) {
            getLogger().detail("actually rendered props for ''{0}'': {1}", getOwner().getUserClassName(), this);
        }

        // render children
        renderChildren(stream, mode);
    }


    /**
     * Rewrites every entry in place with its computed value and returns this list. With
     * updateState, the state list is updated in a second pass, only after all entries have been
     * computed.
     */
    public RTFOPropertyList absolutizeProperties(boolean updateState) {
        RTFOPropertyList propertyListState = getOwnerDocument().getStateStack().getCurrentProperties();

        resetEnumeration();

        while (hasMoreProperties()) {
            RTFOProperty prop = nextProperty();

            // 1st step: resolve alias values
            prop = resolveAliasProperty(prop);

            // 2nd step: handle CSS "inherit" from the stack
            prop = resolveInheritedProperty(prop);

            // compute the value
            prop.setComputedValue(prop.computeValue(prop.getSpecifiedValue(), getOwnerDocument().getStateStack(), this));

            // write the new value into the collection
            setPropertyNoCopy(prop);
        }

        if (updateState) {
            resetEnumeration();

            while (hasMoreProperties()) {
                RTFOProperty prop = nextProperty();

                updateState(prop, prop, propertyListState);
            }
        }

        return this;
    }


    /**
     * renders all the properties of the properties collection
     * 
     * @param stream the stream to print to
     * @param mode the rendering mode
     */
    @Override
    public void renderChildren(Writer stream, int mode) throws UpcastException {
        // Properties render in retrieval order, so the template decides the output order. Each
        // render also updates the current state list.
        RTFOPropertyList propertyListState = getOwnerDocument().getStateStack().getCurrentProperties();

        resetEnumeration();

        while (hasMoreProperties()) {
            RTFOProperty prop = nextProperty();
            performRender(stream, mode, prop, propertyListState, this);
        }
    }


    @Override
    public String toString() {
        RTFOProperty prop;
        StringBuffer retString = new StringBuffer(4096);

        retString.append("[PROPS=");

        // Uses the same order as the enumeration without touching the enumeration state.
        for (int i = 0; i < 332; i++) {
            if ((prop = propertyArray[retrievalMapping[i]]) != null) {
                retString.append(prop.toString());
                retString.append(" ");
            }
        }

        return retString.toString();
    }


    /**
     * The comparison is one-sided. It reports properties of this list that are absent from
     * propList or differ by equals; entries found only in propList are not reported. The results
     * are copies owned by this list's owner.
     */
    public RTFOPropertyList diff(RTFOPropertyList propList) {
        RTFOProperty prop;
        RTFOPropertyList diffProps = new RTFOPropertyList(getOwnerDocument(), getOwner(), false);

        for (int i = 0; i < 332; i++) {
            if ((prop = propertyArray[retrievalMapping[i]]) != null && (!propList.exists(prop.getKind()) || !propList.getProperty(prop.getKind()).equals(prop))) {
                diffProps.setProperty(prop);
            }
        }

        return diffProps;
    }


    // static methods

    // merge property lists
    public static RTFOPropertyList mergePropertyLists(RTFOPropertyList sourceProps, RTFOPropertyList formertarget) {
        return mergePropertyLists(sourceProps, formertarget, null);
    }


    // merge property lists
    public static RTFOPropertyList mergePropertyLists(RTFOPropertyList sourceProps, RTFOPropertyList formertarget, CSSPropertyFilter filter) {
        // Starts from a copy of the source owned by the target's owner. Target entries then
        // override source entries with the same id.
        RTFOPropertyList rv = sourceProps.copy(formertarget.getOwner());
        RTFOProperty oldProp;

        // work on a copy of the target property list
        RTFOPropertyList target = formertarget.copy(formertarget.getOwner());

        target.resetEnumeration();

        while (target.hasMoreProperties()) {
            oldProp = target.nextProperty();

            // don't let synthetic properties overwrite non-synthetic ones
            if (oldProp.isSynthetic() && rv.exists(oldProp.getKind()) && !rv.getProperty(oldProp.getKind()).isSynthetic()) {
                continue;
            }

            // only merge in properties that are not filtered out
            if (filter == null || filter.filter(oldProp.getKind()) != null) {
                rv.setProperty(oldProp);
            }
        }

        return rv;
    }


    // public methods for use with internal calls to RTFOPropertyList

    public boolean exists(int propertyIdx) {
        return getProperty(propertyIdx) != null;
    }


    public boolean containsListProperties() {
        // True if any non-synthetic property with one of these ids passes the filter. The filtered
        // list itself is discarded.
        return filter(new CSSPropertyFilter(0, new int[] { 217, 99, 219, 220, 272, 273, 331, 306, 221, 218, 211, 289, 70, 30, 29 })).size() > 0;
    }

}
