/*
 * Checked exception that holds its own message text and returns it from getMessage.
 */
package de.lanrovia.xsl.parser;

public class EvaluationException extends Exception {

  private String message = null;

  public EvaluationException(String t) {

    message = t;

  }

  @Override
  public String getMessage() {
    return message;
  }
}
