/*
 * Holds one style property of an RTF element, as a numeric property id, the value as given and a
 * computed value filled in lazily, and turns it into RTF control words. The static factories pick
 * the class by id and add color values to the owner document's color table as they are created.
 * getComputedValue resolves percentages, lists and aliases through inheritValue, using the
 * document's property stack and the owner's properties, and caches the result. render dispatches
 * by layer to renderSpecial, renderFontSelection or renderDefault, which fall back to
 * renderProperty; that method picks control words from the id and the owner's class, using the
 * private parse helpers to map keywords to control words or tag pairs.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.downcast.rtflib.list.ListLevel;
import de.lanrovia.downcast.rtflib.list.ListReference;
import de.lanrovia.util.IntegerCache;
import de.lanrovia.util.Pair;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.language.LanguageCodes;
import de.lanrovia.util.style.CSSProperties;
import de.lanrovia.util.style.PropertyTraits;

import java.io.IOException;
import java.io.Writer;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Instances come from create, createInherited or copyFor, as the constructors are private or
 * protected. Two values are kept apart: getValue returns the value as it was given, while
 * getResolvedValue and getComputedValue return the resolved one, which starts out null unless a
 * resolved value was passed in.
 */
public class RtfProperty {
	/**
	 * Numeric property id; createOfType and renderProperty switch on it, and CSSProperties turns
	 * it into a name for messages and toString.
	 */
	private int property = 0;
	/**
	 * Value as it was given, returned by getValue; equals, toString and the keyword branches of
	 * renderProperty read this value, not the computed one.
	 */
	private de.lanrovia.util.style.val.CSSValue valEx = null;
	/**
	 * Resolved value, where null means not yet computed: getComputedValue fills it on first call
	 * and keeps it, while setResolvedValue and the copying constructor can set it directly.
	 */
	protected de.lanrovia.util.style.val.CSSValue val = null;

	/**
	 * Element the property belongs to; reports, the document lookup and every instanceof test in
	 * renderProperty go through it.
	 */
	private RtfElement owner = null;
	/**
	 * Set by createInherited or copied from another property; the inner table border cases write
	 * nothing when it is true, and toString marks such properties with an asterisk.
	 */
	private boolean inherited = false;

	/**
	 * Builds a property that is set directly on the owner; createOfType decides which class is
	 * built.
	 */
	public static RtfProperty create(RtfElement owner, int property, de.lanrovia.util.style.val.CSSValue value) {
		return createOfType(owner, property, value, false);
	}

	/**
	 * Same as create, but the result is flagged as inherited, which changes toString and holds
	 * back some table border output in renderProperty.
	 */
	public static RtfProperty createInherited(RtfElement owner, int property, de.lanrovia.util.style.val.CSSValue value) {
		return createOfType(owner, property, value, true);
	}

	/**
	 * Chooses the class by id: three ids get a CharsetMap, a group of ids becomes an RtfColor when
	 * the value can be read as a color, and any other id becomes a plain RtfProperty with no
	 * resolved value yet. For the color ids the owner must already have a document, because the
	 * color goes into its color table here, before rendering asks getColorIndex for it.
	 */
	private static RtfProperty createOfType(RtfElement owner, int property, de.lanrovia.util.style.val.CSSValue value, boolean inherited) {
		RtfProperty p = null;
		switch (property) {
			case 1:
			case 231:
			case 272:
				p = new CharsetMap(owner, property, value, inherited);
				break;
			case 3:
			case 12:
			case 13:
			case 14:
			case 15:
			case 22:
			case 23:
			case 50:
			case 83:
			case 306:
				// Type 7 is already a CSSColorValue and is stored and registered as it is.
				if (value.getValueType() == 7) {
					p = new RtfColor(owner, property, (de.lanrovia.util.style.val.CSSColorValue)value, inherited);
					owner.getDocument().getColorTable().addColor((de.lanrovia.util.style.val.CSSColorValue) value);
				} else if (value.getValueType() == 5) { // could be colour keyword
					de.lanrovia.util.style.val.CSSColorValue c;
					// The value's CSS text is parsed into a color, and that one parsed object is
					// both stored in the property and added to the color table.
					p = new RtfColor(owner, property, (c = de.lanrovia.util.style.val.CSSValue.createColor(value.toStringCSS())), inherited);
					owner.getDocument().getColorTable().addColor(c);
				} else {
					// Any other value type on a color id stays a plain property, so getColor
					// returns null for it unless its computed value turns out to be of type 7.
					p = new RtfProperty(owner, property, value, null, inherited);
				}
				break;
			default:
				p = new RtfProperty(owner, property, value, null, inherited);
				break;
		}
		return p;
	}

	/**
	 * Takes the given value, the resolved value and the inherited flag from the other property,
	 * under a new owner and id.
	 */
	private RtfProperty(RtfElement owner, int property, RtfProperty other) {
		this(owner, property, other.getValue(), other.getResolvedValue(), other.isInherited());
	}

	/**
	 * The copy is always a plain RtfProperty, even when this is an RtfColor or CharsetMap, because
	 * the base constructor is called. A resolved value already cached here is carried over, so the
	 * copy does not recompute it against the new owner.
	 */
	public RtfProperty copyFor(RtfElement owner, int property) {
		return new RtfProperty(owner, property, this);
	}

	/**
	 * Returns the cache without computing it, so it can be null before the first getComputedValue
	 * call.
	 */
	public de.lanrovia.util.style.val.CSSValue getResolvedValue() {
		return this.val;
	}

	// returns the computed value according to CSS semantics
	// evaluates percentages relative to the context's size
	public de.lanrovia.util.style.val.CSSValue getComputedValue() {
		// Computed once: after the first call the result sits in val, and later changes to the
		// document's property stack or the owner's properties do not reach it. If inheritValue
		// returns null, the next call tries again.
		if (val == null) {
			val = inheritValue(getValue(), getDocument().getPropertyStack(), getContext().getProperties());
		}
		return val;
	}

	/**
	 * Replaces the cached value; passing null makes the next getComputedValue recompute from
	 * scratch.
	 */
	public final void setResolvedValue(de.lanrovia.util.style.val.CSSValue value) {
		this.val = value;
	}

	/**
	 * Shared fallback used by inheritValue when CSSProperties has no traits for an id.
	 */
	static final PropertyTraits defaultTraits = new PropertyTraits();

	// evaluates percentages and aliases relative to the arguments given
	public de.lanrovia.util.style.val.CSSValue inheritValue(de.lanrovia.util.style.val.CSSValue value, PropertyStack parentProperties, CellProperties containerProperties) {
		// Result by value type: most types come back unchanged; type 8 lists are resolved item by
		// item; type 9 becomes an absolute length in unit 5 against a reference length; type 13
		// scales a base value; type 18 is replaced by the computed value of the aliased property.
		// finalVal starts as the current cache, so a branch that fails or an unknown type returns
		// whatever was cached before, possibly null.
		PropertyTraits pt = CSSProperties.getPropertyTraits(getProperty());
		de.lanrovia.util.style.val.CSSValue finalVal = this.val;
		if (pt==null) pt = defaultTraits;
		switch (value.getValueType()) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 10:
			case 11:
			case 12:
			case 14:
			case 15:
			case 16:
			case 19:
			case 20:
				finalVal = value;
				break;
			case 8 : {
				de.lanrovia.util.style.val.CSSListValue list = de.lanrovia.util.style.val.CSSValue.createList();
				de.lanrovia.util.style.val.CSSListValue l2 = (de.lanrovia.util.style.val.CSSListValue)value;
				// Each item is resolved by a recursive call with the same stacks, so nested lists
				// of any depth are handled, and an empty list gives an empty list.
				for (int i=0; i<l2.size(); i++) list.add(inheritValue((de.lanrovia.util.style.val.CSSValue)l2.get(i), parentProperties,containerProperties));
				finalVal = list;
				break;
			}
			case 9 : {
				// The traits give the reference property id; isPercentageParentRef decides whether
				// it is looked up on the top of the parent stack or among the container's
				// properties.
				if (pt.isPercentageParentRef()) { // percentages refer to a property of the parent
					try {
						de.lanrovia.util.style.val.CSSLengthValue base = null;
						// If the lookup or the cast fails for any reason, a zero length in unit 5
						// becomes the base, so the percentage resolves against zero instead of
						// aborting.
						try { base = (de.lanrovia.util.style.val.CSSLengthValue)parentProperties.getTop().get(pt.getPercentageRef(getProperty())).getComputedValue(); } catch (Exception ex) {
							base = de.lanrovia.util.style.val.CSSValue.createLength(0.0, 5);
						}
						// Besides the base, the computed value of id 2 at the same level and the
						// document's length context go to getAsAbsoluteLength, and the result is
						// wrapped as a new length in unit 5. If this outer step throws, code -15
						// is reported and finalVal keeps the earlier cached value.
						finalVal = de.lanrovia.util.style.val.CSSValue.createLength(
								value.getAsAbsoluteLength(
										5,
										base,
										(de.lanrovia.util.style.val.CSSLengthValue)parentProperties.getTop().get(2).getComputedValue(),
										getDocument().getLengthContext()
								)
								,
								5
						);
					} catch (Exception ex) { getContext().report(-15, new Object[] {"-1- at absolutizing "+CSSProperties.translateToName(getProperty())+" with value "+value.toString()+" with reference "+parentProperties.getTop().get(pt.getPercentageRef(getProperty()))}); }
				} else {
					try { // percentages refer to a property of the current container
						de.lanrovia.util.style.val.CSSLengthValue base = null;
						// Same steps as the parent branch, but the base and the id-2 value come
						// from containerProperties, which is the owner's own property set when
						// called from getComputedValue.
						try { base = (de.lanrovia.util.style.val.CSSLengthValue)containerProperties.get(pt.getPercentageRef(getProperty())).getComputedValue(); }
						catch (Exception ex) { base = de.lanrovia.util.style.val.CSSValue.createLength(0.0, 5); }
						finalVal = de.lanrovia.util.style.val.CSSValue.createLength(
								value.getAsAbsoluteLength(
										5,
										base,
										(de.lanrovia.util.style.val.CSSLengthValue)containerProperties.get(2).getComputedValue(),
										getDocument().getLengthContext()
								)
								,
								5
						);
					} catch (Exception ex) { ex.printStackTrace();  getContext().report(-15, new Object[] {"-2- at absolutizing "+CSSProperties.translateToName(getProperty())+" with value "+value+" with reference "+containerProperties.get(pt.getPercentageRef(getProperty())).getValue().toString()}); }
				}
				break;
			}
			case 13 : {
				// The base comes from the traits' reference property; only number, integer and
				// unit-15 length bases can be scaled.
				int ref = pt.getPercentageRef(getProperty());
				de.lanrovia.util.style.val.CSSValue lVal = null;
				de.lanrovia.util.style.val.CSSValue base = null;
				// The parent-stack lookup is not wrapped in a try; only the container lookup
				// catches a NullPointerException, which leaves base null and leads to the report
				// below.
				if (pt.isPercentageParentRef()) base = parentProperties.getTop().get(ref).getComputedValue();
				else try { base = containerProperties.get(ref).getComputedValue(); } catch (NullPointerException ignore) {}
				if ( base != null ) {
					switch ( base.getValueType() ) {
						// Worked case: an integer base of 12 and a value whose getAsNumber is 1.5
						// give createInt(round(18.0)) = 18; a number base is multiplied without
						// rounding, and a unit-15 length base gives a length in the base's own
						// unit.
						case 1: lVal = de.lanrovia.util.style.val.CSSValue.createNumber(base.getAsNumber() * value.getAsNumber()); break;
						case 2: lVal = de.lanrovia.util.style.val.CSSValue.createInt((int)Math.round(base.getAsInteger() * value.getAsNumber())); break;
						case 15: lVal =  de.lanrovia.util.style.val.CSSValue.createLength(value.getAsAbsoluteLength(base.getUnit(), (de.lanrovia.util.style.val.CSSLengthValue)base, null, null),base.getUnit()); break;
						default : getContext().report(
								-118,
								new Object[] {
										CSSProperties.translateToName(getProperty()),
										getValueString(),
										"Base value cannot be used for calculating percentages."
								}
						);
					}
				} else {
					getContext().report(
							-118,
							new Object[] {
									CSSProperties.translateToName(getProperty()),
									getValueString(),
									"Cannot determine base value to calculate percentage from."
							}
					);
				}
				// After any report lVal is still null, so the property resolves to null and
				// getComputedValue tries again on its next call.
				finalVal = lVal;
				break;
			}
			case 18: {
				// This branch catches nothing, so any exception from looking up the aliased id in
				// containerProperties leaves inheritValue.
				finalVal = containerProperties.get(((de.lanrovia.util.style.val.CSSAliasValue)value).getAliasProperty()).getComputedValue();
				break;
			}
			default : getContext().report(
					-118,
					new Object[] {
							CSSProperties.translateToName(getProperty()),
							getValueString(),
							"cannot determine base value to inherit"
					}
			);
		}
		return finalVal;
	}

	/**
	 * valX is the value as given and val the resolved one; a non-null val means getComputedValue
	 * never computes for this instance until the cache is cleared.
	 */
	protected RtfProperty(RtfElement owner, int property, de.lanrovia.util.style.val.CSSValue valX, de.lanrovia.util.style.val.CSSValue val, boolean isInherited) {
		this.valEx = valX;
		this.val = val;
		this.owner = owner;
		this.property = property;
		this.inherited = isInherited;
	}

	/**
	 * Tests the given value, not the computed one, for type 20; renderProperty uses it to write
	 * nothing for margins, or a zero line number distance.
	 */
	public boolean isInheritKeyword() {
		return getValue().getValueType() == 20;
	}

	public boolean isInherited() {
		return inherited;
	}

	/**
	 * Two properties are equal when id and given value match; owner, inherited flag and resolved
	 * value play no part. Any other object is compared by its toString text against this
	 * property's toString text.
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof RtfProperty) {
			RtfProperty property = (RtfProperty)other;
			return property.getProperty() == getProperty() &&
					property.getValue().equals(getValue());
		} else return toString().equals(other.toString());
	}

	public de.lanrovia.util.style.val.CSSValue getValue() {
		return valEx;
	}

	public int getProperty() {
		return property;
	}

	public String getPropertyName() {
		return CSSProperties.translateToName(getProperty());
	}

	public RtfElement getContext() {
		return owner;
	}

	public RtfDocument getDocument() {
		return getContext().getDocument();
	}

	/**
	 * The keyword branches of renderProperty compare this string, so they see the value as
	 * written, not as computed.
	 */
	public String getValueString() {
		return getValue().getAsString();
	}

	/**
	 * Integer form of the computed value; the first call can trigger inheritValue.
	 */
	public int getIntValue() {
		return getComputedValue().getAsInteger();
	}

	/**
	 * True only when the text is "true" in any letter case; any other string, such as "yes" or
	 * "1", gives false.
	 */
	public boolean getBooleanValue() {
		return Boolean.valueOf(getValueString()).equals(Boolean.TRUE);
	}

	public double getLength(int targetUnit) {
		return getComputedValue().getAsAbsoluteLength(targetUnit);
	}

	public double getAngle(int targetUnit) {
		return getComputedValue().getAsAngle(targetUnit);
	}

	/**
	 * Rounded computed length in unit 5; the margin, padding, border width and position branches
	 * of renderProperty all go through it.
	 */
	public int getTwipsValue() {
		return getRoundedLength(5);
	}

	/**
	 * Math.round rounds half up: 12.5 becomes 13 and -12.5 becomes -12.
	 */
	public int getRoundedLength(int targetUnit) {
		return (int)Math.round(getComputedValue().getAsAbsoluteLength(targetUnit));
	}

	/**
	 * Returns null when the computed value is not of type 7, so getColorIndex and the background
	 * branch rely on the property holding a color.
	 */
	public de.lanrovia.util.style.val.CSSColorValue getColor() {
		if (getComputedValue().getValueType() == 7)
			return (de.lanrovia.util.style.val.CSSColorValue)getComputedValue();
		else
			return null;
	}

	/**
	 * Position in the document's color table; createOfType adds colors to that table so this
	 * lookup can find them.
	 */
	public int getColorIndex() {
		return getDocument().getColorTable().indexOf(getColor());
	}

	/**
	 * The base class has no font index; renderProperty and renderFontSelection call this for ids
	 * 1, 231 and 272, the ids createOfType builds as CharsetMap. The message names the class and
	 * this method, read from the stack trace of a new exception.
	 */
	public int getFontIndex() {
		throw new UnsupportedOperationException
		("class "+getClass().getName()+" does not implement the "+new Exception().getStackTrace()[0].getMethodName()+"() method.");
	}

	/**
	 * Maps a numbering style to an RTF footnote numbering word; callers put s, a or sa in front
	 * for section and endnote variants, so lower-roman gives sftnnrlc at part level and, for id
	 * 256, aftnnrlc on the document.
	 */
	public String getFootnoteNumbering() {
		String val = getValueString().trim().toLowerCase();

		// Some keywords share a result: disc and circle both give ftnncnum, and lower-greek,
		// lower-alpha and lower-latin all give ftnnalc.
		if (val.equalsIgnoreCase("decimal"))
			return "ftnnar";
		else if (val.equalsIgnoreCase("disc"))
			return "ftnncnum";
		else if (val.equalsIgnoreCase("circle"))
			return "ftnncnum";
		else if (val.equalsIgnoreCase("lower-roman"))
			return "ftnnrlc";
		else if (val.equalsIgnoreCase("upper-roman"))
			return "ftnnruc";
		else if (val.equalsIgnoreCase("lower-greek"))
			return "ftnnalc";
		else if (val.equalsIgnoreCase("lower-alpha"))
			return "ftnnalc";
		else if (val.equalsIgnoreCase("lower-latin"))
			return "ftnnalc";
		else if (val.equalsIgnoreCase("upper-alpha"))
			return "ftnnauc";
		else if (val.equalsIgnoreCase("upper-latin"))
			return "ftnnauc";
		else if (val.equalsIgnoreCase("chicago") || val.equalsIgnoreCase("footnotes"))
			return "ftnnchi";
		else {
			// Unsupported values are reported through warn and then rendered as ftnnar.
			warn("property '"+CSSProperties.translateToName(232)+"': value '"+val+"' not supported, using 'decimal' instead.");
			return "ftnnar";
		}
	}

	private void reportError(int errorCode, Object[] args) {
		getContext().report(errorCode, args);
	}

	/**
	 * Warnings all use code -120 with the message as the only argument.
	 */
	private void warn(String message) {
		reportError(-120, new Object[] {message});
	}

	/**
	 * Gives 1 for hyphenate and 0 otherwise; an unknown value is also reported with -141 before
	 * the fallback, so each call on such a value reports again.
	 */
	private int parseWordBreak(String value) {
		if (value.equalsIgnoreCase("normal"))
			return(0);
		else if (value.equalsIgnoreCase("hyphenate"))
			return(1);
		else {
			reportError(-141, new Object[] {"word-break-inside", value, "Using 'normal'."});
			return(0);
		}
	}

	/**
	 * Returns a control word, or null for unknown values, which renderProperty then skips.
	 */
	private String parseTextTransform(String value) {
		if (value.equalsIgnoreCase("uppercase")) {
			return("caps");
		} else if (value.equalsIgnoreCase("none")) {
			// For none both switches are turned off; the two control words come back in one string
			// with a backslash between them.
			return("caps0\\scaps0");
		} else if (value.equalsIgnoreCase("capitalize")) {
			return("scaps");
		} else {
			reportError(-141, new Object[] {"text-transform", value, "Skipped."});
			return(null);
		}
	}

	/**
	 * Returns a (control word, parameter) pair: normal, lighter and 100 to 600 give b with
	 * parameter 0, bold, bolder and 700 to 900 give b with no parameter, and any other value gives
	 * an empty control word, which the caller passes on like any other pair.
	 */
	private Pair parseFontWeight(String value) {
		if (value.equalsIgnoreCase("normal") || value.equalsIgnoreCase("lighter") ||
				value.equalsIgnoreCase("100") || value.equalsIgnoreCase("200") ||
				value.equalsIgnoreCase("300") || value.equalsIgnoreCase("400") ||
				value.equalsIgnoreCase("500") || value.equalsIgnoreCase("600")) {
			return(new Pair("b", "0") );
		} else if (value.equalsIgnoreCase("bold") ||value.equalsIgnoreCase("bolder") ||
				value.equalsIgnoreCase("700") || value.equalsIgnoreCase("800") || value.equalsIgnoreCase("900")) {
			return(new Pair("b", null) );
		}
		return(new Pair("", null) );
	}

	/**
	 * normal turns small caps off, small-caps turns them on, and any other value gives an empty
	 * control word.
	 */
	private Pair parseSmallCaps(String value) {
		if (value.equalsIgnoreCase("normal")) {
			return(new Pair("scaps", "0") );
		} else if (value.equalsIgnoreCase("small-caps")) {
			return(new Pair("scaps", null) );
		} else {
			return (new Pair("", null));
		}
	}

	/**
	 * The tags depend on the owner's class: cells and parts get cell or section vertical
	 * alignment, while inline runs, style rules and paragraphs get superscript, subscript or a
	 * raised or lowered baseline. Any other owner gets an empty stack.
	 */
	private Stack parseVerticalAlign(RtfElement owner, de.lanrovia.util.style.val.CSSValue valX) {
		Stack styleTags = new Stack();
		String value = valX.getAsString();

		// For cells and parts an unknown value still pushes top alignment and then reports -141.
		if (owner instanceof TableCell) {
			if (value.equalsIgnoreCase("top")) {
				styleTags.push(new Pair("clvertalt", null) );
			} else if (value.equalsIgnoreCase("middle")) {
				styleTags.push(new Pair("clvertalc", null) );
			} else if (value.equalsIgnoreCase("bottom")) {
				styleTags.push(new Pair("clvertalb", null) );
			} else {
				styleTags.push(new Pair("clvertalt", null) );
				reportError(-141, new Object[] {"vertical-align (cell)", value, "Skipped."});
			}
			return(styleTags);
		} else if (owner instanceof SectionPart || owner instanceof PartBreak) {
			if (value.equalsIgnoreCase("top")) {
				styleTags.push(new Pair("vertalt", null) );
			} else if (value.equalsIgnoreCase("middle")) {
				styleTags.push(new Pair("vertalc", null) );
			} else if (value.equalsIgnoreCase("bottom")) {
				styleTags.push(new Pair("vertalb", null) );
			} else {
				styleTags.push(new Pair("vertalt", null) );
				reportError(-141, new Object[] {"vertical-align (part)", value, "Skipped."});
			}
			return(styleTags);
		} else if (owner instanceof InlineRun || owner instanceof StyleRule || owner instanceof Paragraph) {
			// Values of a type other than 5 are tried as lengths in unit 9: 3 gives up 3, -2 gives
			// dn 2, and 0 is treated as the keyword baseline. If the conversion throws, the
			// exception is dropped and the original text is matched as a keyword.
			if (valX.getValueType() != 5) {
				try {
					int points = (int)Math.round(valX.getAsAbsoluteLength(9));
					if (points != 0) {
						if (points > 0) {
							value = "super";
							styleTags.push(new Pair("up", Integer.toString(points)) );
						} else {
							value = "sub";
							styleTags.push(new Pair("dn", Integer.toString(-points)) );
						}
						return styleTags;
					} else {
						value = "baseline";
					}
				} catch (Exception e) {
				}
			}
			if (value.equalsIgnoreCase("baseline") ) {
				// Baseline throws away anything pushed before and writes nosupersub with zero up
				// and down shifts.
				styleTags = new Stack(); // reset everything
				styleTags.push(new Pair("nosupersub", null) ); //new style; reset everything previously set
				styleTags.push(new Pair("up", "0") );
				styleTags.push(new Pair("dn", "0") );
			} else if (value.equalsIgnoreCase("sub") ) {
				styleTags.push(new Pair("sub", null) );
			} else if (value.equalsIgnoreCase("super") ) {
				styleTags.push(new Pair("super", null) );
			} else {
				reportError(-141, new Object[] {"vertical-align (inline)", value, "Skipped."});
			}

		}
		return(styleTags);
	}

	/**
	 * The computed value picks the branch, while the given value decides, for lengths, whether
	 * they count as relative.
	 */
	private Stack parseLineSpacing() {
		Stack styleTags = new Stack();

		de.lanrovia.util.style.val.CSSValue unResolved = getValue();

		de.lanrovia.util.style.val.CSSValue value = getComputedValue();

		// normal, and any other keyword, leads to an empty stack.
		if (value.getValueType() == 5) {
			if (value.getAsString().equalsIgnoreCase("normal")) {
				return(styleTags);
			}
		} else if (value.getValueType() == 1 ||
				value.getValueType() == 2) {
			// multiple of single line spacing (240)
			styleTags.push(new Pair("sl",  Long.toString(Math.round(value.getAsNumber() * 240.0))) );
			// Worked case: a number 1.5 gives sl 360 with slmult 1.
			styleTags.push(new Pair("slmult", "1") );
			return(styleTags);
		} else if (unResolved.isRelative() || !getContext().getProperties().getStringOr(282, "inline-line-height").equalsIgnoreCase("block-line-height")) {
			styleTags.push(new Pair("sl",  Long.toString(getTwipsValue())) );
			styleTags.push(new Pair("slmult", "0") );
			return(styleTags);
		} else if (value.isLength()) {
			// a negative value requests exactly this line height
			styleTags.push(new Pair("sl",  Long.toString(-getTwipsValue())) );
			styleTags.push(new Pair("slmult", "0") );
			return(styleTags);
		}
		return(styleTags);
	}

	/**
	 * Unknown values turn italic off, and oblique is warned about and rendered as italic.
	 */
	private Pair parseItalic(String value) {
		if (value.equalsIgnoreCase("normal")) {
			return(new Pair("i", "0") );
		} else if (value.equalsIgnoreCase("italic")) {
			return(new Pair("i", null) );
		} else if (value.equalsIgnoreCase("oblique")) {
			warn("font-style: 'oblique' not supported, using 'italic'");
			return(new Pair("i", null) );
		} else {
			return(new Pair("i", "0") );
		}
	}

	/**
	 * start and end count as left and right; unrecognized values give ql.
	 */
	private static String parseAlignment(String value) {
		if (value.equalsIgnoreCase("left") || value.equalsIgnoreCase("start"))
			return("ql");
		else if (value.equalsIgnoreCase("right") || value.equalsIgnoreCase("end"))
			return("qr");
		else if (value.equalsIgnoreCase("center"))
			return("qc");
		else if (value.equalsIgnoreCase("justify"))
			return("qj");
		else
			return("ql");
	}

	/**
	 * Each list item is one tab stop, itself a list of keywords (types 3 and 5) or a length (type
	 * 15); an item that is not a list makes the cast throw. For each stop the pairs go in as
	 * alignment, then leader, then fill with its position, and a stop with no length is dropped.
	 */
	private Stack parseTabStops(de.lanrovia.util.style.val.CSSListValue value, CellProperties containerProperties) {
		Stack tabs = new Stack(); // contains Pairs
		String leader = null, alignment = null;
		String fill = "tx";
		// Long.MIN_VALUE marks that no position has been found; it is reset for each stop and
		// again when an item has an unsupported type.
		long position = Long.MIN_VALUE;
		for (int i = 0; i < value.size(); i++) {
			de.lanrovia.util.style.val.CSSListValue subValue = (de.lanrovia.util.style.val.CSSListValue)value.get(i);
			// Fill, alignment, leader and position are reset for each tab entry.
			fill = "tx";
			alignment = null;
			leader = null;
			position = Long.MIN_VALUE;
			for (int j = 0; j < subValue.size(); j++) {
				de.lanrovia.util.style.val.CSSValue element = (de.lanrovia.util.style.val.CSSValue)subValue.get(j);
				switch (element.getValueType()) {
					case 3:
					case 5: {
						String sc = element.getAsString();
						if (sc.equalsIgnoreCase("left"))
							alignment = null;
						else if (sc.equalsIgnoreCase("center"))
							alignment = "tqc";
						else if (sc.equalsIgnoreCase("right"))
							alignment = "tqr";
						else if (sc.equalsIgnoreCase("decimal"))
							alignment = "tqdec";
						else if (sc.equalsIgnoreCase("bar"))
							fill = "tb";
						else if (sc.equalsIgnoreCase("dotted"))
							leader = "tldot";
						else if (sc.equalsIgnoreCase("middle-dotted"))
							leader = "tlmdot";
						else if (sc.equalsIgnoreCase("lined"))
							leader = "tlul";
						else if (sc.equalsIgnoreCase("dashed"))
							leader = "tlhyph";
						else if (sc.equalsIgnoreCase("thick"))
							leader = "tlth";
						else if (sc.equalsIgnoreCase("double-dashed"))
							leader = "tleq";
						else if (sc.equalsIgnoreCase("blank"))
							;
						break;
					}
					case 15: {
						// Position is the container's id-252 length in unit 5, plus the owner's
						// id-36 twips, plus the tab's own length cut to an int. Example: 100.0 +
						// 200 + 720.6 becomes 100.0 + 200 + 720 = 1020.
						position =
								(int)Math.round(
										containerProperties.get(252).getLength(5) +
												getContext().getProperties().getTwips(36) +
												(int)element.getAsAbsoluteLength(5)
								);
						break;
					}
					// Other item types are reported and clear the position, though a later length
					// in the same stop sets it again.
					default: {
						reportError(-141, new Object[] {CSSProperties.translateToName(215), element.toString(), "must be absolute length value"});
						position = Long.MIN_VALUE;

					}
				}
			}
			if (position != Long.MIN_VALUE) {
				if (alignment != null) tabs.push(new Pair(alignment, ""));
				if (leader != null) tabs.push(new Pair(leader, ""));
				tabs.push(new Pair(fill, Integer.toString((int)position)));
			}
		}
		return(tabs);
	}

	/**
	 * Whitespace is collapsed and trimmed, then split on single spaces; an empty or blank string
	 * gives an empty vector.
	 */
	public static Vector splitWords(String words) {
		Vector wordVector	= new Vector();
		StringTokenizer st = new StringTokenizer(Utility.collapseWhitespace(words.trim()), " ", false);
		while (st.hasMoreTokens()) {
			wordVector.addElement(st.nextToken().trim());
		}
		return wordVector;
	}

	// return an RTF tag tuple according to the given textdecoration
	private Pair parseUnderline(String value) {
		// Null gives ul 0. Any value that contains thick uses the ulth prefix, so "thick dashed"
		// becomes ulthdash and "thick" alone falls through to ulth with 1.
		if (value != null) {
			boolean isTextUnderlineThick = value.indexOf("thick") >= 0;
			String ulStyle = "ul" + (isTextUnderlineThick ? "th" : "");
			// Matching is by substring in this order; dot-dot-dash is tested before dot-dash
			// because the longer word contains the shorter one.
			if (value.trim().equalsIgnoreCase("none"))
				return new Pair("ul", "0");
			else if (value.trim().indexOf("solid") >= 0)
				return new Pair(ulStyle + "", "1");
			else if (value.trim().indexOf("double") >= 0)
				return new Pair(ulStyle + "db", null);
			else if (value.trim().indexOf("dotted") >= 0)
				return new Pair(ulStyle + "d", null);
			else if (value.trim().indexOf("dashed") >= 0)
				return new Pair(ulStyle + "dash", null);
			else if (value.trim().indexOf("dot-dot-dash") >= 0)
				return new Pair(ulStyle + "dashdd", null);
			else if (value.trim().indexOf("dot-dash") >= 0)
				return new Pair(ulStyle + "dashd", null);
			else if (value.trim().indexOf("wave") >= 0)
				return new Pair(ulStyle + "wave", null);
			else
				return new Pair(ulStyle + "", "1");
		}
		else return new Pair("ul","0");
	}

	// return an RTF tag tuple according to the given textdecoration
	private Pair parseStrike(String value) {
		// Whole values are compared here, not substrings: only none, solid and double are told
		// apart, double gives striked 1, null gives strike 0 and any other text strike 1.
		if (value != null) {
			if (value.trim().equalsIgnoreCase("none"))
				return new Pair("strike", "0");
			else if (value.trim().equalsIgnoreCase("solid"))
				return new Pair("strike", "1");
			else if (value.trim().equalsIgnoreCase("double"))
				return new Pair("striked", "1");
			else
				return new Pair("strike", "1");
		}
		else return new Pair("strike", "0");
	}

	// return an RTF tag tuple according to the given textdecoration
	private Pair parseUnderlineWords(String value) {
		// Returns null unless the value is skip-white-space, and renderProperty writes nothing for
		// null.
		if ((value != null) && (value.trim().equalsIgnoreCase("skip-white-space")))
			return new Pair("ulw", null);
		else
			return null;
	}

	/**
	 * Each space-separated token adds its own tags in order, so "underline line-through" gives ul
	 * then strike. Tokens equal to the names of ids 86 to 89 turn on their effects, overline is
	 * only warned about, and other tokens are ignored.
	 */
	private Stack parseTextDecoration(String value) {
		Stack styleTags		= new Stack();
		StringTokenizer st	= new StringTokenizer(Utility.collapseWhitespace(value.trim()), " ", false);
		while (st.hasMoreTokens()) {
			String currentElement = st.nextToken();
			if (currentElement.equalsIgnoreCase("underline")) {
				styleTags.push(new Pair("ul", null) );
			} else if(currentElement.equalsIgnoreCase("overline")) {
				warn("text-decoration value '" + currentElement + "' not supported, skipped");
			} else if(currentElement.equalsIgnoreCase("line-through")) {
				styleTags.push(new Pair("strike", null) );
			} else if(currentElement.equalsIgnoreCase("blink")) {
				styleTags.push(new Pair("animtext", "2"));
			} else if(currentElement.equalsIgnoreCase("none")) {
				// none switches off underline, strike and the four effects this method can turn
				// on, so it clears a decoration set earlier; a later token in the same value can
				// turn one back on.
				styleTags.push(new Pair("ul", "0") );
				styleTags.push(new Pair("strike", "0") );
				styleTags.push(new Pair("embo", "0") );
				styleTags.push(new Pair("impr", "0") );
				styleTags.push(new Pair("outl", "0") );
				styleTags.push(new Pair("shad", "0") );
			} else if(currentElement.equalsIgnoreCase(CSSProperties.translateToName(87))) {
				styleTags.push(new Pair("embo", null) );
			} else if(currentElement.equalsIgnoreCase(CSSProperties.translateToName(86))) {
				styleTags.push(new Pair("impr", null) );
			} else if(currentElement.equalsIgnoreCase(CSSProperties.translateToName(89))) {
				styleTags.push(new Pair("outl", null) );
			} else if(currentElement.equalsIgnoreCase(CSSProperties.translateToName(88))) {
				styleTags.push(new Pair("shad", null) );
			}
			}
		return styleTags;
		}

	/**
	 * hidden gives brdrnone and none gives brdrnil, two different words; unknown styles fall back
	 * to brdrs.
	 */
	private String parseBorderStyle(String value) {
		if( value.equalsIgnoreCase("hidden")) {
			return("brdrnone");
		} else if( value.equalsIgnoreCase("none")) {
			return("brdrnil");
		} else if( value.equalsIgnoreCase("dotted")) {
			return("brdrdot");
		} else if( value.equalsIgnoreCase("dashed")) {
			return("brdrdash");
		} else if( value.equalsIgnoreCase("solid")) {
			return("brdrs");
		} else if( value.equalsIgnoreCase("double")) {
			return("brdrdb");
		} else if( value.equalsIgnoreCase("groove")) {
			return("brdrengrave");
		} else if( value.equalsIgnoreCase("ridge")) {
			return("brdremboss");
		} else if( value.equalsIgnoreCase("inset")) {
			return("brdrinset");
		} else if( value.equalsIgnoreCase("outset")) {
			return("brdroutset");
		} else {
			return("brdrs");
		}
	}

	private int getExpandedSpacing(){
		// \expndN  	Character Spacing. -- Units are in quarter-points.
		// \expndtwN 	Character Spacing, Expanded. --Units are in twips.
		int spacing;
		// normal means no extra spacing; anything else is the rounded computed length in unit 5.
		if (getValueString().equalsIgnoreCase("normal")) {
			spacing = 0;
		} else {
			spacing = getRoundedLength(5);
		}
		return spacing;
	}

	/**
	 * Layer 1 handles a few ids specially, layer 2 writes only the font selection for id 1, and
	 * layer 0 is plain; each passes other ids to renderProperty. IOExceptions from the writer come
	 * out wrapped in UpcastException, and an unknown layer is reported with -1 and writes nothing.
	 */
	public void render(Writer writer, int layer, CellProperties properties,CellProperties parentProperties) throws UpcastException	{
		try	{
			switch (layer) {
				case 1:
					renderSpecial(writer,properties,parentProperties);
					return;
				case 2:
					renderFontSelection(writer,properties,parentProperties);
					return;
				case 0:
					renderDefault(writer,properties,parentProperties);
					return;
				default:
					reportError(-1,new Object[] {"unknown render mode: "+layer});
					return;
			}
		}
		catch (IOException ex)	{
			throw new UpcastException(ex);
		}
	}

	public void renderSpecial(Writer writer, CellProperties properties, CellProperties parentProperties) throws java.io.IOException, UpcastException {
		RtfElement context = getContext();
		// Id 231 writes nothing in this layer, so its deff output in renderProperty is reached
		// only through the other layers.
		switch (getProperty()) {
			case 231:
				break;
			case 4:
				if (getBooleanValue())
					context.writeControl(writer, "additive");
				break;
			case 287:
				// Only hide and hide-dropdown are matched; other values write nothing.
				if (getValueString().equalsIgnoreCase("hide"))
					context.writeControl(writer, "shidden");
				else if (getValueString().equalsIgnoreCase("hide-dropdown"))
					context.writeControl(writer, "ssemihidden");
				break;
			default:
				renderProperty(writer,properties,parentProperties);
				break;
		}
	}

	public void renderFontSelection(Writer writer, CellProperties properties, CellProperties parentProperties) throws java.io.IOException, UpcastException {
		// For id 1 only f is written here, without marking the font used in the font table as
		// renderProperty does.
		switch (getProperty()) {
			case 1:
				RtfElement context = getContext();
				context.writeControl(writer, "f", getFontIndex());
				break;
			default:
				renderProperty(writer,properties,parentProperties);
				break;
		}
	}

	public void renderDefault(Writer writer, CellProperties properties, CellProperties parentProperties) throws java.io.IOException, UpcastException	{
		switch (getProperty()) {
			default:
				renderProperty(writer,properties,parentProperties);
				break;
		}
	}

	/**
	 * Dispatches on the id and then, for many ids, on the owner's class; properties is the set the
	 * element is rendered with, parentProperties supplies related values such as border styles and
	 * float. Ids without a case write nothing.
	 */
	public void renderProperty(Writer writer, CellProperties properties, CellProperties parentProperties) throws java.io.IOException, UpcastException {
		RtfElement context = getContext();
		switch (property) {
			case 1: {
				// The font is marked used in the font table before any control word is written.
				getDocument().getFontTable().markUsed(getFontIndex());
				// the same font for the low-ANSI, double-byte and high-ANSI character ranges
				context.writeControl(writer, "loch");
				context.writeControl(writer, "af", getFontIndex());
				context.writeControl(writer, "dbch");
				context.writeControl(writer, "af", getFontIndex());
				context.writeControl(writer, "hich");
				context.writeControl(writer, "af", getFontIndex());
				context.writeControl(writer, "f", getFontIndex());
				break;
			}
			case 2:
				// The computed size is also stored into properties with setCss, so later lookups
				// of id 2 in that set see the computed value, not the given one.
				context.writeControl(writer, "fs", getRoundedLength(9));
				properties.setCss(getProperty(), getComputedValue());
				break;
			case 3:
				context.writeControl(writer, "cf", getColorIndex());
				break;
			case 5:
				context.writeText(writer, getValueString(), 256);
				break;
			// border widths; thick borders are written at half width with the double thickness flag
			case 8:
				// A width is written only when the matching style in parentProperties (16 here, 17
				// to 19 in the next cases, 20 and 21 for ids 24 and 25) is neither hidden nor
				// none; a missing style counts as none.
				if( !parentProperties.getStringOr(16, "none").equalsIgnoreCase("hidden")
						&&
						!parentProperties.getStringOr(16, "none").equalsIgnoreCase("none")
						)
				{
					// Worked numbers: 50 twips give brdrw 50; 120 give brdrw 60 plus brdrth; 200
					// give 100, capped to brdrw 75 plus brdrth.
					long border = getTwipsValue();
					if (border > 75) {
						context.writeControl(writer, "brdrw", border/2 > 75 ? 75 : border/2);
						context.writeControl(writer, "brdrth");
					} else
						context.writeControl(writer, "brdrw",border);
				}
				break;
			case 9:
				if( !parentProperties.getStringOr(17, "none").equalsIgnoreCase("hidden")
						&&
						!parentProperties.getStringOr(17, "none").equalsIgnoreCase("none")
						)
				{
					long border = getTwipsValue();
					if (border > 75) {
						context.writeControl(writer, "brdrw", border/2 > 75 ? 75 : border/2);
						context.writeControl(writer, "brdrth");
					} else
						context.writeControl(writer, "brdrw",border);
				}
				break;
			case 10:
				if( !parentProperties.getStringOr(18, "none").equalsIgnoreCase("hidden")
						&&
						!parentProperties.getStringOr(18, "none").equalsIgnoreCase("none")
						) {
					long border = getTwipsValue();
					if (border > 75) {
						context.writeControl(writer, "brdrw", border/2 > 75 ? 75 : border/2);
						context.writeControl(writer, "brdrth");
					} else
						context.writeControl(writer, "brdrw",border);
				}
				break;
			case 11:
				if( !parentProperties.getStringOr(19, "none").equalsIgnoreCase("hidden")
						&&
						!parentProperties.getStringOr(19, "none").equalsIgnoreCase("none")
						) {
					long border = getTwipsValue();
					if (border > 75) {
						context.writeControl(writer, "brdrw", border/2 > 75 ? 75 : border/2);
						context.writeControl(writer, "brdrth");
					} else
						context.writeControl(writer, "brdrw",border);
				}
				break;
			case 12:
				// Colors need only a style other than none; unlike the width cases, hidden still
				// lets the color through.
				if( !parentProperties.getStringOr(16, "none").equalsIgnoreCase("none") ) {
					context.writeControl(writer, "brdrcf", getColorIndex());
				}
				break;
			case 13:
				if( !parentProperties.getStringOr(17, "none").equalsIgnoreCase("none") ) {
					context.writeControl(writer, "brdrcf", getColorIndex());
				}
				break;
			case 14:
				if( !parentProperties.getStringOr(18, "none").equalsIgnoreCase("none") ) {
					context.writeControl(writer, "brdrcf", getColorIndex());
				}
				break;
			case 15:
				if( !parentProperties.getStringOr(19, "none").equalsIgnoreCase("none") ) {
					context.writeControl(writer, "brdrcf", getColorIndex());
				}
				break;
			// The control word depends on the owner: table group or row, cell, part, paragraph or
			// type-1 style rule, inline run or type-2 style rule. Each branch writes the side's
			// border word and then the style from parseBorderStyle; any other owner writes
			// nothing.
			case 16:
				if( getContext() instanceof TableGroup||
						getContext() instanceof TableRow  ) {
					context.writeControl(writer, "trbrdrt");
					context.writeControl(writer, parseBorderStyle(getValueString()));
				} else if( getContext() instanceof TableCell ) {
					context.writeControl(writer, "clbrdrt");
					context.writeControl(writer, parseBorderStyle(getValueString()));
				} else if( getContext() instanceof SectionPart||
						getContext() instanceof PartBreak ) {
					context.writeControl(writer, "pgbrdrt");
					context.writeControl(writer, parseBorderStyle(getValueString()));
				} else if( getContext() instanceof Paragraph ||
						getContext() instanceof StyleRule && ((StyleRule) getContext()).getType() == 1) {
					context.writeControl(writer, "brdrt");
					context.writeControl(writer, parseBorderStyle(getValueString()));
				} else if( getContext() instanceof InlineRun ||
						getContext() instanceof StyleRule && ((StyleRule) getContext()).getType() == 2) {
					context.writeControl(writer, "chbrdr");
					context.writeControl(writer, parseBorderStyle(getValueString()));
				}
				break;
			case 17:
				if( getContext() instanceof TableGroup||
						getContext() instanceof TableRow ) {
					context.writeControl(writer, "trbrdrr");
					context.writeControl(writer, parseBorderStyle(getValueString()));
				} else if	( getContext() instanceof TableCell){
					context.writeControl(writer, "clbrdrr");
					context.writeControl(writer, parseBorderStyle(getValueString()));
				} else if( getContext() instanceof SectionPart||
						getContext() instanceof PartBreak ) {
					context.writeControl(writer, "pgbrdrr");
					context.writeControl(writer, parseBorderStyle(getValueString()));
				} else if( getContext() instanceof Paragraph ||
						getContext() instanceof StyleRule && ((StyleRule) getContext()).getType() == 1) {
					context.writeControl(writer, "brdrr");
					context.writeControl(writer, parseBorderStyle(getValueString()));
				} else if( getContext() instanceof InlineRun ||
						getContext() instanceof StyleRule && ((StyleRule) getContext()).getType() == 2) {
					context.writeControl(writer, "chbrdr");
					context.writeControl(writer, parseBorderStyle(getValueString()));
				}
				break;
			case 18:
				if( getContext() instanceof TableGroup||
						getContext() instanceof TableRow ) {
					context.writeControl(writer, "trbrdrb");
					context.writeControl(writer, parseBorderStyle(getValueString()));
				} else if( getContext() instanceof TableCell ) {
					context.writeControl(writer, "clbrdrb");
					context.writeControl(writer, parseBorderStyle(getValueString()));
				} else if( getContext() instanceof SectionPart||
						getContext() instanceof PartBreak ) {
					context.writeControl(writer, "pgbrdrb");
					context.writeControl(writer, parseBorderStyle(getValueString()));
				} else if( getContext() instanceof Paragraph ||
						getContext() instanceof StyleRule && ((StyleRule) getContext()).getType() == 1) {
					context.writeControl(writer, "brdrb");
					context.writeControl(writer, parseBorderStyle(getValueString()));
				} else if( 	getContext() instanceof InlineRun ||
						getContext() instanceof StyleRule && ((StyleRule) getContext()).getType() == 2) {
					context.writeControl(writer, "chbrdr");
					context.writeControl(writer, parseBorderStyle(getValueString()));
				}
				break;
			case 19:
				if( getContext() instanceof TableGroup||
						getContext() instanceof TableRow ) {
					context.writeControl(writer, "trbrdrl");
					context.writeControl(writer, parseBorderStyle(getValueString()));
				} else if( getContext() instanceof TableCell ) {
					context.writeControl(writer, "clbrdrl");
					context.writeControl(writer, parseBorderStyle(getValueString()));
				} else if( getContext() instanceof SectionPart||
						getContext() instanceof PartBreak ) {
					context.writeControl(writer, "pgbrdrl");
					context.writeControl(writer, parseBorderStyle(getValueString()));
				} else if( getContext() instanceof Paragraph ||
						getContext() instanceof StyleRule && ((StyleRule) getContext()).getType() == 1) {
					context.writeControl(writer, "brdrl");
					context.writeControl(writer, parseBorderStyle(getValueString()));
				} else if( getContext() instanceof InlineRun||
						getContext() instanceof StyleRule && ((StyleRule) getContext()).getType() == 2) {
					context.writeControl(writer, "chbrdr");
					context.writeControl(writer, parseBorderStyle(getValueString()));
				}
				break;
			case 20:
				if( getContext() instanceof TableGroup||
						getContext() instanceof TableRow ) {
					// Inner table borders are written only when set on this element itself, not
					// when inherited.
					if( !isInherited() ) {
						context.writeControl(writer, "trbrdrh");
						context.writeControl(writer, parseBorderStyle(getValueString()));
					}
				}
				break;
			case 21:
				if( getContext() instanceof TableGroup||
						getContext() instanceof TableRow ) {
					if( !isInherited() ) {
						context.writeControl(writer, "trbrdrv");
						context.writeControl(writer, parseBorderStyle(getValueString()));
					}
				}
				break;
			case 22:
			// Inner border colors also need the matching style not to be inherited; thanks to &&,
			// parentProperties.get(20) is read only once the style is known to be other than none.
			if( !parentProperties.getStringOr(20, "none").equalsIgnoreCase("none") &&
					!parentProperties.get(20).isInherited()
					) {
				context.writeControl(writer, "brdrcf", getColorIndex());
			}
			break;
			case 23:
			if( !parentProperties.getStringOr(21, "none").equalsIgnoreCase("none") &&
					!parentProperties.get(21).isInherited()
					) {
				context.writeControl(writer, "brdrcf", getColorIndex());
			}
			break;
			case 24:
				if( !parentProperties.getStringOr(20, "none").equalsIgnoreCase("hidden")
						&&
						!parentProperties.getStringOr(20, "none").equalsIgnoreCase("none")
						) {
					long border = getTwipsValue();
					if (border > 75) {
						context.writeControl(writer, "brdrw", border/2 > 75 ? 75 : border/2);
						context.writeControl(writer, "brdrth");
					} else
						context.writeControl(writer, "brdrw",border);
				}
				break;
			case 25:
				if( !parentProperties.getStringOr(21, "none").equalsIgnoreCase("hidden")
						&&
						!parentProperties.getStringOr(21, "none").equalsIgnoreCase("none")
						) {
					long border = getTwipsValue();
					if (border > 75) {
						context.writeControl(writer, "brdrw", border/2 > 75 ? 75 : border/2);
						context.writeControl(writer, "brdrth");
					} else
						context.writeControl(writer, "brdrw",border);
				}
				break;
			case 26:
				context.writeControl(writer, parseAlignment(getValueString()));
				break;
			case 27:
				context.writeControl(writer, "fi", (long)getTwipsValue());
				break;
			case 28: {
				// The computed value must be an object value wrapping a ListReference. ls is the
				// list index plus one, so index 0 writes ls 1; ilvl uses the override level when
				// the reference has one, otherwise its own level.
				ListReference listReference = (ListReference) ((de.lanrovia.util.style.val.CSSObjectValue) getComputedValue()).getAsObject();
				context.writeControl(writer, "ls", listReference.getListIndex() + 1);
				context.writeControl(writer, "ilvl", listReference.hasLevelOverride() ? listReference.getOverrideLevel() : listReference.getLevel());
				break;
			}
			case 34:
				if (getContext() instanceof Paragraph || getContext() instanceof StyleRule) {
					context.writeControl(writer, "absw", getTwipsValue());
				}
				break;
			case 35:
				if (getContext() instanceof Paragraph || getContext() instanceof StyleRule) {
					context.writeControl(writer, "absh", getTwipsValue());
				}
				break;
			case 36:
				// The inherit keyword writes nothing. For tables the float in parentProperties
				// decides: none or left writes trleft as the id-252 length of properties (0 if
				// absent) plus this value, center or right writes tdfrmtxtLeft; table cells write
				// nothing.
				if( isInheritKeyword() ) {
				} else if( getContext() instanceof RtfDocument  ) {
					context.writeControl(writer, "margl", getTwipsValue());
				} else if(	getContext() instanceof SectionPart||
						getContext() instanceof PartBreak) {
					context.writeControl(writer, "marglsxn", getTwipsValue());
				} else if	(getContext() instanceof RtfTable){
					String floatValue = parentProperties.getStringOr(58,"none");
					if (floatValue.equalsIgnoreCase("none") ||
							floatValue.equalsIgnoreCase("left") ) {
						context.writeControl(writer, "trleft",properties.getLengthOr(252,0)+getTwipsValue());
					} else if (floatValue.equalsIgnoreCase("center") ||
							floatValue.equalsIgnoreCase("right") ) {
						context.writeControl(writer, "tdfrmtxtLeft", getTwipsValue());
					}
				} else if (getContext() instanceof TableCell) {

				} else {
					// The id-252 offset is added here too: with 360 there and 720 here, li 1080 is
					// written.
					context.writeControl(writer, "li", properties.getLengthOr(252,0)+getTwipsValue());
				}
				break;
			case 37:
				// Right margins add no id-252 offset, and tables write tdfrmtxtRight only when
				// floated center or left.
				if( isInheritKeyword() ) {
					;
				} else if( getContext() instanceof RtfDocument  ) {
					context.writeControl(writer, "margr", getTwipsValue());
				} else if(	getContext() instanceof SectionPart||
						getContext() instanceof PartBreak)	{
					context.writeControl(writer, "margrsxn", getTwipsValue());
				} else if	(getContext() instanceof RtfTable){
					String floatValue = parentProperties.getStringOr(58,"none");
					if (floatValue.equalsIgnoreCase("center") ||
							floatValue.equalsIgnoreCase("left") ) {
						context.writeControl(writer, "tdfrmtxtRight", getTwipsValue());
					}
				} else if (getContext() instanceof TableCell) {

				} else {
					context.writeControl(writer, "ri", getTwipsValue());
				}
				break;
			case 38:
				// Tables write a top wrap distance only when floated; cells and bookmarks write
				// nothing, and any remaining owner gets paragraph space before.
				if( getContext() instanceof RtfDocument ) {
					context.writeControl(writer, "margt", getTwipsValue());
				} else if( getContext() instanceof SectionPart||
						getContext() instanceof PartBreak ) {
					context.writeControl(writer, "margtsxn", getTwipsValue());
				} else if	(getContext() instanceof RtfTable){
					String floatValue = parentProperties.getStringOr(58,"none");
					if (!floatValue.equalsIgnoreCase("none")) {
						context.writeControl(writer, "tdfrmtxtTop", getTwipsValue());
					}
				} else if( getContext() instanceof TableCell ||
						getContext() instanceof Bookmark2) {
				} else {
					context.writeControl(writer, "sb", getTwipsValue());
				}
				break;
			case 39:
				if( getContext() instanceof RtfDocument ) {
					context.writeControl(writer, "margb", getTwipsValue());
				} else if( getContext() instanceof SectionPart||
						getContext() instanceof PartBreak ) {
					context.writeControl(writer, "margbsxn", getTwipsValue());
				} else if	(getContext() instanceof RtfTable){
					String floatValue = parentProperties.getStringOr(58,"none");
					if (!floatValue.equalsIgnoreCase("none")) {
						context.writeControl(writer, "tdfrmtxtBottom", getTwipsValue());
					}
				} else if( getContext() instanceof TableCell ) {
				} else {
					context.writeControl(writer, "sa", getTwipsValue());
				}
				break;
			case 40:
				// Rows write trspd words with unit flag 3, cells clpad words with the same flag,
				// and parts and paragraph-like owners write only the shared brsp spacing,
				// whichever side this id is.
				if (getContext() instanceof TableRow) {
					context.writeControl(writer, "trspdl", getTwipsValue());
					context.writeControl(writer, "trspdfl", 3); //unit
				} else if (getContext() instanceof TableCell) {
					context.writeControl(writer, "clpadt", getTwipsValue());
					context.writeControl(writer, "clpadft", 3); //unit
				} else if( getContext() instanceof SectionPart||
						getContext() instanceof PartBreak) {
					context.writeControl(writer, "brsp", getTwipsValue());
				} else if( getContext() instanceof Paragraph||
						getContext() instanceof StyleRule && ((StyleRule) getContext()).getType() == 1 ) {
					context.writeControl(writer, "brsp", getTwipsValue());
				}
				break;
			case 41:
				if (getContext() instanceof TableRow) {
					context.writeControl(writer, "trspdr", getTwipsValue());
					context.writeControl(writer, "trspdfr", 3); //unit
				} else if (getContext() instanceof TableCell) {
					context.writeControl(writer, "clpadr", getTwipsValue());
					context.writeControl(writer, "clpadfr", 3); //unit
				} else if( getContext() instanceof SectionPart||
						getContext() instanceof PartBreak) {
					context.writeControl(writer, "brsp", getTwipsValue());
				} else if( getContext() instanceof Paragraph||
						getContext() instanceof StyleRule && ((StyleRule) getContext()).getType() == 1 ) {
					context.writeControl(writer, "brsp", getTwipsValue());
				}
				break;
			case 42:
				if (getContext() instanceof TableRow) {
					context.writeControl(writer, "trspdt", getTwipsValue());
					context.writeControl(writer, "trspdft", 3); //unit
				} else if (getContext() instanceof TableCell) {
					context.writeControl(writer, "clpadl", getTwipsValue());
					context.writeControl(writer, "clpadfl", 3); //unit
				} else if( getContext() instanceof SectionPart||
						getContext() instanceof PartBreak) {
					context.writeControl(writer, "brsp", getTwipsValue());
				} else if( getContext() instanceof Paragraph||
						getContext() instanceof StyleRule && ((StyleRule) getContext()).getType() == 1 ) {
					context.writeControl(writer, "brsp", getTwipsValue());
				}
				break;
			case 43:
				if (getContext() instanceof TableRow) {
					context.writeControl(writer, "trspdb", getTwipsValue());
					context.writeControl(writer, "trspdfb", 3); //unit
				} else if (getContext() instanceof TableCell) {
					context.writeControl(writer, "clpadb", getTwipsValue());
					context.writeControl(writer, "clpadfb", 3);
				} else if( getContext() instanceof SectionPart||
						getContext() instanceof PartBreak ) {
					context.writeControl(writer, "brsp", getTwipsValue());
				} else if( getContext() instanceof Paragraph||
						getContext() instanceof StyleRule && ((StyleRule) getContext()).getType() == 1 ) {
					context.writeControl(writer, "brsp", getTwipsValue());
				}
				break;
			case 44: {
				// Pairs are written from index 0 upward, the order in which parseTextDecoration
				// pushed them.
				Stack styleTags = parseTextDecoration(getValueString());
				for (int i = 0; i < styleTags.size(); i++) {
					context.writeControl(writer, (String) ((Pair) styleTags.elementAt(i)).first(), (String) ((Pair) styleTags.elementAt(i)).second());
				}
				break;
			}
			case 45: {
				Pair styleTag = parseSmallCaps(getValueString());
				context.writeControl(writer, (String) styleTag.first(), (String) styleTag.second());
				break;
			}
			case 46: {
				Pair styleTag = parseFontWeight(getValueString());
				context.writeControl(writer, (String) styleTag.first(), (String) styleTag.second());
				break;
			}
			case 47: {
				String transform = parseTextTransform(getValueString());
				if (transform != null) context.writeControl(writer, transform);
				break;
			}
			case 48: {
				// The computed value is passed, so percentages and aliases are resolved before
				// parseVerticalAlign converts lengths.
				Stack styleTags = parseVerticalAlign(getContext(),getComputedValue());
				for (int i = 0; i < styleTags.size(); i++) {
					context.writeControl(writer, (String) ((Pair) styleTags.elementAt(i)).first(), (String) ((Pair) styleTags.elementAt(i)).second());
				}
				break;
			}
			case 49: {
				Pair styleTag = parseItalic(getValueString());
				context.writeControl(writer, (String) styleTag.first(), (String) styleTag.second());
				break;
			}
			case 50:
				// fully transparent backgrounds are not written
				if (context instanceof TableCell) {
					// For cells, inline runs and paragraph-like owners the same color index is
					// written as pattern foreground and background with zero shading. getColor
					// must be non-null here, so the property has to hold a color.
					if (getColor().alpha() != 0.0) {
						context.writeControl(writer, "clshdng", 0);
						context.writeControl(writer, "clcfpat", getColorIndex());
						context.writeControl(writer, "clcbpat", getColorIndex());
					}
				} else if (context instanceof InlineRun || context instanceof StyleRule && ((StyleRule) context).getType() == 2) {
					if (getColor().alpha() != 0.0) {
						context.writeControl(writer, "chshdng", 0);
						context.writeControl(writer, "chcfpat", getColorIndex());
						context.writeControl(writer, "chcbpat", getColorIndex());
					}
				} else if ((context instanceof Paragraph || context instanceof StyleRule && ((StyleRule) context).getType() == 1)
						&& getColor().alpha() != 0.0) {
					context.writeControl(writer, "shading", 0);
					context.writeControl(writer, "cfpat", getColorIndex());
					context.writeControl(writer, "cbpat", getColorIndex());
				}
				break;
			case 51:
			case 52:
				// Both ids follow one rule: a computed integer of 2 or more turns widow control
				// on, as widowctrl for the document and widctlpar for paragraphs and any style
				// rule; smaller values turn it off for paragraphs and type-1 style rules only.
				if (getIntValue() >= 2) {
					if (getContext() instanceof RtfDocument) {
						context.writeControl(writer, "widowctrl");
					} else if (getContext() instanceof Paragraph || getContext() instanceof StyleRule) {
						context.writeControl(writer, "widctlpar");
					}
				} else if (getContext() instanceof Paragraph ||
						getContext() instanceof StyleRule && ((StyleRule) getContext()).getType() == 1) {
					context.writeControl(writer, "nowidctlpar");
				}
				break;
			case 53: {
				String value = getValueString();
				// Parts map always, left, right and auto to section break kinds; paragraph-like
				// owners handle only always; other owners write page for always and may then close
				// the paragraph.
				if (getContext() instanceof SectionPart || getContext() instanceof PartBreak) {
					if (value.equalsIgnoreCase("always"))
						context.writeControl(writer, "sbkpage");
					else if (value.equalsIgnoreCase("left"))
						context.writeControl(writer, "sbkeven");
					else if (value.equalsIgnoreCase("right"))
						context.writeControl(writer, "sbkodd");
					else if (value.equalsIgnoreCase("auto"))
						context.writeControl(writer, "sbknone");
				} else if (getContext() instanceof Paragraph ||
						getContext() instanceof StyleRule && ((StyleRule) getContext()).getType() == 1) {
					if (value.equalsIgnoreCase("always"))
						context.writeControl(writer, "pagebb");
				} else {
					if (value.equalsIgnoreCase("always"))
						context.writeControl(writer, "page");
					// walk up through enclosing containers; inside a table the paragraph is closed
					RtfElement ancestor = getContext();
					// Each step moves to the result of findAncestorWithSibling, starting from the
					// owner. Wrappers (groups, bookmarks, footnotes, pictures, headers, footers,
					// section elements, text boxes, RtfMarker2) are passed through; the walk
					// writes par and stops at the first RtfTable, stops silently at any other
					// element, and ends when no ancestor is left.
					do {
						ancestor = ancestor.findAncestorWithSibling();
						if (ancestor != null) {
							if (ancestor instanceof RtfTable) {
								context.writeControl(writer, "par");
								break;
							} else if (!(ancestor instanceof RtfGroup ||
									   ancestor instanceof Bookmark ||
									   ancestor instanceof RtfFootnote ||
									   ancestor instanceof RtfPicture ||
									   ancestor instanceof PageHeader ||
									   ancestor instanceof PageFooter ||
									   ancestor instanceof SectionElement ||
									   ancestor instanceof Textbox ||
									   ancestor instanceof RtfMarker2)) {
								break;
							}
						}
					} while (ancestor != null);
				}
				break;
			}
			case 54:
				// avoid writes keep for paragraphs and style rules and trkeep for rows; other
				// values write nothing.
				if (getContext() instanceof Paragraph || getContext() instanceof StyleRule) {
					if (getValueString().equalsIgnoreCase("avoid")) {
						context.writeControl(writer, "keep");
					}
				} else if (getContext() instanceof TableRow) {
					if (getValueString().equalsIgnoreCase("avoid")) {
						context.writeControl(writer, "trkeep");
					}
				}
				break;
			case 55:
				if ((getContext() instanceof Paragraph || getContext() instanceof StyleRule) &&
						getValueString().equalsIgnoreCase("avoid")) {
					context.writeControl(writer, "keepn");
				}
				break;
			case 57: {
				Stack styleTags = parseLineSpacing();
				for (int i = 0; i < styleTags.size(); i++) {
					context.writeControl(writer, (String) ((Pair) styleTags.elementAt(i)).first(), (String) ((Pair) styleTags.elementAt(i)).second());
				}
				break;
			}
			case 58: {
				// Paragraph-like owners get a column-relative horizontal frame position with
				// pvpara; tables get the t-prefixed words but have no inside or outside, so those
				// values warn for tables. none writes nothing for either.
				if (context instanceof Paragraph || context instanceof StyleRule && ((StyleRule) context).getType() == 1) {
					String value = getValueString();
					if (value.equalsIgnoreCase("left")) {
						context.writeControl(writer, "phcol");
						context.writeControl(writer, "posxl");
						context.writeControl(writer, "pvpara");
					} else if (value.equalsIgnoreCase("right")) {
						context.writeControl(writer, "phcol");
						context.writeControl(writer, "posxr");
						context.writeControl(writer, "pvpara");
					} else if (value.equalsIgnoreCase("center")) {
						context.writeControl(writer, "phcol");
						context.writeControl(writer, "posxc");
						context.writeControl(writer, "pvpara");
					} else if (value.equalsIgnoreCase("inside")) {
						context.writeControl(writer, "phcol");
						context.writeControl(writer, "posxi");
						context.writeControl(writer, "pvpara");
					} else if (value.equalsIgnoreCase("outside")) {
						context.writeControl(writer, "phcol");
						context.writeControl(writer, "posxo");
						context.writeControl(writer, "pvpara");
					} else if (!value.equalsIgnoreCase("none")) {
						warn("'float': unknown property value '" + value + "' - ignored");
					}
				} else if (getContext() instanceof RtfTable) {
					String value = getValueString();
					if (value.equalsIgnoreCase("left")) {
						context.writeControl(writer, "tphcol");
						context.writeControl(writer, "tposxl");
						context.writeControl(writer, "tpvpara");
					} else if (value.equalsIgnoreCase("right")) {
						context.writeControl(writer, "tphcol");
						context.writeControl(writer, "tposxr");
						context.writeControl(writer, "tpvpara");
					} else if (value.equalsIgnoreCase("center")) {
						context.writeControl(writer, "tphcol");
						context.writeControl(writer, "tposxc");
						context.writeControl(writer, "tpvpara");
					} else if (!value.equalsIgnoreCase("none")) {
						warn("'float': unknown property value '" + value + "' - ignored");
					}
				}
				break;
			}
			case 60: {
				Pair styleTag = parseUnderline(getValueString());
				if (styleTag != null)
					context.writeControl(writer, (String) styleTag.first(), (String) styleTag.second());
				break;
			}
			case 61: {
				Pair styleTag = parseUnderlineWords(getValueString());
				if (styleTag != null)
					context.writeControl(writer, (String) styleTag.first(), (String) styleTag.second());
				break;
			}
			case 64:
				if (getContext() instanceof RtfDocument) {
					// Documents and paragraph-like owners write the parsed flag; other owners
					// write nothing for hyphenate, while normal marks the text noproof with lang
					// 1024.
					context.writeControl(writer, "hyphauto", parseWordBreak(getValueString()));
				} else if (getContext() instanceof Paragraph ||
						getContext() instanceof StyleRule && ((StyleRule) getContext()).getType() == 1) {
					context.writeControl(writer, "hyphpar", parseWordBreak(getValueString()));
				} else if (parseWordBreak(getValueString()) == 0) {
					context.writeControl(writer, "noproof");
					context.writeControl(writer, "lang", 1024);
				}
				break;
			case 69: {
				int spacing = getExpandedSpacing();
				// Example: 40 twips give expnd round(40 / 5.0) = 8 and expndtw 40, since a
				// quarter-point is five twips.
				context.writeControl(writer, "expnd", (int)Math.round(spacing / 5.0));
				context.writeControl(writer, "expndtw", spacing);
				break;
			}
			case 74:
				if ((context instanceof Paragraph || context instanceof StyleRule && ((StyleRule) context).getType() == 1)
						&& getValueString().equalsIgnoreCase("absolute")) {
					context.writeControl(writer, "nowrap");
				}
				break;
			case 75: {
				int position = getTwipsValue();
				if (getContext() instanceof Paragraph ||
						getContext() instanceof StyleRule && ((StyleRule) getContext()).getType() == 1) {
					// Negative positions keep their sign and switch control word: -100 passes -100
					// to posnegy, or to tposnegy for tables.
					if (position >= 0) {
						context.writeControl(writer, "posy", position);
					} else {
						context.writeControl(writer, "posnegy", position);
					}
				} else if (getContext() instanceof RtfTable) {
					if (position >= 0) {
						context.writeControl(writer, "tposy", position);
					} else {
						context.writeControl(writer, "tposnegy", position);
					}
				}
				break;
			}
			case 78: {
				int position = getTwipsValue();
				if (getContext() instanceof Paragraph ||
						getContext() instanceof StyleRule && ((StyleRule) getContext()).getType() == 1) {
					if (position >= 0) {
						context.writeControl(writer, "posx", position);
					} else {
						context.writeControl(writer, "posnegx", position);
					}
				} else if (getContext() instanceof RtfTable) {
					if (position >= 0) {
						context.writeControl(writer, "tposx", position);
					} else {
						context.writeControl(writer, "tposnegx", position);
					}
				}
				break;
			}
			case 79:
				if ((context instanceof Paragraph || context instanceof StyleRule && ((StyleRule) context).getType() == 1)
						&& getIntValue() >= 100) {
					context.writeControl(writer, "overlay");
				}
				break;
			case 83:
				context.writeControl(writer, "ulc", getColorIndex());
				break;
			case 84: {
				Pair styleTag = parseStrike(getValueString());
				if (styleTag != null)
					context.writeControl(writer, (String) styleTag.first(), (String) styleTag.second());
				break;
			}
			case 97:
				if (context instanceof Paragraph) {
					// Only real Paragraph owners get these frame distances; style rules do not.
					context.writeControl(writer, "dfrmtxtx", getRoundedLength(5));
				}
				break;
			case 98:
				if (context instanceof Paragraph) {
					context.writeControl(writer, "dfrmtxty", getRoundedLength(5));
				}
				break;
			case 206:
				// Written only when the document has form protection and the value is full.
				if (getDocument().hasFormProtection() && getValueString().equalsIgnoreCase("full")) {
					context.writeControl(writer, "sectunlocked", 1);
				}
				break;
			case 208:
				if (context instanceof InlineRun || context instanceof StyleRule && ((StyleRule) context).getType() == 2) {
					// none writes v with an empty parameter and any other value v with 0; both
					// owner groups follow the same rule.
					context.writeControl(writer, "v", getValueString().equalsIgnoreCase("none") ? "" : "0");
				} else if (context instanceof Paragraph || context instanceof StyleRule && ((StyleRule) context).getType() == 1) {
					context.writeControl(writer, "v", getValueString().equalsIgnoreCase("none") ? "" : "0");
				}
				break;
			case 215:
			{
				// The set being rendered serves as the container for tab positions, and the
				// computed value must be a list.
				Stack styleTags = parseTabStops((de.lanrovia.util.style.val.CSSListValue)getComputedValue(), properties);
				for (int i = 0; i < styleTags.size(); i++) {
					context.writeControl(writer,
							(String)((Pair)styleTags.elementAt(i)).first(),
							(String)((Pair)styleTags.elementAt(i)).second());
				}
				break;
			}
			case 216:
				if (getContext() instanceof RtfDocument) {
					// Language tags go through LanguageCodes.toLcid; documents get deflang, other
					// owners both lang and langnp with the same id.
					context.writeControl(writer, "deflang", LanguageCodes.toLcid(getValueString()));
				} else {
					context.writeControl(writer, "lang", LanguageCodes.toLcid(getValueString()));
					context.writeControl(writer, "langnp", LanguageCodes.toLcid(getValueString()));
				}
				break;
			case 222:
				if (getContext() instanceof RtfDocument) {
					context.writeControl(writer, "gutter", getTwipsValue());
				} else if (getContext() instanceof SectionPart || getContext() instanceof PartBreak) {
					context.writeControl(writer, "guttersxn", getTwipsValue());
				}
				break;
			case 223:
				if (context instanceof RtfDocument && getBooleanValue()) {
					context.writeControl(writer, "facingp");
				}
				break;
			case 224:
				// true writes margmirror on the document and margmirsxn on any other owner.
				if (getBooleanValue()) {
					if (context instanceof RtfDocument) {
						context.writeControl(writer, "margmirror");
					} else {
						context.writeControl(writer, "margmirsxn");
					}
				}
				break;
			case 225:
				context.writeControl(writer, "headery", getRoundedLength(5));
				break;
			case 226:
				context.writeControl(writer, "footery", getRoundedLength(5));
				break;
			case 229:
				context.writeControl(writer, "outlinelevel", getIntValue());
				break;
			case 231:
				context.writeControl(writer, "deff", getFontIndex());
				break;
			case 232:
				// The numbering word comes from getFootnoteNumbering, with s in front at part
				// level.
				if (getContext() instanceof RtfDocument) {
					context.writeControl(writer, getFootnoteNumbering());
				} else if (getContext() instanceof SectionPart || getContext() instanceof PartBreak) {
					context.writeControl(writer, "s"+getFootnoteNumbering());
				}
				break;
			case 233: {
				String activeValue = getValueString();

				// The document accepts continuous, restartsection and restartpage; parts use the
				// s-prefixed words; anything else is reported with -141.
				if (getContext() instanceof RtfDocument) {
					if (activeValue.equalsIgnoreCase("continuous"))
						context.writeControl(writer, "ftnrstcont");
					else if (activeValue.equalsIgnoreCase("restartsection"))
						context.writeControl(writer, "ftnrestart");
					else if (activeValue.equalsIgnoreCase("restartpage"))
						context.writeControl(writer, "ftnrstpg");
					else
						reportError(-141,
								new Object[] { CSSProperties.translateToName(property), activeValue, "skipped" });
				} else if ((getContext() instanceof SectionPart) || (getContext() instanceof PartBreak)) {
					if (activeValue.equalsIgnoreCase("continuous"))
						context.writeControl(writer, "sftnrstcont");
					else if (activeValue.equalsIgnoreCase("restartsection"))
						context.writeControl(writer, "sftnrestart");
					else if (activeValue.equalsIgnoreCase("restartpage"))
						context.writeControl(writer, "sftnrstpg");
					else
						reportError(-141,
								new Object[] { CSSProperties.translateToName(property), activeValue,
										" at part level; skipped" });
				}

				break;
			}
			case 234: {
				String activeValue = getValueString();

				// Parts accept only textbottom and pagebottom; sectionbottom and documentbottom
				// are handled on the document only.
				if (getContext() instanceof RtfDocument) {
					if (activeValue.equalsIgnoreCase("textbottom"))
						context.writeControl(writer, "ftntj");
					else if (activeValue.equalsIgnoreCase("sectionbottom"))
						context.writeControl(writer, "endnotes");
					else if (activeValue.equalsIgnoreCase("pagebottom"))
						context.writeControl(writer, "ftnbj");
					else if (activeValue.equalsIgnoreCase("documentbottom"))
						context.writeControl(writer, "enddoc");
					else
						reportError(-141,
								new Object[] { CSSProperties.translateToName(property), activeValue, "skipped" });
				} else if ((getContext() instanceof SectionPart) || (getContext() instanceof PartBreak)) {
					if (activeValue.equalsIgnoreCase("textbottom"))
						context.writeControl(writer, "sftntj");
					else if (activeValue.equalsIgnoreCase("pagebottom"))
						context.writeControl(writer, "sftnbj");
					else
						reportError(-141,
								new Object[] { CSSProperties.translateToName(property), activeValue,
										" at part level; skipped" });
				}

				break;
			}
			case 239:
				if (getValueString().equalsIgnoreCase("head")) {
					context.writeControl(writer, "trhdr");
				}
				break;
			case 254:
				context.writeControl(writer, "cpg", getIntValue());
				break;
			case 256: {
				if (getContext() instanceof RtfDocument) {
					// Same mapping as id 232 with a in front, or sa at part level.
					context.writeControl(writer, "a"+getFootnoteNumbering());
				} else if (getContext() instanceof SectionPart || getContext() instanceof PartBreak) {
					context.writeControl(writer, "sa"+getFootnoteNumbering());
				}
				break;
			}
			case 257: {
				String tmp=getValueString();
				if (getContext() instanceof RtfDocument) {
					if (tmp.equalsIgnoreCase("continuous")) context.writeControl(writer,"aftnrstcont");
					else if (tmp.equalsIgnoreCase("restartsection")) context.writeControl(writer,"aftnrestart");
					else reportError(-141, new Object[]{CSSProperties.translateToName(getProperty()),tmp,"skipped"});
				} else if (getContext() instanceof SectionPart || getContext() instanceof PartBreak) {
					if (tmp.equalsIgnoreCase("continuous")) context.writeControl(writer,"saftnrstcont");
					else if (tmp.equalsIgnoreCase("restartsection")) context.writeControl(writer,"saftnrestart");
					else reportError(-141, new Object[]{CSSProperties.translateToName(getProperty()),tmp," at part level; skipped"});
				}
				break;
			}
			case 258: {
				String tmp=getValueString();
				if (getContext() instanceof RtfDocument) {
					if (tmp.equalsIgnoreCase("textbottom")) context.writeControl(writer,"aftntj");
					else if (tmp.equalsIgnoreCase("sectionbottom")) context.writeControl(writer,"aendnotes");
					else if (tmp.equalsIgnoreCase("pagebottom")) context.writeControl(writer,"aftnbj");
					else if (tmp.equalsIgnoreCase("documentbottom")) context.writeControl(writer,"aenddoc");
					else reportError(-141, new Object[]{CSSProperties.translateToName(getProperty()),tmp,"skipped"});
				} else if (getContext() instanceof SectionPart || getContext() instanceof PartBreak) {
					if (tmp.equalsIgnoreCase("textbottom")) context.writeControl(writer,"saftntj");
					else if (tmp.equalsIgnoreCase("pagebottom")) context.writeControl(writer,"saftnbj");
					else reportError(-141, new Object[]{CSSProperties.translateToName(getProperty()),tmp," at part level; skipped"});
				}
				break;
			}
			case 259: {
				if (getContext() instanceof StyleRule) {
					StyleRule rule = (StyleRule) getContext();
					if (rule.getType() == 1 && rule.isDefinition()) {
						String value = getValueString();
						// Any exception while finding the style or its index becomes a warning, so
						// a style that cannot be found writes nothing instead of stopping the
						// render. Only type-1 style rules that are definitions reach this.
						try {
							context.writeControl(writer, "snext", rule.getDocument().getStyleSheet().findStyle(value).getStyleIndex());
						} catch (Exception ex) {
							warn("style '" + value + "' not found for property " + CSSProperties.translateToName(259));
						}
					}
				}
				break;
			}
			case 271: {
				// page is written for always whatever the owner.
				if (getValueString().equalsIgnoreCase("always")) {
					context.writeControl(writer, "page");
				}
				RtfElement ancestor=getContext();
				// For non-paragraph owners the walk starts at the owner itself, while the id 53
				// walk starts at its first ancestor; wrappers are passed via
				// findAncestorWithSibling and par is written once a table is reached.
				if (!(getContext() instanceof Paragraph)) {
					do {
						if (ancestor != null) {
							if (ancestor instanceof RtfTable) {
								context.writeControl(writer, "par");
								break;
							} else if (ancestor instanceof RtfGroup ||
									   ancestor instanceof Bookmark ||
									   ancestor instanceof RtfFootnote ||
									   ancestor instanceof RtfPicture ||
									   ancestor instanceof PageHeader ||
									   ancestor instanceof PageFooter ||
									   ancestor instanceof SectionElement ||
									   ancestor instanceof Textbox ||
									   ancestor instanceof RtfMarker2) {
								ancestor=ancestor.findAncestorWithSibling();
								continue;
							} else {
								break;
							}
						}
					} while (ancestor != null) ;
				}
				break;
			}
			case 272:
				// Ids 272, 273 and 306 write only for ListLevel owners.
				if (context instanceof ListLevel) {
					context.writeControl(writer, "f", getFontIndex());
				}
				break;
			case 273:
				if (context instanceof ListLevel) {
					// fs takes the rounded unit-9 length, a long.
					context.writeControl(writer, "fs", Math.round(getLength(9)));
				}
				break;
			case 276:
				if (getValueString().equalsIgnoreCase("link")) {
					context.writeControl(writer, "linkstyles");
				}
				break;
			case 277: {
				if (getContext() instanceof RtfDocument) {
					context.writeControl(writer, "pgnstart", getIntValue());
				} else {
					context.writeControl(writer, "pgnstarts", getIntValue());
				}
				break;
			}
			case 278: {
				if (getValueString().equalsIgnoreCase("continue"))
					context.writeControl(writer, "pgncont");
				else if (getValueString().equalsIgnoreCase("restart"))
					context.writeControl(writer, "pgnrestart");
				else {
					warn("'-ilx-page-numbering-mode': unknown property value '"+ getValueString() + "' - ignored");
				}
				break;
			}
			case 279: {
				String _value= getValueString();
				if (_value.equalsIgnoreCase("decimal"))
					context.writeControl(writer, "pgndec");
				else if (_value.equalsIgnoreCase("upper-roman"))
					context.writeControl(writer, "pgnucrm");
				else if (_value.equalsIgnoreCase("lower-roman"))
					context.writeControl(writer, "pgnlcrm");
				else if (_value.equalsIgnoreCase("upper-latin") || _value.equalsIgnoreCase("upper-alpha"))
					context.writeControl(writer, "pgnucltr");
				else if (_value.equalsIgnoreCase("lower-latin") || _value.equalsIgnoreCase("lower-alpha"))
					context.writeControl(writer, "pgnlcltr");
				else {
					warn("'-ilx-page-numbering-style': unsupported property value '"+getValueString()+ "' - ignored");
				}
				break;
			}
			case 281:
				if( getValueString().equalsIgnoreCase("landscape")) {
					if( !(context instanceof RtfDocument) ) {
						context.writeControl(writer, "lndscpsxn");
					}
				}
				break;
			case 284:
				if (getContext() instanceof RtfDocument) {
					context.writeControl(writer, "ftnstart", getIntValue());
				} else if (getContext() instanceof SectionPart|| getContext() instanceof PartBreak) {
					context.writeControl(writer, "sftnstart", getIntValue());
				}
				break;
			case 285:
				if (getContext() instanceof RtfDocument) {
					context.writeControl(writer, "aftnstart", getIntValue());
				} else if (getContext() instanceof SectionPart|| getContext() instanceof PartBreak) {
					context.writeControl(writer, "saftnstart", getIntValue());
				}
				break;
			case 286:
				if (getValueString().equalsIgnoreCase("frompage")) {
					context.writeControl(writer, "pgbrdropt", 40);
				} else {
					context.writeControl(writer, "pgbrdrhead");
					context.writeControl(writer, "pgbrdrfoot");
					context.writeControl(writer, "pgbrdropt", 8);
				}
				break;
			case 288:
				// Levels shift down by one: 1 writes outlinelevel 0 and 3 writes 2; values below 1
				// write nothing.
				if (getIntValue() >= 1) context.writeControl(writer, "outlinelevel", getIntValue() - 1);
				break;
			case 290:
			{
				context.writeControl(writer,"linestarts",getIntValue());
				break;
			}
			case 291:
			{
				String value=getValueString();
				// These keywords are compared with equals, so they are case-sensitive unlike most
				// branches; unknown values are reported with -141.
				if (value.equals("off")) {
					context.writeControl(writer,"linemod",0);
				} else if (value.equals("continue")) {
					context.writeControl(writer,"linecont");
				} else if (value.equals("restart")) {
					context.writeControl(writer,"linerestart");
				} else if (value.equals("page")) {
					context.writeControl(writer,"lineppage");
				} else {
					reportError(-141, new Object[]{getPropertyName(), value, ""});
				}
				break;
			}
			case 292:
			{
				// The inherit keyword resets the distance to 0 instead of being skipped.
				if(  isInheritKeyword() ) {
					context.writeControl(writer, "linex", 0);
				} else {
					context.writeControl(writer, "linex", getTwipsValue());
				}
				break;
			}
			case 293:
				context.writeControl(writer, "linemod",	getIntValue());
				break;
			case 294:
			{
				String value=getValueString();
				if (value.equals("suppress")) {
					context.writeControl(writer,"noline");
				}
				break;
			}
			case 297:
				if( getContext() instanceof RtfDocument  ) {
					context.writeControl(writer, "paperw", getTwipsValue());
				} else if(	getContext() instanceof SectionPart||
						getContext() instanceof PartBreak) {
					context.writeControl(writer, "pgwsxn", getTwipsValue());
				}
				break;
			case 298:
				if( getContext() instanceof RtfDocument  ) {
					context.writeControl(writer, "paperh", getTwipsValue());
				} else if(getContext() instanceof SectionPart||
						getContext() instanceof PartBreak  ) {
					context.writeControl(writer, "pghsxn", getTwipsValue());
				}
				break;
			case 299: {
				// The angle is read in unit 15 and rounded. Paragraph-like owners match only
				// exactly 0, 90 and 270. Other owners allow 20 either side after taking the angle
				// modulo 360: 100 gives cltxbtlr since |100 - 90| = 10, and 450 becomes 90.
				int angle = (int)Math.round(getAngle(15));
				if (context instanceof Paragraph || context instanceof StyleRule && ((StyleRule) context).getType() == 1) {
					if (angle == 0) {
						context.writeControl(writer, "frmtxlrtb");
					} else if (angle == 90) {
						context.writeControl(writer, "frmtxbtlr");
					} else if (angle == 270) {
						context.writeControl(writer, "frmtxtbrl");
					}
				} else {
					if (Math.abs(angle % 360) <= 20) {
						context.writeControl(writer, "cltxlrtb");
					} else if (Math.abs(angle % 360 - 90) <= 20) {
						context.writeControl(writer, "cltxbtlr");
					} else if (Math.abs(angle % 360 - 270) <= 20) {
						context.writeControl(writer, "cltxtbrl");
					} else {
						reportError(-174, new Object[]{"unsupported value for textbox content flow rotation: "+angle+"deg (only 0deg, 90deg and 270deg are supported) -  discarded"});
					}
				}
				break;
			}
			case 300: {
				// Horizontal frame reference: page, margin or column; other values warn.
				if (context instanceof Paragraph || context instanceof StyleRule && ((StyleRule) context).getType() == 1) {
					String value = getValueString();
					if (value.equalsIgnoreCase("page"))
						context.writeControl(writer, "phpg");
					else if (value.equalsIgnoreCase("margin"))
						context.writeControl(writer, "phmrg");
					else if (value.equalsIgnoreCase("column"))
						context.writeControl(writer, "phcol");
					else
						warn("'" + CSSProperties.translateToName(property) + "': unknown property value '" + value + "' - ignored");
				}
				break;
			}
			case 301: {
				// Vertical frame reference: page, margin or paragraph; other values warn.
				if (context instanceof Paragraph || context instanceof StyleRule && ((StyleRule) context).getType() == 1) {
					String value = getValueString();
					if (value.equalsIgnoreCase("page"))
						context.writeControl(writer, "pvpg");
					else if (value.equalsIgnoreCase("margin"))
						context.writeControl(writer, "pvmrg");
					else if (value.equalsIgnoreCase("paragraph"))
						context.writeControl(writer, "pvpara");
					else
						warn("'" + CSSProperties.translateToName(property) + "': unknown property value '" + value + "' - ignored");
				}
				break;
			}
			case 302: {
				// Vertical frame position keywords; none is silent and other values warn.
				if (context instanceof Paragraph || context instanceof StyleRule && ((StyleRule) context).getType() == 1) {
					String value = getValueString();
					if (value.equalsIgnoreCase("top"))
						context.writeControl(writer, "posyt");
					else if (value.equalsIgnoreCase("middle"))
						context.writeControl(writer, "posyc");
					else if (value.equalsIgnoreCase("bottom"))
						context.writeControl(writer, "posyb");
					else if (value.equalsIgnoreCase("inside"))
						context.writeControl(writer, "posyin");
					else if (value.equalsIgnoreCase("outside"))
						context.writeControl(writer, "posyout");
					else if (value.equalsIgnoreCase("inline"))
						context.writeControl(writer, "posyil");
					else if (!value.equalsIgnoreCase("none"))
						warn("'" + CSSProperties.translateToName(property) + "': unknown property value '" + value + "' - ignored");
				}
				break;
			}
			case 303: {
				// Horizontal frame position keywords; none is silent and other values warn.
				if (context instanceof Paragraph || context instanceof StyleRule && ((StyleRule) context).getType() == 1) {
					String value = getValueString();
					if (value.equalsIgnoreCase("left"))
						context.writeControl(writer, "posxl");
					else if (value.equalsIgnoreCase("center"))
						context.writeControl(writer, "posxc");
					else if (value.equalsIgnoreCase("right"))
						context.writeControl(writer, "posxr");
					else if (value.equalsIgnoreCase("inside"))
						context.writeControl(writer, "posxi");
					else if (value.equalsIgnoreCase("outside"))
						context.writeControl(writer, "posxo");
					else if (!value.equalsIgnoreCase("none"))
						warn("'" + CSSProperties.translateToName(property) + "': unknown property value '" + value + "' - ignored");
				}
				break;
			}
			case 305:
				// The default tab width is the unit-5 length rounded to a long.
				context.writeControl(writer, "deftab", Math.round(getLength(5)));
				break;
			case 306:
				if (context instanceof ListLevel) {
					context.writeControl(writer, "cf", getColorIndex());
				}
				break;
			case 307: {
				// Parts only; values not listed fall back to vertalt.
				if (context instanceof SectionPart || context instanceof PartBreak) {
					String value = getValueString();
					if (value.equalsIgnoreCase("top")) {
						context.writeControl(writer, "vertalt");
					} else if (value.equalsIgnoreCase("middle")) {
						context.writeControl(writer, "vertalc");
					} else if (value.equalsIgnoreCase("bottom")) {
						context.writeControl(writer, "vertal");
						context.writeControl(writer, "vertalb");
					} else if (value.equalsIgnoreCase("justify")) {
						context.writeControl(writer, "vertalj");
					} else {
						context.writeControl(writer, "vertalt");
					}
				}
				break;
			}
			case 309: {
				// Like the snext case: only definitions of type-1 style rules write sbasedon, and
				// lookup failures become warnings.
				if (getContext() instanceof StyleRule) {
					StyleRule rule = (StyleRule) getContext();
					if (rule.getType() == 1 && rule.isDefinition()) {
						String value = getValueString();
						try {
							context.writeControl(writer, "sbasedon", rule.getDocument().getStyleSheet().findStyle(value).getStyleIndex());
						} catch (Exception ex) {
							warn("style '" + value + "' not found for property " + CSSProperties.translateToName(309));
						}
					}
				}
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * The text is {name=value}, with a leading * when inherited, built from the given value;
	 * equals compares this text for arguments that are not RtfProperty.
	 */
	@Override
	public String toString()	{
		return "{"+(isInherited()?"*":"")+CSSProperties.translateToName(property)+"="+valEx.getAsString()+"}";
	}
}
