package de.lanrovia.upcast.upl.parser;

import de.lanrovia.util.Crypt;
import de.lanrovia.util.inout.InputProxy;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Opens a UPL source as a Reader, decrypting it first when a key is given. A BOM, then a leading
 * #charset declaration, then the caller's encoding decide the charset.
 */
public class UPLReader {
    
    /**
     * Indexed by the kBOM_ constants, so the order must follow them. Index 0 (kBOM_NO) has no
     * name.
     */
    public static String[] encodings = new String[] {
        "", "UTF-8", "UTF-16BE", "UTF-16LE", "UTF-32BE", "UTF-32LE"
    };
    
    public static String defaultEncoding = "ISO-8859-1";
    
    public static Reader reader(String source, String encoding, String key) throws Exception {
        InputProxy ip = new InputProxy(source);
        InputStream in = null;
        // A null key reads the source unencrypted. Any non-null key not exactly 30 characters long
        // is replaced by the built-in key.
        if (key != null) {
            // a crypt key must be 30 characters long, otherwise the default key is used
            if (key.equals("") | key.length() != 30) {
                in = new Crypt(ip.getByteStream(), "CRYPT_KEY_PLACEHOLDER_00000000");
            }
            else {
                in = new Crypt(ip.getByteStream(), key);
            }
        }
        else
            in = ip.getByteStream();
        
        // Every mark() below stays within this buffer, so each reset() returns to the marked
        // position.
        BufferedInputStream bis = new BufferedInputStream(in, 1024);
        
        // read and skip the BOM (byte order mark)
        int bom = testForBOM(bis, true);
        
        // 1.) if a bom is available, it determines the encoding
        // 2.) read #charset
        //     a.) no bom: use the charset for the reader
        //     b.) if bom && charset are available, use the bom
        // 3.) no #charset: use the bom, else the given encoding, else UTF-8
        
        String encodingDefaultWithoutBOM = null;
        String encodingDefaultWithBOM = null;
        
        // The probe below decodes with the BOM encoding, or ASCII when there is none.
        if (bom > kBOM_NO)
            encodingDefaultWithoutBOM = encodings[bom];
        else
            encodingDefaultWithoutBOM = "ASCII";
        
        // test if there is a charset specification inside the file
        byte[] readBuffer = new byte[256];
        // Peeks at up to 256 bytes after the BOM. reset() returns the stream to just after the
        // BOM. A short file leaves the rest of readBuffer zero.
        bis.mark(256);
        int n = bis.read(readBuffer, 0, 256);
        try {
            // go back to the position after the BOM
            bis.reset();
        }
        catch (IOException e) {//ignore
        }
        Reader reader = new InputStreamReader(new ByteArrayInputStream(readBuffer), encodingDefaultWithoutBOM);
        char[] charset = new char[256];
        int charsetSpecLength = 8;
        reader.read(charset, 0, charsetSpecLength);
        String charsetSpec = new String(charset).substring(0, charsetSpecLength);
        // "#charset" must be the very first 8 characters after the BOM. Fewer characters read
        // leave '\0' in the array, so the check fails.
        if (charsetSpec.equals("#charset")) {
            int prev = 0;
            int count = 0;
            int read = 0;
            StringBuffer sb = new StringBuffer();
            boolean foundSemicolon = false;
            while ((read = reader.read()) != -1) {
                count++;
                prev = read;
                if (read == 59) {// semicolon at the end of the spec
                    foundSemicolon = true;
                    break;
                }
                else {
                    sb.append((char)read);
                }
                // The search for the semicolon stops after 200 characters.
                if (count == 200)
                    break;
            }
            if (foundSemicolon) {
                // Skips the whole declaration so the caller never sees it. For example, #charset
                // "UTF-8"; gives count 9 and skips 17.
                bis.skip(("#charset" + sb + ";").getBytes(encodingDefaultWithoutBOM).length);
                // Only a double-quoted name with optional spaces around it is accepted. Tabs or an
                // unquoted name raise the exception below.
                Pattern p = Pattern.compile("[ ]*\"([^\"]*)\"[ ]*");
                String ws = sb.toString();
                Matcher m = p.matcher(ws);
                if (m.matches()) {
                    String enc = m.group(1);
                    
                    // A BOM overrides the declared charset.
                    if (bom > kBOM_NO)
                        return new InputStreamReader(bis, encodings[bom]);
                    else
                        return new InputStreamReader(bis, enc);
                }
                else {
                    bis.close();
                    throw new Exception("Encoding specification for #charset in source '" + source + "' is invalid.");
                }
            }
            else {
                bis.close();
                throw new Exception("No semicolon for #charset in source '" + source + "' is found (in the first 200 bytes).");
            }
        }
        else {
            if (bom > kBOM_NO)
                return new InputStreamReader(bis, encodings[bom]);
            else if (encoding != null)
                return new InputStreamReader(bis, encoding);
            else
                return new InputStreamReader(bis, "UTF-8");
        }
    }
    
    public static int kBOM_NO = 0;
    public static int kBOM_UTF_8 = 1;
    public static int kBOM_UTF16_BE = 2;
    public static int kBOM_UTF16_LE = 3;
    public static int kBOM_UTF32_BE = 4;
    public static int kBOM_UTF32_LE = 5;
    public static int kBOM_UTF32_2143 = 6;
    public static int kBOM_UTF32_3412 = 7;
    
    /**
     * Detects a BOM in the first 4 bytes. When skipBOM is true, the stream is left just after it;
     * otherwise it is left at the start. The first matching pattern wins.
     */
    private static int testForBOM(BufferedInputStream in, boolean skipBOM) throws Exception {
        byte[] b = new byte[4];
        in.mark(256);
        int nread = 0;
        nread = in.read(b, 0, 4);
        try {
            // go back to the marked position before the BOM
            in.reset();
        }
        catch (IOException e) {//ignore
        }
        
        // An empty stream reads -1 and also yields kBOM_NO.
        int bom = kBOM_NO;
        // too few bytes read to have a BOM
        if (nread < 2)
            return bom;
        
        // Check Unicode 2 byte BOM
        if (b[0] == (byte)0xfe && b[1] == (byte)0xff) {
            bom = kBOM_UTF16_BE;
            if (skipBOM)
                in.skip(2);
            return bom;
        }
        else if (b[0] == (byte)0xff && b[1] == (byte)0xfe && !(nread == 4 && b[2] == (byte)0x00 && b[3] == (byte)0x00)) {
            bom = kBOM_UTF16_LE;
            if (skipBOM)
                in.skip(2);
            return bom;
        }
        // too few bytes read to have a BOM
        else if (nread < 3)
            return bom;
        
        // Check UTF 3 byte BOM
        if (b[0] == (byte)0xef && b[1] == (byte)0xbb && b[2] == (byte)0xbf) {
            bom = kBOM_UTF_8;
            if (skipBOM)
                in.skip(3);
            return bom;
        }
        // too few bytes read to have a BOM
        else if (nread < 4)
            return bom;
        
        // Check Unicode 4 byte BOM
        if (b[0] == (byte)0x00 && b[1] == (byte)0x00 && b[2] == (byte)0xfe && b[3] == (byte)0xff) {
            bom = kBOM_UTF32_BE;
            if (skipBOM)
                in.skip(4);
            return bom;
        }
        else if (b[0] == (byte)0xff && b[1] == (byte)0xfe && b[2] == (byte)0x00 && b[3] == (byte)0x00) {
            bom = kBOM_UTF32_LE;
            if (skipBOM)
                in.skip(4);
            return bom;
        }
        else if (b[0] == (byte)0x00 && b[1] == (byte)0x00 && b[2] == (byte)0xff && b[3] == (byte)0xfe) {
            bom = kBOM_UTF32_2143;
            if (skipBOM)
                in.skip(4);
            return bom;
        }
        else if (b[0] == (byte)0x00 && b[1] == (byte)0x00 && b[2] == (byte)0xfe && b[3] == (byte)0xff) {
            bom = kBOM_UTF32_3412;
            if (skipBOM)
                in.skip(4);
            return bom;
        }
        
        // no BOM available
        return bom;
    }
}
