package de.lanrovia.util.css;

import java.util.Vector;

/**
 * This class supplies tokens from a section of an existing vector of tokens.
 *
 */

public class CssTokenManagerB extends CssTokenManager {
  private Vector tokenVector = null;

  private int    currentTokenVectorPosition = 0;
  private int    endTokenVectorPosition     = 0;
  private int    tokenVectorLength          = 0;



  /**
   * Initializes this object.
   *
   * @param tokenVector a vector of tokens (CssToken)
   * @param startPos start of input tokens
   * @param endPos end offset of input
   */
  public void manage(Vector tokenVector, int startPos, int endPos) {
    this.tokenVector                = tokenVector;
    // Starts one before startPos, so the pre-increment in nextToken returns startPos first.
    this.currentTokenVectorPosition = startPos - 1;
    this.endTokenVectorPosition     = endPos;
    this.tokenVectorLength          = tokenVector.size();
  }


  /**
   * Returns the next token or dynamically creates an EOF if the end of the section is reached
   *
   * @return the next token in the vector or an EOF token
   */
  public CssToken nextToken() {
    // endPos is exclusive: with startPos 2 and endPos 5, tokens 2, 3 and 4 are returned, then a
    // new EOF on every later call.
    if (currentTokenVectorPosition < endTokenVectorPosition - 1) {
      return (CssToken) tokenVector.elementAt(++currentTokenVectorPosition);
    } else {
      return new CssToken(CssToken.EOF, null);
    }
  }

  protected void setComment(String comment) {
    // unused
    
  }
}
