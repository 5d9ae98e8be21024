/*
 * An evaluation error that carries a message text and an integer kind used by try/catch matching.
 * getExceptionTypeNumber maps the type names in catch clauses to kind codes. matches decides
 * whether a thrown kind is caught by a clause's kind, and the generic code kEXCEPTION catches
 * every kind. getMessage and toString both return the stored text.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.util.log.LogEvent;

/*******************************************************************************
 *
 * UPLEvalException
 * 
 ******************************************************************************/

public class UPLEvalException extends UPLException
{
  // Exceptions
  public static int kEXCEPTION_UNKNOWN = 0;
  /**
   * kEXCEPTION is the only code treated as a wildcard by matches. The other codes match only
   * themselves.
   */
  public static int kEXCEPTION = 1;
  public static int kEXCEPTION_USER_DEFINED = 2;
  public static int kEXCEPTION_IO = 3;
  public static int kEXCEPTION_TYPE_CONVERSION = 4;
  public static int kEXCEPTION_EVAL = 5;

  private String text = null;
  /**
   * Always set by a constructor; the message-only constructors use kEXCEPTION_EVAL.
   */
  private int exceptionKind = 0;

  // -------------------------------------------------------------------------
  // Constructors / Destructors
  // -------------------------------------------------------------------------

  public UPLEvalException(String message)
  {
    // Errors raised without an explicit kind count as eval errors, so catch clauses for
    // EvalException or Exception handle them.
    this(message, kEXCEPTION_EVAL);
  }

  public String getMessage()
  {
    return text;
  }

  public UPLEvalException(String text, int exceptionKind)
  {
    super();
    this.text = text;
    this.exceptionKind = exceptionKind;
  }

  public UPLEvalException(LogEvent event)
  {
    this(event.getMessage(), kEXCEPTION_EVAL);
  }

  // -------------------------------------------------------------------------
  // Functions
  // -------------------------------------------------------------------------

  public static boolean matches(int kind, int pattern)
  {
    // Examples: matches(3, 1) is true through the wildcard, matches(3, 5) is false, and matches(1,
    // 3) is false because the wildcard works only as a pattern, not as a thrown kind.
    boolean matches = false;

    if (kind == pattern)
      matches = true;
    else if (pattern == kEXCEPTION)
      matches = true;

    return matches;
  }

  public static int getExceptionTypeNumber(String type)
  {
    // Names are compared exactly, including case. An unknown name gives kEXCEPTION_UNKNOWN, which
    // matches only kind 0. A null type throws a NullPointerException.
    int retval = kEXCEPTION_UNKNOWN;

    if (type.equals("Exception"))
      retval = kEXCEPTION;
    else if (type.equals("IOException"))
      retval = kEXCEPTION_IO;
    else if (type.equals("UserDefinedException"))
      retval = kEXCEPTION_USER_DEFINED;
    else if (type.equals("TypeConversionException"))
      retval = kEXCEPTION_TYPE_CONVERSION;
    else if (type.equals("EvalException"))
      retval = kEXCEPTION_EVAL;

    return retval;
  }

  public String toString()
  {
    return getMessage();
  }

  public int getExceptionKind()
  {
    return exceptionKind;
  }
}
