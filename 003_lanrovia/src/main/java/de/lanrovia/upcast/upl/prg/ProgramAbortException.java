/*
 * Evaluation exception that carries only a message, handed on to UPLEvalException.
 */
package de.lanrovia.upcast.upl.prg;

public class ProgramAbortException
    extends UPLEvalException
{
    private static final long serialVersionUID = -5301215398268285710L;

    public ProgramAbortException(String message) {
      super(message);
    }
}
