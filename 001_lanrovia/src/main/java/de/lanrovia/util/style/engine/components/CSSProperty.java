/*
 * Holds one declaration of a rule as a name, a value and an importance flag, all set once in the
 * constructor; CSSProperties keeps these in declaration order.
 */
package de.lanrovia.util.style.engine.components;

import de.lanrovia.util.style.val.CSSValue;

/**
 * One declaration of a rule, e.g. "color: red !important".
 */
public class CSSProperty
{
    private String name;
    private CSSValue value;
    /**
     * Read only through isImportant; the stacks that CSS2Parser builds carry just the name and the
     * value.
     */
    private boolean important;

    public CSSProperty(String name, CSSValue value, boolean important)
    {
        this.name = name;
        this.value = value;
        this.important = important;
    }

    public String getName()
    {
        return name;
    }

    public CSSValue getValue()
    {
        return value;
    }

    public boolean isImportant()
    {
        return important;
    }
}
