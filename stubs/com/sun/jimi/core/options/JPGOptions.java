// Stand-in for the Jimi imaging library (com.sun.jimi, not served by any registry); options read by JimiWriter.
package com.sun.jimi.core.options;

public class JPGOptions
{
    private int quality = 75;
    private int dpiX = 72;
    private int dpiY = 72;

    public void setQuality(int quality)
    {
        this.quality = quality;
    }

    public int getQuality()
    {
        return quality;
    }

    public void setDPIx(int dpi)
    {
        dpiX = dpi;
    }

    public int getDPIx()
    {
        return dpiX;
    }

    public void setDPIy(int dpi)
    {
        dpiY = dpi;
    }

    public int getDPIy()
    {
        return dpiY;
    }
}
