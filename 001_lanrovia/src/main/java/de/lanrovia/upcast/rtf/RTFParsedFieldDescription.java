/*
 * Splits the instruction text of an RTF field into a type word, an optional value and
 * single-letter switches with their arguments. The constructor parses once, the getters read the
 * stored results, and toString rebuilds an instruction text from them. Parsing is one
 * left-to-right scan that tracks quoting, a pending switch and backslash escapes. It flushes the
 * buffered argument into the value or the current switch whenever a closing quote or a new switch
 * appears.
 */
package de.lanrovia.upcast.rtf;

import java.util.Enumeration;
import java.util.Hashtable;

public class RTFParsedFieldDescription {

    /**
     * The original field text.
     */
    private String fieldText = null;

    /**
     * The field type, e.g. TOC or PAGEREF.
     */
    private String type = "";

    /**
     * The field value, e.g. an identifier.
     */
    private String value = null;

    /**
     * The field options, e.g. \h.
     */
    private Hashtable switches = new Hashtable();

    /**
     * Only the type loop in parse reads this flag; the first whitespace after the type clears it.
     */
    private boolean parsingFieldType = false;
    private boolean parsingFieldInstruction = false;

    /**
     * Parsing happens here only, so setFieldText later replaces the stored text without reparsing,
     * and the type, value and switches keep describing the text passed here.
     */
    public RTFParsedFieldDescription(String fieldText) {
        this.fieldText = fieldText;
        this.parse(fieldText);
    }

    private void parse(String text) {
        char c;
        int pos = 0;

        // Trimming keeps leading blanks from ending the type loop at once; an empty text leaves
        // the type empty and the value null.
        text = text.trim();

        //parse the field type
        this.parsingFieldType = true;
        StringBuffer buf = new StringBuffer();
        // The whitespace that ends the type is consumed, so pos points at the first argument
        // character: for 'REF bm \h' the type is REF and pos is at 'b'.
        while (this.parsingFieldType && (pos < text.length())) {
            c = text.charAt(pos++);
            if (Character.isWhitespace(c)) {
                this.parsingFieldType = false;
            } else {
                buf.append(c);
            }
        }
        this.type = buf.toString();

        //type has been read. now come the parameters, strings,...

        boolean inQuotes = false;
        // inSwitch lasts for exactly one character, which becomes the switch name; curSwitchName
        // then owns arg1 until the next switch or closing quote.
        boolean inSwitch = false;
        boolean switchParsed = false;
        boolean inBackslashEscapeSequence = false;
        String curSwitchName = null;
        // arg1 is set to null after each flush and recreated lazily, which is why every append
        // first checks it for null.
        StringBuffer arg1 = new StringBuffer();

        for (int i = pos; i < text.length(); i++) {
            c = text.charAt(i);

            if (Character.isWhitespace(c)) {
                // Outside quotes, whitespace is dropped unless it directly follows a switch
                // backslash; inside quotes it is kept and also ends a pending escape.
                if (!inQuotes && !switchParsed) {
                    // the first whitespace outside quotes is dropped
                    switchParsed = true;
                } else if (inQuotes) {
                    inBackslashEscapeSequence = false;
                    if (arg1 == null) {
                        arg1 = new StringBuffer();
                    }
                    arg1.append(c);
                } else if (inSwitch) {
                    inSwitch = false;
                    if (arg1 == null) {
                        arg1 = new StringBuffer();
                    }
                    arg1.append(c);
                } else if (!switchParsed) {
                    if (arg1 == null) {
                        arg1 = new StringBuffer();
                    }
                    arg1.append(c);
                }
            } else {
                switchParsed = false;
                switch (c) {
                    case '\\':
                        // Outside quotes a backslash starts a switch; inside quotes it starts an
                        // escape, and a doubled backslash yields one literal backslash.
                        if (!inQuotes) {
                            inSwitch = true;
                        } else {
                            if (!inBackslashEscapeSequence) {
                                inBackslashEscapeSequence = true;
                            } else {
                                inBackslashEscapeSequence = false;
                                if (arg1 == null) {
                                    arg1 = new StringBuffer();
                                }
                                arg1.append(c);
                            }
                        }
                        break;

                    case '"':
                        if (!inBackslashEscapeSequence) {
                            // A closing quote stores the buffer untrimmed, to the pending switch
                            // if any, else as the value: 'HYPERLINK "a b" \o "tip"' gives value 'a
                            // b' and switch o = 'tip'; an empty pair of quotes gives an empty
                            // string.
                            inQuotes = !inQuotes;
                            if ((curSwitchName != null) && (!inQuotes)) {
                                this.switches.put(curSwitchName, arg1 != null ? arg1.toString() : "");
                                curSwitchName = null;
                                arg1 = null;
                            } else if (!inQuotes) {
                                this.value = arg1 != null ? arg1.toString() : "";
                                arg1 = null;
                            }
                        } else {
                            // An escaped quote is kept as a literal quote and does not toggle
                            // quoting.
                            inBackslashEscapeSequence = false;
                            if (arg1 == null) {
                                arg1 = new StringBuffer();
                            }
                            arg1.append(c);
                        }
                        break;

                    default:
                        // The single character after the backslash is the whole switch name, so
                        // '\* MERGEFORMAT' stores switch * with argument MERGEFORMAT. First, any
                        // pending unquoted text is flushed, trimmed, to the previous switch or, if
                        // non-blank, to the value.
                        if (inSwitch) {
                            //arg1 has to be handled as a new string, everything else is just appended to it
                            if (curSwitchName != null) {
                                this.switches.put(curSwitchName, arg1 != null ? arg1.toString().trim() : "");
                                curSwitchName = null;
                                arg1 = null;
                            } else if ((arg1 != null) && (arg1.toString().trim().length() > 0)) {
                                this.value = arg1.toString().trim();
                                arg1 = null;
                            }

                            curSwitchName = new Character(c).toString();
                            inSwitch = false;

                        } else {
                            if (arg1 == null) {
                                arg1 = new StringBuffer();
                            }
                            // An escape before an ordinary character keeps its backslash, so \x
                            // inside quotes stays \x.
                            if (inBackslashEscapeSequence) {
                                inBackslashEscapeSequence = false;
                                arg1.append('\\');
                            }
                            arg1.append(c);
                        }
                }

            }
        }
        // Flushes the last switch; a switch with nothing after it maps to an empty string, as with
        // h in 'REF bm \h'.
        if (curSwitchName != null) {
            this.switches.put(curSwitchName, arg1 != null ? arg1.toString().trim() : "");
        }
    }

    /**
     * Returns the value for the switch c, null if the switch wasn't used
     * An empty string is returned if no value exists in the switch.
     */
    public String getOption(char c) {
        // Switch names are stored as one-character strings; since put overwrites, a repeated
        // switch returns the argument parsed last.
        return (String) this.switches.get(new Character(c).toString());
    }


    /**
     * Returns the field type.
     */
    public String getFieldType() {
        return this.type;
    }

    /**
     * Returns the field value. Sometimes a URL or bookmark name.
     */
    public String getFieldValue() {
        return this.value;
    }

    /**
     * Returns the original field text.
     */
    public String getFieldText() {
        return this.fieldText;
    }

    /**
     * sets the field text.
     */
    public void setFieldText(String fieldText) {
        this.fieldText = fieldText;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();

        buf.append(this.type);
        if (this.value != null) {
            // Spaced or empty values are written in quotes, since unquoted text loses its
            // whitespace when parsed.
            if (this.value.indexOf(' ') >= 0 || this.value.length() == 0) {
                buf.append(" \"" + this.value + "\"");
            } else {
                buf.append(" " + this.value);
            }
        }

        // Switches come out in Hashtable enumeration order, which need not match their order in
        // the parsed text.
        Enumeration keys = this.switches.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String v = (String) this.switches.get(key);
            buf.append(" \\" + key);
            if (v != null) {
                if (v.indexOf(' ') >= 0) {
                    buf.append(" \"" + v + "\"");
                } else {
                    buf.append(" " + v);
                }
            }
        }

        return buf.toString();
    }


}
