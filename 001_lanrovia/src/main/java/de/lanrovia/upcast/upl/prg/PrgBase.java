package de.lanrovia.upcast.upl.prg;

import de.lanrovia.util.exception.ExceptionNST;

/**
 * Common abstract base of the exceptions raised while compiling or running a UPL program.
 */
public abstract class PrgBase extends ExceptionNST {

}
