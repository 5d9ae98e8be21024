package de.lanrovia.upcast.upl.prg;

/*******************************************************************************
 *
 * UPLRunException: common type of the exceptions raised while a UPL program is
 * parsed or run by the UPLRunner
 * 
 ******************************************************************************/

public abstract class UPLRunException extends de.lanrovia.upcast.upl.ast.UPLException
{
}
