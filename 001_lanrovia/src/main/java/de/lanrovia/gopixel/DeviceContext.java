/*
 * Holds an optional clip shape and an x/y drawing position.
 */
package de.lanrovia.gopixel;

import java.awt.Shape;

public class DeviceContext {
	
	protected Shape clipShape = null;
	protected double x;
	protected double y;
}
