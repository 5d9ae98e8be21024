package de.lanrovia.upcast.util;

import de.lanrovia.util.Utility;
import de.lanrovia.util.style.CSSProperties;

import java.util.HashMap;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is a SAX handler for module call XML elements
 * (&lt;module&gt; and &lt;param&gt;) which produces UPL code.
 * 
 */
public class UPLCallModuleParser extends DefaultHandler{
    
//-------------------------------------------------------------------------------------------
// member variables
    // basic properties
    private String    moduleID = null;
    /**
     * Keyed by parameter name. A later <param> with the same name replaces the earlier value, and
     * the entries accumulate across <module> elements.
     */
    private HashMap   parameters = new HashMap();

//-------------------------------------------------------------------------------------------
// public methods
    /**
	 * method which is called when an end XML element is found
	 * (implementation of the SAX interface)
     * @param uri the namespace URI
     * @param localName the local name
     * @param qName the fully qualified name
     * @throws SAXException if something went wrong
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException{
    	if(localName.equals("module") ||
    	   localName.equals("param")){}
    }

    /**
	 * method which is called when a start XML element is found
	 * (implementation of the SAX interface)
     * @param uri the namespace URI
     * @param localName the local name
     * @param qName the fully qualified name
     * @param attributes the SAX attribute object
     * @throws SAXException if something went wrong
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException{
    	if(localName.equals("module")){
    		moduleID = attributes.getValue("type");
            // A missing or blank @type aborts the SAX parse.
            if(moduleID == null || moduleID.trim().length()==0)
            	throw new SAXException("cannot create module instance from @type=\""+attributes.getValue("type")+"\"");
            // picked up from the @export attribute
            parameters.put("ModuleExported", new Boolean(attributes.getValue("export")));
    	} else if(localName.equals("param")){
    		String paramName = attributes.getValue("name");
            String paramValue = attributes.getValue("value");
    		String paramType = attributes.getValue("type");
            // A param without a name or value is ignored.
            if(paramName!=null && paramValue!=null){
                if("String".equals(paramType)){
                    // Only values typed "String" go through the '$' escaping; an unknown or
                    // missing type is stored as given.
                    parameters.put(paramName,Utility.escapeCharacters(paramValue,"$",1));
                } else if ("Bool".equals(paramType))
                    parameters.put(paramName,new Boolean(paramValue));
                else if ("Integer".equals(paramType))
                    parameters.put(paramName,new Integer(paramValue));
                else if ("Object".equals(paramType))
                    parameters.put(paramName,paramValue);
                else if ("Double".equals(paramType))
                    parameters.put(paramName,new Double(paramValue));
                else // fall back if there is an unknown type specified
                	parameters.put(paramName,paramValue);
            }
    	}
    }

    /**
	 * produces an UPL code segment which creates the module call:
	 * <pre>
	 *  { "UPL Code" }: (string), upl code snippet starting with "run-module(..." and ending with ");"
	 * </pre>
     * @return a string containing the uplcode snippet, or null if no module was found
     */
    public final String getUPLCode(){
        // Returns null until a <module> element has been seen.
        if(moduleID != null){
            StringBuffer code = new StringBuffer();
            code.append("run-module( ");
            code.append(moduleID);
            code.append(", \n");          
            code.append("            {\n");
            // HashMap iteration order is unspecified, so the parameter order in the generated code
            // can vary between runs.
            Iterator enm = parameters.keySet().iterator();
            while(enm.hasNext()){
                String name = enm.next().toString();
                Object value = parameters.get(name);
                // This entry is never written out.
                if(name.equals("ModuleDocumentation")) continue;
                code.append("                { ");
                code.append("\""+name+"\", ");
                // Output for one entry, for example: { "name", "text" }. Booleans become true() or
                // false(); numbers are written unquoted.
                if(value instanceof String)
                    code.append("\""+CSSProperties.makeValidCSS2PropertyValue((String)value)+"\"");
                else if(value instanceof Boolean)
                    code.append(((Boolean)value).booleanValue()?"true()":"false()");
                else if(value instanceof Integer)
                    code.append(((Integer)value).toString());
                else if(value instanceof Double)
                    code.append(((Double)value).toString());
                else
                    code.append("\""+CSSProperties.makeValidCSS2PropertyValue((value).toString())+"\"");
                code.append(" }"+(enm.hasNext()?",":"")+"\n");          
            }
            // a skipped last entry leaves a dangling separator behind
            if(code.toString().endsWith(",\n")) code.deleteCharAt(code.length()-2);
            code.append("            } );");
            return code.toString();
        } else
        	return null;
    }
}
