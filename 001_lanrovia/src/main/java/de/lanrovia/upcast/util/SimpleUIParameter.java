package de.lanrovia.upcast.util;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.util.variable.VariableExpander;
import de.lanrovia.upcast.util.variable.resolver.ApplicationRealmVariableResolver;
import de.lanrovia.upcast.util.variable.resolver.IncludeResolver;
import de.lanrovia.upcast.util.variable.resolver.JavaPropertyResolver;
import de.lanrovia.upcast.util.variable.resolver.VariableResolver;
import de.lanrovia.upcast.util.variable.resolver.VariableResolverChain;
import de.lanrovia.util.BooleanParser;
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
 * Class for a Simple UI parameter declaration.
 */
public class SimpleUIParameter
{
    /**
     * The parameter's name, taken from the selector of its declaration.
     */
    String elementName = null;
    Map<String, CSSValue> properties = new HashMap<String, CSSValue>();
    
    /**
     * pR.first() must be a CSSSelector and pR.second() a Stack of property declarations. The
     * declared properties override the defaults set here.
     */
    public SimpleUIParameter(Pair pR)
    {
        elementName = ((CSSSelector)pR.first()).getElementName();
        
        // Initialize a few properties to default values
        properties.put("type", CSSValue.createIdent("text"));
        // These defaults apply only when the declaration does not set 'type' or 'required'. An
        // unrecognised 'type' makes getType() return 0.
        properties.put("required", CSSValue.createIdent("true"));
        
        // Apply new properties
        properties.putAll(Utility.convertVectorToHashMap((Stack)pR.second()));
        
        // Called here for its normalisation of 'values' and 'internal-values'; its error list is
        // ignored. parseParameters calls it again to collect the errors, and a second call changes
        // nothing.
        validate();
    }
    
    /**
     * Performs validation checks on the parameter declarations and returns
     * a list of problems (or a list of zero entries, if everything is ok).
     * This method also performs some data normalization, like creation
     * of list values for properties where a single value might have been
     * specified.
     */
    public ArrayList<String> validate()
    {
        ArrayList<String> errMsg = new ArrayList<String>();
        
        // May a label be required? No.
        if (getType() == 5)
            properties.put("required", CSSValue.createIdent("false"));
        
        // Fixup 'values' to automatically be a list of values
        CSSValue t;
        
        t = getProperty("values");
        if (t != null && t.getValueType() != 8)
        {
            CSSListValue n = CSSValue.createList();
            n.add(t);
            properties.put("values", n);
        }
        
        // Fixup 'internal-values' to automatically be a list of values
        t = getProperty("internal-values");
        if (t != null && t.getValueType() != 8)
        {
            CSSListValue n = CSSValue.createList();
            n.add(t);
            properties.put("internal-values", n);
        }
        
        // POPUP: Check that 'internal-values' exists and contains the default value.
        if (getType() == 3) 
        {
            // A popup must declare 'default'. A missing 'default' is reported whenever
            // 'internal-values' exists.
            if (getProperty("internal-values") == null)
                errMsg.add("ERROR: 'internal-values' property is missing for the simple UI parameter '" + getElementName() + "' of type 'popup'");
            else
            {
                CSSListValue in_list = (CSSListValue)getProperty("internal-values");
                if (getProperty("default") == null)
                    errMsg.add("ERROR: 'default' property is missing for the simple UI parameter '" + getElementName() + "' of type 'popup'");
                else if (in_list.indexOf(getProperty("default").getAsString()) == -1)
                    errMsg.add("ERROR: for the simple UI parameter '" + getElementName() + "', the 'default' value " + getProperty("default").toStringCSS() + " is not part of the 'internal-values' list {" + in_list.toStringCSS() +  "}");
            }
        }
        
        return errMsg;
    }
    
    /**
     * Transfers the errors from the given stack to the pipeline log output.
     *
     * @param p The pipeline
     * @param errors The list of occured errors.
     */
    protected static void logErrors (Pipeline p, Stack errors)
    {
        // Every element must be a CSSException. For parse exceptions the source URI is reported;
        // for any other CSSException "[n/a]" is reported.
        if (errors != null)
        for (int i = 0; i < errors.size(); i++) 
        {
            CSSException e = (CSSException)errors.elementAt(i);
            if (e instanceof CSSParseException) 
            {               
                p.getLogger().message(-127, new Object[]{((CSSParseException)e).getURI(), e.getMessage()});
            } 
            else 
                p.getLogger().message(-127, new Object[]{"[n/a]", e.getMessage()});
        }
    }
    
    /**
     * Checks a value against the parameter type. Types 1 (text), 5 (label) and 0 (unknown) accept
     * any String.
     */
    public boolean isValidValue(Object value)
    {
        switch (getType())
        {
            case 2: // filechooser
                try 
                {
                    // A value that DiskFile cannot handle makes the check fail instead of
                    // throwing.
                    DiskFile df = new DiskFile(value.toString());
                    if (getProperty("format") != null && getProperty("format").getAsString().equals("url"))
                        return df.isURL();
                    if (getProperty("format") != null && getProperty("format").getAsString().equals("local"))
                        return !df.isURL();
                    return true;
                }
                catch (Exception e)
                {
                    return false;
                }
            case 3: // popup
                // Popup values are checked against 'internal-values', not the displayed 'values'.
                // A missing list rejects every value.
                CSSListValue t = (CSSListValue)getProperty("internal-values");
                if (t != null)
                {
                    for (int i = 0; i < t.size(); i++)
                    {
                        if (((CSSValue)t.get(i)).getAsString().equals(value.toString()))
                            return true;
                    }
                }
                return false;
            case 4: // checkbox
                // The check ignores case, so "YES" and "0" are both accepted.
                return 
                        value.toString().equalsIgnoreCase("true") ||
                        value.toString().equalsIgnoreCase("false") ||
                        value.toString().equalsIgnoreCase("yes") ||
                        value.toString().equalsIgnoreCase("no") ||
                        value.toString().equalsIgnoreCase("1") ||
                        value.toString().equalsIgnoreCase("0");
            case 7: // filelist
            case 6: // list
                // List types need a java.util.List; a single String is rejected.
                return (value instanceof List);
            default:
                return (value instanceof String);
                
        }
    }
    
    /**
     * The parameter type: 1 text, 2 filechooser, 3 popup, 4 checkbox,
     * 5 label, 6 list, 7 filelist, 0 unknown.
     */
    public int getType()
    {
        // The property order and defaults in the constructor make sure 'type' is always set.
        if (getProperty("type").getAsString().equals("text"))
            return 1;
        else if (getProperty("type").getAsString().equals("filechooser"))
            return 2;
        else if (getProperty("type").getAsString().equals("popup"))
            return 3;
        else if (getProperty("type").getAsString().equals("checkbox"))
            return 4;
        else if (getProperty("type").getAsString().equals("label"))
            return 5;
        else if (getProperty("type").getAsString().equals("list"))
            return 6;
        else if (getProperty("type").getAsString().equals("filelist"))
            return 7;
        
        return 0;
    }
    
    /**
     * Returns a Pair whose first item is the list of parameters (empty for blank input). The
     * second item is the error list, or null when there are none; it may hold both CSSException
     * objects and Strings.
     */
    public static Pair parseParameters (Pipeline pipeline, String sUI)
    {
        Stack v = new Stack();
        ArrayList<SimpleUIParameter> result = new ArrayList<SimpleUIParameter>();
        Pair r = new Pair(null, null);
        Stack collectedErrors = new Stack();
        
        try
        {
            // Variables are expanded before parsing, so included text and property values are
            // parsed as part of the declarations.
            sUI = VariableExpander.expandVariables(pipeline.createVariableResolutionContext(), 
                                new VariableResolverChain(
                                    new VariableResolver[] {
                                        new IncludeResolver(),
                                        new JavaPropertyResolver(),
                                        new ApplicationRealmVariableResolver()
                                    }), sUI, true);

            // Parse the given code
            CSS2Parser parser = new CSS2Parser();
            // Blank input is not parsed and leaves v empty.
            if (sUI.trim().length() != 0)
                v = parser.parseStylesheet(new InputProxy(new StringReader(sUI), pipeline.getPipelineFile().toURLString()));
            
            if (parser.getErrors() != null && parser.getErrors().size() > 0)
            {
                SimpleUIParameter.logErrors(pipeline, parser.getErrors());
                collectedErrors.addAll(parser.getErrors());
            }         
        }
        catch (Exception e)
        {
            LogEvent le = new LogEvent(-126, new Object[] {
                        sUI.trim(), "<<Pipeline Parameter description code>>", -1, -1,
                        e.getMessage()
                    }, null);

            pipeline.getLogger().broadcast(le);
            // A failure here discards any parser errors collected so far and keeps only this
            // message.
            collectedErrors = new Stack();
            collectedErrors.push(le.getFullMessage());
        }
        
        // Now, we've got a list of p entries. However, we accept 1 entry per
        // parameter only. Check for this. 
        
        HashSet it = new HashSet();
        // Duplicates are reported, but every declaration, including the repeated ones, still
        // becomes a parameter below.
        for (int i = 0; i < v.size(); i++)
        {
            String p = ((CSSSelector)((Pair)v.get(i)).first()).getElementName();
            if (p != null)
            {
                if (it.contains(p))
                {
                    // Duplicate parameter, serious error!
                    LogEvent le = new LogEvent(-206, new Object[] {
                                p
                            }, null);

                    pipeline.getLogger().broadcast(le);
                    // Each duplicate replaces the collected errors with its own message.
                    // Validation errors added below come after it.
                    collectedErrors = new Stack();
                    collectedErrors.push(le.getFullMessage());
                }
                else
                {
                    // This parameter has not been seen yet, add it to the hash.
                    it.add(p);
                }
            }
        }
        
        // Let's scan the parameter descriptions into parameter objects.
        
        for (int i = 0; i < v.size(); i++)
        {
            SimpleUIParameter cnp = new SimpleUIParameter((Pair)v.get(i));
            result.add(cnp);
            collectedErrors.addAll(cnp.validate());
        }
        
        r.setFirst(result);
        // Callers can treat a non-null second item as "there were errors".
        if (collectedErrors.size() > 0)
            r.setSecond(collectedErrors);
        else
            r.setSecond(null);
        
        return r;
    }
    
    /**
     * Boolean property that determines if this parameter is 'required'.
     */
    public final boolean isRequired()
    {
        // The default is 'true', of course!
        if (getProperty("required") != null)
            return BooleanParser.parse(getProperty("required").getAsString());
        else
            return true;
    }

    /**
     * Boolean property that determines if this parameter is 'persistent'.
     */
    public final boolean isPersistent()
    {
        // The default is 'false', of course!
        if (getProperty("persistent") != null)
            return BooleanParser.parse(getProperty("persistent").getAsString());
        else
            return false;
    }
    
    /**
     * Boolean property that determines if this parameter is 'hidden'.
     */
    public final boolean isHidden()
    {
        // The default is 'false', of course!
        if (getProperty("hidden") != null)
            return BooleanParser.parse(getProperty("hidden").getAsString());
        else
            return false;
    }
    
    /**
     * Boolean property that determines if the default value of this parameter cannot
     * be changed for the execution.
     * 
     * @param bCheckPersistent Defines whether or not the 'locked' property is taken into account
     */
    public final boolean isLocked(boolean bCheckPersistent)
    {
      // The default is 'false', of course!
      if (getProperty("locked") != null && bCheckPersistent)
          return BooleanParser.parse(getProperty("locked").getAsString());
      else
          return false;
    }
    
    /**
     * The description string for this parameter. If not set, the given default text is returned,
     * or 'no description available' if no default text has been given 
     * @param sDefaultText The text to return if no description string has been available
     */
    public String getDescription(String sDefaultText)
    {
        String s = null;
        
        // If 'description' is missing, getProperty returns null and the exception is swallowed, so
        // the fallback text is used.
        try { s = getProperty("description").getAsString(); }
        catch(Exception e) {};
        
        if (s == null)
            if (sDefaultText == null)
                return "no description available";
            else 
                return sDefaultText;
        else
            return s;        
    }
    
    public String getExpectedDescription()
    {
        switch (getType())
        {
            case 2: // filechooser
                // A missing 'format' is treated as "file".
                if (getProperty("format") == null || getProperty("format").getAsString().equals("file"))
                    return "a file specification in " + (getProperty("format") != null && getProperty("format").getAsString().equals("url") ? "URL" : "local") + " format";
                else if (getProperty("format").getAsString().equals("folder"))
                    return "a folder specification in " + (getProperty("format") != null && getProperty("format").getAsString().equals("url") ? "URL" : "local") + " format";
                else if (getProperty("format").getAsString().equals("file-or-folder") || getProperty("format").getAsString().equals("any"))
                    return "a file or folder specification in " + (getProperty("format") != null && getProperty("format").getAsString().equals("url") ? "URL" : "local") + " format";
                else
                   return "a file specification in " + (getProperty("format") != null && getProperty("format").getAsString().equals("url") ? "URL" : "local") + " format";
            case 3: // popup
                StringBuffer sbf = new StringBuffer();
                CSSListValue t = (CSSListValue)getProperty("internal-values");
                // For example, internal-values a, b gives one of { "a", "b" }. Without the list
                // the result is one of {  }.
                sbf.append("one of { ");
                
                if (t != null)
                {
                    for (int i = 0; i < t.size(); i++)
                    {
                        sbf.append("\"" + ((CSSValue)t.get(i)).getAsString() + "\"");
                        if (i < t.size() - 1)
                            sbf.append(", ");
                    }
                }
                sbf.append(" }");
                
                return sbf.toString();
            case 4: // checkbox
                return "one of { \"true\", \"false\", \"yes\", \"no\" }";   
            case 5: // label
                return "nothing (this parameter cannot be set or changed)";
            case 7: // filelist
                return "a list of one or more file specifications";
            case 6: // list
                return "a list of one or more string values";
            default:
                return "any string value";
        }
    }
    
    /**
     * Property that determines how / when this parameter will be initialized:
     * 0 never, 1 always, 2 unset, 3 from the value of 'initialize-when'.
     */
    public int getInitializeMode()
    {
        CSSValue val = null;
        try  { val = getProperty("initialize-when");  } 
        catch (Exception e) {};
        
        if (val != null)
        {
            // Any value whose type code is not 5 is taken as its own text (mode 3), which
            // getInitializeValue returns.
            if (val.getValueType() != 5)
                return 3;
            
            if (val.getAsString().equals("never"))
                return 0;
            if (val.getAsString().equals("unset"))
                return 2;
            if (val.getAsString().equals("always"))
                return 1;
        }
        
        // Reached when 'initialize-when' is missing or is an unknown word; both mean "unset".
        return 2;
    }

    public String getInitializeValue()
    {
        // In every mode other than 3 the result is an empty string.
        if (getInitializeMode() == 3)
        {
            try 
            {
                return getProperty("initialize-when").getAsString(); 
            }
            catch (Exception e)
            {
                return ""; // This case should never happen! 
            }
        }
        
        return "";
    }
    
    /** If the internal value of a parameter differs from the display value, conversion must happen; this is done by this method */
    public String toInternalValue(String sValue)
    {
        if (getType() == 3)
        {
            try 
            {
                CSSListValue clv = (CSSListValue)getProperty("internal-values"); 
                // Maps by position. 'values' and 'internal-values' must be parallel lists. For
                // values {"Yes","No"} and internal-values {"y","n"}, "No" becomes "n". Any
                // exception returns the input unchanged.
                return ((CSSValue)clv.get(((CSSListValue)getProperty("values")).indexOf(sValue))).getAsString();
            }
            catch (Exception e)
            {
                return sValue; // For some reason, the value is not set properly! 
            }
        }
        
        return sValue;
    }
    
    /** If the internal value of a parameter differs from the display value, conversion must happen; this is done by this method */
    public String toDisplayValue(String sValue)
    {
        if (getType() == 3)
        {
            try 
            {
                CSSListValue clv = (CSSListValue)getProperty("internal-values"); 
                // The reverse of toInternalValue, using the same positions: "n" becomes "No".
                return ((CSSValue)((CSSListValue)getProperty("values")).get(clv.indexOf(sValue))).getAsString();
            }
            catch (Exception e)
            {
                return sValue; // For some reason, the value is not set properly!
            }
        }
        
        return sValue;
    }
    
    /**
     * The element name of this parameter
     */
    public final String getElementName()
    {
        return elementName; }
    
    /**
     * The properties (CSS:-style key-value pairs) of this parameter, containing type and
     * display information.
     */
    public final Map getProperties() 
    { 
        return properties; 
    }
    
    /**
     * Returns the property with the specific name
     */
    public final CSSValue getProperty(String sName) 
    { 
        return (CSSValue)getProperties().get(sName); 
    }

}
