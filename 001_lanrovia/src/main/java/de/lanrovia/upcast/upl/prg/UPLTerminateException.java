/*
 * Subtype of UPLEvalException with only a message, so handlers can catch it apart from other
 * evaluation errors.
 */
package de.lanrovia.upcast.upl.prg;

public class UPLTerminateException extends UPLEvalException
{

    private static final long serialVersionUID = -5301215398268285710L;

    public UPLTerminateException(String msg)
    {
        super(msg);
    }

}
