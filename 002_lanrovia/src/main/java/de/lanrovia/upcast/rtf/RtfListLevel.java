package de.lanrovia.upcast.rtf;

import de.lanrovia.util.Units;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.enc.FontDescriptor;

import de.lanrovia.upcast.modules.context.RtfImporter;

/**
 * Represents a list level of an RTF list definition. The tokens of the
 * level are collected here, the character formatting goes into a
 * separate style object.
 */
public class RtfListLevel extends RtfDestination implements Cloneable {
    protected int numberType = 0;
    protected int alignment = 0;
    protected String levelText = new String();
    protected String levelNumbers = new String();
    protected int levelFollow = 0;
    protected boolean levelLegal = false;
    protected boolean restartLevelCounter = true;
    protected int levelIndex = 0;

    /**
     * This style is created in the field initializer, so getModule() is called before the
     * constructor body runs.
     */
    RtfStyle characterFormat = new RtfStyle(getModule());

    /**
     * -1 means no indent has been seen yet. Only the first 261 token sets it, and it is replayed
     * into characterFormat when the level closes.
     */
    protected int firstLineIndent = -1;
    protected int leftIndent = -1;
    private boolean pendingParagraph = true;

    /** current counter value */
    private int curCounter = 1;

    /** start offset of the counter */
    private int startOffset = 0;

    /**
     * creates a new RTFListLevel object. use processToken to feed it token
     */
    public RtfListLevel(RtfImporter module, int levelIndex) {
        super(module);
        // Negative indexes leave levelIndex at 0. List overrides create their level with -1.
        if (levelIndex >= 0) {
            this.levelIndex = levelIndex;
        }
    }

    /**
     * @return a copy of this object
     */
    public RtfListLevel copy() {
        // Callers must handle a null result if clone() throws.
        try {
            return (RtfListLevel) clone();
        } catch (CloneNotSupportedException ex) {
            return null;
        }
    }

    /**
     * determine the number type for this level
     * @return the value of the numberType property transcribed from
     *           the RTF source
     */
    public int getNumberType() {
        return numberType;
    }

    public int getStartOffset() {
        return startOffset;
    }

    /**
     * adds tokens to this object
     * @param token the token to process
     * @return false once the list level group has been closed, true otherwise
     * @throws UpcastException should something go wrong
     */
    @Override
    public boolean processToken(RtfToken token) throws UpcastException {
        // Type 4 raises depth and type 5 lowers it. The level is finished when depth returns to 0.
        switch (token.getType()) {
        case 4:
            depth++;
            break;

        case 5:
            depth--;
            // When the outermost group closes, the level is finished in order: replay the first
            // indent into the format, apply the start offset, then translate the level text
            // through the level's font.
            if (depth == 0) {
                // the remembered first indent goes into the character format
                if (firstLineIndent != -1) {
                    // The indent is sent as a 261 token, so characterFormat records it like any
                    // other indent token.
                    characterFormat.processToken(new RtfToken(261,
                            firstLineIndent));
                }

                // make sure that the start offset is correctly applied
                if (getStartOffset() > 0) {
                    setCurCounter(getStartOffset());
                }

                // The font is resolved from characterFormat, so this runs only after every
                // formatting token has reached it. If no font resolves, the level text is kept as
                // read.
                FontDescriptor font = getFont();
                if (font != null) {
                    StringBuffer converted = new StringBuffer(levelText.length());
                    for (int i = 0; i < levelText.length(); i++) {
                        // Each character is translated on its own through the 1252 translator,
                        // using this level's font.
                        converted.append(getModule().getUnicodeTranslator(1252).decodeChar(font, levelText.charAt(i)));
                    }

                    if (getLogger().isDebugEnabled()) {
                        getLogger().detail("list level text (in font " + font + "): " + levelText + " -> " + converted.toString());
                    }

                    levelText = converted.toString();
                }

                // Returning false tells the caller that this level no longer takes tokens.
                return false;
            }
            break;

        case 125:
            characterFormat.setParagraphId(token.getValue());
            try {
                // If the style table lookup throws, the failure is logged at debug level and
                // parsing continues.
                characterFormat.setParentStyle(getModule().getStyleTableNative().getStyle(token.getValue(), 2));
            }
            catch (Exception e) {
                getModule().issueDebug(7, "referenced style not found in stylesheet: " + token.getValue());
                characterFormat.setParentStyle((RtfStyle) null);
            }
            break;

            // only the first indent value is remembered
        case 261:
            // Only the first 261 value is kept. Later ones only set pendingParagraph again.
            if (firstLineIndent == -1) {
                firstLineIndent = token.getValue();
            }
            pendingParagraph = true;
            break;

            /**** Other list level styles ****/
        case 326:
            numberType = token.getValue();
            break;

        case 327:
            alignment = token.getValue();
            break;

        case 328: {
            TextGroupHandler th = new TextGroupHandler(getModule());
            th.parseToken(token);
            levelText = th.getText();
            break;
        }
        case 329: {
            TextGroupHandler th = new TextGroupHandler(getModule());
            th.parseToken(token);
            levelNumbers = th.getText();
            break;
        }
        case 330:
            levelFollow = token.getValue();
            break;

        case 331:
            // levelLegal is true only for the value 1. Any other value makes it false.
            levelLegal = token.getValue() == 1;
            break;

        case 332:
            // This is inverted: 0 means the counter restarts, and any other value turns restarting
            // off.
            restartLevelCounter = token.getValue() == 0;
            break;

        case 665:
            startOffset = token.getValue();
            break;

        case 764:
            pendingParagraph = false;
            break;

        case 765:
            if (!pendingParagraph) {
                // empty paragraph ?
                if (firstLineIndent == -1) {
                    // do nothing
                }
            }

            pendingParagraph = true;
            break;

        default:
            // Grouped keywords raise depth here so their closing type-5 token does not end the
            // level early. Every token still goes to characterFormat.
            if (token.isDestination()) {
                // other grouped keywords go into the
                // character format
                depth++;
            }
            characterFormat.processToken(token);
            break;
        }
        return true;
    }

    /**
     * retrieves the number text of this list level. this is the template for the
     * list bullet
     * @return the text of the number, including any special characters
     */
    public String getLevelText() {
        return levelText;
    }


    /**
     * retrieves the alignment for the list number
     * @return the alignment of the list number
     */
    public int getAlignment() {
        return alignment;
    }


    /**
     * retrieves the levelFollow attribute of this list level. this specifies
     * what (if anything) follows the number.
     * @return the levelFollow attribute
     */
    public int getLevelFollow() {
        return levelFollow;
    }

    /**
     * this gets the character format data for this level
     * @return a RTFStyle that contains the character format data
     */
    public RtfStyle getCharacterFormat() {
        return characterFormat;
    }


    /**
     * determines whether the level counter is restarted
     * @return the restartLevelCounter attribute
     */
    public boolean isRestartLevelCounter() {
        return restartLevelCounter;
    }


    /**
     * obtains the font that applies to this. This is the font of the character
     * format of the list level description.
     * @return the real, deep-resolved font of this object, or null if no
     *           non-virtual font can be found.
     */
    public FontDescriptor getFont() {
        FontTableEntry font = null;

        // Any failure in the lookup chain, such as a missing entry or a missing font property,
        // yields null instead of an exception.
        try {
            // resolve into a virtual font
            font = getModule().getFontTableNative().getEntry(
                    characterFormat.getIntOrDeep(characterFormat.getCharacterProps(), "_CHRfont", true)).resolveVirtual();
        }
        catch (Exception e) {
            // In case the font is not found
            font = null;
        }

        if (font != null) {
            return font;
        }
        else {
            return null;
        }
    }

    /**
     * Obtains the font color from the list level description.
     * @return The real, deep resolved font color from this object, or null
     *           if no font color can be found
     */
    public String getColor() {
        String color = null;

        try {
            // Yields null when no colour can be found or the lookup throws.
            color = characterFormat.getStringOrDeep(characterFormat.getCharacterProps(), "color", true);
        }
        catch (Exception e) {
            color = null;
        }
        return color;
    }

    /**
     * Obtains the font size from the list level description in the desired units.
     * @param unit The unit in which the length is desired
     * @return the font size in the desired unit, or <b>-1</b> if none has been specified
     */
    public double getFontSize(int unit) {
        int fontSize = -1;

        try {
            // With no size set, the lookup throws and -1 is returned without conversion. Otherwise
            // the raw value is converted from Units.HP into the requested unit.
            fontSize = characterFormat.getIntOrDeep(characterFormat.getCharacterProps(), "_CHRfsize", true);
        }
        catch (Exception e) {
            return -1;
        }

        return getModule().getUnitConverter().convert(fontSize, Units.HP, unit);
    }

    public int getCurCounter() {
        return curCounter;
    }

    /**
     * processToken also sets this, when the level closes with a positive start offset.
     */
    public void setCurCounter(int curCounter) {
        this.curCounter = curCounter;
    }


    /**
     * produces a human-readable representation of this object, for
     * debugging purposes.
     * @return a String of debugging text
     */
    @Override
    public String toString() {
        return "RTFListLevel @ "
        + "numberType=" + numberType + ";" + "alignment=" + alignment + ";" + "levelText=" + "\"" + levelText + "\"" + ";" + "levelNumbers=" + "\"" + levelNumbers + "\""
                + ";" + "levelFollow=" + levelFollow + ";" + "levelLegal=" + levelLegal + ";" + "restLvlCounter=" + restartLevelCounter + ";" + "characterFormat=" + characterFormat
                + ";" + "firstLineIndent=" + firstLineIndent + ";" + "leftIndent=" + leftIndent + ";" + "curcounter=" + getCurCounter() + "\n";
    }
}
