/*
 * Stores a brush's style code, hatch code and RGB colour, fixed at construction since there are no
 * setters. applyValues copies all of them onto a Renderer and marks the brush as type 1. The style
 * and hatch codes are the integer constants declared at the top of the class.
 */
package de.lanrovia.gopixel;

/**
 * This class holds Information regarding the Brush style for
 * shapes and text.
 */
public class RendererBrush extends DrawingTool
{
	// Brush Style Defintion
	public static final int	 kBS_SOLID		   = 0x0000;
	/**
	 * kBS_NULL and kBS_HOLLOW share the value 1, so a stored style of 1 cannot tell the two apart.
	 */
	public static final int	 kBS_NULL			 = 0x0001;
	public static final int	 kBS_HOLLOW		   = 0x0001;
	public static final int	 kBS_HATCHED		= 0x0002;
	public static final int	 kBS_PATTERN		= 0x0003;
	public static final int	 kBS_INDEXED		= 0x0004;
	public static final int	 kBS_DIBPATTERN	 = 0x0005;
	public static final int	 kBS_DIBPATTERNPT   = 0x0006;
	public static final int	 kBS_PATTERN8X8	 = 0x0007;
	public static final int	 kBS_DIBPATTERN8X8  = 0x0008;
	public static final int	 kBS_MONOPATTERN	= 0x0009; 

	// Hatching Styles
	public static final int kHS_HORIZONTAL	   = 0x0000;	// ------
	public static final int kHS_VERTICAL		 = 0x0001;	// ||||||
	public static final int kHS_FDIAGONAL		= 0x0002;	// \\\\\\
	public static final int kHS_BDIAGONAL		= 0x0003;	// //////
	public static final int kHS_CROSS			 = 0x0004;	// +++++++
	public static final int kHS_DIAGCROSS		= 0x0005;	// xxxxxx

	/**
	 * These initial values are always replaced, because the only constructor assigns all five
	 * fields without checking their ranges.
	 */
	private int brushStyle  = kBS_SOLID;
	private int brushColorRed   = 0x00;
	private int brushColorGreen = 0x00;
	private int brushColorBlue  = 0x00;
	private int brushHatch  = kHS_HORIZONTAL;
	
	
	public RendererBrush( int brushStyle,
						  int brushColorRed, 
						  int brushColorGreen, 
						  int brushColorBlue,
						  int brushHatch )
	{
		this.brushStyle		= brushStyle;
		this.brushColorRed	= brushColorRed;
		this.brushColorGreen  = brushColorGreen;
		this.brushColorBlue	= brushColorBlue;
		this.brushHatch		= brushHatch;
	}
	
	
	/* (non-Javadoc)
	 * @see de.lanrovia.gopixel.DrawingTool#applyValues(de.lanrovia.gopixel.Renderer)
	 */
	public void applyValues( Renderer renderer )
	{
		// brush type 1: solid color brush
		renderer.setBrushType(
			1 );
		// Style, hatch and each colour channel are passed through exactly as given to the
		// constructor, without any conversion.
		renderer.setBrushStyle(
			brushStyle); 
		renderer.setBrushHatch(
			brushHatch ); 
		renderer.setBrushColorRed(
			brushColorRed ); 
		renderer.setBrushColorGreen( 
			brushColorGreen ); 
		renderer.setBrushColorBlue( 
			brushColorBlue ); 
	}
	
	
}
