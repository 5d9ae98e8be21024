/*
 * Computes the values of a CSS-style expression language while an LR parser reduces its input. The
 * parser calls reduce with a production's action number and its symbol stack. reduce reads that
 * production's right-hand symbols from the stack and returns a new Symbol holding the left-hand
 * id, the source span and a computed value. Tokens become Color2, Inherit or a value from
 * ExprOps.resolveName, while lengths, percentages and attribute expressions pass through
 * unchanged. Arithmetic and function calls go to ExprOps, and action 0 ends the parse through
 * done_parsing.
 */
package de.lanrovia.xsl.parser;

import java_cup.runtime.Symbol;
import java_cup.runtime.lr_parser;
import de.lanrovia.xsl.AttributeExpression;
import de.lanrovia.xsl.Color2;
import de.lanrovia.xsl.Percentage;
import de.lanrovia.xsl.AbsoluteLength;
import de.lanrovia.xsl.Inherit;
import de.lanrovia.xsl.RelativeLength;
import de.lanrovia.xsl.CssValue;

import java.util.Stack;
import java.util.Vector;

class ParseActions {
    /**
     * Parser handed over at construction; reduce works only from the parser and stack passed to
     * each call.
     */
    private final XslParser table;

    ParseActions(XslParser table) {
        this.table = table;
    }

    /**
     * Runs the semantic action of the given production and returns the reduced symbol.
     */
    public final Symbol reduce(int actionId, lr_parser parser, Stack stack, int top) throws Exception {
        // top is the index of the topmost stack element, so a production with n right-hand symbols
        // finds them at top - (n - 1) through top, leftmost first. For example, with top = 9 a
        // three-symbol production reads indexes 7, 8 and 9. Each result spans from the left
        // position of its leftmost symbol to the right position of its rightmost symbol.
        switch(actionId) {
            case 0: {
                Object This;
                This = null;

                 int _a0_d = ((Symbol)stack.elementAt(top - 1)).left; 
	          int _a0_e = ((Symbol)stack.elementAt(top - 1)).right; 
	          CssValue _a0_f = (CssValue) ((Symbol)stack.elementAt(top - 1)).value; 

                // Two right-hand symbols: the value comes from the lower one at top - 1, while the
                // symbol at top only extends the span to its right end and its value is dropped.
                Symbol ret = new  Symbol(0,((Symbol)stack.elementAt(top - 1)).left,((Symbol)stack.elementAt(top - 0)).right, _a0_f);

                // Tells the parser to stop after this reduction; the returned Symbol still carries
                // the final CssValue as its value.
                parser.done_parsing();
                return ret;
            }
            case 1: {
                Object This;
                This = null;

                 int _a0_d = ((Symbol)stack.elementAt(top - 1)).left; 
	          int _a0_e = ((Symbol)stack.elementAt(top - 1)).right; 
	          CssValue _a0_f = (CssValue) ((Symbol)stack.elementAt(top - 1)).value; 

                // Three right-hand symbols with the value taken from the middle one. The outer
                // symbols at top - 2 and top only widen the span, so the inner value reaches id 1
                // unchanged.
                return new  Symbol(1,((Symbol)stack.elementAt(top - 2)).left,((Symbol)stack.elementAt(top - 0)).right, _a0_f);
            }
            case 2: {
                Object This;
                This = null;

                 int _a0_d = ((Symbol)stack.elementAt(top - 0)).left; 
	          int _a0_e = ((Symbol)stack.elementAt(top - 0)).right; 
	          CssValue _a0_f = (CssValue) ((Symbol)stack.elementAt(top - 0)).value; 

                // A single symbol passes straight up to id 2, keeping its own span and value.
                return new  Symbol(2,((Symbol)stack.elementAt(top - 0)).left,((Symbol)stack.elementAt(top - 0)).right, _a0_f);
            }
            case 3: {
                Object This;
                This = null;

                 int _a0_d = ((Symbol)stack.elementAt(top - 1)).left; 
	          int _a0_e = ((Symbol)stack.elementAt(top - 1)).right; 
	          CssValue _a0_f = (CssValue) ((Symbol)stack.elementAt(top - 1)).value; 

                // Same three-symbol layout as action 1, with the middle value kept and the outer
                // symbols only widening the span; here the result id is 3.
                return new  Symbol(3,((Symbol)stack.elementAt(top - 2)).left,((Symbol)stack.elementAt(top - 0)).right, _a0_f);
            }
            case 4: {
                Object This;
                This = null;

                 int _a0_d = ((Symbol)stack.elementAt(top - 0)).left; 
	          int _a0_e = ((Symbol)stack.elementAt(top - 0)).right; 
	          CssValue _a0_f = (CssValue) ((Symbol)stack.elementAt(top - 0)).value; 

                // Actions 4, 5 and 9 are one-symbol alternatives for id 3 that forward the value
                // unchanged; they differ only in the type the cast checks at runtime.
                return new  Symbol(3,((Symbol)stack.elementAt(top - 0)).left,((Symbol)stack.elementAt(top - 0)).right, _a0_f);
            }
            case 5: {
                Object This;
                This = null;

                 int _a0_d = ((Symbol)stack.elementAt(top - 0)).left; 
	          int _a0_e = ((Symbol)stack.elementAt(top - 0)).right; 
	          AttributeExpression _a0_f = (AttributeExpression) ((Symbol)stack.elementAt(top - 0)).value; 

                // The value is cast to AttributeExpression rather than CssValue, so a stack value
                // of another class throws ClassCastException here.
                return new  Symbol(3,((Symbol)stack.elementAt(top - 0)).left,((Symbol)stack.elementAt(top - 0)).right, _a0_f);
            }
            case 6: {
                Object This;
                This = null;

                 int _a0_d = ((Symbol)stack.elementAt(top - 0)).left; 
	          int _a0_e = ((Symbol)stack.elementAt(top - 0)).right; 
	          String _a0_f = (String) ((Symbol)stack.elementAt(top - 0)).value; 

                 // The token's String value becomes a new Color2 for each occurrence; nothing here
                 // catches what the constructor may throw, so it leaves reduce as it is.
                 Color2 color = new Color2( _a0_f );  return new  Symbol(3,((Symbol)stack.elementAt(top - 0)).left,((Symbol)stack.elementAt(top - 0)).right, color);
            }
            case 7: {
                Object This;
                This = null;

                 int _a0_d = ((Symbol)stack.elementAt(top - 0)).left; 
	          int _a0_e = ((Symbol)stack.elementAt(top - 0)).right; 
	          Object _a0_f = (Object)((Symbol)stack.elementAt(top - 0)).value; 

                 // The token's value is never used; every occurrence yields a fresh Inherit.
                 Inherit inherit = new Inherit(); return new  Symbol(3,((Symbol)stack.elementAt(top - 0)).left,((Symbol)stack.elementAt(top - 0)).right, inherit);
            }
            case 8: {
                Object This;
                This = null;

                 int _a0_d = ((Symbol)stack.elementAt(top - 0)).left; 
	          int _a0_e = ((Symbol)stack.elementAt(top - 0)).right; 
	          String _a0_f = (String) ((Symbol)stack.elementAt(top - 0)).value; 

                 // The identifier text is resolved by ExprOps.resolveName and its result is stored
                 // as returned, with no check here.
                 CssValue varZOnlyIntended = ExprOps.resolveName( _a0_f );  return new  Symbol(3,((Symbol)stack.elementAt(top - 0)).left,((Symbol)stack.elementAt(top - 0)).right, varZOnlyIntended);
            }
            case 9: {
                Object This;
                This = null;

                 int _a0_d = ((Symbol)stack.elementAt(top - 0)).left; 
	          int _a0_e = ((Symbol)stack.elementAt(top - 0)).right; 
	          CssValue _a0_f = (CssValue) ((Symbol)stack.elementAt(top - 0)).value; 

                return new  Symbol(3,((Symbol)stack.elementAt(top - 0)).left,((Symbol)stack.elementAt(top - 0)).right, _a0_f);
            }
            case 10: {
                Object This;
                This = null;

                 int _a0_d = ((Symbol)stack.elementAt(top - 2)).left; 
	          int _a0_e = ((Symbol)stack.elementAt(top - 2)).right; 
	          String _a0_f = (String) ((Symbol)stack.elementAt(top - 2)).value; 

 int _a1_d = ((Symbol)stack.elementAt(top - 1)).left; 
	          int _a1_e = ((Symbol)stack.elementAt(top - 1)).right; 
	          Vector _a1_f = (Vector) ((Symbol)stack.elementAt(top - 1)).value; 

                 // The function name is at top - 2 and its argument Vector at top - 1; the symbol
                 // at top only supplies the end of the span. With top = 5, the name comes from
                 // index 3 and the arguments from index 4.
                 CssValue varZOnlyIntended = ExprOps.callFunction( _a0_f,  _a1_f);  return new  Symbol(4,((Symbol)stack.elementAt(top - 2)).left,((Symbol)stack.elementAt(top - 0)).right, varZOnlyIntended);
            }
            case 11: {
                Object This;
                This = null;

                 int _a0_d = ((Symbol)stack.elementAt(top - 2)).left; 
	          int _a0_e = ((Symbol)stack.elementAt(top - 2)).right; 
	          Vector _a0_f = (Vector) ((Symbol)stack.elementAt(top - 2)).value; 

                 int _a2_d = ((Symbol)stack.elementAt(top - 0)).left; 
	          int _a2_e = ((Symbol)stack.elementAt(top - 0)).right; 
	          Vector _a2_f = (Vector) ((Symbol)stack.elementAt(top - 0)).value; 

                 // The Vector at top is reused rather than copied: the first element of the Vector
                 // at top - 2 is appended to its end and that same object is returned. For
                 // example, a left side of [a] and a right side of [b, c] give [b, c, a]. The left
                 // Vector must hold at least one element, since firstElement throws
                 // NoSuchElementException on an empty Vector.
                 _a2_f.add( _a0_f.firstElement() );  return new  Symbol(6,((Symbol)stack.elementAt(top - 2)).left,((Symbol)stack.elementAt(top - 0)).right, _a2_f);
            }
            case 12: {
                Object This;
                This = null;

                 int _a0_d = ((Symbol)stack.elementAt(top - 0)).left; 
	          int _a0_e = ((Symbol)stack.elementAt(top - 0)).right; 
	          Vector _a0_f = (Vector) ((Symbol)stack.elementAt(top - 0)).value; 

                // A lone Vector passes up to id 6 unchanged, the same id action 11 produces.
                return new  Symbol(6,((Symbol)stack.elementAt(top - 0)).left,((Symbol)stack.elementAt(top - 0)).right, _a0_f);
            }
            case 13: {
                Object This;
                This = null;

                 int _a0_d = ((Symbol)stack.elementAt(top - 0)).left; 
	          int _a0_e = ((Symbol)stack.elementAt(top - 0)).right; 
	          CssValue _a0_f = (CssValue) ((Symbol)stack.elementAt(top - 0)).value; 

                 // Wraps one value in a new one-element Vector under id 5. This gives action 11 a
                 // non-empty Vector whose first element it can take.
                 Vector varZOnlyIntended = new Vector();  varZOnlyIntended.add( _a0_f );  return new  Symbol(5,((Symbol)stack.elementAt(top - 0)).left,((Symbol)stack.elementAt(top - 0)).right, varZOnlyIntended);
            }
            case 14: {
                Object This;
                This = null;

                 int _a0_d = ((Symbol)stack.elementAt(top - 0)).left; 
	          int _a0_e = ((Symbol)stack.elementAt(top - 0)).right; 
	          CssValue _a0_f = (CssValue) ((Symbol)stack.elementAt(top - 0)).value; 

                // Actions 14 through 22 each move one symbol's value up to another id unchanged,
                // with that symbol's span. The casts check the value's class at runtime and throw
                // ClassCastException on a mismatch, while a null value passes any cast.
                return new  Symbol(7,((Symbol)stack.elementAt(top - 0)).left,((Symbol)stack.elementAt(top - 0)).right, _a0_f);
            }
            case 15: {
                Object This;
                This = null;

                 int _a0_d = ((Symbol)stack.elementAt(top - 0)).left; 
	          int _a0_e = ((Symbol)stack.elementAt(top - 0)).right; 
	          CssValue _a0_f = (CssValue) ((Symbol)stack.elementAt(top - 0)).value; 

                return new  Symbol(7,((Symbol)stack.elementAt(top - 0)).left,((Symbol)stack.elementAt(top - 0)).right, _a0_f);
            }
            case 16: {
                Object This;
                This = null;

                 int _a0_d = ((Symbol)stack.elementAt(top - 0)).left; 
	          int _a0_e = ((Symbol)stack.elementAt(top - 0)).right; 
	          CssValue _a0_f = (CssValue) ((Symbol)stack.elementAt(top - 0)).value; 

                return new  Symbol(8,((Symbol)stack.elementAt(top - 0)).left,((Symbol)stack.elementAt(top - 0)).right, _a0_f);
            }
            case 17: {
                Object This;
                This = null;

                 int _a0_d = ((Symbol)stack.elementAt(top - 0)).left; 
	          int _a0_e = ((Symbol)stack.elementAt(top - 0)).right; 
	          AbsoluteLength _a0_f = (AbsoluteLength) ((Symbol)stack.elementAt(top - 0)).value; 

                // The cast requires an AbsoluteLength, the same check actions 20 and 21 make for
                // Percentage and RelativeLength.
                return new  Symbol(9,((Symbol)stack.elementAt(top - 0)).left,((Symbol)stack.elementAt(top - 0)).right, _a0_f);
            }
            case 18: {
                Object This;
                This = null;

                 int _a0_d = ((Symbol)stack.elementAt(top - 0)).left; 
	          int _a0_e = ((Symbol)stack.elementAt(top - 0)).right; 
	          CssValue _a0_f = (CssValue) ((Symbol)stack.elementAt(top - 0)).value; 

                return new  Symbol(10,((Symbol)stack.elementAt(top - 0)).left,((Symbol)stack.elementAt(top - 0)).right, _a0_f);
            }
            case 19: {
                Object This;
                This = null;

                 int _a0_d = ((Symbol)stack.elementAt(top - 0)).left; 
	          int _a0_e = ((Symbol)stack.elementAt(top - 0)).right; 
	          CssValue _a0_f = (CssValue) ((Symbol)stack.elementAt(top - 0)).value; 

                return new  Symbol(10,((Symbol)stack.elementAt(top - 0)).left,((Symbol)stack.elementAt(top - 0)).right, _a0_f);
            }
            case 20: {
                Object This;
                This = null;

                 int _a0_d = ((Symbol)stack.elementAt(top - 0)).left; 
	          int _a0_e = ((Symbol)stack.elementAt(top - 0)).right; 
	          Percentage _a0_f = (Percentage) ((Symbol)stack.elementAt(top - 0)).value; 

                return new  Symbol(11,((Symbol)stack.elementAt(top - 0)).left,((Symbol)stack.elementAt(top - 0)).right, _a0_f);
            }
            case 21: {
                Object This;
                This = null;

                 int _a0_d = ((Symbol)stack.elementAt(top - 0)).left; 
	          int _a0_e = ((Symbol)stack.elementAt(top - 0)).right; 
	          RelativeLength _a0_f = (RelativeLength) ((Symbol)stack.elementAt(top - 0)).value; 

                return new  Symbol(12,((Symbol)stack.elementAt(top - 0)).left,((Symbol)stack.elementAt(top - 0)).right, _a0_f);
            }
            case 22: {
                Object This;
                This = null;

                 int _a0_d = ((Symbol)stack.elementAt(top - 0)).left; 
	          int _a0_e = ((Symbol)stack.elementAt(top - 0)).right; 
	          CssValue _a0_f = (CssValue) ((Symbol)stack.elementAt(top - 0)).value; 

                return new  Symbol(13,((Symbol)stack.elementAt(top - 0)).left,((Symbol)stack.elementAt(top - 0)).right, _a0_f);
            }
            case 23: {
                Object This;
                This = null;

                 int _a0_d = ((Symbol)stack.elementAt(top - 2)).left; 
	          int _a0_e = ((Symbol)stack.elementAt(top - 2)).right; 
	          CssValue _a0_f = (CssValue) ((Symbol)stack.elementAt(top - 2)).value; 

                 int _a2_d = ((Symbol)stack.elementAt(top - 0)).left; 
	          int _a2_e = ((Symbol)stack.elementAt(top - 0)).right; 
	          CssValue _a2_f = (CssValue) ((Symbol)stack.elementAt(top - 0)).value; 

                 // Binary form: operands sit at top - 2 and top, and the operator token at top - 1
                 // is not read, since the action number alone selects add. With top = 9, a + b
                 // reads a from index 7 and b from index 9, and the span runs from a's left to b's
                 // right.
                 CssValue varZOnlyIntended = ExprOps.add( _a0_f,  _a2_f );  return new  Symbol(13,((Symbol)stack.elementAt(top - 2)).left,((Symbol)stack.elementAt(top - 0)).right, varZOnlyIntended);
            }
            case 24: {
                Object This;
                This = null;

                 int _a0_d = ((Symbol)stack.elementAt(top - 2)).left; 
	          int _a0_e = ((Symbol)stack.elementAt(top - 2)).right; 
	          CssValue _a0_f = (CssValue) ((Symbol)stack.elementAt(top - 2)).value; 

                 int _a2_d = ((Symbol)stack.elementAt(top - 0)).left; 
	          int _a2_e = ((Symbol)stack.elementAt(top - 0)).right; 
	          CssValue _a2_f = (CssValue) ((Symbol)stack.elementAt(top - 0)).value; 

                 // Same layout as addition. The left operand is passed first, so swapping the
                 // arguments would reverse the difference.
                 CssValue varZOnlyIntended = ExprOps.subtract( _a0_f,  _a2_f );  return new  Symbol(13,((Symbol)stack.elementAt(top - 2)).left,((Symbol)stack.elementAt(top - 0)).right, varZOnlyIntended);
            }
            case 25: {
                Object This;
                This = null;

                 int _a0_d = ((Symbol)stack.elementAt(top - 0)).left; 
	          int _a0_e = ((Symbol)stack.elementAt(top - 0)).right; 
	          CssValue _a0_f = (CssValue) ((Symbol)stack.elementAt(top - 0)).value; 

                // A lone value passes up to id 14, the id multiplication, division and modulo also
                // produce. Addition and subtraction produce id 13 instead, so the two groups are
                // reduced at different levels.
                return new  Symbol(14,((Symbol)stack.elementAt(top - 0)).left,((Symbol)stack.elementAt(top - 0)).right, _a0_f);
            }
            case 26: {
                Object This;
                This = null;

                 int _a0_d = ((Symbol)stack.elementAt(top - 2)).left; 
	          int _a0_e = ((Symbol)stack.elementAt(top - 2)).right; 
	          CssValue _a0_f = (CssValue) ((Symbol)stack.elementAt(top - 2)).value; 

                 int _a2_d = ((Symbol)stack.elementAt(top - 0)).left; 
	          int _a2_e = ((Symbol)stack.elementAt(top - 0)).right; 
	          CssValue _a2_f = (CssValue) ((Symbol)stack.elementAt(top - 0)).value; 

                 // Same three-symbol layout as addition, with the operator token at top - 1
                 // ignored; the product becomes id 14.
                 CssValue varZOnlyIntended = ExprOps.multiply( _a0_f,  _a2_f );  return new  Symbol(14,((Symbol)stack.elementAt(top - 2)).left,((Symbol)stack.elementAt(top - 0)).right, varZOnlyIntended);
            }
            case 27: {
                Object This;
                This = null;

                 int _a0_d = ((Symbol)stack.elementAt(top - 2)).left; 
	          int _a0_e = ((Symbol)stack.elementAt(top - 2)).right; 
	          CssValue _a0_f = (CssValue) ((Symbol)stack.elementAt(top - 2)).value; 

                 int _a2_d = ((Symbol)stack.elementAt(top - 0)).left; 
	          int _a2_e = ((Symbol)stack.elementAt(top - 0)).right; 
	          CssValue _a2_f = (CssValue) ((Symbol)stack.elementAt(top - 0)).value; 

                 // The left operand is the dividend and the right the divisor. Nothing here checks
                 // for a zero divisor, so that case rests wholly with ExprOps.divide.
                 CssValue varZOnlyIntended = ExprOps.divide( _a0_f,  _a2_f );  return new  Symbol(14,((Symbol)stack.elementAt(top - 2)).left,((Symbol)stack.elementAt(top - 0)).right, varZOnlyIntended);
            }
            case 28: {
                Object This;
                This = null;

                 int _a0_d = ((Symbol)stack.elementAt(top - 2)).left; 
	          int _a0_e = ((Symbol)stack.elementAt(top - 2)).right; 
	          CssValue _a0_f = (CssValue) ((Symbol)stack.elementAt(top - 2)).value; 

                 int _a2_d = ((Symbol)stack.elementAt(top - 0)).left; 
	          int _a2_e = ((Symbol)stack.elementAt(top - 0)).right; 
	          CssValue _a2_f = (CssValue) ((Symbol)stack.elementAt(top - 0)).value; 

                 // Same layout and argument order as division, with the result under id 14.
                 CssValue varZOnlyIntended = ExprOps.modulo( _a0_f,  _a2_f );  return new  Symbol(14,((Symbol)stack.elementAt(top - 2)).left,((Symbol)stack.elementAt(top - 0)).right, varZOnlyIntended);
            }
            case 29: {
                Object This;
                This = null;

                 int _a0_d = ((Symbol)stack.elementAt(top - 0)).left; 
	          int _a0_e = ((Symbol)stack.elementAt(top - 0)).right; 
	          CssValue _a0_f = (CssValue) ((Symbol)stack.elementAt(top - 0)).value; 

                // A lone value passes up to id 15 unchanged.
                return new  Symbol(15,((Symbol)stack.elementAt(top - 0)).left,((Symbol)stack.elementAt(top - 0)).right, _a0_f);
            }
            case 30: {
                Object This;
                This = null;

                 int _a0_d = ((Symbol)stack.elementAt(top - 0)).left; 
	          int _a0_e = ((Symbol)stack.elementAt(top - 0)).right; 
	          CssValue _a0_f = (CssValue) ((Symbol)stack.elementAt(top - 0)).value; 

                 // Two-symbol form: the leading token at top - 1 only sets the start of the span
                 // and its value is never read. The operand at top is replaced by its own
                 // computeValue result rather than by an ExprOps call.
                 CssValue varZOnlyIntended = (_a0_f).computeValue();  return new  Symbol(15,((Symbol)stack.elementAt(top - 1)).left,((Symbol)stack.elementAt(top - 0)).right, varZOnlyIntended);
            }
            default:
                // Any action number other than 0 through 30 lands here and ends the parse with a
                // plain Exception.
                throw new Exception("Invalid action number found in internal parse table");
        }
    }
}
