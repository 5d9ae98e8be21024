package de.lanrovia.upcast.rtf;

/**
 * The WMF picture data kept to stand in for an EMF picture of the same shape.
 */
public class WmfSubstitute
{
   public byte[] imageData;
   public double widthInch;
   public double heightInch;
   public int pictType;

   public WmfSubstitute(byte[] imageData, double widthInch, double heightInch, int pictType)
   {
      this.imageData = imageData;
      this.widthInch = widthInch;
      this.heightInch = heightInch;
      this.pictType = pictType;
   }
}
