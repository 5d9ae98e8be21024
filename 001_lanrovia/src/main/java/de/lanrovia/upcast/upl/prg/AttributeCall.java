/*
 * Resolves a named attribute through the evaluation context and returns it as the node's value.
 * evalInternal asks the context for the attribute by qualified name, with both other lookup
 * arguments null. A lookup error becomes an evaluation error that cites the source position and
 * the expanded name. A missing attribute is replaced by a UPLNull carrying an explanation instead
 * of failing.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLNull;
import de.lanrovia.upcast.upl.val.UPLValue;
import de.lanrovia.upcast.util.namespace.QualifiedName;

public class AttributeCall extends Prg {

	private UPLSymbol symbol = null;
	private QualifiedName qualifiedName = null;

	public AttributeCall(QualifiedName qualifiedName, UPLSymbol symbol) {
		super(symbol);
		this.qualifiedName = qualifiedName;
		this.symbol = symbol;
	}

	public UPLValue eval(Context context)
			throws UPLEvalException {
		UPLValue result = null;
		obeyBreakpoint(context);

		result = evalInternal(context);

		return result;
	}

	protected UPLValue evalInternal(Context context) throws UPLEvalException {
		UPLValue attr = null;

		try {
			// A null context yields no attribute, which leads to the UPLNull result below.
			attr = (context == null) ? null : context.getAttributeByXPath(null, null, qualifiedName);
		} catch (UPLEvalException e) {
			throw new UPLEvalException(symbol.getPosition() + ": invalid namespace in attribute '" + qualifiedName.getExpandedName() + "': " + e.toString() + ".");
		}
		if (attr == null)
			attr = new UPLNull("Attribute '" + qualifiedName.getExpandedName() + "' does not exist");

		return attr;
	}

	public String getDebugString() {
		String name = null;

		name = "ATTRIBUTE(" + qualifiedName.getExpandedName();

		return name + ")";
	}

	// The body of this expression, without the breakpoint check of eval.
	protected UPLValue evalBody(Context context) throws UPLEvalException {
		return evalInternal(context);
	}

}
