/*
 * Reads a UCDoc as a stream of SAX events and drives one UpcastEngine through it. Settings
 * elements configure the engine (base URI, license, logging, catalogs, encodings, font
 * configuration) and gather pipeline parameters. Opening a pipeline merges those parameters into
 * pipeline variables. Each module element is created at its start, filled by its param children
 * and run at its end. The two in-flags and the current module ID are shared across callbacks, so
 * settings must precede the pipeline for their parameters to take effect.
 */
package de.lanrovia.upcast.util.bcf;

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

/**
* <P>Class that is used to execute a UCDoc-es
*
* 
*/
public class BCFRunner extends DefaultHandler
{
	/**
	 * Created once in the constructor; every element callback acts on this single engine.
	 */
	protected UpcastEngine uce = null;
	/**
	 * Param "default" attributes by name, the lowest-precedence layer merged when a pipeline
	 * opens.
	 */
	private Map pipelineDefaults = new HashMap();
	private Map pipelineParams = new HashMap();
	/**
	 * Caller-supplied map from the constructor; it wins over both defaults and values when a
	 * pipeline opens.
	 */
	private Map pipelineOverrides = new HashMap();
	/**
	 * Engine-assigned ID of the most recently opened module; later params and the run at its end
	 * use it, so a nested module would redirect them.
	 */
	private String moduleID = "";
	private String moduleType = "";
	private String moduleName = "";
	/**
	 * Together with inConfig this decides where a param element goes: collected maps, pipeline
	 * parameters or the current module.
	 */
	private boolean inSettings = false;
	private boolean inConfig = false;
	
	/**
	 * Accumulates all character data from every element; only the fontconfig start resets it, so
	 * its end sees just that element's text, including text of any nested children.
	 */
	private StringBuffer pcdata = new StringBuffer();
		
	public BCFRunner(Map overrides, String errorprefix) 
	{
		super();
		if (overrides != null)
		{
			pipelineOverrides = overrides;		
		}
		
		// A missing or non-numeric property leaves the level at 3, e.g. "abc" fails to parse and
		// the catch keeps 3.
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
		// Falls back to the local name when the parser reports no qualified name.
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
		    // Without a filter attribute the reconfigure below gets the ALL level name; with one,
		    // the engine filter is also set.
		    String loglevel = LogEvent.getLevelName(LogEvent.ALL);
		    int maxLogSizeMb = -1;
		    String appLogFile = null;

		    if(atts.getValue("filter") != null)
			{
			    loglevel =atts.getValue("filter");
				this.uce.setLoggingFilter(loglevel);
			} //IF

		    if(atts.getValue("maxsize") != null)
		    {
		        try
		        {
		            // A non-numeric maxsize is ignored and -1 stays.
		            maxLogSizeMb = Integer.parseInt(atts.getValue("maxsize"));
		        } catch(Exception x)
		        {
		            //ignore
		        } //try
		    } //IF

		    //Override maxsize using property
		    try
		    {
		        // The property defaults to the current value, so it overrides only when set:
		        // maxsize "50" with no property stays 50, and a non-numeric property also leaves
		        // 50.
		        maxLogSizeMb = Integer.parseInt(System.getProperty("de.lanrovia.application.logsize", "" + maxLogSizeMb));
		    } catch(Exception x)
		    {
		        //ignore
		    } //try

		    if(atts.getValue("url") != null)
		    {
		        appLogFile = atts.getValue("url");
		    } //IF

		    // appLogFile stays null when no url attribute is given.
		    ExternalLogSystemDriver.getLoggingBridge().reconfigure(appLogFile, LogEventFilter.calcEffectiveLogfilterspec(loglevel), maxLogSizeMb);
		} //logging
		else if(tagName.equals("catalogs"))
		{
		    // Clears existing catalogs so the following catalog children form the complete set.
		    this.uce.discardCatalogs();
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
			// Only the name, default and value attributes are read; a param without a name is
			// dropped.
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
			// Later putAll calls overwrite earlier ones: default "1", value "2" and override "3"
			// for the same name yield "3".
			runtimeSettings.putAll(pipelineDefaults);
			runtimeSettings.putAll(pipelineParams);
			runtimeSettings.putAll(pipelineOverrides);
				// Variables are pushed once, after initializeConversion; params declared after the
				// pipeline opens are not merged.
				for(Object obj: runtimeSettings.keySet())
				{
				String key = obj.toString();
				uce.setPipelineVariable(key, runtimeSettings.get(key));
				}
		} 
		else if(tagName.equals("module"))
		{
		    moduleType = atts.getValue("type");
		    // The returned ID addresses this module in all later parameter and run calls.
		    moduleID = uce.setModuleType(moduleType);
			moduleName = atts.getValue("name");
		    uce.setModuleParameter(moduleID, "InstanceNameUser", moduleName);
		}
		else if(tagName.equals("param") && (! inSettings))
		{
			// Params outside settings go to the current module; before any module the ID is still
			// the empty string.
			uce.setModuleParameter(moduleID, atts.getValue("name"), atts.getValue("value"));
		} 
		else if(tagName.equals("param") && (inSettings) && (inConfig))
		{
			uce.setPipelineParameter(atts.getValue("name"), atts.getValue("value"));
		} //param

	} //startElement

	public void endElement(String namespaceURI, String localName, String tagName) throws SAXException
	{
		// The popped attributes are not used here; popping just keeps the stack balanced.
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
		else if(tagName.equals("module"))
		{
			try{
				// Runs the module only when its element closes, after all its params have been
				// applied.
				uce.runModule(this.moduleID);
			} catch (UpcastException e) {
				 handleException(e, this.moduleName);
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
		// Entries matching 0 or 1 abort parsing through a SAXException; any other failure is
		// printed and processing continues.
		if (us.extractSignificantEntries(new int[]{0, 1}, null, null).size() > 0)
		{
			throw new SAXException(us.toString());
		} // IF
    
		System.err.println(us.toString());
	} //handleException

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
    
	private Attributes peekAttributes()
	{
		Attributes returnObj = (Attributes) attsStack.get(attsStack.size()-1); //PEEK
	    return returnObj;
	} //peekAttributes

} // /BCFRunner
