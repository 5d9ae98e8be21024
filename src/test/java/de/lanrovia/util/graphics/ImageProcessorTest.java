/*
 * Checks ImageProcessor.trim on images drawn in memory, and checks readImage with a path relative
 * to the working directory.
 */
package de.lanrovia.util.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageProcessorTest {

    @Test
    void trimRemovesTheWhiteBorder() {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 40, 30);
        g.setColor(Color.BLUE);
        // A 15 by 12 blue block sits at x 10, y 8 on a 40 by 30 white image. The trim must leave
        // exactly that block, so the corners (0,0) and (14,11) are blue.
        g.fillRect(10, 8, 15, 12);
        g.dispose();

        BufferedImage trimmed = ImageProcessor.trim(image);
        assertEquals(15, trimmed.getWidth());
        assertEquals(12, trimmed.getHeight());
        assertEquals(Color.BLUE.getRGB(), trimmed.getRGB(0, 0));
        assertEquals(Color.BLUE.getRGB(), trimmed.getRGB(14, 11));
    }

    @Test
    void trimKeepsASingleColourImage() {
        // A new TYPE_INT_RGB image is all black, so nothing stands out and the size is kept.
        BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        BufferedImage trimmed = ImageProcessor.trim(image);
        assertEquals(20, trimmed.getWidth());
        assertEquals(10, trimmed.getHeight());
    }

    @Test
    void readsAnImageByARelativePath(@TempDir Path dir) throws Exception {
        Path png = dir.resolve("a.png");
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png.toFile());
        // The temp file's path is made relative to the absolute working directory, so readImage
        // has to resolve it against that directory.
        assertEquals(4, ImageProcessor.readImage(Path.of("").toAbsolutePath().relativize(png).toString()).getWidth());
    }
}
