/*
 * Builds a minimal EMF file, a header record plus an end record, and runs the header changer, the
 * anti-alias inserter and the parser on it. Results are read back both through the tools' own
 * getters and as raw little-endian integers at fixed offsets. Each test writes a fresh copy,
 * because the changer edits the file in place. The last test swaps System.out to catch what two
 * main methods print.
 */
package de.lanrovia.gopixel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The EMF developer tools on a file made here; the mains that name a fixed path report it missing. */
class EMFToolsTest {

    @TempDir
    Path dir;

    /** header (bounds 0,0 - 99,49 px; a device of 1000 x 500 px on 250 x 125 mm) and EOF record */
    private Path emf() throws Exception {
        // The buffer is 108 bytes: an 88-byte header followed by a 20-byte end record. The
        // header's total-size field repeats 108, and its record count is 2.
        ByteBuffer b = ByteBuffer.allocate(108).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(1).putInt(88).putInt(0).putInt(0).putInt(99).putInt(49).putInt(0).putInt(0).putInt(0).putInt(0)
                .putInt(0x464D4520).putInt(0x10000).putInt(108).putInt(2).putShort((short) 1).putShort((short) 0)
                .putInt(0).putInt(0).putInt(0).putInt(1000).putInt(500).putInt(250).putInt(125);
        // The end record is type 14, size 20, then zero palette entries, the palette offset 16 and
        // the size 20 again.
        b.putInt(14).putInt(20).putInt(0).putInt(16).putInt(20);
        return Files.write(dir.resolve("in.emf"), b.array());
    }

    @Test
    void headerChangerCopiesTheBoundsIntoTheFrame() throws Exception {
        String file = emf().toString();
        // The device maps 1000 px onto 250 mm, so a pixel is 0.25 mm. The right bound of 99 px is
        // then 24.75 mm, read as 2475 hundredths of a millimetre, and the bottom of 49 px gives
        // 1225 the same way.
        assertEquals(2475L, EMFHeaderChanger.getBoundsOfFile(file).get("RIGHT"));
        EMFHeaderChanger.copyBoundsToFrame(file);
        Map<String, Long> frame = EMFHeaderChanger.getFrameOfFile(file);
        assertEquals(2475L, frame.get("WIDTH"));
        assertEquals(1225L, frame.get("HEIGHT"));
    }

    @Test
    void headerChangerSetsTheBoundsInDeviceUnits() throws Exception {
        String file = emf().toString();
        // Only the right bound is given. 25 mm is 100 px at 4 px per mm, and reading it back gives
        // 2500 hundredths of a millimetre.
        EMFHeaderChanger.setBoundsOfFile(file, null, null, "25mm", null);
        assertEquals(2500L, EMFHeaderChanger.getBoundsOfFile(file).get("RIGHT"));
    }

    @Test
    void headerChangerAddsAPlainNumberToTheRecords() throws Exception {
        Path file = emf();
        EMFHeaderChanger.addToRecords(file.toString(), "4");
        // Offset 52 is the header's record-count field, after type, size, two 16-byte rectangles,
        // signature, version and byte count. The string 4 is added to the 2 records already there.
        assertEquals(6, ByteBuffer.wrap(Files.readAllBytes(file)).order(ByteOrder.LITTLE_ENDIAN).getInt(52));
    }

    @Test
    void antiAliasInserterCopiesTheRecordsBehindTheEmfPlusRecords() throws Exception {
        Path in = emf();
        Path out = dir.resolve("out.emf");
        EMFAntiAliasInserter.doIt(in.toString(), out.toString());
        byte[] result = Files.readAllBytes(out);
        // The output grows by one 68-byte record inserted at offset 88, right after the header.
        // Its type is 70, and its word at offset 100, 12 bytes into the record, is the value
        // expected of an EMF+ comment.
        assertEquals(108 + 68, result.length);
        ByteBuffer b = ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(70, b.getInt(88));
        assertEquals(0x2B464D45, b.getInt(100));
        List<Integer> records = new ArrayList<>();
        // An anonymous parser subclass collects each record's function number. The header is not
        // passed to processRecord, so the list holds the inserted record and then the end record.
        new EMFParser(out.toString()) {
            protected void processRecord() {
                records.add(emfRecord.getFunction());
            }
        }.parse();
        assertEquals(List.of(70, 14), records);
    }

    @Test
    void parseStopsAtAFileWithoutAnEmfHeader() throws Exception {
        Path file = Files.writeString(dir.resolve("text.emf"), "plain text, not a metafile");
        assertThrows(EMFException.class, () -> new EMFParser(file.toString()).parse());
    }

    @Test
    void mainsWithAFixedPathReportItMissing() {
        // Both mains report their failure on standard output without throwing. Output is
        // redirected to a buffer, and the original stream is put back in finally even if a main
        // throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        System.setOut(new PrintStream(text, true));
        try {
            EMFParser.main(new String[0]);
            WMFParser.main(new String[] { dir.resolve("missing.wmf").toString() });
        } finally {
            System.setOut(stdout);
        }
        assertTrue(text.toString().contains("Error in EMFParser:main"), text.toString());
        assertTrue(text.toString().contains("Error in WMFParser:main"), text.toString());
    }
}
