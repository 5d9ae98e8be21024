/*
 * Parses one expression statement from a string, executes it with a null context and compares the
 * result's string form. Whole numbers print without a decimal part, e.g. 14, and others with one,
 * e.g. 2.5.
 */
package de.lanrovia.upcast.upl.ast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.lanrovia.upcast.upl.core.TokenStream;
import de.lanrovia.upcast.upl.core.UplParser;
import de.lanrovia.upcast.upl.val.UPLList;
import de.lanrovia.upcast.upl.val.UPLValue;
import org.junit.jupiter.api.Test;

/** Expressions without variables or function calls, evaluated without a node context. */
class ExpressionTest {

    private static UPLValue value(String expression) throws Exception {
        // execute gets null as context, so these expressions must not need a node.
        return new UplParser(new TokenStream(expression, "expr")).parseExpressionStatement().execute(null);
    }

    private static String eval(String expression) throws Exception {
        return value(expression).getAsString();
    }

    @Test
    void arithmeticAndPrecedence() throws Exception {
        assertEquals("14", eval("2 * (3 + 4)"));
        assertEquals("11", eval("3 + 4 * 2"));
        assertEquals("1", eval("7 mod 3"));
        // div does not truncate, so 5 div 2 is 2.5, while 7 mod 3 is the remainder 1.
        assertEquals("2.5", eval("5 div 2"));
        assertEquals("-3", eval("-(1 + 2)"));
        // With a string on the left, + concatenates left to right: a, b, then 1 give ab1.
        assertEquals("ab1", eval("\"a\" + 'b' + 1"));
    }

    @Test
    void comparisonAndLogic() throws Exception {
        // & works as a logical and, like and on the next line.
        assertEquals("true", eval("1 < 2 & 2 <= 2"));
        assertEquals("true", eval("3 != 4 and \"x\" = 'x'"));
        assertEquals("false", eval("1 >= 2 or false"));
        // ^ is exclusive or, so true ^ false is true.
        assertEquals("true", eval("true ^ false"));
        assertEquals("false", eval("!true"));
    }

    @Test
    void listsTypesAndConversions() throws Exception {
        assertEquals(3, ((UPLList) value("{1, 'two', 3}")).getLength());
        assertEquals("true", eval("'x' instance of String"));
        assertEquals("false", eval("12 instance of String"));
        assertEquals("true", eval("'12' castable as Numeric"));
        assertEquals("13", eval("('12' cast as Numeric) + 1"));
        // Subtracting a number from a non-numeric string fails when executed, not when parsed.
        assertThrows(UPLExecutionException.class, () -> eval("'a' - 1"));
        // the same error is an evaluation error of the 001/003 dialect, whose code catches those
        assertThrows(de.lanrovia.upcast.upl.prg.UPLEvalException.class, () -> eval("'a' - 1"));
    }
}
