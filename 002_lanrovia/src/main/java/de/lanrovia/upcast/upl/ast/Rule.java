package de.lanrovia.upcast.upl.ast;

import de.lanrovia.upcast.c.d.namespace.QualifiedName;
import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.val.UPLString;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.log.StaticLogger;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The class Rule. A Rule pairs a condition (a SelectorList) with an action (a StatementList) that is run when the
 * condition holds.
 */
public class Rule extends Statement {

	/**
	 * static (global) identifier generator for rules
	 */
	private static long nextId;

	static {
		// Ids start at 1, because nextId() increments before returning.
		resetCounter();
	}

	/**
	 * a vector of all labels associated with this rule to identify it among others
	 */
	private Vector labels = null;

	/**
	 * base name of this rule: "rule_" followed by a running number.
	 */
	private String baseName = null;

	/**
	 * the condition deciding whether the action is run
	 */
	private SelectorList condition = null;

	/**
	 * the action run when the condition holds
	 */
	private StatementList action = null;

	/**
	 * counts how often rules were executed
	 */
	public static long appliedCount = 0;

	private static LogSource log = StaticLogger.getLogger();

	/**
	 * creates a new Rule object.
	 */
	public Rule() {
		super(null);
		condition = null;
		action = null;
		// The first rule gets "rule_1". The counter is static and shared by all rules, so numbers
		// keep rising across definitions.
		baseName = "rule_" + nextId(); // baseName is updated only in constructor and never changed...
		labels = new Vector();
		// Because of this default label, getQualifiedName of a fresh rule reads "rule_1_rule_1".
		labels.addElement(baseName); // initial is always baseName !
	}

	/**
	 * sets the labels for this rule, as a vector of Strings. A <b>null</b> value is ignored.
	 * 
	 * @param labels the new labels
	 */
	public void setLabels(Vector labels) {
		if (labels != null) {
			// This replaces all labels, including the baseName label. RuleSet indexes labels when
			// the rule is added, so labels must be set before addRule.
			this.labels = labels;
		}
	}

	/**
	 * returns the labels of this rule. Initially this is a Vector holding only the baseName.
	 * 
	 * @return the Vector containing all labels of the rule.
	 */
	public Vector getLabels() {
		return labels;
	}

	/**
	 * builds and returns a name for this transformation rule by appending all labels to the baseName, each preceded by
	 * an underscore.
	 * 
	 * @return the assembled name just described
	 */
	public String getQualifiedName() {
		String answer = baseName;
		Enumeration e = labels.elements();
		while (e.hasMoreElements()) {
			answer += ("_" + e.nextElement());
		}
		return answer;
	}

	/**
	 * sets the condition tree for this rule
	 * 
	 * @param condition the condition tree
	 */
	public void setCondition(SelectorList condition) {
		this.condition = condition;
	}

	/**
	 * sets the action of this rule
	 * 
	 * @param action the statements to run when the condition holds
	 */
	public void setAction(StatementList action) {
		this.action = action;
	}

	/**
	 * executes this element
	 * 
	 * @param e the current execution context
	 * @throws UPLExecutionException if an error occurs
	 */
	@Override
	public UPLValue execute(NodeContext e) throws UPLExecutionException {
		UPLValue value = null;
		handleEvents(e);
		value = runRule(e);
		return value;
	}

	/**
	 * Counts the application, sets the rule mode to 'continue' and evaluates the condition. If it holds, the
	 * application is traced if 'traceRuleApplication' is set, the rule mode is set to 'defaultRuleMode' and the action
	 * is run.
	 * 
	 * @param e the NodeContext holding previous execution result and the realm context
	 * @return the created value
	 * @throws UPLExecutionException if an error occurs
	 */
	protected UPLValue runRule(NodeContext e) throws UPLExecutionException {
		UPLValue value = null;
		// The count is taken on every execution, before the condition, so rules whose condition
		// fails are counted too. The counter is static and shared.
		appliedCount++;
		// The mode is set to 'continue' first, so when the condition fails RuleSet goes on with
		// the next rule.
		e.appendString(new UPLString("continue"));
		e.pushIndex(0);
		value = condition.execute(e);

		if (value.getEffectiveBooleanValue()) {
			// getSetValue throws if 'traceRuleApplication' was never set, so that setting must
			// exist.
			if (e.getRealmContext().getSetValue("traceRuleApplication").getEffectiveBooleanValue()) {
				try {
					e.appendAttributeValue(new QualifiedName("appliedRule"), new UPLString(getQualifiedName()), "--");
				}
				catch (UPLValueException ve) {
					throw new UPLExecutionException(ve.toString());
				}
				log.info("applied: " + describe());
			}

			// set mode according to settings
			e.appendString(new UPLString(e.getRealmContext().getSetValue("defaultRuleMode").getAsString()));
			value = action.execute(e);
		}
		// This is the condition's value when the condition is false, otherwise the action's value.
		return value;
	}

	/**
	 * builds a debugger string representing this object
	 */
	@Override
	public String describe() {
		String answer = "";
		answer = "\nRule(labels:" + getQualifiedName();
		answer += "," + condition.describe() + action.describe() + ")";
		return answer;
	}

	/*
	 * Return incremented rule counter
	 */
	public static long nextId() {
		return ++nextId;
	}

	/**
	 * Reset counter for unique rule name generation
	 */
	private static void resetCounter() {
		nextId = 0;
	}
}
