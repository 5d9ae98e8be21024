/*
 * Keeps a stack of six boolean flags for picture handling, one set per group nesting level,
 * indexed by a counter that push raises and pop lowers. Every getter and setter reads or writes
 * the flag at the current level only, so a value set inside a group is no longer visible once pop
 * returns to the enclosing level. Level 0 is the body level, and the arrays grow on demand, so
 * nesting is not capped by their initial size.
 */
package de.lanrovia.upcast.rtf;

import java.util.Arrays;

/**
 * tracks some state involved during \pict handling
 * 
 */
public class RTFPictDestHelperState {
	/**
	 * Initial length of each flag array; ensureCapacity lengthens the arrays beyond it when
	 * needed.
	 */
	private static int maxNesting=100;

	private int nestingCounter=0;
	private boolean[] ignore=new boolean[maxNesting];
	private boolean[] inObject=new boolean[maxNesting];
	private boolean[] inShpInst=new boolean[maxNesting];
	private boolean[] inShpPict=new boolean[maxNesting];
	private boolean[] inNonShpPict=new boolean[maxNesting];
	private boolean[] inIncludepicture=new boolean[maxNesting];

	public void push(){
		nestingCounter++;
		ensureCapacity(nestingCounter);
		// Only ignore and inIncludepicture are inherited from the enclosing level. The other four
		// flags start cleared at every new level, so a level reused after a pop does not keep the
		// values last set at that depth.
		ignore[nestingCounter]=ignore[nestingCounter-1];
		inIncludepicture[nestingCounter]=inIncludepicture[nestingCounter-1];
		inObject[nestingCounter]=false;
		inShpInst[nestingCounter]=false;
		inShpPict[nestingCounter]=false;
		inNonShpPict[nestingCounter]=false;
	}
	/**
	 * Grows all six arrays together so they always share one length; for example, index 100 with
	 * length 100 gives max(101, 200) = 200.
	 */
	private void ensureCapacity(int index){
		if (index < ignore.length){
			return;
		}
		int newLength = Math.max(index + 1, ignore.length * 2);
		ignore = Arrays.copyOf(ignore, newLength);
		inObject = Arrays.copyOf(inObject, newLength);
		inShpInst = Arrays.copyOf(inShpInst, newLength);
		inShpPict = Arrays.copyOf(inShpPict, newLength);
		inNonShpPict = Arrays.copyOf(inNonShpPict, newLength);
		inIncludepicture = Arrays.copyOf(inIncludepicture, newLength);
	}
	public void pop(){
		// An unmatched pop stays at level 0 instead of going negative, and the level-0 flags are
		// left as they were.
		nestingCounter--;
		if (nestingCounter <0){
			nestingCounter=0;
		}
	}
	public boolean onBodyDestLevel(){
		return nestingCounter==0;
	}

	public boolean ignore(){
		return ignore[nestingCounter];
	}
	public void ignore(boolean value){
		ignore[nestingCounter]=value;
	}

	public boolean inShpInst(){
		return inShpInst[nestingCounter];
	}
	public void inShpInst(boolean value){
		inShpInst[nestingCounter]=value;
	}

	public boolean inIncludepicture(){
		return inIncludepicture[nestingCounter];
	}
	public void inIncludepicture(boolean value){
		inIncludepicture[nestingCounter]=value;
	}

	public boolean inShpPict(){
		return inShpPict[nestingCounter];
	}
	public void inShpPict(boolean value){
		inShpPict[nestingCounter]=value;
	}

	public boolean inNonShpPict(){
		return inNonShpPict[nestingCounter];
	}
	public void inNonShpPict(boolean value){
		inNonShpPict[nestingCounter]=value;
	}

	public boolean inObject(){
		return inObject[nestingCounter];
	}
	public void inObject(boolean value){
		inObject[nestingCounter]=value;
	}
}
