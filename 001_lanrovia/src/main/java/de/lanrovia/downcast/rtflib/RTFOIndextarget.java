/*
 * Writes an index entry field as `{\xe{\v text \bxe \ixe children}}`. The text comes from the
 * `indextargetDesc` strings when no `RTFOIndexentry` has been appended; otherwise it comes from
 * the appended entries in ascending level order, rendered with mode 257. The bold and italic
 * switches follow the font properties and the `significance` string. Nothing is written when both
 * text sources are empty.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.engine.constants.PropertyConstants;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
* RTFOIndextarget - writes an index entry field (XE).
*
*
*/
public class RTFOIndextarget
  extends RTFOBase
{ Vector indextargetDesc=null;
  /**
   * Searched for the substrings `preferred`, which turns on bold, and `graphic`, which turns on
   * italic.
   */
  String significance="normal";
  /**
   * Keyed by level, so iteration is ascending. A second entry at the same level replaces the map
   * value, although it stays a child.
   */
  private TreeMap indexEntries=new TreeMap();

/**
 * Instantiates a new rTFOIndextarget.
 * @param p_owner a RTFODocument
 * @param p_indextargetDesc a Vector
 * @param p_significance a String
 * @exception throws a UpcastException if any unexpected error occurs
 */
public RTFOIndextarget(RTFODocument p_owner,Vector p_indextargetDesc,String p_significance)
  throws UpcastException
{ super(p_owner);
  indextargetDesc=p_indextargetDesc;
  significance=p_significance;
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
{
  return "Indextarget";
}

@Override
public void render(Writer p_writer,int p_mode)
  throws UpcastException
{ logRenderEnter();
  // Bold comes from font weight `bold`, `bolder`, `700`, `800` or `900`; italic comes from font
  // style `italic` or `oblique`.
  boolean bold=false;
  boolean italic=false;
  if (getProperties().getPropertyAsString(PropertyConstants.kCSS_FontStyle,"normal").equals("italic") ||
      getProperties().getPropertyAsString(PropertyConstants.kCSS_FontStyle,"normal").equals("oblique"))
  { italic=true;
  }
  if (getProperties().getPropertyAsString(PropertyConstants.kCSS_FontWeight,"normal").equals("bold") ||
      getProperties().getPropertyAsString(PropertyConstants.kCSS_FontWeight,"normal").equals("bolder") ||
        getProperties().getPropertyAsString(PropertyConstants.kCSS_FontWeight,"normal").equals("700") ||
        getProperties().getPropertyAsString(PropertyConstants.kCSS_FontWeight,"normal").equals("800") ||
        getProperties().getPropertyAsString(PropertyConstants.kCSS_FontWeight,"normal").equals("900"))
  { bold=true;
  }
  if (significance.indexOf("preferred")>=0)
  { bold=true;
  }
  if (significance.indexOf("graphic")>=0)
  { italic=true;
  }
  if ((indextargetDesc!=null && indextargetDesc.size()>0) ||
      indexEntries.size()>0)
  { try
    { writeOpenGroup(p_writer);
      writeRTFControl(p_writer,"xe");
      writeOpenGroup(p_writer);
      writeRTFControl(p_writer,"v");
      // The description strings are joined with the `\:` sub-entry separator, so `Fruit`, `Apple`
      // gives `Fruit\:Apple`.
      if (indexEntries.size()==0)
      { for (int i=0;i<indextargetDesc.size()-1;i++)
        { writeText(p_writer,(String)indextargetDesc.elementAt(i),0);
          writeLiteral(p_writer,"\\:");
        }
        writeText(p_writer,(String)indextargetDesc.elementAt(indextargetDesc.size()-1),0);
      }
      else // render the collected index entries level by level
      { int current=1;
        for (Iterator it=indexEntries.keySet().iterator();it.hasNext();)
        { int lev=((Integer)it.next()).intValue();
          while (current<lev)
          { writeLiteral(p_writer,"\\:");
            current++;
          }
          ((RTFOIndexentry)indexEntries.get(new Integer(lev))).render(p_writer,257);
        }
      }
      // The `\bxe` and `\ixe` flags follow the entry text inside the hidden group.
      if (bold)
      { writeRTFControl(p_writer,"bxe");
      }
      if (italic)
      { writeRTFControl(p_writer,"ixe");
      }
      // Other children, such as `RTFOSee` nodes, are rendered into the same hidden group after the
      // flags.
      renderChildren(p_writer, p_mode);
      writeCloseGroup(p_writer);
      writeCloseGroup(p_writer);
    }
    catch (IOException e)
    { throw new UpcastException(e);
    }
  }
  logRenderExit();
}

  @Override
  public RTFOSee appendSee()
    throws UpcastException
  { return (RTFOSee)appendChild(new RTFOSee(getOwnerDocument()));
  }

  @Override
  public RTFOIndexentry appendIndexentry(int level)
    throws UpcastException
  { RTFOIndexentry newEntry=(RTFOIndexentry)appendChild(new RTFOIndexentry(getOwnerDocument(),level));
    // Registering the entry in the map is what switches rendering from the description strings to
    // the entries.
    indexEntries.put(new Integer(level),newEntry);
    return newEntry;
  }

  /**
   * @return a boolean
   */
  @Override
  protected boolean isInlineElement()
  { return true;
  }

  /**
   * @return a boolean
   */
  @Override
  protected boolean isSubdocElement()
  { return true;
  }

}
