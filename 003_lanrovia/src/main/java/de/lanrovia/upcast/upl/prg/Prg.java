package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.util.DefinedLocationBreakpoint;
import de.lanrovia.upcast.upl.util.DefinedVariableBreakpoint;
import de.lanrovia.upcast.upl.val.UPLValue;

import java.util.Iterator;
import java.util.Vector;

/**
 * Base of all executable nodes. The subclasses' eval calls obeyBreakpoint before the body (evalBody),
 * so debugger stops happen before the node's own work.
 */
public abstract class Prg {

	protected UPLSymbol startSymbol = null;

	/** set on nodes that end in a return on every path */
	protected boolean terminatedByReturnPrg = false;

	// debugger handlers consulted before this program is executed in the GUI
	Vector<DefinedLocationBreakpoint> stepHandlers = null;
	Vector<DefinedVariableBreakpoint> breakHandlers = null;

	public Prg(UPLSymbol startSymbol) {
		this.startSymbol = startSymbol;
		this.stepHandlers = new Vector<DefinedLocationBreakpoint>();
		this.breakHandlers = new Vector<DefinedVariableBreakpoint>();
	}

	public abstract UPLValue eval(Context context) throws UPLEvalException;

	protected abstract UPLValue evalBody(Context context) throws UPLEvalException;

	/**
	 * Acts only in the GUI environment, and only the first matching branch runs: step mode 3, then
	 * step mode 4, then step handlers, then break handlers. Break handlers are skipped whenever
	 * any step handler is registered.
	 */
	protected void obeyBreakpoint(Context context) throws UPLEvalException {

		// context may for some reason be null.
		if (context != null) {
			if (context.getComponent() != null && context.getComponent().getPipeline() != null
					&& context.getComponent().getPipeline().getRunMode() == Module.ClientType.GUI) {

				// step mode 3 stops at every program, step mode 4 only beyond the current step line
				if (context.getRunner().getRunState().getStepMode() == 3) {
					new DefinedLocationBreakpoint().eval(context, this);
				} else if (context.getRunner().getRunState().getStepMode() == 4) {
					// A node without a start symbol never stops in step mode 4.
					if (this.startSymbol != null && this.startSymbol.getLine() > context.getRunner().getRunState().getStepLine()) {
						new DefinedLocationBreakpoint().eval(context, this);
					}
				} else if (!this.stepHandlers.isEmpty()) {
					Iterator<DefinedLocationBreakpoint> i = this.stepHandlers.iterator();
					while (i.hasNext()) {
						DefinedLocationBreakpoint handler = i.next();
						// A handler that returns true ends the loop, so later handlers are not
						// consulted.
						boolean done = handler.eval(context, this);
						if (done) {
							break;
						}
					}
				} else if (!this.breakHandlers.isEmpty()) {
					Iterator<DefinedVariableBreakpoint> i = this.breakHandlers.iterator();
					while (i.hasNext()) {
						DefinedVariableBreakpoint handler = i.next();
						boolean done = handler.eval(context, this);
						if (done) {
							break;
						}
					}
				}
			}
		}
	}

	public abstract String getDebugString();

	public void setDefinedLocationBreakpoint(DefinedLocationBreakpoint handler) {
		this.stepHandlers.add(handler);
	}

	public void setDefinedVariableBreakpoint(DefinedVariableBreakpoint handler) {
		this.breakHandlers.add(handler);
	}

	@Override
	public String toString() {
		return this.getDebugString();
	}

	public boolean isReturnPrg() {
		return false;
	}

	public boolean isBreakPrg() {
		return false;
	}

	public boolean isContinuePrg() {
		return false;
	}

	public boolean terminatedByReturnPrg() {
		return this.terminatedByReturnPrg;
	}

	public void testForCancel(Context context) throws UPLEvalException {

		// Unlike obeyBreakpoint, this requires a non-null context.
		if (context.getComponent() != null && context.getComponent().getPipeline() != null && context.getComponent().getPipeline().isAborted()) {
			throw new UPLEvalException("User pressed the Cancel button.");
		}
	}

	public UPLSymbol getStartSymbol() {
		return this.startSymbol;
	}

}
