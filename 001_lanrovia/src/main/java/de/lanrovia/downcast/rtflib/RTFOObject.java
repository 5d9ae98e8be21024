/*
 * Renders an embedded object by delegating to one of its children. An OLE child is preferred, an
 * image child is used otherwise, and with neither a warning text naming the type and subtype is
 * written. Children are added through appendImage and appendOLE, and id marks enclose whatever is
 * written.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;

 /**
  * RTFO object representing inclusion of an embedded object (image or OLE)
  *<br>
  */

public class RTFOObject extends RTFOBase {


   private String type = "", subtype = "";

   public RTFOObject(RTFODocument theOwner, String type, String subtype) throws UpcastException {
      super(theOwner);
      // A null type or subtype keeps the empty default, so the warning text never shows null.
      if (type != null) this.type = type;
      if (subtype != null) this.subtype = subtype;
   }

   @Override
   protected void initialize() {
   }

   @Override
   protected String getUserClassName() {
      return "Object";
   }


   @Override
   public void render(Writer out, int rendermode) throws UpcastException {
      logRenderEnter();
      RTFOBase imghandler = null,
                 olehandler = null;

      renderId(out, rendermode, true);
      // A later child of the same kind replaces an earlier one, so the last OLE child and the last
      // image child are the ones considered.
      for (int i=0; i < childrenCount(); i++) {
         RTFOBase ch = getChild(i);
         if (ch instanceof RTFOImage) {
            imghandler = ch;
         } else if (ch instanceof RTFOOLE) {
            olehandler = ch;
         }
      }
      try {
         if (olehandler != null) {
            olehandler.render(out, rendermode);
         } else if (imghandler != null) {
            imghandler.render(out, rendermode);
         } else {
            writeErrorText(out, "WARNING: no supported <object> representation found (type '" + type + "/" + subtype + "')", false);
         }
      } catch (IOException _e) {
         throw new UpcastException(_e);
      }
      renderId(out, rendermode, false);

      logRenderExit();
   }

   @Override
   protected boolean isInlineElement() {
      return true;
   }


   @Override
   protected boolean isSubdocElement() {
      return true;
   }


   @Override
   public RTFOImage appendImage(String source, String format) throws UpcastException {
      return (RTFOImage)this.appendChild( new RTFOImage(this.getOwnerDocument(), source, format) );
   }


   @Override
   public RTFOOLE appendOLE(HashMap assoc) throws UpcastException {
      return (RTFOOLE)this.appendChild( new RTFOOLE(this.getOwnerDocument(), assoc) );
   }
}
