package de.lanrovia.upcast.modules.impl.util;

import java.util.Stack;

/**
 * The style contexts of the elements open during a tree traversal; the top is the innermost.
 */
public class StyleTracker
{
    private final Stack<NodeStyleContext> contexts = new Stack<NodeStyleContext>();

    public void push(NodeStyleContext context)
    {
        contexts.push(context);
    }

    public NodeStyleContext pop()
    {
        return contexts.pop();
    }

    public NodeStyleContext current()
    {
        return contexts.peek();
    }
}
