/*
 * Represents a list in the RTF output tree. It finds its nesting by walking up through
 * RTFOListItem parents. In render it pushes a state-stack level, and its list items render under
 * that level's left indent and content width, so nested lists build on their ancestors' indent.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.downcast.rtflib.util.ListCollectorItem;
import de.lanrovia.downcast.rtflib.util.ListObject;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.engine.constants.PropertyConstants;

import java.io.Writer;

public class RTFOList extends RTFOBase implements ListObject
{
  private ListCollectorItem listInfoRef = null;

  public RTFOList(RTFODocument doc) throws UpcastException
  {
    super(doc);
  }

  protected void initialize()
  {
    setProperties(new RTFOPropertyList(getOwnerDocument(),
                                       this, true));
  }

  protected RTFOList getRootList() throws UpcastException
  {
    RTFOList tmp = this;
    // Climbs one list per step, and a list with no parent list returns itself.
    while (tmp.getParentList() != null)
      tmp = tmp.getParentList();
    return tmp;
  }

  public RTFOList getParentList()
  {
    // A list has a parent list only when it sits directly in an RTFOListItem whose parent is an
    // RTFOList. Any other parent gives null.
    if (getParent() instanceof RTFOListItem)
    {
      if (((RTFOListItem) getParent()).getParent() instanceof RTFOList)
        return (RTFOList) ((RTFOListItem) getParent()).getParent();
      else
        return null;
    }
    else
      return null;
  }

  public final ListCollectorItem getListInfoRef()
  {
    return listInfoRef;
  }

  public final void setListInfoRef(ListCollectorItem lci)
  {
    listInfoRef = lci;
  }

  public RTFOPropertyList getListProperties()
  {
    return getProperties();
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
    return "List";
  }

  public boolean isListStyleReference()
  {
    return getProperties().exists(PropertyConstants.kCSS_ListStyleClass);
  }

  public int getListLevelInTree()
  {
    // A top list is 0, a list inside an item of a top list is 1, and so on.
    if (getParentList() == null)
      return 0;
    else if (getParentList() instanceof RTFOList)
      return 1 + getParentList().getListLevelInTree();
    else
      return 0;
  }

  public boolean renderProperty(Writer out, int indentLevel,
                                RTFOProperty prop) throws UpcastException
  {
    // Only page-break-before answers false.
    switch (prop.getKind())
    {
      case PropertyConstants.kCSS_PageBreakBefore:
      return false;

      default:
      return true;
    }
  }

  public void render(Writer out, int indentLevel) throws UpcastException
  {
    logRenderEnter();
    getStateStack().pushStack();

    // determine content width

    // we only have to include the list indentation here.
    // this value is later used to calculate and entry widths
    // and it expects the actual inline content width

    // for margin calculations, the first list item determines everything
    if (getChild(0) != null &&
        ((RTFOListItem) getChild(0)).getListItemInfoRef().
    getMarginCalculationReference() == 1)
    {
      // The first child must be an RTFOListItem or the cast fails. With reference 1 the list's own
      // margin-left is added to the inherited indent, so 720 plus 360 gives 1080 twips, and the
      // content width shrinks by the same 360.
      long prevIndent = getStateStack().getCurrentLeftIndentInTwips(0);
      long listIndent = getProperties().getPropertyAsTwips(
                          PropertyConstants.kCSS_MarginLeft, 0);
      getStateStack().setLeftIndentInTwips((int) (prevIndent + listIndent));
      getStateStack().setContentWidthInTwips((int)
                                             (getStateStack().getCurrentContentWidthInTwips() - listIndent));
    }
    else if (getChild(0) != null)
    {
      long prevIndent = getStateStack().getCurrentLeftIndentInTwips(0);
      // Any other reference makes the first item's effective margin-left the absolute indent and
      // shrinks the width by the change. For example, 720 inherited and 1440 effective give an
      // indent of 1440 and 720 less width. An empty list skips both branches.
      getStateStack().setLeftIndentInTwips(((RTFOListItem) getChild(0)).
                                           getListItemInfoRef().getEffectiveProps().getPropertyAsTwips(PropertyConstants.kCSS_MarginLeft, 0));
      getStateStack().setContentWidthInTwips((int)
                                             (getStateStack().getCurrentContentWidthInTwips()
                                              - (getStateStack().getCurrentLeftIndentInTwips(0) - prevIndent)));
    }

    getProperties().render(out, indentLevel);
    renderId(out, indentLevel, true);
    renderChildren(out, indentLevel);
    renderId(out, indentLevel, false);
    // Popping here undoes the indent and width set above once all items have rendered.
    getStateStack().popStack();
    logRenderExit();
  }

  public RTFOListItem appendListItem(String staticMarker) throws UpcastException
  {
    // The item prints a non-null marker string instead of a computed number.
    return (RTFOListItem) appendChild(new RTFOListItem(getOwnerDocument(),
                                      staticMarker));
  }
}
