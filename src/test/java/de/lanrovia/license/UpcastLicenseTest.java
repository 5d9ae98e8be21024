package de.lanrovia.license;

import static org.junit.jupiter.api.Assertions.*;

import de.lanrovia.upcast.modules.Module.ClientType;
import de.lanrovia.util.HexEncoder;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.inout.OutputProxy;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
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
        UpcastLicense data = new UpcastLicense();
        data.setPreference(data.keyPath("license", "creationdate"), "2020-01-01");
        data.setPreference(data.keyPath("licensee", "registerto"), "Test Licensee");
        data.setPreference(data.subKeyPath("upcast", "uplAPI", "expires"), "2001-01-01");
        data.setPreference(data.subKeyPath("upcast", "rtfimportAPI", "variant"), "Full");

        // signed with a key pair made here, as a SealedObject of the checksum
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(512);
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.ENCRYPT_MODE, generator.generateKeyPair().getPrivate());
        ByteArrayOutputStream sealed = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(sealed))
        {
            out.writeObject(new SealedObject(data.computeChecksum(), cipher));
        }
        data.setPreference(data.keyPath("license", "signature"), HexEncoder.encode(sealed.toByteArray()));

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
        assertThrows(UpcastException.class, () -> read.verifySignature(new String(Files.readAllBytes(file), StandardCharsets.US_ASCII)));
        assertEquals("Test Licensee", read.getRegisteredTo());
        assertFalse(read.verified);
        assertThrows(UpcastException.class, () -> new UpcastLicense(new InputProxy(file.toString())));

        assertEquals(0, read.getFeatureDaysLeft(UpcastLicense.Feature.uplAPI));
        assertTrue(read.toString().contains("uplAPI ( , *EXPIRED* )"));
        assertEquals(UpcastLicense.LicenseStatus.Unlicensed, read.getLicenseStatus(ClientType.API, UpcastLicense.Module.upl.toString()));
        assertEquals(UpcastLicense.LicenseStatus.FullyLicensed, read.getLicenseStatus(ClientType.API, UpcastLicense.Module.rtfimport.toString()));
    }
}
