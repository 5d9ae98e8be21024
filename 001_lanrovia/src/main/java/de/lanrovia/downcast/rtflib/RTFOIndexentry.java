package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;

import java.io.IOException;
import java.io.Writer;

/**
* RTFOIndexentry - one level of an index entry.
*
*
*/
public class RTFOIndexentry
  extends RTFOInline
{ private int level=1;

/**
 * Instantiates a new rTFOIndexentry.
 * @param p_owner a RTFODocument
 * @param p_level an int
 * @exception throws a UpcastException if any unexpected error occurs
 */
public RTFOIndexentry(RTFODocument p_owner,int p_level)
  throws UpcastException
{
  super(p_owner);
  level=p_level;
}

/**
 * initialize.
 * @exception throws a UpcastException if any unexpected error occurs
 */
@Override
protected void initialize()
  throws UpcastException
{
  setProperties(new RTFOPropertyList(getOwnerDocument(),this,true));
}

/**
 * getUserClassName.
 * @return a String
 */
@Override
protected String getUserClassName()
{
  return "Indexentry";
}

public int getLevel()
{ return level;
}

@Override
public void render(Writer p_writer,int p_mode)
  throws UpcastException
{ // only rendered when called from the owning index target
  // Only mode 257, which RTFOIndextarget passes, produces output. Any other mode writes nothing.
  if (p_mode==257)
  { logRenderEnter();
    RevisionData rev=getRevdataForRendering();
    try
    { renderRevisionStart(p_writer,rev,true);
      writeOpenGroup(p_writer);
      renderId(p_writer, p_mode, true);
      // Children get mode 0, not 257.
      renderChildren(p_writer, 0);
      renderId(p_writer, p_mode, false);
      writeCloseGroup(p_writer);
      renderRevisionEnd(p_writer,rev,true);
    }
    catch (IOException e)
    { throw new UpcastException(e);
    }
    logRenderExit();
  }
}

}
