package de.lanrovia.upcast.upl.ast;

import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.core.Token;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLVoid;

import java.util.Enumeration;
import java.util.Vector;

/** An if-then-else clause with optional else-if branches and an optional else branch. */
public class IfThenElse
extends Statement
{
	////
	//// Attributes
	////

	/** Condition (an expression) to be evaluated when executing this construct */
	private Statement condition = null;

	/** Body executed when the condition is true */
	private Statement thenBranch = null;

	/** List of conditions for evaluation if the former failed */
	private Vector<Statement> elseIfConditions = null;

	/** List of bodies associated to the else/if conditions */
	private Vector<Statement> elseIfBodies = null;

	/** Body executed when all conditions failed. */
	private Statement elseBranch = null;

	////
	//// Construction
	////

	/** Create an empty if-then-else clause */
	public IfThenElse(
		Token p_source
	)
	{
		super(p_source);

		condition = null;
		thenBranch = null;
		// The two vectors are parallel: condition i belongs to body i. addElseIf keeps them the
		// same length.
		elseIfConditions = new Vector<>();
		elseIfBodies = new Vector<>();
		elseBranch = null;
	}

	/** Add a condition to this if-then. The condition must be an expression that
	* evaluates to a state.
	*/
	public void setCondition(Statement p_condition)
	{
		condition = p_condition;
	}

	/** Set the then-branch.
	* A branch is usually a statement block.
	*/
	public void setThenBranch(Statement p_branch)
	{
		thenBranch = p_branch;
		// p_branch must not be null. This assignment overwrites stepping, so the then-branch must
		// be set before any else-if or else branch, since those only AND into the flag.
		stepping = thenBranch.isStepping();
	}

	/** Add an else-if branch.
	* Else-if branches must provide a condition and a body.
	* A branch is usually a statement block.
	*/
	public void addElseIf(Statement p_condition, Statement p_branch)
	{
		elseIfConditions.add(p_condition);
		elseIfBodies.add(p_branch);
		// The construct stays stepping only if every branch added so far is stepping.
		stepping &= p_branch.isStepping();
	}

	/** Set a branch that is executed when all conditions evaluate to false.
	* An else branch is the statement block itself, without any condition.
	* A branch is usually a statement block.
	*/
	public void setElseBranch(Statement p_branch)
	{
		elseBranch = p_branch;
		if (elseBranch != null) {
			stepping &= elseBranch.isStepping();
		}
		else {
			// A null else clears stepping whatever the other branches are. If setElseBranch is
			// never called, stepping reflects only the then and else-if branches.
			stepping = false;
		}
	}

	////
	//// Interpretation
	////

	/** Handle events and evaluate the branches */
	@Override
	public UPLValue execute(NodeContext p_context)
	throws UPLExecutionException
	{
		// The returned results
		UPLValue l_result = null;
		handleEvents(p_context);
		l_result = evaluateBranches(p_context);
		return l_result;
	}

	/** Interprete the executable branches */
	protected UPLValue evaluateBranches(NodeContext p_context)
	throws UPLExecutionException
	{
		// A condition must be set. Conditions after the first true one are never evaluated, so
		// their side effects do not happen.
		UPLValue l_result = null;
		boolean l_branchExecuted = false;

		// Evaluate the if condition
		if (condition.execute(p_context).getEffectiveBooleanValue() == true) {
			// The resulting body is the then branch
			l_result = thenBranch.execute(p_context);
		}
		// The if condition failed
		else {
			// Iterate through all else-if branches
			Enumeration<Statement> l_elseIfConditions = elseIfConditions.elements();
			Enumeration<Statement> l_elseIfBodies = elseIfBodies.elements();
			while (l_elseIfConditions.hasMoreElements() == true) {
				Statement l_currentCondition = l_elseIfConditions.nextElement();
				// The bodies enumeration advances in step with the conditions, which relies on the
				// two vectors having equal length.
				Statement l_currentBody = l_elseIfBodies.nextElement();
				// Evaluate the current else-if-condition
				if (l_currentCondition.execute(p_context).getEffectiveBooleanValue() == true) {
					// The resulting body is the else-if branch
					l_branchExecuted = true;
					l_result = l_currentBody.execute(p_context);
					break;
				}
			}
			// No else-if branch applies
			if (l_branchExecuted == false) {
				// The else branch's value is returned directly. With no else branch and no match,
				// the result is a void value.
				if (elseBranch != null) {
					// the resulting body is the else branch
					return elseBranch.execute(p_context);
				}
				// Generate default else value
				l_result = new UPLVoid("Default else value for if statement.");
			}
		}

		return l_result;
	}

	/** Describe structure in a kind of XML-Dialect */
	@Override
	public String describe()
	{
		String l_result = null;
		l_result = "IFTHENELSE(";
		if (condition != null) {
			l_result += condition.describe() + ",";
		}
		if (thenBranch != null) {
			l_result += thenBranch.describe();
		}
		// This check always passes, because the constructor creates the vector and nothing ever
		// sets it to null.
		if (elseIfConditions != null) {
			Enumeration<Statement> l_conditions = elseIfConditions.elements();
			Enumeration<Statement> l_statements = elseIfBodies.elements();
			while (l_conditions.hasMoreElements() == true) {
				l_result += "/elseif:" +
			            	l_conditions.nextElement().describe() + "," +
				            l_statements.nextElement().describe();
			}
		}
		if (elseBranch != null) {
			l_result += "/else:" + elseBranch.describe();
		}
		l_result += ")";
		return l_result;
	}
}
