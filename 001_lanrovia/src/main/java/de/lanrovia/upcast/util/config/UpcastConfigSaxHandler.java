/*
 * Handles SAX events for an Upcast configuration document and applies them to one UpcastEngine.
 * Start events configure logging, license, catalogs, encodings and the base URI, and collect
 * parameters while inside settings. A pipeline start initializes the conversion and sets merged
 * pipeline variables; its end cleans up. Modules are created at their start, receive param
 * children and run at their end, with run failures either stopping the parse or only being
 * printed.
 */
package de.lanrovia.upcast.util.config;

import de.lanrovia.upcast.UpcastEngine;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.log.ExternalLogSystemDriver;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.log.filter.LogEventFilter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UpcastConfigSaxHandler extends DefaultHandler
{	
	/**
	 * Single engine built in the constructor and used by every callback.
	 */
	protected UpcastEngine uce = null;
	/**
	 * Param defaults by name; overwritten by values and overrides when a pipeline opens.
	 */
	private Map pipelineDefaults = new HashMap();
	private Map pipelineParams = new HashMap();
	/**
	 * Replaced by the constructor argument when that is not null; highest precedence in the merge.
	 */
	private Map pipelineOverrides = new HashMap();
	/**
	 * ID from setModuleType for the open module, read by module params and by the run at its end.
	 */
	private String moduleID = "";
	private String moduleType = "";
	private String moduleName = "";
	private boolean inSettings = false;
	private boolean inConfig = false;
	
	/**
	 * Every characters call appends here; the fontconfig start clears it so its end holds that
	 * element's text.
	 */
	private StringBuffer pcdata = new StringBuffer();
		
	public UpcastConfigSaxHandler(Map overrides, String errorprefix) 
	{
		super();
		if (overrides != null)
		{
			pipelineOverrides = overrides;		
		}
		
		// Default 3 is kept when the property is absent or does not parse.
		int loglevel = 3; 
		try
		{
			loglevel = Integer.parseInt(System.getProperty("de.lanrovia.loglevel", Integer.toString(loglevel)));
		} catch(Exception e)
		{
			//-- Do nothing
		}
		
		uce = new UpcastEngine(loglevel, errorprefix);
		
	}
	
	public void startElement(String namespaceURI, String localName, String tagName, Attributes atts) throws SAXException
	{
		// Uses the local name when the qualified name is empty.
		if (tagName.length() == 0) tagName = localName;
    
		//Stack the attributes
		pushAttributes(atts);
		
		if(tagName.equals("ucdoc"))
		{
		    if(atts.getValue("name") != null)
			{
			} //IF
		    
		    if(atts.getValue("base") != null)
		    {
		        uce.setPipelineBaseURI(atts.getValue("base"));
		    } //IF
		} //ucdoc
		else if(tagName.equals("settings"))
		{
		    inSettings = true;
		} //settings
		else if(tagName.equals("config"))
		{
		    inConfig = true;
		} //config
		else if(tagName.equals("licensefile"))
		{
		    if(atts.getValue("url") != null)
		    {
		        uce.setLicense(atts.getValue("url"));
		    }
		} //licensefile
		else if(tagName.equals("logging"))
		{
		    // Defaults to the ALL level name if no filter attribute is present.
		    String loglevel = LogEvent.getLevelName(LogEvent.ALL);
		    int maxLogSizeMb = -1;
		    String appLogFile = null;

		    if(atts.getValue("filter") != null)
			{
			    loglevel = atts.getValue("filter");
				this.uce.setLoggingFilter(loglevel);
			} //IF

		    if(atts.getValue("maxsize") != null)
		    {
		        try
		        {
		            maxLogSizeMb = Integer.parseInt(atts.getValue("maxsize"));
		        } catch(Exception x)
		        {
		            //ignore
		        } //try
		    } //IF

		    //Override maxsize using property
		    try
		    {
		        // The property's fallback is the current value, so only a set, numeric property
		        // replaces maxsize; otherwise -1 or the attribute value remains.
		        maxLogSizeMb = Integer.parseInt(System.getProperty("de.lanrovia.application.logsize", "" + maxLogSizeMb));
		    } catch(Exception x)
		    {
		        //ignore
		    } //try

		    if(atts.getValue("url") != null)
		    {
		        appLogFile = atts.getValue("url");
		    } //IF

		    ExternalLogSystemDriver.getLoggingBridge().reconfigure(appLogFile, LogEventFilter.calcEffectiveLogfilterspec(loglevel), maxLogSizeMb);
		} //logging
		else if(tagName.equals("catalogs"))
		{
		    // Existing catalogs are dropped before child catalog elements add theirs.
		    uce.discardCatalogs();
		} //catalogs
		else if(tagName.equals("catalog"))
		{
		    if(atts.getValue("url") != null)
		    {
		    	uce.addCatalog(atts.getValue("url"));
		    } //IF
		}
		else if(tagName.equals("encodings"))
		{
		} //encodings
		else if(tagName.equals("encoding"))
		{
		    if(atts.getValue("url") != null)
		    {
		    	uce.addCustomEncoding(atts.getValue("url"));
		    } //IF
		} //encoding
		else if(tagName.equals("parameters"))
		{
		}
		//PARAM
		else if(tagName.equals("param")  && (inSettings) && (!inConfig))
		{
			// Params without a name are ignored; a default or value each fills its own map
			// independently.
			pcdata.setLength(0);
			String paramname = null;
			String defaultValue = null;
			String paramvalue = null;
			
			try
			{
				paramname = atts.getValue("name");
			} catch (Exception e) {}
			try
			{
				defaultValue = atts.getValue("default");
			} catch (Exception e) {}
			try
			{
				paramvalue = atts.getValue("value");
			} catch (Exception e) {}
			
			
			if(paramname!=null)
			{
				if(defaultValue!=null)
				{
					pipelineDefaults.put(paramname, defaultValue);
				} 
				if(paramvalue!=null)
				{
					pipelineParams.put(paramname, paramvalue);
				}
			}

		}
		else if(tagName.equals("fontconfig"))
		{
			pcdata.setLength(0);
		}
		else if(tagName.equals("pipeline"))
		{
			Map runtimeSettings = new HashMap();
			uce.initializeConversion();
			// Override beats value beats default: value "2" with override "3" for the same name
			// gives "3".
			runtimeSettings.putAll(pipelineDefaults);
			runtimeSettings.putAll(pipelineParams);
			runtimeSettings.putAll(pipelineOverrides);
				// Runs once per pipeline start, so settings params must appear before the
				// pipeline.
				for(Object obj: runtimeSettings.keySet())
				{
				String key = obj.toString();
				uce.setPipelineVariable(key, runtimeSettings.get(key));
				}
		} 
		else if(tagName.equals("module"))
		{
		    moduleType = atts.getValue("type");
		    // The engine returns the module's ID, which later param and run calls use.
		    moduleID = uce.setModuleType(moduleType);
			moduleName = atts.getValue("name");
		    uce.setModuleParameter(moduleID, "InstanceNameUser", moduleName);
		}
		else if(tagName.equals("param") && (! inSettings))
		{
			// Outside settings a param targets the current module, even before any module has
			// opened.
			uce.setModuleParameter(moduleID, atts.getValue("name"), atts.getValue("value"));
		} 
		else if(tagName.equals("param") && (inSettings) && (inConfig))
		{
			// Inside config within settings, params go straight to the engine as pipeline
			// parameters.
			uce.setPipelineParameter(atts.getValue("name"), atts.getValue("value"));
		} //param

	} //startElement

	public void endElement(String namespaceURI, String localName, String tagName) throws SAXException
	{
		// Pop on every end keeps the attribute stack in step with nesting; the value is not used.
		Attributes atts = popAttributes();

		if(tagName.length() == 0) tagName = localName;
    
		if(tagName.equals("settings"))
		{
		    inSettings = false;
		} //settings
		else if(tagName.equals("config"))
		{
		    inConfig = false;
		} //config
		else if(tagName.equals("fontconfig"))
		{
			uce.setCustomFontConfiguration(new StringReader(pcdata.toString()));
		} //fontconfig
		else if(tagName.equals("pipeline"))
		{
			uce.cleanupConversion();
		} //pipeline
		else if(tagName.equalsIgnoreCase("module"))
		{
			try{
				// Executes the module after its params were set during the element's body.
				uce.runModule(moduleID);
			} catch (UpcastException e) {
				 handleException(e, moduleName);
			} //try

		} // /module

	} //endElement


	public void characters(char[] ch, int start, int length) throws SAXException
	{
		pcdata.append(ch, start, length);
	} //characters

	protected void handleException(UpcastException us, String moduleName)
		throws SAXException
	{
		// If entries matching 0 or 1 are found the failure ends parsing; otherwise it is printed
		// to standard error.
		if (us.extractSignificantEntries(new int[]{0, 1}, null, null).size() > 0)
		{
			throw new SAXException(us.toString());
		} // IF
    
		System.err.println(us.toString());
	} //handleException

	/**
	 * Holds the attributes of each open element, innermost last.
	 */
	private ArrayList attsStack = new ArrayList();
    
	private void pushAttributes(Attributes atts)
	{
	    attsStack.add(atts);
	} //pushAttributes
    
	private Attributes popAttributes()
	{
		Attributes returnObj = (Attributes) attsStack.remove(attsStack.size()-1); //POP
	    return returnObj;
	} //popAttributes
    

} // /UpcastConfigSaxHandler
