package de.lanrovia.upcast.rtf;

/**
 * The handler on top of the LayoutContext's handler stack for running text: the saved node state of the text
 * being built, whether text is enabled, the nesting size, and the symbol completer that the formatting
 * commands (bold, italic, hidden, small caps) go to.
 */
public class TextHandler
{
   private LayoutContext context;
   private RtfSavedState savedState;
   private boolean textEnabled = true;
   private int size = 0;
   private Completer completer = new Completer();

   public TextHandler(LayoutContext context)
   {
      this.context = context;
      savedState = new RtfSavedState(context.getDomHelper());
   }

   public void reset()
   {
      savedState = new RtfSavedState(context.getDomHelper());
      textEnabled = true;
      size = 0;
   }

   public Completer getCompleter()
   {
      return completer;
   }

   /** true while text is buffered that has not been written to a text node */
   public boolean hasPendingText()
   {
      return context.textBuffer.length() > 0;
   }

   /** moves the nodes kept outside a paragraph (saved nodes) into the current node */
   public void appendAttributes()
   {
      context.getCurrentNode().appendChild(savedState.buildSavedFragment());
   }

   public void setTextEnabled(boolean textEnabled)
   {
      this.textEnabled = textEnabled;
   }

   public boolean isTextEnabled()
   {
      return textEnabled;
   }

   public RtfSavedState getSavedState()
   {
      return savedState;
   }

   public void setSavedState(RtfSavedState savedState)
   {
      this.savedState = savedState;
   }

   public int getSize()
   {
      return size;
   }

   public void setSize(int size)
   {
      this.size = size;
   }

   /**
    * The character flags of a symbol run, and whether completion is switched off.
    */
   public static class Completer
   {
      private Flags flags = new Flags();
      private int noComplete = 0;

      public Flags getFlags()
      {
         return flags;
      }

      public void setNoComplete(int noComplete)
      {
         this.noComplete = noComplete;
      }
   }

   /** the character flags of a symbol run */
   public static class Flags
   {
      public boolean bold, italic, hidden, smallCaps;

      public void setBold(boolean b) { bold = b; }

      public void setItalic(boolean b) { italic = b; }

      public void setHidden(boolean b) { hidden = b; }

      public void setSmallCaps(boolean b) { smallCaps = b; }
   }
}
