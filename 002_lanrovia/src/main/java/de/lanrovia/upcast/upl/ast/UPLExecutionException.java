/*
 * Carries a UPL runtime error message together with a numeric exception kind; catch clauses
 * compare kinds to decide whether they handle an error. The kind defaults to kEXCEPTION_EVAL.
 * toString returns only the message, so callers can prefix positions when rewrapping.
 */
package de.lanrovia.upcast.upl.ast;

import de.lanrovia.util.log.LogEvent;

public class UPLExecutionException extends de.lanrovia.upcast.upl.prg.UPLEvalException
{
	// Exception Type
	public static int kEXCEPTION_UNKNOWN = 0;
	public static int kEXCEPTION = 1;
	public static int kEXCEPTION_USER_DEFINED = 2;
	public static int kEXCEPTION_IO = 3;
	public static int kEXCEPTION_TYPE_CONVERSION = 4;
	public static int kEXCEPTION_EVAL = 5;

	private String message = null;
	private int exceptionKind = 0;
	
	public UPLExecutionException(String message)
	{
		this(message, kEXCEPTION_EVAL);
	}
	
	public String getMessage()
	{
		return message;
	}
	
	public UPLExecutionException(String message, int exceptionKind)
	{
		super(message, exceptionKind);
		this.exceptionKind = exceptionKind;
		this.message = message;
	}

	public UPLExecutionException(LogEvent entry)
	{
		this(entry.getMessage(), kEXCEPTION_EVAL);
	}
	
	/**
	 * A catch matches its own kind, or any kind when it names the generic kEXCEPTION. For example,
	 * matches(3, 1) is true, matches(3, 5) is false and matches(1, 3) is false.
	 */
	public static boolean matches(int exception_kind, int catch_exception_kind)
	{
		boolean result = false;
		if (exception_kind == catch_exception_kind)
			return true;
		if (catch_exception_kind == kEXCEPTION) // catch exception
			return true;
		return result;
	}
	
	/**
	 * Names are compared exactly and case-sensitively; any other name maps to kEXCEPTION_UNKNOWN
	 * (0).
	 */
	public static int getExceptionTypeNumber(String exceptionTypeName)
	{
		if (exceptionTypeName.equals("Exception"))
			return kEXCEPTION;
		if (exceptionTypeName.equals("IOException"))
			return kEXCEPTION_IO;
		if (exceptionTypeName.equals("UserDefinedException"))
			return kEXCEPTION_USER_DEFINED;
		if (exceptionTypeName.equals("TypeConversionException"))
			return kEXCEPTION_TYPE_CONVERSION;
		if (exceptionTypeName.equals("EvalException"))
			return kEXCEPTION_EVAL;
		
		return kEXCEPTION_UNKNOWN;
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
