/*
 * Checked exception for property errors. The message is held in its own field and returned by
 * getMessage.
 */
package de.lanrovia.xsl;

public class XslException extends Exception {

  private String message = null;

  public XslException(String message) {
    super();
    this.message = message;
  }

  @Override
  public String getMessage() {
    return message;
  }

}
