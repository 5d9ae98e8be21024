/*
 * Holds a piece of ready-made RTF and writes it unchanged when rendered, while a null or empty
 * string writes nothing. It accepts no appended literals: appendLiteral always logs a message and
 * throws, so the text can only be set through the constructor. It counts as an inline element.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;

import java.io.IOException;
import java.io.Writer;

 /**
  * RTFO object class encapsulating literal insertable RTF text
  *<br>
  *
  */

public class RTFOLiteral extends RTFOBase {

   String data = "";

   public RTFOLiteral(RTFODocument theOwner, String literalPortionToHold) throws UpcastException {
      super(theOwner);
      data = literalPortionToHold;
   }

   @Override
   protected void initialize() throws UpcastException {
   }

   @Override
   protected String getUserClassName() {
      return "#LITERAL";
   }

   @Override
   public void render(Writer out, int rendermode) throws UpcastException {
      logRenderEnter();
      if (data != null && data.length() > 0) {
         try {
            writeLiteral(out,data);
         } catch (IOException _e) {
            throw new UpcastException(_e);
         }
      }
      logRenderExit();
   }


   @Override
   public RTFOLiteral appendLiteral(String literalPortionToHold) throws UpcastException {
      throw new UpcastException(logMessage(-144, this.getClass().getName() + " <-append- " + "RTFOLiteral"));
   }



   @Override
   protected boolean isInlineElement() {
      return true;
   }


   @Override
   protected boolean isSubdocElement() {
      return false;
   }

}
