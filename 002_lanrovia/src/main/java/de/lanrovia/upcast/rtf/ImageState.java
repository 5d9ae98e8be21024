package de.lanrovia.upcast.rtf;

/**
 * The state flags of a PictureDest: collecting (pictures of a reference are gathered), held (inside a shape),
 * frozen (inside a frame), busy (a shape is being prepared), substituting (inside a shape group, where a WMF
 * substitute may stand in for an EMF) and ready (the picture is complete).
 */
public class ImageState
{
   private boolean collecting, held, frozen, busy, substituting, ready;

   public boolean isCollecting() { return collecting; }

   public void setCollecting(boolean b) { collecting = b; }

   public void setHeld(boolean b) { held = b; }

   public void setFrozen(boolean b) { frozen = b; }

   public void setBusy(boolean b) { busy = b; }

   public void setSubstituting(boolean b) { substituting = b; }

   public void setReady(boolean b) { ready = b; }

   /** a picture is skipped while a shape is being prepared */
   public boolean isSkipping() { return busy; }

   /** a WMF substitute can be kept for a picture inside a shape or shape group */
   public boolean canSubstitute() { return held || substituting; }

   /** clears the per-picture flags; collecting stays until the reference ends */
   public void reset()
   {
      held = frozen = busy = substituting = ready = false;
   }

   public void finishState()
   {
      ready = false;
   }
}
