package de.lanrovia.upcast.upl.ast;

import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.core.Token;
import de.lanrovia.upcast.upl.val.UPLBool;
import de.lanrovia.upcast.upl.val.UPLColor;
import de.lanrovia.upcast.upl.val.UPLId;
import de.lanrovia.upcast.upl.val.UPLList;
import de.lanrovia.upcast.upl.val.UPLNull;
import de.lanrovia.upcast.upl.val.UPLNumeric;
import de.lanrovia.upcast.upl.val.UPLString;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.upl.val.UPLVoid;
import de.lanrovia.upcast.c.d.namespace.QualifiedName;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Vector;

/**
 * Container for a UPL global (scoped) function definitions.
 *
 */
public class FunctionDefinition extends ScopedStatement
{
	/** Placeholder for the function's position in the code. */
	protected Token position = null;

	/** Placeholder for the function's name. */
	protected QualifiedName identifier = null;

	/** Unique key for this function name signature. */
	protected String key = null;

	/** Placeholder for the function's body statements. */
	protected StatementList body = null;

	/** Placeholder for the Java class defining the method if body is null. */
	protected String javaClass = null;

	/** Placeholder for the function's number of parameters. */
	protected int paramCount = 0;

	/** Placeholder for the function's parameter types. */
	protected int[] paramTypes = null;

	/** Placeholder for the function's parameter names. */
	protected QualifiedName[] paramNames = null;

	/** The function's signature built from its parameter types. */
	protected String signature = null;

	/** List of arguments at function invocation. */
	protected ArgumentList arguments = null;

	/** Type of value the function returns. */
	private int returnType = UPLValue.kTYPE_UNKNOWN;

	/** Placeholder for the function caller's position in the code. */
	private Token callerPosition = null;

	/**
	 * Creates a function from the given parameters.
	 *
	 * @param scopePosition Position of the scope (curly brackets) in the UPL file.
	 * @param position Position of the declaration in the UPL file.
	 * @param name Name of the callable function.
	 * @param returnType The function's return type.
	 * @param params The function's formal parameters, as pairs of name and type.
	 */
	public FunctionDefinition(Token scopePosition, Token position, QualifiedName name,
			int returnType, Vector params)
	{
		// The scope position goes to the superclass; the declaration position is kept separately
		// for messages.
		super(scopePosition);

		this.returnType = returnType;
		this.position = position;
		this.identifier = name;
		this.body = null;
		// params alternates name and Integer type, so it holds two entries per parameter.
		this.paramCount = (params.size() / 2);
		this.paramTypes = new int[this.paramCount];
		this.paramNames = new QualifiedName[this.paramCount];
		this.signature = "";
		for (int i = 0; i < params.size(); i = i + 2)
		{
			// Even indices hold the name, odd indices the type of the same parameter.
			this.paramTypes[i / 2] = ((Integer) params.elementAt(i + 1)).intValue();
			this.paramNames[i / 2] = ((QualifiedName) params.elementAt(i));
			if (i > 0)
				this.signature = this.signature + "_";
			// Type names are joined by underscores: parameters whose type names are int and str
			// give the signature int_str. Without parameters the signature is empty.
			this.signature = this.signature + UPLValue.getTypeName(this.paramTypes[i / 2]);
		}
		// The key combines expanded name and signature, so definitions with the same name but
		// different parameter types get different keys; with no parameters the key ends with "_".
		this.key = this.identifier.getExpandedName() + "_" + this.signature;
	}

	/**
	 * Adds the function's statement list.
	 *
	 * @param statements
	 *          Statement list for this function.
	 */
	public void addEventListener(StatementList statements)
	{
		// Once a body is set, execute runs these statements instead of the Java method.
		this.body = statements;
	}

	/**
	 * Sets the Java class implementing the functionality of this function.
	 *
	 * @param className
	 *          Fully qualified package and class name implementing the functionality of this function.
	 */
	public void setJavaClass(String className)
	{
		this.javaClass = className;
	}

	/**
	 * Returns the function's name (without arguments).
	 *
	 * @return Name of the function
	 */
	public String getName()
	{
		return this.identifier.getExpandedName();
	}

	/**
	 * Sets the functions argument list for later evaluation in {@link FunctionDefinition#execute(NodeContext)}
	 *
	 * @param arguments List of given arguments to use with function invocation.
	 */
	public void setArguments(ArgumentList arguments)
	{
		// The arguments are stored on the definition; invokeJavaMethod reads their values from the
		// list's last evaluation, so the list must have been executed first.
		this.arguments = arguments;
	}

	/**
	 * Executes a function.
	 *
	 * Invokes either a predefined UPL statement list or a Java class Method (if no statementList set)
	 *
	 * @param nodes {@link NodeContext} stack of elements above this.
	 *
	 * @return {@link UPLValue} Return object of this execution.
	 *         <br>This value should be evaluated by the caller.
	 */
	@Override
	public UPLValue execute(NodeContext nodes) throws UPLExecutionException
	{
		UPLValue result = null;

		/* Return type kTYPE_VALUE accepts any value, return type kTYPE_VOID is void. */
		if (this.body == null)
		{
			// Java path: unless the return type is kTYPE_VALUE, the value's type must equal the declared one
			// exactly.
			result = invokeJavaMethod();
			if ((this.returnType != UPLValue.kTYPE_VALUE)&&(this.returnType != result.getType()))
			{
				throw new UPLExecutionException(callerPosition.getPosition() + ": Expected type '"
							+ UPLValue.getTypeName(this.returnType) + "' for value returned by function defined at " + position.getPosition()
							+ ". Got type '" + result.getTypeName() + "' instead (value:" + result.getAsUPL() + ").");
			}
		}
		else
		{
			// The declared return type is pushed while the body runs; the messages below read it
			// back with peekIndex.
			nodes.pushIndex(this.returnType);
			result = body.execute(nodes);
			// A result not flagged as a return value whose type differs means the body ended
			// without a return; kTYPE_VALUE, or a matching type, passes.
			if ((!result.isReturnValue())&&(this.returnType != UPLValue.kTYPE_VALUE)&&(this.returnType != result.getType()))
			{
				// callerPosition is null unless setCallerPosition was called; then the message
				// carries no caller position.
				if(callerPosition != null)
				{
					throw new UPLExecutionException(callerPosition.getPosition() + ": Expected type '"
								+ UPLValue.getTypeName(nodes.peekIndex()) + "' for value returned by function defined at " + position.getPosition()
								+ ". Got nothing instead.");
				}
				else
				{
					throw new UPLExecutionException("Expected type '"
								+ UPLValue.getTypeName(nodes.peekIndex()) + "' for value returned by function defined at " + position.getPosition()
								+ ". Got nothing instead.");
				}
			}
			// Void functions discard whatever the body produced.
			if (this.returnType == UPLValue.kTYPE_VOID) result = new UPLVoid("Void functions return no value.");

			nodes.popIndex();
		}

		return result;
	}

	/**
	 * Invokes a Java method implementing the functionality or this function.
	 *
	 * @return {@link UPLValue} Return object of this function execution.
	 *         <br>This value should be evaluated by the caller.
	 */
	public UPLValue invokeJavaMethod() throws UPLExecutionException
	{
		/* Java class to load implementing the functionality */
		Class theClass = null;

		try
		{
			// The class is loaded by name on every call.
			theClass = Class.forName(this.javaClass);
		}
		catch (ClassNotFoundException e)
		{
			throw new UPLExecutionException(this.position.getPosition() + ": Java class '" + this.javaClass
					+ "' not found.");
		}

		/* Java method to invoke, containing the functionality */
		Method theMethod = null;

		try
		{
			// The lookup uses the identifier's local name and the classes from getParamClasses, so
			// the Java parameter types must match exactly; a type 6 parameter needs a UPLNumeric
			// parameter. getDeclaredMethod finds only methods declared in that class itself, not
			// inherited ones.
			theMethod = theClass.getDeclaredMethod(this.identifier.getLocalName(), this.getParamClasses());
		}
		catch (SecurityException e)
		{
			throw new UPLExecutionException(this.position.getPosition()
					+ ": SecurityException occured while loading method '"
					+ this.identifier.getLocalName() + "' from Java class '" + this.javaClass
					+ "'.");
		}
		catch (NoSuchMethodException e)
		{
			throw new UPLExecutionException(this.position.getPosition() + ": No such method '"
					+ this.identifier.getLocalName() + "' with Signature '"
					+ this.getSignature() + "' in Java class '" + this.javaClass + "' found.");
		}

		// Only static methods are accepted, because invoke is called below with a null receiver.
		if (!Modifier.isStatic(theMethod.getModifiers()))
		{
			throw new UPLExecutionException(this.position.getPosition() + ": Method '"
					+ this.identifier.getLocalName() + "' with Signature '"
					+ this.getSignature() + "' in Java class '" + this.javaClass
					+ "' is not static.");
		}

		/* Wrap arguments into an object array suitable for the java method's invocation */
		Object[] methodArgs = new Object[this.arguments.size()];
		// The argument count comes from the argument list, not from paramCount; a mismatch
		// surfaces as an IllegalArgumentException from invoke.
		for (int i = 0; i < this.arguments.size(); i++)
		{
			methodArgs[i] = this.arguments.getValue(i);
		}

		/* Object returned by the function call - needs transformation to UPLValue */
		Object javaResult = null;

		try
		{
			// For return type kTYPE_VOID the Java method must return null; for any other type it must
			// return a UPLValue.
			javaResult = theMethod.invoke(null, methodArgs);
			if (this.returnType != UPLValue.kTYPE_VOID)
			{
				if (javaResult == null)
				{
					throw new UPLExecutionException(this.callerPosition.getPosition() + ": Java method defined at "
							+ this.position.getPosition() + " did not return a result.");
				}
				else if (javaResult instanceof UPLValue)
				{
					UPLValue theResult = ((UPLValue)javaResult);
					// The value is flagged as a return value, like the UPLVoid produced for void
					// methods below.
					theResult.setReturnValue(true);
					return theResult;
				}
				else
				{
					throw new UPLExecutionException(this.callerPosition.getPosition() + ": Java method defined at "
							+ this.position.getPosition() + " did not return a result of type UPLValue (or a subclass).");
				}
			}
			else
			{
				/* Function must not return a value. */
				if (javaResult != null)
				{
					throw new UPLExecutionException(this.callerPosition.getPosition() + ": Java method defined at "
							+ this.position.getPosition() + " returns a result but is declared as void.");
				}
				else
				{
					/* Must still return an object */
					UPLValue theResult = new UPLVoid("Void functions return no value.");
					theResult.setReturnValue(true);
					return theResult;
				}
			}
		}
		catch (UPLExecutionException e)
		{
			// Own errors are rethrown unchanged so that the generic handler below does not wrap
			// them again.
			throw (e);
		}
		catch (IllegalArgumentException e)
		{
			throw new UPLExecutionException(this.callerPosition.getPosition() + ": Java method defined at "
							+ this.position.getPosition() + ": throws IllegalArgumentException: "
							+ e.getCause());
		}
		catch (IllegalAccessException e)
		{
			throw new UPLExecutionException(this.callerPosition.getPosition() + ": Java method defined at "
							+ this.position.getPosition() + ": throws IllegalAccessException: "
							+ e.getCause());
		}
		catch (InvocationTargetException e)
		{
			// The exception thrown inside the Java method is available through getCause.
			throw new UPLExecutionException(this.callerPosition.getPosition() + ": Java method defined at "
							+ this.position.getPosition() + ": throws InvocationTargetException: "
							+ e.getCause());
		}
		catch (Exception e)
		{
			// Any other exception, such as a runtime error inside the lookup of arguments, is
			// wrapped with its toString text.
			throw new UPLExecutionException(this.callerPosition.getPosition() + ": Java method defined at "
							+ this.position.getPosition() + ": throws " + e.toString());
		}
	}

	@Override
	public String describe()
	{
		String result = "";

		result = "\nFUNCTIONDEF(";
		if (identifier != null)
			result = result + "name:'" + this.identifier.getExpandedName() + "'";
		result = result + "/param#:" + getParamCount();
		result = result + "/signature:" + this.signature;
		if (paramNames != null)
			result = result + "/paramNames:" + formatParamNames();
		if (body != null)
			result = result + "/body:" + body.describe() + ")";

		return result;
	}

	/**
	 * Compares the given function with a list of arguments for (sub)type compatibility. If the function takes arguments like (int a, String b)
	 * then arguments of types
	 * [ int, String ], [ bool, lst ] etc. are discarded as immediate mismatches.
	 *
	 * @param args Actual arguments for the function to be checked
	 *
	 * @return Rating of how good the function matches the given arguments.
	 *         <ul>
	 *         <li><strong>-1:</strong> mismatch for one or more parameters</li>
	 *         <li>0&nbsp;.. n:&nbsp;&nbsp; Cumulated rating indicating perfect match or not</li>
	 *         </ul>
	 */
	public int matchScore(ArgumentList args)
	{
		int result = 0;

		// For the parameter count the score-functions functions as a match checking function as well.
		// So we need "params.length" not "min(params.length, args.length)" as range
		if (args.size() != this.paramTypes.length)
			return -1;
		for (int i = 0; i < this.paramTypes.length; i++)
		{
			// Ratings are summed, so ratings 0 and 2 give 2; a single -1 makes the whole result
			// -1, whatever was summed before.
			int score = UPLValue.matchRating(this.paramTypes[i], args.getValue(i).getType());

			if (score == -1)
			{
				result = -1;
				break;
			}
			else
			{
				result = result + score;
			}
		}
		return result;
	}

	/**
	 * Returns this function's return type.
	 *
	 * @return UPL value type the function returns.
	 */
	public int getReturnType()
	{
		return this.returnType;
	}

	/**
	 * Returns the function's parameter counter.
	 *
	 * @return Number of function parameters.
	 */
	public int getParamCount()
	{
		return this.paramCount;
	}

	/**
	 * Returns the function's parameter types.
	 *
	 * @return Array of function's parameter UPL value types.
	 */
	public int[] getParamTypes()
	{
		// The internal array is returned directly, so changes made by callers change this
		// definition.
		return this.paramTypes;
	}

	/**
	 * Returns the Classes for the function's arguments. E.g. int gets to {@link UPLNumeric}
	 *
	 * @return Array of corresponding UPL classes for (java) methods
	 */
	public Class[] getParamClasses()
	{
		Class[] result = null;
		if (this.paramTypes.length == 0)
		{
			result = new Class[0];
		}
		else
		{
			result = new Class[this.paramTypes.length];
		}
		for (int i = 0; i < this.paramTypes.length; i++)
		{
			// Types kTYPE_VALUE to kTYPE_LIST map to value classes; any other type leaves a null entry in the array.
			switch (this.paramTypes[i])
			{
			case UPLValue.kTYPE_VALUE:
				result[i] = UPLValue.class;
				break;
			case UPLValue.kTYPE_NULL:
				result[i] = UPLNull.class;
				break;
			case UPLValue.kTYPE_ID:
				result[i] = UPLId.class;
				break;
			case UPLValue.kTYPE_STRING:
				result[i] = UPLString.class;
				break;
			case UPLValue.kTYPE_NUMERIC:
				result[i] = UPLNumeric.class;
				break;
			case UPLValue.kTYPE_BOOL:
				result[i] = UPLBool.class;
				break;
			case UPLValue.kTYPE_COLOR:
				result[i] = UPLColor.class;
				break;
			case UPLValue.kTYPE_LIST:
				result[i] = UPLList.class;
				break;

			}
		}

		return result;
	}

	/**
	 * Returns the (local) names of the function's parameters.
	 *
	 * @return Array of function's parameter names.
	 */
	public QualifiedName[] getParamNames()
	{
		return this.paramNames;
	}

	/**
	 * Returns the starting position of this function's definition.
	 *
	 * @return Start position in the function's code.
	 */
	public Token getPosition()
	{
		return this.position;
	}

	/**
	 * Returns the function's unique key consisting of the name plus parameter signature.
	 *
	 * @return Name + signature of this function.
	 */
	public String getKey()
	{
		return this.key;
	}

	/**
	 * Returns the function's signature, i.e. all parameter types delimited by underscores.
	 * <br>Example: <code>int_str_col</code>
	 *
	 * @return Signature of this function.
	 */
	public String getSignature()
	{
		return this.signature;
	}

	/**
	 * Returns all formal parameter names, delimited by blanks.
	 *
	 * @return Delimited list of parameter names.
	 */
	public String formatParamNames()
	{
		StringBuffer result = new StringBuffer();
		int i = 0;
		while (i < this.paramNames.length)
		{
			if (i > 0)
				result.append(" ");
			// Each name is quoted and separated by a blank, so names a and b give 'a' 'b'.
			result.append("'" + this.paramNames[i] + "'");
			i++;
		}
		return result.toString();
	}

	/**
	 * Sets the caller Token for more detailed error reporting.
	 *
	 * @param newCallerPosition Token containing the function call position
	 */
	public void setCallerPosition(Token newCallerPosition)
	{
		this.callerPosition = newCallerPosition;
	}

	@Override
	public String toString()
	{
		return "FunctionDef:" + this.identifier.getExpandedName();
	}
}
