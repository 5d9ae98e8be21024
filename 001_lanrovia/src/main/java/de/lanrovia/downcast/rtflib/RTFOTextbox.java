/*
 * Writes a textbox as an RTF shape group whose text is the rendered child nodes. render works out
 * size, display mode, z-order and offsets from the element's properties, and writes either an
 * inline anchor or block positioning. It then lets the property set render further shape
 * properties, and closes with the shape text and a fallback result group. renderProperty writes
 * margins, padding, background and content rotation as shape properties at once. Border style,
 * color and width are gathered in three fields and written together when the left border width
 * kind arrives.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.common.Constants;
import de.lanrovia.downcast.rtflib.util.ShapeProperties;
import de.lanrovia.util.Units;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.engine.constants.PropertyConstants;
import de.lanrovia.util.style.val.CSSColorValue;

import java.io.IOException;
import java.io.Writer;

/**
 * borderStyle holds the last border style seen on any side, or null for none, hidden or nothing
 * seen. Like the other two border fields, it is cleared at the start of each render.
 */
public class RTFOTextbox extends RTFOBase
{
  // border
  String borderStyle = null;
  /**
   * Color table index of the last border color seen on any side that was not -1. It stays -1 until
   * one is seen.
   */
  int borderColor = -1;
  /**
   * Largest border length, rounded, in Units.EMU; written as lineWidth. -1 means no width has
   * been seen.
   */
  int borderWidth = -1;

  public RTFOTextbox(RTFODocument owner) throws UpcastException
  {
    super(owner);
  }

  protected void initialize()
  {
  }

  /**
   * The textbox reports no last paragraph of its own and always returns null.
   */
  public RTFOParagraph findLastParagraph()
  {
    // none
    return null;
  }

  protected String getUserClassName()
  {
    return "Textbox";
  }

  protected boolean isInlineElement()
  {
    return true;
  }

  protected boolean isSubdocElement()
  {
    return true;
  }

  /**
   * Returns true for every kind, including the ignored ones. An IOException from writing is
   * wrapped in an UpcastException.
   */
  public boolean renderProperty(Writer pHandler, int pDepth, RTFOProperty pProperty) throws UpcastException
  {
    try
    {
      switch (pProperty.getKind())
      {
        // Nothing is written for these kinds; they only update borderWidth. Example: a top width
        // of 12700 EMU and then a bottom width of 9525.6 EMU leave borderWidth at 12700.
        case PropertyConstants.kCSS_BorderTopWidth:
        case PropertyConstants.kCSS_BorderRightWidth:
        case PropertyConstants.kCSS_BorderBottomWidth:
          // Keeps the largest width over these kinds and kind 11. Because the field starts at -1,
          // the first real width always replaces the initial value. -1 from
          // getPropertyAsLength(Units.EMU) means absent.
          if (pProperty.getPropertyAsLength(Units.EMU) != -1)
            borderWidth = (int) Math.round(Math.max(borderWidth, pProperty.getPropertyAsLength(Units.EMU)));
          break;
        // Every border shape property is written only here. Style, color and width kinds that are
        // rendered after this kind never reach the output for this shape.
        case PropertyConstants.kCSS_BorderLeftWidth:
          {
            if (pProperty.getPropertyAsLength(Units.EMU) != -1)
              borderWidth = (int) Math.round(Math.max(borderWidth, pProperty.getPropertyAsLength(Units.EMU)));

            // check style
            if ((borderStyle == null)
                    || (borderStyle.equals("none")))
            {
              // suppress border
              writeShapeProperty(pHandler, "fLine", "0");
            }
            else if (borderStyle.equals("dotted"))
            {
              // dotted
              writeShapeProperty(pHandler, "fLine", "1");
              writeShapeProperty(pHandler, "lineDashing", "6");
            }
            else if (borderStyle.equals("dashed"))
            {
              // dashed
              writeShapeProperty(pHandler, "fLine", "1");
              writeShapeProperty(pHandler, "lineDashing", "7");
            }
            else if (borderStyle.equals("double"))
            {
              // double
              writeShapeProperty(pHandler, "fLine", "1");
              writeShapeProperty(pHandler, "lineStyle", "1");
            }

            // use "lineColor" for border color
            CSSColorValue color = getOwnerDocument().getColorTable().getColor(borderColor).getPropertyAsColor();
            // A null color writes no lineColor.
            if (color != null)
            {
              // OLE uses bgr instead of rgb
              int ole = (color.blue() << 16) + (color.green() << 8) + color.red();

              // Example: pure red (255, 0, 0) gives 255, and pure blue (0, 0, 255) gives 16711680.
              writeShapeProperty(pHandler, "lineColor", ole + "");
            }

            // line width
            if (borderWidth != -1)
            {
              // Written only once some width kind was not -1. The value is the rounded maximum in
              // EMU.
              writeShapeProperty(pHandler, "lineWidth", "" + borderWidth);
            }
          }

          // processed
          break;
        case PropertyConstants.kCSS_BorderTopColor:
        case PropertyConstants.kCSS_BorderRightColor:
        case PropertyConstants.kCSS_BorderBottomColor:
        case PropertyConstants.kCSS_BorderLeftColor:
          // A value of -1 means absent and keeps the previous index. Otherwise the last side
          // rendered wins.
          if (pProperty.getPropertyAsColorIndex() != -1)
            borderColor = pProperty.getPropertyAsColorIndex();
          break;
        // The last style rendered wins. A style such as solid matches none of the branches under
        // the left width kind, so no fLine or dashing property is written for it.
        case PropertyConstants.kCSS_BorderTopStyle:
        case PropertyConstants.kCSS_BorderRightStyle:
        case PropertyConstants.kCSS_BorderBottomStyle:
        case PropertyConstants.kCSS_BorderLeftStyle:

          // Interpret 'hidden' and 'none' identically
          if (pProperty.getPropertyAsString().equals("none") || pProperty.getPropertyAsString().equals("hidden"))
            borderStyle = null;
          else
            borderStyle = pProperty.getPropertyAsString();
          break;
        case PropertyConstants.kCSS_MarginLeft:
          // Integer.MIN_VALUE from getPropertyAsTwips marks an absent margin. Then
          // Constants.kDefaultWrapDistance is written; otherwise the margin is written in EMU.
          if (pProperty.getPropertyAsTwips() == Integer.MIN_VALUE)
            writeShapeProperty(pHandler, "dxWrapDistLeft",
                               Constants.kDefaultWrapDistance + "");
          else
            writeShapeProperty(pHandler, "dxWrapDistLeft", "" + pProperty.getPropertyAsLength(Units.EMU));
          break;
        case PropertyConstants.kCSS_MarginRight:
          if (pProperty.getPropertyAsTwips() == Integer.MIN_VALUE)
            writeShapeProperty(pHandler, "dxWrapDistRight",
                               Constants.kDefaultWrapDistance + "");
          else
            writeShapeProperty(pHandler, "dxWrapDistRight", "" + pProperty.getPropertyAsLength(Units.EMU));
          break;
        // Top and bottom margins are written in EMU without the absence check used for left and
        // right.
        case PropertyConstants.kCSS_MarginTop:
          writeShapeProperty(pHandler, "dyWrapDistTop", "" + pProperty.getPropertyAsLength(Units.EMU));
          break;
        case PropertyConstants.kCSS_MarginBottom:
          writeShapeProperty(pHandler, "dyWrapDistBottom", "" + pProperty.getPropertyAsLength(Units.EMU));
          break;
        // Each padding side is written in EMU as the matching text inset property.
        case PropertyConstants.kCSS_PaddingLeft:
          writeShapeProperty(pHandler, "dxTextLeft", "" + pProperty.getPropertyAsLength(Units.EMU));
          break;
        case PropertyConstants.kCSS_PaddingRight:
          writeShapeProperty(pHandler, "dxTextRight", "" + pProperty.getPropertyAsLength(Units.EMU));
          break;
        case PropertyConstants.kCSS_PaddingTop:
          writeShapeProperty(pHandler, "dyTextTop", "" + pProperty.getPropertyAsLength(Units.EMU));
          break;
        case PropertyConstants.kCSS_PaddingBottom:
          writeShapeProperty(pHandler, "dyTextBottom", "" + pProperty.getPropertyAsLength(Units.EMU));
          break;
        case PropertyConstants.kCSS_BackgroundColor:
          {

            // The background color index is looked up in the owner document's color table. A null
            // color writes no fill properties.
            CSSColorValue color = getOwnerDocument().getColorTable()
                    .getColor(pProperty.getPropertyAsColorIndex())
                    .getPropertyAsColor();
            if (color != null)
            {
              // OLE uses bgr instead of rgb
              int ole = (color.blue() << 16) + (color.green() << 8) + color.red();

              // A fully transparent color, with alpha 0.0, turns filling off, but fillType and
              // fillColor are still written.
              writeShapeProperty(pHandler, "fFilled", color.alpha() == 0.0 ? "0" : "1");
              writeShapeProperty(pHandler, "fillType", "0");
              writeShapeProperty(pHandler, "fillColor", ole + "");
            }
          }

          break;
        case PropertyConstants.kCSS_ContentRotation:
          {
            // Rounded to whole degrees. Each branch accepts ±20 around 0, 90 or 270. The angle is
            // first brought into 0..359, so 340..359 and negative angles such as -90 match the
            // equivalent branch.
            int deg = (int) Math.round(pProperty.getPropertyAsAngle(Units.DEG));
            int norm = ((deg % 360) + 360) % 360;

            // Examples: 350 gives norm 350 and min(350, 10) = 10, so 0 is written. -90 gives norm
            // 270, so 3 is written. 45 fails all three tests (45, 45 and 225 are over 20), so it
            // is logged and nothing is written.
            if (Math.min(norm, 360 - norm) <= 20)
              writeShapeProperty(pHandler, "txflTextFlow", "0");
            else if (Math.abs(norm - 90) <= 20)
              writeShapeProperty(pHandler, "txflTextFlow", "2");
            else if (Math.abs(norm - 270) <= 20)
              writeShapeProperty(pHandler, "txflTextFlow", "3");
            else
              logMessage(-174, "unsupported value for textbox content flow rotation: " +
                         deg + "deg (only 0deg, 90deg and 270deg are supported) -  discarded");
          }

          break;

        default:
          // ignore
          break;
      }
    }
    catch (IOException e)
    {
      // Callers see only UpcastException.
      throw new UpcastException(e);
    }

    return true;
  }

  public void render(Writer pHandler, int pDepth) throws UpcastException
  {
    logRenderEnter();

    int defaultWidth = 2880; // twips = 2 inch
    int defaultHeight = 2160; // twips = 1.5 inch

    // Clears the border state, so a repeated render does not start from values gathered earlier.
    borderStyle = null;
    borderColor = -1;
    borderWidth = -1;

    String frame_position = getProperties().getPropertyAsString(PropertyConstants.kCSS_Position, "static");
    String frame_float = getProperties().getPropertyAsString(PropertyConstants.kCSS_Float, "none");
    // Each reads a property as twips, with Integer.MIN_VALUE when it is absent. Only the variable
    // names tie them to sides below.
    int frame_spacing_left = getProperties().getPropertyAsTwips(75, Integer.MIN_VALUE);
    int frame_spacing_right = getProperties().getPropertyAsTwips(78, Integer.MIN_VALUE);
    int frame_spacing_top = getProperties().getPropertyAsTwips(76, Integer.MIN_VALUE);
    int frame_spacing_bottom = getProperties().getPropertyAsTwips(77, Integer.MIN_VALUE);

    // determine frame width and height
    int frame_width = getProperties().getPropertyAsTwips(PropertyConstants.kCSS_Width, Integer.MIN_VALUE);
    // Integer.MIN_VALUE marks an absent width or height. The defaults then replace it in the
    // written size, and fFitShapeToText is set.
    int frame_height = getProperties().getPropertyAsTwips(PropertyConstants.kCSS_Height, Integer.MIN_VALUE);

    String frame_display = getProperties().getPropertyAsString(PropertyConstants.kCSS_Display, "inline-block");
    String frame_size = "none";
    String frame_text_direction = getProperties().getPropertyAsString(PropertyConstants.kCSS_Direction, "ltr");

    // determine left / right / bottom frame coordinates
    // check text direction / default direction is LTR (!)
    int frame_left;
    int frame_right;
    int frame_bottom;
    int frame_zindex = getProperties().getPropertyAsInt(PropertyConstants.kCSS_ZIndex, 0);
    // True when any ancestor is a page header; it is written as shpfhdr 1.
    boolean nested_frame = findAncestorOfType(new Class[]
    {
      RTFOPageheader.class
    }) != null ? true : false;

    // An explicit Integer.MIN_VALUE z-index is treated as 0.
    if (frame_zindex == Integer.MIN_VALUE)
      frame_zindex = 0;

      // LTR text direction
    if (frame_text_direction.equals("ltr"))
    {
      // left coordinate
      if ((frame_spacing_left == Integer.MIN_VALUE) && (frame_spacing_bottom == Integer.MIN_VALUE))
      {
        // With neither offset set, frame_left is 0. Example in LTR: frame_spacing_left absent and
        // frame_spacing_bottom 500 gives frame_left -500. When both are present, LTR takes
        // frame_spacing_left but RTL takes -frame_spacing_bottom.
        frame_left = 0;
        frame_right = -frame_left;
      }
      else if (frame_spacing_left == Integer.MIN_VALUE)
      {
        frame_left = -frame_spacing_bottom;
      }
      else if (frame_spacing_bottom == Integer.MIN_VALUE)
      {
        frame_left = frame_spacing_left;
        frame_right = -frame_left;
      }
      else
      {
        frame_left = frame_spacing_left;
        frame_right = -frame_left;
      }

      // top coordinate
      if ((frame_spacing_right == Integer.MIN_VALUE) && (frame_spacing_top == Integer.MIN_VALUE))
      {
        // frame_bottom negates whichever of frame_spacing_right and frame_spacing_top is present,
        // and is 0 with neither. When both are present, LTR takes -frame_spacing_right and RTL
        // takes -frame_spacing_top.
        frame_bottom = 0;
      }
      else if (frame_spacing_right == Integer.MIN_VALUE)
      {
        frame_bottom = -frame_spacing_top;
      }
      else if (frame_spacing_top == Integer.MIN_VALUE)
      {
        frame_bottom = -frame_spacing_right;
      }
      else
      {
        frame_bottom = -frame_spacing_right;
      }
    }
    else
    // RTL text direction
    {
      // left coordinate
      if ((frame_spacing_left == Integer.MIN_VALUE) && (frame_spacing_bottom == Integer.MIN_VALUE))
      {
        // Matches the LTR branch except for the cases where both offsets are present.
        frame_left = 0;
        frame_right = -frame_left;
      }
      else if (frame_spacing_left == Integer.MIN_VALUE)
      {
        frame_left = -frame_spacing_bottom;
      }
      else if (frame_spacing_bottom == Integer.MIN_VALUE)
      {
        frame_left = frame_spacing_left;
        frame_right = -frame_left;
      }
      else
      {
        frame_left = -frame_spacing_bottom;
      }

      // top coordinate
      if ((frame_spacing_right == Integer.MIN_VALUE) && (frame_spacing_top == Integer.MIN_VALUE))
      {
        frame_bottom = 0;
      }
      else if (frame_spacing_right == Integer.MIN_VALUE)
      {
        frame_bottom = -frame_spacing_top;
      }
      else if (frame_spacing_top == Integer.MIN_VALUE)
      {
        frame_bottom = -frame_spacing_right;
      }
      else
      {
        frame_bottom = -frame_spacing_top;
      }
    }

    // force display to 'block' for absolute and fixed frames,
    // such frames do not float
    determineClear();
    // Example: position static with float left keeps its position but becomes block. It then takes
    // the positioning branch and gets fAllowOverlap 0. Any display other than inline-block, even
    // inline, also takes that branch.
    if ((frame_position.equals("fixed"))
            || (frame_position.equals("absolute")))
    {
      frame_display = "block";
      frame_float = "none";
    }

    // floating frames are rendered as 'block'
    if (!frame_float.equals("none"))
      frame_display = "block";

    try
    {

      // Reset before any shape content is written, so the children rendered below begin at table
      // depth 0 and zero left indent in the shared state stack.
      getStateStack().setTableNesting(0); // overwrite leftindent set by
      // nested tables or lists
      getStateStack().setLeftIndentInTwips(0);
      // Groups nest as outer { shp, shpinst { ..., shptxt { children } }, shprslt { placeholder }
      // }. Each writeOpenGroup must be matched by the close that follows it, or the RTF nesting
      // breaks.
      writeOpenGroup(pHandler);

      writeRTFControl(pHandler, "shp");
      writeOpenGroup(pHandler);
      writeRTFControlAsterisk(pHandler, "shpinst");
      writeRTFControl(pHandler, "shpfhdr", nested_frame ? 1 : 0);

      // if frameset is not absolute or fixed, render shape as INLINE
      if (frame_display.equals("inline-block"))
      {
        // define position anchor
        // inline frames are rendered WITHOUT \shpx, \shpy,
        // and with \shpbxignore, \shpbypara
        // and render as box
        // \shpleft0\shpright...\shptop0\shpbottom...

        writeRTFControl(pHandler, "shpleft", 0L);
        writeRTFControl(pHandler, "shptop", 0L);
        // Left and top are 0, so shpright and shpbottom carry the size. Example: no width and
        // height 1440 give 0, 0, 2880, 1440.
        writeRTFControl(pHandler, "shpright",
                        frame_width == Integer.MIN_VALUE ? defaultWidth : frame_width);
        writeRTFControl(pHandler, "shpbottom",
                        frame_height == Integer.MIN_VALUE ? defaultHeight : frame_height);

        // coordinates relative to paragraph and column
        writeRTFControl(pHandler, "shpbypara");
        writeRTFControl(pHandler, "shpbyignore");
        writeRTFControl(pHandler, "shpbxcolumn");
        writeRTFControl(pHandler, "shpbxignore");

        // wrap shape around text
        writeRTFControl(pHandler, "shpwr", 1L);

        // horizontal and vertical position
        writeShapeProperty(pHandler, "posrelh", "3");
        writeShapeProperty(pHandler, "posrelv", "3");

        writeShapeProperty(pHandler, "posh", "1");

        writeShapeProperty(pHandler, "posv", "3");

        // behind or in front of text
        if (frame_zindex >= 0)
        {
          // A z-index of 0 or more puts the shape in front of the text, with shpz equal to the
          // z-index. A negative one puts it behind, offset by the document minimum; for example,
          // -1 with a minimum of 100 gives shpz 99.
          writeRTFControl(pHandler, "shpfblwtxt", 0L);
          writeShapeProperty(pHandler, "fBehindDocument", "0");
          writeRTFControl(pHandler, "shpz", frame_zindex);
        }
        else
        {
          writeRTFControl(pHandler, "shpfblwtxt", 1L);
          writeShapeProperty(pHandler, "fBehindDocument", "1");
          writeRTFControl(pHandler, "shpz", frame_zindex + getOwnerDocument().getMinimumZIndex());
        }
      }
      else
      {
        // frame is block -> render frame size and position values
        renderShapePositioningProperties(pHandler, new ShapeProperties(this, true),
                frame_width == Integer.MIN_VALUE
                ? defaultWidth : frame_width,
                frame_height == Integer.MIN_VALUE
                ? defaultHeight : frame_height,
                frame_left, true);

      }

      // shapType: "201" for rectangles (Word 97) and "202" for textboxes (Word 97)
      writeShapeProperty(pHandler, "shapeType", "202");

      // floating frames must not overlap
      if (!frame_float.equals("none"))
        writeShapeProperty(pHandler, "fAllowOverlap", "0");

      // size shape to text?
      if ((frame_width == Integer.MIN_VALUE)
              || (frame_height == Integer.MIN_VALUE))
        writeShapeProperty(pHandler, "fFitShapeToText", "1");

      // further shape properties
      getProperties().render(pHandler, pDepth);

      // shape text
      writeOpenGroup(pHandler);
      // renderId is called with true before the children and with false after them, so the shape
      // text is bracketed by this node's id.
      writeRTFControl(pHandler, "shptxt");
      renderId(pHandler, pDepth, true);
      renderChildren(pHandler, pDepth);
      renderId(pHandler, pDepth, false);
      writeCloseGroup(pHandler);
      // Closes the shpinst group opened after shp.
      writeCloseGroup(pHandler);

      // placeholder for viewers not supporting shape fields
      writeOpenGroup(pHandler);
      // Only read by viewers that do not handle the shape instruction.
      writeRTFControl(pHandler, "shprslt");
      writeText(pHandler, "[[TEXTBOX PLACEHOLDER - use Word 97 or later for correct display!]]", 0);
      writeCloseGroup(pHandler);

      // Closes the outer group opened before shp.
      writeCloseGroup(pHandler);

      // force WinWord97 to omit currently active paragraph mark
      RTFOParagraph lastParagraph = findLastParagraphStart();
      // When no paragraph start is found, nothing is suppressed.
      if (lastParagraph != null)
      {
        lastParagraph.suppressParSymbol();
      }

    }
    catch (IOException e)
    {
      throw new UpcastException(e);
    }

    // Reached only when no IOException was thrown.
    logRenderExit();
  }

  /**
   * Each append method builds its child with this textbox's owner document, adds it through
   * appendChild and casts the result back to the created type.
   */
  public RTFOParagraph appendParagraph() throws UpcastException
  {
    return (RTFOParagraph) appendChild(new RTFOParagraph(getOwnerDocument()));
  }

  public RTFOList appendList() throws UpcastException
  {
    return (RTFOList) appendChild(new RTFOList(getOwnerDocument()));
  }

  public RTFOTable appendTable() throws UpcastException
  {
    return (RTFOTable) appendChild(new RTFOTable(getOwnerDocument()));
  }

  public RTFOReference appendReference(String pRefId, String pText) throws UpcastException
  {
    return (RTFOReference) appendChild(new RTFOReference(getOwnerDocument(), pRefId, pText));
  }

  public RTFOLink appendLink(String pType, String pShow, String pHref) throws UpcastException
  {
    return (RTFOLink) appendChild(new RTFOLink(getOwnerDocument(), pType, pShow, pHref));
  }

  public RTFOObject appendObject(String pName, String pType) throws UpcastException
  {
    return (RTFOObject) appendChild(new RTFOObject(getOwnerDocument(), pName, pType));
  }

  public RTFOTarget appendTarget(String pName) throws UpcastException
  {
    return (RTFOTarget) appendChild(new RTFOTarget(getOwnerDocument(), pName));
  }

  public RTFOEndTarget appendEndTarget(String pName) throws UpcastException
  {
    return (RTFOEndTarget) appendChild(new RTFOEndTarget(getOwnerDocument(), pName));
  }

  public RTFOImage appendImage(String pExternalGraphic, String pImageTypeCmdName) throws UpcastException
  {
    return (RTFOImage) appendChild(new RTFOImage(getOwnerDocument(), pExternalGraphic, pImageTypeCmdName));
  }
}
