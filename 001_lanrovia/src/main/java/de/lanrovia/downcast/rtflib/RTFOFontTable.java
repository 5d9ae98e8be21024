/*
 * Keeps the document's ordered list of FontProxy entries, starting with the converter's configured
 * fonts and growing as unknown names are requested. A font's position in this list is its RTF font
 * number: render writes {\fN ...} with N as the list index, and getMatchingFontIndex returns that
 * same position.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.enc.FontProxy;
import de.lanrovia.util.enc.FontProxyImpl;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

/** 
 * Font table of a RTF document
 */
public class RTFOFontTable extends RTFOBase {

	private ArrayList fonts = new ArrayList();

	public RTFOFontTable(RTFODocument owner) throws UpcastException{
		super(owner, false);
		initialize();
	}

	@Override
	protected void initialize() throws UpcastException{
		for(int i = 0; i < getOwnerDocument().getConverterParent().getFontConfig().size(); i++)
			this.fonts.add(getOwnerDocument().getConverterParent().getFontConfig().get(i));
	}
	
	public FontProxy getMatchingFontCreate(String fontName){
		FontProxy fp = getMatchingFont(fontName);
		if(fp == null){
			// Lookup is case-insensitive. A miss appends a new entry with codepage 1252 and family
			// "nil", which takes the next index so later lookups find it.
			return createFont(fontName);
		}
		return fp;
	}
	
	private FontProxy createFont(String fontName){
	    FontProxy font = null;
	    font= new FontProxyImpl(fontName, 1252, 0, 0, "nil");
	    this.fonts.add(font);
	    return font;
	}

	public FontProxy getMatchingFont(String fontName){
		// Any exception during the scan ends the search at once, returning null here and 0 from
		// getMatchingFontIndex, even if a later entry would match.
		try{
			for(int i = 0; i < this.fonts.size(); i++){
	            FontProxy font = (FontProxy)this.fonts.get(i);
	            if(font.getFontName().equalsIgnoreCase(fontName)){
					return font;
				}
			}
		}catch(Exception ex){
			// Ignore errors in the font
		}
		
		return null;
	}

	public int getMatchingFontIndex(String fontName){
		try{
			for(int i = 0; i < this.fonts.size(); i++){
				final FontProxy font = (FontProxy)this.fonts.get(i);
	            if(font.getFontName().equalsIgnoreCase(fontName))
					return i;
			}
		}catch(Exception ex){
			// Ignore errors in the font
		}
		// No match returns 0, which is also the index of the first font.
		return 0;
	}
	
	public FontProxy getFont(int index){
		return (FontProxy)fonts.get(index);
	}
	
	@Override
	public void render(Writer out, int indentDepth) throws UpcastException {
		logRenderEnter();
		
		FontProxy fp;
		try{
			writeLiteral(out, newline());
			writeOpenGroup(out);
			writeRTFControl(out, "fonttbl");
			writeNewline(out);
			for(int i = 0; i < this.fonts.size(); i++){
			    
				fp = (FontProxy)fonts.get(i);
				// For each element: fields with index, family, charset and attribute
				writeOpenGroup(out);
					writeRTFControl(out, "f", i);
					
					// Special Unicode font
					if (fp.getUnicodeOffset() != 0)
					    writeRTFControl(out, "fcharset", 2L);
					else{
					    writeRTFControl(out, "fcharset", RTFOFont.codepage2charset(fp.getCodepage()));
					}
					// The family string becomes part of the control word, so an entry made by
					// createFont writes \fnil.
					writeRTFControl(out, "f" + fp.getFontType());
		            writeText(out, fp.getFontName(), 0);
					writeLiteral(out, ";");

				writeCloseGroup(out);
				writeNewline(out);
				
			}
			writeCloseGroup(out);
			writeNewline(out);
		}catch(IOException ex){
			throw new UpcastException(ex);
		}
		logRenderExit();
	}

	@Override
	public String toString(){
		FontProxy fp;
        String msg = "";
        msg = getClass().getName() + ": \n";
		for(int i = 0; i < this.fonts.size(); i++){
			fp = (FontProxy)this.fonts.get(i);
            try{
                // If one entry's toString fails, its exception message is recorded in its place
                // and the loop goes on.
                msg += "  [" + i + "] " + fp.toString() + "\n";
            } catch (Exception e){
                msg += "  [" + e.getMessage() + "]\n";
            }
		}
		return msg;
	}

	@Override
	protected boolean isInlineElement() {
		return false;
	}

	@Override
	protected boolean isSubdocElement() {
		return true;
	}


}
