/*
 * Wraps one CSS property kind with its specified value and a lazily set computed value, and turns
 * specified values into computed ones. The static factory picks the class from the kind: font
 * kinds get StyleFont, and color kinds get StyleColor when the value is, or can be parsed as, a
 * color. computeValue resolves percentages, relative lengths, aliases and lists. Parent references
 * come from the top of a StyleStateStack and local ones from a diffProps set. It returns the
 * result without storing it, and the caller stores it with setComputedValue. The getPropertyAs*
 * accessors then read the computed value, except the string and boolean forms, which read the
 * specified value.
 */
package de.lanrovia.upcast.util.style;

import de.lanrovia.util.Units;
import de.lanrovia.util.style.CSSProperties;
import de.lanrovia.util.style.PropertyTraits;
import de.lanrovia.util.style.val.CSSAliasValue;
import de.lanrovia.util.style.val.CSSColorValue;
import de.lanrovia.util.style.val.CSSLengthValue;
import de.lanrovia.util.style.val.CSSListValue;
import de.lanrovia.util.style.val.CSSNumberValue;
import de.lanrovia.util.style.val.CSSPercentValue;
import de.lanrovia.util.style.val.CSSValue;

public class StyleProperty extends StyleBase {
	// machine-representation of the kind of the property
	private int kind = 0;

	// value in css form, including reference
	protected CSSValue specifiedValue = null;

	// computed or (softly) absolutized value
	protected CSSValue computedValue = null;

	// indicates whether this property was created synthetically
	private boolean synthetic = false;

	/**
	 * Builds a non-synthetic property whose class depends on the kind and value type.
	 */
	public static StyleProperty createFromCSSValue(StyleBase owner, int kind, CSSValue value) {
		return createFromCSSValueInternal(owner, kind, value, false);
	}

	/**
	 * The synthetic flag changes only isSynthetic and the "*" marker in toString; equals ignores
	 * it.
	 */
	public static StyleProperty createSyntheticFromCSSValue(StyleBase owner, int kind, CSSValue value) {
		return createFromCSSValueInternal(owner, kind, value, true);
	}

	/**
	 * The computed value is not filled in here: the plain StyleProperty branches pass null, so
	 * getComputedValue returns null until setComputedValue is called.
	 */
	private static StyleProperty createFromCSSValueInternal(StyleBase owner, int kind, CSSValue value,
		boolean isSynthetic) {
		StyleProperty result = null;

		switch (kind) {
		case 1:
		case 231:
		case 272:
			result = new StyleFont(owner, kind, value, isSynthetic);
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
			// A value of type 7 is already a color value. The color table call's return value is
			// ignored, so it is made only for its effect on the owner's color table.
			if (value.getValueType() == 7) {
				result = new StyleColor(
					owner,
					kind,
					(CSSColorValue) value,
					isSynthetic
				);

				owner.getStyleHandler().getColorTable().getMatchingColorCreate((CSSColorValue) value);
			} else if (value.getValueType() == 5) {
				CSSColorValue color;
				result = new StyleColor(
					owner,
					kind,
					(color = CSSValue.createColor(value.toStringCSS())),
					isSynthetic
				);

				owner.getStyleHandler().getColorTable().getMatchingColorCreate(color);
			} else {
				result = new StyleProperty(
					owner,
					kind,
					value,
					null,
					isSynthetic
				);
			}
			break;
		default:
			result = new StyleProperty(
				owner,
				kind,
				value,
				null,
				isSynthetic
			);
			break;
		}

		return result;
	}

	/**
	 * Keeps the source's specified value, stored computed value and synthetic flag, but takes the
	 * new owner and kind.
	 */
	private StyleProperty(StyleBase kopie, int kind, StyleProperty property) {
		this(
			kopie,
			kind,
			property.getSpecifiedValue(),
			property.getComputedValueNoCalc(),
			property.isSynthetic()
		);
	}

	/**
	 * This implementation always builds a base StyleProperty, whatever the runtime class of this
	 * object.
	 */
	public StyleProperty copy(StyleBase kopie, int kind) {
		return new StyleProperty(
			kopie,
			kind,
			this
		);
	}

	/**
	 * Reads the stored field directly; getComputedValue does the same in this class.
	 */
	public CSSValue getComputedValueNoCalc() {
		return computedValue;
	}

	public CSSValue getComputedValue() {
		return computedValue;
	}

	public final void setComputedValue(CSSValue computedValue) {
		this.computedValue = computedValue;
	}

	/**
	 * Starts from the stored computed value. So on an absolutizing failure in case 9, or an
	 * unknown value type, the previous computed value is returned unchanged. In case 13, by
	 * contrast, null is returned.
	 */
	public CSSValue computeValue(CSSValue value, StyleStateStack styleStack, StyleProperties diffProps) {
		PropertyTraits props = CSSProperties.getPropertyTraits(getKind());
		CSSValue result = this.computedValue;

		// Kinds without registered traits get default traits, so the percentage lookups below
		// still have an object to call.
		if (props == null) {
			props = new PropertyTraits();
		}

		int valueType = value.getValueType();
		switch (valueType) {
		// These value types need no resolution and are returned as they are.
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 10:
		case 11:
		case 12:
		case 14:
		case 15:
		case 16:
		case 19:
		case 20:
			result = value;
			break;

		case 7:
			result = value;
			break;

		// The result is always a length in Units.TW. It uses the percentage reference and property
		// 2's computed value as references. Parent references come from the style stack, local
		// ones from diffProps.
		case 9:
			// A parent-relative reference is read from the top of the style stack, and the local
			// value in diffProps is ignored.
			if (props.isPercentageParentRef() == true) {
				// try to find a parent percentage reference
				// but ignore the local one
				try {
					CSSLengthValue parentRef = null;

					// Any failure here, such as a missing reference property or a value that is
					// not a length, makes the reference zero twips instead of aborting.
					try {
						parentRef = (CSSLengthValue) styleStack.getProperty(props.getPercentageRef(getKind()))
							.getComputedValue();
					} catch (Exception e) {
						// the property reference used by this property
						// type was not found in the parent style stack
						// so default to zero
						parentRef = CSSValue.createLength(0.0, Units.TW);
					}

					// Property kind 2's computed value from the same source serves as the second
					// reference, along with the handler's DPI.
					result = CSSValue.createLength(
						value.getAsAbsoluteLength(
							Units.TW,
							parentRef,
							(CSSLengthValue) styleStack.getProperty(2).getComputedValue(),
							getStyleHandler().getDPI()
						),
						Units.TW
					);
				} catch (Exception eExtended) {
					// Reports the failure with code -15 and the reference's computed value, and
					// leaves result at the previous computed value.
					issueMessage(-15,
						new Object[] {
							"-1- at absolutizing " + CSSProperties.translateToName(getKind()) + " with value " +
							value.toString() + " with reference " +
							(styleStack.getProperty(props.getPercentageRef(getKind())) != null
								? styleStack.getProperty(props.getPercentageRef(getKind())).getComputedValue() : null)
					});
				}
			} else {
				// A local reference is read from diffProps, the properties changed at this level.
				try {
					CSSLengthValue parentRef = null;

					try {
						parentRef = (CSSLengthValue) diffProps
							.getProperty(props.getPercentageRef(getKind())).getComputedValue();
					} catch (Exception e) {
						// the property reference used by this property
						// type was not found in the difference properties
						// so default to zero
						parentRef = CSSValue.createLength(0.0, Units.TW);
					}

					result = CSSValue.createLength(
						value.getAsAbsoluteLength(
							Units.TW,
							parentRef,
							(CSSLengthValue) diffProps.getProperty(2).getComputedValue(),
							getStyleHandler().getDPI()
						),
						Units.TW
					);
				} catch (Exception eExtended) {
					// Unlike the parent branch, this message reports the reference's specified
					// value, not its computed value.
					issueMessage(-15,
						new Object[] {
							"-2- at absolutizing " + CSSProperties.translateToName(getKind()) + " with value " +
							value.toString() + " with reference " +
							(diffProps.getProperty(props.getPercentageRef(getKind())) != null
								? diffProps.getProperty(props.getPercentageRef(getKind())).getSpecifiedValue() : null)
					});
				}
			}
			break;

		case 13:
		{
			// first determine reference property
			int percentageRef = props.getPercentageRef(getKind());

			CSSValue baseValue = null;

			// disjunct between parent percentage property (which has
			// to be looked up globally in the style stack) and
			// local percentage reference, which can be recognized
			// from the difference style properties
			if (props.isPercentageParentRef() == true) {
				// Only a NullPointerException from a missing property is caught here; a failing
				// cast or another exception still propagates.
				try {
					baseValue = styleStack.getProperty(percentageRef).getComputedValue();
				} catch (NullPointerException npe) {
					baseValue = null;
				}
			} else {
				try {
					baseValue = diffProps.getProperty(percentageRef).getComputedValue();
				} catch (NullPointerException npe) {
					baseValue = null;
				}
			}

			// stays unset if the base value cannot be used
			result = null;

			// The result takes the base value's own form: a length in the base's unit, a rounded
			// integer, or a plain number.
			if (baseValue != null) {
				CSSPercentValue percentValue = (CSSPercentValue) value;

				switch (baseValue.getValueType()) {
				case 15:
					result = CSSValue.createLength(
						value.getAsAbsoluteLength(
							baseValue.getUnit(),
							(CSSLengthValue) baseValue,
							null,
							null
						),
						baseValue.getUnit()
					);
					break;
				case 2:
					// Math.round rounds halves up: a base of 10 with a factor of 0.25 gives
					// round(2.5) = 3.
					result = CSSValue.createInt((int) Math.round(baseValue.getAsInteger() * percentValue.getAsFactor()));
					break;
				case 1:
					// A number base is scaled without rounding: 3 with a factor of 0.5 gives 1.5.
					result = CSSValue.createNumber(baseValue.getAsNumber() * percentValue.getAsFactor());
					break;
				default:
					issueMessage(-141,
						new Object[] {
							CSSProperties.translateToName(getKind()),
							getPropertyAsString(),
							"Base value cannot be used for calculating percentages."
						}
					);
					break;
				}
			} else {
				// With no usable base the result stays null, and code -141 is reported.
				issueMessage(-141,
					new Object[] {
						CSSProperties.translateToName(getKind()),
						getPropertyAsString(),
						"Cannot determine base value to calculate percentage from."
					}
				);
			}
			break;
		}
		case 18:
		{
			// diffProps must already hold the aliased property; it is not null-checked, so a
			// missing one raises a NullPointerException.
			result = diffProps.getProperty(((CSSAliasValue) value).getAliasProperty()).getComputedValue();
			break;
		}
		case 8:
		{
			// Each element is computed by a recursive call with the same stack and diffProps, so
			// nested lists are resolved too, and element order is kept.
			CSSListValue list = CSSValue.createList();

			for (int i = 0; i < ((CSSListValue) value).size(); i++) {
				list.add(
					computeValue(
						(CSSValue) ((CSSListValue) value).get(i),
						styleStack,
						diffProps
					)
				);
			}

			result = list;
			break;
		}
		default:
			// Unhandled value types report code -141 and return the previous computed value.
			issueMessage(-141,
				new Object[] {
					CSSProperties.translateToName(getKind()),
					getPropertyAsString(),
					"Cannot determine base value to calculate percentage from"
				}
			);
		}

		return result;
	}

	protected StyleProperty(StyleBase kopie, int kind, CSSValue specVal, CSSValue compVal, boolean isSynthetic) {
		super(kopie);

		specifiedValue = specVal;
		computedValue = compVal;
		this.kind = kind;
		this.synthetic = isSynthetic;
	}

	/**
	 * isReference and isAuto both require a non-null specified value.
	 */
	public boolean isReference() {
		return (getSpecifiedValue().getValueType() == 18);
	}

	public boolean isAuto() {
		return (getSpecifiedValue().getValueType() == 20);
	}

	public boolean isSynthetic() {
		return synthetic;
	}

	/**
	 * Two properties are equal when kind and specified value match; computed value and synthetic
	 * flag are ignored. Any other object is compared by its toString text.
	 */
	public boolean equals(Object o) {
		if (o instanceof StyleProperty) {
			StyleProperty p = (StyleProperty) o;

			return (p.getKind() == getKind() &&
			p.getSpecifiedValue().equals(getSpecifiedValue()));
		} else {
			return o != null && toString().equals(o.toString());
		}
	}

	public CSSValue getSpecifiedValue() {
		return specifiedValue;
	}

	public int getKind() {
		return kind;
	}

	public String getName() {
		return CSSProperties.translateToName(getKind());
	}

	/**
	 * Reads the specified value, whereas the int, length and color accessors read the computed
	 * value.
	 */
	public String getPropertyAsString() {
		return getSpecifiedValue().getAsString();
	}

	public int getPropertyAsInt() {
		return getComputedValue().getAsInteger();
	}

	public boolean getPropertyAsBoolean() {
		// Boolean.valueOf ignores case, so "TRUE" gives true, and any other text, or null, gives
		// false.
		return (Boolean.valueOf(getPropertyAsString()).equals(Boolean.TRUE)) ? true : false;
	}

	public double getPropertyAsLength(int targetUnit) {
		return getComputedValue().getAsAbsoluteLength(targetUnit);
	}

	public int getPropertyAsTwips() {
		return getPropertyAsLengthInt(Units.TW);
	}

	public int getPropertyAsLengthInt(int targetUnit) {
		// Rounds half up, so 14.5 twips becomes 15.
		return (int) Math.round(getComputedValue().getAsAbsoluteLength(targetUnit));
	}

	public double getPropertyAsLength(
		int targetUnit,
		CSSLengthValue percentageParentRef,
		CSSLengthValue fontSizeParentRef,
		CSSNumberValue dpi) {
		return getComputedValue().getAsAbsoluteLength(
			targetUnit,
			percentageParentRef,
			fontSizeParentRef,
			dpi
		);
	}

	public CSSColorValue getPropertyAsColor() {
		// A computed value of another type gives null, which getPropertyAsColorIndex then passes
		// to the color table.
		if (getComputedValue().getValueType() == 7) {
			return (CSSColorValue) getComputedValue();
		} else {
			return null;
		}
	}

	public int getPropertyAsColorIndex() {
		return getStyleHandler().getColorTable().getMatchingColorIndex(getPropertyAsColor());
	}

	public int getPropertyAsFontIndex() {
		// Frame 0 of the fresh exception's stack trace is this method, so the message names
		// getPropertyAsFontIndex.
		throw new UnsupportedOperationException(
			"class " + getClass().getName() +
			" does not implement the " +
			(new Exception()).getStackTrace()[0].getMethodName() + "() method."
		);
	}

	public boolean isRelativeLength() {
		return getSpecifiedValue().isRelative();
	}

	public String toString() {
		// A leading "*" marks a synthetic property.
		return "{" + (isSynthetic() == true ? "*" : "") +
		CSSProperties.translateToName(kind) + ", " +
		specifiedValue.toString() + "}";
	}
}
