/*
 * Tests Calculator.calculate on expression strings and AttributeTable on attribute values, judging
 * results by Numeric values or by their toString form. Lengths come back in twips, with 1pt = 20tw
 * and 1in = 1440tw as the cases below bear out, and a "^n" suffix marks a power above one. Errors
 * come back as null. Each test builds its own Context. The AttributeTable tests push a stack,
 * buffer pairs, set them, compute, read and pop, in that order.
 */
package de.lanrovia.xsl.calculator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanrovia.xsl.AttributeTable;
import de.lanrovia.xsl.Context;
import de.lanrovia.xsl.Expression;
import de.lanrovia.xsl.Numeric;
import de.lanrovia.xsl.Value;
import org.junit.jupiter.api.Test;

class CalculatorTest {
    private static Value eval(String expression, Context context) {
        return Calculator.calculate(new Expression(expression), context);
    }

    private static Context context() {
        // A Context with only a name; tests needing percent or em references set them afterwards.
        return new Context("test", null, null);
    }

    @Test
    void lengthExpressionInTwips() {
        // 3pt + 1in = 60 + 1440 = 1500tw, doubled to 3000tw; getPow 1 marks a plain length rather
        // than an area.
        Numeric n = (Numeric) eval("2 * (3pt + 1in)", context());
        assertEquals(3000.0, n.getValue(), 1e-9);
        assertEquals(1, n.getPow());
    }

    @Test
    void precedenceAssociativityAndSign() {
        // Left associativity: (8-3)-2 = 3 and (8/4)/2 = 1, where right grouping would give 7 and
        // 4.
        assertEquals("3.0", eval("8 - 3 - 2", context()).toString());
        assertEquals("1.0", eval("8 div 4 div 2", context()).toString());
        assertEquals("1.0", eval("7 mod 3", context()).toString());
        assertEquals("-60.0tw", eval("-3pt", context()).toString());
        // Units multiply with the values: 40tw * 200tw = 8000tw with the power raised to 2.
        assertEquals("8000.0tw^2", eval("2pt * 10pt", context()).toString());
    }

    @Test
    void functionsColorsAndKeywords() {
        assertEquals("60.0tw", eval("max(2pt, 3pt)", context()).toString());
        assertEquals("#ff0000", eval("rgb(255, 0, 0)", context()).toString());
        assertEquals("inherit", eval("inherit", context()).toString());
        assertEquals("Times New Roman", eval("\"Times New Roman\"", context()).toString());
    }

    @Test
    void shortHexColorDoublesEachDigit() {
        // Each digit of a three-digit hex colour is doubled, so a becomes aa.
        assertEquals("#aabbcc", eval("#abc", context()).toString());
    }

    @Test
    void percentAndEmAgainstReferenceValues() throws Exception {
        Context c = context();
        c.setPercentageReferenceValue(new Numeric("10pt"));
        c.setRelativeReferenceValue(new Numeric("12pt"));
        // 50% of the 10pt reference is 5pt = 100tw, and adding 1pt = 20tw gives 120tw.
        assertEquals("120.0tw", eval("50% + 1pt", c).toString());
        // 2em is twice the 12pt reference, 24pt = 480tw.
        assertEquals("480.0tw", eval("2em + 0pt", c).toString());
    }

    @Test
    void errorsGiveNullAndText() {
        assertNull(eval("1pt + 2", context()));
        // The error state is read through a fresh Calculator, so these checks depend on the state
        // set by the last calculate call still being visible there.
        assertTrue(new Calculator().isExceptionOccured());
        assertTrue(new Calculator().getExceptionText().startsWith("Exception: Unequal powers"));
        assertNull(eval("'a' * 2", context()));
        assertTrue(new Calculator().getExceptionText().startsWith("Semantik error: Incompatible sorts"));
        // "^" is not taken as an operator, so the expression fails and gives null.
        assertNull(eval("3 ^ 2", context()));
    }

    @Test
    void attributeTableComputesShorthands() throws Exception {
        AttributeTable table = new AttributeTable();
        table.pushAttributeStacks("root");
        table.bufferAttributeNameValuePair("padding", "12pt");
        table.setBufferedAttributeNameValuePairs();
        table.computeAndSetValues();
        // The padding shorthand fills padding-top, and 12pt gives 240tw at stack level 0.
        assertEquals("240.0tw", table.getAttributeStack("padding-top").getComputedValue(0).toString());
        table.popAttributeStacks();
    }

    @Test
    void contentHeightInEmScalesByTheFontSize() throws Exception {
        AttributeTable table = new AttributeTable();
        table.pushAttributeStacks("root");
        table.bufferAttributeNameValuePair("font-size", "12pt");
        table.bufferAttributeNameValuePair("content-height", "2em");
        table.setBufferedAttributeNameValuePairs();
        table.computeAndSetValues();
        // em here scales by the font-size set on the same element: 2 * 12pt = 24pt = 480tw.
        assertEquals("480.0tw", String.valueOf(table.getAttributeStack("content-height").getComputedValue(0)));
        table.popAttributeStacks();
    }
}
