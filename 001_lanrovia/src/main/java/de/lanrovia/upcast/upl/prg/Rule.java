/*
 * Holds one rule as a selector list plus statements: the selectors decide whether the rule
 * applies, and only then do the statements run. Each rule gets an automatic name from a class-wide
 * counter. The rule talks to the enclosing Rules loop through the context's rulemode, which is set
 * to continue before the selectors run and to the configured default before the statements run.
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

/**
 * A rule upl program (selectors + statements).
  */
public class Rule extends de.lanrovia.upcast.upl.prg.Prg {
	private Vector labels = null;
	private String automaticName = null;
	private SelectorsList selectorsList = null;
	private Statements statements = null;
	/**
	 * Shared by all Rule instances. Only the static initialiser resets it, so automatic names keep
	 * increasing across every rule created while the class stays loaded.
	 */
	private static long ruleCounter = 0;
	public static long evaluatedCounter = 0;
	private static LogSource logger = StaticLogger.getLogger();

	static {
		resetRuleCounter();
	}

	public Rule() {
		super(null);
		selectorsList = null;
		statements = null;
		// The automatic name is also the initial label. setLabels replaces the whole vector, so
		// after that call the automatic name is no longer a label.
		automaticName = "rule_" + incrementRuleCounter();
		labels = new Vector();
		labels.add(automaticName);
	}

	public void setLabels(Vector labels) {
		if (labels != null) {
			this.labels = labels;
		}
	}

	public Vector getLabels() {
		return this.labels;
	}

	/**
	 * Joins the automatic name and each label with underscores. With the default labels, the
	 * fourth rule created yields rule_4_rule_4.
	 */
	public String getFullName() {
		String fullName = automaticName;
		Enumeration enm = labels.elements();

		while (enm.hasMoreElements()) {
			fullName = fullName + "_" + enm.nextElement();
		}

		return fullName;
	}

	public void setSelectorsList(SelectorsList selectorsList) {
		this.selectorsList = selectorsList;
	}

	public void setStatements(Statements statements) {
		this.statements = statements;
	}

	public UPLValue eval(Context context) throws UPLEvalException {
		UPLValue value = null;

		obeyBreakpoint(context);
		value = evalInternal(context);

		return value;
	}

	protected UPLValue evalInternal(Context context) throws UPLEvalException {
		UPLValue value = null;

		// Setting the rulemode to continue before the selectors means a rule that does not apply
		// lets the Rules loop move on. Expected return type 0, pushed next and popped in the
		// finally block, accepts any returned value.
		evaluatedCounter++;

		// set rulemode to continue
		context.setRulemode(new de.lanrovia.upcast.upl.val.UPLString(
				"continue"));

		// push expected return type
		context.pushExpectedReturnValue(0);
		try {

		value = selectorsList.eval(context);

		// When the selectors are false, the selector value itself is returned.
		if (value.getEffectiveBooleanValue() == true) {
			// selector (condition) succeeded: evaluate statements
			if (context.getDefinitions().getSetValue("traceRuleApplication")
				.getEffectiveBooleanValue() == true) {
				String traceRuleApplication = getDebugString();

				try {
					context.appendValue(new QualifiedName("appliedRule"),
					    new de.lanrovia.upcast.upl.val.UPLString(
					        getFullName()), "--");
				} catch (de.lanrovia.upcast.upl.val.UPLValueException e) {
					throw new UPLEvalException(e.toString());
				}

				logger.info("applied: " + traceRuleApplication);
			}

			// reset rulemode to the default rulemode
			context.setRulemode(new de.lanrovia.upcast.upl.val.UPLString(
					context.getDefinitions()
					    .getSetValue("defaultRuleMode").getAsString()));
			value = statements.eval(context);
		}

		return value;
		} finally {
			context.popExpectedReturnValue();
		}
	}

	public String getDebugString() {
		String dbgs = "";
		dbgs += "\nRule(labels:";
		dbgs += getFullName();
		dbgs += "," + selectorsList.getDebugString() + statements.getDebugString() +
		    ")";
		return dbgs;
	}

	public static long incrementRuleCounter() {
		ruleCounter++;
		return ruleCounter;
	}

	private static void resetRuleCounter() {
		ruleCounter = 0;
	}

	// The body of this expression, without the breakpoint check of eval.
	protected UPLValue evalBody(Context context) throws UPLEvalException {
		return evalInternal(context);
	}
}
