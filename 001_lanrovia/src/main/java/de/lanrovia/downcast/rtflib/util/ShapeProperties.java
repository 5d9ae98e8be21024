/*
 * Reads the positioning-related CSS properties of an RTF object into public fields and then
 * normalizes them for RTF shape output. The constructor fills the fields from the object's
 * property list, keeps a copy of the four edges as read, and then calls calculate(). calculate()
 * fills in missing edges, maps positioning and float to a display mode, and logs a message when
 * that mode cannot be kept because shape wrapping is off.
 */
package de.lanrovia.downcast.rtflib.util;

import de.lanrovia.downcast.rtflib.RTFOBase;
import de.lanrovia.util.style.engine.constants.PropertyConstants;

/**
 * Container for required values of a shape in RTF
 * 
 */
public class ShapeProperties
{
	// CSS properties:
	public String position;
	public String floating;
	public String display;
	public int marginLeft;
	public int marginRight;
	public String clear;
	public String direction;
	// Fundamental edges described by properties:
	public int top;
	public int left;
	public int right;
	public int bottom;
	// In original: before calculations 
	public int topOrig;
	public int leftOrig;
	public int rightOrig;
	public int bottomOrig;
	// Calculated/RTF-specific
	public int flowMode;
	public int zIndex;
	// Source object and options:
	boolean shapeWrappingAllowed;
	RTFOBase object;
	
	public ShapeProperties(RTFOBase _object, boolean _shapeWrappingAllowed)
	{
		position = _object.getProperties().getPropertyAsString(PropertyConstants.kCSS_Position, "static");
		floating = _object.getProperties().getPropertyAsString(PropertyConstants.kCSS_Float, "none");
		// Integer.MIN_VALUE marks an edge as unspecified; calculate() tests for exactly this value
		// to find missing edges.
		top = _object.getProperties().getPropertyAsTwips(PropertyConstants.kCSS_Top, Integer.MIN_VALUE);
		left = _object.getProperties().getPropertyAsTwips(PropertyConstants.kCSS_Left, Integer.MIN_VALUE);		
		right = _object.getProperties().getPropertyAsTwips(PropertyConstants.kCSS_Right, Integer.MIN_VALUE);
		bottom = _object.getProperties().getPropertyAsTwips(PropertyConstants.kCSS_Bottom, Integer.MIN_VALUE);
		// The *Orig fields keep the edges as read, because calculate() overwrites top, left, right
		// and bottom.
		topOrig = top;
		leftOrig = left;
		rightOrig = right;
		bottomOrig = bottom;
		display = _object.getProperties().getPropertyAsString(PropertyConstants.kCSS_Display, "inline-block");
		marginLeft = _object.getProperties().getPropertyAsTwips(PropertyConstants.kCSS_MarginLeft, 0);
		marginRight = _object.getProperties().getPropertyAsTwips(PropertyConstants.kCSS_MarginRight, 0);
		clear = "none";
		flowMode = _object.getTextFlowMode();
		direction = _object.getProperties().getPropertyAsString(PropertyConstants.kCSS_Direction, "ltr");
		zIndex = _object.getProperties().getPropertyAsInt(PropertyConstants.kCSS_ZIndex, 0);
		object = _object;
		shapeWrappingAllowed = _shapeWrappingAllowed;
		// This call must come last, because calculate() reads every field set above, including
		// object and shapeWrappingAllowed.
		calculate();
	}
	
	private void calculate()
	{
		if (zIndex == Integer.MIN_VALUE)
			zIndex = 0;
		// complete shape: set defined box and calculate value to use for RTF:
		if (direction.equals("ltr"))
		{
			// When only one edge of a pair is given, the other becomes its negation, and when
			// neither is given both become 0. If both are given in ltr, top and left win: top=300
			// and bottom=900 gives bottom=-300.
			if (top == Integer.MIN_VALUE && bottom == Integer.MIN_VALUE)
			{
				top = 0;
				bottom = -top;
			}
			else if (top == Integer.MIN_VALUE)
				top = -bottom;
			else if (bottom == Integer.MIN_VALUE)
				bottom = -top;
			else
				bottom = -top;
			if (left == Integer.MIN_VALUE && right == Integer.MIN_VALUE)
			{
				left = 0;
				right = -left;
			}
			else if (left == Integer.MIN_VALUE)
				left = -right;
			else if (right == Integer.MIN_VALUE)
				right = -left;
			else
				right = -left;
		}
		else
		{
			// In any non-ltr direction, bottom and right win when both are given: left=200 and
			// right=500 gives left=-500.
			if (top == Integer.MIN_VALUE && bottom == Integer.MIN_VALUE)
			{
				top = 0;
				bottom = -top;
			}
			else if (top == Integer.MIN_VALUE)
				top = -bottom;
			else if (bottom == Integer.MIN_VALUE)
				bottom = -top;
			else
				top = -bottom;
			if (left == Integer.MIN_VALUE && right == Integer.MIN_VALUE)
			{
				left = 0;
				right = -left;
			}
			else if (left == Integer.MIN_VALUE)
				left = -right;
			else if (right == Integer.MIN_VALUE)
				right = -left;
			else
				left = -right;
		}				
		clear = object.determineClear();
		// Order matters here: absolute or fixed positioning clears float before the float check,
		// and the wrapping check below sees the display these steps produce.
		if (position.equals("fixed") || position.equals("absolute"))
		{	// fixed or absolute positions are shown as non-floating blocks
			display = "block";
			floating = "none";
		}
		if (!floating.equals("none"))
		{	// floating shapes are shown as blocks
			display = "block";
		}
		// Any block result from the steps above is reverted here. For example, float:left first
		// becomes block, then the message is logged and display ends as inline-block.
		if (!shapeWrappingAllowed)
		{	// no shape wrapping: warn if needed and fall back to inline-block
			if (!display.equals("inline-block"))
				object.logMessage(-110, (Object[]) null);
			display = "inline-block";
		}
	}
}
