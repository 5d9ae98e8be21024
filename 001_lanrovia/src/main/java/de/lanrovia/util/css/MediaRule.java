/*
 * Holds an @media rule: either the media names and nested rule sets, or, through the error
 * constructor, a parsing exception and the raw tokens handed to AtRule.
 */
package de.lanrovia.util.css;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class contains data for the @media rule of the css.
 *
 */

public class MediaRule extends AtRule {
  private Vector medias      = null;
  private Vector ruleSets    = null;

  public MediaRule(CssParsingException cssParsingException, Vector tokens) {
    super(cssParsingException, tokens);
  }


  public MediaRule(Vector medias, Vector ruleSets) {
    this.medias   = medias;
    this.ruleSets = ruleSets;
  }


  public String toString() {
    StringBuffer sb = new StringBuffer();
    
    // Branches on the inherited error flag; the error constructor leaves medias and ruleSets null,
    // so that case has to take the errorString path.
    if (!error) {
      boolean first = true;
      
      sb.append("\n<MediaRule medias=\"");
  
      Enumeration enumeration  = medias.elements();
  
      while (enumeration.hasMoreElements()) {
        String media = (String)enumeration.nextElement();
  
        // Joins media names with single spaces: screen and print give medias="screen print", and
        // an empty list gives medias="".
        if (!first) {
          sb.append(" ");
        } else {
          first = false;
        }
  
        sb.append(media);
      }
  
      sb.append("\">");
  
  
      enumeration  = ruleSets.elements();
  
      while (enumeration.hasMoreElements()) {
        sb.append(((RuleSet)enumeration.nextElement()).toString());
      }
  
      sb.append("\n</MediaRule>");
    } else {
      sb.append(errorString("MediaRule"));
    }
    
    return sb.toString();

  }


}
