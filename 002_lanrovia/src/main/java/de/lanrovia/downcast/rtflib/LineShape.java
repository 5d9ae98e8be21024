/*
 * Writes a straight line as an RTF shape group. It reads the line's endpoints, stroke width,
 * colours and z-index, using defaults where they are missing, converts them and turns them into
 * shape properties. writeProperties then writes those properties inside the shpinst destination. A
 * PageHeader ancestor sets shpfhdr, and a negative z-index moves the shape behind the text.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.val.CSSColorValue;
import de.lanrovia.util.style.val.CSSValue;

import java.io.IOException;
import java.io.Writer;

/**
 * This class represents a line in a document.
 *
 */
public class LineShape extends PropertyContainer
{

	/**
	 * Constructor.
	 * 
	 * @param rtfDocument A reference to the document where this line should be added.
	 */
	public LineShape(RtfDocument rtfDocument) throws UpcastException
	{
		super(rtfDocument);
	}

	@Override
	protected void prepare(){
	}

	@Override
	public Paragraph findLastTextBlock2(){
		return null;
	}

	@Override
	protected String getDisplayName() {
		return "Line";
	}



	@Override
	protected boolean isInline(){
		return false;
	}

	@Override
	protected boolean isBlockLevel(){
		return true;
	}


	/**
	 * This method writes out the line as an RTF shape.
	 * 
	 * @param w The Writer to write to.
	 * @param level The nesting level.
	 * @throws UpcastException 
	 */
	@Override
	public void writeRtf(Writer w, int level) throws UpcastException
	{
		beginRendering();

		final int Windows = 20;      // shape type: line
		final int RdbPixInch = 1440;

		// Missing endpoints give a line from (0pt, 0pt) to (1in, 1in). Each converted value is
		// rounded to a whole number.
		long relTop = Math.round(getUnitConverter().convert(getAttributeOrDefault("y1", "0pt"), 5));
		long relLeft = Math.round(getUnitConverter().convert(getAttributeOrDefault("x1", "0pt"), 5));
		long relRight = Math.round(getUnitConverter().convert(getAttributeOrDefault("x2", "1in"), 5));
		long relBottom = Math.round(getUnitConverter().convert(getAttributeOrDefault("y2", "1in"), 5));
		long weightLine =  Math.round(getUnitConverter().convert(getAttributeOrDefault("stroke-width", "1pt"), 10));
		CSSColorValue line = CSSValue.createColor(getAttributeOrDefault("stroke","black"));
		CSSColorValue back = CSSValue.createColor(getAttributeOrDefault("background-color","black"));
		// z-index must be an integer string. Anything else makes parseInt throw
		// NumberFormatException before any output is written.
		int zIndex = Integer.parseInt(getAttributeOrDefault("z-index","0"));
		// Whether findAncestor finds a PageHeader ancestor decides whether shpfhdr is 1 or 0.
		boolean inHeader = findAncestor(new Class[]{PageHeader.class}) != null;

		try
		{
			openGroup(w);
			writeControlWord(w, "shp");
			openGroup(w);
			writeStarControlWord(w, "shpinst");
				addProperty(getOrCreateDecimalLongProperty("shpfhdr", inHeader ? 1 : 0));

				// A z-index of zero counts as in front of the text. For a negative z-index, shpz
				// is the z-index plus getLevel2, so -1 with a getLevel2 of 100 gives shpz 99.
				if(zIndex >= 0){
					addProperty(getOrCreateDecimalLongProperty("shpfblwtxt", 0));
					addProperty(getOrCreateStringProperty("fBehindDocument", "0"));
					addProperty(getOrCreateDecimalLongProperty("shpz", zIndex));
				}
				else {
					// push this shape behind the text
					addProperty(getOrCreateDecimalLongProperty("shpfblwtxt", 1));
					addProperty(getOrCreateStringProperty("fBehindDocument", "1"));
					addProperty(getOrCreateDecimalLongProperty("shpz", zIndex + getDocument().getLevel2()));
				}


				addProperty(getOrCreateLongProperty("relLeft", relLeft));
				addProperty(getOrCreateLongProperty("relTop", relTop));
				addProperty(getOrCreateLongProperty("relBottom", relBottom));
				addProperty(getOrCreateLongProperty("relRight", relRight));

				addProperty(getOrCreateLongProperty("shapeType", Windows));
				addProperty(getOrCreateLongProperty("lineWidth", weightLine));
				// colors are written as 0x00BBGGRR
				addProperty(getOrCreateLongProperty("lineColor", (line.blue() << 16) + (line.green() << 8) + line.red()));
				addProperty(getOrCreateLongProperty("lineBackColor", (back.blue() << 16) + (back.green() << 8) + back.red()));
				addProperty(getOrCreateLongProperty("fLine", 1));
				addProperty(getOrCreateStringProperty("lineStyle", "0"));
				addProperty(getOrCreateStringProperty("lineDashing", "0"));

				// Writes each property added above. The two groups then close in reverse order of
				// opening: shpinst first, then shp.
				writeProperties(w, level);
			closeGroup(w);
			closeGroup(w);
		}
		catch(IOException e) { throw new UpcastException(e); }
		// Does not run when an IOException has been turned into an UpcastException.
		endRendering();

	}



}
