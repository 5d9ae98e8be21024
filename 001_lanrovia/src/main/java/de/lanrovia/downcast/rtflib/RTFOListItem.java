/*
 * Represents one list item in the RTF output tree and renders it in three steps around its
 * children. It first writes the marker as a listtext group, using the static marker text or the
 * number from its ListLevelDefinition. It then temporarily rewrites properties of its paragraph
 * children (text-indent, a tab stop and, when the margin-calculation reference is 0, margin-left),
 * renders the children, and writes the saved values back. Level, style reference and parent come
 * from the enclosing RTFOList. Its append methods put a styled helper paragraph ahead of a
 * block-level child when no paragraph exists yet.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.downcast.rtflib.util.ListCollectorItem;
import de.lanrovia.downcast.rtflib.util.ListItemObject;
import de.lanrovia.downcast.rtflib.util.ListLevelDefinition;
import de.lanrovia.downcast.rtflib.util.ListObject;
import de.lanrovia.util.Units;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.CSS2Parser;
import de.lanrovia.util.style.CSSProperties;
import de.lanrovia.util.style.engine.constants.PropertyConstants;
import de.lanrovia.util.style.val.CSSValue;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.xml.sax.helpers.AttributesImpl;

public class RTFOListItem extends RTFOBase implements ListItemObject
{
  /**
   * When not null, this text is printed as the marker instead of the number computed from the
   * level definition.
   */
  private String staticMarkerText = null;
  private ListCollectorItem listInfoRef = null;

  public RTFOListItem(RTFODocument doc, String staticMarkerText)
  throws UpcastException
  {
    super(doc);
    this.staticMarkerText = staticMarkerText;
  }

  protected void initialize()
  {
  }

  protected boolean isInlineElement()
  {
    return false;
  }

  protected boolean isSubdocElement()
  {
    return false;
  }

  protected String getUserClassName()
  {
    return "ListItem";
  }

  // list item object interface
  public ListObject getParentList()
  {
    // Assumes the parent is an RTFOList, and any other parent makes the cast fail.
    return (RTFOList) getParent();
  }

  public final ListCollectorItem getListItemInfoRef()
  {
    return listInfoRef;
  }

  public final void setListItemInfoRef(ListCollectorItem lci)
  {
    listInfoRef = lci;
  }

  public RTFOPropertyList getListProperties()
  {
    return getProperties();
  }

  public boolean isListStyleReference()
  {
    // Style reference and level are both taken from the parent list, so all items of one list
    // share them.
    return getParentList().isListStyleReference();
  }

  public int getListLevelInTree()
  {
    return getParentList().getListLevelInTree();
  }


  public void render(Writer out, int indentLevel) throws UpcastException
  {
    logRenderEnter();

    RevisionData rev = getRevdataForRendering();

    // render the list marker stuff

    // no context display here, because there is no
    // visible control in the document
    // so we delegate to the real sub-elements

    ListLevelDefinition def = getListItemInfoRef().getListLevelDefinitionForRendering();
    // Holds the indexes of paragraphs that received an added tab stop, so the undo removes only
    // tabs it created.
    HashSet paraFirstList = new HashSet();
    // Original property 36 per paragraph index (null when it was absent), restored after rendering.
    HashMap savedMarginLeft = new HashMap();

    try
    {
      // The marker is its own group, wrapped in the revision markup and written ahead of the item
      // content.
      writeOpenGroup(out);

      renderRevisionStart(out, rev, false);

      writeRTFControl(out, "listtext");

      // The marker font is set on a pushed state level and popped right after the text, so it does
      // not leak into the item's paragraphs.
      getStateStack().pushStack();

      RTFOFont f = def.getListMarkerFont();
      if (f != null)
      {
        getStateStack().setFont(f.copy(this, 1));
        writeRTFControl(out, "f", f.getFontTableIndex(0));
      }

      // fs is written only for a positive half-point size, and zero or less keeps the inherited
      // size.
      if (def.getListMarkerFontSizeHP() > 0)
        writeRTFControl(out, "fs", def.getListMarkerFontSizeHP());

      if (staticMarkerText != null)
        writeText(out, staticMarkerText, 2);
      else
        writeText(out, def.getLevelNumberStringRTF(getListItemInfoRef()), 2);

      getStateStack().popStack();

      renderRevisionEnd(out, rev, false);

      writeCloseGroup(out);
    }
    catch (IOException e)
    {
      throw new UpcastException(e);
    }

    // handle first-line-indent property, the "tab" and margin-calculation

    // first loop through the list item
    boolean currentIsFirstTopLevelItemPar = true;
    // Holds the first paragraph's original text-indent for the undo pass. It stays 0 if no
    // paragraph qualifies.
    long firstLineIndent = 0;

    // Properties are changed in place here. The loops after renderChildren write back text-indent,
    // tab stops and left margins.
    for (int i = 0; i < childrenCount(); ++i)
    {
      if (getChild(i) instanceof RTFOParagraph)
      {
        // Only a paragraph that precedes any table or nested list counts as first. If a table or
        // list comes first, no paragraph gets the marker adjustments below.
        if (currentIsFirstTopLevelItemPar)
        {
          currentIsFirstTopLevelItemPar = false;

          // The marker offset read below defaults to the default of property 221 in twips when the
          // position is outside, and to 0 for any other position.
          firstLineIndent = getChild(i).getProperties().getPropertyAsTwips(
                              PropertyConstants.kCSS_TextIndent, 0);

          // write first-line-indent flag
          ((RTFOParagraph) getChild(i)).getProperties().setProperty(28,
              CSSValue.createObject(getListItemInfoRef()));

          // calculate number position
          int labelPos = def.getProperties().
                         getPropertyAsTwips(PropertyConstants.kCSS_ListMarkerOffset,
                                            def.getProperties().getPropertyAsString(PropertyConstants.kCSS_ListStylePosition,
                                                "outside").equals("outside") ?
                                            (int) CSSProperties.getPropertyDefaultValue(221).
                                            getAsAbsoluteLength(Units.TW) : 0);

          // general question is:
          // use first-line-indent
          // -> moves paragraph text with tabs to the absolute desired position
          // not use first-line-indent
          // -> automatic ajustment, but only with label at left


          if (firstLineIndent == 0)
          {
            // text at indent position
            if (labelPos < 0)
            {
              // label at left
              // hopefully, MS Word can obey the requested negative first line
              getChild(i).getProperties().
              setProperty(PropertyConstants.kCSS_TextIndent,
                          CSSValue.createLength(labelPos, Units.TW));
            }
            else
            {
              // now try to satisfy the request
              int useFLI = (int) Math.max(labelPos, firstLineIndent);

              getChild(i).getProperties().
              setProperty(PropertyConstants.kCSS_TextIndent,
                          CSSValue.createLength(labelPos, Units.TW));


              // do only add a tab with the second line,
              // if the paragraph contains no tabs
              if (getChild(i).getProperties().getProperty(PropertyConstants.kCSS_TabStops) == null)
              {
                // A left tab at 0tw is added only when the paragraph had no tab stops.
                getChild(i).getProperties().
                setProperty(PropertyConstants.kCSS_TabStops,
                            CSS2Parser.getCSSValueFromTabDescription("left blank 0tw"));

                paraFirstList.add(new Integer(i));
              }
            }
          }
        }

        // margin-calculation
        if (getListItemInfoRef().
            getMarginCalculationReference() == 0)
        {
          // we've already accumulated our margin
          // and now subtract it again
          int ownMarginLeft = ((RTFOParagraph) getChild(i)).getProperties().
                              getPropertyAsTwips(PropertyConstants.kCSS_MarginLeft, 0);

          // Runs for every paragraph when the reference is 0 and subtracts the inherited indent
          // from the paragraph's margin-left. For example, an own margin of 1440 and an
          // accumulated 1080 leave 360 twips.
          int accumMarginLeft = getStateStack().getCurrentLeftIndentInTwips(0);

          // A null entry makes the restore loop remove margin-left instead of writing a number.
          savedMarginLeft.put(new Integer(i),
                              getChild(i).getProperties().getProperty(PropertyConstants.kCSS_MarginLeft) == null ?
                              null : new Integer(ownMarginLeft));

          ((RTFOParagraph) getChild(i)).getProperties().setPropertyTwips(PropertyConstants.kCSS_MarginLeft,
              (int) (ownMarginLeft - accumMarginLeft));
        }
      }
      else if (getChild(i) instanceof RTFOTable || getChild(i) instanceof RTFOList)
      {
        // A table or nested list ends the search for a first paragraph, even when a paragraph
        // follows it.
        currentIsFirstTopLevelItemPar = false;
      }
    }


    // now really render contents
    renderId(out, indentLevel, true);
    // Children render while the marker, tab and margin changes are in place.
    renderChildren(out, indentLevel);
    renderId(out, indentLevel, false);


    // undo the changes above

    // loop through paragraphs again
    boolean firstPar = true;
    for (int i = 0; i < childrenCount(); ++i)
    {
      if (getChild(i) instanceof RTFOParagraph)
      {
        if (firstPar)
        {
          firstPar = false;

          getChild(i).getProperties().removeProperty(PropertyConstants.kCSS_InternalListItemDescription);

          if (paraFirstList.contains(new Integer(i)))
          {
            // remove added tab because it was not present before
            getChild(i).getProperties().removeProperty(PropertyConstants.kCSS_TabStops);
          }

          // possibly overridden first-line-indent is re-set to its original state,
          // even if this was not present.
          // this is not an ideal situation, but we can't help this.

          getChild(i).getProperties().setPropertyTwips(PropertyConstants.kCSS_TextIndent,
              (int) firstLineIndent);
          // Only the first paragraph got marker changes, so this undo stops there.
          break;
        }
      }
    }

    // restore the left margins changed by the margin-calculation
    for (int i = 0; i < childrenCount(); ++i)
    {
      // Only indexes saved in the first pass are touched, so nothing changes here when the
      // reference was not 0.
      if (savedMarginLeft.containsKey(new Integer(i)))
      {
        Integer saved = (Integer) savedMarginLeft.get(new Integer(i));
        if (saved == null)
          getChild(i).getProperties().removeProperty(PropertyConstants.kCSS_MarginLeft);
        else
          getChild(i).getProperties().setPropertyTwips(PropertyConstants.kCSS_MarginLeft, saved.intValue());
      }
    }

    logRenderExit();
  }

  public String getContentsDebug()
  {
    return getCDATAContents() + " @" + getSourceLocation();
  }

  public RTFOParagraph appendParagraph() throws UpcastException
  {
    return (RTFOParagraph) appendChild(new RTFOParagraph(getOwnerDocument()));
  }

  public RTFOList appendList() throws UpcastException
  {
    // Lists, tables, objects and images go through the helper check. Paragraphs, targets, page
    // breaks and end targets are appended directly.
    return (RTFOList) appendChildWithHelperParCheck(new RTFOList(getOwnerDocument()));
  }

  public RTFOTable appendTable() throws UpcastException
  {
    return (RTFOTable) appendChildWithHelperParCheck(new RTFOTable(getOwnerDocument()));
  }

  public RTFOObject appendObject(String cd, String abs) throws UpcastException
  {
    return (RTFOObject) appendChildWithHelperParCheck(new RTFOObject(getOwnerDocument(), cd, abs));
  }

  public RTFOTarget appendTarget(String cd) throws UpcastException
  {
    return (RTFOTarget) appendChild(new RTFOTarget(getOwnerDocument(), cd));
  }

  public RTFOPagebreak appendPagebreak() throws UpcastException
  {
    return (RTFOPagebreak) appendChild(new RTFOPagebreak(getOwnerDocument()));
  }

  public RTFOEndTarget appendEndTarget(String cd) throws UpcastException
  {
    return (RTFOEndTarget) appendChild(new RTFOEndTarget(getOwnerDocument(), cd));
  }

  public RTFOImage appendImage(String cd, String as) throws UpcastException
  {
    return (RTFOImage) appendChildWithHelperParCheck(new RTFOImage(getOwnerDocument(), cd, as));
  }

  private RTFOBase appendChildWithHelperParCheck(RTFOBase newCh)
  {
    ArrayList children = getChildren();

    boolean hasAtLeastOnePar = false;

    for (int i = 0; i < children.size(); ++i)
      if (children.get(i) instanceof RTFOParagraph)
      {
        hasAtLeastOnePar = true;
        break;
      }

    // A helper paragraph is added only when the item has no paragraph yet and the new child is an
    // image, list, table or object. A later such child finds the helper and is appended directly.
    if (!hasAtLeastOnePar &&
        (newCh instanceof RTFOImage || newCh instanceof RTFOList ||
         newCh instanceof RTFOTable || newCh instanceof RTFOObject))
    {
      RTFOParagraph par = appendParagraph();

      // find default par style
      AttributesImpl atts = new AttributesImpl();
      // The class comes from the module parameter ListHelperParClass, falling back to Normal. The
      // class attribute gets it as a valid CSS2 identifier, while rawclass keeps it unchanged for
      // the paragraph-style property.
      atts.addAttribute("", "class", "class", "NMTOKENS",
                        CSSProperties.makeValidCSS2Identifier(getModule().getParameterStringResolve("ListHelperParClass",
                            "Normal")));
      atts.addAttribute("", "rawclass", "rawclass", "NMTOKENS",
                        getModule().getParameterStringResolve("ListHelperParClass", "Normal"));
      // The helper's properties come from matching a par element with these attributes against the
      // document stylesheet.
      RTFOPropertyList style
      = getOwnerDocument().getStylesheet().matchAndCalcStyle("par",
          atts);

      style.setOwner(par);
      par.setProperties(style);

      par.setProperty(PropertyConstants.kCSS_ParagraphStyle,
                      CSSValue.createString(atts.getValue("rawclass")));

      // postInitialize runs only after the properties and the paragraph style are in place.
      par.postInitialize();
    }

    // Any helper was appended first, so newCh follows it.
    return appendChild(newCh);
  }
}
