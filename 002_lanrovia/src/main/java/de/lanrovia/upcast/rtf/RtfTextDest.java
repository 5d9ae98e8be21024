package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

/**
 * Collects the characters of one group as plain text; other control words only affect the depth.
 */
public class RtfTextDest extends RtfDestination{
  protected StringBuffer buffer=new StringBuffer(64);
  public RtfTextDest(RtfImporter importer){
    super(importer);
  }

  @Override
  public boolean processToken(RtfToken t) throws UpcastException{
    switch(t.getType()){
      //accumulate ordinary characters
      case 3:
      case 6:
        buffer.append((char)(t.getValue()));
        break;
      case 4: braceDepth++;
        break;
      case 5: braceDepth--;
        // Returning false ends this destination once its enclosing group closes.
        if(braceDepth<1)return false;
      break;

      default: if(t.isDestination()) braceDepth++;
      break;
    }
    return true;
  }
  public String getText(){
    return buffer.toString();
  }
}
