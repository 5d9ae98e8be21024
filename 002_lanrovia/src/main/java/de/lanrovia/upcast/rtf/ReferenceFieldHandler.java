/*
 * Turns a reference field's instruction text into a compact code string: convert parses the
 * instruction, stores the result in the inherited fieldCode and returns a fixed code value. The
 * code is the target name, a separator character, a kind (plus optional modifiers), the separator
 * again, and then "jump" or "none".
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.modules.context.RtfImporter;

/**
 * Field handler building the internal field code for reference fields.
 */
public class ReferenceFieldHandler extends RtfFieldHandler 
{
    /**
     * Value returned by every convert call, whatever the instruction holds.
     */
    int codeValue=5;
	
	public ReferenceFieldHandler(RtfField myField, RtfImporter imp, String instrText, String resultText)
	{
		super(myField,imp,instrText,resultText);

	}
	
	@Override
	public int convert(DomHelper dh) 
	{
		// build the field code for this case
		fieldCode=buildFieldCode(getInstruction());
		
		return codeValue;
	}

	/**
	 * For the body `bm1 \h`, sb becomes "bm1", and h is set, so the result is "bm1", separator,
	 * "docvariable", separator, "jump".
	 */
	private String buildFieldCode(String body)
	{
		StringBuffer sb;
		boolean afterBackslash=false;
		// switches
		boolean t=false;
		boolean n=false;
		boolean r=false;
		boolean p=false;
		boolean w=false;
		boolean h=false;
		boolean f=false;
		
		boolean emitContent=true; // cleared by the first space or backslash
		
		if (body.length()>0)
			{
			sb=new StringBuffer();
			
			// parse for discrete switches
			for (int i=0;i<body.length();i++)
				{
				char c=body.charAt(i);

				switch (c)
					{
					case 'w':
						if (afterBackslash) w=true;
						else if (emitContent) sb.append(body.charAt(i));
						break;
					
					case 'n':
						if (afterBackslash) n=true;
						else if (emitContent) sb.append(body.charAt(i));
						break;

					case 'r':
						if (afterBackslash) r=true;
						else if (emitContent) sb.append(body.charAt(i));
						break;
						
					case 'p':
						if (afterBackslash) p=true;
						else if (emitContent) sb.append(body.charAt(i));
						break;

					case 't':
						if (afterBackslash) t=true;
						else if (emitContent) sb.append(body.charAt(i));
						break;						
						
					case 'h':
						if (afterBackslash) h=true;
						else if (emitContent) sb.append(body.charAt(i));
						break;
						
					case 'f':
						if (afterBackslash) f=true;
						else if (emitContent) sb.append(body.charAt(i));
						break;
						
					// The continue skips the reset below, so only the very next character is read
					// as a switch letter.
					case '\\':
						if (emitContent) emitContent=false;
						afterBackslash=true;
						continue;
						
					// Only text before the first space or backslash becomes the target; later
					// words are dropped.
					case ' ':
						if (emitContent) emitContent=false;
						break;
						
					default:
						// An unknown switch letter is ignored, and any other character in the
						// target is copied.
						if (afterBackslash) break;
						else if (emitContent) sb.append(body.charAt(i));
						break;
					}
				// Any character other than a backslash ends the switch context.
				afterBackslash=false;
				}


			String referenceText=sb.toString().trim();
			// is the target identifier enclosed in quotes
			if ((referenceText.length()>1)&&(referenceText.startsWith("\""))&&(referenceText.endsWith("\"")))
				// quotes are kept when the target contains whitespace, otherwise removed
				if (referenceText.indexOf(' ')>=0||referenceText.indexOf('\t')>=0)
					referenceText="\""+referenceText.substring(1,referenceText.length()-1)+"\"";
				else
					referenceText=referenceText.substring(1,referenceText.length()-1);
			
			// build the internal-form field code
			String r2=referenceText+new Character('\ueeee').toString();
			// With \p and no other kind switch, "rel" stands alone, because the docvariable
			// default below needs !p.
			if (p){ // relative switch
				r2 = r2 + "rel";
			}
			// PAGEREF and NOTEREF take precedence over the \w, \r, \n and \t switches.
			if (getFieldKeyword().equals("PAGEREF")) {
				r2 = r2 + "pagenumber";
			} else if  (getFieldKeyword().equals("NOTEREF")) {
				r2 = r2 + "notenumber";
			} else if (w) {
				r2 = r2 + "contextnumber";
			} else if ((r) || (n)) {
				r2 = r2 + "number";
			} else if (t) {
				r2 = r2 + "notext";
			} else if (!p){ // default: docvariable
				r2 = r2 +"docvariable";
			}
			
			if ((f) && (getFieldKeyword().equals("NOTEREF"))) {
				r2 = r2 + "withstyle";
			}
			
			r2 = r2 + new Character('\ueeee').toString();
			
			if (h) {
				r2 = r2 + "jump";
			} else {
				r2 = r2 +"none";
			}
			
			return r2;
			}
		else
			{
			// An empty instruction yields no target, kind "docvariable" and no jump.
			return ""+ new Character('\ueeee').toString()+"docvariable"+new Character('\ueeee').toString()+"none";
			}
	}

	
}
