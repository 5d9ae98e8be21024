/*
 * Collects a bookmark name from character tokens and, when its group closes, posts an internal
 * endtarget element whose id is that name. Names beginning with ilgw_ emit nothing.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;
import de.lanrovia.upcast.modules.context.RtfImporter;

import org.w3c.dom.Element;

// Destination emitting endtarget elements
public class BookmarkEndDest extends RtfBodyDest {

  /**
   * Bookmark name, built one character per text token until the group closes.
   */
  protected StringBuffer text;

  protected BookmarkEndDest(RtfImporter module) {
    super(module);
    text = new StringBuffer();
  }


  @Override
  public boolean processToken(RtfToken t)
    throws UpcastException {
    switch(t.getType()) {

      case 5 :
        //Close group; when the destination ends, emit the end target
        if (!super.processToken(t)) {
          // A name with the ilgw_ prefix ends the destination without emitting an element.
          if (!isIlgwTarget(text.toString())) {
            //Add target
            String uri = "http://www.infinity-loop.de/namespace/2006/upcast-internal";
            Element endtarget = getDom().createElement(uri, "endtarget");
            getDom().setInternalAttribute(endtarget, "id", text.toString());
            if (getHandler().getContext().getBookmarks().contains(text.toString())) {
              getHandler().postValue(33, endtarget);
            }
            else {
              getHandler().postValue(33, endtarget);
              if (getHandler().currentBuilder instanceof InlineStyler)
                getHandler().postValue(11, new Character('\ue001'));
            }
          }
          return false;
        }
        break;


      case 3 :
      case 6 :
        // The parameter is cast straight to char, so each token adds one character.
        text.append( (char)t.getParameter() );
        break;


      case 341 :
        groupDepth = 0;
        super.processToken(new RtfToken(4, 1));
        break;

      default :
        //Pass off processing to default RtfBodyDest
        return super.processToken(t);
    }
    return true;
  }


  private boolean isIlgwTarget(String key) {
    boolean result = false;
    if (key.startsWith("ilgw_")) {
      result = true;
    }
    return result;
  }
}
