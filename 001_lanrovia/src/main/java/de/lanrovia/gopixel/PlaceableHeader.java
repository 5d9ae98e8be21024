package de.lanrovia.gopixel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Holds the image bounds and resolution. Sizes in pixels are edge differences, and sizes in inches
 * divide those by unitsPerInch.
 */
public class PlaceableHeader
	{
		private int left;
		private int top;
		private int right;
		private int bottom;
		private int unitsPerInch;
	
	private int unitsPerInchPlaceableHeader;										// Die Angabe wie viele Pixel pro Inch gewählt wurden
	
	
//  class Constructor *****************************************************************************	
	public PlaceableHeader(int left, int top, int right, int bottom, int unitsPerInchPlaceableHeader)
		{
			// The defaults are set first so the arguments below overwrite them. The default of 72
			// for unitsPerInchPlaceableHeader never survives this constructor.
			makeDefaultSettings();
			this.left							 = left;
			this.top							 = top;
			this.right					  = right;
			this.bottom					 = bottom;
			this.unitsPerInchPlaceableHeader = unitsPerInchPlaceableHeader;
			
			// Both resolutions start equal. setUnitsPerInch changes only unitsPerInch, which the
			// inch getters use, while getUnitsPerInchPlaceableHeader keeps the value given here.
			this.unitsPerInch = unitsPerInchPlaceableHeader;
		}
//  ************************************************************************************************
	
	
	private void makeDefaultSettings(){
				 left							  = 0;					// wird von de 2 main constructor anderen variablen überschreiben
				 top							 = 0;					// werden aber auf jeden fall immer neu gesetzt
				 right						  = 0;
				 bottom					   = 0;
				 unitsPerInch				 = 0;
			unitsPerInchPlaceableHeader	  = 72;				// Default wert 72 (pixel per inch)
	}
	
	
	
	
/** berechnet die festgelegte bildbreite in pixel
	 * @return die breite des bildes in pixel
	 */
	public int getWidth_inPixel(){
						return right - left;
	}
	
	/** berechnet die festgelegte bildhöhe in pixel
	 * @return die höhe des bildes in pixel
	 */
	public int getHeight_inPixel(){
						return bottom - top;
	}
	
	public float getUnitsPerInch(){
			return unitsPerInch;
		}
	/** berechnet die festgelegte bildhöhe in inch fü den fall das sich die userfestgelegte 
	 * skalierung verändert hat
	 * @return die höhe des bildes in inch
	 */
	public double getHeight_inInch(){
							   // A unitsPerInch of 0 gives Infinity or NaN, not an exception.
							   // Example: bottom 1440, top 0 at 1440 units per inch is 1.0 inch.
							   return (double)(bottom - top) / (double)unitsPerInch;
	}
	
	/** berechnet die festgelegte bildbreite in inch fü den fall das sich die userfestgelegte 
	 * skalierung verändert hat
	 * @return die breite des bildes in inch
	 */
	public double getWidth_inInch(){
							   return (double)(right - left) / (double)unitsPerInch;
	}
	
	/** gibt die unitsPerInchPlaceableHeader zurück
	 * @return unitsPerInchPlaceableHeader
	 */
	public float getUnitsPerInchPlaceableHeader(){
									 return unitsPerInchPlaceableHeader;
	}
	
	
	/** setzt die object variable unitsPerInch
	 * @param unitsPerInch
	 */
	public void setUnitsPerInch(int unitsPerInch){
							this.unitsPerInch = unitsPerInch;
							return;
	}
	
	/**
	 * Sring repräsentation der Objektattribute
	 */
	public String toString()
	{
		return "left: " + left + "  top: " + top + "  right: " + right + "  bottom: " + bottom + "  unitsPerInch: " + unitsPerInch;
	}
	
	
	
	/**
	 * Creates a valid placeable header.
	 *  
	 * @param left the left edge of the image
	 * @param top the top edge of the image
	 * @param right the right edge of the image
	 * @param bottom the bottom edge of the image
	 * @return the placeable header
	 */
	public static byte[] createPlaceableHeader( int left, int top, int right, int bottom )
	{
		// The resolution field is always written as 96, whatever the caller's bounds are.
		final int default_inch = 96;
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			// The fields are written in this order: a 4-byte key, a 2-byte handle, four 2-byte
			// edges, a 2-byte resolution, 4 reserved bytes and a closing word, 22 bytes in all.
			// Little endian puts 0x9AC6CDD7 out as D7 CD C6 9A.
			appendDWord( out, 0x9AC6CDD7 );
			appendWord( out, 0x0000 );
			appendWord( out, left );
			appendWord( out, top );
			appendWord( out, right );
			appendWord( out, bottom );
			appendWord( out, default_inch );
			appendDWord( out, 0x00000000 );
			appendWord( out, 0xCDD7 ^ 0x9AC6 ^ left ^ top ^ right ^ bottom ^ default_inch );
		}
		catch( IOException e )
		{
			// Any IOException is only printed, and the bytes written so far are still returned.
			e.printStackTrace();
		}
		
		return out.toByteArray();
	}
	
	
	/**
	 * Appends one byte to the outputstream.
	 * 
	 * @param out
	 * @param _byte
	 * @throws IOException
	 */
	public static void appendByte( OutputStream out, int _byte ) throws IOException
	{
		// Only the low 8 bits are written.
		out.write( _byte & 0x000000ff );
	}
	
	/**
	 * Append one little endian word to the outputstream.
	 * 
	 * @param out Outputstream to be used.
	 * @param word The number to append.
	 * @throws IOException Error writing to the Outputstream.
	 */
	public static void appendWord( OutputStream out, int word ) throws IOException
	{
		// The low byte goes first, so 0x1234 becomes 34 12. Bits above 16 are lost, and a negative
		// value keeps its two's complement low 16 bits.
		out.write( (word >>  0) & 0x000000ff );
		out.write( (word >>  8) & 0x000000ff );
	}
	
	/**
	 * Append one little endian double word to the outputstream.
	 * 
	 * @param out Outputstream to be used.
	 * @param dword The number to append.
	 * @throws IOException Error writing to the Outputstream.
	 */
	public static void appendDWord( OutputStream out, int dword ) throws IOException
	{
		out.write( ( dword >>  0 ) & 0x000000ff );
		out.write( ( dword >>  8 ) & 0x000000ff );
		out.write( ( dword >> 16 ) & 0x000000ff );
		out.write( ( dword >> 24 ) & 0x000000ff );
	}
	
}
