/*
 * Pseudo-class of kind k_LANGUAGE holding a language code string; specificity comes from
 * PseudoClass, and toString prints the code but not the name.
 */
package de.lanrovia.util.css;

// LANG_SYM S* IDENT S* ')'
public class PseudoClassLang extends PseudoClass {
	
  private String languageCode = null;
  
  public PseudoClassLang(String _name, String _languageCode) {
    super(_name, k_LANGUAGE);
    languageCode = _languageCode;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("<PseudoClassLang");
    sb.append(" code=\"");
    sb.append(languageCode);
    sb.append("\"/>");
    return sb.toString();
  }
}
