/*
 * Abstract base for definition nodes; it passes their symbol to Prg.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.parser.UPLSymbol;

public abstract class Definition extends Prg {

	public Definition(UPLSymbol symbol) {
		super(symbol);
	}

}
