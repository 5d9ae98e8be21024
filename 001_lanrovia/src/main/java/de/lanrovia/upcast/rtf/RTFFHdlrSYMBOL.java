package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.enc.encodings.EncodingCP1252;

/**
 * This class handles fields of type SYMBOL. It parses the arguments and
 * determines the symbol's font.
 */
public class RTFFHdlrSYMBOL extends RTFFieldInstHandler {

    String fontName = null;

    /**
     * Holds twice the \s value when that switch is present, and 12 otherwise.
     */
    int fontSize = 12;

    boolean fieldOption_h = false;

    boolean fieldOption_j = false;

    boolean fieldOption_u = false;

    boolean fieldOption_a = false;

    public RTFFHdlrSYMBOL(RTFFieldInstDest parent, RtfImporter filter, String type, String inst) {
        super(parent, filter, type, inst);
    }

    @Override
    public int parseInstruction(UpcastDocument doc) {
        // resultKind becomes a one-character string, and RTFFieldInstDest reads its first char as
        // the symbol.
        resultKind = processSYMBOLDescription(getInstruction());
        return kSymbolCharacter;
    }

    /**
     * process a symbol description
     * 
     * @param descr
     *            the SYMBOL argument list
     * @return the symbol character as a string
     */
    protected String processSYMBOLDescription(String descr) {
        // States: 0 collects the symbol number up to the first space, 1 skips one character, 2
        // reads a switch letter, 3 reads a quoted font name, 4 reads a size. In state 2, letters
        // other than f, s, h, a, u and j are ignored.
        int state = 0; // start with "fontNumber" state

        // a buffer to collect the string values processed during the
        // FSM-parsing of the arguments

        int c = 0;
        StringBuffer buffer = new StringBuffer("");
        String fontNumber = "#";
        for (int ptr = 0; ptr < descr.length(); ptr++) {
            c = descr.charAt(ptr);
            if (state == 0) // font number
            {
                if (c != ' ') {
                    buffer.append((char) c);
                } else {
                    fontNumber = buffer.toString();
                    buffer = new StringBuffer("");
                    state = 1; // optional parameters
                }
                continue;
            }
            if (state == 1) // skip one separator character
            {
                state = 2; // any parameter
                buffer = new StringBuffer("");
                continue;
            }
            if (state == 2) // any parameter
            {
                if (c == 'f') {
                    state = 3; // font face
                } else if (c == 's') {
                    state = 4; // font size
                } else if (c == 'h') {
                    fieldOption_h = true;
                } else if (c == 'a') {
                    fieldOption_a = true;
                } else if (c == 'u') {
                    fieldOption_u = true;
                } else if (c == 'j') {
                    fieldOption_j = true;
                }
                continue;
            }
            if (state == 3) // font face
            {
                // On entry ptr sits one past the 'f'. Skipping two characters passes a single
                // space and the opening quote, so \f "Symbol" yields Symbol.
                ptr += 2;
                for (; ptr < descr.length(); ptr++) {
                    c = descr.charAt(ptr);
                    if (c == '"') {
                        break;
                    }
                    buffer.append((char) c);
                }
                // Steps past the closing quote. The loop increment then lands on the character
                // that state 1 skips.
                ptr++;
                fontName = buffer.toString();
                buffer = new StringBuffer("");
                state = 1; // skip separator
                continue;
            }
            if (state == 4) // font size
            {
                ptr++;
                for (; ptr < descr.length(); ptr++) {
                    c = descr.charAt(ptr);
                    if (c == ' ') {
                        break;
                    }
                    buffer.append((char) c);
                }
                ptr++;
                // The size is doubled and truncated, so \s 10.5 gives 21. A non-numeric size
                // throws NumberFormatException.
                fontSize = (int) (2 * (new Float(buffer.toString()).floatValue()));
                state = 2; // any parameter
                continue;
            }
        }
        if (state == 0) {
            fontNumber = buffer.toString();
        }
        int symbolNum;

        fontNumber = fontNumber.trim();
        // Only a lowercase "0x" prefix selects hex, so "0xF0" and "240" both give 240. The later
        // cast to char keeps the low 16 bits.
        if (fontNumber.startsWith("0x")) {
            symbolNum = Integer.parseInt(fontNumber.substring(2), 16);
        } else {
            symbolNum = Integer.parseInt(fontNumber, 10);
        }

        // let's decide which encoding to apply (ANSI or UNICODE/default)
        if (fieldOption_u) {
            return new Character((char) symbolNum).toString(); // interpret as raw unicode, no conversion
        } else if (fieldOption_j || !fieldOption_a) {
            return new Character((char) symbolNum).toString(); // pretend, this is unicode as imported by rtf
        } else // fieldOption_a : we have an ANSI conversion field
        {

            // Only \a on its own maps the number through the CP1252 table.
            EncodingCP1252 cp1252 = new EncodingCP1252();
            return new Character(cp1252.char2unicode(null, (char) symbolNum)).toString();
        }
    }

    public String getFontName() {
        return fontName;
    }

    private void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public int getFontSize() {
        return fontSize;
    }

    private void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }
}
