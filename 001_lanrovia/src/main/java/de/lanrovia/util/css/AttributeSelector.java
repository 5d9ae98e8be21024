/*
 * Attribute selector that records the attribute name, its namespace details, a match condition
 * code and an optional value. It counts toward the B part of a selector's specificity and prints
 * itself as an XML-like element for debugging output.
 */
package de.lanrovia.util.css;

public class AttributeSelector extends SimpleSelector {

  /**
   * Condition codes for the match operator; k_UNKNOWN, or any value outside 1 to 6, prints no
   * condition attribute.
   */
  public static final int k_UNKNOWN = 0;
  public static final int k_PREFIXMATCH = 1;
  public static final int k_SUFFIXMATCH = 2;
  public static final int k_SUBSTRINGMATCH = 3;
  public static final int k_EQUALS = 4;
  public static final int k_INCLUDES = 5;
  public static final int k_DASHMATCH = 6;

  private String name = null;
  private boolean namespacePrefixDeclared = false;
  private String originalNamespacePrefix = null;
  private String namespaceName = null;
  private int condition = k_UNKNOWN;
  private String constraintValue = null;
  boolean noNamespaceAllowed = false;

  public AttributeSelector(String name, boolean namespacePrefixDeclared, String originalNamespacePrefix, String namespaceName, boolean noNamespaceAllowed, int condition, String constraintValue) {
    this.name = name;
    this.namespacePrefixDeclared = namespacePrefixDeclared;
    this.originalNamespacePrefix = originalNamespacePrefix;
    this.namespaceName = namespaceName;
    this.noNamespaceAllowed = noNamespaceAllowed;
    this.condition = condition;
    this.constraintValue = constraintValue;
  }

  /**
   * Increments B on the given object in place and returns that same object, so several selectors
   * can add to one running total.
   */
  public Specificity calculateSpecificity(Specificity specificity) {
    specificity.incrementB();
    return specificity;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("<AttributeSelector");
    // When no namespace is allowed, both namespace fields are left out of the output even if they
    // were set.
    if ( this.noNamespaceAllowed ) {
      sb.append(" noNamespaceAllowed=\"\"");
    } else {
      sb.append(" originalNamespacePrefix=\""); sb.append(this.originalNamespacePrefix); sb.append("\"");
      if ( originalNamespacePrefix != "*" ) {     
	sb.append(" namespaceName=\"");           sb.append(this.namespaceName);           sb.append("\"");
      }
    }
    sb.append(" name=\"");                      sb.append(this.name);                    sb.append("\"");
    // Each code maps to one condition name; for example 4 prints condition="EQUALS".
    switch ( this.condition ) {
    case AttributeSelector.k_PREFIXMATCH: 
      sb.append(" condition=\"PREFIXMATCH\"");
      break;
    case AttributeSelector.k_SUFFIXMATCH:
      sb.append(" condition=\"SUFFIXMATCH\"");
      break;
    case AttributeSelector.k_SUBSTRINGMATCH:
      sb.append(" condition=\"SUBSTRINGMATCH\"");
      break;
    case AttributeSelector.k_EQUALS:    
      sb.append(" condition=\"EQUALS\"");
      break;
    case AttributeSelector.k_INCLUDES:
      sb.append(" condition=\"INCLUDES\"");
      break;
    case AttributeSelector.k_DASHMATCH:
      sb.append(" condition=\"DASHMATCH\"");
      break;
    default:
      break;
    }
    // A null value leaves the constraintValue attribute out entirely.
    if ( this.constraintValue != null ) {
      sb.append(" constraintValue=\""); sb.append(this.constraintValue); sb.append("\"");
    }
    sb.append("/>");
    return sb.toString();
  }

}
