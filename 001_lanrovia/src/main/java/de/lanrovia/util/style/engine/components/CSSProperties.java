package de.lanrovia.util.style.engine.components;

import java.util.ArrayList;

/**
 * The declarations of a rule in their order.
 */
public class CSSProperties
{
    private ArrayList properties = new ArrayList();

    /**
     * @param property a CSSProperty
     */
    public void add(Object property)
    {
        properties.add((CSSProperty) property);
    }

    public CSSProperty get(int index)
    {
        return (CSSProperty) properties.get(index);
    }

    public int size()
    {
        return properties.size();
    }
}
