package de.lanrovia.util.style.val;

/**
 * Carries an object of the program (type 14), e.g. the list a list item belongs to.
 */
public class CSSObjectValue extends CSSValue
{
    private Object object;

    public CSSObjectValue(Object object)
    {
        this.object = object;
    }

    public int getValueType()
    {
        return 14;
    }

    public Object getAsObject()
    {
        return object;
    }

    public String toStringCSS()
    {
        return String.valueOf(object);
    }
}
