/*
 * Builds a fill pattern from a raw pixel array and the given colour model. The pixels become a
 * Toolkit image, which is drawn into a 4-byte ABGR BufferedImage. That image is wrapped in a
 * TexturePaint that repeats at the image's own size. applyValues passes the paint to a Renderer as
 * brush type 2.
 */
package de.lanrovia.gopixel;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;

/**
 * This class holds a pattern brush for filling
 * shapes and text.
 */
public class RendererPatternBrush extends DrawingTool
{
	// Brush Style Defintion
	public static final int	 kBS_SOLID		   = 0x0000;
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

	private int brushStyle  = kBS_SOLID;
	private int brushColorRed   = 0x00;
	private int brushColorGreen = 0x00;
	private int brushColorBlue  = 0x00;
	private int brushHatch  = kHS_HORIZONTAL;
	
	private TexturePaint texturePaint;
	
	
	public RendererPatternBrush( ColorModel cm, int pixels[], int width, int height )
	{
		// The array is read from offset 0 with a scanline length equal to width, so it must hold
		// at least width times height values, each interpreted through cm.
		MemoryImageSource mis = new MemoryImageSource( width, height, cm, pixels, 0, width );
		Image image = Toolkit.getDefaultToolkit().createImage( mis );
		// TexturePaint needs a BufferedImage, so the Toolkit image is copied into one of the same
		// size.
		BufferedImage buff  = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR );
		Graphics2D   gsimg  =  buff.createGraphics();
		gsimg.drawImage( image, null, null );
		// The Graphics2D is disposed once the copy is drawn, because it is not needed afterwards.
		gsimg.dispose();
		// The anchor rectangle starts at the origin and has the image's size, so the pattern tiles
		// every width by height units.
		texturePaint = new TexturePaint( buff, new Rectangle( 0, 0, width, height ) );
	}
	
	
	/* (non-Javadoc)
	 * @see de.lanrovia.gopixel.DrawingTool#applyValues(de.lanrovia.gopixel.Renderer)
	 */
	public void applyValues( Renderer renderer )
	{
		// brush type 2: texture pattern brush
		renderer.setBrushType( 2 );
		renderer.setTexturePaint( texturePaint );
	}
	
	
}
