/*
 * Universal selector whose kind code tells whether it was implied, matches all elements, elements
 * in a namespace or elements without one; it also keeps the written prefix and the namespace it
 * resolved to. It inherits SimpleSelector's calculateSpecificity, so it adds nothing to the
 * specificity tally. toString prints a description of the kind, and only the in-namespace kind
 * adds prefix and resolved-name attributes.
 */
package de.lanrovia.util.css;

public class UniversalSelector extends SimpleSelector {

  public final static int k_UNKNOWN                 = 0;
  public final static int k_IMPLIED                 = 1;
  public final static int k_ALL_ELEMENTS            = 2;
  public final static int k_ELEMENTS_IN_NAMESPACE   = 3;
  public final static int k_ELEMENTS_WITHOUT_NAMESPACE= 4;

  private int kind = k_UNKNOWN;

// This is what is in the CSS:
  boolean namespacePrefixDeclared = false;
// This is what the selector says
  private String originalNamespacePrefix = null;
// This is the resolved namespace
  private String namespaceName = null;

  public UniversalSelector(int _kind, boolean _namespacePrefixDeclared, String _originalNamespacePrefix, String _namespaceName) {
    super();
    kind = _kind;
    namespacePrefixDeclared = _namespacePrefixDeclared;
    originalNamespacePrefix = _originalNamespacePrefix;
    namespaceName = _namespaceName;
  }

  /**
   * Callers can use this to tell an implied universal selector from an explicit one, which
   * toString does not distinguish.
   */
  public int getKind() {
    return kind;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("<UniversalSelector");
    sb.append(" kind=\"");
    // k_IMPLIED and k_ALL_ELEMENTS print the same text, so the printed output alone cannot tell
    // them apart.
    switch(kind) {
      case k_IMPLIED                 : sb.append("all elements\"");                                       break;
      case k_ALL_ELEMENTS            : sb.append("all elements\"");                                       break;
      // The resolved namespace follows only when the prefix reference differs from the "*"
      // literal, e.g. a prefix of svg prints both the originalNamespacePrefix and namespaceName
      // attributes.
      case k_ELEMENTS_IN_NAMESPACE   : sb.append("elements with namespace\"");
                                       sb.append(" originalNamespacePrefix=\"");
                                       sb.append(originalNamespacePrefix);
                                       sb.append("\"");
                                         if(originalNamespacePrefix != "*") {  // reference comparison with the shared "*" string
                                            sb.append(" namespaceName=\"");
                                            sb.append(namespaceName);
                                            sb.append("\"");
                                         }                                                              break;
      case k_ELEMENTS_WITHOUT_NAMESPACE: sb.append("elements without a namespace\"");                   break;
    }  // switch
    sb.append("/>");
    return sb.toString();
  }  // toString
}
