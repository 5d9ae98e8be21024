/*
 * Holds one RTF formatting state as three string-keyed maps (section, paragraph and character
 * properties) that can inherit from a parent style, and turns that state into CSS. Tokens arrive
 * through applyControlWord, which writes raw values under internal keys or under CSS names from
 * CSSProperties. Deep lookups walk the parentStyle chain map by map until a style owns the key or
 * a "__STOP" entry ends the walk; mergeInheritedStyle, diffFrom and extractChanges flatten or
 * compare chains built this way. getCssValues translates one stored key into CSSValue objects, and
 * getSectionProperties, getParagraphProperties, getCharacterProperties, toCssString,
 * toCssDeclarations and buildPageRule assemble those results into maps and CSS text. The static
 * units map, the id counter and the static merge helpers are shared by all instances.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.upcast.modules.process.grouping.FormatPropertyMap;
import de.lanrovia.upcast.params.ValueCopier;
import de.lanrovia.upcast.catalog.ResolverContext;
import de.lanrovia.upcast.catalog.VariableResolver;
import de.lanrovia.upcast.c.c.resolve.DefaultResolver;
import de.lanrovia.util.IntegerCache;
import de.lanrovia.util.Pair;
import de.lanrovia.util.UnitConverter;
import de.lanrovia.util.Units;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.log.StaticLogger;
import de.lanrovia.util.rtf.XMLLangCodeRTFTranslator;
import de.lanrovia.util.style.CSSProperties;
import de.lanrovia.util.style.CSSPropertyFilter;
import de.lanrovia.util.style.CSSUnitsMap;
import de.lanrovia.util.style.val.CSSColorValue;
import de.lanrovia.util.style.val.CSSIdentValue;
import de.lanrovia.util.style.val.CSSIntValue;
import de.lanrovia.util.style.val.CSSListValue;
import de.lanrovia.util.style.val.CSSValue;
import de.lanrovia.util.sys.HostProperties;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * The class is cloneable so that the merge helpers, copyStyle and adjustMargin can start from a
 * copy; clone gives the copy new maps but keeps the same values inside them.
 */
public class RtfStyle extends RtfComponent
	implements Cloneable
{
    public static final String tabStopsKey = CSSProperties.translateToName(215);
    public static final String spacingBeforeKey = CSSProperties.translateToName(97);
    public static final String spacingAfterKey = CSSProperties.translateToName(98);
    public static final String styleTypePrefixes[] = {
        " ", "C", "P", "S"
    };
    /**
     * Blend ratios indexed by the stored _pattype value, 0 to 12. blendColors uses the entry only
     * when no shading ratio is set, so pattern 7 mixes half foreground into half background. An
     * index outside 0 to 12 throws ArrayIndexOutOfBoundsException.
     */
    public static final double shadingRatios[] = {
        0.0D, 0.25D, 0.25D, 0.3077D, 0.3077D, 0.4375D, 0.375D, 0.5D, 0.5D, 0.5D, 
        0.5D, 0.5D, 0.25D
    };
    /**
     * Three separate property maps. Almost every method picks one of them, and deep lookups follow
     * the same map kind up the parentStyle chain. Keys are CSS names or internal names; values are
     * Integer, Boolean or String, or helper objects such as BorderProperties, RtfTabStopList and
     * FormatPropertyMap.
     */
    private HashMap sectionProps;
    private HashMap paragraphProps;
    private HashMap characterProps;
    /**
     * Counter behind nextId and currentId. It is shared by every instance and changed only inside
     * the synchronized nextId.
     */
    private static int idCounter = 0;
    /**
     * Units map read from the bundled cssunits.map. It is loaded by the first constructor call
     * that finds it null and reused by all styles afterwards; getUnitsMap prefers the pipeline's
     * own map when the pipeline has one.
     */
    public static CSSUnitsMap cssUnits = null;
    private boolean enabled;
    private RtfStyle parentStyle;
    /**
     * The value 222 counts as no index: setStyleIndex removes the stored property for it, as it
     * does for values of 0 or below.
     */
    private int styleIndex;
    private int tabOrdinal;
    private int styleType;
    private String styleName;
    /**
     * Target of the border detail tokens that follow a border-opening token. 0 to 3 are the
     * paragraph left, right, top and bottom borders; 4 and 5 are the paragraph borders stored
     * under properties 213 and 212; 6 is the single character border; 7 to 10 are the section top,
     * bottom, left and right borders; 100 means all four paragraph sides. -1 means none, which
     * makes the border setters do nothing.
     */
    private int borderSide;
    private int tabIndex;
    /**
     * Set by one token id and cleared by the font token and by two other ids. While it is true,
     * the associated-font token leaves _CHRassfont untouched.
     */
    private boolean assocFontSuppressed;
    /**
     * Added to the table nesting level in getNestingLevel; the sum is clamped at zero.
     */
    private int nestingOffset;
    private boolean pending;

    /**
     * Creates an empty style with no parent. The constructor ends by making sure the shared units
     * map is loaded; on the first call that load reads the importer and its configuration.
     */
    public RtfStyle(RtfImporter core)
    {
        super(core);
        sectionProps = new HashMap();
        paragraphProps = new HashMap();
        characterProps = new HashMap();
        enabled = true;
        parentStyle = null;
        styleIndex = 222;
        tabOrdinal = 0;
        styleType = 0;
        styleName = new String("");
        borderSide = -1;
        tabIndex = -1;
        assocFontSuppressed = false;
        nestingOffset = 0;
        pending = false;
        loadCssUnits();
    }

    /**
     * Uses the same defaults as the one-argument constructor, then links the given parent
     * directly. The self-reference check that setParentStyle makes is not applied here.
     */
    public RtfStyle(RtfImporter core, RtfStyle parent)
    {
        super(core);
        sectionProps = new HashMap();
        paragraphProps = new HashMap();
        characterProps = new HashMap();
        enabled = true;
        parentStyle = null;
        styleIndex = 222;
        tabOrdinal = 0;
        styleType = 0;
        styleName = new String("");
        borderSide = -1;
        tabIndex = -1;
        assocFontSuppressed = false;
        nestingOffset = 0;
        pending = false;
        parentStyle = parent;
        loadCssUnits();
    }

    /**
     * Loads the static units map once. The text comes from a resource inside the jar, expanded
     * through VariableResolver with an include expression read as UTF-8, and is wrapped in a
     * CSSUnitsMap. Later calls see a non-null field and return at once.
     */
    public void loadCssUnits()
    {
        if(cssUnits == null)
        {
            ResolverContext ctx = new ResolverContext(getImporter().getAppObject(), getConfiguration(), getImporter());
            cssUnits = new CSSUnitsMap(new InputProxy(new StringReader(VariableResolver.expandWith(ctx, new DefaultResolver(), "${include(encoding:\"UTF-8\"):jar:!/de/lanrovia/upcast/resources/config/cssunits.map}"))));
        }
    }

    /**
     * The flag is stored in the character map under _additive. It is therefore cloned and merged
     * together with the character properties, and resetToPlain drops it along with the old map.
     */
    public void setAdditive(boolean additive)
    {
        putBoolean(getCharacterProps(), "_additive", additive);
    }

    /**
     * Reads only this style's own character map. An absent or non-Boolean entry makes getBoolean
     * throw, and the catch turns that into false.
     */
    public boolean isAdditive()
    {
        try
        {
            return getBoolean(getCharacterProps(), "_additive");
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Keeps the index in the field and mirrors it into character property 309, which getCssValues
     * later resolves to the referenced style's name. For example, 5 stores 5, while 0, negative
     * values and 222 remove the property.
     */
    public void setStyleIndex(int index)
    {
        styleIndex = index;
        if(styleIndex > 0 && styleIndex != 222)
            putInt(getCharacterProps(), CSSProperties.translateToName(309), index);
        else
            removeKey(getCharacterProps(), CSSProperties.translateToName(309));
    }

    public int getStyleIndex()
    {
        return styleIndex;
    }

    /**
     * Passing this style as its own parent stores null, so the upward walks in findOwnerStyle and
     * mergePosObjOptions cannot loop on this style directly.
     */
    public void setParentStyle(RtfStyle parent)
    {
        if(parent != this)
            parentStyle = parent;
        else
            parentStyle = null;
    }

    public RtfStyle getParentStyle()
    {
        return parentStyle;
    }

    /**
     * Stores the id as _sid in the section map and as property 310 in the paragraph map. It also
     * removes any section __STOP, so deep section lookups reach the parents again.
     */
    public void setSectionId(int index)
    {
        putInt(getSectionProps(), "_sid", index);
        putInt(getParagraphProps(), CSSProperties.translateToName(310), index);
        removeKey(getSectionProps(), "__STOP");
    }

    /**
     * An id of -1 detaches the paragraph map from its style id: _sid and property 310 are removed,
     * and __STOP is set so deep paragraph lookups end at this style. Any other id is stored under
     * both keys and lifts the stop.
     */
    public void setParagraphId(int index)
    {
        if(index == -1)
        {
            removeKey(getParagraphProps(), "_sid");
            removeKey(getParagraphProps(), CSSProperties.translateToName(310));
            putBoolean(getParagraphProps(), "__STOP", true);
        } else
        {
            putInt(getParagraphProps(), "_sid", index);
            removeKey(getParagraphProps(), "__STOP");
            putInt(getParagraphProps(), CSSProperties.translateToName(310), index);
        }
    }

    /**
     * Works like setParagraphId but on the character map, so -1 sets the character __STOP and deep
     * character lookups end here. Property 310 is written to or removed from the paragraph map, as
     * in setParagraphId.
     */
    public void setCharacterId(int index)
    {
        if(index == -1)
        {
            removeKey(getCharacterProps(), "_sid");
            removeKey(getParagraphProps(), CSSProperties.translateToName(310));
            putBoolean(getCharacterProps(), "__STOP", true);
        } else
        {
            putInt(getCharacterProps(), "_sid", index);
            removeKey(getCharacterProps(), "__STOP");
            putInt(getParagraphProps(), CSSProperties.translateToName(310), index);
        }
    }

    /**
     * Replaces the stored name with the one getStyleName resolves. Clearing the field first makes
     * getStyleName look the style up in the style table by id and type, or fall back to a default
     * name. Character styles (type 1) also record the name under character property 296, and
     * paragraph styles (type 2) under paragraph property 295.
     */
    public void normalizeName()
    {
        setStyleName((String)null);
        switch(getStyleType())
        {
        // Type 1 falls through after recording the name, so setStyleName stores it as for the
        // other types.
        case 1:
            putString(getCharacterProps(), CSSProperties.translateToName(296), getStyleName());
            // fall through

        case 3:
        default:
            setStyleName(getStyleName());
            break;

        case 2:
            putString(getParagraphProps(), CSSProperties.translateToName(295), getStyleName());
            setStyleName(getStyleName());
            break;
        }
    }

    /**
     * Returns -1 when the section map, or with deep the chain, holds no Integer _sid. The two
     * readers below behave the same for the paragraph and character maps.
     */
    public int readSectionId(boolean deep)
    {
        try
        {
            return getIntOrDeep(getSectionProps(), "_sid", deep);
        }
        catch(Exception e)
        {
            return -1;
        }
    }

    public int readParagraphId(boolean deep)
    {
        try
        {
            return getIntOrDeep(getParagraphProps(), "_sid", deep);
        }
        catch(Exception e)
        {
            return -1;
        }
    }

    public int readCharacterId(boolean deep)
    {
        try
        {
            return getIntOrDeep(getCharacterProps(), "_sid", deep);
        }
        catch(Exception e)
        {
            return -1;
        }
    }
    
    /**
     * Builds a text key for a property. For _sid it is "_sid." plus the style name, with "#" and
     * the _noterefinst number appended when the character map has one, e.g. "_sid.Normal#3". Other
     * names use the value in this style's own character map, so a name that map lacks throws
     * NullPointerException.
     */
    public String describeProperty( String propertyName )
    {
        if( propertyName.equals( "_sid" ) )
        {
            String sv = getStyleName();
            if( hasKey( getCharacterProps(), "_noterefinst" ) )
                return propertyName + "." + sv + "#" + Integer.toString( getIntOr( getCharacterProps(), "_noterefinst", -1, false ) );
            return propertyName + "." + sv;
        }
        
        return propertyName + "." + getCharacterProps().get( propertyName ).toString();
    }

    /**
     * Creates an empty tab stop list in the own paragraph map only when none is stored there, so
     * the tab tokens in applyControlWord always have a list to work on. getTabs reads only the own
     * map, so an inherited list does not prevent creation.
     */
    public void ensureTabs()
    {
        if(getTabs() == null)
            putObject(paragraphProps, tabStopsKey, new RtfTabStopList(getImporter()));
    }

    /**
     * Types 3, 2 and 1 read the id from the section, paragraph or character map. Any other type
     * takes the first map holding _sid, in the order character, paragraph, section. deep extends
     * both the presence test and the read up the parent chain, and no id gives -1.
     */
    public int getStyleId(boolean deep)
    {
        switch(getStyleType())
        {
        case 3:
            return readSectionId(deep);

        case 2:
            return readParagraphId(deep);

        case 1:
            return readCharacterId(deep);
        }
        if(deep)
        {
            if(hasDeepKey(getCharacterProps(), "_sid"))
                return readCharacterId(true);
            if(hasDeepKey(getParagraphProps(), "_sid"))
                return readParagraphId(true);
            else
                return readSectionId(true);
        }
        if(hasKey(getCharacterProps(), "_sid"))
            return readCharacterId(false);
        if(hasKey(getParagraphProps(), "_sid"))
            return readParagraphId(false);
        else
            return readSectionId(false);
    }

    public void setStyleType(int type)
    {
        styleType = type;
    }

    public int getStyleType()
    {
        return styleType;
    }

    /**
     * Storing a name can change the outline level. A name such as "Heading 2" makes
     * getOutlineLevel return 2, and _outllev 1 is then written to the paragraph map.
     */
    public void setStyleName(String name)
    {
        styleName = name;
        if( getOutlineLevel() > 0 )
            putInt( paragraphProps, "_outllev", getOutlineLevel() - 1 );
    }

    public String getName()
    {
        return getStyleName();
    }

    /**
     * An empty or blank stored name is resolved through the style table, using the deep id and the
     * same style type. When the table returns this very style, a message is logged and the default
     * name is used: "Default Paragraph Font" for character styles, "Normal" for every other type.
     */
    public String getStyleName()
    {
        if(styleName != null && styleName.trim().length() > 0)
            return styleName;
        RtfStyle resolved = getImporter().getStyleTableNative().getStyle(getStyleId(true), getStyleType());
        if(resolved != null && resolved != this)
            return resolved.getStyleName();
        if(resolved == this)
            getLogger().message(-133, new Object[] {
                new Integer(getStyleId(true))
            });
        switch(getStyleType())
        {
        case 1:
            return "Default Paragraph Font";

        default:
            return "Normal";
        }
    }

    public Map getSectionProps()
    {
        return sectionProps;
    }

    public Map getParagraphProps()
    {
        return paragraphProps;
    }

    public Map getCharacterProps()
    {
        return characterProps;
    }

    public int getTabIndex()
    {
        return tabIndex;
    }

    public void setTabIndex(int index)
    {
        tabIndex = index;
    }

    /**
     * Appends one character to the stored name, which the constructors start as an empty string.
     */
    public void appendNameChar(char ch)
    {
        styleName += (new Character(ch)).toString();
    }

    public void setTabOrdinal(int ordinal)
    {
        tabOrdinal = ordinal;
    }

    /**
     * Reports whether the id is one that applyControlWord maps to _CHRfont, _CHRcpg, property 216
     * or the associated-font handling.
     */
    public boolean isFontOrCharOp(RtfToken token)
    {
        switch(token.getId())
        {
        case 139:
        case 168:
        case 237:
        case 295:
        case 833:
        case 992:
        case 993:
        case 994:
        case 995:
            return true;
        }
        return false;
    }

    /**
     * Booleans are stored as Boolean objects, which getBoolean and getDeepBoolean require; any
     * other type under the same key is reported as not found.
     */
    public void putBoolean(Map collection, String key, boolean val)
    {
        collection.put(key, new Boolean(val));
    }

    /**
     * Integer values written here are what getInt and getDeepInt expect. A value of another type
     * under the same key is reported as not found.
     */
    public void putInt(Map collection, String key, int val)
    {
        collection.put(key, IntegerCache.valueOf(val));
    }

    public void putString(Map collection, String key, String val)
    {
        collection.put(key, val);
    }

    public void putObject(Map collection, String key, Object val)
    {
        collection.put(key, val);
    }

    /**
     * Appends _1, _2 and so on to the current name until the style table accepts the name as
     * unique. For example, with "Normal" and "Normal_1" taken, the name becomes "Normal_2". Each
     * candidate is built from the original base, never from the previous candidate.
     */
    public void makeUniqueName()
    {
        int count = 1;
        String base = getStyleName();
        if(!getImporter().getStyleTableNative().isNameUnique(this, base))
            setStyleName(base + "_" + count++);
        for(; !getImporter().getStyleTableNative().isNameUnique(this, getStyleName()); setStyleName(base + "_" + count++));
    }

    /**
     * Unlike findObject, this throws NullPointerException for a missing key; getBorder catches
     * that exception to create the border.
     */
    public Object getObject(Map collection, String key)
    {
        Object val = collection.get(key);
        if(val == null)
            throw new NullPointerException("Property (Object) '" + key + "' not found in " + styleName);
        else
            return val;
    }

    /**
     * Returns null both for a missing key and for a stored null, so the two cases cannot be told
     * apart.
     */
    public Object findObject(Map collection, String key)
    {
        Object val = collection.get(key);
        if(val == null)
            return null;
        else
            return val;
    }

    /**
     * The typed getters share one rule: a missing key or a value of another type throws
     * NullPointerException naming the key and the style. Many callers catch that exception to
     * apply a default instead of testing the key first.
     */
    public boolean getBoolean(Map collection, String key)
    {
        Object val = collection.get(key);
        if(val == null || !(val instanceof Boolean))
            throw new NullPointerException("Property (Boolean) '" + key + "' not found in " + styleName);
        else
            return ((Boolean)val).booleanValue();
    }

    /**
     * When the name is null or empty, the message says "(local or section style)" instead.
     */
    public int getInt(Map collection, String key)
    {
        Object val = collection.get(key);
        if(val == null || !(val instanceof Integer))
            throw new NullPointerException("Property (Integer) '" + key + "' not found in " + (styleName == null || styleName.length() < 1 ? "(local or section style)" : styleName));
        else
            return ((Integer)val).intValue();
    }

    public String getString(Map collection, String key)
    {
        Object val = collection.get(key);
        if(val == null || !(val instanceof String))
            throw new NullPointerException("Property (String) '" + key + "' not found in " + (styleName == null || styleName.length() < 1 ? "(local or section style)" : styleName));
        else
            return (String)val;
    }

    /**
     * Deep lookups take the value from the nearest style in the chain whose matching map holds the
     * key, and stop at a __STOP entry. The typed variants below add the same type checks as the
     * flat getters.
     */
    public Object getDeepObject(Map collection, String key)
    {
        return findDeepValue(collection, key);
    }

    public boolean getDeepBoolean(Map collection, String key)
    {
        Object val = findDeepValue(collection, key);
        if(val == null || !(val instanceof Boolean))
            throw new NullPointerException("Property (Boolean) '" + key + "' not found deep in " + styleName);
        else
            return ((Boolean)val).booleanValue();
    }

    public int getDeepInt(Map collection, String key)
    {
        Object val = findDeepValue(collection, key);
        if(val == null || !(val instanceof Integer))
            throw new NullPointerException("Property (Integer) '" + key + "' not found deep in " + styleName);
        else
            return ((Integer)val).intValue();
    }

    public String getDeepString(Map collection, String key)
    {
        Object val = findDeepValue(collection, key);
        if(val == null || !(val instanceof String))
            throw new NullPointerException("Property (String) '" + key + "' not found deep in " + styleName);
        else
            return (String)val;
    }

    /**
     * Returns whether the key was present, so callers can tell a removal from a no-op.
     */
    public boolean removeKey(Map collection, String key)
    {
        boolean rv = false;
        if(rv = collection.containsKey(key))
            collection.remove(key);
        return rv;
    }

    public boolean hasKey(Map collection, String key)
    {
        return collection.containsKey(key);
    }

    /**
     * True when the chain walk finds a non-null value. A stop in a nearer style hides the keys of
     * all ancestors above it.
     */
    public boolean hasDeepKey(Map collection, String key)
    {
        return findDeepValue(collection, key) != null;
    }

    /**
     * The map argument must be one of this style's three maps, because it is compared by identity
     * to choose which map to read in the owner. Any other map yields null, even when it contains
     * the key.
     */
    protected Object findDeepValue(Map collection, String key)
    {
        Object currentValue = null;
        RtfStyle owner = findOwnerStyle(collection, key);
        if(owner != null)
            if(collection == sectionProps)
                return owner.findObject(owner.getSectionProps(), key);
            else
            if(collection == paragraphProps)
                return owner.findObject(owner.getParagraphProps(), key);
            else
            if(collection == characterProps)
                return owner.findObject(owner.getCharacterProps(), key);
        return null;
    }

    /** Walks up the parent chain until a style holding the key is found or a "__STOP" marker ends the search. */
    protected RtfStyle findOwnerStyle(Map collection, String key)
    {
        // A key in this map wins even when the same map also has __STOP, because the own value is
        // checked before the stop.
        if(findObject(collection, key) != null)
            return this;
        // Any value under __STOP, even Boolean false, ends the walk here.
        if(findObject(collection, "__STOP") != null)
            return null;
        if(parentStyle == null)
            return null;
        // The walk continues in the parent with the parent's map of the same kind, chosen by
        // comparing the argument with this style's map fields.
        if(collection == sectionProps)
            return parentStyle.findOwnerStyle(parentStyle.getSectionProps(), key);
        if(collection == paragraphProps)
            return parentStyle.findOwnerStyle(parentStyle.getParagraphProps(), key);
        if(collection == characterProps)
            return parentStyle.findOwnerStyle(parentStyle.getCharacterProps(), key);
        else
            return null;
    }

    /**
     * Applies one parsed token to the maps and returns true when its id is handled; unknown ids
     * return false so the caller can deal with them. State carried between tokens lives in
     * borderSide, tabIndex and assocFontSuppressed, so token order matters: border detail tokens
     * act on the border opened last.
     */
    @Override
    public boolean applyControlWord(RtfToken token)
        throws UpcastException
    {
        // Toggle tokens count as on only when the value is exactly 1; any other value, 0 included,
        // turns them off.
        boolean vOnOrNone = token.getValue() == 1;
        switch(token.getId())
        {
        // Sub- and superscript share _CHRsuper, so a later token replaces an earlier one, and a
        // separate token stores "baseline".
        case 118:
            putString(characterProps, "_CHRsuper", "sub");
            break;

        case 119:
            putString(characterProps, "_CHRsuper", "super");
            break;

        case 120:
            putBoolean(paragraphProps, "_intbl", vOnOrNone);
            break;

        // Ids grouped in one case write the same key with the same value.
        case 123:
        case 272:
            putBoolean(characterProps, "_CHRbold", vOnOrNone);
            break;

        case 124:
        case 273:
            putBoolean(characterProps, "_CHRit", vOnOrNone);
            break;

        // _CHRul holds an underline code: 1 for this plain style, 0 for off. getCssValues masks
        // out bit 0x80 to pick the line style and reads that bit separately.
        case 126:
        case 276:
            if(vOnOrNone)
                putInt(characterProps, "_CHRul", 1);
            else
                putInt(characterProps, "_CHRul", 0);
            break;

        // Code 32 becomes "double" in getCssValues.
        case 127:
        case 278:
            putInt(characterProps, "_CHRul", 32);
            break;

        case 134:
        case 295:
            putInt(characterProps, "_CHRcpg", token.getValue());
            break;

        case 135:
            putInt(characterProps, "_uniskip", token.getValue());
            break;

        // Setting a font re-enables the associated-font token and derives the code page from the
        // font table. A font whose code page is -1 takes the code page of the document's default
        // font. An id missing from the table removes _CHRcpg, so the code page of an earlier font
        // is not left behind.
        case 139:
        case 282:
        {
            assocFontSuppressed = false;
            putInt(characterProps, "_CHRfont", token.getValue());
            FontTableEntry font = null;
            if((font = getDocumentInfo().getFontTable().getFont(token.getValue())) != null)
            {
                if(font.getCodePage() == -1)
                    putInt(characterProps, "_CHRcpg", getDocumentInfo().getFontTable().getFont(getDocumentInfo().getDefaultFontId()).getCodePage());
                else
                    putInt(characterProps, "_CHRcpg", font.getCodePage());
            }
            else
            {
                removeKey(characterProps, "_CHRcpg");
            }
            break;
        }

        // Colours are stored as hex strings from getColorHex, which gives "#000000" when the index
        // has no colour entry.
        case 144:
        case 284:
            putString(characterProps, "color", getColorHex(token.getValue()));
            break;

        case 145:
        case 277:
            putInt(characterProps, "_CHRul", 2);
            break;

        // Code 129 is 1 plus bit 0x80. getCssValues renders it as a solid underline and reports
        // "skip-white-space" for property 61.
        case 146:
        case 280:
            putInt(characterProps, "_CHRul", 129);
            break;

        // Code 65 becomes "solid thick" in getCssValues, the same as 64.
        case 147:
            putInt(characterProps, "_CHRul", 65);
            break;

        case 148:
            putInt(characterProps, "_CHRul", 4);
            break;

        case 149:
            putInt(characterProps, "_CHRul", 8);
            break;

        case 150:
            putInt(characterProps, "_CHRul", 16);
            break;

        // Three ids write code 256, which getCssValues renders as "wave".
        case 151:
        case 876:
        case 877:
            putInt(characterProps, "_CHRul", 256);
            break;

        case 152:
        case 281:
            if(vOnOrNone)
                putInt(characterProps, "_CHRstrike", 1);
            else
                putInt(characterProps, "_CHRstrike", 0);
            break;

        // Value 1 makes the strike double (2). Any other value keeps a single strike (1) when a
        // non-zero strike was already set, and clears it otherwise. For example, a stored 2
        // followed by this token with value 0 leaves 1.
        case 153:
        case 806:
            if(vOnOrNone)
                putInt(characterProps, "_CHRstrike", 2);
            else
            if(hasKey(characterProps, "_CHRstrike") && getInt(characterProps, "_CHRstrike") != 0)
                putInt(characterProps, "_CHRstrike", 1);
            else
                putInt(characterProps, "_CHRstrike", 0);
            break;

        case 154:
            putBoolean(characterProps, "_CHRshadow", vOnOrNone);
            break;

        case 155:
            putBoolean(characterProps, "_CHRoutln", vOnOrNone);
            break;

        case 156:
            putBoolean(characterProps, "_CHRboss", vOnOrNone);
            break;

        case 157:
            putBoolean(characterProps, "_CHRgrave", vOnOrNone);
            break;

        case 158:
        case 275:
            putBoolean(characterProps, "_CHRscaps", vOnOrNone);
            break;

        case 159:
        case 274:
            putBoolean(characterProps, "_CHRcaps", vOnOrNone);
            break;

        // The value is inverted here: value 1 stores "none" and anything else "full" under
        // property 208, which isHidden reads. resetToPlain stores "full".
        case 160:
            putString(characterProps, CSSProperties.translateToName(208), vOnOrNone ? "none" : "full");
            break;

        case 161:
        case 283:
            putInt(characterProps, "_CHRfsize", token.getValue());
            break;

        case 165:
            putBoolean(paragraphProps, "_widowcontrol", false);
            break;

        case 166:
        case 194:
            putBoolean(paragraphProps, "_widowcontrol", true);
            break;

        // Value 1024 stores "normal" under property 64 instead of a language. Any other value goes
        // to property 216, which getFontName turns into a language code through idToName.
        case 168:
            if(token.getValue() == 1024)
                putString(characterProps, CSSProperties.translateToName(64), "normal");
            else
                putInt(characterProps, CSSProperties.translateToName(216), token.getValue());
            break;

        // This id always stores its value under property 216, without the 1024 check.
        case 833:
            putInt(characterProps, CSSProperties.translateToName(216), token.getValue());
            break;

        // Keeps the index in the field, which getCssValues uses to resolve property 259 to a style
        // name. It also writes it to the paragraph map under 259, and that entry is what makes the
        // property appear in getParagraphProperties.
        case 170:
            setTabIndex(token.getValue());
            putInt(paragraphProps, CSSProperties.translateToName(259), getTabIndex());
            break;

        case 171:
            setAdditive(true);
            break;

        // Section tokens store identifier strings that getCssValues passes through unchanged as
        // CSS idents.
        case 195:
        case 900:
            putString(sectionProps, CSSProperties.translateToName(234), "pagebottom");
            break;

        case 196:
            putString(sectionProps, CSSProperties.translateToName(258), "documentbottom");
            break;

        case 205:
            putInt(sectionProps, CSSProperties.translateToName(292), token.getValue());
            break;

        // These ids set the list numbering code _lstyl to 1, 3, 0, 4 and 2. getCssValues renders
        // those codes as upper-roman, upper-alpha, decimal, lower-alpha and lower-roman.
        case 212:
            putInt(paragraphProps, "_lstyl", 1);
            break;

        case 217:
            putInt(paragraphProps, "_lstyl", 3);
            break;

        case 218:
            putInt(paragraphProps, "_lstyl", 0);
            break;

        case 221:
            putInt(paragraphProps, "_lstyl", 4);
            break;

        // Sets the character style link, or with -1 cuts it; see setCharacterId.
        case 222:
            setCharacterId(token.getValue());
            break;

        case 223:
            putInt(paragraphProps, "_lstyl", 2);
            break;

        // Replaces the whole character map, so character values set by earlier tokens are lost
        // unless resetToPlain carries them over.
        case 224:
            resetToPlain();
            break;

        // Revision marks hold a compound string built with Utility.setMangledComponent, where
        // component 0 is the author and component 1 the date. This token starts a deletion mark
        // with author 0, and the author and date tokens below overwrite single components.
        case 227:
            putString(characterProps, "_del", Utility.setMangledComponent("", 0, getDocumentInfo().getAuthorTable().getAuthor(0)));
            break;

        // The two shift tokens use opposite signs: this one stores the negated value, the other
        // stores the value itself. getCssValues turns any non-zero shift into a Units.HP length.
        case 228:
            putInt(characterProps, "_CHRshift", -token.getValue());
            break;

        case 229:
            putString(characterProps, "_CHRsuper", "baseline");
            break;

        // Stores five times the token value under property 69, so 4 becomes 20, while the other
        // token for property 69 stores its value unchanged. getCssValues renders 0 as "normal".
        case 230:
            putInt(characterProps, CSSProperties.translateToName(69), token.getValue() * 5);
            break;

        case 232:
        case 279:
            putInt(characterProps, "_CHRul", 0);
            break;

        case 233:
            putInt(characterProps, "_CHRshift", token.getValue());
            break;

        case 234:
            putString(characterProps, "background-color", getColorHex(token.getValue()));
            break;

        case 235:
            putString(characterProps, CSSProperties.translateToName(65), "rtl");
            break;

        case 236:
            putString(characterProps, CSSProperties.translateToName(65), "ltr");
            break;

        case 237:
            putInt(characterProps, "_CHRcpg", FontTableEntry.codePageForCharset(token.getValue()));
            break;

        case 238:
            putInt(characterProps, CSSProperties.translateToName(69), token.getValue());
            break;

        // Values above 8 are ignored; others are stored plus one, so value 0 gives _llev 1.
        case 254:
            if(token.getValue() <= 8)
                putInt(paragraphProps, "_llev", token.getValue() + 1);
            break;

        // The value is lowered by one and passed to the token above, so value 3 ends as _llev 3.
        // Value 0 passes -1 and stores _llev 0, and values above 9 are ignored.
        case 255:
            if(token.getValue() <= 9)
                applyControlWord(new RtfToken(254, token.getValue() - 1));
            break;

        // See setStyleIndex for how 222 and non-positive values are handled.
        case 256:
            setStyleIndex(token.getValue());
            break;

        // Alignment codes 1 to 4 become left, right, justify and center in getCssValues.
        case 257:
            putInt(paragraphProps, "text-align", 1);
            break;

        case 258:
            putInt(paragraphProps, "text-align", 2);
            break;

        case 259:
            putInt(paragraphProps, "text-align", 3);
            break;

        case 260:
            putInt(paragraphProps, "text-align", 4);
            break;

        // The starting indent and left margin are also kept under _origtxtindent and _origleftmrg,
        // beside the working values.
        case 261:
            putInt(paragraphProps, "text-indent", token.getValue());
            putInt(paragraphProps, "_origtxtindent", token.getValue());
            break;

        case 262:
        case 783:
            putInt(paragraphProps, "margin-left", token.getValue());
            putInt(paragraphProps, "_origleftmrg", token.getValue());
            break;

        case 263:
        case 784:
            putInt(paragraphProps, "margin-right", token.getValue());
            break;

        case 264:
            putInt(paragraphProps, "margin-top", token.getValue());
            break;

        case 265:
            putInt(paragraphProps, "margin-bottom", token.getValue());
            break;

        // line-height and _slmult decide the CSS output together: a multiplier of 1 divides the
        // value by 240, negative values become exact lengths, and 0 or 1000 mean normal.
        case 266:
            putInt(paragraphProps, "line-height", token.getValue());
            break;

        case 267:
            putInt(paragraphProps, "_slmult", token.getValue());
            break;

        case 268:
            putString(characterProps, CSSProperties.translateToName(65), "rtl");
            break;

        case 269:
            putString(characterProps, CSSProperties.translateToName(65), "ltr");
            break;

        // These two ids start a list at level 1, with code 23 (rendered as disc) or 0 (decimal).
        case 270:
            putInt(paragraphProps, "_llev", 1);
            putInt(paragraphProps, "_lstyl", 23);
            break;

        case 271:
            putInt(paragraphProps, "_llev", 1);
            putInt(paragraphProps, "_lstyl", 0);
            break;

        case 347:
            putInt(paragraphProps, "_lstyl", 6);
            break;

        case 348:
            putInt(paragraphProps, "_lstyl", 5);
            break;

        case 349:
            putInt(paragraphProps, "_lstyl", 7);
            break;

        // A border-opening token picks the side and creates a fresh BorderProperties there,
        // replacing any border already stored. The style, width, colour and space tokens that
        // follow act on this side.
        case 359:
        case 717:
            borderSide = 2;
            createBorder(borderSide);
            break;

        case 360:
        case 718:
            borderSide = 3;
            createBorder(borderSide);
            break;

        case 361:
        case 719:
            borderSide = 0;
            createBorder(borderSide);
            break;

        case 362:
        case 720:
            borderSide = 1;
            createBorder(borderSide);
            break;

        // Opens all four paragraph sides at once and gives each the style code 1.
        case 363:
            borderSide = 100;
            createBorder(borderSide);
            setBorderSpacing(borderSide, 1);
            break;

        // Most border style tokens keep the high byte of the current code and replace the low
        // byte; this one only sets bit 0x100. getBorderWidth returns 0 when no border exists, so
        // on a new border the result is the plain value.
        case 364:
            setBorderSpacing(borderSide, getBorderWidth(borderSide) | 0x100);
            break;

        // Example: a stored code 0x103 masked with 0xff00 gives 0x100, and adding 1 gives 0x101.
        case 365:
            setBorderSpacing(borderSide, (getBorderWidth(borderSide) & 0xff00) + 1);
            break;

        case 366:
            setBorderSpacing(borderSide, (getBorderWidth(borderSide) & 0xff00) + 2);
            break;

        case 367:
            setBorderSpacing(borderSide, (getBorderWidth(borderSide) & 0xff00) + 3);
            break;

        case 368:
            setBorderSpacing(borderSide, (getBorderWidth(borderSide) & 0xff00) + 4);
            break;

        case 369:
            setBorderSpacing(borderSide, (getBorderWidth(borderSide) & 0xff00) + 5);
            break;

        case 370:
            setBorderSpacing(borderSide, (getBorderWidth(borderSide) & 0xff00) + 6);
            break;

        // Here the mask is 0xf900, which also clears bits 0x200 and 0x400, and then adding 512
        // sets bit 0x200. For example, 0x500 becomes 0x100 + 5 + 512 = 0x305. The tokens that add
        // 1024 set bit 0x400 in the same way.
        case 371:
            setBorderSpacing(borderSide, (getBorderWidth(borderSide) & 0xf900) + 5 + 512);
            break;

        case 372:
            setBorderSpacing(borderSide, (getBorderWidth(borderSide) & 0xff00) + 7);
            break;

        case 373:
            setBorderSpacing(borderSide, (getBorderWidth(borderSide) & 0xff00) + 8);
            break;

        case 374:
            setBorderSpacing(borderSide, (getBorderWidth(borderSide) & 0xff00) + 9);
            break;

        case 375:
            setBorderSpacing(borderSide, (getBorderWidth(borderSide) & 0xf900) + 10 + 512);
            break;

        case 376:
            setBorderSpacing(borderSide, (getBorderWidth(borderSide) & 0xf900) + 11 + 512);
            break;

        case 377:
            setBorderSpacing(borderSide, (getBorderWidth(borderSide) & 0xf900) + 12 + 512);
            break;

        case 378:
            setBorderSpacing(borderSide, (getBorderWidth(borderSide) & 0xff00) + 10);
            break;

        case 379:
            setBorderSpacing(borderSide, (getBorderWidth(borderSide) & 0xff00) + 11);
            break;

        case 380:
            setBorderSpacing(borderSide, (getBorderWidth(borderSide) & 0xff00) + 12);
            break;

        case 381:
            setBorderSpacing(borderSide, (getBorderWidth(borderSide) & 0xf900) + 10 + 1024);
            break;

        case 382:
            setBorderSpacing(borderSide, (getBorderWidth(borderSide) & 0xf900) + 11 + 1024);
            break;

        case 383:
            setBorderSpacing(borderSide, (getBorderWidth(borderSide) & 0xf900) + 12 + 1024);
            break;

        case 384:
            setBorderSpacing(borderSide, (getBorderWidth(borderSide) & 0xff00) + 13);
            break;

        case 385:
            setBorderSpacing(borderSide, (getBorderWidth(borderSide) & 0xff00) + 14);
            break;

        case 386:
            setBorderSpacing(borderSide, (getBorderWidth(borderSide) & 0xff00) + 15);
            break;

        case 387:
            setBorderSpacing(borderSide, (getBorderWidth(borderSide) & 0xff00) + 16);
            break;

        case 388:
            setBorderSpacing(borderSide, (getBorderWidth(borderSide) & 0xff00) + 17);
            break;

        // Writes the padding key for the current side into the map that owns that border, then
        // records the same value as the BorderProperties padding through setBorderWidth. Sides 4,
        // 5 and 6 get no padding key, and side -1 changes nothing.
        case 389:
            switch(borderSide)
            {
            case 0:
                putInt(paragraphProps, "padding-left", token.getValue());
                break;

            case 1:
                putInt(paragraphProps, "padding-right", token.getValue());
                break;

            case 2:
                putInt(paragraphProps, "padding-top", token.getValue());
                break;

            case 3:
                putInt(paragraphProps, "padding-bottom", token.getValue());
                break;

            case 7:
                putInt(sectionProps, "padding-top", token.getValue());
                break;

            case 8:
                putInt(sectionProps, "padding-bottom", token.getValue());
                break;

            case 9:
                putInt(sectionProps, "padding-left", token.getValue());
                break;

            case 10:
                putInt(sectionProps, "padding-right", token.getValue());
                break;

            // The box case copies the value to all four paragraph paddings.
            case 100:
                putInt(paragraphProps, "padding-top", token.getValue());
                putInt(paragraphProps, "padding-right", token.getValue());
                putInt(paragraphProps, "padding-bottom", token.getValue());
                putInt(paragraphProps, "padding-left", token.getValue());
                break;

            default:
                break;
            }
            setBorderWidth(borderSide, token.getValue());
            break;

        // A list reference also makes sure a list level exists: _llev defaults to 1, and a level
        // set by an earlier token is kept.
        case 600:
        {
            int lsv = token.getValue();
            putInt(paragraphProps, "_ls", lsv);
            if(!hasKey(paragraphProps, "_llev"))
                putInt(paragraphProps, "_llev", 1);
            break;
        }

        case 630:
            putInt(paragraphProps, "_tblnest", token.getValue());
            break;

        case 658:
        case 1047:
            putInt(paragraphProps, "_outllev", token.getValue());
            break;

        // Two other ids store the outline level as given; this one subtracts 1, so value 1 gives
        // _outllev 0.
        case 668:
            putInt(paragraphProps, "_outllev", token.getValue() - 1);
            break;

        // Positioned-object options go into a FormatPropertyMap keyed by the token id. These ids
        // store the token value; the long list further down stores 1.
        case 706:
        case 707:
        case 829:
        case 830:
        case 831:
            setPosObjOption(token.getId(), IntegerCache.valueOf(token.getValue()));
            break;

        case 721:
            borderSide = 5;
            createBorder(borderSide);
            break;

        case 722:
            borderSide = 4;
            createBorder(borderSide);
            break;

        // Three ids reset the style code of the current border to 0.
        case 723:
        case 766:
        case 986:
            setBorderSpacing(borderSide, 0);
            break;

        case 724:
            setBorderSpacing(borderSide, (getBorderWidth(borderSide) & 0xff00) + 18);
            break;

        case 725:
            setBorderSpacing(borderSide, (getBorderWidth(borderSide) & 0xff00) + 19);
            break;

        // setBorderType stores the token value as the border width, and setBorderColor stores the
        // colour index; both act on the current side.
        case 727:
            setBorderType(borderSide, token.getValue());
            break;

        case 728:
            setBorderColor(borderSide, token.getValue());
            break;

        // Closes the border context, so later border detail tokens are ignored until a new side is
        // opened.
        case 729:
        case 730:
            borderSide = -1;
            break;

        // Side 6 is the single character border, stored under character property 244.
        case 731:
            borderSide = 6;
            createBorder(borderSide);
            break;

        case 732:
            putString(paragraphProps, "page-break-inside", "avoid");
            break;

        case 733:
            putString(paragraphProps, "page-break-after", "avoid");
            break;

        case 734:
            putString(paragraphProps, "page-break-before", "always");
            break;

        // Pattern colour and shading tokens also write an empty background-color.
        // getParaBackgroundColor and getCharBackgroundColor ignore an empty value and blend the
        // pattern values instead. The key's presence is what makes getParagraphProperties and
        // getCharacterProperties ask getCssValues for background-color at all, since _shad,
        // _patcol and _patbcol produce no CSS themselves.
        case 750:
            putString(paragraphProps, "_patbcol", getColorHex(token.getValue()));
            putString(paragraphProps, "background-color", "");
            break;

        case 751:
            putString(characterProps, "_patbcol", getColorHex(token.getValue()));
            putString(characterProps, "background-color", "");
            break;

        // Starts an insertion mark with author 0, the same way the deletion token above does.
        case 757:
            putString(characterProps, "_ins", Utility.setMangledComponent("", 0, getDocumentInfo().getAuthorTable().getAuthor(0)));
            break;

        // Reads the current mark, or "" when there is none, replaces component 0 with the author
        // found at the token value, and stores the result. The date token next does the same for
        // component 1.
        case 758:
        {
            String insValue = "";
            try
            {
                insValue = getString(characterProps, "_ins");
            }
            catch(Exception e) { }
            putString(characterProps, "_ins", Utility.setMangledComponent(insValue, 0, getDocumentInfo().getAuthorTable().getAuthor(token.getValue())));
            break;
        }

        case 759:
        {
            String insValue = "";
            try
            {
                insValue = getString(characterProps, "_ins");
            }
            catch(Exception e) { }
            putString(characterProps, "_ins", Utility.setMangledComponent(insValue, 1, Utility.makeRFCDateFromDTTM(token.getValue())));
            break;
        }

        case 762:
        {
            String delValue = "";
            try
            {
                delValue = getString(characterProps, "_del");
            }
            catch(Exception e) { }
            putString(characterProps, "_del", Utility.setMangledComponent(delValue, 0, getDocumentInfo().getAuthorTable().getAuthor(token.getValue())));
            break;
        }

        case 763:
        {
            String delValue = "";
            try
            {
                delValue = getString(characterProps, "_del");
            }
            catch(Exception e) { }
            putString(characterProps, "_del", Utility.setMangledComponent(delValue, 1, Utility.makeRFCDateFromDTTM(token.getValue())));
            break;
        }

        // ensureTabs runs first, so getTabs returns a list here. A failure inside the tab list
        // call is logged as a warning, and the token still counts as handled.
        case 765:
            ensureTabs();
            try
            {
                getTabs().addTab(token.getValue());
            }
            catch(Exception e)
            {
                getLogger().warn("no tab vector object found when setting tab property");
            }
            break;

        case 775:
        case 776:
            if(vOnOrNone)
                putString(characterProps, CSSProperties.translateToName(64), "hyphenate");
            else
                putString(characterProps, CSSProperties.translateToName(64), "normal");
            break;

        case 781:
            putInt(paragraphProps, "_shad", token.getValue());
            putString(paragraphProps, "background-color", "");
            break;

        case 782:
            putString(paragraphProps, "_patcol", getColorHex(token.getValue()));
            putString(paragraphProps, "background-color", "");
            break;

        // Alignment and leader tokens only set codes on the list; the position is added by a
        // separate token, except for the token below, which does both.
        case 785:
            ensureTabs();
            try
            {
                getTabs().setAlignmentCode('c');
            }
            catch(Exception e)
            {
                getLogger().warn("no tab vector object found when setting tab property");
            }
            break;

        case 786:
            ensureTabs();
            try
            {
                getTabs().setAlignmentCode('d');
            }
            catch(Exception e)
            {
                getLogger().warn("no tab vector object found when setting tab property");
            }
            break;

        case 787:
            ensureTabs();
            try
            {
                getTabs().setLeaderCode('d');
            }
            catch(Exception e)
            {
                getLogger().warn("no tab vector object found when setting tab property");
            }
            break;

        case 788:
            ensureTabs();
            try
            {
                getTabs().setLeaderCode('m');
            }
            catch(Exception e)
            {
                getLogger().warn("no tab vector object found when setting tab property");
            }
            break;

        case 789:
            ensureTabs();
            try
            {
                getTabs().setLeaderCode('h');
            }
            catch(Exception e)
            {
                getLogger().warn("no tab vector object found when setting tab property");
            }
            break;

        case 790:
            ensureTabs();
            try
            {
                getTabs().setLeaderCode('u');
            }
            catch(Exception e)
            {
                getLogger().warn("no tab vector object found when setting tab property");
            }
            break;

        case 791:
            ensureTabs();
            try
            {
                getTabs().setLeaderCode('t');
            }
            catch(Exception e)
            {
                getLogger().warn("no tab vector object found when setting tab property");
            }
            break;

        case 792:
            ensureTabs();
            try
            {
                getTabs().setLeaderCode('e');
            }
            catch(Exception e)
            {
                getLogger().warn("no tab vector object found when setting tab property");
            }
            break;

        // Sets alignment 'b' and adds the position in one token; each step logs its own warning if
        // it fails.
        case 793:
            ensureTabs();
            try
            {
                getTabs().setAlignmentCode('b');
            }
            catch(Exception e)
            {
                getLogger().warn("no tab vector object found when setting tab property");
            }
            try
            {
                getTabs().addTab(token.getValue());
            }
            catch(Exception e)
            {
                getLogger().warn("no tab vector object found when setting tab property");
            }
            break;

        case 794:
            ensureTabs();
            try
            {
                getTabs().setAlignmentCode('r');
            }
            catch(Exception e)
            {
                getLogger().warn("no tab vector object found when setting tab property");
            }
            break;

        // Here value 1 stores "full" and anything else stores "none" under section property 206.
        case 804:
            putString(sectionProps, CSSProperties.translateToName(206), vOnOrNone ? "full" : "none");
            break;

        // Flag-type positioned-object options: each is stored under its token id with value 1,
        // whatever the token value.
        case 807:
        case 808:
        case 809:
        case 810:
        case 811:
        case 812:
        case 814:
        case 815:
        case 816:
        case 817:
        case 818:
        case 822:
        case 823:
        case 824:
        case 825:
        case 826:
        case 827:
        case 828:
        case 832:
        case 1048:
        case 1049:
        case 1050:
        case 1051:
        case 1052:
            setPosObjOption(token.getId(), IntegerCache.valueOf(1));
            break;

        // Two ids share option 813 and two share option 820, each storing the token value; a later
        // token of a pair replaces the earlier value.
        case 813:
        case 819:
            setPosObjOption(813, IntegerCache.valueOf(token.getValue()));
            break;

        case 820:
        case 821:
            setPosObjOption(820, IntegerCache.valueOf(token.getValue()));
            break;

        // Stored under _hilite. getCssValues has no branch for that key, so it produces no CSS.
        case 834:
            putInt(characterProps, "_hilite", token.getValue());
            break;

        case 869:
            putString(characterProps, CSSProperties.translateToName(83), getColorHex(token.getValue()));
            break;

        case 870:
            putInt(characterProps, "_CHRul", 66);
            break;

        case 871:
            putInt(characterProps, "_CHRul", 68);
            break;

        case 872:
            putInt(characterProps, "_CHRul", 68);
            break;

        case 873:
            putInt(characterProps, "_CHRul", 4);
            break;

        case 874:
            putInt(characterProps, "_CHRul", 72);
            break;

        case 875:
            putInt(characterProps, "_CHRul", 80);
            break;

        // Several pairs of ids write the same section value; for any one property, the last token
        // wins.
        case 878:
        case 901:
            putString(sectionProps, CSSProperties.translateToName(234), "textbottom");
            break;

        case 879:
        case 902:
            putString(sectionProps, CSSProperties.translateToName(233), "restartsection");
            break;

        case 880:
        case 903:
            putString(sectionProps, CSSProperties.translateToName(233), "continuous");
            break;

        case 882:
        case 891:
            putString(sectionProps, CSSProperties.translateToName(233), "restartpage");
            break;

        case 883:
        case 892:
            putString(sectionProps, CSSProperties.translateToName(232), "decimal");
            break;

        case 884:
        case 893:
            putString(sectionProps, CSSProperties.translateToName(232), "asterisks");
            break;

        case 885:
        case 894:
            putString(sectionProps, CSSProperties.translateToName(232), "lower-roman");
            break;

        case 886:
        case 895:
            putString(sectionProps, CSSProperties.translateToName(232), "upper-roman");
            break;

        case 887:
        case 896:
            putString(sectionProps, CSSProperties.translateToName(232), "lower-alpha");
            break;

        case 888:
        case 897:
            putString(sectionProps, CSSProperties.translateToName(232), "upper-alpha");
            break;

        case 890:
        case 899:
            putString(sectionProps, CSSProperties.translateToName(232), "footnotes");
            break;

        case 904:
        case 913:
            putString(sectionProps, CSSProperties.translateToName(257), "restartpage");
            break;

        case 905:
        case 914:
            putString(sectionProps, CSSProperties.translateToName(256), "decimal");
            break;

        case 906:
        case 915:
            putString(sectionProps, CSSProperties.translateToName(256), "asterisks");
            break;

        case 907:
        case 916:
            putString(sectionProps, CSSProperties.translateToName(256), "lower-roman");
            break;

        case 908:
        case 917:
            putString(sectionProps, CSSProperties.translateToName(256), "upper-roman");
            break;

        case 909:
        case 918:
            putString(sectionProps, CSSProperties.translateToName(256), "lower-alpha");
            break;

        case 910:
        case 919:
            putString(sectionProps, CSSProperties.translateToName(256), "upper-alpha");
            break;

        case 912:
        case 921:
            putString(sectionProps, CSSProperties.translateToName(256), "footnotes");
            break;

        case 922:
        case 924:
            putString(sectionProps, CSSProperties.translateToName(257), "restartsection");
            break;

        case 923:
        case 925:
            putString(sectionProps, CSSProperties.translateToName(257), "continuous");
            break;

        case 926:
            putString(sectionProps, CSSProperties.translateToName(258), "pagebottom");
            break;

        case 927:
            putString(sectionProps, CSSProperties.translateToName(258), "textbottom");
            break;

        case 928:
            putString(sectionProps, CSSProperties.translateToName(234), "sectionbottom");
            break;

        case 929:
            putString(sectionProps, CSSProperties.translateToName(234), "documentbottom");
            break;

        case 930:
            putString(sectionProps, CSSProperties.translateToName(258), "sectionbottom");
            break;

        // Paragraph pattern types 1 to 12 index shadingRatios when no shading is set. The ids
        // further down set the same codes in the character map.
        case 946:
            putInt(paragraphProps, "_pattype", 1);
            break;

        case 947:
            putInt(paragraphProps, "_pattype", 2);
            break;

        case 948:
            putInt(paragraphProps, "_pattype", 3);
            break;

        case 949:
            putInt(paragraphProps, "_pattype", 4);
            break;

        case 950:
            putInt(paragraphProps, "_pattype", 5);
            break;

        case 951:
            putInt(paragraphProps, "_pattype", 6);
            break;

        case 952:
            putInt(paragraphProps, "_pattype", 7);
            break;

        case 953:
            putInt(paragraphProps, "_pattype", 8);
            break;

        case 954:
            putInt(paragraphProps, "_pattype", 9);
            break;

        case 955:
            putInt(paragraphProps, "_pattype", 10);
            break;

        case 956:
            putInt(paragraphProps, "_pattype", 11);
            break;

        case 957:
            putInt(paragraphProps, "_pattype", 12);
            break;

        case 962:
            putInt(characterProps, "_pattype", 1);
            break;

        case 963:
            putInt(characterProps, "_pattype", 2);
            break;

        case 964:
            putInt(characterProps, "_pattype", 3);
            break;

        case 965:
            putInt(characterProps, "_pattype", 4);
            break;

        case 966:
            putInt(characterProps, "_pattype", 5);
            break;

        case 967:
            putInt(characterProps, "_pattype", 6);
            break;

        case 968:
            putInt(characterProps, "_pattype", 7);
            break;

        case 969:
            putInt(characterProps, "_pattype", 8);
            break;

        case 970:
            putInt(characterProps, "_pattype", 9);
            break;

        case 971:
            putInt(characterProps, "_pattype", 10);
            break;

        case 972:
            putInt(characterProps, "_pattype", 11);
            break;

        case 973:
            putInt(characterProps, "_pattype", 12);
            break;

        // Character counterparts of the paragraph pattern colour and shading tokens, with the same
        // empty background-color marker.
        case 974:
            putString(characterProps, "_patcol", getColorHex(token.getValue()));
            putString(characterProps, "background-color", "");
            break;

        case 975:
            putInt(characterProps, "_shad", token.getValue());
            putString(characterProps, "background-color", "");
            break;

        // Page border sides 7 to 10 are also passed to the tree builder as context property 39,
        // under the CSS side name.
        case 987:
            borderSide = 7;
            createBorder(borderSide);
            getImporter().getTreeBuilder().putContextProperty(39, "border-top", getBorder(borderSide));
            break;

        case 988:
            borderSide = 10;
            createBorder(borderSide);
            getImporter().getTreeBuilder().putContextProperty(39, "border-right", getBorder(borderSide));
            break;

        case 989:
            borderSide = 8;
            createBorder(borderSide);
            getImporter().getTreeBuilder().putContextProperty(39, "border-bottom", getBorder(borderSide));
            break;

        case 990:
            borderSide = 9;
            createBorder(borderSide);
            getImporter().getTreeBuilder().putContextProperty(39, "border-left", getBorder(borderSide));
            break;

        // The option value is kept in the section map for getPageBorderDropOpts and is also sent
        // to the tree builder.
        case 991:
            putInt(sectionProps, "_pgbrdropts", token.getValue());
            getImporter().getTreeBuilder().putContextProperty(39, "_pgbrdropts", new Integer(token.getValue()));
            break;

        // Stored only while no suppressing token has been seen since the last font token.
        // toPropertyKey drops _CHRassfont, so the value never reaches merges or CSS.
        case 992:
            if(!assocFontSuppressed)
                putInt(characterProps, "_CHRassfont", token.getValue());
            break;

        case 993:
            assocFontSuppressed = true;
            break;

        // Both ids lift the suppression without changing the stored associated font.
        case 994:
        case 995:
            assocFontSuppressed = false;
            break;

        case 1028:
        case 1030:
            putInt(sectionProps, CSSProperties.translateToName(284), token.getValue());
            break;

        case 1029:
        case 1031:
            putInt(sectionProps, CSSProperties.translateToName(285), token.getValue());
            break;

        // Only value 1 writes "suppress"; other values leave an earlier setting in place.
        case 1032:
            if(vOnOrNone)
                putString(paragraphProps, CSSProperties.translateToName(294), "suppress");
            break;

        // Value 0 stores "off" under property 291; any other value is stored as a number under
        // property 293.
        case 1033:
            if(token.getValue() == 0)
                putString(sectionProps, CSSProperties.translateToName(291), "off");
            else
                putInt(sectionProps, CSSProperties.translateToName(293), token.getValue());
            break;

        case 1035:
        case 1039:
            putInt(sectionProps, CSSProperties.translateToName(290), token.getValue());
            break;

        case 1036:
            if(vOnOrNone)
                putString(sectionProps, CSSProperties.translateToName(291), "restart");
            break;

        case 1037:
            if(vOnOrNone)
                putString(sectionProps, CSSProperties.translateToName(291), "page");
            break;

        case 1038:
            if(vOnOrNone)
                putString(sectionProps, CSSProperties.translateToName(291), "continue");
            break;

        case 1053:
            putString(sectionProps, CSSProperties.translateToName(307), "bottom");
            break;

        case 1054:
            putString(sectionProps, CSSProperties.translateToName(307), "top");
            break;

        case 1055:
            putString(sectionProps, CSSProperties.translateToName(307), "bottom");
            break;

        case 1056:
            putString(sectionProps, CSSProperties.translateToName(307), "middle");
            break;

        case 1057:
            putString(sectionProps, CSSProperties.translateToName(307), "justify");
            break;

        case 1059:
            putString(characterProps, CSSProperties.translateToName(64), "normal");
            break;

        // Unknown ids leave every map unchanged.
        default:
            return false;
        }
        return true;
    }

    /** Resets the character properties to the document defaults, keeping references, links, generated text and the unicode skip count. */
    public void resetToPlain()
    {
        // The values to keep are read deep before the map is replaced, so they may come from an
        // ancestor; afterwards they are written into this style's own map.
        String refBookmarkValue;
        try
        {
            refBookmarkValue = getDeepString(characterProps, "_ref");
        }
        catch(Exception e)
        {
            refBookmarkValue = null;
        }
        String refLinkValue;
        try
        {
            refLinkValue = getDeepString(characterProps, "_link");
        }
        catch(Exception e)
        {
            refLinkValue = null;
        }
        String genTextValue;
        try
        {
            genTextValue = getDeepString(characterProps, "_gentext");
        }
        catch(Exception e)
        {
            genTextValue = null;
        }
        // A missing unicode skip count becomes 1.
        int uniSkipValue;
        try
        {
            uniSkipValue = getDeepInt(characterProps, "_uniskip");
        }
        catch(Exception e)
        {
            uniSkipValue = 1;
        }
        // A new map is created instead of clearing the old one, so a copy made earlier by clone
        // keeps the previous character values.
        characterProps = new HashMap();
        try
        {
            // Defaults come from the document info. The font goes through applyControlWord so that
            // the code page is derived exactly as for an explicit font token.
            putInt(characterProps, "_CHRfont", getDocumentInfo().getDefaultFontId());
            applyControlWord(new RtfToken(139, getDocumentInfo().getDefaultFontId()));
            putInt(characterProps, "_CHRfsize", getDocumentInfo().getDefaultFontSize());
            putString(characterProps, CSSProperties.translateToName(3), getColorHex(0));
            putString(characterProps, "_CHRsuper", "baseline");
            putBoolean(characterProps, "_CHRoutln", false);
            putBoolean(characterProps, "_CHRbold", false);
            putBoolean(characterProps, "_CHRshadow", false);
            putBoolean(characterProps, "_CHRboss", false);
            putBoolean(characterProps, "_CHRgrave", false);
            putBoolean(characterProps, "_CHRit", false);
            putBoolean(characterProps, "_CHRcaps", false);
            putBoolean(characterProps, "_CHRscaps", false);
            putInt(characterProps, "_CHRul", 0);
            putInt(characterProps, "_CHRstrike", 0);
            putInt(characterProps, CSSProperties.translateToName(69), 0);
            removeKey(characterProps, CSSProperties.translateToName(83));
            putString(characterProps, CSSProperties.translateToName(208), "full");
            putInt(characterProps, "_CHRshift", 0);
            // The language comes from the root destination. If any step in this block throws, the
            // rest of the defaults are skipped and only the log line runs.
            applyControlWord(new RtfToken(168, getImporter().getRootDestination().getDefaultLanguageId()));
        }
        catch(Exception e)
        {
            getLogger().detail("makePlain(): root dest probably not yet alive, but that's ok...");
        }
        // Sets __STOP so deep character lookups end here and ancestors' character values no longer
        // show through.
        setCharacterId(-1);
        // Each saved value is written back only when it existed, so absent ones stay absent.
        if(refBookmarkValue != null)
            putString(characterProps, "_ref", refBookmarkValue);
        if(refLinkValue != null)
            putString(characterProps, "_link", refLinkValue);
        if(genTextValue != null)
            putString(characterProps, "_gentext", genTextValue);
        // The skip count is always written, so getUniSkip finds it in this style after the reset.
        putInt(characterProps, "_uniskip", uniSkipValue);
    }

    /**
     * Rebuilds the paragraph part from the document's style sheet. A fresh paragraph map is filled
     * by StyleTable.initStyle, linked to the normal style id and given the normal paragraph style
     * as parent. The section and character maps are left as they are.
     */
    public void loadFromStylesheet()
    {
        paragraphProps = new HashMap();
        StyleTable.initStyle(getImporter(), this);
        try
        {
            // Without a style sheet the id lookup throws and id 0 is used instead; setParagraphId
            // also lifts any paragraph __STOP.
            setParagraphId(getImporter().getStyleTableNative().getNormalStyleId());
        }
        catch(Exception e)
        {
            getLogger().verbose("document has no stylesheet");
            setParagraphId(0);
        }
        try
        {
            // Type 2 selects the paragraph style with the normal id; a failing lookup leaves the
            // style without a parent.
            parentStyle = getImporter().getStyleTableNative().getStyle(getImporter().getStyleTableNative().getNormalStyleId(), 2);
        }
        catch(Exception e)
        {
            parentStyle = null;
        }
    }

    /**
     * Returns the style code of the border on the given side, read from this style's own maps and
     * not from the parent chain. A missing border gives 0 through the caught NullPointerException,
     * and no border is created. Side 100 and unknown sides read the left paragraph border.
     */
    public int getBorderWidth(int side)
    {
        try
        {
            switch(side)
            {
            case 1:
                return ((BorderProperties)findObject(paragraphProps, "border-right")).getStyle();

            case 3:
                return ((BorderProperties)findObject(paragraphProps, "border-bottom")).getStyle();

            case 2:
                return ((BorderProperties)findObject(paragraphProps, "border-top")).getStyle();

            case 4:
                return ((BorderProperties)findObject(paragraphProps, CSSProperties.translateToName(213))).getStyle();

            case 5:
                return ((BorderProperties)findObject(paragraphProps, CSSProperties.translateToName(212))).getStyle();

            case 6:
                return ((BorderProperties)findObject(characterProps, CSSProperties.translateToName(244))).getStyle();

            case 8:
                return ((BorderProperties)findObject(sectionProps, "border-bottom")).getStyle();

            case 9:
                return ((BorderProperties)findObject(sectionProps, "border-left")).getStyle();

            case 10:
                return ((BorderProperties)findObject(sectionProps, "border-right")).getStyle();

            case 7:
                return ((BorderProperties)findObject(sectionProps, "border-top")).getStyle();

            case 0:
            default:
                return ((BorderProperties)findObject(paragraphProps, "border-left")).getStyle();

            case 100:
                return ((BorderProperties)findObject(paragraphProps, "border-left")).getStyle();
            }
        }
        catch(NullPointerException e)
        {
            return 0;
        }
    }

    /**
     * Stores the value as the border's padding. Side 100 applies it to the four paragraph sides,
     * and -1 does nothing. getBorder creates missing borders, so this setter and the three after
     * it never fail for lack of a border.
     */
    public void setBorderWidth(int side, int style)
    {
        if(side == -1)
            return;
        if(side == 100)
        {
            getBorder(0).setPadding(style);
            getBorder(1).setPadding(style);
            getBorder(2).setPadding(style);
            getBorder(3).setPadding(style);
        } else
        {
            getBorder(side).setPadding(style);
        }
    }

    /**
     * Stores a style code on the given side's border, with the same -1 and 100 handling as
     * setBorderWidth.
     */
    public void setBorderSpacing(int side, int style)
    {
        if(side == -1)
            return;
        if(side == 100)
        {
            getBorder(0).setStyle(style);
            getBorder(1).setStyle(style);
            getBorder(2).setStyle(style);
            getBorder(3).setStyle(style);
        } else
        {
            getBorder(side).setStyle(style);
        }
    }

    /**
     * Stores a colour index, not a hex string, on the border; the side rules are the same as
     * above.
     */
    public void setBorderColor(int side, int color)
    {
        if(side == -1)
            return;
        if(side == 100)
        {
            getBorder(0).setColor(color);
            getBorder(1).setColor(color);
            getBorder(2).setColor(color);
            getBorder(3).setColor(color);
        } else
        {
            getBorder(side).setColor(color);
        }
    }

    /**
     * Stores the value as the border width; the side rules are the same as above.
     */
    public void setBorderType(int side, int width)
    {
        if(side == -1)
            return;
        if(side == 100)
        {
            getBorder(0).setWidth(width);
            getBorder(1).setWidth(width);
            getBorder(2).setWidth(width);
            getBorder(3).setWidth(width);
        } else
        {
            getBorder(side).setWidth(width);
        }
    }

    /**
     * Stores a given border object for a side. Unlike createBorder, side 100 is not expanded and
     * falls to the left paragraph border.
     */
    public void setBorder(int side, BorderProperties props)
    {
        switch(side)
        {
        case 1:
            putObject(paragraphProps, "border-right", props);
            break;

        case 2:
            putObject(paragraphProps, "border-top", props);
            break;

        case 3:
            putObject(paragraphProps, "border-bottom", props);
            break;

        case 4:
            putObject(paragraphProps, CSSProperties.translateToName(213), props);
            break;

        case 5:
            putObject(paragraphProps, CSSProperties.translateToName(212), props);
            break;

        case 6:
            putObject(characterProps, CSSProperties.translateToName(244), props);
            break;

        case 7:
            putObject(sectionProps, "border-top", props);
            break;

        case 8:
            putObject(sectionProps, "border-bottom", props);
            break;

        case 9:
            putObject(sectionProps, "border-left", props);
            break;

        case 10:
            putObject(sectionProps, "border-right", props);
            break;

        case 0:
        default:
            putObject(paragraphProps, "border-left", props);
            break;
        }
    }

    /**
     * Always stores a new, empty border, dropping whatever the side had before; side 100 recurses
     * for sides 0 to 3.
     */
    public void createBorder(int side)
    {
        BorderProperties p = new BorderProperties(getImporter());
        switch(side)
        {
        case 1:
            putObject(paragraphProps, "border-right", p);
            break;

        case 2:
            putObject(paragraphProps, "border-top", p);
            break;

        case 3:
            putObject(paragraphProps, "border-bottom", p);
            break;

        case 4:
            putObject(paragraphProps, CSSProperties.translateToName(213), p);
            break;

        case 5:
            putObject(paragraphProps, CSSProperties.translateToName(212), p);
            break;

        case 6:
            putObject(characterProps, CSSProperties.translateToName(244), p);
            break;

        case 7:
            putObject(sectionProps, "border-top", p);
            break;

        case 8:
            putObject(sectionProps, "border-bottom", p);
            break;

        case 9:
            putObject(sectionProps, "border-left", p);
            break;

        case 10:
            putObject(sectionProps, "border-right", p);
            break;

        case 100:
            createBorder(0);
            createBorder(1);
            createBorder(2);
            createBorder(3);
            break;

        case 0:
        default:
            putObject(paragraphProps, "border-left", p);
            break;
        }
    }

    /** Returns the border of the given side, creating and storing an empty one if none exists yet. */
    public BorderProperties getBorder(int side)
    {
        try
        {
            switch(side)
            {
            case 1:
                return (BorderProperties)getObject(paragraphProps, "border-right");

            case 2:
                return (BorderProperties)getObject(paragraphProps, "border-top");

            case 3:
                return (BorderProperties)getObject(paragraphProps, "border-bottom");

            case 4:
                return (BorderProperties)getObject(paragraphProps, CSSProperties.translateToName(213));

            case 5:
                return (BorderProperties)getObject(paragraphProps, CSSProperties.translateToName(212));

            case 6:
                return (BorderProperties)getObject(characterProps, CSSProperties.translateToName(244));

            case 8:
                return (BorderProperties)getObject(sectionProps, "border-bottom");

            case 9:
                return (BorderProperties)getObject(sectionProps, "border-left");

            case 10:
                return (BorderProperties)getObject(sectionProps, "border-right");

            case 7:
                return (BorderProperties)getObject(sectionProps, "border-top");

            case 0:
            default:
                return (BorderProperties)getObject(paragraphProps, "border-left");
            }
        }
        catch(NullPointerException e)
        {
            // The catch path creates the missing border and stores it, so asking for a border adds
            // one to the map. A value of another type under the key throws ClassCastException,
            // which this catch does not handle.
            BorderProperties p = new BorderProperties(getImporter());
            switch(side)
            {
            case 1:
                putObject(paragraphProps, "border-right", p);
                break;

            case 2:
                putObject(paragraphProps, "border-top", p);
                break;

            case 3:
                putObject(paragraphProps, "border-bottom", p);
                break;

            case 4:
                putObject(paragraphProps, CSSProperties.translateToName(213), p);
                break;

            case 5:
                putObject(paragraphProps, CSSProperties.translateToName(212), p);
                break;

            case 6:
                putObject(characterProps, CSSProperties.translateToName(244), p);
                break;

            case 8:
                putObject(sectionProps, "border-bottom", p);
                break;

            case 9:
                putObject(sectionProps, "border-left", p);
                break;

            case 10:
                putObject(sectionProps, "border-right", p);
                break;

            case 7:
                putObject(sectionProps, "border-top", p);
                break;

            case 0:
            default:
                putObject(paragraphProps, "border-left", p);
                break;
            }
            return p;
        }
    }

    /**
     * The option map is created on first use in this style's own paragraph map and is not looked
     * up in parents, so each style writes only its own options.
     */
    private void setPosObjOption(int opttype, Integer val)
    {
        if(!hasKey(paragraphProps, "_posobjopts"))
            putObject(paragraphProps, "_posobjopts", new FormatPropertyMap(getImporter()));
        ((FormatPropertyMap)findObject(paragraphProps, "_posobjopts")).setProperty(opttype, val);
    }

    /**
     * With deep, the options of the whole chain are merged; without it only the own map is
     * returned, which may be null.
     */
    public FormatPropertyMap getPosObjOptions(boolean deep)
    {
        if(deep)
            return mergePosObjOptions((FormatPropertyMap)null);
        else
            return (FormatPropertyMap)findObject(paragraphProps, "_posobjopts");
    }

    /**
     * Passes the options gathered so far up the chain, and each level merges its own map with them
     * through FormatPropertyMap.mergeWith. A level without own options passes the incoming map on
     * unchanged, so the result is null only when no level has options.
     */
    protected FormatPropertyMap mergePosObjOptions(FormatPropertyMap existingOpts)
    {
        FormatPropertyMap ownOpts = getPosObjOptions(false);
        // A paragraph __STOP or a missing parent ends the walk at this style.
        if(findObject(paragraphProps, "__STOP") != null || parentStyle == null)
        {
            if(ownOpts == null)
                return existingOpts;
            else
                return ownOpts.mergeWith(existingOpts);
        } else
        {
            return parentStyle.mergePosObjOptions(ownOpts == null ? existingOpts : ownOpts.mergeWith(existingOpts));
        }
    }

    /**
     * Derives a one-based outline level from the style name, or failing that from the stored
     * _outllev, and writes it back as a zero-based _outllev. For "Heading 3", the digits after the
     * eight-character prefix give 3 and _outllev becomes 2. A name such as "Heading X" yields no
     * digits, so the parse fails, the error is logged and the level is 0.
     */
    public int getOutlineLevel()
    {
        int lev = 0;
        if(getStyleName().toLowerCase().startsWith("heading "))
        {
            String headinglevname = getStyleName().substring(8);
            String levrv = "";
            int i = 0;
            // Only leading digits are collected, so "Heading 12 Alt" gives 12.
            do
            {
                if(i >= headinglevname.length())
                    break;
                if(!Character.isDigit(headinglevname.charAt(i)))
                    break;
                levrv = levrv + headinglevname.charAt(i);
                i++;
            } while(true);
            try
            {
                lev = new Integer(levrv).intValue();
            }
            catch(Exception nfe)
            {
                getLogger().detail(getImporter().makePositionString() + ": " + nfe.getMessage() + " in isHeadingStyle( '" + getStyleName() + "' )");
                lev = 0;
            }
        }
        // When the RespectParOutlineLevel parameter is on (its default), a style without a heading
        // level from its name uses the stored _outllev plus one; -1 means none is stored.
        if( getImporter().getParameterBoolean( "RespectParOutlineLevel", true ) )
        {
            if( ( lev == 0 ) && ( getOutlineLevelRaw() != -1 ) )
                lev = getOutlineLevelRaw() + 1;
        }
        // A level of 0 writes nothing, so a missing level does not erase one stored earlier.
        if(lev > 0)
            putInt(paragraphProps, "_outllev", lev - 1);
        return lev;
    }

    /**
     * Builds a separate style holding list layout properties for this paragraph's list reference
     * and level, taken from the list override table. Unless the list index is positive, the level
     * non-negative and the table present, the returned style stays empty.
     */
    private RtfStyle createListStyle()
    {
        RtfStyle listStyle = new RtfStyle(getImporter());
        ListTable tbl = getImporter().getListOverrideTableNative();
        int od = getOutlineLevel();
        int lsIstd = getListIndex();
        int lev = getListLevel();
        if(lsIstd > 0 && lev >= 0 && tbl != null)
        {
            String justification = "left";
            // Justification code 1 gives center, 2 gives right and anything else left; below,
            // follow code 0 gives tab, 2 gives nothing and anything else space.
            switch(tbl.getLevelJustification(lsIstd, lev))
            {
            case 1:
                justification = "center";
                break;

            case 2:
                justification = "right";
                break;

            default:
                justification = "left";
                break;
            }
            listStyle.putString(listStyle.getParagraphProps(), CSSProperties.translateToName(219), justification);
            String follow = "space";
            switch(tbl.getLevelFollow(lsIstd, lev))
            {
            case 0:
                follow = "tab";
                break;

            case 2:
                follow = "nothing";
                break;

            default:
                follow = "space";
                break;
            }
            listStyle.putString(listStyle.getParagraphProps(), CSSProperties.translateToName(220), follow);
            String levelText = tbl.getLevelText(lsIstd, lev);
            // The level text is escaped through ListBuilder before it is stored.
            levelText = ListBuilder.escapeText(levelText, getLogger());
            listStyle.putString(listStyle.getParagraphProps(), CSSProperties.translateToName(218), levelText);
            listStyle.putInt(listStyle.getParagraphProps(), CSSProperties.translateToName(221), getTextIndent());
            listStyle.putInt(listStyle.getParagraphProps(), "_lstyl", tbl.getLevelNumberFormat(lsIstd, lev));
            listStyle.putInt(listStyle.getParagraphProps(), CSSProperties.translateToName(99), lev);
            // The text indent is read deep from this style, not from the list level; the number
            // format, the level and the restart rule come from the table.
            listStyle.putString(listStyle.getParagraphProps(), CSSProperties.translateToName(289), tbl.restartsOnParentIncrement(lsIstd, lev) ? "on-parent-increment" : "never");
        }
        return listStyle;
    }

    /** Flattens this style and its parents into a new style; values nearer to this style win. */
    public RtfStyle mergeInheritedStyle()
    {
        RtfStyle result = new RtfStyle(getImporter());
        int sectionDone = 0;
        int paragraphDone = 0;
        int characterDone = 0;
        RtfStyle current = this;
        // The list style is merged in before the chain walk, and the walk only adds keys that are
        // not yet present. List layout values therefore take precedence over the same keys set
        // anywhere in the chain.
        result = RtfStyle.mergeCharAndParaProps(result, createListStyle());
        for(; current != null; current = current.getParentStyle())
        {
            if(sectionDone == 0)
            {
                for(Iterator i = current.getSectionProps().keySet().iterator(); i.hasNext();)
                {
                    String key = i.next().toString();
                    String pkey = toPropertyKey(key);
                    // Keys that toPropertyKey turns into null are never copied. Values are shared
                    // with the source maps, not copied.
                    if(pkey != null && !result.getSectionProps().containsKey(pkey))
                        result.putObject(result.getSectionProps(), pkey, current.getSectionProps().get(pkey));
                }

                // Each map kind stops on its own: a section stop ends section copying while
                // paragraph and character keys still come from further up. The stop is tested
                // after this level's values are copied, so the style holding __STOP still
                // contributes.
                if(current.getSectionProps().containsKey("__STOP"))
                    sectionDone = 1;
            }
            if(paragraphDone == 0)
            {
                for(Iterator i = current.getParagraphProps().keySet().iterator(); i.hasNext();)
                {
                    String key = i.next().toString();
                    String pkey = toPropertyKey(key);
                    if(pkey != null && !result.getParagraphProps().containsKey(pkey))
                        result.putObject(result.getParagraphProps(), pkey, current.getParagraphProps().get(pkey));
                }

                if(current.getParagraphProps().containsKey("__STOP"))
                    paragraphDone = 1;
            }
            // Once the character map has stopped, the loop still walks the remaining parents for
            // the other two maps.
            if(characterDone != 0)
                continue;
            for(Iterator i = current.getCharacterProps().keySet().iterator(); i.hasNext();)
            {
                String key = i.next().toString();
                String pkey = toPropertyKey(key);
                if(pkey != null && !result.getCharacterProps().containsKey(pkey))
                    result.putObject(result.getCharacterProps(), pkey, current.getCharacterProps().get(pkey));
            }

            if(current.getCharacterProps().containsKey("__STOP"))
                characterDone = 1;
        }

        return result;
    }

    /**
     * Returns a style holding the character properties of this style that differ from other's own
     * character map, or null when nothing differs. Only the two own character maps are compared,
     * without parents, and the values are copied with ValueCopier.
     */
    public RtfStyle diffFrom(RtfStyle other, CSSPropertyFilter propFilter, boolean collapseStyle)
    {
        RtfStyle me = this;
        RtfStyle result = new RtfStyle(getImporter());
        Map knownValues = other.getCharacterProps();
        Map values = getCharacterProps();
        for(Iterator i = values.keySet().iterator(); i.hasNext();)
        {
            String key = i.next().toString();
            String pkey = toPropertyKey(key);
            if(pkey == null)
                continue;
            Object otherValue = knownValues.get(pkey);
            // A key is copied when a filter exists and returns null for it, when other holds a
            // value whose string form differs, or when other lacks the key. The exception is that
            // with collapseStyle a Boolean false missing from other is left out. For example,
            // _CHRbold false against an other without _CHRbold is left out with collapseStyle and
            // kept without it.
            if(propFilter != null && propFilter.filter(pkey) == null || (otherValue != null ? !values.get(pkey).toString().equals(otherValue.toString()) : !collapseStyle || !(values.get(pkey) instanceof Boolean) || ((Boolean)values.get(pkey)).booleanValue()))
                result.getCharacterProps().put(pkey, ValueCopier.copy(values.get(pkey)));
        }

        if(result.getCharacterProps().size() == 0)
            return null;
        else
            return result;
    }

    /** Collects the paragraph properties set between this style and the given ancestor that differ from the inherited and the referenced style. */
    public RtfStyle extractChanges(RtfStyle other)
    {
        // Each level's paragraph values are compared twice: against the nearest ancestor that owns
        // the key, and against the style-sheet paragraph style named by the deep _sid. Values
        // equal to either are left out. put overwrites, so a key contributed by several levels
        // ends with the value from the level farthest from this style.
        RtfStyle me = this;
        RtfStyle result = new RtfStyle(getImporter());
        Map knownValues = other.getParagraphProps();
        Vector fsizes = new Vector();
        // The walk stops before reaching other, at the top of the chain, or after a level whose
        // paragraph map holds __STOP.
        while(me != other && me != null)
        {
            Map values = me.getParagraphProps();
            int rowSid = me.readParagraphId(true);
            for(Iterator i = values.keySet().iterator(); i.hasNext();)
            {
                String key = i.next().toString();
                String pkey = toPropertyKey(key);
                RtfStyle parent = me.getParentStyle();
                // The style-sheet entry comes from the deep paragraph _sid read once per level; -1
                // means there is no entry to compare against.
                RtfStyle sidEntry = rowSid == -1 ? null : getImporter().getStyleTableNative().getStyle(rowSid, 2);
                if(pkey == null)
                    continue;
                // _sid itself is always copied, even when it is unchanged.
                if(!pkey.equals("_sid"))
                {
                    // parent is replaced by the nearest ancestor that owns the key, or null when
                    // none does; without such an owner, a Boolean false value is left out.
                    if(parent != null)
                        parent = parent.findOwnerStyle(parent.getParagraphProps(), pkey);
                    if(parent != null)
                    {
                        Object parentVal = parent.getParagraphProps().get(pkey);
                        if(parentVal != null && values.get(pkey).toString().equals(parentVal.toString()))
                        {
                            // Equal line-height numbers can still render differently, because the
                            // CSS also depends on _slmult and the font size. For line-height the
                            // CSS strings are therefore compared as well, and the value is kept
                            // when they differ.
                            if(!pkey.equals("line-height"))
                                continue;
                            if(me.toCssString(pkey, false, getUnitsMap()).equals(parent.toCssString(pkey, false, getUnitsMap())))
                                continue;
                        }
                    } else
                    if((values.get(pkey) instanceof Boolean) && !((Boolean)values.get(pkey)).booleanValue())
                        continue;
                    // A value that differs from the ancestors is still dropped when it equals the
                    // value the referenced style-sheet style provides.
                    if(sidEntry != null)
                    {
                        RtfStyle sidOwner = sidEntry.findOwnerStyle(sidEntry.getParagraphProps(), pkey);
                        if(sidOwner != null)
                        {
                            Object sidVal = sidOwner.getParagraphProps().get(pkey);
                            if(sidVal != null && values.get(pkey).toString().equals(sidVal.toString()))
                            {
                                if(!pkey.equals("line-height"))
                                    continue;
                                if(me.toCssString(pkey, false, getUnitsMap()).equals(sidOwner.toCssString(pkey, false, getUnitsMap())))
                                    continue;
                            }
                        }
                    }
                }
                result.getParagraphProps().put(pkey, ValueCopier.copy(values.get(pkey)));
            }
            // Moves to the parent unless this level's paragraph map holds __STOP.
            if(!me.hasKey(me.getParagraphProps(), "__STOP"))
                me = me.getParentStyle();
            else
                me = null;
        }

        if(result.getCharacterProps().containsKey("_CHRfsize"))
        {
            for(int i = 0; i < fsizes.size(); i++)
                result.putObject(result.getParagraphProps(), (String)((Pair)fsizes.elementAt(i)).first(), ((Pair)fsizes.elementAt(i)).second());

        }
        // Null means no change at all.
        if(result.getCharacterProps().size() == 0 && result.getParagraphProps().size() == 0)
            return null;
        else
            return result;
    }

    /**
     * These helpers choose between the flat and the deep getter; the getCssValues branches pass
     * their collapse flag as deep.
     */
    public boolean getBooleanOrDeep(Map collection, String key, boolean deep)
    {
        if(deep)
            return getDeepBoolean(collection, key);
        return getBoolean(collection, key);
    }

    public int getIntOrDeep(Map collection, String key, boolean deep)
    {
        if(deep)
            return getDeepInt(collection, key);
        return getInt(collection, key);
    }

    public String getStringOrDeep(Map collection, String key, boolean deep)
    {
        if(deep)
            return getDeepString(collection, key);
        return getString(collection, key);
    }

    public boolean hasKeyOrDeep(Map collection, String key, boolean deep)
    {
        if(deep)
            return hasDeepKey(collection, key);
        return hasKey(collection, key);
    }

    /**
     * Any exception, whether from a missing key or a wrong type, gives the default value.
     */
    public int getIntOr(Map collection, String key, int defaultValue, boolean deep)
    {
        try
        {
            if(deep)
                return getDeepInt(collection, key);
            return getInt(collection, key);
        }
        catch(Exception e)
        {
            return defaultValue;
        }
    }

    public String getStringOr(Map collection, String key, String defaultValue, boolean deep)
    {
        try
        {
            if(deep)
                return getDeepString(collection, key);
            return getString(collection, key);
        }
        catch(Exception e)
        {
            return defaultValue;
        }
    }

    /**
     * The clone gets its own three maps, but the keys and values in them, including border, tab
     * and option objects, and the parent reference are shared with the original.
     */
    @Override
    public Object clone()
        throws CloneNotSupportedException
    {
        RtfStyle copy = (RtfStyle)super.clone();
        copy.sectionProps = (HashMap)sectionProps.clone();
        copy.paragraphProps = (HashMap)paragraphProps.clone();
        copy.characterProps = (HashMap)characterProps.clone();
        return copy;
    }

    /**
     * Returns a copy of defMargin, or of parent2 when defMargin is null, with its left margin
     * moved left by offset. One of the two must be non-null, since parent2.copyStyle is called
     * otherwise. -1 marks a margin as absent, so a stored margin of -1 is treated as none.
     */
    public static RtfStyle adjustMargin(int offset, RtfStyle parent2, RtfStyle defMargin)
    {
        int defLeftMargin = -1;
        int parentMargin = -1;
        int newLeftMargin = 0;
        RtfStyle newStyleObj = new RtfStyle(null);
        RtfStyle outerStyle = null;
        if(defMargin != null)
            outerStyle = defMargin.copyStyle();
        else
            outerStyle = parent2.copyStyle();
        if(defMargin != null && defMargin.getParagraphProps().containsKey("margin-left"))
            defLeftMargin = defMargin.getInt(defMargin.getParagraphProps(), "margin-left");
        if(parent2 != null && parent2.getParagraphProps().containsKey("margin-left"))
            parentMargin = parent2.getInt(parent2.getParagraphProps(), "margin-left");
        // The base is defMargin's margin if it has one, otherwise parent2's, otherwise 0. Example:
        // a defMargin margin of 1440 with offset 720 gives 720.
        if(defLeftMargin != -1)
            newLeftMargin = defLeftMargin;
        else
        if(parentMargin != -1)
            newLeftMargin = parentMargin;
        newLeftMargin -= offset;
        // When the result equals parent2's margin, it is removed instead of repeated, as with 1440
        // - 720 = 720 against a parent margin of 720. Without a defMargin margin, an equal result
        // leaves the copy unchanged.
        if(defLeftMargin != -1)
        {
            if(newLeftMargin != parentMargin)
                outerStyle.setLeftMargin(newLeftMargin);
            else
                outerStyle.removeKey(outerStyle.getParagraphProps(), "margin-left");
        } else
        if(parentMargin != -1)
            if(newLeftMargin != parentMargin)
                outerStyle.setLeftMargin(newLeftMargin);
        // Tab stops are shifted by minus the margin before the offset was taken, -(720 + 720) =
        // -1440 in the example. The list object is shared with the source style through clone, so
        // the source sees the new offset too.
        RtfTabStopList tabs = outerStyle.getTabs();
        if(tabs != null)
            tabs.setOffset(-(newLeftMargin + offset));
        return outerStyle;
    }

    /**
     * Reads only this style's own paragraph map; an inherited list is not returned.
     */
    public RtfTabStopList getTabs()
    {
        if(hasKey(getParagraphProps(), tabStopsKey))
            return (RtfTabStopList)findObject(getParagraphProps(), tabStopsKey);
        else
            return null;
    }

    /**
     * Merges character properties: the result is a clone of style1 with every character key of
     * style2 written over it. One null argument returns a clone of the other, two nulls return
     * null, and a failed clone gives a new empty style.
     */
    public static RtfStyle mergeCharProps(RtfStyle style1, RtfStyle style2)
    {
        if(style1 != null || style2 != null)
        {
            try
            {
                if(style1 == null)
                    return (RtfStyle)style2.clone();
            }
            catch(Exception e)
            {
                StaticLogger.getLogger().detail("cannot clone RTFStyle object two while merging styles", e);
                return new RtfStyle(style2.getImporter());
            }
            try
            {
                if(style2 == null)
                    return (RtfStyle)style1.clone();
            }
            catch(Exception e)
            {
                StaticLogger.getLogger().detail("cannot clone RTFStyle object one while merging styles", e);
                return new RtfStyle(style1.getImporter());
            }
            RtfStyle result;
            try
            {
                result = (RtfStyle)style1.clone();
            }
            catch(Exception e)
            {
                StaticLogger.getLogger().detail("cannot clone RTFStyle object while merging styles", e);
                result = new RtfStyle(style1.getImporter());
            }
            // Values from style2 overwrite style1 values under the same key; the values are
            // shared, not copied.
            for(Iterator i = style2.getCharacterProps().keySet().iterator(); i.hasNext();)
            {
                String key = i.next().toString();
                String pkey = toPropertyKey(key);
                if(pkey != null)
                    result.putObject(result.getCharacterProps(), pkey, style2.findObject(style2.getCharacterProps(), pkey));
            }

            return result;
        } else
        {
            return null;
        }
    }

    /**
     * Works like mergeCharProps but also copies style2's paragraph keys; section keys come only
     * from style1.
     */
    public static RtfStyle mergeCharAndParaProps(RtfStyle style1, RtfStyle style2)
    {
        if(style1 != null || style2 != null)
        {
            try
            {
                if(style1 == null)
                    return (RtfStyle)style2.clone();
            }
            catch(Exception e)
            {
                StaticLogger.getLogger().detail("cannot clone RTFStyle object two while merging styles", e);
                return new RtfStyle(style2.getImporter());
            }
            try
            {
                if(style2 == null)
                    return (RtfStyle)style1.clone();
            }
            catch(Exception e)
            {
                StaticLogger.getLogger().detail("cannot clone RTFStyle object one while merging styles", e);
                return new RtfStyle(style1.getImporter());
            }
            RtfStyle result;
            try
            {
                result = (RtfStyle)style1.clone();
            }
            catch(Exception e)
            {
                StaticLogger.getLogger().detail("cannot clone RTFStyle object while merging styles", e);
                result = new RtfStyle(style1.getImporter());
            }
            for(Iterator i = style2.getCharacterProps().keySet().iterator(); i.hasNext();)
            {
                String key = i.next().toString();
                String pkey = toPropertyKey(key);
                if(pkey != null)
                    result.putObject(result.getCharacterProps(), pkey, style2.findObject(style2.getCharacterProps(), pkey));
            }

            for(Iterator i = style2.getParagraphProps().keySet().iterator(); i.hasNext();)
            {
                String key = i.next().toString();
                String pkey = toPropertyKey(key);
                if(pkey != null)
                    result.putObject(result.getParagraphProps(), pkey, style2.findObject(style2.getParagraphProps(), pkey));
            }

            return result;
        } else
        {
            return null;
        }
    }

    /**
     * The same merge over all three maps, so every key from style2 wins.
     */
    public static RtfStyle mergeAllProps(RtfStyle style1, RtfStyle style2)
    {
        if(style1 != null || style2 != null)
        {
            try
            {
                if(style1 == null)
                    return (RtfStyle)style2.clone();
            }
            catch(Exception e)
            {
                StaticLogger.getLogger().detail("cannot clone RTFStyle object two while merging styles", e);
                return new RtfStyle(style2.getImporter());
            }
            try
            {
                if(style2 == null)
                    return (RtfStyle)style1.clone();
            }
            catch(Exception e)
            {
                StaticLogger.getLogger().detail("cannot clone RTFStyle object one while merging styles", e);
                return new RtfStyle(style1.getImporter());
            }
            RtfStyle result;
            try
            {
                result = (RtfStyle)style1.clone();
            }
            catch(Exception e)
            {
                StaticLogger.getLogger().detail("cannot clone RTFStyle object while merging styles", e);
                result = new RtfStyle(style1.getImporter());
            }
            for(Iterator i = style2.getCharacterProps().keySet().iterator(); i.hasNext();)
            {
                String key = i.next().toString();
                String pkey = toPropertyKey(key);
                if(pkey != null)
                    result.putObject(result.getCharacterProps(), pkey, style2.findObject(style2.getCharacterProps(), pkey));
            }

            for(Iterator i = style2.getParagraphProps().keySet().iterator(); i.hasNext();)
            {
                String key = i.next().toString();
                String pkey = toPropertyKey(key);
                if(pkey != null)
                    result.putObject(result.getParagraphProps(), pkey, style2.findObject(style2.getParagraphProps(), pkey));
            }

            for(Iterator i = style2.getSectionProps().keySet().iterator(); i.hasNext();)
            {
                String key = i.next().toString();
                String pkey = toPropertyKey(key);
                if(pkey != null)
                    result.putObject(result.getSectionProps(), pkey, style2.findObject(style2.getSectionProps(), pkey));
            }

            return result;
        } else
        {
            return null;
        }
    }

    /**
     * Removes from props, in place, every key that toRemove has in the same map kind, whatever its
     * value. props itself is returned, and a null on either side returns props unchanged.
     */
    public static RtfStyle removeStyleProps(RtfStyle props, RtfStyle toRemove)
    {
        if(props == null || toRemove == null)
            return props;
        for(Iterator i = toRemove.getCharacterProps().keySet().iterator(); i.hasNext();)
        {
            String key = i.next().toString();
            String pkey = toPropertyKey(key);
            if(pkey != null)
                props.removeKey(props.getCharacterProps(), pkey);
        }

        for(Iterator i = toRemove.getParagraphProps().keySet().iterator(); i.hasNext();)
        {
            String key = i.next().toString();
            String pkey = toPropertyKey(key);
            if(pkey != null)
                props.removeKey(props.getParagraphProps(), pkey);
        }

        for(Iterator i = toRemove.getSectionProps().keySet().iterator(); i.hasNext();)
        {
            String key = i.next().toString();
            String pkey = toPropertyKey(key);
            if(pkey != null)
                props.removeKey(props.getSectionProps(), pkey);
        }

        return props;
    }

    /**
     * Returns null only when clone throws CloneNotSupportedException.
     */
    public RtfStyle copyStyle()
    {
        try
        {
            return (RtfStyle)clone();
        }
        catch(CloneNotSupportedException cse)
        {
            return null;
        }
    }

    /**
     * A missing _intbl anywhere in the chain counts as not in a table.
     */
    private boolean isInTable()
    {
        try
        {
            return getDeepBoolean(paragraphProps, "_intbl");
        }
        catch(NullPointerException e)
        {
            return false;
        }
    }

    /**
     * The style is hidden when property 208 resolves to "none" in the character chain; a missing
     * value counts as visible.
     */
    public boolean isHidden()
    {
        try
        {
            return getDeepString(characterProps, CSSProperties.translateToName(208)).equals("none");
        }
        catch(NullPointerException e)
        {
            return false;
        }
    }

    /**
     * Outside a table the base level is 0. Inside one, it is the deep _tblnest, with anything
     * below 1 or a missing value raised to 1. Example: in a table with _tblnest 0 and
     * nestingOffset -1, the result is max(0, 1 - 1) = 0.
     */
    public int getNestingLevel()
    {
        int levels = 0;
        if(!isInTable())
            levels = 0;
        else
            try
            {
                levels = getDeepInt(paragraphProps, "_tblnest");
                if(levels <= 1)
                    levels = 1;
            }
            catch(NullPointerException e)
            {
                levels = 1;
            }
        return Math.max(0, levels + nestingOffset);
    }

    /**
     * This getter and the ones below read deep and map a missing value to a fixed default: list
     * index 0, raw outline level -1, list style 23, left margin 0, text indent 0, list level 0 and
     * unicode skip 1.
     */
    public int getListIndex()
    {
        try
        {
            return getDeepInt(paragraphProps, "_ls");
        }
        catch(NullPointerException e)
        {
            return 0;
        }
    }

    public int getOutlineLevelRaw()
    {
        try
        {
            return getDeepInt(paragraphProps, "_outllev");
        }
        catch(NullPointerException e)
        {
            return -1;
        }
    }

    /**
     * 23 is the code that getCssValues renders as disc.
     */
    public int getListStyle()
    {
        try
        {
            return getDeepInt(paragraphProps, "_lstyl");
        }
        catch(NullPointerException e)
        {
            return 23;
        }
    }

    public int getLeftMargin()
    {
        try
        {
            return getDeepInt(paragraphProps, "margin-left");
        }
        catch(NullPointerException e)
        {
            return 0;
        }
    }

    /**
     * Writes only this style's own map.
     */
    public void setLeftMargin(int margin)
    {
        putInt(paragraphProps, "margin-left", margin);
    }

    /**
     * Starts from the inherited text indent. When this style's own map holds _ls and _llev and the
     * list tables resolve the matching level, that level's character format supplies the indent,
     * provided its paragraph map has one. Any lookup failure keeps the inherited indent.
     */
    public int getFirstLineIndent()
    {
        int fla = getTextIndent();
        try
        {
            int listIndex = getInt(paragraphProps, "_ls");
            RtfStyle lps = getImporter().getListTableNative().getList(getImporter().getListOverrideTableNative().getOverride(listIndex).getListId()).getLevel(getInt(paragraphProps, "_llev")).getCharacterFormat();
            try
            {
                if(lps.hasKey(lps.getParagraphProps(), "text-indent"))
                    fla = lps.getTextIndent();
            }
            catch(Exception ee) { }
        }
        catch(Exception e) { }
        return fla;
    }

    public int getTextIndent()
    {
        try
        {
            return getDeepInt(paragraphProps, "text-indent");
        }
        catch(NullPointerException e)
        {
            return 0;
        }
    }

    public int getListLevel()
    {
        try
        {
            return getDeepInt(paragraphProps, "_llev");
        }
        catch(NullPointerException e)
        {
            return 0;
        }
    }

    /**
     * Unlike the getters around it, this one has no default: a missing _widowcontrol throws
     * NullPointerException, which getCssValues catches.
     */
    public boolean isWidowControl()
    {
        return getDeepBoolean(paragraphProps, "_widowcontrol");
    }

    public int getUniSkip()
    {
        try
        {
            return getDeepInt(characterProps, "_uniskip");
        }
        catch(NullPointerException e)
        {
            return 1;
        }
    }

    /**
     * 8 is returned when nothing is stored or the lookup fails; buildPageRule compares against 8
     * to choose its margin layout.
     */
    public int getPageBorderDropOpts()
    {
        try
        {
            return getDeepInt(sectionProps, "_pgbrdropts");
        }
        catch(Exception e)
        {
            return 8;
        }
    }

    /**
     * Lists own entries only, prefixed s., p. and c. for the section, paragraph and character
     * maps, e.g. "{s._sid=3; p.margin-left=720; }". The order within each map follows HashMap
     * iteration.
     */
    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        result.append("{");
        for(Iterator i = getSectionProps().keySet().iterator(); i.hasNext();)
        {
            String key = i.next().toString();
            result.append("s.").append(key).append("=").append(findObject(getSectionProps(), key)).append("; ");
        }

        for(Iterator i = getParagraphProps().keySet().iterator(); i.hasNext();)
        {
            String key = i.next().toString();
            result.append("p.").append(key).append("=").append(findObject(getParagraphProps(), key)).append("; ");
        }

        for(Iterator i = getCharacterProps().keySet().iterator(); i.hasNext();)
        {
            String key = i.next().toString();
            result.append("c.").append(key).append("=").append(findObject(getCharacterProps(), key)).append("; ");
        }

        result.append("}");
        return result.toString();
    }

    /**
     * Any failure, such as a missing colour table or an index without a colour, gives "#000000".
     */
    public String getColorHex(int index)
    {
        try
        {
            return getImporter().getColorTableNative().getColor(index).getHexString();
        }
        catch(Exception e)
        {
            return "#000000";
        }
    }

    /**
     * An own non-empty background-color wins. Otherwise the own pattern colours, shading and
     * pattern type, all read flat and not deep, are blended. Missing parts default to null or 0,
     * and blendColors returns "" when there is nothing to blend.
     */
    public String getCharBackgroundColor()
    {
        try
        {
            if(getString(characterProps, "background-color").length() > 0)
                return getString(characterProps, "background-color");
        }
        catch(Exception e) { }
        String foregroundHex = null;
        String backgroundHex = null;
        int shade = 0;
        int pattern = 0;
        try
        {
            foregroundHex = getString(characterProps, "_patcol");
        }
        catch(Exception e) { }
        try
        {
            backgroundHex = getString(characterProps, "_patbcol");
        }
        catch(Exception e) { }
        try
        {
            shade = getInt(characterProps, "_shad");
        }
        catch(Exception e) { }
        try
        {
            pattern = getInt(characterProps, "_pattype");
        }
        catch(Exception e) { }
        return blendColors(foregroundHex, backgroundHex, shade, pattern);
    }

    /**
     * Paragraph counterpart of getCharBackgroundColor, reading the paragraph map.
     */
    public String getParaBackgroundColor()
    {
        try
        {
            if(getString(paragraphProps, "background-color").length() > 0)
                return getString(paragraphProps, "background-color");
        }
        catch(Exception e) { }
        String foregroundHex = null;
        String backgroundHex = null;
        int shade = 0;
        int pattern = 0;
        try
        {
            foregroundHex = getString(paragraphProps, "_patcol");
        }
        catch(Exception e) { }
        try
        {
            backgroundHex = getString(paragraphProps, "_patbcol");
        }
        catch(Exception e) { }
        try
        {
            shade = getInt(paragraphProps, "_shad");
        }
        catch(Exception e) { }
        try
        {
            pattern = getInt(paragraphProps, "_pattype");
        }
        catch(Exception e) { }
        return blendColors(foregroundHex, backgroundHex, shade, pattern);
    }

    /** Returns the key unchanged, or null for internal keys that are never copied or written out. */
    public static String toPropertyKey(String name)
    {
        // Every merge, diff and CSS loop in this class passes its keys through here, so adding a
        // name to this list hides it from all of them at once.
        if(name.equals("__STOP"))
            return null;
        else
        if(name.equals("_uniskip"))
            return null;
        else
        if(name.equals("_CHRassfont"))
            return null;
        else
            return name;
    }

    /**
     * Reads language property 216 deep and converts it with idToName; any failure gives null.
     */
    public String getFontName()
    {
        try
        {
            return idToName(getDeepInt(characterProps, CSSProperties.translateToName(216)));
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Uses the font named by the deep _CHRfont. If that fails it returns the name of the
     * document's default font, and null if that also fails.
     */
    public String getFontFamily()
    {
        try
        {
            int fontId = getDeepInt(characterProps, "_CHRfont");
            return getDocumentInfo().getFontTable().getFont(fontId).getFontEntry().getName();
        }
        catch(Exception e)
        {
            try
            {
                return getDocumentInfo().getFontTable().getFont(getDocumentInfo().getDefaultFontId()).getName();
            }
            catch(Exception e2)
            {
                return null;
            }
        }
    }

    public static String idToName(int id)
    {
        return XMLLangCodeRTFTranslator.getXMLCode(id);
    }

    /**
     * Formats the map from getCssValues as "name: value" pairs joined by "; ", taking each name's
     * unit and precision from tspc. Pair order follows HashMap iteration, and an empty map gives
     * "".
     */
    public String toCssString(String propKey, boolean collapse, CSSUnitsMap tspc)
    {
        Map spaceMap = getCssValues(propKey, collapse);
        StringBuilder result = new StringBuilder();
        for(Iterator i = spaceMap.keySet().iterator(); i.hasNext();)
        {
            String key = i.next().toString();
            String mapEntryValue = ((CSSValue)spaceMap.get(key)).toPrettyStringCSS(tspc.getUnitId(key), tspc.getUnitPrecision(key));
            result.append(CSSProperties.makeValidCSS2Identifier(key)).append(": ").append(mapEntryValue);
            if(i.hasNext())
                result.append("; ");
        }

        return result.toString();
    }

    /** Translates one stored property into its CSS values; keys are compared by identity after interning. */
    public Map getCssValues(String propKey, boolean collapse)
    {
        // Each branch reads the key from a fixed map through the OrDeep getters, with collapse as
        // deep. A stored value of the wrong type, or under collapse a missing one, throws
        // NullPointerException out of this method unless the branch catches it. Several branches
        // emit a CSS name other than the key; _CHRbold, for example, gives font-weight.
        Map resultProps = new HashMap();
        CSSColorValue cssVal = null;
        String key = propKey.intern();
        // Without collapse, a key absent from all three own maps gives an empty map. The
        // exceptions are text-decoration and properties 60 and 61, which are derived from _CHRul
        // and so are computed even when not stored themselves.
        if(!collapse && !hasKey(sectionProps, key) && !hasKey(paragraphProps, key) && !hasKey(characterProps, key) && key != "text-decoration" && key != CSSProperties.translateToName(60) && key != CSSProperties.translateToName(61))
            return resultProps;
        // display depends only on the style type: type 1 gives inline, any other type block.
        if(key == "display")
        {
            switch(styleType)
            {
            case 1:
                break;

            default:
                resultProps.put("display", CSSValue.createIdent("block"));
                return resultProps;
            }
            resultProps.put("display", CSSValue.createIdent("inline"));
            return resultProps;
        }
        // Border names read the paragraph border of that side, or for character styles (type 1)
        // the single character border. getBorder creates a missing border, so asking for a
        // border's CSS adds one to this style.
        if(key == "border-left")
            return getBorder(styleType != 1 ? 0 : 6).toCssMapWithColor(key);
        if(key == "border-right")
            return getBorder(styleType != 1 ? 1 : 6).toCssMapWithColor(key);
        if(key == "border-top")
            return getBorder(styleType != 1 ? 2 : 6).toCssMapWithColor(key);
        if(key == "border-bottom")
            return getBorder(styleType != 1 ? 3 : 6).toCssMapWithColor(key);
        // The character border is output as four sides with the same values.
        if(key == CSSProperties.translateToName(244))
        {
            resultProps.putAll(getBorder(6).toCssMapWithColor("border-left"));
            resultProps.putAll(getBorder(6).toCssMapWithColor("border-right"));
            resultProps.putAll(getBorder(6).toCssMapWithColor("border-top"));
            resultProps.putAll(getBorder(6).toCssMapWithColor("border-bottom"));
            return resultProps;
        }
        if(key == CSSProperties.translateToName(213))
            return getBorder(styleType != 1 ? 4 : 6).toCssMapWithColor(key);
        if(key == CSSProperties.translateToName(212))
            return getBorder(styleType != 1 ? 5 : 6).toCssMapWithColor(key);
        // Property 64 is output as an ident taken from the character map.
        if(key == CSSProperties.translateToName(64))
            resultProps.put(key, CSSValue.createIdent(getStringOrDeep(characterProps, key, collapse)));
        else
        if(key == "padding-top")
            resultProps.put(key, CSSValue.createLength(getIntOrDeep(paragraphProps, "padding-top", collapse), Units.TW));
        else
        if(key == "padding-right")
            resultProps.put(key, CSSValue.createLength(getIntOrDeep(paragraphProps, "padding-right", collapse), Units.TW));
        else
        if(key == "padding-bottom")
            resultProps.put(key, CSSValue.createLength(getIntOrDeep(paragraphProps, "padding-bottom", collapse), Units.TW));
        else
        if(key == "padding-left")
            resultProps.put(key, CSSValue.createLength(getIntOrDeep(paragraphProps, "padding-left", collapse), Units.TW));
        else
        if(key == "text-align")
        {
            // Stored codes 2, 3 and 4 map to right, justify and center; 1 and anything else map to
            // left.
            int vj = getIntOrDeep(paragraphProps, "text-align", collapse);
            CSSIdentValue vjv;
            switch(vj)
            {
            case 2:
                vjv = CSSValue.createIdent("right");
                break;

            case 3:
                vjv = CSSValue.createIdent("justify");
                break;

            case 4:
                vjv = CSSValue.createIdent("center");
                break;

            default:
                vjv = CSSValue.createIdent("left");
                break;
            }
            resultProps.put(key, vjv);
        } else
        if(key == "text-indent")
            resultProps.put(key, CSSValue.createLength(getIntOrDeep(paragraphProps, "text-indent", collapse), Units.TW));
        else
        if(key == "color")
        {
            // An empty colour string adds nothing.
            String colorString = getStringOrDeep(characterProps, "color", collapse);
            if(colorString.length() > 0)
                cssVal = CSSValue.createColor(colorString);
            if(cssVal != null)
                resultProps.put(key, cssVal);
        } else
        if(key == "background-color")
        {
            try
            {
                // Character styles blend the character pattern values, and all other types blend
                // the paragraph ones. When the blend gives "", the flat or deep background-color
                // is used. Any exception leaves background-color out.
                if(styleType == 1)
                {
                    String colorString = getCharBackgroundColor();
                    if(colorString.length() > 0)
                        cssVal = CSSValue.createColor(colorString);
                    else
                    {
                        colorString = getStringOrDeep(characterProps, "background-color", collapse);
                        if(colorString.length() > 0)
                            cssVal = CSSValue.createColor(colorString);
                    }
                } else
                {
                    String colorString = getParaBackgroundColor();
                    if(colorString.length() > 0)
                        cssVal = CSSValue.createColor(colorString);
                    else
                    {
                        colorString = getStringOrDeep(paragraphProps, "background-color", collapse);
                        if(colorString.length() > 0)
                            cssVal = CSSValue.createColor(colorString);
                    }
                }
            }
            catch(Exception e)
            {
                cssVal = null;
            }
            if(cssVal != null)
                resultProps.put(key, cssVal);
        } else
        if(key == "margin-left")
        {
            // The paragraph margin is tried first, and the section margin on NullPointerException.
            // Integer.MIN_VALUE (-2147483648) stands for auto in all margin and size branches.
            int amx;
            try
            {
                amx = getIntOrDeep(paragraphProps, "margin-left", collapse);
            }
            catch(NullPointerException e)
            {
                amx = getIntOrDeep(sectionProps, "margin-left", collapse);
            }
            int temp = 0;
            if(temp < 0)
                amx += temp;
            CSSValue leftV;
            if(amx == -2147483648)
                leftV = CSSValue.createAuto();
            else
                leftV = CSSValue.createLength(amx, Units.TW);
            resultProps.put(key, leftV);
        } else
        if(key == "margin-top")
        {
            CSSValue topV;
            try
            {
                if(getIntOrDeep(paragraphProps, "margin-top", collapse) == -2147483648)
                    topV = CSSValue.createAuto();
                else
                    topV = CSSValue.createLength(getIntOrDeep(paragraphProps, "margin-top", collapse), Units.TW);
            }
            catch(NullPointerException e)
            {
                if(getIntOrDeep(sectionProps, "margin-top", collapse) == -2147483648)
                    topV = CSSValue.createAuto();
                else
                    topV = CSSValue.createLength(getIntOrDeep(sectionProps, "margin-top", collapse), Units.TW);
            }
            resultProps.put(key, topV);
        } else
        if(key == "margin-right")
        {
            CSSValue rightV;
            try
            {
                if(getIntOrDeep(paragraphProps, "margin-right", collapse) == -2147483648)
                    rightV = CSSValue.createAuto();
                else
                    rightV = CSSValue.createLength(getIntOrDeep(paragraphProps, "margin-right", collapse), Units.TW);
            }
            catch(NullPointerException e)
            {
                if(getIntOrDeep(sectionProps, "margin-right", collapse) == -2147483648)
                    rightV = CSSValue.createAuto();
                else
                    rightV = CSSValue.createLength(getIntOrDeep(sectionProps, "margin-right", collapse), Units.TW);
            }
            resultProps.put(key, rightV);
        } else
        if(key == "margin-bottom")
        {
            CSSValue bottomV;
            try
            {
                if(getIntOrDeep(paragraphProps, "margin-bottom", collapse) == -2147483648)
                    bottomV = CSSValue.createAuto();
                else
                    bottomV = CSSValue.createLength(getIntOrDeep(paragraphProps, "margin-bottom", collapse), Units.TW);
            }
            catch(NullPointerException e)
            {
                if(getIntOrDeep(sectionProps, "margin-bottom", collapse) == -2147483648)
                    bottomV = CSSValue.createAuto();
                else
                    bottomV = CSSValue.createLength(getIntOrDeep(sectionProps, "margin-bottom", collapse), Units.TW);
            }
            resultProps.put(key, bottomV);
        } else
        if(key == "line-height")
        {
            // Worked cases with line-height 360: _slmult 1 gives the number 1.5 (360 / 240); -360
            // gives an exact 360 Units.TW length plus property 282 set to block-line-height; 0 or
            // 1000 give normal. A missing _slmult counts as 0.
            CSSValue lineHeightValue;
            int slmult;
            try
            {
                slmult = getIntOrDeep(paragraphProps, "_slmult", collapse);
            }
            catch(Exception e)
            {
                slmult = 0;
            }
            if(slmult == 1)
                lineHeightValue = CSSValue.createNumber((double)getIntOrDeep(paragraphProps, "line-height", collapse) / 240D);
            else
            if(getIntOrDeep(paragraphProps, "line-height", collapse) != 1000 && getIntOrDeep(paragraphProps, "line-height", collapse) != 0)
            {
                boolean lineHeightEntryExact = getIntOrDeep(paragraphProps, "line-height", collapse) < 0;
                int lineHeight = Math.abs(getIntOrDeep(paragraphProps, "line-height", collapse));
                if(lineHeightEntryExact)
                {
                    resultProps.put(CSSProperties.translateToName(282), CSSValue.createIdent("block-line-height"));
                    lineHeightValue = CSSValue.createLength(lineHeight, Units.TW);
                } else
                {
                    // Positive values are divided by the font size converted from Units.HP into
                    // Units.TW. For example, 360 against a converted size of 240 gives 1.5. Without a
                    // font size in the chain, the document default size is used. Any failure here
                    // returns the map without line-height.
                    try
                    {
                        double fontSize;
                        try
                        {
                            fontSize = getIntOrDeep(characterProps, "_CHRfsize", collapse);
                        }
                        catch(Exception e)
                        {
                            fontSize = getDocumentInfo().getDefaultFontSize();
                        }
                        resultProps.put(CSSProperties.translateToName(282), CSSValue.createIdent("inline-line-height"));
                        UnitConverter convLH = getImporter().getUnitConverter();
                        double fontSizeMillipoint = convLH.convert(fontSize, Units.HP, Units.TW);
                        lineHeightValue = CSSValue.createLength((double)lineHeight / fontSizeMillipoint, Units.EM);
                    }
                    catch(Exception e)
                    {
                        return resultProps;
                    }
                }
            } else
            {
                lineHeightValue = CSSValue.createIdent("normal");
            }
            resultProps.put(key, lineHeightValue);
        } else
        if(key == "_CHRfont")
        {
            // Emits font-family with the font name and property 207 with a generic family. Pitch
            // 1, or a name starting with one of three listed monospace prefixes, gives monospace.
            // Otherwise the family class decides: swiss gives sans-serif, modern monospace, decor
            // or script cursive, and nil, roman, tech or anything else serif. A missing font gives
            // only the generic serif.
            StringBuilder fontFamily = new StringBuilder();
            FontTableEntry font = null;
            try
            {
                font = getImporter().getFontTableNative().getFont(getIntOrDeep(characterProps, "_CHRfont", collapse)).getFontEntry();
                // An empty font name counts as no font.
                if(font.getName().length() == 0)
                    font = null;
            }
            catch(Exception e)
            {
                font = null;
            }
            CSSIdentValue fontFamilyVal;
            if(font != null)
            {
                resultProps.put("font-family", CSSValue.createString(font.getName()));
                if(font.getPitch() == 1 || font.getName().startsWith("Courier") || font.getName().startsWith("Monaco") || font.getName().startsWith("VT100"))
                    fontFamilyVal = CSSValue.createIdent("monospace");
                else
                {
                    String familyClass = font.getFamily();
                    if(familyClass.equals("nil") || familyClass.equals("roman"))
                        fontFamilyVal = CSSValue.createIdent("serif");
                    else
                    if(familyClass.equals("swiss"))
                        fontFamilyVal = CSSValue.createIdent("sans-serif");
                    else
                    if(familyClass.equals("modern"))
                        fontFamilyVal = CSSValue.createIdent("monospace");
                    else
                    if(familyClass.equals("decor") || familyClass.equals("script"))
                        fontFamilyVal = CSSValue.createIdent("cursive");
                    else
                    if(familyClass.equals("tech"))
                        fontFamilyVal = CSSValue.createIdent("serif");
                    else
                        fontFamilyVal = CSSValue.createIdent("serif");
                }
            } else
            {
                fontFamilyVal = CSSValue.createIdent("serif");
            }
            resultProps.put(CSSProperties.translateToName(207), fontFamilyVal);
        } else
        if(key == "_CHRit")
        {
            CSSIdentValue italicBool;
            if(getBooleanOrDeep(characterProps, "_CHRit", collapse))
                italicBool = CSSValue.createIdent("italic");
            else
                italicBool = CSSValue.createIdent("normal");
            resultProps.put("font-style", italicBool);
        } else
        if(key == "_CHRcaps")
        {
            CSSIdentValue capsBool;
            if(getBooleanOrDeep(characterProps, "_CHRcaps", collapse))
                capsBool = CSSValue.createIdent("uppercase");
            else
                capsBool = CSSValue.createIdent("none");
            resultProps.put("text-transform", capsBool);
        } else
        if(key == "_CHRstrike")
        {
            // Strike code 1 or 2 sets text-decoration to line-through and adds
            // text-line-through-style solid or double; other codes give none. The _CHRul,
            // _CHRoutln, _CHRshadow, _CHRboss and _CHRgrave branches also write text-decoration,
            // so when several of these keys are stored, the map built by getCharacterProperties
            // keeps whichever key was processed last.
            String strikeVal = "none";
            switch(getIntOrDeep(characterProps, "_CHRstrike", collapse))
            {
            case 1:
                strikeVal = "solid";
                break;

            case 2:
                strikeVal = "double";
                break;

            default:
                strikeVal = "none";
                break;
            }
            if(strikeVal.equals("none"))
                resultProps.put("text-decoration", CSSValue.createIdent(strikeVal));
            else
            {
                resultProps.put("text-decoration", CSSValue.createIdent("line-through"));
                resultProps.put("text-line-through-style", CSSValue.createIdent(strikeVal));
            }
        } else
        if(key == "_CHRscaps")
        {
            CSSIdentValue scapsBool;
            if(getBooleanOrDeep(characterProps, "_CHRscaps", collapse))
                scapsBool = CSSValue.createIdent("small-caps");
            else
                scapsBool = CSSValue.createIdent("normal");
            resultProps.put("font-variant", scapsBool);
        } else
        if(key == "_CHRbold")
        {
            CSSIdentValue boldBool;
            if(getBooleanOrDeep(characterProps, "_CHRbold", collapse))
                boldBool = CSSValue.createIdent("bold");
            else
                boldBool = CSSValue.createIdent("normal");
            resultProps.put("font-weight", boldBool);
        } else
        if(key == CSSProperties.translateToName(83))
            resultProps.put(key, CSSValue.createColor(getStringOrDeep(characterProps, CSSProperties.translateToName(83), collapse)));
        else
        if(key == CSSProperties.translateToName(61))
        {
            CSSIdentValue wsWrapVal;
            // Bit 0x80 of _CHRul selects skip-white-space, e.g. for 129; without the bit the value
            // is continuous.
            if((getIntOrDeep(characterProps, "_CHRul", collapse) & 0x80) != 0)
                wsWrapVal = CSSValue.createIdent("skip-white-space");
            else
                wsWrapVal = CSSValue.createIdent("continuous");
            resultProps.put(key, wsWrapVal);
        } else
        if(key == CSSProperties.translateToName(60))
        {
            CSSIdentValue underlineStyle;
            // The underline style ignores bit 0x80: 129 and 1 both give solid, 64 and 65 give
            // solid thick, 256 gives wave, and unlisted codes give none.
            switch(getIntOrDeep(characterProps, "_CHRul", collapse) & 0xffffff7f)
            {
            case 1:
                underlineStyle = CSSValue.createIdent("solid");
                break;

            case 2:
                underlineStyle = CSSValue.createIdent("dotted");
                break;

            case 4:
                underlineStyle = CSSValue.createIdent("dashed");
                break;

            case 8:
                underlineStyle = CSSValue.createIdent("dot-dash");
                break;

            case 16:
                underlineStyle = CSSValue.createIdent("dot-dot-dash");
                break;

            case 32:
                underlineStyle = CSSValue.createIdent("double");
                break;

            case 64:
                underlineStyle = CSSValue.createIdent("solid thick");
                break;

            case 65:
                underlineStyle = CSSValue.createIdent("solid thick");
                break;

            case 66:
                underlineStyle = CSSValue.createIdent("dotted thick");
                break;

            case 68:
                underlineStyle = CSSValue.createIdent("dashed thick");
                break;

            case 72:
                underlineStyle = CSSValue.createIdent("dot-dash thick");
                break;

            case 80:
                underlineStyle = CSSValue.createIdent("dot-dot-dash thick");
                break;

            case 256: 
                underlineStyle = CSSValue.createIdent("wave");
                break;

            default:
                underlineStyle = CSSValue.createIdent("none");
                break;
            }
            resultProps.put(key, underlineStyle);
        } else
        if(key == "text-decoration")
        {
            // An underline code that is non-zero without bit 0x80 gives underline, and a strike
            // code of 1 or 2 then replaces it with line-through. A missing value for either is
            // skipped.
            CSSIdentValue underlineStyle = CSSValue.createIdent("none");
            try
            {
                if((getIntOrDeep(characterProps, "_CHRul", collapse) & 0xffffff7f) != 0)
                    underlineStyle = CSSValue.createIdent("underline");
            }
            catch(Exception e) { }
            try
            {
                int strikeValue = getIntOrDeep(characterProps, "_CHRstrike", collapse);
                switch(strikeValue)
                {
                case 1:
                    underlineStyle = CSSValue.createIdent("line-through");
                    break;

                case 2:
                    underlineStyle = CSSValue.createIdent("line-through");
                    break;

                default:
                    break;
                }
            }
            catch(Exception e) { }
            resultProps.put("text-decoration", underlineStyle);
        } else
        if(key == "_CHRul")
        {
            // Combines the three underline outputs and adds the underline colour, property 83.
            // That is the stored colour when present (looked up deep under collapse), otherwise
            // the text colour when known.
            String cEntry = null;
            try
            {
                cEntry = getStringOrDeep(characterProps, "color", collapse);
            }
            catch(Exception e)
            {
                cEntry = null;
            }
            resultProps.putAll(getCssValues("text-decoration", collapse));
            resultProps.putAll(getCssValues(CSSProperties.translateToName(60), collapse));
            resultProps.putAll(getCssValues(CSSProperties.translateToName(61), collapse));
            if(collapse ? hasDeepKey(characterProps, CSSProperties.translateToName(83)) : hasKey(characterProps, CSSProperties.translateToName(83)))
                resultProps.put(CSSProperties.translateToName(83), CSSValue.createColor(getStringOrDeep(characterProps, CSSProperties.translateToName(83), collapse)));
            else
            if(cEntry != null && cEntry.length() > 0)
                resultProps.put(CSSProperties.translateToName(83), CSSValue.createColor(cEntry));
        } else
        if(key == "_CHRfsize")
        {
            // font-size is the stored _CHRfsize taken as a Units.HP length.
            resultProps.put("font-size", CSSValue.createLength(getIntOrDeep(characterProps, "_CHRfsize", collapse), Units.HP));
        } else
        if(key == "_CHRsuper")
        {
            CSSIdentValue csp;
            // A null or empty value falls back to baseline; a missing key throws from
            // getStringOrDeep.
            if(getStringOrDeep(characterProps, "_CHRsuper", collapse) != null && getStringOrDeep(characterProps, "_CHRsuper", collapse).length() > 0)
                csp = CSSValue.createIdent(getStringOrDeep(characterProps, "_CHRsuper", collapse));
            else
                csp = CSSValue.createIdent("baseline");
            resultProps.put("vertical-align", csp);
        } else
        if(key == "orphans" || key == "widows" || key == "_widowcontrol")
        {
            // widows and orphans are always output together: both 2 with widow control on and both
            // 0 with it off. A missing flag adds neither.
            try
            {
                CSSIntValue widowsv;
                if(isWidowControl())
                    widowsv = CSSValue.createInt(2);
                else
                    widowsv = CSSValue.createInt(0);
                resultProps.put("widows", widowsv);
                resultProps.put("orphans", widowsv);
            }
            catch(Exception e) { }
        } else
        if(key == "_lstyl")
        {
            String listStyle = null;
            // Only codes 1 to 4, 23 and 255 have names here; every other code, 0 included, becomes
            // decimal.
            switch(getIntOrDeep(paragraphProps, "_lstyl", collapse))
            {
            case 23:
                listStyle = "disc";
                break;

            case 1:
                listStyle = "upper-roman";
                break;

            case 2:
                listStyle = "lower-roman";
                break;

            case 3:
                listStyle = "upper-alpha";
                break;

            case 4:
                listStyle = "lower-alpha";
                break;

            case 255:
                listStyle = "none";
                break;

            default:
                listStyle = "decimal";
                break;
            }
            resultProps.put("list-style-type", CSSValue.createIdent(listStyle));
        } else
        if(key == CSSProperties.translateToName(218))
            resultProps.put(key, CSSValue.createString(getStringOrDeep(paragraphProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(272))
            resultProps.put(key, CSSValue.createString(getStringOrDeep(paragraphProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(306))
        {
            String colorkey = getStringOrDeep(paragraphProps, key, collapse);
            if(colorkey.length() > 0)
                cssVal = CSSValue.createColor(colorkey);
            if(cssVal != null)
                resultProps.put(key, cssVal);
        } else
        if(key == CSSProperties.translateToName(273))
        {
            // The stored string is parsed by UnitConverter and output in Units.PT.
            resultProps.put(key, CSSValue.createLength(new UnitConverter().convert(getStringOrDeep(paragraphProps, key, collapse), Units.PT), Units.PT));
        } else
        if(key == CSSProperties.translateToName(219))
            resultProps.put(key, CSSValue.createIdent(getStringOrDeep(paragraphProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(220))
            resultProps.put(key, CSSValue.createIdent(getStringOrDeep(paragraphProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(221))
            resultProps.put(key, CSSValue.createLength(getIntOrDeep(paragraphProps, key, collapse), Units.TW));
        else
        if(key == CSSProperties.translateToName(211))
            resultProps.put(key, CSSValue.createInt(getIntOrDeep(paragraphProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(289))
            resultProps.put(key, CSSValue.createIdent(getStringOrDeep(paragraphProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(99))
            resultProps.put(key, CSSValue.createInt(getIntOrDeep(paragraphProps, key, collapse)));
        else
        if(key == "_CHRshift")
        {
            CSSValue shiftBool;
            // A shift of 0 is output as baseline; anything else becomes a length in Units.HP.
            if(getIntOrDeep(characterProps, "_CHRshift", collapse) == 0)
                shiftBool = CSSValue.createIdent("baseline");
            else
                shiftBool = CSSValue.createLength(getIntOrDeep(characterProps, "_CHRshift", collapse), Units.HP);
            resultProps.put("vertical-align", shiftBool);
        } else
        if(key == "vertical-align")
            resultProps.put("vertical-align", CSSValue.createIdent(getStringOrDeep(paragraphProps, "vertical-align", collapse)));
        else
        if(key == "_outllev")
        {
            // The raw level is zero-based and the output under property 288 is one-based, so
            // _outllev 0 gives 1.
            if(getOutlineLevelRaw() != -1)
                resultProps.put(CSSProperties.translateToName(288), CSSValue.createInt(getOutlineLevelRaw() + 1));
        } else
        if(key == "_ls")
        {
            int lsNum;
            try
            {
                lsNum = getIntOrDeep(paragraphProps, "_ls", collapse);
            }
            catch(Exception e)
            {
                lsNum = -9999;
            }
            // The stored list reference is translated through the root destination's list id map,
            // and -9999 is looked up when no value can be read. The property is written only when
            // the deep list index is non-zero.
            int lsTableIndex = getImporter().getRootDestination().getListIdMap().lookup(lsNum);
            if(getListIndex() != 0)
                resultProps.put(CSSProperties.translateToName(217), CSSValue.createInt(lsTableIndex));
        } else
        if(key == CSSProperties.translateToName(217))
        {
            int lsNum;
            try
            {
                lsNum = getIntOrDeep(paragraphProps, key, collapse);
            }
            catch(Exception e)
            {
                lsNum = -9999;
            }
            // Property 217 itself is always written, after the same translation.
            int lsTableIndex = getImporter().getRootDestination().getListIdMap().lookup(lsNum);
            resultProps.put(CSSProperties.translateToName(217), CSSValue.createInt(lsTableIndex));
        } else
        if(key == CSSProperties.translateToName(34))
        {
            CSSValue heightValue;
            try
            {
                // Width and the size branches after it use the same paragraph-then-section order
                // and the same auto rule as the margins.
                int sz = getIntOrDeep(paragraphProps, "width", collapse);
                if(sz == -2147483648)
                    heightValue = CSSValue.createAuto();
                else
                    heightValue = CSSValue.createLength(sz, Units.TW);
            }
            catch(NullPointerException e)
            {
                int sz = getIntOrDeep(sectionProps, "width", collapse);
                if(sz == -2147483648)
                    heightValue = CSSValue.createAuto();
                else
                    heightValue = CSSValue.createLength(sz, Units.TW);
            }
            resultProps.put(key, heightValue);
        } else
        if(key == CSSProperties.translateToName(35))
        {
            CSSValue heightValue;
            try
            {
                int sz = getIntOrDeep(paragraphProps, "height", collapse);
                if(sz == -2147483648)
                    heightValue = CSSValue.createAuto();
                else
                    heightValue = CSSValue.createLength(sz, Units.TW);
            }
            catch(NullPointerException e)
            {
                int sz = getIntOrDeep(sectionProps, "height", collapse);
                if(sz == -2147483648)
                    heightValue = CSSValue.createAuto();
                else
                    heightValue = CSSValue.createLength(sz, Units.TW);
            }
            resultProps.put(key, heightValue);
        } else
        if(key == CSSProperties.translateToName(267))
        {
            CSSValue heightValue;
            try
            {
                int sz = getIntOrDeep(paragraphProps, "min-height", collapse);
                if(sz == -2147483648)
                    heightValue = CSSValue.createAuto();
                else
                    heightValue = CSSValue.createLength(sz, Units.TW);
            }
            catch(NullPointerException e)
            {
                int sz = getIntOrDeep(sectionProps, "min-height", collapse);
                if(sz == -2147483648)
                    heightValue = CSSValue.createAuto();
                else
                    heightValue = CSSValue.createLength(sz, Units.TW);
            }
            resultProps.put(key, heightValue);
        } else
        if(key == CSSProperties.translateToName(265))
        {
            CSSValue heightValue;
            try
            {
                int sz = getIntOrDeep(paragraphProps, "min-width", collapse);
                if(sz == -2147483648)
                    heightValue = CSSValue.createAuto();
                else
                    heightValue = CSSValue.createLength(sz, Units.TW);
            }
            catch(NullPointerException e)
            {
                int sz = getIntOrDeep(sectionProps, "min-width", collapse);
                if(sz == -2147483648)
                    heightValue = CSSValue.createAuto();
                else
                    heightValue = CSSValue.createLength(sz, Units.TW);
            }
            resultProps.put(key, heightValue);
        } else
        if(key == CSSProperties.translateToName(268))
        {
            CSSValue heightValue;
            try
            {
                int sz = getIntOrDeep(paragraphProps, "max-height", collapse);
                if(sz == -2147483648)
                    heightValue = CSSValue.createAuto();
                else
                    heightValue = CSSValue.createLength(sz, Units.TW);
            }
            catch(NullPointerException e)
            {
                int sz = getIntOrDeep(sectionProps, "max-height", collapse);
                if(sz == -2147483648)
                    heightValue = CSSValue.createAuto();
                else
                    heightValue = CSSValue.createLength(sz, Units.TW);
            }
            resultProps.put(key, heightValue);
        } else
        if(key == CSSProperties.translateToName(266))
        {
            CSSValue heightValue;
            try
            {
                int sz = getIntOrDeep(paragraphProps, "max-width", collapse);
                if(sz == -2147483648)
                    heightValue = CSSValue.createAuto();
                else
                    heightValue = CSSValue.createLength(sz, Units.TW);
            }
            catch(NullPointerException e)
            {
                int sz = getIntOrDeep(sectionProps, "max-width", collapse);
                if(sz == -2147483648)
                    heightValue = CSSValue.createAuto();
                else
                    heightValue = CSSValue.createLength(sz, Units.TW);
            }
            resultProps.put(key, heightValue);
        } else
        if(key == CSSProperties.translateToName(55) || key == CSSProperties.translateToName(53) || key == CSSProperties.translateToName(54))
        {
            // These three properties are read from the section map first, and from the paragraph
            // map when that throws.
            CSSIdentValue marginCollapse;
            try
            {
                marginCollapse = CSSValue.createIdent(getStringOrDeep(sectionProps, key, collapse));
            }
            catch(NullPointerException e)
            {
                marginCollapse = CSSValue.createIdent(getStringOrDeep(paragraphProps, key, collapse));
            }
            resultProps.put(key, marginCollapse);
        } else
        if(key == CSSProperties.translateToName(63))
        {
            // Components 0 and 1 of the stored compound string are parsed as the horizontal and
            // vertical spacing in Units.TW. Both zero gives border-collapse collapse, and anything
            // else separate. A component that is not a number throws NumberFormatException.
            int h = Integer.parseInt(Utility.getMangledComponent(0, getStringOrDeep(paragraphProps, CSSProperties.translateToName(63), collapse)));
            int v = Integer.parseInt(Utility.getMangledComponent(1, getStringOrDeep(paragraphProps, CSSProperties.translateToName(63), collapse)));
            resultProps.put("border-spacing-h", CSSValue.createLength(h, Units.TW));
            resultProps.put("border-spacing-v", CSSValue.createLength(v, Units.TW));
            resultProps.put("border-collapse", CSSValue.createIdent(h == 0 && v == 0 ? "collapse" : "separate"));
        } else
        if(key == CSSProperties.translateToName(74))
            resultProps.put(key, CSSValue.createIdent(getStringOrDeep(paragraphProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(58))
            resultProps.put(key, CSSValue.createIdent(getStringOrDeep(paragraphProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(79))
            resultProps.put(key, CSSValue.createInt(getIntOrDeep(paragraphProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(75))
            resultProps.put(key, CSSValue.createLength(getIntOrDeep(paragraphProps, key, collapse), Units.TW));
        else
        if(key == CSSProperties.translateToName(78))
            resultProps.put(key, CSSValue.createLength(getIntOrDeep(paragraphProps, key, collapse), Units.TW));
        else
        if(key == CSSProperties.translateToName(76))
            resultProps.put(key, CSSValue.createLength(getIntOrDeep(paragraphProps, key, collapse), Units.TW));
        else
        if(key == CSSProperties.translateToName(77))
            resultProps.put(key, CSSValue.createLength(getIntOrDeep(paragraphProps, key, collapse), Units.TW));
        else
        if(key == CSSProperties.translateToName(82))
            resultProps.put(key, CSSValue.createLength(getIntOrDeep(paragraphProps, key, collapse), Units.TW));
        else
        if(key == CSSProperties.translateToName(81))
            resultProps.put(key, CSSValue.createIdent(getStringOrDeep(paragraphProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(223))
            try
            {
                // Read from the paragraph map, then the section map, and "false" when neither
                // holds a Boolean.
                resultProps.put(key, CSSValue.createIdent(Boolean.toString(getBooleanOrDeep(paragraphProps, key, collapse))));
            }
            catch(Exception e)
            {
                try
                {
                    resultProps.put(key, CSSValue.createIdent(Boolean.toString(getBooleanOrDeep(sectionProps, key, collapse))));
                }
                catch(Exception e2)
                {
                    resultProps.put(key, CSSValue.createIdent("false"));
                }
            }
        else
        if(key == CSSProperties.translateToName(80))
        {
            String tpvString = getStringOrDeep(paragraphProps, key, collapse);
            resultProps.put(key, CSSValue.createColor(tpvString));
        } else
        if(key == CSSProperties.translateToName(225))
            resultProps.put(key, CSSValue.createLength(getIntOrDeep(sectionProps, key, collapse), Units.TW));
        else
        if(key == CSSProperties.translateToName(226))
            resultProps.put(key, CSSValue.createLength(getIntOrDeep(sectionProps, key, collapse), Units.TW));
        else
        if(key == CSSProperties.translateToName(215))
        {
            // Only a non-empty tab list is output; getTabs reads the own map, so the list must be
            // stored in this style.
            CSSValue tabsValue = getTabs().toCssValue();
            if(((CSSListValue)tabsValue).size() > 0)
                resultProps.put(key, tabsValue);
        } else
        if(key == CSSProperties.translateToName(206))
            resultProps.put(key, CSSValue.createIdent(getStringOrDeep(sectionProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(97))
            try
            {
                // Missing values for properties 97 and 98 add nothing instead of throwing.
                resultProps.put(key, CSSValue.createLength(getIntOrDeep(paragraphProps, key, collapse), Units.TW));
            }
            catch(NullPointerException e) { }
        else
        if(key == CSSProperties.translateToName(98))
            try
            {
                resultProps.put(key, CSSValue.createLength(getIntOrDeep(paragraphProps, key, collapse), Units.TW));
            }
            catch(NullPointerException e) { }
        else
        if(key == CSSProperties.translateToName(62))
            resultProps.put(key, CSSValue.createIdent(getStringOrDeep(sectionProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(91))
            resultProps.put(key, CSSValue.createInt(getIntOrDeep(sectionProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(93))
            resultProps.put(key, CSSValue.createLength(getIntOrDeep(sectionProps, key, collapse), Units.TW));
        else
        if(key == CSSProperties.translateToName(94))
            resultProps.put(key, CSSValue.createIdent(getStringOrDeep(sectionProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(92))
            resultProps.put(key, CSSValue.createLength(getIntOrDeep(sectionProps, key, collapse), Units.TW));
        else
        if(key == CSSProperties.translateToName(69))
        {
            CSSValue distance;
            // 0 gives normal; anything else gives a Units.TW length.
            if(getIntOrDeep(characterProps, key, collapse) == 0)
                distance = CSSValue.createIdent("normal");
            else
                distance = CSSValue.createLength(getIntOrDeep(characterProps, key, collapse), Units.TW);
            resultProps.put(key, distance);
        } else
        if(key == CSSProperties.translateToName(214))
            resultProps.put(key, CSSValue.createIdent(getStringOrDeep(paragraphProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(276))
            resultProps.put(key, CSSValue.createIdent(getStringOrDeep(paragraphProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(233))
            resultProps.put(key, CSSValue.createIdent(getStringOrDeep(sectionProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(232))
            resultProps.put(key, CSSValue.createIdent(getStringOrDeep(sectionProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(234))
            resultProps.put(key, CSSValue.createIdent(getStringOrDeep(sectionProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(284))
            resultProps.put(key, CSSValue.createInt(getIntOrDeep(sectionProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(257))
            resultProps.put(key, CSSValue.createIdent(getStringOrDeep(sectionProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(256))
            resultProps.put(key, CSSValue.createIdent(getStringOrDeep(sectionProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(258))
            resultProps.put(key, CSSValue.createIdent(getStringOrDeep(sectionProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(285))
            resultProps.put(key, CSSValue.createInt(getIntOrDeep(sectionProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(277))
            resultProps.put(key, CSSValue.createInt(getIntOrDeep(sectionProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(279))
            resultProps.put(key, CSSValue.createIdent(getStringOrDeep(sectionProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(278))
            resultProps.put(key, CSSValue.createIdent(getStringOrDeep(sectionProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(292))
        {
            // A length of 0 becomes auto.
            CSSValue colPad = CSSValue.createLength(getIntOrDeep(sectionProps, key, collapse), Units.TW);
            if(colPad.getAsNumber() == 0.0D)
                colPad = CSSValue.createAuto();
            resultProps.put(key, colPad);
        } else
        if(key == CSSProperties.translateToName(293))
            resultProps.put(key, CSSValue.createInt(getIntOrDeep(sectionProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(291))
            resultProps.put(key, CSSValue.createIdent(getStringOrDeep(sectionProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(290))
            resultProps.put(key, CSSValue.createInt(getIntOrDeep(sectionProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(294))
            resultProps.put(key, CSSValue.createIdent(getStringOrDeep(paragraphProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(307))
            resultProps.put(key, CSSValue.createIdent(getStringOrDeep(sectionProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(270))
            resultProps.put(key, CSSValue.createIdent(getStringOrDeep(paragraphProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(208))
            resultProps.put(key, CSSValue.createIdent(getStringOrDeep(characterProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(216))
        {
            try
            {
                resultProps.put(key, CSSValue.createString(getFontName()));
            }
            catch(Exception e) { }
        } else
        if(key == "_CHRoutln")
        {
            // When true, the outline flag writes the name of property 89 as the text-decoration
            // value, and the three branches after it use properties 88, 87 and 86 in the same way;
            // false gives none.
            CSSIdentValue strokeV;
            if(getBooleanOrDeep(characterProps, key, collapse))
                strokeV = CSSValue.createIdent(CSSProperties.translateToName(89));
            else
                strokeV = CSSValue.createIdent("none");
            resultProps.put("text-decoration", strokeV);
        } else
        if(key == "_CHRshadow")
        {
            CSSIdentValue strokeV;
            if(getBooleanOrDeep(characterProps, key, collapse))
                strokeV = CSSValue.createIdent(CSSProperties.translateToName(88));
            else
                strokeV = CSSValue.createIdent("none");
            resultProps.put("text-decoration", strokeV);
        } else
        if(key == "_CHRboss")
        {
            CSSIdentValue strokeV;
            if(getBooleanOrDeep(characterProps, key, collapse))
                strokeV = CSSValue.createIdent(CSSProperties.translateToName(87));
            else
                strokeV = CSSValue.createIdent("none");
            resultProps.put("text-decoration", strokeV);
        } else
        if(key == "_CHRgrave")
        {
            CSSIdentValue strokeV;
            if(getBooleanOrDeep(characterProps, key, collapse))
                strokeV = CSSValue.createIdent(CSSProperties.translateToName(86));
            else
                strokeV = CSSValue.createIdent("none");
            resultProps.put("text-decoration", strokeV);
        } else
        if(key == CSSProperties.translateToName(259))
        {
            try
            {
                // The tab index names a paragraph style, whose name is output with spaces turned
                // into no-break spaces (U+00A0); a failed lookup adds nothing.
                resultProps.put(key, CSSValue.createString(getImporter().getStyleTableNative().getStyle(getTabIndex(), 2).getStyleName().replace(' ', '\u00a0')));
            }
            catch(Exception e) { }
        } else
        if(key == CSSProperties.translateToName(309))
        {
            try
            {
                // Property 309 holds the index stored by setStyleIndex and is resolved with style
                // type 0.
                resultProps.put(key, CSSValue.createString(getImporter().getStyleTableNative().getStyle(getIntOrDeep(characterProps, key, collapse), 0).getStyleName().replace(' ', '\u00a0')));
            }
            catch(Exception e) { }
        } else
        if(key == CSSProperties.translateToName(65))
        {
            // Written only when a direction value exists.
            if(hasKeyOrDeep(characterProps, key, collapse))
                resultProps.put(key, CSSValue.createIdent(getStringOrDeep(characterProps, key, collapse)));
        } else
        if(key == CSSProperties.translateToName(295))
            resultProps.put(key, CSSValue.createString(getStringOrDeep(paragraphProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(296))
            resultProps.put(key, CSSValue.createString(getStringOrDeep(characterProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(299))
            resultProps.put(key, CSSValue.createAngle(getIntOrDeep(paragraphProps, key, collapse), Units.DEG));
        else
        if(key == "_posobjopts")
            resultProps.putAll(getPosObjOptions(collapse).buildStyle().getParagraphProperties((CSSPropertyFilter)null));
        else
        if(key == CSSProperties.translateToName(300))
            resultProps.put(key, CSSValue.createString(getStringOrDeep(paragraphProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(301))
            resultProps.put(key, CSSValue.createString(getStringOrDeep(paragraphProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(303))
            resultProps.put(key, CSSValue.createString(getStringOrDeep(paragraphProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(302))
            resultProps.put(key, CSSValue.createString(getStringOrDeep(paragraphProps, key, collapse)));
        else
        if(key == CSSProperties.translateToName(305))
            resultProps.put(key, CSSValue.createLength(getIntOrDeep(paragraphProps, key, collapse), Units.TW));
        else
        if(key == CSSProperties.translateToName(308))
        {
            if(hasKeyOrDeep(paragraphProps, key, collapse))
                resultProps.put(key, CSSValue.createIdent(getStringOrDeep(paragraphProps, key, collapse)));
        } else
        if(key == CSSProperties.translateToName(310))
            resultProps.put(key, CSSValue.createInt(getIntOrDeep(paragraphProps, key, collapse)));
        // Keys without a branch fall through and give an empty map.
        return resultProps;
    }

    /**
     * Formats an already built CSS value map as "name: value;" entries, using unitsMap for each
     * name's unit and precision. With prettyPrint each entry is indented and ends with the host
     * line separator, and a comment header comes before the first entry; otherwise entries are
     * separated by spaces. Values must be CSSValue objects, or the cast throws.
     */
    public String toCssDeclarations(Map styleProps, boolean prettyPrint, CSSUnitsMap unitsMap)
    {
        StringBuilder result = new StringBuilder(512);
        String lineSep = prettyPrint ? HostProperties.getLineSep() : " ";
        String ind = prettyPrint ? "      " : "";
        boolean isFirstValueLine = true;
        int savedStyleType = getStyleType();
        // The style type is set to 3 for the loop and restored after it; an exception inside the
        // loop leaves it at 3.
        setStyleType(3);
        for(Iterator i = styleProps.keySet().iterator(); i.hasNext();)
        {
            String key = i.next().toString();
            String pkey = toPropertyKey(key);
            if(isFirstValueLine && prettyPrint && pkey != null)
            {
                result.append(ind + "  /* Section Properties: */" + lineSep);
                isFirstValueLine = false;
            }
            if(pkey != null)
            {
                int idInt = unitsMap.getUnitId(pkey);
                int prec = unitsMap.getUnitPrecision(pkey);
                result.append(ind);
                result.append(CSSProperties.makeValidCSS2Identifier(pkey));
                result.append(": ").append(((CSSValue)styleProps.get(pkey)).toPrettyStringCSS(idInt, prec)).append(";").append(lineSep);
            }
        }

        setStyleType(savedStyleType);
        return result.toString();
    }

    /**
     * Turns each own section key into CSS through getCssValues, with the style type set to 3
     * meanwhile so that type-dependent branches such as display and the borders treat this as a
     * section style. Names for which the filter returns null are dropped; without a filter
     * everything is kept.
     */
    public Map getSectionProperties(CSSPropertyFilter filter)
    {
        Map returnMap = new HashMap();
        Map rawMap = null;
        int savedStyleType = getStyleType();
        setStyleType(3);
        for(Iterator i = getSectionProps().keySet().iterator(); i.hasNext();)
        {
            String key = i.next().toString();
            String pkey = toPropertyKey(key);
            if(pkey != null)
            {
                rawMap = getCssValues(pkey, false);
                // Rejected names are collected first and removed after the loop, since removing
                // entries during key iteration would throw ConcurrentModificationException.
                ArrayList removeList = new ArrayList();
                for(Iterator i2 = rawMap.keySet().iterator(); i2.hasNext();)
                {
                    String rvk = i2.next().toString();
                    if(filter != null && filter.filter(rvk) == null)
                        removeList.add(rvk);
                }

                for(int i2 = 0; i2 < removeList.size(); i2++)
                    rawMap.remove(removeList.get(i2).toString());

                returnMap.putAll(rawMap);
            }
        }

        setStyleType(savedStyleType);
        return returnMap;
    }

    /**
     * Same as getSectionProperties but over the paragraph map, with type 2 during the loop.
     */
    public Map getParagraphProperties(CSSPropertyFilter filter)
    {
        Map returnMap = new HashMap();
        Map rawMap = null;
        int savedStyleType = getStyleType();
        setStyleType(2);
        for(Iterator i = getParagraphProps().keySet().iterator(); i.hasNext();)
        {
            String key = i.next().toString();
            String pkey = toPropertyKey(key);
            if(pkey != null)
            {
                rawMap = getCssValues(pkey, false);
                ArrayList removeList = new ArrayList();
                for(Iterator i2 = rawMap.keySet().iterator(); i2.hasNext();)
                {
                    String rvk = i2.next().toString();
                    if(filter != null && filter.filter(rvk) == null)
                        removeList.add(rvk);
                }

                for(int i2 = 0; i2 < removeList.size(); i2++)
                    rawMap.remove(removeList.get(i2).toString());

                returnMap.putAll(rawMap);
            }
        }

        setStyleType(savedStyleType);
        return returnMap;
    }

    /**
     * Same over the character map with type 1, so border names read the character border and
     * background-color blends the character pattern.
     */
    public Map getCharacterProperties(CSSPropertyFilter filter)
    {
        Map returnMap = new HashMap();
        Map rawMap = null;
        int savedStyleType = getStyleType();
        setStyleType(1);
        for(Iterator i = getCharacterProps().keySet().iterator(); i.hasNext();)
        {
            String key = i.next().toString();
            String pkey = toPropertyKey(key);
            if(pkey != null)
            {
                rawMap = getCssValues(pkey, false);
                ArrayList removeList = new ArrayList();
                for(Iterator i2 = rawMap.keySet().iterator(); i2.hasNext();)
                {
                    String rvk = i2.next().toString();
                    if(filter != null && filter.filter(rvk) == null)
                        removeList.add(rvk);
                }

                for(int i2 = 0; i2 < removeList.size(); i2++)
                    rawMap.remove(removeList.get(i2).toString());

                returnMap.putAll(rawMap);
            }
        }

        setStyleType(savedStyleType);
        return returnMap;
    }

    /**
     * Same formatting as toCssDeclarations, without the header comment and without changing the
     * style type.
     */
    public String toCssPlain(Map styleProps, boolean prettyPrint, CSSUnitsMap unitsMap)
    {
        StringBuilder result = new StringBuilder(512);
        String lineSep = prettyPrint ? HostProperties.getLineSep() : " ";
        String ind = prettyPrint ? "      " : "";
        for(Iterator i = styleProps.keySet().iterator(); i.hasNext();)
        {
            String key = i.next().toString();
            String pkey = toPropertyKey(key);
            if(pkey != null)
            {
                int idInt = unitsMap.getUnitId(pkey);
                int prec = unitsMap.getUnitPrecision(pkey);
                result.append(ind);
                result.append(CSSProperties.makeValidCSS2Identifier(pkey));
                result.append(": ").append(((CSSValue)styleProps.get(pkey)).toPrettyStringCSS(idInt, prec)).append(";").append(lineSep);
            }
        }

        return result.toString();
    }

    /**
     * Later maps overwrite earlier ones, so for a CSS name produced by more than one map, the
     * character value wins over the paragraph value, which wins over the section value.
     */
    public Map getAllProperties(CSSPropertyFilter filter)
    {
        Map returnMap = new HashMap();
        returnMap.putAll(getSectionProperties(filter));
        returnMap.putAll(getParagraphProperties(filter));
        returnMap.putAll(getCharacterProperties(filter));
        return returnMap;
    }

    /** Builds the @page rule(s) for this section; facing or mirrored pages get separate :left and :right rules. */
    public String buildPageRule(boolean prettyPrint, CSSPropertyFilter filter, int minSize, int maxSize, String pseudoSelector)
    {
        // pseudoSelector names a page: "first" gives "@page first {", or for facing or mirrored
        // pages "@page first:left {". Without one, the rules start "@page {" and "@page :left {".
        StringBuilder result = new StringBuilder(512);
        String leftPseudoSelector;
        if(pseudoSelector != null && pseudoSelector.length() != 0)
            leftPseudoSelector = pseudoSelector.trim() + " ";
        else
            leftPseudoSelector = "";
        // Defaults come from importer parameters given in tw and converted to Units.TW. Values
        // present in the section map replace them one by one below.
        int pageWidth = (int)getImporter().getUnitConverter().convert(getImporter().getParameterString("DefaultPagewidth", "12240tw"), Units.TW);
        int pageHeight = (int)getImporter().getUnitConverter().convert(getImporter().getParameterString("DefaultPageheight", "15840tw"), Units.TW);
        int leftMargin = (int)getImporter().getUnitConverter().convert(getImporter().getParameterString("DefaultPagemarginLeft", "1800tw"), Units.TW);
        int rightMargin = (int)getImporter().getUnitConverter().convert(getImporter().getParameterString("DefaultPagemarginRight", "1800tw"), Units.TW);
        int topMargin = (int)getImporter().getUnitConverter().convert(getImporter().getParameterString("DefaultPagemarginTop", "1440tw"), Units.TW);
        int bottomMargin = (int)getImporter().getUnitConverter().convert(getImporter().getParameterString("DefaultPagemarginBottom", "1440tw"), Units.TW);
        int bindMargin = 0;
        int borderLeft = -1;
        int borderRight = -1;
        boolean pagesFacing = false;
        boolean pagesMirrored = false;
        try
        {
            // Each section value stored as an Integer or Boolean replaces the default; otherwise
            // the caught exception keeps the default.
            pageWidth = getInt(sectionProps, CSSProperties.translateToName(34));
        }
        catch(Exception e) { }
        try
        {
            pageHeight = getInt(sectionProps, CSSProperties.translateToName(35));
        }
        catch(Exception e) { }
        try
        {
            topMargin = getInt(sectionProps, CSSProperties.translateToName(38));
        }
        catch(Exception e) { }
        try
        {
            leftMargin = getInt(sectionProps, CSSProperties.translateToName(36));
        }
        catch(Exception e) { }
        try
        {
            rightMargin = getInt(sectionProps, CSSProperties.translateToName(37));
        }
        catch(Exception e) { }
        try
        {
            bottomMargin = getInt(sectionProps, CSSProperties.translateToName(39));
        }
        catch(Exception e) { }
        try
        {
            bindMargin = getInt(sectionProps, CSSProperties.translateToName(222));
        }
        catch(Exception e) { }
        try
        {
            pagesFacing = getBoolean(sectionProps, CSSProperties.translateToName(224));
        }
        catch(Exception e) { }
        try
        {
            pagesMirrored = getBoolean(sectionProps, CSSProperties.translateToName(223));
        }
        catch(Exception e) { }
        try
        {
            borderLeft = getInt(sectionProps, CSSProperties.translateToName(225));
        }
        catch(Exception e) { }
        try
        {
            borderRight = getInt(sectionProps, CSSProperties.translateToName(226));
        }
        catch(Exception e) { }
        int leftBorderWidth = 0;
        int rightBorderWidth = 0;
        int topBorderWidth = 0;
        int bottomBorderWidth = 0;
        BorderProperties leftBorder = null;
        BorderProperties rightBorder = null;
        BorderProperties topBorder = null;
        BorderProperties bottomBorder = null;
        // getBorder creates each missing section border, so all four border objects exist
        // afterwards, and each of them adds a border declaration below.
        try
        {
            leftBorderWidth = (leftBorder = getBorder(9)).getPadding();
        }
        catch(Exception e) { }
        try
        {
            rightBorderWidth = (rightBorder = getBorder(10)).getPadding();
        }
        catch(Exception e) { }
        try
        {
            topBorderWidth = (topBorder = getBorder(7)).getPadding();
        }
        catch(Exception e) { }
        try
        {
            bottomBorderWidth = (bottomBorder = getBorder(8)).getPadding();
        }
        catch(Exception e) { }
        String sizeDeclaration = null;
        // A width or height of 0 or less gives size: auto.
        if(pageWidth <= 0 || pageHeight <= 0.0D)
            sizeDeclaration = "size: auto; ";
        else
            sizeDeclaration = "size: " + getImporter().getUnitConverter().convertString(pageWidth, Units.TW, unitIdOrDefault("size", minSize), unitPrecisionOrDefault("size", minSize, maxSize)) + " " + getImporter().getUnitConverter().convertString(pageHeight, Units.TW, unitIdOrDefault("size", minSize), unitPrecisionOrDefault("size", minSize, maxSize)) + "; ";
        String extraDeclarations = "";
        if(borderLeft != -1)
        {
            // Page border offsets, when stored, are written with a backslash before the property
            // name.
            extraDeclarations = extraDeclarations + "\\" + CSSProperties.translateToName(225) + ": " + getImporter().getUnitConverter().convertString(borderLeft, Units.TW, unitIdOrDefault(CSSProperties.translateToName(225), minSize), unitPrecisionOrDefault(CSSProperties.translateToName(225), minSize, maxSize)) + "; ";
        }
        if(borderRight != -1)
        {
            extraDeclarations = extraDeclarations + "\\" + CSSProperties.translateToName(226) + ": " + getImporter().getUnitConverter().convertString(borderRight, Units.TW, unitIdOrDefault(CSSProperties.translateToName(226), minSize), unitPrecisionOrDefault(CSSProperties.translateToName(226), minSize, maxSize)) + "; ";
        }
        if(leftBorder != null)
        {
            extraDeclarations = extraDeclarations + leftBorder.toCssStringWithColor("border-left", unitIdOrDefault("border-left-width", minSize), unitPrecisionOrDefault("border-left-width", minSize, maxSize));
            extraDeclarations = extraDeclarations + "; ";
        }
        if(rightBorder != null)
        {
            extraDeclarations = extraDeclarations + rightBorder.toCssStringWithColor("border-right", unitIdOrDefault("border-right-width", minSize), unitPrecisionOrDefault("border-right-width", minSize, maxSize));
            extraDeclarations = extraDeclarations + "; ";
        }
        if(topBorder != null)
        {
            extraDeclarations = extraDeclarations + topBorder.toCssStringWithColor("border-top", unitIdOrDefault("border-top-width", minSize), unitPrecisionOrDefault("border-top-width", minSize, maxSize));
            extraDeclarations = extraDeclarations + "; ";
        }
        if(bottomBorder != null)
        {
            extraDeclarations = extraDeclarations + bottomBorder.toCssStringWithColor("border-bottom", unitIdOrDefault("border-bottom-width", minSize), unitPrecisionOrDefault("border-bottom-width", minSize, maxSize));
            extraDeclarations = extraDeclarations + "; ";
        }
        // Ids handed to a CSSPropertyFilter built with mode 1 and named as the exclusion list for
        // the generic section declarations. They include the ids read into local values above (34
        // to 39 and 222 to 226).
        int[] excludeArray = {
            38, 37, 39, 36, 42, 41, 43, 40, 34, 35, 
            223, 222, 224, 225, 226, 240, 12, 16, 8, 241, 
            13, 17, 9, 242, 14, 18, 10, 243, 15, 19, 
            11
        };
        CSSPropertyFilter excludeFilter = new CSSPropertyFilter(1, excludeArray);
        // The generic section declarations follow the page border text, and this combined string
        // ends every rule this method writes.
        String declarations = extraDeclarations + toCssDeclarations(getSectionProperties(excludeFilter), prettyPrint, getUnitsMap());
        // There are four layouts. Pages neither facing nor mirrored get one rule; otherwise a
        // :left and a :right rule follow. Drop option 8 keeps the border inside the page margin,
        // and any other value uses the edge layout described below.
        if(!pagesFacing && !pagesMirrored)
            if(getPageBorderDropOpts() == 8)
            {
                // Example: left margin 1800, left border padding 240 and bind margin 360 give
                // margin-left 1920 (1800 - 240 + 360) and padding-left 240. A side whose margin
                // minus padding is 0 or less gets no margin declaration.
                int leftSpaceWidth = leftMargin - leftBorderWidth;
                int rightSpaceWidth = rightMargin - rightBorderWidth;
                int topSpaceWidth = topMargin - topBorderWidth;
                int bottomSpaceWidth = bottomMargin - bottomBorderWidth;
                result.append("@page " + leftPseudoSelector + "{ " + sizeDeclaration + (topSpaceWidth > 0 ? "margin-top: " + getImporter().getUnitConverter().convertString(topSpaceWidth, Units.TW, unitIdOrDefault("margin-top", minSize), unitPrecisionOrDefault("margin-top", minSize, maxSize)) + "; " : "") + "padding-top: " + getImporter().getUnitConverter().convertString(topBorderWidth, Units.TW, unitIdOrDefault("padding-top", minSize), unitPrecisionOrDefault("padding-top", minSize, maxSize)) + "; " + (bottomSpaceWidth > 0 ? "margin-bottom: " + getImporter().getUnitConverter().convertString(bottomSpaceWidth, Units.TW, unitIdOrDefault("margin-bottom", minSize), unitPrecisionOrDefault("margin-bottom", minSize, maxSize)) + "; " : "") + "padding-bottom: " + getImporter().getUnitConverter().convertString(bottomBorderWidth, Units.TW, unitIdOrDefault("padding-bottom", minSize), unitPrecisionOrDefault("padding-bottom", minSize, maxSize)) + "; " + (leftSpaceWidth > 0 ? "margin-left: " + getImporter().getUnitConverter().convertString(leftSpaceWidth + bindMargin, Units.TW, unitIdOrDefault("margin-left", minSize), unitPrecisionOrDefault("margin-left", minSize, maxSize)) + "; " : "") + "padding-left: " + getImporter().getUnitConverter().convertString(leftBorderWidth, Units.TW, unitIdOrDefault("padding-left", minSize), unitPrecisionOrDefault("padding-left", minSize, maxSize)) + "; " + (rightSpaceWidth > 0 ? "margin-right: " + getImporter().getUnitConverter().convertString(rightSpaceWidth, Units.TW, unitIdOrDefault("margin-right", minSize), unitPrecisionOrDefault("margin-right", minSize, maxSize)) + "; " : "") + "padding-right: " + getImporter().getUnitConverter().convertString(rightBorderWidth, Units.TW, unitIdOrDefault("padding-right", minSize), unitPrecisionOrDefault("padding-right", minSize, maxSize)) + "; " + declarations + "}");
            } else
            {
                // the border sits at the page edge: its width becomes the margin, the rest of the page margin the padding
                int leftSpaceWidth = leftMargin - leftBorderWidth;
                int rightSpaceWidth = rightMargin - rightBorderWidth;
                int topSpaceWidth = topMargin - topBorderWidth;
                int bottomSpaceWidth = bottomMargin - bottomBorderWidth;
                result.append("@page " + leftPseudoSelector + "{ " + sizeDeclaration + (topBorderWidth >= 0 ? "margin-top: " + getImporter().getUnitConverter().convertString(topBorderWidth, Units.TW, unitIdOrDefault("margin-top", minSize), unitPrecisionOrDefault("margin-top", minSize, maxSize)) + "; " : "") + "padding-top: " + getImporter().getUnitConverter().convertString(topSpaceWidth, Units.TW, unitIdOrDefault("padding-top", minSize), unitPrecisionOrDefault("padding-top", minSize, maxSize)) + "; " + (bottomBorderWidth >= 0 ? "margin-bottom: " + getImporter().getUnitConverter().convertString(bottomBorderWidth, Units.TW, unitIdOrDefault("margin-bottom", minSize), unitPrecisionOrDefault("margin-bottom", minSize, maxSize)) + "; " : "") + "padding-bottom: " + getImporter().getUnitConverter().convertString(bottomSpaceWidth, Units.TW, unitIdOrDefault("padding-bottom", minSize), unitPrecisionOrDefault("padding-bottom", minSize, maxSize)) + "; " + (leftBorderWidth >= 0 ? "margin-left: " + getImporter().getUnitConverter().convertString(leftBorderWidth + bindMargin, Units.TW, unitIdOrDefault("margin-left", minSize), unitPrecisionOrDefault("margin-left", minSize, maxSize)) + "; " : "") + "padding-left: " + getImporter().getUnitConverter().convertString(leftSpaceWidth, Units.TW, unitIdOrDefault("padding-left", minSize), unitPrecisionOrDefault("padding-left", minSize, maxSize)) + "; " + (rightBorderWidth >= 0 ? "margin-right: " + getImporter().getUnitConverter().convertString(rightBorderWidth, Units.TW, unitIdOrDefault("margin-right", minSize), unitPrecisionOrDefault("margin-right", minSize, maxSize)) + "; " : "") + "padding-right: " + getImporter().getUnitConverter().convertString(rightSpaceWidth, Units.TW, unitIdOrDefault("padding-right", minSize), unitPrecisionOrDefault("padding-right", minSize, maxSize)) + "; " + declarations + "}");
            }
        else
        if(getPageBorderDropOpts() == 8)
        {
            // For mirrored or facing pages, both rules share the size, top and bottom values.
            int leftSpaceWidth = leftMargin - leftBorderWidth;
            int rightSpaceWidth = rightMargin - rightBorderWidth;
            int topSpaceWidth = topMargin - topBorderWidth;
            int bottomSpaceWidth = bottomMargin - bottomBorderWidth;
            result.append((new StringBuilder()).append("@page ").append(leftPseudoSelector.trim()).append(":left { ").append(sizeDeclaration).append("margin-top: ").append(getImporter().getUnitConverter().convertString(topSpaceWidth, Units.TW, unitIdOrDefault("margin-top", minSize), unitPrecisionOrDefault("margin-top", minSize, maxSize))).append("; ").append("padding-top: ").append(getImporter().getUnitConverter().convertString(topBorderWidth, Units.TW, unitIdOrDefault("padding-top", minSize), unitPrecisionOrDefault("padding-top", minSize, maxSize))).append("; ").append("margin-bottom: ").append(getImporter().getUnitConverter().convertString(bottomSpaceWidth, Units.TW, unitIdOrDefault("margin-bottom", minSize), unitPrecisionOrDefault("margin-bottom", minSize, maxSize))).append("; ").append("padding-bottom: ").append(getImporter().getUnitConverter().convertString(bottomBorderWidth, Units.TW, unitIdOrDefault("padding-bottom", minSize), unitPrecisionOrDefault("padding-bottom", minSize, maxSize))).append("; ").toString());
            // On facing pages the :left rule swaps the sides: the right margin and padding go to
            // the left, and the left margin plus the bind margin goes to the right.
            if(pagesFacing)
            {
                result.append((new StringBuilder()).append("margin-left: ").append(getImporter().getUnitConverter().convertString(rightSpaceWidth, Units.TW, unitIdOrDefault("margin-left", minSize), unitPrecisionOrDefault("margin-left", minSize, maxSize))).append("; ").append("padding-left: ").append(getImporter().getUnitConverter().convertString(rightBorderWidth, Units.TW, unitIdOrDefault("padding-left", minSize), unitPrecisionOrDefault("padding-left", minSize, maxSize))).append("; ").append("margin-right: ").append(getImporter().getUnitConverter().convertString(leftSpaceWidth + bindMargin, Units.TW, unitIdOrDefault("margin-right", minSize), unitPrecisionOrDefault("margin-right", minSize, maxSize))).append("; ").append("padding-right: ").append(getImporter().getUnitConverter().convertString(leftBorderWidth, Units.TW, unitIdOrDefault("padding-right", minSize), unitPrecisionOrDefault("padding-right", minSize, maxSize))).append("; ").append(declarations).append("}").toString());
            } else
            if(bindMargin != 0)
            {
                // Mirrored pages with a bind margin put it on the right of the :left page; the
                // :right page below always adds it on the left.
                result.append((new StringBuilder()).append("margin-left: ").append(getImporter().getUnitConverter().convertString(leftSpaceWidth, Units.TW, unitIdOrDefault("margin-left", minSize), unitPrecisionOrDefault("margin-left", minSize, maxSize))).append("; ").append("padding-left: ").append(getImporter().getUnitConverter().convertString(leftBorderWidth, Units.TW, unitIdOrDefault("padding-left", minSize), unitPrecisionOrDefault("padding-left", minSize, maxSize))).append("; ").append("margin-right: ").append(getImporter().getUnitConverter().convertString(rightSpaceWidth + bindMargin, Units.TW, unitIdOrDefault("margin-right", minSize), unitPrecisionOrDefault("margin-right", minSize, maxSize))).append("; ").append("padding-right: ").append(getImporter().getUnitConverter().convertString(rightBorderWidth, Units.TW, unitIdOrDefault("padding-right", minSize), unitPrecisionOrDefault("padding-right", minSize, maxSize))).append("; ").append(declarations).append("}").toString());
            } else
            {
                result.append((new StringBuilder()).append("margin-left: ").append(getImporter().getUnitConverter().convertString(leftSpaceWidth + bindMargin, Units.TW, unitIdOrDefault("margin-left", minSize), unitPrecisionOrDefault("margin-left", minSize, maxSize))).append("; ").append("padding-left: ").append(getImporter().getUnitConverter().convertString(leftBorderWidth, Units.TW, unitIdOrDefault("padding-left", minSize), unitPrecisionOrDefault("padding-left", minSize, maxSize))).append("; ").append("margin-right: ").append(getImporter().getUnitConverter().convertString(rightSpaceWidth, Units.TW, unitIdOrDefault("margin-right", minSize), unitPrecisionOrDefault("margin-right", minSize, maxSize))).append("; ").append("padding-right: ").append(getImporter().getUnitConverter().convertString(rightBorderWidth, Units.TW, unitIdOrDefault("padding-right", minSize), unitPrecisionOrDefault("padding-right", minSize, maxSize))).append("; ").append(declarations).append("}").toString());
            }
            result.append(HostProperties.getLineSep());
            // The :right rule repeats the top and bottom values and uses the left and right values
            // without swapping them.
            result.append((new StringBuilder()).append("@page ").append(leftPseudoSelector.trim()).append(":right { ").append(sizeDeclaration).append("margin-top: ").append(getImporter().getUnitConverter().convertString(topSpaceWidth, Units.TW, unitIdOrDefault("margin-top", minSize), unitPrecisionOrDefault("margin-top", minSize, maxSize))).append("; ").append("padding-top: ").append(getImporter().getUnitConverter().convertString(topBorderWidth, Units.TW, unitIdOrDefault("padding-top", minSize), unitPrecisionOrDefault("padding-top", minSize, maxSize))).append("; ").append("margin-bottom: ").append(getImporter().getUnitConverter().convertString(bottomSpaceWidth, Units.TW, unitIdOrDefault("margin-bottom", minSize), unitPrecisionOrDefault("margin-bottom", minSize, maxSize))).append("; ").append("padding-bottom: ").append(getImporter().getUnitConverter().convertString(bottomBorderWidth, Units.TW, unitIdOrDefault("padding-bottom", minSize), unitPrecisionOrDefault("padding-bottom", minSize, maxSize))).append("; ").toString());
            result.append((new StringBuilder()).append("margin-left: ").append(getImporter().getUnitConverter().convertString(leftSpaceWidth + bindMargin, Units.TW, unitIdOrDefault("margin-left", minSize), unitPrecisionOrDefault("margin-left", minSize, maxSize))).append("; ").append("padding-left: ").append(getImporter().getUnitConverter().convertString(leftBorderWidth, Units.TW, unitIdOrDefault("padding-left", minSize), unitPrecisionOrDefault("padding-left", minSize, maxSize))).append("; ").append("margin-right: ").append(getImporter().getUnitConverter().convertString(rightSpaceWidth, Units.TW, unitIdOrDefault("margin-right", minSize), unitPrecisionOrDefault("margin-right", minSize, maxSize))).append("; ").append("padding-right: ").append(getImporter().getUnitConverter().convertString(rightBorderWidth, Units.TW, unitIdOrDefault("padding-right", minSize), unitPrecisionOrDefault("padding-right", minSize, maxSize))).append("; ").append(declarations).append("}").toString());
        } else
        {
            // the border sits at the page edge: its width becomes the margin, the rest of the page margin the padding
            int leftSpaceWidth = leftMargin - leftBorderWidth;
            int rightSpaceWidth = rightMargin - rightBorderWidth;
            int topSpaceWidth = topMargin - topBorderWidth;
            int bottomSpaceWidth = bottomMargin - bottomBorderWidth;
            // Edge layout for facing or mirrored pages: the border padding becomes the margin and
            // the remaining page margin becomes the padding. The swap and the bind-margin
            // placement are the same as above.
            result.append((new StringBuilder()).append("@page ").append(leftPseudoSelector.trim()).append(":left { ").append(sizeDeclaration).append("margin-top: ").append(getImporter().getUnitConverter().convertString(topBorderWidth, Units.TW, unitIdOrDefault("margin-top", minSize), unitPrecisionOrDefault("margin-top", minSize, maxSize))).append("; ").append("padding-top: ").append(getImporter().getUnitConverter().convertString(topSpaceWidth, Units.TW, unitIdOrDefault("padding-top", minSize), unitPrecisionOrDefault("padding-top", minSize, maxSize))).append("; ").append("margin-bottom: ").append(getImporter().getUnitConverter().convertString(bottomBorderWidth, Units.TW, unitIdOrDefault("margin-bottom", minSize), unitPrecisionOrDefault("margin-bottom", minSize, maxSize))).append("; ").append("padding-bottom: ").append(getImporter().getUnitConverter().convertString(bottomSpaceWidth, Units.TW, unitIdOrDefault("padding-bottom", minSize), unitPrecisionOrDefault("padding-bottom", minSize, maxSize))).append("; ").toString());
            if(pagesFacing)
            {
                result.append((new StringBuilder()).append("margin-left: ").append(getImporter().getUnitConverter().convertString(rightBorderWidth, Units.TW, unitIdOrDefault("margin-left", minSize), unitPrecisionOrDefault("margin-left", minSize, maxSize))).append("; ").append("padding-left: ").append(getImporter().getUnitConverter().convertString(rightSpaceWidth, Units.TW, unitIdOrDefault("padding-left", minSize), unitPrecisionOrDefault("padding-left", minSize, maxSize))).append("; ").append("margin-right: ").append(getImporter().getUnitConverter().convertString(leftBorderWidth, Units.TW, unitIdOrDefault("margin-right", minSize), unitPrecisionOrDefault("margin-right", minSize, maxSize))).append("; ").append("padding-right: ").append(getImporter().getUnitConverter().convertString(leftSpaceWidth + bindMargin, Units.TW, unitIdOrDefault("padding-right", minSize), unitPrecisionOrDefault("padding-right", minSize, maxSize))).append("; ").append(declarations).append("}").toString());
            } else
            if(bindMargin != 0)
            {
                result.append((new StringBuilder()).append("margin-left: ").append(getImporter().getUnitConverter().convertString(leftBorderWidth, Units.TW, unitIdOrDefault("margin-left", minSize), unitPrecisionOrDefault("margin-left", minSize, maxSize))).append("; ").append("padding-left: ").append(getImporter().getUnitConverter().convertString(leftSpaceWidth, Units.TW, unitIdOrDefault("padding-left", minSize), unitPrecisionOrDefault("padding-left", minSize, maxSize))).append("; ").append("margin-right: ").append(getImporter().getUnitConverter().convertString(rightBorderWidth, Units.TW, unitIdOrDefault("margin-right", minSize), unitPrecisionOrDefault("margin-right", minSize, maxSize))).append("; ").append("padding-right: ").append(getImporter().getUnitConverter().convertString(rightSpaceWidth + bindMargin, Units.TW, unitIdOrDefault("padding-right", minSize), unitPrecisionOrDefault("padding-right", minSize, maxSize))).append("; ").append(declarations).append("}").toString());
            } else
            {
                result.append((new StringBuilder()).append("margin-left: ").append(getImporter().getUnitConverter().convertString(leftBorderWidth, Units.TW, unitIdOrDefault("margin-left", minSize), unitPrecisionOrDefault("margin-left", minSize, maxSize))).append("; ").append("padding-left: ").append(getImporter().getUnitConverter().convertString(leftSpaceWidth + bindMargin, Units.TW, unitIdOrDefault("padding-left", minSize), unitPrecisionOrDefault("padding-left", minSize, maxSize))).append("; ").append("margin-right: ").append(getImporter().getUnitConverter().convertString(rightBorderWidth, Units.TW, unitIdOrDefault("margin-right", minSize), unitPrecisionOrDefault("margin-right", minSize, maxSize))).append("; ").append("padding-right: ").append(getImporter().getUnitConverter().convertString(rightSpaceWidth + bindMargin, Units.TW, unitIdOrDefault("padding-right", minSize), unitPrecisionOrDefault("padding-right", minSize, maxSize))).append("; ").append(declarations).append("}").toString());
            }
            result.append(HostProperties.getLineSep());
            result.append((new StringBuilder()).append("@page ").append(leftPseudoSelector.trim()).append(":right { ").append(sizeDeclaration).append("margin-top: ").append(getImporter().getUnitConverter().convertString(topBorderWidth, Units.TW, unitIdOrDefault("margin-top", minSize), unitPrecisionOrDefault("margin-top", minSize, maxSize))).append("; ").append("padding-top: ").append(getImporter().getUnitConverter().convertString(topSpaceWidth, Units.TW, unitIdOrDefault("padding-top", minSize), unitPrecisionOrDefault("padding-top", minSize, maxSize))).append("; ").append("margin-bottom: ").append(getImporter().getUnitConverter().convertString(bottomBorderWidth, Units.TW, unitIdOrDefault("margin-bottom", minSize), unitPrecisionOrDefault("margin-bottom", minSize, maxSize))).append("; ").append("padding-bottom: ").append(getImporter().getUnitConverter().convertString(bottomSpaceWidth, Units.TW, unitIdOrDefault("padding-bottom", minSize), unitPrecisionOrDefault("padding-bottom", minSize, maxSize))).append("; ").toString());
            result.append((new StringBuilder()).append("margin-left: ").append(getImporter().getUnitConverter().convertString(leftBorderWidth, Units.TW, unitIdOrDefault("margin-left", minSize), unitPrecisionOrDefault("margin-left", minSize, maxSize))).append("; ").append("padding-left: ").append(getImporter().getUnitConverter().convertString(leftSpaceWidth + bindMargin, Units.TW, unitIdOrDefault("padding-left", minSize), unitPrecisionOrDefault("padding-left", minSize, maxSize))).append("; ").append("margin-right: ").append(getImporter().getUnitConverter().convertString(rightBorderWidth, Units.TW, unitIdOrDefault("margin-right", minSize), unitPrecisionOrDefault("margin-right", minSize, maxSize))).append("; ").append("padding-right: ").append(getImporter().getUnitConverter().convertString(rightSpaceWidth, Units.TW, unitIdOrDefault("padding-right", minSize), unitPrecisionOrDefault("padding-right", minSize, maxSize))).append("; ").append(declarations).append("}").toString());
        }
        // Only a pretty-printed result ends with a line separator.
        if(prettyPrint)
            result.append(HostProperties.getLineSep());
        return result.toString();
    }

    /**
     * A unit id of Units.kDefault means the unit configured for the property in getUnitsMap;
     * buildPageRule passes its minSize argument here.
     */
    private int unitIdOrDefault(String property, int unitId)
    {
        if(unitId == Units.kDefault)
            return getUnitsMap().getUnitId(property);
        else
            return unitId;
    }

    /**
     * Precision follows the same rule, keyed on the unit id; buildPageRule passes maxSize as the
     * precision.
     */
    private int unitPrecisionOrDefault(String property, int unitId, int precision)
    {
        if(unitId == Units.kDefault)
            return getUnitsMap().getUnitPrecision(property);
        else
            return precision;
    }

    /** Mixes foreground into background by the shading ratio (in 1/10000) or, if none is given, by the pattern's ratio. */
    public String blendColors(String foregroundHex, String backgroundHex, int ratioPerTenThousand, int patternIndex)
    {
        // A colour string that is null or empty counts as absent.
        RTFColor foregroundColor = foregroundHex == null || foregroundHex.length() <= 0 ? null : new RTFColor(foregroundHex);
        double ratio = (double)ratioPerTenThousand / 10000D;
        RTFColor backgroundColor = backgroundHex == null || backgroundHex.length() <= 0 ? null : new RTFColor(backgroundHex);
        // The pattern ratio is used only when the shading ratio is 0.
        if(ratio == 0.0D)
            ratio = shadingRatios[patternIndex];
        // With no colours and no shading, the result is "", even when a pattern type is set.
        if(foregroundColor == null && backgroundColor == null && ratioPerTenThousand == 0)
            return "";
        else
        {
            if(foregroundColor == null)
                foregroundColor = new RTFColor(0, 0, 0);
            if(backgroundColor == null)
                backgroundColor = new RTFColor(255, 255, 255);
            // Each channel is background * (1 - ratio) + foreground * ratio, rounded and clamped
            // to 0 to 255. For shading 2500 with both colours absent, 255 * 0.75 + 0 * 0.25 =
            // 191.25, so every channel is 191.
            double b = Math.round((double)backgroundColor.getRed() * (1.0D - ratio) + ratio * (double)foregroundColor.getRed());
            double c = Math.round((double)backgroundColor.getGreen() * (1.0D - ratio) + ratio * (double)foregroundColor.getGreen());
            double d = Math.round((double)backgroundColor.getBlue() * (1.0D - ratio) + ratio * (double)foregroundColor.getBlue());
            b = Math.max(Math.min(b, 255D), 0.0D);
            c = Math.max(Math.min(c, 255D), 0.0D);
            d = Math.max(Math.min(d, 255D), 0.0D);
            RTFColor result = new RTFColor((int)b, (int)c, (int)d);
            // The mixed colour is looked up in the document colour table and returned through
            // getColorHex, which gives "#000000" if the lookup fails.
            String resultHex = getColorHex(getImporter().getColorTableNative().indexOf(result));
            return resultHex;
        }
    }

    /**
     * Builds all properties through a mode-0 filter holding just this id, and returns the value
     * under that id's CSS name, or null when no map produces it.
     */
    public CSSValue getCssValue(int propId)
    {
        Map valuesMap = getAllProperties(new CSSPropertyFilter(0, new int[] {
            propId
        }));
        CSSValue rv = (CSSValue)valuesMap.get(CSSProperties.translateToName(propId));
        return rv;
    }

    /**
     * Pre-increments, so the first id is 1; it is synchronized on the class together with
     * currentId.
     */
    public static final synchronized int nextId()
    {
        return ++idCounter;
    }

    public static final synchronized int currentId()
    {
        return idCounter;
    }

    /**
     * A units map set in the pipeline takes precedence over the static default.
     */
    public CSSUnitsMap getUnitsMap()
    {
        if(getConfiguration().getCssUnitsMap() != null)
            return getConfiguration().getCssUnitsMap();
        else
            return getDefaultUnitsMap();
    }

    public static CSSUnitsMap getDefaultUnitsMap()
    {
        return cssUnits;
    }

    /** the pipeline the importer runs in */
    public Pipeline getConfiguration()
    {
        return getImporter().getPipeline();
    }

    /** the indent of a list relative to the enclosing list, as the list builder sets it */
    public void setIndentDelta(int delta)
    {
        putInt(paragraphProps, "_lindent", delta);
    }

    /**
     * Read deep; 0 when no style in the chain sets _lindent.
     */
    public int getIndent()
    {
        return getIntOr(paragraphProps, "_lindent", 0, true);
    }

    /** the xml:lang tag of an RTF language id */
    public static String toLanguageTag(int id)
    {
        return idToName(id);
    }
}
