/*
 * Writes a FORMDROPDOWN form field. The choices come from the first choice-list child and become
 * ffl entries inside the formfield destination, next to the name, the default and selected values,
 * the help and status texts and the flags. The fldrslt group then renders all children, or "??"
 * when there are none. Choices are gathered before any output, and appendChoiceList adds the child
 * that supplies them.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;

import java.io.IOException;
import java.io.Writer;
import java.util.Stack;

/** Renders a dropdown form field as RTF. */
public class RTFOFormDropdown extends RTFOInline {

	/**
	 * name and defaultValue keep these defaults when the constructor receives null; the other
	 * texts remain null unless given.
	 */
	String name           = "Dropdown";
	String defaultValue   = "0";
	String selectedValue  = null;
	String styleName      = null;       
	String helpText       = null;
	String statuslineText = null;
	boolean fprotected    = false;
	boolean fhasListbox = false;
    
 
	public RTFOFormDropdown(RTFODocument rtfo_document, String name, String defaultValue,String selectedValue, String helpText,String statuslineText, boolean fprotected, boolean fhasListbox)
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

	/** Returns the choices of the first choice list child, or an empty stack. */
	private Stack collectChoices()
	{
		Stack choices = new Stack();
		try {
			for (int i = 0; i < childrenCount(); i++) {
				RTFOBase base = getChild(i);
				if (base instanceof RTFOChoiceList)
					return ((RTFOChoiceList ) base).collectChoices();
			}
		}
		catch (Exception e) {
			return choices;
		}
		return choices;
	}
    
	/** Returns "FormDropdown". */
	@Override
	protected String getUserClassName()
	{
		return "FormDropdown";
	}

	/** Render this as RTF. */
	@Override
	public void render(Writer out, int indentLevel)
		throws UpcastException
	{
		logRenderEnter();
		try {      
			// The choices are collected before the field is opened, so a failure while collecting
			// cannot leave a half-written group.
			Stack items = collectChoices();
			renderId(out, indentLevel, true);

			writeOpenGroup(out);
			writeRTFControl(out, "field");
			writeRTFControl(out, "flddirty");
			writeRTFControl(out, "fldedit");
			writeOpenGroup(out);
			writeRTFControlAsterisk(out, "fldinst");
			writeOpenGroup(out); 
			writeText(out, "FORMDROPDOWN", 0);
			writeCloseGroup(out); 
			
			// now begin RTFO
			
			writeOpenGroup(out);
			writeRTFControlAsterisk(out, "formfield");

			writeOpenGroup(out);
			writeRTFControl(out, "fftype", 2L); // 2: dropdown
			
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
			
			//List
			for (int foo=0; foo < items.size(); foo++){	
				writeOpenGroup(out);
				writeRTFControlAsterisk(out, "ffl");
				writeText(out, (String)items.elementAt(foo),0);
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

			// The choice-list child counts here too, so it is rendered inside fldrslt with the
			// other children.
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

	@Override
	public RTFOChoiceList appendChoiceList()
		throws UpcastException
	{
		// The child added here is the one collectChoices reads when the dropdown is rendered.
		return (RTFOChoiceList ) appendChild(new RTFOChoiceList(getOwnerDocument()));
	}




}
