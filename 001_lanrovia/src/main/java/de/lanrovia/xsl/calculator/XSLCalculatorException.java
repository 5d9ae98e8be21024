package de.lanrovia.xsl.calculator;

/**
 * The is a special exception for the calculator.
 * @see Calculator
 **/

public class XSLCalculatorException extends Exception {

  private String exceptionText = null;

  /**
   * The text is kept here and returned by getMessage.
   */
  public XSLCalculatorException (String errorstr) {

    exceptionText = errorstr;

  }

  public String getMessage () {

    return exceptionText;

  }

}
