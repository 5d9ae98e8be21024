/*
 * Parses the style sheet group into RtfStyle objects held in a hashtable keyed by a type prefix
 * plus style id, and answers lookups by number, type and name. handleToken holds back each
 * group-open token until the next token arrives and then passes tokens to processStyleToken. That
 * method runs a state machine: 2 waits for a style, 5 applies control words to the style being
 * built, 6 collects name characters, and 3 follows the terminating ';'. Each new style files the
 * previous one through startNewStyle. When the table group closes, the last style is filed and
 * resolveBasedOn links parents. initDefaults seeds two fallback styles, and applyListFormatting
 * later copies list properties from the list override table onto every style.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.util.Pair;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.style.CSSProperties;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import de.lanrovia.upcast.modules.context.RtfImporter;

/**
 * Table of style definitions.
 */
public class StyleTable extends RtfDestination {
    
    private boolean atStart = true;
    
    /**
     * Starts at 0, so character data before token 103 draws a warning and is skipped.
     */
    private int state = 0;
    private boolean pendingStart = false;
    
    private Hashtable styles = new Hashtable();     // key: String, value: RtfStyle
    private RtfStyle current = null;
    /**
     * Set by the first token 630 when no DefaultFontSize parameter is given; it raises the default
     * size from 20 to 24.
     */
    private boolean word2000 = false;
    
    public StyleTable initDefaults() {
        // normal paragraph style
        current = startNewStyle();
        // Paragraph style id 0 named "Normal", with initStyle defaults and plain character
        // formatting.
        current.setStyleType(2);
        current.setParagraphId(0);
        initStyle(getImporter(), current);
        current.resetToPlain();
        
        current.setStyleName("Normal");
        putStyle(current);
        // Clearing current after putStyle keeps the next startNewStyle from filing the same style
        // a second time with inherited font defaults.
        current = null;
        
        // normal character run style
        current = startNewStyle();
        current.setStyleType(1);
        // Character style id 10; its name is written into the character properties both here and
        // again by putStyle.
        current.setCharacterId(10);     // Default Paragraph Font
        current.setStyleName("Default Paragraph Font");
        
        current.putString(current.getCharacterProps(), CSSProperties.translateToName(296), current.getStyleName());
        putStyle(current);
        current = null;
        
        return this;
    }
    
    public StyleTable(RtfImporter ctx) {
        super(ctx);
        
        // The font table's default size depends on parameters and on word2000, so it is pushed
        // again after each default-branch token.
        getFontTable().setDefaultFontSize(getDefaultFontSize());
    }
    
    @Override
    public boolean handleToken(RtfToken token) throws UpcastException {
        
        if (token.getCode() == 4) {
            // A held group open is consumed here and replayed, or dropped, when the next token
            // shows what it opens. A second open while one is held is processed at once, and the
            // held one stays pending.
            if (!pendingStart) { 
                pendingStart = true;
                return true;
            }
            else {
                return processStyleToken(token);
            }
        }
        else {
            if (token.getCode() == 125) {
                pendingStart = false;
                token.setReprocess(true);
            } else if (token.getCode() == 222) {
                // A style number token (125, 222 or 246) right after an open drops the held open,
                // because those cases count the brace themselves with groupDepth++.
                pendingStart = false;
                token.setReprocess(true);
            } else if (token.getCode() == 246) {
                pendingStart = false;
                token.setReprocess(true);
            }
            if (pendingStart) {
                // Before any other token, the held open is replayed as a synthetic group-open
                // token.
                processStyleToken(new RtfToken(4, 1));
                pendingStart = false;
            }
            return processStyleToken(token);
        }
    }
    
    public boolean processStyleToken (RtfToken token) throws UpcastException {
        
        int c = token.getCode();
        
        switch (c) {
            
        case 3:
        case 6:
            // character data: collects the style name
            switch (state) {
            case 2: // Ignore store and return
                return true;
                
            case 4: // This is the name - start adding
            case 5:
                state = 6;
                break;
                
            case 6:
                break;
                
            default:
                getLogger().warn("Character data '" + ((char) token.getValue()) + "' in style definition not allowed here, skipping");
                return true;
            }
            
            if (token.getValue() == ';')
                state = 3;
            else
                current.appendNameChar((char) token.getValue());
            
            break;
            
        case 4: // group open
            groupDepth++;
            // A group in state 2 without a preceding style number starts a paragraph style with id
            // 0, plain defaults and no explicit font size.
            if (state == 2) {
                current = startNewStyle();
                current.setParagraphId(0);
                current.setStyleType(2);
                state = 5;
                // set defaults
                initStyle(getImporter(), current);
                current.resetToPlain();
                current.removeKey(current.getCharacterProps(), "_CHRfsize");
                try {
                    // Exceptions from these default control words are ignored, so the style keeps
                    // whatever was already applied.
                    current.applyControlWord(new RtfToken(264, 0));
                    current.applyControlWord(new RtfToken(265, 0));
                } catch (Exception e) { }
            }
            break;
            
        case 5: // group close
            groupDepth--;
            if (groupDepth == 0) {
                // startNewStyle files the last style; the fresh style it returns is discarded at
                // once.
                current = startNewStyle();
                current = null;
                resolveBasedOn();
                if (getLogger().isDebugEnabled())
                    getLogger().detail("final Stylesheet: " + styles);
                return false;
            }
            else if (groupDepth == 1) {
                // Closing one style's group makes its name unique before it is filed by the next
                // startNewStyle.
                if (current != null) current.makeUniqueName();
                state = 2;
            }
            break;
            
        case 103:
            // Marks the start of the table: the depth count starts at 1 and the first style is
            // awaited.
            state = 2;
            groupDepth = 1;
            break;
            
        case 117:
            return true;
            
        case 125:
            // Outside state 2 the token is ignored; inside it, the style id comes from the token's
            // value, as in 125 with value 3 giving paragraph style 3.
            if (state == 2) {
                groupDepth++;
                current = startNewStyle();
                current.setStyleType(2);
                current.setParagraphId(token.getValue());
                // set defaults
                initStyle(getImporter(), current);
                current.resetToPlain();
                current.removeKey(current.getCharacterProps(), "_CHRfsize");
                state = 5;
            }
            break;
            
        case 135:
        {
            // Goes to getCurrentStyle() rather than to the style being defined.
            getCurrentStyle().applyControlWord(token);
            break;
        }
        
        case 222:
            if (state == 2) {
                groupDepth++;
                current = startNewStyle();
                current.setStyleType(1);
                current.setCharacterId(token.getValue());
                // Character styles skip initStyle, so they carry no paragraph defaults.
                state = 5;
            }
            break;
            
        case 224:
            // The character id is read before applying the token and restored afterwards, so this
            // token never changes a character style's id. For other styles the case falls through
            // to default.
            if ((current != null) && (current.getStyleType() == 1)) {
                int charId = current.readCharacterId(true);
                current.applyControlWord(token);
                current.setCharacterId(charId);
                break;
            }
            // otherwise handled like any other token
            
        default:
            // Unknown destinations are dispatched and skipped, and in state 5 they are also
            // applied to the style. Outside state 5, plain control words are dropped.
            if (token.isDestination()) {
                UnknownDestination d = new UnknownDestination(getImporter());
                d.dispatchUnknown (token);
                if ((state == 5))
                    current.applyControlWord (token);
            }
            else if ((state == 5))
                current.applyControlWord(token);
            
            if ((token.getCode() == 630) && (!word2000) && 
            (getImporter().getParameterInt("DefaultFontSize", -1) < 0 )) {
            getLogger().info("This is (most probably) a Word 2000 document. We'll use 12pt default font size (instead of 10pt).");
            word2000 = true;
            }

            getFontTable().setDefaultFontSize(getDefaultFontSize());

            break;
            
        case 246:
            if (state == 2) {
                // State stays 2 here, so control words that follow are not applied to this section
                // style by the state-5 branch.
                groupDepth++;
                current = startNewStyle();
                current.setStyleType(3);
                current.setSectionId(token.getValue());
            }
            break;
        }
        return true;
    }
    
    private RtfStyle startNewStyle() {
        
        if (current != null) {
            // A style whose paragraph id reads 0, or that is not additive, gets a missing font,
            // font size and outline level (-1) filled in before filing. The font is filled only
            // when a font table exists.
            if ((current.readParagraphId(true) == 0) || !current.isAdditive()
                    || (current.readCharacterId(true) == 10) && (current.getStyleType() == 1) && (!current.isAdditive())) {
                // If we don't have any of the above, inherit from the current value
                if (!current.hasKey(current.getCharacterProps(), "_CHRfont") &&
                (getImporter().getFontTableNative() != null))
                current.putInt(current.getCharacterProps(), "_CHRfont", getFontTable().getCurrentFontIndex());
                if (!current.hasKey(current.getCharacterProps(), "_CHRfsize"))
                current.putInt(current.getCharacterProps(), "_CHRfsize", getDefaultFontSize());
                if (!current.hasKey(current.getParagraphProps(), "_outllev"))
                current.putInt(current.getParagraphProps(), "_outllev", -1);
            }
            
            putStyle(current);
            current = null;
        }
        
        return new RtfStyle(getImporter());
    }
    
    public Enumeration getKeys() { return styles.keys(); }
    
    /**
     * Gets the RTF style definition by the given index and style type;
     * type 0 looks up character, paragraph and section styles in this order.
     */
    public RtfStyle findStyle(int styleNumber, int styleType) {
        return getStyle(styleNumber, styleType);
    }

    public RtfStyle getStyle(int styleNumber, int styleType) {
        
        if (styleType == 0) {
            Object o = null; 
            
            if ((o = styles.get(RtfStyle.styleTypePrefixes[1] + (styleNumber))) != null)
                return (RtfStyle) o;
            else if ((o = styles.get(RtfStyle.styleTypePrefixes[2] + (styleNumber))) != null)
                return (RtfStyle) o;
            else 
                return (RtfStyle) styles.get(RtfStyle.styleTypePrefixes[3] + (styleNumber));
        }
        // The key is the type's prefix followed by the decimal number, the same form putStyle
        // writes.
        return (RtfStyle) styles.get(RtfStyle.styleTypePrefixes[styleType] + (styleNumber));
    }
    
    public RtfStyle getStyleByName(String styleName) {
        return (RtfStyle) styles.get(styleName);
    }
    
    public void putStyle(RtfStyle s) {
        // A later style with the same type and id replaces the earlier one. The name is copied
        // into the properties at filing time, so it must already be final.
        styles.put(RtfStyle.styleTypePrefixes[s.getStyleType()] + s.getStyleId(true), s);
        switch (s.getStyleType()) {
        case 1: // character style
            s.putString(s.getCharacterProps(), CSSProperties.translateToName(296), s.getStyleName());
            break;
        case 2: // paragraph style
            s.putString(s.getParagraphProps(), CSSProperties.translateToName(295), s.getStyleName());
            break;
        default:
            break;
        }
    }
    
    public int findStyleId(String name, int styleType) {
        int st = 0;
        String k = "";
        RtfStyle sty = null;
        if (styleType != 0) {
            Enumeration keys = getKeys();
            while (keys.hasMoreElements()) {
                k = (String) keys.nextElement();
                // Keys must be a one-character prefix followed by digits, or parseInt throws
                // NumberFormatException. The first match in hashtable order is returned, so with
                // duplicate names the pick is unspecified; -1 means no match.
                st = Integer.parseInt(k.substring(1));
                // The number is looked up again under the requested type, so a key of another type
                // can still lead to a match of that type.
                sty = getStyle(st, styleType);
                if ((sty != null) && name.equals(sty.getStyleName()))
                    return st;
            }
        } else {
            Enumeration keys = getKeys();
            while (keys.hasMoreElements()) {
                k = (String) keys.nextElement();
                st = Integer.parseInt(k.substring(1));
                sty = (RtfStyle) styles.get(k);
                if ((sty != null) && name.equals(sty.getStyleName()))
                    return st;
            }
        }
        return -1;
    }
    
    public boolean isNameUnique(RtfStyle d, String name) {
        RtfStyle e = null;
        for (Enumeration en = getKeys(); en.hasMoreElements();) {
            e = (RtfStyle) styles.get(en.nextElement());
            String ename = e.getStyleName();
            // Comparison is by identity, so d's own entry never counts against it; name must not
            // be null.
            if ((d != e) && name.equals(ename))
                return false;
        }
        
        return true;
    }
    
    @Override
    public String toString() { return styles.toString(); }
    
    private void resolveBasedOn() {
        RtfStyle s = null;
        for (Enumeration e = styles.keys(); e.hasMoreElements();) {
            s = (RtfStyle) styles.get(e.nextElement());
            if (s == null) continue;
            // The parent is searched under the child's own type, and a missing parent is set as
            // null.
            if (s.getStyleIndex() != 222) { 
                // styles based on index 222 get no parent style
                s.setParentStyle(getStyle(s.getStyleIndex(), s.getStyleType()));
            }
        }
    }
    
    public int size() { return styles.size(); }
    
    public int getDefaultFontSize() { 
        // The parameter is doubled; its default of -1 gives -2, which picks 20 or 24. A parameter
        // of 11 gives 22, and 0 gives 0.
        int defFontSize = getImporter().getParameterInt("DefaultFontSize", -1)*2;
        if (defFontSize<0) {
            if (word2000)
                return 24;
            else
                return 20;
        } else {
            return defFontSize;
        }
    }
    
    /**
     * Applies to all styles the 'list' formatting from the list override table.
     */
    public void applyListFormatting() {
        ListTable lovr = getImporter().getListOverrideTableNative();
        String lt, al, sfx, val;
        int st, lev;
        boolean h;
        
        // The styles are copied first, so the loop works on a snapshot of the table.
        Stack v = Utility.convertHashtableToStack(styles);
        
        for (int k = 0; k < v.size(); k++) {
            RtfStyle s = (RtfStyle) ((Pair) v.elementAt(k)).second();            
            st = s.getListIndex();
            lev = s.getListLevel();
            s.getOutlineLevel();
            // Only a list index above 0 with a level of 0 or more gets list properties; every
            // other style is marked "none".
            if ((st > 0)&&(lev >= 0)) {
                
                // getList may fall back to entry 1 for an unknown index, and a null result or a
                // null inner list throws here.
                h = lovr.getList(st).getList().isHierarchical();
                s.putString(s.getParagraphProps(), CSSProperties.translateToName(308), h ? "hierarchical" : "simple");
                
                switch (lovr.getAlignment(st, lev)) {
                    case 1: al = "center"; break;
                    case 2: al = "right"; break;
                    default: al = "left"; 
                }
                s.putString(s.getParagraphProps(), CSSProperties.translateToName(219), al);
                
                switch (lovr.getTabSuffix(st, lev)) {
                    case 0: sfx = "tab"; break;
                    case 2: sfx = "nothing"; break;
                    default: sfx = "space";
                }
                s.putString(s.getParagraphProps(), CSSProperties.translateToName(220), sfx);
                
                lt = lovr.getLevelText(st, lev);
                val = ListBuilder.escapeText(lt, getLogger());
                s.putString(s.getParagraphProps(), CSSProperties.translateToName(218), val);
                s.putInt(s.getParagraphProps(), CSSProperties.translateToName(221), s.getTextIndent());
                // Receives getStartValue, which is the numbering type, or 23 when no handler is
                // found.
                s.putInt(s.getParagraphProps(), "_lstyl", lovr.getStartValue(st, lev));
                if (lovr.getFontName(st, lev) != null) 
                    s.putString(s.getParagraphProps(), CSSProperties.translateToName(272), lovr.getFontName(st, lev));
                if (lovr.getLevelValue(st, lev, 6) >= 0)
                    s.putString(s.getParagraphProps(), CSSProperties.translateToName(273), lovr.getLevelValue(st, lev, 6)+"pt");
                if (lovr.getAltText(st, lev) != null)
                    s.putString(s.getParagraphProps(), CSSProperties.translateToName(306), lovr.getAltText(st, lev));
                if (lovr.isRestart(st, lev))
                    s.putString(s.getParagraphProps(), CSSProperties.translateToName(289), "on-parent-increment");
                else
                    s.putString(s.getParagraphProps(), CSSProperties.translateToName(289), "never");
                s.putInt(s.getParagraphProps(), CSSProperties.translateToName(99), lev);
            } else { // no list: mark as such
                s.putString(s.getParagraphProps(), CSSProperties.translateToName(308), "none");
            }
        }
    }
        
    /** the importer's font table */
    protected FontTableHandler getFontTable() {
        return getImporter().getFontTableNative();
    }

    public int getNormalStyleId() {
        int nsi = 0;
        // The id of the paragraph style named "Normal", or 0 when none is found.
        if ((nsi = findStyleId ("Normal", 2)) < 0) nsi = 0;
        
        return nsi;
    }
    
    
    public static void initStyle (RtfImporter imp, RtfStyle st) {

        // An exception abandons the remaining steps silently, so the style may keep only part of
        // these defaults.
        try {
            st.applyControlWord (new RtfToken (262, 0));
            st.applyControlWord (new RtfToken (263, 0));
            st.applyControlWord (new RtfToken (261, 0));
            st.applyControlWord (new RtfToken (257, 1));
            st.putInt (st.getParagraphProps(), "_slmult", 0); // singlespaced
            st.applyControlWord (new RtfToken (266, 0));
            st.putString (st.getParagraphProps(), "page-break-after", "auto");
            st.putString (st.getParagraphProps(), "float", "none");
            st.putInt (st.getParagraphProps(), "margin-top", 0);
            st.putInt (st.getParagraphProps(), "margin-bottom", 0);
            st.putInt (st.getParagraphProps(), "padding-top", 0);
            st.putInt (st.getParagraphProps(), "padding-left", 0);
            st.putInt (st.getParagraphProps(), "padding-right", 0);
            st.putInt (st.getParagraphProps(), "padding-bottom", 0);
            st.setBorderSpacing (100, 0);
            st.setBorderColor (100, 0);
            st.setBorderType (100, 0);
            // Each style gets its own new tab stop list.
            st.putObject (st.getParagraphProps(),RtfStyle.tabStopsKey, new RtfTabStopList (imp));
        }
        catch (Exception e) { }
    }   
}
