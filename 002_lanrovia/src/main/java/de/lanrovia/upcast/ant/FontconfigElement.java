package de.lanrovia.upcast.ant;

import de.lanrovia.util.markup.XMLTools;

import org.apache.tools.ant.Task;

/**
 * Configuration element for the ANT task.
 * This element "mirrors" the fontconfig XML element structure.
 * It represents a single such mapping definition.
 */
public class FontconfigElement extends Task implements AntTaskElement
{
  /**
   * Body text of the element. It stays null when the element has no nested text.
   */
  private String text = null;
  
  public void render(StringBuffer buffer)
  {
    // Without nested text nothing is rendered at all, not even an empty fontconfig element.
    if (text != null) {
      buffer.append("<fontconfig>");
      // XML content is injected as PCDATA
      buffer.append(XMLTools.makePCDATA_XML(text));
      buffer.append("</fontconfig>");
    }
  }
  
  //////////////////////////////////////////////////////////////////////////////////
  //
  // CONFIGURATION
  //
  //////////////////////////////////////////////////////////////////////////////////
  
  public void addText(String content)
  {
    // Each call replaces the stored text, so only the last chunk passed in is kept.
    text = content;
  }
  
}
