/*
 * Collects characters from the token stream into a buffer that getText returns. Token type 415
 * starts a fresh buffer at group depth 1. Type 4 and 5 tokens track nesting, and the type 5 that
 * takes the depth below 1 makes processToken return false.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;
import de.lanrovia.upcast.modules.context.RtfImporter;

public class HexDataDestination extends RtfDestination
{
   private StringBuffer buffer=null;
   public HexDataDestination(RtfImporter sm)
   {
      super(sm);
   }

   @Override
   public boolean processToken(RtfToken t) throws UpcastException
   {
      switch(t.getType())
      {
         case 6:
            buffer.append((char)t.getValue());
            // collect the following raw tokens of type 3, then hand back the first other token
            RtfToken t2;
            for (t2=getImporter().getNextTokenRaw()
                ;t2.getType()==3
                ;t2=getImporter().getNextTokenRaw())
            {
               buffer.append((char)t2.getValue());
            }
            // The first token that is not type 3 is pushed back so the next processToken call
            // still sees it, for example a closing group that must lower the depth.
            getImporter().getTokenizer().pushToken(t2);
            break;

         case 4:
            groupDepth++;
            break;
         case 5:
            groupDepth--;
            if (groupDepth<1) 
            {
               return false;
            }
            break;
         case 415:

            groupDepth=1;
            buffer=new StringBuffer(1024);
            break;               
         default:
            if(t.isDestination()) new UnknownDestination(getImporter()).readDestination(t);
            break;
      }
      return true;
   }


   
   public StringBuffer getText()
   {
      return buffer;
   }

}
