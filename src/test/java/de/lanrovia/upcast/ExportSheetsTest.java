package de.lanrovia.upcast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The bundled export sheets (xslt/ucdoc2*.xsl) on a pipeline document in the readable XML form
 * that UpcastApplicationBase.writeBCFDocument writes, run by Saxon as XMLTools.executeSaxon9B does.
 */
class ExportSheetsTest {
    private static final String UCDOC = "<ucdoc type=\"pipeline\" name=\"demo\" base=\"file:/p/\" pipeline-base=\"file:/p/\""
        + " pipeline-url=\"file:/p/demo.ucdoc\" public-id=\"\"><application-settings><catalogs/></application-settings>"
        + "<settings><licensefile url=\"file:/p/my.uclicense\" inherited=\"true\"/><logging url=\"file:/p/u.log\" filter=\"3\"/>"
        + "<catalogs inherited=\"true\"/><encodings inherited=\"true\"/><fontconfig inherited=\"true\"></fontconfig>"
        + "<parameters><param name=\"OutDir\" default=\"out\"/></parameters>"
        + "<config><param name=\"Note\" value='a\\\"b' type=\"string\"/></config></settings>"
        + "<pipeline><module type=\"xmlimport\" name=\"Import\" export=\"true\"><param name=\"SourceFile\" value=\"${SourceFile}\" type=\"url\"/></module>"
        + "<module type=\"xmlexport\" name=\"Export\" export=\"true\"><param name=\"DestFile\" value=\"${OutDir}/r.xml\" type=\"url\"/></module>"
        + "</pipeline></ucdoc>";

    private static String transform(String sheet, Map<String, String> params) throws Exception {
        Transformer t = new net.sf.saxon.TransformerFactoryImpl().newTransformer(new StreamSource(
            ExportSheetsTest.class.getResource("/de/lanrovia/upcast/resources/xslt/" + sheet).toString()));
        params.forEach(t::setParameter);
        StringWriter out = new StringWriter();
        t.transform(new StreamSource(new StringReader(UCDOC)), new StreamResult(out));
        return out.toString();
    }

    private static String xpath(String xml, String expr) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        return XPathFactory.newInstance().newXPath().evaluate(expr, doc);
    }

    @Test
    void javaSheetsWriteAClassOnTheEngineApi() throws Exception {
        String java = transform("ucdoc2java.xsl", Map.of("classname", "org.example.Demo"));
        assertTrue(java.contains("package org.example;") && java.contains("public class Demo"));
        assertTrue(java.indexOf("setModuleType(\"xmlimport\")") < java.indexOf("setModuleType(\"xmlexport\")"));
        assertTrue(java.contains("engine.setPipelineParameter(\"Note\", \"a\\\\\\\"b\");"));
        assertTrue(java.contains("variables.put(\"OutDir\", \"out\");"));
        String runner = transform("ucdoc2javarunner.xsl", Map.of("classname", "Runner"));
        assertTrue(runner.contains("public class Runner") && runner.contains("\"file:/p/demo.ucdoc\""));
    }

    @Test
    void antSheetsWriteBuildFilesForBothTasks() throws Exception {
        String ant = transform("ucdoc2ant.xsl", Map.of("modulename", "demo",
            "sourcelements", "<source dir=\"in\"><include name=\"*.rtf\"/></source>"));
        assertEquals("de.lanrovia.upcast.ant.UpcastAntTask", xpath(ant, "/project/taskdef[@name='upcast']/@classname"));
        assertEquals("2", xpath(ant, "count(//upcast/pipeline/module)"));
        // Ant would expand ${SourceFile} itself, so the pipeline variable is written as $${SourceFile}
        assertEquals("$${SourceFile}", xpath(ant, "//module[@type='xmlimport']/param/@value"));
        assertEquals("in", xpath(ant, "//upcast/source/@dir"));
        String runner = transform("ucdoc2antrunner.xsl", Map.of("modulename", "demo"));
        assertEquals("file:/p/demo.ucdoc", xpath(runner, "/project/target[@name='demo']/upcast-runner/@file"));
    }

    @Test
    void reportSheetListsTheModules() throws Exception {
        String html = transform("ucdoc2report.xsl", Map.of("filename", "demo.ucdoc"));
        assertTrue(html.contains("1. Import (xmlimport)") && html.contains("2. Export (xmlexport)"));
    }
}
