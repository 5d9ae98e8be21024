/*
 * Renders a heading paragraph, optionally preceded by its list number. If the heading's paragraph
 * style is synthetic, its properties are replaced by the stylesheet's `heading` style merged with
 * its own, with the class chosen by the list level. When the parent section supplies a list level
 * definition that is not `list-style: none`, the number text is written in a `\listtext` group.
 * Before delegating to `RTFOParagraph.render`, it temporarily sets the indent, tab stops and
 * outline level, and it restores them afterwards. The parent must be an `RTFOSection`, because
 * `getListInfoRef` casts it.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.downcast.rtflib.util.ListCollectorItem;
import de.lanrovia.downcast.rtflib.util.ListLevelDefinition;
import de.lanrovia.util.Units;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.CSS2Parser;
import de.lanrovia.util.style.engine.constants.PropertyConstants;
import de.lanrovia.util.style.val.CSSValue;

import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;

import org.xml.sax.helpers.AttributesImpl;

/**
* RTFOHeading - a heading paragraph, optionally rendered with its list numbering.
*
*
*/
public class RTFOHeading
  extends RTFOParagraph
{ private ListCollectorItem listInfoRef=null;

/**
 * Instantiates a new rTFOHeading.
 * @param p_owner a RTFODocument
 * @exception throws a UpcastException if any unexpected error occurs
 */
public RTFOHeading(RTFODocument p_owner)
  throws UpcastException
{ super(p_owner);
}

/**
 * getUserClassName.
 * @return a String
 */
@Override
protected String getUserClassName()
{ return "Heading";
}

/**
 * @return a ListCollectorItem
 */
public final ListCollectorItem getListInfoRef()
{ return ((RTFOSection)getParent()).getListItemInfoRef();
}

@Override
public void render(Writer p_writer,int p_mode)
  throws UpcastException
{ if (getProperties().getProperty(PropertyConstants.kCSS_ParagraphStyle)!=null && getProperties().getProperty(PropertyConstants.kCSS_ParagraphStyle).isSynthetic())
  { // take over style informations
    AttributesImpl atts=new AttributesImpl();
    ListCollectorItem headingInfo=getListInfoRef();
    // The class is `heading`, a non-breaking space and the list level plus one, so list level 0
    // selects `heading 1`.
    if (headingInfo!=null)
    { atts.addAttribute("","class","class","CDATA","heading\u00a0"+(headingInfo.getActualListLevel()+1));
    }
    RTFOPropertyList styleProps=getOwnerDocument().getStylesheet().matchAndCalcStyle("heading",atts);

    // The matched style is wrapped for this node and merged with the heading's own properties; the
    // result replaces them for good, not only during this render.
    styleProps=RTFOPropertyList.mergePropertyLists(new RTFOPropertyList(getOwnerDocument(),this,styleProps),getProperties());

    setProperties(styleProps);
  }
  logRenderEnter();
  RevisionData rev=getRevdataForRendering();
  ListLevelDefinition listDef;
  listDef=(getListInfoRef()!=null) ?  getListInfoRef().getListLevelDefinitionForRendering() : null;
  // `list-style: none` is treated exactly like having no numbering.
  if (listDef!=null && listDef.isListStyleNone()) listDef=null;
  // Records what this call added to the properties, so that only those additions are removed after
  // rendering.
  HashSet paraLevelSet=new HashSet();
  if (listDef!=null)
  { try
    { writeOpenGroup(p_writer);
      renderRevisionStart(p_writer,rev,false);
      writeRTFControl(p_writer,"listtext");
      // The marker font is set on a pushed state, and the pop below keeps it from leaking into the
      // heading text.
      getStateStack().pushStack();
      RTFOFont f=listDef.getListMarkerFont();
      if (f!=null)
      { getStateStack().setFont(f.copy(this,1));
        writeRTFControl(p_writer,"f",f.getFontTableIndex(0));
      }
      // Font size in half-points; it is written only when positive.
      if (listDef.getListMarkerFontSizeHP()>0)
      { writeRTFControl(p_writer,"fs",listDef.getListMarkerFontSizeHP());
      }
      writeText(p_writer,listDef.getLevelNumberStringRTF(getListInfoRef()),2);
      getStateStack().popStack();
      renderRevisionEnd(p_writer,rev,false);
      writeCloseGroup(p_writer);
    }
    catch (IOException e)
    { throw new UpcastException(e);
    }
  }
  // The text indent, or 0 when it is unset, is saved before any change so that the final line can
  // restore it.
  long savedLeftIdent=getProperties().getPropertyAsTwips(PropertyConstants.kCSS_TextIndent,0);
  if (listDef!=null)
  { getProperties().setProperty(PropertyConstants.kCSS_InternalListItemDescription,CSSValue.createObject(getListInfoRef()));
    // A negative marker offset is used as it is, for example -360tw. Otherwise the larger of
    // offset and saved indent is used: an offset of 200tw with a saved indent of 360tw gives
    // 360tw. In both cases the value is written to property 27.
    int newLeftIdent=listDef.getProperties().getPropertyAsTwips(PropertyConstants.kCSS_ListMarkerOffset);
    // calculate need for new left ident level of the paragraph afterwards
    if (newLeftIdent<0)
    { getProperties().setProperty(27,CSSValue.createLength(newLeftIdent,Units.TW));
    }
    else
    { newLeftIdent=(int)Math.max(newLeftIdent,savedLeftIdent);
      getProperties().setProperty(27,CSSValue.createLength(newLeftIdent,Units.TW));
      if (getProperties().getProperty(PropertyConstants.kCSS_TabStops)==null)
      { getProperties().setProperty(PropertyConstants.kCSS_TabStops,CSS2Parser.getCSSValueFromTabDescription("left blank 0tw"));
        paraLevelSet.add(new Integer(0));
      }
    }
    // The outline level is the list level plus one, matching the heading class number.
    getProperties().setProperty(PropertyConstants.kCSS_OutlineLevel,CSSValue.createInt(getListInfoRef().getActualListLevel()+1));
  }
  super.render(p_writer,p_mode);
  // The list-item reference, the added tab stops and the text indent are reverted so that a later
  // render starts from the same properties.
  getProperties().removeProperty(PropertyConstants.kCSS_InternalListItemDescription);
  if (paraLevelSet.contains(new Integer(0))) getProperties().removeProperty(PropertyConstants.kCSS_TabStops);
  getProperties().setPropertyTwips(PropertyConstants.kCSS_TextIndent,(int)savedLeftIdent);

  logRenderExit();
}

}
