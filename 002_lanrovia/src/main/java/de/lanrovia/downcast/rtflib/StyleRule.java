/*
 * Represents one CSS rule as an RTF style: it holds a selector, a property group and a style
 * number taken from the document on creation. matches tests an element name and its attributes
 * against the selector. addStyleValue maps the display property to paragraph, character or section
 * style kinds. When written, kind 1 emits the style number with inherited properties, and kind 0
 * resets formatting, selects the style and renders its properties. The border fields carry state
 * between successive shouldSkip calls, so results depend on the order in which properties arrive.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.style.CSSProperties;
import de.lanrovia.util.style.CSSSelector;
import de.lanrovia.util.style.val.CSSValue;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

import de.lanrovia.downcast.rtflib.list.ListItem;
import de.lanrovia.downcast.rtflib.list.ListItemRef;
import de.lanrovia.downcast.rtflib.list.ListRef;

public class StyleRule extends RtfElement implements ListRef, ListItemRef {

  /**
   * These two fields record the last border side property seen by shouldSkip and whether it was
   * hidden or none; later calls use them to drop that side's related properties.
   */
  private int borderType = -1;
  private boolean borderShown = false;
  private StyleSheet owner = null;

  private CSSSelector selector = null;
  private int displayType = 0;

  /**
   * The 999 default is replaced by the document's nextLevel value in initialize.
   */
  private int sequence = 999;

  private boolean visible = true;

  private ListItem startField = null;
  private ListItem endField = null;
  private int weight = 0;

  public StyleRule(RtfDocument doc, CSSSelector selector) throws UpcastException {
    super(doc, false);
    this.selector = selector;
    // initialize is called here, after the selector field is set.
    initialize();
  }

  @Override
  protected void initialize() {
    replaceCurrentGroup(new CellProperties(getDocument(), this, true));

    // The style number comes from the document's nextLevel counter; setSequence can change it
    // afterwards.
    sequence = getDocument().nextLevel();
  }

  public CellProperties getStyle() {
    return currentGroupState();
  }

  public de.lanrovia.downcast.rtflib.list.ListRef getListRef() {
    return null;
  }

  public void addItem(ListItem field) {
    // The stored item is placed under property 28 by writeBegin before rendering.
    endField = field;
  }

  public void addItem2(ListItem field) {
    startField = field;
  }

  public String getCharData() {
    return "style#" + getSequence() + "=" + getKeyText() + " @" + getSourceLocation();
  }

  public boolean getRenderHintsTop() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public void setDisplayType(int displayType) {
    this.displayType = displayType;
  }

  public void setSequence(int seq) {
    sequence = seq;
  }

  public int getSequence() {
    return sequence;
  }

  public int getDisplayType() {
    return displayType;
  }

  public boolean isClassSelector() {
    // True only for a pure class selector such as .note: attribute class with a value, and no
    // element, ID or page name. A selector like p.note fails because it names an element.
    return (selector.getAttributeName() != null
        && selector.getAttributeName().equals("class")
        && selector.getElementName() == null
        && selector.getIDValue() == null
        && selector.getPageRuleName() == null
        && selector.getAttributeValue() != null);
  }

  public boolean isSpecificClassRule() {
    // A class rule counts as specific only once a display value has set a non-zero type.
    return isClassSelector() && (getDisplayType() != 0);
  }

  public boolean isPageRule() {
    return selector.getPageRuleName() != null;
  }

  public long getSpecificity() {
    // Adds the rule's own weight to the selector's weight; for example, selector weight 10 plus
    // setWeight(5) gives 15.
    return selector.getWeight() + getWeight();
  }

  public String getKey() {
    if (isClassSelector())
      return CSSProperties.normalizeSingleClassValue(selector.getAttributeValue());
    if (isPageRule())
      return CSSProperties.normalizeSingleClassValue(selector.getPageRuleName());
    // Other rules get a composite key from all four selector parts; null parts appear as the text
    // null.
    return "_$." + selector.getAttributeName() + "." + selector.getAttributeValue() + "." + selector.getElementName() + "." + selector.getIDValue();
  }

  public boolean matches(String elementName, Attributes attrs) {
    boolean val;
    // do page rules only for pages
    if (selector.getPageRuleName() != null)
      return false;
    // make sure element name fits
    if (selector.getElementName() != null && !selector.getElementName().equals(elementName))
      return false;
    // if attribute used, check it
    if (selector.getAttributeName() != null) {
      // Any attribute with the selector's local name can satisfy the test. When the selector has
      // no value, the attribute's presence alone is enough.
      val = false;
      for (int i = 0; i < attrs.getLength(); i++)
        if (attrs.getLocalName(i).equals(selector.getAttributeName())) {
          if (selector.getAttributeValue() != null) {
            // allow multiple class selectors
            List vals = new ArrayList();
            // Class names are compared after normalizing both sides; other attribute values are
            // compared exactly after trimming.
            if ("class".equalsIgnoreCase(selector.getAttributeName())) {
              vals = Utility.arr2ArrayList(Utility.resolveArgumentString(attrs.getValue(i), null));
            } else {
              vals.add(attrs.getValue(i));
            }
            for (int j = 0; j < vals.size(); j++) {
              // special case for class names, always normalize the match
              if ("class".equalsIgnoreCase(selector.getAttributeName())) {
                if (CSSProperties.normalizeSingleClassValue(vals.get(j).toString().trim())
                    .equals(CSSProperties.normalizeSingleClassValue((selector.getAttributeValue())))) {
                  val = true;// we have found a match
                }
              } else {
                if (vals.get(j).toString().trim().equals(selector.getAttributeValue())) {
                  val = true;// we have found a match
                }
              }
            }
          } else
            val = true;// we have found a match
        }
      if (!val)
        return false;// we require a match which we didn't find
    }

    // Only attributes typed ID are checked. The first ID attribute whose value differs rejects the
    // element at once, even if another ID attribute would match.
    if (selector.getIDValue() != null) {
      val = false;
      for (int i = 0; i < attrs.getLength(); i++)
        if (attrs.getType(i).equals("ID")) {
          if (attrs.getValue(i).equals(selector.getIDValue()))
            val = true;
          else
            return false;
        }
      if (!val)
        return false;
    }

    return true;
  }

  @Override
  public void addStyleValue(int property, CSSValue value) throws UpcastException {
    switch (property) {
      // Display values map to style kinds: block 1, inline 2, section 3. The ilx-internal variants
      // set the same kinds but hide the rule, and any other value becomes a hidden inline rule.
      // Inline kinds also set property 4 to true. With no break, this case continues into default,
      // so the display value is also stored by the superclass.
      case 56:
        if (value.getAsString().equals("block"))
          setDisplayType(1);
        else if (value.getAsString().equals("inline")) {
          setDisplayType(2);
          addStyleValue(4, CSSValue.createIdent("true"));
        } else if (value.getAsString().equals("section"))
          setDisplayType(3);
        else if (value.getAsString().equals("ilx-internal-block")) {
          setDisplayType(1);
          setVisible(false);
        } else if (value.getAsString().equals("ilx-internal-inline")) {
          setDisplayType(2);
          addStyleValue(4, CSSValue.createIdent("true"));
          setVisible(false);
        } else {
          setDisplayType(2);
          addStyleValue(4, CSSValue.createIdent("true"));
          setVisible(false);
        }
      // and fall through
      default:
        super.addStyleValue(property, value);
        break;
    }
  }

  public void setOwner(StyleSheet parent) {
    owner = parent;
  }

  @Override
  public boolean shouldSkip(Writer out, int kind, RtfProperty prop) throws UpcastException {
    // properties never written for a style rule
    switch (prop.getProperty()) {
      // These three properties are dropped for every kind.
      case 272:
      case 273:
      case 306:
        return true;
    }

    switch (kind) {
      // For kind 0 property 4 is never rendered; other kinds go through the border filter below.
      case 0:
        if (prop.getProperty() == 4)
          return true;
        break;
      default:
        // hackish elimination of other border properties
        switch (prop.getProperty()) {
          case 8:
          case 12:
          case 42:
            if (borderType == 16 && borderShown)
              return true;
            break;

          case 9:
          case 13:
          case 41:
            if (borderType == 17 && borderShown)
              return true;
            break;

          case 10:
          case 14:
          case 43:
            if (borderType == 18 && borderShown)
              return true;
            break;

          case 11:
          case 15:
          case 40:
            if (borderType == 19 && borderShown)
              return true;
            break;

          // A side property with value hidden or none is dropped and sets borderShown; the three
          // related properties of that side are then dropped too. Any other value clears the flag.
          // For example, property 16 = none drops 8, 12 and 42 if they arrive afterwards.
          case 16:
          case 17:
          case 18:
          case 19:
            borderType = prop.getProperty();
            if (!prop.getValueString().equals("hidden") && !prop.getValueString().equals("none")) {
              borderShown = false;
            } else {
              borderShown = true;
              return true;
            }
            break;

          case 20:
          case 21:
          case 22:
          case 23:
          case 24:
          case 25:
            // Properties 20 to 25 are always dropped here, and they set borderType to a value none
            // of the side checks above test.
            borderType = prop.getProperty();
            borderShown = true;
            return true;

          default:
            return false;
        }
        break;
    }
    return false;
  }

  public int getIndex() {
    return 0;
  }

  public void writeBegin(Writer out) throws UpcastException {
    if (endField != null) {
      // The end list item is put under property 28 before rendering, so it is included in the
      // written group.
      currentGroupState().setCss(28, CSSValue.createObject(endField));
    }

    try {
      // Block rules write the s word unless the number is 0. Inline rules open a cs destination
      // and section rules a ds destination, both with the number. Display type 0 writes no style
      // word.
      switch (getDisplayType()) {
        case 1:
          if (sequence != 0)
            writeControlWord(out, "s", sequence);
          break;
        case 2:
          writeDestination(out, "cs", sequence);
          break;
        case 3:
          writeDestination(out, "ds", sequence);
          break;
      }

      // A copied writer-state frame is pushed before the render and popped after it, so anything
      // the render sets on the writer state does not outlive this call.
      getWriterState().pushCopy();
      currentGroupState().applyInheritance(true).render(out, 1);
      getWriterState().popTop();
    } catch (IOException ex) {
      throw new UpcastException(ex);
    }
  }

  public void writeEnd(Writer out) throws UpcastException {
    try {
      switch (getDisplayType()) {
        case 1:
          // Block rules reset paragraph and character formatting and then select the style. Hidden
          // rules keep the reset but skip the style word.
          writeControlWord(out, "pard");
          writeControlWord(out, "plain");
          if (getRenderHintsTop())
            writeControlWord(out, "s", sequence);
          break;
        case 2:
          // Character formatting is reset only when property 4 is explicitly false; when absent it
          // defaults to true and the reset is skipped.
          if (!currentGroupState().getBooleanOr(4, true)) {
            writeControlWord(out, "plain");
          }
          if (getRenderHintsTop())
            writeControlWord(out, "cs", sequence);
          break;
      }
      currentGroupState().render(out, 0);
    } catch (Exception ex) {
      throw new UpcastException(ex);
    }
  }

  @Override
  public void write(Writer out, int kind) throws UpcastException {
    beginRendering();
    // Only kinds 1 and 0 produce output; any other kind just brackets the rendering calls.
    switch (kind) {
      case 1:
        writeBegin(out);
        break;
      case 0:
        writeEnd(out);
        break;
    }
    endRendering();
  }

  @Override
  protected String getDisplayName() {
    return selector.toString();
  }

  @Override
  public String toString() {
    StringBuffer result = new StringBuffer(512);
    result.append("[");
    result.append(sequence);
    result.append("] : type=");
    result.append(displayType);
    result.append(" sel=");
    result.append(selector);
    result.append("  =  ");
    // Values are sorted before the group's own iterator walks them, so the listing has a stable
    // order.
    currentGroupState().sortValues();
    while (currentGroupState().hasNext())
      result.append(currentGroupState().next().toString());
    return result.toString();
  }

  @Override
  protected boolean isInline() {
    return false;
  }

  @Override
  protected boolean isBlockLevel() {
    return true;
  }

  public final int getWeight() {
    return weight;
  }

  public final void setWeight(int newWeight) {
    weight = newWeight;
  }

  public final String getKeyText() {
    return getKey();
  }

  public final ListItem getEndField() {
    return endField;
  }
}
