/*
 * Holds one parsed rule set, a selector group with its declaration sequence, or an error node made
 * from a parsing exception and the tokens read. toString nests both parts' output inside a RuleSet
 * element, or defers to errorString when the error flag is set.
 */
package de.lanrovia.util.css;

import java.util.Vector;

//  selector_group '{' S* declaration_sequence '}'
//   (1)             (2)     (3)          (4)
public class RuleSet extends Statement {
	
  private SelectorGroup selectorGroup = null;
  private DeclarationSequence declarationSequence = null;
  
  public RuleSet(CssParsingException po, Vector tv) {
    super(po,tv);
  }

  public RuleSet(SelectorGroup _selectorGroup, DeclarationSequence _declarationSequence) {
    selectorGroup = _selectorGroup;
    declarationSequence = _declarationSequence;
  }  

  public String toString() {
    StringBuffer sb = new StringBuffer();
    if(! error) {
      sb.append("\n<RuleSet>");
      sb.append(selectorGroup.toString());
      sb.append(declarationSequence.toString());
      sb.append("\n</RuleSet>");
    } else {
      sb.append(errorString("RuleSet"));
    }
    return sb.toString();
  }  // toString
}
