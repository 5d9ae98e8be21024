/*
 * Discards every token it receives, tracking the nesting level so it can report its own end by
 * returning false once that level drops below 1.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

/**
 * Destination that swallows its content; nested destinations are skipped as unknown ones.
 */
public class RTFDeletedContentDest extends RTFDestination {
   String unknownDestStandsFor = null;

  public RTFDeletedContentDest( RtfImporter f ) {
      super(f);
  }


  @Override
  public boolean handleRTFToken( RtfToken t ) throws UpcastException {

      switch ( t.getControlWord() ) {
          case 4:
            curNestingLevel++;
            break;

          case 5:
              curNestingLevel--;
              if ( curNestingLevel < 1 ) return false;

              break;

          // A value of 1 opens another level; any other value ends this destination at once.
          case 227:
              if ( t.getControlWordValue() == 1 ) {
                curNestingLevel++;
              }
              else return false;

              break;
          default:
              // A nested destination is handed to a fresh RTFUnknownDest, which pulls its tokens
              // from the importer until it ends, so those tokens never reach this method.
              if ( t.getIsDestination() ) {
                  new RTFUnknownDest( getFilter() ).processWholeDestination( t );
              }
              break;
      }
      return true;
  }
}
