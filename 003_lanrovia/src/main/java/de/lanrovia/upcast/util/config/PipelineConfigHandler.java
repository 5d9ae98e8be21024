/*
 * Drives a conversion engine from a SAX parse of a pipeline document, acting on each element as it
 * opens and closes. Param elements in settings fill default and override maps. When a pipeline
 * element opens, those maps are merged with the caller's external map and passed to the engine as
 * pipeline variables, so settings must come before the pipeline to take effect. Each module
 * element picks a module type when it opens, takes the param elements that follow, and is run when
 * it closes. The inSettings and inConfig flags decide which of three meanings a param element has.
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
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

//=====================================================================

public class PipelineConfigHandler extends DefaultHandler
{

//	The processing engine that runs the pipeline

	protected UpcastEngine engine = null;

//	Variables for collecting pipeline variables as they are defined

	private Map defaultParams = new HashMap();
	/**
	 * Values from the value attribute of settings params; in the merge they beat defaultParams but
	 * lose to externalParams.
	 */
	private Map overrideParams = new HashMap();
	/**
	 * Variables supplied by the caller; they take precedence over both settings maps when the
	 * pipeline starts.
	 */
	private Map externalParams = new HashMap();

	/**
	 * Id the engine returned for the most recent module element; later module params and the run
	 * at the module's end tag both use it.
	 */
	private String moduleId = "";
	private String moduleType = "";
	private String instanceName = "";

	/**
	 * True between the settings start and end tags; together with inConfig it routes param
	 * elements.
	 */
	private boolean inSettings = false;
	private boolean inConfig = false;

//	Collected character data and the stack of open element attributes

	private StringBuffer fontConfigText = new StringBuffer();
	/**
	 * Holds one Attributes entry per open element, pushed in startElement and popped in
	 * endElement, so its size follows the nesting depth.
	 */
	private ArrayList attributesStack = new ArrayList();

// Create a PipelineConfigHandler: constructor

	public PipelineConfigHandler(Map externalParams, String uri)
	{
		// A null map keeps the empty map from the field initialiser, so the merge at pipeline
		// start never sees null.
		if (externalParams != null)
			this.externalParams = externalParams;

		// The UPCAST processing engine for pipelines
		int loglevel = LogEvent.INFO;
		try {
			// The system property overrides INFO; a non-numeric value throws, the exception is
			// swallowed, and INFO stays.
			loglevel = Integer.parseInt(System.getProperty("de.lanrovia.loglevel", Integer.toString(loglevel)));
		}
		catch (Exception e) {}
		this.engine = new UpcastEngine(loglevel, uri);
	}

//	Start of new XML element: handle all supported elements

	public void startElement(String namespaceURI, String localName, String elementName, Attributes attributes) throws SAXException
	{
		// Falls back to the local name when the parser reports no qualified name.
		if (elementName.length() == 0) elementName = localName;

		pushAttributes(attributes);

		if (elementName.equals ("ucdoc")) {
			if (attributes.getValue ("name") != null) {
			}
			if (attributes.getValue("base") != null)
				engine.setPipelineBaseURI (attributes.getValue ("base"));
		}

		else if (elementName.equals ("settings")) {
			inSettings = true;
		}

		else if (elementName.equals ("config")) {
			inConfig = true;
		}

		else if (elementName.equals ("licensefile")) {
			if (attributes.getValue ("url") != null)
				engine.setLicense (attributes.getValue ("url"));
		}

		else if (elementName.equals ("logging")) {
			// Without a filter attribute, the level name for ALL is used as the filter spec.
			String logfilterspec = LogEvent.getLevelName(LogEvent.ALL); // default logging level
			int logsize = -1; // default log file size
			String logfileurl = null; // default log file url
			if (attributes.getValue ("filter") != null)
				UpcastEngine.setLoggingFilter (logfilterspec = attributes.getValue ("filter"));
			if (attributes.getValue ("maxsize") != null) {
				try {
					logsize = Integer.parseInt (attributes.getValue ("maxsize"));
				}
				catch (Exception e) {}
			}
			try {
				// A system property that parses overrides the maxsize attribute; if the property
				// is absent, the current logsize is formatted and parsed back unchanged. Example:
				// maxsize "500" with the property "2000" gives 2000; with "abc" it stays 500; with
				// neither it stays -1.
				logsize = Integer.parseInt (System.getProperty ("de.lanrovia.application.logsize", "" + logsize));
			}
			catch (Exception e) {}
			if (attributes.getValue ("url") != null)
				logfileurl = attributes.getValue ("url");
			ExternalLogSystemDriver.getLoggingBridge().reconfigure (logfileurl, LogEventFilter.calcEffectiveLogfilterspec (logfilterspec), logsize);
		}

		else if (elementName.equals ("catalogs")) {
			// Clears the engine's catalogs, so the catalog children that follow replace any
			// earlier list instead of adding to it.
			engine.discardCatalogs ();
		}

		else if (elementName.equals ("catalog")) {
			if (attributes.getValue ("url") != null) {
				engine.addCatalog (attributes.getValue ("url"));
			}
		}

		else if (elementName.equals ("encodings")) {
		}

		else if (elementName.equals ("encoding")) {
			if (attributes.getValue ("url") != null) {
				engine.addCustomEncoding (attributes.getValue ("url"));
			}
		}

		else if (elementName.equals ("parameters")) {
			// silently ignored here
		}

		else if (elementName.equals ("param") && inSettings && ! inConfig) {
			this.fontConfigText.setLength (0); // clear the collected text
			String name = null;
			String defaultval = null;
			String userval = null;
			try {
				name = attributes.getValue ("name");
			}
			catch (Exception e) {}
			try {
				defaultval = attributes.getValue ("default");
			}
			catch (Exception e) {}
			try {
				userval = attributes.getValue ("value");
			}
			catch (Exception e) {}
			// Params without a name are dropped. A repeated name overwrites the earlier entry, and
			// one element may fill both maps.
			if (name != null) {
				if (defaultval != null)
					this.defaultParams.put (name, defaultval);
				if (userval != null)
					this.overrideParams.put (name, userval);
			}
		}

		else if (elementName.equals ("fontconfig")) {
			this.fontConfigText.setLength (0); // clear the font configuration
		}

		else if (elementName.equals ("pipeline")) {
			Map pipelineParams = new HashMap(); // The Pipeline variables
			// The engine is initialised before any variable is set on it.
			engine.initializeConversion();
			// The putAll order sets precedence, and the last one wins: with default x=1, value x=2
			// and external x=3, the variable x becomes 3; without the external entry it would be
			// 2.
			pipelineParams.putAll(this.defaultParams);
			pipelineParams.putAll(this.overrideParams);
			pipelineParams.putAll(this.externalParams);
			for (Iterator paramKeys = pipelineParams.keySet().iterator(); paramKeys.hasNext(); ) {
				String key = paramKeys.next().toString();
				this.engine.setPipelineVariable (key, pipelineParams.get(key));
			}
		}
		else if (elementName.equals("module")) {
			// create the module
			this.moduleType = attributes.getValue("type");
			// The engine's id is kept for later params and for the run at the end tag, and the
			// instance name is passed on as a module parameter.
			moduleId = this.engine.setModuleType(moduleType);
			instanceName = attributes.getValue("name");
			engine.setModuleParameter(this.moduleId, "InstanceNameUser", instanceName);
		}

		else if (elementName.equals("param") && !inSettings) {
			// Outside settings, a param belongs to the module opened most recently.
			engine.setModuleParameter (moduleId, attributes.getValue("name"), attributes.getValue("value"));
		}

		else if (elementName.equals ("param") && inSettings && inConfig) {
			// In a config block inside settings, the param goes straight to the engine as a
			// pipeline parameter and not into the merged maps.
			engine.setPipelineParameter (attributes.getValue ("name"), attributes.getValue ("value"));
		}
	}

//	End of an XML element:

	public void endElement(String namespaceURI, String localName, String elementName) throws SAXException
	{
		// Pops before anything else, so every end tag shrinks the stack to match the push in
		// startElement.
		popAttributes();

		if (elementName.length() == 0) elementName = localName;

		if (elementName.equals ("settings")) {
			inSettings = false;
		}

		else if (elementName.equals ("config")) {
			inConfig = false;
		}

		else if (elementName.equals ("fontconfig")) {
			// The buffer holds all character data since fontconfig opened, including the text of
			// any nested elements.
			this.engine.setCustomFontConfiguration(new StringReader (this.fontConfigText.toString()));
		}

		else if (elementName.equals ("pipeline")) {
			// Pairs with initializeConversion at the pipeline start tag.
			this.engine.cleanupConversion();
		}

		else if (elementName.equalsIgnoreCase ("module")) {
			try {
				// Running at the end tag means every module param inside the element has already
				// been set.
				this.engine.runModule(moduleId);
			}
			catch (UpcastException e) {
				this.reportModuleError (e, instanceName);
			}
		}
	}

	public void characters(char ch[], int start, int length) throws SAXException
	{
		// Appends every chunk of text whatever the element; the buffer is cleared only when a
		// fontconfig or settings param element starts.
		this.fontConfigText.append (ch, start, length);
	}

	/**
	 * Throwing SAXException from a handler stops the parse, so no later module runs. Other errors
	 * go to standard error and parsing goes on.
	 */
	protected void reportModuleError (UpcastException e, String instanceName) throws SAXException
	{
		// abort on entries of the significant levels 0 and 1, otherwise just report
		if (e.extractSignificantEntries (
				new int [] { 0, 1 },
				null, null).size () > 0)
			throw new SAXException (e.toString ());
		else System.err.println (e.toString ());
	}

	private void pushAttributes(Attributes a)
	{
		this.attributesStack.add(a);
	}

	private Attributes popAttributes()
	{
		return (Attributes)this.attributesStack.remove(this.attributesStack.size()-1);
	}

}

//=====================================================================
