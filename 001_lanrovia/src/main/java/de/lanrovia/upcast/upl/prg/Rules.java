/*
 * Keeps rules in order and runs them as a loop steered by the context's rulemode after each rule.
 * continue moves to the next rule, break or exit ends the loop, and jump:label continues at the
 * rule registered under that label. addRule maps each of a rule's labels to its index when the
 * rule is added. The value of the last evaluated rule is returned, or null when there are no
 * rules.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLString;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLValueException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A vector of rules.
  */
public class Rules extends de.lanrovia.upcast.upl.prg
    .Prg {
	private Vector rules = null;
	/**
	 * A label used by several rules maps to the last one added, because put overwrites the earlier
	 * index.
	 */
	private Hashtable labelRuleMappings = null; // key: label (name of label); value: int (idx of rule)

	public Rules() {
		super(null);
		rules = new Vector();
		labelRuleMappings = new Hashtable();
	}

	public Rules addRule(Rule rule) {
		rules.add(rule);

		Integer ruleIdxInteger = new Integer(rules.size() - 1);

		// add labels
		Enumeration labelEnm = rule.getLabels().elements();

		while (labelEnm.hasMoreElements()) {
			labelRuleMappings
			    .put(labelEnm.nextElement(), ruleIdxInteger);
		}

		return this;
	}

	public int size() {
		return rules.size();
	}

	public UPLValue eval(Context context) throws UPLEvalException {
		UPLValue value = null;

		obeyBreakpoint(context);
		value = evalInternal(context);

		return value;
	}

	protected UPLValue evalInternal(Context context) throws UPLEvalException {
		UPLValue value = null;
		int ruleIdx = 0;

		while (ruleIdx < rules.size()) {
			value = ((Rule) rules.elementAt(ruleIdx)).eval(context);

			try {

				// The rulemode is compared as a UPLString. Each rule sets it to continue when it
				// starts, so a mode applies only to the decision taken right after that rule.
				if (context.getRulemode().equals(
				    new de.lanrovia.upcast.upl.val.UPLString("continue"))) {
					;
				} else if (context.getRulemode().equals(
					  new de.lanrovia.upcast.upl.val.UPLString("break")) ||
				    context.getRulemode().equals(
					  new de.lanrovia.upcast.upl.val.UPLString("exit"))) {
					// exit rulemode
					ruleIdx = rules.size();
				} else if (context.getRulemode().toString().startsWith("jump:")) {
					// rulemode = "jump:label"
					ruleIdx = rules.size();
					// right value of 'jump:label'
					String label = context.getRulemode().toString().substring(
					    5);
					// try to resolve label => rule idx
					Integer tmpInteger = (Integer) labelRuleMappings.get(label);

					// An unknown label aborts the whole run. A known one is stored as its index
					// minus one because the loop increments at its end, so for a label mapped to 0
					// the index becomes -1 and then 0.
					if (tmpInteger == null) {
						throw new UPLEvalException("Label '" + label +
						    "' does not exist.");
					}

					// label exists
					// set rule idx (decrement for increment at end of loop)
					ruleIdx = tmpInteger.intValue() - 1;
				} else {
					// unknown rulemode
					throw new UPLEvalException("Unknown rulemode '" +
					    context.getRulemode() + "'.");
				}

			} catch (de.lanrovia.upcast.upl.val.UPLValueException e) {
				;
			}

			ruleIdx++;
		}

		return value;
	}

	public String getDebugString() {
		String dbgs = "";

		boolean first = true;
		dbgs += "Rules(";

		if (rules != null) {
			Enumeration enm = rules.elements();

			while (enm.hasMoreElements()) {
				if (first == false) {
					dbgs = dbgs + ",";
				} else {
					first = false;
				}

				dbgs += ((Rule) enm.nextElement()).getDebugString();
			}
		}

		dbgs = dbgs + ")";

		return dbgs;
	}

	/**
	 * Returns an empty string for every mode.
	 */
	public String getPrettyPrint(int mode) {
		String pps = "";

		switch (mode) {
			case 1:
				pps = "";
				break;
			default:
				pps = "";
				break;
		}

		return pps;
	}

	// The body of this expression, without the breakpoint check of eval.
	protected UPLValue evalBody(Context context) throws UPLEvalException {
		return evalInternal(context);
	}
}
