/*
 * Renders a rectangle as an RTF shp group with an optional outline and fill. render turns x, y,
 * width and height into relLeft/relTop/relRight/relBottom and decides the outline and fill from
 * stroke, stroke-width and fill. It stores everything in the inherited parameter map through the
 * getEffectiveShape* helpers and writes the map inside shpinst. Entries already in the map win
 * over the computed values.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.val.CSSColorValue;
import de.lanrovia.util.style.val.CSSValue;

import java.io.IOException;
import java.io.Writer;

public class RTFOShapeRect extends RTFOShapeBase {
  
  public RTFOShapeRect(RTFODocument owner) throws UpcastException {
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
  
  public void render(Writer writer, int indentLevel) throws UpcastException {
    logRenderEnter();

    // Variablen vorbereiten
    
    long top = Math.round(getUnitConverter().convert(getElementAttr("y", "0pt"), 5));
    long left = Math.round(getUnitConverter().convert(getElementAttr("x", "0pt"), 5));
    long width = Math.round(getUnitConverter().convert(getElementAttr("width", "1in"), 5));
    long height = Math.round(getUnitConverter().convert(getElementAttr("height", "1in"), 5));
    
    // The edges are origin plus size: y converting to 0 and height to 1440 gives bottom 1440.
    long right = left + width;
    long bottom = top + height;
    
    long lineWidth = Math.round(getUnitConverter().convert(getElementAttr("stroke-width", "1pt"), 10));
    
    CSSColorValue stroke = CSSValue.createColor(getElementAttr("stroke", "black"));
    // Fill defaults to white, so a rectangle without a fill attribute is still painted.
    CSSColorValue fill = CSSValue.createColor(getElementAttr("fill", "white"));

    int zIndex = Integer.parseInt(getElementAttr("z-index", "0")); // non-negative = in front of text, negative = behind text

    try
    {
      // Shapegruppe beginnen
      writeOpenGroup(writer);
      writeRTFControl(writer, "shp");
      writeOpenGroup(writer);
      
      writeRTFControlAsterisk(writer, "shpinst");

      addShapeParameter(getEffectiveShapeControl("shpfhdr", (findAncestorOfType(new Class[]{RTFOPageheader.class}) != null) ? 1 : 0)); // in headers ?
      // Same layering rule as RTFOShape: with a document minimum of 10, z-index -1 gives shpz 9.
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
      
      addShapeParameter(getEffectiveShapeProperty("shapeType", 1)); // 1 = Rectangle

      // The outline is switched off when the stroke reports transparent or the width rounds to 0.
      // In that case lineWidth and lineColor are not added at all.
      if (stroke.getAsString().equals("transparent") || (lineWidth == 0))
      {
        addShapeParameter(getEffectiveShapeProperty("fLine", 0));
      }
      else
      {
        addShapeParameter(getEffectiveShapeProperty("lineWidth", lineWidth));

        addShapeParameter(getEffectiveShapeProperty("lineColor", (stroke.blue() << 16) + (stroke.green() << 8) + stroke.red()));

        addShapeParameter(getEffectiveShapeProperty("fLine", 1));
        addShapeParameter(getEffectiveShapeProperty("lineStyle", "0")); // simple
        addShapeParameter(getEffectiveShapeProperty("lineDashing", "0")); // solid
      }
      
      // A transparent fill sets fFilled 0 and adds no fillColor. Otherwise the colour is packed as
      // blue<<16 + green<<8 + red, so white (255,255,255) gives 16777215.
      if (fill.getAsString().equals("transparent"))
      {
        addShapeParameter(getEffectiveShapeProperty("fFilled", 0));
      }
      else
      {
        addShapeParameter(getEffectiveShapeProperty("fFilled", 1));
        addShapeParameter(getEffectiveShapeProperty("fillType", 0)); // solid
        addShapeParameter(getEffectiveShapeProperty("fillColor", (fill.blue() << 16) + (fill.green() << 8) + fill.red()));
      }

      
      // No children are rendered, so the parameters are the only content of shpinst.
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
