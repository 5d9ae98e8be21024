/*
 * Gathers one picture group and turns it into an image through the importer's rtfPictDestHelper.
 * Format keywords set imageType, size and scale keywords fill fields, and a character token makes
 * processToken pull raw data into imageData straight from the importer. A type-115 token opens the
 * group, calls the helper's onStart when images are included and pushes a new style. When the
 * level drops below 1, the finishing path gathers an attribute table, derives result and raw sizes
 * for the image type, and calls configure then onFinish only for shape type 75.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.Units;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.graphics.ImageInformation;
import de.lanrovia.util.inout.DiskFile;

import java.util.Hashtable;

public class PictureDestination extends RtfDestination {

    /**
     * Counts instances created since class initialisation; the constructor adds one and the static
     * block sets it to 0.
     */
    private static int instanceCount;

    /**
     * The actual image data.
     */
    private StringBuffer imageData = new StringBuffer();
    private byte[] imageBytes = null;
    /**
     * The image type, set by the picture format keywords.
     */
    private int imageType = 0;
    private String pictureName = null;
    /**
     * The image width.
     */
    private int goalWidth = 0;
    /**
     * The image height
     */
    private int goalHeight = 0;
    private boolean hasWidth = false;
    private boolean hasHeight = false;
    private int cropLeft = 0;
    private int cropTop = 0;
    private boolean hasCropLeft = false;
    private boolean hasCropTop = false;
    /**
     * The horizontal scale value (100 = no scaling).
     */
    private int scaleX = 100;
    /**
     * The vertical scale value (100 = no scaling).
     */
    private int scaleY = 100;
    private boolean hasScaleX = false;
    private boolean hasScaleY = false;
    private float aspect = (float) 1.00;
    public String shapeText = "";
    private boolean inShape = false;
    /**
     * This is handler for the shape property that an image would belong to.
     */
    private ShapePropertiesHandler shapeProperties = null;
    public static final String[] shortExtensions = {
        "", "png", "jpg", "wmf", "emf", "pict"
    };
    /**
     * List of image file extensions.
     */
    public static final String[] extensions = {
        "", "apf", "bmp", "cur", "ico", "jpg", "pcx",
        "pict", "png", "psd", "ras", "tga", "xbm", "xpm",
        "wmf", "emf"
    };
    /**
     * Short class names with the package stripped, filled in by the static block along with the
     * prefixes below.
     */
    static String baseClassName;
    static String pictureClassName;
    static String embeddedClassName;
    static String embeddedSubClassName;
    static String pictClassName;
    static String shape2ClassName;
    static String blipClassName;
    static String pairClassName;
    static String shapeClassName;
    static String rtfPictClassName;
    static String pictDestClassName;
    static String handlerClassName;
    static String shapeHandlerClassName;
    static String basePrefix;
    static String embeddedPrefix;
    static String shapePrefix;
    static String rtfPictPrefix;
    static String embeddedPrefix2;
    static String picturePrefix;
    static String rtfPictEmbeddedPrefix;
    static String pictDestPrefix;
    static String embeddedPrefix3;
    static String picturePathPrefix;
    static String blipPrefix;
    static String blipHandlerPrefix;
    static String embeddedPrefix4;
    static String picturePrefix2;
    static String pictDestEmbeddedPrefix;
    static String shapeHandlerEmbeddedPrefix;
    static String blipHandlerPictDestPrefix;

    static {
        baseClassName = RtfBodyDest.class.getName();
        // lastIndexOf('.') + 1 keeps what follows the last dot; with no dot it yields 0 and the
        // whole name is kept.
        baseClassName = baseClassName.substring(baseClassName.lastIndexOf('.') + 1);
        pictureClassName = PictureDestination.class.getName();
        pictureClassName = pictureClassName.substring(pictureClassName.lastIndexOf('.') + 1);
        embeddedClassName = ObjectDestination2.class.getName();
        embeddedClassName = embeddedClassName.substring(embeddedClassName.lastIndexOf('.') + 1);
        embeddedSubClassName = PictShapeDest.class.getName();
        embeddedSubClassName = embeddedSubClassName.substring(embeddedSubClassName.lastIndexOf('.') + 1);
        pictClassName = PictureShapeDestination.class.getName();
        pictClassName = pictClassName.substring(pictClassName.lastIndexOf('.') + 1);
        shape2ClassName = ShapeDestination2.class.getName();
        shape2ClassName = shape2ClassName.substring(shape2ClassName.lastIndexOf('.') + 1);
        pairClassName = PairDestination.class.getName();
        pairClassName = pairClassName.substring(pairClassName.lastIndexOf('.') + 1);
        shapeClassName = ShapeDestination.class.getName();
        shapeClassName = shapeClassName.substring(shapeClassName.lastIndexOf('.') + 1);
        rtfPictClassName = RtfPictDest.class.getName();
        rtfPictClassName = rtfPictClassName.substring(rtfPictClassName.lastIndexOf('.') + 1);
        pictDestClassName = PictDestination.class.getName();
        pictDestClassName = pictDestClassName.substring(pictDestClassName.lastIndexOf('.') + 1);
        blipClassName = ImageDestination.class.getName();
        blipClassName = blipClassName.substring(blipClassName.lastIndexOf('.') + 1);
        handlerClassName = DestinationHandler.class.getName();
        handlerClassName = handlerClassName.substring(handlerClassName.lastIndexOf('.') + 1);
        shapeHandlerClassName = ShapeHandler.class.getName();
        shapeHandlerClassName = shapeHandlerClassName.substring(shapeHandlerClassName.lastIndexOf('.') + 1);
        // Each prefix joins short names with "/" and ends with the picture class name and a slash,
        // e.g. "RtfBodyDest/PictureDestination/". basePrefix, picturePrefix, picturePathPrefix and
        // picturePrefix2 come out identical, as do embeddedPrefix through embeddedPrefix4.
        basePrefix = baseClassName + "/" + pictureClassName + "/";
        embeddedPrefix = baseClassName + "/" + embeddedClassName + "/" + embeddedSubClassName + "/"
                + pictureClassName + "/";
        shapePrefix = baseClassName + "/" + pictClassName + "/" + shape2ClassName + "/"
                + pairClassName + "/" + shapeClassName + "/" + pictureClassName + "/";
        rtfPictPrefix = baseClassName + "/" + rtfPictClassName + "/" + pictureClassName + "/";
        embeddedPrefix2 = baseClassName + "/" + embeddedClassName + "/" + embeddedSubClassName
                + "/" + pictureClassName + "/";
        picturePrefix = baseClassName + "/" + pictureClassName + "/";
        rtfPictEmbeddedPrefix = baseClassName + "/" + embeddedClassName + "/" + embeddedSubClassName
                + "/" + rtfPictClassName + "/" + pictureClassName + "/";
        pictDestPrefix = baseClassName + "/" + pictDestClassName + "/" + pictureClassName + "/";
        embeddedPrefix3 = baseClassName + "/" + embeddedClassName + "/" + embeddedSubClassName
                + "/" + pictureClassName + "/";
        picturePathPrefix = baseClassName + "/" + pictureClassName + "/";
        blipPrefix = baseClassName + "/" + pictClassName + "/" + blipClassName + "/" + pictureClassName + "/";
        blipHandlerPrefix = baseClassName + "/" + pictClassName + "/" + blipClassName + "/" + handlerClassName
                + "/" + embeddedClassName + "/" + embeddedSubClassName + "/" + pictureClassName + "/";
        embeddedPrefix4 = baseClassName + "/" + embeddedClassName + "/" + embeddedSubClassName
                + "/" + pictureClassName + "/";
        picturePrefix2 = baseClassName + "/" + pictureClassName + "/";
        pictDestEmbeddedPrefix = baseClassName + "/" + embeddedClassName + "/" + embeddedSubClassName
                + "/" + pictDestClassName + "/" + pictureClassName + "/";
        shapeHandlerEmbeddedPrefix = baseClassName + "/" + shape2ClassName + "/" + shapeHandlerClassName + "/"
                + embeddedClassName + "/" + embeddedSubClassName + "/" + pictureClassName + "/";
        blipHandlerPictDestPrefix = baseClassName + "/" + pictClassName + "/" + blipClassName + "/"
                + handlerClassName + "/" + pictDestClassName + "/" + pictureClassName + "/";
        instanceCount = 0;
    }

    public PictureDestination(RtfImporter importer) {
        super(importer);
        instanceCount++;
    }

    @Override
    public boolean processToken(RtfToken token) throws UpcastException {
        switch (token.getType()) {
            case 4:
                level++;
                break;
            case 5:
                level--;
                if (level < 1) {
                    trace("<<");
                    // Output needs IncludeImages (default true) and more than one collected
                    // character; with exactly one character neither an image nor the empty-data
                    // message is produced.
                    if (getImporter().getParameterBoolean("IncludeImages", true)
                            && imageData.length() > 1) {
                        /* get system path to master document */
                        DiskFile docbaseFile = new DiskFile(getImporter().getSourceDocSytemID());
                        // The source document's base name is used for image naming further down.
                        String baseDocName = docbaseFile.getBaseName();
                        String fileName = null;
                        Hashtable imgHash = null;
                        // The attribute table comes from shape properties set by a type-410 token,
                        // else from the hex picture buffer of an RtfPictDest ancestor. If that
                        // lookup or cast throws, the attributes of a ShapeDestination2 ancestor
                        // are used, and failing that an empty table.
                        try {
                            if (shapeProperties != null) {
                                imgHash = shapeProperties.getProperties();
                            } else {
                                RtfPictDest rtfPict = (RtfPictDest) findAncestor(RtfPictDest.class.getName());
                                imgHash = rtfPict.getHexPictBuffer();
                            }
                        } catch (Exception ex) {
                            try {
                                ShapeDestination2 dest = (ShapeDestination2) findAncestor(ShapeDestination2.class.getName());
                                imgHash = dest.getAttributes();
                            } catch (Exception ex1) {
                                imgHash = new Hashtable();
                            }
                        }
                        // add style info to image hash table
                        if (imgHash != null) {
                            try {
                                // A clone of the current style is stored under "__style" for the
                                // helper; any failure here is ignored and leaves the table without
                                // it.
                                imgHash.put("__style", getStyle().clone());
                            } catch (Exception ex) {
                                // ignore exception
                            }
                        }
                        // scale doubles each time the twip size has to be halved; the factors turn
                        // scale values into multipliers, e.g. scaleX 100 gives 1.0 and 50 gives
                        // 0.5.
                        double scale = 1;
                        double imageWidthFactor = ((double) scaleX) / 100;
                        double imageHeightFactor = ((double) scaleY) / 100;
                        double pixWidth = 0, pixHeight = 0, pixScaledWidth = 0, pixScaledHeight = 0;
                        double twWidth = 0.0;
                        double twHeight = 0.0;
                        double twScaledWidth = 0.0;
                        double twScaledHeight = 0.0;
                        double scaleWidth = 0.0;
                        double scaleHeight = 0.0;
                        // final image size handed over to the picture helper
                        double resultWidth = 0.0;
                        double resultHeight = 0.0;
                        // Raw width and height go to the helper as the resolution values; types 3,
                        // 4 and 5 pass 0.
                        int rawWidth = 0;
                        int rawHeight = 0;
                        // Set to true only when an image was read but reported a zero resolution
                        // on either axis.
                        boolean defaultPixmapRes = false;
                        // defaultresMode is 1 when DefaultPixmapResolution reads as -1, the
                        // default passed here, and 0 otherwise; defaultRes falls back to 96 when
                        // the parameter is unset.
                        int defaultresMode = getImporter().getParameterInt("DefaultPixmapResolution", -1) == -1 ? 1 : 0;
                        int defaultRes = getImporter().getParameterInt("DefaultPixmapResolution", 96);
                        // For types 1 and 2, the goal size divided by 2540 gives pixWidth, e.g.
                        // goalWidth 5080 gives 2.0, and scaleX 50 then gives pixScaledWidth 1.0.
                        // PictureDest.hexToString turns the data into fileName, which
                        // ImageInformation reads with defaultRes.
                        if (imageType == 2
                                || imageType == 1) {
                            pixWidth = ((double) goalWidth) / 2540;
                            pixHeight = ((double) goalHeight) / 2540;
                            pixScaledWidth = pixWidth * imageWidthFactor;
                            pixScaledHeight = pixHeight * imageHeightFactor;

                            fileName = PictureDest.hexToString(imageType, imageData);
                            ImageInformation pixInfo = new ImageInformation(null, null, fileName,
                                    defaultRes, getLog());
                            int resWidth = 0;
                            int resHeight = 0;
                            double realPixWidth = 0;
                            double realPixHeight = 0;

                            // If the image cannot be read, defaultPixmapRes stays false and the
                            // branch below passes all zeros, including a raw resolution of 0.
                            if (pixInfo.isImageRead()) {

                                realPixWidth = pixInfo.getImagePixelWidthFromImage();
                                realPixHeight = pixInfo.getImagePixelHeightFromImage();

                                // if there are no valid resolution fields, the image is probably created using a absolute-/rendersize
                                // in this case, we assume the default resolution
                                if (pixInfo.getResolutionXdpi() != 0 && pixInfo.getResolutionYdpi() != 0) {
                                    resWidth = pixInfo.getResolutionXdpi();
                                    resHeight = pixInfo.getResolutionYdpi();

                                } else {
                                    defaultPixmapRes = true;
                                    resWidth = defaultRes;
                                    resHeight = defaultRes;
                                }
                                // determine scaling factor, such that the size in twips stays below 32768
                                long lTwipWidth = Math.round(realPixWidth / resWidth * 1440);
                                long lTwipHeight = Math.round(realPixHeight / resHeight * 1440);

                                // Both sides are halved together to keep their ratio. E.g. 4000 px
                                // at 96 dpi: round(4000 / 96 * 1440) = 60000 exceeds 32767, one
                                // shift gives 30000 and scale 2, so twWidth = 4000 / 96 / 2, about
                                // 20.83.
                                while (lTwipWidth > Short.MAX_VALUE
                                        || lTwipHeight > Short.MAX_VALUE) {
                                    lTwipWidth = lTwipWidth >> 1;
                                    lTwipHeight = lTwipHeight >> 1;
                                    scale *= 2;
                                }
                                // twWidth and twHeight divide the real pixels by resolution and
                                // scale, and the twScaled values apply scaleX and scaleY on top.
                                twWidth = realPixWidth / resWidth / scale;
                                twHeight = realPixHeight / resHeight / scale;
                                twScaledWidth = twWidth * imageWidthFactor;
                                twScaledHeight = twHeight * imageHeightFactor;
                            }
                            // a.) no resolution - go for default
                            // b.) resolution given
                            if (defaultPixmapRes) {
                                // resMode is 1 when DefaultPixmapResolution was unset and a goal
                                // size is given, otherwise 2.
                                int resMode = defaultresMode != 0 && pixWidth > 0.0 && pixHeight > 0.0 ? 1 : 2;
                                // Mode 1 keeps the goal size and derives the raw value as pixels
                                // per goal unit, e.g. 200 px over pixWidth 2.0 gives 100; the
                                // positive-size check keeps those divisions off zero. Mode 2 uses
                                // defaultRes as the raw value and sizes by pixels over it, e.g.
                                // 192 px at 96 gives 2.0 before the scale factors.
                                switch (resMode) {
                                    case 1:
                                        scaleWidth = pixWidth;
                                        scaleHeight = pixHeight;
                                        resultWidth = pixScaledWidth;
                                        resultHeight = pixScaledHeight;
                                        rawWidth = (int) Math.round(realPixWidth / scaleWidth);
                                        rawHeight = (int) Math.round(realPixHeight / scaleHeight);
                                        break;
                                    case 2:
                                        rawWidth = rawHeight = defaultRes;
                                        scaleWidth = (realPixWidth / rawWidth);
                                        scaleHeight = (realPixHeight / rawHeight);
                                        resultWidth = scaleWidth * imageWidthFactor;
                                        resultHeight = scaleHeight * imageHeightFactor;
                                        break;
                                    case 3:
                                        rawWidth = rawHeight = 72;
                                        scaleWidth = (realPixWidth / rawWidth);
                                        scaleHeight = (realPixHeight / rawHeight);
                                        resultWidth = scaleWidth * imageWidthFactor;
                                        resultHeight = scaleHeight * imageHeightFactor;
                                        break;
                                }
                            } else {
                                // With a resolution taken from the image, the sizes are the halved
                                // values above and the raw values are the image's own resolution.
                                scaleWidth = twWidth;
                                scaleHeight = twHeight;
                                resultWidth = twScaledWidth;
                                resultHeight = twScaledHeight;
                                rawWidth = resWidth;
                                rawHeight = resHeight;
                            }
                        } else if (imageType == 3) {
                            // values 100% width
                            twWidth = ((double) goalWidth) / 2540;
                            twHeight = ((double) goalHeight) / 2540;
                            // values scalex="x%
                            twScaledWidth = twWidth * imageWidthFactor;
                            twScaledHeight = twHeight * imageHeightFactor;
                            scaleWidth = twWidth;
                            scaleHeight = twHeight;
                            resultWidth = twScaledWidth;
                            resultHeight = twScaledHeight;
                            rawWidth = rawHeight = 0;
                        } else if (imageType == 4) {
                            // values 100% width
                            twWidth = ((double) goalWidth) / 2540;
                            twHeight = ((double) goalHeight) / 2540;
                            // values scalex="x%
                            twScaledWidth = twWidth * imageWidthFactor;
                            twScaledHeight = twHeight * imageHeightFactor;

                            // determine resolution and scale image if needed
                            byte[] dibfileName = PictureDest.hexToBytes(imageType, imageData);
                            ImageInformation pixInfo = new ImageInformation(null, dibfileName, null,
                                    defaultRes, getLog());
                            // realTwWidth starts as the goal-based value and is replaced only when
                            // the image is read, so scaleWidth keeps the unhalved size from
                            // whichever source was used.
                            double realTwWidth = twWidth;
                            double realTwHeight = twHeight;
                            if (pixInfo.isImageRead()) {
                                realTwWidth = twWidth = pixInfo.getImageWidthFromImage_inInch();
                                realTwHeight = twHeight = pixInfo.getImageHeightFromImage_inInch();
                                // convert if the resulting image is too big
                                int twipWidth = (int) getImporter().getUnitConverter().convert(twWidth, Units.IN, Units.TW);
                                int twipHeight = (int) getImporter().getUnitConverter().convert(twHeight, Units.IN, Units.TW);
                                while (twipWidth > Short.MAX_VALUE || twipHeight > Short.MAX_VALUE) {
                                    twipWidth = twipWidth >> 1;
                                    twipHeight = twipHeight >> 1;
                                    // scaling factor
                                    scale = scale * 2;
                                }
                                // calculate scaled width
                                twScaledWidth = twWidth * (imageWidthFactor / scale);
                                twScaledHeight = twHeight * (imageHeightFactor / scale);
                            }
                            scaleWidth = realTwWidth;
                            scaleHeight = realTwHeight;
                            resultWidth = twScaledWidth;
                            resultHeight = twScaledHeight;
                            rawWidth = rawHeight = 0;
                        } else if (imageType == 5) {
                            // values 100% width
                            double newWidth = ((double) goalWidth) / 72;
                            double newHeight = ((double) goalHeight) / 72;
                            // values scalex="x%
                            twScaledWidth = newWidth * imageWidthFactor;
                            twScaledHeight = newHeight * imageHeightFactor;
                            resultWidth = twScaledWidth;
                            resultHeight = twScaledHeight;
                            scaleWidth = newWidth;
                            scaleHeight = newHeight;
                            rawWidth = rawHeight = 0;
                        }
                        /*
                         * check shape type - only shapes of type 75
                         * are turned into images
                         */
                        int shapeType = 75;
                        // A null table or a missing shapeType entry throws inside the try and also
                        // lands on 75.
                        try {
                            // parse attribute
                            shapeType = Integer.parseInt(imgHash.get("shapeType").toString().trim());
                        } catch (Exception ignored) {
                            // if not processable, assume 75
                            shapeType = 75;
                        }
                        // Only here is configure called, with a naming prefix of the base document
                        // name plus "-" when DocbaseImageNaming holds (default true) and "image"
                        // otherwise; onFinish then runs. Other shape types only log message -207
                        // with the type and position.
                        if (shapeType == 75) {
                            getImporter().rtfPictDestHelper.configure(imageType, imageData, resultWidth, resultHeight,
                                    defaultPixmapRes, rawWidth, rawHeight,
                                    getImporter().getParameterBoolean("DocbaseImageNaming", true) ? baseDocName + "-" : "image",
                                    getEnvironment(), getLayout(), getImporter(), getTokenDescription(), imgHash);
                            // finally trigger image generation
                            getImporter().rtfPictDestHelper.onFinish();
                        } else {
                            getLog().message(-207, new Object[]{new Integer(shapeType), getImporter().makePositionString()});
                        }
                    } else if (imageData.length() < 1) {
                        // warning that a picture destination was parsed, but did not contain any image data
                        getLog().debug(
                                "skipping {\\pict ...} destination as it contains no image data at "
                                + getImporter().getPipelineVariable("SourceFile", "upcast") + "#"
                                + getImporter().getCurrentLine() + ":" + getImporter().getCurrentColumn());
                    }
                    // close() runs on every close of the group, whether the image was produced,
                    // skipped or rejected, before false ends this destination.
                    close();
                    return false;
                }
                break;
            // Format keywords only set imageType, and the last one seen wins: 401 gives 1, 402
            // gives 2, 407 gives 3, 400 gives 4, 405 gives 5.
            case 407: {
                imageType = 3;
            }
            break;
            case 405: {
                imageType = 5;
            }
            break;
            case 410: {
                // The token is fed to a short-lived ShapePropertiesHandler child that is kept in
                // shapeProperties for the finishing path; the child slot is cleared straight away.
                setChild(shapeProperties = new ShapePropertiesHandler(getImporter()));
                getChild().feed(token);
                setChild((RtfDestination) null);
            }
            break;
            case 401: {
                imageType = 1;
            }
            break;
            case 400: {
                imageType = 4;
            }
            break;
            case 402: {
                imageType = 2;
            }
            break;
            case 6: {
                // Data bypasses normal dispatch: the first char and all following raw type-3
                // tokens up to one with value 125 are appended at once. The token that stops the
                // loop, either a non-type-3 token or the 125 one, is then run through processToken
                // so it is not lost.
                if (!inShape && getImporter().getParameterBoolean("IncludeImages", true)) {
                    imageData.append((char) token.getCharCode());
                    RtfToken tempToken = getImporter().getNextTokenRaw();
                    while (tempToken != null
                            && tempToken.getType() == 3
                            && tempToken.getValue()
                            != 125) {
                        imageData.append((char) tempToken.getCharCode());
                        tempToken = getImporter().getNextTokenRaw();
                    }
                    // At the end of the stream a fatal issue is raised, and a new type-3 token
                    // with value 125 is built and processed.
                    if (tempToken == null) {
                        // 125 is the code of '}'
                        tempToken = new RtfToken(3, 125);
                        getImporter().issueFatal("image data incomplete - no closing '}' symbol found");
                    }
                    return processToken(tempToken);
                } else {
                    // With images excluded or inShape set, the same tokens are read and discarded.
                    RtfToken tempToken = getImporter().getNextTokenRaw();
                    while (tempToken != null
                            && tempToken.getType() == 3
                            && tempToken.getValue()
                            != 125) {
                        tempToken = getImporter().getNextTokenRaw();
                    }
                    if (tempToken == null) {
                        tempToken = new RtfToken(3, 125);
                        getImporter().issueFatal("image data incomplete: no closing '}' symbol found. Source document seems to be damaged!");
                    }
                    return processToken(tempToken);
                }
            }
            // A negative value keeps its low 16 bits, e.g. -1 becomes 65535 and -32768 becomes
            // 32768; height and both crop values are handled alike.
            case 700: {
                goalWidth = token.getValue();
                if (goalWidth < 0) {
                    goalWidth = goalWidth & 0x0000FFFF;
                }
                hasWidth = true;
            }
            break;
            case 702: {
                goalHeight = token.getValue();
                if (goalHeight < 0) {
                    goalHeight = goalHeight & 0x0000FFFF;
                }
                hasHeight = true;
            }
            break;
            case 701: {
                cropLeft = token.getValue();
                if (cropLeft < 0) {
                    cropLeft = cropLeft & 0x0000FFFF;
                }
                hasCropLeft = true;
            }
            break;
            case 703: {
                cropTop = token.getValue();
                if (cropTop < 0) {
                    cropTop = cropTop & 0x0000FFFF;
                }
                hasCropTop = true;
            }
            break;
            case 704: {
                // Unlike sizes, scale values are taken as they come, with no 16-bit masking.
                scaleX = token.getValue();
                hasScaleX = true;
            }
            break;
            case 705: {
                scaleY = token.getValue();
                hasScaleY = true;
            }
            break;
            // shapeText is reset and the token goes to a TextDestination2 child, whose passToChild
            // result is returned.
            case 324:
                shapeText = "";
                setChild(new TextDestination2(getImporter()));
                return passToChild(token);
            case 115:
                // The opening token sets level 1; onStart runs under the same IncludeImages check
                // as the finishing path, and a new RtfStyle built from the current one is pushed,
                // with failures ignored.
                trace(">>");
                level = 1;
                if (getImporter().getParameterBoolean("IncludeImages", true)) {
                    getImporter().rtfPictDestHelper.onStart();
                }
                getImporter().getPipeline().getProgress().setStatus("Processing Picture...");
                // reset picture name
                pictureName = null;
                try {
                    RtfStyle nulstyle = new RtfStyle(getImporter(), getStyle());
                    pushStyle(nulstyle);
                } catch (Exception ex) {
                    // ignore exception
                }
                break;
            default:
                // Unknown destinations go to an UnknownDestination child; other tokens are applied
                // as control words to the current style, which the finishing path clones.
                if (token.isDestination()) {
                    setChild(new UnknownDestination(getImporter()));
                    return passToChild(token);
                }
                getStyle().applyControlWord(token);
                break;
        }
        return true;
    }
}
