/*
 * Reads or writes a named UPL variable at run time. Names whose namespace URI belongs to the realm
 * namespaces are read from the realm context; all others are read from the parameter stack. Every
 * lookup error is rethrown with the referencing token's position as a prefix.
 */
package de.lanrovia.upcast.upl.ast;

import de.lanrovia.common.Constants;
import de.lanrovia.upcast.c.d.namespace.QualifiedName;
import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.core.Token;
import de.lanrovia.upcast.upl.val.UPLValue;

public class VariableReference extends  Statement
{
	private QualifiedName variable = null;
	private Token owner = null;
	
	public VariableReference(QualifiedName variable, Token owner)
	{
		super(owner);
		this.variable = variable;
		this.owner = owner;
	}

	public UPLValue execute(NodeContext context) throws UPLExecutionException
	{
		UPLValue result = null;
		handleEvents(context);
		return fetchValue(context);
	}
	
	protected UPLValue fetchValue(NodeContext context) throws UPLExecutionException
	{
		UPLValue result = null;
		try
		{
			if ( (variable.getNamespaceUri() != null) 
					&& (Constants.kVarRealmNamespaceNames.contains(variable.getNamespaceUri())) )          // in realm?
			{
				/* if the value has to be looked up in the current realm, 
				 * it is not a parameter and has to be found in the
				 * realm context.
				 */
				result = context.getVariableValue(variable);
				// A missing realm value is null here, whereas the parameter stack returns a value
				// whose isValid is false when it is unset.
				if (result == null)
					throw new UPLExecutionException("The realm variable '" + variable.toString() + "' has not yet a value.");
			}
			else
			{
				/* may be a formal or an automatic variable 
				 */
				result = context.getEnvironment().getParameterStack().getVariable(variable);
				if (result.isValid() == false)
				{
					throw new UPLExecutionException("The parameter/variable '" + variable.toString() + "' has not yet a value.");
				}
			}
		}
		catch(UPLExecutionException e)
		{
			// Both not-yet-set errors above also pass through this catch, so they gain the
			// position prefix too.
			throw new UPLExecutionException(owner.getPosition() + ": " + e.toString());
		}	
		
		return result;
	}

	public UPLValue assignValue(NodeContext context, UPLValue value) throws UPLExecutionException
	{
		try
		{
			// Writes always go through the parameter stack, even for realm-namespace names; the
			// assigned value itself is returned.
			context.getEnvironment().getParameterStack().setVariable(variable, value);
		}
		catch(UPLExecutionException e)
		{
			throw new UPLExecutionException(owner.getPosition() + ": " + e.toString());
		}
		return value;
	}


	public String describe()
	{
		String result = null;
		result = "";
		
		result += "PARAMETER(" + this.variable.toString();
		result += ")";
		return result;
	}
}
