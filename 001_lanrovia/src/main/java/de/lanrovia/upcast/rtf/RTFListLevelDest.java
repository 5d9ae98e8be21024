package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.enc.FontProxy;

/**
 * This class describes a Word 97 RTF list level.
 */
public class RTFListLevelDest extends RTFDestination implements Cloneable {

    /** Numbering type constant for decimal numbering. */
    public static final int kDecimalNumbering = 0;
    /** Numbering type constant for upper case roman numbering. */
    public static final int kUCRomanNumbering = 1;
    /** Numbering type constant for lower case roman numbering. */
    public static final int kLCRomanNumbering = 2;
    /** Numbering type constant for upper case alphabetic numbering. */
    public static final int kUCAlphabeticNumbering = 3;
    /** Numbering type constant for lower case alphabetic numbering. */
    public static final int kLCAlphabeticNumbering = 4;
    /** Numbering type constant for ordinal numbering. */
    public static final int kOrdinalNumbering = 5;
    /** Numbering type constant for cardinal text numbers. */
    public static final int kCardinalTextNumbering = 6;
    /** Numbering type constant for ordinal text numbers. */
    public static final int kOrdinalTextNumbering = 7;
    /** Numbering type constant for decimal with leading zero list numbering. */
    public static final int kDecimalLeadingZeroNumbering = 22;
    /** Numbering type constant for bullet lists. */
    public static final int kBulletNumbering = 23;
    /** Numbering type constant for no numbering at all. */
    public static final int kNoNumbering = 255;
    /** Alignment constant for left aligned numbering. */
    public static final int kLeftAligned = 0;
    /** Alignment constant for centered numbering. */
    public static final int kCentered = 1;
    /** Alignment constant for right aligned numbering. */
    public static final int kRightAligned = 2;
    /** Marker follow constant for a tab after the marker. */
    public static final int kLFTab = 0;
    /** Marker follow constant for a space after the marker. */
    public static final int kLFSpace = 1;
    /** Marker follow constant for nothing after the marker. */
    public static final int kLFNothing = 2;

    /** List level counting type */
    protected int numberType = kDecimalNumbering;
    /** text alignment for numbers */
    protected int alignment = kLeftAligned;
    /** List level numbering text template */
    protected String levelText = new String();
    /** Values that indicate for each place in leveltext where a counter occurs */
    protected String levelNumbers = new String();
    /** Number trailer. Controls what follows the marker */
    protected int levelFollow = kLFTab;
    /** Level for legal numbering (1,1.6.11.4 ...) */
    protected boolean levelLegal = false;
    /** Controls whether a level restarts its numbering when a higher level has been incremented. */
    protected boolean restartLevelCounter = true;
    /** Nesting level of this list level */
    protected int nestingLevel = 0;
    /** collect character formatting stuff */
    RTFStyle characterFormat = new RTFStyle(getFilter());
    /** Defines the offset for the first line of a paragraph relative to the paragraph's left indenting. */
    protected int firstLineIndent = -1;
    /** Controls the left indenting of a paragraph. */
    protected int leftIndent = -1;

    /** Flag that indicates whether the most recently encountered list tab token has been handled. */
    private boolean fHandledListTab = true;
    /** Current item counter of this level. */
    private int listItemCounter = 1;
    /** Start value of this level's numbering. */
    private int levelStartAt = 0;
    /** The list this level belongs to */
    private RTFListDest parentList = null;

    /**
     * Create a new list level for RTF import.
     *
     * @param aFilter
     *            The corresponding import filter.
     * @param nestingLevel
     *            The nesting level of the list.
     */
    public RTFListLevelDest(RtfImporter aFilter, int nestingLevel, RTFListDest parentList) {
        // The parent list is stored as given; a negative nestingLevel is ignored and the level
        // stays at 0.
        super(aFilter);
        this.parentList = parentList;
        if (nestingLevel >= 0) {
            this.nestingLevel = nestingLevel;
        }
    }

    /**
     * Clones this object and returns the clone.
     *
     * @return A clone of this object.
     */
    public RTFListLevelDest copy() {
        // Returns null instead of throwing if cloning is refused.
        try {
            return (RTFListLevelDest) clone();
        } catch (CloneNotSupportedException cnse) {
            return null;
        }
    } // copy

    /**
     * Returns the numbering type of the list level.
     *
     * @return The numbering type of the list level.
     *
     * @see #kDecimalNumbering
     * @see #kUCRomanNumbering
     * @see #kLCRomanNumbering
     * @see #kUCAlphabeticNumbering
     * @see #kLCAlphabeticNumbering
     * @see #kOrdinalNumbering
     * @see #kCardinalTextNumbering
     * @see #kOrdinalTextNumbering
     * @see #kDecimalLeadingZeroNumbering
     * @see #kBulletNumbering
     * @see #kNoNumbering
     */
    public int getNumberingType() {
        return numberType;
    } // getNumberingType

    /**
     * Returns the number the list numbering starts at.
     *
     * @return The number the list numbering starts at.
     */
    public int getStartAtValue() {
        return levelStartAt;
    }

    /**
     * Overridden from class RTFDestination.
     *
     * @see de.lanrovia.upcast.rtf.RTFDestination
     */
    @Override
    public boolean handleRTFToken(RtfToken token) throws UpcastException {
        // Returns false only at the brace that closes this level's group, which ends the
        // destination; every other token returns true.
        switch (token.getControlWord()) {
        // brace open
        case 4:
            // one level deeper
            curNestingLevel++;
            break;
        // brace close
        case 5:
            // one level higher
            curNestingLevel--;
            // Nesting 0 means the group that opened this level has closed, so the collected values
            // are final and are post-processed once here.
            if (curNestingLevel == 0) {
                // pass the first line indent on to the character format
                if (firstLineIndent != -1) {
                    // The first line indent is fed to the character format as a 261 token, the
                    // same control word it arrived with, so the level's style carries it too.
                    characterFormat.handleRTFToken(new RtfToken(261, firstLineIndent));
                }
                // A start value of 0 or less leaves the counter unchanged, which is 1 unless it
                // was set before.
                if (getStartAtValue() > 0) {
                    setListItemCounter(getStartAtValue());
                }

                // Each template character is translated from the marker font with the translator
                // for 1252; without a resolvable marker font the template stays as read.
                FontProxy markerFont = getMarkerFont();
                if (markerFont != null) {
                    StringBuffer outBuf = new StringBuffer(levelText.length());
                    for (int pos = 0; pos < levelText.length(); pos++) {
                        outBuf.append(getFilter().getUnicodeTranslator(1252).unicodeRTF2unicode(markerFont, levelText.charAt(pos)));
                    }

                    if (getLogger().isDebugEnabled()) {
                        getLogger().detail("list level text (in font " + markerFont + "): " + levelText + " -> " + outBuf.toString());
                    }

                    // levelText is replaced in place, once per level, because this runs only when
                    // the level's group closes.
                    levelText = outBuf.toString();
                }
                return false;
            }
            break;
        /*-------------- flavored paragraph text attributes -------------*/
        case 125:
            // The style id is kept even when the parent style lookup below fails.
            characterFormat.setParagraphStyleId(token.getControlWordValue());
            try {
                characterFormat.setParentStyle(getFilter().getStyleTableNative().getStyle(token.getControlWordValue(), 2));
            } catch (Exception e) {
                // if the stylesheet is missing this will throw an exception
                // fallback: just ignore parent style
                getFilter().issueDebug(7, "referenced style not found in stylesheet: " + token.getControlWordValue());
                characterFormat.setParentStyle(null);
            }
            break;
        case 261:
            // Only the first 261 value within the level is kept; later ones are ignored.
            if (firstLineIndent == -1) {
                firstLineIndent = token.getControlWordValue();
            }
            // This token also counts as handling a pending 764.
            fHandledListTab = true;
            break;
        case 326:
            numberType = token.getControlWordValue();
            break;
        case 665:
            // 0 means no explicit start; the closing brace only applies values above 0.
            levelStartAt = token.getControlWordValue();
            break;
        case 328:
            // The template is read as a whole nested destination, so its tokens never reach this
            // switch or characterFormat.
            RTFFilteredStringDest listTplStringExtractor = new RTFFilteredStringDest(getFilter());
            listTplStringExtractor.processWholeDestination(token);
            levelText = listTplStringExtractor.getString();
            break;
        case 329:
            RTFFilteredStringDest listNumStringExtractor = new RTFFilteredStringDest(getFilter());
            listNumStringExtractor.processWholeDestination(token);
            levelNumbers = listNumStringExtractor.getString();
            break;
        case 327:
            alignment = token.getControlWordValue();
            break;
        case 330:
            levelFollow = token.getControlWordValue();
            break;
        case 331:
            // Only the value 1 turns legal numbering on; any other value turns it off.
            levelLegal = (token.getControlWordValue() == 1) ? true : false;
            break;
        case 332:
            // Inverted: 0 means the level restarts, any other value means it keeps counting.
            restartLevelCounter = token.getControlWordValue() == 0 ? true : false;
            break;
        case 764:
            // Marks a list tab as pending until a 765 or 261 token arrives.
            fHandledListTab = false;
            break;
        case 765:
            if (fHandledListTab == false && firstLineIndent == -1) {
                // a missing tab position is tolerated
            }
            fHandledListTab = true;
            break;
        default:
            // Other destinations raise the nesting level, so their closing brace is balanced by
            // case 5 instead of ending this level early.
            if (token.getIsDestination()) {
                curNestingLevel++;
            }
            // All remaining tokens, including destination starts, are applied to the marker's
            // character format.
            characterFormat.handleRTFToken(token);

        } // switch

        return true;
    } // handle

    /**
     * Returns the list level's text template as a string to get the full number.
     *
     * @return the list level's text template as a string to get the full number
     */
    public String getLevelTextTemplate() {
        return levelText;
    } // getLevelTextTemplate()

    /**
     * Returns the list level's text alignment.
     *
     * @return The list level's text alignment.
     *
     * @see #kLeftAligned
     * @see #kCentered
     * @see #kRightAligned
     */
    public int getAlignment() {
        return alignment;
    } // getAlignment

    /**
     * Returns what follows the list level's marker.
     *
     * @return What follows the list level's marker.
     *
     * @see #kLFTab
     * @see #kLFSpace
     * @see #kLFNothing
     */
    public int getNumberFollow() {
        return levelFollow;
    } // getNumberFollow

    /**
     * Returns the RTFStyle associated with this level
     *
     * @return an RTFStyle - the level's style object
     */
    public RTFStyle getStyle() {
        return characterFormat;
    }

    /**
     * Returns whether the level numbering should be restarted when level is used after a higher level
     *
     * @return whether the level numbering should be restarted when level is used after a higher level
     */
    public boolean restartLevelNumbering() {
        return restartLevelCounter;
    }

    /**
     * Get a font proxy for the leveltext's marker char(s)
     */
    public FontProxy getMarkerFont() {
        // Any failure along the lookup chain, such as no font property or an unknown font id,
        // yields null rather than an exception.
        FontProxy mFont = null;
        RTFFont markerFont = null;
        int markerFontId = 0;
        String markerFontStringId = null;

        // check for the marker font
        try {
            markerFontId = characterFormat.getPropertyIntMode(characterFormat.getCharacterProperties(), "_CHRfont", true);
            markerFont = getFilter().getFontTableNative().getFont(markerFontId);
            markerFont = markerFont.getRealFont();
        } catch (Exception e) {
            // if no font is found, use text's default
            markerFont = null;
        }

        if (markerFont != null) {
            mFont = markerFont;

            return mFont;
        } else {
            return null;
        }
    } // getMarkerFont

    /**
     * Get the marker color value
     */
    public String getMarkerColor() {
        String markerColor = null;

        // check for the marker color
        try {
            // Returns null when no colour was set for the marker.
            markerColor = characterFormat.getPropertyStringMode(characterFormat.getCharacterProperties(), "color", true);
        } catch (Exception e) {
            // if no command seen this will throw an exception
            return null;
        }

        return markerColor;
    } // getMarkerColor

    /**
     * Return the marker font size in the requested unit
     */
    public double getMarkerFontSize(int requestedUnit) {
        int fontSize = -1;

        // check for the marker font size
        try {
            // -1.0 signals that no size was set, so callers must check for it before using the
            // result.
            fontSize = characterFormat.getPropertyIntMode(characterFormat.getCharacterProperties(), "_CHRfsize", true);
        } catch (Exception e) {
            // if no font size is seen this will throw an exception
            return -1.0;
        }

        // convert to the requested unit
        return getFilter().getUnitConverter().convert(fontSize, 9, requestedUnit);
    } // getMarkerFontSize

    /**
     * The counter starts at 1 and is overwritten with the start value when the level's group
     * closes; RTFListOverrideDest reads and advances it.
     */
    public int getListItemCounter() {
        return listItemCounter;
    }

    public void setListItemCounter(int _listItemCounter) {
        this.listItemCounter = _listItemCounter;
    }

    /**
     * Returns a comprehensive String representation of this object
     *
     * @return a comprehensive String representation
     */
    @Override
    public String toString() {
        // Ends with a newline so that several levels print one per line.
        StringBuilder str = new StringBuilder();
        str.append("RTFListLevel @ ").append("numberType=").append(numberType).append(";alignment=").append(alignment).append(";levelText=\"").append(
                levelText).append("\"").append(";levelNumbers=\"").append(levelNumbers).append("\"").append(";levelFollow=").append(levelFollow).append(
                ";levelLegal=").append(levelLegal).append(";restLvlCounter=").append(restartLevelCounter).append(";characterFormat=").append(
                characterFormat).append(";firstLineIndent=").append(firstLineIndent).append(";leftIndent=").append(leftIndent).append(";curcounter=").append(
                getListItemCounter()).append("\n");

        return str.toString();
    } // toString

} // class RTFListLevelDest
