/*
 * Turns one image element into RTF, either as a field or shape that points at the image file, or
 * as the image bytes written in hex inside a pict group. render drives the work: it reads the
 * error-handling parameters, loads the file through ImageInformation, fills the image string and
 * the size and resolution fields for each handled image type, and then picks renderReferenced,
 * renderEmbedded or renderEmbeddedInShape. Each of those paths builds the ShapeProperties in sp
 * and calls calculateImageProperties, which combines the requested CSS width, height and min/max
 * limits with the original size. That yields the final twip size and scalingFactor, which
 * writeImageSize then emits. The path chosen depends on isInShape and shapeWrappingAllowed, and
 * only initializeTree sets those.
 */
package de.lanrovia.downcast.rtflib;

import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.JimiWriter;
import com.sun.jimi.core.options.JPGOptions;

import de.lanrovia.common.Constants;
import de.lanrovia.downcast.rtflib.util.ShapeProperties;
import de.lanrovia.upcast.modules.context.RtfExporter;
import de.lanrovia.util.Units;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.graphics.ImageInformation;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.style.engine.constants.PropertyConstants;
import de.lanrovia.util.style.val.CSSValue;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringBufferInputStream;
import java.io.Writer;

/**
 * Image node of the RTF object tree; its non-static fields act as scratch state that render fills
 * in and the private render helpers then read, so one render call is expected to run from start to
 * end before any of those helpers.
 */
public class RTFOImage extends RTFOShapeBase
{
  //==============================================================================

  /**
   * <p>constructor for <code>RTFOImage</code>.</p>
   *
   * @param master
   * @param imageURL URL specifying the location of the image file.
   * @param referenced whether the image is to be referenced or embedded
   *
   * @throws UpcastException
   */
  public RTFOImage(RTFODocument master, String imageURL, String referenced)
    throws UpcastException
  {
    super(master);

    // Kept for loading the image and for every error text and log message; a reference is resolved
    // through DiskFile later.
    this.locationURL = imageURL;
    getLogger().debug("handling image from " + imageURL);

    // Only the exact, case-sensitive value "reference" makes the image referenced, and any other
    // value embeds it; a null argument throws a NullPointerException here.
    if (referenced.equals("reference"))
      this.referencedImage = true;
    else
      this.referencedImage = false;
  }

  //==============================================================================

  protected String getUserClassName()
  {
    return "Image";
  }

  //==============================================================================

  /**
   * <p>initializes the image's property list.</p>
   *
   * @throws UpcastException
   */
  protected void initialize()
    throws UpcastException
  {
    setProperties(new RTFOPropertyList(getOwnerDocument(), this, true));
  }

  //==============================================================================

  /**
   * determine the image's context
   *
   * @throws UpcastException
   */
  protected void initializeTree()
    throws UpcastException
  {
    // Walks up from this node itself through its parents and stops at the first textbox, footnote,
    // header, footer, annotation or shape container, so only the nearest such container decides
    // the flags.
    boolean in = true;

    for (RTFOBase current = this; in && current != null; current = current.getParent())
    {
      if (current instanceof RTFOTextbox)
      {
        in = false;
        shapeWrappingAllowed = false; // images inside a textbox are not wrapped
      }
      else if (   current instanceof RTFOFootnote
               || current instanceof RTFOPageheader
               || current instanceof RTFOPagefooter
               || current instanceof RTFOAnnotation)
      {
        in = false;
      }
      else if (current instanceof RTFOShape)
      {
        in = false;
        // Marks the image so that render takes renderEmbeddedInShape and refuses the reference
        // mode.
        isInShape = true;
      }
    }
  }

  //==============================================================================

  public boolean renderProperty(Writer writer, int indent, RTFOProperty prop)
    throws UpcastException
  {
    // Stays false, so the method returns true only for the four offset properties and false for
    // all others.
    final boolean needed = false;

    try
    {
      switch(prop.getKind())
      {
        // Left and right margins become shape wrap distances converted to EMU; inline-block images
        // write no wrap distance. This reads sp.display, so sp must have been set by one of the
        // render paths before this method is used.
        case PropertyConstants.kCSS_MarginLeft:
          if (!sp.display.equals("inline-block"))
          {
            // Integer.MIN_VALUE marks a margin with no value, which falls back to
            // Constants.kDefaultWrapDistance instead of being written as a length.
            if (prop.getPropertyAsTwips() == Integer.MIN_VALUE)
              writeShapeProperty(writer, "dxWrapDistLeft", "" + Constants.kDefaultWrapDistance);
            else
              writeShapeProperty(writer, "dxWrapDistLeft", "" + prop.getPropertyAsLength(Units.EMU));
          }
          break;

        case PropertyConstants.kCSS_MarginRight:
          if (!sp.display.equals("inline-block"))
          {
            if (prop.getPropertyAsTwips() == Integer.MIN_VALUE)
              writeShapeProperty(writer, "dxWrapDistRight", "" + Constants.kDefaultWrapDistance);
            else
              writeShapeProperty(writer, "dxWrapDistRight", "" + prop.getPropertyAsLength(Units.EMU));
          }
          break;

        case PropertyConstants.kCSS_MarginTop:
          // Unlike left and right, top and bottom have no fallback for a missing value; the length
          // is written as returned.
          if (!sp.display.equals("inline-block"))
            writeShapeProperty(writer, "dyWrapDistTop", "" + prop.getPropertyAsLength(Units.EMU));
          break;

        case PropertyConstants.kCSS_MarginBottom:
          if (!sp.display.equals("inline-block"))
            writeShapeProperty(writer, "dyWrapDistBottom", "" + prop.getPropertyAsLength(Units.EMU));
          break;

        // The four offset properties write nothing here and are the only ones that make the method
        // return true.
        case PropertyConstants.kCSS_Top:
        case PropertyConstants.kCSS_Right:
        case PropertyConstants.kCSS_Bottom:
        case PropertyConstants.kCSS_Left:
          return true;

        default:
          break;
      }
    }
    catch (IOException e)
    {
      // IOExceptions from the writer are wrapped so that callers only deal with UpcastException.
      throw new UpcastException(e);
    }

    return needed;
  }

  //==============================================================================

  /**
   * <p>renders the image into RTF-Stream.</p>
   *
   * @param writer stream where the content is written to.
   * @param indent current indentlevel. indenting is done for easier human readability, it has no meaning to the RTF-format
   *
   * @throws UpcastException
   */

  public void render(Writer writer, int indent)
    throws UpcastException
  {
    logRenderEnter();

    // A signalling value of "error" (case ignored) gives message type 1 for the log calls below;
    // any other value gives 2.
    final String kImageErrorSignallingDefault = "error";
    final String kImageErrorSignalling = getModule().getParameterStringResolve("ImageErrorSignalling", kImageErrorSignallingDefault);
    final int kMessageType = kImageErrorSignalling.equalsIgnoreCase("error") ? 1 : 2;

    // Revision data is fetched once so that the same object brackets the whole image output at
    // start and end.
    RevisionData revisionData = getRevdataForRendering();

    // configure image error handling
    final String kImageErrorHandlingDefault = RtfExporter.OutputDetail.DETAILS.name();
    // The parameter is upper-cased and mapped with Enum.valueOf, so it must match an OutputDetail
    // constant such as DETAILS, IMAGE, FILENAME, FILEPATH or DISCARD; any other name throws
    // IllegalArgumentException.
    final String kImageErrorHandling = getModule().getParameterStringResolve("ImageErrorHandling", kImageErrorHandlingDefault).toUpperCase();
    this.imageErrorHandling = RtfExporter.OutputDetail.valueOf(kImageErrorHandling);

    try
    {
      // Output order is revision start, id start, image body, id end, revision end; the end steps
      // mirror these two opening steps.
      renderRevisionStart(writer, revisionData, true);
    }
    catch (IOException e) {
      throw new UpcastException(e);
    }

    renderId(writer, indent, true);

    if (referencedImage == true)
    {
      // images inside shapes cannot be referenced
      if (isInShape)
      {
        // In a shape, reference mode only logs this message, and no image or text is written
        // between the id markers.
        logMessage(-199, new Object[]
            {
              "images in shapes must be embedded (references using INCLUDEPICTURE are not supported)"
            });
      }
      else
        renderReferenced(writer, indent);
    }
    else
    {
      // Resolution used for pixel images that carry none, and for images re-encoded as JPEG; it
      // defaults to 96 dpi.
      final int kDefaultPixmapResolution = (int) getModule().getParameterDouble("DefaultPixmapResolution", 96.0);

      // Loads and analyses the image; its read and type flags decide below whether anything real
      // can be embedded.
      ImageInformation ii =
        new ImageInformation(locationURL, null, null, kDefaultPixmapResolution, getLogger());

      // The original outcome is kept in fields before any placeholder swap, so renderEmbedded can
      // still tell that the first read failed.
      errorMessage = ii.getErrorMessage();
      origRead = ii.isImageRead();
      origTypeAnalyzed = ii.isImageTypeFromImageAnalyzed();

      // A failed read or a failed type analysis logs the same message with the URL and the
      // reader's error text.
      if (!origRead || !origTypeAnalyzed)
      {
        logMessage(
            kMessageType, -105, new Object[]
            {
              locationURL, errorMessage
            });
      }

      // With IMAGE handling, a failed read is replaced by the bundled missing-image picture, and a
      // read file of unknown type by the unsupported-image picture. The origRead and
      // origTypeAnalyzed values still describe the first file.
      if (imageErrorHandling == RtfExporter.OutputDetail.IMAGE)
      {
        if (!origRead)
          ii = new ImageInformation("jar:!/de/lanrovia/downcast/resources/missing-image-256x256.png", null, null, kDefaultPixmapResolution, getLogger());
        else if (!origTypeAnalyzed)
          ii = new ImageInformation("jar:!/de/lanrovia/downcast/resources/unsupported-image-256x256.png", null, null, kDefaultPixmapResolution, getLogger());
      }

      // Only a read and analysed image gets its data copied; each type branch sets imageType plus
      // the size fields that calculateImageProperties uses later.
      if (ii.isImageRead() && ii.isImageTypeFromImageAnalyzed())
      {
        if (ii.getImageTypeFromImage() == 1)
        {
          // Type 1 is re-encoded as JPEG at the default resolution and then handled as type 3. If
          // the conversion fails, image is null, message -104 is logged, and only the error text
          // can be written later.
          image = convertToJPEG(ii.getImageAsString(), kDefaultPixmapResolution, kDefaultPixmapResolution);
          imageType = 3;
          originalImageWidth_inPixel = ii.getImagePixelWidthFromImage();
          originalImageHeight_inPixel = ii.getImagePixelHeightFromImage();
          resolutionXdpi = kDefaultPixmapResolution;
          resolutionYdpi = kDefaultPixmapResolution;

          if (image == null)
            logMessage(kMessageType, -104, new Object[] { locationURL });
        }
        else if (ii.getImageTypeFromImage() == 4)
        {
          // Type 4 keeps the raw data when the file gives no inch size, leaving the twip fields at
          // -1 so the size falls back to a one-inch square.
          image = ii.getImageAsString();
          imageType = ii.getImageTypeFromImage();

          if (ii.getImageHeightFromImage_inInch() == 0.0 || ii.getImageWidthFromImage_inInch() == 0.0)
          {
            // no size information available
          }
          else
          {
            // With an inch size, the data is rewritten through rewriteWMFstring using the current
            // resolution fields, and the twip size is truncated from the reported value.
            image = ImageInformation.rewriteWMFstring(ii.getImageAsBytes(), resolutionXdpi, resolutionYdpi);
            imageWidthFromImage_inInch = ii.getImageWidthFromImage_inInch();
            imageHeightFromImage_inInch = ii.getImageHeightFromImage_inInch();
            originalImageWidth_inTwips = (int) ii.getImageWidthFromImage_inTwips();
            originalImageHeight_inTwips = (int) ii.getImageHeightFromImage_inTwips();
          }
        }
        else if (ii.getImageTypeFromImage() == 6)
        {
          // Type 6 takes its inch and twip size directly from the file; writeImageSize later
          // scales it by comparing inches.
          image = ii.getImageAsString();
          imageType = ii.getImageTypeFromImage();

          imageWidthFromImage_inInch = ii.getImageWidthFromImage_inInch();
          imageHeightFromImage_inInch = ii.getImageHeightFromImage_inInch();
          originalImageWidth_inTwips = (int) ii.getImageWidthFromImage_inTwips();
          originalImageHeight_inTwips = (int) ii.getImageHeightFromImage_inTwips();
        }
        else if(ii.getImageTypeFromImage() == 3 || ii.getImageTypeFromImage() == 2)
        {
          image = ii.getImageAsString();
          imageType = ii.getImageTypeFromImage();

          // When both resolutions are 0, the file has no resolution, so the default one is assumed
          // and also written into the JPEG or PNG data. This keeps the size in the data consistent
          // with the size computed here.
          if (ii.getResolutionXdpi() == 0 && ii.getResolutionYdpi() == 0)
          {
            originalImageWidth_inPixel = ii.getImagePixelWidthFromImage();
            originalImageHeight_inPixel = ii.getImagePixelHeightFromImage();
            resolutionXdpi = kDefaultPixmapResolution;
            resolutionYdpi = kDefaultPixmapResolution;

            // update the resolution in case the image does not have one yet
            if (ii.getImageTypeFromImage() == 3)
            {
              image = ImageInformation.rewriteJPEGstring(ii.getImageAsBytes(), resolutionXdpi, resolutionYdpi);
            }
            else if (ii.getImageTypeFromImage() == 2)
            {
              image = ImageInformation.rewritePNGstring(ii.getImageAsBytes(), resolutionXdpi, resolutionYdpi);
            }
          }
          else
          {
            // With a resolution in the file, the pixel size and dpi values are used unchanged;
            // calculateImageProperties turns them into twips.
            originalImageWidth_inPixel = ii.getImagePixelWidthFromImage();
            originalImageHeight_inPixel = ii.getImagePixelHeightFromImage();
            resolutionXdpi = ii.getResolutionXdpi();
            resolutionYdpi = ii.getResolutionYdpi();
          }
        }
        else if (ii.getImageTypeFromImage() == 5)
        {
          // skip the 512 byte header
          image = ii.getImageAsString().substring(512);
          // Type 5 fills pixel, inch and rounded twip sizes, so the twip branch of
          // calculateImageProperties is the one used.
          imageType = ii.getImageTypeFromImage();
          originalImageWidth_inPixel = ii.getImagePixelWidthFromImage();
          originalImageHeight_inPixel = ii.getImagePixelHeightFromImage();

          imageWidthFromImage_inInch = ii.getImageWidthFromImage_inInch();
          imageHeightFromImage_inInch = ii.getImageHeightFromImage_inInch();

          originalImageWidth_inTwips = (int) Math.round(ii.getImageWidthFromImage_inTwips());
          originalImageHeight_inTwips = (int) Math.round(ii.getImageHeightFromImage_inTwips());
          resolutionXdpi = ii.getResolutionXdpi();
          resolutionYdpi = ii.getResolutionYdpi();
        }

        // Both readable images and unreadable ones (unless handling is DISCARD) go through the
        // same embed method; with image still null, that method writes only the configured error
        // text.
        if (isInShape)

          renderEmbeddedInShape(writer, indent);
        else
          renderEmbedded(writer, indent);
      }
      else if (imageErrorHandling != RtfExporter.OutputDetail.DISCARD)
      {
        // render anyway, so that the error text is written
        if (isInShape)
          renderEmbeddedInShape(writer, indent);
        else
          renderEmbedded(writer, indent);
      }
    }

    // Closes the id and revision markers in reverse order of opening, even when the image body
    // wrote nothing.
    renderId(writer, indent, false);

    try
    {
      renderRevisionEnd(writer, revisionData, true);
    }
    catch (IOException e) {
      throw new UpcastException(e);
    }

    logRenderExit();
  }

  //==============================================================================

  /**
   * @param writer
   * @param indent
   *
   * @throws UpcastException
   */
  private void renderEmbeddedInShape(Writer writer, int indent)
    throws UpcastException
  {
    // get all the values so we can reference
    // them easily.
    long top = Math.round(getUnitConverter().convert(getElementAttr("y", "0pt"), 5));
    // Position and size come from the element's x, y, width and height attributes, rounded to
    // whole units after conversion.
    long left = Math.round(getUnitConverter().convert(getElementAttr("x", "0pt"), 5));
    long width = Math.round(getUnitConverter().convert(getElementAttr("width", "0tw"), 5));
    long height = Math.round(getUnitConverter().convert(getElementAttr("height", "0tw"), 5));
    int zindex = Integer.parseInt(getElementAttr("z-index", "0"));
    boolean inFooter = findAncestorOfType(new Class[]{RTFOPageheader.class}) != null;

    // Positive attribute sizes override the CSS width and height in twips, so
    // calculateImageProperties picks them up as the requested size.
    if (width > 0)
      getProperties().setProperty(PropertyConstants.kCSS_Width, CSSValue.createLength(width, Units.TW));
    if (height > 0)
      getProperties().setProperty(PropertyConstants.kCSS_Height, CSSValue.createLength(height, Units.TW));

    // Wrapping is always allowed for the in-shape ShapeProperties, whatever shapeWrappingAllowed
    // says.
    sp = new ShapeProperties(this, true);

    try {

      // Must run before the rel* values are written, because it sets the final desired size used
      // for relRight and relBottom.
      calculateImageProperties();

      writeOpenGroup(writer);
      writeRTFControl(writer, "shp");

      writeOpenGroup(writer);
      writeRTFControlAsterisk(writer, "shpinst");

      // Example: x 100, y 200 and a final size of 1440 by 720 give relLeft 100, relTop 200,
      // relRight 1540 and relBottom 920.
      writeShapeProperty(writer, "relLeft", left);
      writeShapeProperty(writer, "relTop", top);
      writeShapeProperty(writer, "relBottom", top + desiredHeightFromXML_inTwips);
      writeShapeProperty(writer, "relRight", left + desiredWidthFromXML_inTwips);


      // A z-index of 0 or more places the shape in front of the text with shpz unchanged.
      if (sp.zIndex >= 0)
      {
        writeRTFControl(writer, "shpfblwtxt", 0L);
        writeShapeProperty(writer, "fBehindDocument", "0");

        writeRTFControl(writer, "shpz", sp.zIndex);
      }
      else // (sp.zIndex < 0) // behind the text
      {
        writeRTFControl(writer, "shpfblwtxt", 1L);
        writeShapeProperty(writer, "fBehindDocument", "1");

        // A negative z-index moves the shape behind the text; shpz is offset by the document's
        // minimum z-index.
        writeRTFControl(writer, "shpz", sp.zIndex + getOwnerDocument().getMinimumZIndex());
      }

      writeShapeProperty(writer, "shapeType", "75");
      writeShapeProperty(writer, "wzDescription", getElementAttr("description", ""));

      // insert image properties
      writeOpenGroup(writer);
      // The picture is stored as the value of the shape property named pib, written as nested sp,
      // sn and sv groups.
      writeRTFControl(writer, "sp");
        writeOpenGroup(writer);
          writeRTFControl(writer, "sn");
          writeText(writer, "pib", 0);
        writeCloseGroup(writer);
        writeOpenGroup(writer);
          writeRTFControl(writer, "sv");

          // With no image data, no pict group is written, and only the error text below fills the
          // sv group.
          if (image != null)
          {
            writeNewline(writer);

            writeOpenGroup(writer);
              writeRTFControl(writer, "pict");

               writeNewline(writer);
               writeRTFControl(writer, "piccropl", 0L);
               writeRTFControl(writer, "piccropr", 0L);
               writeRTFControl(writer, "piccropt", 0L);
               writeRTFControl(writer, "piccropb", 0L);

               writeImageSize(writer);

               writeLiteral(writer, " ");

               // write image
               StringBuffer pictBuffer = new StringBuffer();

               // Each char of image carries one byte in its low 8 bits and becomes two hex digits;
               // 0xA7 becomes "a7".
               for(int i = 0; i < image.length(); i++)
               {
                 char ch = image.charAt(i);

                 // Get low nibble code.
                 int value = (int)(ch & 0xFF);
                 // Masking with 0xFF drops any higher bits, so each char always maps to exactly
                 // two digits.
                 int lowNibble = (value & 0xF);

                 // Get high nibble code.
                 int highNibble = ((value & 0xF0) >> 4);

                 // Every 64 bytes (128 hex digits), the buffered line is flushed and a newline is
                 // written. At i == 0 the buffer is still empty, so the data starts on a new line.
                 if(i % 64 == 0)
                 {
                   writeLiteral(writer, pictBuffer.toString());
                   writeNewline(writer);
                   pictBuffer.setLength(0);
                 }

                 pictBuffer.append(hexTable[highNibble]);
                 pictBuffer.append(hexTable[lowNibble]);
               }

               // Writes the last partial line, which holds fewer than 64 bytes.
               if(pictBuffer.length() > 0)
               {
                 writeLiteral(writer, pictBuffer.toString());
                 writeNewline(writer);
               }

               pictBuffer = null;

            writeCloseGroup(writer);
          }

          // An image read failure or missing image data ends up here; with IMAGE handling the
          // placeholder picture already stands in, so no text is written.
          if(   !origRead  // we have an image error, but the handling is not "IMAGE" => just write message text
            || image == null)
          {
            if (imageErrorHandling == RtfExporter.OutputDetail.IMAGE)
            {
              // a placeholder image is used instead => nothing to write here
            }
            else
            {
              // DETAILS writes the URL and reader error, FILENAME writes only the file name,
              // FILEPATH writes the local path, and DISCARD writes nothing.
              switch(imageErrorHandling)
              {
                case DETAILS:
                  writeErrorText(writer, "IMAGE PLACEHOLDER for " + this.locationURL + " - error reading image: \"" + errorMessage + "\"", false);
                  break;

                case FILENAME:
                  DiskFile imageFile = new DiskFile(locationURL);
                  writeErrorText(writer, imageFile.getName(), false);
                  break;

                case FILEPATH:
                  imageFile = new DiskFile(locationURL);
                  writeErrorText(writer, imageFile.toLocalPathString(), false);
                  break;

                case DISCARD:
                default:
                  // nothing to write
                  break;
              }
            }
          }

        // Closes the sv and sp groups opened for the pib property.
        writeCloseGroup(writer);
      writeCloseGroup(writer);

      // insert Shape properties
      renderShapeParameters(writer, indent);

      // Closes shpinst; the empty shprslt group then follows inside shp.
      writeCloseGroup(writer); // shape properties

      writeOpenGroup(writer);
        writeRTFControl(writer, "shprslt");
      writeCloseGroup(writer);

      writeCloseGroup(writer); // shape
    }
    catch (IOException e) {
      throw new UpcastException(e);
    }
  }

  //==============================================================================

  private void writeImageSize(Writer writer)
    throws IOException
  {
    // Same signalling rule as in render: "error" gives message type 1, and anything else gives 2.
    final String kImageErrorSignallingDefault = "error";
    final String kImageErrorSignalling = getModule().getParameterStringResolve("ImageErrorSignalling", kImageErrorSignallingDefault);
    final int kMessageType = kImageErrorSignalling.equalsIgnoreCase("error") ? 1 : 2;

    // the size is written either as scaling percentage or as goal size
    final String kDefaultSizeWritingMode = "percentage";
    // The size-writing-mode attribute selects percentage scaling (the default, case ignored); any
    // other value writes goal sizes in twips.
    String sizeWritingMode = getElementAttr("size-writing-mode", kDefaultSizeWritingMode);
    boolean sizeScaleMode = sizeWritingMode.equalsIgnoreCase("percentage");

    // Each handled type writes its size controls followed by its blip keyword; any other type
    // writes only the configured error text and logs -106.
    switch(imageType)
    {
      case 2:
        if (sizeScaleMode)
        {
          // Percentage is desired divided by original twips; a 6000 tw request for a 12000 tw
          // original gives picscalex 50.
          writeRTFControl(writer, "picscalex", Math.round((double) desiredWidthFromXML_inTwips / origWidthTwips * 100));
          writeRTFControl(writer, "picscaley", Math.round((double) desiredHeightFromXML_inTwips / origHeightTwips * 100));
        }
        else
        {
          writeRTFControl(writer, "picwgoal", desiredWidthFromXML_inTwips);
          writeRTFControl(writer, "pichgoal", desiredHeightFromXML_inTwips);
        }

        writeRTFControl(writer, "pngblip");
        break;

      case 3:
        if (sizeScaleMode)
        {
          writeRTFControl(writer, "picscalex", Math.round((double) desiredWidthFromXML_inTwips / origWidthTwips * 100));
          writeRTFControl(writer, "picscaley", Math.round((double) desiredHeightFromXML_inTwips / origHeightTwips * 100));
        }
        else
        {
          writeRTFControl(writer, "picwgoal", desiredWidthFromXML_inTwips);
          writeRTFControl(writer, "pichgoal", desiredHeightFromXML_inTwips);
        }

        writeRTFControl(writer, "jpegblip");
        break;

      case 4:
        // Type 4 always writes 100 percent scaling and derives picw and pich from the desired
        // twips using this fixed factor.
        writeRTFControl(writer, "picscalex", 100L);
        writeRTFControl(writer, "picscaley", 100L);

        writeRTFControl(writer, "picw", (int) (desiredWidthFromXML_inTwips * 1.76));
        writeRTFControl(writer, "pich", (int) (desiredHeightFromXML_inTwips * 1.76));

        writeRTFControl(writer, "wmetafile8");
        break;

      case 5:
        if (sizeScaleMode)
        {
          writeRTFControl(writer, "picscalex", Math.round((double) desiredWidthFromXML_inTwips / origWidthTwips * 100));
          writeRTFControl(writer, "picscaley", Math.round((double) desiredHeightFromXML_inTwips / origHeightTwips * 100));
        }
        else
        {
          writeRTFControl(writer, "picwgoal", desiredWidthFromXML_inTwips);
          writeRTFControl(writer, "pichgoal", desiredHeightFromXML_inTwips);
        }

        writeRTFControl(writer, "macpict");
        break;

      case 6:
      {
        // The desired twips are converted to inches and compared with the image's own inch size.
        // Multiplying by scalingFactor restores any halving done in calculateImageProperties.
        double widthInInch = getUnitConverter().convert(desiredWidthFromXML_inTwips, Units.TW, Units.IN);
        double heightInInch = getUnitConverter().convert(desiredHeightFromXML_inTwips, Units.TW, Units.IN);

        // Example: 2880 tw is 2 in; for a 4 in image that gives 50, or 100 when scalingFactor is
        // 2.
        writeRTFControl(writer, "picscalex", Math.round(widthInInch / imageWidthFromImage_inInch * 100.0 * scalingFactor));
        writeRTFControl(writer, "picscaley", Math.round(heightInInch / imageHeightFromImage_inInch * 100.0 * scalingFactor));

        writeRTFControl(writer, "emfblip");
        break;
      }

      default:
        // The type index also selects the file ending shown in the DETAILS text and in the log
        // message, so it must lie within fileEndingsTable.
        switch(imageErrorHandling)
        {
          case DETAILS:
            writeErrorText(writer, "image of type " + ImageInformation.fileEndingsTable[imageType] + " currently not supported", false);
            break;

          case FILENAME:
            DiskFile imageFile = new DiskFile(locationURL);
            writeErrorText(writer, imageFile.getName(), false);
            break;

          case FILEPATH:
            imageFile = new DiskFile(locationURL);
            writeErrorText(writer, imageFile.toLocalPathString(), false);
            break;

          case DISCARD:
          default:
            // nothing to write
            break;
        }

        logMessage(
            kMessageType, -106, new Object[]
            {
              ImageInformation.fileEndingsTable[imageType]
            });
        break;
    }
  }

  //==============================================================================

  private String convertToJPEG(String gifInString, int resX, int resY)
  {
    // The JPEG bytes collect in memory and are returned as a one-byte-per-char string, the same
    // form the hex writer expects.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    try
    {
      // The string is read back as bytes by StringBufferInputStream, which keeps only the low 8
      // bits of each char.
      Image gifImg = Jimi.getImage(new StringBufferInputStream(gifInString), 2);
      JimiWriter jw = Jimi.createJimiWriter(".jpg");
      JPGOptions options = new JPGOptions();
      // Full quality keeps conversion loss small, and the given dpi values are stored in the JPEG
      // output.
      options.setQuality(100);
      options.setDPIx(resX);
      options.setDPIy(resY);
      jw.setOptions(options);
      jw.setSource(gifImg);

      jw.putImage(baos);
      baos.close();

      // ISO-8859-1 maps each byte 0 to 255 to the char with the same code, so no byte is lost in
      // the string.
      return baos.toString("iso-8859-1");
    }
    catch (Exception e)
    {
      // A conversion error is only logged at debug level; the null result lets render log message
      // -104 instead.
      getLogger().debug("error converting GIF to JPG for " + this.locationURL + ": " + e.getMessage());
      return null;
    }
  }

  //==============================================================================

  /**
   * @param outstream
   * @param indent
   *
   * @throws UpcastException
   */
  private void renderReferenced(Writer outstream, int indent)
    throws UpcastException
  {
    // Reference mode respects shapeWrappingAllowed, so images in a textbox get no wrapping.
    sp = new ShapeProperties(this, shapeWrappingAllowed);

    try
    {
      // The reference always uses the local path form of the URL; an empty path logs -138 but
      // output still continues.
      DiskFile imageFile = new DiskFile(locationURL);
      String imagesource = imageFile.toLocalPathString();

      if (imagesource.length() == 0)
      {
        logMessage(-138, new Object[] { imagesource });
      }

      // Needed before choosing the output form, since imageSizeSpecified and the desired size come
      // from it.
      calculateImageProperties();

      // The system property is set to "true" unless it already has a value, so the shape form is
      // the default and can only be turned off by setting the property beforehand.
      System.setProperty("de.lanrovia.downcast.newimgrefrendering", System.getProperty("de.lanrovia.downcast.newimgrefrendering", "true"));
      // The shape form needs a known size (explicit, or read from the file) and a display other
      // than inline-block; otherwise an INCLUDEPICTURE field is written.
      if (Boolean.getBoolean("de.lanrovia.downcast.newimgrefrendering") && imageSizeSpecified && !sp.display.equals("inline-block"))
      {
        writeOpenGroup(outstream);
          writeRTFControl(outstream, "shp");

          writeOpenGroup(outstream);
            writeRTFControlAsterisk(outstream, "shpinst");

            // Positioning uses the final desired size and vDelta from calculateImageProperties.
            renderShapePositioningProperties(outstream, sp, desiredWidthFromXML_inTwips, desiredHeightFromXML_inTwips, vDelta, shapeWrappingAllowed);

            writeShapeProperty(outstream, "shapeType", "75");
            // The shape names the file through pibName instead of holding image bytes.
            writeShapeProperty(outstream, "pibName", imagesource);
            writeShapeProperty(outstream, "pibFlags", "14");
            writeShapeProperty(outstream, "wzDescription", getElementAttr("description", ""));

          writeCloseGroup(outstream); // shape object

          writeOpenGroup(outstream);
            writeRTFControl(outstream, "shprslt");
            // The result part holds a placeholder text that says to update fields so the linked
            // picture appears.
            writeErrorText(outstream, "IMAGE PLACEHOLDER for " + this.locationURL + " : update all fields to display", false);
          writeCloseGroup(outstream); // result of shape

        writeCloseGroup(outstream); // shape
      }
      else
      {
        // Backslashes in the path are doubled before it goes into the field instruction;
        // C:\img\a.png becomes C:\\img\\a.png.
        StringBuffer escapedImageSource = new StringBuffer();
        for (int i = 0; i < imagesource.length(); i++)
        {
          if (imagesource.charAt(i) == '\\')
            escapedImageSource.append("\\\\");
          else
            escapedImageSource.append(imagesource.charAt(i));
        }

        imagesource = escapedImageSource.toString();

        writeOpenGroup(outstream);
          writeRTFControl(outstream, "field");
          writeOpenGroup(outstream);
            writeRTFControlAsterisk(outstream, "fldinst");
            writeOpenGroup(outstream);
              // The field instruction is INCLUDEPICTURE followed by the quoted path.
              writeText(outstream, " INCLUDEPICTURE ", 0);
              writeText(outstream, "\"" + imagesource + "\"", 0);
              // Written literally, so the backslashes of the switches are already doubled in this
              // string.
              writeLiteral(outstream, " \\\\* MERGEFORMAT \\\\d ");
            writeCloseGroup(outstream);
          writeCloseGroup(outstream);
          // The field result is left empty.
          writeOpenGroup(outstream);
            writeRTFControl(outstream, "fldrslt");
          writeCloseGroup(outstream);
        writeCloseGroup(outstream);
      }
    }
    catch (IOException e) {
      throw new UpcastException(e);
    }
  }

  //==============================================================================

  /**
   * @param writer
   * @param indent
   *
   * @throws UpcastException
   */
  private void renderEmbedded(Writer writer, int indent)
    throws UpcastException
  {
    final String kImageErrorSignallingDefault = "error";
    final String kImageErrorSignalling = getModule().getParameterStringResolve("ImageErrorSignalling", kImageErrorSignallingDefault);
    final int kMessageType = kImageErrorSignalling.equalsIgnoreCase("error") ? 1 : 2;

    // sp is assigned before getProperties().render below, because renderProperty reads sp.display.
    sp = new ShapeProperties(this, shapeWrappingAllowed);

    try
    {
      // Must run before the positioning properties, since they are given the final desired size
      // and vDelta.
      calculateImageProperties();

      // Inline-block images get a shppict group with their properties inside the pict group; all
      // other display values get a full shape with the picture as the pib value.
      if(sp.display.equals("inline-block")) // use spattr:display="inline-block"
      {
        writeOpenGroup(writer);
          writeRTFControlAsterisk(writer, "shppict");
      }
      else // use all other spattrs than "inline-block" (e.g., "floating")
      {
        // Opens four groups here (shp, shpinst, sp, sv); the closing block at the end closes all
        // four and adds shprslt before the last.
        writeOpenGroup(writer);
          writeRTFControl(writer, "shp");

          writeOpenGroup(writer);
            writeRTFControlAsterisk(writer, "shpinst");

            renderShapePositioningProperties(writer, sp, desiredWidthFromXML_inTwips, desiredHeightFromXML_inTwips, vDelta, shapeWrappingAllowed);

            // Renders the property list inside shpinst, which writes the margin wrap distances
            // through renderProperty.
            getProperties().render(writer, indent);

            writeShapeProperty(writer, "shapeType", "75");
            writeShapeProperty(writer, "wzDescription", getElementAttr("description", ""));

            // insert image properties
            writeOpenGroup(writer);
              writeRTFControl(writer, "sp");
                writeOpenGroup(writer);
                  writeRTFControl(writer, "sn");
                  writeText(writer, "pib", 0);
                writeCloseGroup(writer);
                writeOpenGroup(writer);
                  writeRTFControl(writer, "sv");
      }

      // With no image data, no pict group is written, and only the error text below fills the open
      // group.
      if (image != null)
      {
        writeNewline(writer);
        writeOpenGroup(writer);
          writeRTFControl(writer, "pict");

          // For inline-block, the positioning, property list, shape type and description go into a
          // picprop group inside the pict group.
          if(sp.display.equals("inline-block"))
          {
            writeOpenGroup(writer);
              writeRTFControlAsterisk(writer, "picprop");
              renderShapePositioningProperties(writer, sp, desiredWidthFromXML_inTwips, desiredHeightFromXML_inTwips, vDelta, shapeWrappingAllowed);
              getProperties().render(writer, indent);
              writeShapeProperty(writer, "shapeType", "75");
              writeShapeProperty(writer, "wzDescription", getElementAttr("description", ""));
            writeCloseGroup(writer);
          }
          writeNewline(writer);

          writeRTFControl(writer, "piccropl", 0L);
          writeRTFControl(writer, "piccropr", 0L);
          writeRTFControl(writer, "piccropt", 0L);
          writeRTFControl(writer, "piccropb", 0L);

          // Needs imageType and the final desired size, so it comes after calculateImageProperties
          // and before the hex data.
          writeImageSize(writer);

          writeLiteral(writer, " ");

          // write image
          StringBuffer pictBuffer = new StringBuffer();

          for(int i = 0; i < image.length(); i++)
          {
            char ch = image.charAt(i);

            // Get low nibble code.
            int value = (int)(ch & 0xFF);
            int lowNibble = (value & 0xF);

            // Get high nibble code.
            int highNibble = ((value & 0xF0) >> 4);

            // Same line layout as the in-shape writer: the first flush writes an empty line, then
            // every 64 bytes start a new line.
            if(i % 64 == 0)
            {
              writeLiteral(writer, pictBuffer.toString());
              writeNewline(writer);
              pictBuffer.setLength(0);
            }

            pictBuffer.append(hexTable[highNibble]);
            pictBuffer.append(hexTable[lowNibble]);
          }

          if(pictBuffer.length() > 0)
          {
            writeLiteral(writer, pictBuffer.toString());
            writeNewline(writer);
          }

          pictBuffer = null;

        writeCloseGroup(writer);
      }

      // Here origRead is false after a failed first read, even when a placeholder picture was
      // loaded; with IMAGE handling that placeholder is the output, so no text is added.
      if(   !origRead  // we have an image error, but the handling is not "IMAGE" => just write message text
            || image == null)
      {
        if (imageErrorHandling == RtfExporter.OutputDetail.IMAGE)
        {
          // a placeholder image is used instead => nothing to write here
        }
        else
        {
          switch(imageErrorHandling)
          {
            case DETAILS:
              writeErrorText(writer, "IMAGE PLACEHOLDER for " + this.locationURL + " - error reading image: \"" + errorMessage + "\"", false);
              break;

            case FILENAME:
              DiskFile imageFile = new DiskFile(locationURL);
              writeErrorText(writer, imageFile.getName(), false);
              break;

            case FILEPATH:
              imageFile = new DiskFile(locationURL);
              writeErrorText(writer, imageFile.toLocalPathString(), false);
              break;

            case DISCARD:
            default:
              // nothing to write
              break;
          }
        }
      }

      // Inline-block closes only the shppict group; otherwise sv, sp and shpinst are closed, and
      // then shprslt and the shape group are written.
      if(sp.display.equals("inline-block"))
      {
        writeCloseGroup(writer);
      }
      else
      {
        writeCloseGroup(writer);
        writeCloseGroup(writer);
        writeCloseGroup(writer); // shape properties

        writeOpenGroup(writer);
          writeRTFControl(writer, "shprslt");
        writeCloseGroup(writer);

        writeCloseGroup(writer); // shape
      }
    }
    catch (IOException e) {
      throw new UpcastException(e);
    }
  }

  //==============================================================================

  /**
   * @throws UpcastException
   */
  private void calculateImageProperties()
    throws UpcastException
  {
    // Resets the per-render state, so repeated calls start from the same defaults.
    imageSizeSpecified = false;

    // the following factor is used to correct the image scaling for large images
    scalingFactor = 1;

    // read in requested image size: XML-attributes
    this.desiredWidthFromXML_inTwips =
        getProperties().getPropertyAsTwips(PropertyConstants.kCSS_Width, Integer.MIN_VALUE) == Integer.MIN_VALUE ? -1 : getProperties().getPropertyAsTwips(PropertyConstants.kCSS_Width, -1);

    // A property the lookup reports as Integer.MIN_VALUE becomes -1, which marks that dimension as
    // not requested.
    this.desiredHeightFromXML_inTwips =
        getProperties().getPropertyAsTwips(PropertyConstants.kCSS_Height, Integer.MIN_VALUE) == Integer.MIN_VALUE ? -1 : getProperties().getPropertyAsTwips(PropertyConstants.kCSS_Height, -1);

    // relative vertical shift
    this.vDelta = getProperties().getPropertyAsTwips(PropertyConstants.kCSS_MarginTop, 0);

    // An explicit size only counts as specified when both width and height were given.
    if (this.desiredHeightFromXML_inTwips != -1 && this.desiredWidthFromXML_inTwips != -1)
      imageSizeSpecified |= true;

    // limit the requested size to the largest short value
    if (desiredWidthFromXML_inTwips > 32767)
    {
      // Each requested dimension is clamped to 32767 twips with a log message; later steps may
      // still exceed it, which the halving loop at the end handles.
      logMessage(-109, new Object[]{"width", "height"});
      desiredWidthFromXML_inTwips = 32767;
    }

    if (desiredHeightFromXML_inTwips > 32767)
    {
      logMessage(-109, new Object[]{"height", "width"});
      desiredHeightFromXML_inTwips = 32767;
    }

    // Original twips are reset first so that a value left over from an earlier call is never
    // reused.
    origWidthTwips = -1;
    origHeightTwips = -1;

    // read in original image size: either from file as treated above or default path
    if (originalImageWidth_inTwips == -1) // was not read in from within the image
    {
      // Pixel sizes are used only when no twip size came from the file.
      if (originalImageWidth_inPixel != -1) // we have at least the pixel size
      {
        // Pixels divided by dpi, times 1440 twips per inch: 800 px at 96 dpi gives 12000 tw.
        origWidthTwips = (int) Math.round((double) originalImageWidth_inPixel / resolutionXdpi * 1440.0);
        origHeightTwips = (int) Math.round((double) originalImageHeight_inPixel / resolutionYdpi * 1440.0);

        imageSizeSpecified |= true;
      }
      else // we do not have *ANY* size information
      {
        // With no size at all, the original is taken as 1440 by 1440 twips (one inch square), and
        // imageSizeSpecified stays as set above.
        origWidthTwips = 1440;
        origHeightTwips = 1440;
      }
    }
    else
    {
      // A twip size read from the file takes precedence and counts as a known size.
      origWidthTwips = originalImageWidth_inTwips;
      origHeightTwips = originalImageHeight_inTwips;
      imageSizeSpecified |= true;
    }

    // complete missing requested dimensions from the original size and aspect
    if (desiredWidthFromXML_inTwips == -1 && desiredHeightFromXML_inTwips == -1)
    {
      // With no request, the original size is used; with one dimension given, the other follows
      // the original aspect ratio.
      desiredWidthFromXML_inTwips = origWidthTwips;
      desiredHeightFromXML_inTwips = origHeightTwips;
    }
    else if (desiredWidthFromXML_inTwips == -1)
    {
      // Example: height 4500 requested for a 12000 by 9000 original gives width round(4500 * 12000
      // / 9000) = 6000.
      desiredWidthFromXML_inTwips = (int) Math.round(desiredHeightFromXML_inTwips * ((double) origWidthTwips / origHeightTwips));
    }
    else if (desiredHeightFromXML_inTwips == -1)
    {
      desiredHeightFromXML_inTwips = (int) Math.round(desiredWidthFromXML_inTwips * ((double) origHeightTwips / origWidthTwips));
    }

    // the four property values
    int minW = getProperties().getPropertyAsTwips(PropertyConstants.kCSS_MinWidth, 0);
    // A missing min limit is 0 and a missing max limit is Integer.MAX_VALUE, so an absent limit
    // never triggers a branch.
    int minH = getProperties().getPropertyAsTwips(PropertyConstants.kCSS_MinHeight, 0);
    int maxW = getProperties().getPropertyAsTwips(PropertyConstants.kCSS_MaxWidth, Integer.MAX_VALUE);
    int maxH = getProperties().getPropertyAsTwips(PropertyConstants.kCSS_MaxHeight, Integer.MAX_VALUE);

    // Only one branch of the chain below applies, chosen in order: both over max, both under min,
    // conflicting limits, then a single dimension out of range.
    int lastChoiceW = desiredWidthFromXML_inTwips;
    int lastChoiceH = desiredHeightFromXML_inTwips;

    // now check how we needed to set the size in order to supply the min+max properties
    // aspect will be kept prior to min/max, stay kept after min/max, and be ignored if min and max are set and
    // do not agree with the original aspect.
    if (desiredWidthFromXML_inTwips > maxW && desiredHeightFromXML_inTwips > maxH && (double) maxW / desiredWidthFromXML_inTwips <= (double) maxH / desiredHeightFromXML_inTwips)
    {
      // When both exceed their max and width is the tighter one, width goes to maxW and height
      // keeps the aspect, raised to minH if needed. For 8000 by 4000 with maxW 4000 and maxH 3000,
      // this gives 4000 by 2000.
      lastChoiceW = maxW; lastChoiceH = (int) Math.round(Math.max(minH, (double) maxW * desiredHeightFromXML_inTwips / desiredWidthFromXML_inTwips));
    }
    else if (desiredWidthFromXML_inTwips > maxW && desiredHeightFromXML_inTwips > maxH && (double) maxW / desiredWidthFromXML_inTwips > (double) maxH / desiredHeightFromXML_inTwips)
    {
      lastChoiceW = (int) Math.round(Math.max(minW, (double) maxH * desiredWidthFromXML_inTwips / desiredHeightFromXML_inTwips)); lastChoiceH = maxH;
    }
    else if (desiredWidthFromXML_inTwips < minW && desiredHeightFromXML_inTwips < minH && (double) minW / desiredWidthFromXML_inTwips <= (double) minH / desiredHeightFromXML_inTwips)
    {
      lastChoiceW = (int) Math.round(Math.min(maxW, (double) minH * desiredWidthFromXML_inTwips / desiredHeightFromXML_inTwips)); lastChoiceH = minH;
    }
    else if (desiredWidthFromXML_inTwips < minW && desiredHeightFromXML_inTwips < minH && (double) minW / desiredWidthFromXML_inTwips > (double) minH / desiredHeightFromXML_inTwips)
    {
      lastChoiceW = minW;  lastChoiceH = (int) Math.round(Math.min(maxH, (double) minW * desiredHeightFromXML_inTwips / desiredWidthFromXML_inTwips));
    }
    else if (desiredWidthFromXML_inTwips < minW && desiredHeightFromXML_inTwips  > maxH)
    {
      // When width is below min and height above max, no aspect-keeping size fits, so both limits
      // are taken directly.
      lastChoiceW = minW; lastChoiceH = maxH;
    }
    else if (desiredWidthFromXML_inTwips > maxW && desiredHeightFromXML_inTwips < minH)
    {
      lastChoiceW = maxW; lastChoiceH = minH;
    }
    else if (desiredWidthFromXML_inTwips > maxW)
    {
      // Only width too large: width becomes maxW and height follows the aspect, but not below
      // minH. A 6000 by 4500 request with maxW 4000 gives 4000 by 3000.
      lastChoiceW = maxW; lastChoiceH = (int) Math.round(Math.max((double) maxW * desiredHeightFromXML_inTwips / desiredWidthFromXML_inTwips, minH));
    }
    else if (desiredWidthFromXML_inTwips < minW)
    {
      lastChoiceW = minW; lastChoiceH = (int) Math.round(Math.min((double) minW * desiredHeightFromXML_inTwips / desiredWidthFromXML_inTwips, maxH));
    }
    else if (desiredHeightFromXML_inTwips > maxH)
    {
      lastChoiceH = maxH; lastChoiceW = (int) Math.round(Math.max((double) maxH * desiredWidthFromXML_inTwips / desiredHeightFromXML_inTwips, minW));
    }
    else if (desiredHeightFromXML_inTwips < minH)
    {
      lastChoiceH = minH; lastChoiceW = (int) Math.round(Math.min((double) minH * desiredWidthFromXML_inTwips / desiredHeightFromXML_inTwips, maxW));
    }
    else
    {
      // Within all limits, the completed request is kept unchanged.
      lastChoiceW = desiredWidthFromXML_inTwips; lastChoiceH = desiredHeightFromXML_inTwips;
    }

    // now we know the final (min-max corrected) values:
    desiredWidthFromXML_inTwips = lastChoiceW;
    // From here on, the desired fields hold the final size that every render path and
    // writeImageSize use.
    desiredHeightFromXML_inTwips = lastChoiceH;

    // keep the size within short values by halving it and doubling the scaling factor
    while (desiredWidthFromXML_inTwips > 32767 || desiredHeightFromXML_inTwips > 32767)
    {
      // Sizes above 32767 twips are halved until both fit, and scalingFactor doubles each time.
      // 40000 by 20000 becomes 20000 by 10000 with factor 2; only the type 6 scaling in
      // writeImageSize multiplies it back.
      desiredWidthFromXML_inTwips = desiredWidthFromXML_inTwips >> 1;
      desiredHeightFromXML_inTwips = desiredHeightFromXML_inTwips >> 1;

      scalingFactor = scalingFactor << 1;
    }

    // The logged scaling is final width over original width, after any halving.
    getLogger().debug("final image size (w x h): " + desiredWidthFromXML_inTwips + "tw x " + desiredHeightFromXML_inTwips + "tw || original image size (w x h): " + origWidthTwips + "tw x "
                      + origHeightTwips + "tw (granularityfactor: " + scalingFactor + ", scaling: " + ((double) desiredWidthFromXML_inTwips / origWidthTwips) + ")");
  }

  //==============================================================================

  protected boolean isInlineElement()
  {
    return true;
  }

  //==============================================================================

  protected boolean isSubdocElement()
  {
    return true;
  }

  //==============================================================================

  private static char[] hexTable = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

  /**
   * Source location as given; also used in placeholder and error texts.
   */
  String locationURL = null;
  /**
   * Image data held one byte per char; null means there is nothing to embed.
   */
  String image = null;
  String errorMessage = "";

  /**
   * Set only by the constructor; true selects renderReferenced in render.
   */
  boolean referencedImage = false;

  /**
   * -1 means unknown; calculateImageProperties uses pixel sizes only when the twip fields are
   * still -1.
   */
  int originalImageWidth_inPixel = -1;
  int originalImageHeight_inPixel = -1;

  /**
   * Dots per inch used to turn pixels into twips; set from the file or the default before any
   * pixel size is used.
   */
  int resolutionXdpi = -1;
  int resolutionYdpi = -1;

  /**
   * Image type code from ImageInformation; it selects the branch in writeImageSize, and 0 (unset)
   * falls to the error text.
   */
  int imageType = 0;
  /**
   * Size reported by the file in inches; used for the type 6 scaling and left at 0.0 for types
   * that do not set it.
   */
  double imageWidthFromImage_inInch = 0.0;
  double imageHeightFromImage_inInch = 0.0;

  /**
   * -1 means no twip size came from the file, so the pixel size or the one-inch default is used.
   */
  int originalImageWidth_inTwips = -1;
  int originalImageHeight_inTwips = -1;

  /**
   * Cleared by initializeTree for images inside a textbox and passed to ShapeProperties and the
   * positioning output.
   */
  boolean shapeWrappingAllowed = true;

  final int kScalingThreshold = 32767;

  /**
   * A power of two that grows only in the halving loop of calculateImageProperties.
   */
  int scalingFactor = 1; // scaling values will have this multiplied; width and height will be divided by this.

  /**
   * Requested size, -1 while unknown during calculateImageProperties, and the final twip size
   * after it.
   */
  int desiredWidthFromXML_inTwips;
  int desiredHeightFromXML_inTwips;

  /**
   * The top margin in twips (0 when absent), passed to the positioning output as a vertical shift.
   */
  int vDelta;

  /**
   * Original size in twips, recomputed on each calculateImageProperties call; the percentage
   * scaling in writeImageSize divides by it.
   */
  int origWidthTwips = -1;
  int origHeightTwips = -1;

  String position;
  String floating;
  int top;
  int left;
  int right;
  int bottom;
  int marginLeft;
  int marginRight;
  String clear;
  String direction;

  int zIndex;

  /**
   * True when both dimensions were requested, or when the file gave a pixel or twip size;
   * reference mode needs it for the shape form.
   */
  boolean imageSizeSpecified = false;

  /**
   * Shape settings built by each render path before output; renderProperty and the display checks
   * read it.
   */
  ShapeProperties sp;

  /**
   * Result of the first load attempt, kept even when a placeholder picture replaces the image.
   */
  boolean origRead = false;
  boolean origTypeAnalyzed = false;

  /**
   * Set on each render call from the ImageErrorHandling parameter; decides between a placeholder
   * picture, error text or nothing.
   */
  RtfExporter.OutputDetail imageErrorHandling;

  /**
   * Set by initializeTree when the nearest container is a shape; it selects the in-shape output
   * and refuses reference mode.
   */
  boolean isInShape = false;
}

//==============================================================================
// end of file
