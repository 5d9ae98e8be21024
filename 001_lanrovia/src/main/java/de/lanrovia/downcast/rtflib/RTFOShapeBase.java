package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;

import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Base class for Rtf Shapes. It provides the shape Parameter list used by the shapes.
 *
 */
public abstract class RTFOShapeBase extends RTFOBase 
{

  /** 
   * The ShapeParameters which should be rendered for the Shape, keyed by name.
   * ShapeParameter children with a name and a value add themselves to this map
   * during initializeTree.
   */
  protected HashMap<String,RTFOShapeParameter> shapeParameters = new HashMap<String,RTFOShapeParameter>();
  
  /**
   * Fuegt dieser RTFO-Node einen ShapeParameter hinzu
   *
   * @param s ShapeParameter, der hinzugefuegt werden soll.
   */
  public void addShapeParameter(RTFOShapeParameter s)
  {
    // Keyed by name, so a later parameter with the same name replaces the earlier one, even if one
    // is a property and the other a control. Re-adding an instance returned by getEffective*
    // stores the same object again.
    shapeParameters.put(s.name, s);
  }
  
  public RTFOShapeBase(RTFODocument owner) throws UpcastException
  {
    super(owner);
  }

  /**
   * Gibt den vorhandenen ShapeParameter dieses Namens zurueck, sonst einen
   * neuen Property-ShapeParameter mit dem angegebenen Wert.
   *
   * @param name Name des ShapeParameters
   * @param value Wert des ShapeParameters
   * @return Vorhandener oder neuer Property-ShapeParameter
   */
  protected RTFOShapeParameter getEffectiveShapeProperty(String name, String value)
  {
    // An existing entry wins over the given value; this is how child elements override defaults
    // computed in render. A newly created parameter is not stored until addShapeParameter is
    // called.
    if (shapeParameters.containsKey(name))
      return shapeParameters.get(name);

    // Parameter noch nicht vorhanden -> neuer Parameter
    return new RTFOShapeProperty(getOwnerDocument(), name, value, "string");
  }
  
  /**
   * Gibt den vorhandenen ShapeParameter dieses Namens zurueck, sonst einen
   * neuen Property-ShapeParameter mit dem angegebenen Integer-Wert.
   *
   * @param name Name des ShapeParameters
   * @param value Wert des ShapeParameters, der als String uebernommen wird
   * @return Vorhandener oder neuer Property-ShapeParameter
   */
  protected RTFOShapeParameter getEffectiveShapeProperty(String name, long value)
  {
    // The long is stored as its decimal string with as="string", e.g. 1440 becomes "1440", so it
    // is written unchanged.
    if (shapeParameters.containsKey(name))
      return shapeParameters.get(name);

    // Parameter noch nicht vorhanden -> neuer Parameter
    return new RTFOShapeProperty(getOwnerDocument(), name, Long.toString(value), "string");
  }

  /**
   * Gibt den vorhandenen ShapeParameter dieses Namens zurueck, sonst einen
   * neuen Control-ShapeParameter mit dem angegebenen Wert.
   *
   * @param name Name des ShapeParameters
   * @param value Wert des ShapeParameters
   * @return Vorhandener oder neuer Control-ShapeParameter
   */
  protected RTFOShapeParameter getEffectiveShapeControl(String name, String value)
  {
    // Same lookup as for properties; only the kind of new parameter differs, so a property and a
    // control of one name share a single map slot.
    if (shapeParameters.containsKey(name))
      return shapeParameters.get(name);

    // Parameter noch nicht vorhanden -> neuer Parameter
    return new RTFOShapeControl(getOwnerDocument(), name, value, "string");
  }

  /**
   * Gibt den vorhandenen ShapeParameter dieses Namens zurueck, sonst einen
   * neuen Control-ShapeParameter mit dem angegebenen Integer-Wert.
   *
   * @param name Name des ShapeParameters
   * @param value Wert des ShapeParameters, der als String uebernommen wird
   * @return Vorhandener oder neuer Control-ShapeParameter
   */
  protected RTFOShapeParameter getEffectiveShapeControl(String name, long value)
  {
    if (shapeParameters.containsKey(name))
      return shapeParameters.get(name);

    // Parameter noch nicht vorhanden -> neuer Parameter
    return new RTFOShapeControl(getOwnerDocument(), name, Long.toString(value), "string");
  }

  /**
   * Shapes default to non-inline; RTFOShape overrides this to true.
   */
  protected boolean isInlineElement() 
  {
    return false;
  }
  
  protected boolean isSubdocElement() 
  {
    return true;
  }
  
  /**
   * Renders all ShapeParameters which have been added by this node.
   *
   * @param writer Stream zum Rendern
   * @param indentLevel Einrueck-Level
   */
  protected void renderShapeParameters(Writer writer, int indentLevel) throws UpcastException
  {
    // HashMap iteration order is unspecified, so parameters are not written in the order they were
    // added.
    Iterator iter = shapeParameters.keySet().iterator();
    while (iter.hasNext())
    {
      RTFOShapeParameter s = shapeParameters.get(iter.next());
      s.render(writer, indentLevel);
    }
  }
  
  /**
   * Erzeugt ein Shapeproperty und haengt dieses Objekt hier an
   *
   * @return das Objekt
   */
  public RTFOShapeParameter appendShapeproperty() throws UpcastException 
  {
    // The new property has no name or value yet; initializeTree reads them from its element.
    return (RTFOShapeParameter)appendChild(new RTFOShapeProperty(getOwnerDocument()));
  }
  
  /**
   * Erzeugt ein Shapecontrol und haengt dieses Objekt hier an
   *
   * @return das Objekt
   */
  public RTFOShapeParameter appendShapecontrol() throws UpcastException 
  {
    return (RTFOShapeParameter)appendChild(new RTFOShapeControl(getOwnerDocument()));
  }
}
