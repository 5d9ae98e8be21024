package de.lanrovia.upcast.upl.ast;

/** Common super class for exceptions thrown during 
 * executing a upl sheet.
 */
public abstract  class UPLException extends de.lanrovia.upcast.upl.prg.PrgBase
{
}
