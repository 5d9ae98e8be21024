/*
 * Looks up an attribute by qualified name in the context and yields it. When the lookup gives
 * nothing, it yields a UPLNull whose text names the missing attribute. Lookup failures become
 * UPLEvalException carrying this node's position and the local part of the name.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.compiler.SourceLocation;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLNull;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.util.namespace.QualifiedName;

public class AttributeExpression extends Prg{
	private SourceLocation location;
	private QualifiedName name;

	public AttributeExpression(QualifiedName name, SourceLocation location) {
		super(location);

		this.name = name;
		this.location = location;
	}

	@Override
    public UPLValue execute(Context context)
		throws UPLException
	{
		UPLValue result = null;

		this.notifyDebugger(context);

		result = this.executeBody(context);

		return (result);
	}

	@Override
	protected UPLValue executeBody(Context context)
		throws UPLException
	{
		UPLValue result = null;

		// With a null context no lookup is tried, and the result falls through to the UPLNull
		// below.
		if (context != null){
		  try{
		    result = context.getAttribute(null, null, this.name);
		  }
		  catch(UPLException upe) {
 			throw new UPLEvalException(this.location.getPositionString() +
								   ": invalid namespace in attribute '" +
							       this.name.getLocalName() +
								   "': " + upe.toString() +
								   ".");
		  }
		}

		// A null lookup result is replaced here, so this method does not return null.
		if (result == null){
		  result = (UPLValue)new UPLNull("Attribute '" + this.name.getLocalName() + "' does not exist");
		}

		return result;
	}

	@Override
	public String describe(){
		String description = "";

		String nameAdd = "ATTRIBUTE(" + this.name.getLocalName();

		description = nameAdd;

		description += ")";

		return description;
	}
}
