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
  /**
   * Reads the group that t opens from the importer. Its closing brace is handed back to the tokenizer,
   * so the enclosing destination sees it too.
   */
  public void parse(RtfToken t) throws UpcastException{
    RtfToken next=t;
    while(next!=null && processToken(next))
      next=getImporter().getNextTokenNormalized();
    if(next!=null)
      getImporter().getTokenizer().pushToken(next);
  }

  public String getValue(){
    return getText();
  }

  public String getText(){
    return buffer.toString();
  }
}
