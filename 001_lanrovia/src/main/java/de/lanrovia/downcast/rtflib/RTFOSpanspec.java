/*
 * Holds one table span specification: a named range of columns from namest to nameend, with its
 * own alignment, character alignment and rule settings. postInitialize reads the element's
 * attributes and fills each missing one, either from the parent table group's tbody attributes or
 * from a fixed column default. It then registers the finished spanspec with that group under its
 * span name. The parent must be an RTFOTableGroup, because every lookup casts getParent() to that
 * type.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.util.UpcastException;

public class RTFOSpanspec extends RTFOBase {

  // attributes
  public String spanname;       // required, but can default
  public String namest;
  public String nameend;
  public String colsep;
  public String rowsep;
  public String align;
  public String character;
  public String charoff;


  public RTFOSpanspec(RTFODocument ownerDocument) throws UpcastException
  {
    super(ownerDocument);
  }


  protected boolean isInlineElement()
  {
    return false;
  }


  protected boolean isSubdocElement()
  {
    return false;
  }


  // Set attributes, resolving defaults
  public void postInitialize() throws UpcastException
  {
    super.postInitialize();

    // lookup defaults
    String tgroup_align = (String)((RTFOTableGroup)getParent()).getTbodyAttributes().get("align");
    // The tbody attributes serve as the defaults; a value stays null when the tbody also lacks it.
    String tgroup_char = (String)((RTFOTableGroup)getParent()).getTbodyAttributes().get("char");
    String tgroup_charoff = (String)((RTFOTableGroup)getParent()).getTbodyAttributes().get("charoff");
    String tgroup_rowsep = (String)((RTFOTableGroup)getParent()).getTbodyAttributes().get("rowsep");
    String tgroup_colsep = (String)((RTFOTableGroup)getParent()).getTbodyAttributes().get("colsep");

    // substitute defaults
    spanname = getElementAttr("spanname") == null ?
                  "_ilspan" + ((RTFOTableGroup)getParent()).getSpanSpecs().size() + 1 :
                  getElementAttr("spanname");
    // A missing start or end column falls back to col1, so a spanspec with neither attribute
    // covers only the first column.
    namest = getElementAttr("namest") == null ? "col1" : getElementAttr("namest");
    nameend = getElementAttr("nameend") == null ? "col1" : getElementAttr("nameend");
    align = getElementAttr("align") == null ? tgroup_align : getElementAttr("align");
    character = getElementAttr("char") == null ? tgroup_char : getElementAttr("char");
    charoff = getElementAttr("charoff") == null ? tgroup_charoff : getElementAttr("charoff");
    rowsep = getElementAttr("rowsep") == null ? tgroup_rowsep : getElementAttr("rowsep");
    colsep = getElementAttr("colsep") == null ? tgroup_colsep : getElementAttr("colsep");

    // store the finished spanspec in the owner tgroup
    ((RTFOTableGroup)getParent()).appendToSpanspecs(spanname, this);
    return;
  }


  public String toString()
  {
    // Prints the name, the column range, and the horizontal alignment and row and column
    // separators, for debug output.
    return "" + spanname + ": " + namest + ".." + nameend + "'{ha:" + align + " rs:" + rowsep + " cs:" + colsep + "}";
  }

}
