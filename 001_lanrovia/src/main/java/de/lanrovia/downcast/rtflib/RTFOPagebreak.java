/*
 * Turns a page break into RTF in one of two ways, chosen by whether the break sits inside inline
 * content. Outside it, the break is moved onto the next heading, paragraph or table by setting
 * page-break-before to always on that object, and nothing is written here. Inline, or when no such
 * target is found, \page is written with revision and id marks around it.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.engine.constants.PropertyConstants;
import de.lanrovia.util.style.val.CSSValue;

import java.io.IOException;
import java.io.Writer;

 /**
  * An RTFO Pagebreak, generating either an explicit RTF break marker,
  * or a break directive attached to an anchor paragraph
  * of this break, respectively.
  *<br>
  */

public class RTFOPagebreak extends RTFOInline {



   public RTFOPagebreak(RTFODocument theOwner) throws UpcastException {
      super(theOwner);
   }

   @Override
   protected void initialize() throws UpcastException {
   }

   @Override
   protected String getUserClassName() {
      return "Pagebreak";
   }


   @Override
   public void render(Writer out, int rendermode) throws UpcastException {
      logRenderEnter();
      RevisionData revdata = getRevdataForRendering();
      try {
         if (!isInlineElement()) {
            RTFOBase r_preferredTarget = findNextOfType(new Class[] { RTFOHeading.class,
                                                                        RTFOParagraph.class,
                                                                        RTFOTable.class },
                                                          true);
            if (r_preferredTarget != null) {
               r_preferredTarget.getProperties()
                                 .setProperty(PropertyConstants.kCSS_PageBreakBeforeSymbol,
                                                CSSValue.createIdent("always"));
               return;
            }
         }
         {
            renderRevisionStart(out, revdata, true);
            renderId(out, rendermode, true);
            writeRTFControl(out, "page");
            renderId(out, rendermode, false);
            renderRevisionEnd(out, revdata, true);
            // After \page, the following flow objects are scanned, skipping references, targets,
            // footnotes, endnotes, headers, footers, sections, textboxes and insertions. If the
            // first other object is a table, a \par is added. Any other object, or the end of the
            // flow, stops the scan without it.
            for (RTFOBase r = this; ; ) {
               r = r.getNextObjectInFlow();
               if (r != null) {
                  if (r instanceof RTFOTable) {
                     renderRevisionStart(out,revdata,true);
                     writeRTFControl(out, "par");
                     renderRevisionEnd(out,revdata,true);
                     break;
                  } else if (
                        !(r instanceof RTFOReference)
                     && !(r instanceof RTFOTarget)
                     && !(r instanceof RTFOFootnote)
                     && !(r instanceof RTFOEndnote)
                     && !(r instanceof RTFOPageheader)
                     && !(r instanceof RTFOPagefooter)
                     && !(r instanceof RTFOSection)
                     && !(r instanceof RTFOTextbox)
                     && !(r instanceof RTFOInserted)
                  ) {
                     break;
                  }
               } else {
                  break;
               }
            }
         }
      } catch (IOException _e) {
         throw new UpcastException(_e);
      }
      logRenderExit();
   }



   /**
    * Counts as inline when the parent is a paragraph and otherwise takes the parent's answer, so a
    * break nested in inline content below a paragraph is also inline.
    */
   @Override
   protected boolean isInlineElement() {
      if (this.getParent() instanceof RTFOParagraph)
         return true;
      else
         return this.getParent().isInlineElement();
   }

}
