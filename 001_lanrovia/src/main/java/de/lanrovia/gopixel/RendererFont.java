/*
 * Takes a font description, converts only its height into a point size at construction, and keeps
 * the other attributes as given. applyValues sends just the face name, size, rotation, underline,
 * italic and weight to a Renderer. The rotation is derived from escapement only when the values
 * are applied. Width, orientation, strike-out, character set, precisions, quality and pitch are
 * stored but not passed on.
 */
package de.lanrovia.gopixel;

/**
 * This class holds Font information for text rendering.
 */
public class RendererFont extends DrawingTool
{
	// Draw Text Options *******
	public static final int	 kETO_GRAYED		 = 0x0001;
	public static final int	 kETO_OPAQUE		 = 0x0002;
	public static final int	 kETO_CLIPPED		= 0x0004;
	public static final int	 kETO_GLYPH_INDEX	= 0x0010;
	public static final int	 kETO_RTLEADING	  = 0x0080;
	public static final int	 kETO_IGNORELANGUAGE = 0x1000;

	// Text Alignment		  ********
	public static final int	 kTA_NOUPDATECP	  = 0x0000;
	public static final int	 kTA_UPDATECP		= 0x0001;

	public static final int	 kTA_LEFT			 = 0x0000;
	public static final int	 kTA_RIGHT			= 0x0002;
	public static final int	 kTA_CENTER		   = 0x0006;
	/**
	 * The mask is 0 | 2 | 6, which is 6, so ANDing an alignment value with it keeps only the
	 * horizontal choice.
	 */
	public static final int	 kTA_MASK_HORIZONTAL  = kTA_LEFT | kTA_RIGHT | kTA_CENTER;

	public static final int	 kTA_TOP			  = 0x0000;
	public static final int	 kTA_BOTTOM		   = 0x0008;
	public static final int	 kTA_BASELINE		 = 0x0018;
	/**
	 * The mask is 0 | 8 | 0x18, which is 0x18, so ANDing with it isolates the vertical choice.
	 */
	public static final int	 kTA_MASK_VERTICAL	= kTA_TOP | kTA_BOTTOM | kTA_BASELINE;

	// Font Settings 		**********
	int fontHeight;
	int fontWidth;
	int fontEscapement;
	int fontOrientation;
	int fontWeight;
	int fontItalic;
	int fontUnderline;
	int fontStrikeOut;
	int fontCharSet;
	int fontOutPrecision;
	int fontClipPrecision;
	int fontQuality;
	int fontPitchAndFamily;
	String fontFaceName;
	
	/******************************************************************************************
	 *	 public RendererFont( int ... )*******************************************************
	 ******************************************************************************************
	 *	 Stores the Font Information 
	******************************************************************************************/
	public RendererFont( int unitsPerInch,
						 int			 fontHeight,
						 int			 fontWidth,
						 int			 fontEscapement,
						 int			 fontOrientation,
						 int			 fontWeight,
						 int			 fontItalic,
						 int			 fontUnderline,
						 int			 fontStrikeOut,
						 int			 fontCharSet,
						 int			 fontOutPrecision,
						 int			 fontClipPrecision,
						 int			 fontQuality,
						 int			 fontPitchAndFamily,
						 String	   fontFaceName )
	{
		// The multiplication happens before the division so integer truncation comes last. For
		// example, height 20 at 96 units per inch gives -1440 / 96, which is -15, and height 10 at
		// 96 gives -720 / 96, which truncates to -7. A unitsPerInch of 0 throws an
		// ArithmeticException.
		this.fontHeight = ( -72 * fontHeight / unitsPerInch );		  // Convert Desired character size into Points
		// A positive input height comes out negative and is flipped here, while a negative input
		// is already positive. The stored size is therefore the absolute value in points, and zero
		// stays zero.
		if ( this.fontHeight <= 0 )
			this.fontHeight = -this.fontHeight;  // Convert from negative to positive
		// For example, height 300 at 72 units per inch becomes -300, then 300, and is clamped to
		// 200 here.
		if ( this.fontHeight > 200 )
			this.fontHeight = 200;		 // limit the font size to 200 points
		
		this.fontWidth		   = fontWidth;  
		this.fontEscapement	  = fontEscapement;
		this.fontOrientation	 = fontOrientation;
		this.fontWeight		  = fontWeight;
		this.fontItalic		  = fontItalic;
		this.fontUnderline	   = fontUnderline;
		this.fontStrikeOut	   = fontStrikeOut;

		this.fontCharSet		 = fontCharSet;
		this.fontOutPrecision	= fontOutPrecision;
		this.fontClipPrecision   = fontClipPrecision;
		this.fontQuality			= fontQuality;
		this.fontPitchAndFamily  = fontPitchAndFamily;
		this.fontFaceName		= fontFaceName;
	}

	/* (non-Javadoc)
	 * @see de.lanrovia.gopixel.DrawingTool#applyValues(de.lanrovia.gopixel.Renderer)
	 */
	public void applyValues( Renderer renderer )
	{
		renderer.setFontName( fontFaceName );
		renderer.setFontSize( fontHeight );
		// Integer division turns tenths of a degree into whole degrees and truncates, so both 450
		// and 455 give 45.
		renderer.setFontRotate( fontEscapement / 10 );
		renderer.setFontUnderline( fontUnderline );
		renderer.setFontItalic( fontItalic );
		renderer.setFontWeight( fontWeight );
	}
	
}
