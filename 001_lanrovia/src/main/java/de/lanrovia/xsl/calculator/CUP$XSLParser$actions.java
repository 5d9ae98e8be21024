/*
 * Turns parse-stack symbols into expression values for the XSL expression grammar. A CUP lr_parser
 * calls do_action with a rule number, and the matching case reads that rule's symbols from the top
 * of the stack. It builds or passes on a Value and returns a new Symbol holding the left-hand
 * nonterminal id, the span from the first to the last consumed symbol, and that value. Arithmetic,
 * function calls, colors, enum tokens and unary minus are handed to Doer, Color, Inherit and
 * Value.negate, argument lists are gathered in a Vector, and the remaining rules only pass a value
 * through. Rule 0 ends the parse.
 */
package de.lanrovia.xsl.calculator;

import de.lanrovia.xsl.Color;
import de.lanrovia.xsl.Inherit;
import de.lanrovia.xsl.Literal;
import de.lanrovia.xsl.Numeric;
import de.lanrovia.xsl.Percentage;
import de.lanrovia.xsl.Relative;
import de.lanrovia.xsl.Value;

import java.util.Stack;
import java.util.Vector;

import java_cup.runtime.Symbol;
import java_cup.runtime.lr_parser;

/**
  * Semantic actions of the XSL expression parser.
  */

class CUP$XSLParser$actions {
    
        /**
         * Parser given at construction; inside do_action the parameter of the same name shadows
         * it, so the method body works on the lr_parser argument, not this field.
         */
        private final XSLParser parser;
	
        CUP$XSLParser$actions(XSLParser parser) {
                this.parser = parser;
        }
	/** invoke a user supplied parse action */
	public final Symbol CUP$XSLParser$do_action(
		int act_num,
		lr_parser parser,
		Stack stack,
		int top) throws java.lang.Exception {
		switch (act_num) {
					// Accept rule: the value sits one below the top, and done_parsing stops the
					// parse loop, so this Symbol's value becomes what parse() returns.
					case 0: { 				Object RESULT = null;
		int xleft = ((Symbol)stack.elementAt(top-1)).left;
		int xright = ((Symbol)stack.elementAt(top-1)).right;
		Value x = (Value)((Symbol) stack.elementAt(top-1)).value;
				Symbol LEXER_SYM = new Symbol(0,((Symbol)stack.elementAt(top-1)).left, ((Symbol)stack.elementAt(top-0)).right, x);
				parser.done_parsing();
				return LEXER_SYM;
			}
			// Three-symbol rule whose value is the middle symbol, as with a bracketed expression;
			// the outer two symbols only widen the span from top-2 to top-0.
			case 1: { 				Object RESULT = null;
		int exxleft = ((Symbol)stack.elementAt(top-1)).left;
		int exxright = ((Symbol)stack.elementAt(top-1)).right;
		Value exx = (Value)((Symbol) stack.elementAt(top-1)).value;
		return new Symbol(1,((Symbol)stack.elementAt(top-2)).left, ((Symbol)stack.elementAt(top-0)).right, exx);
			}
			// Single-symbol rule: value and span are kept unchanged under nonterminal id 2; every
			// case that returns its only symbol's value follows this pattern.
			case 2: { 				Object RESULT = null;
		int eleft = ((Symbol)stack.elementAt(top-0)).left;
		int eright = ((Symbol)stack.elementAt(top-0)).right;
		Value ee = (Value)((Symbol) stack.elementAt(top-0)).value;
		return new Symbol(2,((Symbol)stack.elementAt(top-0)).left, ((Symbol)stack.elementAt(top-0)).right, ee);
			}
			// Same bracketed form as rule 1, but yielding nonterminal 3.
			case 3: { 				Object RESULT = null;
		int re1left = ((Symbol)stack.elementAt(top-1)).left;
		int re1right = ((Symbol)stack.elementAt(top-1)).right;
		Value re1 = (Value)((Symbol) stack.elementAt(top-1)).value;
		return new Symbol(3,((Symbol)stack.elementAt(top-2)).left, ((Symbol)stack.elementAt(top-0)).right, re1);
			}
			case 4: { 				Object RESULT = null;
		int releft = ((Symbol)stack.elementAt(top-0)).left;
		int reright = ((Symbol)stack.elementAt(top-0)).right;
		Value re = (Value)((Symbol) stack.elementAt(top-0)).value;
		return new Symbol(3,((Symbol)stack.elementAt(top-0)).left, ((Symbol)stack.elementAt(top-0)).right, re);
			}
			case 5: { 				Object RESULT = null;
		int lleft = ((Symbol)stack.elementAt(top-0)).left;
		int lright = ((Symbol)stack.elementAt(top-0)).right;
		Literal l = (Literal)((Symbol) stack.elementAt(top-0)).value;
		return new Symbol(3,((Symbol)stack.elementAt(top-0)).left, ((Symbol)stack.elementAt(top-0)).right, l);
			}
			case 6: { 				Object RESULT = null;
		int cleft = ((Symbol)stack.elementAt(top-0)).left;
		int cright = ((Symbol)stack.elementAt(top-0)).right;
		String c = (String)((Symbol) stack.elementAt(top-0)).value;

        // The color value is built from the token's string text.
        Color cc = new Color(c);
        		return new Symbol(3,((Symbol)stack.elementAt(top-0)).left, ((Symbol)stack.elementAt(top-0)).right, cc);
			}
			case 7: { 				Object RESULT = null;
		int ileft = ((Symbol)stack.elementAt(top-0)).left;
		int iright = ((Symbol)stack.elementAt(top-0)).right;
		Object i = (Object)((Symbol) stack.elementAt(top-0)).value;

        // Every such token yields a fresh Inherit, whatever the token carries.
        Inherit ii = new Inherit();
        		return new Symbol(3,((Symbol)stack.elementAt(top-0)).left, ((Symbol)stack.elementAt(top-0)).right, ii);
			}
			case 8: { 				Object RESULT = null;
		int enleft = ((Symbol)stack.elementAt(top-0)).left;
		int enright = ((Symbol)stack.elementAt(top-0)).right;
		String en = (String)((Symbol) stack.elementAt(top-0)).value;

        // Doer.enumtoken maps the token string to a Value, and its result is stored in the symbol
        // as it is.
        Value e = Doer.enumtoken(en);
        return new Symbol(3,((Symbol)stack.elementAt(top-0)).left, ((Symbol)stack.elementAt(top-0)).right, e);
			}
			case 9: { 				Object RESULT = null;
		int ppleft = ((Symbol)stack.elementAt(top-0)).left;
		int ppright = ((Symbol)stack.elementAt(top-0)).right;
		Value pp = (Value)((Symbol) stack.elementAt(top-0)).value;
		return new Symbol(3,((Symbol)stack.elementAt(top-0)).left, ((Symbol)stack.elementAt(top-0)).right, pp);
			}
			// Function call: name at top-2, argument Vector at top-1, closing symbol at top-0;
			// Doer.function evaluates them and the span runs from the name through the closing
			// symbol.
			case 10: { 				Object RESULT = null;
		int fnleft = ((Symbol)stack.elementAt(top-2)).left;
		int fnright = ((Symbol)stack.elementAt(top-2)).right;
		String fn = (String)((Symbol) stack.elementAt(top-2)).value;
		int flleft = ((Symbol)stack.elementAt(top-1)).left;
		int flright = ((Symbol)stack.elementAt(top-1)).right;
		Vector fl = (Vector)((Symbol) stack.elementAt(top-1)).value;

        Value f = Doer.function(fn, fl);
        return new Symbol(4,((Symbol)stack.elementAt(top-2)).left, ((Symbol)stack.elementAt(top-0)).right, f);
			}
			case 11: { 				Object RESULT = null;
		int emleft = ((Symbol)stack.elementAt(top-2)).left;
		int emright = ((Symbol)stack.elementAt(top-2)).right;
		Vector em = (Vector)((Symbol) stack.elementAt(top-2)).value;
		int enleft = ((Symbol)stack.elementAt(top-0)).left;
		int enright = ((Symbol)stack.elementAt(top-0)).right;
		Vector en = (Vector)((Symbol) stack.elementAt(top-0)).value;

        // Appends only the first element of the left list to the right list, which is changed in
        // place and returned; e.g. em=[a] and en=[b] give [b, a].
        en.add(em.firstElement());
        return new Symbol(6,((Symbol)stack.elementAt(top-2)).left, ((Symbol)stack.elementAt(top-0)).right, en);
			}
			case 12: { 				Object RESULT = null;
		int el1left = ((Symbol)stack.elementAt(top-0)).left;
		int el1right = ((Symbol)stack.elementAt(top-0)).right;
		Vector el1 = (Vector)((Symbol) stack.elementAt(top-0)).value;
		return new Symbol(6,((Symbol)stack.elementAt(top-0)).left, ((Symbol)stack.elementAt(top-0)).right, el1);
			}
			case 13: { 				Object RESULT = null;
		int lmleft = ((Symbol)stack.elementAt(top-0)).left;
		int lmright = ((Symbol)stack.elementAt(top-0)).right;
		Value lm = (Value)((Symbol) stack.elementAt(top-0)).value;

        // Wraps a single value in a new one-element Vector so the list rules can extend it.
        Vector v = new Vector();
        v.add(lm);
        return new Symbol(5,((Symbol)stack.elementAt(top-0)).left, ((Symbol)stack.elementAt(top-0)).right, v);
			}
			// Rules 14 and 15 are two alternatives for nonterminal 7, as 18 and 19 are for 10;
			// each just forwards its operand.
			case 14: { 				Object RESULT = null;
		int llleft = ((Symbol)stack.elementAt(top-0)).left;
		int llright = ((Symbol)stack.elementAt(top-0)).right;
		Value ll = (Value)((Symbol) stack.elementAt(top-0)).value;
		return new Symbol(7,((Symbol)stack.elementAt(top-0)).left, ((Symbol)stack.elementAt(top-0)).right, ll);
			}
			case 15: { 				Object RESULT = null;
		int pleft = ((Symbol)stack.elementAt(top-0)).left;
		int pright = ((Symbol)stack.elementAt(top-0)).right;
		Value p = (Value)((Symbol) stack.elementAt(top-0)).value;
		return new Symbol(7,((Symbol)stack.elementAt(top-0)).left, ((Symbol)stack.elementAt(top-0)).right, p);
			}
			case 16: { 				Object RESULT = null;
		int eeleft = ((Symbol)stack.elementAt(top-0)).left;
		int eeright = ((Symbol)stack.elementAt(top-0)).right;
		Value ee = (Value)((Symbol) stack.elementAt(top-0)).value;
		return new Symbol(8,((Symbol)stack.elementAt(top-0)).left, ((Symbol)stack.elementAt(top-0)).right, ee);
			}
			case 17: { 				Object RESULT = null;
		int nleft = ((Symbol)stack.elementAt(top-0)).left;
		int nright = ((Symbol)stack.elementAt(top-0)).right;
		Numeric n = (Numeric)((Symbol) stack.elementAt(top-0)).value;
		return new Symbol(9,((Symbol)stack.elementAt(top-0)).left, ((Symbol)stack.elementAt(top-0)).right, n);
			}
			case 18: { 				Object RESULT = null;
		int atleft = ((Symbol)stack.elementAt(top-0)).left;
		int atright = ((Symbol)stack.elementAt(top-0)).right;
		Value at = (Value)((Symbol) stack.elementAt(top-0)).value;
		return new Symbol(10,((Symbol)stack.elementAt(top-0)).left, ((Symbol)stack.elementAt(top-0)).right, at);
			}
			case 19: { 				Object RESULT = null;
		int srleft = ((Symbol)stack.elementAt(top-0)).left;
		int srright = ((Symbol)stack.elementAt(top-0)).right;
		Value sr = (Value)((Symbol) stack.elementAt(top-0)).value;
		return new Symbol(10,((Symbol)stack.elementAt(top-0)).left, ((Symbol)stack.elementAt(top-0)).right, sr);
			}
			case 20: { 				Object RESULT = null;
		int pcleft = ((Symbol)stack.elementAt(top-0)).left;
		int pcright = ((Symbol)stack.elementAt(top-0)).right;
		Percentage pc = (Percentage)((Symbol) stack.elementAt(top-0)).value;
		return new Symbol(11,((Symbol)stack.elementAt(top-0)).left, ((Symbol)stack.elementAt(top-0)).right, pc);
			}
			case 21: { 				Object RESULT = null;
		int slleft = ((Symbol)stack.elementAt(top-0)).left;
		int slright = ((Symbol)stack.elementAt(top-0)).right;
		Relative sl = (Relative)((Symbol) stack.elementAt(top-0)).value;
		return new Symbol(12,((Symbol)stack.elementAt(top-0)).left, ((Symbol)stack.elementAt(top-0)).right, sl);
			}
			case 22: { 				Object RESULT = null;
		int sbleft = ((Symbol)stack.elementAt(top-0)).left;
		int sbright = ((Symbol)stack.elementAt(top-0)).right;
		Value sb = (Value)((Symbol) stack.elementAt(top-0)).value;
		return new Symbol(13,((Symbol)stack.elementAt(top-0)).left, ((Symbol)stack.elementAt(top-0)).right, sb);
			}
			case 23: { 				Object RESULT = null;
		// Binary rule: left operand at top-2, operator token at top-1 (its value is not read),
		// right operand at top-0; Doer.add combines them, e.g. for 1+2 sb1 is 1 and af is 2.
		int sb1left = ((Symbol)stack.elementAt(top-2)).left;
		int sb1right = ((Symbol)stack.elementAt(top-2)).right;
		Value sb1 = (Value)((Symbol) stack.elementAt(top-2)).value;
		int afleft = ((Symbol)stack.elementAt(top-0)).left;
		int afright = ((Symbol)stack.elementAt(top-0)).right;
		Value af = (Value)((Symbol) stack.elementAt(top-0)).value;

        Value sb = Doer.add(sb1,af);
        return new Symbol(13,((Symbol)stack.elementAt(top-2)).left, ((Symbol)stack.elementAt(top-0)).right, sb);
			}
			case 24: { 				Object RESULT = null;
		int sb1left = ((Symbol)stack.elementAt(top-2)).left;
		int sb1right = ((Symbol)stack.elementAt(top-2)).right;
		Value sb1 = (Value)((Symbol) stack.elementAt(top-2)).value;
		int sfleft = ((Symbol)stack.elementAt(top-0)).left;
		int sfright = ((Symbol)stack.elementAt(top-0)).right;
		Value sf = (Value)((Symbol) stack.elementAt(top-0)).value;

        // Same layout as addition; operand order matters here, sb1 minus sf.
        Value sb = Doer.sub(sb1,sf);
        return new Symbol(13,((Symbol)stack.elementAt(top-2)).left, ((Symbol)stack.elementAt(top-0)).right, sb);
			}
			case 25: { 				Object RESULT = null;
		int afleft = ((Symbol)stack.elementAt(top-0)).left;
		int afright = ((Symbol)stack.elementAt(top-0)).right;
		Value af = (Value)((Symbol) stack.elementAt(top-0)).value;
		return new Symbol(14,((Symbol)stack.elementAt(top-0)).left, ((Symbol)stack.elementAt(top-0)).right, af);
			}
			case 26: { 				Object RESULT = null;
		// Rules 26 to 28 share this layout, af1 at top-2 and unen at top-0, and hand off to
		// Doer.times, Doer.div and Doer.mod in that order.
		int af1left = ((Symbol)stack.elementAt(top-2)).left;
		int af1right = ((Symbol)stack.elementAt(top-2)).right;
		Value af1 = (Value)((Symbol) stack.elementAt(top-2)).value;
		int uneleft = ((Symbol)stack.elementAt(top-0)).left;
		int uneright = ((Symbol)stack.elementAt(top-0)).right;
		Value unen = (Value)((Symbol) stack.elementAt(top-0)).value;

        Value af = Doer.times(af1,unen);
        return new Symbol(14,((Symbol)stack.elementAt(top-2)).left, ((Symbol)stack.elementAt(top-0)).right, af);
			}
			case 27: { 				Object RESULT = null;
		int af1left = ((Symbol)stack.elementAt(top-2)).left;
		int af1right = ((Symbol)stack.elementAt(top-2)).right;
		Value af1 = (Value)((Symbol) stack.elementAt(top-2)).value;
		int uneleft = ((Symbol)stack.elementAt(top-0)).left;
		int uneright = ((Symbol)stack.elementAt(top-0)).right;
		Value unen = (Value)((Symbol) stack.elementAt(top-0)).value;

        Value af = Doer.div(af1,unen);
        return new Symbol(14,((Symbol)stack.elementAt(top-2)).left, ((Symbol)stack.elementAt(top-0)).right, af);
			}
			case 28: { 				Object RESULT = null;
		int af1left = ((Symbol)stack.elementAt(top-2)).left;
		int af1right = ((Symbol)stack.elementAt(top-2)).right;
		Value af1 = (Value)((Symbol) stack.elementAt(top-2)).value;
		int uneleft = ((Symbol)stack.elementAt(top-0)).left;
		int uneright = ((Symbol)stack.elementAt(top-0)).right;
		Value unen = (Value)((Symbol) stack.elementAt(top-0)).value;

        Value af = Doer.mod(af1,unen);
        return new Symbol(14,((Symbol)stack.elementAt(top-2)).left, ((Symbol)stack.elementAt(top-0)).right, af);
			}
			case 29: { 				Object RESULT = null;
		int uneleft = ((Symbol)stack.elementAt(top-0)).left;
		int uneright = ((Symbol)stack.elementAt(top-0)).right;
		Value unen = (Value)((Symbol) stack.elementAt(top-0)).value;

        return new Symbol(15,((Symbol)stack.elementAt(top-0)).left, ((Symbol)stack.elementAt(top-0)).right, unen);
			}
			case 30: { 				Object RESULT = null;
		int minusuneleft = ((Symbol)stack.elementAt(top-0)).left;
		int minusuneright = ((Symbol)stack.elementAt(top-0)).right;
		Value minusunen = (Value)((Symbol) stack.elementAt(top-0)).value;

        // Unary minus: the span starts at the minus sign at top-1, and the operand's own negate
        // supplies the value, e.g. -5 becomes the negation of 5.
        return new Symbol(15,((Symbol)stack.elementAt(top-1)).left, ((Symbol)stack.elementAt(top-0)).right, minusunen.negate());
			}
			default:
			// Reached for any rule number the cases above do not handle.
			throw new Exception("Invalid action number found in internal parse table");
		}
	}
}
