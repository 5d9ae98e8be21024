/*
 * Turns one image into RTF, either as an INCLUDEPICTURE field or shape that points at the file, or
 * as hex-encoded picture data embedded in a pict group. writeImage drives the work. It loads the
 * image through ImageLoader, normalises the pixel data and size fields by image type, then hands
 * off to writeShape when inside a shape or to writePicture otherwise. Both writers call
 * computeSize, which fills the shared width, height, natural size and granularity fields, and then
 * writePictureScale, which reads those fields to emit scaling control words. detectContext must
 * run before writing, since it sets insideShape and referenceAllowed.
 */
package de.lanrovia.downcast.rtflib;

import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.JimiWriter;
import com.sun.jimi.core.options.JPGOptions;

import de.lanrovia.common.Constants;
import de.lanrovia.downcast.rtflib.list.RtfShapeProperties;
import de.lanrovia.upcast.modules.context.RtfExporter;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.image.ImageLoader;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.style.val.CSSValue;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringBufferInputStream;
import java.io.Writer;

/**
 * <code>Image</code>.
 * Writes an image to RTF, either embedded as picture data or referenced via INCLUDEPICTURE.
 */
public class Bookmark2 extends PropertyContainer  {

  /**
   * Lowercase hex digits indexed by nibble value; each pixel-data character is written as two of
   * these.
   */
  private static char[] hexDigits = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};

  /**
   * Path or URL of the image as given to the constructor; it is also used in placeholder text and
   * error reports.
   */
  String imagePath = null;
  /**
   * Image bytes held one per character, as produced by ImageLoader or convertToJpeg; it stays null
   * when loading or conversion fails, which makes the writers skip the pict group.
   */
  String pixelData = null;
  String errorText = "";
  /**
   * Set only when the constructor's refStyle is exactly "reference"; it selects
   * writeIncludePicture instead of loading and embedding.
   */
  boolean byReference = false;

  /**
   * Source size paired with pixelWidth/pixelHeight; computeSize derives the natural twips size as
   * source / pixel * 1440, so -1 means no such size is known.
   */
  int sourceWidth = -1;
  int sourceHeight = -1;
  int pixelWidth = -1;
  int pixelHeight = -1;
  /**
   * Type code that picks the blip control word in writePictureScale; it stays 0 when no pixel data
   * was loaded.
   */
  int imageType = 0;
  /**
   * Scale from the loader, used only for type 6 in writePictureScale, where it is a divisor.
   */
  double scaleX = 0.0;
  double scaleY = 0.0;

  /**
   * Size taken from the loader for types 4, 5 and 6; when it is not -1 it overrides the
   * source/pixel derivation of the natural size.
   */
  int explicitWidth = -1;
  int explicitHeight = -1;

  /**
   * Cleared by detectContext when the image sits in a Textbox, and passed on to RtfShapeProperties
   * and writeShapeProperties.
   */
  boolean referenceAllowed = true;

  /**
   * Upper bound for each output dimension; computeSize reports oversize input and halves the final
   * size until it fits.
   */
  final int MAX_DIMENSION = 32767;
  /**
   * Power of two by which computeSize shrank the final size; writePictureScale multiplies the type
   * 6 scale by it to make up for the halving.
   */
  int granularityFactor = 1;
  /**
   * Final size and rotation, recomputed by computeSize on every write call and read by
   * writePictureScale and writeShapeProperties.
   */
  int width, height, rotation;
  int naturalWidth = -1, naturalHeight = -1;
  /**
   * True when computeSize found an explicit size, a source size or an explicit natural size;
   * writeIncludePicture needs it to choose the shape form.
   */
  boolean hasKnownSize = false;

  RtfShapeProperties shapeProperties;

  /**
   * Both reflect the originally requested image, even when IMAGE mode swaps in a bundled
   * substitute, so the writers still take their error branch for a failed original.
   */
  boolean loaded = false;
  boolean supported = false;

  /**
   * Parsed in writeImage from the ImageErrorHandling parameter; it decides between placeholder
   * text, a substitute image or no output for failed images.
   */
  RtfExporter.OutputDetail errorMode;

  /**
   * Set by detectContext when an RtfShape is found among the ancestors; embedded images then go
   * through writeShape, and references are rejected.
   */
  boolean insideShape = false;

  /**
   * refStyle must be non-null, because equals is called on it; any value other than "reference"
   * means the image is embedded.
   */
  public Bookmark2(RtfDocument document, String path, String refStyle) throws UpcastException {
    super(document);
    imagePath = path;
    getLogger2().debug("handling image from " + path);
    if (refStyle.equals("reference")) {
      byReference = true;
    } else {
      byReference = false;
    }
  }

  @Override
  protected String getTypeName() {
    return "Image";
  }

  @Override
  protected void addContent() throws UpcastException {
    // Swaps in a fresh CellProperties group; computeSize and writeShape later read and set lengths
    // on whatever getCurrentGroup returns.
    replaceCurrentGroup(new CellProperties(getDocument(), this, true));
  }

  @Override
  protected void detectContext() throws UpcastException {
    // Walks from this element up the parent chain and stops at the first recognised container. A
    // Textbox forbids references, an RtfShape marks insideShape, and a footnote, header, footer or
    // annotation ends the walk with no change.
    boolean stillWalking = true;
    RtfElement current = this;
    while (stillWalking && current != null) {
      if (current instanceof Textbox) {
        stillWalking = false;
        referenceAllowed = false;
      } else if (current instanceof RtfFootnote || current instanceof PageHeader || current instanceof PageFooter || current instanceof AnnotationShape) {
        stillWalking = false;
      } else if (current instanceof RtfShape) {
        stillWalking = false;
        insideShape = true;
      }
      current = current.getParent();
    }
  }

  /**
   * Handles only the listed property ids. Ids 75 to 78 return true without writing anything, and
   * every other id returns false, including the wrap distances after they are written. It
   * dereferences shapeProperties, so it works only after a writer has assigned that field.
   */
  @Override
  public boolean writeProperty(Writer out, int indentLevel, RtfProperty property) throws UpcastException {
    try {
      switch (property.getProperty()) {
        case 36: // left wrap distance
          // Wrap distances are left out for inline-block images, since only floating shapes wrap
          // text.
          if (!shapeProperties.displayType.equals("inline-block")) {
            // A twips value of Integer.MIN_VALUE marks an unset distance, and the shared default
            // distance is written in its place.
            if (property.getTwipsValue() == Integer.MIN_VALUE) {
              writeStringProperty(out, "dxWrapDistLeft", "" + Constants.kDefaultWrapDistance);
            } else {
              writeStringProperty(out, "dxWrapDistLeft", "" + property.getLength(10));
            }
          }
          break;
        case 37: // right wrap distance
          if (!shapeProperties.displayType.equals("inline-block")) {
            if (property.getTwipsValue() == Integer.MIN_VALUE) {
              writeStringProperty(out, "dxWrapDistRight", "" + Constants.kDefaultWrapDistance);
            } else {
              writeStringProperty(out, "dxWrapDistRight", "" + property.getLength(10));
            }
          }
          break;
        case 38: // top wrap distance
          if (!shapeProperties.displayType.equals("inline-block")) {
            writeStringProperty(out, "dyWrapDistTop", "" + property.getLength(10));
          }
          break;
        case 39: // bottom wrap distance
          if (!shapeProperties.displayType.equals("inline-block")) {
            writeStringProperty(out, "dyWrapDistBottom", "" + property.getLength(10));
          }
          break;

        case 75:
        case 76:
        case 77:
        case 78:
          return true;
        default:
          break;
      }
      return false;
    } catch (IOException ex) {
      throw new UpcastException(ex);
    }
  }

  @Override
  public void writeImage(Writer out, int indentLevel) throws UpcastException {
    beginRendering();
    // Any ImageErrorSignalling value other than "error" (case-insensitive) gives level 2 instead
    // of 1; the same rule is repeated in writePictureScale and writePicture.
    int errorSignallingLevel = getParameters().getParameterStringResolve("ImageErrorSignalling", "error").equalsIgnoreCase("error") ? 1 : 2;
    Revision r = getInsertedOrDeletedRevision();
    // The parameter defaults to DETAILS and is upper-cased before Enum.valueOf, which throws
    // IllegalArgumentException for any name that is not a constant.
    errorMode = RtfExporter.OutputDetail.valueOf(getParameters().getParameterStringResolve("ImageErrorHandling", RtfExporter.OutputDetail.DETAILS.name()).toUpperCase());
    try {
      // The revision, frame, image, frame and revision steps open and close in mirror order, so
      // the nesting of the RTF output depends on keeping this sequence.
      beginRevision(out, r, true);
    } catch (IOException ex) {
      throw new UpcastException(ex);
    }
    writeFrame(out, indentLevel, true);
    if (byReference) {
      // Shapes cannot hold an INCLUDEPICTURE field, so a referenced image inside a shape is
      // reported and writes nothing between the frame markers.
      if (insideShape) {
        reportError(-199, new Object[] {"images in shapes must be embedded (references using INCLUDEPICTURE are not supported)"});
      } else {
        writeIncludePicture(out, indentLevel);
      }
    } else {
      // Load the image data.
      int resolution = (int) getParameters().getParameterDouble("DefaultPixmapResolution", 96.0d);
      ImageLoader loader = new ImageLoader(imagePath, null, null, resolution, getLogger2());
      errorText = loader.getErrorText();
      loaded = loader.isLoaded();
      supported = loader.isSupported();
      if (!loaded || !supported) {
        reportError(errorSignallingLevel, -105, new Object[] {imagePath, errorText});
      }
      // In IMAGE mode the failed image is replaced by a bundled substitute, a missing-image
      // picture when loading failed or an unsupported-image picture otherwise, so a picture is
      // still embedded.
      if (errorMode == RtfExporter.OutputDetail.IMAGE) {
        if (!loaded) {
          loader = new ImageLoader("jar:!/de/lanrovia/downcast/resources/missing-image-256x256.png", null, null, resolution, getLogger2());
        } else if (!supported) {
          loader = new ImageLoader("jar:!/de/lanrovia/downcast/resources/unsupported-image-256x256.png", null, null, resolution, getLogger2());
        }
      }
      if (loader.isLoaded() && loader.isSupported()) {
        // Each branch below fills pixelData, imageType and whichever size fields that type
        // supplies; fields a branch leaves alone keep their defaults, and computeSize then falls
        // back to explicit or default sizes.
        if (loader.getImageType() == 1) {
          // GIF is converted to JPEG
          pixelData = convertToJpeg(loader.getPixelData(), resolution, resolution);
          // The converted data is labelled type 3 so that writePictureScale writes it with the
          // jpegblip word.
          imageType = 3;
          sourceWidth = loader.getSourceWidth();
          sourceHeight = loader.getSourceHeight();
          pixelWidth = resolution;
          pixelHeight = resolution;
          // convertToJpeg returns null on any exception, so the picture is then written without
          // data and the failure is reported here.
          if (pixelData == null) {
            reportError(errorSignallingLevel, -104, new Object[] {imagePath});
          }
        } else if (loader.getImageType() == 4) {
          pixelData = loader.getPixelData();
          imageType = loader.getImageType();
          // The bitmap is rescaled and given explicit sizes only when both loader scales are
          // non-zero; otherwise the raw pixel data is kept.
          if (loader.getScaleY() != 0 && loader.getScaleX() != 0 ) {
            pixelData =  ImageLoader.scaleBitmap(loader.getImageBytes(), resolution, resolution);
            scaleX = loader.getScaleX();
            scaleY = loader.getScaleY();
            explicitWidth = (int)loader.getExplicitWidth();
            explicitHeight = (int)loader.getExplicitHeight();
          }
        } else if (loader.getImageType() == 6) {
          pixelData = loader.getPixelData(); // native metafile
          imageType = loader.getImageType();
          scaleX = loader.getScaleX();
          scaleY = loader.getScaleY();
          explicitWidth = (int) loader.getExplicitWidth();
          explicitHeight = (int) loader.getExplicitHeight();
        } else if (loader.getImageType() == 3 || loader.getImageType() == 2) {
          pixelData = loader.getPixelData();
          imageType = loader.getImageType();
          // Zero pixel sizes from the loader mean the data is recompressed at the configured
          // resolution, which then also serves as the pixel size for the natural-size calculation.
          if (loader.getPixelWidth() == 0 && loader.getPixelHeight() == 0) {
            sourceWidth = loader.getSourceWidth();
            sourceHeight = loader.getSourceHeight();
            pixelWidth = resolution;
            pixelHeight = resolution;
            // swap original image data with a compressed image
            if (loader.getImageType() == 3) {
              pixelData =  ImageLoader.scaleToJpeg(loader.getImageBytes(), pixelWidth, pixelHeight);
            } else if (loader.getImageType() == 2) {
              pixelData =  ImageLoader.scaleToPng(loader.getImageBytes(), pixelWidth, pixelHeight);
            }
          } else {
            sourceWidth = loader.getSourceWidth();
            sourceHeight = loader.getSourceHeight();
            pixelWidth = loader.getPixelWidth();
            pixelHeight = loader.getPixelHeight();
          }
        } else if (loader.getImageType() == 5) {
          // The first 512 characters are dropped from the type 5 pixel data before it is stored.
          pixelData = loader.getPixelData().substring(512);
          imageType = loader.getImageType();
          sourceWidth = loader.getSourceWidth();
          sourceHeight = loader.getSourceHeight();
          scaleX = loader.getScaleX();
          scaleY = loader.getScaleY();
          explicitWidth = (int)Math.round(loader.getExplicitWidth());
          explicitHeight = (int)Math.round(loader.getExplicitHeight());
          pixelWidth = loader.getPixelWidth();
          pixelHeight = loader.getPixelHeight();
        }
        Object shapeName = null;
        if (insideShape) {
          writeShape(out, indentLevel);
        } else {
          writePicture(out, indentLevel);
        }
      } else {  // There was an error loading the image.
        Object shapeName = null;
        if (errorMode != RtfExporter.OutputDetail.DISCARD) {
          if (insideShape) {
            writeShape(out, indentLevel);
          } else {
            writePicture(out, indentLevel);
          }
        }
      }
    }

    writeFrame(out, indentLevel, false);
    try {
      endRevision(out, r, true);
    } catch (IOException ex) {
      throw new UpcastException(ex);
    }
    endRendering();
  }

  private void writeShape(Writer out, int indentLevel) throws UpcastException {
    // The position and size attributes are converted through the unit converter and rounded to
    // whole units; absent attributes count as zero.
    long top = Math.round(getUnitConverter().convert(getAttributeOrDefault("y", "0pt"), 5));
    long left = Math.round(getUnitConverter().convert(getAttributeOrDefault("x","0pt"), 5));
    long width = Math.round(getUnitConverter().convert(getAttributeOrDefault("width","0tw"), 5));
    long height = Math.round(getUnitConverter().convert(getAttributeOrDefault("height","0tw"), 5));
    int zIndex = Integer.parseInt(getAttributeOrDefault("z-index","0"));
    boolean inHeading = findAncestorOfType(new Class[] {PageHeader.class}) != null;

    // Positive sizes are written into group properties 34 and 35, where computeSize reads the
    // width and height; this has to happen before computeSize runs.
    if (width > 0) {
      getCurrentGroup().setCss(34, CSSValue.createLength(width, 5));
    }
    if (height > 0) {
      getCurrentGroup().setCss(35, CSSValue.createLength(height, 5));
    }
    // Convert display and float properties to RTF shape properties structure.
    shapeProperties = new RtfShapeProperties(this, true);

    try {
      computeSize();
      writeGroupOpen(out);
      writeControlWord(out, "shp");
      writeGroupOpen(out);
      writeDestination(out, "shpinst");
      writeLongProperty(out,"relLeft", left);
      writeLongProperty(out,"relTop", top);
      // These use the fields this.width and this.height set by computeSize, not the local
      // attribute values, so the shape extent reflects clamping and min/max limits.
      writeLongProperty(out,"relBottom", top + this.height);
      writeLongProperty(out,"relRight", left + this.width);

      // A negative zOrder puts the shape behind the text and offsets it by the document level; for
      // example, a zOrder of -1 at level 10 writes shpz 9.
      if (shapeProperties.zOrder >= 0) {
        writeControlValue(out,"shpfblwtxt", 0);
        writeStringProperty(out,"fBehindDocument", "0");
        writeControlValue(out,"shpz", shapeProperties.zOrder);
      } else {
        writeControlValue(out,"shpfblwtxt", 1);
        writeStringProperty(out,"fBehindDocument", "1");
        writeControlValue(out,"shpz", shapeProperties.zOrder + getDocument().getLevel2());
      }

      writeStringProperty(out,"shapeType", "75");
      writeStringProperty(out,"wzDescription", getAttributeOrDefault("description", ""));

      writeGroupOpen(out);
      writeControlWord(out, "sp");
      writeGroupOpen(out);
      writeControlWord(out, "sn");
      writeTextRun(out, "pib", 0);
      writeGroupClose(out);
      writeGroupOpen(out);
      writeControlWord(out, "sv");

      if (pixelData != null) {
        writeNewline(out);
        writeGroupOpen(out);
        writeControlWord(out, "pict");
        writeNewline(out);
        writeControlValue(out, "piccropl", 0);
        writeControlValue(out, "piccropr", 0);
        writeControlValue(out, "piccropt", 0);
        writeControlValue(out, "piccropb", 0);
        writePictureScale(out);
        writeRawText(out, " ");
        // Every character becomes two hex digits taken from its low 8 bits, for example 0xA7 gives
        // "a7". Because the flush check runs before appending, a line break starts each run of 64
        // characters (128 digits), and the very first flush writes an empty line.
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < pixelData.length(); i++) {
          char c = pixelData.charAt(i);
          int upperNibble = (c & 0xF0) >> 4;
          int lowerNibble = c & 0x0F;
          if (i % 64 == 0) {
            writeRawText(out, line.toString());
            writeNewline(out);
            line.setLength(0);
          }
          line.append(hexDigits[upperNibble]);
          line.append(hexDigits[lowerNibble]);
        }
        // Print remaining hexdata.
        if (line.length() > 0) {
          writeRawText(out, line.toString());
          writeNewline(out);
        }
        line = null;
        writeGroupClose(out); // pict object
      }

      // The loop body always ends in break, so it acts as a single check: placeholder text is
      // written once unless the mode is IMAGE, where the substitute picture stands in for the
      // text.
      if (!loaded || pixelData == null) {
        while (errorMode != RtfExporter.OutputDetail.IMAGE) {
          switch (errorMode) {
            case DETAILS:
              writeText(out, "IMAGE PLACEHOLDER for " + imagePath + " - error reading image: \"" + errorText + "\"", false);
              break;
            case FILENAME:
              writeText(out, new DiskFile(imagePath).getName(), false);
              break;
            case FILEPATH:
              writeText(out, new DiskFile(imagePath).toLocalPathString(), false);
              break;
          }
          break;
        }
      }

      writeGroupClose(out); // sv
      writeGroupClose(out); // sp
      // The shape's own properties go after the pib property and inside shpinst, which is where
      // writeProperty's wrap distances end up.
      writeProperties(out, indentLevel);
      writeGroupClose(out); // shpinst

      // The shape result group is written empty.
      writeGroupOpen(out);
      writeControlWord(out, "shprslt");
      writeGroupClose(out);

      writeGroupClose(out); // shp
    } catch (IOException ex){
      throw new UpcastException(ex);
    }
  }
  private void writePictureScale(Writer out) throws IOException {
    int errorSignallingLevel = getParameters().getParameterStringResolve("ImageErrorSignalling", "error").equalsIgnoreCase("error") ? 1 : 2;
    // Percentage mode, the default, scales relative to the natural size from computeSize; for
    // example, a width of 1440 against a natural width of 2880 gives picscalex 50. Any other
    // size-writing-mode writes the target size directly as picwgoal/pichgoal.
    boolean usePercentage = getAttributeOrDefault("size-writing-mode", "percentage").equalsIgnoreCase("percentage");
    switch (imageType) {
      case 3:
        if (usePercentage) {
          writeControlValue(out, "picscalex", Math.round(((double) width / naturalWidth) * 100));
          writeControlValue(out, "picscaley", Math.round(((double) height / naturalHeight) * 100));
        } else {
          writeControlValue(out, "picwgoal", width); // twips
          writeControlValue(out, "pichgoal", height); // twips
        }
        writeControlWord(out, "jpegblip");
        break;
      case 2:
        if (usePercentage) {
          writeControlValue(out, "picscalex", Math.round(((double) width / naturalWidth) * 100)); // %, original natural width
          writeControlValue(out, "picscaley", Math.round(((double) height / naturalHeight) * 100)); // %, original natural height
        } else {
          writeControlValue(out, "picwgoal", width); // twips
          writeControlValue(out, "pichgoal", height); // twips
        }
        writeControlWord(out, "pngblip");
        break;
      case 4:
        writeControlValue(out, "picscalex", 100);
        writeControlValue(out, "picscaley", 100);
        // The twips size is multiplied by 1.76 and truncated; for example, a width of 1000 gives
        // picw 1760.
        writeControlValue(out, "picw", (int)(width * 1.76)); // hundredths of a millimetre
        writeControlValue(out, "pich", (int) (height * 1.76));
        writeControlWord(out, "wmetafile8");
        break;
      case 6:
        // The size is converted from unit 5 to unit 4 and divided by the loader scale. The
        // granularity factor multiplies back the halving done in computeSize; for example, 50 / 25
        // * 100 * 2 gives 400.
        double widthMM = getUnitConverter().convert(width, 5, 4);
        double heightMM = getUnitConverter().convert(height, 5, 4);
        writeControlValue(out, "picscalex", Math.round((widthMM / scaleX) * 100 * granularityFactor));
        writeControlValue(out, "picscaley", Math.round((heightMM / scaleY) * 100 * granularityFactor));
        writeControlWord(out, "emfblip");
        break;
      case 5:
        if (usePercentage) {
          writeControlValue(out, "picscalex", Math.round(((double) width / naturalWidth) * 100)); // %, original natural width
          writeControlValue(out, "picscaley", Math.round(((double) height / naturalHeight) * 100)); // %, original natural height
        } else {
          writeControlValue(out, "picwgoal", width); // twips
          writeControlValue(out, "pichgoal", height); // twips
        }
        writeControlWord(out, "macpict");
        break;
      default:
        // write error placeholder
        switch (errorMode) {
          case DETAILS:
            writeText(out, "image of type " + ImageLoader.typeNames[imageType] + " currently not supported", false);
            break;
          case FILENAME:
            writeText(out, new DiskFile(imagePath).getName(), false);
            break;
          case FILEPATH:
            writeText(out, new DiskFile(imagePath).toLocalPathString(), false);
            break;
        }
        reportError(errorSignallingLevel, -106, new Object[] {ImageLoader.typeNames[imageType]});
    }
  }

  /**
   * Takes the GIF bytes as an ISO-8859-1 style string and re-encodes them as JPEG at quality 100;
   * the caller passes its resolution as both width and height. Any exception is logged at debug
   * level and gives null.
   */
  private String convertToJpeg(String gif, int width, int height) {
    ByteArrayOutputStream bytearray = new ByteArrayOutputStream();
    try {
      JimiWriter jpgWriter;
      Image image;

      image = Jimi.a(new StringBufferInputStream(gif), 2);

      jpgWriter = Jimi.a(".jpg");
      JPGOptions jpgOptions = new JPGOptions();
      jpgOptions.a(100); //Compression Quality
      jpgOptions.b(width);
      jpgOptions.c(height);
      jpgWriter.a(jpgOptions);
      jpgWriter.a(image);
      jpgWriter.a(bytearray);

      bytearray.close();
      // Decoding as ISO-8859-1 maps each output byte to exactly one character, which is the
      // one-byte-per-character form the hex writers expect.
      return bytearray.toString("iso-8859-1");
    } catch (Exception ex) {
      getLogger2().debug("error converting GIF to JPG for " + imagePath + ": " + ex.getMessage());
    }
    return null;
  }

  private void writeIncludePicture(Writer writer, int indentLevel) throws UpcastException {
    // Convert display and float properties to RTF shape properties structure.
    shapeProperties = new RtfShapeProperties(this, referenceAllowed);
    try {
      String quotedImgPath = new DiskFile(imagePath).toLocalPathString();
      // An empty local path is reported, but writing goes on with the empty path.
      if (quotedImgPath.length() == 0) {
        reportError(-138, new Object[]{quotedImgPath});
      }
      computeSize();
      // Stores the property's current value, or "true" if it is unset, so Boolean.getBoolean
      // defaults to true unless the property was explicitly set to something else.
      System.setProperty("de.lanrovia.downcast.newimgrefrendering", System.getProperty("de.lanrovia.downcast.newimgrefrendering", "true"));
      // The linked-shape form needs a known size and a non-inline display; otherwise the image is
      // written as an INCLUDEPICTURE field, which Word sizes itself when fields are updated.
      if (Boolean.getBoolean("de.lanrovia.downcast.newimgrefrendering") && hasKnownSize && !shapeProperties.displayType.equals("inline-block")) {
        // shape referencing the linked image file
        writeGroupOpen(writer);
        writeControlWord(writer, "shp");
        writeGroupOpen(writer);
        writeDestination(writer, "shpinst");
        writeShapeProperties(writer, shapeProperties, width, height, rotation, referenceAllowed);
        writeStringProperty(writer,"shapeType", "75");
        writeStringProperty(writer, "pibName", quotedImgPath);
        writeStringProperty(writer, "pibFlags", "14");
        writeStringProperty(writer,"wzDescription", getAttributeOrDefault("description", ""));
        writeGroupClose(writer); // shpinst
        writeGroupOpen(writer);
        writeControlWord(writer, "shprslt");
        // The shape result carries only placeholder text that tells the reader to update fields.
        writeText(writer, "IMAGE PLACEHOLDER for " + imagePath + " : update all fields to display", false);
        writeGroupClose(writer); // shprslt
        writeGroupClose(writer); // shape container
      } else {
        // escape backslashes in the path
        StringBuffer escapedPathBuffer = new StringBuffer();
        // Each backslash is doubled, so for example C:\img\a.png becomes C:\\img\\a.png inside the
        // quoted field argument.
        char[] imgPathCharArray = quotedImgPath.toCharArray();
        for (int i = 0; i < imgPathCharArray.length; i++) {
          if (imgPathCharArray[i] == '\\') {
            escapedPathBuffer.append("\\\\");
          } else {
            escapedPathBuffer.append(imgPathCharArray[i]);
          }
        }
        quotedImgPath = escapedPathBuffer.toString();
        writeGroupOpen(writer);
        writeControlWord(writer, "field");
        writeGroupOpen(writer);
        writeDestination(writer, "fldinst");
        writeGroupOpen(writer);
        // INCLUDEPICTURE directive
        writeTextRun(writer, " INCLUDEPICTURE ", 0);
        writeTextRun(writer, "\"" + quotedImgPath + "\"", 0);
        // The Java literal yields doubled backslashes in the RTF, which RTF reads as literal
        // backslashes, giving the \* MERGEFORMAT \d switches in the field code.
        writeRawText(writer, " \\\\* MERGEFORMAT \\\\d ");
        writeGroupClose(writer);
        writeGroupClose(writer); // fldinst
        writeGroupOpen(writer);
        // The field result is left empty, so nothing shows until the field is updated.
        writeControlWord(writer, "fldrslt");
        writeGroupClose(writer); // fldrslt
        writeGroupClose(writer); // field
      }
    } catch (IOException ex) {
      throw new UpcastException(ex);
    }
  }

  private void writePicture(Writer writer, int indentLevel) throws UpcastException {
    int errorSignallingLevel = getParameters().getParameterStringResolve("ImageErrorSignalling", "error").equalsIgnoreCase("error") ? 1 : 2;
    // Convert display and float properties to RTF shape properties structure.
    shapeProperties = new RtfShapeProperties(this, referenceAllowed);
    try {
      computeSize();

      // Inline-block images become a shppict group whose picture properties sit in picprop inside
      // pict; floating images become a shape whose pib property holds the pict. The closing steps
      // at the end mirror whichever branch was taken.
      if (shapeProperties.displayType.equals("inline-block")) {
        writeGroupOpen(writer);
        writeDestination(writer, "shppict");
      } else {
        writeGroupOpen(writer);
        writeControlWord(writer, "shp");
        writeGroupOpen(writer);
        writeDestination(writer, "shpinst");
        writeShapeProperties(writer, shapeProperties, width, height, rotation, referenceAllowed);
        getCurrentGroup().render(writer, indentLevel);
        writeStringProperty(writer,"shapeType", "75");
        writeStringProperty(writer,"wzDescription", getAttributeOrDefault("description", ""));
      }

      if (!shapeProperties.displayType.equals("inline-block")) {
        writeGroupOpen(writer);
        writeControlWord(writer, "sp");
        writeGroupOpen(writer);
        writeControlWord(writer, "sn");
        writeTextRun(writer, "pib", 0);
        writeGroupClose(writer);
        writeGroupOpen(writer);
        writeControlWord(writer, "sv");
      }
      if (pixelData != null) {
        writeNewline(writer);
        writeGroupOpen(writer); // pict
        writeControlWord(writer, "pict");
        // When pixelData is null, no picprop is written for inline-block images, so the group then
        // holds only placeholder text.
        if (shapeProperties.displayType.equals("inline-block")) {
          writeGroupOpen(writer);
          writeDestination(writer, "picprop");
          writeShapeProperties(writer, shapeProperties, width, height, rotation, referenceAllowed);
          getCurrentGroup().render(writer, indentLevel);
          writeStringProperty(writer,"shapeType", "75");
          writeStringProperty(writer,"wzDescription", getAttributeOrDefault("description", ""));
          writeGroupClose(writer); // picprop
        }
        writeNewline(writer);
        writeControlValue(writer, "piccropl", 0);
        writeControlValue(writer, "piccropr", 0);
        writeControlValue(writer, "piccropt", 0);
        writeControlValue(writer, "piccropb", 0);
        writePictureScale(writer);
        writeRawText(writer, " ");
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < pixelData.length(); i++) {
          char c = pixelData.charAt(i);
          int upperNibble = (c & 0xF0) >> 4;
          int lowerNibble = c & 0x0F;
          if (i % 64 == 0) {
            writeRawText(writer, line.toString());
            writeNewline(writer);
            line.setLength(0);
          }
          line.append(hexDigits[upperNibble]);
          line.append(hexDigits[lowerNibble]);
        }
        // Print remaining hexdata.
        if (line.length() > 0) {
          writeRawText(writer, line.toString());
          writeNewline(writer);
        }
        line = null;
        writeGroupClose(writer); // pict object
      }
      // As in writeShape, the break makes this a single check that writes placeholder text for a
      // failed original image unless the mode is IMAGE.
      if (!loaded || pixelData == null) {
        while (errorMode != RtfExporter.OutputDetail.IMAGE) {
          switch (errorMode) {
            case DETAILS:
              writeText(writer, "IMAGE PLACEHOLDER for " + imagePath + " - error reading image: \"" + errorText + "\"", false);
              break;
            case FILENAME:
              writeText(writer, new DiskFile(imagePath).getName(), false);
              break;
            case FILEPATH:
              writeText(writer, new DiskFile(imagePath).toLocalPathString(), false);
              break;
          }
          break;
        }
      }
      if (shapeProperties.displayType.equals("inline-block")) {
        writeGroupClose(writer); // shppict
      } else {
        writeGroupClose(writer); // sv
        writeGroupClose(writer); // sp
        writeGroupClose(writer); // shpinst
        writeGroupOpen(writer);
        writeControlWord(writer, "shprslt");
        writeGroupClose(writer); // shprslt
        writeGroupClose(writer); // shape container
      }
    } catch (IOException ex) {
      throw new UpcastException(ex);
    }
  }

  @Override
  protected boolean isEnabledA() {
    return true;
  }

  @Override
  protected boolean isEnabledB() {
    return true;
  }

  private void computeSize() throws UpcastException {
    // Starts from fresh flags on every call, since both writers and writeIncludePicture call it.
    hasKnownSize = false;
    granularityFactor = 1;

    // A length of Integer.MIN_VALUE marks an unset property and becomes -1; any other value is
    // read again with -1 as its default.
    width =  getCurrentGroup().getLengthOr(34, Integer.MIN_VALUE) == Integer.MIN_VALUE ? -1 : getCurrentGroup().getLengthOr(34, -1);
    height = getCurrentGroup().getLengthOr(35, Integer.MIN_VALUE) == Integer.MIN_VALUE ? -1 : getCurrentGroup().getLengthOr(35, -1);
    rotation = getCurrentGroup().getLengthOr(38, 0);

    if (height != -1 && width != -1) {
      hasKnownSize |= true;
    }
    // Explicit sizes above MAX_DIMENSION are reported and clamped first; min/max limits can still
    // enlarge them later, which the halving loop then catches.
    if (width > MAX_DIMENSION) {
      reportError(-109, new Object[] {"width", "height"});
      width = MAX_DIMENSION;
    }
    if (height > MAX_DIMENSION) {
      reportError(-109, new Object[] {"height", "width"});
      height = MAX_DIMENSION;
    }
    naturalWidth = -1;
    naturalHeight = -1;
    // The natural size comes from the explicit size when one is set, else from source / pixel *
    // 1440, else defaults to 1440 x 1440, and only that default leaves hasKnownSize unset.
    if (explicitWidth == -1) {
      if (sourceWidth != -1) {
        naturalWidth = (int) Math.round((double) sourceWidth / pixelWidth * 1440);
        naturalHeight = (int) Math.round((double) sourceHeight / pixelHeight * 1440);
        hasKnownSize |= true;
      } else {
        naturalWidth = 1440;
        naturalHeight = 1440;
      }
    } else {
      naturalWidth = explicitWidth;
      naturalHeight = explicitHeight;
      hasKnownSize |= true;
    }
    // missing dimensions are derived from the natural aspect ratio
    if (width == -1 && height == -1) {
      width = naturalWidth;
      height = naturalHeight;
    } else if (width == -1) {
      width = (int) Math.round(height * ((double) naturalWidth / naturalHeight));
    } else if (height == -1) {
      height = (int)Math.round(width * ((double)naturalHeight / naturalWidth));
    }
    int minWidth = getCurrentGroup().getLengthOr(265, 0);
    int minHeight = getCurrentGroup().getLengthOr(267, 0);
    int maxWidth = getCurrentGroup().getLengthOr(266, Integer.MAX_VALUE);
    int maxHeight = getCurrentGroup().getLengthOr(268, Integer.MAX_VALUE);

    int tempWidth = width;
    int tempHeight = height;

    // When both sides exceed their maxima, the side with the smaller max/size ratio is pinned and
    // the other is scaled to match. For example, 4000 x 2000 with a 2000 x 2000 maximum gives
    // ratios 0.5 and 1.0, so the result is 2000 x 1000, raised to minHeight if that is larger.
    if (width > maxWidth && height > maxHeight && (double)maxWidth / width <= (double)maxHeight / height) {
      tempWidth = maxWidth;
      tempHeight = (int)Math.round(Math.max(minHeight, (double)maxWidth * height/width));
    } else if (width > maxWidth && height > maxHeight && (double)maxWidth / width > (double)maxHeight / height) {
      tempWidth = (int)Math.round(Math.max(minWidth, (double)maxHeight * width/height));
      tempHeight = maxHeight;
    } else if (width < minWidth && height < minHeight && (double)minWidth / width <= (double)minHeight / height) {
      tempWidth = (int)Math.round(Math.min(maxWidth, (double)minHeight * width/height));
      tempHeight = minHeight;
    } else if (width < minWidth && height < minHeight && (double)minWidth / width > (double)minHeight / height) {
      tempWidth = minWidth;
      tempHeight = (int)Math.round(Math.min(maxHeight, (double)minWidth * height/width));
    } else if (width < minWidth && height > maxHeight) {
      tempWidth = minWidth;
      tempHeight = maxHeight;
    } else if (width > maxWidth && height < minHeight) {
      tempWidth = maxWidth;
      tempHeight = minHeight;
    } else if (width > maxWidth) {
      tempWidth = maxWidth;
      tempHeight = (int)Math.round(Math.max((double)maxWidth * height/width, minHeight));
    } else if (width < minWidth) {
      tempWidth = minWidth;
      tempHeight = (int)Math.round(Math.min((double)minWidth * height/width, maxHeight));
    } else if (height > maxHeight) {
      tempHeight = maxHeight;
      tempWidth = (int)Math.round(Math.max((double)maxHeight * width/height, minWidth));
    } else if (height < minHeight) {
      tempHeight = minHeight;
      tempWidth = (int)Math.round(Math.min((double)minHeight * width/height, maxWidth));
    }
    width = tempWidth;
    height = tempHeight;

    // guarantee not exceeding the maximal size
    while (width > MAX_DIMENSION || height > MAX_DIMENSION) {
      width >>= 1;
      height >>= 1;
      granularityFactor <<= 1;
    }
    getLogger2().debug("final image size (w x h): " + width + "tw x " + height + "tw || original image size (w x h): " + naturalWidth + "tw x " + naturalHeight + "tw (granularityfactor: " + granularityFactor + ", scaling: " + (double)width/naturalWidth + ")");
  }
}
