/*
 * Writes a FORMCHECKBOX form field. The field instruction group holds a formfield destination
 * carrying the name, the default and current state, the help and status texts, the size and the
 * flags. After it comes an fldrslt group holding the rendered children, or "??" when there are
 * none. renderId calls bracket the whole field, and the size comes from the property list that
 * initialize installs.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.engine.constants.PropertyConstants;

import java.io.IOException;
import java.io.Writer;

/** Renders a checkbox form field as RTF. */
public class RTFOFormCheckbox extends RTFOInline {

	/**
	 * name and defaultValue keep these defaults when the constructor receives null, so both stay
	 * non-null. The other text fields stay null when not given, and their controls are then
	 * omitted or switched off.
	 */
	String name           = "Checkbox";
	String defaultValue   = "0";
	String selectedValue  = null;
	String styleName      = null;       
	String helpText       = null;
	String statuslineText = null;
	boolean fprotected    = false;
	boolean fhasListbox	  = false;
    
	public RTFOFormCheckbox(RTFODocument rtfo_document, String name, String defaultValue,String selectedValue, String helpText,String statuslineText, boolean fprotected, boolean fhasListbox)
		throws UpcastException
	{
		super(rtfo_document);
		if (name != null)
			this.name = name;
		if (defaultValue != null)
			this.defaultValue = defaultValue;
		this.selectedValue= selectedValue;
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


	/** Returns "FormCheckbox". */
	@Override
	protected String getUserClassName()
	{
		return "FormCheckbox";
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
			writeText(out, "FORMCHECKBOX", 0);
			writeCloseGroup(out); 
			// now begin RTFO
			writeOpenGroup(out);
			writeRTFControlAsterisk(out, "formfield");

			writeOpenGroup(out);
			// fftype 1 marks the form field as a checkbox.
			writeRTFControl(out, "fftype", 1L);
			
			// Name
			if (name != null){
				writeOpenGroup(out);
				writeRTFControlAsterisk(out, "ffname");
				writeText(out, name, 0);
				writeCloseGroup(out);
			}
			
			// Default Value
			if (defaultValue != null){			
				writeRTFControl(out, "ffdefres", defaultValue);
			}
			
			// Selected Value
			if (selectedValue != null){			
				writeRTFControl(out, "ffres", selectedValue);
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

			// checkbox size, derived from the larger of the two size properties
			int posHdefault = Integer.MIN_VALUE;
			int posVdefault = Integer.MIN_VALUE;
			
			int posH = getProperties().getPropertyAsInt(PropertyConstants.kCSS_Width, posHdefault);
			int posV = getProperties().getPropertyAsInt(PropertyConstants.kCSS_Height, posVdefault);
			
			if (posH != posHdefault ) {
				posH = getProperties().getPropertyAsTwips(PropertyConstants.kCSS_Width, posHdefault);
			}
			if (posV != posVdefault ) {
				posV = getProperties().getPropertyAsTwips(PropertyConstants.kCSS_Height, posVdefault);
			}

		    // With neither width nor height set, automatic sizing at ffhps 20 is used. Otherwise
		    // the larger twips value is divided by 10 into half-points: width 240 and height 180
		    // give 24. If height is missing, its MIN_VALUE loses to the width in the max.
		    if (posH==posHdefault && posV==posVdefault) {
		    	writeRTFControl(out, "ffsize", 0L);
		    	writeRTFControl(out, "ffhps", 20L);
		    } else {
		    	writeRTFControl(out, "ffsize", 1L);
		    	// ffhps is needed after ffsize
		    	writeRTFControl(out, "ffhps", Math.round(Math.max(posH, posV) /10.0));
		    }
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
			// These three closes end the formfield data group, the formfield destination and the
			// fldinst group in turn, so fldrslt opens next to fldinst inside the field group.
			writeCloseGroup(out); 
			// end RTFO
			writeCloseGroup(out); 

			writeCloseGroup(out); 
			writeOpenGroup(out);
			writeRTFControl(out, "fldrslt");
			// The field result shows the children, or the placeholder "??" for an element with no
			// children.
			if (childrenCount() > 0) {
				
				renderChildren(out, indentLevel);
			}
			else{
				writeText(out, "??", 0);
			}
			writeCloseGroup(out); 
			writeCloseGroup(out); 
			// The false argument writes the closing counterpart of the id output begun before the
			// field.
			renderId(out, indentLevel, false);
		}
		catch (IOException  e) {
			throw new UpcastException(e);
		}
		logRenderExit();
	}

}
