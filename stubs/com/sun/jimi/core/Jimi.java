// Stand-in for the Jimi imaging library (com.sun.jimi, not served by any registry); hands on to javax.imageio.
package com.sun.jimi.core;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class Jimi
{
    /** reads an image from the stream (any format javax.imageio reads); flags are ignored */
    public static Image getImage(InputStream in, int flags) throws IOException
    {
        return ImageIO.read(in);
    }

    /** a writer for the format named by the extension, e.g. ".jpg" */
    public static JimiWriter createJimiWriter(String extension)
    {
        return new JimiWriter(extension.startsWith(".") ? extension.substring(1) : extension);
    }
}
