package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;

import de.lanrovia.upcast.modules.context.RtfImporter;

import java.util.Hashtable;

/**
 * Handles a picture group from token 403 to its matching close. Properties are kept in a table
 * keyed by reference name.
 */
public class RtfPictDest extends RtfDestination
{
  protected Hashtable hexPictBuffer;


  protected RtfPictDest(RtfImporter initialModule)
  {
    super(initialModule);
    hexPictBuffer = new Hashtable();
  }


  @Override
  public boolean processToken(RtfToken t)
    throws UpcastException
  {
    int type = t.getType();
    t.getParameter();
    switch (type)
    {

      case 4 : groupDepth++; break;
      case 5 :
      {
        // The depth drops below 1 only when the group opened at token 403 closes.
        if (--groupDepth < 1)
        {
          trace("<<");
          // Look ahead past group starts, without consuming, to the next token
          RtfToken token;
          int ahead = 1;
          while ((token = getModule().getTokenizer().peekAhead(ahead)) != null && token.getType() == 4)
            ahead++;

          boolean substituteFollows = token != null && token.getType() == 404;
          getModule().rtfPictDestHelper.endPict(substituteFollows);
          // A \nonshppict group right behind holds the same picture for readers that do not know
          // \shppict: it is consumed and skipped, unless it stands in for the EMF of this group.
          if (substituteFollows && !getModule().rtfPictDestHelper.isDeferred())
          {
            for (int i = 0; i < ahead; i++)
              getModule().getNextTokenRaw();
            skipDestination(token);
          }

          return false;
        }
        break;
      }

      // Unknown destinations are handed to UnknownDestination
      default :
      {
        if (t.isDestination())
        {
          // Now unknown destination
          setNextDestination(new UnknownDestination(getModule()));
          return reprocess(t);
        }
        break;
      }

      case 115 :
      {
        // Embedded picture
        setNextDestination(new PictureDestination(getModule()));
        return reprocess(t);
      }

      case 403 :
      {
        trace(">>");
        // Counting starts at 1 so the group that carried token 403 is included.
        groupDepth = 1;
        getModule().rtfPictDestHelper.beginPict();
        break;
      }
    }
    return true;
  }


  /**
    *  Stores a property value under the given key.
    *
    *  @param  shpRef  The property key.
    *  @param  val The property value.
    */
  public void putProperty(String shpRef, String val)
  {
    // A repeated key replaces the earlier value. Hashtable throws NullPointerException for a null
    // key or value.
    hexPictBuffer.put(shpRef, val);
  }


  public Hashtable getHexPictBuffer()
  {
    return hexPictBuffer;
  }
}
