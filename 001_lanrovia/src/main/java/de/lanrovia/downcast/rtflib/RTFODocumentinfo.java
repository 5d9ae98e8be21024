package de.lanrovia.downcast.rtflib;

import de.lanrovia.common.Constants;
import de.lanrovia.util.Pair;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;

import java.io.IOException;
import java.io.Writer;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

public class RTFODocumentinfo extends RTFOBase {
	/**
	 * Keyed by property name; each pair holds the type string first and the value second.
	 * Hashtable key order is unspecified, so user properties and document variables come out in no
	 * fixed order.
	 */
	private Hashtable<String, Pair<String,String>> infoProps;
	
	public RTFODocumentinfo(RTFODocument owner) throws UpcastException {
        super(owner);
    }
	
	@Override
	protected void initialize(){
		infoProps = new Hashtable<String, Pair<String,String>>();
		// Seeds the creator entry before any caller adds properties. A later
		// setInfoProperty("creator", ...) replaces it, because put overwrites the pair.
		setInfoProperty("creator","text", "upCast RT " +
                Utility.makeVersionString(2048, "2225") + " " +
                "(c) 1999-2016  Example Vendor"
        );
	}

	@Override
	protected String getUserClassName() {
		return "Documentinfo";
	}
	
	/**
	 * Setting a name twice keeps only the last type and value. render calls equals on every stored
	 * type string, so the type must be non-null.
	 */
	public void setInfoProperty(String t, String typeS, String valS){
		this.infoProps.put(t, new Pair<String, String>(typeS, valS));
	}
	
	private void renderDate(Writer out, String rfcDate)throws IOException{
		Calendar c = Utility.parseRFCDateString(rfcDate);

        writeRTFControl(out, "yr", c.get(Calendar.YEAR));
        // Calendar months are zero-based, hence the +1: a March date has MONTH 2 and writes \mo3.
        // The hour uses the 24-hour field, so 3 pm writes \hr15.
        writeRTFControl(out, "mo", c.get(Calendar.MONTH) + 1);
        writeRTFControl(out, "dy", c.get(Calendar.DAY_OF_MONTH));
        writeRTFControl(out, "hr", c.get(Calendar.HOUR_OF_DAY));
        writeRTFControl(out, "min", c.get(Calendar.MINUTE));
        writeRTFControl(out, "sec", c.get(Calendar.SECOND));
	}
	
	private void renderStandardInfoPropDate(Writer out, String docPropName, 
			String rtfInfoPropName, Hashtable<String, String> renderedPropsH) throws IOException{
		Pair<String,String> p;

        // The stored type is ignored and only the value is used, parsed as an RFC date string.
        // Marking the name in renderedPropsH keeps it out of the user-properties group.
        if((p = infoProps.get(docPropName)) != null){
            writeOpenGroup(out);
            	writeRTFControl(out, rtfInfoPropName);
            	renderDate(out, p.second());
            writeCloseGroup(out);
            renderedPropsH.put(docPropName, rtfInfoPropName);
        }
	}
	private void renderStandardInfoProp(Writer out, String docPropName, 
			String rtfInfoPropName, Hashtable<String, String> renderedPropsH) throws IOException{
		Pair<String,String> p;

        if((p = infoProps.get(docPropName)) != null){
            writeOpenGroup(out);
            	writeRTFControl(out, rtfInfoPropName);
            	writeText(out, p.second(), 0);
            writeCloseGroup(out);
            renderedPropsH.put(docPropName, rtfInfoPropName);
        }
	}
	private void renderStandardInfoPropNum(Writer out, String docPropName, 
			String rtfInfoPropName, Hashtable<String, String> renderedPropsH) throws IOException{
		Pair<String,String> p = infoProps.get(docPropName);
        try{
        	if(p != null){
	            // For example, "42" writes {\edmins42}. A value that does not parse, such as "12a"
	            // or "", falls into the catch, which logs the value and name and still writes the
	            // control with 0, so the property counts as rendered either way. p cannot be null
	            // in the catch, because parseLong runs only after the null check.
	            final long num = Long.parseLong(p.second());
	            writeOpenGroup(out);
	            	writeRTFControl(out, rtfInfoPropName, num);
	            writeCloseGroup(out);
	            renderedPropsH.put(docPropName, rtfInfoPropName);
	        }
        }catch(NumberFormatException nfe){
        	logMessage(-130, new Object[]{p.second(), docPropName});

            writeOpenGroup(out);
            	writeRTFControl(out, rtfInfoPropName, 0L);
            writeCloseGroup(out);
            renderedPropsH.put(docPropName, rtfInfoPropName);
            
        }
	}
	
	
	@Override
	public void render(Writer out, int indentDepth) throws UpcastException {
        logRenderEnter();
        // Maps each name already written by the standard helpers to its RTF control word, so the
        // user-properties pass can skip it.
        final Hashtable renderedPropsH = new Hashtable<String,String>();
        Enumeration<String> en;
        try{
	    	writeOpenGroup(out);
	        	writeRTFControl(out, "info");
					
		    	renderStandardInfoProp(out, "title", "title", renderedPropsH);
		    	renderStandardInfoProp(out, "subject", "subject", renderedPropsH);
		    	renderStandardInfoProp(out, "author", "author", renderedPropsH);
		    	renderStandardInfoProp(out, "manager", "manager", renderedPropsH);
		    	renderStandardInfoProp(out, "company", "company", renderedPropsH);
		    	renderStandardInfoProp(out, "operator", "operator", renderedPropsH);
		    	renderStandardInfoProp(out, "category", "category", renderedPropsH);
		    	renderStandardInfoProp(out, "keywords", "keywords", renderedPropsH);
		    	renderStandardInfoProp(out, "comment", "comment", renderedPropsH);
		    	// Document names and RTF control words differ only here and for the times and
		    	// counts below: doccomment is written as \doccomm.
		    	renderStandardInfoProp(out, "doccomment", "doccomm", renderedPropsH);
		    	renderStandardInfoProp(out, "hlinkbase", "hlinkbase", renderedPropsH);
		    	renderStandardInfoPropDate(out, "creationTime", "creatim", renderedPropsH);
		    	renderStandardInfoPropDate(out, "revisionTime", "revtim", renderedPropsH);
		    	renderStandardInfoPropDate(out, "lastPrintTime", "printim", renderedPropsH);
		    	renderStandardInfoPropDate(out, "lastBackupTime", "buptim", renderedPropsH);
		    	renderStandardInfoPropNum(out, "editingMinutes", "edmins", renderedPropsH);
		    	renderStandardInfoPropNum(out, "numberOfPages", "nofpages", renderedPropsH);
		    	renderStandardInfoPropNum(out, "numberOfWords", "nofwords", renderedPropsH);
		    	renderStandardInfoPropNum(out, "numberOfChars", "nofchars", renderedPropsH);
		    	renderStandardInfoPropNum(out, "numberOfCharsWS", "nofcharsws", renderedPropsH);
		    	renderStandardInfoPropNum(out, "internalID", "id", renderedPropsH);
		    
		    writeCloseGroup(out);
	    	writeNewline(out);
	    	
	    	// Standard userprops
	    	writeOpenGroup(out);
	    		writeRTFControlAsterisk(out, "userprops");
	    		
	    		// User property fields
	    		en = infoProps.keys();
	    		while(en.hasMoreElements()){
	    			final String key = en.nextElement();
	    			
	    			// Keys already written in the info group are skipped. Every other key becomes
	    			// a user property, except the two types handled in the docvar pass below.
	    			if(renderedPropsH.get(key) == null){
	    				final Pair p = infoProps.get(key);
	    				final String propTypeS = (String)p.first();
	    				
	    				if(!propTypeS.equals(Constants.PropTypeToStringHash.get(Integer.valueOf(256)))
	    						&& !propTypeS.equals(Constants.PropTypeToStringHash.get(Integer.valueOf(257)))){
	    
	    					writeOpenGroup(out);
	    						writeRTFControl(out, "propname");
	    						writeText(out, key, 0);
	    					writeCloseGroup(out);
	    					
	    					
	    					// Each of the five known type strings writes its matching numeric
	    					// \proptype. A type string that matches none of them writes no
	    					// \proptype, but the name and \staticval groups are still emitted.
	    					if(propTypeS.equals(Constants.PropTypeToStringHash.get(Integer.valueOf(3))))
	    						// Integer
	    						writeRTFControl(out, "proptype", 3L);
	    					else if(propTypeS.equals(Constants.PropTypeToStringHash.get(Integer.valueOf(5))))
	    						// Real number
	    						writeRTFControl(out, "proptype", 5L);
	    					else if(propTypeS.equals(Constants.PropTypeToStringHash.get(Integer.valueOf(64))))
	    						// Date and time
	    						writeRTFControl(out, "proptype", 64L);
	    					else if(propTypeS.equals(Constants.PropTypeToStringHash.get(Integer.valueOf(11))))
	    						// Boolean
	    						writeRTFControl(out, "proptype", 11L);
	    					else if(propTypeS.equals(Constants.PropTypeToStringHash.get(Integer.valueOf(30))))
	    						// Text
	    						writeRTFControl(out, "proptype", 30L);
	    					
	    					writeOpenGroup(out);
	    						writeRTFControl(out, "staticval");
	    						writeText(out, (String)p.second(), 0);
	    					writeCloseGroup(out);
	    				}
	    			}
	    		}
	    		
	    	writeCloseGroup(out);
	    	writeNewline(out);
	    	
	    	// document variables and Word template name
    		en = infoProps.keys();
    		while(en.hasMoreElements()){
    			final String key = en.nextElement();
    			final Pair p = infoProps.get(key);
    			final String propTypeS = (String)p.first();
    			final String val = (String)p.second();
    			
    			if(propTypeS.equals(Constants.PropTypeToStringHash.get(Integer.valueOf(256)))){
    				writeOpenGroup(out);
			    		writeRTFControlAsterisk(out, "docvar");
	
			            writeOpenGroup(out);
			        		writeText(out, key, 0);
			            writeCloseGroup(out);
			            
			            writeOpenGroup(out);
			            	writeText(out, val, 0);
			            writeCloseGroup(out);
			        writeCloseGroup(out);
			    }
    			else if(propTypeS.equals(Constants.PropTypeToStringHash.get(Integer.valueOf(257)))){
    				writeOpenGroup(out);
			    		writeRTFControlAsterisk(out, "template");
	
			    		writeText(out, val, 0);
	    	        writeCloseGroup(out);
    			}
				
			}
    		writeNewline(out);
		}catch(IOException ex){
			// Writer IO failures are wrapped so callers see only UpcastException, and
			// logRenderExit is then skipped.
			throw new UpcastException(ex);
		}

		logRenderExit();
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
