/*
 * Tests the CSSValue factory methods and the value types they return. It covers lengths converted
 * between units, em and px resolved against a font size and a resolution, and percentages against
 * a base. It also covers colours, keywords, strings and lists with their CSS text.
 */
package de.lanrovia.util.style.val;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.lanrovia.util.Units;

import org.junit.jupiter.api.Test;

class CSSValueTest
{
    @Test
    void lengthsConvertBetweenUnits()
    {
        // Each kind of value reports a fixed type code; the test expects 15 for an inch length.
        assertEquals(15, CSSValue.createLength(1.0, Units.IN).getValueType());
        // One inch is 72pt and one point is 20 twips, so 1in gives 72 × 20 = 1440tw.
        assertEquals(1440.0, CSSValue.createLength(1.0, Units.IN).getAsAbsoluteLength(Units.TW), 1e-9);
        assertEquals(10.0, CSSValue.createLength(1.0, Units.CM).getAsAbsoluteLength(Units.MM), 1e-9);
        // em follows the font size given, px the resolution
        CSSLengthValue em = CSSValue.createLength(1.5, Units.EM);
        assertEquals(9, em.getValueType());
        // The third argument is the font size, so 1.5em at 10pt is 15pt.
        assertEquals(15.0, em.getAsAbsoluteLength(Units.PT, null, CSSValue.createLength(10.0, Units.PT), null), 1e-9);
        // The fourth argument is the resolution: 144px at 144 per inch is 1in, which is 72pt.
        assertEquals(72.0, CSSValue.createLength(144.0, Units.PX).getAsAbsoluteLength(Units.PT, null, null, CSSValue.createNumber(144.0)), 1e-9);
        // The result is rounded to two decimals, so 1in gives "2.54cm".
        assertEquals("2.54cm", CSSValue.createLength(1.0, Units.IN).toPrettyStringCSS(Units.CM, 2));
        // The keyword medium also converts to a length, 45 twips here.
        assertEquals("45", Long.toString(Math.round(CSSValue.createIdent("medium").getAsAbsoluteLength(Units.TW))));
    }

    @Test
    void percentagesReferToTheirBase()
    {
        CSSPercentValue half = CSSValue.createPercent(50.0);
        assertEquals(0.5, half.getAsFactor(), 1e-9);
        // The second argument is the base, so 50% of 10cm is 5cm.
        assertEquals(5.0, half.getAsAbsoluteLength(Units.CM, CSSValue.createLength(10.0, Units.CM), null, null), 1e-9);
        // Without a base a percentage cannot become a length, so the call throws.
        assertThrows(IllegalStateException.class, () -> half.getAsAbsoluteLength(Units.CM));
    }

    @Test
    void coloursKeywordsAndLists()
    {
        // Each digit of a three-digit hex colour is doubled: f gives ff = 255, 8 gives 88 = 136, 0
        // gives 00.
        CSSColorValue c = CSSValue.createColor("#f80");
        assertEquals(255, c.red());
        assertEquals(136, c.green());
        assertEquals("#ff8800", c.toStringCSS());
        // The colour name is matched regardless of case and written as hex.
        assertEquals("#000080", CSSValue.createColor("Navy").toStringCSS());
        // transparent has an alpha of 0.
        assertEquals(0.0, CSSValue.createColor("transparent").alpha(), 1e-9);
        // Five hex digits fit neither the short nor the long form, so the colour is rejected.
        assertThrows(IllegalArgumentException.class, () -> CSSValue.createColor("#12345"));

        assertEquals(5, CSSValue.createIdent("bold").getValueType());
        // A string value is written in double quotes.
        assertEquals("\"Times\"", CSSValue.createString("Times").toStringCSS());
        assertEquals(17, CSSValue.createInherit().getValueType());
        assertEquals(20, CSSValue.createAuto().getValueType());

        CSSListValue list = CSSValue.createList();
        list.add(CSSValue.createIdent("left"));
        list.add(CSSValue.createLength(2.0, Units.PT));
        // List items are joined by single spaces.
        assertEquals("left 2pt", list.toStringCSS());
        // indexOf compares the CSS text of each item; "2pt" is at index 1, and a missing item
        // gives -1.
        assertEquals(1, list.indexOf("2pt"));
        assertEquals(-1, list.indexOf("right"));
    }
}
