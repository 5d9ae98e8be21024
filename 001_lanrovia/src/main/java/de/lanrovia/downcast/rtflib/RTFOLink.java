/*
 * Writes a hyperlink as an RTF `HYPERLINK` field marked dirty and edited. The target is split at
 * its first `#` into an address part and a `\l` bookmark part, each escaped through
 * `Utility.escapeCharacters`. `\n` is added when `xlinkShow` is `new`, and `\o` adds the title as
 * a tooltip. The field result shows the children, or the address part when there are none, and the
 * id markers enclose the whole field.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;

import java.io.IOException;
import java.io.Writer;

/**
* RTFOLink - renders a HYPERLINK field.
*
*
*/
public class RTFOLink
  extends RTFOInline
{ String targetId=null;
  String xlinkShow="replace";
  String title=null;

public RTFOLink(RTFODocument p_owner,String p_targetId,String p_xlinkShow,String p_linkTitle)
  throws UpcastException
{ super(p_owner);
  targetId=p_targetId;
  xlinkShow=p_xlinkShow;
  title=p_linkTitle;
}

/**
 * initialize.
 * @exception throws a UpcastException if any unexpected error occurs
 */
@Override
protected void initialize()
  throws UpcastException
{ setProperties(new RTFOPropertyList(getOwnerDocument(),this,true));
}

/**
 * getUserClassName.
 * @return a String
 */
@Override
protected String getUserClassName()
{ return "Link";
}

/**
 * @return revData
 */
@Override
protected RevisionData getCurrentRevdata()
{ return calcCurrentRevdata();
}

@Override
public void render(Writer p_writer,int p_mode)
  throws UpcastException
{ logRenderEnter();
  RevisionData rev=getRevdataForRendering();

  // A local copy shadows the field, so splitting off the fragment never changes the stored target
  // and repeated renders see the original.
  String targetId=this.targetId;
  String sectionTarget="";
  String sectionName=null;
  renderId(p_writer, p_mode, true);
  if (targetId==null) targetId="";

  try
  { writeOpenGroup(p_writer);
    writeRTFControl(p_writer,"field");
    writeRTFControl(p_writer,"flddirty");
    writeRTFControl(p_writer,"fldedit");
    writeOpenGroup(p_writer);
    writeRTFControlAsterisk(p_writer, "fldinst");
    renderRevisionStart(p_writer,rev,true);
    writeText(p_writer,"HYPERLINK ",0);
    // `doc.rtf#sec1` gives `HYPERLINK "doc.rtf" \l "sec1"`, and `#top` gives an empty address with
    // `\l "top"`.
    int sharpIndex=targetId.indexOf('#');
    if (sharpIndex!=-1)
    { sectionName=targetId.substring(sharpIndex+1);
      // split off the section part behind '#' from the target
      targetId=targetId.substring(0,sharpIndex);
    }
    sectionTarget=Utility.escapeCharacters(targetId,"\\\"{}",0);
    writeText(p_writer,"\""+sectionTarget+"\" ",0);
    if (sectionName!=null && sectionName.length()>0)
    { sectionTarget=Utility.escapeCharacters(sectionName,"\\\"{}",0);
      writeText(p_writer,"\\l \""+sectionTarget+"\" ",0);
    }
    if (xlinkShow!=null && xlinkShow.equals("new"))
    { writeText(p_writer,"\\n ",0);
    }
    if (title!=null && title.length()>0)
    { writeText(p_writer,"\\o ",0);
      writeText(p_writer,"\"",0);
      // The title goes through `writeTextFieldData` instead of the backslash, quote and brace
      // escaping used for the target.
      writeTextFieldData(p_writer,title);
      writeText(p_writer,"\" ",0);
    }
    renderRevisionEnd(p_writer,rev,true);
    writeCloseGroup(p_writer);
    writeOpenGroup(p_writer);
    writeRTFControl(p_writer,"fldrslt");
    if (childrenCount()>0)
    { renderChildren(p_writer, p_mode);
    }
    else
    { renderRevisionStart(p_writer,rev,true);
      // Without children, the visible text is the target with any `#` part already removed.
      writeText(p_writer,targetId,0);
      renderRevisionEnd(p_writer,rev,true);
    }
    writeCloseGroup(p_writer);
    writeCloseGroup(p_writer);
  }
  catch (IOException e)
  { throw new UpcastException(e);
  }
  renderId(p_writer, p_mode, false);

  logRenderExit();
}

} // class RTFOLink
