// Stand-in for the Jimi imaging library (com.sun.jimi, not served by any registry); hands on to javax.imageio.
package com.sun.jimi.core;

import com.sun.jimi.core.options.JPGOptions;
import com.sun.jimi.core.options.PNGOptions;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Element;

public class JimiWriter
{
    private final String format;
    private JPGOptions options = null;
    private Image source = null;

    JimiWriter(String format)
    {
        this.format = format;
    }

    public void setOptions(JPGOptions options)
    {
        this.options = options;
    }

    /** PNG is written with javax.imageio's own compression; the options are not used */
    public void setOptions(PNGOptions options)
    {
    }

    public void setSource(Image image)
    {
        source = image;
    }

    /** writes the source image; JPEG gets the quality and the dots per inch of the options */
    public void putImage(OutputStream out) throws IOException
    {
        BufferedImage img = new BufferedImage(source.getWidth(null), source.getHeight(null), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.drawImage(source, 0, 0, java.awt.Color.WHITE, null);
        g.dispose();
        ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), param);
        if (options != null && format.equalsIgnoreCase("jpg"))
        {
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(options.getQuality() / 100f);
            Element tree = (Element) meta.getAsTree("javax_imageio_jpeg_image_1.0");
            Element jfif = (Element) tree.getElementsByTagName("app0JFIF").item(0);
            jfif.setAttribute("resUnits", "1");
            jfif.setAttribute("Xdensity", String.valueOf(options.getDPIx()));
            jfif.setAttribute("Ydensity", String.valueOf(options.getDPIy()));
            meta.setFromTree("javax_imageio_jpeg_image_1.0", tree);
        }
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        writer.setOutput(ios);
        writer.write(null, new IIOImage(img, null, meta), param);
        ios.close();
        writer.dispose();
    }
}
