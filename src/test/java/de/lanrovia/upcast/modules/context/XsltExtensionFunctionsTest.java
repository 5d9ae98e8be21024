/*
 * Checks static methods of ExtensionFunctions in two ways: through an XSLT 2.0 stylesheet that
 * binds them by a java: namespace URI and is run by an XsltProcessor on the saxon engine, and by
 * direct calls. The stylesheet writes each result into an attribute or the text of an out element,
 * and the test reads the output file back as a string.
 */
package de.lanrovia.upcast.modules.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.util.xslt.ExtensionFunctions;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The XSLT extension functions (util.xslt.ExtensionFunctions) answer from a stylesheet that the xslt module runs behind its licence check. */
class XsltExtensionFunctionsTest {

    @Test
    void functionsAnswerFromAStylesheet(@TempDir Path dir) throws Exception {
        Path src = Files.writeString(dir.resolve("in.xml"), "<doc/>");
        // The table markup is passed as string literals with escaped angle brackets and quotes, so
        // the functions receive markup text, not nodes.
        Path xsl = Files.writeString(dir.resolve("s.xsl"), "<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
                + " xmlns:ext=\"java:de.lanrovia.util.xslt.ExtensionFunctions\">"
                + "<xsl:template match=\"/\"><out base=\"{ext:FileGetBasename('/x/y/file.txt')}\""
                + " hex=\"{ext:toHexString(255)}\" int=\"{ext:parseInteger(' ff ', 16)}\""
                + " half=\"{ext:absolutizeLength('50%', '-UNSET-', '200pt', 'pt')}\">"
                + "<xsl:value-of select=\"ext:calcTableColgroup('&lt;table>&lt;tr>&lt;td>a&lt;/td>&lt;td>abc&lt;/td>&lt;/tr>"
                + "&lt;tr>&lt;td colspan=&quot;2&quot;>wide&lt;/td>&lt;/tr>&lt;/table>')\"/>"
                + "<xsl:value-of select=\"ext:calcCALSTablegrid('&lt;table>&lt;tgroup cols=&quot;2&quot;>&lt;colspec colname=&quot;c1&quot;/>"
                + "&lt;colspec colname=&quot;c2&quot;/>&lt;tbody>&lt;row>&lt;entry namest=&quot;c1&quot; nameend=&quot;c2&quot;>x&lt;/entry>&lt;/row>"
                + "&lt;/tbody>&lt;/tgroup>&lt;/table>')\"/></out></xsl:template></xsl:stylesheet>");
        Path out = dir.resolve("out.xml");
        UpcastApplication app = new UpcastApplication();
        app.initialize();
        XsltProcessor xslt = new XsltProcessor(new Pipeline(app, null, Module.ClientType.API, "extension-test", null));
        xslt.initializeConfiguration();
        xslt.setParameter("SourceFile", src.toString());
        xslt.setParameter("Stylesheet", xsl.toString());
        xslt.setParameter("DestinationFile", out.toString());
        // The java: namespace binding depends on this engine, which is why the engine is named
        // here.
        xslt.setParameter("XSLTProcessor", "saxon");
        xslt.updateConfiguration();
        xslt.reset();
        xslt.performAction();

        // value-of writes the returned markup as text, so the colgroup appears in the file with
        // escaped angle brackets.
        String result = Files.readString(out);
        // The basename drops both the folder and the extension, giving file; 255 is ff in hex, and
        // ' ff ' read in radix 16 gives 255 despite its spaces.
        assertTrue(result.contains("base=\"file\"") && result.toLowerCase().contains("hex=\"ff\"") && result.contains("int=\"255\""), result);
        // 50% of the 200pt reference length, given in pt, is 100.
        assertTrue(result.contains("half=\"100\""), result);
        // The first row's cells hold one and three characters, and the columns come back as 25%
        // and 75%.
        assertTrue(result.contains("&lt;colgroup&gt;&lt;col width=\"25%\"/&gt;&lt;col width=\"75%\"/&gt;&lt;/colgroup&gt;"), result);
        // The CALS entry running from c1 to c2 comes back with colspan 2.
        assertTrue(result.contains("colspan=\"2\""), result);
    }

    @Test
    void calsCellSpanningColumnsAndRows() {
        // namest c1 to nameend c2 spans two columns and morerows 1 adds one more row, so the cell
        // gets colspan 2 and rowspan 2.
        String grid = ExtensionFunctions.calcCALSTablegrid("<table><tgroup cols='3'><colspec colname='c1'/><colspec colname='c2'/><colspec colname='c3'/>"
                + "<tbody><row><entry namest='c1' nameend='c2' morerows='1'>a</entry><entry>b</entry></row><row><entry>c</entry></row></tbody></tgroup></table>");
        assertTrue(grid.contains("colspan=\"2\" rowspan=\"2\""), grid);
    }

    @Test
    void anglesConvert() {
        // A full turn is 400 grad, 360 deg or 2π rad, so 100grad is 90deg, 200grad is π rad and
        // 90deg is 100grad.
        assertEquals(90.0, ExtensionFunctions.convertLength("100grad", "deg"), 1e-9);
        // Math.PI + "rad" joins the double's decimal text to the unit, so the parse must be exact
        // enough to stay within 1e-9.
        assertEquals(180.0, ExtensionFunctions.convertLength(Math.PI + "rad", "deg"), 1e-9);
        assertEquals(Math.PI, ExtensionFunctions.convertLength("200grad", "rad"), 1e-9);
        assertEquals(100.0, ExtensionFunctions.convertLength("90deg", "grad"), 1e-9);
    }
}
