package de.lanrovia.upcast.upl.ast;

import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.compile.PositionalBreakpoint;
import de.lanrovia.upcast.upl.compile.VariableBreakpoint;
import de.lanrovia.upcast.upl.core.Token;
import de.lanrovia.upcast.upl.val.UPLValue;

import java.util.Iterator;
import java.util.Vector;

/**
 * This abstract base class for all language elements provides general behaviour that all have.
 */
public abstract class Statement {

	/**
	 * where does the code come from that led to this element
	 */
	protected Token source = null;

	/**
	 * stepping flag reported by isStepping()
	 */
	protected boolean stepping = false;

	/**
	 * positional breakpoints registered at this element
	 */
	Vector<PositionalBreakpoint> stepListeners = null;

	/**
	 * variable breakpoints registered at this element
	 */
	Vector<VariableBreakpoint> eventListeners = null;

	/**
	 * creates a new Statement object.
	 */
	public Statement(Token source) {
		// Both listener vectors are always created here, so handleEvents can test them without
		// null checks.
		this.source = source;
		stepListeners = new Vector<PositionalBreakpoint>();
		eventListeners = new Vector<VariableBreakpoint>();
	}

	/**
	 * This defines the action associated with this element, which is the behaviour that the element will perform
	 * according to the intention of the user.
	 * 
	 * @param e the current context of the whole execution, including the REE and the document to read from/write to
	 * @return a value created at runtime during all actions performed by the elements
	 * @throws UPLExecutionException if an error occurs while executing
	 */
	public abstract UPLValue execute(NodeContext e) throws UPLExecutionException;

	/**
	 * When running in the GUI, triggers breakpoints for this element: on step into (mode 3) always, on step over
	 * (mode 4) only for elements on a later line than the stepping line, otherwise the registered
	 * {@link PositionalBreakpoint}s or, if there are none, the registered {@link VariableBreakpoint}s.
	 * 
	 * @param e the NodeContext holding previous execution result and the realm context for variable lookup
	 * @throws UPLExecutionException if a breakpoint fails
	 */
	protected void handleEvents(NodeContext e) throws UPLExecutionException {
		// Breakpoints apply only to GUI clients; a null context skips them entirely.
		if (e != null && e.getContext().getPipeline().getRunMode() == Module.ClientType.GUI) {
			// Step into stops at every element, whatever breakpoints are registered.
			if (e.getEnvironment().getStepMode() == 3) {
				new PositionalBreakpoint().shouldBreak(e, this);
			}
			else if (e.getEnvironment().getStepMode() == 4) {
				// Step over stops only at elements whose source is on a later line than the
				// stepping line; elements without a source never stop.
				if (source != null && source.getLine() > e.getEnvironment().getStepLine()) {
					new PositionalBreakpoint().shouldBreak(e, this);
				}
			}
			else {
				// Variable breakpoints are consulted only when no positional breakpoint is
				// registered on this element.
				if (!stepListeners.isEmpty()) {
					// run through the positional breakpoints
					Iterator<PositionalBreakpoint> i = stepListeners.iterator();
					while (i.hasNext()) {
						if (((PositionalBreakpoint) i.next()).shouldBreak(e, this)) {
							break; // stop at the first breakpoint that handled the element
						}
					}
				}
				else if (!eventListeners.isEmpty()) {
					// run through the variable breakpoints
					Iterator<VariableBreakpoint> i = eventListeners.iterator();
					while (i.hasNext()) {
						if (((VariableBreakpoint) i.next()).showDialog(e, this)) {
							break; // stop at the first breakpoint that handled the element
						}
					}
				}
			}

		}

	}

	/**
	 * This builds and returns a descriptive text that shows the type of the element and its content. A description
	 * should hold the name of the element (like IF) and its existing content if it is a value.
	 * 
	 * @return the prepared description
	 */
	public abstract String describe();

	/**
	 * adding a stepListener to an Statement.
	 * 
	 * @param step breakpoint at this element
	 */
	public void addStepListener(PositionalBreakpoint step) {
		stepListeners.add(step);
	}

	/**
	 * adding an eventListener to an Statement
	 * 
	 * @param step breakpoint at this element
	 */
	public void addEventListener(VariableBreakpoint step) {
		eventListeners.add(step);
	}

	/**
	 * creates a debugger String
	 * 
	 * @return the describe string
	 */
	@Override
	public String toString() {
		return describe();
	}

	/**
	 * test, if this element is terminal.
	 * 
	 * @return <b>false</b> unless overridden
	 */
	public boolean isTerminal() {
		return false;
	}

	/**
	 * check whether the implementing class is stepping or not.
	 * 
	 * @return the stepping flag
	 */
	public boolean isStepping() {
		return stepping;
	}

	/**
	 * test, if this element is a break statement
	 * 
	 * @return <b>false</b> unless overridden
	 */
	public boolean isBreak() {
		return false;
	}

	/**
	 * test, if the user cancelled the transformation.
	 * 
	 * @param e the current execution context
	 * @throws UPLExecutionException if the transformation was cancelled
	 */
	public void checkCancel(NodeContext e) throws UPLExecutionException {
		// Cancelling ends the run with an exception, so every caller unwinds through its own catch
		// and finally blocks.
		if (e.getContext().getPipeline().isAborted()) {
			throw (new UPLExecutionException("User pressed the Cancel button."));
		}
	}

	/**
	 * gets the source of this Statement
	 * 
	 * @return the source of this Statement
	 */
	public Token getSource() {
		return source;
	}
}
