/*
 * Token 319 sets the group depth to 1 and starts the importer's rtfPictDestHelper. Type 4 and 5
 * tokens track nesting, and the type 5 that takes the depth below 1 ends the helper and makes
 * processToken return false. Other tokens that are not destinations are ignored and keep the
 * destination open.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;
import de.lanrovia.upcast.modules.context.RtfImporter;

/**
 * Handles a shape group (\shpgrp): its instance, its shapes, its result and unknown destinations
 * are pushed and receive the token that opened them.
 */
public class ShapeValueDestination extends RtfDestination
{

     protected ShapeValueDestination(RtfImporter sm)
     {
          super(sm);
     }

     @Override
     public boolean processToken(RtfToken t) throws UpcastException
     {
          int  cw = t.getType();

          int  arg = t.getArgument();

          switch(cw)
          {
          case 300:

               pushDestination(new PictureShapeDestination(getImporter()));
               return forwardToken(t);

          case 318:

               pushDestination(new ImageDestination(getImporter()));
               return forwardToken(t);

          case 319:

               debug(">>");
               // This token counts as the group opener, so its matching closing brace brings the
               // depth to 0 and triggers end() on the helper.
               groupDepth=1;
               getImporter().rtfPictDestHelper.begin();
               return true;

          case 320:

                  pushDestination(new ShapeDestination2(getImporter()));
                  return forwardToken(t);

          case 4:

               groupDepth++;
               return true;

         case 5:
            groupDepth--;
            if (groupDepth<1)
            {
               debug("<<");

               getImporter().rtfPictDestHelper.end();

               return false;
            }
            return true;
         default:
            if(t.isDestination())
            {
               pushDestination(new UnknownDestination(getImporter()));
               return forwardToken(t);
            }
            break;
            

         }
         return true; //stay in current group
    }

}
