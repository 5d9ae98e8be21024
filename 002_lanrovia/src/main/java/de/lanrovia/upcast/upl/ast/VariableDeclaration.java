/*
 * Marks a parameter definition as a block-local or sheet variable. StatementList collects these
 * per block, and UPLSheet.bindParameters never overrides them from external parameter values.
 * describe shows only the name and type.
 */
package de.lanrovia.upcast.upl.ast;

import de.lanrovia.upcast.c.d.namespace.QualifiedName;
import de.lanrovia.upcast.upl.core.Token;
import de.lanrovia.upcast.upl.val.UPLValue;

/** This is a variable declaration.
 */
public class VariableDeclaration extends ParameterDef
{
	public VariableDeclaration(Token owner, Token startToken, QualifiedName qualifiedName, int type, Statement defaultValue)
	{
		super(owner, startToken, qualifiedName, type, defaultValue);
	}


	public String describe()
	{
		String result = null;
		result = "";

		result += "VARIABLEDEF(";		
			result += "qualifiedName:'" + this.qualifiedName + "'";
			result += ", type:'" + UPLValue.getTypeName(this.type) + "'";

		result += ")";
		return result;
	}
}
