/*
 * Classifies one comparison entry: present on only one side, or equal, similar or different when
 * matched; toString gives its readable label.
 */
package de.lanrovia.util.diff;

import java.util.HashMap;

public enum DiffKind {
	MISSING_FROM_TEST, MISSING_FROM_CONTROL, NO_DIFFERENCE, DIFFERENT, SIMILAR;

	static HashMap<DiffKind,String> labels = new HashMap<DiffKind,String>();

	static {
		labels.put(MISSING_FROM_TEST, "missing from TEST");
		labels.put(MISSING_FROM_CONTROL, "missing from CONTROL");
		labels.put(NO_DIFFERENCE, "(no difference)");
		labels.put(DIFFERENT, "different");
		labels.put(SIMILAR, "similar");
	}
	
	public String toString() {
		return labels.get(this);
	}
}
