/*
 * Handles the field-result group of a field owned by an RTFFieldDest. It counts nesting and, when
 * the result-start token (code 113) arrives, decides how the whole group is consumed. With result
 * handling on, the group goes to one child destination: a text-discarding one for INCLUDEPICTURE,
 * a body destination when the field has no symbol character, or an unknown-destination skipper
 * followed by a styled symbol character. Field types outside a fixed exclusion list are also
 * wrapped in enterFieldResult/exitFieldResult after a U+E001 marker. With result handling off, a
 * HYPERLINK result's text is kept for getAsText and any other result is skipped.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

public class RTFFldrsltDest extends RTFDestination {
    /* Our Field */
    private RTFFieldDest ourField = null;

    /* The result of this field transformed as text */
    private String textRepresentation = "";

    /**
     * Leaves ourField null. Every path through token 113 reads ourField, so only instances built
     * with the two-argument constructor can handle that token.
     */
    protected RTFFldrsltDest(RtfImporter theFilter) {
        super(theFilter);
    }

    public RTFFldrsltDest(RtfImporter d, RTFFieldDest f) {
        super(d);
        ourField = f;
    }

    @Override
    public boolean handleRTFToken(RtfToken tok) throws UpcastException {
        // Returning false ends this destination's work on the group, and true keeps it receiving
        // tokens. Codes 4 and 5 raise and lower the nesting count, and the group ends when the
        // count falls below 1.
        switch (tok.getControlWord()) {
        case 4:
            curNestingLevel++;
            break;
        case 5:
            curNestingLevel--;
            if (curNestingLevel < 1) {
                logNesting("<<");
                return false;
            }
            break;
        case 113:
            logNesting(">>");

            // the field result has begun.
            if (ourField.getHandleFieldResult()) {
                // the result hint of the field should be handled.
    
                // enter "field result mode" for all field types
                // except the ones listed here:
    
                if (!ourField.getFieldType().equalsIgnoreCase("TOC")
                    && !ourField.getFieldType().equalsIgnoreCase("INCLUDEPICTURE")
                    && !ourField.getFieldType().equalsIgnoreCase("INDEX")
                    && !ourField.getFieldType().equalsIgnoreCase("HYPERLINK")
                    && !ourField.getFieldType().equalsIgnoreCase("FORMTEXT")
                    && !ourField.getFieldType().equalsIgnoreCase("FORMCHECKBOX")
                    && !ourField.getFieldType().equalsIgnoreCase("FORMDROPDOWN"))
                    getFilter().enterFieldResult();
    
                // Resets the count to 1 at the start of the result, whatever earlier tokens left
                // it at.
                curNestingLevel = 1;
    
                // mark the start of the field result with a u+e001 character
                if (!ourField.getFieldType().equalsIgnoreCase("TOC")
                    && !ourField.getFieldType().equalsIgnoreCase("INCLUDEPICTURE")
                    && !ourField.getFieldType().equalsIgnoreCase("INDEX")
                    && !ourField.getFieldType().equalsIgnoreCase("HYPERLINK")
                    && !ourField.getFieldType().equalsIgnoreCase("FORMTEXT")
                    && !ourField.getFieldType().equalsIgnoreCase("FORMCHECKBOX")
                    && !ourField.getFieldType().equalsIgnoreCase("FORMDROPDOWN"))
                    getTreeBuilder().tell(11, new Character('\ue001'));
    
                /*
                 * The result of an INCLUDEPICTURE field is processed
                 * with its text discarded.
                 */
                if (ourField.getFieldType().equalsIgnoreCase("INCLUDEPICTURE")) {
                    setChildDestination(new RTFDiscardTextTransparentDestination(getFilter()));

                    // The start token is relabelled with the word rtf before being handed on, so
                    // the child begins from that word instead of the field-result word. The same
                    // relabelling precedes each processWholeDestination call in this method.
                    tok.setControlWord("rtf");
                    getChildDestination().processWholeDestination(tok);

                    setChildDestination(null);
                } else if (ourField.getSymbolCharacter() == Character.MAX_VALUE) {
                    // no symbol character: process the result as body text
                    setChildDestination(new RTFBodyTransparentDest(getFilter()));

                    tok.setControlWord("rtf");
                    getChildDestination().processWholeDestination(tok);
    
                    setChildDestination(null);
                } else {
                    // symbol field: skip the result and emit the symbol character
                    setChildDestination(new RTFUnknownDest(getFilter()));

                    tok.setControlWord("rtf");
                    getChildDestination().processWholeDestination(tok);

                    setChildDestination(null);
                    // Looks up or creates the font number for the symbol's font name. A value
                    // above 0 selects translation through that font; otherwise the raw code is
                    // moved into the range starting at 0xF000.
                    int symbolFontNumber = getFilter().getFontTableNative().getFontCreate(ourField.getSymbolFontName());
                    char symbolChar = ourField.getSymbolCharacter();
    
                    if (symbolChar != -1) {
                        if (symbolFontNumber > 0) {
                            final RTFFont f = getFilter().getFontTableNative().getFont(getFilter().getFontTableNative().getFontCreate(ourField.getSymbolFontName()));
                            // Translation goes through the codepage-1252 translator, using the
                            // RTFFont fetched for the symbol font.
                            symbolChar = getFilter().getUnicodeTranslator(1252).char2unicode(f, ourField.getSymbolCharacter());
                        } else {
                            // Example: without a font number, code 65 becomes 0xF041, while codes
                            // below 32 or above 255 pass through unchanged.
                            if (symbolChar >= 32 && symbolChar < 256)
                                symbolChar = (char) (0xf000 + symbolChar);
                        }
    
                        // A copy of the current style is pushed so the size and font switches
                        // below only affect the symbol. popStyle after the character restores the
                        // surrounding style, and tell(4) and tell(5) bracket the output.
                        pushStyle(new RTFStyle(getFilter(), peekStyle()));
    
                        getTreeBuilder().tell(4);
    
                        // switch font and size for the symbol
                        peekStyle().handleRTFToken(new RtfToken(161, ourField.getSymbolFontSize()));
                        // The size token is applied before the font token, both through the pushed
                        // style's own handleRTFToken.
                        peekStyle().handleRTFToken(new RtfToken(139, getFilter().getFontTableNative().getFontCreate(ourField.getSymbolFontName())));
    
                        getTreeBuilder().tell(11, new Character(symbolChar));
                        popStyle();
    
                        getTreeBuilder().tell(5);
                    }
                }
    
                // exitFieldResult is guarded by the same exclusion list as enterFieldResult, so
                // entering and leaving stay paired for every field type.
                logNesting("<<");
    
                // now leave "field result mode" again
                if (!ourField.getFieldType().equalsIgnoreCase("TOC")
                    && !ourField.getFieldType().equalsIgnoreCase("INCLUDEPICTURE")
                    && !ourField.getFieldType().equalsIgnoreCase("INDEX")
                    && !ourField.getFieldType().equalsIgnoreCase("HYPERLINK")
                    && !ourField.getFieldType().equalsIgnoreCase("FORMTEXT")
                    && !ourField.getFieldType().equalsIgnoreCase("FORMCHECKBOX")
                    && !ourField.getFieldType().equalsIgnoreCase("FORMDROPDOWN"))
                    getFilter().exitFieldResult();
            } else {
                // the result hint of the field should not be
                // handled.
    
                if (ourField.getFieldType().equalsIgnoreCase("HYPERLINK")) {
                    final String realLink = null;
                    
                    // collect the text of the HYPERLINK result
                    final RTFUnivTextCollectorDest tc = new RTFUnivTextCollectorDest(getFilter());
                    // With result handling off, the HYPERLINK result is read by a text collector
                    // set as the child destination rather than rendered.
                    setChildDestination(tc);
    
                    tok.setControlWord("rtf");
                    getChildDestination().processWholeDestination(tok);
    
                    setChildDestination(null);
                    // The collected text replaces the empty default and is what getAsText returns.
                    textRepresentation = tc.getText();
                } else {
                    skipDestinationRaw(tok);
                }
            }
            // After token 113 the group has been consumed, so this destination is done.
            return false;
        default:
            // Any other nested destination is handed to an RTFUnknownDest child, and the dispatch
            // result decides whether this destination continues.
            if (tok.getIsDestination()) {
                setChildDestination(new RTFUnknownDest(getFilter()));
                return dispatchRTFToken(tok);
            }
            break;
        }
        return true;
    }

    /**
     * Getter method for field textRepresentation.
     */
    public final String getAsText() {
        // Stays the empty string unless a HYPERLINK result was collected with result handling off.
        return textRepresentation;
    }

}
