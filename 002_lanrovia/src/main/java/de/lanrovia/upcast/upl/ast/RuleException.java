/*
 * A UPLExecutionException subtype whose only constructor passes its message unchanged to the
 * parent.
 */
package de.lanrovia.upcast.upl.ast;

public class RuleException extends UPLExecutionException {

	private static final long serialVersionUID = -5301215398268285710L;

	public RuleException(String msg) {
		super(msg);
	}
}
