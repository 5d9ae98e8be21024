/*
 * Implements the arithmetic operators and built-in functions used when evaluating attribute
 * expressions over CssValue operands. The add, subtract and modulo methods first pass both
 * operands through simplify, then require two AbsoluteLength values with equal exponent or two
 * Percentage values. The multiply and divide methods work on the raw operands and combine
 * exponents instead of requiring them to match. callFunction dispatches on the function name, and
 * resolveName turns identifiers into values. Both resolveName and the ILref branch read
 * ExpressionEvaluator.getCurrentProperty(), so the evaluator must have a current property set
 * before they run.
 */
package de.lanrovia.xsl.parser;

import de.lanrovia.util.UnitConverter;
import de.lanrovia.xsl.AttributeExpression;
import de.lanrovia.xsl.Color2;
import de.lanrovia.xsl.CssValue;
import de.lanrovia.xsl.FormattingContext;
import de.lanrovia.xsl.Percentage;
import de.lanrovia.xsl.PropertyStack;
import de.lanrovia.xsl.XslException;
import de.lanrovia.xsl.AbsoluteLength;
import de.lanrovia.xsl.RelativeLength;

import java.util.Vector;

public class ExprOps {

	// --- (sort-independent) objects
	static public String simpleNameOf(Object o) {
		CssValue ret = null;
		String fullName = o.getClass().getName();
		// Keeps only the text after the last dot, so "de.lanrovia.xsl.Percentage" becomes
		// "Percentage". A name with no dot gives lastIndexOf -1, and -1+1 = 0 keeps the whole
		// name.
		String simpleName = fullName.substring(fullName.lastIndexOf(".")+1);
		return simpleName;
	}
	
	// --- Percentage / RelativeLength / AbsoluteLength --> absolute value
	static public CssValue simplify (CssValue cssValue) throws XslException {
		CssValue ret = null;
		// Only these three sorts are handled; any other CssValue falls through and yields null,
		// which callers treat as an incompatible sort.
		if (cssValue instanceof Percentage) {
			ret = ((Percentage) cssValue).toAbsolute();
		} else if (cssValue instanceof RelativeLength) {
			ret = ((RelativeLength) cssValue).toAbsolute();
		} else if (cssValue instanceof AbsoluteLength) {
			ret = (AbsoluteLength) cssValue;
		}
		return ret;
	}

	// simple operatoren
	static public CssValue add(CssValue cssValue1, CssValue cssValue2) throws XslException {
		CssValue ret = null;
		CssValue a1 = simplify(cssValue1);
		CssValue a2 = simplify(cssValue2);
		// After simplify, a Percentage operand may still be a Percentage or may have become an
		// AbsoluteLength, so which branch matches depends on what toAbsolute returns.
		if ((a1 instanceof AbsoluteLength) && (a2 instanceof AbsoluteLength)) {
			// Sums keep the unit exponent unchanged, so 2 (exp 1) + 3 (exp 1) gives 5 (exp 1),
			// while 2 (exp 1) + 3 (exp 2) is rejected here.
			if (((AbsoluteLength) a1).getExponent() != ((AbsoluteLength) a2).getExponent()) {
				throw new XslException("Unequal powers in \"" + cssValue1.toString() + " + " + cssValue2.toString() + "\"    ["+a1.toString() + " + " + a2.toString() + "]");
			} else {
				double val =((AbsoluteLength) a1).getLength() + ((AbsoluteLength) a2).getLength();
				int exp = ((AbsoluteLength) a1).getExponent();
				ret = new AbsoluteLength(val, exp);
			}
		} else if ((a1 instanceof Percentage) && (a2 instanceof Percentage)) {
				double val =((Percentage) a1).getValue() + ((Percentage) a2).getValue();
				ret = new Percentage(val);
		} else {
			// The message names the sorts of the original operands, not the simplified ones. The
			// bracketed simplified form is appended only when simplify produced a value for both
			// operands, because a1 or a2 may be null.
			String msg = "Incompatible sorts \"" + simpleNameOf(cssValue1) + "\" and \"" + simpleNameOf(cssValue2) + "\" in \"" + cssValue1.toString() + " + " + cssValue2.toString() +"\"";
			if (a1 != null && a2 != null) {
				msg += "    ["+a1.toString() + " + " + a2.toString() + "]";
			}
			throw new XslException(msg);
		}
		return ret;
	}

	static public CssValue subtract(CssValue cssValue1, CssValue cssValue2) throws XslException {
		CssValue ret = null;
		CssValue a1 = simplify(cssValue1);
		CssValue a2 = simplify(cssValue2);
		// Same sort and exponent rules as add, with the lengths subtracted: 5 (exp 1) - 7 (exp 1)
		// gives -2 (exp 1).
		if ((a1 instanceof AbsoluteLength) && (a2 instanceof AbsoluteLength)) {
			if (((AbsoluteLength) a1).getExponent() != ((AbsoluteLength) a2).getExponent()) {
				throw new XslException("Unequal powers in \"" + cssValue1.toString() + " - " + cssValue2.toString() + "\"    ["+a1.toString() + " - " + a2.toString() + "]");
			} else {
				double val =((AbsoluteLength) a1).getLength() - ((AbsoluteLength) a2).getLength();
				int exp = ((AbsoluteLength) a1).getExponent();
				ret = new AbsoluteLength(val, exp);
			}
		} else if ((a1 instanceof Percentage) && (a2 instanceof Percentage)) {
				double val =((Percentage) a1).getValue() - ((Percentage) a2).getValue();
				ret = new Percentage(val);
		} else {
			String msg = "Incompatible sorts \"" + simpleNameOf(cssValue1) + "\" and \"" + simpleNameOf(cssValue2) + "\" in \"" + cssValue1.toString() + " - " + cssValue2.toString() +"\"";
			if (a1 != null && a2 != null) {
				msg += "    ["+a1.toString() + " - " + a2.toString() + "]";
			}
			throw new XslException(msg);
		}
		return ret;
	}

	static public CssValue modulo(CssValue cssValue1, CssValue cssValue2) throws XslException {
		CssValue ret = null;
		CssValue a1 = simplify(cssValue1);
		CssValue a2 = simplify(cssValue2);
		if ((a1 instanceof AbsoluteLength) && (a2 instanceof AbsoluteLength)) {
			if (((AbsoluteLength) a1).getExponent() != ((AbsoluteLength) a2).getExponent()) {
				throw new XslException("Unequal powers in \"" + cssValue1.toString() + " mod " + cssValue2.toString() + "\"    ["+a1.toString() + " mod " + a2.toString() + "]");
			} else {
				// Java's % on doubles keeps the sign of the dividend, so -7 mod 3 gives -1. A zero
				// divisor yields NaN rather than an exception.
				double val =((AbsoluteLength) a1).getLength() % ((AbsoluteLength) a2).getLength();
				int exp = ((AbsoluteLength) a1).getExponent();
				ret = new AbsoluteLength(val, exp);
			}
		} else if ((a1 instanceof Percentage) && (a2 instanceof Percentage)) {
				double val =((Percentage) a1).getValue() % ((Percentage) a2).getValue();
				ret = new Percentage(val);
		} else {
			String msg = "Incompatible sorts \"" + simpleNameOf(cssValue1) + "\" and \"" + simpleNameOf(cssValue2) + "\" in \"" + cssValue1.toString() + " mod " + cssValue2.toString() +"\"";
			if (a1 != null && a2 != null) {
				msg += "    ["+a1.toString() + " mod " + a2.toString() + "]";
			}
			throw new XslException(msg);
		}
		return ret;
	}
	
	// komplexe operatoren
	static public CssValue multiply(CssValue cssValue1, CssValue cssValue2) throws EvaluationException {
		CssValue ret = null;
		// Lengths multiply and exponents add, so 2 (exp 1) * 3 (exp 1) gives 6 (exp 2).
		if ((cssValue1 instanceof AbsoluteLength) && (cssValue2 instanceof AbsoluteLength)) {
			ret = new AbsoluteLength();
			((AbsoluteLength) ret).setLength(((AbsoluteLength) cssValue1).getLength() * ((AbsoluteLength) cssValue2).getLength());
			((AbsoluteLength) ret).setExponent(((AbsoluteLength) cssValue1).getExponent() +((AbsoluteLength) cssValue2).getExponent());
		} else if ((cssValue1 instanceof Percentage) && (cssValue2 instanceof Percentage)) {
			ret = new Percentage(((Percentage) cssValue1).getValue() * ((Percentage) cssValue2).getValue());
		} else if ((cssValue1 instanceof Percentage) && (cssValue2 instanceof AbsoluteLength)) {
			ret = new AbsoluteLength();
			((AbsoluteLength) ret).setLength(((Percentage) cssValue1).getValue() * ((AbsoluteLength) cssValue2).getLength());
			((AbsoluteLength) ret).setExponent(((AbsoluteLength) cssValue2).getExponent());
		} else if ((cssValue1 instanceof AbsoluteLength) && (cssValue2 instanceof Percentage)) {
			ret = new AbsoluteLength();
			((AbsoluteLength) ret).setLength(((AbsoluteLength) cssValue1).getLength() * ((Percentage) cssValue2).getValue());
			((AbsoluteLength) ret).setExponent(((AbsoluteLength) cssValue1).getExponent());
		} else {
			throw new EvaluationException("Incompatible sorts \"" + simpleNameOf(cssValue1) + "\" and \"" + simpleNameOf(cssValue2) + "\" in \"" + cssValue1.toString() + " * " + cssValue2.toString() +"\"");
		}
		return ret;
	}
	
	// komplexe operatoren
	static public CssValue divide(CssValue cssValue1, CssValue cssValue2) throws EvaluationException {
		CssValue ret = null;
		if ((cssValue1 instanceof AbsoluteLength) && (cssValue2 instanceof AbsoluteLength)) {
			// 6 (exp 2) div 3 (exp 1) gives 2 (exp 1). A zero length divisor follows double rules
			// and gives Infinity or NaN.
			ret = new AbsoluteLength();
			((AbsoluteLength) ret).setLength(((AbsoluteLength) cssValue1).getLength() / ((AbsoluteLength) cssValue2).getLength());
			((AbsoluteLength) ret).setExponent(((AbsoluteLength) cssValue1).getExponent() - ((AbsoluteLength) cssValue2).getExponent());
		} else if ((cssValue1 instanceof Percentage) && (cssValue2 instanceof Percentage)) {
			ret = new Percentage(((Percentage) cssValue1).getValue() / ((Percentage) cssValue2).getValue());
		} else if ((cssValue1 instanceof Percentage) && (cssValue2 instanceof AbsoluteLength)) {
			// The Percentage has exponent 0, so the result exponent is 0 minus the length's
			// exponent: a value of 50 div 2 (exp 1) gives 25 (exp -1).
			ret = new AbsoluteLength();
			((AbsoluteLength) ret).setLength(((Percentage) cssValue1).getValue() / ((AbsoluteLength) cssValue2).getLength());
			((AbsoluteLength) ret).setExponent(-((AbsoluteLength) cssValue2).getExponent());
		} else if ((cssValue1 instanceof AbsoluteLength) && (cssValue2 instanceof Percentage)) {
			ret = new AbsoluteLength();
			((AbsoluteLength) ret).setLength(((AbsoluteLength) cssValue1).getLength() / ((Percentage) cssValue2).getValue());
			((AbsoluteLength) ret).setExponent(((AbsoluteLength) cssValue1).getExponent());
		} else {
			throw new EvaluationException("Incompatible sorts \"" + simpleNameOf(cssValue1) + "\" and \"" + simpleNameOf(cssValue2) + "\" in \"" + cssValue1.toString() + " div " + cssValue2.toString() +"\"");
		}
		return ret;
	}
	
	// call function
	static public CssValue callFunction(String n, Vector args) throws XslException {
		CssValue r = null;
		
		if (n.equals("ILref")) {
			if (args.size() != 1) {
				throw new XslException("ILref: wrong number of arguments");
			}
			AttributeExpression ae = null;
			try {
				ae = (AttributeExpression) args.get(0);
			} catch (ClassCastException e) {
				throw new XslException("ILref : invalid argument type");
			}
			// Looks the property up in the formatting context of the evaluator's current property,
			// using the argument's text as the name.
			FormattingContext c = ExpressionEvaluator.getCurrentProperty().getFormattingContext();
			// When there is no formatting context, or the property is not found, r stays null and
			// ILref returns null.
			if (c != null) {
				PropertyStack psl = c.findProperty(ae.toString());
				if (psl != null) {

					// Returns the entry at index 1 of the property's stack.
					r = psl.getValueAt(1);

				} else {
					r = null;
				}
			}

		} else if (n.equals("ilconvert")) { // ilconvert(unit_pow, unit, len_in)
			if (args.size() != 3) {
				throw new XslException("ilconvert: wrong number of arguments");
			}
			AbsoluteLength l_in = null;
			AttributeExpression unit = null;
			AbsoluteLength unit_pow = null;
			// Arguments are positional: unit power, unit name, input length.
			try {
				unit_pow = (AbsoluteLength) args.get(0);
				unit = (AttributeExpression) args.get(1);
				l_in = (AbsoluteLength) args.get(2);
			} catch (ClassCastException e) {
				// skip
				r = (CssValue) args.get(2);
			}
			if (r == null) {
				UnitConverter converter = new UnitConverter();
				// The unit power is truncated to an int, so 2.9 becomes 2. The converted string is
				// wrapped as an AttributeExpression rather than a length.
				String l_out = converter.convertString(l_in.getLength(), 5, UnitConverter.getUnit(unit.toString()), (int) unit_pow.getLength());
				r = new AttributeExpression(l_out);
			}

		} else if (n.equals("floor")) {
			if (args.size() != 1) {
				throw new XslException("floor: wrong number of arguments");
			}
			AbsoluteLength l_in = null;
			AbsoluteLength l_out = null;
			try {
				l_in = (AbsoluteLength) args.get(0);
			} catch (ClassCastException e) {
				throw new XslException("floor : invalid argument type");
			}
			// floor, ceiling, round and abs accept only plain numbers with exponent 0. For
			// example, floor(-2.5) gives -3 and ceiling(-2.5) gives -2.
			if (l_in.getExponent() != 0) {
				throw new XslException("floor : pow != 0");
			}
			l_out = new AbsoluteLength();
			l_out.setLength(Math.floor(l_in.getLength()));
			l_out.setExponent(l_in.getExponent());
			r = l_out;
		
		} else if (n.equals("ceiling")) {
			if (args.size() != 1) {
				throw new XslException("ceiling: wrong number of arguments");
			}
			AbsoluteLength l_in = null;
			AbsoluteLength l_out = null;
			try {
				l_in = (AbsoluteLength) args.get(0);
			} catch (ClassCastException e) {
				throw new XslException("ceiling : invalid argument type");
			}
			if (l_in.getExponent() != 0) {
				throw new XslException("ceiling : pow != 0");
			}
			l_out = new AbsoluteLength();
			l_out.setLength(Math.ceil(l_in.getLength()));
			l_out.setExponent(l_in.getExponent());
			r = l_out;
		
		} else if (n.equals("round")) {
			// round(len_in)
			if (args.size() != 1) {
				throw new XslException("round: wrong number of arguments");
			}
			AbsoluteLength l_in = null;
			AbsoluteLength l_out = null;
			try {
				l_in = (AbsoluteLength) args.get(0);
			} catch (ClassCastException e) {
				throw new XslException("round : invalid argument type");
			}
			if (l_in.getExponent() != 0) {
				throw new XslException("round : pow != 0");
			}
			l_out = new AbsoluteLength();
			// Math.rint rounds halves to the even neighbour, so 2.5 becomes 2.0 and 3.5 becomes
			// 4.0.
			l_out.setLength(Math.rint(l_in.getLength()));
			l_out.setExponent(l_in.getExponent());
			r = l_out;
		
		} else if (n.equals("abs")) {
			// abs(len_in)
			if (args.size() != 1) {
				throw new XslException("abs: wrong number of arguments");
			}
			AbsoluteLength l_in = null;
			AbsoluteLength l_out = null;
			try {
				l_in = (AbsoluteLength) args.get(0);
			} catch (ClassCastException e) {
				throw new XslException("abs : invalid argument type");
			}
			if (l_in.getExponent() != 0) {
				throw new XslException("abs : pow != 0");
			}
			l_out = new AbsoluteLength();
			l_out.setLength(Math.abs(l_in.getLength()));
			l_out.setExponent(l_in.getExponent());
			r = l_out;
		
		} else if (n.equals("min")) {
			if (args.size() != 2) {
				throw new XslException("min: wrong number of arguments");
			}
			AbsoluteLength l_1 = null;
			AbsoluteLength l_2 = null;
			AbsoluteLength l_out = null;
			try {
				l_1 = (AbsoluteLength) args.get(0);
				l_2 = (AbsoluteLength) args.get(1);
			} catch (ClassCastException e) {
				throw new XslException("min : invalid argument type");
			}
			// Both values must have the same exponent. The result exponent is taken from the
			// second argument, which equals the first once this check passes.
			if (l_2.getExponent() != l_1.getExponent()) {
				throw new XslException("min : both arguments must have the same unit power.");
			}
			l_out = new AbsoluteLength();
			l_out.setLength(Math.min(l_1.getLength(), l_2.getLength()));
			l_out.setExponent(l_2.getExponent());
			r = l_out;
		
		} else if (n.equals("max")) {
			if (args.size() != 2) {
				throw new XslException("max: wrong number of arguments");
			}
			AbsoluteLength l_1 = null;
			AbsoluteLength l_2 = null;
			AbsoluteLength l_out = null;
			try {
				l_1 = (AbsoluteLength) args.get(0);
				l_2 = (AbsoluteLength) args.get(1);
			} catch (ClassCastException e) {
				throw new XslException("max : invalid argument type");
			}
			if (l_2.getExponent() != l_1.getExponent()) {
				throw new XslException("max : both arguments must have the same unit power.");
			}
			l_out = new AbsoluteLength();
			l_out.setLength(Math.max(l_1.getLength(), l_2.getLength()));
			l_out.setExponent(l_2.getExponent());
			r = l_out;
		
		} else if (n.equals("rgb")) {
			if (args.size() != 3) {
				throw new XslException("rgb: wrong number of arguments");
			}
			// These casts are unchecked: a non-CssValue argument raises ClassCastException instead
			// of an XslException.
			CssValue l_1 = (CssValue) args.get(0);
			CssValue l_2 = (CssValue) args.get(1);
			CssValue l_3 = (CssValue) args.get(2);
			
			// The three arguments are passed to Color2 in reverse order: third, second, first.
			r = new Color2(l_3, l_2, l_1);
		
		} else {
			throw new XslException("unknown method " + n);
		}
		
		return r;
	}
	
	static public CssValue resolveName(String n ) {
		CssValue ret = null;
		// Resolves the identifier through the current property. When the lookup returns null, the
		// name itself becomes the value as an AttributeExpression, so unknown identifiers pass
		// through as literal text.
		ret = ExpressionEvaluator.getCurrentProperty().lookup(n);
		if (ret != null) {
			// result unused; called only for its side effects
			ret.toString(); 
		} else {
			ret = new AttributeExpression(n);
		}
		return ret;
	}
}
