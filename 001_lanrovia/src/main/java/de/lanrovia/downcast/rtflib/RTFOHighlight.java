package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.val.CSSColorValue;
import de.lanrovia.util.style.val.CSSValue;

import java.io.IOException;
import java.io.Writer;

/**
* RTFOHighlight - renders its children with a highlight color.
*
*
*/
public class RTFOHighlight
  extends RTFOInline
{ CSSColorValue color= CSSValue.createColor("#FFFFFF");

/**
 * Instantiates a new rTFOHighlight.
 * @param p_owner a RTFODocument
 * @param p_color a String
 * @exception throws a UpcastException if any unexpected error occurs
 */
public RTFOHighlight(RTFODocument p_owner,String p_color)
  throws UpcastException
{ super(p_owner);
  // With no color given, the highlight stays white.
  if (p_color!=null)
  { color=CSSValue.createColor(p_color);
  }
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
  return "Highlight";
}

@Override
public void render(Writer p_writer,int p_mode)
  throws UpcastException
{ logRenderEnter();
  RevisionData rev=getRevdataForRendering();
  try
  { writeOpenGroup(p_writer);
    renderRevisionStart(p_writer,rev,false);
    // The color is added to the document color table if missing, and its index becomes the
    // \highlight parameter.
    writeRTFControl(p_writer,"highlight",getOwnerDocument().getColorTable().getMatchingColorCreate(color).getPropertyAsColorIndex());
    renderId(p_writer, p_mode, true);
    renderChildren(p_writer, p_mode);
    renderId(p_writer, p_mode, false);
    renderRevisionEnd(p_writer,rev,false);
    writeCloseGroup(p_writer);
  }
  catch (IOException e)
  { throw new UpcastException(e);
  }
  logRenderExit();
}

}
