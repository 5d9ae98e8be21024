package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.Units;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.val.CSSColorValue;
import de.lanrovia.util.style.val.CSSValue;

/**
 * Represents a Parameter of a shape. As shapecontrol and shapeproperty are handled much the same way, they
 * share their code through this class.
 *
 * @see RTFOShapeBase
 * @see RTFOShapeProperty
 * @see RTFOShapeControl
 *
 */
public class RTFOShapeParameter extends RTFOBase
{
  /** Holds the ShapeParameter Name */
  protected String name = null;
  /** The Value - like 145pt */
  protected String value = null;
  /** Holds information about an transformation to support other units */
  protected String as = null;
  
  public RTFOShapeParameter(RTFODocument owner) throws UpcastException {
    super(owner);
  }
  
  protected void initialize() throws UpcastException
  {
  }
  
  protected String getUserClassName() {
    return "ShapeParam";
  }

  protected boolean isInlineElement() {
    return false;
  }

  protected boolean isSubdocElement() {
    return false;
  }
  
  /**
   * Converts value according to as. A null as is first set to "string", which changes the field.
   * Any unrecognised as also returns value unchanged.
   */
  protected String makeShapeParamValue() 
  {
    if (this.as == null)
      this.as = "string";
    
    // "integer" normalises the text, e.g. "007" becomes "7". A non-integer throws
    // NumberFormatException.
    if (this.as.equals("integer"))
      return Integer.toString(Integer.parseInt(this.value));
    else if (this.as.equals("color"))
    {
      // Same blue-green-red packing as the shapes: red (255,0,0) gives 255, white gives 16777215.
      CSSColorValue color = CSSValue.createColor(this.value);
      return Integer.toString((color.blue() << 16) + (color.green() << 8) + color.red());
    } 
    else if (this.as.equals("tw"))
      return Long.toString(Math.round(getUnitConverter().convert(this.value, Units.TW)));
    else if (this.as.equals("emu"))
      return Long.toString(Math.round(getUnitConverter().convert(this.value, Units.EMU)));
    else // string value
      return this.value;
  }
}
