package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;
import de.lanrovia.upcast.modules.context.RtfImporter;

/**
 * This shape destination handles most of the transitions between the different
 * picture destination.
 */
public class PictShapeDest
  extends RtfDestination
{

  /**
   * Constructor for the PictShapeDest object.
   *
   * @param initialModule The parent conversion module
   */
  public PictShapeDest(RtfImporter initialModule) {
    super(initialModule);
  }


  /**
   * Method handles the token and if necessary stops itself and switches the
   * destination.
   *
   * @param t the token to process.
   * @return flag indicating wheter it should stop.
   * @exception UpcastException if an error occurs
   */
  @Override
  public boolean processToken(RtfToken t)
    throws UpcastException {
    int type = t.getType();
    switch (type) {

      case 4:
        groupDepth++;
        break;
      case 5:
      {
        // Ends when the group opened by token 416 closes, calling endShapePict before returning
        // false.
        if (--groupDepth < 1) {
          getModule().rtfPictDestHelper.endShapePict();
          trace("<<" );
          return false;
        }
        break;
      }

      default:
      {
        // Check for an unknown token
        if (t.isDestination()) {
          // Switch to the unknown destination
          setNextDestination(new UnknownDestination(getModule()));
          // Reprocess this token
          return reprocess(t);
        }
        break;
      }

      case 416:
        trace(">>" );
        // Counting starts at 1 so the group carrying token 416 is included.
        groupDepth = 1;
        getModule().rtfPictDestHelper.beginShapePict();
        break;

      //Switch to pict destination
      case 403:
        // The starting token is reprocessed in the new destination. RtfPictDest needs 403 to set
        // its depth and call beginPict. 404 and 115 go to different destination classes.
        setNextDestination(new RtfPictDest(getModule()));
        //Process this token in new destination
        return reprocess(t);

      case 404:
        setNextDestination(new PictDestination(getModule()));
        //Process this token in new destination
        return reprocess(t);
      case 115:
        // Embedded picture
        setNextDestination(new PictureDestination(getModule()));
        // Reprocess this token
        return reprocess(t);

    }

    return true;
  }
}
