/*
 * Builds small Windows metafiles word by word in memory and reads them with the info parser, the
 * low-level scanner and the processor. The tests check the size in inches, the MathType marker,
 * the baseline shift and record-by-record reading. They also check the restore of a saved device
 * context.
 */
package de.lanrovia.gopixel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class WMFInfoParserTest {

    /**
     * Writes a 16-bit value low byte first, the byte order the metafile readers expect.
     */
    private static void word(ByteArrayOutputStream out, int w) {
        out.write(w & 0xff);
        out.write((w >> 8) & 0xff);
    }

    /**
     * A record's size counts 16-bit words: two for the 32-bit size itself, one for the function
     * number and one per parameter, hence 3 + words.length.
     */
    private static void record(ByteArrayOutputStream out, int function, int... words) {
        word(out, 3 + words.length);
        word(out, 0);
        word(out, function);
        for (int w : words) word(out, w);
    }

    /** A placeable WMF of 2 x 1 inch (1440 units per inch) with a MathType escape. */
    private static byte[] wmf(boolean placeable) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (placeable) {
            // The placeable header is the two-word key, handle 0, a box from 0,0 to 2880,1440,
            // 1440 units per inch, a reserved double word and a zero checksum. 2880 / 1440 gives 2
            // inches wide and 1440 / 1440 gives 1 inch high.
            word(out, 0xCDD7); word(out, 0x9AC6); word(out, 0);
            word(out, 0); word(out, 0); word(out, 2880); word(out, 1440);
            word(out, 1440); word(out, 0); word(out, 0); word(out, 0);
        }
        // The standard header has 9 words: type 1, header size 9, version 0x300, then zero file
        // size, object count, maximum record size and parameter count.
        word(out, 1); word(out, 9); word(out, 0x300); word(out, 0); word(out, 0);
        word(out, 0); word(out, 0); word(out, 0); word(out, 0);
        record(out, 0x0103, 8);
        record(out, 0x020C, 1440, 2880);
        // MFCOMMENT "MathType", zero word, baseline shift 7
        record(out, 0x0626, 15, 12, 0x614D, 0x6874, 0x7954, 0x6570, 0, 7);
        // Function 0 with no parameters is the end record, where reading stops.
        record(out, 0x0000);
        return out.toByteArray();
    }

    @Test
    void sizeBaselineAndMathType() throws Exception {
        WMFInfoParser parser = new WMFInfoParser(new ByteArrayInputStream(wmf(true)), null, null);
        assertTrue(parser.parse());
        assertEquals(2.0, parser.getWidth_inInch(), 1e-9);
        assertEquals(1.0, parser.getHeight_inInch(), 1e-9);
        assertEquals(1440, parser.getUnitsPerInch());
        assertTrue(parser.isMathType());
        // The shift is the last word of the escape record's data.
        assertEquals(7, parser.getBaselineShift());
    }

    @Test
    void withoutPlaceableHeaderTheSizeIsUnknown() throws Exception {
        WMFInfoParser parser = new WMFInfoParser(new ByteArrayInputStream(wmf(false)), null, null);
        assertTrue(parser.parse());
        assertFalse(parser.isPlaceableHeaderExists());
        assertEquals(0.0, parser.getWidth_inInch(), 1e-9);
    }

    @Test
    void scannerReadsRecordsUpToEnd() throws Exception {
        WMFScanner scanner = new WMFScanner(new ByteArrayInputStream(wmf(true)));
        assertTrue(scanner.scanPlaceableHeader());
        // The placeable header is read before the standard header and the records. Its width is
        // the raw 2880 of the box, not inches.
        assertEquals(2880, scanner.getPlaceableHeader().getWidth_inPixel());
        assertTrue(scanner.scanStandardHeader());
        assertTrue(scanner.readNextRecord());
        assertEquals(0x0103, scanner.getRecord().getFunction());
        assertEquals(8, scanner.getRecord().pullWord());
        assertTrue(scanner.readNextRecord());
        assertTrue(scanner.readNextRecord());
        // Three records are read, and the fourth call meets the end record and returns false.
        assertFalse(scanner.readNextRecord());
        scanner.close();
    }

    /** restoring a saved device context brings back the position saved with it, x and y */
    @Test
    void processorRestoresSavedPosition() throws Exception {
        // Uses the same layout at 72 units per inch with a 144 x 72 box. The records move to a
        // point, save the context, move elsewhere and restore with -1, the most recently saved
        // context.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        word(out, 0xCDD7); word(out, 0x9AC6); word(out, 0);
        word(out, 0); word(out, 0); word(out, 144); word(out, 72);
        word(out, 72); word(out, 0); word(out, 0); word(out, 0);
        word(out, 1); word(out, 9); word(out, 0x300); word(out, 0); word(out, 0);
        word(out, 0); word(out, 0); word(out, 0); word(out, 0);
        // Move-to parameters are stored y first, so 20, 10 is the point x 10, y 20, the one
        // expected after the restore.
        record(out, 0x0214, 20, 10);
        record(out, 0x001E);
        record(out, 0x0214, 40, 30);
        record(out, 0x0127, -1);
        record(out, 0x0000);
        WMFProcessor processor = new WMFProcessor(new ByteArrayInputStream(out.toByteArray()), WMFProcessor.kFile, 100, null, null, null);
        assertTrue(processor.parse());
        assertEquals(10.0, processor.x, 1e-9);
        assertEquals(20.0, processor.y, 1e-9);
    }
}
