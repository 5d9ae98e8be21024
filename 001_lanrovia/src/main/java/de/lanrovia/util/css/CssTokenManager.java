package de.lanrovia.util.css;

/**
 * This abstract class contains an abstract method for getting the next CssToken.
 *
 */
public abstract class CssTokenManager {

  /**
   * nextToken supplies tokens in order; setComment receives comment text found while tokenizing.
   */
  public abstract CssToken nextToken();
  
  protected abstract void setComment(String comment);

}
