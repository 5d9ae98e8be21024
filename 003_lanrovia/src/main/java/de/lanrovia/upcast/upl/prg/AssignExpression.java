/*
 * Runs an assignment: it evaluates the right-hand program, stores the result where the
 * AssignmentTarget points, and returns the stored value. Names whose namespace is in
 * Constants.kVarRealmNamespaceNames go straight to the context's realm values. Every other name is
 * checked for final, coerced to the target's value type, and then written either to the current
 * frame's symbol tables (LOCAL) or to the context's variable store for other storage types.
 * execute surrounds the work with a pushed source location so that error messages can report it.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.common.Constants;
import de.lanrovia.upcast.upl.compiler.AssignmentTarget;
import de.lanrovia.upcast.upl.compiler.SourceLocation;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLValue;

public class AssignExpression extends Prg {
    private AssignmentTarget target;
    private Prg value;

    private SourceLocation location7;

    public AssignExpression(AssignmentTarget target, Prg value, SourceLocation location) {
        super(location);

        this.target = target;
        this.value = value;

        this.location7 = location;
    }

    @Override
    public UPLValue execute(Context context)
        throws UPLException
    {
        UPLValue result = null;

        // The location is pushed before evaluation so that getCurrentLocation in executeBody
        // reports this assignment.
        context.pushLocation(this.location7);

        this.notifyDebugger(context);

        result = this.executeBody(context);

        context.popLocation();

        return (result);
    }

    @Override
    protected UPLValue executeBody(Context context)
        throws UPLException
    {
        UPLValue result = null;

        // The value is computed before any target checks, so its side effects happen even when the
        // assignment is then rejected.
        result = this.value.execute(context);

        try {
            // Realm-namespaced names skip both the final check and the type coercion, and the raw
            // value is stored and returned.
            if (this.target.getName().getNamespace() != null && Constants.kVarRealmNamespaceNames.contains(this.target.getName().getNamespace())) {
                context.setRealmValue(this.target.getName(), result);
            }
            else {
                if (this.target.isFinal() == true) {
                    // final: may only be set if it holds no valid value yet
                    UPLValue existingValue = null;

                    switch (this.target.getStorageType()) {
                        case LOCAL:
                            existingValue = context.getFrame().getSymbolTables().getValue(this.target.getName());
                            break;

                        default:
                            existingValue = context.getVariable(this.target.getStorageType(), this.target.getName());
                            break;
                    }

                    // A final target is accepted only while its existing value is invalid: the
                    // first assignment succeeds and a second one throws.
                    if (existingValue.isValid() == true) {
                        throw new UPLEvalException("The parameter/variable '" + this.target.getName().toString() + "' is final and may be set only once.");
                    }
                }

                // The coerced value, not the raw one, is both stored and returned to the caller.
                result = UPLValue.coerceToType(this.target.getValueType(), this.target.getName(), result);

                switch (this.target.getStorageType()) {
                    case LOCAL:
                        context.getFrame().getSymbolTables().setValue(this.target.getName(), result);
                        break;

                    default:
                        context.setVariable(this.target.getStorageType(), this.target.getName(), this.target.getValueType(), result);
                        break;
                }
            }
        }
        catch (UPLException uplException) {
            // Errors from the final check, the coercion or the storage are rewrapped with the
            // position of the location pushed in execute.
            throw new UPLEvalException(context.getCurrentLocation().getPositionString() + ": " + uplException.toString());
        }

        return (result);
    }

    @Override
    public String describe() {
        String description = "ASSIGN(";

        if (this.target.getName() != null) {
            description += this.target.getName().toString() + ",";
        }

        if (this.value != null) {
            description += this.value.describe();
        }

        description += ")";

        return (description);
    }
}
