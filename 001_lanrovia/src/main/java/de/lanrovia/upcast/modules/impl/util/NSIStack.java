/*
 * Last-in-first-out stack of NodeStyleInfo over a raw ArrayList; peek and pop on an empty stack
 * throw IndexOutOfBoundsException.
 */
package de.lanrovia.upcast.modules.impl.util;

import java.util.ArrayList;

public class NSIStack extends ArrayList {
	public void push (NodeStyleInfo nsi) {
		add (nsi);
	}
	
	public NodeStyleInfo peek () {
		return ((NodeStyleInfo) get (size () - 1));
	}
	
	public NodeStyleInfo pop () {
		return ((NodeStyleInfo) remove (size () - 1));
	}
}
