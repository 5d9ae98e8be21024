package de.lanrovia.upcast.params;

import de.lanrovia.upcast.rtf.BorderProperties;
import de.lanrovia.upcast.rtf.RtfTabStopList;

/**
 * Copies style property values: border properties and tab stop lists are copied, so that the copy can be
 * changed on its own; other values (strings, numbers, booleans) are returned unchanged.
 */
public class ValueCopier
{
    public static Object copy(Object value)
    {
        if (value instanceof BorderProperties)
            return ((BorderProperties) value).clone();
        else if (value instanceof RtfTabStopList)
            return new RtfTabStopList((RtfTabStopList) value);
        else
            return value;
    }
}
