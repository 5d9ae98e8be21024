/*
 * Evaluates an expression Value by wrapping its text as eval(...), scanning and parsing that text,
 * and returning the parser's result. Failures are caught, not thrown: calculate returns null and
 * records the exception and a message in static fields that the getters read. The context passed
 * in is stored statically before parsing.
 */
package de.lanrovia.xsl.calculator;

import de.lanrovia.xsl.Context;
import de.lanrovia.xsl.Value;
import de.lanrovia.xsl.parser.XslParser;

import java.io.StringReader;

/**
  * Just for easier calling the Parser
  */
 
public class Calculator {

    /**
     * Static, so they hold the outcome of the latest calculate call from any caller, which the
     * instance getters report.
     */
    private static boolean exceptionOccured = false;
    private static String exceptionText = null;
    private static Exception exception = null;
    private static Context context = null;

    // PRE: vv is a valid X expression to be calculated
    // POST: parses X expression and returns the result value
    public static Value calculate (Value vv, Context context) {
        // Cleared first so a success does not report an earlier failure.
        exceptionOccured = false;
        exception = null;
        exceptionText = null;
        XslParser parser = null;
        Object o = null;
        Value v = null;
        try
              {
              // E.g. a value printing as 1+2 is parsed as eval(1+2).
              String vs = "eval("+vv.toString()+")";
              parser = new XslParser(new XSLScanner(new StringReader(vs)));

              // The parameter shadows the static field, so this stores the caller's context before
              // parse() runs.
              setContext(context);
              v = (Value)(parser.parse()).value;
              }
              catch (Exception e) // Exceptions, Syntax Errors
              {
                    exceptionOccured = true;
                    exception = e;

                    // Message order: calculator exceptions first, then a plain message when there
                    // is no parser or it recorded no error text, otherwise the parser's syntax
                    // message.
                    if (e instanceof XSLCalculatorException)
                      {
                      exceptionText = "Semantik error: "+e.getMessage()+" in \""+vv+"\"";
                      }
                    else
                      if (parser == null || parser.errorMessage.length () == 0)
                        {
                        exceptionText = "Exception: "+e.getMessage()+" in \""+vv+"\"";
                        }
                      else
                        {
                        //
                        // Syntax error:
                        //
                        exceptionText = "Syntax error: "+parser.errorMessage+" in \""+vv+"\"";
                        }
                    System.out.println("exceptionText:"+exceptionText);
                    v = null;
              }
        return(v);
        }

    public boolean isExceptionOccured()
      {
      return(exceptionOccured);
      }

    public String getExceptionText()
      {
      return(exceptionText);
      }

    public Exception getException()
      {
      return(exception);
      }

    public static Context getContext () {
        return context;
    }

    public static void setContext (Context aContext) {
        context = aContext;
    }
}
