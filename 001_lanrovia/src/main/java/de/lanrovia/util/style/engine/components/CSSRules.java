package de.lanrovia.util.style.engine.components;

import java.util.ArrayList;

/**
 * The rules of a stylesheet in their order.
 */
public class CSSRules
{
    private ArrayList rules = new ArrayList();

    public void add(CSSRule rule)
    {
        rules.add(rule);
    }

    public CSSRule get(int index)
    {
        return (CSSRule) rules.get(index);
    }

    public int size()
    {
        return rules.size();
    }
}
