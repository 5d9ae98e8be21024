package de.lanrovia.upcast.modules.process.grouping;

import de.lanrovia.upcast.upl.ast.Statement;

/**
 * The split request that a UPL break rule (NodeContext.setBreakMode) leaves on a node, read by the
 * ElementSplitter: the execution state under the names the splitter uses. The split mode is the
 * position bits (1 before, 2 after), the condition is the program, and the context mode is the
 * limit (1 split at the match, 2 one level below it).
 */
public class SplitInstruction extends UplExecutionState
{
    public final int getSplitMode()
    {
        return getPosition();
    }

    public final Statement getCondition()
    {
        return getProgram();
    }

    public final int getContextMode()
    {
        return getLimit();
    }
}
