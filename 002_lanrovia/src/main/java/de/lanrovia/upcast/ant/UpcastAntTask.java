/*
 * Builds a ucdoc XML configuration document in memory from the nested settings and pipeline
 * elements, then parses it with SAX through ConfigHandler. execute calls buildDocument first, so
 * the basedir and name defaults are filled before any parse. With a nested source, the same
 * document text is parsed once per source file, each time with a map holding that file's URL.
 * Without a source, it is parsed once with an empty map. Any failure becomes a BuildException at
 * the task's location.
 */
package de.lanrovia.upcast.ant;

import de.lanrovia.upcast.UpcastEngine;
import de.lanrovia.upcast.config.ConfigHandler;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.markup.XMLProcessingConfiguration;
import de.lanrovia.util.markup.XMLTools;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Upcast ANT task.
 */
public class UpcastAntTask extends Task
{
  private String basedir = null;
  private String sourceParam = null;
  private String name = null;

  private SourceElement source = null;
  private PipelineElement pipeline = null;
  private SettingsElement settings = null;

  // ordered list
  private ArrayList entries = new ArrayList();

  private UpcastEngine engine = null;

  /**
   * overriden ANT Task execution
   */
  public void execute() throws BuildException
  {
    // The 8192 is only the starting capacity; the buffer grows as the rendered elements need.
    StringBuffer buffer = new StringBuffer(8192);

	//////////////////////////////////////////////////
	// setup upcast
    buildDocument(buffer);

	//////////////////////////////////////////////////
	// build sources list
    if (source != null) {
      source.build();
    }

    try {
      // special handling if multiple documents are used
      ArrayList sources = new ArrayList();
      if (source != null) {
        sources = source.getSourceFiles();
        for (int i=0; i<sources.size(); i++) {
          // inject a param value for this file
          Map params = new HashMap();
          // Without a sourceparam attribute, the file URL is passed under the name SourceFile.
          String paramName = sourceParam==null ? "SourceFile" : sourceParam;
          params.put(paramName, new DiskFile(sources.get(i).toString()).toURLString());
        	try {
					XMLTools.parseSAX(new XMLProcessingConfiguration(
																		new ConfigHandler(params, name)),
			                      new InputProxy(new StringReader(buffer.toString()))
			                      );
				} catch (Exception e) {
    		  // The wrapped exception reaches the outer catch, so the first failing file stops the
    		  // remaining files.
    		  throw new UpcastException(e);
    		}
        }
      } else {
      	try {
					XMLTools.parseSAX(new XMLProcessingConfiguration(
																		new ConfigHandler(new HashMap(), name)),
			                      new InputProxy(new StringReader(buffer.toString()))
			                      );
				} catch (Exception e) {
    		  throw new UpcastException(e);
    		}
      }

    } catch (Exception e) {
      e.printStackTrace();
      // The BuildException keeps only the exception's text; the full trace is printed just before.
      throw new BuildException(e.toString(), getLocation());
    }
  }

  private void buildDocument(StringBuffer buffer)
  {
    if (basedir == null) {
      // Without a basedir attribute, the project's base directory is used, converted to a URL
      // string.
      basedir = new DiskFile(getProject().getBaseDir()).toURLString();
    }
    if (name == null) {
      name = "upcast-anttask";
    }

    buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");

	buffer.append("<ucdoc");
  		buffer.append(" name=\""+XMLTools.makePCDATAAttr_XML(name)+"\"");
		buffer.append(" base=\""+XMLTools.makePCDATAAttr_XML(new DiskFile(basedir, true).toURLString())+"\"");
	buffer.append(">");

	// Settings are rendered before pipeline, giving that child order inside ucdoc.
	settings.render(buffer);
	pipeline.render(buffer);

	buffer.append("</ucdoc>");
  }


  //////////////////////////////////////////////////////////////////////////////////
  //
  // C O N F I G U R A T I O N
  //
  //////////////////////////////////////////////////////////////////////////////////

  public void setBasedir(String dir)
  {
    basedir = dir;
  }

  public void setName(String nm)
  {
    name = nm;
  }

  public void setSourceparam(String value)
  {
    sourceParam = value;
  }

  /**
   * Each addConfigured method replaces the earlier element of its kind, so only the last nested
   * pipeline, source or settings is kept.
   */
  public void addConfiguredPipeline(PipelineElement element)
  {
    pipeline = element;
  }

  public void addConfiguredSource(SourceElement element)
  {
    source = element;
  }

  public void addConfiguredSettings(SettingsElement element)
  {
    settings = element;
  }
}
