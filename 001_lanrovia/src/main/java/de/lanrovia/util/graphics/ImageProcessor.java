package de.lanrovia.util.graphics;

import de.lanrovia.util.inout.DiskFile;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImagingOpException;
import java.net.URL;

import javax.imageio.ImageIO;

import org.imgscalr.Scalr;

/**
 * Extends Scalr to reuse its crop method, its DEBUG flag and its log helper in trim.
 */
public class ImageProcessor extends Scalr {
	public static BufferedImage trim(BufferedImage source, BufferedImageOp... ops) throws IllegalArgumentException, ImagingOpException {
		long time = -1;

		if(DEBUG) { time = System.currentTimeMillis(); }

		if(source == null) {
			throw new IllegalArgumentException("src cannot be null");
		}

		Color.WHITE.getRGB();

		int startTop = 0;
		int startLeft = 0;
		int startRight = 0;
		int startBottom = 0;
		int color = 0;

		int width = source.getWidth();
		int height = source.getHeight();

		// top and left edges are compared against the top-left pixel
		color = source.getRGB(0, 0);

		boolean found = false;

		// The scan stops at the first row holding a pixel unlike the top-left one. startTop is
		// then that row, the first one kept.
		for(int y = 0; found == false && y < height; y++) {
			startTop = y;

			for(int x = 0; found == false && x < width; x++) {
				if(source.getRGB(x, y) != color) {
					found = true;
					startTop = y;
				}
			}
		}

		found = false;

		for(int x = 0; found == false && x < width; x++) {
			startLeft = x;

			for(int y = 0; found == false && y < height; y++) {
				if(source.getRGB(x, y) != color) {
					found = true;
					startLeft = x;
				}
			}
		}

		// bottom and right edges are compared against the bottom-right pixel
		color = source.getRGB(width - 1, height - 1);

		found = false;

		// Scanning upward, startBottom ends one past the last differing row and is used as an
		// exclusive bound.
		for(int y = height - 1; found == false && y >= 0; y--) {
			startBottom = y;

			for(int x = 0; found == false && x < width; x++) {
				if(source.getRGB(x, y) != color) {
					found = true;
					startBottom = y + 1;
				}
			}
		}

		found = false;

		for(int x = width - 1; found == false && x >= 0; x--) {
			startRight = x;

			for(int y = 0; found == false && y < height; y++) {
				if(source.getRGB(x, y) != color) {
					found = true;
					startRight = x + 1;
				}
			}
		}

		// Clamp the values to the image bounds. In a single-colour image no scan
		// finds a difference, so width and height come out zero or negative and
		// the whole image is kept.
		int startX = Math.max(0, startLeft);
		int startY = Math.max(0, startTop);
		int endX = Math.min(width, startRight);
		int endY = Math.min(height, startBottom);

		width = endX - startX;
		height = endY - startY;

		if(width <= 0 || height <= 0) {
			startX = 0;
			startY = 0;
			width = source.getWidth();
			height = source.getHeight();
		}

		BufferedImage target = crop(source, startX, startY, width, height, ops);

		if(DEBUG) { log(0, "trimmed Image in %d ms", System.currentTimeMillis() - time); }

		return(target);
	}

	/**
	 * Returns null on any failure, so callers must check the result before use.
	 */
	public static BufferedImage readImage(String fileName) {
		BufferedImage image = null;

		try {
			DiskFile file = new DiskFile(fileName);
			
			URL url = new URL(file.makeAbsolute(null).toURLString());
			
			image = ImageIO.read(url);
		} catch(Exception ex) {
			image = null;
		}

		return(image);
	}

	public static boolean writeImage(BufferedImage image, String fileName) {
		boolean success = false;

		try {
			// The upper-cased file extension names the ImageIO format. False covers both an
			// exception and ImageIO finding no writer.
			success = ImageIO.write(image, new DiskFile(fileName).getExtension().toUpperCase(), new DiskFile(fileName).getFile());
		} catch(Exception ex) {
			success = false;
		}		
		
		return(success);
	}

	public static void main(String args[]) {
		BufferedImage image = null;

		// args[0] is the input path and args[1] is the output path.
		image = readImage(args[0]);
		image = trim(image);
		
		writeImage(image, args[1]);

		image.flush();
		
		System.exit(0);
	}
}
