package de.lanrovia.util.style;

import de.lanrovia.util.style.engine.constants.PropertyConstants;

/**
 * The property ids, names, traits and defaults of the CSS engine ({@link PropertyConstants}),
 * under the name the converters use.
 */
public class CSSProperties extends PropertyConstants
{
    /**
     * A class name as a style name: surrounding blanks removed, inner blanks as U+00A0, the
     * same character makeValidCSS2Identifier uses for them.
     */
    public static String normalizeSingleClassValue(String classValue)
    {
        return classValue.trim().replace(' ', '\u00A0').replace('\t', '\u00A0');
    }
}
