/*
 * Runs a body Action repeatedly while a condition program's effective boolean value is true. The
 * condition is evaluated once before the first pass and again after each completed pass. Flags on
 * the body's value steer the loop: break stops it, continue is cleared and the loop goes on, an
 * empty return stops it and marks the loop's own void value, and any other return value is passed
 * straight up. Condition and body come from setters and must be set before execution. An optional
 * pass limit of 500 exists but is off by default.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.compiler.SourceLocation;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLVoid;

public class WhileExpression extends Prg {
    private Prg condition;
    private Action body;
    private SourceLocation location;

    /**
     * passCount is reset at the start of every execution. Each execution counts its own passes in a
     * local variable; this field mirrors the count of the most recent pass.
     */
    int passCount;
    int passLimit;
    boolean limitEnabled;

    public WhileExpression(SourceLocation location) {
        super(location);

        this.location = location;
        this.condition = null;
        this.body = null;

        this.passLimit = 500;
        this.limitEnabled = false;
    }

    public void setCondition(Prg condition) {
        this.condition = condition;
    }

    public void setBody(Action body) {
        this.body = body;
    }

    @Override
    public UPLValue execute(Context context) throws UPLException {
        UPLValue result = null;

        this.notifyDebugger(context);

        result = this.executeBody(context);

        return (result);
    }

    @Override
    protected UPLValue executeBody(Context context)
        throws UPLException
    {
        UPLValue value = new UPLVoid("No useful value returned from while.");

        UPLValue condition = this.condition.execute(context);

        int passCount = 0;
        this.passCount = 0;

        while (condition.getEffectiveBooleanValue()) {
            UPLValue bodyValue = this.body.execute(context);

            // notifyCancelled is called after every body run, before the value's flags are
            // examined.
            notifyCancelled(context);

            if (bodyValue.isBreakValue()) {
                // The break flag is cleared on the body's value before leaving, so it is not seen
                // by code that inspects that value later.
                bodyValue.setBreakValue(false);
                break;
            }
            else
            if (bodyValue.isContinueValue()) {
                bodyValue.setContinueValue(false);
                // continue operator found
            }

            if (bodyValue.isEmptyReturnValue()) {
                value.setEmptyReturnValue(true);
                break;
            }
            else
            if (bodyValue.isReturnValue()) {
                return (bodyValue);
            }

            // Passes are counted only after a body run finishes without break or return; with the
            // limit on and passLimit at 500, the error fires at the end of the 501st pass.
            passCount++;
            this.passCount = passCount;

            if (this.limitEnabled) {
                if (passCount > this.passLimit) {
                    throw new UPLEvalException(this.location.getPositionString() + ": Limit passes is activated: While loop considered as endless (" + passCount + " loops) and stopped.");
                }
            }

            condition = this.condition.execute(context);
        }

        return (value);
    }

    @Override
    public String describe() {
        return ("WHILE(" + this.condition.describe() + "/" + this.body.describe() + ")");
    }
}
