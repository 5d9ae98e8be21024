/*
 * Renders a line break as an RTF group holding \lbr with a clear mode followed by \line, enclosed
 * by revision markers, with the object's id marks written after the group.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;

import java.io.IOException;
import java.io.Writer;

  /**
   * RTFO object representing a newline control word
   *<br>
   */
public class RTFONewline extends RTFOInline {

   String type = null;

   public RTFONewline(RTFODocument theOwner, String typ) throws UpcastException {
      super(theOwner);
      type = typ;
   }

   @Override
   protected void initialize() throws UpcastException {

      styleName = "dc_Default\u00a0Paragraph\u00a0Font";
   }

   @Override
   protected String getUserClassName() {
      return "Newline";
   }


   @Override
   public void render(Writer out, int rendermode) throws UpcastException {
      logRenderEnter();
      RevisionData revdata = getRevdataForRendering();
      try {


         renderRevisionStart(out,revdata,true);
         writeOpenGroup(out);

         // The type selects the \lbr argument: none or blank gives 0, clearleft 1, clearright 2
         // and clearall 3. Any other value is logged and no \lbr is written, though \line still
         // is.
         if (type != null && type.trim().length() > 0) {
            if (type.equals("clearleft")) {
               writeRTFControl(out, "lbr", 1L );
            } else if (type.equals("clearright")) {
               writeRTFControl(out, "lbr", 2L );
            } else if (type.equals("clearall")) {
               writeRTFControl(out, "lbr", 3L );
            } else {
               logMessage(-115, new Object[]{type});
            }
         } else {
            writeRTFControl(out, "lbr", 0L );
         }

         writeRTFControl(out, "line");
         writeCloseGroup(out);

         // Both id marks follow the closed group, the opening one first.
         renderId(out, rendermode, true);
         renderId(out, rendermode, false);

         renderRevisionEnd(out,revdata,true);
      } catch (IOException _e) {
         throw new UpcastException(_e);
      }
      logRenderExit();
   }

}
