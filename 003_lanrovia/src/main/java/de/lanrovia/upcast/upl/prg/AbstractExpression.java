/*
 * Abstract Prg base that only passes its source location up to Prg.
 */
package de.lanrovia.upcast.upl.prg;

import de.lanrovia.upcast.upl.compiler.SourceLocation;

public abstract class AbstractExpression
    extends Prg
{
  public AbstractExpression (SourceLocation location)
  {
      super (location);
  }
}
