/*
 * Represents a break statement that does no work and yields a UPLVoid with the message 'break
 * encountered'. Any loop reaction depends on whoever inspects the returned value.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.compiler.SourceLocation;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLVoid;

public class BreakExpression extends Prg {
    public BreakExpression(SourceLocation location) {
        super(location);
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
        // A new UPLVoid is created on each run, so no value object is shared between executions.
        return (new UPLVoid("break encountered"));
    }

    @Override
    public boolean isAssignment() {
        return (true);
    }

    @Override
    public String describe() {
        return ("BREAK()");
    }
}
