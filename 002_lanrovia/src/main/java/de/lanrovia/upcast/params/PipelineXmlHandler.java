package de.lanrovia.upcast.params;

import de.lanrovia.common.Params;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.modules.Module;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a module written as XML by UpcastApplicationBase.createBCFFragmentFromModule (a module
 * element with type, name and export attributes and one param element per parameter) into a new
 * module of the given pipeline.
 */
public class PipelineXmlHandler extends DefaultHandler
{
  private Pipeline pipeline;
  private Module module = null;

  public PipelineXmlHandler (Pipeline pipeline)
  {
    this.pipeline = pipeline;
  }

  public void startElement (String uri, String localName, String qName, Attributes atts)
    throws SAXException
  {
    if (qName.equals ("module"))
    {
      module = Pipeline.instantiateModule (atts.getValue ("type"));

      if (module == null)
      {
        throw new SAXException ("no implementation found for module of type '" + atts.getValue ("type") + "'");
      }

      module.setComponentInstanceID (pipeline.nextInstanceId ());
      module.setPipeline (pipeline);
      module.initializeConfiguration ();
      module.setModuleInstanceNameUser (atts.getValue ("name"));
      module.setParameter ("ModuleExported", Boolean.valueOf (atts.getValue ("export")));
    }
    else if (qName.equals ("param") && (module != null))
    {
      // values are written as text; the known parameters get back the type they are kept in
      String name = atts.getValue ("name");
      String value = atts.getValue ("value");
      String type = Params.getType (name);

      if ("Boolean".equals (type))
      {
        module.setParameter (name, Boolean.valueOf (value));
      }
      else if ("Integer".equals (type))
      {
        module.setParameter (name, Integer.valueOf (value));
      }
      else if ("Long".equals (type))
      {
        module.setParameter (name, Long.valueOf (value));
      }
      else
      {
        module.setParameter (name, value);
      }
    }
  }

  /**
   * The module read, or null before a module element was read.
   */
  public Module getModule ()
  {
    return module;
  }
}
