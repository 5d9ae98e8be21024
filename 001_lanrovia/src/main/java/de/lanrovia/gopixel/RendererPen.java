/*
 * Holds a pen's style code, width and RGB colour, and applyValues copies them onto a Renderer. The
 * constants describe the bit fields packed into a pen style value. kDashPattern provides one dash
 * array for each possible style index.
 */
package de.lanrovia.gopixel;

/**
 * This Class stores all Pen attributs needed for 
 * the Drawing functions.
 */
public class RendererPen extends DrawingTool
{
	// Pen Styles
	public static final int	 kPS_SOLID		   = 0;	// ____________
	public static final int	 kPS_DASH			 = 1;	// ____  ____
	public static final int	 kPS_DOT			  = 2;	// .........
	public static final int	 kPS_DASHDOT		  = 3;	// __ . __ . _
	public static final int	 kPS_DASHDOTDOT	   = 4;	// __..__..__
	
	public static final int	 kPS_NULL			 = 5;
	public static final int	 kPS_INSIDEFRAME	  = 6;
	public static final int	 kPS_USERSTYLE		= 7;
	public static final int	 kPS_ALTERNATE		= 8;

	/**
	 * The style sits in bits 0 to 3, the end cap in bits 8 to 11, the join in bits 12 to 15 and
	 * the type in bits 16 to 19. For example, kPS_DASH | kPS_ENDCAP_FLAT | kPS_JOIN_BEVEL is
	 * 0x1201, which masks to 1, 0x200 and 0x1000.
	 */
	public static final int kPS_STYLE_MASK	   = 0x0000000F;

	
	public static final int kPS_ENDCAP_ROUND	 = 0x00000000;
	public static final int kPS_ENDCAP_SQUARE	= 0x00000100;
	public static final int kPS_ENDCAP_FLAT	  = 0x00000200;
	public static final int kPS_ENDCAP_MASK	  = 0x00000F00;

	public static final int kPS_JOIN_ROUND	   = 0x00000000;
	public static final int kPS_JOIN_BEVEL	   = 0x00001000;
	public static final int kPS_JOIN_MITER	   = 0x00002000;
	public static final int kPS_JOIN_MASK		= 0x0000F000;

	public static final int kPS_COSMETIC		 = 0x00000000;
	public static final int kPS_GEOMETRIC		= 0x00010000;
	public static final int kPS_TYPE_MASK		= 0x000F0000;

	/**
	 * There are 16 rows, so any value from 0 to 15 produced by kPS_STYLE_MASK indexes a row. Each
	 * row alternates drawn and skipped lengths. Styles without dashes, and the unnamed rows from 9
	 * to 15, use {1, 0}, which draws continuously.
	 */
	public static final float [] [] kDashPattern = { { 1.0f, 0.0f, },				 // PS_SOLID
													 { 8.0f, 2.0f, },				 // PS_DASH
													 { 2.0f, 2.0f, },				 // PS_DOT
													 { 8.0f, 2.0f, 2.0f, 2.0f },				// PS_DASHDOT
													 { 8.0f, 2.0f, 2.0f, 2.0f, 2.0f, 2.0f }, 	   // PS_DASHDOTDOT  
													 { 1.0f, 0.0f, },				 // NULL Style
													 { 1.0f, 0.0f, },				 // PS_INSIDEFRAME
													 { 1.0f, 0.0f, },				 // PS_USERSTYLE
													 { 1.0f, 0.0f, },				 // PS_ALTERNATE
													 { 1.0f, 0.0f, },
													 { 1.0f, 0.0f, },
													 { 1.0f, 0.0f, },
													 { 1.0f, 0.0f, },
													 { 1.0f, 0.0f, },
													 { 1.0f, 0.0f, },
													 { 1.0f, 0.0f, },
													  
	};
	
	/**
	 * These defaults describe a solid pen one unit wide with every colour channel at 0xFF, and the
	 * constructor replaces all of them.
	 */
	private int penStyle	= 0;
	private double penWidth	= 1.0f;
	private int penColorRed   = 0x000000FF;
	private int penColorGreen = 0x000000FF;
	private int penColorBlue  = 0x000000FF;
	
	
	public RendererPen( int penStyle, 
						double penWidth, 
						int penColorRed,
						int penColorGreen,
						int penColorBlue )
	{
		this.penStyle		= penStyle;
		this.penWidth		= penWidth;
		this.penColorRed	= penColorRed;
		this.penColorGreen  = penColorGreen;
		this.penColorBlue	= penColorBlue;
	}
	
	
	/* (non-Javadoc)
	 * @see de.lanrovia.gopixel.DrawingTool#applyValues(de.lanrovia.gopixel.Renderer)
	 */
	public void applyValues( Renderer renderer )
	{
		// The full style integer is passed, so any cap, join or type bits stay with it, and the
		// width is passed without rounding.
		renderer.setPenStyle( penStyle ); 
		renderer.setPenWidth( penWidth ); 
		renderer.setPenColorRed( penColorRed ); 
		renderer.setPenColorGreen( penColorGreen ); 
		renderer.setPenColorBlue( penColorBlue ); 
	}
	
	
}
