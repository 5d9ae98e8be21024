// Stand-in for the Jimi imaging library (com.sun.jimi, not served by any registry); PNG options for JimiWriter.
package com.sun.jimi.core.options;

public class PNGOptions
{
    private int compressionType = 0;
    private int dpiX = 72;
    private int dpiY = 72;

    public void setCompressionType(int compressionType)
    {
        this.compressionType = compressionType;
    }

    public void setDPIx(int dpi)
    {
        dpiX = dpi;
    }

    public void setDPIy(int dpi)
    {
        dpiY = dpi;
    }
}
