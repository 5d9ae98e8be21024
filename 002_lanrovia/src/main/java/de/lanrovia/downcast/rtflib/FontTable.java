/*
 * Keeps the ordered list of fonts for the RTF font table and writes it as the fonttbl group. The
 * list starts with the entries of the document's font registry, and getOrAddFont appends names it
 * does not know. A font's position in the list is the number written after \f, and indexOf returns
 * that number for a name.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.enc.DefaultFontDefinition;
import de.lanrovia.util.enc.FontDefinition;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

public class FontTable extends RtfElement
{
	private ArrayList fonts = new ArrayList();


	public FontTable(RtfDocument document) throws UpcastException
	{
		super(document, false);
		prepare();
	}

	@Override
	protected void prepare() throws UpcastException
	{
		// Adds the registry's entries in their order, so font numbering starts at 0 with the
		// registry's fonts.
		for(int i=0; i < getDocument().getFontRegistry().getFonts().size(); i++)
			fonts.add(getDocument().getFontRegistry().getFonts().get(i));
	}



	public FontDefinition getOrAddFont(String name)
	{
		FontDefinition font = findFont(name);
		if(font == null)
			return addFont(name);
		return font;
	}

	private FontDefinition addFont(String name)
	{
		DefaultFontDefinition font = null;
		// New fonts go at the end and take the next free font number. Every constructor argument
		// except the name is fixed.
		fonts.add(font = new DefaultFontDefinition(name, 1252, 0, 0, "nil"));
		return font;
	}

	public FontDefinition findFont(String name)
	{
		FontDefinition font = null;
		try
		{
			for(int i = 0; i < fonts.size(); i++)
			{
				font = (FontDefinition)fonts.get(i);
				// Names match without regard to case, and the first match wins. An exception
				// during the scan, for example from a font whose name is null, ends the search and
				// yields null.
				if(font.getName().equalsIgnoreCase(name))
					return font;
			}
		}
		catch(Exception ex) { }
		return null;
	}

	public int indexOf(String name)
	{
		try
		{
			for(int i = 0; i < fonts.size(); i++)
			{
				if(((FontDefinition)fonts.get(i)).getName().equalsIgnoreCase(name))
					return i;
			}
		}
		catch(Exception ex) { }
		// An unknown name yields 0, the same value as the first font, so a miss can't be told
		// apart from a match at position 0.
		return 0;
	}

	public FontDefinition getFont(int pos)
	{
		return (FontDefinition)fonts.get(pos);
	}

	@Override
	public void writeRtf(final Writer w, final int level) throws UpcastException
	{
		beginRendering();
		try
		{
			// Font table
			writeRaw(w, getLineSeparator());
			openGroup(w);
			writeControlWord(w, "fonttbl");
			writeLineBreak(w);
			for(int i=0; i < fonts.size(); i++)
			{
				FontDefinition font = (FontDefinition)fonts.get(i);
				openGroup(w);
				writeControlWord(w, "f", i);
				// Any nonzero charset writes fcharset 2, whatever its value. Otherwise the font's
				// code page is mapped through CharsetMap.
				if(font.getCharset() != 0)
					writeControlWord(w, "fcharset", 2);
				else
					writeControlWord(w, "fcharset", CharsetMap.toRtfCharset(font.getCodePage()));
				// The family string is appended to "f", so a family of "nil" writes \fnil.
				writeControlWord(w, "f" + font.getFamily());
				writeText(w, font.getName(), 0);
				writeRaw(w, ";");
				closeGroup(w);
				writeLineBreak(w);
			}
			closeGroup(w);
			writeLineBreak(w);
		}
		catch(IOException e) { throw new UpcastException(e); }

		endRendering();

	}

	@Override
	public String toString() {
		String retStr_;
		retStr_="";
		retStr_=getClass().getName() + ": \n";
		for(int i=0; i < fonts.size(); i++) {
			FontDefinition font = (FontDefinition)fonts.get(i);
			try {
				retStr_ = retStr_ + "  [" + i + "] " + font.toString() + "\n";
			} catch (Exception e) {
				retStr_ = retStr_ + "  [" + e.getMessage() + "]\n";
			}
		}
		return retStr_;
	}

	@Override
	protected boolean isInline() {
		return false;
	}

	@Override
	protected boolean isBlockLevel() {
		return true;
	}

}
