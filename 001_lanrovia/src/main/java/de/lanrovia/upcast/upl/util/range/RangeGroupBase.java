package de.lanrovia.upcast.upl.util.range;

import de.lanrovia.upcast.upl.prg.Prg;
import de.lanrovia.upcast.upl.prg.UPLException;
import de.lanrovia.upcast.upl.util.Context;
import de.lanrovia.upcast.util.namespace.NamespaceManager;

import java.util.ArrayList;

/**
 * Base of the processors that split a range into groups. The range nodes are the elements of
 * the context node's subtree for which subprg holds.
 */
public abstract class RangeGroupBase extends RangeActionProcessor
{
  private Prg subProgram;

  public RangeGroupBase ( Context context, NamespaceManager nsmgr, Prg subprg, String uplCodeFragment )
    throws UPLException
  {
    super( context, nsmgr, subprg, uplCodeFragment );
    this.subProgram = subprg;
  }

  protected Prg getSubProgram()
  {
    return subProgram;
  }

  public abstract ArrayList<RangeItem> computeGroups()
    throws UPLException;
}
