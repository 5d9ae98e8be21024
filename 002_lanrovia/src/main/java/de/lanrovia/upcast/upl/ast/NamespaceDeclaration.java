/*
 * Represents a namespace prefix declaration in a UPL sheet's syntax tree. Its effect happens while
 * parsing: the constructor registers the prefix and name with the owner token's context. Executing
 * the node only handles pending events and yields null.
 */
package de.lanrovia.upcast.upl.ast;

import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.core.Token;
import de.lanrovia.upcast.upl.val.UPLValue;

public class NamespaceDeclaration extends ScopedStatement
{
	protected String namespacePrefix = null;
	protected String namespaceName = null;
	protected Token owner = null;
	
	public NamespaceDeclaration(Token owner, 
									String namespacePrefix, 
									String namespaceName,
									Token problem)
	{
		super(owner);

		this.namespacePrefix = namespacePrefix;
		this.namespaceName = namespaceName;
		this.owner = problem;
		
		// Registration happens during construction, so later name resolution sees the prefix
		// before any statement runs.
		owner.getContext().declareNamespace(namespacePrefix, namespaceName, owner);
	}

	public UPLValue execute(NodeContext context) throws UPLExecutionException
	{
		UPLValue result = null;
		handleEvents(context);
		return fetchValue(context);
	}
	
	protected UPLValue fetchValue(NodeContext context) throws UPLExecutionException
	{
		return null;
	}

	public String describe()
	{
		String result = null;
		result = "";
		result += "\n" + "NAMESPACE(" + "namespacePrefix:'" + this.namespacePrefix + "'/" + "namespaceName:'" + this.namespaceName + "'";
		
		
		result += ")";
		return result;
	}
}
