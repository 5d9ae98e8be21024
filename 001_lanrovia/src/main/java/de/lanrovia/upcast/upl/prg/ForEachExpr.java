package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLList;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;
import de.lanrovia.upcast.upl.val.UPLVoid;
import de.lanrovia.upcast.util.namespace.QualifiedName;

/**
 * Binds the iterating variable to each list item in turn. Position and last are 1-based counters
 * for the 'position' and 'last' commands.
 */
public class ForEachExpr extends Prg {

	private QualifiedName qualifiedName = null;
	UPLSymbol iteratingVariableSymbol = null;

	private Prg forEachSrcPrg = null;
	private Prg bodyPrg = null;

	public ForEachExpr(UPLSymbol forEachSymbol, UPLSymbol iteratingVariableSymbol, QualifiedName qualifiedName, Prg forEachSrcPrg, Prg bodyPrg) {
		super(forEachSymbol);
		this.iteratingVariableSymbol = iteratingVariableSymbol;
		this.qualifiedName = qualifiedName;
		this.forEachSrcPrg = forEachSrcPrg;
		this.bodyPrg = bodyPrg;
	}

	public UPLValue eval(Context context) throws UPLEvalException {
		UPLValue result = null;
		obeyBreakpoint(context);

		// Each loop pushes its own position and last frames so nested for-each loops keep separate
		// counters.
		context.pushForEachPositionStack();
		context.pushForEachLastStack();
		result = evalInternal(context);
		context.popForEachPositionStack();
		context.popForEachLastStack();

		return result;
	}

	protected UPLValue evalInternal(Context context) throws UPLEvalException {
		UPLValue result = new UPLVoid("No useful value returned from for-each.");

		//Check if iterating variable is already defined
		try {
			// Only checks that the iterating variable already exists on the parameter stack. The
			// looked-up value itself is not used.
			context.getRunner().getParameterStack().getParameterValue(qualifiedName);
		} catch (UPLEvalException e) {
			throw new UPLEvalException(iteratingVariableSymbol.getPosition() + ": Iterating variable '" + qualifiedName + "' not defined.");
		}
		//Get UPLList instance for iteration
		UPLList iterationList = null;
		try {
			UPLValue v = forEachSrcPrg.eval(context);
			// Any value is converted by castToList. Failure is reported without position or the
			// original message.
			iterationList = UPLList.castToList(v);
		} catch (UPLValueException e) {
			throw new UPLEvalException("Error creating List for for-each-loop.");
		}
		//Set last position for 'last' command
		context.setForEachLast(iterationList.getLength());
		//Iterate through list with a simple for loop.
		//Evaluate body of expression.
		//Check for a "return", "break" or "continue" command.
		UPLValue vi = null;
		UPLValue bodyResult = null;
		// Positions are 1-based. With three items, position runs 1 to 3 and last is 3. An empty
		// list runs no pass.
		for (int i = 0; i < iterationList.getLength(); i++) {
			//Set position for 'position' command
			context.setForEachPosition(i + 1);
			//Set iterating variable to i-th item of iteration list
			vi = iterationList.getValue(i);
			// The variable is overwritten each pass. An empty list leaves it unchanged.
			context.getRunner().getParameterStack().setParameterValue(qualifiedName, vi);
			//Execute body
			bodyResult = bodyPrg.eval(context);
			//Check for a "cancel" command.
			testForCancel(context);
			//Check for a break, continue, or return command
			if (bodyResult.isBreakValue()) {
				bodyResult.setBreakValue(false);
				break;
			}
			else if (bodyResult.isContinueValue()) {
				// A continue value only has its flag cleared. The return checks below are skipped
				// for it.
				bodyResult.setContinueValue(false);
			}
			else if (bodyResult.isEmptyReturnValue()) {
				// An empty return ends the loop and is passed on as a flag on this loop's own
				// result.
				result.setEmptyReturnValue(true);
				return result;
			}
			else if (bodyResult.isReturnValue()) {
				return bodyResult;
			}
		}
		return result;
	}

	public String getDebugString() {
		String name = "FOREACH(";

		name += "name:" + qualifiedName.toString() + "/";
		name += "in:" + forEachSrcPrg.getDebugString() + "/";
		name += "body:" + bodyPrg.getDebugString() + ")";

		return name;
	}

	// The body of this expression, without the breakpoint check of eval.
	protected UPLValue evalBody(Context context) throws UPLEvalException {
		return evalInternal(context);
	}

}
