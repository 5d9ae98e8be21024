/*
 * Pairs a selector with its declarations, both fixed at construction; CSSRules keeps these in
 * stylesheet order.
 */
package de.lanrovia.util.style.engine.components;

import de.lanrovia.util.style.engine.selectors.ExtendedSelector;

/**
 * A selector with its declarations.
 */
public class CSSRule
{
    /**
     * Null for the single rule that parseStyleDeclaration builds from the text of a style
     * attribute.
     */
    private ExtendedSelector selector;
    private CSSProperties propertyList;

    public CSSRule(ExtendedSelector selector, CSSProperties propertyList)
    {
        this.selector = selector;
        this.propertyList = propertyList;
    }

    public ExtendedSelector getSelector()
    {
        return selector;
    }

    public CSSProperties getPropertyList()
    {
        return propertyList;
    }
}
