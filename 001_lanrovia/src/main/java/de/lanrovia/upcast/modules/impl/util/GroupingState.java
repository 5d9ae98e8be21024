package de.lanrovia.upcast.modules.impl.util;

import de.lanrovia.upcast.upl.val.UPLValue;

/**
 * The grouping settings that UPL attaches to a node (XNode.getShading): the label mode, a bit set
 * (before 1, after 2, both 3, hoist 7), the label values before and after the group, and the strip
 * mode (split 1, below 2), and the program naming the group.
 */
public class GroupingState {
	int labelMode = 0;
	int stripMode = 0;
	UPLValue labelBefore = null;
	UPLValue labelAfter = null;
	/** the UPL program (a upl.prg.Prg) giving the name of the group */
	Object groupName = null;

	public final int getLabelMode () {
		return labelMode;
	}

	public final void setLabelMode (int labelMode) {
		this.labelMode = labelMode;
	}

	public final void setLabelBefore (UPLValue labelBefore) {
		this.labelBefore = labelBefore;
	}

	public final void setLabelAfter (UPLValue labelAfter) {
		this.labelAfter = labelAfter;
	}

	public final void setGroupName (Object groupName) {
		this.groupName = groupName;
	}

	public final void setStripMode (int stripMode) {
		this.stripMode = stripMode;
	}
}
