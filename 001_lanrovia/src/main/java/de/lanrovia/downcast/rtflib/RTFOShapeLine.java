/*
 * Renders a straight line as an RTF shp group. render converts the x1/y1/x2/y2 end points, the
 * stroke width and the colours from element attributes. It stores them in the inherited parameter
 * map through the getEffectiveShape* helpers, then writes the map inside shpinst. Parameters
 * already in the map, such as those registered by ShapeProperty or ShapeControl children, take
 * precedence over the computed ones.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.val.CSSColorValue;
import de.lanrovia.util.style.val.CSSValue;

import java.io.IOException;
import java.io.Writer;

public class RTFOShapeLine extends RTFOShapeBase {

  public RTFOShapeLine(RTFODocument owner) throws UpcastException {
    super(owner);
  }
  
  protected void initialize() {
  }
  
  /**
   * Erzeugt keine Paragraph Object und gibt daher null zurueck
   * @return null
   */
  public RTFOParagraph findLastParagraph() {
    return null;
  }
  
  protected boolean isSubdocElement() {
    return true;
  }
  
  protected String getUserClassName() {
    return "Line";
  }
  
  protected boolean isInlineElement() 
  {
    return false;
  }
  
  /**
   * Unlike RTFOShape, no id, children or shpresult fallback are written; the group holds only
   * shpinst.
   */
  public void render(java.io.Writer writer, int indentLevel) throws UpcastException {
    logRenderEnter();

    // Variablen vorbereiten
    int shapeType = 0x14;    // Type ID for Line
    int twipsPerInch = 1440;
    
    // The end points map straight to relLeft/relTop and relRight/relBottom, defaulting to a line
    // from 0pt,0pt to 1in,1in. Nothing reorders them, so an x2 below x1 is passed on as given.
    long top = Math.round(getUnitConverter().convert(getElementAttr("y1", "0pt"), 5));
    long left = Math.round(getUnitConverter().convert(getElementAttr("x1", "0pt"), 5));
    long right = Math.round(getUnitConverter().convert(getElementAttr("x2", "1in"), 5));
    long bottom = Math.round(getUnitConverter().convert(getElementAttr("y2", "1in"), 5));
    
    long lineWidth = Math.round(getUnitConverter().convert(getElementAttr("stroke-width", "1pt"), 10));
    
    CSSColorValue stroke = CSSValue.createColor(getElementAttr("stroke", "black"));
    // The back colour comes from background-color and defaults to black, like the stroke.
    CSSColorValue fill = CSSValue.createColor(getElementAttr("background-color", "black"));

    int zIndex = Integer.parseInt(getElementAttr("z-index", "0")); // non-negative = in front of text, negative = behind text

    try
    {
      // Shapegruppe beginnen
      writeOpenGroup(writer);
      writeRTFControl(writer, "shp");
      writeOpenGroup(writer);
      
      writeRTFControlAsterisk(writer, "shpinst");

      addShapeParameter(getEffectiveShapeControl("shpfhdr", (findAncestorOfType(new Class[]{RTFOPageheader.class}) != null) ? 1 : 0)); // in headers ?
      // Layering follows the same rule as RTFOShape: with a document minimum of 10, z-index -3
      // gives shpz 7.
      if (zIndex >= 0)
      {
        addShapeParameter(getEffectiveShapeControl("shpfblwtxt", 0)); // foreground
        addShapeParameter(getEffectiveShapeProperty("fBehindDocument", "0"));
        addShapeParameter(getEffectiveShapeControl("shpz", zIndex));
      } 
      else
      {
        addShapeParameter(getEffectiveShapeControl("shpfblwtxt", 1)); // background
        addShapeParameter(getEffectiveShapeProperty("fBehindDocument", "1"));
        // negative z-index is offset by the document's minimum z-index
        addShapeParameter(getEffectiveShapeControl("shpz", zIndex + getOwnerDocument().getMinimumZIndex()));
      }
      
      addShapeParameter(getEffectiveShapeProperty("relLeft", left));
      addShapeParameter(getEffectiveShapeProperty("relTop", top));
      addShapeParameter(getEffectiveShapeProperty("relBottom", bottom));
      addShapeParameter(getEffectiveShapeProperty("relRight", right));
      
      addShapeParameter(getEffectiveShapeProperty("shapeType", shapeType));

      addShapeParameter(getEffectiveShapeProperty("lineWidth", lineWidth));

      // Colours are packed as blue<<16 + green<<8 + red, so pure red (255,0,0) becomes 255 and
      // pure blue becomes 16711680.
      addShapeParameter(getEffectiveShapeProperty("lineColor", (stroke.blue() << 16) + (stroke.green() << 8) + stroke.red()));
      addShapeParameter(getEffectiveShapeProperty("lineBackColor", (fill.blue() << 16) + (fill.green() << 8) + fill.red()));

      // A line always gets fLine 1 and a solid simple stroke; the stroke colour and width are not
      // checked for transparency or zero, as they are in RTFOShapeRect.
      addShapeParameter(getEffectiveShapeProperty("fLine", 1));
      addShapeParameter(getEffectiveShapeProperty("lineStyle", "0")); // simple
      addShapeParameter(getEffectiveShapeProperty("lineDashing", "0")); // solid
      
      // Parameters are written in HashMap key order, not in the order they were added.
      renderShapeParameters(writer, indentLevel);

      // shpinst-Gruppe beenden
      writeCloseGroup(writer);

      // Shapegruppe beenden
      writeCloseGroup(writer);
    }
    catch(IOException ex) 
    {
      throw new UpcastException(ex);
    }

    logRenderExit();
  }
}
