/*
 * Wraps one style property of an RTF output object: its kind code, the value as given, a computed
 * value that is worked out on demand, the owning object and a synthetic flag. New properties come
 * from createFromCSSValue or createSyntheticFromCSSValue. For the font-family kinds these build a
 * font subclass; for the color kinds they build a color subclass and register the color in the
 * owner document's color table. getComputedValue runs computeValue once and caches the result;
 * relative lengths, percentages and aliases are resolved against the document's state stack or the
 * owner's property list. render picks renderBody, renderHeader or renderFonttable by mode, and
 * these fall back to renderDefault. There a large switch on the kind turns the value into RTF
 * control words, often choosing the word by the owner's class, with small private helpers mapping
 * keywords to control-word pairs.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.downcast.rtflib.util.ListCollectorItem;
import de.lanrovia.downcast.rtflib.util.ListLevelDefinition;
import de.lanrovia.util.Pair;
import de.lanrovia.util.Units;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.rtf.XMLLangCodeRTFTranslator;
import de.lanrovia.util.style.CSSProperties;
import de.lanrovia.util.style.PropertyTraits;
import de.lanrovia.util.style.engine.constants.PropertyConstants;
import de.lanrovia.util.style.val.CSSAliasValue;
import de.lanrovia.util.style.val.CSSColorValue;
import de.lanrovia.util.style.val.CSSLengthValue;
import de.lanrovia.util.style.val.CSSListValue;
import de.lanrovia.util.style.val.CSSNumberValue;
import de.lanrovia.util.style.val.CSSObjectValue;
import de.lanrovia.util.style.val.CSSPercentValue;
import de.lanrovia.util.style.val.CSSValue;

import java.io.IOException;
import java.io.Writer;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * The base class of all RTF property objects.
 * Holds the specified and the (lazily) computed CSS value of a property
 * and renders it as RTF control words, depending on the owning RTFO object.
 */
public class RTFOProperty {

    /**
     * Property code from PropertyConstants. It selects the subclass in createFromCSSValueInternal,
     * the traits that computeValue looks up, and the branch taken in renderDefault and
     * renderHeader. equals compares it, and only copy can give a property a different kind.
     */
    private int kind = 0;
    /**
     * The value as given. It is private with no setter, so it stays fixed after construction.
     * getPropertyAsString, isAuto, isReference, isRelativeLength, equals and toString read it, and
     * computeValue starts from it.
     */
    private CSSValue specifiedValue = null;
    /**
     * Cache for the computed value; null means not computed yet. getComputedValue fills it on
     * first use, and the constructor, copy and setComputedValue can also preset it. computeValue
     * starts its result from this field, so a branch that fails without assigning returns whatever
     * was cached.
     */
    protected CSSValue computedValue = null;
    /**
     * Object this property belongs to. It provides the document, the logger and the property list
     * used for computation. In renderDefault its class decides which control word is written.
     * setOwner can replace it later.
     */
    private RTFOBase owner= null;
    /**
     * Set only for properties made through createSyntheticFromCSSValue or copied from one.
     * renderDefault then skips the inside-border style of tables and rows and the inside colors
     * that depend on it, and toString prefixes the name with an asterisk.
     */
    private boolean synthetic = false;
    
    /**
     * Factory for ordinary properties; passes false as the synthetic flag.
     */
    public static RTFOProperty createFromCSSValue(RTFOBase owner, int kind, CSSValue value) {
        return createFromCSSValueInternal(owner, kind, value, false);
    }

    /**
     * Same as createFromCSSValue but marks the result synthetic, which suppresses the
     * inside-border style and color output of tables and rows in renderDefault.
     */
    public static RTFOProperty createSyntheticFromCSSValue(RTFOBase owner, int kind, CSSValue value) {
        return createFromCSSValueInternal(owner, kind, value, true);
    }

    /**
     * Chooses the class by kind. The three font-family kinds get an RTFOFont. The color kinds get
     * an RTFOColor when the value can be read as a color. Everything else gets a plain
     * RTFOProperty with no computed value yet. For color kinds the owner must be non-null with a
     * document, because the color table is updated here as a side effect of creation.
     */
    private static RTFOProperty createFromCSSValueInternal(RTFOBase owner, int kind, CSSValue value, boolean synthetic) {
        RTFOProperty instance = null;
        
        switch (kind)  {
            case PropertyConstants.kCSS_FontFamily:
            case PropertyConstants.kCSS_FontFamilyDefault:
            case PropertyConstants.kCSS_ListMarkerFontFamily:
                instance = new RTFOFont(owner, kind, value, synthetic);
                break;
            // color valued properties
            case PropertyConstants.kCSS_Color:
            case PropertyConstants.kCSS_BorderTopColor:
            case PropertyConstants.kCSS_BorderRightColor:
            case PropertyConstants.kCSS_BorderBottomColor:
            case PropertyConstants.kCSS_BorderLeftColor:
            case PropertyConstants.kCSS_BorderHorizontalInsideColor:
            case PropertyConstants.kCSS_BorderVerticalInsideColor:
            case PropertyConstants.kCSS_BackgroundColor:
            case PropertyConstants.kCSS_TextUnderlineColor:
            case PropertyConstants.kCSS_ListMarkerColor:
                // A value of type 7 is already a CSSColorValue and is used as is. Registering it
                // now lets a later getPropertyAsColorIndex find a matching entry in the table.
                if (value.getValueType() == 7) {
                    instance = new RTFOColor(owner, kind, (CSSColorValue) value, synthetic);
                    owner.getOwnerDocument().getColorTable().getMatchingColorCreate((CSSColorValue) value);
                } else if (value.getValueType() == 5) {
                    CSSColorValue colorValue = CSSValue.createColor(value.toStringCSS());
                    instance = new RTFOColor(owner, kind, colorValue, synthetic);
                    owner.getOwnerDocument().getColorTable().getMatchingColorCreate(colorValue);
                } else {
                    instance = new RTFOProperty(owner, kind, value, null, synthetic);
                }
                break;
            default:
                instance = new RTFOProperty(owner, kind, value, null, synthetic);
                break;
        }
        return instance;
    }

    /**
     * Private copy constructor. It takes over the specified value, the cached computed value read
     * without triggering computation, and the synthetic flag, and uses the new owner and kind.
     */
    private RTFOProperty(RTFOBase owner, int kind, RTFOProperty source) {
        this(owner, kind, source.getSpecifiedValue(), source.getComputedValueNoCalc(), source.isSynthetic());
    }
    
    /**
     * This implementation builds a plain RTFOProperty even when called on a font or color
     * subclass. The cached computed value is passed by reference. If it is still null, the copy
     * later computes its own value against the new owner's document and properties.
     */
    public RTFOProperty copy(RTFOBase ownerNew, int kindNew) {
        return new RTFOProperty(ownerNew, kindNew, this);
    }
    
    /**
     * Returns the cache as it is, possibly null. copy uses it so that copying does not force an
     * evaluation against the old owner.
     */
    public CSSValue getComputedValueNoCalc() {
        return this.computedValue;
    }
    
    /**
     * Needs an owner whose document has a state stack, and the owner's property list. Both are
     * read only at the first successful computation, so later changes to either do not reach a
     * cached result. If computeValue returns null, for example for an unresolvable percentage, the
     * cache stays null and the next call computes again.
     */
    public CSSValue getComputedValue() {
        
        if (this.computedValue == null) {
            this.computedValue = computeValue(getSpecifiedValue(), this.getOwnerDocument().getStateStack(), this.getOwner().getProperties());
        }
        return this.computedValue;
    }

    /**
     * Replaces the cache without going through computeValue; final, so subclasses cannot change
     * this behaviour. Setting null forces a fresh computation on the next getComputedValue.
     */
    public final void setComputedValue(CSSValue computedValue) {
        this.computedValue = computedValue;
    }

    /**
     * Shared fallback traits for kinds that CSSProperties has no entry for, so computeValue never
     * works with a null traits object.
     */
    static final PropertyTraits kDefaultPropertyTraits = new PropertyTraits();
    
    /**
     * Resolves specifiedValue by its value type. Types 9 and 13 are resolved against a reference
     * property named by the traits; type 8 lists are resolved element by element; type 18 takes
     * another property's computed value; a fixed set of types passes through unchanged. The traits
     * also decide whether references come from the current entry of propertyStack or from
     * pendingPropertyList. Failures are logged through the owner and leave the result at its
     * starting value.
     */
    public CSSValue computeValue(CSSValue specifiedValue, RTFOStateStack propertyStack, RTFOPropertyList pendingPropertyList) {
        PropertyTraits propertyTraits = CSSProperties.getPropertyTraits(getKind());
        
        // The result starts as the cached value, so a branch that logs instead of assigning
        // returns the previous cache, which is null on a first computation.
        CSSValue result = this.computedValue;
        
        if (propertyTraits == null) propertyTraits = kDefaultPropertyTraits;
        
        switch(specifiedValue.getValueType()) {
            case 9:
                // relative length: absolutize against the reference property
                if (propertyTraits.isPercentageParentRef()) {
                    try {
                        CSSLengthValue reference = null;
                        // If the reference property is missing or not a length, the reference
                        // becomes zero in Units.TW. Relative values that depend on it then resolve
                        // to 0.
                        try {
                            reference = (CSSLengthValue) propertyStack.getCurrentProperties().getProperty(propertyTraits.getPercentageRef(getKind())).getComputedValue();
                        } catch (Exception e) {
                            reference = CSSValue.createLength(0.0, Units.TW);
                        }
                        // Converts with the reference length, the font size's computed value from
                        // the same source and the document DPI. The result is stored in Units.TW
                        // whatever unit the reference had.
                        result = CSSValue.createLength(
                            specifiedValue.getAsAbsoluteLength(
                                Units.TW,
                                reference,
                                (CSSLengthValue) propertyStack.getCurrentProperties().getProperty(PropertyConstants.kCSS_FontSize).getComputedValue(),
                                getOwnerDocument().getDPI()),
                            Units.TW);
                    } catch (Exception e) {
                        // Reached when the font-size lookup, a cast or the conversion fails;
                        // result keeps its earlier value. The message concatenates the reference
                        // property through its toString form, which gives the text null if it is
                        // absent.
                        this.getOwner().logMessage(-15, new Object[] {"-1- at absolutizing " + CSSProperties.translateToName(getKind()) + " with value " + specifiedValue.toString() + " with reference " + propertyStack.getCurrentProperties().getProperty(propertyTraits.getPercentageRef(getKind()))});
                    }
                } else {
                    // Own-list kinds read the reference and the font size from
                    // pendingPropertyList, which getComputedValue passes as the owner's own
                    // properties.
                    try {
                        CSSLengthValue reference = null;
                        try {
                            // As in the parent branch, a missing reference or one that is not a
                            // length falls back to zero in Units.TW.
                            reference = (CSSLengthValue) pendingPropertyList.getProperty(propertyTraits.getPercentageRef(getKind())).getComputedValue();
                        } catch (Exception e) {
                            reference = CSSValue.createLength(0.0, Units.TW);
                        }
                        result = CSSValue.createLength(
                            specifiedValue.getAsAbsoluteLength(
                                Units.TW,
                                reference,
                                (CSSLengthValue) pendingPropertyList.getProperty(PropertyConstants.kCSS_FontSize).getComputedValue(),
                                getOwnerDocument().getDPI()),
                            Units.TW);
                    } catch (Exception e) {
                        // Besides logging with the -2- marker, this branch prints the stack trace
                        // to standard error.
                        e.printStackTrace();
                        this.getOwner().logMessage(-15, new Object[] {"-2- at absolutizing " + CSSProperties.translateToName(getKind()) + " with value " + specifiedValue + " with reference " + pendingPropertyList.getProperty(propertyTraits.getPercentageRef(getKind())).getSpecifiedValue().toString()});
                    }
                }
                break;

            case 13:
                {
                    // percentage: calculate from the reference property's computed value
                    int percentageRef = propertyTraits.getPercentageRef(getKind());
                    CSSValue result2 = null;
                    CSSPercentValue percent = (CSSPercentValue) specifiedValue;
                    CSSValue referenceValue = null;
                    // Parent-referenced percentages take the base from the state stack. Own-list
                    // percentages take it from pendingPropertyList, and a NullPointerException
                    // there leaves the base null so that it is logged below.
                    if (propertyTraits.isPercentageParentRef()) {
                        referenceValue = propertyStack.getCurrentProperties().getProperty(percentageRef).getComputedValue();
                    } else {
                        try {
                            referenceValue = pendingPropertyList.getProperty(percentageRef).getComputedValue();
                        } catch (NullPointerException e) {
                            referenceValue = null;
                        }
                    }
                    if (referenceValue != null) {
                        switch (referenceValue.getValueType()) {
                            case 1:
                                result2 = CSSValue.createNumber(referenceValue.getAsNumber() * percent.getAsFactor());
                                break;
                            case 2:
                                // The scaled integer is rounded, not truncated; if getAsFactor
                                // gives 0.5 for 50%, a base of 7 yields Math.round(3.5) = 4.
                                result2 = CSSValue.createInt((int) Math.round(referenceValue.getAsInteger() * percent.getAsFactor()));
                                break;
                            case 15:
                                // A length base keeps its own unit: the percentage is converted
                                // with the base as reference and without font size or DPI, then
                                // wrapped in that same unit.
                                result2 = CSSValue.createLength(specifiedValue.getAsAbsoluteLength(referenceValue.getUnit(), (CSSLengthValue) referenceValue, null, null), referenceValue.getUnit());
                                break;
                            default:
                                // Other base types cannot be scaled. result2 stays null, so the
                                // property has no computed value and getComputedValue tries again
                                // on its next call.
                                this.getOwner().logMessage(-118, new Object[] {CSSProperties.translateToName(getKind()), this.getPropertyAsString(), "Base value cannot be used for calculating percentages."});
                                break;
                        }
                    } else {
                        this.getOwner().logMessage(-118, new Object[] {CSSProperties.translateToName(getKind()), this.getPropertyAsString(), "Cannot determine base value to calculate percentage from."});
                    }
                    // Overwrites any cached value, with null when no base could be found or used.
                    result = result2;
                }
                break;

            case 8:
                {
                    // Each element is computed by a recursive call with the same stack and list,
                    // so nested lists recurse further. An element that cannot be resolved is added
                    // as whatever that call returns, which on a first computation is null.
                    CSSListValue newCSSList = CSSValue.createList();
                    CSSListValue oldList = (CSSListValue) specifiedValue;
                    for (int i = 0; i < oldList.size(); i++) {
                        newCSSList.add(computeValue((CSSValue) oldList.get(i), propertyStack, pendingPropertyList));
                    }
                    result = newCSSList;
                }
                break;
                
            case 18:
                // The alias target is computed through its own getComputedValue and cache, and
                // that same object is returned, so both properties share one value.
                result = pendingPropertyList.getProperty(((CSSAliasValue)specifiedValue).getAliasProperty()).getComputedValue();
                break;
                
            // For these types the computed value is the very same object as the specified value.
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
                // There is no further evaluation required.
                result = specifiedValue;
                break;
                
            default:
                // Unlisted value types are logged; the result stays at the cached value.
                this.getOwner().logMessage(-118, new Object[] {CSSProperties.translateToName(getKind()), this.getPropertyAsString(), "cannot determine base value to inherit"});
                break;
        }
        
        return result;
    }
    
    /**
     * Protected so that subclasses can call it. Passing null as computedValue requests computation
     * on demand; passing a value presets the cache.
     */
    protected RTFOProperty(RTFOBase owner, int kind, CSSValue specifiedValue, CSSValue computedValue, boolean synthetic) {
        this.specifiedValue = specifiedValue;
        this.computedValue = computedValue;
        this.owner = owner;
        this.kind = kind;
        this.synthetic = synthetic;
    }


    /**
     * True when the specified value has type 18, the type that computeValue resolves by reading
     * another property in the list.
     */
    public boolean isReference() {
        return this.getSpecifiedValue().getValueType() == 18;
    }

    /**
     * True when the specified value has type 20. renderDefault uses it to skip left and right
     * margins and to write linex0 for the line-numbering distance.
     */
    public boolean isAuto() {
        return this.getSpecifiedValue().getValueType() == 20;
    }

    public boolean isSynthetic() {
        return this.synthetic;
    }
    
    /**
     * Two properties are equal when kind and specified value match; owner, synthetic flag and
     * cached value are ignored. Any other object is compared by its toString text, so a String
     * equal to this property's toString form also counts as equal.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof RTFOProperty) {
            final RTFOProperty otherProperty = (RTFOProperty) object;
            return otherProperty.getKind() == this.getKind() &&
                otherProperty.getSpecifiedValue().equals(this.getSpecifiedValue());
        } else {
            return this.toString().equals(object.toString());
        }
    }

    public CSSValue getSpecifiedValue() {
        return specifiedValue;
    }
    
    public int getKind() {
        return this.kind;
    }

    public String getName() {
        // The readable name from CSSProperties.translateToName, used in log messages and toString.
        return CSSProperties.translateToName(this.getKind());
    }
    
    public RTFOBase getOwner() {
        return this.owner;
    }

    /**
     * Changing the owner does not clear the cached computed value, so a value computed against the
     * previous owner remains in use.
     */
    public void setOwner(RTFOBase owner) {
        this.owner = owner;
    }

    /**
     * Shortcut method: Forwards the call to the owner.
     * @return the document object of the owner.
     */
    public RTFODocument getOwnerDocument() {
        return this.getOwner().getOwnerDocument();
    }

    /**
     * @return the specified value of the property as a string.
     */
    public String getPropertyAsString() {
        // Reads the specified, not the computed, value. Keyword tests in renderDefault therefore
        // see the value as written, while lengths, integers and colors go through the computed
        // value.
        return this.getSpecifiedValue().getAsString();
    }

    /**
     * Returns the computed value as an integer.
     */
    public int getPropertyAsInt() {
        // Forces computation of the value if it is not cached yet.
        return this.getComputedValue().getAsInteger();
    }

    /**
     * Works only if the property value initialized is a string to be interpreted
     * as a boolean. If the string is not "true" (caseinsensitive), "false" will
     * be returned.
     */
    public boolean getPropertyAsBoolean() {
        return Boolean.valueOf(getPropertyAsString()).equals(Boolean.TRUE);
    }

    /**
     * Returns the computed length in the requested unit.
     * @return the length value in given units (may be negative).
     */
    public double getPropertyAsLength(int requestedUnit) {
        return getComputedValue().getAsAbsoluteLength(requestedUnit);
    }

    /**
     * Returns the computed angle in the requested unit.
     * @return the angle value in given units (may be negative).
     */
    public double getPropertyAsAngle(int requestedUnit) {
        return getComputedValue().getAsAngle(requestedUnit);
    }

    /**
     * Returns the computed length in twips, rounded.
     */
    public int getPropertyAsTwips() {
        // For example a computed 12.3pt gives 246.
        return this.getPropertyAsLengthInt(Units.TW);
    }

    /**
     * Returns the computed length in the given unit, rounded to an integer.
     * Note that the result may be negative.
     */
    public int getPropertyAsLengthInt(int unit) {
        // Math.round rounds halves upward, so 2.5 becomes 3 and -2.5 becomes -2, and the long
        // result is then narrowed to int.
        return (int) Math.round(getComputedValue().getAsAbsoluteLength(unit));
    }

    /**
     * Returns the computed length in the requested unit, using the given
     * reference lengths and resolution for relative values.
     * @return the length value in given units (may be negative).
     */
    public double getPropertyAsLength(int requestedUnit, CSSLengthValue width, CSSLengthValue height, CSSNumberValue dpi) {
        return getComputedValue().getAsAbsoluteLength(requestedUnit, width, height, dpi);
    }

    /**
     * @return the computed value, if it is a color;
     * otherwise, returns null.
     */
    public CSSColorValue getPropertyAsColor() {
        // Only a computed value of type 7 counts. Anything else yields null, including a color
        // kind that became a plain property at creation.
        if (getComputedValue().getValueType() == 7) {
            return (CSSColorValue) getComputedValue();
        } else {
            return null;
        }
    }

    /**
     * Returns the index of the computed color in the document's color table.
     */
    public int getPropertyAsColorIndex() {
        // Colors of the color kinds are registered at creation, so their lookup here finds an
        // entry. A null from getPropertyAsColor is handed to the table unchanged.
        return getOwnerDocument().getColorTable().getMatchingColorIndex(getPropertyAsColor());
    }
    
    /**
     * Returns the index of the font in the document's font table.
     * Not supported by this class; subclasses referring to fonts override it.
     */
    public int getPropertyAsFontIndex() {
        // The message names the runtime class and this method, whose name is taken from the top
        // frame of a fresh stack trace.
        throw new UnsupportedOperationException("class " + getClass().getName() + " does not implement the " + new Exception().getStackTrace()[0].getMethodName() + "() method.");
    }

    public boolean isRelativeLength() {
        // Asks the specified value, so the answer reflects the value as given even after
        // computation has produced an absolute length.
        return this.getSpecifiedValue().isRelative();
    }
    
    private void logMessage(int messageNo, Object[] messageData) {
        // Forwards code and data to the owner's logger unchanged.
        getOwner().logMessage(messageNo, messageData);
    }
    
    private void logMessage(String message) {
        // Plain-text messages from this class all go out under code -120.
        logMessage(-120, new Object[] {message});
    }
    
    private int getHyphenationMode(String xslfo_hyphenationMode) {
        // Supplies the parameter for hyphauto and hyphpar and the noproof decision in
        // renderDefault. Matching ignores case, and any other value is logged under
        // word-break-inside and treated like normal.
        if (xslfo_hyphenationMode.equalsIgnoreCase("normal")) return 0;
        if (xslfo_hyphenationMode.equalsIgnoreCase("hyphenate")) return 1;
        logMessage(-141, new Object[] {"word-break-inside", xslfo_hyphenationMode, "Using 'normal'."});
        return 0;
    }


    private String getRTFTextTransform(String xslfo_textTransform) {
        // Returns a control word without its backslash. For none it returns two words joined by a
        // backslash, so that caps and small caps are both switched off in one write. Unknown
        // values such as lowercase are logged and give null.
        if (xslfo_textTransform.equalsIgnoreCase("uppercase")) return "caps";
        if (xslfo_textTransform.equalsIgnoreCase("none")) return "caps0\\scaps0";
        if (xslfo_textTransform.equalsIgnoreCase("capitalize")) return "scaps";
        logMessage(-141, new Object[] {"text-transform", xslfo_textTransform, "Skipped."});
        return null;
    }
       
    
    /**
     * Returns a control word and parameter, where a null parameter switches bold on and 0 switches
     * it off. normal, lighter and 100 to 600 give b0; bold, bolder and 700 to 900 give b. Any
     * other text gives an empty word with no parameter.
     */
    private Pair getRTFFontWeight(String xslfo_fontWeight) {
        if (xslfo_fontWeight.equalsIgnoreCase("normal")
        ||  xslfo_fontWeight.equalsIgnoreCase("lighter")
        ||  xslfo_fontWeight.equalsIgnoreCase("100")
        ||  xslfo_fontWeight.equalsIgnoreCase("200")
        ||  xslfo_fontWeight.equalsIgnoreCase("300")
        ||  xslfo_fontWeight.equalsIgnoreCase("400")
        ||  xslfo_fontWeight.equalsIgnoreCase("500")
        ||  xslfo_fontWeight.equalsIgnoreCase("600")) {
            return new Pair("b", "0");
        }
        if (xslfo_fontWeight.equalsIgnoreCase("bold")
        ||  xslfo_fontWeight.equalsIgnoreCase("bolder")
        ||  xslfo_fontWeight.equalsIgnoreCase("700")
        ||  xslfo_fontWeight.equalsIgnoreCase("800")
        ||  xslfo_fontWeight.equalsIgnoreCase("900")) {
            return new Pair("b", null);
        }
        return new Pair("", null);
    }


    /**
     * normal gives scaps0 and small-caps gives bare scaps; any other value gives an empty word
     * with no parameter.
     */
    private Pair getRTFFontVariant(String xslfo_fontVariant) {
        if (xslfo_fontVariant.equalsIgnoreCase("normal")) return new Pair("scaps", "0");
        if (xslfo_fontVariant.equalsIgnoreCase("small-caps")) return new Pair("scaps", null);
        return new Pair("", null);
    }


    /**
     * Builds control words for vertical alignment, chosen by the owner's class. Cells and parts
     * take top, middle and bottom keywords and fall back to top with a log message. Inline,
     * style-definition and paragraph owners take either a length offset or a keyword. Any other
     * owner gets an empty stack. renderDefault reads the stack from the bottom up, so the push
     * order is the write order.
     */
    private Stack getRTFVerticalAlign(RTFOBase owner, CSSValue xslfo_verticalAlign) {
        Stack verticalAlign = new Stack();
        String val = xslfo_verticalAlign.getAsString();

        if (owner instanceof RTFOCell) {
            if (val.equalsIgnoreCase("top")) verticalAlign.push(new Pair("clvertalt", null));
            else if (val.equalsIgnoreCase("middle")) verticalAlign.push(new Pair("clvertalc", null));
            else if (val.equalsIgnoreCase("bottom")) verticalAlign.push(new Pair("clvertalb", null));
            else {       
                verticalAlign.push(new Pair("clvertalt", null));
                logMessage(-141, new Object[] {"vertical-align (cell)", val, "Skipped."});
            }
        } else if ((owner instanceof RTFOPart) || (owner instanceof RTFOPartbreak)) {
            if (val.equalsIgnoreCase("top")) verticalAlign.push(new Pair("vertalt", null));
            else if (val.equalsIgnoreCase("middle")) verticalAlign.push(new Pair("vertalc", null));
            else if (val.equalsIgnoreCase("bottom")) verticalAlign.push(new Pair("vertalb", null));
            else {
                verticalAlign.push(new Pair("vertalt", null));
                logMessage(-141, new Object[] {"vertical-align (part)", val, "Skipped."});
            }
        } else if ((owner instanceof RTFOInline) || (owner instanceof RTFOStyleDefinition) || (owner instanceof RTFOParagraph)) {
            // Any value that is not of type 5 is first tried as a length in Units.HP. A positive
            // offset gives up with that number and a negative one gives dn with its absolute
            // value. A zero offset falls through to the baseline handling, and a failed conversion
            // falls through to the keyword tests.
            if (xslfo_verticalAlign.getValueType() != 5) {
                try {
                    int offset = (int) Math.round(xslfo_verticalAlign.getAsAbsoluteLength(Units.HP));
                    if (offset == 0) {
                        val = "baseline";
                    } else if (offset > 0) {
                        // raised by the given offset
                        verticalAlign.push(new Pair("up", Integer.toString(offset)));
                        return verticalAlign;
                    } else {
                        // lowered by the given offset
                        verticalAlign.push(new Pair("dn", Integer.toString(-offset)));
                        return verticalAlign;
                    }
                } catch (Exception e) {} // just treat specified vertical-align identifier
            }
            if (val.equalsIgnoreCase("baseline")) {
                // baseline starts a fresh stack and writes three resets: nosupersub, up0 and dn0.
                verticalAlign = new Stack();
                verticalAlign.push(new Pair("nosupersub", null));
                verticalAlign.push(new Pair("up", "0"));
                verticalAlign.push(new Pair("dn", "0"));
            }
            else if (val.equalsIgnoreCase("sub"))   verticalAlign.push(new Pair("sub", null));
            else if (val.equalsIgnoreCase("super")) verticalAlign.push(new Pair("super", null));
            else {
                logMessage(-141, new Object[] {"vertical-align (inline)", val, "Skipped."});
            }
        }
        return verticalAlign;
    }


    /**
     * Chooses how line-height is written from the computed value. Type 5 values write nothing.
     * Numbers of type 1 or 2 become a multiple of a single line. Lengths become sl in Units.TW,
     * positive or negative depending on whether the specified value is relative and on the
     * line-stacking strategy.
     */
    private Stack getRTFLineHeight() {
        Stack lineHeight = new Stack();
        CSSValue xslfo_lineHeight1 = getSpecifiedValue();
        CSSValue xslfo_lineHeight2 = getComputedValue();
        
        // if xslfo_lineHeight is "normal", then just do nothing
        if (xslfo_lineHeight2.getValueType() == 5) {
            // Every type 5 value, normal or not, leaves the stack empty.
            if (xslfo_lineHeight2.getAsString().equalsIgnoreCase("normal")) {
               // do nothing
            }
        } else if ((xslfo_lineHeight2.getValueType() == 1) || (xslfo_lineHeight2.getValueType() == 2)) { 
            // a factor: RTF takes it in 1/240th of a single spaced line
            lineHeight.push(new Pair("sl", Long.toString(Math.round(xslfo_lineHeight2.getAsNumber() * 240))));
            // For example a factor of 1.5 gives sl360 followed by slmult1.
            lineHeight.push(new Pair("slmult", "1"));
        } else {
            // A relative specified value, or any strategy other than block-line-height
            // (inline-line-height is assumed when none is set), gives a positive value: a computed
            // 14pt writes sl280 slmult0.
            if (xslfo_lineHeight1.isRelative() || !getOwner().getProperties().getPropertyAsString(PropertyConstants.kCSS_LineStackingStrategy, "inline-line-height").equalsIgnoreCase("block-line-height")) {
                // we have a relative specification or no "block-line-height" has been given
                lineHeight.push(new Pair("sl", Long.toString(getPropertyAsTwips())));
                lineHeight.push(new Pair("slmult", "0"));
            } else {
                // an exact line height: passed as negative RTF \sl value
                if (xslfo_lineHeight2.isLength()) {
                    // Only an absolute value under block-line-height reaches this branch: 14pt
                    // writes sl-280 slmult0. A computed value that is not a length here writes
                    // nothing.
                    lineHeight.push(new Pair("sl", Long.toString(-getPropertyAsTwips())));
                    lineHeight.push(new Pair("slmult", "0"));
                }
            }
        }
        return lineHeight;
    }


    public String getFootnoteStyleTypeRTF() {
        // Returns a footnote numbering word without its backslash; renderDefault prefixes s for
        // parts, a for endnotes and sa for endnotes in parts. disc and circle share one word, and
        // so do the greek, alpha and latin lower-case forms. Unknown values are logged and fall
        // back to ftnnar.
        String val = getPropertyAsString().trim().toLowerCase();
        if (val.equalsIgnoreCase("decimal")) return "ftnnar";
        if (val.equalsIgnoreCase("disc")) return "ftnncnum";
        if (val.equalsIgnoreCase("circle")) return "ftnncnum";
        if (val.equalsIgnoreCase("lower-roman")) return "ftnnrlc";
        if (val.equalsIgnoreCase("upper-roman")) return "ftnnruc";
        if (val.equalsIgnoreCase("lower-greek")) return "ftnnalc";
        if (val.equalsIgnoreCase("lower-alpha")) return "ftnnalc";
        if (val.equalsIgnoreCase("lower-latin")) return "ftnnalc";
        if (val.equalsIgnoreCase("upper-alpha")) return "ftnnauc";
        if (val.equalsIgnoreCase("upper-latin")) return "ftnnauc";
        if (val.equalsIgnoreCase("chicago") || val.equalsIgnoreCase("footnotes")) return "ftnnchi";
        logMessage("property '" + CSSProperties.translateToName(232) + "': value '" + val + "' not supported, using 'decimal' instead.");
        return "ftnnar";
    }


    /**
     * Unknown values also switch italic off without logging; only oblique is logged, and it is
     * then treated as italic.
     */
    private Pair getRTFFontStyle(String xslfo_fontStyle) {
        if (xslfo_fontStyle.equalsIgnoreCase("normal")) return new Pair("i", "0");
        if (xslfo_fontStyle.equalsIgnoreCase("italic")) return new Pair("i", null);
        if (xslfo_fontStyle.equalsIgnoreCase("oblique")) {
            logMessage("font-style: 'oblique' not supported, using 'italic'");
            return new Pair("i", null);
        }
        return new Pair("i", "0");
    }


    /**
     * Static and without logging: start and end are treated as left and right, and any unknown
     * value gives ql silently.
     */
    private static String getRTFTextAlignment(String xslfo_textAlignment) {
        if (xslfo_textAlignment.equalsIgnoreCase("left") || xslfo_textAlignment.equalsIgnoreCase("start")) return "ql";
        if (xslfo_textAlignment.equalsIgnoreCase("right") || xslfo_textAlignment.equalsIgnoreCase("end")) return "qr";
        if (xslfo_textAlignment.equalsIgnoreCase("center")) return "qc";
        if (xslfo_textAlignment.equalsIgnoreCase("justify")) return "qj";
        return "ql";
    }


    /**
     * Each element of the outer list is an inner list describing one tab stop: a length plus
     * optional keywords for alignment, bar type and leader. Pairs are pushed as alignment, then
     * leader, then the position word, because the alignment and leader words must precede the tx
     * or tb word of their stop. A stop without a usable length writes nothing.
     */
    private Stack getRTFTabPositionList(CSSListValue xslfo_positionList, RTFOPropertyList properties) {
        long position = Long.MIN_VALUE;
        String alignment = null;
        String leader = null;
        CSSListValue allOptions;
        String val;
        Stack tabs = new Stack();
        String tabType = "tx";
        
        for (int i = 0; i < xslfo_positionList.size(); i++) {
            allOptions = (CSSListValue) xslfo_positionList.get(i);
            // Per-stop state is reset so that a keyword from one stop cannot carry over into the
            // next.
            tabType = "tx";
            alignment = null;
            leader = null;
            position = Long.MIN_VALUE;
            for (int j = 0; j < allOptions.size(); j++) {
                switch (((CSSValue) allOptions.get(j)).getValueType()) {
                    case 15:
                        // The position is property 252 from the passed list, plus property 36 of
                        // the owner, plus the tab's own length truncated to whole units, all in
                        // Units.TW. For example 720 + 360 + 1440 gives 2520.
                        position = (int) Math.round(properties.getProperty(PropertyConstants.kCSS_LeftIndent).getPropertyAsLength(Units.TW) + getOwner().getProperties().getPropertyAsTwips(PropertyConstants.kCSS_MarginLeft) + (int) ((CSSValue) allOptions.get(j)).getAsAbsoluteLength(Units.TW));
                        break;
                    // Types 3 and 5 are read as keywords. left clears the alignment, since no
                    // alignment word means a left tab, and unrecognised keywords are ignored
                    // without logging.
                    case 3:
                    case 5:
                        val = ((CSSValue) allOptions.get(j)).getAsString();
                        if (val.equalsIgnoreCase("left")) {
                            alignment = null;
                        }
                        else if (val.equalsIgnoreCase("center")) {
                            alignment = "tqc";
                        }
                        else if (val.equalsIgnoreCase("right")) {
                            alignment = "tqr";
                        }
                        else if (val.equalsIgnoreCase("decimal")) {
                            alignment = "tqdec";
                        }
                        else if (val.equalsIgnoreCase("bar")) {
                            tabType = "tb";
                        }
                        else if (val.equalsIgnoreCase("dotted")) {
                            leader = "tldot";
                        }
                        else if (val.equalsIgnoreCase("middle-dotted")) {
                            leader = "tlmdot";
                        }
                        else if (val.equalsIgnoreCase("lined")) {
                            leader = "tlul";
                        }
                        else if (val.equalsIgnoreCase("dashed")) {
                            leader = "tlhyph";
                        }
                        else if (val.equalsIgnoreCase("thick")) {
                            leader = "tlth";
                        }
                        else if (val.equalsIgnoreCase("double-dashed")) {
                            leader = "tleq";
                        }
                        break;
                    // Any other item is logged and clears the position gathered so far for this
                    // stop; a length later in the same inner list can still set it again.
                    default:
                        // message: illegal tab specification
                        logMessage(-141, new Object[] {CSSProperties.translateToName(215), allOptions.get(j).toString(), "must be absolute length value"});
                        position = Long.MIN_VALUE;
                }
            }
            // Long.MIN_VALUE marks a stop without a position. The position is narrowed to int for
            // the parameter, and an empty string is passed as the parameter for alignment and
            // leader words.
            if (position != Long.MIN_VALUE) {
                if (alignment != null) tabs.push(new Pair(alignment, ""));
                if (leader != null) tabs.push(new Pair(leader, ""));
                tabs.push(new Pair(tabType, Integer.toString((int)position)));
            }
        }
        return tabs;
    }

    
    /**
     * @param inputID - a whitespace-separated list of ID values.
     */
    public static Vector parseIDs(String inputID) {
        // An empty or all-blank input gives an empty Vector; for example "a   b" gives the two
        // elements a and b.
        Vector result = new Vector();
        // first, normalize whitespace so that the StringTokenizer works correctly    
        StringTokenizer stz = new StringTokenizer(Utility.collapseWhitespace(inputID.trim()), " ", false);
        while (stz.hasMoreTokens()) {
            result.addElement(stz.nextToken().trim());
        }
        return result;
    }


    /**
     * Uses substring tests in the order solid, double, dotted, dashed, dot-dot-dash, dot-dash,
     * wave. Because dot-dot-dash also contains dot-dash, it must be tested first. thick anywhere
     * in the value switches the prefix from ul to ulth, so thick dotted gives ulthd. none and null
     * switch underline off.
     */
    private Pair getRTFTextUnderlineStyle(String property) {
        boolean thick = false;
        if (property != null) {
            thick = property.indexOf("thick") >= 0;
            String prefix = (thick) ? "ulth" : "ul";
            if (property.trim().equalsIgnoreCase("none")) {
                return new Pair("ul", "0");
            } else if (property.trim().indexOf("solid") >= 0) {
                return new Pair(prefix + "", "1");
            } else if (property.trim().indexOf("double") >= 0) {
                return new Pair(prefix + "db", null);
            } else if (property.trim().indexOf("dotted") >= 0) {
                return new Pair(prefix + "d", null);
            } else if (property.trim().indexOf("dashed") >= 0) {
                return new Pair(prefix + "dash", null);
            } else if (property.trim().indexOf("dot-dot-dash") >= 0) {
                return new Pair(prefix + "dashdd", null);
            } else if (property.trim().indexOf("dot-dash") >= 0) {
                return new Pair(prefix + "dashd", null);
            } else if (property.trim().indexOf("wave") >= 0) {
                return new Pair(prefix + "wave", null);
            } else {
                // A value matching none of the styles still switches underline on, with the thick
                // prefix when present.
                return new Pair(prefix + "", "1");
            }
        } else {  // property == null
            return new Pair("ul", "0");
        }
    }


    private Pair getRTFTextLineThroughStyle(String property) {
        // Exact none or null switch strike off, double gives striked1, and every other value,
        // including solid, gives strike1.
        if (property != null) {
            if (property.trim().equalsIgnoreCase("none")) {
                return new Pair("strike", "0");
            } else if (property.trim().equalsIgnoreCase("solid")) {
                return new Pair("strike", "1");
            } else if (property.trim().equalsIgnoreCase("double")) {
                return new Pair("striked", "1");
            } else {
                return new Pair("strike", "1");
            }
        } else {  // property == null
            return new Pair("strike", "0");
        }
    }


    /**
     * Subproperty of text-decoration
     */
    private Pair getRTFTextUnderlineMode(String property) {
        // Only skip-white-space gives ulw; everything else returns null and renderDefault then
        // writes nothing.
        if (property != null && property.trim().equalsIgnoreCase("skip-white-space")) {
            return new Pair("ulw", null);
        } else {
            return null;
        }
    }


    private Stack getRTFTextDecoration(String xslfo_decorationList) {
        // Splits the list on spaces and pushes pairs in token order. none pushes six off switches,
        // and a later token in the same list can switch one of them on again. The last four
        // keywords are matched against names from CSSProperties.translateToName rather than
        // literals. overline is logged, and unknown tokens are dropped silently.
        Stack decorations = new Stack();

        StringTokenizer stz = new StringTokenizer(Utility.collapseWhitespace(xslfo_decorationList.trim()), " ", false);
        while (stz.hasMoreTokens()) {
            String val = stz.nextToken();
            if (val.equalsIgnoreCase("underline")) {
                decorations.push(new Pair("ul", null));
            }
            else if (val.equalsIgnoreCase("overline")) {
                logMessage("text-decoration value '" + val + "' not supported, skipped");
            }
            else if (val.equalsIgnoreCase("line-through")) {
                decorations.push(new Pair("strike", null));
            }
            else if (val.equalsIgnoreCase("blink")) {
                decorations.push(new Pair("animtext", "2"));
            }
            else if (val.equalsIgnoreCase("none")) {
                decorations.push(new Pair("ul", "0"));
                decorations.push(new Pair("strike", "0"));
                decorations.push(new Pair("embo", "0"));
                decorations.push(new Pair("impr", "0"));
                decorations.push(new Pair("outl", "0"));
                decorations.push(new Pair("shad", "0"));
            }
            else if (val.equalsIgnoreCase(CSSProperties.translateToName(87))) {
                decorations.push(new Pair("embo", null));
            }
            else if (val.equalsIgnoreCase(CSSProperties.translateToName(86))) {
                decorations.push(new Pair("impr", null));
            }
            else if (val.equalsIgnoreCase(CSSProperties.translateToName(89))) {
                decorations.push(new Pair("outl", null));
            }
            else if (val.equalsIgnoreCase(CSSProperties.translateToName(88))) {
                decorations.push(new Pair("shad", null));
            }
        }
        return decorations;
    }


    /**
     * hidden maps to brdrnone and none maps to brdrnil, so the two values stay distinct in the
     * output.
     */
    private String getRTFBorderStyle(String borderStyle) {
        if (borderStyle.equalsIgnoreCase("hidden")) return "brdrnone";
        if (borderStyle.equalsIgnoreCase("none")) return "brdrnil";
        if (borderStyle.equalsIgnoreCase("dotted")) return "brdrdot";
        if (borderStyle.equalsIgnoreCase("dashed")) return "brdrdash";
        if (borderStyle.equalsIgnoreCase("solid")) return "brdrs";
        if (borderStyle.equalsIgnoreCase("double")) return "brdrdb";
        if (borderStyle.equalsIgnoreCase("groove")) return "brdrengrave";
        if (borderStyle.equalsIgnoreCase("ridge")) return "brdremboss";
        if (borderStyle.equalsIgnoreCase("inset")) return "brdrinset";
        if (borderStyle.equalsIgnoreCase("outset")) return "brdroutset";
        // unknown style: fall back to solid
        return "brdrs";
    }

    
    /**
     * "normal" gives 0. Anything else is the computed length in Units.TW, rounded.
     */
    private int getRTFLetterSpacing() {
        // The normal test uses the specified value, so the computed length is used only when the
        // value as given is not normal.
        if (getPropertyAsString().equalsIgnoreCase("normal")) return 0;
        return getPropertyAsLengthInt(Units.TW);
    }

    private static boolean containsKeyword(String list, String keyword) {
        // The keyword counts only as a whole word, with no letter, digit, underscore or hyphen on
        // either side; so numbering does not match inside direct-numbering. Pattern.quote makes
        // the keyword match literally. The pattern is compiled anew on each call.
        return Pattern.compile("(?<![\\w-])" + Pattern.quote(keyword) + "(?![\\w-])").matcher(list).find();
    }



 // --------------------------------------
 // render methods
 // --------------------------------------

    public void render(Writer writer, int renderMode, RTFOPropertyList all, RTFOPropertyList inlineCharacteristics) throws UpcastException {
        // Mode 0 renders body properties, mode 1 header properties and mode 2 font-table
        // properties; any other mode is logged and writes nothing. An IOException from the writer
        // is wrapped in UpcastException, so callers handle a single exception type.
        try {
            switch (renderMode) {
                case 0:
                    renderBody(writer, all, inlineCharacteristics);
                    break;
                    
                case 1:
                    renderHeader(writer, all, inlineCharacteristics);
                    break;
                    
                case 2:
                    renderFonttable(writer, all, inlineCharacteristics);
                    break;
                    
                default:
                    logMessage(-1, new Object[] {"unknown render mode: " + renderMode});
                    break;
            }
        } catch (IOException e) {
            throw new UpcastException (e);
        }
    }
    

    /**
     * Header mode handles a few style-related kinds itself and passes every other kind to
     * renderDefault.
     */
    public void renderHeader(Writer writer, RTFOPropertyList properties, RTFOPropertyList inlineCharacteristics) throws IOException, UpcastException {
        RTFOBase owner = getOwner();
        switch (this.getKind()) {             
            case PropertyConstants.kCSS_Additive:
                if (this.getPropertyAsBoolean()) owner.writeRTFControl(writer, "additive");
                break;
                
            // Swallowed in header mode, so the deff that renderDefault would write for this kind
            // does not appear here.
            case PropertyConstants.kCSS_FontFamilyDefault:
                break;
            
            case PropertyConstants.kCSS_StyleDisplay:
                {
                    final String propertyAsString = this.getPropertyAsString();
                    // hide and hide-dropdown map to two different hidden flags; any other value
                    // writes nothing.
                    if (propertyAsString.equalsIgnoreCase("hide")) {
                        owner.writeRTFControl(writer, "shidden");
                    } else if (propertyAsString.equalsIgnoreCase("hide-dropdown")) {
                        owner.writeRTFControl(writer, "ssemihidden");
                    }
                }
                break;
            
            case PropertyConstants.kCSS_StyleQuickFormat:
                {
                    final String quickFormat = this.getPropertyAsString();
                    // Only primary writes sqformat; other values write nothing.
                    if (quickFormat.equalsIgnoreCase("primary")) {
                        owner.writeRTFControl(writer, "sqformat");
                    }
                }
                break;
            
            case PropertyConstants.kCSS_StylePriority:
                {
                    final String priority = this.getPropertyAsString();
                    // auto writes nothing. Any other value must have a computed value that can be
                    // read as an integer for spriority.
                    if (!priority.equalsIgnoreCase("auto")) {
                        owner.writeRTFControl(writer, "spriority", this.getPropertyAsInt());
                    }
                }
                break;
            
            default:
                this.renderDefault(writer, properties, inlineCharacteristics);
                break;
        }
    }
    
    public void renderFonttable(Writer writer, RTFOPropertyList properties, RTFOPropertyList inlineCharacteristics) throws IOException, UpcastException {
        // In font-table mode only font-family is special and writes just the f index. The base
        // getPropertyAsFontIndex throws UnsupportedOperationException, so this needs a subclass
        // that overrides it.
        switch (this.getKind()) {
            case PropertyConstants.kCSS_FontFamily:
                getOwner().writeRTFControl(writer, "f", getPropertyAsFontIndex());
                break;

            default:
                this.renderDefault(writer, properties, inlineCharacteristics);
                break;
        }
    }

    
    public void renderBody(Writer writer, RTFOPropertyList properties, RTFOPropertyList inlineCharacteristics) throws IOException, UpcastException {
        
        // Body mode has only the default branch, so every kind goes to renderDefault.
        switch (this.getKind()) {
            
            default:
                this.renderDefault(writer, properties, inlineCharacteristics);
                break;
        }
    }

    
    public void renderDefault(Writer writer, RTFOPropertyList properties, RTFOPropertyList inlineCharacteristics) throws IOException, UpcastException {
        
        // Most branches test the owner's class. Style definitions of style type 1 are handled
        // together with paragraphs and those of type 2 together with inline objects.
        // inlineCharacteristics supplies related properties such as the border styles that gate
        // width and color output, while properties provides the left indent and receives the font
        // size. Kinds not listed write nothing.
        RTFOBase owner = getOwner();

        switch (kind) {
        
            case PropertyConstants.kCSS_FontFamily:
                // The result of the font-table lookup is not used. The same index is then written
                // as the associated font for the loch, dbch and hich ranges and finally as f.
                this.getOwnerDocument().getFontTable().getFont(this.getPropertyAsFontIndex());
                owner.writeRTFControl(writer, "loch");
                owner.writeRTFControl(writer, "af", getPropertyAsFontIndex());
                owner.writeRTFControl(writer, "dbch");
                owner.writeRTFControl(writer, "af", getPropertyAsFontIndex());
                owner.writeRTFControl(writer, "hich");
                owner.writeRTFControl(writer, "af", getPropertyAsFontIndex());
                owner.writeRTFControl(writer, "f", getPropertyAsFontIndex());
                break;
            
            case PropertyConstants.kCSS_FontSize: 
                // The size is written in Units.HP, rounded, so 12pt gives fs24.
                owner.writeRTFControl(writer, "fs", getPropertyAsLengthInt(Units.HP));
                // keep track of the font size in the properties object
                properties.setProperty(this.getKind(), this.getComputedValue());
                break;

            case PropertyConstants.kCSS_Color: 
                owner.writeRTFControl(writer, "cf", getPropertyAsColorIndex());
                break;

            case PropertyConstants.kCSS_PCDATA:
                owner.writeText(writer, getPropertyAsString(), 256);
                break;

            // border widths: only rendered if the corresponding border style is set
            case PropertyConstants.kCSS_BorderTopWidth:
                // The width is written only if the matching style in inlineCharacteristics is
                // neither hidden nor none, with none assumed when it is absent. Up to 75 in
                // Units.TW the width is written as is. Above that, half of it is written, capped
                // at 75, followed by brdrth. For example 60 gives brdrw60, 100 gives brdrw50
                // brdrth, and 200 gives brdrw75 brdrth.
                if (!inlineCharacteristics.getPropertyAsString(PropertyConstants.kCSS_BorderTopStyle, "none").equalsIgnoreCase("hidden") && !inlineCharacteristics.getPropertyAsString(PropertyConstants.kCSS_BorderTopStyle, "none").equalsIgnoreCase("none")) {
                    long borderWidth = this.getPropertyAsTwips();
                    if (borderWidth > 75L) {
                        owner.writeRTFControl(writer, "brdrw", ((borderWidth / 2) > 75L)? 75L : (borderWidth / 2));
                        owner.writeRTFControl(writer, "brdrth");
                    }
                    else owner.writeRTFControl(writer, "brdrw", borderWidth);
                }
                break;

            case PropertyConstants.kCSS_BorderRightWidth:
                // Same gating and halving as the top width, keyed on the right border style.
                if (!inlineCharacteristics.getPropertyAsString(PropertyConstants.kCSS_BorderRightStyle, "none").equalsIgnoreCase("hidden") && !inlineCharacteristics.getPropertyAsString(PropertyConstants.kCSS_BorderRightStyle, "none").equalsIgnoreCase("none")) {
                    long borderWidth = this.getPropertyAsTwips();
                    if (borderWidth > 75L) {
                        owner.writeRTFControl(writer, "brdrw", ((borderWidth / 2) > 75L)? 75L : (borderWidth / 2));
                        owner.writeRTFControl(writer, "brdrth");
                    }
                    else owner.writeRTFControl(writer, "brdrw", borderWidth);
                }
                break;

            case PropertyConstants.kCSS_BorderBottomWidth:
                // Same gating and halving as the top width, keyed on the bottom border style.
                if (!inlineCharacteristics.getPropertyAsString(PropertyConstants.kCSS_BorderBottomStyle, "none").equalsIgnoreCase("hidden") && !inlineCharacteristics.getPropertyAsString(PropertyConstants.kCSS_BorderBottomStyle, "none").equalsIgnoreCase("none")) {
                    long borderWidth = this.getPropertyAsTwips();
                    if (borderWidth > 75L) {
                        owner.writeRTFControl(writer, "brdrw", ((borderWidth / 2) > 75L)? 75L : (borderWidth / 2));
                        owner.writeRTFControl(writer, "brdrth");
                    }
                    else owner.writeRTFControl(writer, "brdrw", borderWidth);
                }
                break;

            case PropertyConstants.kCSS_BorderLeftWidth:
                // Same gating and halving as the top width, keyed on the left border style.
                if (!inlineCharacteristics.getPropertyAsString(PropertyConstants.kCSS_BorderLeftStyle, "none").equalsIgnoreCase("hidden") && !inlineCharacteristics.getPropertyAsString(PropertyConstants.kCSS_BorderLeftStyle, "none").equalsIgnoreCase("none")) {
                    long borderWidth = this.getPropertyAsTwips();
                    if (borderWidth > 75L) {
                        owner.writeRTFControl(writer, "brdrw", ((borderWidth / 2) > 75L)? 75L : (borderWidth / 2));
                        owner.writeRTFControl(writer, "brdrth");
                    }
                    else owner.writeRTFControl(writer, "brdrw", borderWidth);
                }
                break;

            // border colors: only rendered if the corresponding border style is set
            case PropertyConstants.kCSS_BorderTopColor:
                // Colors test only for none, so a hidden style still gets brdrcf even though its
                // width is not written.
                if (!inlineCharacteristics.getPropertyAsString(PropertyConstants.kCSS_BorderTopStyle, "none").equalsIgnoreCase("none")) owner.writeRTFControl(writer, "brdrcf", getPropertyAsColorIndex());
                break;

            case PropertyConstants.kCSS_BorderRightColor:
                if (!inlineCharacteristics.getPropertyAsString(PropertyConstants.kCSS_BorderRightStyle, "none").equalsIgnoreCase("none")) owner.writeRTFControl(writer, "brdrcf", getPropertyAsColorIndex());
                break;

            case PropertyConstants.kCSS_BorderBottomColor:
                if (!inlineCharacteristics.getPropertyAsString(PropertyConstants.kCSS_BorderBottomStyle, "none").equalsIgnoreCase("none")) owner.writeRTFControl(writer, "brdrcf", getPropertyAsColorIndex());
                break;

            case PropertyConstants.kCSS_BorderLeftColor:
                if (!inlineCharacteristics.getPropertyAsString(PropertyConstants.kCSS_BorderLeftStyle, "none").equalsIgnoreCase("none")) owner.writeRTFControl(writer, "brdrcf", getPropertyAsColorIndex());
                break;

            // border styles
            case PropertyConstants.kCSS_BorderTopStyle:
                  // The side word depends on the owner: table groups and rows, then cells, then
                  // parts, then paragraph-like owners, then inline-like owners, which use chbrdr
                  // for every side. Any other owner breaks out before the style word, so nothing
                  // is written. The style word has to follow the side word it belongs to.
                  if ((this.owner instanceof RTFOTableGroup) || (this.owner instanceof RTFORow)) owner.writeRTFControl(writer, "trbrdrt");
                  else if (this.owner instanceof RTFOCell) owner.writeRTFControl(writer, "clbrdrt");
                  else if ((this.owner instanceof RTFOPart) || (this.owner instanceof RTFOPartbreak)) owner.writeRTFControl(writer, "pgbrdrt");
                  else if ((this.owner instanceof RTFOParagraph) || ((this.owner instanceof RTFOStyleDefinition) && (((RTFOStyleDefinition) this.owner).getStyleType() == 1))) owner.writeRTFControl(writer, "brdrt");
                  else if ((this.owner instanceof RTFOInline) || ((this.owner instanceof RTFOStyleDefinition) && (((RTFOStyleDefinition) this.owner).getStyleType() == 2))) owner.writeRTFControl(writer, "chbrdr");
                  else break;
                  owner.writeRTFControl(writer, getRTFBorderStyle(getPropertyAsString()));
                  break;

            case PropertyConstants.kCSS_BorderRightStyle:
                // Same owner dispatch as the top style, using the right-side words.
                if ((this.owner instanceof RTFOTableGroup) || (this.owner instanceof RTFORow)) owner.writeRTFControl(writer, "trbrdrr");
                else if (this.owner instanceof RTFOCell) owner.writeRTFControl(writer, "clbrdrr");
                else if ((this.owner instanceof RTFOPart) || (this.owner instanceof RTFOPartbreak)) owner.writeRTFControl(writer, "pgbrdrr");
                else if ((this.owner instanceof RTFOParagraph) || ((this.owner instanceof RTFOStyleDefinition) && (((RTFOStyleDefinition) this.owner).getStyleType() == 1))) owner.writeRTFControl(writer, "brdrr");
                else if ((this.owner instanceof RTFOInline) || ((this.owner instanceof RTFOStyleDefinition) && (((RTFOStyleDefinition) this.owner).getStyleType() == 2))) owner.writeRTFControl(writer, "chbrdr");
                else break;
                owner.writeRTFControl(writer, getRTFBorderStyle(getPropertyAsString()));
                break;

            case PropertyConstants.kCSS_BorderBottomStyle:
                  // Same owner dispatch as the top style, using the bottom-side words.
                  if ((this.owner instanceof RTFOTableGroup) || (this.owner instanceof RTFORow)) owner.writeRTFControl(writer, "trbrdrb");
                  else if (this.owner instanceof RTFOCell) owner.writeRTFControl(writer, "clbrdrb");
                  else if ((this.owner instanceof RTFOPart) || (this.owner instanceof RTFOPartbreak)) owner.writeRTFControl(writer, "pgbrdrb");
                  else if ((this.owner instanceof RTFOParagraph) || ((this.owner instanceof RTFOStyleDefinition) && (((RTFOStyleDefinition) this.owner).getStyleType() == 1))) owner.writeRTFControl(writer, "brdrb");
                  else if ((this.owner instanceof RTFOInline) || ((this.owner instanceof RTFOStyleDefinition) && (((RTFOStyleDefinition) this.owner).getStyleType() == 2))) owner.writeRTFControl(writer, "chbrdr");
                  else break;
                  owner.writeRTFControl(writer, getRTFBorderStyle(getPropertyAsString()));
                  break;

            case PropertyConstants.kCSS_BorderLeftStyle:
                // Same owner dispatch as the top style, using the left-side words.
                if ((this.owner instanceof RTFOTableGroup) || (this.owner instanceof RTFORow)) owner.writeRTFControl(writer, "trbrdrl");
                else if (this.owner instanceof RTFOCell) owner.writeRTFControl(writer, "clbrdrl");
                else if ((this.owner instanceof RTFOPart) || (this.owner instanceof RTFOPartbreak)) owner.writeRTFControl(writer, "pgbrdrl");
                else if ((this.owner instanceof RTFOParagraph) || ((this.owner instanceof RTFOStyleDefinition) && (((RTFOStyleDefinition) this.owner).getStyleType() == 1))) owner.writeRTFControl(writer, "brdrl");
                else if ((this.owner instanceof RTFOInline) || ((this.owner instanceof RTFOStyleDefinition) && (((RTFOStyleDefinition) this.owner).getStyleType() == 2))) owner.writeRTFControl(writer, "chbrdr");
                else break;
                owner.writeRTFControl(writer, getRTFBorderStyle(getPropertyAsString()));
                break;

            case PropertyConstants.kCSS_BorderHorizontalInsideStyle:
                // Inside borders apply only to table groups and rows, and nothing is written when
                // this property is synthetic.
                if ((this.owner instanceof RTFOTableGroup) || (this.owner instanceof RTFORow)) {
                    if (!isSynthetic()) {
                        owner.writeRTFControl(writer, "trbrdrh");
                        owner.writeRTFControl(writer, getRTFBorderStyle(getPropertyAsString()));
                    }
                }
                break;

            case PropertyConstants.kCSS_BorderVerticalInsideStyle:
                if ((this.owner instanceof RTFOTableGroup) || (this.owner instanceof RTFORow)) {
                    if (!isSynthetic()) {
                        owner.writeRTFControl(writer, "trbrdrv");
                        owner.writeRTFControl(writer, getRTFBorderStyle(getPropertyAsString()));
                    }
                }
                break;

            case PropertyConstants.kCSS_BorderHorizontalInsideColor:
                // The synthetic test runs only after the style text is found to be something other
                // than none, so it is reached only when a style value exists. A synthetic style
                // suppresses the color as well as the style.
                if (!inlineCharacteristics.getPropertyAsString(PropertyConstants.kCSS_BorderHorizontalInsideStyle, "none").equalsIgnoreCase("none") && !inlineCharacteristics.getProperty(PropertyConstants.kCSS_BorderHorizontalInsideStyle).isSynthetic()) owner.writeRTFControl(writer, "brdrcf", getPropertyAsColorIndex());
                break;

            case PropertyConstants.kCSS_BorderVerticalInsideColor:
                if (!inlineCharacteristics.getPropertyAsString(PropertyConstants.kCSS_BorderVerticalInsideStyle, "none").equalsIgnoreCase("none") && !inlineCharacteristics.getProperty(PropertyConstants.kCSS_BorderVerticalInsideStyle).isSynthetic()) owner.writeRTFControl(writer, "brdrcf", getPropertyAsColorIndex());
                break;

            case PropertyConstants.kCSS_BorderHorizontalInsideWidth:
                // Same gating and halving as the side widths; here only the style's value is
                // checked, not its synthetic flag.
                if (!inlineCharacteristics.getPropertyAsString(PropertyConstants.kCSS_BorderHorizontalInsideStyle, "none").equalsIgnoreCase("hidden") && !inlineCharacteristics.getPropertyAsString(PropertyConstants.kCSS_BorderHorizontalInsideStyle, "none").equalsIgnoreCase("none")) {
                    long borderWidth = this.getPropertyAsTwips();
                    if (borderWidth > 75L) {
                        owner.writeRTFControl(writer, "brdrw", ((borderWidth / 2) > 75L)? 75L : (borderWidth / 2));
                        owner.writeRTFControl(writer, "brdrth");
                    }
                    else owner.writeRTFControl(writer, "brdrw", borderWidth);
                }
                break;

            case PropertyConstants.kCSS_BorderVerticalInsideWidth:
                // Same as the horizontal inside width, keyed on the vertical inside style.
                if (!inlineCharacteristics.getPropertyAsString(PropertyConstants.kCSS_BorderVerticalInsideStyle, "none").equalsIgnoreCase("hidden") && !inlineCharacteristics.getPropertyAsString(PropertyConstants.kCSS_BorderVerticalInsideStyle, "none").equalsIgnoreCase("none")) {
                    long borderWidth = this.getPropertyAsTwips();
                    if (borderWidth > 75L) {
                        owner.writeRTFControl(writer, "brdrw", ((borderWidth / 2) > 75L)? 75L : (borderWidth / 2));
                        owner.writeRTFControl(writer, "brdrth");
                    }
                    else owner.writeRTFControl(writer, "brdrw", borderWidth);
                }
                break;

            // text alignment: \ql, \qj, ...
            case PropertyConstants.kCSS_TextAlign:
                // Written for every owner type, using the alignment mapping.
                owner.writeRTFControl(writer, getRTFTextAlignment(getPropertyAsString()));
                break;

            case PropertyConstants.kCSS_TextIndent:
                // Written in Units.TW; a negative value gives a hanging first line.
                owner.writeRTFControl(writer, "fi", getPropertyAsTwips());
                break;

            case PropertyConstants.kCSS_InternalListItemDescription:
                {
                    // The computed value wraps a ListCollectorItem. ls is written one above the
                    // list override number, so override 0 gives ls1. ilvl uses the specified level
                    // for list-style references and the actual level otherwise.
                    ListCollectorItem listItem = (ListCollectorItem) ((CSSObjectValue) getComputedValue()).getAsObject();
                    owner.writeRTFControl(writer, "ls", listItem.getListOverride() + 1);
                    owner.writeRTFControl(writer, "ilvl", listItem.isListStyleReference() ? listItem.getSpecifiedListLevel() : listItem.getActualListLevel());
                }
                break;

            case PropertyConstants.kCSS_Width:
                // Only paragraphs and style definitions of any style type write absw; other owners
                // ignore width, and the same holds for height below.
                if (this.owner instanceof RTFOParagraph || this.owner instanceof RTFOStyleDefinition) owner.writeRTFControl(writer, "absw", getPropertyAsTwips());
                break;

            case PropertyConstants.kCSS_Height:
                if (this.owner instanceof RTFOParagraph || this.owner instanceof RTFOStyleDefinition) owner.writeRTFControl(writer, "absh", getPropertyAsTwips());
                break;

            case PropertyConstants.kCSS_MarginLeft:
                // An auto margin writes nothing. Documents and parts get page or section margins.
                // For tables, float none or left adds the left indent from properties (0 when
                // absent) to the margin, so indent 360 and margin 720 give trleft1080. Float
                // center or right write a text distance instead. Other owners, except cells, get
                // li, which also includes the indent.
                if (!isAuto()) {
                    if (this.owner instanceof RTFODocument) {
                        owner.writeRTFControl(writer, "margl", getPropertyAsTwips());
                    } else if (this.owner instanceof RTFOPart || this.owner instanceof RTFOPartbreak) {
                        owner.writeRTFControl(writer, "marglsxn", getPropertyAsTwips());
                    } else if (this.owner instanceof RTFOTable) {
                        String regarding = inlineCharacteristics.getPropertyAsString(PropertyConstants.kCSS_Float, "none");
                        if (regarding.equalsIgnoreCase("none") || regarding.equalsIgnoreCase("left")) {
                            owner.writeRTFControl(writer, "trleft", properties.getPropertyAsTwips(PropertyConstants.kCSS_LeftIndent, 0) + getPropertyAsTwips());
                        } else if (regarding.equalsIgnoreCase("center") || regarding.equalsIgnoreCase("right")) {
                            owner.writeRTFControl(writer, "tdfrmtxtLeft", getPropertyAsTwips());
                        }
                    } else if (!(this.owner instanceof RTFOCell)) {
                        owner.writeRTFControl(writer, "li", properties.getPropertyAsTwips(PropertyConstants.kCSS_LeftIndent, 0) + getPropertyAsTwips());
                    }
                }
                break;

            case PropertyConstants.kCSS_MarginRight:
                // Mirrors the left margin, except that the indent is not added to ri and floating
                // tables write a right distance only for center or left.
                if (!isAuto()) {
                    if (this.owner instanceof RTFODocument) {
                        owner.writeRTFControl(writer, "margr", getPropertyAsTwips());
                    } else if (this.owner instanceof RTFOPart || this.owner instanceof RTFOPartbreak) {
                        owner.writeRTFControl(writer, "margrsxn", getPropertyAsTwips());
                    } else if (this.owner instanceof RTFOTable) {
                        String regarding = inlineCharacteristics.getPropertyAsString(PropertyConstants.kCSS_Float, "none");
                        if (regarding.equalsIgnoreCase("center") || regarding.equalsIgnoreCase("left")) {
                            owner.writeRTFControl(writer, "tdfrmtxtRight", getPropertyAsTwips());
                        }
                    } else if (!(this.owner instanceof RTFOCell)) {
                        owner.writeRTFControl(writer, "ri", getPropertyAsTwips());
                    }
                }
                break;

            case PropertyConstants.kCSS_MarginTop:
                // Top and bottom margins have no auto test. Tables write a top distance only when
                // they float. Cells and images write nothing, and other owners write sb.
                if (this.owner instanceof RTFODocument) {
                    owner.writeRTFControl(writer, "margt", getPropertyAsTwips());
                } else if (this.owner instanceof RTFOPart || this.owner instanceof RTFOPartbreak) {
                    owner.writeRTFControl(writer, "margtsxn", getPropertyAsTwips());
                } else if (this.owner instanceof RTFOTable) {
                    if (!inlineCharacteristics.getPropertyAsString(PropertyConstants.kCSS_Float, "none").equalsIgnoreCase("none")) {
                        owner.writeRTFControl(writer, "tdfrmtxtTop", getPropertyAsTwips());
                    }
                } else if (!(this.owner instanceof RTFOCell || this.owner instanceof RTFOImage)) {
                    owner.writeRTFControl(writer, "sb", getPropertyAsTwips());
                }
                break;

            case PropertyConstants.kCSS_MarginBottom:
                // Same pattern as the top margin with sa; only cells are excluded here, so an
                // image owner writes sa.
                if (this.owner instanceof RTFODocument) {
                    owner.writeRTFControl(writer, "margb", getPropertyAsTwips());
                } else if (this.owner instanceof RTFOPart || this.owner instanceof RTFOPartbreak) {
                    owner.writeRTFControl(writer, "margbsxn", getPropertyAsTwips());
                } else if (this.owner instanceof RTFOTable) {
                    if (!inlineCharacteristics.getPropertyAsString(PropertyConstants.kCSS_Float, "none").equalsIgnoreCase("none")) {
                        owner.writeRTFControl(writer, "tdfrmtxtBottom", getPropertyAsTwips());
                    }
                } else if (!(this.owner instanceof RTFOCell)) {
                    owner.writeRTFControl(writer, "sa", getPropertyAsTwips());
                }
                break;

            case PropertyConstants.kCSS_PaddingLeft:
                // Rows write row padding with its unit flag, cells write cell padding with its
                // unit flag, and parts write brsp. Paragraph-like owners write brsp only when the
                // border on that side is visible.
                if (this.owner instanceof RTFORow) {
                    owner.writeRTFControl(writer, "trspdl", getPropertyAsTwips());
                    owner.writeRTFControl(writer, "trspdfl", 3L); // 3: value in twips
                } else if (this.owner instanceof RTFOCell) {
                    owner.writeRTFControl(writer, "clpadt", getPropertyAsTwips());
                    owner.writeRTFControl(writer, "clpadft", 3L);
                } else if (this.owner instanceof RTFOPart || this.owner instanceof RTFOPartbreak) {
                    owner.writeRTFControl(writer, "brsp", getPropertyAsTwips());
                } else if ((this.owner instanceof RTFOParagraph) || ((this.owner instanceof RTFOStyleDefinition) && (((RTFOStyleDefinition) this.owner).getStyleType() == 1))) {
                    // only render padding at the edges of a border if the border is set
                    if (inlineCharacteristics.getPropertyAsString(PropertyConstants.kCSS_BorderLeftStyle, "none").equalsIgnoreCase("hidden") || inlineCharacteristics.getPropertyAsString(PropertyConstants.kCSS_BorderLeftStyle, "none").equalsIgnoreCase("none")) break;
                    owner.writeRTFControl(writer, "brsp", getPropertyAsTwips());
                }
                break;

            case PropertyConstants.kCSS_PaddingRight:
                // Same owner dispatch as the left padding, for the right side.
                if (this.owner instanceof RTFORow) {
                    owner.writeRTFControl(writer, "trspdr", getPropertyAsTwips());
                    owner.writeRTFControl(writer, "trspdfr", 3L);
                } else if (this.owner instanceof RTFOCell) {
                    owner.writeRTFControl(writer, "clpadr", getPropertyAsTwips());
                    owner.writeRTFControl(writer, "clpadfr", 3L);
                } else if (this.owner instanceof RTFOPart || this.owner instanceof RTFOPartbreak) {
                    owner.writeRTFControl(writer, "brsp", getPropertyAsTwips());
                } else if ((this.owner instanceof RTFOParagraph) || ((this.owner instanceof RTFOStyleDefinition) && (((RTFOStyleDefinition) this.owner).getStyleType() == 1))) {
                    if (inlineCharacteristics.getPropertyAsString(PropertyConstants.kCSS_BorderRightStyle, "none").equalsIgnoreCase("hidden") || inlineCharacteristics.getPropertyAsString(PropertyConstants.kCSS_BorderRightStyle, "none").equalsIgnoreCase("none")) break;
                    owner.writeRTFControl(writer, "brsp", getPropertyAsTwips());
                }
                break;

            case PropertyConstants.kCSS_PaddingTop:
                // Same owner dispatch as the left padding, for the top side.
                if (this.owner instanceof RTFORow) {
                    owner.writeRTFControl(writer, "trspdt", getPropertyAsTwips());
                    owner.writeRTFControl(writer, "trspdft", 3L);
                } else if (this.owner instanceof RTFOCell) {
                    owner.writeRTFControl(writer, "clpadl", getPropertyAsTwips());
                    owner.writeRTFControl(writer, "clpadfl", 3L);
                } else if (this.owner instanceof RTFOPart || this.owner instanceof RTFOPartbreak) {
                    owner.writeRTFControl(writer, "brsp", getPropertyAsTwips());
                } else if ((this.owner instanceof RTFOParagraph) || ((this.owner instanceof RTFOStyleDefinition) && (((RTFOStyleDefinition) this.owner).getStyleType() == 1))) {
                    if (inlineCharacteristics.getPropertyAsString(PropertyConstants.kCSS_BorderTopStyle, "none").equalsIgnoreCase("hidden") || inlineCharacteristics.getPropertyAsString(PropertyConstants.kCSS_BorderTopStyle, "none").equalsIgnoreCase("none")) break;
                    owner.writeRTFControl(writer, "brsp", getPropertyAsTwips());
                }
                break;

            case PropertyConstants.kCSS_PaddingBottom:
                // Same owner dispatch as the left padding, for the bottom side.
                if (this.owner instanceof RTFORow) {
                    owner.writeRTFControl(writer, "trspdb", getPropertyAsTwips());
                    owner.writeRTFControl(writer, "trspdfb", 3L);
                } else if (this.owner instanceof RTFOCell) {
                    owner.writeRTFControl(writer, "clpadb", getPropertyAsTwips());
                    owner.writeRTFControl(writer, "clpadfb", 3L);
                } else if (this.owner instanceof RTFOPart || this.owner instanceof RTFOPartbreak) {
                    owner.writeRTFControl(writer, "brsp", getPropertyAsTwips());
                } else if ((this.owner instanceof RTFOParagraph) || ((this.owner instanceof RTFOStyleDefinition) && (((RTFOStyleDefinition) this.owner).getStyleType() == 1))) {
                    if (inlineCharacteristics.getPropertyAsString(PropertyConstants.kCSS_BorderBottomStyle, "none").equalsIgnoreCase("hidden") || inlineCharacteristics.getPropertyAsString(PropertyConstants.kCSS_BorderBottomStyle, "none").equalsIgnoreCase("none")) break;
                    owner.writeRTFControl(writer, "brsp", getPropertyAsTwips());
                }
                break;

            case PropertyConstants.kCSS_TextDecoration:
                {
                    // Reads the specified text. Each pair is written as word and parameter, from
                    // the bottom of the stack up, which follows the order of the tokens.
                    Stack decoSet = getRTFTextDecoration(getPropertyAsString());
                    for (int i = 0; i < decoSet.size(); i++) {
                        owner.writeRTFControl(writer, (String) ((Pair) decoSet.elementAt(i)).first(), (String) ((Pair) decoSet.elementAt(i)).second());
                    }
                }
                break;

            case PropertyConstants.kCSS_FontVariant:
                {
                    // Writes scaps with 0 for normal or with no parameter for small-caps.
                    Pair variant = getRTFFontVariant(getPropertyAsString());
                    owner.writeRTFControl(writer, (String) variant.first(), (String) variant.second());
                }
                break;

            case PropertyConstants.kCSS_FontWeight:
                {
                    // Uses the same weight mapping as list markers further down.
                    Pair weight = getRTFFontWeight(getPropertyAsString());
                    owner.writeRTFControl(writer, (String) weight.first(), (String) weight.second());
                }
                break;

            case PropertyConstants.kCSS_TextTransform:
                 {
                     // An unknown text-transform value is logged by getRTFTextTransform, which
                     // then returns null, and nothing is written here.
                     String transform = getRTFTextTransform(getPropertyAsString());
                     if (transform != null) owner.writeRTFControl(writer, transform);
                 }
                 break;

            case PropertyConstants.kCSS_VerticalAlign:
                {
                    // Unlike most keyword branches this uses the computed value, so that lengths
                    // resolved by computeValue become up or dn offsets.
                    Stack valign = getRTFVerticalAlign(this.owner, getComputedValue());
                    for (int i = 0; i < valign.size(); i++) {
                        owner.writeRTFControl(writer, (String) ((Pair) valign.elementAt(i)).first(), (String) ((Pair) valign.elementAt(i)).second());
                    }
                }
                break;

            case PropertyConstants.kCSS_FontStyle:
                {
                    Pair font = getRTFFontStyle(getPropertyAsString());
                    owner.writeRTFControl(writer, (String) font.first(), (String) font.second());
                }
                break;

            // background color; fully transparent colors are skipped
            case PropertyConstants.kCSS_BackgroundColor:
                if (owner instanceof RTFOCell) {
                    // A color with alpha exactly 0 writes nothing. Otherwise zero shading is
                    // written with the same color index as both pattern and background color. The
                    // same holds for inline and paragraph owners below, with their own prefixes.
                    if (getPropertyAsColor().alpha() != 0.0) {
                        owner.writeRTFControl(writer, "clshdng", 0L);
                        owner.writeRTFControl(writer, "clcfpat", getPropertyAsColorIndex());
                        owner.writeRTFControl(writer, "clcbpat", getPropertyAsColorIndex());
                    }
                } else if ((owner instanceof RTFOInline) || ((owner instanceof RTFOStyleDefinition) && (((RTFOStyleDefinition) owner).getStyleType() == 2))) {
                    if (getPropertyAsColor().alpha() != 0.0) {
                        owner.writeRTFControl(writer, "chshdng", 0L);
                        owner.writeRTFControl(writer, "chcfpat", getPropertyAsColorIndex());
                        owner.writeRTFControl(writer, "chcbpat", getPropertyAsColorIndex());
                    }
                } else if ((owner instanceof RTFOParagraph) || ((owner instanceof RTFOStyleDefinition) && (((RTFOStyleDefinition) owner).getStyleType() == 1))) {
                    if (getPropertyAsColor().alpha() != 0.0) {
                        owner.writeRTFControl(writer, "shading", 0L);
                        owner.writeRTFControl(writer, "cfpat", getPropertyAsColorIndex());
                        owner.writeRTFControl(writer, "cbpat", getPropertyAsColorIndex());
                    }
                }
                break;

            case PropertyConstants.kCSS_Widows:
            case PropertyConstants.kCSS_Orphans:
                // A count of 2 or more turns widow control on globally for documents, and for
                // paragraphs and style definitions of any type. Smaller counts turn it off only
                // for paragraph-like owners. Widows and orphans share one RTF switch.
                if (getPropertyAsInt() >= 2) {
                    if (this.owner instanceof RTFODocument) owner.writeRTFControl(writer, "widowctrl");
                    else if (this.owner instanceof RTFOParagraph || this.owner instanceof RTFOStyleDefinition) owner.writeRTFControl(writer, "widctlpar");
                } else if ((this.owner instanceof RTFOParagraph) || ((this.owner instanceof RTFOStyleDefinition) && (((RTFOStyleDefinition) this.owner).getStyleType() == 1))) {
                    owner.writeRTFControl(writer, "nowidctlpar");
                }
                break;

            case PropertyConstants.kCSS_PageBreakBefore:
                {
                    // Parts map the break value to a section break kind, and paragraph-like owners
                    // write pagebb for always. Every other owner writes page for always and then
                    // scans forward in the flow.
                    String breakMode = getPropertyAsString();
                    if (this.owner instanceof RTFOPart || this.owner instanceof RTFOPartbreak) {
                        if (breakMode.equalsIgnoreCase("always")) owner.writeRTFControl(writer, "sbkpage");
                        else if (breakMode.equalsIgnoreCase("left")) owner.writeRTFControl(writer, "sbkeven");
                        else if (breakMode.equalsIgnoreCase("right")) owner.writeRTFControl(writer, "sbkodd");
                        else if (breakMode.equalsIgnoreCase("auto")) owner.writeRTFControl(writer, "sbknone");
                    } else if ((this.owner instanceof RTFOParagraph) || ((this.owner instanceof RTFOStyleDefinition) && (((RTFOStyleDefinition) this.owner).getStyleType() == 1))) {
                        if (breakMode.equalsIgnoreCase("always")) owner.writeRTFControl(writer, "pagebb");
                    } else {
                        if (breakMode.equalsIgnoreCase("always")) owner.writeRTFControl(writer, "page");
                        // a table following in the flow needs a paragraph end before it
                        RTFOBase next = this.owner;
                        // Starts with the object after the owner and passes over references,
                        // targets, footnotes, endnotes, page headers and footers, sections,
                        // textboxes and inserted objects. The scan ends at the first other object;
                        // only a table ending it writes par.
                        do {
                            next = next.getNextObjectInFlow();
                            if (next != null) {
                                if (next instanceof RTFOTable) {
                                    owner.writeRTFControl(writer, "par");
                                    break;
                                }
                                if (!((next instanceof RTFOReference) || (next instanceof RTFOTarget) || (next instanceof RTFOFootnote) || (next instanceof RTFOEndnote) || (next instanceof RTFOPageheader) || (next instanceof RTFOPagefooter) || (next instanceof RTFOSection) || (next instanceof RTFOTextbox) || (next instanceof RTFOInserted))) {
                                    break;
                                }
                            }
                        } while (next != null);
                    }
                }
                break;

            case PropertyConstants.kCSS_PageBreakInside:
                // Paragraphs and style definitions write keep for avoid; rows write trkeep for
                // avoid. Other values and owners write nothing.
                if (this.owner instanceof RTFOParagraph || this.owner instanceof RTFOStyleDefinition) {
                    if (getPropertyAsString().equalsIgnoreCase("avoid")) owner.writeRTFControl(writer, "keep");
                } else if (this.owner instanceof RTFORow && getPropertyAsString().equalsIgnoreCase("avoid")) {
                    owner.writeRTFControl(writer, "trkeep");
                }
                break;

            case PropertyConstants.kCSS_PageBreakAfter:
                // avoid on a paragraph or style definition writes keepn, which keeps it on the
                // same page as the next paragraph.
                if ((this.owner instanceof RTFOParagraph || this.owner instanceof RTFOStyleDefinition) && getPropertyAsString().equalsIgnoreCase("avoid")) owner.writeRTFControl(writer, "keepn");
                break;

            case PropertyConstants.kCSS_LineHeight:
                {
                    // Writes the pairs from getRTFLineHeight in push order, sl before slmult.
                    Stack lineHeight = getRTFLineHeight();
                    for (int i = 0; i < lineHeight.size(); i++) {
                        owner.writeRTFControl(writer, (String) ((Pair) lineHeight.elementAt(i)).first(), (String) ((Pair) lineHeight.elementAt(i)).second());
                    }
                }
                break;

            case PropertyConstants.kCSS_Float:
                {
                    String floatMode = getPropertyAsString();
                    // Paragraph-like owners become frames placed relative to the column
                    // horizontally and to the paragraph vertically, with the x position word
                    // chosen by the float value. Tables use the t-prefixed words and accept only
                    // left, right and center. Unknown values are logged, and none writes nothing.
                    if ((owner instanceof RTFOParagraph) || ((owner instanceof RTFOStyleDefinition) && (((RTFOStyleDefinition) owner).getStyleType() == 1))) {
                        if (floatMode.equalsIgnoreCase("left")) {
                            owner.writeRTFControl(writer, "phcol");
                            owner.writeRTFControl(writer, "posxl");
                            owner.writeRTFControl(writer, "pvpara");
                        } else if (floatMode.equalsIgnoreCase("right")) {
                            owner.writeRTFControl(writer, "phcol");
                            owner.writeRTFControl(writer, "posxr");
                            owner.writeRTFControl(writer, "pvpara");
                        } else if (floatMode.equalsIgnoreCase("center")) {
                            owner.writeRTFControl(writer, "phcol");
                            owner.writeRTFControl(writer, "posxc");
                            owner.writeRTFControl(writer, "pvpara");
                        } else if (floatMode.equalsIgnoreCase("inside")) {
                            owner.writeRTFControl(writer, "phcol");
                            owner.writeRTFControl(writer, "posxi");
                            owner.writeRTFControl(writer, "pvpara");
                        } else if (floatMode.equalsIgnoreCase("outside")) {
                            owner.writeRTFControl(writer, "phcol");
                            owner.writeRTFControl(writer, "posxo");
                            owner.writeRTFControl(writer, "pvpara");
                        } else if (!floatMode.equalsIgnoreCase("none")) {
                            logMessage("'float': unknown property value '" + floatMode + "' - ignored");
                        }
                    } else if (this.owner instanceof RTFOTable) {
                        if (floatMode.equalsIgnoreCase("left")) {
                            owner.writeRTFControl(writer, "tphcol");
                            owner.writeRTFControl(writer, "tposxl");
                            owner.writeRTFControl(writer, "tpvpara");
                        } else if (floatMode.equalsIgnoreCase("right")) {
                            owner.writeRTFControl(writer, "tphcol");
                            owner.writeRTFControl(writer, "tposxr");
                            owner.writeRTFControl(writer, "tpvpara");
                        } else if (floatMode.equalsIgnoreCase("center")) {
                            owner.writeRTFControl(writer, "tphcol");
                            owner.writeRTFControl(writer, "tposxc");
                            owner.writeRTFControl(writer, "tpvpara");
                        } else if (!floatMode.equalsIgnoreCase("none")) {
                            logMessage("'float': unknown property value '" + floatMode + "' - ignored");
                        }
                    }
                }
                break;

            case PropertyConstants.kCSS_TextUnderlineStyle:
                {
                    // getRTFTextUnderlineStyle returns a pair on every path, so this branch writes
                    // a word for each value.
                    Pair underlineStyle = getRTFTextUnderlineStyle(getPropertyAsString());
                    if (underlineStyle != null) owner.writeRTFControl(writer, (String) underlineStyle.first(), (String) underlineStyle.second());
                }
                break;

            case PropertyConstants.kCSS_TextUnderlineMode:
                {
                    // Only skip-white-space writes ulw.
                    Pair underlineMode = getRTFTextUnderlineMode(getPropertyAsString());
                    if (underlineMode != null) owner.writeRTFControl(writer, (String) underlineMode.first(), (String) underlineMode.second());
                }
                break;

            case PropertyConstants.kCSS_WordBreakInside:
                // Documents set automatic hyphenation and paragraph-like owners per-paragraph
                // hyphenation. For any other owner, normal writes noproof and lang1024; so does an
                // unknown value, which getHyphenationMode maps to 0.
                if (this.owner instanceof RTFODocument) owner.writeRTFControl(writer, "hyphauto", getHyphenationMode(getPropertyAsString()));
                else if ((this.owner instanceof RTFOParagraph) || ((this.owner instanceof RTFOStyleDefinition) && (((RTFOStyleDefinition) this.owner).getStyleType() == 1))) owner.writeRTFControl(writer, "hyphpar", getHyphenationMode(getPropertyAsString()));
                else if (getHyphenationMode(getPropertyAsString()) == 0) {
                    // exclude from proofing
                    owner.writeRTFControl(writer, "noproof");
                    owner.writeRTFControl(writer, "lang", 1024L);
                }
                break;

            case PropertyConstants.kCSS_LetterSpacing:
                {
                    // expnd gets the spacing in Units.TW divided by 5 and rounded, and expndtw the
                    // spacing itself. For example 30 gives expnd6 expndtw30, and normal gives 0
                    // for both.
                    int spacing = getRTFLetterSpacing();
                    owner.writeRTFControl(writer, "expnd", (int) Math.round(spacing / 5.0));
                    owner.writeRTFControl(writer, "expndtw", spacing);
                }
                break;

            case PropertyConstants.kCSS_Position:
                // Only absolute on a paragraph-like owner writes nowrap.
                if (((owner instanceof RTFOParagraph) || ((owner instanceof RTFOStyleDefinition) && (((RTFOStyleDefinition) owner).getStyleType() == 1))) && getPropertyAsString().equalsIgnoreCase("absolute")) owner.writeRTFControl(writer, "nowrap");
                break;

            case PropertyConstants.kCSS_Top:
                {
                    // The sign picks the word: 0 and above use posy; a negative value uses posnegy
                    // with the value still negative, so -120 gives posnegy-120. Tables use the
                    // t-prefixed words.
                    int ypos = getPropertyAsTwips();
                    if ((this.owner instanceof RTFOParagraph) || ((this.owner instanceof RTFOStyleDefinition) && (((RTFOStyleDefinition) this.owner).getStyleType() == 1))) {
                        if (ypos >= 0) owner.writeRTFControl(writer, "posy", ypos);
                        else owner.writeRTFControl(writer, "posnegy", ypos);
                    } else if (this.owner instanceof RTFOTable) {
                        if (ypos >= 0) owner.writeRTFControl(writer, "tposy", ypos);
                        else owner.writeRTFControl(writer, "tposnegy", ypos);
                    }
                }
                break;

            case PropertyConstants.kCSS_Left:
                {
                    // Same sign rule as the top position, for the x axis.
                    int xpos = getPropertyAsTwips();
                    if ((this.owner instanceof RTFOParagraph) || ((this.owner instanceof RTFOStyleDefinition) && (((RTFOStyleDefinition) this.owner).getStyleType() == 1))) {
                        if (xpos >= 0) owner.writeRTFControl(writer, "posx", xpos);
                        else owner.writeRTFControl(writer, "posnegx", xpos);
                    } else if (this.owner instanceof RTFOTable) {
                        if (xpos >= 0) owner.writeRTFControl(writer, "tposx", xpos);
                        else owner.writeRTFControl(writer, "tposnegx", xpos);
                    }
                }
                break;

            case PropertyConstants.kCSS_ZIndex:
                // A z-index of 100 or more on a paragraph-like owner writes overlay; smaller
                // values write nothing.
                if (((owner instanceof RTFOParagraph) || ((owner instanceof RTFOStyleDefinition) && (((RTFOStyleDefinition) owner).getStyleType() == 1))) && (getPropertyAsInt() >= 100)) owner.writeRTFControl(writer, "overlay");
                break;

            case PropertyConstants.kCSS_TextUnderlineColor:
                // Written for every owner type, with the index from the document's color table.
                owner.writeRTFControl(writer, "ulc", getPropertyAsColorIndex());
                break;

            case PropertyConstants.kCSS_TextLineThroughStyle:
                {
                    // Only exact none switches strike off; double gives striked1.
                    Pair lineThroughStyle = getRTFTextLineThroughStyle(getPropertyAsString());
                    if (lineThroughStyle != null) owner.writeRTFControl(writer, (String) lineThroughStyle.first(), (String) lineThroughStyle.second());
                }
                break;

            case PropertyConstants.kCSS_WrapDistanceHorizontal:
                // The text distance of a paragraph frame is written in Units.TW, rounded.
                if (owner instanceof RTFOParagraph) owner.writeRTFControl(writer, "dfrmtxtx", getPropertyAsLengthInt(Units.TW));
                break;

            case PropertyConstants.kCSS_WrapDistanceVertical:
                // Same rounding as the horizontal distance, and for paragraph owners only.
                if (owner instanceof RTFOParagraph) owner.writeRTFControl(writer, "dfrmtxty", getPropertyAsLengthInt(Units.TW));
                break;

            case PropertyConstants.kCSS_EditingRights:
                // Written only when the document has protected parts and the value is full.
                if (getOwnerDocument().hasProtectedParts() && getPropertyAsString().equalsIgnoreCase("full")) owner.writeRTFControl(writer, "sectunlocked", 1L);
                break;

            case PropertyConstants.kCSS_TextVisibility:
                // none writes v with an empty parameter and any other value writes v0. Inline-like
                // and paragraph-like owners get the same output, and other owners write nothing.
                if ((owner instanceof RTFOInline) || ((owner instanceof RTFOStyleDefinition) && (((RTFOStyleDefinition) owner).getStyleType() == 2))) {
                    owner.writeRTFControl(writer, "v", getPropertyAsString().equalsIgnoreCase("none") ? "" : "0");
                } else if ((owner instanceof RTFOParagraph) || ((owner instanceof RTFOStyleDefinition) && (((RTFOStyleDefinition) owner).getStyleType() == 1))) {
                    owner.writeRTFControl(writer, "v", getPropertyAsString().equalsIgnoreCase("none") ? "" : "0");
                }
                break;

            case PropertyConstants.kCSS_TabStops:
                {
                    // The left indent for the tab positions comes from properties, not from
                    // inlineCharacteristics.
                    Stack tabs = getRTFTabPositionList((CSSListValue) getComputedValue(), properties);
                    for (int i = 0; i < tabs.size(); i++) {
                        owner.writeRTFControl(writer, (String) ((Pair) tabs.elementAt(i)).first(), (String) ((Pair) tabs.elementAt(i)).second());
                    }
                }
                break;

            case PropertyConstants.kCSS_XmlLang:
                 // Documents get only the default language. Other owners write both lang and
                 // langnp with the same code from XMLLangCodeRTFTranslator.
                 if (this.owner instanceof RTFODocument) {
                   // the default language of the whole document
                   owner.writeRTFControl(writer, "deflang", XMLLangCodeRTFTranslator.getRTFCode(this.getPropertyAsString()));
                }
                else {
                   owner.writeRTFControl(writer, "lang", XMLLangCodeRTFTranslator.getRTFCode(this.getPropertyAsString()));
                   owner.writeRTFControl(writer, "langnp", XMLLangCodeRTFTranslator.getRTFCode(this.getPropertyAsString()));
                }
        	break;

            case PropertyConstants.kCSS_Gutter:
                // Documents and parts use different gutter words; other owners write nothing.
                if (this.owner instanceof RTFODocument) owner.writeRTFControl(writer, "gutter", getPropertyAsTwips());
                else if (this.owner instanceof RTFOPart || this.owner instanceof RTFOPartbreak) owner.writeRTFControl(writer, "guttersxn", getPropertyAsTwips());
                break;

            case PropertyConstants.kCSS_FacingPages:
                // Only a document owner with a true value writes facingp.
                if (owner instanceof RTFODocument)
                    if (getPropertyAsBoolean()) owner.writeRTFControl(writer, "facingp");
                break;

            case PropertyConstants.kCSS_MirrorMargins:
                // With a true value, document owners write margmirror and every other owner,
                // without a further class test, writes the section form.
                if (getPropertyAsBoolean()) {
                    if (owner instanceof RTFODocument) {
                        owner.writeRTFControl(writer, "margmirror");
                    } else {
                        owner.writeRTFControl(writer, "margmirsxn");
                    }
                }
                break;

            case PropertyConstants.kCSS_HeaderOffset:
                // Written for every owner, in Units.TW rounded; the footer offset below does the
                // same.
                owner.writeRTFControl(writer, "headery", getPropertyAsLengthInt(Units.TW));
                break;

            case PropertyConstants.kCSS_FooterOffset:
                owner.writeRTFControl(writer, "footery", getPropertyAsLengthInt(Units.TW));
                break;

            case PropertyConstants.kCSS_ParagraphOutlineLevel_LEGACY:
                // The legacy level is written unchanged, while kCSS_OutlineLevel further down
                // subtracts one.
                owner.writeRTFControl(writer, "outlinelevel", getPropertyAsInt());
                break;

            case PropertyConstants.kCSS_FontFamilyDefault:
                // deff names the default font by its table index; this relies on a subclass
                // overriding getPropertyAsFontIndex.
                owner.writeRTFControl(writer, "deff", getPropertyAsFontIndex());
                break;

            case PropertyConstants.kCSS_FootnoteStyleType:
                // Parts add an s prefix, so ftnnrlc becomes sftnnrlc; other owners write nothing.
                if (this.owner instanceof RTFODocument) owner.writeRTFControl(writer, getFootnoteStyleTypeRTF());
                else if ((this.owner instanceof RTFOPart) || (this.owner instanceof RTFOPartbreak)) owner.writeRTFControl(writer, "s"+getFootnoteStyleTypeRTF());
                break;

            case PropertyConstants.kCSS_FootnoteNumberingPolicy:
                {
                    // Documents and parts accept continuous, restartsection and restartpage. Other
                    // values are logged, and other owners write nothing.
                    String restart = getPropertyAsString();
                    if (this.owner instanceof RTFODocument) {
                        if (restart.equalsIgnoreCase("continuous")) owner.writeRTFControl(writer, "ftnrstcont");
                        else if (restart.equalsIgnoreCase("restartsection")) owner.writeRTFControl(writer, "ftnrestart");
                        else if (restart.equalsIgnoreCase("restartpage")) owner.writeRTFControl(writer, "ftnrstpg");
                        else logMessage(-141, new Object[] {CSSProperties.translateToName(this.kind), restart, "skipped"});
                    }
                    else if ((this.owner instanceof RTFOPart) || (this.owner instanceof RTFOPartbreak)) {
                        if (restart.equalsIgnoreCase("continuous")) owner.writeRTFControl(writer, "sftnrstcont");
                        else if (restart.equalsIgnoreCase("restartsection")) owner.writeRTFControl(writer, "sftnrestart");
                        else if (restart.equalsIgnoreCase("restartpage")) owner.writeRTFControl(writer, "sftnrstpg");
                        else logMessage(-141, new Object[] {CSSProperties.translateToName(this.kind), restart, " at part level; skipped"});
                    }
                }
                break;

            case PropertyConstants.kCSS_FootnotePosition:
                {
                    // Documents accept four positions. Parts accept only textbottom and pagebottom
                    // and log the rest.
                    String position = getPropertyAsString();
                    if (this.owner instanceof RTFODocument) {
                        if (position.equalsIgnoreCase("textbottom")) owner.writeRTFControl(writer, "ftntj");
                        else if (position.equalsIgnoreCase("sectionbottom")) owner.writeRTFControl(writer, "endnotes");
                        else if (position.equalsIgnoreCase("pagebottom")) owner.writeRTFControl(writer, "ftnbj");
                        else if (position.equalsIgnoreCase("documentbottom")) owner.writeRTFControl(writer, "enddoc");
                        else logMessage(-141, new Object[] {CSSProperties.translateToName(this.kind), position, "skipped"});
                    }
                    else if ((this.owner instanceof RTFOPart) || (this.owner instanceof RTFOPartbreak)) {
                       if (position.equalsIgnoreCase("textbottom")) owner.writeRTFControl(writer, "sftntj");
                       else if (position.equalsIgnoreCase("pagebottom")) owner.writeRTFControl(writer, "sftnbj");
                       else logMessage(-141, new Object[] {CSSProperties.translateToName(this.kind), position, " at part level; skipped"});
                    }
                }
                break;

            case PropertyConstants.kCSS_TableRowGroup:
                // Only head marks a header row.
                if (getPropertyAsString().equalsIgnoreCase("head")) owner.writeRTFControl(writer, "trhdr");
                break;

            case PropertyConstants.kCSS_Codepage:
                // The computed value is written as the integer parameter of cpg.
                owner.writeRTFControl(writer, "cpg", getPropertyAsInt());
                break;

            case PropertyConstants.kCSS_EndnoteStyleType:
                // Endnotes reuse the footnote mapping with an a prefix, or sa for parts; for
                // example decimal gives aftnnar.
                if (this.owner instanceof RTFODocument) owner.writeRTFControl(writer, "a"+getFootnoteStyleTypeRTF());
                else if ((this.owner instanceof RTFOPart) || (this.owner instanceof RTFOPartbreak)) owner.writeRTFControl(writer, "sa"+getFootnoteStyleTypeRTF());
                break;

            case PropertyConstants.kCSS_EndnoteNumberingPolicy:
                {
                    // Endnotes accept only continuous and restartsection; there is no restartpage
                    // here.
                    String restart2 = getPropertyAsString();
                    if (this.owner instanceof RTFODocument) {
                       if (restart2.equalsIgnoreCase("continuous")) owner.writeRTFControl(writer, "aftnrstcont");
                       else if (restart2.equalsIgnoreCase("restartsection")) owner.writeRTFControl(writer, "aftnrestart");
                       else logMessage(-141, new Object[] {CSSProperties.translateToName(this.kind), restart2, "skipped"});
                    }
                    else if ((this.owner instanceof RTFOPart) || (this.owner instanceof RTFOPartbreak)) {
                       if (restart2.equalsIgnoreCase("continuous")) owner.writeRTFControl(writer, "saftnrstcont");
                       else if (restart2.equalsIgnoreCase("restartsection")) owner.writeRTFControl(writer, "saftnrestart");
                       else logMessage(-141, new Object[] {CSSProperties.translateToName(this.kind), restart2, " at part level; skipped"});
                    }
                }
                break;

            case PropertyConstants.kCSS_EndnotePosition:
                {
                    // Same positions as footnotes, with an a prefix for documents and sa for
                    // parts.
                    String position2 = getPropertyAsString();
                    if (this.owner instanceof RTFODocument) {
                       if (position2.equalsIgnoreCase("textbottom")) owner.writeRTFControl(writer, "aftntj");
                       else if (position2.equalsIgnoreCase("sectionbottom")) owner.writeRTFControl(writer, "aendnotes");
                       else if (position2.equalsIgnoreCase("pagebottom")) owner.writeRTFControl(writer, "aftnbj");
                       else if (position2.equalsIgnoreCase("documentbottom")) owner.writeRTFControl(writer, "aenddoc");
                       else logMessage(-141, new Object[] {CSSProperties.translateToName(this.kind), position2, "skipped"});
                    }
                    else if ((this.owner instanceof RTFOPart) || (this.owner instanceof RTFOPartbreak)) {
                       if (position2.equalsIgnoreCase("textbottom")) owner.writeRTFControl(writer, "saftntj");
                       else if (position2.equalsIgnoreCase("pagebottom")) owner.writeRTFControl(writer, "saftnbj");
                       else logMessage(-141, new Object[] {CSSProperties.translateToName(this.kind), position2, " at part level; skipped"});
                    }
                }
                break;

            case PropertyConstants.kCSS_FollowingStyle:
                // Only style definitions of style type 1 that are a general class write snext. The
                // style is looked up by name in the document's stylesheet, and any exception in
                // the lookup, such as an unknown name, is logged instead of thrown.
                if (this.owner instanceof RTFOStyleDefinition) {
                    RTFOStyleDefinition styleDefinition = (RTFOStyleDefinition) this.owner;
                    if (styleDefinition.getStyleType() == 1 && styleDefinition.isGeneralClass()) {
                        String styleName = getPropertyAsString();
                        try {
                            owner.writeRTFControl(writer, "snext", styleDefinition.getOwnerDocument().getStylesheet().getStyleByName(styleName).getStyleNumber());
                        } catch (Exception e) {
                            logMessage("style '" + styleName + "' not found for property " + CSSProperties.translateToName(259));
                        }
                    }
                }
                break;

            case PropertyConstants.kCSS_PageBreakBeforeSymbol:
                {
                    // always writes page for every owner, paragraphs included; only the following
                    // scan is limited to other owners.
                    if (getPropertyAsString().equalsIgnoreCase("always")) owner.writeRTFControl(writer, "page");
                    RTFOBase next = this.owner.getNextObjectInFlow();
                    // Paragraphs are skipped here. Like the break-before branch above, this scan
                    // starts with the next object in the flow.
                    if (!(this.owner instanceof RTFOParagraph)) {
                        while (next != null) {
                            if (next instanceof RTFOTable) {
                                owner.writeRTFControl(writer, "par");
                                break;
                            }
                            if (!((next instanceof RTFOReference) || (next instanceof RTFOTarget) || (next instanceof RTFOFootnote) || (next instanceof RTFOEndnote) || (next instanceof RTFOPageheader) || (next instanceof RTFOPagefooter) || (next instanceof RTFOSection) || (next instanceof RTFOTextbox) || (next instanceof RTFOInserted))) {
                                break;
                            }
                            next = next.getNextObjectInFlow();
                        }
                    }
                }
                break;

            case PropertyConstants.kCSS_ListMarkerFontFamily:
                // List marker kinds are written only when the owner is a ListLevelDefinition.
                if (owner instanceof ListLevelDefinition) owner.writeRTFControl(writer, "f", getPropertyAsFontIndex());
                break;

            case PropertyConstants.kCSS_ListMarkerFontSize:
                // \fs takes half-points, and the rounded Units.HP length is written as is.
                if (owner instanceof ListLevelDefinition) owner.writeRTFControl(writer, "fs", Math.round(getPropertyAsLength(Units.HP)));
                break;

            case PropertyConstants.kCSS_StyleUpdate:
                // Only link writes linkstyles.
                if (getPropertyAsString().equalsIgnoreCase("link")) owner.writeRTFControl(writer, "linkstyles");
                break;

            case PropertyConstants.kCSS_PageNumberingStart:
                // Documents write pgnstart; every other owner writes the section form pgnstarts.
                if (this.owner instanceof RTFODocument) owner.writeRTFControl(writer, "pgnstart", getPropertyAsInt());
                else owner.writeRTFControl(writer, "pgnstarts", getPropertyAsInt());
                break;

            case PropertyConstants.kCSS_PageNumberingMode:
                // Written for every owner; any value other than continue or restart is logged.
                if (getPropertyAsString().equalsIgnoreCase("continue")) owner.writeRTFControl(writer, "pgncont");
                else if (getPropertyAsString().equalsIgnoreCase("restart")) owner.writeRTFControl(writer, "pgnrestart");
                else logMessage("'-ilx-page-numbering-mode': unknown property value '" + getPropertyAsString() + "' - ignored");
                break;

            case PropertyConstants.kCSS_PageNumberingStyle:
                {
                    // alpha and latin are treated as the same; other styles are logged.
                    String numberingStyle = getPropertyAsString();
                    if (numberingStyle.equalsIgnoreCase("decimal")) owner.writeRTFControl(writer, "pgndec");
                    else if (numberingStyle.equalsIgnoreCase("upper-roman")) owner.writeRTFControl(writer, "pgnucrm");
                    else if (numberingStyle.equalsIgnoreCase("lower-roman")) owner.writeRTFControl(writer, "pgnlcrm");
                    else if (numberingStyle.equalsIgnoreCase("upper-latin") || numberingStyle.equalsIgnoreCase("upper-alpha")) owner.writeRTFControl(writer, "pgnucltr");
                    else if (numberingStyle.equalsIgnoreCase("lower-latin") || numberingStyle.equalsIgnoreCase("lower-alpha")) owner.writeRTFControl(writer, "pgnlcltr");
                    else logMessage("'-ilx-page-numbering-style': unsupported property value '" + getPropertyAsString() + "' - ignored");
                }
                break;

            case PropertyConstants.kCSS_PaperOrientation:
                // Landscape is written only for owners that are not documents, in the section
                // form.
                if (getPropertyAsString().equalsIgnoreCase("landscape") && !(owner instanceof RTFODocument)) owner.writeRTFControl(writer, "lndscpsxn");
                break;

            case PropertyConstants.kCSS_FootnoteNumberingStart:
                // Documents use the document word and parts the s-prefixed word; other owners
                // write nothing.
                if (this.owner instanceof RTFODocument) owner.writeRTFControl(writer, "ftnstart", getPropertyAsInt());
                else if ((this.owner instanceof RTFOPart) || (this.owner instanceof RTFOPartbreak)) owner.writeRTFControl(writer, "sftnstart", getPropertyAsInt());
                break;

            case PropertyConstants.kCSS_EndnoteNumberingStart:
                if (this.owner instanceof RTFODocument) owner.writeRTFControl(writer, "aftnstart", getPropertyAsInt());
                else if ((this.owner instanceof RTFOPart) || (this.owner instanceof RTFOPartbreak)) owner.writeRTFControl(writer, "saftnstart", getPropertyAsInt());
                break;

            case PropertyConstants.kCSS_PagePaddingCalculationRef:
                // frompage writes pgbrdropt with 40. Any other value writes the header and footer
                // flags and pgbrdropt with 8.
                if (getPropertyAsString().equalsIgnoreCase("frompage")) {
                    owner.writeRTFControl(writer, "pgbrdropt", 40L);
                } else {
                    owner.writeRTFControl(writer, "pgbrdrhead");
                    owner.writeRTFControl(writer, "pgbrdrfoot");
                    owner.writeRTFControl(writer, "pgbrdropt", 8L);
                }
                break;

            case PropertyConstants.kCSS_OutlineLevel:
                // Levels are shifted down by one, so level 1 writes outlinelevel0; values below 1
                // write nothing.
                if (getPropertyAsInt() >= 1) owner.writeRTFControl(writer, "outlinelevel", getPropertyAsInt() - 1);
                break;

            case PropertyConstants.kCSS_LineNumberingStart:
                owner.writeRTFControl(writer, "linestarts", getPropertyAsInt());
                break;

            case PropertyConstants.kCSS_LineNumberingMode:
                {
                    // Compared case-sensitively, unlike most keywords in this switch. Unknown
                    // values are logged with an empty detail text.
                    String lineNumbering = getPropertyAsString();
                    if (lineNumbering.equals("off")) owner.writeRTFControl(writer, "linemod", 0L);
                    else if (lineNumbering.equals("continue")) owner.writeRTFControl(writer, "linecont");
                    else if (lineNumbering.equals("restart")) owner.writeRTFControl(writer, "linerestart");
                    else if (lineNumbering.equals("page")) owner.writeRTFControl(writer, "lineppage");
                    else logMessage(-141, new Object[] {getName(), lineNumbering, ""});
                }
                break;

            case PropertyConstants.kCSS_LineNumberingDistance:
                // auto writes linex0; any other value writes the distance in Units.TW.
                if (isAuto()) owner.writeRTFControl(writer, "linex", 0L);
                else owner.writeRTFControl(writer, "linex", getPropertyAsTwips());
                break;

            case PropertyConstants.kCSS_LineNumberingInterval:
                owner.writeRTFControl(writer, "linemod", getPropertyAsInt());
                break;

            case PropertyConstants.kCSS_LineNumberingState:
                // Only the exact, case-sensitive suppress writes noline.
                if (getPropertyAsString().equals("suppress")) owner.writeRTFControl(writer, "noline");
                break;

            case PropertyConstants.kCSS_PageSizeWidth:
                // Documents get the paper size and parts the section page size; other owners write
                // nothing.
                if (getOwner() instanceof RTFODocument) owner.writeRTFControl(writer, "paperw", getPropertyAsTwips());
                else if (this.owner instanceof RTFOPart || this.owner instanceof RTFOPartbreak) owner.writeRTFControl(writer, "pgwsxn", getPropertyAsTwips());
                break;

            case PropertyConstants.kCSS_PageSizeHeight:
                if (getOwner() instanceof RTFODocument) owner.writeRTFControl(writer, "paperh", getPropertyAsTwips());
                else if (this.owner instanceof RTFOPart || this.owner instanceof RTFOPartbreak) owner.writeRTFControl(writer, "pghsxn", getPropertyAsTwips());
                break;

            case PropertyConstants.kCSS_ContentRotation:
                {
                    // The angle is taken in Units.DEG and rounded to whole numbers.
                    int rotation = (int) Math.round(getPropertyAsAngle(Units.DEG));
                    // Paragraph-like owners accept only the exact angles 0, 90 and 270 and ignore
                    // other angles without logging. Other owners compare the angle modulo 360 with
                    // a margin either side; for example 365 gives 5 and cltxlrtb, and 100 gives
                    // cltxbtlr.
                    if ((owner instanceof RTFOParagraph) || ((owner instanceof RTFOStyleDefinition) && (((RTFOStyleDefinition) owner).getStyleType() == 1))) {
                        if (rotation == 0) owner.writeRTFControl(writer, "frmtxlrtb");
                        else if (rotation == 90) owner.writeRTFControl(writer, "frmtxbtlr");
                        else if (rotation == 270) owner.writeRTFControl(writer, "frmtxtbrl");
                    } else {
                        // tolerance of 20 degrees
                        if (Math.abs(rotation % 360) <= 20) owner.writeRTFControl(writer, "cltxlrtb");
                        else if (Math.abs(rotation % 360 - 90) <= 20) owner.writeRTFControl(writer, "cltxbtlr");
                        else if (Math.abs(rotation % 360 - 270) <= 20) owner.writeRTFControl(writer, "cltxtbrl");
                        else logMessage(-174, new Object[] {"unsupported value for textbox content flow rotation: " + rotation + "deg (only 0deg, 90deg and 270deg are supported) -  discarded"});
                    }
                }
                break;

            case PropertyConstants.kCSS_PositionReferenceHorizontal:
                // Only paragraph-like owners write the horizontal frame reference; unknown values
                // are logged with the property name.
                if ((owner instanceof RTFOParagraph) || ((owner instanceof RTFOStyleDefinition) && (((RTFOStyleDefinition) owner).getStyleType() == 1))) {
                    String reference = getPropertyAsString();
                    if (reference.equalsIgnoreCase("page")) owner.writeRTFControl(writer, "phpg");
                    else if (reference.equalsIgnoreCase("margin")) owner.writeRTFControl(writer, "phmrg");
                    else if (reference.equalsIgnoreCase("column")) owner.writeRTFControl(writer, "phcol");
                    else logMessage("'" + CSSProperties.translateToName(kind) + "': unknown property value '" + reference + "' - ignored");
                }
                break;

            case PropertyConstants.kCSS_PositionReferenceVertical:
                // Same handling as the horizontal reference, with paragraph as the third accepted
                // value.
                if ((owner instanceof RTFOParagraph) || ((owner instanceof RTFOStyleDefinition) && (((RTFOStyleDefinition) owner).getStyleType() == 1))) {
                    String reference = getPropertyAsString();
                    if (reference.equalsIgnoreCase("page")) owner.writeRTFControl(writer, "pvpg");
                    else if (reference.equalsIgnoreCase("margin")) owner.writeRTFControl(writer, "pvmrg");
                    else if (reference.equalsIgnoreCase("paragraph")) owner.writeRTFControl(writer, "pvpara");
                    else logMessage("'" + CSSProperties.translateToName(kind) + "': unknown property value '" + reference + "' - ignored");
                }
                break;

            case PropertyConstants.kCSS_VerticalAlignment:
                // none writes nothing and is not logged; inline writes posyil.
                if ((owner instanceof RTFOParagraph) || ((owner instanceof RTFOStyleDefinition) && (((RTFOStyleDefinition) owner).getStyleType() == 1))) {
                    String alignment = getPropertyAsString();
                    if (alignment.equalsIgnoreCase("top")) owner.writeRTFControl(writer, "posyt");
                    else if (alignment.equalsIgnoreCase("middle")) owner.writeRTFControl(writer, "posyc");
                    else if (alignment.equalsIgnoreCase("bottom")) owner.writeRTFControl(writer, "posyb");
                    else if (alignment.equalsIgnoreCase("inside")) owner.writeRTFControl(writer, "posyin");
                    else if (alignment.equalsIgnoreCase("outside")) owner.writeRTFControl(writer, "posyout");
                    else if (alignment.equalsIgnoreCase("inline")) owner.writeRTFControl(writer, "posyil");
                    else if (!alignment.equalsIgnoreCase("none")) logMessage("'" + CSSProperties.translateToName(kind) + "': unknown property value '" + alignment + "' - ignored");
                }
                break;

            case PropertyConstants.kCSS_HorizontalAlignment:
                // Same scheme as the vertical alignment, writing the horizontal position words.
                if ((owner instanceof RTFOParagraph) || ((owner instanceof RTFOStyleDefinition) && (((RTFOStyleDefinition) owner).getStyleType() == 1))) {
                    String alignment = getPropertyAsString();
                    if (alignment.equalsIgnoreCase("left")) owner.writeRTFControl(writer, "posxl");
                    else if (alignment.equalsIgnoreCase("center")) owner.writeRTFControl(writer, "posxc");
                    else if (alignment.equalsIgnoreCase("right")) owner.writeRTFControl(writer, "posxr");
                    else if (alignment.equalsIgnoreCase("inside")) owner.writeRTFControl(writer, "posxi");
                    else if (alignment.equalsIgnoreCase("outside")) owner.writeRTFControl(writer, "posxo");
                    else if (!alignment.equalsIgnoreCase("none")) logMessage("'" + CSSProperties.translateToName(kind) + "': unknown property value '" + alignment + "' - ignored");
                }
                break;

            case PropertyConstants.kCSS_DefaultTabWidth:
                // The default tab width is written rounded to whole units, in Units.TW.
                owner.writeRTFControl(writer, "deftab", Math.round(getPropertyAsLength(Units.TW)));
                break;

            case PropertyConstants.kCSS_ListMarkerColor:
                // Written only for list level owners, with the color table index.
                if (owner instanceof ListLevelDefinition) owner.writeRTFControl(writer, "cf", getPropertyAsColorIndex());
                break;

            case PropertyConstants.kCSS_SectionVerticalAlign:
                // Only part owners write this; any unknown value falls back to vertalt without
                // logging.
                if ((owner instanceof RTFOPart) || (owner instanceof RTFOPartbreak)) {
                    String alignment = getPropertyAsString();
                    if (alignment.equalsIgnoreCase("top")) {
                        owner.writeRTFControl(writer, "vertalt");
                    } else if (alignment.equalsIgnoreCase("middle")) {
                        owner.writeRTFControl(writer, "vertalc");
                    } else if (alignment.equalsIgnoreCase("bottom")) {
                        owner.writeRTFControl(writer, "vertal");
                        owner.writeRTFControl(writer, "vertalb");
                    } else if (alignment.equalsIgnoreCase("justify")) {
                        owner.writeRTFControl(writer, "vertalj");
                    } else {
                        owner.writeRTFControl(writer, "vertalt");
                    }
                }
                break;

            case PropertyConstants.kCSS_BasedOn:
                // Same lookup and logging as the following-style branch, writing sbasedon.
                if (this.owner instanceof RTFOStyleDefinition) {
                    RTFOStyleDefinition styleDefinition = (RTFOStyleDefinition) this.owner;
                    if (styleDefinition.getStyleType() == 1 && styleDefinition.isGeneralClass()) {
                        String styleName = getPropertyAsString();
                        try {
                            owner.writeRTFControl(writer, "sbasedon", styleDefinition.getOwnerDocument().getStylesheet().getStyleByName(styleName).getStyleNumber());
                        } catch (Exception e) {
                            logMessage("style '" + styleName + "' not found for property " + CSSProperties.translateToName(309));
                        }
                    }
                }
                break;

            case PropertyConstants.kCSS_BorderBetweenWidth:
                // Same gating and halving as the side widths, keyed on the between-border style.
                if (!inlineCharacteristics.getPropertyAsString(PropertyConstants.kCSS_BorderBetweenStyle, "none").equalsIgnoreCase("hidden") && !inlineCharacteristics.getPropertyAsString(PropertyConstants.kCSS_BorderBetweenStyle, "none").equalsIgnoreCase("none")) {
                    long borderWidth = this.getPropertyAsTwips();
                    if (borderWidth > 75L) {
                        owner.writeRTFControl(writer, "brdrw", ((borderWidth / 2) > 75L)? 75L : (borderWidth / 2));
                        owner.writeRTFControl(writer, "brdrth");
                    }
                    else owner.writeRTFControl(writer, "brdrw", borderWidth);
                }
                break;

            case PropertyConstants.kCSS_BorderBarWidth:
                // Same gating and halving as the side widths, keyed on the bar-border style.
                if (!inlineCharacteristics.getPropertyAsString(PropertyConstants.kCSS_BorderBarStyle, "none").equalsIgnoreCase("hidden") && !inlineCharacteristics.getPropertyAsString(PropertyConstants.kCSS_BorderBarStyle, "none").equalsIgnoreCase("none")) {
                    long borderWidth = this.getPropertyAsTwips();
                    if (borderWidth > 75L) {
                        owner.writeRTFControl(writer, "brdrw", ((borderWidth / 2) > 75L)? 75L : (borderWidth / 2));
                        owner.writeRTFControl(writer, "brdrth");
                    }
                    else owner.writeRTFControl(writer, "brdrw", borderWidth);
                }
                break;

            case PropertyConstants.kCSS_StyleSortMethod:
                // Case-sensitive match to sort method numbers 0 to 4 for document owners; unknown
                // values write nothing.
                if (owner instanceof RTFODocument) {
                    if (getPropertyAsString().equals("alphabetic")) owner.writeRTFControl(writer, "stylesortmethod", 0L);
                    else if (getPropertyAsString().equals("priority")) owner.writeRTFControl(writer, "stylesortmethod", 1L);
                    else if (getPropertyAsString().equals("font")) owner.writeRTFControl(writer, "stylesortmethod", 2L);
                    else if (getPropertyAsString().equals("base-style")) owner.writeRTFControl(writer, "stylesortmethod", 3L);
                    else if (getPropertyAsString().equals("type")) owner.writeRTFControl(writer, "stylesortmethod", 4L);
                }
                break;

            case PropertyConstants.kCSS_StyleFilter:
                // Builds the flag bits from keywords in the specified text. numbering and table
                // use containsKeyword because they also occur inside direct-numbering and
                // direct-table; all other keywords use plain contains. For example used
                // direct-table gives 0x800 | 8 = 0x808.
                if (owner instanceof RTFODocument) {
                    // bit field of the style filter
                    int filterFlags = 0;
                    if (getPropertyAsString().contains("document")) filterFlags |= 0x100;
                    if (getPropertyAsString().contains("custom")) filterFlags |= 0x200;
                    if (getPropertyAsString().contains("latent")) filterFlags |= 0x400;
                    if (getPropertyAsString().contains("used")) filterFlags |= 0x800;
                    if (getPropertyAsString().contains("reveal-headings")) filterFlags |= 0x2000;
                    if (containsKeyword(getPropertyAsString(), "numbering")) filterFlags |= 0x4000;
                    if (containsKeyword(getPropertyAsString(), "table")) filterFlags |= 0x8000;
                    if (getPropertyAsString().contains("direct-character")) filterFlags |= 1;
                    if (getPropertyAsString().contains("direct-paragraph")) filterFlags |= 2;
                    if (getPropertyAsString().contains("direct-numbering")) filterFlags |= 4;
                    if (getPropertyAsString().contains("direct-table")) filterFlags |= 8;
                    if (getPropertyAsString().contains("include-reset")) filterFlags |= 0x10;
                    if (getPropertyAsString().contains("h1-h3")) filterFlags |= 0x20;
                    if (getPropertyAsString().contains("visible")) filterFlags |= 0x40;
                    if (getPropertyAsString().contains("show-alternate-name")) filterFlags |= 0x80;
                    // Written as a starred destination group holding the flags formatted by
                    // Utility.toHexString with width 4.
                    owner.writeOpenGroup(writer);
                    owner.writeRTFControlAsterisk(writer, "wgrffmtfilter");
                    owner.writeLiteral(writer, " " + Utility.toHexString(filterFlags, 4, true));
                    owner.writeCloseGroup(writer);
                }
                break;

            case PropertyConstants.kCSS_TitlePage:
                // A true value writes titlepg for every owner type.
                if (getPropertyAsBoolean()) owner.writeRTFControl(writer, "titlepg");
                break;

            case PropertyConstants.kCSS_ListMarkerFontWeight:
                // Reuses the weight mapping of font-weight for list markers.
                if (owner instanceof ListLevelDefinition) {
                    Pair weight = getRTFFontWeight(getPropertyAsString());
                    owner.writeRTFControl(writer, (String) weight.first(), (String) weight.second());
                }
                break;

            default:
                break;
        }
    }
    
    /**
     * @see #getSpecifiedValue()
     */
    @Override
    public String toString() {
        // Synthetic properties get a leading asterisk. The text uses the specified value, and
        // equals compares it when the other object is not a property.
        return "{" + ((isSynthetic() ? "*" : "")) + CSSProperties.translateToName(this.kind) + "=" + this.specifiedValue.getAsString() + "}";
    }
}
