/*
 * Mutable holder of split settings: a Prg condition, a split location, a condition mode and two
 * UPLValue values. Its setters do not check the ints against the constants. A new instance starts
 * with kNoSplit, kSplitBelow and null objects.
 */
package de.lanrovia.upcast.modules.impl.util;

import de.lanrovia.upcast.upl.prg.Prg;
import de.lanrovia.upcast.upl.val.UPLValue;

public class SplitProperties {
	/**
	 * kSplitBoth (3) equals kSplitBefore | kSplitAfter numerically, and kSplitHoist (7) contains
	 * both bits as well.
	 */
	public final static int kNoSplit = 0;
	public final static int kSplitBefore = 1;
	public final static int kSplitAfter = 2;
	public final static int kSplitBoth = 3;
	public final static int kSplitHoist = 7;
	
	/**
	 * The values 1 and 2 coincide with kSplitBefore and kSplitAfter, so only the field a value is
	 * stored in tells them apart.
	 */
	public final static int kSplitSelf = 1;
	public final static int kSplitBelow = 2;
	
	Prg condition = null;
	int splitLocation = kNoSplit;
	int conditionMode = kSplitBelow;
	UPLValue splitBeforeValue = null;
	UPLValue splitAfterValue = null;
	
	public final Prg getCondition () {
		return condition;
	}
	
	public final int getSplitLocation () {
		return splitLocation;
	}
	
	public final int getConditionMode () {
		return conditionMode;
	}
	
	public final void setConditionMode (int conditionMode) {
		this.conditionMode = conditionMode;
	}
	
	public final void setCondition (Prg condition) {
		this.condition = condition;
	}
	
	public final void setSplitLocation (int splitLocation) {
		this.splitLocation = splitLocation;
	}
	

	/**
	 * @return Returns the splitBeforeValue.
	 */
	public final UPLValue getSplitBeforeValue () {
		return splitBeforeValue;
	}
	
	/**
	 * @param splitBeforeValue The splitBeforeValue to set.
	 */
	public final void setSplitBeforeValue (UPLValue splitBeforeValue) {
		this.splitBeforeValue = splitBeforeValue;
	}
	
	/**
	 * @return Returns the splitAfterValue.
	 */
	public final UPLValue getSplitAfterValue () {
		return splitAfterValue;
	}
	
	/**
	 * @param splitAfterValue The splitAfterValue to set.
	 */
	public final void setSplitAfterValue (UPLValue splitAfterValue) {
		this.splitAfterValue = splitAfterValue;
	}
}
