package de.lanrovia.upcast.upl.ast;

import de.lanrovia.upcast.c.d.namespace.QualifiedName;
import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.core.Token;
import de.lanrovia.upcast.upl.prg.UPLEvalException;
import de.lanrovia.upcast.upl.util.Parameter;
import de.lanrovia.upcast.upl.val.UPLValue;

/** A parameter definition of a function. */
public class ParameterDef
extends ScopedStatement
{
	////
	//// Attributes
	////

	/** Location */
	protected Token location = null;

	/** Qualified name of the parameter as it is to be defined */
	protected QualifiedName qualifiedName = null;

	/** Type of this parameter */
	protected int type = UPLValue.kTYPE_UNKNOWN;

	/** Default value to use when no argument is given (optional, may be null) */
	protected Statement defaultValue = null;

	////
	//// Construction
	////

	/** Create a parameter definition */
	public ParameterDef(
		Token p_source,
		Token p_location,
		QualifiedName p_qualifiedName,
		int p_type,
		Statement p_default
	)
	{
		super(p_source);
		location = p_location;
		qualifiedName = p_qualifiedName;
		type = p_type;
		// A null default is allowed; evaluateDefault then creates a value from the type.
		defaultValue = p_default;
	}

	////
	//// Attribute access
	////

	/** Return the parameters location within the source */
	public Token getLocation()
	{
		return location;
	}

	/** Return the parameters qualified name */
	public QualifiedName getQualifiedName()
	{
		return qualifiedName;
	}

	/** Return the parameters type */
	public int getType()
	{
		// This is the numeric type index, which UPLValue.getTypeName turns into a name.
		return type;
	}

	////
	//// Interpretation
	////

	/** Interprete this parameter definition in order to get the default value. */
	@Override
	public UPLValue execute(NodeContext p_context)
	throws UPLExecutionException
	{
		UPLValue l_result = null;
		handleEvents(p_context);
		l_result = evaluateDefault(p_context);
		return l_result;
	}

	/** Interprete this parameter definition in order to get the default value.
	* Without a default statement, a value is created for the parameter type.
	*/
	protected UPLValue evaluateDefault(NodeContext p_context)
	throws UPLExecutionException
	{
		UPLValue l_result = null;
		if (defaultValue != null) {
			// The default statement runs in the given context on every call to execute. Its value
			// is not cached.
			l_result = defaultValue.execute(p_context);
		}
		else {
			// Without a default, every call creates a new value of the declared type.
			try {
				l_result = Parameter.getDefaultValue(type, false);
			} catch (UPLEvalException e) {
				throw new UPLExecutionException(e.getMessage(), e.getExceptionKind());
			}
		}
		return l_result;
	}

	////
	//// Reflection
	////

	/** Described this parameter definition */
	@Override
	public String describe()
	{
		String l_result = null;

		// The description lists only the name and type. The default and location are left out.
		l_result = "\nPARAMETERDEF(" +
		           "qualifiedName:'" + qualifiedName + "'";
		l_result += ", type:'" + UPLValue.getTypeName(type) + "'";
		l_result += ")";

		return l_result;
	}
}
