/*
 * Renders a group shape. render reads position, layering and wrap settings from element attributes
 * and stores them in the inherited shape parameter map. It then writes the map inside a shpinst
 * group, renders the child nodes, and adds a shpresult fallback text. Every setting goes through
 * getEffectiveShapeControl or getEffectiveShapeProperty, so an entry already in the map keeps its
 * value over the computed one. Such an entry can come from a ShapeControl or ShapeProperty child
 * during initializeTree. appendLine, appendRect and appendImage build the child nodes that render
 * emits through renderChildren after the parameters.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;

import java.io.IOException;
import java.io.Writer;

/**
 * The Shape is the container for all decorative content.
 *
 * @see RTFOShapeLine
 * @see RTFOShapeRect
 */
public class RTFOShape extends RTFOShapeBase
{

  public RTFOShape(RTFODocument owner) throws UpcastException {
    super(owner);
  }

  protected void initialize() {
  }

  protected String getUserClassName() {
    return "Shape";
  }

  /**
   * Reported both as a subdocument and as an inline element, while the base class default is not
   * inline.
   */
  protected boolean isSubdocElement() {
    return true;
  }
  
  protected boolean isInlineElement() {
    return true;
  }
  
  /**
   * Output order is the opening id, then the shpgrp group (shpinst with parameters and children,
   * then shpresult), then the closing id. Computed parameters stay in the map, so a second render
   * of the same node reuses the first render's values instead of recomputing them.
   */
  public void render(Writer writer, int indentLevel) throws UpcastException {
    logRenderEnter();

    // Hier ID rendern
    renderId(writer, indentLevel, true);

    // Parameter vorbereiten (in Twips)
    long top = Math.round(getUnitConverter().convert(getElementAttr("y", "0pt"), 5));
    long left = Math.round(getUnitConverter().convert(getElementAttr("x", "0pt"), 5));
    long width = Math.round(getUnitConverter().convert(getElementAttr("width", "1in"), 5));
    long height = Math.round(getUnitConverter().convert(getElementAttr("height", "1in"), 5));
    
    // The right and bottom edges are origin plus size: if x converts to 100 and width to 1440,
    // right is 1540.
    long right = left + width;
    long bottom = top + height;
    
    // refx and refy default to column and paragraph; a string not listed in the posrelh or posrelv
    // branches below adds no position-relation parameter.
    String refx = getElementAttr("refx", "column");
    String refy = getElementAttr("refy", "paragraph");
    String wrap = getElementAttr("wrap", "none"); // which text wrap around the shape?

    // Integer.parseInt throws NumberFormatException for a z-index that is not a plain integer,
    // before anything has been written.
    int zIndex = Integer.parseInt(getElementAttr("z-index", "0")); // non-negative = in front of text, negative = behind text

    try
    {
      // Begin Shape-Gruppe
      writeOpenGroup(writer);  
      // shpgrp marks a group shape; the inner group opened next holds the shpinst destination.
      writeRTFControl(writer, "shpgrp");
      writeOpenGroup(writer);
      
      writeRTFControlAsterisk(writer, "shpinst");
      
      // shpfhdr is 1 when any ancestor is an RTFOPageheader, otherwise 0.
      addShapeParameter(getEffectiveShapeControl("shpfhdr", (findAncestorOfType(new Class[]{RTFOPageheader.class}) != null) ? 1 : 0)); // in headers ?
      
      // A non-negative z-index keeps the shape in front of the text and is used unchanged as shpz.
      if (zIndex >= 0)
      {
        addShapeParameter(getEffectiveShapeControl("shpfblwtxt", 0)); // foreground
        addShapeParameter(getEffectiveShapeProperty("fBehindDocument", "0"));
        addShapeParameter(getEffectiveShapeControl("shpz", zIndex));
      } 
      else 
      {
        // For a negative z-index the shape goes behind the text: with a document minimum of 10,
        // z-index -2 gives shpz 8.
        addShapeParameter(getEffectiveShapeControl("shpfblwtxt", 1)); // background
        addShapeParameter(getEffectiveShapeProperty("fBehindDocument", "1"));

        // negative z-index is offset by the document's minimum z-index
        addShapeParameter(getEffectiveShapeControl("shpz", zIndex + getOwnerDocument().getMinimumZIndex()));
      }

      // Each wrap keyword maps to a shpwr mode, and the side-specific keywords also add shpwrk. An
      // unrecognised keyword sets neither, unless a child already supplied them.
      if (wrap.equals("block"))
      {
        addShapeParameter(getEffectiveShapeControl("shpwr", "1"));
      }
      else if (wrap.equals("around sides"))
      {
        addShapeParameter(getEffectiveShapeControl("shpwr", "2"));
        addShapeParameter(getEffectiveShapeControl("shpwrk", "0")); // around both sides
      }
      else if (wrap.equals("around left"))
      {
        addShapeParameter(getEffectiveShapeControl("shpwr", "2"));
        addShapeParameter(getEffectiveShapeControl("shpwrk", "1")); // around left
      }
      else if (wrap.equals("around right"))
      {
        addShapeParameter(getEffectiveShapeControl("shpwr", "2"));
        addShapeParameter(getEffectiveShapeControl("shpwrk", "2")); // around right
      }
      else if (wrap.equals("around largest"))
      {
        addShapeParameter(getEffectiveShapeControl("shpwr", "2"));
        addShapeParameter(getEffectiveShapeControl("shpwrk", "3")); // around largest side
      }
      else if (wrap.equals("none"))
      {
        addShapeParameter(getEffectiveShapeControl("shpwr", "3"));
      }
      else if (wrap.equals("tightly around sides"))
      {
        addShapeParameter(getEffectiveShapeControl("shpwr", "4"));
        addShapeParameter(getEffectiveShapeControl("shpwrk", "0")); // around both sides
      }
      else if (wrap.equals("tightly around left"))
      {
        addShapeParameter(getEffectiveShapeControl("shpwr", "4"));
        addShapeParameter(getEffectiveShapeControl("shpwrk", "1")); // around left
      }
      else if (wrap.equals("tightly around right"))
      {
        addShapeParameter(getEffectiveShapeControl("shpwr", "4"));
        addShapeParameter(getEffectiveShapeControl("shpwrk", "2")); // around right
      } 
      else if (wrap.equals("tightly around largest"))
      {
        addShapeParameter(getEffectiveShapeControl("shpwr", "4"));
        addShapeParameter(getEffectiveShapeControl("shpwrk", "3")); // around largest side
      }
      else if (wrap.equals("through"))
      {
        addShapeParameter(getEffectiveShapeControl("shpwr", "5"));
      }
      
      // Horizontal
      writeRTFControl(writer, "shpbxignore");
      // shpbxignore, written just above, goes straight to the writer, so it comes before every map
      // parameter inside shpinst. The same holds for shpbyignore.
      if (refx.equals("margin"))
        addShapeParameter(getEffectiveShapeProperty("posrelh", "0"));
      else if (refx.equals("page"))
        addShapeParameter(getEffectiveShapeProperty("posrelh", "1"));
      else if (refx.equals("column"))
        addShapeParameter(getEffectiveShapeProperty("posrelh", "2"));
      else if (refx.equals("character"))
        addShapeParameter(getEffectiveShapeProperty("posrelh", "3"));
      else if (refx.equals("left-margin"))
        addShapeParameter(getEffectiveShapeProperty("posrelh", "4"));
      else if (refx.equals("right-margin"))
        addShapeParameter(getEffectiveShapeProperty("posrelh", "5"));
      else if (refx.equals("inside-margin"))
        addShapeParameter(getEffectiveShapeProperty("posrelh", "6"));
      else if (refx.equals("outside-margin"))
        addShapeParameter(getEffectiveShapeProperty("posrelh", "7"));

      // Vertical
      writeRTFControl(writer, "shpbyignore");
      if (refy.equals("margin"))
        addShapeParameter(getEffectiveShapeProperty("posrelv", "0"));
      else if (refy.equals("page"))
        addShapeParameter(getEffectiveShapeProperty("posrelv", "1"));
      else if (refy.equals("paragraph"))
        addShapeParameter(getEffectiveShapeProperty("posrelv", "2"));
      else if (refy.equals("line"))
        addShapeParameter(getEffectiveShapeProperty("posrelv", "3"));
      else if (refy.equals("top-margin"))
        addShapeParameter(getEffectiveShapeProperty("posrelv", "4"));
      else if (refy.equals("bottom-margin"))
        addShapeParameter(getEffectiveShapeProperty("posrelv", "5"));
      else if (refy.equals("inside-margin"))
        addShapeParameter(getEffectiveShapeProperty("posrelv", "6"));
      else if (refy.equals("outside-margin"))
        addShapeParameter(getEffectiveShapeProperty("posrelv", "7"));

    
      // The shp* controls carry the absolute edges, while the group* properties span the group's
      // own space from 0,0 to width,height, e.g. groupRight 1440 for a width of 1440.
      addShapeParameter(getEffectiveShapeControl("shpleft", left));
      addShapeParameter(getEffectiveShapeControl("shptop", top));
      addShapeParameter(getEffectiveShapeControl("shpbottom", bottom));
      addShapeParameter(getEffectiveShapeControl("shpright", right));

      addShapeParameter(getEffectiveShapeProperty("groupLeft", 0));
      addShapeParameter(getEffectiveShapeProperty("groupTop", 0));
      addShapeParameter(getEffectiveShapeProperty("groupBottom", height));
      addShapeParameter(getEffectiveShapeProperty("groupRight", width));
      
      // Wir rendern alle ShapeParameter des Nodes
      renderShapeParameters(writer, indentLevel);
      
      // Erst hier, nachdem die ShapeParameter gerendert sind, koennen die Children gerendert werden
      renderChildren(writer, indentLevel);
      
      // Ende shpinst-Gruppe
      writeCloseGroup(writer);

      // Alternative Darstellung, falls der Leser keine Shapes kennt
      {
        // The shpresult group follows shpinst inside shpgrp and holds plain text for readers that
        // cannot draw shapes.
        writeOpenGroup(writer);
        writeRTFControlAsterisk(writer, "shpresult");

        writeText(writer, "This shape requires Word 97 or later for correct display.", indentLevel);
            
        writeCloseGroup(writer);
      }

      // Ende Shape-Gruppe
      writeCloseGroup(writer);
    }
    catch(IOException ex) 
    {
      // When the IOException is rethrown, the closing renderId and logRenderExit are skipped.
      throw new UpcastException(ex);
    }
    
    // Hier ID rendern
    renderId(writer, indentLevel, false);
    
    logRenderExit();
  }
    
    
  /**
   * Line erzeugen und dieser Shape als Inhalt mitgeben.
   *
   * @return Ein neues RTFOShapeLine-Objekt
   */
  public RTFOShapeLine appendLine() throws UpcastException {
    return (RTFOShapeLine)appendChild(new RTFOShapeLine(getOwnerDocument()));
  }
  
  /**
   * Shape-Rechteck erzeugen und als Child hier anhaengen.
   *
   * @return ein neues RTFOShapeRect-Objekt
   */
  public RTFOShapeRect appendRect() throws UpcastException {
    return (RTFOShapeRect)appendChild(new RTFOShapeRect(getOwnerDocument()));
  }
  
  /**
   * Builds an image child from the given source address and format on the same owner document;
   * like the other children, it is written only when render reaches renderChildren.
   */
  public RTFOImage appendImage(String srcAddress, String format) throws UpcastException {
    return (RTFOImage)appendChild(new RTFOImage(getOwnerDocument(), srcAddress, format));
  }
}
