/*
 * Parses one RTF picture group. handleRTFToken receives its tokens one at a time and records the
 * image type, the declared size, the scale and four paragraph properties. It gathers the hex image
 * text into pictureBuffer by pulling raw tokens straight from the filter. The entry token (115)
 * must arrive first: it sets the nesting level to 1, registers the picture with the filter's
 * rtfPictDestHelper and pushes a style. When the nesting counter falls below 1, the code finds the
 * shape parameters, works out a size in inches and a resolution for the image type, passes
 * everything to the helper and pops the style.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.graphics.ImageInformation;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.style.CSSProperties;

import java.util.HashMap;

/**
 * One instance handles one picture group. Its instance fields fill up as tokens arrive, and the
 * closing step reads them all together.
 */
public class RTFPictDest extends RTFDestination {

	// attributes
	
	public static final String pictureNamePrefix="image";
	
	// members
	
	private StringBuffer pictureBuffer=new StringBuffer();	
	private byte[]pictureRead=null;
	/**
	 * Set by the image type tokens. If none arrives it stays kPictType_none (0), and the closing
	 * step then matches no size case.
	 */
	private int imageType=0;
	/**
	 * Reset to null each time a picture is entered.
	 */
	private String writtenFileName=null;
	private int pictWidth=0,pictHeight=0;
	private boolean pictWidthSet=false,pictHeightSet=false;
	private int pictGoalWidth=0,pictGoalHeight=0;
	private boolean pictGoalWidthSet=false,pictGoalHeightSet=false;
	/**
	 * Percent values, where 100 means unscaled. They become factors by division by 100 at close.
	 */
	private int pictScaleX=100,pictScaleY=100;
	private boolean pictScaleXSet=false,pictScaleYSet=false;
	private float dpiFactor=1.0f;
	public String blipuid="";

	// when set, hex image data is skipped instead of being collected
	private boolean readImageToBuffer=false;
	private int pngCompressionParameter;
	private int jpgQualityParameter;
	private String mimeTypeOfInputImage;
	private boolean skipCurrentImage;
	
	// picture properties read from a \picprop destination
	private RTFPicpropDest picprops=null;
	
	// constants
	
	/** image type is unknown, internal use only. <b>\</b>*/
	public final static int kPictType_none=0;
	/** PNG file format. <b>\pngblip</b>*/
	public final static int kPictType_png=1;
	/** JPEG file format<b>\jpegblip</b>*/
	public final static int kPictType_jpeg=2;
	/** Windows metafile format. <b>\wmetafile (n)</b>*/
	public final static int kPictType_wmetafile=3;
	/** enhanced metafile format <b>\emfblip</b>*/
	public final static int kPictType_emfblip=4;
	/** Mac PICT format. <b>\macpict...\pict</b>*/
	public final static int kPictType_macpict=5;
	
	// file endings, indexed by the kPictType_ values
	
	public static final String kFileEndings[] = {
		"",
		"png",
		"jpg",
		"wmf",
		"emf",
		"pict"
	};
	
	// image types for export
	/** image type is unknown, internal use only*/
	public final static int kPictTypeExport_error=-1;
	/** image type is unknown, internal use only*/
	public final static int kPictTypeExport_none=0;
	/** AutoDesk Animator Format*/
	public final static int kPictTypeExport_apf=1;
	/** Windows Bitmap*/
	public final static int kPictTypeExport_bmp=2;
	/** Windows .cur Cursor Format*/
	public final static int kPictTypeExport_cur=3;
	/** Windows .ico Icon Format*/
	public final static int kPictTypeExport_ico=4;
	/** JPEG file format*/
	public final static int kPictTypeExport_jpg=5;
	/** PC Paintbrush Bitmaps*/
	public final static int kPictTypeExport_pcx=6;
	/** Apple Macintosh Native Format*/
	public final static int kPictTypeExport_pict=7;
	/** PNG file format*/
	public final static int kPictTypeExport_png=8;
	/** PhotoShop file format*/
	public final static int kPictTypeExport_psd=9;
	/** Raster File Format*/
	public final static int kPictTypeExport_ras=10;
	/** True Vision tga file format*/
	public final static int kPictTypeExport_tga=11;
	/** X Window System Bitmap*/
	public final static int kPictTypeExport_xbm=12;
	/** X Windows System Pixelmap*/
	public final static int kPictTypeExport_xpm=13;
	/** Windows metafile format. <b>\wmetafile (n)</b>*/
	public final static int kPictTypeExport_wmf=14;
	/** enhanced metafile format <b>\emfblip</b>*/
	public final static int kPictTypeExport_emf=15;
	/** Scalable Vector Graphics Format*/
	public final static int kPictTypeExport_svg=16;
	
	/**
	 * Indexed by the kPictTypeExport_ values 0 to 16. kPictTypeExport_error (-1) has no slot, so
	 * it must not be used as an index.
	 */
	public static final String kFileEndingsExport[] = {
		"",
		"apf",
		"bmp",
		"cur",
		"ico",
		"jpg",
		"pcx",
		"pict",
		"png",
		"psd",
		"ras",
		"tga",
		"xbm",
		"xpm",
		"wmf",
		"emf",
		"svg"
	};
	
	// constructor

	public RTFPictDest(RtfImporter filter) {
		
		super(filter);
		
		// count images
		
		numberOfInstances++;

	}
	
	// method
	
	@Override
	public boolean handleRTFToken(RtfToken token) throws UpcastException {

		switch (token.getControlWord()) {
			
			// Nested groups inside the picture only raise this counter. The entry token set it to
			// 1, so the picture ends when the matching kind-5 token brings it back to 0.
			case 4:
				curNestingLevel++;
			break;
			
			case 5:
				curNestingLevel--;
				// A value below 1 means the picture's own group has closed. Any deeper close only
				// lowers the count and falls through to return true.
				if(curNestingLevel<1) {

					logNesting("<<");
					
					// Output needs IncludeImages on (default true) and more than one collected
					// character. A buffer of exactly one character matches neither branch and is
					// dropped without a log entry.
					if(getFilter().getParameterBoolean(
							"IncludeImages", true)&& pictureBuffer.length()> 1) {

						HashMap parameters;

						// prepare base file name for image file
						String baseFileName = (new DiskFile(getFilter().getSourceDocSytemID())).getBaseName(); 

						// parameters of the enclosing picture properties or shape
						parameters=null;
						// Parameters come from the first source that works: the properties read by
						// RTFPicpropDest, then an enclosing RTFShpPictDest, then an enclosing
						// RTFShpInstDest, else an empty map. A missing parent surfaces as an
						// exception, since calling getParameters on a null result fails, and that
						// moves the lookup on to the next source.
						try {
							if (picprops!=null) {
								parameters=picprops.getParameters();
							} else {
								parameters=((RTFShpPictDest)getParent(RTFShpPictDest.class.getName())).getParameters();
							}
						} catch (Exception x) {
							try {
								parameters=((RTFShpInstDest)getParent(RTFShpInstDest.class.getName())).getParameters();
							} catch (Exception y) {
								parameters=new HashMap();
							}
						}

						// Example: a pictScaleX of 50 gives a factor of 0.5. Without any scale
						// token the defaults of 100 give 1.0.
						double pictScaleXd = (double)pictScaleX/100.0;
						double pictScaleYd = (double)pictScaleY/100.0;
						// Properties 321 and 322 are multiplied by the vertical factor and 323 and
						// 324 by the horizontal one, then rounded. For example, 200 with
						// pictScaleY 50 becomes 100. A property that was never set reads as 0 and
						// stays 0.
						peekStyle().setPropertyInt(peekStyle().getParagraphProperties(), CSSProperties.translateToName(321), (int)Math.round((double)peekStyle().getPropertyInt(peekStyle().getParagraphProperties(), CSSProperties.translateToName(321), 0, false)*pictScaleYd));
						peekStyle().setPropertyInt(peekStyle().getParagraphProperties(), CSSProperties.translateToName(322), (int)Math.round((double)peekStyle().getPropertyInt(peekStyle().getParagraphProperties(), CSSProperties.translateToName(322), 0, false)*pictScaleYd));
						peekStyle().setPropertyInt(peekStyle().getParagraphProperties(), CSSProperties.translateToName(323), (int)Math.round((double)peekStyle().getPropertyInt(peekStyle().getParagraphProperties(), CSSProperties.translateToName(323), 0, false)*pictScaleXd));
						peekStyle().setPropertyInt(peekStyle().getParagraphProperties(), CSSProperties.translateToName(324), (int)Math.round((double)peekStyle().getPropertyInt(peekStyle().getParagraphProperties(), CSSProperties.translateToName(324), 0, false)*pictScaleXd));
						if (parameters!=null) {
							try {
								// The scaled style is cloned into the map under "__style", so the
								// helper sees it as it stands here. If cloning fails, the key is
								// simply left out.
								parameters.put("__style", peekStyle().clone());
							} catch (Exception x) {
							}
						}
						
						// These are the outputs of the per-type switch. An image type with no case
						// leaves width, height and resolution at 0 and sizeReduction at 1.
						double sizeReduction               = 1.0;
						double widthInInch                 = 0.0;
						double heightInInch                = 0.0;
						int resolutionX                    = 0;
						int resolutionY                    = 0;
						boolean defaultResolutionUsed      = false;
						
						// Read with a default of -1 only to tell whether DefaultPixmapResolution
						// was given. A result of -1 yields 1, meaning not given, and any other
						// value yields 0.
						int defaultPixelPerNeeded                 = getFilter().getParameterInt("DefaultPixmapResolution", -1) == -1 ? 1 : 0; // 1 if no DefaultPixmapResolution parameter is given
						int defaultPixelPerInch                   = getFilter().getParameterInt("DefaultPixmapResolution", 96);
						
						switch( imageType ) {
							
							/**
							 *   pngblip   ||   jpegblip
							 */
							case kPictType_png  :
							case kPictType_jpeg : {
								
								// picture size in inch as given by \picw and \pich
								double declaredWidthInInch  = pictWidth/2540.0;
								double declaredHeightInInch = pictHeight/2540.0;
								double scaledDeclaredWidth  = declaredWidthInInch*pictScaleXd;
								double scaledDeclaredHeight = declaredHeightInInch*pictScaleYd;

								// The hex text is turned into the string form that
								// ImageInformation analyzes, with defaultPixelPerInch passed as
								// its fallback resolution.
								String encodedImageString  = RTFPictDestHelper.buildPictureStringFromRTFstring(imageType, pictureBuffer);
								ImageInformation imgInfo = new ImageInformation( null,
		                                                        null,
		                                                        encodedImageString,
		                                                        defaultPixelPerInch,
		                                                        getLogger() );
								int ppiX = 0;
								int ppiY = 0;
								double pixelWidth        = 0.0;
								double pixelHeight       = 0.0;
								double imageWidthInInch  = 0.0;
								double imageHeightInInch = 0.0;
								double scaledImageWidth  = 0.0;
								double scaledImageHeight = 0.0;
								// If analysis fails, every value here stays 0 and
								// defaultResolutionUsed stays false. The else branch below then
								// reports width, height and resolution as 0.
								if ( imgInfo.isImageTypeFromImageAnalyzed() ) {

									pixelWidth  = imgInfo.getImagePixelWidthFromImage();
									pixelHeight = imgInfo.getImagePixelHeightFromImage();

									// The image's own resolution is used only when both axes are
									// non-zero. Otherwise both axes fall back to
									// defaultPixelPerInch and the fallback is flagged.
									if ( imgInfo.getResolutionXdpi()!=0 && imgInfo.getResolutionYdpi()!=0 ) {
										ppiX = imgInfo.getResolutionXdpi();
										ppiY = imgInfo.getResolutionYdpi();
									} else {
										// image analyzing was correct, but no resolution informations are available
										defaultResolutionUsed = true;
										ppiX = defaultPixelPerInch;
										ppiY = defaultPixelPerInch;
									}

									// halve the size until it fits into 32767 twips
									long twipsWidth  = Math.round(pixelWidth / ppiX * 1440.0);
									long twipsHeight = Math.round(pixelHeight / ppiY * 1440.0);
									// At 1440 twips per inch, 3000 px at 72 ppi is 60000 twips.
									// One halving gives 30000, so sizeReduction becomes 2 and the
									// width below is 3000/72/2, about 20.8 inch. Both axes shrink
									// by the same factor, so the aspect ratio is kept.
									while ( twipsWidth > 32767L || twipsHeight > 32767L ) {
										twipsWidth  >>= 1;
										twipsHeight >>= 1;
										sizeReduction *= 2.0;
									}

									// The reduction divides the exact pixel size, not the shifted
									// twips, so rounding in the shifts has no effect on the inch
									// values.
									imageWidthInInch  = pixelWidth / ppiX / sizeReduction;
									imageHeightInInch = pixelHeight / ppiY / sizeReduction;

									scaledImageWidth  = imageWidthInInch * pictScaleXd;
									scaledImageHeight = imageHeightInInch * pictScaleYd;
								}

								if ( defaultResolutionUsed ) {
									// With no DefaultPixmapResolution parameter and a declared
									// size, mode 1 keeps the declared size and derives the
									// resolution from it. Example:
									// 960 px over a declared 25400 units (10 inch) gives 96 ppi.
									// Otherwise mode 2 derives the size from the default
									// resolution instead.
									int sizeMode = defaultPixelPerNeeded != 0 && declaredWidthInInch > 0.0 && declaredHeightInInch > 0.0 ? 1 : 2;
									switch ( sizeMode ) {
										case 1:
											// resolution derived from the declared size
											widthInInch  = scaledDeclaredWidth;
											heightInInch = scaledDeclaredHeight;
											// This is the pixel count over the declared inches.
											// Mode 1 is chosen only when both declared sizes are
											// positive, so the divisor is never zero. The scale
											// factor changes the size but not this resolution.
											resolutionX  = (int)Math.round(pixelWidth / declaredWidthInInch);
											resolutionY  = (int)Math.round(pixelHeight / declaredHeightInInch);
											break;
										case 2:
											// size derived from the default resolution
											resolutionX  = defaultPixelPerInch;
											resolutionY  = defaultPixelPerInch;
											// Example: 960 px at the default 96 ppi with
											// pictScaleX 50 gives 10 × 0.5 = 5 inch.
											widthInInch  = pixelWidth / resolutionX * pictScaleXd;
											heightInInch = pixelHeight / resolutionY * pictScaleYd;
											break;
										case 3:
											// size derived from 72 dpi
											resolutionX  = 72;
											resolutionY  = 72;
											widthInInch  = pixelWidth / resolutionX * pictScaleXd;
											heightInInch = pixelHeight / resolutionY * pictScaleYd;
											break;
									}
								} else {
									// Here the size is the possibly reduced image size times the
									// scale factors. The resolution is the image's own ppi,
									// unchanged by sizeReduction.
									widthInInch  = scaledImageWidth;
									heightInInch = scaledImageHeight;
									resolutionX  = ppiX;
									resolutionY  = ppiY;
								}
								
								break;
								
							} // pngblip || jpegblip
							
							/**
							 *   wmetafile n
							 */
							case kPictType_wmetafile : { 
							
								// picture size in inch as given by \picw and \pich, scaled
								widthInInch  = pictWidth/2540.0*pictScaleXd;
								// Example: pictWidth 5080 at scale 100 gives 2 inch. The metafile
								// data is not analyzed, so resolutionX and resolutionY stay 0.
								heightInInch = pictHeight/2540.0*pictScaleYd;
								
								break;
							} // wmetafile n
							
							/**
							 *   emfblip
							 */
							case kPictType_emfblip : {
								
								// picture size in inch as given by \picw and \pich
								double declaredWidthInInch  = pictWidth/2540.0;
								double declaredHeightInInch = pictHeight/2540.0;
								double scaledDeclaredWidth  = declaredWidthInInch*pictScaleXd;
								double scaledDeclaredHeight = declaredHeightInInch*pictScaleYd;
								
								// byte-array of the image itself
								byte[] imageBytes = RTFPictDestHelper.buildPictureFromRTFstring(imageType, pictureBuffer);

								// Unlike the PNG/JPEG case, the bytes are passed in raw, and the
								// analysis reports the size directly in inches.
								ImageInformation imgInfo = new ImageInformation( null,
							                                        imageBytes,
							                                        null,
							                                        defaultPixelPerInch,
							                                        getLogger() );
								if ( imgInfo.isImageTypeFromImageAnalyzed() ) {

									double imageWidthFromImage_inInch  = imgInfo.getImageWidthFromImage_inInch();
									double imageHeightFromImage_inInch = imgInfo.getImageHeightFromImage_inInch();

									// halve the size until it fits into 32767 units
									int convertedWidth  = (int)getFilter().getUnitConverter().convert(imageWidthFromImage_inInch, 4, 5);
									int convertedHeight = (int)getFilter().getUnitConverter().convert(imageHeightFromImage_inInch, 4, 5);
									// The inch size is converted by the filter's unit converter
									// from unit 4 to unit 5. It is halved until both values fit
									// 32767, and each halving doubles sizeReduction, which then
									// divides the scaled inch size.
									while ( convertedWidth > 32767 || convertedHeight > 32767 ) {
										convertedWidth  >>= 1;
										convertedHeight >>= 1;
										sizeReduction *= 2.0;
									}

									widthInInch  = imageWidthFromImage_inInch * (pictScaleXd / sizeReduction);
									heightInInch = imageHeightFromImage_inInch * (pictScaleYd / sizeReduction);
								} else {
									// When analysis fails, the scaled declared size is used and
									// the resolution stays 0.
									widthInInch  = scaledDeclaredWidth;
									heightInInch = scaledDeclaredHeight;
								}
								break;
							} // emfblip		
							

							/**
							 *   macpict
							 */
							case kPictType_macpict : {
	
								// picture size in 1/72 inch
								widthInInch  = pictWidth/72.0*pictScaleXd;
								// Example: pictWidth 144 at scale 100 gives 2 inch.
								heightInInch = pictHeight/72.0*pictScaleYd;
																																					
								break;
								
							} // macpict
							
						} // switch
						
						// Only shape type 75 is added as a picture. A missing, null or non-numeric
						// shapeType falls back to 75, as does a null parameters map, because any
						// exception while reading it selects the default.
						int pictureShapeTypeStandard = 75; // standard picture

						int shapeType = pictureShapeTypeStandard;
						try {
							shapeType=Integer.parseInt(parameters.get("shapeType").toString().trim());
						} catch (Exception e) {
							shapeType=pictureShapeTypeStandard;
						}

						// The file name prefix is the source document's base name plus "-" when
						// DocbaseImageNaming is on (the default), and pictureNamePrefix otherwise.
						// The collected hex text goes to the helper together with the computed
						// size and resolution.
						if (shapeType==pictureShapeTypeStandard) {

							// finally we add the image node to the document
							// or make the image available for the shape
							getFilter().rtfPictDestHelper.addPictureRepresentation( 
									imageType, 
									pictureBuffer, 
									widthInInch, 
									heightInInch,
									defaultResolutionUsed,
									resolutionX,
									resolutionY,	
									(getFilter().getParameterBoolean(
											"DocbaseImageNaming", true)?(baseFileName+"-"):pictureNamePrefix), 
									getConverterParent(), 
									getTreeBuilder(),
									getFilter(),
									getDestinationNestingString(),
									parameters
								);
							
							// give it free for next run
							getFilter().rtfPictDestHelper.leavePictDest();

						} else {

							// Any other shape type is logged as message -207 with the type and the
							// source position, and no picture is added.
							getLogger().message(-207, new Object[] {new Integer(shapeType), getFilter().makePositionString()});

						}
						
					} else if(pictureBuffer.length()<1) {

						// Reached only with an empty buffer, whether or not images are included.
						// The debug line gives the source file, line and column.
						getLogger().debug(
								"skipping {\\pict ...} destination as it contains no image data at "+
								getFilter().getPipelineVariable("SourceFile","upcast")+"#"+
								getFilter().getCurrentLine()+":"+
								getFilter().getCurrentColumn()
						);

					}
					
					// Runs on every closing path, whether or not a picture was added, and removes
					// the style pushed on entry.
					popStyle();
					
					// The closing level returns false. Every token that leaves the switch through
					// break returns true.
					return false;
					
				}

			break;
				
			// The first hex token comes through this method. The rest are pulled raw from the
			// filter, bypassing this method, as long as they are kind 3 with a value other than
			// 125.
			case 6:

				// collect the hex image data

				if(!readImageToBuffer&&getFilter().getParameterBoolean(
						"IncludeImages", true)){

					// append original character

					pictureBuffer.append((char)token.getOriginalControlWordValue());

					// Each raw token's original value is appended as one character, so the buffer
					// holds the hex text as it was written.
					RtfToken token2=getFilter().getNextTokenRaw();

					while(token2!=null) {

						if(token2.getControlWord()==3&& 
								token2.getControlWordValue()!=125) {
							pictureBuffer.append((char)token2.getOriginalControlWordValue());
						} else {
							break;
						}

						token2=getFilter().getNextTokenRaw();

					}

					// If input ends before a stopping token, a fatal issue is raised and a kind-3
					// token with value 125 is made up. The code below then proceeds as if that
					// token had been read.
					if(token2==null) {

						token2=new RtfToken(
								3, 
								125
						);
						getFilter().issueFatal("image data incomplete - no closing '}' symbol found");

					}

					// The stopping token is fed back through this method, so a group close right
					// after the data lowers the nesting level as usual. Its result becomes this
					// call's result.
					return handleRTFToken(token2);

				} else {

					// skip the hex image data

					RtfToken token2=getFilter().getNextTokenRaw();

					// The same scan as above, but nothing is kept. This path is taken when
					// readImageToBuffer is set or IncludeImages is off.
					while(token2!=null) {

						if(token2.getControlWord()==3&& 
								token2.getControlWordValue()!=125) {
						} else {
							break;
						}

						token2=getFilter().getNextTokenRaw();

					}

					if(token2==null) {

						token2=new RtfToken(
								3, 
								125
						);
						getFilter()
								.issueFatal(
										"image data incomplete: no closing '}' symbol found. Source document seems to be damaged!"
								);

					}

					return handleRTFToken(token2);

				}

			case 115:

				logNesting(">>");

				// Level 1 stands for the picture's own group, so the matching close takes it to 0
				// and triggers output.
				curNestingLevel=1;

				if(getFilter().getParameterBoolean(
						"IncludeImages", true)) {
					// The picture is registered only when images are included. The matching
					// leavePictDest runs after the picture has been added.
					getFilter().rtfPictDestHelper.enterPictDest();
				}
				
				getFilter().getPipeline().getProgressMeter().setSubLabel("Processing Picture...");

				// no file written yet

				writtenFileName=null;
				
				try {
					// Each picture gets its own style derived from the current one. The property
					// changes and scaling made here stay local until popStyle at close. A failure
					// to push is ignored.
					pushStyle(new RTFStyle(getFilter(),peekStyle()));
				} catch (Exception x) {
					// ignored
				}

			break;

			case 324	: {

				// the blip uid is read by its own destination

				blipuid = "";
				
				// The opening token itself is dispatched to the new child, and the child's result
				// becomes this method's result.
				setChildDestination(new RTFBlipUid(getFilter()));
				return dispatchRTFToken(token);

			}
			
			// A later type token overwrites an earlier one, so the last type seen decides the size
			// handling at close.
			case 400	: {

				imageType=kPictType_emfblip;

				break;

			}
			
			case 401	: {

				imageType=kPictType_png;

				break;

			}
			
			case 402	: {

				imageType=kPictType_jpeg;

				break;

			}
			
			case 405: {
				
				imageType=kPictType_macpict;
				
				break;

			}
			
			case 407	: {

				imageType=kPictType_wmetafile;

				break;

			}
			
			case 410: {

				// The child processes the group through processWholeDestination before its slot is
				// cleared. picprops keeps a reference so its parameters can be read at close.
				setChildDestination(picprops=new RTFPicpropDest(getFilter()));
				getChildDestination().processWholeDestination(token);
				setChildDestination(null);
				
				break;

			}
			
			case 700: {

				pictWidth=token.getControlWordValue();
				
				// negative values are read as unsigned 16 bit
				if (pictWidth<0) {
					// Example: -1 becomes 65535 and -32768 becomes 32768. The width, height and
					// goal size tokens below are masked the same way.
					pictWidth&=0x0000FFFF;
				}
				
				pictWidthSet=true;

				break;

			}
			
			case 701: {

				pictGoalWidth=token.getControlWordValue();
				
				if (pictGoalWidth<0) {
					pictGoalWidth&=0x0000FFFF;
				}
				
				pictGoalWidthSet=true;

				break;

			}
			
			case 702: {

				pictHeight=token.getControlWordValue();
				
				if (pictHeight<0) {
					pictHeight&=0x0000FFFF;
				}
				
				pictHeightSet=true;

				break;

			}
			
			case 703: {

				pictGoalHeight=token.getControlWordValue();
				
				if (pictGoalHeight<0) {
					pictGoalHeight&=0x0000FFFF;
				}
				
				pictGoalHeightSet=true;

				break;

			}
			
			case 704: {

				// Stored as given, with no masking. The value is divided by 100 only at close.
				pictScaleX=token.getControlWordValue();
				pictScaleXSet=true;
				
				break;
				
			}
			
			case 705: {

				pictScaleY=token.getControlWordValue();
				pictScaleYSet=true;
				
				break;

			}
			
			case 1062: {

				// Sets the property on the picture's own style. Scaling happens at close, so a
				// scale token arriving after this one still affects it.
				peekStyle().setPropertyInt(
						peekStyle().getParagraphProperties(), 
						CSSProperties.translateToName(321), 
						token.getControlWordValue()
				);
				
				break;

			}
			
			case 1063: {

				peekStyle().setPropertyInt(
						peekStyle().getParagraphProperties(), 
						CSSProperties.translateToName(322), 
						token.getControlWordValue()
				);
				
				break;

			}
			
			case 1064: {

				// Like 321 and 322, but scaled by the horizontal factor at close.
				peekStyle().setPropertyInt(
						peekStyle().getParagraphProperties(), 
						CSSProperties.translateToName(323), 
						token.getControlWordValue()
				);

				break;

			}
			
			case 1065: {

				peekStyle().setPropertyInt(
						peekStyle().getParagraphProperties(), 
						CSSProperties.translateToName(324), 
						token.getControlWordValue()
				);

				break;

			}
			
			default: {

				// unknown destinations are skipped, other control words go to the style

				if(token.getIsDestination()) {

					// The child receives the opening token through dispatchRTFToken, and its
					// result is returned. A non-destination control word changes the picture's own
					// style instead.
					setChildDestination(new RTFUnknownDest(getFilter()));
					return dispatchRTFToken(token);

				} else {

					peekStyle().handleRTFToken(token);

				}

				break;

			}
			
		} 

		return true;

	}
	
	// helper
	
	static String RTFBodyDest=null, RTFPictDest_name=null, RTFObjectDest_name=null, RTFResultDest_name=null,
			RTFShpDest_name=null, RTFShpInstDest_name=null, RTFShpRsltDest_name=null, RTFSpDest_name=null,
			RTFSvPibDest_name=null, RTFShpPictDest_name=null, RTFNonShpPictDest_name=null, RTFDoDest_name=null,
			RTFShpTxtDest_name=null;
	static {
		// Static initializers run in textual order, so this block must stay above the nesting_
		// fields. Moved below them, each path would be built from null and read "null/...". Each
		// value is the class name after its last dot, e.g.
		// "de.lanrovia.upcast.rtf.RTFPictDest" becomes "RTFPictDest".
		RTFBodyDest = RTFBodyDest.class.getName();
		// lastIndexOf gives -1 for a name without a dot, so adding 1 keeps the whole name.
		RTFBodyDest = RTFBodyDest.substring(RTFBodyDest.lastIndexOf('.')+1);
		RTFPictDest_name = RTFPictDest.class.getName();
		RTFPictDest_name = RTFPictDest_name.substring(RTFPictDest_name.lastIndexOf('.')+1);
		RTFObjectDest_name = RTFObjectDest.class.getName();
		RTFObjectDest_name = RTFObjectDest_name.substring(RTFObjectDest_name.lastIndexOf('.')+1);
		RTFResultDest_name = RTFResultDest.class.getName();
		RTFResultDest_name = RTFResultDest_name.substring(RTFResultDest_name.lastIndexOf('.')+1);
		RTFShpDest_name = RTFShpDest.class.getName();
		RTFShpDest_name = RTFShpDest_name.substring(RTFShpDest_name.lastIndexOf('.')+1);
		RTFShpInstDest_name = RTFShpInstDest.class.getName();
		RTFShpInstDest_name = RTFShpInstDest_name.substring(RTFShpInstDest_name.lastIndexOf('.')+1);
		RTFSpDest_name = RTFSpDest.class.getName();
		RTFSpDest_name = RTFSpDest_name.substring(RTFSpDest_name.lastIndexOf('.')+1);
		RTFSvPibDest_name = RTFSvPibDest.class.getName();
		RTFSvPibDest_name = RTFSvPibDest_name.substring(RTFSvPibDest_name.lastIndexOf('.')+1);
		RTFShpPictDest_name = RTFShpPictDest.class.getName();
		RTFShpPictDest_name = RTFShpPictDest_name.substring(RTFShpPictDest_name.lastIndexOf('.')+1);
		RTFNonShpPictDest_name = RTFNonShpPictDest.class.getName();
		RTFNonShpPictDest_name = RTFNonShpPictDest_name.substring(RTFNonShpPictDest_name.lastIndexOf('.')+1);
		RTFShpRsltDest_name = RTFShpRsltDest.class.getName();
		RTFShpRsltDest_name = RTFShpRsltDest_name.substring(RTFShpRsltDest_name.lastIndexOf('.')+1);
		RTFDoDest_name = RTFDoDest.class.getName();
		RTFDoDest_name = RTFDoDest_name.substring(RTFDoDest_name.lastIndexOf('.')+1);
		RTFShpTxtDest_name = RTFShpTxtDest.class.getName();
		RTFShpTxtDest_name = RTFShpTxtDest_name.substring(RTFShpTxtDest_name.lastIndexOf('.')+1);
	}
	// destination nesting paths in which a picture may occur
	static String nesting_01 = RTFBodyDest + "/" +
	                           RTFPictDest_name + "/";
	/**
	 * Each path lists simple class names from the body down to the picture, each followed by "/".
	 * For example, nesting_01 is "RTFBodyDest/RTFPictDest/".
	 */
	static String nesting_02 = RTFBodyDest + "/" + 
	                           RTFObjectDest_name + "/" + 
	                           RTFResultDest_name + "/" +
	                           RTFPictDest_name + "/";
	static String nesting_03 = RTFBodyDest + "/" + 
	                           RTFShpDest_name + "/" + 
	                           RTFShpInstDest_name + "/" + 
	                           RTFSpDest_name + "/" + 
	                           RTFSvPibDest_name + "/" + 
	                           RTFPictDest_name + "/";
	static String nesting_04 = RTFBodyDest + "/" + 
	                           RTFShpPictDest_name + "/" +
	                           RTFPictDest_name + "/";
	static String nesting_05 = RTFBodyDest + "/" +
	                           RTFObjectDest_name + "/" +
	                           RTFResultDest_name + "/" +
	                           RTFPictDest_name + "/";
	static String nesting_06 = RTFBodyDest + "/" +
	                           RTFPictDest_name + "/";
	static String nesting_07 = RTFBodyDest + "/" +
	                           RTFObjectDest_name + "/" +
	                           RTFResultDest_name + "/" +
	                           RTFShpPictDest_name + "/" +
	                           RTFPictDest_name + "/";
	/**
	 * Same form as the others, with RTFNonShpPictDest as the direct parent of the picture.
	 */
	static String nesting_40 = RTFBodyDest + "/" + 
	                           RTFNonShpPictDest_name +"/" + 
	                           RTFPictDest_name + "/";
	static String nesting_41 = RTFBodyDest + "/" + 
	                           RTFObjectDest_name + "/" + 
	                           RTFResultDest_name + "/" +
	                           RTFPictDest_name + "/";
	static String nesting_42 = RTFBodyDest + "/" + 
	                           RTFPictDest_name + "/";
	static String nesting_43 = RTFBodyDest + "/" +
	                           RTFShpDest_name + "/" +
	                           RTFShpRsltDest_name + "/" +
	                           RTFPictDest_name + "/";
	static String nesting_44 = RTFBodyDest + "/" + 
	                           RTFShpDest_name + "/" + 
	                           RTFShpRsltDest_name + "/" +
	                           RTFDoDest_name + "/" + 
	                           RTFObjectDest_name + "/" + 
	                           RTFResultDest_name + "/" +
	                           RTFPictDest_name + "/";
	static String nesting_45 = RTFBodyDest + "/" +
	                           RTFObjectDest_name + "/" + 
	                           RTFResultDest_name + "/" +
	                           RTFPictDest_name + "/";
	static String nesting_46 = RTFBodyDest + "/" + 
	                           RTFPictDest_name + "/";
	static String nesting_47 = RTFBodyDest + "/" + 
	                           RTFObjectDest_name + "/" + 
	                           RTFResultDest_name + "/" +
	                           RTFNonShpPictDest_name + "/" +
	                           RTFPictDest_name + "/";
	/**
	 * A picture inside an object result within shape text, starting from RTFShpInstDest rather
	 * than RTFShpDest.
	 */
	static String nesting_48 = RTFBodyDest + "/" +
	                           RTFShpInstDest_name + "/" +
	                           RTFShpTxtDest_name +   "/" +
	                           RTFObjectDest_name + "/" +
	                           RTFResultDest_name + "/" +
	                           RTFPictDest_name + "/";
	static String nesting_49 = RTFBodyDest + "/" + 
	                           RTFShpDest_name + "/" + 
	                           RTFShpRsltDest_name + "/" +
	                           RTFDoDest_name + "/" + 
	                           RTFNonShpPictDest_name + "/" +
	                           RTFPictDest_name + "/";
	
	/**
	 * Incremented once by each constructor call. Because it is static, it counts instances across
	 * the whole class rather than per filter.
	 */
	private static int numberOfInstances=0;

}
