package de.lanrovia.util.graphics;

import de.lanrovia.util.inout.DiskFile;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.xhtmlrenderer.simple.Graphics2DRenderer;

public class XHTMLRenderer {

	/**
	 * Lays out the document, renders it at its minimum content size into a PNG, and returns the
	 * keys status, width, height and dpi. Only an IOException while writing becomes status false.
	 */
	public static Map renderXHTMLToImage(DiskFile file, DiskFile outputImage) {
		BufferedImage renderedImage = null;
		Graphics2D graphics2D = null;
		Rectangle contentRect = null;
		boolean isSuccess = false;
		// ARGB keeps the alpha channel, so the background stays transparent in the PNG.
		int imageType = BufferedImage.TYPE_INT_ARGB;
		Map results = new HashMap();

		Graphics2DRenderer graphics2DRenderer = new Graphics2DRenderer();
		graphics2DRenderer.setDocument(file.toURLString());

		//First pass to lay out the document and obtain content dimensions
		Dimension layoutSize = new Dimension(1, 1);
		// A 1x1 surface is enough because this pass only needs a Graphics2D for layout.
		renderedImage = new BufferedImage((int)layoutSize.getWidth(), (int)layoutSize.getHeight(), imageType);
		graphics2D = renderedImage.createGraphics();

		graphics2DRenderer.layout(graphics2D, layoutSize);

		//Dispose of the initial Graphics2D object
		graphics2D.dispose();

		//Content dimensions
		double minWidth = graphics2DRenderer.getMinimumSize().getWidth();
		double minHeight = graphics2DRenderer.getMinimumSize().getHeight();

		//Grab the corresponding Rectangle for the content dimensions
		contentRect = new Rectangle((int)Math.ceil(minWidth), (int)Math.ceil(minHeight));

		//Render the document into a new Graphics2D object
		renderedImage = new BufferedImage((int)contentRect.getWidth(), (int)contentRect.getHeight(), imageType);
		graphics2D = renderedImage.createGraphics();

		//Make the Graphics2D render the document with a transparent background
		Color background = new Color(0, 0, 0, 0);
		graphics2D.setColor(background);
		graphics2D.fill(contentRect);

		//Render the document to the Graphics2D object
		graphics2DRenderer.render(graphics2D);

		//Dispose of the Graphics2D object
		graphics2D.dispose();

		try {
			ImageIO.write(renderedImage, "png", outputImage.getFile());
			isSuccess = true;
		} catch(IOException e) {
			isSuccess = false;
		}

		results.put("status", isSuccess);
		results.put("width", contentRect.getWidth());
		results.put("height", contentRect.getHeight());
		results.put("dpi",graphics2DRenderer.getSharedContext().getDPI());

		return results;
	}	
}
