package de.lanrovia.upcast.modules.context;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.util.log.LogEvent;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An RTF file whose groups do not match stops the import with the importer's own message. */
class RtfImportBrokenGroupTest {

    @Test
    void groupClosedTwiceIsReportedWithItsPosition(@TempDir File dir) throws Exception {
        File rtf = new File(dir, "broken.rtf");
        try (Writer w = new FileWriter(rtf)) {
            w.write("{\\rtf1\\ansi{\\fonttbl{\\f0 Times;}}\\pard A {\\b bold}\\par}} B\\par}");
        }
        UpcastApplication app = new UpcastApplication();
        app.initialize();
        Pipeline pipeline = new Pipeline(app, null, Module.ClientType.API, "test", null);
        RtfImporter importer = new RtfImporter(pipeline);
        pipeline.addModule(importer, "rtfimport");
        importer.setParameter("SourceFile", rtf.getAbsolutePath());
        importer.setParameter("TemporaryItemsFolder", dir.getAbsolutePath());
        importer.performAction();

        LogEvent unexpected = importer.getLogEventCollector().getEntryByCode(-69);
        assertNotNull(unexpected);
        LogEvent stopped = importer.getLogEventCollector().getEntryByCode(-41);
        assertNotNull(stopped);
        String text = stopped.toString();
        assertTrue(text.contains("broken.rtf:1:") && text.contains("Error during RTF symbol dispatching"), text);
    }
}
