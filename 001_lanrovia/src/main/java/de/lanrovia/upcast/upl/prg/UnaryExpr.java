/*
 * Evaluates a unary operator node: the operand is evaluated once, and the kind constant selects
 * plus, minus, not or one of four increment and decrement forms. The increment and decrement forms
 * write the new value back through the operand, which must then be a ParameterCall. The prefix
 * forms return the new value, and the postfix forms return the value read before the change.
 * Errors are rethrown prefixed with the operator symbol's position.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLValue;

public class UnaryExpr extends Prg
{

    // *****************************************************************
    // This class implements the unary operators "+" (unary plus),
    // "-", ...
    // *****************************************************************

    private UPLSymbol opSymbol = null;
    /**
     * Holds one of the constants 0 to 6 below; any other value matches no branch, and evalInternal
     * returns null.
     */
    private int kind = kPLUS;
    private Prg operand = null;

    public static final int kPLUS = 0;
    public static final int kMINUS = 1;
    public static final int kNOT = 2;
    public static final int kPREPLUSPLUS = 3;
    public static final int kPREMINUSMINUS = 4;
    public static final int kPOSTPLUSPLUS = 5;
    public static final int kPOSTMINUSMINUS = 6;

    // ***
    // Constructors
    // ***

    public UnaryExpr(UPLSymbol symb, UPLSymbol opSymb, int k, Prg op)
    {
        // symb marks where the expression starts, while opSymb gives the position used in error
        // messages.
        super(symb);
        opSymbol = opSymb;
        kind = k;
        operand = op;
    }

    // ***
    // Evaluation methods
    // ***

    public UPLValue eval(Context context) throws UPLEvalException
    {
        Statistics stats = null;
        obeyBreakpoint(context);
        return evalInternal(context);
    }

    protected UPLValue evalInternal(Context context) throws UPLEvalException
    {
        Statistics stats = null;
        // The operand is evaluated exactly once, even for the forms that also write back to it.
        UPLValue oper = operand.eval(context);
        try
        {
            UPLValue retval = null;
            if (kind == kPLUS)
            {
                retval = oper.affirmate();
            }
            else if (kind == kMINUS)
            {
                retval = oper.negate();
            }
            else if (kind == kNOT)
            {
                retval = oper.not();
            }
            else if (kind == kPREPLUSPLUS)
            {
                // For x holding 5, ++x stores 6 and returns 6.
                retval = oper.increment();
                ((ParameterCall) operand).setValue(context, retval);
            }
            else if (kind == kPREMINUSMINUS)
            {
                retval = oper.decrement();
                ((ParameterCall) operand).setValue(context, retval);
            }
            else if (kind == kPOSTPLUSPLUS)
            {
                // For x holding 5, x++ stores 6 but returns the value 5 that was evaluated before
                // the increment.
                retval = oper.increment();
                ((ParameterCall) operand).setValue(context, retval);
                retval = oper;
            }
            else if (kind == kPOSTMINUSMINUS)
            {
                retval = oper.decrement();
                ((ParameterCall) operand).setValue(context, retval);
                retval = oper;
            }

            return retval;
        }
        catch (UPLEvalException uplex)
        {
            // The wrapped message starts with the operator's position, not with the start of the
            // expression.
            throw new UPLEvalException(opSymbol.getPosition() + ": " + uplex.toString());
        }
    }

    public String getDebugString()
    {
        Statistics stats = null;
        String str = "";
        // The debug form is the kind name around the operand's debug string, for example
        // "PREPLUSPLUS(x)".
        if (kind == kPLUS)
        {
            str = str + "UPLUS";
        }
        else if (kind == kMINUS)
        {
            str = str + "UMINUS";
        }
        else if (kind == kNOT)
        {
            str = str + "NOT";
        }
        else if (kind == kPREPLUSPLUS)
        {
            str = str + "PREPLUSPLUS";
        }
        else if (kind == kPREMINUSMINUS)
        {
            str = str + "PREMINUSMINUS";
        }
        else if (kind == kPOSTPLUSPLUS)
        {
            str = str + "POSTPLUSPLUS";
        }
        else if (kind == kPOSTMINUSMINUS)
        {
            str = str + "POSTMINUSMINUS";
        }
        str = str + "(";
        str = str + operand.getDebugString() + ")";
        return str;
    }

    // The body of this expression, without the breakpoint check of eval.
    protected UPLValue evalBody(Context context) throws UPLEvalException
    {
        return evalInternal(context);
    }
}
