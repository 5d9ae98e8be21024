/*
 * Gathers the properties of a form field from its RTF group into private fields that the getters
 * expose afterwards. handleRTFToken counts nesting from the start token (code 650) and ends when
 * the count falls below 1. Numeric codes store their value as given, flag codes store true only
 * for value 1, and text codes each run a fresh RTFUnivTextCollectorDest over the following group
 * and keep its text. List entries build up on a Stack in arrival order, and unrecognised nested
 * destinations are consumed by an RTFUnknownDest so their content is not read as properties.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

import java.util.Stack;

/**
 * Container for form field related data.
 */
public class RTFFormFieldDest extends RTFDestination {
    /**
     * The type stays kFFUnknownType until code 670 sets it, and that value is stored without being
     * checked against these constants.
     */
    public static final int kFFUnknownType = -1;
    public static final int kFFTextboxType = 0;
    public static final int kFFCheckboxType = 1;
    public static final int kFFListboxType = 2;
    /**
     * kFFTextRegular is the default text subtype; code 672 overwrites it with its raw value.
     */
    public static final int kFFTextRegular = 0;
    // number textfield
    public static final int kFFTextNumber = 1;
    // date textfield
    public static final int kFFTextDate = 2;
    // current date
    public static final int kFFTextCurrentDate = 3;
    // current time
    public static final int kFFTextCurrentTime = 4;
    // calculation
    public static final int kFFTextCalculation = 5;

    private int ffType = kFFUnknownType;
    private int ffTextType = kFFTextRegular;
    /**
     * Stays -1 when no maximum-length token arrives.
     */
    private int ffMaxTextLength = -1;
    /**
     * The text properties stay null until their collector runs, so callers must allow for null.
     */
    private String ffName = null;
    private String ffTextDefaultText = null;
    private String ffTextStyleName = null;
    private int ffListDefaultEntry = 0;
    private int ffSelectedEntry = 0;
    /**
     * Raw Stack of String entries, one per code 681 group.
     */
    private Stack ffListEntries = new Stack();
    private String ffHelpText = null;
    private String ffStatusLineText = null;
    private boolean ffProtected = false;
    private boolean ffHasListbox = false;
    private boolean ffExactSize = false;
    private int ffSize = 2;

    public RTFFormFieldDest(RtfImporter theFilter) {
        super(theFilter);
        // The size defaults to the root destination's default font size, raised to at least 2 half
        // points. A default of 24 gives 24 (12 pt), a default of 0 gives 2 (1 pt), and code 961
        // later overwrites it.
        ffSize = Math.max(getRootDestination().getDefaultFontSize(), 2);
    }

    public boolean handleRTFToken(RtfToken tok) throws UpcastException {
        final int ctrlWord = tok.getControlWord();
        final int ctrlWordValue = tok.getControlWordValue();
        final int origValue = tok.getOriginalControlWordValue();
        // Flags are set only by a value of exactly 1, so values 0 and 2 both give false.
        final boolean useValue0 = (ctrlWordValue == 1);

        switch (ctrlWord) {
        case 4:
            curNestingLevel += 1;
            break;
        case 5:
            curNestingLevel -= 1;
            if (curNestingLevel < 1) {
                logNesting("<<");
                return false;
            }
            break;
        case 650:
            // The start token resets the count to 1 regardless of earlier tokens.
            curNestingLevel = 1;
            logNesting(">>");
            break;
        case 670:
            ffType = ctrlWordValue;
            break;
        case 671:
            ffProtected = useValue0;
            break;
        case 672:
            ffTextType = ctrlWordValue;
            break;
        case 673:
            ffHasListbox = useValue0;
            break;
        case 674:
            ffMaxTextLength = ctrlWordValue;
            break;
        case 675:
            {
                // Each text property is read by a new collector driven by a freshly built token
                // (100, 0) instead of tok. Its text is taken as soon as processWholeDestination
                // returns, and a second token with the same code replaces the earlier text.
                final RTFUnivTextCollectorDest tc = new RTFUnivTextCollectorDest(getFilter());
                tc.processWholeDestination(new RtfToken(100, 0));
                ffName = tc.getText();
                break;
            }
        case 676:
            {
                final RTFUnivTextCollectorDest tc = new RTFUnivTextCollectorDest(getFilter());
                tc.processWholeDestination(new RtfToken(100, 0));
                ffTextDefaultText = tc.getText();
                break;
            }
        case 677:
            ffListDefaultEntry = ctrlWordValue;
            break;
        case 678:
            {
                final RTFUnivTextCollectorDest tc = new RTFUnivTextCollectorDest(getFilter());
                tc.processWholeDestination(new RtfToken(100, 0));
                ffTextStyleName = tc.getText();
                break;
            }
        case 679:
            {
                final RTFUnivTextCollectorDest tc = new RTFUnivTextCollectorDest(getFilter());
                tc.processWholeDestination(new RtfToken(100, 0));
                ffHelpText = tc.getText();
                break;
            }
        case 680:
            {
                final RTFUnivTextCollectorDest tc = new RTFUnivTextCollectorDest(getFilter());
                tc.processWholeDestination(new RtfToken(100, 0));
                ffStatusLineText = tc.getText();
                break;
            }
        case 681:
            {
                final RTFUnivTextCollectorDest tc = new RTFUnivTextCollectorDest(getFilter());
                tc.processWholeDestination(new RtfToken(100, 0));
                // Entries are pushed, so the first entry read sits at index 0 and the last one on
                // top; repeated entries are all kept.
                ffListEntries.push(new String(tc.getText()));
                break;
            }
        case 682:
            ffSelectedEntry = ctrlWordValue;
            break;
        case 960:
            ffExactSize = useValue0;
            break;
        case 961:
            ffSize = ctrlWordValue;
            break;
        default:
            if (tok.getIsDestination()) {
                // The unknown destination is run directly rather than set as a child, and handling
                // continues with true.
                final RTFUnknownDest skip = new RTFUnknownDest(getFilter());
                skip.processWholeDestination(tok);
            }
            break;
        }
        return true;
    }

    public String toString() {
        return "" +
            "ffType=" + ffType + "; " +
            "ffTextType=" + ffTextType + "; " +
            "ffMaxTextLength=" + ffMaxTextLength + "; " +
            "ffName=" + ffName + "; " +
            "ffTextDefaultText=" + ffTextDefaultText + "; " +
            "ffTextStyleName=" + ffTextStyleName + "; " +
            "ffListDefaultEntry=" + ffListDefaultEntry + "; " +
            "ffSelectedEntry=" + ffSelectedEntry + "; " +
            "ffListEntries=" + ffListEntries.toString() + "; " +
            "ffHelpText=" + ffHelpText + "; " +
            "ffStatusLineText=" + ffStatusLineText + "; " +
            "ffProtected=" + ffProtected + "; " +
            "ffHasListbox=" + ffHasListbox + "; " +
            "";
    }

    /**
     * Return the value of the textfield type.
     * Possible values are
     * <ul>
     * <li><code>RTFFormFieldDest.kFFTextRegular</code> : regular textfield</li>
     * <li><code>RTFFormFieldDest.kFFTextNumber</code> : number textfield</li>
     * <li><code>RTFFormFieldDest.kFFTextDate</code></li>
     * <li><code>RTFFormFieldDest.kFFTextCurrentDate</code></li>
     * <li><code>RTFFormFieldDest.kFFTextCurrentTime</code></li>
     * <li><code>RTFFormFieldDest.kFFTextCalculation</code></li>
     * </ul>
     */
    public int getTextType() {
        return ffTextType;
    }

    /**
     * Return the value of the formfield type.
     * Possible values are
     * <ul>
     * <li><code>RTFFormFieldDest.kFFUnknownType</code> : no or unknown formfield</li>
     * <li><code>RTFFormFieldDest.kFFTextboxType</code> : text field</li>
     * <li><code>RTFFormFieldDest.kFFCheckboxType</code> : checkbox</li>
     * <li><code>RTFFormFieldDest.kFFListboxType</code> : list box</li>
     * </ul>
     */
    public int getFieldType() {
        // Returns the raw code-670 value, which may lie outside the listed constants.
        return ffType;
    }

    /**
     * Returns the maximum text length.
     */
    public int getMaxTextLength() {
        return ffMaxTextLength;
    }

    /**
     * Returns the field name.
     */
    public String getFieldName() {
        return ffName;
    }

    /**
     * Returns the default text.
     */
    public String getDefaultText() {
        return ffTextDefaultText;
    }

    /**
     * Returns the style name.
     */
    public String getStyleName() {
        return ffTextStyleName;
    }

    /**
     * Returns the default entry index.
     */
    public int getDefaultEntry() {
        return ffListDefaultEntry;
    }

    /**
     * Returns the selected entry index.
     */
    public int getSelectedEntry() {
        return ffSelectedEntry;
    }

    /**
     * Returns the list entries.
     */
    public Stack getListEntries() {
        // Returns the live Stack, so changes a caller makes show up in this object.
        return ffListEntries;
    }

    /**
     * Returns the help text.
     */
    public String getHelpText() {
        return ffHelpText;
    }

    /**
     * Returns the status line text.
     */
    public String getStatusLineText() {
        return ffStatusLineText;
    }

    /**
     * Returns <code>true</code> if the formfield is protected.
     */
    public boolean isProtected() {
        return ffProtected;
    }

    /**
     * Returns <code>true</code> if the formfield has a listbox.
     */
    public boolean hasListbox() {
        return ffHasListbox;
    }

    /**
     * Returns <code>true</code> if the formfield size is exact.
     */
    public boolean hasExactSize() {
        return ffExactSize;
    }

    /**
     * Gets the size of a form field in points (stored in half points)
     */
    public double getSizeInPoints() {
        // Halves the stored value: 24 half points give 12.0.
        return (double)ffSize * 0.5;
    }
}
