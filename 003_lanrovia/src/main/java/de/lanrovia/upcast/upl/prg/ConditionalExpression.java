/*
 * Chooses one of two branch programs by the effective boolean value of a condition and returns
 * that branch's value. Only the chosen branch runs; the other is not executed during that
 * evaluation. A UPLValueException raised while reading the condition or running a branch is
 * rewrapped with this node's position.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.compiler.SourceLocation;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;

public class ConditionalExpression extends Prg {
  private SourceLocation location;

  private Prg condition;
  private Prg thenValue;
  private Prg elseValue;

  public ConditionalExpression(	SourceLocation location,
                                Prg condition,
                                Prg thenValue,
                                Prg elseValue) {
    super(location);

    this.location = location;
    this.condition = condition;
    this.thenValue = thenValue;
    this.elseValue = elseValue;
  }

  @Override
  public UPLValue execute(Context context) throws UPLException {
    UPLValue result = null;

    this.notifyDebugger(context);

    result = this.executeBody(context);

    return result;
  }

  @Override
  protected UPLValue executeBody(Context context) throws UPLException {
    UPLValue result = null;

    UPLValue leftValue = null;
    UPLValue rightValue = null;

    try {
      // The condition runs once per evaluation; for example, a false condition means only
      // elseValue executes and its value is the result.
      if(this.condition.execute(context).getEffectiveBooleanValue()){
        result = this.thenValue.execute(context);
      }
      else{
        result = this.elseValue.execute(context);
      }
    }
    catch(UPLValueException uve) {
      throw new UPLEvalException(this.location.getPositionString() + ": " + uve.toString());
    }
    return result;
  }

  @Override
  public String describe() {
    return "ConditionalExpression(" + this.condition.describe() +
           "," + this.thenValue.describe() +
           "," +this.elseValue.describe() +
           ")";
  }
}
