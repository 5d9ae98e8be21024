/*
 * Evaluates a style value by wrapping its text as eval(...) and parsing it, with the property
 * state kept in a static field while the parse runs. On failure it returns null and leaves in
 * static fields the failed flag, the exception and a text labelled as a semantic, exception or
 * syntax error. These fields are reset at each call.
 */
package de.lanrovia.xsl.parser;

import de.lanrovia.xsl.CssValue;
import de.lanrovia.xsl.PropertyState;

import java.io.StringReader;

public class ExpressionEvaluator {

  private static boolean  failed = false;
  private static String   errorText = null;
  private static Exception lastError = null;
  private static PropertyState currentProperty = null;



  public static CssValue evaluate(CssValue aValue, PropertyState aCurrentProperty) {
    CssValue result = null;
    XslParser  parser = null;

    failed = false;
    lastError = null;
    errorText = null;

    try {

      String s = "eval("+aValue.toString()+")";
      parser = new XslParser(new StyleContext2(new StringReader(s)));
      // The state is set before parsing so that getCurrentProperty returns it during the parse. It
      // is not cleared afterwards.
      setCurrentProperty(aCurrentProperty);
      result = (CssValue) parser.parse().value;

    } catch (Exception e) {
      failed = true;
      lastError = e;

      if (e instanceof EvaluationException)
        errorText = "Semantik error: "+e.getMessage()+" in \""+aValue+"\"";
      else if (parser == null || parser.errorMessage.length() == 0)
        errorText = "Exception: "+e.getMessage()+" in \""+aValue+"\"";
      else
        errorText = "Syntax error: "+ parser.errorMessage+" in \""+aValue+"\"";

      System.out.println("exceptionText:" + errorText);

      return null;
    }

    return result;
  }

  public static PropertyState getCurrentProperty() {
    return currentProperty;
  }

  public static void setCurrentProperty(PropertyState aCurrentProperty) {
    currentProperty = aCurrentProperty;
  }
}
