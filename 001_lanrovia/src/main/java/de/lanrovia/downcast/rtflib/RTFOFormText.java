/*
 * Writes a FORMTEXT form field. The formfield destination maps the text type to an fftypetxt
 * number and also holds the maximum length, the name, the default text, the format string, the
 * help and status texts and the flags. The fldrslt group then renders the children, or "??" when
 * there are none. The append methods let paragraphs, lists and tables become that result content.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;

import java.io.IOException;
import java.io.Writer;

/** Renders a text form field as RTF. */
public class RTFOFormText extends RTFOInline {

	String textType       = "regular";
	/**
	 * The maximum length is kept as a string and written unchanged as the ffmaxlen parameter.
	 */
	String maxChars       = "40";  // str
	String name           = "Text";
	String defaultValue   = "Replace me!";
	String styleName      = null;       
	String helpText       = null;
	String statuslineText = null;
	boolean fprotected    = false;
	boolean fhasListbox	  = false;

	public RTFOFormText(RTFODocument rtfo_document, String textType, String maxChars, String name, String defaultValue, String styleName,String helpText,String statuslineText,boolean fprotected,boolean fhasListbox)
		throws UpcastException
	{
		super(rtfo_document);
		if (textType != null)
			this.textType = textType;
		if (maxChars != null) 
			this.maxChars = maxChars;		
		this.styleName = styleName;
		// Unlike the other fields, name is assigned even when null. That replaces the default
		// "Text", and the ffname group is then left out.
		this.name = name;
		if (defaultValue != null)
			this.defaultValue = defaultValue;
		

		this.helpText = helpText;
		this.statuslineText = statuslineText;
		this.fprotected = fprotected;
		this.fhasListbox = fhasListbox;
		
		
	}

	@Override
 	protected void initialize()
		throws UpcastException
	{
        setProperties(new RTFOPropertyList(getOwnerDocument(), this, true)); 
	}


	/** Returns "FormText". */
	@Override
	protected String getUserClassName()
	{
		return "FormText";
	}

	/** Render this as RTF. */
	@Override
	public void render(Writer out, int indentLevel)
		throws UpcastException
	{
		logRenderEnter();
		try {
			renderId(out, indentLevel, true);

			writeOpenGroup(out);
			writeRTFControl(out, "field");
			writeRTFControl(out, "flddirty");
			writeRTFControl(out, "fldedit");
			writeOpenGroup(out);
			writeRTFControlAsterisk(out, "fldinst");
			writeOpenGroup(out); 
			writeText(out, "FORMTEXT", 0);
			writeCloseGroup(out); 
			// now begin RTFO
			writeOpenGroup(out);
			writeRTFControlAsterisk(out, "formfield");
			writeOpenGroup(out);

			// fftype 0 marks a text form field.
			writeRTFControl(out, "fftype", 0L);  // 0 - text
			
			// text subtype
			if (textType.equals("regular"))
				writeRTFControl(out, "fftypetxt", 0L);   // regular text
			else if (textType.equals("number"))
				writeRTFControl(out, "fftypetxt", 1L);   // text with number
			else if (textType.equals("date"))
				writeRTFControl(out, "fftypetxt", 2L);  // text with date
			else if (textType.equals("currentDate"))
				writeRTFControl(out, "fftypetxt", 3L);  // current date
			else if (textType.equals("currentTime"))
				writeRTFControl(out, "fftypetxt", 4L);  // current time
			else if (textType.equals("calculation"))
				writeRTFControl(out, "fftypetxt", 5L); //calculation
			
			// Max Char
			if (maxChars != null){
				// The constructor keeps "40" when given null, so this control is always written.
				writeRTFControl(out, "ffmaxlen", maxChars);   
			}
				
			// Name
			if (name != null){
				writeOpenGroup(out);
				writeRTFControlAsterisk(out, "ffname");
				writeText(out, name, 0);				
				writeCloseGroup(out);
			}
			
			// Default Value
			if (defaultValue != null){
				writeOpenGroup(out);
				writeRTFControlAsterisk(out, "ffdeftext");
				writeText(out, defaultValue,0);
				writeCloseGroup(out);
			}
			
			// Value Format
			if (styleName != null){
				// The styleName argument is written as the ffformat text rather than used as a
				// paragraph or character style.
				writeOpenGroup(out);
				writeRTFControlAsterisk(out, "ffformat");
				writeText(out, styleName, 0);
				writeCloseGroup(out);
			}

			//Help text	
			if (helpText != null){
				//ffownhelp : whether to use customer text for help, should be 1 with ffhelptext which set the text	
				writeRTFControl(out, "ffownhelp",1L);
				writeOpenGroup(out);
				writeRTFControlAsterisk(out, "ffhelptext");
				writeText(out, helpText, 0);
				writeCloseGroup(out); 
			}
			else{ 
				writeRTFControl(out, "ffownhelp",0L);  // no text
			}

			//Help Status	
			if (statuslineText != null){
				writeRTFControl(out, "ffownstat",1L); 
				writeOpenGroup(out);
				writeRTFControlAsterisk(out, "ffstattext");
				writeText(out, statuslineText, 0);				
				writeCloseGroup(out); 
			}			
			else{
				writeRTFControl(out, "ffownstat",0L);  
			}
			if (fprotected){				
				writeRTFControl(out, "ffprot");
			}			
			if (fhasListbox){				
				writeRTFControl(out, "ffhaslistbox");
			}
			writeCloseGroup(out); 
			// end RTFO
			writeCloseGroup(out); 

			writeCloseGroup(out); 
			writeOpenGroup(out);
			writeRTFControl(out, "fldrslt");
			if (childrenCount() > 0) {
				
				renderChildren(out, indentLevel);
			}
			else{
				writeText(out, "??", 0);
			}
			writeCloseGroup(out); 
			writeCloseGroup(out); 
			renderId(out, indentLevel, false);
		}
		catch (IOException  e) {
			throw new UpcastException(e);
		}
		logRenderExit();
	}

	/**
	 * These overrides let the text field hold block content; each child is bound to this field's
	 * owner document.
	 */
	@Override
	public RTFOParagraph appendParagraph()
		throws UpcastException
	{
		return (RTFOParagraph ) appendChild(new RTFOParagraph(getOwnerDocument()));
	}

	@Override
	public RTFOList appendList()
		throws UpcastException
	{
		return (RTFOList ) appendChild(new RTFOList(getOwnerDocument()));
	}

	@Override
	public RTFOTable appendTable()
		throws UpcastException
	{
		return (RTFOTable ) appendChild(new RTFOTable(getOwnerDocument()));
	}



}
