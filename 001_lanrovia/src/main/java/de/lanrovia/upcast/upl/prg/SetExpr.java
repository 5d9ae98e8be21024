/*
 * Represents a 'set name = prg;' definition whose value is fixed when it is parsed. The
 * constructor evaluates prg once with a null context and caches the result. Every later eval or
 * getValue returns that cached object without evaluating prg again. A program that needs a runtime
 * context fails at that point and is reported as a parse error.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.parser.UPLParsingException;
import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLValue;

/*
 * User Defined Setting
 * 
 * set setName = prg;
 * 
 */

public class SetExpr extends Definition
{
  protected String name = null;
  protected UPLSymbol prgStartSymbol = null;
  protected Prg prg = null;
  /**
   * The cached result of evaluating prg at construction; it may be null if prg returns null.
   */
  protected UPLValue value = null;

  // -------------------------------------------------------------------------
  // Constructors / Destructors
  // -------------------------------------------------------------------------

  public SetExpr(UPLSymbol firstToken, UPLSymbol prgStartSymbol, String name, Prg prg) throws UPLParsingException
  {
    super(firstToken);
    this.name = name;
    this.prgStartSymbol = prgStartSymbol;
    this.prg = prg;

    try
    {
      // Passing null means prg must compute its value without any context. A UPLEvalException
      // becomes a UPLParsingException at the program's start symbol. prg must be non-null here.
      this.value = prg.eval(null);
    }
    catch (UPLEvalException e)
    {
      throw new UPLParsingException(UPLParsingException.k_KNOWN_ERROR, prgStartSymbol, "Value for the setting of '" + name
          + "' could not be calculated without context.");
    }
  }

  // -----------------------------------------------------------------------
  // Attributes
  // -----------------------------------------------------------------------

  public String getName()
  {
    return name;
  }

  public UPLValue eval(Context context) throws UPLEvalException
  {
    UPLValue retval = null;
    obeyBreakpoint(context);
    retval = evalInternal(context);
    return retval;
  }

  protected UPLValue evalInternal(Context context) throws UPLEvalException
  {
    // Returns the same cached object on every call, ignoring context, so anything that changes it
    // through a returned reference also affects every later reader of this setting.
    return value;
  }

  // -----------------------------------------------------------------------------------
  // Dumping
  // -----------------------------------------------------------------------------------

  public String getDebugString()
  {
    String retval = null;
    retval = "\nSET(";
    retval += "name:" + name + "/";
    retval += "prg:";
    if (prg != null)
      retval += prg.getDebugString();
    else
      retval += "";
    if (value != null)
      retval += "/value:" + value.getAsString();
    else
      retval += "";
    retval += ")";
    return retval;
  }

  public UPLValue getValue()
  {
    return value;
  }

  protected UPLValue evalBody(Context context) throws UPLEvalException
  {
    return evalInternal(context);
  }
}
