package de.lanrovia.upcast.upl.prg;

import de.lanrovia.util.exception.ExceptionNST;

/*******************************************************************************
 *
 * UPLException
 * 
 ******************************************************************************/

public abstract class UPLException extends ExceptionNST
{
}
