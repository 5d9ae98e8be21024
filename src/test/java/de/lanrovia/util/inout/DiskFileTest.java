/*
 * Tests DiskFile, a wrapper that treats local paths, file URLs, http URLs and classpath resources
 * written as "jar:!/" as one kind of file reference. The tests check name parts, conversion
 * between local and URL forms, resolving relative references against a base, and computing
 * relative paths between folders. They also cover file I/O helpers such as writing, reading,
 * copying, numbering names that already exist, temporary files and guarded recursive deletion. Two
 * short tests check InputProxy, which opens either a DiskFile or a Reader. Each test uses its own
 * JUnit temporary folder, so nothing is left on disk.
 */
package de.lanrovia.util.inout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiskFileTest {
    @Test
    void localPathsAndFileUrlsAreTheSameFile(@TempDir Path dir) throws Exception {
        // The space in the folder name and in the file name, and the two dots in the file name,
        // exercise URL encoding and the split of the extension at the last dot only.
        File sub = new File(dir.toFile(), "my docs");
        DiskFile f = new DiskFile(new File(sub, "Report 1.v2.rtf"));
        String url = f.toURLString();
        // The URL form must match what java.io.File gives, so each space appears as %20 in the
        // URL.
        assertEquals(new File(sub, "Report 1.v2.rtf").toURI().toString(), url);
        // Going from the URL back to a DiskFile has to give the same local path.
        assertEquals(f.toLocalPathString(), new DiskFile(url).toLocalPathString());
        assertEquals("Report 1.v2.rtf", f.getName());
        assertEquals("Report%201.v2.rtf", f.getNameURLEncoded());
        // The base name is cut at the last dot, so "Report 1.v2.rtf" gives "Report 1.v2" and
        // "rtf".
        assertEquals("Report 1.v2", f.getBaseName());
        assertEquals("rtf", f.getExtension());
        // A DiskFile built from a File is not a URL; one built from the URL string is.
        assertTrue(f.isAbsolute() && !f.isFolder() && !f.isURL() && new DiskFile(url).isURL());

        // the folder part ends with a separator; an existing directory is a folder without one
        assertEquals(sub.getPath() + File.separator, f.getPathOnly().toLocalPathString());
        assertTrue(sub.mkdir());
        DiskFile folder = new DiskFile(sub.getPath());
        assertTrue(folder.isFolder());
        // The folder URL is the file URL cut after its last slash, e.g.
        // ".../my%20docs/Report%201.v2.rtf" gives ".../my%20docs/".
        assertEquals(url.substring(0, url.lastIndexOf('/') + 1), folder.toURLString());
        assertEquals(sub.getPath(), folder.toLocalPathStringNoTrailingSeparator());

        // Only the part after the last dot is replaced, so ".v2" stays in the name.
        f.setExtension("xml");
        assertEquals("Report 1.v2.xml", f.getName());
    }

    @Test
    void relativePathsResolveAgainstTheBaseFolder() throws Exception {
        // The base ends in a file name, so its folder /a/b/ is the start; ".." climbs to /a/. The
        // %20 in the reference is kept as written.
        assertEquals("file:/a/c/d%20e.xml", DiskFile.calcAbsolutePath("file:/a/b/pipe.ucdoc", "../c/d%20e.xml"));
        // A base ending in a slash is itself the folder, and a trailing slash in the reference is
        // kept.
        assertEquals("file:/a/b/x/", DiskFile.calcAbsolutePath("file:/a/b/", "x/"));
        assertEquals("http://host/b.css", DiskFile.calcAbsolutePath("http://host/a/s.xsl", "../b.css"));
        // Inside a jar URL the reference replaces the last entry name after "!/", as it would for
        // a file path.
        assertEquals("jar:file:/x.jar!/de/res/b.xsl", new DiskFile("b.xsl").makeAbsolute("jar:file:/x.jar!/de/res/a.xsl").toURLString());
        // An absolute reference is returned unchanged, even when its protocol differs from the
        // base.
        assertEquals("http://other/x.xml", DiskFile.calcAbsolutePath("file:/a/", "http://other/x.xml"));
        DiskFile rel = new DiskFile("sub/in.rtf");
        assertTrue(rel.isRelative());
        // With a null base, makeAbsolute resolves against the working directory given by the
        // user.dir property.
        assertEquals(new File(System.getProperty("user.dir"), "sub/in.rtf").getPath(), rel.makeAbsolute(null).toLocalPathString());
    }

    @Test
    void relativePathsBetweenFolders() {
        // The target "file:/a/c/d" has no trailing slash but is handled as a folder, so the result
        // gets one. The third argument is the parent step used to climb.
        assertEquals("../c/d/", DiskFile.calcRelativePathURL("file:/a/b/", "file:/a/c/d", ".."));
        // Identical folders give the empty string, not ".".
        assertEquals("", DiskFile.calcRelativePathURL("file:/a/b/", "file:/a/b/", ".."));
        // The file variant keeps the file name with its encoding and adds no slash.
        assertEquals("../img/x%20y.png", DiskFile.calcRelativePathToFileURL("file:/a/b/", "file:/a/img/x%20y.png", ".."));
        // A target with a different protocol cannot be reached relatively and is returned as it
        // is.
        assertEquals("http://h/x.png", DiskFile.calcRelativePathToFileURL("file:/a/b/", "http://h/x.png", ".."));
        // The native variant joins the parts with the platform separator.
        assertEquals("docs" + File.separator + "a", DiskFile.calcRelativePathNative("/", "/docs/a", ".."));
    }

    @Test
    void urlPartsAndClasspathResources() {
        // The G getters split a URL: the authority includes the port and the raw path starts with
        // a slash.
        DiskFile http = new DiskFile("http://example.org:8080/app/page.html");
        assertEquals("http", http.getGProtocol());
        assertEquals("example.org:8080", http.getGAuthority());
        assertEquals("/app/page.html", http.getGRawPath());
        assertEquals("http://example.org:8080/app/", http.getPathOnly().toURLString());
        // For a Windows drive URL the drive is reported as the device and left out of the raw
        // path; the output form uses a single slash after "file:".
        DiskFile win = new DiskFile("file:///C:/data/in.rtf");
        assertEquals("C:", win.getGDevice());
        assertEquals("/data/in.rtf", win.getGRawPath());
        assertEquals("file:/C:/data/in.rtf", win.toURLString());
        // A plain path has an empty protocol rather than null.
        assertEquals("", new DiskFile("/plain/path").getGProtocol());

        // "jar:!/" with no archive name addresses a classpath resource; DiskFile.class is on the
        // test classpath, so it exists.
        DiskFile resource = new DiskFile("jar:!/de/lanrovia/util/inout/DiskFile.class");
        assertTrue(resource.isAbsolute() && resource.exists());
        assertEquals("jar:!/de/lanrovia/util/inout/DiskFile.class", resource.toURLString());
        assertFalse(new DiskFile("jar:!/de/lanrovia/none.txt").exists());
    }

    @Test
    void copyDeleteAndTemporaryFiles(@TempDir Path dir) throws Exception {
        // The trailing slash names a folder that ensurePath then creates, so the writes below have
        // a place to go.
        DiskFile src = new DiskFile(dir.toString() + "/src/", true);
        assertTrue(src.ensurePath());
        // The non-ASCII character checks that UTF-8 survives the write and the read.
        new DiskFile(dir.resolve("src/a.ucdoc").toString()).writeString("ä", "UTF-8", false);
        // The last argument true appends, so reading gives "äb".
        new DiskFile(dir.resolve("src/a.ucdoc").toString()).writeString("b", "UTF-8", true);
        // The same file is read through its file URI, which checks that both forms reach the same
        // file.
        assertEquals("äb", new DiskFile(dir.resolve("src/a.ucdoc").toUri().toString()).readToStringBuffer("UTF-8").toString());

        DiskFile dest = new DiskFile(dir.resolve("dest").toString(), true);
        StringBuilder seen = new StringBuilder();
        // The dest folder does not exist before this call; the callback receives each copied file,
        // and here only a.ucdoc.
        DiskFile.copyFiles(src.getFile(), dest.getFile(), new FileProcessor() {
            public boolean process(DiskFile file) { seen.append(file.getName()); return true; }
        });
        assertEquals("a.ucdoc", seen.toString());
        DiskFile copy = new DiskFile(dir.resolve("dest/a.ucdoc").toString());
        // a.ucdoc now exists in dest, so the suggested name gets "-1" before the extension.
        assertEquals("a-1.ucdoc", DiskFile.ensureNotExistingFilename(copy).getName());

        // The temporary file is created at once in the folder given as a URL, with the requested
        // extension.
        DiskFile tmp = DiskFile.createTemporaryFile(dest.toURLString(), "rtf");
        assertTrue(tmp.exists() && tmp.getExtension().equals("rtf") && tmp.getPathOnly().toLocalPathString().equals(dest.toLocalPathString()));

        // The argument is the folder that deletion is allowed inside; dest is not under src, so
        // nothing is deleted and false is returned.
        assertFalse(dest.deleteRecursively(src.toLocalPathString()));   // outside the allowed folder
        // Both the copy and the temporary file are removed, while the dest folder itself remains.
        assertTrue(dest.deleteContentsRecursively() && dest.exists() && dest.getFile().list().length == 0);
        // src lies inside the temporary folder, so the deletion is allowed and removes the folder
        // too.
        assertTrue(src.deleteRecursively(dir.toString()) && !src.exists());
    }

    @Test
    void missingClasspathResourceOpensNoStream() throws Exception {
        // A classpath resource that is missing gives a null stream rather than an exception.
        assertEquals(null, new InputProxy(new DiskFile("jar:!/de/lanrovia/no-such-file.xml")).getByteStream());
    }

    @Test
    void readerProxyGivesItsReaderForAnEncoding() throws Exception {
        Reader reader = new StringReader("text");
        // A proxy built from a Reader returns that same Reader, whatever encoding is asked for.
        assertSame(reader, new InputProxy(reader).getCharacterStream("UTF-8"));
    }
}
