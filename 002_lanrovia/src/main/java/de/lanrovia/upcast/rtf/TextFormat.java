package de.lanrovia.upcast.rtf;

/**
 * The character format that text written to the output gets: a style the format is built from.
 */
public class TextFormat
{
   private RtfStyle base;

   public TextFormat(RtfStyle base)
   {
      this.base = base;
   }

   public RtfStyle getBase()
   {
      return base;
   }
}
