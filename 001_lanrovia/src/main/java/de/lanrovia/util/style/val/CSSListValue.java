package de.lanrovia.util.style.val;

import java.util.ArrayList;

/**
 * A list of values (type 8), e.g. the parts of a shorthand or the entries of a tab stop list.
 */
public class CSSListValue extends CSSValue
{
    private ArrayList items = new ArrayList();

    public int getValueType()
    {
        return 8;
    }

    public void add(CSSValue value)
    {
        items.add(value);
    }

    public Object get(int index)
    {
        return items.get(index);
    }

    public int size()
    {
        return items.size();
    }

    public void clear()
    {
        items.clear();
    }

    /**
     * The position of the first entry whose text (getAsString) is the given one, or -1.
     */
    public int indexOf(String text)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (((CSSValue) items.get(i)).getAsString().equals(text))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * The entries separated by spaces; nested lists are separated by commas.
     */
    public String toStringCSS()
    {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < items.size(); i++)
        {
            CSSValue value = (CSSValue) items.get(i);
            if (i > 0)
            {
                result.append(value.getValueType() == 8 ? ", " : " ");
            }
            result.append(value.toStringCSS());
        }
        return result.toString();
    }
}
