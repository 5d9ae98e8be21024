package de.lanrovia.upcast.treeprocessors;

import java.util.Stack;

/**
 * General-purpose stack pair class
 * 
 */
public class StackPair {

	private Stack firstStack = null;
	private Stack secondStack = null;

	/**
	 * Class constructor
	 * 
	 * @param one
	 * @param two
	 */
	public StackPair(Stack one, Stack two) {
		firstStack = one;
		secondStack = two;
	}

	/**
	 * get stack object
	 * 
	 * @param index
	 * @return stack object
	 */
	public Stack getStack(int index) {
		// Returns the element at index of the first stack, which must itself be a Stack. An index
		// out of range throws ArrayIndexOutOfBoundsException.
		return (Stack) firstStack.elementAt(index);
	}
}
