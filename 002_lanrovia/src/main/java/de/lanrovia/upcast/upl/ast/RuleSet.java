package de.lanrovia.upcast.upl.ast;

import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.val.UPLString;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This object is a simple container and manager class of all rules that are defined within a transformation.
 */
public class RuleSet extends Statement {

	/**
	 * holds all own rule objects by a regular vector
	 */
	private Vector rules = null;

	/**
	 * stores Labels/index pairs for faster retrieval of jump position in the rule container
	 */
	private Hashtable labelIndex = null;

	/**
	 * creates this RuleSet Object.
	 */
	public RuleSet() {
		super(null);
		rules = new Vector();
		labelIndex = new Hashtable();
	}

	/**
	 * Adds a singular rule object to the subordinate container of these elements.
	 * 
	 * @param rule the rule being added
	 * @return this object again, after adding
	 */
	public RuleSet addRule(Rule rule) {
		rules.addElement(rule);
		// map every label of the rule to its index
		Integer I = new Integer(rules.size() - 1);
		Enumeration e = rule.getLabels().elements();
		while (e.hasMoreElements()) {
			labelIndex.put(e.nextElement(), I);
		}
		return this;
	}

	/**
	 * Reports the number of rules in the current ruleset container.
	 * 
	 * @return the size of the rule container.
	 */
	public int getRuleCount() {
		return rules.size();
	}

	/**
	 * executes this element
	 */
	@Override
	public UPLValue execute(NodeContext e) throws UPLExecutionException {
		UPLValue value = null;
		handleEvents(e);
		value = runRules(e);
		return value;
	}

	/**
	 * performs the action associated with this element.
	 * <p>
	 * The rules are executed in definition order. After each rule the rule mode decides how to go on: 'continue' runs
	 * the next rule, 'break' and 'exit' stop, 'jump:' followed by a label goes on with the rule carrying that label.
	 * </p>
	 * 
	 * @param e the NodeContext holding previous execution result and the realm context
	 * @return the value of the last executed rule
	 * @throws UPLExecutionException if an error occurs
	 */
	protected UPLValue runRules(NodeContext e) throws UPLExecutionException {
		UPLValue value = null;
		// The default processing order is Rule definition order...
		for (int i = 0; i < rules.size(); i++) {

			// The mode the rule leaves behind decides how to go on; the rule sets it to 'continue'
			// before its condition.
			value = ((Rule) rules.elementAt(i)).execute(e); // execute current rule
			try {

				// 'continue' goes on with the next rule
				if (e.getExitMode().getAsString().equals("continue")) {
					continue;
				}

				// 'break' stops the application of rules
				if (e.getExitMode().getAsString().equals("break")) {
					break;
				}

				// 'exit' stops the application of rules as well
				if (e.getExitMode().getAsString().equals("exit")) {
					break;
				}

				// 'jump:' + label goes on with the rule carrying that label
				String ruleName = e.getExitMode().getAsString().toString().substring(1);
				if (ruleName.startsWith("jump:")) {
					ruleName = e.getExitMode().getAsString().toString().substring(6, e.getExitMode().getAsString().toString().length() - 1);
					Integer I = (Integer) labelIndex.get(ruleName);
					if (I == null) {
						// Labels are looked up as registered by addRule, so labels set on a rule
						// afterwards are not found.
						throw (new UPLExecutionException("Label '" + ruleName + "' does not exist."));
					}
					// one less, because the loop increments i
					i = I.intValue() - 1;
					continue;
				}

				throw (new UPLExecutionException("Unknown rulemode '" + e.getExitMode().getAsString() + "'."));
			}
			catch (UPLValueException ux) {}
		}
		// This is null when the set holds no rules.
		return value;
	}

	/**
	 * builds the debugger String
	 */
	@Override
	public String describe() {
		Enumeration e = null;
		String rulesString = null;
		boolean head = true;

		rulesString = "Rules(";

		if (rules != null) {
			e = rules.elements();
			while (e.hasMoreElements()) {
				if (!head) {
					rulesString += ",";
				}
				else {
					head = false;
				}
				rulesString += ((Rule) e.nextElement()).describe();
			}
		}
		rulesString += ")";
		return rulesString;
	}
}
