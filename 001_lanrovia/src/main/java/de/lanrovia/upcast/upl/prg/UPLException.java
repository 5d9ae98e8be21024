package de.lanrovia.upcast.upl.prg;

/*******************************************************************************
 *
 * UPLException
 * 
 ******************************************************************************/

public abstract class UPLException extends UPLRunException
{
}
