package de.lanrovia.upcast.util;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.c.c.resolve.ApplicationResolver;
import de.lanrovia.upcast.c.c.resolve.ChainResolver;
import de.lanrovia.upcast.c.c.resolve.IncludeResolver;
import de.lanrovia.upcast.c.c.resolve.JavaPropertyResolver;
import de.lanrovia.upcast.c.c.resolve.Resolver;
import de.lanrovia.upcast.catalog.VariableResolver;
import de.lanrovia.util.LaxBoolean;
import de.lanrovia.util.Pair;
import de.lanrovia.util.Utility;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.style.CSS2Parser;
import de.lanrovia.util.style.CSSSelector;
import de.lanrovia.util.style.val.CSSListValue;
import de.lanrovia.util.style.val.CSSValue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.CSSParseException;

/**
 * This class represents a pipeline parameter description as it
 * is parsed from CSS-style parameter definitions.
 * 
 */
public class PipelineParameterDescription {
//-------------------------------------------------------------------------------------------
	// constants
	// parameter types, derived from the 'type' property
	public static final int kUnknownType = 0;
	public static final int kTextType = 1; 
	public static final int kFilechooserType = 2; 
	public static final int kPopupType = 3; 
	public static final int kCheckboxType = 4; 
	public static final int kLabelType = 5; 
	public static final int kListType = 6; 
	public static final int kFilelistType = 7; 
	
	public static final int kNever  = 0;
	public static final int kAlways = 1;
	public static final int kUnset  = 2;
	public static final int kCustom = 3;

//-------------------------------------------------------------------------------------------
	// member variables
	String paramName = null;
	Map<String, CSSValue> properties = new HashMap<String, CSSValue>();

//-------------------------------------------------------------------------------------------
	/**
	 * constructor; creates the instance from a parsed CSS rule.
	 * @param cssrule the result of a CSS parse call.
	 */
	public PipelineParameterDescription(Pair cssrule){
		// initialize
		paramName = ((CSSSelector)cssrule.first()).getElementName();
		// default property settings
		properties.put("type",CSSValue.createIdent("text"));
		properties.put("required",CSSValue.createIdent("true"));
		// store properties defined by the parameter declaration
		properties.putAll( Utility.convertVectorToHashMap((Stack)cssrule.second()));
		// Called here for its normalizing side effects. The error list is discarded;
		// parseParameterDefinitions calls validate() again to collect it. A second call changes
		// nothing, because lists are not re-wrapped and a label's 'required' is already false.
		validate();
	}
	
	/**
	 * normalizes the properties and reports parameters which don't match up
	 * @return a list of strings with errors
	 */
	public ArrayList<String> validate(){
		// Normalizes the stored properties in place as well as reporting errors. An empty list
		// means no problems were found.
		ArrayList<String> result = new ArrayList<String>();
		
		// 'required' has to become 'false' for labels
		if(getType()==PipelineParameterDescription.kLabelType){
			properties.put("required",CSSValue.createIdent("false"));
		}
		
		// - a single 'values' entry gets wrapped into a list
		CSSValue  property = getProperty("values");
		// After this step 'values' and 'internal-values' are either absent or CSSListValue
		// instances. The casts in the popup accessors below rely on that.
		if (property!=null  &&  property.getValueType() != 8) {
			CSSListValue  cssValue = CSSValue.createList();
			cssValue.add(property);
			properties.put("values", cssValue);
		}
		
		// - a single 'internal-values' entry gets wrapped into a list
		property = getProperty("internal-values");
		if (property!=null  &&  property.getValueType() != 8) {
			CSSListValue cssValue = CSSValue.createList();
			cssValue.add(property);
			properties.put("internal-values", cssValue);		
		}
		
		// - in case of a popup, the 'internal-values' are required
		//   - 'internal-values' have to contain 'default'
		if(getType()==PipelineParameterDescription.kPopupType){
		    // For a popup, 'values' and 'internal-values' are parallel lists: entry i of one
		    // corresponds to entry i of the other.
		    if(getProperty("internal-values")==null){
		        result.add("ERROR: 'internal-values' property is missing for the simple UI parameter '"+getParamName()+"' of type 'popup'");
		    } else {
		        CSSListValue internalValues = (CSSListValue)getProperty("internal-values");
		        if(getProperty("default")!=null && internalValues.indexOf(getProperty("default").getAsString())==-1)
		            result.add("ERROR: for the simple UI parameter '"+getParamName()+"', the 'default' value "+
		                    getProperty("default").toStringCSS()+" is not part of the 'internal-values' list {"+
		                    internalValues.toStringCSS()+"}");
		    }
		}
		return result;
	}
	
	/**
	 * this is a convenience routine to write out any breaking issues
	 * with declaration (in case a least one was encountered)
	 * @param pipeline the Pipeline instance to use for logging
	 * @param cssrules the content of exceptions upon which to report errors
	 */
	protected static void logCSSErrors(Pipeline pipeline, Stack cssrules){
		// A null stack logs nothing. Every element must be a CSSException, or the cast fails.
		if(cssrules!=null)
			for(int i=0;i<cssrules.size();i++){
				CSSException cssexc = (CSSException)cssrules.elementAt(i);
				if(cssexc instanceof CSSParseException)
					pipeline.getLogger().message(-127,new Object[]{((CSSParseException)cssexc).getURI(),cssexc.getMessage()});
				else
					pipeline.getLogger().message(-127,new Object[]{"[n/a]",cssexc.getMessage()});
			}
		return;
	}
	
	/**
	 * this is a lock function which checks whether a value
	 *  object can be assigned to the PipelineParameterDescription
	 * @param value the value object to lock against
	 * @return true if accepted, false if not
	 */
	public boolean isAllowedValue(Object value){
		// A null value throws in every branch except filechooser, whose catch turns the failure
		// into false.
		switch(getType()){
		case kFilechooserType:
			try{
				DiskFile f2 = new DiskFile(value.toString());
				// Any exception from building the DiskFile makes the value unacceptable.
				if(getProperty("format") != null && getProperty("format").getAsString().equals("url"))
					return f2.isURL();
				// unless the format is 'local', we accept anything
				if(getProperty("format") == null || !getProperty("format").getAsString().equals("local"))
					return true;
				return !f2.isURL();
			} catch (Exception exc){
				return false;
			}
		case kPopupType:
			CSSListValue internalValues = (CSSListValue)getProperty("internal-values");
			if(internalValues!=null)
				for(int i=0;i<internalValues.size();i++)
					if(((CSSValue)internalValues.get(i)).getAsString().equals(value.toString())){
						return true;
					}
			return false;
		case kCheckboxType: // those can either be true or false
			// Six spellings are accepted, without regard to case, for example "Yes" or "0".
			return (value.toString().equalsIgnoreCase("true") || value.toString().equalsIgnoreCase("false") ||
					value.toString().equalsIgnoreCase("yes")  || value.toString().equalsIgnoreCase("no")    ||
					value.toString().equalsIgnoreCase("1")    || value.toString().equalsIgnoreCase("0"));

		case kListType:
			// fall through
		case kFilelistType:	
			// Only java.util.List instances are accepted; a single String is rejected for both
			// list types.
			return (value instanceof List);
		default: // this is a string parameter
			// This branch also covers kTextType and kUnknownType, so only String instances pass;
			// an Integer, for example, is rejected.
			return (value instanceof String);
		}
	}
	
	/**
	 * the 'type' property as written, e.g. "popup"
	 * @return the type name
	 */
	public String getTypeName(){
		return getProperty("type").getAsString();
	}

	/**
	 * checks the type of the parameter description
	 * @return the type as integer
	 */
	public int getType(){
		// The comparison is case-sensitive. Any unrecognized 'type' yields kUnknownType, which the
		// rest of the class handles like a text parameter.
		if(getProperty("type").getAsString().equals("text"))
			return kTextType;
		else
			if(getProperty("type").getAsString().equals("filechooser"))
				return kFilechooserType;
			else
				if(getProperty("type").getAsString().equals("popup"))
					return kPopupType;
				else
					if(getProperty("type").getAsString().equals("checkbox"))
						return kCheckboxType;
					else
						if(getProperty("type").getAsString().equals("label"))
							return kLabelType;
						else
							if(getProperty("type").getAsString().equals("list"))
								return kListType;
							else
								if(getProperty("type").getAsString().equals("filelist"))
								    return kFilelistType;
		return kUnknownType;		
	}
	
	/**
	 * expands the variables in the given parameter definitions and parses them
	 *  against the expected format.
	 * @param pipeline the Pipeline instance for logging and variable resolution
	 * @param css the content to be parsed
	 * @return a Pair object with an <b>ArrayList</b> of PipelineParameterDescription instances; the second object contains
	 *  a <b>Stack</b> of all problems encountered while calling parseParameterDefinitions(...), or null if there were none
	 */
	public static Pair parseParameterDefinitions(Pipeline pipeline, String css){
			Stack cssrules = new Stack();
			ArrayList result = new ArrayList();
			Pair p = new Pair(null,null);
			
			Stack messages = new Stack();
			
			// expand variables (with includes) and parse the parameter descriptions
			try{
				// Resolvers are chained in the order include, Java property, application.
				css = VariableResolver.expandWith(pipeline.createVariableResolutionContext(),
																   new ChainResolver(new Resolver[]{
						  															new IncludeResolver(),
																					new JavaPropertyResolver(),
																					new ApplicationResolver()
					               											 }),
					                								css);
				CSS2Parser parser = new CSS2Parser();
				// If the text is empty or blank after expansion, the parser is not called;
				// cssrules stays empty and the result list is empty.
				if(css.trim().length() != 0)
					cssrules = parser.parseStylesheet(new InputProxy(new StringReader(css),pipeline.getPipelineBase().toURLString()));
				if(parser.getErrors()!=null && parser.getErrors().size()>0){
					logCSSErrors(pipeline, parser.getErrors());
    				messages.addAll(parser.getErrors());
				}
			} catch(Exception variableexpansion){
			    // If expansion fails, css still holds the unexpanded text, so the event reports
			    // that text.
			    LogEvent errorEvent = new LogEvent(-126,
			    														  new Object[]{css.trim(),
																						   "<<Pipeline Parameter description code>>",
																						   new Integer(-1),
																						   new Integer(-1),
			    								  						  					   variableexpansion.getMessage()},
			    														  null);
			    pipeline.getLogger().broadcast(errorEvent);
				// Earlier messages are replaced, so only this event's message is returned.
				messages = new Stack();
				messages.push(errorEvent.getFullMessage());
			}
			
			// sanity check that there are no parameter names given twice
			HashSet<String> set = new HashSet<String>();
			for(int i=0;i<cssrules.size();i++){
			    String paramName = ((CSSSelector)((Pair)cssrules.get(i)).first()).getElementName();
			    // Rules without a name are not checked for duplicates.
			    if(paramName!=null)
			        if(set.contains(paramName)){
    					LogEvent errorEvent = new LogEvent(-206,
							   							   new Object[]{paramName},
							   							   null);
    					pipeline.getLogger().broadcast(errorEvent);
    					messages.push(errorEvent.getFullMessage());
			        } else
			            set.add(paramName);
			}
			
			// create the parameter description instances...
			for(int i=0;i<cssrules.size();i++){
				// A description is still created for every rule, duplicates included, so the
				// result can hold several entries with the same name.
				PipelineParameterDescription desc = new PipelineParameterDescription((Pair)cssrules.get(i));
				result.add(desc);
				// check whether the parameter properties fit
				messages.addAll(desc.validate());
			}
			// prepare the result as Pair object (for multiple parameter return)
			p.setFirst(result);
			// Callers must test the second element for null, not for emptiness.
			if(messages.size()>0)
				p.setSecond(messages);
			else
				p.setSecond(null);			
			return p;
	}

//-------------------------------------------------------------------------------------------
// property access functionality
	/**
	 * retrieves the 'required' property
	 * @return true, if not set or when set to 'true'
	 */
	public final boolean isRequired(){
		if(getProperty("required")!=null)
			return LaxBoolean.create(getProperty("required").getAsString());
		else
			return true;
	}

	/**
	 * retrieves the 'persistent' property or returns false if not set
	 * @return true or false
	 */
	public final boolean isPersistent(){
		if(getProperty("persistent")!=null)
			return LaxBoolean.create(getProperty("persistent").getAsString());
		else
			return false;
	}

	/**
	 * retrieves the 'hidden' property or returns false if not set
	 * @return true or false
	 */
	public final boolean isHidden(){
		if(getProperty("hidden")!=null)
			return LaxBoolean.create(getProperty("hidden").getAsString());
		else
			return false;
	}

	/**
	 * retrieves the 'locked' property or returns false if not set
	 * @return true or false
	 */
	public final boolean isLocked(boolean uiContext){
		// Outside a UI context a parameter is never locked, whatever 'locked' says.
		if(getProperty("locked")!=null && uiContext)
			return LaxBoolean.create(getProperty("locked").getAsString());
		else
			return false;
	}

	/**
	 * retrieves the 'description' property or returns a fallback
	 *  instead
	 * @param priority the fallback text used when no description is set
	 * @return a string either with the 'description' property's
	 *         content or with the fallback (if given) or a default text
	 */
	public String getDescription(String priority){
		String result = null;
		// accept and skip NPEs here
		try{result = getProperty("description").getAsString();}catch(Exception npe){}
		// default text is the fallback, if present
		if(result==null)
			if(priority==null)
				return "no description available";
			else
				return priority;
		else
			return result;
	}
	
	/**
	 * Builds a human-readable text of the accepted values for the parameter's type.
	 */
	public String getValueRangeUserDisplay(){
		switch(getType()){
		case kFilechooserType:
			if(getProperty("format")==null || getProperty("format").getAsString().equals("file"))
				return "a file specification in "+(getProperty("format")!=null && getProperty("format").getAsString().equals("url")?"URL":"local")+" format";
			else
				if(getProperty("format").getAsString().equals("folder"))
					return "a folder specification in "+(getProperty("format")!=null && getProperty("format").getAsString().equals("url")?"URL":"local")+" format";
				else if(getProperty("format").getAsString().equals("file-or-folder") || getProperty("format").getAsString().equals("any"))
					return "a file or folder specification in "+(getProperty("format")!=null && getProperty("format").getAsString().equals("url")?"URL":"local")+" format";
				else
					return "a file specification in "+(getProperty("format")!=null && getProperty("format").getAsString().equals("url")?"URL":"local")+" format";
		case kPopupType:
			// For example, internal values a and b give: one of { "a", "b" }.
			StringBuffer popupValues = new StringBuffer();
			CSSListValue internalValues = (CSSListValue)getProperty("internal-values");
			popupValues.append("one of { ");
			if(internalValues!=null)
				for(int i=0;i<internalValues.size();i++){
					popupValues.append("\""+((CSSValue)internalValues.get(i)).getAsString()+"\"");
					if(i<internalValues.size()-1) popupValues.append(", ");
				}
			popupValues.append(" }");
			return popupValues.toString();
		case kCheckboxType: // those can either be true or false
			return "one of { \"true\", \"false\", \"yes\", \"no\" }";
		case kLabelType: // no value can be entered...
		    return "nothing (this parameter cannot be set or changed)";
		case kListType:
			return "a list of one or more string values";
		case kFilelistType:	
			return "a list of one or more file specifications";
		default: // this is a string parameter
			return "any string value";
		}
	}
	
	/**
	 * Maps 'initialize-when' to kNever, kAlways, kUnset or kCustom; kUnset is used when the
	 * property is absent.
	 */
	public int getInitializeWhen(){
		CSSValue property = null;
		// accept and skip NPEs here
		try{property = getProperty("initialize-when");}catch(Exception npe){}
		if(property!=null){
			// any other value type means a custom setting
    		if(property.getValueType()!=5)
    			return kCustom;
    		// A value of the first kind with an unrecognized word falls through to kUnset, not
    		// kCustom.
    		if(property.getAsString().equals("never")) return kNever;
    		else if(property.getAsString().equals("unset")) return kUnset;
    		else if(property.getAsString().equals("always")) return kAlways;
		}
		// not set or unrecognized: treated as 'unset'
        return kUnset;
	}
	
	/**
	 * Returns the raw 'initialize-when' text only when it counts as custom; otherwise it returns
	 * "".
	 */
	public String getInitializeWhenCustom(){
		if(getInitializeWhen()==kCustom)
			try{return getProperty("initialize-when").getAsString();}catch(Exception npe){return "";}
		else
			return "";
	}
	
	/**
	 * convenience routine to get the 'internal value' for a
	 *  given directly-displayed value. In general, the concept
	 *  of 'internal-values' only kicks in when the UI is of
	 *  type 'popup'; otherwise, there is no difference between
	 *  an internal value and a displayed value; in this case
	 *  the param unchanged. 
	 * @param displayedValue the value to convert to internal
	 *  representation
	 * @return the internal value for displayedValue
	 */
	public String getInternalValueFromDisplayed(String displayedValue){
		if(getType()==kPopupType)
			try{
				// Maps by position. For example, with values {"Yes","No"} and internal-values
				// {"y","n"}, "No" is at index 1 and yields "n". Any exception, such as a missing
				// list or cast failure, returns the input unchanged.
				return ((CSSValue)((CSSListValue)getProperty("internal-values")).get(((CSSListValue)getProperty("values")).indexOf(displayedValue))).getAsString();
			} catch(Exception indexout){return displayedValue;}
		else
			return displayedValue;
	}
	
	/**
	 * convenience routine to get the 'display value' for a
	 *  given internal value. In general, the concept
	 *  of 'internal-values' only kicks in when the UI is of
	 *  type 'popup'; otherwise, there is no difference between
	 *  an internal value and a displayed value; in this case
	 *  the param unchanged. 
	 * <b>Note:</b> this is the reverse operation to getInternalValueFromDisplayed(...)
	 * @param internalValue the value to convert to a displayable representation
	 * @return the displayable value for <i>internalValue</i>
	 */
	public String getDisplayedValueFromInternal(String internalValue){
		if(getType()==kPopupType)
			try{
				CSSListValue internalValues = (CSSListValue)getProperty("internal-values");
				// The reverse lookup by position in the same parallel lists; any exception returns
				// the input unchanged.
				return ((CSSValue)((CSSListValue)getProperty("values")).get(internalValues.indexOf(internalValue))).getAsString();
			} catch(Exception indexout){return internalValue;}
		else
			return internalValue;
	}
	
	/**
	 * convenience routine to get the index of the value within the 
	 *  'internal-values' list the UI is showing by given a directly-
	 *  displayed value. For non-popup UIs, -1 is returned.
	 * @param displayedValue the value to index
	 * @return the index of the internal value in 'internal-values', or
	 *  -1 if not found
	 */	
	public int getInternalValueIndexFromDisplayed(String displayedValue){
		if(getType()==kPopupType)
			try{
				// Because unmapped values come back unchanged, an input that is already an
				// internal value also finds its index.
				return ((CSSListValue)getProperty("internal-values")).indexOf( getInternalValueFromDisplayed(displayedValue));
			} catch(Exception indexoutofbounds){return -1;}
		else
			return -1;
	}
	
	/**
	 * convenience routine to get the index of the value within the 
	 *  'internal-values' list given an internal value. For non-popup 
	 *  UIs, -1 is returned.
	 * <b>NOTE:</b> This corresponds to getInternalValueIndexFromDisplayed(...),
	 *  which takes a displayed value instead.
	 * @param internalValue the value to index
	 * @return the index of 'internalValue' in 'internal-values', or -1 if not found
	 */	
	public int getInternalValueIndexFromInternal(String internalValue){
		if(getType()==kPopupType)
			try{
				return ((CSSListValue)getProperty("internal-values")).indexOf(internalValue);
			} catch(Exception indexoutofbounds){return -1;}
		else
			return -1;
	}
	
	
	/**
	 * the parameter name
	 * @return the element name of the selector associated with this
	 *  parameter (if set, otherwise null)
	 */
	public final String getParamName(){
		return paramName;
	}
	
	/**
	 * the container for all properties that are part of the
	 *  declaration of this parameter
	 * @return a Map with the set of properties, keyed by the name of the
	 *  property; the values are instances of <code>de.lanrovia.util.style.val.CSSValue</code> 
	 */
	public final Map getProperties(){
		// Returns the live map; changes to it alter this description and what getType() and
		// validate() see.
		return properties;
	}
	
	/**
	 * retrieve the raw value for a certain property
	 * @param propertyname the name of the property to retrieve
	 * @return the CSSValue instance as stored for the property name
	 */
	public final CSSValue getProperty(String propertyname){
		return (CSSValue)getProperties().get(propertyname);
	}

}
