package de.lanrovia.util.style;

/**
 * Lets CSS properties pass by name. Mode 0 lets only the listed properties pass, mode 1 all but
 * the listed ones. A name ending in "*" stands for every property starting with the text before
 * it, e.g. "border-*".
 */
public class CSSPropertyFilter
{
    private int mode;
    private String[] names;

    public CSSPropertyFilter(int mode, String[] names)
    {
        this.mode = mode;
        this.names = names;
    }

    /**
     * @param ids property ids as known to {@link CSSProperties}
     */
    public CSSPropertyFilter(int mode, int[] ids)
    {
        this.mode = mode;
        this.names = new String[ids.length];
        for (int i = 0; i < ids.length; i++)
        {
            names[i] = CSSProperties.translateToName(ids[i]);
        }
    }

    /**
     * @return the name if the property passes, else null
     */
    public String filter(String name)
    {
        boolean listed = false;
        for (int i = 0; i < names.length && !listed; i++)
        {
            String n = names[i];
            listed = n.endsWith("*") ? name.startsWith(n.substring(0, n.length() - 1)) : name.equals(n);
        }
        return listed == (mode == 0) ? name : null;
    }

    /**
     * @return the property's name if it passes, else null
     */
    public String filter(int property)
    {
        return filter(CSSProperties.translateToName(property));
    }
}
