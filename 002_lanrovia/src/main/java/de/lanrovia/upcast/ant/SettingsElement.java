package de.lanrovia.upcast.ant;

import java.util.ArrayList;

import org.apache.tools.ant.Task;

/**
 * Configuration element for the ANT task.
 * This element "mirrors" the settings XML element structure.
 * It represents a container of the licensefile, logging, catalogs, encodings,
 * fontconfig, parameters and config entries, rendered in the order they were configured.
 */
public class SettingsElement extends Task implements AntTaskElement
{
  // ordered list
  private ArrayList<AntTaskElement> entries = new ArrayList<>();

  public void render(StringBuffer buffer)
  {
    buffer.append("<settings>");
    for (int i=0; i<entries.size(); i++) {
      entries.get(i).render(buffer);
    }
    buffer.append("</settings>");
  }

//////////////////////////////////////////////////////////////////////////////////
// configuration
//////////////////////////////////////////////////////////////////////////////////
  public void addConfiguredLicensefile(LicensefileElement element)
  {
    entries.add(element);
  }

  public void addConfiguredLogging(LoggingElement element)
  {
    entries.add(element);
  }

  public void addConfiguredCatalogs(CatalogsElement element)
  {
    entries.add(element);
  }

  public void addConfiguredEncodings(EncodingsElement element)
  {
    entries.add(element);
  }

  public void addConfiguredFontconfig(FontconfigElement element)
  {
    entries.add(element);
  }

  public void addConfiguredParameters(ParametersElement element)
  {
    entries.add(element);
  }

  public void addConfiguredConfig(ConfigElement element)
  {
    entries.add(element);
  }
}
