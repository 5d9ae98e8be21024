package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;

import java.io.IOException;
import java.io.Writer;

/**
* RTFOHidden - renders its children as hidden text.
*
*
*/
public class RTFOHidden
  extends RTFOInline
{

/**
 * Instantiates a new rTFOHidden.
 * @param p_owner a RTFODocument
 * @exception throws a UpcastException if any unexpected error occurs
 */
public RTFOHidden(RTFODocument p_owner)
  throws UpcastException
{
  super(p_owner);
}

/**
 * initialize.
 * @exception throws a UpcastException if any unexpected error occurs
 */
@Override
protected void initialize()
  throws UpcastException
{
}

/**
 * getUserClassName.
 * @return a String
 */
@Override
protected String getUserClassName()
{
  return "Hidden";
}

@Override
public void render(Writer p_writer,int p_mode)
  throws UpcastException
{ logRenderEnter();
  RevisionData rev=getRevdataForRendering();
  try
  { writeOpenGroup(p_writer);
    // \v sits inside its own group, so only this element's children are hidden.
    writeRTFControl(p_writer,"v");
    renderRevisionStart(p_writer,rev,false);
    renderChildren(p_writer, p_mode);
    renderRevisionEnd(p_writer,rev,false);
    writeCloseGroup(p_writer);
  }
  catch (IOException e)
  { throw new UpcastException(e);
  }
  logRenderExit();
}

}
