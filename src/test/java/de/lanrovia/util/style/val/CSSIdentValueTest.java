package de.lanrovia.util.style.val;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.lanrovia.util.Units;

import org.junit.jupiter.api.Test;

class CSSIdentValueTest
{
    /** the RTF writer reads Integer.MIN_VALUE as "not set", e.g. for auto margins of the evaluation picture */
    @Test
    void autoHasNoLengthOtherKeywordsThrow()
    {
        assertEquals(Integer.MIN_VALUE, (int) Math.round(CSSValue.createAuto().getAsAbsoluteLength(Units.TW)));
        assertThrows(IllegalStateException.class, () -> CSSValue.createIdent("bold").getAsAbsoluteLength(Units.TW));
    }
}
