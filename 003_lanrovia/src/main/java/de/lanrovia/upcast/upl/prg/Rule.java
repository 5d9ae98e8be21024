/*
 * Represents a condition-action rule. evalBody counts the application, sets the rule mode to
 * continue and the rule state to 0, and runs the condition. Only if the condition's effective
 * boolean is true does it switch the rule mode to the defaultRuleMode #set and run the action.
 * Each rule's base label comes from a static counter shared by all Rule instances.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLString;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;
import de.lanrovia.upcast.util.namespace.QualifiedName;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.log.StaticLogger;

import java.util.Enumeration;
import java.util.Vector;

public class Rule extends Prg {

	/**
	 * nextRuleId pre-increments this counter, so after the static initializer sets it to 0 the
	 * first rule constructed gets id 1.
	 */
	private static long ruleCounter;

	private Vector labels = null;

	private String baseLabel = null;
	private Condition condition = null;
	private Action action = null;
	public static long appliedCount = 0;

	private static LogSource logger = StaticLogger.getLogger();

	static {
		initCounter();
	}

	public Rule() {
		super(null);

		this.condition = null;
		this.action = null;
		this.baseLabel = "rule_" + nextRuleId();
		this.labels = new Vector();
		// The base label is also the first element of labels, so getName repeats it: a fresh third
		// rule is named rule_3_rule_3. setLabels replaces the whole vector, so that first element
		// goes unless the caller includes it.
		this.labels.add(baseLabel);
	}

	public void setLabels(Vector labels) {
		if (labels != null) {
			this.labels = labels;
		}
	}

	public Vector getLabels() {
		return this.labels;
	}

	public String getName() {
		String result = this.baseLabel;

		Enumeration en = this.labels.elements();
		while (en.hasMoreElements()) {
			result += "_";
			result += en.nextElement();
		}

		return result;
	}

	public void setCondition(Condition condition) {
		this.condition = condition;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	@Override
	public UPLValue eval(Context context) throws UPLEvalException {

		UPLValue resultValue = null;

		this.obeyBreakpoint(context);

		resultValue = this.evalBody(context);

		return resultValue;
	}

	@Override
	protected UPLValue evalBody(Context context) throws UPLEvalException {

		Object returnValue = null;

		// counts every evaluation of a rule
		Rule.appliedCount++;

		context.setRuleMode(new UPLString("continue"));

		context.setRuleState(0);
		returnValue = this.condition.execute(context);

		// the action only runs if the condition holds
		if (((UPLValue) returnValue).getEffectiveBooleanValue()) {

			if (context.getDefinitions().getSet("traceRuleApplication").getEffectiveBooleanValue()) {
				try {
					context.setVariable(new QualifiedName("appliedRule"), new UPLString(getName()), "--");
				} catch (UPLValueException ex) {
					throw new UPLEvalException(ex.toString());
				}
				logger.info("applied: " + getDebugString());
			}

			context.setRuleMode(new UPLString(context.getDefinitions().getSet("defaultRuleMode").getAsString()));

			returnValue = this.action.execute(context);
		}

		// When the condition holds, this returns the action's value; otherwise it returns the
		// condition's own value.
		return (UPLValue) returnValue;
	}

	@Override
	public String getDebugString() {

		String result = "";

		result += "\nRule(";
		result += "labels:" + getName();

		result += "," + this.condition.describe();

		result += this.action.describe();

		result += ")";

		return result;
	}

	public static long nextRuleId() {
		return ++Rule.ruleCounter;
	}

	private static void initCounter() {
		Rule.ruleCounter = 0;
	}
}
