/*
 * Builds an upCast license file signed with a key pair made on the spot, so its signature cannot
 * verify. The test checks that reading it fails while its fields stay readable, and that Tools and
 * RunPipeline, started in a separate JVM, exit with 1. It also checks that an expired feature
 * counts as unlicensed. A second test loads a pipeline with no license and checks that its
 * exporter is refused. The out field carries the output of the last run call into the assertion
 * messages.
 */
package de.lanrovia.license;

import static org.junit.jupiter.api.Assertions.*;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.RunPipeline;
import de.lanrovia.upcast.app.AbstractComponent.ExecutionResult;
import de.lanrovia.upcast.modules.Module.ClientType;
import de.lanrovia.util.HexEncoder;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.inout.OutputProxy;
import de.lanrovia.util.log.ExternalLogSystemDriver;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SealedObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpcastLicenseTest
{
    @TempDir
    Path dir;

    @Test
    void readsTheFileButRefusesItAndItsExpiredModule() throws Exception
    {
        // The uplAPI feature expired long ago and rtfimportAPI has no expiry date; the checks at
        // the end turn on both.
        UpcastLicense data = new UpcastLicense();
        data.setPreference(data.keyPath("license", "creationdate"), "2020-01-01");
        data.setPreference(data.keyPath("licensee", "registerto"), "Test Licensee");
        data.setPreference(data.subKeyPath("upcast", "uplAPI", "expires"), "2001-01-01");
        data.setPreference(data.subKeyPath("upcast", "rtfimportAPI", "variant"), "Full");

        // signed with a key pair made here, as a SealedObject of the checksum
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // The checksum is computed before the signature preference is set. The sealed object is
        // then serialized and hex-encoded into that preference.
        generator.initialize(512);
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.ENCRYPT_MODE, generator.generateKeyPair().getPrivate());
        ByteArrayOutputStream sealed = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(sealed))
        {
            out.writeObject(new SealedObject(data.computeChecksum(), cipher));
        }
        data.setPreference(data.keyPath("license", "signature"), HexEncoder.encode(sealed.toByteArray()));

        // The file format is the written preferences, deflated, then stored as hex text in ASCII.
        ByteArrayOutputStream prefs = new ByteArrayOutputStream();
        data.write(new OutputProxy(prefs));
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated))
        {
            out.write(prefs.toByteArray());
        }
        Path file = dir.resolve("test.uclicense");
        Files.write(file, HexEncoder.encode(deflated.toByteArray()).getBytes(StandardCharsets.US_ASCII));

        UpcastLicense read = new UpcastLicense();
        // verifySignature throws but has already loaded the preferences, so the licensee is
        // readable while verified stays false.
        assertThrows(UpcastException.class, () -> read.verifySignature(new String(Files.readAllBytes(file), StandardCharsets.US_ASCII)));
        assertEquals("Test Licensee", read.getRegisteredTo());
        assertFalse(read.verified);
        // The constructor that reads from a file runs the same check and throws as well.
        assertThrows(UpcastException.class, () -> new UpcastLicense(new InputProxy(file.toString())));

        // Tools showlicense reads the same file and stops at the failed verification; so does a run given it
        assertEquals(1, run("de.lanrovia.upcast.Tools", "showlicense", file.toString()), out);
        assertTrue(out.contains("test.uclicense is invalid for this upCast version"), out);
        // The example document is found relative to the test JVM's working directory, not the temp
        // directory the child process runs in.
        Path doc = Files.copy(Path.of("src/test/resources/de/lanrovia/upcast/example.ucdoc"), dir.resolve("example.ucdoc"));
        // The message argument out is evaluated after run, since Java evaluates arguments left to
        // right, so it holds this run's output.
        assertEquals(1, run("de.lanrovia.upcast.RunPipeline", doc.toString(), "-license", file.toString()), out);
        assertTrue(out.contains("test.uclicense is invalid for this upCast version"), out);

        // An expired feature has 0 days left and toString marks it. rtfimportAPI, set to Full with
        // no expiry, is still fully licensed for the API client.
        assertEquals(0, read.getFeatureDaysLeft(UpcastLicense.Feature.uplAPI));
        assertTrue(read.toString().contains("uplAPI ( , *EXPIRED* )"));
        assertEquals(UpcastLicense.LicenseStatus.Unlicensed, read.getLicenseStatus(ClientType.API, UpcastLicense.Module.upl.toString()));
        assertEquals(UpcastLicense.LicenseStatus.FullyLicensed, read.getLicenseStatus(ClientType.API, UpcastLicense.Module.rtfimport.toString()));
    }

    @Test
    void withoutALicenceAModuleNeedingAFeatureIsRefused() throws Exception
    {
        Path doc = Files.copy(Path.of("src/test/resources/de/lanrovia/upcast/example.ucdoc"), dir.resolve("example.ucdoc"));
        RunPipeline app = new RunPipeline(new DiskFile(doc.toString()), new String[] { doc.toString() },
            ExternalLogSystemDriver.getLoggingBridge());
        // The pipeline field is private in RunPipeline, so it is read by reflection.
        Field f = RunPipeline.class.getDeclaredField("pipeline");
        f.setAccessible(true);
        Pipeline pipeline = (Pipeline) f.get(app);
        assertNull(pipeline.getEffectiveLicense());
        // the XML exporter needs the rtfimport and upl features
        de.lanrovia.upcast.modules.Module export = (de.lanrovia.upcast.modules.Module) pipeline.getModules().get(2);
        // export is the third module of example.ucdoc. With no license its state is Unlicensed,
        // and execute returns TERMINATE.
        assertEquals(UpcastLicense.LicenseStatus.Unlicensed, export.getLicensingState(null, pipeline.getRunMode()));
        assertEquals(ExecutionResult.TERMINATE, export.execute());
    }

    private String out;

    /**
     * Starts the main class in a new JVM, using the current JVM's executable or java when that is
     * unknown, with the test class path and the temp directory as working directory. Standard
     * error is merged into standard output and read to the end before waitFor, so the child cannot
     * stall on a full pipe. The exit code is returned.
     */
    private int run(String mainClass, String... args) throws Exception
    {
        List<String> cmd = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"), "-cp",
            System.getProperty("java.class.path"), mainClass));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        out = new String(p.getInputStream().readAllBytes());
        return p.waitFor();
    }
}
