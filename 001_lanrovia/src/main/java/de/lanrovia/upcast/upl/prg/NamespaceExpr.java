/*
 * Represents a namespace declaration whose prefix-to-name binding is declared with the symbol's
 * namespace manager while the node is being constructed. Evaluation itself does nothing beyond the
 * breakpoint check and yields null.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.parser.UPLSymbol;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.upl.val.UPLValue;

/**
 * Namespace declaration.
  */
public class NamespaceExpr extends de.lanrovia.upcast.upl.prg
    .Definition {
	protected String namespacePrefix = null;
	protected String namespaceName = null;
	protected UPLSymbol namespacePrefixSymbol = null;

	public NamespaceExpr(UPLSymbol symbol, String namespacePrefix,
		String namespaceName, UPLSymbol namespacePrefixSymbol) {
		super(symbol);
		this.namespacePrefix = namespacePrefix;
		this.namespaceName = namespaceName;
		this.namespacePrefixSymbol = namespacePrefixSymbol;
		// Registration happens during construction rather than in evalInternal, so the binding
		// exists once the node is built, even if the node is never evaluated.
		symbol.getNamespaceManager()
		    .declareNamespace(namespacePrefix, namespaceName, symbol);
	}

	public UPLValue eval(Context context) throws UPLEvalException {
		UPLValue value = null;

		obeyBreakpoint(context);
		value = evalInternal(context);
		return value;
	}

	protected UPLValue evalInternal(Context context) throws UPLEvalException {
		UPLValue value = null;

		// the namespace is registered in the constructor

		return value;
	}

	public String getDebugString() {
		String dbgs = "";
		dbgs += "\nNAMESPACE(namespacePrefix:'" + namespacePrefix + "'/";
		dbgs += "namespaceName:'" + namespaceName + "')";
		return dbgs;
	}

	public String getNamespacePrefix() {
		return namespacePrefix;
	}

	public String getNamespaceName() {
		return namespaceName;
	}

	/**
	 * Returns the prefix symbol, not the declaration symbol passed to the superclass.
	 */
	public UPLSymbol getSymbol() {
		return namespacePrefixSymbol;
	}

	// The body of this expression, without the breakpoint check of eval.
	protected UPLValue evalBody(Context context) throws UPLEvalException {
		return evalInternal(context);
	}
}
