package de.lanrovia.upcast.util.style;

import de.lanrovia.util.IntegerFactory;
import de.lanrovia.util.Pair;
import de.lanrovia.util.Units;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.style.CSS2Parser;
import de.lanrovia.util.style.CSSProperties;
import de.lanrovia.util.style.CSSPropertyFilter;
import de.lanrovia.util.style.PropertyTraits;
import de.lanrovia.util.style.val.CSSAliasValue;
import de.lanrovia.util.style.val.CSSColorValue;
import de.lanrovia.util.style.val.CSSIdentValue;
import de.lanrovia.util.style.val.CSSLengthValue;
import de.lanrovia.util.style.val.CSSValue;

import java.util.HashSet;
import java.util.Stack;

/**
 * The StyleProperties-class represents a list-of-all-properties. Properties are accessed by their dedicated 
 * property-id.
 */
public class StyleProperties extends StyleBase {
	
	/**
	 * Enumeration order of the property ids, built once in the static block; toString and diff use
	 * the same order.
	 */
	private static int[] retrievalMapping = new int[332];
	
	private LogSource logger;

	/** Property are implemented as a simple array of property objects.
	 * 
	 */
	private StyleProperty[] propertyArray = new StyleProperty[332];
	
	/**
	 * The StyleHandler this property list belongs to.
	 */
	private StyleHandler ownerDocument = null;

	private int curEnumIndex = 0;
	/**
	 * The cursor and snapshot belong to the instance and are shared by every method that
	 * enumerates it.
	 */
	private Stack enumerationStack = new Stack();
	
	/**
	 * The owner of the property list.
	 */
	private StyleBase owner = null;

    // A specialized comparator for property list
    private static final StylePropertyComparator plistComparator;
	
    static {
    	// The retrievalMapping-array holds the order in which properties are enumerated:
    	// first the ids of the sequence template, then all remaining property ids.
    	HashSet tmpSet = new HashSet(332);
    	for(int i=0; i<332; i++) {
    		tmpSet.add(IntegerFactory.get(i));
    	}
    	int i = 0;
    	// The template ids must be distinct and lie in 0..331. A repeated id is removed from the
    	// set only once, so the table would get more than 332 entries and overflow.
    	for(int k=0; k<StylePropertyComparator.propertySequenceTemplate.length; k++) {
    		retrievalMapping[i++] = StylePropertyComparator.propertySequenceTemplate[k];
    		tmpSet.remove(IntegerFactory.get(StylePropertyComparator.propertySequenceTemplate[k]));
    	}
    	
    	// The remaining ids follow the HashSet iteration order, which is unspecified. Their
    	// enumeration order is therefore not numeric and should not be relied on.
    	Integer[] remainders = (Integer[])tmpSet.toArray(new Integer[0]);
    	for(int k=0; k<remainders.length; k++) {
    		retrievalMapping[i++] = remainders[k];
    	}
    	
    	plistComparator = new StylePropertyComparator();
    }
	

	/**
	 * Constructs an empty StyleProperties-instance.
	 * 
	 * @param ownerDocument
	 * @param owner
	 * @param initPropertyList
	 */
	public StyleProperties(StyleHandler ownerDocument, StyleBase owner, boolean initPropertyList) {
		this.ownerDocument = ownerDocument;
		this.owner = owner;

		if (initPropertyList) {
			// default properties are marked as synthetic
			this.initPropertyList();
		} 
	}
	
	
	
	/**
	 * The constructor of the class creates a StyleProperties-object from a string-formatted
	 * property list.
	 *  
	 * @param ownerDocument
	 * @param owner
	 * @param plString
	 */
	public StyleProperties(StyleHandler ownerDocument, StyleBase owner, String plString) {
		this.ownerDocument = ownerDocument;
		this.owner = owner;

		// initialize the property list
		this.initPropertyList();

		Stack plist = new Stack();

		try {
			CSS2Parser parser = new CSS2Parser();
			plist = parser.parsePropertyList(plString);
		} catch (Exception e) {
			this.issueWarning("Error while parsing property list \"" + plString.trim() + "\" : " + e.getMessage() + " [ignoring properties]");
		}

		// Defaults were put in before parsing, so parsed values overwrite them. After a parse
		// failure plist stays empty and only the defaults remain.
		for(int i=0; i<plist.size(); i++) {
			Pair p = (Pair)plist.elementAt(i);

			this.setProperty(CSSProperties.translateToId((String)p.first()), (CSSValue)p.second());
		}
	}


	/**
	 * 
	 * @param ownerDocument
	 * @param owner
	 * @param plist
	 */
	public StyleProperties(StyleHandler ownerDocument, StyleBase owner, Stack plist) {
		this.ownerDocument = ownerDocument;
		this.owner = owner;

		// Unlike the string constructor, this one adds no defaults; only the listed properties are
		// present.
		for(int i=0; i<plist.size(); i++) {
			Pair p = (Pair)plist.elementAt(i);

			StyleProperty pObj = StyleProperty.createFromCSSValue(owner, CSSProperties.translateToId((String)p.first()), (CSSValue)p.second());
			this.setProperty(pObj);
		}

	}


	/**
	 * 
	 * @param ownerDocument
	 * @param owner
	 * @param plist
	 */
	public StyleProperties(StyleHandler ownerDocument, StyleBase owner, StyleProperties plist) {
		this.ownerDocument = ownerDocument;
		this.owner = owner;

		// No defaults are added here either; each present property is stored as a copy owned by
		// this list's owner.
		for(int i=0; i<332; i++) {
			if (plist.getPropertyArray()[i] != null) {
				this.setProperty(plist.getPropertyArray()[i]);
			}
		}
	}

	public StyleProperty[]
	getPropertyArray() {
		// This returns the live array, so writes through it change this list directly and bypass
		// the ownership copy that setProperty makes.
		return propertyArray;
	}

	/**
	 * Populates the property list with synthetic default values.
	 */
	private void initPropertyList() {
		// the default values are shared by all properties of a group
		CSSIdentValue noneValue = CSSValue.createIdent("none");
		CSSAliasValue aliasValue = CSSValue.createAlias(3);
		// "medium" is converted into Units.TW, the same unit setPropertyTwips uses.
		CSSLengthValue mediumLength = CSSValue.createLength(CSSValue.createIdent("medium").getAsAbsoluteLength(Units.TW), Units.TW);

		for(int i=0; i<StylePropertyComparator.propertySequenceTemplate.length; i++) {
			int prop = StylePropertyComparator.propertySequenceTemplate[i];

			switch (prop) {
				case 8:
				case 9:
				case 10:
				case 11:
				case 24:
				case 25:
					this.putProperty(prop, StyleProperty.createSyntheticFromCSSValue(this.getOwner(), 
							prop, mediumLength));
					break;
				case 12:
				case 13:
				case 14:
				case 15:
				case 22:
				case 23:
					this.putProperty(prop, StyleProperty.createSyntheticFromCSSValue(this.getOwner(), prop, aliasValue));
					break;
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
				case 21:
					this.putProperty(prop, StyleProperty.createSyntheticFromCSSValue(this.getOwner(), 
							prop, noneValue));
					break;
				default:
					break;
			}
		}
	}

	public StyleProperties copyDeep() {
		return copy(null);
	}


	/**
	 * Creates a new StyleProperties-object as a real copy of
	 * itself. This new instance is linked to the provided
	 * new owner.
	 *
	 * @return new copied instance
	 */
	public StyleProperties copy(StyleBase newowner) {
		// build a fresh list...
		return new StyleProperties(this.ownerDocument, (newowner == null) ? this.owner : newowner, this);
	}

	/**
	 * @return the ownerDocument
	 */
	public StyleHandler getOwnerDocument() {
		return this.ownerDocument;
	}

	/**
	 * Places a property into the property array
	 * 
	 * @param index
	 * @param p
	 */
	private final void 
	putProperty(int index, StyleProperty p) {
		this.propertyArray[index] = p;
	}

	/**
	 * @param p
	 * @return
	 */
	public final StyleProperty 
	setProperty(StyleProperty p) {
		// a copy owned by this list is stored
		this.putProperty(p.getKind(), p.copy(this.getOwner(), p.getKind()));
		// The argument is returned, not the stored copy, so changes to the returned object do not
		// reach the list.
		return p;
	}


	/**
	 * @param propId
	 * @param val
	 * @return
	 */
	public final StyleProperty 
	setProperty(int propId, CSSValue val) {
		return this.setProperty(StyleProperty.createFromCSSValue(this.getOwner(), propId, val));
	}

	public final StyleProperty 
	setPropertyTwips(int propId, int twips) {
		return this.setProperty(StyleProperty.createFromCSSValue(this.getOwner(), propId, CSSValue.createLength(twips, Units.TW)));
	}

	/**
	 * @param prop
	 * @return
	 */
	public final StyleProperty 
	getProperty(int prop) {
		return this.propertyArray[prop];
	}
	
	/**
	 * @param propId
	 * @param defaultProperty
	 * @return
	 */
	public final StyleProperty getProperty(int propId, StyleProperty defaultProperty) {
		// The default is returned as a copy and is not stored. defaultProperty must be non-null
		// whenever propId is absent.
		return (this.propertyArray[propId] != null) ? this.propertyArray[propId] : defaultProperty.copy(defaultProperty.getOwner(), propId);
	}
	

	/**
	 * @param propName
	 * @return
	 */
	public final StyleProperty 
	getProperty(String propName) {
		return this.getProperty(CSSProperties.translateToId(propName));
	}


	/**
	 * @param prop
	 * @return
	 */
	public final StyleProperty 
	removeProperty(int prop) {
		// the remove methods return the removed object, if present
		// otherwise, null is returned
		StyleProperty p = this.getProperty(prop);
		if (p != null) {
			this.propertyArray[prop] = null;
		}

		return p;	
	}

	/**
	 * @param prop
	 * @return
	 */
	public final StyleProperty removeProperty(String prop) {
		return this.removeProperty(CSSProperties.translateToId(prop));
	}

	public final void resetEnumeration() {
		// collect the present properties in the order given by the retrievalMapping-table
	    
		enumerationStack.clear();
		StyleProperty dummy = null;
		
		// The enumeration works on a snapshot, so properties set or removed afterwards are not
		// seen until the next reset.
		for(int i=0; i<332; i++, dummy = null) {
			if ((dummy = this.propertyArray[retrievalMapping[i]]) != null) {
				enumerationStack.push(dummy);
			}
		}
		curEnumIndex = 0;
	}

	public final StyleProperty nextProperty() {
		// Past the end this throws ArrayIndexOutOfBoundsException, so check hasMoreProperties
		// first.
		return (StyleProperty)this.enumerationStack.elementAt(curEnumIndex++);
	}
	
	public final boolean hasMoreProperties() {
		return (this.curEnumIndex < this.enumerationStack.size());
	}

	/**
	 * @param prop
	 * @return
	 */
	public final String getPropertyAsString(int prop) {
		StyleProperty p = this.getProperty(prop);
		
		return (p != null) ? p.getPropertyAsString() : null;
	}	
	

	/**
	 * @param prop
	 * @param defaultval
	 * @return
	 */
	public final String getPropertyAsString(int prop, String defaultval) {
		StyleProperty p = this.getProperty(prop);
		
		return (p != null) ? p.getPropertyAsString() : defaultval;
	}	

	/**
	 * @param prop
	 * @return
	 */
	public final int getPropertyAsInt(int prop) {
		StyleProperty p = this.getProperty(prop);
		
		// Integer.MIN_VALUE marks an absent property, so callers must not treat it as a real
		// value.
		return (p != null) ? p.getPropertyAsInt() : Integer.MIN_VALUE;
	}	
	

	/**
	 * @param prop
	 * @param defaultval
	 * @return
	 */
	public final int getPropertyAsInt(int prop, int defaultval) {
		StyleProperty p = this.getProperty(prop);
		
		return (p != null) ? p.getPropertyAsInt() : defaultval;
	}	

	/**
	 * @param prop
	 * @return
	 */
	public final int getPropertyAsTwips(int prop) {
		StyleProperty p = this.getProperty(prop);
		
		// An absent property gives 0, but a conversion failure propagates; the overload with a
		// default catches it instead.
		return (p != null) ? (int)Math.round(p.getPropertyAsLength(Units.TW)) : 0;
	}
	

	/**
	 * @param prop
	 * @param defaultval
	 * @return
	 */
	public final int getPropertyAsTwips(int prop, int defaultval) {
		StyleProperty p = this.getProperty(prop);

		if (p != null) {
			try {
				return (int)Math.round(p.getPropertyAsLength(Units.TW));
			} catch (Exception e) {
				return defaultval;
			}
		} else {
			return defaultval;
		}
	}


	/**
	 * @param prop
	 * @return
	 */
	public final CSSColorValue getPropertyAsColor(int prop) {
		StyleProperty p = this.getProperty(prop);
		
		return (p != null) ? p.getPropertyAsColor() : null;
	}


	/**
	 * @param prop
	 * @param defaultval
	 * @return
	 */
	public final CSSColorValue getPropertyAsColor(int prop, CSSColorValue defaultval) {
		StyleProperty p = this.getProperty(prop);
		
		return (p != null) ? p.getPropertyAsColor() : defaultval;
	}


	/**
	 * @param prop
	 * @param defaultval
	 * @return
	 */
	public int getPropertyAsHp(int prop, int defaultval) {
		StyleProperty p = this.getProperty(prop);

		// Unlike getPropertyAsTwips with a default, conversion failures propagate here.
		return (p != null) ? (int)Math.round(p.getPropertyAsLength(Units.HP)) : defaultval;
	}


	/**
	 * @param prop
	 * @return
	 */
	public boolean getPropertyAsBoolean(int prop) {
		StyleProperty p = this.getProperty(prop);

		return (p != null) ? p.getPropertyAsBoolean() : false;
	}

	/**
	 * @param prop
	 * @param defaultval
	 * @return
	 */
	public boolean getPropertyAsBoolean(int prop, boolean defaultval) {
		StyleProperty p = this.getProperty(prop);

		return (p != null) ? p.getPropertyAsBoolean() : defaultval;
	}
	

	/**
	 * 
	 * @return
	 */
	public int size() {
		// This rebuilds the enumeration snapshot and rewinds the cursor. Calling size, filter or
		// containsListProperties while enumerating this list therefore restarts that enumeration.
		this.resetEnumeration();
		return this.enumerationStack.size();
	}

	
	/**
	 * Filters a property list with a supplied PropertyFilter. The returned list contains copies
	 * of the non-synthetic properties accepted by the filter.
	 *  
	 * @param propertyFilter
	 * @return
	 */
	public StyleProperties
	filter(CSSPropertyFilter propertyFilter) {
		StyleProperties filteredList = new StyleProperties(this.getOwnerDocument(), this.getOwner(), false);

		this.resetEnumeration();
		
		while (this.hasMoreProperties()) {
			StyleProperty p = this.nextProperty();

			// A null filter yields an empty list, and synthetic properties are never copied.
			if (!p.isSynthetic() && propertyFilter != null && propertyFilter.filter(p.getKind()) != null) {
				filteredList.setProperty(p.copy(p.getOwner(), p.getKind()));
			}
		}
		return filteredList;
	}
	

	private void updateState(StyleProperty specProperty, StyleProperty evalProperty, StyleProperties updateStateStack) {
		// we consult the property traits to find out how the property is inherited
		PropertyTraits propertyTraits = CSSProperties.getPropertyTraits(specProperty.getKind());
		if (propertyTraits == null) {
			propertyTraits = new PropertyTraits();
		}
		
		switch (propertyTraits.getInheritanceBehaviour()) {
			case 1:
				updateStateStack.setProperty(evalProperty);
				break;
			
			case 2:
				updateStateStack.setProperty(specProperty);
				break;
				
			default:
				// we have to handle these individually...
				switch(specProperty.getKind()) {
					// The state stack keeps the evaluated value minus the six surrounding lengths
					// of this list, and absent or unreadable lengths count as 0. For example, an
					// evaluated 10000 twips with 200 at 36 and 300 at 37 stores 9500.
					case 34:
						// subtract the surrounding lengths from the evaluated value
						updateStateStack.setProperty(
								34, 
								CSSValue.createLength(0 - this.getPropertyAsTwips(36, 0)
														- this.getPropertyAsTwips(37, 0)
														- this.getPropertyAsTwips(40, 0)
														- this.getPropertyAsTwips(41, 0)
														- this.getPropertyAsTwips(11, 0)
														- this.getPropertyAsTwips(9, 0)
														+ evalProperty.getPropertyAsTwips(), Units.TW));
						return;

					// Same rule as 34, using the other six lengths.
					case 35:
						// subtract the surrounding lengths from the evaluated value
						updateStateStack.setProperty(
								35, 
								CSSValue.createLength(0 - this.getPropertyAsTwips(38, 0)
														- this.getPropertyAsTwips(39, 0)
														- this.getPropertyAsTwips(42, 0)
														- this.getPropertyAsTwips(43, 0)
														- this.getPropertyAsTwips(8, 0)
														- this.getPropertyAsTwips(10, 0)
														+ evalProperty.getPropertyAsTwips(), Units.TW));
						return;

					// 254 leaves the state stack unchanged.
					case 254:
						return;
					default:
						// apply the evaluated value
						updateStateStack.setProperty(evalProperty);
						return;
				}
		}
	}
	
	
	/** 
	 * 
	 * @param specProperty
	 * @return
	 */
	private StyleProperty
	resolveInheritedProperty(StyleProperty specProperty) {
		 CSSValue cssspecProperty =  specProperty.getSpecifiedValue(); 
		 StyleProperty retval = specProperty;
	 
		 switch(cssspecProperty.getValueType()) {
			case 17:
				if (this.logger != null && this.logger.isDebugEnabled()) {
					this.issueDebug(9, 
						"evaluating 'inherit' for " + specProperty);
				}
	
				// take the computed value of the property on the state stack
				try {
					StyleProperty inheritedValue = this.ownerDocument.getStateStack().getProperty(specProperty.getKind());

					retval = StyleProperty.createFromCSSValue(specProperty.getOwner(), specProperty.getKind(), inheritedValue.getComputedValue());
					
					if (this.logger != null && this.logger.isDebugEnabled()) {
						this.issueDebug(9, 
								" +--> resolved to " + retval);
					}
				} catch (Exception e) {
					this.issueDebug(9, 
								 "inheriting from the stack failed for " + specProperty + " [" + e.getMessage() + "]");
					// On any failure, such as no entry for this id on the state stack, the
					// property stays as specified, with 'inherit' unresolved.
					retval = specProperty;
				}
				
				break;
		 }
		 
		 return retval;
	}
	
	private StyleProperty
	resolveAliasProperty(StyleProperty specProperty) {
		CSSValue cssspecProperty = specProperty.getSpecifiedValue(); 
		
		// A missing alias target on the state stack is not caught here; the exception reaches
		// absolutizeProperties.
		if (cssspecProperty.getValueType() == 18) {
			if (specProperty.isSynthetic()) {
				// keep the synthetic flag of the original property
				specProperty = StyleProperty.createSyntheticFromCSSValue(specProperty.getOwner(), specProperty.getKind(), this.ownerDocument.getStateStack().getProperty(((CSSAliasValue)cssspecProperty).getAliasProperty()).getSpecifiedValue());				
			} else {
				specProperty = StyleProperty.createFromCSSValue(specProperty.getOwner(), specProperty.getKind(), this.ownerDocument.getStateStack().getProperty(((CSSAliasValue)cssspecProperty).getAliasProperty()).getSpecifiedValue());
			}
		}
		
		return specProperty;
	}
	
	

	/**
	 * Resolves alias and inherit values, computes the values of all properties and
	 * applies them to the top of the state stack.
	 */
	public StyleProperties
	absolutizeProperties() {
		StyleProperties stateStack = this.getOwnerDocument().getStateStack().peekStack();
		this.resetEnumeration();
		StyleProperty specProperty = null;
		
		// step 1 - compute the values
		while(this.hasMoreProperties()) {
			specProperty = this.nextProperty();
		
			// resolve alias and inherit values
			specProperty = this.resolveAliasProperty(specProperty);		
			specProperty = this.resolveInheritedProperty(specProperty);		

			specProperty.setComputedValue(specProperty.computeValue(specProperty.getSpecifiedValue(), this.getOwnerDocument().getStateStack(), this));
			
			// apply the computed value to the property list
			this.setProperty(specProperty);
		}
		

		// step 2 - update the state stack
		this.resetEnumeration();
		while (this.hasMoreProperties()) {
			specProperty = this.nextProperty();

			// Both arguments are the same object, so inheritance behaviours 1 and 2 give the same
			// result here.
			this.updateState(specProperty, specProperty, stateStack);
		}
		
		return this;
	}
	
	
	@Override
	public String toString() {
		StyleProperty dummy;
		StringBuffer retval = new StringBuffer(4096);
		retval.append("[propertylist=");
		
		for(int i=0; i<332; i++) {
			if ((dummy = this.propertyArray[retrievalMapping[i]]) != null) {
				retval.append("{" + dummy.getName() + "=" + dummy.getPropertyAsString() + "} ");
			}				
		}
	
		return retval.toString();
	}


	/**
	 * Calculates the difference between the current
	 * rep. of StylProperties and another one.
	 * 
	 * @param other
	 * @return
	 */
	public StyleProperties diff(StyleProperties other) {
		StyleProperties retval = new StyleProperties(this.getOwnerDocument(), this.getOwner(), false);

		StyleProperty dummy = null;
		
		// property equality is done by equals-method
		for(int i=0; i<332; i++) {
			if ((dummy = this.propertyArray[retrievalMapping[i]]) != null) {
				// Only properties of this list are checked, so ids present only in other never
				// appear in the result.
				if (!(other.exists(dummy.getKind())) || !(other.getProperty(dummy.getKind()).equals(dummy))) {
					// incorporate into retval-property list
					retval.setProperty(dummy);
				}
			}
		}
	
		return retval;
	}
	
	/**
	 * The properties of rhs will overwrite the properties of lhs.
	 *  
	 * @param lhs
	 * @param rhs
	 * @return
	 */
	public static StyleProperties mergePropertyLists(StyleProperties lhs, StyleProperties rhs) {
		return StyleProperties.mergePropertyLists(lhs, rhs, null);
	}

	
	/**
	 * The properties of rhs will overwrite the properties of lhs; rhs properties
	 * rejected by the filter are dropped.
	 *  
	 * @param lhs
	 * @param rhs
	 * @return
	 */
	public static StyleProperties mergePropertyLists(StyleProperties lhs, StyleProperties rhs, CSSPropertyFilter filter) {
		// The result starts as a copy of lhs but is owned by the owner of rhs; lhs itself is never
		// changed.
		StyleProperties retval = lhs.copy(rhs.getOwner());

		// important: first copy rhs to leave original property list intact
		StyleProperties rhscopy = rhs.copy(rhs.getOwner());

		// if a property is "none", its dependent properties are discarded as well
		if (rhscopy.getPropertyAsString(16, "").equals("none")) {
			// A 'none' at 16 drops the rhs entries 16, 12 and 8, so the lhs values of all three
			// are kept. Ids 17 to 19 pair the same way with 13 to 15 and 9 to 11.
			rhscopy.removeProperty(16);
			rhscopy.removeProperty(12);
			rhscopy.removeProperty(8);
		}

		if (rhscopy.getPropertyAsString(17, "").equals("none")) {
			rhscopy.removeProperty(17);
			rhscopy.removeProperty(13);
			rhscopy.removeProperty(9);
		}

		if (rhscopy.getPropertyAsString(18, "").equals("none")) {
			rhscopy.removeProperty(18);
			rhscopy.removeProperty(14);
			rhscopy.removeProperty(10);
		}
		
		if (rhscopy.getPropertyAsString(19, "").equals("none")) {
			rhscopy.removeProperty(19);
			rhscopy.removeProperty(15);
			rhscopy.removeProperty(11);
		}

		rhscopy.resetEnumeration();
		while(rhscopy.hasMoreProperties()) {
			StyleProperty p = rhscopy.nextProperty();

			// a synthetic right-hand property is disregarded if the property
			// already exists in the left-hand property list.

			if (p.isSynthetic() && retval.exists(p.getKind())) {
				// ignore
			} else {
				// A rejected rhs property leaves the lhs value in place rather than removing it.
				if (filter != null && filter.filter(p.getKind()) == null) {
					// the filter rejects this property
				} else {
					switch(p.getKind()) {
						// standard procedure is to use the values from the right-hand operand
						default:
							retval.setProperty(p);
							break;
					}
				}
			}
		}
		
		return retval;
	}

	/**
	 * @param jsProperty
	 * @return
	 */
	public boolean exists(int jsProperty) {
		return (this.getProperty(jsProperty) == null) ? false : true;		
	}

	public boolean
	containsListProperties() {
		StyleProperties propertiesOfInterest = this.filter(new CSSPropertyFilter(
				0, 
				new int[] {
						// list item properties
						217,
						99,
						219,
						220,
						272,
						273,
						306,
						221,
						218,
						211,
						70,
						30,
						29
				}
				));
		
		// Only non-synthetic list properties count, since filter drops synthetic ones.
		return (propertiesOfInterest.size() > 0);
	}
	
}
