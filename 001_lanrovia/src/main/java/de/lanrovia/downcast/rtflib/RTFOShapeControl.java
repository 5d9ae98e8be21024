/*
 * Shape parameter written as an RTF control word. It is either built directly by the
 * getEffectiveShapeControl helpers with a name, value and as, or filled from element attributes in
 * initializeTree, where it registers itself in its parent's map. render formats the value through
 * makeShapeParamValue.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;

import java.io.IOException;
import java.io.Writer;

/**
 * Shape parameter that is rendered as an RTF control word.
 */
public class RTFOShapeControl extends RTFOShapeParameter
{
  public RTFOShapeControl(RTFODocument owner) throws UpcastException {
    super(owner);
  }
  
  public RTFOShapeControl(RTFODocument owner, String name, String value, String as)
  {
    super(owner);
    this.name = name;
    this.value = value;
    this.as = as;
  }
  
  protected void initialize() throws UpcastException
  {
  }
  
  protected String getUserClassName() {
    return "ShapeControl";
  }

  protected void initializeTree() throws UpcastException
  {
    super.initializeTree();

    // These attribute values replace any constructor values. Registration needs a name, a value
    // and an RTFOShapeBase parent, and a later entry with the same name replaces an earlier one.
    this.name = getElementAttr("name", null);
    this.value = getElementAttr("value", null);
    this.as = getElementAttr("as", null);
    
    if ( (this.name != null) && (this.value != null) && (this.getParent() instanceof RTFOShapeBase) )
    {
      ((RTFOShapeBase)this.getParent()).addShapeParameter(this);
    }
  }
  
  /**
   * Rendert das Control an sich.
   *
   * @param writer Stream zum Rendern
   * @param indentLevel Einrueck-Level
   */
  public void render(Writer writer, int indentLevel) throws UpcastException
  {
    try
    {
      writeRTFControl(writer, this.name, this.makeShapeParamValue());
    }
    catch (IOException ex)
    {
      throw new UpcastException(ex);
    }
  }
  
  protected boolean isInlineElement() 
  {
    return false;
  }
  
  protected boolean isSubdocElement() 
  {
    return false;
  }
}
