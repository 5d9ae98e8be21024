package de.lanrovia.util.style.val;

import de.lanrovia.util.style.CSSProperties;

/**
 * Stands for the value of another property (type 18), e.g. a border colour that follows "color".
 */
public class CSSAliasValue extends CSSValue
{
    private int aliasProperty;

    public CSSAliasValue(int aliasProperty)
    {
        this.aliasProperty = aliasProperty;
    }

    public int getValueType()
    {
        return 18;
    }

    /**
     * The id of the property whose value this one takes.
     */
    public int getAliasProperty()
    {
        return aliasProperty;
    }

    public String toStringCSS()
    {
        return "-ilx-alias(" + CSSProperties.translateToName(aliasProperty) + ")";
    }
}
