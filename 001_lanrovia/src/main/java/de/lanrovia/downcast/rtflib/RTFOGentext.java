/*
 * Turns a generated-text node into RTF, choosing the output by `type`. A footnote, endnote or note
 * number type writes a `\chftn` auto-number mark, and an annotation number type writes `\chatn`.
 * Any other non-empty type becomes a `{\field{\*\fldinst ...}{\fldrslt ...}}` group built by
 * `renderFieldNested`, which recurses once for each brace-enclosed sub-field in `data`. When a
 * number mark stands outside its note, it opens the bookmarks of the next matching note and tells
 * that note not to write them again. Each render path wraps its output in revision markup fetched
 * once per call.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.CSSProperties;

import java.io.IOException;
import java.io.Writer;
import java.util.StringTokenizer;
import java.util.Vector;

/**
* RTFOGentext - renders generated text as RTF field or as note/annotation reference.
*
*
*/
public class RTFOGentext
  extends RTFOInline
{ String type = null;
  /**
   * Argument text of the field instruction; a backslash escapes the next character and an
   * unescaped `{...}` encloses a nested field.
   */
  String data = null;

/**
 * Instantiates a new rTFOGentext.
 * @param p_owner a RTFODocument
 * @param p_type a String
 * @param p_data a String
 * @exception throws a UpcastException if any unexpected error occurs
 */
public RTFOGentext(RTFODocument p_owner,String p_type,String p_data)
  throws UpcastException
{
  super(p_owner);
  type=p_type;
  data=p_data;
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
  return "Gentext";
}

@Override
public void render(Writer p_writer,int p_mode)
  throws UpcastException
{ logRenderEnter();
  RevisionData rev=getRevdataForRendering();
  // A null or empty type and the two heading-number types write nothing; only the enter and exit
  // logging runs.
  if ( type!=null && type.length()>0 && !type.equals("headingnumberstring") && !type.equals("upcast-HEADINGNUMBER"))
  { try
    { if (type.equals("upcast-FOOTNOTENUMBER") || type.equals("upcast-ENDNOTENUMBER") || type.equals("upcast-NOTENUMBER"))
      { renderRevisionStart(p_writer,rev,true);
        RTFOBase ancestor;
        // Inside a footnote or endnote, the mark is that note's own number, so the document's
        // footnote or endnote counter is advanced to match the ancestor's kind.
        if ((ancestor=findAncestorOfType(new Class[] { RTFOFootnote.class,RTFOEndnote.class }))!=null)
        { writeRTFControl(p_writer,"chftn");
          if (ancestor instanceof RTFOFootnote)
          { getOwnerDocument().nextFootnoteNumber();
          }
          else if (ancestor instanceof RTFOEndnote)
          { getOwnerDocument().nextEndnoteNumber();
          }
        }
        else
        { RTFOBase next;
          // Outside a note, the mark refers forward to the next footnote or endnote found by
          // `findNextOfType`.
          if ((next=findNextOfType(new Class[] { RTFOFootnote.class,RTFOEndnote.class },true))!=null)
          { String id=next.getElementId();
            if (id!=null)
            { next.setSuppressIDStartWriting(true);
              Vector nextids=RTFOProperty.parseIDs(id);
              // A failure while writing one id is logged as message -99 and the loop goes on with
              // the remaining ids.
              for (int ni=0;ni<nextids.size();ni++)
              { try
                { if (!isSuppressIDStartWriting())
                  { writeOpenGroup(p_writer);
                    writeRTFControlAsterisk(p_writer,"bkmkstart");
                    writeText(p_writer,(String)nextids.elementAt(ni),0);
                    writeCloseGroup(p_writer);
                  }
                }
                catch (Exception e)
                { logMessage(-99,new Object[] { CSSProperties.translateToName(264),nextids });
                }
              }
            }
          }
          // `\chftn` is written even when no following note exists, in which case no bookmark
          // precedes it.
          writeRTFControl(p_writer,"chftn");
        }
        renderRevisionEnd(p_writer,rev,true);
      }
      else if (type.equals("upcast-ANNOTATIONNUMBER"))
      { renderRevisionStart(p_writer,rev,true);
        RTFOBase ancestor;
        // Same scheme as for notes, but with `\chatn`; no document counter is advanced for
        // annotations.
        if ((ancestor=findAncestorOfType(new Class[] { RTFOAnnotation.class }))!=null)
        { writeRTFControl(p_writer,"chatn");
        }
        else
        { RTFOBase next;
          if ((next=findNextOfType(new Class[] { RTFOAnnotation.class },true))!=null)
          { String id=next.getElementId();
            if (id!=null)
            { next.setSuppressIDStartWriting(true);
              Vector nextids=RTFOProperty.parseIDs(id);
              for (int ni=0;ni<nextids.size();ni++)
              { try
                { if (!isSuppressIDStartWriting())
                  { writeOpenGroup(p_writer);
                    writeRTFControlAsterisk(p_writer,"bkmkstart");
                    writeText(p_writer,(String)nextids.elementAt(ni),0);
                    writeCloseGroup(p_writer);
                  }
                }
                catch (Exception e)
                { logMessage(-99,new Object[] { CSSProperties.translateToName(264),nextids });
                }
              }
            }
          }
          writeRTFControl(p_writer,"chatn");
        }
        renderRevisionEnd(p_writer,rev,true);
      }
      else renderFieldNested(p_writer,p_mode,type,data,0);
    }
    catch (IOException e)
    { throw new UpcastException(e);
    }
  }
  logRenderExit();
}

/**
 * Writes one complete field group: the instruction holds `ftype`, then a space, then `fdata` with
 * escapes resolved and nested fields expanded. `level` is 0 for the outermost call and grows by
 * one per nested field.
 */
private void renderFieldNested(Writer p_writer,int p_mode,String ftype,String fdata,int level)
  throws IOException,UpcastException
{ RevisionData rev=getRevdataForRendering();
  writeOpenGroup(p_writer);
  writeRTFControl(p_writer,"field");
  writeOpenGroup(p_writer);
  writeRTFControlAsterisk(p_writer, "fldinst");
  renderRevisionStart(p_writer,rev,true);
  writeText(p_writer,ftype,0);
  if (fdata!=null && fdata.length()>0)
  { writeText(p_writer," ",0);
    int i=0;
    // True while a single backslash is pending. The first backslash is swallowed; a second one
    // writes an escaped double backslash. For `\x` the pending backslash is written before `x`,
    // while `\{` and `\}` yield the bare brace and start no nested field.
    boolean notNextDoubleBackslash=false;
    while(i<fdata.length())
    { char c=fdata.charAt(i);
      if (c=='\\')
      { if (!notNextDoubleBackslash)
        { notNextDoubleBackslash=true;
          i++;
          continue;
        }
        else
        { notNextDoubleBackslash=false;
          writeTextFieldData(p_writer, "\\\\");
        }
      }
      else if (c=='{' && !notNextDoubleBackslash)
      { // collect next {...}
        // Collects the text between this `{` and its matching `}`, with escape pairs kept verbatim
        // so that the recursive call interprets them again.
        StringBuffer sb=new StringBuffer();
        int depth=0;
        i++;
        boolean escaped=false;
        String newName;
        while (i<fdata.length()) {
          char next=fdata.charAt(i);
          // Only an unescaped `}` at depth 0 ends the nested text; inner unescaped braces move the
          // depth up and down.
          if (next=='}' && !escaped && (depth==0))
          { break; // end of {} found
          }
          else
          { switch (fdata.charAt(i))
            { case '\\':
                if (escaped)
                { escaped=false;
                  // An escaped backslash appends two backslashes: this one plus the character
                  // appended below.
                  sb.append("\\");
                }
                else
                { escaped=true;
                  i++;
                  continue;
                }
                break; // switch
              case '{':
                if (!escaped)
                { depth++;
                }
                break; // switch
              case '}':
                if (!escaped)
                { depth--;
                }
                break; // switch
              default:
                ; // no own functionality
            }
            // An escaped brace keeps its backslash in `sb` and does not change the depth.
            if (escaped)
            { sb.append("\\");
              escaped=false;
            }
            sb.append(fdata.charAt(i));
          }
          i++;
        }
        // Unbalanced inner braces log message -137 and the field is still rendered. A missing
        // final `}` at depth 0 just ends at the end of the input, with no message.
        if (depth!=0)
        { logMessage(-137, new Object[] { ftype,fdata });
        }
        String patternName=sb.toString().trim();
        // The first token, split at spaces and the listed punctuation, becomes the nested field
        // type, and the trimmed remainder becomes its data. For `PAGE \* Arabic` this gives type
        // `PAGE` and data `\* Arabic`.
        StringTokenizer st=new StringTokenizer(patternName, "{ \t\n()}=\"$%&/?*+-:.;");
        try
        { newName = st.nextToken();
          patternName = patternName.substring(newName.length()).trim();
        }
        catch (Exception e)
        { newName = "_unknowntype_";
          patternName = "";
        }
        // The nested field group is written inside the current `fldinst` group, one level deeper.
        renderFieldNested(p_writer, p_mode, newName, patternName, level+1);
      }
      else // not '{...}'
      { if (notNextDoubleBackslash)
        { if (c!='{' && c!='}')
          { writeTextFieldData(p_writer, "\\");
          }
          notNextDoubleBackslash=false;
        }
        writeTextFieldData(p_writer, new Character(c).toString());
      }
      // After a nested field, `i` points at its closing `}`, so this increment skips it.
      i++;
    }
  }
  renderRevisionEnd(p_writer,rev,true);
  writeCloseGroup(p_writer);
  writeOpenGroup(p_writer);
  writeRTFControl(p_writer,"fldrslt");
  // Only the outermost field writes id markers and the node's children into `fldrslt`; nested
  // fields and childless nodes get an empty result.
  if (level==0)
  { renderId(p_writer, p_mode, true); // at entry into level 0
  }
  if (childrenCount()>0 && level==0)
  { renderChildren(p_writer, p_mode); // write children only at level 0, open groups in deeper levels.
  }
  else
  { writeText(p_writer, "", 0); // write only empty string if "field with argument" or deeper level
  }
  if (level==0)
  { renderId(p_writer, p_mode, false); // at exit from level 0
  }
  writeCloseGroup(p_writer);
  writeCloseGroup(p_writer);
}

  /**
   * Block children appended here are rendered only by the outermost field's result; the note and
   * annotation number paths never render children.
   */
  @Override
  public RTFOParagraph appendParagraph()
    throws UpcastException
  { return (RTFOParagraph)appendChild(new RTFOParagraph(getOwnerDocument()));
  }

  @Override
  public RTFOList appendList()
    throws UpcastException
  { return (RTFOList)appendChild(new RTFOList(getOwnerDocument()));
  }

  @Override
  public RTFOTable appendTable()
    throws UpcastException
  { return (RTFOTable)appendChild(new RTFOTable(getOwnerDocument()));
  }

}
