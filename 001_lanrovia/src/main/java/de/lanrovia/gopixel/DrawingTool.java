/*
 * Base drawing tool whose applyValues hook is empty until overridden.
 */
package de.lanrovia.gopixel;

public class DrawingTool {
	
	public void applyValues(final Renderer renderer) {}

}
