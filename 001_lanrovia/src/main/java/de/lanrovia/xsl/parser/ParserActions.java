/*
 * Turns each grammar reduction reported by a java_cup lr_parser into a semantic value. runAction
 * receives an action number, reads the right-hand-side Symbols by offset from the top of the parse
 * stack, and returns a new Symbol that carries a nonterminal id, a position span and a value. Most
 * actions pass a child value up unchanged. The rest build objects (Color, Inherit, one-element
 * Vectors) or hand operands to static Doer methods for function calls, arithmetic and enumerated
 * tokens. Action 0 also ends the parse through done_parsing, and the stack is only read here,
 * never pushed or popped.
 */
package de.lanrovia.xsl.parser;

import de.lanrovia.xsl.Color;
import de.lanrovia.xsl.Inherit;
import de.lanrovia.xsl.Literal;
import de.lanrovia.xsl.Numeric;
import de.lanrovia.xsl.Percentage;
import de.lanrovia.xsl.Relative;
import de.lanrovia.xsl.Value;
import de.lanrovia.xsl.calculator.Doer;

import java.util.Stack;
import java.util.Vector;

import java_cup.runtime.Symbol;
import java_cup.runtime.lr_parser;

/**
 * Holds the XslParser it was built for; runAction writes no fields, so one instance can serve
 * every reduction of a parse.
 */
class ParserActions {

    private final XslParser context;

    /**
     * Stores the parser as given; a null argument is not rejected here.
     */
    ParserActions(final XslParser context) {
        this.context = context;
    }

    /**
     * Invoke a user supplied parse action.
     *
     * @param actionNumber indicates which action to perform
     * @param parser       the parser containing the stack
     * @param stack        handle to the stack to use
     * @param top          the current top of the stack
     */
    public final Symbol runAction(int actionNumber, lr_parser parser, Stack stack, int top)
            throws Exception {
        /* select the action based on the action number */
        switch (actionNumber) {
            // Offsets count back from the right end of the rule being reduced. For a rule of n
            // symbols, top - (n - 1) is its first symbol and top - 0 its last. Every case has the
            // same shape: read the child Symbols, compute RESULT, then return a Symbol whose left
            // comes from the first child and whose right comes from the last, so the new node
            // covers all the text it matched.
            case 0: {
                // RESULT starts as null and each case assigns it before returning, so a null value
                // only leaves this method if a child's own value was null.
                Object RESULT = null;
                int xleft = ((Symbol) stack.elementAt(top - 1)).left;
                int xright = ((Symbol) stack.elementAt(top - 1)).right;
                // The value comes from the second-to-last symbol, while the symbol at top - 0 adds
                // only its right position to the span.
                Value x = (Value) ((Symbol) stack.elementAt(top - 1)).value;

                RESULT = x;
                // Id 0 labels the accepted start symbol, and its value is the whole expression's
                // result x.
                Symbol start_val = new Symbol(0, ((Symbol) stack.elementAt(top - 1)).left,
                        ((Symbol) stack.elementAt(top - 0)).right, RESULT);
                /* the start production was reduced: the input is accepted */
                parser.done_parsing();
                // This is the one case that calls done_parsing before returning, so no later
                // action runs for this input.
                return start_val;
            }

            // A three-symbol rule for nonterminal 1 keeps only the middle symbol's value, while
            // the outer two give the span's ends. For example, children spanning 0-1, 1-6 and 6-7
            // yield a Symbol spanning 0-7 that holds the middle value.
            case 1: {
                Object RESULT = null;
                int xleft = ((Symbol) stack.elementAt(top - 1)).left;
                int xright = ((Symbol) stack.elementAt(top - 1)).right;
                Value x = (Value) ((Symbol) stack.elementAt(top - 1)).value;

                RESULT = x;
                return new Symbol(1, ((Symbol) stack.elementAt(top - 2)).left,
                        ((Symbol) stack.elementAt(top - 0)).right, RESULT);
            }

            // Single-symbol rule for nonterminal 2: the child's Value and its exact span are
            // relabelled, and nothing is computed.
            case 2: {
                Object RESULT = null;
                int xleft = ((Symbol) stack.elementAt(top - 0)).left;
                int xright = ((Symbol) stack.elementAt(top - 0)).right;
                Value x = (Value) ((Symbol) stack.elementAt(top - 0)).value;

                RESULT = x;
                return new Symbol(2, ((Symbol) stack.elementAt(top - 0)).left,
                        ((Symbol) stack.elementAt(top - 0)).right, RESULT);
            }

            // Same three-symbol shape as action 1, with the middle value kept. The result is filed
            // under nonterminal 3, next to the one-symbol alternatives that follow.
            case 3: {
                Object RESULT = null;
                int xleft = ((Symbol) stack.elementAt(top - 1)).left;
                int xright = ((Symbol) stack.elementAt(top - 1)).right;
                Value x = (Value) ((Symbol) stack.elementAt(top - 1)).value;

                RESULT = x;
                return new Symbol(3, ((Symbol) stack.elementAt(top - 2)).left,
                        ((Symbol) stack.elementAt(top - 0)).right, RESULT);
            }

            // Cases 4 to 9 are all alternatives of nonterminal 3. Its value may therefore be a
            // Value, a Literal, a Color, an Inherit or whatever enumtoken returns, so
            // code that reads it must not assume a single type.
            case 4: {
                Object RESULT = null;
                int xleft = ((Symbol) stack.elementAt(top - 0)).left;
                int xright = ((Symbol) stack.elementAt(top - 0)).right;
                // The cast throws ClassCastException if the child holds another type, and that
                // exception propagates out of runAction because the method declares throws
                // Exception.
                Value x = (Value) ((Symbol) stack.elementAt(top - 0)).value;

                RESULT = x;
                return new Symbol(3, ((Symbol) stack.elementAt(top - 0)).left,
                        ((Symbol) stack.elementAt(top - 0)).right, RESULT);
            }

            case 5: {
                Object RESULT = null;
                int xleft = ((Symbol) stack.elementAt(top - 0)).left;
                int xright = ((Symbol) stack.elementAt(top - 0)).right;
                // A Literal is accepted here as a value of nonterminal 3 without conversion.
                Literal x = (Literal) ((Symbol) stack.elementAt(top - 0)).value;

                RESULT = x;
                return new Symbol(3, ((Symbol) stack.elementAt(top - 0)).left,
                        ((Symbol) stack.elementAt(top - 0)).right, RESULT);
            }

            case 6: {
                Object RESULT = null;
                int xleft = ((Symbol) stack.elementAt(top - 0)).left;
                int xright = ((Symbol) stack.elementAt(top - 0)).right;
                String x = (String) ((Symbol) stack.elementAt(top - 0)).value;

                // The token's raw String goes straight into the Color constructor, with no
                // trimming or case change done first.
                RESULT = new Color(x);
                return new Symbol(3, ((Symbol) stack.elementAt(top - 0)).left,
                        ((Symbol) stack.elementAt(top - 0)).right, RESULT);
            }

            case 7: {
                Object RESULT = null;
                int xleft = ((Symbol) stack.elementAt(top - 0)).left;
                int xright = ((Symbol) stack.elementAt(top - 0)).right;
                Object x = ((Symbol) stack.elementAt(top - 0)).value;

                // The token value is read but never used. Every match produces a new Inherit
                // instance.
                RESULT = new Inherit();
                return new Symbol(3, ((Symbol) stack.elementAt(top - 0)).left,
                        ((Symbol) stack.elementAt(top - 0)).right, RESULT);
            }

            case 8: {
                Object RESULT = null;
                int xleft = ((Symbol) stack.elementAt(top - 0)).left;
                int xright = ((Symbol) stack.elementAt(top - 0)).right;
                String x = (String) ((Symbol) stack.elementAt(top - 0)).value;

                // The raw token string is handed to Doer unchanged, and Doer decides
                // what value it becomes.
                RESULT = Doer.enumtoken(x);
                return new Symbol(3, ((Symbol) stack.elementAt(top - 0)).left,
                        ((Symbol) stack.elementAt(top - 0)).right, RESULT);
            }

            case 9: {
                Object RESULT = null;
                int xleft = ((Symbol) stack.elementAt(top - 0)).left;
                int xright = ((Symbol) stack.elementAt(top - 0)).right;
                Value x = (Value) ((Symbol) stack.elementAt(top - 0)).value;

                RESULT = x;
                return new Symbol(3, ((Symbol) stack.elementAt(top - 0)).left,
                        ((Symbol) stack.elementAt(top - 0)).right, RESULT);
            }

            // Three symbols: the function name at top - 2, its argument list at top - 1, and a
            // last symbol at top - 0 that only sets the right end of the span.
            case 10: {
                Object RESULT = null;
                int xleft = ((Symbol) stack.elementAt(top - 2)).left;
                int xright = ((Symbol) stack.elementAt(top - 2)).right;
                String x = (String) ((Symbol) stack.elementAt(top - 2)).value;
                int yleft = ((Symbol) stack.elementAt(top - 1)).left;
                int yright = ((Symbol) stack.elementAt(top - 1)).right;
                // The cast checks only that the value is a Vector. Its elements are not checked
                // here, so they reach Doer.function as they are.
                @SuppressWarnings("unchecked") Vector y = (Vector) ((Symbol) stack.elementAt(top - 1)).value;

                // Name and list are passed on as read, so the list handed to Doer.function is the
                // same Vector the argument reductions built.
                RESULT = Doer.function(x, y);
                // Filed as nonterminal 4, spanning from the name's left to the last symbol's
                // right.
                return new Symbol(4, ((Symbol) stack.elementAt(top - 2)).left,
                        ((Symbol) stack.elementAt(top - 0)).right, RESULT);
            }

            // Joins two lists into nonterminal 6 by adding to z in place rather than copying it,
            // so the right child's Vector is itself changed and becomes the result.
            case 11: {
                Object RESULT = null;
                int xleft = ((Symbol) stack.elementAt(top - 2)).left;
                int xright = ((Symbol) stack.elementAt(top - 2)).right;
                @SuppressWarnings("unchecked") Vector x = (Vector) ((Symbol) stack.elementAt(top - 2)).value;
                int zleft = ((Symbol) stack.elementAt(top - 0)).left;
                int zright = ((Symbol) stack.elementAt(top - 0)).right;
                @SuppressWarnings("unchecked") Vector z = (Vector) ((Symbol) stack.elementAt(top - 0)).value;

                /* the first element of the left list is added to the right list */
                z.add(x.firstElement());
                // Example: with x = [a] and z = [b, c], z becomes [b, c, a]. The element goes to
                // the end and only x's head is taken. An empty x makes Vector.firstElement throw
                // NoSuchElementException before z is touched.
                RESULT = z;
                return new Symbol(6, ((Symbol) stack.elementAt(top - 2)).left,
                        ((Symbol) stack.elementAt(top - 0)).right, RESULT);
            }

            // A single list passes straight up as nonterminal 6, the same id action 11 yields, so
            // both list forms look alike to later reductions.
            case 12: {
                Object RESULT = null;
                int xleft = ((Symbol) stack.elementAt(top - 0)).left;
                int xright = ((Symbol) stack.elementAt(top - 0)).right;
                @SuppressWarnings("unchecked") Vector x = (Vector) ((Symbol) stack.elementAt(top - 0)).value;

                RESULT = x;
                return new Symbol(6, ((Symbol) stack.elementAt(top - 0)).left,
                        ((Symbol) stack.elementAt(top - 0)).right, RESULT);
            }

            // Starts a list by wrapping one Value in a Vector filed as nonterminal 5. Each
            // reduction allocates a new Vector, so two matches never start from the same object.
            case 13: {
                Object RESULT = null;
                int xleft = ((Symbol) stack.elementAt(top - 0)).left;
                int xright = ((Symbol) stack.elementAt(top - 0)).right;
                Value x = (Value) ((Symbol) stack.elementAt(top - 0)).value;

                Vector<Value> v = new Vector<Value>();
                v.add(x);
                RESULT = v;
                return new Symbol(5, ((Symbol) stack.elementAt(top - 0)).left,
                        ((Symbol) stack.elementAt(top - 0)).right, RESULT);
            }

            // Actions 14 and 15 are the two one-symbol alternatives of nonterminal 7. Both relabel
            // the child's Value and span without change.
            case 14: {
                Object RESULT = null;
                int xleft = ((Symbol) stack.elementAt(top - 0)).left;
                int xright = ((Symbol) stack.elementAt(top - 0)).right;
                Value x = (Value) ((Symbol) stack.elementAt(top - 0)).value;

                RESULT = x;
                return new Symbol(7, ((Symbol) stack.elementAt(top - 0)).left,
                        ((Symbol) stack.elementAt(top - 0)).right, RESULT);
            }

            case 15: {
                Object RESULT = null;
                int xleft = ((Symbol) stack.elementAt(top - 0)).left;
                int xright = ((Symbol) stack.elementAt(top - 0)).right;
                Value x = (Value) ((Symbol) stack.elementAt(top - 0)).value;

                RESULT = x;
                return new Symbol(7, ((Symbol) stack.elementAt(top - 0)).left,
                        ((Symbol) stack.elementAt(top - 0)).right, RESULT);
            }

            // Pass-through to nonterminal 8: same value, same span.
            case 16: {
                Object RESULT = null;
                int xleft = ((Symbol) stack.elementAt(top - 0)).left;
                int xright = ((Symbol) stack.elementAt(top - 0)).right;
                Value x = (Value) ((Symbol) stack.elementAt(top - 0)).value;

                RESULT = x;
                return new Symbol(8, ((Symbol) stack.elementAt(top - 0)).left,
                        ((Symbol) stack.elementAt(top - 0)).right, RESULT);
            }

            case 17: {
                Object RESULT = null;
                int xleft = ((Symbol) stack.elementAt(top - 0)).left;
                int xright = ((Symbol) stack.elementAt(top - 0)).right;
                // A Numeric is passed through as is, so nonterminal 9 holds a Numeric.
                Numeric x = (Numeric) ((Symbol) stack.elementAt(top - 0)).value;

                RESULT = x;
                return new Symbol(9, ((Symbol) stack.elementAt(top - 0)).left,
                        ((Symbol) stack.elementAt(top - 0)).right, RESULT);
            }

            // Actions 18 and 19 are the two one-symbol alternatives of nonterminal 10, and both
            // only relabel the child.
            case 18: {
                Object RESULT = null;
                int xleft = ((Symbol) stack.elementAt(top - 0)).left;
                int xright = ((Symbol) stack.elementAt(top - 0)).right;
                Value x = (Value) ((Symbol) stack.elementAt(top - 0)).value;

                RESULT = x;
                return new Symbol(10, ((Symbol) stack.elementAt(top - 0)).left,
                        ((Symbol) stack.elementAt(top - 0)).right, RESULT);
            }

            case 19: {
                Object RESULT = null;
                int xleft = ((Symbol) stack.elementAt(top - 0)).left;
                int xright = ((Symbol) stack.elementAt(top - 0)).right;
                Value x = (Value) ((Symbol) stack.elementAt(top - 0)).value;

                RESULT = x;
                return new Symbol(10, ((Symbol) stack.elementAt(top - 0)).left,
                        ((Symbol) stack.elementAt(top - 0)).right, RESULT);
            }

            case 20: {
                Object RESULT = null;
                int xleft = ((Symbol) stack.elementAt(top - 0)).left;
                int xright = ((Symbol) stack.elementAt(top - 0)).right;
                // A Percentage is passed through unchanged. Nonterminal 11 therefore holds a Percentage.
                Percentage x = (Percentage) ((Symbol) stack.elementAt(top - 0)).value;

                RESULT = x;
                return new Symbol(11, ((Symbol) stack.elementAt(top - 0)).left,
                        ((Symbol) stack.elementAt(top - 0)).right, RESULT);
            }

            case 21: {
                Object RESULT = null;
                int xleft = ((Symbol) stack.elementAt(top - 0)).left;
                int xright = ((Symbol) stack.elementAt(top - 0)).right;
                // A Relative is passed through unchanged as the value of nonterminal 12.
                Relative x = (Relative) ((Symbol) stack.elementAt(top - 0)).value;

                RESULT = x;
                return new Symbol(12, ((Symbol) stack.elementAt(top - 0)).left,
                        ((Symbol) stack.elementAt(top - 0)).right, RESULT);
            }

            // A lone operand becomes nonterminal 13 unchanged. The binary forms in actions 23 and
            // 24 also yield 13.
            case 22: {
                Object RESULT = null;
                int xleft = ((Symbol) stack.elementAt(top - 0)).left;
                int xright = ((Symbol) stack.elementAt(top - 0)).right;
                Value x = (Value) ((Symbol) stack.elementAt(top - 0)).value;

                RESULT = x;
                return new Symbol(13, ((Symbol) stack.elementAt(top - 0)).left,
                        ((Symbol) stack.elementAt(top - 0)).right, RESULT);
            }

            case 23: {
                Object RESULT = null;
                // The operator symbol at top - 1 adds only its position. The left operand is at
                // top - 2 and the right at top - 0, and they reach Doer in that order.
                int xleft = ((Symbol) stack.elementAt(top - 2)).left;
                int xright = ((Symbol) stack.elementAt(top - 2)).right;
                Value x = (Value) ((Symbol) stack.elementAt(top - 2)).value;
                int yleft = ((Symbol) stack.elementAt(top - 0)).left;
                int yright = ((Symbol) stack.elementAt(top - 0)).right;
                Value y = (Value) ((Symbol) stack.elementAt(top - 0)).value;

                // Whatever Doer.add returns becomes the node's value. Spans combine from the outer
                // operands: 2 at 0-1, + at 2-3 and 3 at 4-5 give a result spanning 0-5.
                RESULT = Doer.add(x, y);
                return new Symbol(13, ((Symbol) stack.elementAt(top - 2)).left,
                        ((Symbol) stack.elementAt(top - 0)).right, RESULT);
            }

            case 24: {
                Object RESULT = null;
                int xleft = ((Symbol) stack.elementAt(top - 2)).left;
                int xright = ((Symbol) stack.elementAt(top - 2)).right;
                Value x = (Value) ((Symbol) stack.elementAt(top - 2)).value;
                int yleft = ((Symbol) stack.elementAt(top - 0)).left;
                int yright = ((Symbol) stack.elementAt(top - 0)).right;
                Value y = (Value) ((Symbol) stack.elementAt(top - 0)).value;

                // Order matters for subtraction: x was shifted before y, so input a - b reaches
                // Doer.sub as (a, b).
                RESULT = Doer.sub(x, y);
                return new Symbol(13, ((Symbol) stack.elementAt(top - 2)).left,
                        ((Symbol) stack.elementAt(top - 0)).right, RESULT);
            }

            // Pass-through to nonterminal 14, which also holds the results of actions 26 to 28.
            case 25: {
                Object RESULT = null;
                int xleft = ((Symbol) stack.elementAt(top - 0)).left;
                int xright = ((Symbol) stack.elementAt(top - 0)).right;
                Value x = (Value) ((Symbol) stack.elementAt(top - 0)).value;

                RESULT = x;
                return new Symbol(14, ((Symbol) stack.elementAt(top - 0)).left,
                        ((Symbol) stack.elementAt(top - 0)).right, RESULT);
            }

            case 26: {
                Object RESULT = null;
                // Same layout as the add/sub cases: operand, operator, operand. The operands are
                // passed in source order, and the span runs from the first operand to the last.
                int xleft = ((Symbol) stack.elementAt(top - 2)).left;
                int xright = ((Symbol) stack.elementAt(top - 2)).right;
                Value x = (Value) ((Symbol) stack.elementAt(top - 2)).value;
                int yleft = ((Symbol) stack.elementAt(top - 0)).left;
                int yright = ((Symbol) stack.elementAt(top - 0)).right;
                Value y = (Value) ((Symbol) stack.elementAt(top - 0)).value;

                RESULT = Doer.times(x, y);
                return new Symbol(14, ((Symbol) stack.elementAt(top - 2)).left,
                        ((Symbol) stack.elementAt(top - 0)).right, RESULT);
            }

            case 27: {
                Object RESULT = null;
                int xleft = ((Symbol) stack.elementAt(top - 2)).left;
                int xright = ((Symbol) stack.elementAt(top - 2)).right;
                Value x = (Value) ((Symbol) stack.elementAt(top - 2)).value;
                int yleft = ((Symbol) stack.elementAt(top - 0)).left;
                int yright = ((Symbol) stack.elementAt(top - 0)).right;
                Value y = (Value) ((Symbol) stack.elementAt(top - 0)).value;

                // x is the dividend and y the divisor. No zero-divisor check is made here, and y
                // reaches Doer.div as parsed.
                RESULT = Doer.div(x, y);
                return new Symbol(14, ((Symbol) stack.elementAt(top - 2)).left,
                        ((Symbol) stack.elementAt(top - 0)).right, RESULT);
            }

            case 28: {
                Object RESULT = null;
                int xleft = ((Symbol) stack.elementAt(top - 2)).left;
                int xright = ((Symbol) stack.elementAt(top - 2)).right;
                Value x = (Value) ((Symbol) stack.elementAt(top - 2)).value;
                int yleft = ((Symbol) stack.elementAt(top - 0)).left;
                int yright = ((Symbol) stack.elementAt(top - 0)).right;
                Value y = (Value) ((Symbol) stack.elementAt(top - 0)).value;

                // The operands are not swapped or normalised before the call, so the order written
                // in the input is the order mod receives.
                RESULT = Doer.mod(x, y);
                return new Symbol(14, ((Symbol) stack.elementAt(top - 2)).left,
                        ((Symbol) stack.elementAt(top - 0)).right, RESULT);
            }

            // Pass-through to nonterminal 15, which action 30 also yields.
            case 29: {
                Object RESULT = null;
                int xleft = ((Symbol) stack.elementAt(top - 0)).left;
                int xright = ((Symbol) stack.elementAt(top - 0)).right;
                Value x = (Value) ((Symbol) stack.elementAt(top - 0)).value;

                RESULT = x;
                return new Symbol(15, ((Symbol) stack.elementAt(top - 0)).left,
                        ((Symbol) stack.elementAt(top - 0)).right, RESULT);
            }

            case 30: {
                Object RESULT = null;
                int xleft = ((Symbol) stack.elementAt(top - 0)).left;
                int xright = ((Symbol) stack.elementAt(top - 0)).right;
                Value x = (Value) ((Symbol) stack.elementAt(top - 0)).value;

                /* prefix operator: the result spans from the operator token */
                RESULT = x.negate();
                // negate is called on the operand, so a null value at top - 0 raises
                // NullPointerException before any Symbol is built. With the operator at 0-1 and
                // the operand at 1-4, the result spans 0-4.
                return new Symbol(15, ((Symbol) stack.elementAt(top - 1)).left,
                        ((Symbol) stack.elementAt(top - 0)).right, RESULT);
            }

            // Reached for any action number outside 0 to 30. The Exception leaves runAction and
            // ends the parse, and no Symbol is returned.
            default:
                throw new Exception(
                        "Invalid action number found in internal parse table");

        }
    }
}
