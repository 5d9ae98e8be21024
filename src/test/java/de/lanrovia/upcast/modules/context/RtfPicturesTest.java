package de.lanrovia.upcast.modules.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.upcast.app.AbstractComponent.ExecutionResult;
import de.lanrovia.upcast.modules.Module;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Pictures and objects of an RTF file through rtfimport and xmlexport, run behind the licence check. */
class RtfPicturesTest {

    @TempDir
    Path dir;

    private static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    /** a 4 x 3 PNG */
    private static String png() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        return "{\\pict\\pngblip\\picw4\\pich3\\picwgoal60\\pichgoal45 " + hex(png.toByteArray()) + "}";
    }

    /** a WMF of 200 x 100 units: a red rectangle inset by 10 (header, then records of size, function and parameters) */
    private static String wmf() {
        ByteBuffer b = ByteBuffer.allocate(88).order(ByteOrder.LITTLE_ENDIAN);
        for (int w : new int[] { 1, 9, 0x300, 0, 0, 0, 0, 0, 0, 4, 0, 0x0103, 8, 5, 0, 0x020B, 0, 0, 5, 0, 0x020C, 100, 200,
                7, 0, 0x02FC, 0, 0xff, 0, 0, 4, 0, 0x012D, 0, 7, 0, 0x041B, 90, 190, 10, 10, 3, 0, 0 })
            b.putShort((short) w);
        return "{\\pict\\wmetafile8\\picw3528\\pich1764\\picwgoal2000\\pichgoal1000 " + hex(b.array()) + "}";
    }

    /** an EMF of a header and an end record */
    private static String emf() {
        ByteBuffer b = ByteBuffer.allocate(108).order(ByteOrder.LITTLE_ENDIAN);
        for (int i : new int[] { 1, 88, 0, 0, 99, 49, 0, 0, 2640, 1320, 0x464D4520, 0x10000, 108, 2, 1, 0, 0, 0, 1000, 500, 250, 125, 14, 20, 0, 16, 20 })
            b.putInt(i);
        return "{\\pict\\emfblip\\picw2640\\pich1320\\picwgoal1500\\pichgoal750 " + hex(b.array()) + "}";
    }

    /** the XML that xmlexport writes to out/in.xml for a paragraph holding body */
    private String convert(String body, String... importerParams) throws Throwable {
        RtfImporter importer = RtfImporterTest.rtfImporter(dir.toFile(), "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Times;}}{\\colortbl;\\red0\\green0\\blue0;}"
                + "{\\stylesheet{\\s0 Normal;}{\\s1 Heading 1;}}{\\s1 Title\\par}\\pard " + body + "\\par}", importerParams);
        Pipeline pipeline = importer.getPipeline();
        Files.createDirectories(dir.resolve("tmp"));
        pipeline.setPipelineVariable("TemporaryItemsFolder", dir.resolve("tmp").toString());
        XmlExportModule export = new XmlExportModule(pipeline);
        pipeline.addModule(export, "xmlexport");
        export.setParameter("DestinationFile", dir.resolve("out/in.xml").toUri().toString());
        export.setParameter("SerializationFilter", "");

        // the body of AbstractComponent.execute that the licence checks of Pipeline and Module hand on to
        MethodHandle run = MethodHandles.privateLookupIn(Module.class, MethodHandles.lookup()).findSpecial(
                AbstractComponent.class, "execute", MethodType.methodType(ExecutionResult.class), Module.class);
        pipeline.init();
        pipeline.updateConfiguration();
        pipeline.reset();
        for (Module module : new Module[] { importer, export }) {
            module.init();
            assertEquals(ExecutionResult.CONTINUE, (ExecutionResult) run.invoke(module), module.toString());
            module.cleanup();
        }
        return Files.readString(dir.resolve("out/in.xml"));
    }

    @Test
    void pngAndWmfPicturesArePngFilesBesideTheXml() throws Throwable {
        String xml = convert("Before " + png() + " middle " + wmf() + " after", "WMFDestFormat", "PNG");
        assertTrue(xml.matches("(?s).*Before <[^>]*image[^>]*in-1\\.png.*middle <[^>]*image[^>]*in-2\\.png.* after.*"), xml);
        assertEquals(4, ImageIO.read(dir.resolve("out/in-1.png").toFile()).getWidth());
        // the size in the tree is the one \picw gives in hundredths of a millimetre: 2000 twips, as \picwgoal
        assertEquals(2000, Math.round(Double.parseDouble(xml.replaceFirst("(?s).*<uci:image (?=[^>]*in-2\\.png)[^>]*uci:width=\"([0-9.]+)in\".*", "$1")) * 1440));
        BufferedImage wmf = ImageIO.read(dir.resolve("out/in-2.png").toFile());
        assertEquals(Color.RED.getRGB(), wmf.getRGB(wmf.getWidth() / 2, wmf.getHeight() / 2));
    }

    /** the WMF that \shprslt and \nonshppict hold for older readers is skipped, but stands in for an EMF (by default as JPEG) */
    @Test
    void shapeAndShppictPicturesWithoutTheirSubstitutes() throws Throwable {
        String xml = convert("Before {\\shp{\\*\\shpinst\\shpleft0\\shptop0\\shpright2000\\shpbottom1000{\\sp{\\sn shapeType}{\\sv 75}}"
                + "{\\sp{\\sn pib}{\\sv " + png() + "}}}{\\shprslt " + wmf() + "}} middle {\\*\\shppict" + png() + "}{\\nonshppict" + wmf() + "}"
                + " emf {\\*\\shppict" + emf() + "}{\\nonshppict" + wmf() + "} after");
        assertTrue(xml.matches("(?s).*Before <[^>]*image[^>]*in-1\\.png.*middle <[^>]*image[^>]*in-2\\.png.*emf <[^>]*image[^>]*in-3\\.jpg.* after.*"), xml);
        assertEquals(3, xml.split("<uci:image").length - 1, xml);
    }

    /** a shape group of a picture and a text box, whose content goes to the boxes */
    @Test
    void shapeGroupWithPictureAndTextBox() throws Throwable {
        String xml = convert("Before {\\shpgrp{\\*\\shpinst{\\sp{\\sn shapeType}{\\sv 0}}}{\\shp{\\*\\shpinst{\\sp{\\sn shapeType}{\\sv 75}}{\\sp{\\sn pib}{\\sv "
                + png() + "}}}}{\\shp{\\*\\shpinst{\\sp{\\sn shapeType}{\\sv 202}}{\\shptxt \\pard Box text\\par}}}} after");
        assertTrue(xml.matches("(?s).*Before <[^>]*image[^>]*in-1\\.png[^>]*/><uci:contentref [^>]*uci:idref=\"(box\\d+)\".* after.*"
                + "<uci:boxes><uci:box [^>]*uci:id=\"\\1\".*>Box text<.*"), xml);
    }

    /** the object's result picture (a WMF, by default written as JPEG), its data in the tree and extracted */
    @Test
    void embeddedObjectWithItsPicture() throws Throwable {
        // OLE 1 stream of an embedded "Package" object with five bytes of native data
        String objdata = "01050000" + "02000000" + "08000000" + hex("Package\0".getBytes()) + "00000000" + "00000000" + "05000000" + "0102030405";
        String xml = convert("Before {\\object\\objemb\\objw100\\objh100{\\*\\objclass Package}{\\*\\objdata " + objdata + "}"
                + "{\\result" + wmf() + "}} after", "ObjectHandling", "image,embed,extract");
        assertTrue(xml.matches("(?s).*Before <uci:object[^>]*uci:subtype=\"Package\"[^>]*><uci:image [^>]*uci:href=\"in-1\\.jpg\".*</uci:object> after.*"), xml);
        assertTrue(Files.exists(dir.resolve("out/in-1.jpg")));
        assertTrue(xml.matches("(?s).*<uci:ole [^>]*uci:type=\"emb\"[^>]*>" + objdata + "</uci:ole>.*"), xml);
        assertEquals(5, Files.size(Path.of(xml.replaceFirst("(?s).*<uci:extobject [^>]*uci:rawtarget=\"([^\"]*)\".*", "$1"))));
    }

    /** formatting in a group inside a drawing object of a shape result stays in that group */
    @Test
    void drawingObjectGroupFormattingStaysInside() throws Throwable {
        String xml = convert("Before {\\shp{\\*\\shpinst\\shpleft0\\shptop0\\shpright2000\\shpbottom1000{\\sp{\\sn shapeType}{\\sv 1}}}"
                + "{\\shprslt{\\*\\do\\dobxcolumn\\dobypara\\dptxbx{\\dptxbxmar40{\\pard\\plain\\b Box\\par}}\\dpx0\\dpy0}}} after");
        assertTrue(xml.contains(" after"), xml);
        assertTrue(!xml.contains("font-weight=\"bold\""), xml);
    }
}
