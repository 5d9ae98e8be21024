/*
 * Renders a Windows metafile record stream either onto a printer's graphics context or into an
 * in-memory 15-bit RGB BufferedImage, using the inherited parser to read records and a Renderer to
 * do all drawing. processRecord switches on each record's function number and calls a private wmf_
 * handler. Each handler pulls the record's words and bytes in their fixed order, scales
 * coordinates through the inherited getScaled or getScaledInt, and passes the results to the
 * renderer. Sizing state is shared across records: the placeable header, scaleFactor, unitsPerInch
 * and the window origin are adjusted by initializeProcessing, the map-mode record and the
 * window-extent record. The current position x/y and the text-align word are also kept between
 * records, so MOVETO, LINETO, SAVEDC/RESTOREDC and the text records depend on the order in which
 * records arrive. Embedded bitmaps are decoded here, either from raw DIB pixel rows and RLE runs
 * or by wrapping the DIB as a BMP for ImageIO.
 */
package de.lanrovia.gopixel;

import de.lanrovia.dialog.ProgressMonitor;
import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.util.enc.StandardFonts;
import de.lanrovia.util.enc.UnicodeEncodingConverter;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.markup.XMLTools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Also a Printable, so a print service can hand it a page graphics context when the target device
 * is kPrinter.
 */
public class WMFProcessor extends WMFParser implements Printable {
	/**
	 * Device type that draws to a graphics context supplied through print(); no image buffer is
	 * built for it.
	 */
	public static final short kPrinter = 0;
	/**
	 * Device type that draws into targetImage, which is sized from the placeable header or from
	 * the first usable window extent.
	 */
	public static final short kFile = 1;
	private String fileName;
	/**
	 * Chooses between kPrinter and kFile, and is read by initializeProcessing, finishProcessing
	 * and wmf_SETWINDOWEXT.
	 */
	private short targetDeviceType;
	/**
	 * Stays null for kPrinter. For kFile it also stays null until initializeProcessing or
	 * wmf_SETWINDOWEXT creates it.
	 */
	private BufferedImage targetImage;
	private Graphics2D targetGraphics;
	private boolean debug;
	/**
	 * Graphics of the debug window panel; it is only non-null after setDebug(true).
	 */
	private Graphics2D panelGraphics;
	/**
	 * Bounding box that the output is fitted into with the aspect ratio kept; zero in both means
	 * the native size is used.
	 */
	private int desiredSizeX;
	private int desiredSizeY;
	private int targetImageWidth;
	private int targetImageHeight;
	/**
	 * Window origin in scaled units, handed to the renderer. It is multiplied again whenever the
	 * window extent changes the scale.
	 */
	private int originX;
	private int originY;
	private int mapMode;
	/**
	 * Starts at 72. wmf_SETMAPMODE only acts while it is still 72, and sizing divides it by the
	 * fitting ratio.
	 */
	private int unitsPerInch;
	private boolean heightIsNegative;
	private boolean widthIsNegative;
	/**
	 * Last word from the text-align record. Bit 0 makes both text records draw at the current
	 * position x/y instead of at their own coordinates.
	 */
	private int align = 0;
	private Renderer renderer;
	/**
	 * Current position in scaled units. MOVETO, LINETO and RESTOREDC set it, and SAVEDC passes it
	 * to the renderer.
	 */
	double x;
	double y;
	/**
	 * Kept from the constructor argument; makeDefaultSettings sets it to 100 first.
	 */
	int quality;
	
	
	/**
	 * makeDefaultSettings runs before the arguments are stored because it resets renderer to null
	 * and targetDeviceType to kPrinter. Calling it afterwards would discard both.
	 */
	public WMFProcessor(final String fileName, short targetDeviceType, int quality, UnicodeEncodingConverter unicodeTranslator, StandardFonts standardFonts, LogSource logSource) throws WMFException {
		super(fileName, unicodeTranslator, standardFonts);
		// Must come after super(...) and before the assignments below.
		makeDefaultSettings();
		
		this.fileName = fileName;
		this.targetDeviceType = targetDeviceType;
		this.renderer = new Renderer(logSource, unicodeTranslator, standardFonts);
		
		this.quality = quality;
	}
	
	/**
	 * Stream variant; fileName stays null here, so finishProcessing returns before building an
	 * output name.
	 */
	public WMFProcessor(final InputStream inStream, short targetDeviceType, int quality, UnicodeEncodingConverter unicodeTranslator, StandardFonts standardFonts, LogSource logSource) throws WMFException {
		super(inStream, unicodeTranslator, standardFonts);
		makeDefaultSettings();
		
		// Assigns the inherited inStream field again after super has received the same stream.
		this.inStream = inStream;
		this.targetDeviceType = targetDeviceType;
		this.renderer = new Renderer(logSource, unicodeTranslator, standardFonts);
		
		this.quality = quality;
	}
	
	
	/**
	 * Puts every field that sizing and drawing depend on back to its starting value. The renderer
	 * becomes null, so a constructor must create a new one after calling this.
	 */
	private void makeDefaultSettings() {
		targetDeviceType = kPrinter;
		targetImage = null;
		targetGraphics = null;
		debug = false;
		panelGraphics = null;
		desiredSizeX = 0;
		desiredSizeY = 0;
		originX = 0;
		originY = 0;
		// Mode 1 matches the 72 units per inch below, and 72 is the value wmf_SETMAPMODE requires
		// before it will change anything.
		mapMode = 1;
		unitsPerInch = 72; // MM_TEXT is default
		heightIsNegative = false;
		widthIsNegative = false;
		renderer = null;
		
		quality = 100;
	}
	
	
	/**
	 * Returns null for kPrinter, and also for kFile until an image has been created.
	 */
	public Image getImage() {
		return targetImage;
	}
	
	
	/**
	 * Turning debug on opens a window every time it is called with true; turning it off leaves any
	 * open window in place.
	 */
	public void setDebug(boolean debug) {
		if (debug) {
			makeDebugWindow();
			this.debug = true;
		} else
			this.debug = false;
	}
	
	
	/**
	 * Builds an 800x800 white window whose panel graphics receive a copy of targetImage before
	 * each record.
	 */
	private void makeDebugWindow() {
		JFrame frame = new JFrame("goPixel");
		frame.addWindowListener(new WindowAdapter() {
			// Closing the window ends the whole JVM, not just this processor.
			public void windowClosing(WindowEvent e) {System.exit(0);}
		});
		JPanel contentPane = new JPanel();
		contentPane.setBackground(new Color(255,255,255));
		frame.setSize(new Dimension(800, 800));
		frame.getContentPane().add(contentPane, BorderLayout.CENTER);
		frame.setSize(new Dimension(800, 800));
		frame.setVisible(true);
		
		// Painting through getGraphics is not retained by Swing, so processRecord redraws the
		// whole image before every record.
		panelGraphics = (Graphics2D)(contentPane.getGraphics());
		
		panelGraphics.setClip(new Rectangle(0, 0, 800, 800));
	}
	
	
	/**
	 * Must be called before parsing, since the box is only read when the image is sized in
	 * initializeProcessing or wmf_SETWINDOWEXT.
	 */
	public void setDesiredSize(int sizeX, int sizeY) {
		desiredSizeX = sizeX;
		desiredSizeY = sizeY;
	}

	
	/**
	 * Has no body; main calls it once before processing any file.
	 */
	private static void initialize() {
	}

	
	/**
	 * For kFile with a placeable header, computes the pixel size, fits it into the desired box and
	 * creates the white image that the renderer draws into. Without a header nothing is created
	 * here and wmf_SETWINDOWEXT does it later; kPrinter returns at once.
	 */
	protected void initializeProcessing() {
		switch (targetDeviceType) {
			case kPrinter:
				return;
				
			case kFile:
				if (placeableHeader != null) {
					// The header's pixel sizes pass through the current scaleFactor before any
					// fitting is applied.
					targetImageWidth = getScaledInt(placeableHeader.getWidth_inPixel());
					targetImageHeight = getScaledInt(placeableHeader.getHeight_inPixel());
					
					// The smaller of the two ratios is used so both sides fit. Example: 1000x500
					// fitted to 500x500 gives xRatio 0.5 and yRatio 1.0, so 0.5 is chosen and the
					// image becomes 500x250.
					if ((desiredSizeX != 0) || (desiredSizeY != 0)) {
						double xRatio = ((double)desiredSizeX) / ((double)targetImageWidth);
						double yRatio = ((double)desiredSizeY) / ((double)targetImageHeight);
						
						if (xRatio < yRatio) {
							targetImageHeight = (int)(((double)targetImageHeight) * xRatio);
							targetImageWidth = (int)(((double)targetImageWidth) * xRatio);
							
							scaleFactor *= xRatio;
							// Units per inch grow by the inverse of the ratio as the image
							// shrinks; in the example, 0.5 doubles it. Later map-mode and font
							// conversions read the updated value.
							placeableHeader.setUnitsPerInch((int)(((double)placeableHeader.getUnitsPerInch()) / xRatio));
							unitsPerInch = (int)placeableHeader.getUnitsPerInch();
						} else {
							targetImageHeight = (int)(((double)targetImageHeight) * yRatio);
							targetImageWidth = (int)(((double)targetImageWidth) * yRatio);
							
							scaleFactor *= yRatio;
							placeableHeader.setUnitsPerInch((int)(((double)placeableHeader.getUnitsPerInch()) / yRatio));
							unitsPerInch = (int)placeableHeader.getUnitsPerInch();
						}
					}
					
					// Five bits per color channel; a new image starts black, which is why it is
					// filled white below.
					targetImage = new BufferedImage(targetImageWidth, targetImageHeight, BufferedImage.TYPE_USHORT_555_RGB);
					targetGraphics = targetImage.createGraphics();
					
					targetGraphics.setClip(new Rectangle(0, 0, targetImageWidth, targetImageHeight));
					
					// White background, so areas that no record paints come out white instead of
					// black.
					targetGraphics.setColor(Color.white);
					targetGraphics.fill(new Rectangle(0, 0, targetImageWidth, targetImageHeight));
					// Starts from an identity transform so that the renderer's origin and
					// mirroring are the only offsets applied.
					targetGraphics.setTransform(new AffineTransform());
					
					// From here on, all drawing records paint into targetImage.
					renderer.setGraphics(targetGraphics);
				}
				return;
		}
	}
	
	
	/**
	 * Logs each font name the renderer could not resolve, then, for kFile, derives the output name
	 * from the input file name.
	 */
	protected void finishProcessing() throws WMFException {
		// Map keys are distinct, so each font name is reported once however many records used it.
		for (String unknownFont : renderer.getUnknownFonts().keySet())
			renderer.getLogger().message(-216, unknownFont); // unknown font name
		
		for (String unavailableFont : renderer.getUnavailableFonts().keySet())
			renderer.getLogger().message(-215, unavailableFont); // font not available
		
		switch (targetDeviceType) {
			case kPrinter:
				return;
				
			case kFile:
				// No image exists when there was no placeable header and no window extent of at
				// least 10 units.
				if (targetImage == null) return;
				
				// Files opened from a stream have no name from which to derive the output name.
				if (fileName == null) {
					return;
				}
				
				try {
					// Name of the JPEG file; the image itself is not written here
					String outFileName = null;
					// Replaces the three-letter extension and keeps the dot, so "chart.wmf"
					// becomes "chart.jpg". Any other name gets ".jpg" appended, so "chart.emf"
					// becomes "chart.emf.jpg".
					if ((fileName.endsWith(".wmf")) || (fileName.endsWith(".WMF")))
						outFileName = (fileName.substring(0, fileName.length() - 3)) + "jpg";
					else
						outFileName = fileName + ".jpg";
				} catch (Exception e) {
					// Both exceptions and Errors are rethrown as WMFException carrying only their
					// toString text.
					throw new WMFException(e.toString());
				} catch (Error e) {
					throw new WMFException(e.toString());
				}
				return;
		}
	}
	

	/**
	 * This method is called by the printing service.
	 * @param graphics The graphics context
	 * @param pageFormat The page format
	 * @param pageIndex The index of the page to be printed
	 * @throws PrinterException Exception if an error occurs
	 * @return PAGE_EXISTS for the first page, NO_SUCH_PAGE for all others
	 */
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
		// Page 0 is the only page; any higher index ends the print job.
		if (pageIndex >= 1) // only one page (only a single image is printed to a printer)
			return Printable.NO_SUCH_PAGE;
		
		// Only redirects the renderer to the printer's context; this method draws nothing itself.
		renderer.setGraphics((Graphics2D)graphics);
		
		return Printable.PAGE_EXISTS;
	}
	
	
	/**
	 * Called once per record. It first refreshes the debug view, then selects the handler by the
	 * record's function number.
	 */
	protected void processRecord() throws WMFException {
		// The image drawn here is the state before the current record is applied.
		if (debug) {
			if (targetImage != null) {
				panelGraphics.drawImage(targetImage, new AffineTransform(), null);
			}
		}
		
		// Record function numbers of the WMF format
		switch (wmfRecord.getFunction()) {
			// Each handler reads its own payload from wmfRecord. Handlers that stop early leave
			// the rest of the record unread.
			case 1574 : wmf_ESCAPE(); break;
				
			case 300 : wmf_SELECTCLIPREGION(); break;
				
			case 301 : wmf_SELECTOBJECT(); break;
			case 496 : wmf_DELETEOBJECT(); break;
				
			// Passes the current position so that RESTOREDC can bring it back later.
			case 30 : wmf_SAVEDC(x, y); break;
			case 295 : wmf_RESTOREDC(); break;
				
			case 1046 : wmf_INTERSECTCLIPRECT(); break;
				
			case 259 : wmf_SETMAPMODE(); break;
			case 523 : wmf_SETWINDOWORG(); break;
			case 524 : wmf_SETWINDOWEXT(); break;
			case 260 : wmf_SETROP2(); break;
				
			case 258 : wmf_SETBKMODE(); break;
			case 513 : wmf_SETBKCOLOR(); break;
			case 521 : wmf_SETTEXTCOLOR(); break;
			case 302 : wmf_SETTEXTALIGN(); break;
			case 264 : wmf_SETTEXTCHAREXTRA(); break;
				
			case 762 : wmf_CREATEPENINDIRECT(); break;
			case 764 : wmf_CREATEBRUSHINDIRECT(); break;
			case 763 : wmf_CREATEFONTINDIRECT(); break;
				
			// Both function numbers create the same empty palette entry.
			case 247 : wmf_CREATEPALETTE(); break;
			case 1791 : wmf_CREATEPALETTE(); break;
				
			case 322 : wmf_DIBCREATEPATTERNBRUSH(); break;
			case 1565 : wmf_PATBLT(); break;
				
			case 532 : wmf_MOVETO(); break;
			case 2071 : wmf_ARC(); break;
			case 2074 : wmf_PIE(); break;
			case 1564 : wmf_ROUNDRECT(); break;
			case 1051 : wmf_RECTANGLE(); break;
			case 1048 : wmf_ELLIPSE(); break;
			case 531 : wmf_LINETO(); break;
			case 804 : wmf_POLYGON(); break;
			case 1336 : wmf_POLYPOLYGON(); break;
			case 805 : wmf_POLYLINE(); break;
				
			case 3907 : wmf_STRETCHDIB(); break;
			case 2368 : wmf_DIBBITBLT(); break;
			case 2881 : wmf_DIBSTRETCHBLT(); break;
				
			case 1313 : wmf_TEXTOUT(); break;
			case 2610 : wmf_EXTTEXTOUT(); break;
				
			// Records with no case are skipped without reading any of their payload.
			default : break;
		}
	}
	
	
	/**
	 * Only an escape with sub-function 15 and a byte count of 12 is examined; other escapes are
	 * left unread. When the next eight bytes equal the literal, the inherited flag is set, and a
	 * zero word that follows makes the next word the inherited baselineShift.
	 */
	private void wmf_ESCAPE() throws WMFException {
		int escapeSubFunction = wmfRecord.pullWord();
		
		int bytesReadCount = wmfRecord.pullWord();
		
		// Both values must match; any other combination leaves the payload unread.
		if ((escapeSubFunction == 15) && (bytesReadCount == 12)) {
			StringBuffer cmdBuf = new StringBuffer();
			for (int i = 0; i < 8; i++)
				cmdBuf.append((char)wmfRecord.pullByte());
			
			// Each byte is turned into one char, so the comparison is made byte by byte against
			// the eight-character literal.
			if (cmdBuf.toString().equals("MathType")) {
				isMathType = true;
			
				// Some additional data (don't know, what that is) follows --> read
				if (wmfRecord.pullWord() == 0) { // dont know, what this is, maybe a version number?
					baselineShift = wmfRecord.pullWord(); // is the baselineShift indicator for the following formula (e.g. caused by an index)
				}
			}
		}
	}
	
	
	/**
	 * The index refers to the renderer's tool table, which the create records fill through
	 * addDrawingTool.
	 */
	private void wmf_SELECTOBJECT() throws WMFException {
		int drawingToolIndex = wmfRecord.pullWord();
		
		renderer.applyDrawingTool(drawingToolIndex);
	}
	
	
	/**
	 * Frees the tool at the given index in the renderer's table; what happens to later indices is
	 * up to the renderer.
	 */
	private void wmf_DELETEOBJECT() throws WMFException {
		int drawingToolIndex = wmfRecord.pullWord();
		
		renderer.deleteDrawingTool(drawingToolIndex);
	}
	
	
	/**
	 * Saving needs nothing from the record; it takes the position from the caller.
	 */
	private void wmf_SAVEDC(double x, double y) throws WMFException {
		renderer.saveDC(x, y);
	}
	
	
	/**
	 * Pops the renderer's saved state and then copies the position saved by SAVEDC back into x/y.
	 */
	private void wmf_RESTOREDC() throws WMFException {
		// Read as a signed word so that negative levels reach the renderer unchanged.
		int level = wmfRecord.pullSignedWord();
		renderer.restoreDC(level);

		// After restoring the DC, the stored position is applied
		// as current position to all following commands
		x = renderer.getDCx();
		y = renderer.getDCy();
	}
	
	
	/**
	 * The region index is read and discarded, and the clip is widened to a large fixed rectangle
	 * instead.
	 */
	private void wmf_SELECTCLIPREGION() throws WMFException {
		wmfRecord.pullWord(); // region
		
		// Arguments follow the left, top, right, bottom order used by wmf_INTERSECTCLIPRECT.
		renderer.setClipRectangle(-10000d, -10000d, 100000d, 100000d);
	}
	
	
	/**
	 * The record stores bottom, right, top, left in that order, so the reads must not be
	 * reordered.
	 */
	private void wmf_INTERSECTCLIPRECT() throws WMFException {
		// Scaled with the current scaleFactor, so the clip uses the same units as the drawing
		// records.
		double newBottom = getScaled(wmfRecord.pullSignedWord());
		double newRight = getScaled(wmfRecord.pullSignedWord());
		double newTop = getScaled(wmfRecord.pullSignedWord());
		double newLeft = getScaled(wmfRecord.pullSignedWord());
		
		renderer.setClipRectangle(newLeft, newTop, newRight, newBottom);
	}
	
	
	private void wmf_SCALEVIEWPORTEXT() throws WMFException {
		
	}
	
	
	/**
	 * Y comes before X in the record. The origin uses the scale in force now and is rescaled if a
	 * later extent changes scaleFactor.
	 */
	private void wmf_SETWINDOWORG() throws WMFException {
		// getScaledInt truncates to whole pixels.
		originY = getScaledInt(wmfRecord.pullSignedWord());
		originX = getScaledInt(wmfRecord.pullSignedWord());
		
		renderer.setOrigin(originX, originY);
	}
	
	
	/**
	 * Sizes the output from the window extent. With no placeable header it creates the image and
	 * the header; with one it shrinks scaleFactor so that the extent fits the existing image.
	 */
	private void wmf_SETWINDOWEXT() throws WMFException {
		// A printer target returns before the extent words are read, so no mirroring or scaling
		// happens for it.
		if (targetDeviceType == kPrinter) return;
		
		int tmpHeight = getScaledInt(wmfRecord.pullSignedWord());
		int tmpWidth = getScaledInt(wmfRecord.pullSignedWord());
		
		// A negative extent flips that axis. The magnitude is kept for sizing, so -400 becomes 400
		// with the Y axis mirrored.
		if (tmpHeight < 0) {
			tmpHeight = -tmpHeight;
			heightIsNegative = true;
			renderer.setMirrorY();
		}
		if (tmpWidth < 0) {
			tmpWidth = -tmpWidth;
			widthIsNegative = true;
			renderer.setMirrorX();
		}
		
		// Extents below 10 in both directions change nothing beyond the mirroring above.
		if ((tmpWidth < 10) && (tmpHeight < 10)) return;
		
		// This branch runs only once, because it creates placeableHeader; a later extent takes the
		// else branch.
		if (placeableHeader == null) {
			// Example: unitsPerInch 1440 gives 0.05, and 72 gives 1.0. The extent above was scaled
			// before this assignment, with the factor in force at that time.
			scaleFactor = 72d / (double)unitsPerInch;

			// Same fitting as initializeProcessing. Example: extent 1000x400 fitted to 500x500
			// gives ratios 0.5 and 1.25, so 0.5 is chosen and the image becomes 500x200.
			if ((desiredSizeX != 0) || (desiredSizeY != 0)) {
				double xRatio = ((double)desiredSizeX) / ((double)tmpWidth);
				double yRatio = ((double)desiredSizeY) / ((double)tmpHeight);
				
				if (xRatio < yRatio) {
					tmpHeight = (int)(((double)tmpHeight) * xRatio);
					tmpWidth = (int)(((double)tmpWidth) * xRatio);
					
					scaleFactor *= xRatio;
					unitsPerInch = (int)(((double)unitsPerInch) / xRatio);
				} else {
					tmpHeight = (int)(((double)tmpHeight) * yRatio);
					tmpWidth = (int)(((double)tmpWidth) * yRatio);
					
					scaleFactor *= yRatio;
					unitsPerInch = (int)(((double)unitsPerInch) / yRatio);
				}
			}
			
			targetImageWidth = tmpWidth;
			targetImageHeight = tmpHeight;
			
			// Brings the origin set by SETWINDOWORG into the new scale.
			originX = (int)(((double)originX) * scaleFactor);
			originY = (int)(((double)originY) * scaleFactor);
			
			// Later records and sizing steps now see a header with this image size and units per
			// inch.
			placeableHeader = new PlaceableHeader(0, 0, targetImageWidth, targetImageHeight, unitsPerInch);
			targetImage = new BufferedImage(targetImageWidth, targetImageHeight, BufferedImage.TYPE_USHORT_555_RGB);
			targetGraphics = targetImage.createGraphics();
			
			targetGraphics.setClip(new Rectangle(0, 0, targetImageWidth, targetImageHeight));
			
			targetGraphics.setColor(Color.white);
			targetGraphics.fill(new Rectangle(0, 0, targetImageWidth, targetImageHeight));
			
			renderer.setGraphics(targetGraphics);
			
			renderer.setOrigin(originX, originY);
		} else {
			// Takes the smaller of the height and width ratios between the existing image and the
			// new extent. Example: image 500x250 and extent 1000x400 give 0.625 and 0.5, so 0.5 is
			// used.
			double tmpScaleFactor = ((double)targetImageHeight) / ((double)tmpHeight);
			double eckenFaktor = ((double)targetImageWidth) / ((double)tmpWidth);
			// The smaller factor makes both sides fit inside the image.
			if (tmpScaleFactor > eckenFaktor) {
				tmpScaleFactor = eckenFaktor;
			}
			
			// In the example, scaleFactor halves and unitsPerInch doubles, and the header is
			// updated to match.
			scaleFactor *= tmpScaleFactor;
			unitsPerInch = (int)(((double)unitsPerInch) / tmpScaleFactor);
			placeableHeader.setUnitsPerInch(unitsPerInch);
			
			originX = (int)(((double)originX) * tmpScaleFactor);
			originY = (int)(((double)originY) * tmpScaleFactor);
			
			renderer.setOrigin(originX, originY);
		}

	}
		
	
	/**
	 * Sets unitsPerInch from the map mode, but only while it is still 72. Once a mode has selected
	 * 100, 1000 or 1440, or sizing has changed it, later records are not read at all.
	 */
	private void wmf_SETMAPMODE() throws WMFException{
		// Returns before pulling the mode word, so the record's payload stays unread in that case.
		if (unitsPerInch != 72) return;
		
		// Unknown mode values fall through the switch and leave this 72 in place.
		unitsPerInch = 72;
		
		mapMode = wmfRecord.pullWord();
		
		// Modes 4, 5 and 6 select 100, 1000 and 1440 units per inch; every other listed mode maps
		// to 72.
		switch (mapMode) {
		  case 1 : unitsPerInch = 72; break;
		  case 2 : unitsPerInch = 72; break;
		  case 3 : unitsPerInch = 72; break;
		  case 4 : unitsPerInch = 100; break;
		  case 5 : unitsPerInch = 1000; break;
		  case 6 : unitsPerInch = 1440; break;
		  case 7 : unitsPerInch = 72; break;
		  case 8 : unitsPerInch = 72; break;
		}
		
		if (placeableHeader != null)
			placeableHeader.setUnitsPerInch(unitsPerInch);
	}
	
	
	/**
	 * The raw mode word goes to the renderer unchanged.
	 */
	private void wmf_SETROP2() throws WMFException {
		int copy = wmfRecord.pullWord();
		
		renderer.setCopyFunction(copy);
	}
	
	
	/**
	 * Passed through unchanged; the renderer decides which values also paint the background.
	 */
	private void wmf_SETBKMODE() throws WMFException {
		int alsoDraw = wmfRecord.pullWord();
		
		renderer.setBackgroundMode(alsoDraw);
	}
	
	
	/**
	 * Stored bytes are red, green and blue in that order.
	 */
	private void wmf_SETBKCOLOR() throws WMFException {
		int v1 = wmfRecord.pullByte();
		int v2 = wmfRecord.pullByte();
		int v3 = wmfRecord.pullByte();
		int v4 = wmfRecord.pullByte();
		
		// The fourth byte is ignored here
		
		renderer.setBackgroundColorRed(v1);
		renderer.setBackgroundColorGreen(v2);
		renderer.setBackgroundColorBlue(v3);
	}
	
	
	/**
	 * Bits 1–2 select the horizontal anchor and bits 3–4 the vertical one; bit 0 is read later by
	 * the text records through align. Example: 0x1F gives horizontal 0.5, vertical 0x18, and text
	 * drawn at the current position.
	 */
	private void wmf_SETTEXTALIGN() throws WMFException {
		align = wmfRecord.pullWord(); // 1 = Update coordinates with every text operation
		
		// A value of 0x04 matches no case and keeps the previous horizontal setting.
		switch (align & 0x06) {
			case 0x00: renderer.setFontAlignHorizontal(0.0); break;
			case 0x02: renderer.setFontAlignHorizontal(1.0); break;
			case 0x06: renderer.setFontAlignHorizontal(0.5); break;
		}
		
		// A value of 0x10 matches no case and keeps the previous vertical setting.
		switch (align & 0x18) {
			case 0x00: renderer.setFontAlignVertical(0x00); break;
			case 0x08: renderer.setFontAlignVertical(0x08); break;
			case 0x18: renderer.setFontAlignVertical(0x18); break;
		}
	}
	
	
	private void wmf_SETTEXTCOLOR() throws WMFException {
		int v1 = wmfRecord.pullByte();
		int v2 = wmfRecord.pullByte();
		int v3 = wmfRecord.pullByte();
		int v4 = wmfRecord.pullByte();
		
		// The fourth byte is ignored here
		
		renderer.setTextColor(v1, v2, v3);
	}

	
	private void wmf_SETTEXTCHAREXTRA() throws WMFException {
		double breakExtra = getScaled(wmfRecord.pullSignedWord());
		
		// Currently not used
	}
	
	
	/**
	 * Reads style, width, and three color bytes, and registers a pen with the renderer. Only the X
	 * width reaches the pen.
	 */
	private void wmf_CREATEPENINDIRECT() throws WMFException {
		int style = wmfRecord.pullWord();
		double widthX = getScaled(wmfRecord.pullSignedWord());
		// Read so that the color bytes come from the right place.
		double widthY = getScaled(wmfRecord.pullSignedWord());
		int r = wmfRecord.pullByte();
		int g = wmfRecord.pullByte();
		int b = wmfRecord.pullByte();
		
		// Added to the same tool table that SELECTOBJECT indexes.
		RendererPen pen = new RendererPen(style, widthX, r, g, b);
		renderer.addDrawingTool(pen);
	}
	
	
	/**
	 * The fourth color byte must be read, because the hatch style word follows it.
	 */
	private void wmf_CREATEBRUSHINDIRECT() throws WMFException {
		int style = wmfRecord.pullWord();
		int r = wmfRecord.pullByte();
		int g = wmfRecord.pullByte();
		int b = wmfRecord.pullByte();
		int v4 = wmfRecord.pullByte(); // that should be a 0x00 for an even byte count
		// Read after the padding byte; without that read it would take one color byte and half of
		// the real value.
		int hatchStyle = wmfRecord.pullWord();
		
		RendererBrush brush = new RendererBrush(style, r, g, b, hatchStyle);
		renderer.addDrawingTool(brush);
	}
	
	
	/**
	 * Reads the logical font fields in their fixed order, then a face name of up to 32 bytes.
	 * unitsPerInch is passed along so that the renderer can convert the height, which is in
	 * logical units.
	 */
	private void wmf_CREATEFONTINDIRECT() throws WMFException {
		RendererFont font = null;
		
		// Font height
		int d1 = wmfRecord.pullSignedWord();
		
		// Font width
		int d2 = wmfRecord.pullSignedWord();
		
		// Escapement (rotation of a string as total)
		int d3 = wmfRecord.pullSignedWord();
		
		// Orientation (rotation of letters relative to each other)
		int d4 = wmfRecord.pullSignedWord();
		
		// Font weight
		int d5 = wmfRecord.pullSignedWord();
		
		// Italic
		int d6 = wmfRecord.pullByte();
		
		// Underline
		int d7 = wmfRecord.pullByte();
			
		// De-Stroke-Out
		int d8 = wmfRecord.pullByte();
		
		// Charset
		int d9 = wmfRecord.pullByte();
		
		// Out precision
		int d10 = wmfRecord.pullByte();
		
		// Clip precision
		int d11 = wmfRecord.pullByte();
		
		// Quality
		int d12 = wmfRecord.pullByte();
		
		// Pitch and family
		int d13 = wmfRecord.pullByte();
		
		// Facename
		String fontName = "";
		// The face name ends at the first byte that is not a letter, digit or space. "Sans 2"
		// followed by a zero byte gives "Sans 2", and "Foo-Bar" gives "Foo".
		StringBuffer fName = new StringBuffer();
		
		// At most 32 bytes are read; the loop stops earlier at the first rejected character.
		for (int i = 0; i < 32; i++) {
			try {
				char ch = (char)wmfRecord.pullByte();
				
				int type = Character.getType(ch);
				
				// A zero terminator falls outside these categories and so ends the name.
				if (type == Character.UPPERCASE_LETTER  ||
						type == Character.LOWERCASE_LETTER  ||
						type == Character.DECIMAL_DIGIT_NUMBER  ||
						type == Character.SPACE_SEPARATOR) {
					fName.append(ch);
				} else
					break;
			} catch (Exception e) {
				break;
			}
		}
		// May be empty when the first byte is rejected.
		fontName = fName.toString();
		
		// Uses the unitsPerInch in force when the record is read, so a later map-mode change does
		// not affect fonts already created.
		font = new RendererFont(unitsPerInch, d1, d2, d3, d4, d5, d6, d7, d8, d9, d10, d11, d12, d13, fontName);
		renderer.addDrawingTool(font);
	}
	
	
	/**
	 * Registers an empty palette; the palette entries in the record are not read.
	 */
	private void wmf_CREATEPALETTE() throws WMFException {
		RendererPalette palette = new RendererPalette();
		renderer.addDrawingTool(palette);
	}
	
	
	/**
	 * Reads the style and the DIB header fields, rejects impossible sizes, then reads the color
	 * table and the pixel rows in that order. The result is registered with the renderer as a
	 * pattern brush.
	 */
	private void wmf_DIBCREATEPATTERNBRUSH() throws WMFException {
		ColorModel colorModel = null;
		
		wmfRecord.pullDWord(); // style and color usage
		wmfRecord.pullDWord(); // DIB header size
		int width = wmfRecord.pullDWord();
		int height = wmfRecord.pullDWord();
		wmfRecord.pullWord(); // planes
		int bitsPerPixel = wmfRecord.pullWord();
		int compression = wmfRecord.pullDWord(); // 0 = uncompressed, otherwise RLE encoded
		wmfRecord.pullDWord(); // image size
		wmfRecord.pullDWord(); // horizontal resolution
		wmfRecord.pullDWord(); // vertical resolution
		int numberOfColorsStored = wmfRecord.pullDWord();
		wmfRecord.pullDWord(); // important colors
		
		// Rejects sizes whose pixel count would not fit an int array. Example: 70000x70000 is 4.9
		// billion, which exceeds Integer.MAX_VALUE.
		if ((width < 0) || (height < 0) || (((long)width) * ((long)height) > Integer.MAX_VALUE)) {
			throw new WMFException("Invalid pattern size: " + width + "x" + height);
		}
		
		// Read color data (if stored)
		if (numberOfColorsStored > 0) {
			// The color table sits before the pixel data and must be consumed even when it is
			// replaced later, as it is for 1-bit data.
			colorModel = extractColorMap(numberOfColorsStored, bitsPerPixel);
		} else {
			colorModel = extractColorMap(0, bitsPerPixel);
		}
		
		// Read pixel data according to the bits per pixel
		int[] pixelData = null;
		// Any depth other than 1, 4, 8 or 24 throws after the color table has been read.
		switch (bitsPerPixel) {
		  // The 1-bit reader ignores compression.
		  case 1 : pixelData = extract1BitData(width, height);
		           byte[] r1 = new byte[2];
			         byte[] g1 = new byte[2];
			         byte[] b1 = new byte[2];
			         // 1-bit patterns use the text color and the background color
			         b1[0] = (byte) renderer.getTextColorBlue();
			         // Index 0 takes the current text color and index 1 the current background
			         // color, so the pattern follows those settings at the time it is created.
			         g1[0] = (byte) renderer.getTextColorGreen();
			         r1[0] = (byte) renderer.getTextColorRed();
			         b1[1] = (byte) renderer.getBackgroundColorBlue();
			         g1[1] = (byte) renderer.getBackgroundColorGreen();
			         r1[1] = (byte) renderer.getBackgroundColorRed();
			         // Replaces the color model read from the color table.
			         colorModel = new IndexColorModel(1, 2, r1, g1, b1);
			         break;
		  case 4 : pixelData = extract4BitData(width, height, compression); break;
		  case 8 : pixelData = extract8BitData(width, height, compression); break;
		  case 24 : pixelData = extract24BitData(width, height, compression);
		            break; // as that's a true color image
		  // 16-bit and 32-bit patterns end up here when they carry a stored color count; without
		  // one, extractColorMap throws first.
		  default: throw new WMFException("Invalid bits per pixel: " + bitsPerPixel);
		}
		
		RendererPatternBrush brush = new RendererPatternBrush(colorModel, pixelData, width, height);
		renderer.addDrawingTool(brush);
	}
	
	
	/**
	 * Reads a BGR-plus-reserved color table and builds an IndexColorModel from it. A count of zero
	 * is defaulted from the depth: 24 bits read no table, while 8, 4 and 1 bits read 256, 16 and 2
	 * entries.
	 */
	private ColorModel extractColorMap(int numberOfColorsStored, int bitsPerPixel) throws WMFException {
		ColorModel colorModel = null;
		
		int numberOfColors = 0;
		
		// Example: 4 bits with no stored count read 16 entries, which is 64 bytes.
		if (numberOfColorsStored == 0) {
			switch (bitsPerPixel) {
			  case 24 : numberOfColors = 0; break;
			  case 8 : numberOfColors = 256; break;
			  case 4 : numberOfColors = 16; break;
			  case 1 :  numberOfColors = 2; break;
			  default : numberOfColors = -1;
			}
		} else {
			numberOfColors = numberOfColorsStored;
		}
		
		// Throw an exception, if the bits per pixel and color map are inconsistent
		if (numberOfColors == -1) {
			throw new WMFException("Invalid bits per pixel for color map: " + bitsPerPixel);
		}
		
		// Only 24-bit data with no stored count ends up here; the masks match the 0xRRGGBB packing
		// in extract24BitData.
		if (numberOfColors == 0) {
			// Default direct color model as pixel data contains all information
			colorModel = new DirectColorModel(24, 0x00FF0000, 0x0000FF00, 0x000000FF);
		} else {
			// Read the color data for indexes matrices
			byte[] r = new byte[numberOfColors];
			byte[] g = new byte[numberOfColors];
			byte[] b = new byte[numberOfColors];
			// Entries are stored as blue, green, red, reserved; each iteration consumes four
			// bytes.
			for (int i = 0; i < numberOfColors; i++) {
				b[i] = (byte)(wmfRecord.pullByte());
				g[i] = (byte)(wmfRecord.pullByte());
				r[i] = (byte)(wmfRecord.pullByte());
				int v4 = wmfRecord.pullByte(); // that should be a 0x00 for an even byte count
			}
			// Construct the index color model
			colorModel = new IndexColorModel(bitsPerPixel, numberOfColors, r, g, b);
		}
		
		return colorModel;
	}
	
	
	/**
	 * Unpacks one bit per pixel, most significant bit first. Rows are stored bottom-up and padded
	 * to four-byte boundaries, and each value is a palette index of 0 or 1.
	 */
	private int[] extract1BitData(int width, int height) throws WMFException {
		int remainder = 0;
		int numberOfReadBytes = 0;
		int pixel = 0;
		int pixelIndex = 0;
		
		// Calculate the 1-bit quad padding (add 0x00 bits so that the bytes are aligned to the reference size of 32 bits)
		remainder = (((((width + 7) / 8) % 4)));
		
		// Example: width 20 needs 3 bytes per row, so 1 padding byte is skipped; width 64 needs 8
		// bytes and none.
		if (remainder != 0) {
			numberOfReadBytes = 4 - remainder;
		} else
			numberOfReadBytes = 0;
		
		// Read image data
		int[] imageData = new int[(height * width)];
		int val1 = 0;
		
		// Lines are stored bottom-up
		for (int position = height - 1; position >= 0; position--) {
			// The first stored row fills the last row of the array.
			pixelIndex = position * width;
			
			for (int i = 0; i < width; i++) {
				// A new byte is pulled at every eighth pixel, including pixel 0 of each row, so
				// each row starts on a fresh byte.
				switch (i % 8) {
					case 0 : pixel = wmfRecord.pullByte();
					         imageData[pixelIndex++] = ((pixel >> 7) & (int)0x01);
					         break;
					
					case 1 : imageData[pixelIndex++] = ((pixel >> 6) & (int)0x01); break;
						
					case 2 : imageData[pixelIndex++] = ((pixel >> 5) & (int)0x01); break;

					case 3 : imageData[pixelIndex++] = ((pixel >> 4) & (int)0x01); break;
						
					case 4 : imageData[pixelIndex++] = ((pixel >> 3) & (int)0x01); break;
						
					case 5 : imageData[pixelIndex++] = ((pixel >> 2) & (int)0x01); break;										

					case 6 : imageData[pixelIndex++] = ((pixel >> 1) & (int)0x01); break;
						
					case 7 : imageData[pixelIndex++] = (pixel & (int)0x01); break;
				}
			}
			
			// Read other bytes of the current line (should be 0x00)
			if (numberOfReadBytes != 0) {
				// Padding is read only to advance to the next row.
				for (int i = 0; i < numberOfReadBytes; i++) {
					val1 = wmfRecord.pullByte();
				}
			}
		}
		
		return imageData;
	}
	
	
	/**
	 * Reads 4-bit palette indexes, either as padded bottom-up rows or as an RLE stream of runs,
	 * escapes and absolute blocks. In both cases the high nibble is the left pixel.
	 */
	private int[] extract4BitData(int width, int height, int compressed) throws WMFException {
		int val = 0;
		int val1 = 0;
		int pixel = 0;
		
		int[] imageData = new int[(height * width)];
		
		if (compressed == 0) {
			
			int remainder = 0;
			int numberOfReadBytes = 0;
			
			// Calculate the 4-bit quad padding (add 0x00 bits so that the bytes are aligned to the reference size of 32 bits)
			remainder = (((((width + 1) / 2) % 4)));
			
			// Example: width 5 needs 3 bytes per row and gets 1 padding byte; width 8 needs 4
			// bytes and none.
			if (remainder != 0) {
				numberOfReadBytes = 4 - remainder;
			} else
				numberOfReadBytes = 0;
			
			// Read image data, lines are stored bottom-up
			for (int position = height - 1; position >= 0; position--) {
				// Row offset for the bottom-up order; the first stored row lands at height-1.
				pixel = position * width;
				
				for (int i = 0; i < width; i++) {
					// Even columns pull a new byte and take its high nibble; odd columns reuse
					// that byte's low nibble.
					if ((i % 2) == 0) {
						val = wmfRecord.pullByte();
						imageData[pixel++] = val >> 4;
					} else {
						imageData[pixel++] = val & 0x0F;
					}
				}
				
				// Read other bytes of the current line (should be 0x00)
				if (numberOfReadBytes != 0) {
					for (int i = 0; i < numberOfReadBytes; i++) {
						val1 = wmfRecord.pullByte();
					}
				}
			}
			
		} else {
			
			// RLE starts at the left of the bottom row, because the image is stored bottom-up.
			int position = height-1;
			int xAxisIndex = position * width;
			pixel = xAxisIndex;
			
			boolean done = false;
			
			// Runs until an end-of-data escape; a stream without one keeps reading until wmfRecord
			// throws.
			while (!done) {
				int firstRLEValue = wmfRecord.pullByte();
			  
				// Example: 05 3A writes 3, A, 3, A, 3, alternating the two nibbles of the one
				// color byte.
				if (firstRLEValue != 0) { // Encoded mode (value>0: means that there is a consecutive run of pixels of one color)
					int numberOfNibbles = firstRLEValue;
					
					// One byte holds both colors of the run.
					val = wmfRecord.pullByte();
					int leftNibble = val >> 4;
					int rightNibble = val & 0x0F;
					
					// Each write is bounds-checked, so a run past the end throws WMFException
					// instead of an array index error.
					for (int i = 0; i < numberOfNibbles; i++) {
						// first the left 4 bit, then the right 4 bit
						checkPixelIndex(pixel, imageData);
						if (i % 2 == 0) {
							imageData[pixel++] = leftNibble;
						} else {
							imageData[pixel++] = rightNibble;
						}
					}
				} else { // Escape mode (end of line, end of data, delta or absolute mode)
					// After a zero first byte, 0 ends the line, 1 ends the data, 2 starts a delta,
					// and larger values start an absolute block of that many pixels.
					int secondRLEValue = wmfRecord.pullByte();
					
					// End-of-line and delta move the write position without a bounds check; the
					// next write is checked.
					switch (secondRLEValue) {
						// Moves to column 0 of the row above the current one.
						case 0: {
							xAxisIndex = (--position) * width;
							pixel = xAxisIndex;
						} break;
						
						// Stops the loop; any bytes that follow are not read.
						case 1: {
							done = true;
						} break;
						
						// Skips xDelta pixels to the right and yDelta rows up in the bottom-up
						// order.
						case 2: {
							int xDelta = wmfRecord.pullByte();
							int yDelta = wmfRecord.pullByte();
							// Tracks the row, so that a later end-of-line continues from the row
							// reached by the delta.
							position -= yDelta;
							pixel = pixel - yDelta * width + xDelta;
						} break;

						// Absolute block: secondRLEValue literal pixels, packed two per byte.
						default: { // Absolute mode (rest of the RLE code, no compression)
							int numberOfNibbles = secondRLEValue;

							for (int i = 0; i < numberOfNibbles; i++) {
								checkPixelIndex(pixel, imageData);
								if (i % 2 == 0) {
									val = wmfRecord.pullByte();
							    int leftOffNibble = val >> 4;
							    imageData[pixel++] = leftOffNibble;
								} else {
								  int rightOffNibble = val & 15;
								  imageData[pixel++] = rightOffNibble;
								}
							}
							
							// Absolute data is padded to a 16-bit boundary. Example: 5 nibbles use
							// 3 bytes, which is odd, so one byte is skipped; 4 nibbles use 2 bytes
							// and nothing is skipped.
							if ((numberOfNibbles + 1)/2 % 2 == 1) {
								wmfRecord.pullByte();
							}
						}
					}
				}
			}
		}
		
		return imageData;
	}
	
	
	/**
	 * Reads 8-bit palette indexes either as padded bottom-up rows or as an RLE stream laid out
	 * like the 4-bit one, with one byte per pixel.
	 */
	private int[] extract8BitData(int width, int height, int compressed) throws WMFException {
		int val = 0;
		
		int[] imageData = new int[(height * width)];
		
		if (compressed == 0) { // not compressed
			
			int remainder = 0;
			int numberOfReadBytes = 0;
			
			// Calculate the 8-bit quad padding (add 0x00 bytes so that the bytes are aligned to the reference size of 32 bits)
			remainder = (width % 4);
			
			// Example: width 10 leaves remainder 2, so 2 padding bytes follow each row.
			if (remainder != 0) {
				numberOfReadBytes = 4 - remainder;
			} else
				numberOfReadBytes = 0;
			
			// Lines are stored bottom-up
			for (int position = height - 1; position >= 0; position--) {
				// Each stored row goes into the array from the bottom up.
				int pixel = position * width;
				
				for (int i = 0; i < width; i++) {
					imageData[pixel++] = wmfRecord.pullByte();
				}
				
				// Read other bytes of the current line (should be 0x00)
				if (numberOfReadBytes != 0) {
					for (int i = 0; i < numberOfReadBytes; i++) {
						wmfRecord.pullByte();
					}
				}
			}
			
		} else {

		  // Starts at column 0 of the bottom row, matching the bottom-up storage.
		  int position = height-1;
			int xAxisIndex = position * width;
			int pixel = xAxisIndex;
			
			boolean done = false;
			
			while (!done) {
				int firstRLEValue = wmfRecord.pullByte();
			  
				// Example: 04 07 writes index 7 into four consecutive pixels.
				if (firstRLEValue != 0) { // Encoded mode (value>0: means that there is a consecutive run of pixels of one color)
					int numberOfPixels = firstRLEValue;
					
					val = wmfRecord.pullByte();
					
					for (int i = 0; i < numberOfPixels; i++) {
						checkPixelIndex(pixel, imageData);
						imageData[pixel++] = val;
					}
				} else { // Escape mode (end of line, end of data, delta or absolute mode)
					int secondRLEValue = wmfRecord.pullByte();
					
					// Same escape codes as the 4-bit reader: end of line, end of data, delta and
					// absolute block.
					switch (secondRLEValue) {
						case 0: {
							xAxisIndex = (--position) * width;
							pixel = xAxisIndex;
						} break;
						
						case 1: {
							done = true;
						} break;
						
						// Moves the write position xDelta pixels right and yDelta rows up without
						// a bounds check; the next write checks it.
						case 2: {
							int xDelta = wmfRecord.pullByte();
							int yDelta = wmfRecord.pullByte();
							position -= yDelta;
							pixel = pixel - yDelta * width + xDelta;
						} break;
						
						// Literal pixels follow one byte each; the count is the escape's second
						// byte.
						default: { // Absolute mode (rest of the RLE code, no compression)
							int numberOfPixels = secondRLEValue;
							
							for (int i = 0; i < numberOfPixels; i++) {
								checkPixelIndex(pixel, imageData);
								imageData[pixel++] = wmfRecord.pullByte();
							}
							
							// An odd number of literal bytes is followed by one padding byte, so 3
							// pixels consume 4 bytes.
							if (numberOfPixels % 2 == 1) {
								wmfRecord.pullByte();
							}
						}
					}
				}
			}
		}
		
		return imageData;
	}
	
	
	/**
	 * Shared by both RLE readers so that corrupt runs surface as WMFException with the bad index.
	 */
	private static void checkPixelIndex(int pixel, int[] imageData) throws WMFException {
		if ((pixel < 0) || (pixel >= imageData.length)) {
			throw new WMFException("Pixel index out of range: " + pixel);
		}
	}
	
	
	/**
	 * Reads bottom-up rows of blue, green and red bytes into 0xRRGGBB ints. The compression
	 * argument is not consulted.
	 */
	private int[] extract24BitData(int width, int height, int compressed) throws WMFException {
		int remainder = 0;
		int numberOfReadBytes = 0;
		
		// Calculate the 24-bit quad padding (add 0x00 bytes so that the bytes are aligned to the reference size of 32 bits)
		remainder = (((width % 4)));
		
		// A row has 3×width bytes. Padding to 4 bytes equals width % 4: width 1 gives 3 bytes plus
		// 1, width 2 gives 6 bytes plus 2, and width 3 gives 9 bytes plus 3.
		if (remainder != 0) {
			numberOfReadBytes = remainder;
		} else
			numberOfReadBytes = 0;
		
		// Read image data
		int b = 0;
		int g = 0;
		int r = 0;
		
		int pixel = 0;
		int pixelIndex = 0;
		
		int[] imageData = new int[(height * width)];
		
		// Lines are stored bottom-up
		for (int position = height - 1; position >= 0; position--) {
			pixel = position * width;
			
			// Three bytes per pixel, stored blue first.
			for (int i = 0; i < width; i++) {
				b = wmfRecord.pullByte();
				g = wmfRecord.pullByte();
				r = wmfRecord.pullByte();
				
				// The packing matches the DirectColorModel masks built in extractColorMap.
				pixelIndex = ((r << 16) | (g << 8) | b);
				imageData[pixel++] = pixelIndex;
			}
			
			// Read other bytes of the current line (should be 0x00)
			if (numberOfReadBytes != 0) {
				for (int i = 0; i < numberOfReadBytes; i++) {
					wmfRecord.pullByte();
				}
			}
		}
		
		return imageData;
	}

	
	/**
	 * Reads the position, byte count and options, an optional rectangle, the string, and optional
	 * spacing values, then draws. Unlike TEXTOUT, the position comes before the string here.
	 */
	private void wmf_EXTTEXTOUT() throws WMFException {
		StringBuffer text = null;
		double[] intArray = null;
		
		// Y position
		double textY = getScaled(wmfRecord.pullSignedWord());
		
		// X position
		double textX = getScaled(wmfRecord.pullSignedWord());
		
		// Byte count of string
		int byteCount = wmfRecord.pullWord();
		
		// Fwopts
		int value = wmfRecord.pullWord();
		
		// Rectangle with LeftX,UpperY,RightX,LowerY is skipped
		if ((value & 6) > 0) {
			// Present only when bit 1 or bit 2 of the options is set; the four values are read to
			// advance past the rectangle.
			double skip1 = getScaled(wmfRecord.pullSignedWord());
			double skip2 = getScaled(wmfRecord.pullSignedWord());
			double skip3 = getScaled(wmfRecord.pullSignedWord());
			double skip4 = getScaled(wmfRecord.pullSignedWord());
		}
		
		char ch = 0;
		
		text = new StringBuffer();
		// Each byte becomes one char; no code-page conversion is done here.
		for (int i = 0; i < byteCount; i++) {
			ch = (char) wmfRecord.pullByte();
			text.append(ch);
		}
		
		// The string is aligned to an even byte boundary
		// --> If the text has an odd byte count
		//     then there is one unknown byte
		// 		 --> One byte will be skipped
		if (byteCount % 2 == 1) {
			// Keeps the following spacing array word-aligned.
			wmfRecord.pullByte();
		}
		
		// The spacing array is optional and gets one scaled entry per string byte when bytes
		// remain in the record.
		if (wmfRecord.bytesAvailable()) {
			intArray = new double[byteCount];
			for (int i = 0; i < byteCount; i++) {
				intArray[i] = getScaled(wmfRecord.pullSignedWord());
			}
		}
		
		// With bit 0 of the align word set, the current position is used and the renderer is
		// passed true; otherwise the record's own position is used.
		if ((align & 1) == 1) {
			renderer.drawString(text.toString(), x, y, intArray, true);
		} else {
			renderer.drawString(text.toString(), textX, textY, intArray, false);
		}
	}
	
	
	/**
	 * The byte count comes first, then the string, and only then the position, so the coordinates
	 * cannot be read before the text.
	 */
	private void wmf_TEXTOUT() throws WMFException {
		int byteCount = wmfRecord.pullWord();
		
		double textX = 0d;
		double textY = 0d;
		
		char ch = 0;
		
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < byteCount; i++) {
			ch = (char) wmfRecord.pullByte();
			
			text.append(ch);
		}
		
		// The string is aligned to an even byte boundary
		// --> If the text has an odd byte count
		//     then there is one unknown byte
		// 		 --> One byte will be skipped
		if (byteCount % 2 == 1) {
			wmfRecord.pullByte();
		}
		
		// Y is stored before X.
		textY = getScaled(wmfRecord.pullSignedWord());
		textX = getScaled(wmfRecord.pullSignedWord());
		
		// Draws without spacing values; the align bit picks between the current position and the
		// record's position, as in EXTTEXTOUT.
		if ((align & 1) == 1) {
			renderer.drawString(text.toString(), x, y, null, true);
		} else {			
			renderer.drawString(text.toString(), textX, textY, null, false);
		}
	}
	
	
	/**
	 * Sets only the current position; nothing is drawn.
	 */
	private void wmf_MOVETO() throws WMFException {
		// Y is stored before X.
		y = getScaled(wmfRecord.pullSignedWord());
		x = getScaled(wmfRecord.pullSignedWord());
	}
	
	
	/**
	 * Draws from the current position, then moves there, so consecutive LINETO records form a
	 * connected path.
	 */
	private void wmf_LINETO() throws WMFException {
		double tmpTo_Y = getScaled(wmfRecord.pullSignedWord());
		double tmpTo_X = getScaled(wmfRecord.pullSignedWord());
		
		// Uses x/y before they are overwritten below.
		renderer.drawLine(x, y, tmpTo_X, tmpTo_Y);
		
		x = tmpTo_X;
		y = tmpTo_Y;
	}
	
	
	/**
	 * Reads a count followed by pairs with X first, the reverse of the single-point records.
	 */
	private void wmf_POLYLINE() throws WMFException {
		int pointCount = wmfRecord.pullWord();
		
		double[] xPoints = new double[pointCount];
		double[] yPoints = new double[pointCount];

		// A count of zero reads nothing and passes empty arrays to the renderer.
		for (int i = 0; i < pointCount; i++) {
			xPoints[i] = getScaled(wmfRecord.pullSignedWord());
			yPoints[i] = getScaled(wmfRecord.pullSignedWord());
		}
		
		renderer.drawPolyline(xPoints, yPoints, pointCount);
	}
	
	
	/**
	 * The record stores bottom, right, top and left in that order.
	 */
	private void wmf_RECTANGLE() throws WMFException {
		int d4 = wmfRecord.pullSignedWord();
		int d3 = wmfRecord.pullSignedWord();
		int d2 = wmfRecord.pullSignedWord();
		int d1 = wmfRecord.pullSignedWord();
		
		// Width and height are taken from the raw values before scaling. Example: left 10 and
		// right 50 give 40, which is then scaled like the corner.
		int width = d3 - d1;
		int height = d4 - d2;
		
		double rectX = getScaled(d1);
		double rectY = getScaled(d2);
		double rectWidth = getScaled(width);
		double rectHeight = getScaled(height);
		
		renderer.drawRectangle(rectX, rectY, rectWidth, rectHeight);
	}
	
	
	/**
	 * The first two words go to the renderer's last two arguments. The next four are treated as
	 * bottom, right, top and left, as width = d1 - d7 and height = d2 - d8 show.
	 */
	private void wmf_ROUNDRECT() throws WMFException {
		double d4 = getScaled(wmfRecord.pullSignedWord());
    double d3 = getScaled(wmfRecord.pullSignedWord());
    double d2  = getScaled (wmfRecord.pullSignedWord());
    double d1  = getScaled (wmfRecord.pullSignedWord());
    double d8 = getScaled (wmfRecord.pullSignedWord());
    double d7 = getScaled (wmfRecord.pullSignedWord());
    
    // d7 is the left edge and d1 the right one.
    double width = d1 - d7;
		double height = d2 - d8;
    
		// d7 and d8 give the top-left corner, and the size comes from the differences above.
		renderer.drawRoundRectangle(d7, d8, width, height, d4, d3);
	}
	
	
	/**
	 * Same layout as POLYLINE, with X before Y; the renderer closes the shape.
	 */
	private void wmf_POLYGON() throws WMFException {
		int pointCount = wmfRecord.pullWord();
		
		double[] xPoints = new double[pointCount];
		double[] yPoints = new double[pointCount];
				
		for (int i = 0; i < pointCount; i++) {
			xPoints[i] = getScaled(wmfRecord.pullSignedWord());
			yPoints[i] = getScaled(wmfRecord.pullSignedWord());
		}
		
		renderer.drawPolygon(xPoints, yPoints, pointCount);
	}
	
	
	/**
	 * Fills all polygons as one shape, then outlines each one on its own. Points are whole scaled
	 * pixels from getScaledInt.
	 */
	private void wmf_POLYPOLYGON() throws WMFException {
		int polygonCount = wmfRecord.pullWord();
		
		int[] polygonLengths = new int[polygonCount];
		
		int allPolygonsPointCount = 0;
		int polygonsMaxPointCount = 0;
		
		for (int i = 0; i < polygonCount; i++) {
			// Each count is read as a signed word, and the counts are summed to size the combined
			// arrays.
			polygonLengths[i] = wmfRecord.pullSignedWord();
				
			allPolygonsPointCount += polygonLengths[i];
			
			if (polygonsMaxPointCount < polygonLengths[i]) {
				polygonsMaxPointCount = polygonLengths[i];
			}
		}
		
		// Each polygon adds one closing point, and one extra point per polygon is appended at the
		// end. Example: polygons of 3 and 4 points give 7 + 2 + 2 = 11 entries.
		int[] xPoints = new int[allPolygonsPointCount + (2 * polygonCount)];
		int[] yPoints = new int[allPolygonsPointCount + (2 * polygonCount)];
		
		int xPoint = 0;
		int yPoint = 0;
		
		int[] xPolyDummyPoints = new int[polygonCount];
		int[] yPolyDummyPoints = new int[polygonCount];
		
		// All polygons together
		int index = 0;
		
		for (int i = 0; i < polygonCount; i++) {
			for (int j = 0; j < polygonLengths[i]; j++) {
				xPoint = getScaledInt(wmfRecord.pullSignedWord());
				
				yPoint = getScaledInt(wmfRecord.pullSignedWord());
				
				xPoints[index] = xPoint;
				yPoints[index++] = yPoint;
				
				// The first point of each polygon is remembered for closing and for the trailing
				// points.
				if (j == 0) {
					xPolyDummyPoints[i] = xPoint;
					yPolyDummyPoints[i] = yPoint;
				}
			}
			
			// Closes the polygon. For 3 points A0–A2, the sequence is A0 A1 A2 A0.
			xPoints[index] = xPolyDummyPoints[i];
			yPoints[index++] = yPolyDummyPoints[i];
		}
		
		// Appends each polygon's first point again. The full example sequence is A0 A1 A2 A0 B0 B1
		// B2 B3 B0 A0 B0.
		for (int i = 0; i < polygonCount; i++) {
			xPoints[index] = xPolyDummyPoints[i];
			yPoints[index++] = yPolyDummyPoints[i];
		}
		
		// The whole sequence is filled as one polygon.
		renderer.fillPolygon(xPoints, yPoints, (allPolygonsPointCount + (2 * polygonCount)));
		
		// Each single polygon
		index = 0;
		
		// Sized for the longest polygon and reused; only the first polygonLengths[i] entries are
		// filled for each one, and that length is passed with them.
		int[] xp = new int[polygonsMaxPointCount];
		int[] yp = new int[polygonsMaxPointCount];
		
		for (int i = 0; i < polygonCount; i++) {
			for (int j = 0; j < polygonLengths[i]; j++) {
				xp[j] = (int)(((double)xPoints[index]));

				yp[j] = (int)(((double)yPoints[index++]));							
			}
			
			// Skips the closing point that was added after each polygon in the combined arrays.
			index++;
			
			// Each outline uses only the polygon's own points, not the connecting ones.
			renderer.outlinePolygon(xp, yp, polygonLengths[i]);
		}
	}
	
	
	/**
	 * The record stores bottom, right, top and left, so d1/d2 give the top-left corner of the
	 * bounding box.
	 */
	private void wmf_ELLIPSE() throws WMFException {
		double d4 = getScaled(wmfRecord.pullSignedWord());
		double d3 = getScaled(wmfRecord.pullSignedWord());
		double d2 = getScaled(wmfRecord.pullSignedWord());
		double d1 = getScaled(wmfRecord.pullSignedWord());
		
		double width = d3 - d1;
		double height = d4 - d2;
		
		// Width and height are taken after scaling.
		renderer.drawOval(d1, d2, width, height);
	}

	
	/**
	 * The record stores the end point, the start point, then the bounding rectangle as bottom,
	 * right, top, left, so the reads run backwards from the call's argument order.
	 */
	private void wmf_ARC() throws WMFException {
		double endY = getScaled(wmfRecord.pullSignedWord());
		double endX = getScaled(wmfRecord.pullSignedWord());
		double startY = getScaled(wmfRecord.pullSignedWord());
		double startX = getScaled(wmfRecord.pullSignedWord());
		double bottom = getScaled(wmfRecord.pullSignedWord());
		double right = getScaled(wmfRecord.pullSignedWord());
		double top = getScaled(wmfRecord.pullSignedWord());
		double left = getScaled(wmfRecord.pullSignedWord());
		
		// The rectangle and both radial points go to the renderer unchanged, in scaled units.
		renderer.drawArc(left, top, right, bottom, startX, startY, endX, endY);
	}
	
	
	/**
	 * Same field layout as ARC; the renderer draws the closed wedge.
	 */
	public void wmf_PIE() throws WMFException {
		double endY = getScaled(wmfRecord.pullSignedWord());
		double endX = getScaled(wmfRecord.pullSignedWord());
		double startY = getScaled(wmfRecord.pullSignedWord());
		double startX = getScaled(wmfRecord.pullSignedWord());
		double bottom = getScaled(wmfRecord.pullSignedWord());
		double right = getScaled(wmfRecord.pullSignedWord());
		double top = getScaled(wmfRecord.pullSignedWord());
		double left = getScaled(wmfRecord.pullSignedWord());
		
    renderer.drawPie(left, top, right, bottom, startX, startY, endX, endY);
	}
	
	
	/**
	 * Fills a rectangle with the current brush. The raster operation is read but not passed on.
	 */
	private void wmf_PATBLT() throws WMFException {
		// Read to advance to the rectangle, which follows as height, width, y, x.
		double rasterOp = wmfRecord.pullDWord();
		
		double rectHeight = getScaled(wmfRecord.pullSignedWord());
		double rectWidth = getScaled(wmfRecord.pullSignedWord());
		double rectY = getScaled(wmfRecord.pullSignedWord());
		double rectX = getScaled(wmfRecord.pullSignedWord());
		
		renderer.drawPatBlt(rectX, rectY, rectWidth, rectHeight);
	}
	
	
	/**
	 * Reads the source and destination rectangles, then treats the rest of the record as a DIB.
	 * The DIB is decoded through ImageIO and, for a negative destination height, flipped before
	 * drawing.
	 */
	private void wmf_STRETCHDIB() throws WMFException {
		int rasterOp = wmfRecord.pullDWord();
		int colorUsage = wmfRecord.pullWord();
		int srcHeight = wmfRecord.pullSignedWord();
		int srcWidth = wmfRecord.pullSignedWord();
		int ySrc = wmfRecord.pullSignedWord();
		int xSrc = wmfRecord.pullSignedWord();
		int heightDest = getScaledInt(wmfRecord.pullSignedWord());
		int widthDest = getScaledInt(wmfRecord.pullSignedWord());
		int yDest = getScaledInt(wmfRecord.pullSignedWord());
		int xDest = getScaledInt(wmfRecord.pullSignedWord());
		
		// ImageIO reads BMP files, not bare DIBs, so a file header is prepended first.
		byte[] dibImage = dibToBmp(wmfRecord.pullRest());
		
		BufferedImage imageToPaint = null;
		try {
			// Conversion to 3-byte BGR gives one DataBuffer element per byte, which the row flip
			// below relies on.
			imageToPaint = ImageIO.read(new ByteArrayInputStream(dibImage));
			// The new image has the decoded size.
			BufferedImage theTargetImage = new BufferedImage(imageToPaint.getWidth(null), imageToPaint.getHeight(null), BufferedImage.TYPE_3BYTE_BGR);
			ColorConvertOp xformOp = new ColorConvertOp(theTargetImage.getColorModel().getColorSpace(), null);
			xformOp.filter(imageToPaint, theTargetImage);
			imageToPaint = theTargetImage;
			
			// A negative destination height means the bitmap is drawn upside down, so its rows are
			// reversed here.
			if (heightDest < 0) {       
				DataBuffer srcBuf = imageToPaint.getRaster().getDataBuffer();
				
				BufferedImage flipedTargetImage = new BufferedImage(imageToPaint.getWidth(null), imageToPaint.getHeight(null), imageToPaint.getType());
				DataBuffer destBuf = flipedTargetImage.getRaster().getDataBuffer();
				// With 24 bits per pixel this is 3×width. Example: width 10 gives 30 elements per
				// row.
				int bytesPerLine = imageToPaint.getWidth(null) * imageToPaint.getColorModel().getPixelSize() / 8; // how many bytes are needed for one row in THIS image
				// Row y of the new image takes row height-1-y of the source.
				for (int y = 0, z = imageToPaint.getHeight(null) - 1; y < imageToPaint.getHeight(null) ; y++, z--) {
					for (int x = 0; x < bytesPerLine; x++) {
						destBuf.setElem((y * bytesPerLine) + x, srcBuf.getElem((z * bytesPerLine) + x));
					}
				}
				imageToPaint = flipedTargetImage;
			}
		} catch (IOException e) {
			throw new WMFException(e.toString());
		}
		
		// The drawn rectangle is normalised. Example: yDest 100 and heightDest -40 draw at y 60
		// with height 40, using the flipped image.
		if (heightDest < 0) {
			// The source rectangle is passed unchanged for the renderer to crop.
			renderer.drawImage(imageToPaint, xDest, yDest + heightDest, widthDest, -heightDest, xSrc, ySrc, srcWidth, srcHeight, rasterOp);
		} else {        
		  renderer.drawImage(imageToPaint, xDest, yDest, widthDest, heightDest, xSrc, ySrc, srcWidth, srcHeight, rasterOp);
		}
	}
	
	
	/**
	 * Prepends a 14-byte BMP file header: signature, total size, two zero reserved words and the
	 * pixel-data offset, all little-endian.
	 */
	private byte[] dibToBmp(byte[] dibData) {
		// The DIB follows the 14 header bytes unchanged.
		byte bmpData[] = new byte[14 + dibData.length];
		
		bmpData[0] = (byte)'B';
		bmpData[1] = (byte)'M';
		// fileSize
		long fileSize = (long)bmpData.length;
		// The total size is written little-endian over four bytes.
		bmpData[2] = (byte)(fileSize & 0xFF);
		bmpData[3] = (byte)((fileSize >> 8) & 0xFF);
		bmpData[4] = (byte)((fileSize >> 16) & 0xFF);
		bmpData[5] = (byte)((fileSize >> 24) & 0xFF);
		// reserved1 & reserved2
		bmpData[6] = 0;
		bmpData[7] = 0;
		bmpData[8] = 0;
		bmpData[9] = 0;
		
		// headersize
		long headerSize = 14;
		// normal BITMAPINFOHEADER
		headerSize += (dibData[0] & 0xFF) + ((dibData[1] & 0xFF) << 8) + ((dibData[2] & 0xFF) << 16) + ((dibData[3] & 0xFF) << 24);
		
		// Bytes 14–15 of the info header hold the bit count; bytes 32–35 hold the used-colors
		// count.
		int bitsPerPixel = (dibData[14] & 0xFF) + ((dibData[15] & 0xFF) << 8);
		// Only tested for zero versus non-zero in the 16, 24 and 32-bit cases.
		long dibColors = (dibData[32] & 0xFF) + ((dibData[33] & 0xFF) << 8) + ((dibData[34] & 0xFF) << 16) + ((dibData[35] & 0xFF) << 24);
	    		
		// The offset is 14 plus the info header size plus the color table size. Example: an 8-bit
		// DIB with a 40-byte header gives 14 + 40 + 1024 = 1078.
		switch (bitsPerPixel) {
		  case 1: headerSize += 4 * 2; break;
		  case 4: headerSize += 4 * 16; break;
		  case 8: headerSize += 4 * 256; break;
		  case 16: headerSize += (dibColors == 0) ? 0 : 4 * 65536; break;
		  case 24: headerSize += (dibColors == 0) ? 0 : 4 * 16384 * 1024; break;
		  case 32: headerSize += (dibColors == 0) ? 0 : 4L * 65536 * 65536; break;
		}
		
		// Only the low 32 bits of the offset are stored.
		bmpData[10] = (byte)(headerSize & 0xFF);
		bmpData[11] = (byte)((headerSize >> 8) & 0xFF);
		bmpData[12] = (byte)((headerSize >> 16) & 0xFF);
		bmpData[13] = (byte)((headerSize >> 24) & 0xFF);
		
		// Copies the whole DIB, including its header and color table, after the file header.
		System.arraycopy(dibData, 0, bmpData, 14, dibData.length);
	    		
		return bmpData;
	}
	
	
	/**
	 * Same decoding and flipping as STRETCHDIB. The source rectangle is then cut out here, so the
	 * renderer receives a source origin of 0,0.
	 */
	private void wmf_DIBSTRETCHBLT() throws WMFException {
		int rasterOp = wmfRecord.pullDWord();
		int srcHeight = wmfRecord.pullSignedWord();
		int srcWidth = wmfRecord.pullSignedWord();
		int ySrc = wmfRecord.pullSignedWord();
		int xSrc = wmfRecord.pullSignedWord();
		int heightDest = getScaledInt(wmfRecord.pullSignedWord());
		int widthDest = getScaledInt(wmfRecord.pullSignedWord());
		int yDest = getScaledInt(wmfRecord.pullSignedWord());
		int xDest = getScaledInt(wmfRecord.pullSignedWord());
		
		// The remaining record bytes are the DIB, wrapped as a BMP for ImageIO.
		byte[] dibImage = dibToBmp(wmfRecord.pullRest());
		
		BufferedImage imageToPaint = null;
		
		try {
			imageToPaint = ImageIO.read(new ByteArrayInputStream(dibImage));
			
			BufferedImage theTargetImage = new BufferedImage(imageToPaint.getWidth(null), imageToPaint.getHeight(null), BufferedImage.TYPE_3BYTE_BGR);
			ColorConvertOp xformOp = new ColorConvertOp(theTargetImage.getColorModel().getColorSpace(), null);
			xformOp.filter(imageToPaint, theTargetImage);
			imageToPaint = theTargetImage;
			
	    if (heightDest < 0) {
        DataBuffer srcBuf = imageToPaint.getRaster().getDataBuffer();

        BufferedImage flipedTargetImage = new BufferedImage(imageToPaint.getWidth(null), imageToPaint.getHeight(null), imageToPaint.getType());
        DataBuffer destBuf = flipedTargetImage.getRaster().getDataBuffer();
        int bytesPerLine = imageToPaint.getWidth(null) * imageToPaint.getColorModel().getPixelSize() / 8; // how many bytes are needed for one row in THIS image
        for (int y = 0, z = imageToPaint.getHeight(null) - 1; y < imageToPaint.getHeight(null) ; y++, z--)
          for (int x = 0; x < bytesPerLine; x++) {
        	  destBuf.setElem((y * bytesPerLine) + x, srcBuf.getElem((z * bytesPerLine) + x));
          }
        imageToPaint = flipedTargetImage;
	    }
		} catch (IOException e) {
			throw new WMFException(e.toString());
	  }
	    
	  // Draws the image shifted left by xSrc into a srcWidth x srcHeight buffer, which crops it to
	  // the source rectangle horizontally. Example: xSrc 10 drops the first 10 columns.
	  if (xSrc != 0) {
      BufferedImage theTargetImage = new BufferedImage(srcWidth, srcHeight, BufferedImage.TYPE_INT_RGB);
      Graphics2D bufG2 = theTargetImage.createGraphics();
      bufG2.drawImage(imageToPaint, -xSrc, 0, null);
      imageToPaint = theTargetImage;
	  }

	  // Shifts the result up by ySrc. When both offsets are set, this works on the image already
	  // cropped horizontally.
	  if (ySrc != 0) {
      BufferedImage theTargetImage = new BufferedImage(srcWidth, srcHeight, BufferedImage.TYPE_INT_RGB);
      Graphics2D bufG2 = theTargetImage.createGraphics();
      bufG2.drawImage(imageToPaint, 0, -ySrc, null);
      imageToPaint = theTargetImage;
	  }
	    
	  // The source part is already cut out above, so it starts at 0, 0
	  if (heightDest < 0) {
		  // Negative heights are normalised as in STRETCHDIB, with the source now starting at 0,0.
		  renderer.drawImage(imageToPaint, xDest, yDest + heightDest, widthDest, -heightDest, 0, 0, srcWidth, srcHeight, rasterOp);
	  } else {        
		  renderer.drawImage(imageToPaint, xDest, yDest, widthDest, heightDest, 0, 0, srcWidth, srcHeight, rasterOp);
	  }
		
	}
	
	
	/**
	 * Reads the raster operation and source offsets, then a height word; a zero there means no
	 * bitmap follows. The destination size is the scaled source size, so the image is copied at
	 * scale.
	 */
	private void wmf_DIBBITBLT() throws WMFException {
		int rasterOp = 0;
		
		int srcHeight = 0;
		int srcWidth = 0;
		
		int ySrc = 0;
		int xSrc = 0;
		
		int yDest = 0;
		int xDest = 0;
		
		int heightDest = 0;
		int widthDest = 0;
		
		boolean skipImage = false;
	
		
		// The raster operation is the first field and is passed to the renderer with the image.
		rasterOp = wmfRecord.pullDWord();
		
    // Quelle Y-Koordinate (2 byte)
		ySrc = wmfRecord.pullSignedWord();
		
    // Quelle X-Koordinate (2 byte)
		xSrc = wmfRecord.pullSignedWord();
		
    srcHeight = wmfRecord.pullSignedWord();
    // The height is taken from the following word, and skipImage stops any DIB decoding below.
    if (srcHeight == 0) {
      // A zero word is followed by the height; no image is drawn then
      skipImage = true;
      srcHeight = wmfRecord.pullSignedWord();
    }
      
    // The width is read after the height in both cases.
    srcWidth                  = wmfRecord.pullSignedWord();
    yDest                     = getScaledInt(wmfRecord.pullSignedWord());
    xDest                     = getScaledInt(wmfRecord.pullSignedWord());
    // The destination size is derived from the source size with getScaledInt, not read from the
    // record.
    heightDest                = getScaledInt(srcHeight);
    widthDest                 = getScaledInt(srcWidth);
    
    // The remaining bytes are read only when a bitmap is present.
    if (!skipImage) {
    	byte[] dibImage = dibToBmp(wmfRecord.pullRest());
    	BufferedImage imageToPaint = null;
    	try {
    		imageToPaint = ImageIO.read(new ByteArrayInputStream(dibImage));
    		BufferedImage theTargetImage = new BufferedImage(imageToPaint.getWidth(null), imageToPaint.getHeight(null), BufferedImage.TYPE_3BYTE_BGR);
    		
    		ColorConvertOp xformOp = new ColorConvertOp(theTargetImage.getColorModel().getColorSpace(), null);
    		xformOp.filter(imageToPaint, theTargetImage);
	    	imageToPaint = theTargetImage;
	    	
    		if (heightDest < 0) {
    			DataBuffer srcBuf = imageToPaint.getRaster().getDataBuffer();
    			BufferedImage flipedTargetImage = new BufferedImage(imageToPaint.getWidth(null), imageToPaint.getHeight(null), imageToPaint.getType());
    			DataBuffer destBuf = flipedTargetImage.getRaster().getDataBuffer();
    			int bytesPerLine = imageToPaint.getWidth(null) * imageToPaint.getColorModel().getPixelSize() / 8; // how many bytes are needed for one row in THIS image
    			for (int y = 0, z = imageToPaint.getHeight(null) - 1; y < imageToPaint.getHeight(null) ; y++, z--)
    				for (int x = 0; x < bytesPerLine; x++) {
    					destBuf.setElem((y * bytesPerLine) + x, srcBuf.getElem((z * bytesPerLine) + x));
    				}
    			imageToPaint = flipedTargetImage;
    		}
    	} catch (IOException e) {
    		throw new WMFException(e.toString());
    	}
	    
	    // Same normalisation of negative heights as the other bitmap records.
	    if (heightDest < 0) {
	    	renderer.drawImage(imageToPaint, xDest, yDest + heightDest, widthDest, -heightDest, xSrc, ySrc, srcWidth, srcHeight, rasterOp);
	    } else {        
	    	renderer.drawImage(imageToPaint, xDest, yDest, widthDest, heightDest, xSrc, ySrc, srcWidth, srcHeight, rasterOp);
	    }
	  }
	}
	
	
  /**
   * Test driver: initialises the application, then renders each file named in the arguments into
   * an image fitted to 500x500 and shown in the debug window.
   */
  public static void main(String[] args) {
  	new XMLTools();
  	new UpcastApplication().initialize();
		// Encodings are loaded here and again inside the try block.
		UnicodeEncodingConverter.loadEncodings(new ProgressMonitor());
  	
		try {
			initialize();

		  String[] inFileNames = args;
		  
		  UnicodeEncodingConverter.loadEncodings(new ProgressMonitor());
		  
		  // Counts from 1 for the printed label and indexes the arguments with i-1.
		  for (int i = 1; i <= inFileNames.length; i++) {
		  	System.out.println(i + ". File: " + inFileNames[i-1]);
		  	
		  	// Each file gets a kFile processor with quality 100, a code-page 1252 converter,
		  	// standard fonts from a classpath resource, and no log source.
		  	WMFProcessor parser = new WMFProcessor(inFileNames[i-1], kFile, 100, new UnicodeEncodingConverter(null, 1252), new StandardFonts(null, new InputProxy(new Object().getClass().getResourceAsStream("/de/lanrovia/resources/config/stdfonts.config"))), null);
		  	// Opens one debug window per file; closing any of them exits the program.
		  	parser.setDebug(true);
		  	// Set before parse(), so the sizing steps see the box.
		  	parser.setDesiredSize(500, 500);
		  	
		  	// The inherited parse drives the record handlers above.
		  	parser.parse();
		  }
	  } catch (Exception e) {
	  	System.out.println("\n\n");
	  	System.out.println("Error in WMFProcessor:main");
	  	System.out.println("--------------------------");
	  	e.printStackTrace();
	  }
	  
	  // Ends the JVM after all files, including any debug windows still open.
	  System.exit(0);
  }
}
