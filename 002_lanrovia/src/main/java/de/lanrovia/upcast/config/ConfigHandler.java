/*
 * Reads a pipeline configuration through SAX callbacks and turns each element into engine calls as
 * it arrives, so element order decides the order of engine actions. startElement sets scope flags
 * and collects parameters, endElement closes those scopes, and characters feeds one shared text
 * buffer used for font configuration. Parameters are merged when the pipeline element opens, and
 * each module is run at its end tag.
 */
package de.lanrovia.upcast.config;

import de.lanrovia.upcast.UpcastEngine;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.log.LogEvent;
import de.lanrovia.util.log.ExternalLogSystemDriver;
import de.lanrovia.util.log.filter.LogEventFilter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that reads a pipeline configuration and drives the engine with it.
 * 
 */
public class ConfigHandler extends DefaultHandler {

  protected UpcastEngine engine = null;

  private Map paramDefaults = new HashMap();
  private Map paramValues = new HashMap();
  /**
   * Stays an empty map when the constructor gets null, so the merge at pipeline start needs no
   * null check.
   */
  private Map externalParams = new HashMap();
  /**
   * Set at each module start tag and read by later module params and by runModule at the end tag,
   * so it always refers to the most recently opened module.
   */
  private String moduleId = "";
  private String moduleType = "";
  private String moduleName = "";
  private boolean inSettings = false;
  private boolean inConfig = false;
  /**
   * characters appends all text here, whatever the element; the buffer is cleared only at
   * fontconfig and settings-param start tags.
   */
  private StringBuffer fontConfigBuffer = new StringBuffer();

  private ArrayList attributeStack = new ArrayList();

  /**
   * creates a new UPC configuration handler, and receives any parameters that
   * potentially have been supplied by the environment.
   *
   * @param externalParameters any external parameters to be provided to UPC
   */
  public ConfigHandler(
  		Map externalParameters,
			String platform) {

    if (externalParameters != null) {
      externalParams = externalParameters;
    }

    // Default level is 3; the system property replaces it, and an unparsable value leaves 3
    // because parseInt throws before the assignment.
    int i = 3;
    try {
      i = Integer.parseInt(System.getProperty("de.lanrovia.loglevel", Integer.toString(i)));
    }
    catch(Exception e) { }
    
    engine = new UpcastEngine(i, platform);

		return;
  }




  // impl. of SAX2 ContentHandler
  public void startElement(
    String uri,
    String localName,
    String qName,
    Attributes atts)
  throws SAXException {

    // Some parsers pass an empty qName, so the local name is used instead and the name tests below
    // still work.
    if (qName.length() == 0) {
      qName = localName;
    }

    // Pushed before any branch, including the early return for a nameless param, so each pop in
    // endElement has a matching push.
    pushAttributes(atts);
    if (qName.equals("ucdoc")) {
      if (atts.getValue("name")!=null) {

      }
      if (atts.getValue("base")!=null) {
        engine.setPipelineBaseURI(atts.getValue("base"));
      }
    }
    else if (qName.equals("settings")) {
      this.inSettings = true;
    }
    else if (qName.equals("config")) {
      this.inConfig = true;
    }
    else if (qName.equals("licensefile")) {
      if (atts.getValue("url") != null) {
        engine.setLicense(atts.getValue("url"));
      }
    }
    else if (qName.equals("logging")) {
    	String filter = LogEvent.getLevelName(LogEvent.ALL);
    	int maxsize = -1;
    	String url = null;

    	// logging filter
      if (atts.getValue("filter") != null) {
        UpcastEngine.setLoggingFilter(filter = atts.getValue("filter"));
      }
      
      // logging max length
      if (atts.getValue("maxsize") != null) {
        try {
        	maxsize = Integer.parseInt(atts.getValue("maxsize"));
        }
        catch(Exception ex) { }
      }

      // overrides
      try {
      	// The current maxsize is the property default, so without the property it stays unchanged;
      	// e.g. maxsize="500" and no property gives 500, while an unparsable value keeps the
      	// earlier one.
      	maxsize = Integer.parseInt(System.getProperty(
      			"de.lanrovia.application.logsize", "" + maxsize));
      }
      catch(Exception ex) { }
      
      // file URL
      if (atts.getValue("url")!=null) {
      	url = atts.getValue("url");
      }
      
      ExternalLogSystemDriver.getLoggingBridge().reconfigure(url, LogEventFilter.calcEffectiveLogfilterspec(filter), maxsize);
    }
    else if (qName.equals("catalogs")) {
      engine.discardCatalogs();
    }
    else if (qName.equals("catalog")) {
      if (atts.getValue("url")!=null) {
        engine.addCatalog(atts.getValue("url"));
      }
    }
    else if (qName.equals("encodings")) {
      // nothing to do
    }
    else if (qName.equals("encoding")) {
      if (atts.getValue("url")!=null) {
        engine.addCustomEncoding(atts.getValue("url"));
      }
    }
    else if (qName.equals("parameters")) {
      // just don't process
    }
    else if (qName.equals("param") && inSettings && !inConfig) {
      // Only params inside settings but outside config collect defaults and values here; params
      // inside config reach setPipelineParameter, and those outside settings become module
      // parameters.
      fontConfigBuffer.setLength(0);

      String name = null;
      String defaultValue = null;
      String value = null;

      try {
        name = atts.getValue("name");
      }
      catch(Exception e) {};

      try {
        defaultValue = atts.getValue("default");
      }
      catch(Exception e) {};

      try {
        value = atts.getValue("value");
      }
      catch(Exception e) {};

      if(name == null) {
        return;
      }
      if(defaultValue != null) {
        paramDefaults.put(name, defaultValue);
      }
      if(value != null) {
        paramValues.put(name, value);
      }
    }
    else if (qName.equals("fontconfig")) {

      fontConfigBuffer.setLength(0);
    }
    else if (qName.equals("pipeline")) {
      // defaults + settings + external
      Map settings = new HashMap();

      // Conversion is initialized before variables are set, and cleanupConversion runs at the
      // matching end tag.
      engine.initializeConversion();

      // Later putAll calls win: a name with default 1, value 2 and external 3 becomes 3.
      settings.putAll(paramDefaults);
      settings.putAll(paramValues);
      settings.putAll(externalParams);

      for (Iterator it = settings.keySet().iterator(); it.hasNext(); ) {
        String name = it.next().toString();

        engine.setPipelineVariable(name, settings.get(name));
      }

    }
    else if (qName.equals("module")) {
      moduleType = atts.getValue("type");
      // The id returned here addresses this module in every setModuleParameter call and in
      // runModule.
      moduleId = engine.setModuleType(moduleType);
      moduleName = atts.getValue("name");
      engine.setModuleParameter(moduleId, "InstanceNameUser", moduleName);
    }
    else if (qName.equals("param") && !inSettings) {
      engine.setModuleParameter(moduleId, atts.getValue("name"), atts.getValue("value"));
    }
    else if (qName.equals("param") && inSettings && inConfig) {
      engine.setPipelineParameter(atts.getValue("name"), atts.getValue("value"));
    }

    return;
  }

  public void endElement(
    String uri,
    String localName,
    String qName)
  throws SAXException {

    // The popped attributes are discarded; the pop keeps the stack depth equal to the element
    // depth.
    popAttributes();
    if (qName.length() == 0) {
      qName = localName;
    }

    if (qName.equals("settings")) {
      this.inSettings = false;
    }
    else if (qName.equals("config")) {
      this.inConfig = false;
    }
    else if (qName.equals("fontconfig")) {
      // The buffer holds all text since the fontconfig start tag, including whitespace and the
      // text of any child elements.
      engine.setCustomFontConfiguration(
        new java.io.StringReader(fontConfigBuffer.toString()));
    }
    else if (qName.equals("pipeline")) {
      engine.cleanupConversion();
    }
    else if (qName.equalsIgnoreCase("module")) {
      try {
        // Runs only after the module's param children have set its parameters; a failure goes to
        // handleModuleError rather than ending the parse directly.
        engine.runModule(moduleId);
      } catch (UpcastException e) {
        handleModuleError(e, moduleName);
      }
    }

    return;
  }

  public void characters(char[] ch, int start, int length)
  throws SAXException {

      fontConfigBuffer.append(ch, start, length);
      return;
  }

  protected void handleModuleError(UpcastException e, String moduleName)
  throws SAXException {

  	// levels 0 and 1 are the significant (error) entries
  	if(e.extractSignificantEntries(new int[] { 0, 1 }, null, null).size() > 0) {
      // Entries at levels 0 or 1 abort parsing through SAXException; otherwise the error is
      // printed and parsing continues.
      throw new SAXException(e.toString());
  	}
    System.err.println(e.toString());
  }

  private void pushAttributes(Attributes atts){
    attributeStack.add(atts);
    return;
  }

  private Attributes popAttributes() {
    return (Attributes)attributeStack.remove(attributeStack.size()-1);
  }
}
