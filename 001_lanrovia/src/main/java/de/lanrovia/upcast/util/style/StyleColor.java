/*
 * Wraps a CSS color value as a style property, and copy() rebuilds it for a new owner and kind
 * from the source's specified value and synthetic flag.
 */
package de.lanrovia.upcast.util.style;

import de.lanrovia.util.style.val.CSSColorValue;

public class StyleColor
  extends StyleProperty
{
    //Copy constructor used by copy()
    private StyleColor(StyleBase _owner, int _kind, StyleProperty _src)
    {
        this(_owner, _kind, (CSSColorValue)_src.getSpecifiedValue(), _src.isSynthetic());
    }

    public StyleProperty copy(StyleBase _owner, int _kind)
    {
        return new StyleColor(_owner, _kind, this);
    }

    public StyleColor(StyleBase _owner, int _kind, CSSColorValue _propValue, boolean _synthetic)
    {
        super(_owner, _kind, _propValue, null, _synthetic);
    }

    public boolean equals(Object _other)
    {
        if (_other instanceof StyleColor)
        {
            StyleColor sc = (StyleColor)_other;
            // Equality rests on CSSColorValue.equals between the other object's specified value
            // and this object's getPropertyAsColor result.
            return ((CSSColorValue)sc.getSpecifiedValue()).equals(getPropertyAsColor());
        }
        else
            return false;
    }

    public int getColorIndex()
    {
        // Gives -1 when the table lacks the color, because its lookup only scans from index 1.
        return getStyleHandler().getColorTable().getMatchingColorIndex((CSSColorValue)getSpecifiedValue());
    }

    public String toString()
    {
        return getSpecifiedValue().toString();
    }
}
