package de.lanrovia.upcast.upl.prg;

import de.lanrovia.gui.MessageDialog;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.upl.runtime.ExecutionException;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.util.VariableScope;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLVoid;
import de.lanrovia.upcast.util.namespace.QualifiedName;

import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * A <code>Statements</code> object represents a list of UPL
 * statements. Every UPL statement block consists of on or more UPL statements,
 * enclosed in curly braces. Thus, a list of {@link Prg} objects. 
 */
public class Statements2 extends Prg {
	/**
	 * Shown through SwingUtilities.invokeAndWait before each statement while single-stepping.
	 * Pressing Stop throws out of run, and executeStatements unwraps that into an
	 * EvaluationException.
	 */
	class SingleStepRunner implements Runnable {
		Prg statement;
		Context context;
		Statements2 owner;
		
		public SingleStepRunner(Statements2 owner, Prg statement, Context context) {
			this.statement = statement;
			this.context = context;
			this.owner = owner;			
		}
		
		@Override
	    public void run() {
	    	MessageDialog dialog = new MessageDialog(context.getComponent().getPipeline().getOwnerFrame());
	    	dialog.setOkButtonText("Continue");
	    	dialog.setCancelButtonText("Stop");
	    	dialog.setHeading("UPL Single-Step");
	    	dialog.setupTextArea();
	    	
			// The dialog text is the statement's location, its source text and the current
			// variables, followed by a separator line.
			dialog.setMessage(""
					+ statement.getSourcePosition().getLocationText()
					+ "\n"
					+ statement.toString()
					+ "\n"
					+ context.getRunner().getVariables().toString()
					+ "\n"
					+ "--------------------------------------------------------------------------------"
					);
			dialog.show();
			// Option 1 is the "Stop" button.
			if(dialog.getSelectedOption() == 1) {
				// Runnable.run cannot throw checked exceptions, so the EvaluationException travels
				// as the cause of a RuntimeException.
				throw new RuntimeException(new EvaluationException("User pressed the Cancel button."));
			}
	    }
	};

	
	private Vector<Prg> programs = null;
	private Hashtable<QualifiedName, VariableDefinition> variablesByName = null;
	private Vector<VariableDefinition> variableDefinitions = null;
	
	/**
	 * Create <code>Statements</code> object without any statements
	 * and any variable declaration.
	 */
	public Statements2() {
		super(null);
		programs = new Vector<Prg>();
		variablesByName = new Hashtable<QualifiedName, VariableDefinition>();
		variableDefinitions = new Vector<VariableDefinition>();
	}

	/**
	 * Create a new <code>Statements</code> object from another
	 * <code>Statements</code> object. Creates a reference to the
	 * old statements list and variables.
	 * 
	 * @param other <code>Statements</code> object to refer.
	 */
	public Statements2(Statements2 other) {

		super(null);
		// The lists are shared, not copied, so statements or variables added through either object
		// are seen by both.
		programs = other.programs;
		variablesByName = other.variablesByName;
		variableDefinitions = other.variableDefinitions;
	}

	/**
	 * Add another statement to this statements list. The new statement is
	 * added after all existing statements. As this object is returned,
	 * calls can be chained:
	 * 
	 * <code>
	 * ... new Statements2 ()<br>
	 *     .add (statement1)<br>
	 *     .add (statement2)<br>
	 *     .add (statement3);
	 * </code>
	 *  
	 * @param prg UPL-Statement
	 * @return <code>Statements</code> object the statement has been
	 *         added to.
	 */
	public Statements2 add (Prg prg) {
		if (prg != null) {
			// The list takes the source position of its first non-null statement. Null statements
			// are skipped and not counted.
			if (sourcePosition == null) sourcePosition = prg.getSourcePosition(); 
			programs.add (prg);
			// A marked statement marks the whole list.
			if (prg.isMarked()) {
				marked = true;
			}
		}
		return this;
	}
	
	/**
	 * Declare all variables, execute all statements and remove the
	 * statements scope again.
	 * 
	 * @param context Evaluation context e. g. component.
	 * @return UPLValue
	 * @throws EvaluationException
	 */
	@Override
	public UPLValue execute (Context context)
			throws EvaluationException {		
		UPLValue returnValue = null;
	
		// The scope pushed by declareVariables is popped both on normal return and when an
		// EvaluationException leaves the block.
		try {
			prepare(context);
		
			// Declare and initialize all variables.
			declareVariables (context);
		
			// Execute all statements in the statement list.
			returnValue = executeStatements (context);

		} catch (EvaluationException e) {
			// Remove scope for statements.
			popScope(context);
			throw e;
		}
		// Remove scope for statements.
		popScope(context);		
		return returnValue;
	}
	
	@Override
	protected UPLValue executeStatements(Context comparam)
			throws EvaluationException {
		// An empty list, or one that never assigns a value, yields this void value.
		UPLValue value = new UPLVoid ("empty statements list has void value");
    	checkpoint(comparam);
		for (Enumeration<Prg> e = programs.elements(); e.hasMoreElements(); ) {
			Prg p = e.nextElement();
			
			// Single-stepping happens only in the GUI execution environment and only while the
			// "singleStep" definition is true. It is checked again before every statement.
			if(
					comparam.getComponent()!=null 
					&& comparam.getComponent().getPipeline()!=null 
					&& comparam.getComponent().getPipeline().getRunMode() == Module.ClientType.GUI
					&& comparam.getDefinitions()!=null 
					&& comparam.getDefinitions().getValue("singleStep").getEffectiveBooleanValue()
				) {
				try {
					SwingUtilities.invokeAndWait(new SingleStepRunner(this, p, comparam));
				} catch (InvocationTargetException e2) {
					// invokeAndWait wraps the RuntimeException thrown by run, so the
					// EvaluationException sits two causes deep.
					if(e2.getTargetException().getCause() instanceof EvaluationException) {
						throw (EvaluationException) e2.getTargetException().getCause();
					}
					throw new EvaluationException("Single-step dialog failed: " + e2.getTargetException());
				} catch (Exception e2) {
					if(e2 instanceof InterruptedException) {
						Thread.currentThread().interrupt();
					}
					if(e2.getCause() instanceof EvaluationException) {
						throw (EvaluationException) e2.getCause();
					}
					throw new EvaluationException("Single-step dialog failed: " + e2);
				}
			}		

			
			// Each statement's value replaces the previous one, so the list yields the value of
			// the last statement executed.
			value = p.execute (comparam);
            
        	checkpoint(comparam);

			// A return statement flags its value. A return without a value ends the list without
			// evaluating anything.
			if (p.isReturn()) {
				value.setReturnValue (true);
				if (((ReturnStatement) p).hasNoValue()) {
					value.setEmptyReturnValue (true);
				}
			}
			if (value.isEmptyReturnValue ()) {
				break;
			} else if (value.isReturnValue ()) {
				// Call eval method to enforce evaluation of the return
				// value before the program leaves this scope.
				value.eval (comparam);
				break;
			}
			// Break and continue flags stay on the returned value so an enclosing loop can act on
			// them. Here they only end the list early.
			if (p.isBreak()) {
                value.setBreakValue (true);
			}
			if (value.isBreakValue ()) {
                break;
			}
			if (p.isContinue()) {
                value.setContinueValue (true);
            }
			if (value.isContinueValue ()) {
                break;
            }
       	}
		return value;
	}
	
	/**
	 * Define a variable to be declared when the statements are executed.
	 * 
	 * @param definition <code>VariableDefinition</code> object to be declared
	 *        when the code is executed.
	 * @throws ExecutionException
	 */
	public void defineVariable (VariableDefinition definition) 
			throws ExecutionException {
		// Check whether the variable is already defined.
		VariableDefinition prevDefinition 
				= variablesByName.get (definition.getName());
		// Names are unique per statement list. A repeat fails with code 5 and cites the first
		// definition's location.
		if (prevDefinition != null) {
			throw new ExecutionException (5, 
					definition.getSourcePosition(),
					"variable '" 
					+ definition.getName()
					+ "' already defined at "
					+ prevDefinition.getSourcePosition().getLocationText()
					);
		}
		
		// Update variable names pool and definitions list.
		variablesByName.put (definition.getName(), definition);
		// Definitions keep their insertion order, and declareVariables initializes them in that
		// order.
		variableDefinitions.add (definition);
	}
	
	/**
	 * Declare all variables in a new scope.
	 * 
	 * @param comparam Value that presents the context parameter for execution e. g. component.
	 * @throws EvaluationException
	 */
	private void declareVariables (Context comparam)
			throws EvaluationException {
		// The scope is pushed before any initializer runs, so a later initializer can read
		// variables declared earlier in this list.
		VariableScope newScope = new VariableScope ("statements");
		comparam.getRunner().getVariables().pushScope(newScope);
		
		for (Enumeration<VariableDefinition> e 
				= variableDefinitions.elements(); e.hasMoreElements(); ) {			
			VariableDefinition definition =  e.nextElement(); 
			// The initial value is evaluated every time, even when an existing variable keeps its
			// own value.
			UPLValue value = definition.evaluateInitialValue (comparam);
			try {
				VariableDefinition.StorageType type = definition.getStorageType();
				
				switch (type) {
					// Non-local storage may already hold the variable. A valid existing value is
					// kept and an invalid one is replaced by the coerced initial value. Either way
					// its stored type must equal the declared type. The new scope gets the initial
					// value, coerced only when it was written to storage.
					default:
					{
						// Check whether variable exists and has a valid
						// value. If not set initial value.
						if (comparam.existsVariable (type, 
								definition.getName())) {
							if (!comparam.getVariableValue (type, 
									definition.getName())
									.isValid()) {
								value = UPLValue.coerceToType (
										definition.getType(), 
										definition.getName(),
										value);
							    comparam.setVariableValue (type, 
							    		definition.getName(),
							    		definition.getType(),
							    		value);								
							} 
							if (comparam.getVariableType (type, 
									definition.getName())
									!= definition.getType()) {
								throw new EvaluationException (
										definition.getSourcePosition().getLocationText() 
										+ ": Declared type '" 
										+ UPLValue.getTypeName (definition.getType())
										+ "' does not match intitially set type '"
										+ UPLValue.getTypeName (
												comparam.getVariableType 
														(type, definition.getName()))
										+ "' for variable '"
										+ definition.getName()
										+ "'.");
							}
						} else {
							value = UPLValue.coerceToType (
									definition.getType(), 
									definition.getName(),
									value);
							comparam.setVariableValue (type, 
									definition.getName(),
									definition.getType(),
									value);
						}
						newScope.declare(definition.getName(), definition.getStorageType(), definition.getType());
						newScope.setValue (definition.getName(), value);
						break;
					}
					// Local variables live only in the new scope and are not coerced.
					case LOCAL:
						newScope.declare(definition.getName(), definition.getStorageType(), definition.getType());
						newScope.setValue (definition.getName(), value);
						break;
				}

			} catch (EvaluationException exc) {
				// Only the text of the original exception is kept, prefixed with the definition's
				// location.
				throw new EvaluationException (definition.getSourcePosition().getLocationText() + ": " + exc.toString());
			}
		}
	}
	
	/**
	 * Pop the inner most open scope.
	 * 
	 * @param comparam Runtime environment.
	 */
	private void popScope (Context comparam) {
		comparam.getRunner().getVariables().popScope();				
	}
	
	@Override
    public String describe() {
    	String reprezentation = null;
    	boolean elementIsFirst = true;
    	
    	reprezentation = "Statements(";
    	// For two statements this gives "Statements(x,y)", where x and y are their describe()
    	// results.
    	if (programs != null) {
			for (Enumeration<Prg> e = programs.elements(); e.hasMoreElements(); ) {
				if (!elementIsFirst) {
 					reprezentation += ",";
 				} else {
 					elementIsFirst = false;
 				}
				reprezentation += e.nextElement().describe();
			}
    	}
    	reprezentation += ")";
    	return reprezentation;
	}
}
