package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.modules.ModuleBase;
import de.lanrovia.upcast.upl.parser.FunctionRegistry;
import de.lanrovia.upcast.upl.util.BreakHandler;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.util.PositionalBreakpoint;
import de.lanrovia.upcast.upl.val.UPLValue;

import java.util.Iterator;
import java.util.Vector;

/**
 * Base of all executable nodes. The subclasses' execute calls notifyDebugger before executeBody,
 * so debugger stops happen before the node's own work.
 */
public abstract class Prg {

	protected FunctionRegistry location = null;

	protected boolean flagged = false;

	// debugger handlers consulted before this program is executed in the GUI
	Vector<PositionalBreakpoint> stepHandlers = null;
	Vector<BreakHandler> breakHandlers = null;

	public Prg(FunctionRegistry location) {
		this.location = location;
		this.stepHandlers = new Vector<PositionalBreakpoint>();
		this.breakHandlers = new Vector<BreakHandler>();
	}

	public abstract UPLValue execute(Context context) throws UPLException;

	protected abstract UPLValue executeBody(Context context) throws UPLException;

	/**
	 * Acts only in the GUI environment, and only the first matching branch runs: step mode 3, then
	 * step mode 4, then step handlers, then break handlers. Break handlers are skipped whenever
	 * any step handler is registered.
	 */
	protected void notifyDebugger(Context context) throws UPLException {

		// context may for some reason be null.
		if (context != null) {
			if (context.getModule() != null && context.getModule().getPipeline() != null
					&& context.getModule().getPipeline().getExecutionEnvironment() == ModuleBase.ExecutionEnvironment.GUI) {

				// step mode 3 stops at every program, step mode 4 only beyond the current step line
				if (context.getStepState().getStepMode() == 3) {
					PositionalBreakpoint handler = new PositionalBreakpoint();
					handler.showDialog(context, this);
				} else if (context.getStepState().getStepMode() == 4) {
					// A node without a location never stops in step mode 4.
					if (this.location != null && this.location.getLine() > context.getStepState().getStepLine()) {
						PositionalBreakpoint handler = new PositionalBreakpoint();
						handler.showDialog(context, this);
					}
				} else if (!this.stepHandlers.isEmpty()) {
					Iterator<PositionalBreakpoint> i = this.stepHandlers.iterator();
					while (i.hasNext()) {
						PositionalBreakpoint handler = i.next();
						// A handler that returns true ends the loop, so later handlers are not
						// consulted.
						boolean done = handler.showDialog(context, this);
						if (done) {
							break;
						}
					}
				} else if (!this.breakHandlers.isEmpty()) {
					Iterator<BreakHandler> i = this.breakHandlers.iterator();
					while (i.hasNext()) {
						BreakHandler handler = i.next();
						boolean done = handler.handleBreak(context, this);
						if (done) {
							break;
						}
					}
				}
			}
		}
	}

	public abstract String describe();

	public void addStepHandler(PositionalBreakpoint handler) {
		this.stepHandlers.add(handler);
	}

	public void addBreakHandler(BreakHandler handler) {
		this.breakHandlers.add(handler);
	}

	@Override
	public String toString() {
		return this.describe();
	}

	public boolean isLeaf() {
		return false;
	}

	public boolean isFlagged() {
		return this.flagged;
	}

	public boolean isAssignment() {
		return false;
	}

	public boolean isLiteral() {
		return false;
	}

	public void checkCancelled(Context context) throws UPLException {

		// Unlike notifyDebugger, this requires a non-null context.
		if (context.getModule() != null && context.getModule().getPipeline() != null && context.getModule().getPipeline().isCancelled()) {
			throw new UPLException("User pressed the Cancel button.");
		}
	}

	public FunctionRegistry getLocation() {
		return this.location;
	}

}
