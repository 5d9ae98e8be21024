package de.lanrovia.gopixel;

import de.lanrovia.util.enc.FontProxy;
import de.lanrovia.util.enc.FontProxyImpl;
import de.lanrovia.util.enc.StandardFonts;
import de.lanrovia.util.enc.UnicodeEncodingConverter;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.log.StaticLogger;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Stack;

/**
 * Renders a windows metafile.
 * 
 */
public class Renderer {
	
	
	/**
	 * Maximum number of drawing tools (pen, brush, font) during rendering process.
	 */
	private static int maxNumberDrawingTools = 100;

	private static int kTransparent = 1;
	private static int kOpaque = 2;

	private static final short kFontNone = 0;
	private static final short kFontOther = 1;
	private static final short kFontTimes = 2;
	private static final short kFontArial = 3;
	private static final short kFontCourier = 4;
	private static final short kFontSymbol = 5;

	private Stack<DeviceContext> deviceContexts;       // Stack of device contexts for SaveDC / RestoreDC
	DeviceContext deviceContext = new DeviceContext(); // Data of current device context
	
	private short currentFont;		// Current font

	private boolean mirrorX;		// true => mirror along Y-Axis  (mirror out x-values)
	private boolean mirrorY;		// true => mirror along X-Axis  (mirror out y-values)
	private double originX;			// Origin (0|0) point for mirroring
	private double originY;
	private Graphics2D graphics;	// graphics2D which is used to do all drawing operations
	private DrawingTool[] drawingTools; // List of saved drawing tools

	private Shape clipShape;
	/**
	 * Available font names in graphics environment
	 */
	private HashSet<String> availableFontnames = new HashSet<String>();
	/**
	 * Hash for unavailable (not installed) font names, used during drawString()
	 * fontname is stored with a count value how often it occurred.
	 */
	private HashMap<String, Integer> unavailableFontnames = new HashMap<String, Integer>();
	/**
	 * Hash for unknown (not mapped in standard fonts) font names, used during drawString()
	 * fontname is stored with a count value how often it occurred.
	 */
	private HashMap<String, Integer> unknownFontnames = new HashMap<String, Integer>();
	
	private LogSource logger = null;

	/**
	 * Font data values settings
	 */
	private String fontFaceName;
	private FontProxy fontProxy = null;
	private int    fontFaceEncoding;
	private UnicodeEncodingConverter unicodeTranslator = null;
	private StandardFonts standardFonts = null;
	private int    fontHeight;
	private double fontAlignHorizontal;
	private int fontAlignVertical;
	private double fontRotate;
	private int fontUnderline;
	private int fontItalic;
	private int fontWeight;

	/**
	 * Pen data values settings
	 */
	private int penStyle;		// style of pen
	private double penWidth;		// width of pen
	private int penColorRed;	// color of pen
	private int penColorGreen;
	private int penColorBlue;

	/**
	 * Brush data values settings
	 */
	private int brushType;		// Brush    can be solid brush (0) or pattern brush (2)
	private int brushStyle;		// Brush    style for solid brush
	private int brushHatch;		// Brush    hatch pattern for hatched brush
	private int brushColorRed;	// Brush    color solid brush (RGB values)
	private int brushColorGreen;
	private int brushColorBlue;	
	private TexturePaint brushTexturePaint; // Brush    give texture pattern for filling

	/**
	 * copy function settings
	 */
	private int copyFunction;	// Copy function as specified in META_SETROP2 [ROP2][BinaryRasterOperations]

	/**
	 * Text color data values settings
	 * background mode (1: transparent, 2: opaque)
	 * background color (RGB values)
	 */
	private int textColorRed;
	private int textColorGreen;
	private int textColorBlue;
	private int backgroundMode;
	private int backgroundColorRed;
	private int backgroundColorGreen;
	private int backgroundColorBlue;

	
	/**
	 * Constructor
	 * @throws WMFException 
	 */
	public Renderer(LogSource logger, UnicodeEncodingConverter unicodeTranslator, StandardFonts standardFonts) throws WMFException {

		this.logger = logger;
		if (this.logger == null) {
			this.logger = StaticLogger.getLogger();
		}
		this.unicodeTranslator = unicodeTranslator;
		this.standardFonts = standardFonts;
		
		makeDefaultSettings();

		// Drawing tools array
		this.drawingTools = new DrawingTool[maxNumberDrawingTools];
		for(int i = 0; i < maxNumberDrawingTools; i++) {
			this.drawingTools[i] = null;
		}
		
		// Collect all available font names
        String[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        for (int i = 0; i < fonts.length; i++) {
            this.availableFontnames.add(fonts[i]);
        }
	}

	/**
	 * Initialize renderer with default settings
	 */
	private void makeDefaultSettings() {
		
		deviceContexts = new Stack<DeviceContext>();
		currentFont = kFontNone; // No font selected

		this.mirrorX = false;
		this.mirrorY = false;
		this.originX = 0.0;
		this.originY = 0.0;
		this.graphics     = null;
		this.drawingTools = null;
		this.clipShape    = null;

		// Background color
		this.backgroundColorRed   = 255;
		this.backgroundColorGreen = 255;
		this.backgroundColorBlue  = 255;

		// Pen
		this.penStyle = 0;
		this.penWidth = 0.0;
		this.penColorRed   = 0;
		this.penColorGreen = 0;
		this.penColorBlue  = 0;
		// Brush 
		this.brushStyle = 0;
		this.brushHatch = 0;
		this.brushColorRed   = 0;
		this.brushColorGreen = 0;
		this.brushColorBlue  = 0;

		// Copy function
		this.copyFunction = 13; // Default, copy source, is x = s

		// Text color settings
		this.textColorRed   = 0;
		this.textColorGreen = 0;
		this.textColorBlue  = 0;

		// Font values settings
		this.fontFaceName    = null;
		this.fontProxy       = null;
		this.fontHeight      = 0;
		this.fontRotate      = 0.0;
		this.fontUnderline   = 0;
		this.fontItalic      = 0;
		this.fontWeight      = 0;
	}
	
	/**
	 * Method for setting the graphics2D to be used for all rendering.
	 * @param sized graphics2D
	 */
	public void setGraphics(Graphics2D graphics) {
		
		this.graphics = graphics;
	}

	/**
	 * Save a drawing tool which may be used with commands like SelectObject().
	 * @param drawing tool, stored in the first free slot
	 * @return reference number of new drawing tool, -1 => save failed
	 */
	public int addDrawingTool(DrawingTool drawingTool) {
		
		int foundFreeItem = -1;
		for (int i = 0; i < Renderer.maxNumberDrawingTools; ++i) {
			if (this.drawingTools[i] == null) {
				foundFreeItem = i;
				this.drawingTools[i] = drawingTool;
				break;
			}
		}
		return foundFreeItem;
	}
	/**
	 * Delete the drawing tool referenced by the reference number from drawing tools array.
	 * @param number how the choosen drawing tool is referenced
	 * @return success info: true (successful deleted)
	 */
	public boolean deleteDrawingTool(int referenceNumber) {
		
		boolean success = true;
		if (referenceNumber >= 0 && referenceNumber < maxNumberDrawingTools) {
			this.drawingTools[referenceNumber] = null;
		} else {
			success = false;
		}
		return success;
	}
	/**
	 * Get a drawing tool referenced by the reference number from drawing tools array.
	 * @param number how the choosen drawing tool is referenced
	 * @return pointer to the choosen drawing tool
	 */
	public DrawingTool getDrawingTool(int referenceNumber) {
		
		if (referenceNumber >= 0 && referenceNumber < maxNumberDrawingTools) {
			return this.drawingTools[referenceNumber];
		} else {
			return null;
		}
	}
	/**
	 * Apply the values from the drawing tool referenced by the reference number.
	 * @param number how the choosen drawing tool is referenced
	 */
	public void applyDrawingTool(int referenceNumber) {
		
		if (referenceNumber >= 0 && referenceNumber < maxNumberDrawingTools
				&& this.drawingTools[referenceNumber] != null) {
			this.drawingTools[referenceNumber].applyValues(this);
		}
	}

	/**
	 * Draw multiple line segments connected at their endpoints,
	 * using the current pen.
	 * @param x-values of spots representing the start/endpoints of the line segments forming the polyline
	 * @param y-values of spots representing the start/endpoints of the line segments forming the polyline
	 * @param number of spots representing the start/endpoints of the line segments forming the polyline
	 */
	public void drawPolyline(double[] xValues, double[] yValues, int numPoints) {
		
		setPenValues();

		for (int i = 0; i < numPoints-1; ++i) {
			graphics.draw(new Line2D.Double(xValues[i], yValues[i], xValues[i+1], yValues[i+1]));
		}
	}
	/**
	 * Outline (draw border / lines) of following polygon: connect last point with first point.
	 * @param x-coordinates of polygon points
	 * @param y-coordinates of polygon points
	 * @param number of polygon points
	 */
	public void outlinePolygon(int[] xValues, int[] yValues, int numPoints) {

		setPenValues(true); // Square caps where the polygon lines meet
		graphics.draw(new Polygon(xValues, yValues, numPoints));
	}
	/**
	 * Fill the with the brush values of polygon: connect last point with first point.
	 * @param x-coordinates of polygon points
	 * @param y-coordinates of polygon points
	 * @param number of polygon points
	 */
	public void fillPolygon(int[] xValues, int[] yValues, int numPoints) {
		
	    setBrushValues();
		graphics.fill(new Polygon(xValues, yValues, numPoints));
	}
	/**
	 * Draw (fill and outline) following polygon: connect last point with first point.
	 * @param x-coordinates of polygon points
	 * @param y-coordinates of polygon points
	 * @param number of polygon points
	 */
	public void drawPolygon(double[] xValues, double[] yValues, int numPoints) {
		
		if (copyFunction == 11) return; // Draw nothing
		int[] x = new int[numPoints];
		int[] y = new int[numPoints];
		for (int i = 0; i < numPoints; ++i) {
			x[i] = (int)xValues[i];
			y[i] = (int)yValues[i];
		}
		fillPolygon(x, y, numPoints);
		outlinePolygon(x, y, numPoints);
	}
	/**
	 * Draw a line using the current pen.
	 * @param start point x- and y-values
	 * @param end point x- and y-values
	 */
	public void drawLine(double x1Value, double y1Value, double x2Value, double y2Value) {
		
		setPenValues();
		graphics.draw(new Line2D.Double(x1Value, y1Value, x2Value, y2Value));
	}
	/**
	 * Outline an oval using the current pen
	 * @param left x position of bounding rectangle
	 * @param top y position of bounding rectangle
	 * @param bounding width
	 * @param bounding height
	 */
	public void outlineOval(double left, double top, double width, double length) {
		
		setPenValues();
		graphics.draw(new Ellipse2D.Double(left, top, width, length));
	}
	/**
	 * Fill an oval using the current brush
	 * @param left x position of bounding rectangle
	 * @param top y position of bounding rectangle
	 * @param bounding width
	 * @param bounding height
	 */
	public void fillOval(double left, double top, double width, double length) {
		
		setBrushValues();
		graphics.fill(new Ellipse2D.Double(left, top, width, length));
	}
	/**
	 * Draw (fill and outline) an oval: current brush and current pen are used.
	 * @param left x position of bounding rectangle
	 * @param top y position of bounding rectangle
	 * @param bounding width
	 * @param bounding height
	 */
	public void drawOval(double left, double top, double width, double length) {
		
		this.fillOval(left, top, width, length);
		this.outlineOval(left, top, width, length);
	}
	/**
	 * Draw an arc of an ellipse.
	 * @param Start point x- and y-values defines start point of arc, "start point" located on the Ellipse 
	 * @param End point x- and y-values defines end point of arc, "end point" located on the Ellipse 
	 * @param Rectangle x- and y-values and width- and length-values of bounding rectangle of arc 
	 */
	public void drawArc(double left,  double top,    double right, double bottom,
			            double xStart, double yStart, double xEnd,    double yEnd) {
		
		// Start point of arc is found by intersection of line from center point
		// through the start point and the ellipsis. Here is calculated the
		// angle of this seek line with the x-axis.

		// Save size values of bounding rectangle
		double width  = right - left;
		double length = bottom - top;
		// Calculate center of bounding rectangle
		double xCenter = (left + right) / 2.0;
		double yCenter = (top + bottom) / 2.0;

		// Split angle
		double startAngle   = 0;
		double amountAngle  = 0;
		double slopeStart = 0.0;
		double slopeEnd   = 0.0;

		// The arc angle can only be calculated if the semi-minor and semi-major components
		// of the ellipse are taken into account, so the angle is calculated with
		// ellipseHeight / 2 and ellipseWidth / 2.
		// The angle of the arc from start to end is then calculated on these angles. 
		startAngle   = angle(xStart, yStart, xCenter, yCenter, length / 2.0, width / 2.0);
		double endAngle     = angle(xEnd,   yEnd,   xCenter, yCenter, length / 2.0, width / 2.0);
		if (endAngle <= startAngle) {
			endAngle += 360.0;
		}
		amountAngle = endAngle - startAngle;

		Arc2D arc = new Arc2D.Double(left, top, right - left, bottom - top, 
				startAngle, amountAngle, Arc2D.OPEN);
		this.setPenValues();
		graphics.draw(arc);
	}
	
	/**
	 * Draw a pie of a filled ellipse segment.
	 * @param Start point x- and y-values defines start point of arc, "start point" located on the Ellipse 
	 * @param End point x- and y-values defines end point of arc, "end point" located on the Ellipse 
	 * @param Rectangle x- and y-values and width- and length-values of bounding rectangle of arc 
	 */
	public void drawPie(double left,  double top,    double right, double bottom,
			double xStart, double yStart, double xEnd,    double yEnd) {
				
		// Save size values of bounding rectangle
		double width  = right - left;
		double length = bottom - top;
		// Calculate center of bounding rectangle
		double xCenter = (left + right) / 2.0;
		double yCenter = (top + bottom) / 2.0;

		// Split angle
		double startAngle   = 0;
		double amountAngle  = 0;
		double slopeStart = 0.0;
		double slopeEnd   = 0.0;

		slopeStart = -(yStart - yCenter) / (  xStart - xCenter);
		slopeEnd   = -(yEnd   - yCenter) / (  xEnd   - xCenter);

		// The arc angle can only be calculated if the semi-minor and semi-major components
		// of the ellipse are taken into account, so the angle is calculated with
		// ellipseHeight / 2 and ellipseWidth / 2.
		// The angle of the arc from start to end is then calculated on these angles. 
		startAngle   = angle(xStart, yStart, xCenter, yCenter, length / 2.0, width / 2.0);
		double endAngle     = angle(xEnd,   yEnd,   xCenter, yCenter, length / 2.0, width / 2.0);
		if (endAngle <= startAngle) {
			endAngle += 360.0;
		}
		amountAngle = endAngle - startAngle;

		Arc2D pie = new Arc2D.Double(left, top, right - left, bottom - top, 
				startAngle, amountAngle, Arc2D.PIE);
		this.setBrushValues();
		graphics.fill(pie);
		this.setPenValues();
		graphics.draw(pie);
	}

	/**
	 * Calculates the angle in degrees of the line from the center of the ellipse
	 * through the given point, measured against the x-axis.
	 * @param Point x- and y-values
	 * @param Center x- and y-values of the ellipse
	 * @param Semi axes of the ellipse
	 * @return Angle calculated for start and end point of an arc inside an Ellipse bounding rectangle
	 */
	private double angle(double xPointEllipse, double yPointEllipse,
			             double xCenterEllipse,     double yCenterEllipse,
			             double semiWidth, double semiLength) {
		double angle = 0.0;
		
		// First calculate line slope value, necessary to calculate intersection with ellipse
		double slope = 0.0;
		slope = -(yPointEllipse-yCenterEllipse) / (xPointEllipse-xCenterEllipse); 

		double xEllipse = 0.0;
		double yEllipse = 0.0;
		double circleMiddlePointAngle = 0.0;
		
		// The angle is calculated from the intersection of the seek line with the ellipsis,
		// which is derived from the equation of the ellipsis and the slope of the seek line. 
		if (semiWidth > semiLength) {
			if (xPointEllipse != xCenterEllipse) { // Otherwise the slope would be infinite
				// Get y-coordinate of point intersection with ellipse
				yEllipse = ellipseYpoint(slope, semiWidth, semiLength);
				// Convert intersection value to circle coordinates (centered circle) 
				circleMiddlePointAngle = ellipseYAngleFromCircleAngle(yEllipse, semiWidth > semiLength ? semiWidth : semiLength);
				if (xPointEllipse > xCenterEllipse) { // Right
					angle = 360.0 + circleMiddlePointAngle;
				} else {
					angle = 180.0 + circleMiddlePointAngle;
				}
				if (angle >= 360.0) angle -= 360.0;
			} else if (yPointEllipse < yCenterEllipse) {         // Top
				angle = 90.0;
			} else { // (yPointEllipse > yCenterEllipse) {        // Bottom
				angle = 270.0;
			}
		} else {
			if (xPointEllipse != xCenterEllipse) { // Otherwise the slope would be infinite
				// Get x-coordinate of point intersection with ellipse
				xEllipse = ellipseXpoint(slope, semiLength, semiWidth);
				// Convert intersection value to circle coordinates (centered circle) 
				circleMiddlePointAngle = ellipseXAngleFromCircleAngle(xEllipse, semiWidth > semiLength ? semiWidth : semiLength);
				if (xPointEllipse > xCenterEllipse) {	// Right
					if (yPointEllipse <= yCenterEllipse) {		// Top
						angle = 180.0 - circleMiddlePointAngle;
					} else { // (yPointEllipse > yCenterEllipse) // Bottom
						angle = 180.0 + circleMiddlePointAngle;
					}
				} else { // (xPointEllipse < xCenterEllipse) {    // Left
					if (yPointEllipse < yCenterEllipse) { // Top
						angle = circleMiddlePointAngle;
					} else { // (yPointEllipse > yCenterEllipse)  // Bottom
						angle = 360.0 - circleMiddlePointAngle;
					}
				}
				if (angle >= 360.0) angle -= 360.0;
			} else if (yPointEllipse < yCenterEllipse) {         // Top
				angle = 90.0;
			} else { // (yPointEllipse > yCenterEllipse) {        // Bottom
				angle = 270.0;
			}
		}
		return angle;
	}

	// Formula for y coordinate of ellipsis
	private double ellipseYpoint(double slope, double semiWidth, double semiLength) {
		
		double result = 0.0;
		result = -(+ slope*semiLength*semiWidth * Math.sqrt( Math.pow(slope,2)*Math.pow(semiLength,2) + Math.pow(semiWidth,2) )
				   + Math.pow(slope,2)*Math.pow(semiLength,2) 
				  )
				  /
				 ( Math.pow(slope,2)*Math.pow(semiLength,2) + Math.pow(semiWidth,2) );
		return result;
	}
	// Formula for x coordinate of ellipsis
	private double ellipseXpoint(double slope, double semiWidth, double semiLength) {
		
		double result = 0.0;
		result =  -(+ semiWidth*semiLength * Math.sqrt( Math.pow(slope,2)*Math.pow(semiWidth,2) + Math.pow(semiLength,2) )
				    + Math.pow(slope,2)*Math.pow(semiWidth,2)
				   )
				   /
				  (Math.pow(slope,2)*Math.pow(semiWidth,2) + Math.pow(semiLength,2) );
		return result;
	}
	// Convert corresponding to the x-axis angle within circle (a = arcos( x / semiCirle))
	private double ellipseXAngleFromCircleAngle(double xPointCircle, double semiCircle) {
		
		double angle = 0.0;
		angle = Math.acos( xPointCircle / (double)semiCircle ) / Math.PI * 180.0;
		return angle;
	}
	// Convert corresponding to the y-axis angle within circle (a = -arcsin( y / semiCircle))
	// The minus sign is given because of different direction of Window coordinates system
	private double ellipseYAngleFromCircleAngle(double yPointCircle, double semiCircle) {
		
		double angle = 0.0;
		angle = - Math.asin( yPointCircle / (double)semiCircle ) / Math.PI * 180.0;
		return angle;
	}

	/**
	 * Draw a string using current font
	 *  
	 * To display the string text per character use following approach
	 * by means of charSpacing[] array:
	 * 
	 * (x|y)  'abc'
	 *  
	 *  a                   b                 c     '\0'
	 *  |<->|<---------------------------->|<-->|
	 *   /\        charSpacing[0]            /\
	 * (x|y)                            charSpacing[1]
	 * 
	 * @param string to display
	 * @param reference x value of string display rectangle
	 * @param reference y value of string display rectangle
	 * @param array of width values of single characters
	 * @param true: update the x value of the device context after output
	 */
	public void drawString(String text, double x, double y, double charSpacing[], boolean updateX) {

		this.setTextValues();
		Font font = this.setFontValues();
		if (this.availableFontnames.contains(this.fontFaceName) == false) {
			// Collect not available font names used in graphics context
			Integer number = this.unavailableFontnames.get(this.fontFaceName);
			if (number == null) {
				this.unavailableFontnames.put(this.fontFaceName, new Integer(1));
			} else {
				this.unavailableFontnames.put(this.fontFaceName, new Integer(number.intValue() + 1));
			}
		}
		int fontNumber = this.standardFonts.lookupStandardFont(this.fontFaceName);
		if (fontNumber != -1) {
			// Font is mapped, thus we have a mapping for codepage and unicode offset, both -1 for not mapped
			this.fontFaceEncoding = this.standardFonts.getStandardFontCodepage(fontNumber);
			if (this.fontFaceEncoding == -1) {
				this.fontFaceEncoding = 1252; // Default codepage for mapped fonts default is CP-1252
				                              // 1252 = Latin-1 (Latin-1, West) or Windows, Western Latin-1
			}
			// FontProxy instance is used for translating unicode characters (codepoints > 255)
			this.fontProxy = new FontProxyImpl(this.fontFaceName, this.fontFaceEncoding, 
					                           this.standardFonts.getStandardFontUnicodeOffset(fontNumber),
					                           this.standardFonts.getStandardFontRenderhints(fontNumber)); 
		} else {
			this.fontProxy = new FontProxyImpl(this.fontFaceName, 1252, 0,0); // Set codepage to CP-1252, Latin-1
			this.fontFaceEncoding = -1;
			// Collect not mapped font names in map, use number of occurrence as value
			Integer number = this.unknownFontnames.get(this.fontFaceName);
			if (number == null) {
				this.unknownFontnames.put(this.fontFaceName, new Integer(1));
			} else {
				this.unknownFontnames.put(this.fontFaceName, new Integer(number.intValue() + 1));
			}
		}

		// Delete all characters from string, which will not be included in real string display
		StringBuffer displayWriteBuffer = new StringBuffer();

		// Symbolfonts (e.g. Wingdings) are ok, if unicode translation is activated 
		if (this.unicodeTranslator != null) {
			this.unicodeTranslator.reset();
		}
		
		for (int i = 0; i < text.length(); ++i) {
			char ch;
			if (this.unicodeTranslator != null) {
				// Translate, skip characters without translation
				ch = this.unicodeTranslator.decodeChar(this.fontProxy, text.charAt(i));
				if (ch != '\ufffe') {
					displayWriteBuffer.append(ch);
				}
			} else {
				displayWriteBuffer.append(text.charAt(i));
			}
		}
		
		String resultString = displayWriteBuffer.toString();
		if (logger.isDebugEnabled()) {
			ArrayList<Integer> charsList = new ArrayList<Integer>();
			ArrayList<Integer> unicodeCharsList = new ArrayList<Integer>();
			for (int i = 0; i < text.length(); ++i) {
				charsList.add(new Integer((int)text.charAt(i)));
			}
			for (int i = 0; i < resultString.length(); ++i) {
				unicodeCharsList.add(new Integer((int)resultString.charAt(i)));
			}
			logger.detail("[WMF] drawString(): \"" + text + "\" " + charsList.toString() + " -> \"" + resultString +  "\" " + unicodeCharsList.toString() + " with font " + this.fontProxy.toString() + " (fontFace: " + this.fontFaceName + ", fontFaceEncoding: " + this.fontFaceEncoding + ")");
		}
		text = resultString;
		
		// Get the display pixel length of text string,
		// use either the font string rectangle or the character width array (see javadoc background)
		double fontDisplayPixelLen = getTextLength(font, text, charSpacing);

		// += Alignment width:       * right-alignment: change x to "left corner of text rectangle" = x - fontDisplayPixelLen
		//                           * center-alignment: change x to "left corner of text rectangle" = x - fontDisplayPixelLen/2.0
		//                           * left-alignment:  change x to "left corner of text rectangle" = x (same as on enter)
		double xFontAlignWidth = x - fontDisplayPixelLen*this.fontAlignHorizontal; // Font horizontal alignment 

		// Vertical alignment, offset added to y when drawing the text:
		//   * top-alignment (0x00):      text height minus descent
		//   * bottom-alignment (0x08):   minus descent
		//   * baseline-alignment (0x18): none, y is the baseline
		double charHeight =  getTextHeight(text);
		double yFontAlignHeight = y;
		double yFontAlignOffset = 0.0;
		switch (this.fontAlignVertical) {
		case 0x00:
			yFontAlignOffset = getTextHeight(text) - getTextDescent(text);
			break;
		case 0x08:
			yFontAlignOffset = -getTextDescent(text);
			break;
		case 0x18:
			yFontAlignOffset = 0.0;
			break;
		default:
			break;
		}

		// Use java.awt.AffineTransform for setting the font's rotation
		AffineTransform originalTransform = this.graphics.getTransform();
		this.graphics.rotate(-java.lang.Math.toRadians(this.fontRotate), xFontAlignWidth, yFontAlignHeight);

		FontRenderContext frc = new FontRenderContext(null, false, false);
		double rectHeight = font.getMaxCharBounds(frc).getHeight();
		double rectY = font.getMaxCharBounds(frc).getY();
		
		// Fill background and draw text
		//***********************************************************************************
		if (this.backgroundMode == kOpaque) { // Draw the rectangle of the text
			this.graphics.setColor(new Color(this.backgroundColorRed,this.backgroundColorGreen,this.backgroundColorBlue, 255));
			this.graphics.fill(new Rectangle2D.Double(xFontAlignWidth, yFontAlignHeight - charHeight 
		                                              + (rectHeight+rectY), 
		                                              fontDisplayPixelLen, charHeight));
		}
		this.setTextValues();                   // Font text values are required, also without any drawn text
		this.setFontValues();                   // Font values are required, also without any drawn text
		
		//***********************************************************************************
		double charLeftX = xFontAlignWidth;
		if (charSpacing != null) {
			// Draw each character at its own position given by the character widths
			for (int i = 0; i < displayWriteBuffer.length(); ++i) {
				this.graphics.drawString(Character.toString(displayWriteBuffer.charAt(i)), (float)(charLeftX), (float)(yFontAlignHeight + yFontAlignOffset));
				charLeftX += charSpacing[i]; // charLeftX: left x value of range rectangle for character text output
			}
		} else {
			this.graphics.drawString(displayWriteBuffer.toString(), (float)(charLeftX), (float)(yFontAlignHeight + yFontAlignOffset));
		}
		//***********************************************************************************
		
		// Update after string output the display context x value
		if (updateX) {
			this.setDCx(x+fontDisplayPixelLen);
		}
		
		if (logger.isDebugEnabled()) {
			logger.detail("[WMF] drawString: " + font.getFamily()
				    + "  '" + text + "'" + " -> '" + displayWriteBuffer.toString() + "'"
					+ "  x: " + xFontAlignWidth + "  y: " + (yFontAlignHeight + yFontAlignOffset));
		}
		// Underline the string
		//***********************************************************************************
		if (this.fontUnderline == 1) {
			this.setPenValues();
			this.graphics.setColor(new Color(this.textColorRed,this.textColorGreen,this.textColorBlue));
			this.graphics.fill(new Rectangle2D.Double(xFontAlignWidth, 
					                                  yFontAlignHeight + (rectHeight+rectY)*0.4,
					                                  fontDisplayPixelLen, 
					                                  this.fontHeight/12+0.5));
		}

		// Restore original transformation matrix
		this.graphics.setTransform(originalTransform);
	}
	/**
	 * Draw rectangle according to the outline drawn with the current pen
	 * @param left x-value position of rectangle
	 * @param top y-value position of rectangle
	 * @param rectangle width
	 * @param rectangle length (height)
	 */
	public void outlineRectangle(double left, double top, double width, double length) {
		
		setPenValues();
		graphics.draw(new Rectangle2D.Double(left, top, width, length));
	}
	/**
	 * Draw rectangle according to the interior drawn with the current brush
	 * @param left x-value position of rectangle
	 * @param top y-value position of rectangle
	 * @param rectangle width
	 * @param rectangle length (height)
	 */
	public void fillRectangle(double left, double top, double width, double length) {
			
		setBrushValues();
		if (this.brushStyle == 0) { // Solid brush
			graphics.fill(new Rectangle2D.Double(left, top, width, length));
		} else { // Offset the rectangle by one pixel
			graphics.fill(new Rectangle2D.Double(left+1, top+1, width, length));
		}
	}
	/**
	 * Draw rectangle according to all parameters (solid interior, pattern color/hatches,
	 * pen width and color).
	 * @param left x-value position of rectangle
	 * @param top y-value position of rectangle
	 * @param rectangle width
	 * @param rectangle length (height)
	 */
	public void drawRectangle(double left, double top, double width, double length) {

		int [] x = new int[5];
		int [] y = new int[5];
		x[0] = (int)left;
		y[0] = (int)top;
		x[1] = (int)(width+left);
		y[1] = (int)top;
		x[2] = (int)(width+left);
		y[2] = (int)(length+top);
		x[3] = (int)left;
		y[3] = (int)(length+top);
		x[4] = (int)left;
		y[4] = (int)top;

		fillPolygon(x,y, 5);
		outlinePolygon(x,y, 5);
	}
	/**
	 * Outline a rectangle with round corner rectangles according to the outline drawn
	 * with the current pen
	 * @param left x-value position of rectangle
	 * @param top y-value position of rectangle
	 * @param rectangle width
	 * @param rectangle length (height)
	 * @param corner radius x
	 * @param corner radius y
	 */
	public void outlineRoundRectangle(double left, double top, 
                    	                    double width, double length, double corner_x, double corner_y) {
			
		setPenValues();
		graphics.draw(new RoundRectangle2D.Double(left, top, width, length, corner_y, corner_x));
	}
	/**
	 * Fill a rectangle with round corners according to the interior drawn
	 * with the current brush
	 * @param left x-value position of rectangle
	 * @param top y-value position of rectangle
	 * @param rectangle width
	 * @param rectangle length (height)
	 * @param corner radius x
	 * @param corner radius y
	 */
	public void fillRoundRectangle(double left, double top, 
			                             double width, double length, double corner_x, double corner_y) {
		
		setBrushValues();
		if (this.brushStyle == 0) { // Solid brush
			graphics.fill(new RoundRectangle2D.Double(left, top, width, length, corner_y, corner_x));
		} else { // Offset the rectangle by one pixel
			graphics.fill(new RoundRectangle2D.Double(left+1, top+1, width, length, corner_y, corner_x));
		}
	}
	/**
	 * Outline/fill a round corner rectangle according to all parameters (solid interior, pattern color/hatches,
	 * pen width and color).
	 * @param left x-value position of rectangle
	 * @param top y-value position of rectangle
	 * @param rectangle width
	 * @param rectangle length (height)
	 * @param corner radius x
	 * @param corner radius y
	 */
	public void drawRoundRectangle(double left, double top, double width, double length, double corner_x, double corner_y) {

		int [] x = new int[5];
		int [] y = new int[5];
		x[0] = (int)left;
		y[0] = (int)top;
		x[1] = (int)(width+left);
		y[1] = (int)top;
		x[2] = (int)(width+left);
		y[2] = (int)(length+top);
		x[3] = (int)left;
		y[3] = (int)(length+top);
		x[4] = (int)left;
		y[4] = (int)top;

		fillRoundRectangle(left, top, width, length, corner_x, corner_y);
		outlineRoundRectangle(left, top, width, length, corner_x, corner_y);
	}
	/**
	 * Draw Pattern bit block (rectangle filled with current brush values)
	 * @param left x-value position of rectangle
	 * @param top y-value position of rectangle
	 * @param rectangle width
	 * @param rectangle length (height)
	 */
	public void drawPatBlt(double left, double top, double width, double length) {

		// Use current brush values for bit block of the rectangle
		fillRectangle(left, top, width, length);
		// Draw border with current pen values
		outlineRectangle(left, top, width, length);
	}
	/**
	 * Display picture element
	 * @param picture as awt image
	 * @param left x value
	 * @param top y value
	 * @param destination width to draw on
	 * @param destination length (height) to draw on
	 * @param left x value (on source image)
	 * @param top y value (on source image)
	 * @param source width
	 * @param source length (height)
	 * @param color usage for picture bytes
	 */
	public void drawImage( Image image,
			               double xDest,   double yDest,   double widthDest,   double lengthDest,
			               double xSource, double ySource, double widthSource, double lengthSource,
			               int colorUsage) {

		// Save the current transform and scale the image to the destination size
		AffineTransform originalTransform = graphics.getTransform();
		graphics.translate(xDest, yDest);
		graphics.scale(widthDest/widthSource, lengthDest/lengthSource); 
      
		Composite origAc  = graphics.getComposite();

		// Draw image on screen or file (Bitmap)
		//**************************************************************************************
		graphics.drawImage(image, 0, 0, (int)widthSource, (int)lengthSource,
				(int)xSource, (int)ySource, (int)(xSource + widthSource), (int)(ySource + lengthSource), null);
		//**************************************************************************************
		// Restore the original alpha composite
		graphics.setComposite(origAc); 

		// Restore transform of graphics
		graphics.setTransform(originalTransform);
	}

	/**
	 * Get the length of text line using the avaible font string rectangle <BR>
	 * or the total pixels length of the range of values of single given characters <BR>
	 * @param Font 
	 * @param String
	 * @param character spacing array
	 * @return length of text
	 */
	public double getTextLength(Font font, String text, double[] charSpacing) {

		double textLength = 0.0;

		// Get the display pixel length of text string,
		// use either the font string rectangle or the character width array (see javadoc background)

		if (charSpacing != null && text.length() > 0) {

			// Sum up the given character widths except the last one
			String lastCh = text.substring(text.length()-1); // Get the last character out of the display string

			for (int i = 0; i < charSpacing.length - 1; ++i) {
				textLength += charSpacing[i];
			}

			// To this length now the size of the last character in the font is added
			textLength += font.getStringBounds(lastCh, graphics.getFontRenderContext()).getWidth(); 
		} else {

			// The total display pixel length of the strings characters is given with the avaible font
			// string rectangle.
			textLength = font.getStringBounds(text, graphics.getFontRenderContext()).getWidth();
		}
		return textLength;
	}
	
	/**
	 * Get the height of a string in the current plain font
	 * @param String to calculate the height for
	 * @return height of the string bounds
	 */
	public double getTextHeight(String text) {

		Font font = new Font(this.fontFaceName, Font.PLAIN, this.fontHeight);
		return font.getStringBounds(text, graphics.getFontRenderContext()).getHeight();
	}
	/**
	 * Get the ascent of a string in the current plain font
	 * @param String to calculate the ascent for
	 * @return ascent
	 */
	public double getTextAscent(String text) {

		Font font = new Font(this.fontFaceName, Font.PLAIN, this.fontHeight);
		return font.getLineMetrics(text, graphics.getFontRenderContext()).getAscent();
	}
	/**
	 * Get the descent of a string in the current plain font
	 * @param String to calculate the descent for
	 * @return descent
	 */
	public double getTextDescent(String text) {

		Font font = new Font(this.fontFaceName, Font.PLAIN, this.fontHeight);
		return font.getLineMetrics(text, graphics.getFontRenderContext()).getDescent();
	}
	/**
	 * Get the baseline of a string in the current plain font
	 * @param String to calculate the baseline for
	 * @return always 0.0
	 */
	public double getTextBaseline(String text) {

		Font font = new Font(this.fontFaceName, Font.PLAIN, this.fontHeight);
		font.getLineMetrics(text, graphics.getFontRenderContext());
		return 0.0;
	}
	/**
	 * Get logger for writing messages to logger 
	 * @return logger (null or valid logger to have a log)
	 */
	public LogSource getLogger() {
		return this.logger;
	}
	
	/**
	 * Draw method for setting the graphics text2D values,
	 * latest set text color values are used
	 */
	public void setTextValues () {
		// Set new text color
		//***********************************************************************************
		graphics.setColor(new Color(this.textColorRed,this.textColorGreen,this.textColorBlue));
	}

	/**
	 * Draw method for setting the graphics font values,
	 * latest set font values are used
	 */
	public Font setFontValues () {
		//***********************************************************************************
		// Create new font description for output of this character in the given font
		int fontStyle = java.awt.Font.PLAIN;
		if (this.fontItalic == 1) fontStyle |= java.awt.Font.ITALIC;
		if (this.fontWeight > 500) fontStyle |= java.awt.Font.BOLD;
		Font tempFont = new Font(this.fontFaceName, fontStyle, this.fontHeight);

		graphics.setFont(tempFont); // Set font values for graphics

		return tempFont;
	}

	/**
	 * Draw method for setting the graphics brush values (color and pattern),
	 * latest set brush values are used
	 */
	public void setBrushValues () {
		
		if (this.brushType == 2) { // Pattern brush

			graphics.setColor(new Color(this.brushColorRed, this.brushColorGreen, this.brushColorBlue, 255));
			graphics.setPaint(this.brushTexturePaint);

		} else { // Solid or hatched brush
			// Brush style 0 (solid)  : fill with opaque brush color
			// Brush style 1 (null)   : fill with transparent brush color
			// Brush style 2 (hatched): fill with a hatch pattern on the background color,
			//                          background transparent if background mode is transparent
			if (this.brushStyle == 1) {
				this.graphics.setColor(new Color(this.brushColorRed, this.brushColorGreen, this.brushColorBlue, 0));
			}
			if (this.brushStyle == 0) {
				this.graphics.setColor(new Color(this.brushColorRed, this.brushColorGreen, this.brushColorBlue, 255));
			}
			// Bitmap solution
			if (this.brushStyle == 2) {
				
				// Use a bitmap of size 6x6 to repeat the pattern over the whole filled area.
				BufferedImage bitMap = new BufferedImage(6, 6, BufferedImage.TYPE_4BYTE_ABGR);
				 
				Color backgroundFillColor = null;
				Graphics2D backgroundCanvas = null;
				Rectangle backgroundRect = null;
				// Set background according to background mode and current background color
				backgroundCanvas = bitMap.createGraphics();
				if (this.backgroundMode == kTransparent) { // Every pixel is transparent (except the drawn pattern lines)
					backgroundFillColor = new Color(this.backgroundColorRed,this.backgroundColorGreen,this.backgroundColorBlue, 0);
					backgroundCanvas.setColor(backgroundFillColor);
				} else { // Every pixel is filled with background (except the drawn pattern lines)
					backgroundFillColor = new Color(this.backgroundColorRed,this.backgroundColorGreen,this.backgroundColorBlue, 255);
					backgroundCanvas.setColor(backgroundFillColor);
				}
				backgroundRect = new Rectangle(0,0,6,6);           // Rectangle to set the background colors
				backgroundCanvas.fill(backgroundRect);		       // Set the background colors, hatched lines drawed later

				BasicStroke dashedLinePattern = new BasicStroke(1.0f);
				backgroundCanvas.setStroke(dashedLinePattern);
				backgroundCanvas.setColor(new Color(this.brushColorRed, this.brushColorGreen, this.brushColorBlue, 255));

				switch(this.brushHatch) {
				case 0: // horizontal
					backgroundCanvas.drawLine(0,2,5,2);
					break;
				case 1: // vertical
					backgroundCanvas.drawLine(2,0,2,5);
					break;
				case 2: // forward diagonal
					backgroundCanvas.drawLine(0,0,5,5);
					break;
				case 3: // backward diagonal
					backgroundCanvas.drawLine(5,0,0,5);
					break;
				case 4: // cross
					backgroundCanvas.drawLine(0,2,5,2);
					backgroundCanvas.drawLine(2,0,2,5);
					break;
				case 5: // diagonal cross
					backgroundCanvas.drawLine(5,0,0,5);
					backgroundCanvas.drawLine(0,0,5,5);
				}
				TexturePaint texturePaint = new TexturePaint(bitMap, new Rectangle(0,0,6,6));
				graphics.setPaint(texturePaint);
			}
			//****************************************************************************
		}
	}

	/**
	 * Draw method for setting the graphics pen values (color, stroke and dash pattern),
	 * latest set pen values are used
	 */
	public void setPenValues () {
		setPenValues(false);
	}
	
	/**
	 * Draw method for setting the graphics pen values (color, stroke and dash pattern),
	 * latest set pen values are used
	 * @param true: use square line caps
	 */
	public void setPenValues (boolean squareCaps) {
		
		// Get the linecap and linejoin values from the pen style
		int linecap = BasicStroke.CAP_ROUND;
		int linejoin = BasicStroke.JOIN_ROUND;
		
		switch (this.penStyle & 0x0f00) {
		case  0 : linecap = BasicStroke.CAP_ROUND; break;
		case  0x100 : linecap = BasicStroke.CAP_SQUARE; break;
		case  0x200 : linecap = BasicStroke.CAP_BUTT;
		}
		switch (this.penStyle & 0xF000) {
		case  0 : linejoin = BasicStroke.JOIN_ROUND; break;
		case  0x1000 : linejoin = BasicStroke.JOIN_BEVEL; break;
		case  0x2000 : linejoin = BasicStroke.JOIN_MITER;
		}
		
		this.graphics.setColor(new Color(this.penColorRed, this.penColorGreen, this.penColorBlue));
		if ((this.penStyle & 0x0f) == 5) { // Null pen
			this.graphics.setColor(new Color(this.penColorRed, this.penColorGreen, this.penColorBlue, 0));
		} else {
			// Square caps close the corners where the polygon lines meet
			if (squareCaps) {
				linecap = BasicStroke.CAP_SQUARE;
			}
			double currentPenWidth = this.penWidth; 
			if (this.penWidth == 0.0) { // Zero width: use the thinnest possible line
				currentPenWidth = 0.000001;
			}
			this.graphics.setStroke(new BasicStroke((float)(currentPenWidth), linecap, linejoin, 10.0f,
					RendererPen.kDashPattern[this.penStyle & 0xf], 0.0f));
		}
	}

	/**
	 * Set method for setting the renderer pen style, latest set pen style is used;
	 * @param style of pen
	 */
	public void setPenStyle( int penStyle ) {
	
		this.penStyle = penStyle;
	}
	
	/**
	 * Set method for setting the renderer pen width, latest set pen width is used;
	 * @param width of pen
	 */
	public void setPenWidth( double penWidth ) {
	
		this.penWidth = penWidth;
	}

	/**
	 * Set method for renderer pen color red
	 * @param pen color red
	 */
	public void setPenColorRed( int penColorRed ) {
		
	 	this.penColorRed = penColorRed;
	} 
	/**
	 * Set method for renderer pen color green
	 * @param pen color green
	 */
	public void setPenColorGreen( int penColorGreen ) {

		this.penColorGreen = penColorGreen;
	} 
	/**
	 * Set method for renderer pen color blue
	 * @param pen color blue
	 */
	public void setPenColorBlue( int penColorBlue ) {
		
		this.penColorBlue = penColorBlue;
	} 

	/**
	 * Set method for renderer brush style, latest set brush style is used;
	 * @param brush style
	 */
	public void setBrushStyle( int brushStyle ) {

		this.brushStyle = brushStyle;
	}
	/**
	 * Get the brush style for filling the area
	 * @return value
	 */
	public int getBrushStyle() {
		
		return this.brushStyle;
	}

	/**
	 * Set method for renderer hatch style, latest set hatch style is used;
	 * @param brush hatch style
	 */
	public void setBrushHatch( int brushHatch ) {
		this.brushHatch = brushHatch;
	}
	/**
	 * Set method for renderer brush color red
	 * @param brush color red
	 */
	public void setBrushColorRed( int brushColorRed ) {
		this.brushColorRed = brushColorRed;
	} 
	/**
	 * Get the brush color red value
	 * @return value
	 */
	public int getBrushColorRed() {
		
		return this.brushColorRed;
	}
	/**
	 * Set method for renderer brush color green
	 * @param brush color green
	 */
	public void setBrushColorGreen( int brushColorGreen ) {
		this.brushColorGreen = brushColorGreen;
	} 
	/**
	 * Get the brush color green value
	 * @return value
	 */
	public int getBrushColorGreen() {
		
		return this.brushColorGreen;
	}
	/**
	 * Set method for renderer brush color blue
	 * @param brush color blue
	 */
	public void setBrushColorBlue( int brushColorBlue ) {
		this.brushColorBlue = brushColorBlue;
	} 
	/**
	 * Get the brush color blue value
	 * @return value
	 */
	public int getBrushColorBlue() {
		
		return this.brushColorBlue;
	}
	/**
	 * Set method for renderer copy function (binary raster operation)
	 * @param copy function
	 */
	public void setCopyFunction( int copyFunction) {
		
		if (graphics != null) {
			this.copyFunction = copyFunction;
			AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER);
			graphics.setComposite(ac);
			if (this.copyFunction == 7) { 
				graphics.setXORMode(new Color(0,0,0));
			} else if (this.copyFunction == 9) { 
				graphics.setXORMode(new Color(0,0,0));
			} else {
				graphics.setPaintMode();
			}
		}
	} 

	/**
	 * brush type (0: solid brush, 2: pattern brush)
	 * @param brush type
	 */
	public void setBrushType( int brushType) {
		this.brushType = brushType;
	} 

	/**
	 * texture paint pattern data for rectangle filling
	 * @param texture paint pattern
	 */
	public void setTexturePaint(TexturePaint texturePaint) {
		this.brushTexturePaint = texturePaint;
	} 
	/**
	 * Set method for renderer font face name, latest set font style is used;
	 * @param font face name
	 */
	public void setFontName( String fontName ) {
		this.fontFaceName = fontName;
	} 

	/**
	 * Set method for renderer font height, latest set font style is used;
	 * @param font height
	 */
	public void setFontSize( int fontSize ) {
		this.fontHeight = fontSize;
	} 
	/**
	 * Rotate font value of current font
	 * @param rotation value in degrees
	 */
	public void setFontRotate ( int rotate ) {
		this.fontRotate = rotate;
	}
	/**
	 * Set font underline for the next output on, latest set font underline is used;
	 * @param font face UNDERLINE: 0 => do not draw underline below the text
	 *                             1 => draw underline below the text
	 */
	public void setFontUnderline( int fontUnderline ) {
		this.fontUnderline = fontUnderline;
	} 
	/**
	 * Set font italic for the next output on, latest set font italic is used;
	 * @param font face italic: 0  => character is normal
	 *                          1  => character is italic
	 */
	public void setFontItalic( int fontItalic ) {
		this.fontItalic = fontItalic;
	} 
	/**
	 * Set method for renderer font weight (boldness), latest set font style is used;
	 * @param font face boldness
	 */
	public void setFontWeight( int weight ) {
		this.fontWeight = weight;
	} 

	/**
	 * Set method for renderer font background color red
	 * @param background color red
	 */
	public void setBackgroundColorRed( int backgroundColorRed ) {
		this.backgroundColorRed = backgroundColorRed;
	} 
	/**
	 * Get the background color red value
	 * @return value
	 */
	public int getBackgroundColorRed() {
		
		return this.backgroundColorRed;
	}

	/**
	 * Set method for renderer font background color green
	 * @param background color green
	 */
	public void setBackgroundColorGreen( int backgroundColorGreen ) {
		this.backgroundColorGreen = backgroundColorGreen;
	} 
	/**
	 * Get the background color green value
	 * @return value
	 */
	public int getBackgroundColorGreen() {
		
		return this.backgroundColorGreen;
	}
	/**
	 * Set method for renderer font background color blue
	 * @param background color blue
	 */
	public void setBackgroundColorBlue( int backgroundColorBlue ) {
		this.backgroundColorBlue = backgroundColorBlue;
	} 
	/**
	 * Get the background color blue value
	 * @return value
	 */
	public int getBackgroundColorBlue() {
		
		return this.backgroundColorBlue;
	}
	/**
	 * Set method for renderer font background mode: transparent (1) or opaque (2),
	 * latest set background mode is used;
	 * @param background mode
	 */
	public void setBackgroundMode( int backgroundMode ) {
		this.backgroundMode = backgroundMode;
	} 

	/**
	 * Set method for renderer font horizontal alignment (left, right, center)
	 */
	public void setFontAlignHorizontal( double fontAlignHorizontal ) {
		this.fontAlignHorizontal = fontAlignHorizontal;
	} 
	
	/**
	 * Set method for renderer font vertical alignment (top, bottom, baseline)
	 */
	public void setFontAlignVertical( int fontAlignVertical ) {
		this.fontAlignVertical = fontAlignVertical;
	} 

	/**
	 * Set text colors for following text output
	 */
	public void setTextColor(int red, int green, int blue) {
		
		this.textColorRed   = red;
		this.textColorGreen = green;
		this.textColorBlue  = blue;
	}
	/**
	 * Get the text color red value
	 * @return value
	 */
	public int getTextColorRed() {
		
		return this.textColorRed;
	}
	/**
	 * Get the text color green value
	 * @return value
	 */
	public int getTextColorGreen() {
		
		return this.textColorGreen;
	}
	/**
	 * Get the text color blue value
	 * @return value
	 */
	public int getTextColorBlue() {
		
		return this.textColorBlue;
	}
	/**
	 * Set origin x and y value for the coordinate system transformation.
	 * @param x value of the origin
	 * @param y value of the origin
	 */
	public void setOrigin(double x, double y) {

		this.originX = x;
		this.originY = y;
		
		// Synchronize change of transformation values in graphics canvas
		this.setTransformations();
	}

	/**
	 * Toggle the mirroring of x-values
	 */
	public void setMirrorX() {

		this.mirrorX = !this.mirrorX;
		
		// Synchronize change of transformation values in graphics canvas
		this.setTransformations();
	}
	/**
	 * Toggle the mirroring of y-values
	 */
	public void setMirrorY() {

		this.mirrorY = !this.mirrorY;
		
		// Synchronize change of transformation values in graphics canvas
		this.setTransformations();
	}
	/**
	 * Apply the origin and mirror settings to the transform of the AWT graphics
	 */
	private void setTransformations() {

		if(this.graphics != null) {

			this.graphics.setTransform(new AffineTransform());
			double originX1 = -this.originX;
			if (this.mirrorX) originX1 = -originX1; // Don't change starting origin values in calculation value this.originX
			double originY1 = -this.originY;
			if (this.mirrorY) originY1 = -originY1; // Don't change starting origin values in calculation value this.originY

			this.graphics.translate(originX1, originY1);
			if (this.mirrorX) {
				this.graphics.scale(-1,1);
			}
			if (this.mirrorY) {
				this.graphics.scale(1,-1);
			}
		}
	}
	/**
	 * Set the clip rectangle of the AWT Graphics2D
	 */
	public void setClipRectangle(double left, double top, double right, double bottom) {

		this.graphics.setClip((int)(left),(int)(top),(int)(right-left),(int)(bottom-top));
	}

	/**
	 * Store the current clip shape together with the given x and y values
	 * on the device context stack.
	 */
	public void saveDC(double x, double y) {

    	DeviceContext newContext = new DeviceContext();
		if (this.graphics != null) {
			this.clipShape = graphics.getClip();
		} else {
			this.clipShape = null;
		}
		newContext.clipShape = this.clipShape;
		newContext.x = x;
		newContext.y = y;
		
		deviceContexts.push(newContext);
	}

	/**
	 * Restore a saved device context from the stack and apply its clip shape.
	 *   Negative values: number of contexts to pop relative to the current one.
	 *   Positive values: pop until the saved context with this instance number is restored.
	 */
	public void restoreDC(int restoreNumber) {
		int pops = 1;
		if (restoreNumber < 0) {
			pops = -restoreNumber;
		} else {
			pops = deviceContexts.size() - restoreNumber + 1;
		}
		// Restore correct saved device context
		for (int i = 0; i < pops && !deviceContexts.isEmpty(); ++i) {
			deviceContext = deviceContexts.pop();
		}
		this.graphics.setClip(deviceContext.clipShape);
	}
	/**
	 * Get the actual x value of display context
	 * @return x value
	 */
	public double getDCx() {
		
		return this.deviceContext.x;
	}
	/**
	 * Change the actual x value of display context
	 */
	public void setDCx(double x) {
		
		this.deviceContext.x = x;
	}
	/**
	 * Get the actual y value of display context
	 * @return y value
	 */
	public double getDCy() {
		
		return this.deviceContext.y;
	}
	/**
	 * Get the hashtable of unknown fonts collected during drawString()
	 */
	public HashMap<String, Integer> getUnknownFonts() {
		
		return this.unknownFontnames;
	}
	/**
	 * Get the hashtable of unavailable fonts collected during drawString()
	 */
	public HashMap<String, Integer> getUnavailableFonts() {
		
		return this.unavailableFontnames;
	}
}
