/*
 * Tests OLEEmbeddedObject, which reads an OLE object stream and gives its class name and native
 * data. The tests also check ExtractorBase, which picks an extractor for a class name. The test
 * streams are built by hand: little-endian dwords with the class name and the data in between.
 */
package de.lanrovia.util.sys.ole;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;

import org.junit.jupiter.api.Test;

import de.lanrovia.util.sys.ole.extractors.ExtractorBase;
import de.lanrovia.util.sys.ole.extractors.PackagedAnyFileExtractor;

class OLEEmbeddedObjectTest {

    /**
     * Writes the int least significant byte first, so 0x0501 gives the bytes 01 05 00 00.
     */
    private static void dword(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; i++) out.write((value >> (8 * i)) & 0xff);
    }

    /**
     * The layout is a header dword, the format id, the class name length counting its trailing
     * zero byte, the name and that zero, two zero dwords, and the data length followed by the
     * data.
     */
    private static byte[] objdata(int formatId, String className, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        dword(out, 0x0501);
        dword(out, formatId);
        dword(out, className.length() + 1);
        out.writeBytes(className.getBytes());
        out.write(0);
        dword(out, 0);
        dword(out, 0);
        dword(out, data.length);
        out.writeBytes(data);
        return out.toByteArray();
    }

    @Test
    void classNameAndNativeData() throws Exception {
        byte[] data = {1, 2, 3, 4, 5};
        OLEEmbeddedObject ole = new OLEEmbeddedObject(new ByteArrayInputStream(objdata(2, "Package", data)));
        // The class name is read back without its trailing zero.
        assertEquals("Package", ole.getClsid());
        assertArrayEquals(data, ole.getNativeData());
    }

    @Test
    void packageObjectGetsItsExtractor() {
        byte[] data = {1, 2, 3};
        // For the class name "Package" the factory returns a PackagedAnyFileExtractor, which
        // returns the data unchanged.
        ExtractorBase extractor = ExtractorBase.makeExtractor(null, "Package", data);
        assertTrue(extractor instanceof PackagedAnyFileExtractor);
        assertArrayEquals(data, extractor.extractObjectData());
    }

    @Test
    void linkedObjectIsRefused() {
        // With format id 1 instead of 2, the constructor throws DataFormatException.
        assertThrows(DataFormatException.class,
                () -> new OLEEmbeddedObject(new ByteArrayInputStream(objdata(1, "Package", new byte[0]))));
    }
}
