/*
 * Holds one command-line option: its name, how many values it may take, and the values collected
 * for it so far, in the order they were added.
 */
package de.lanrovia.upcast.util;

import java.util.ArrayList;
import java.util.List;

public class CLIParam {
	String pName = null;
	int pValueCount = 1; // specified & permitted count
	ArrayList pValues = null;

	boolean specified = false;

	Class pType = Object.class; // not yet implemented

	public CLIParam(String name, int noneOneOrMore, Class cl) {
		pName = name;
		pValueCount = noneOneOrMore;

	}

	public String getName() {
		return pName;
	}

	public int getValueCountSpecified() {
		return pValueCount;
	}

	public int getValueCountActual() {
		if (pValues != null)
			return pValues.size();
		else
			return 0;
	}

	/**
	 * The list is created on the first value.
	 */
	public void addValue(Object val) {
		if (pValues == null)
			pValues = new ArrayList();
		pValues.add(val);
	}

	/**
	 * Returns null, not an empty list, until addValue has been called; getValueCountActual reports
	 * 0 in that case.
	 */
	public List getValues() {
		return pValues;
	}

	public boolean isSpecified() {
		return specified;
	}
}
