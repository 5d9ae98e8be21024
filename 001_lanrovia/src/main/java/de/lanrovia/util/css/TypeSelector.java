/*
 * Element-name selector that carries the namespace prefix as written, whether the name is
 * restricted to no namespace, and the namespace the prefix resolved to. It adds one to the C count
 * of specificity. toString prints either the no-namespace marker or the written prefix, followed
 * by the resolved namespace unless the prefix is the "*" literal.
 */
package de.lanrovia.util.css;

//  [namespace_prefix  '|']? element_name
public class TypeSelector extends SimpleSelector {

  private String elementName = null;

// This is what is in the CSS:
  boolean namespacePrefixDeclared = false;
// This is what the selector says
  boolean noNamespaceAllowed = false;
  private String originalNamespacePrefix = null;
// This is the resolved namespace
  private String namespaceName = null;

  public TypeSelector(String _elementName, boolean _namespacePrefixDeclared, boolean _noNamespaceAllowed, String _originalNamespacePrefix, String _namespaceName) {
    super();
    elementName = _elementName;
    namespacePrefixDeclared = _namespacePrefixDeclared;
    noNamespaceAllowed = _noNamespaceAllowed;
    originalNamespacePrefix = _originalNamespacePrefix;
    namespaceName = _namespaceName;
  }

  /**
   * Called by SimpleSelectorSequence in list order; it mutates the tally passed in and returns it.
   */
  public Specificity calculateSpecificity(Specificity sp) {
    sp.incrementC();
    return sp;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("<TypeSelector");
    // When noNamespaceAllowed is true, neither the prefix nor the resolved namespace is printed,
    // whatever they hold.
    if(noNamespaceAllowed) {
      sb.append(" noNamespaceAllowed=\"\"");
    } else {
      sb.append(" originalNamespacePrefix=\"");
      sb.append(originalNamespacePrefix);
      sb.append("\"");
      if(originalNamespacePrefix != "*") {  // reference comparison with the shared "*" string
        sb.append(" namespaceName=\"");
        sb.append(namespaceName);
        sb.append("\"");
      }
    }  
    sb.append(" name=\"");
    sb.append(elementName);
    sb.append("\" />");
    return sb.toString();
  }
}
