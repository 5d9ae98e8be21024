/*
 * Receives SAC parser callbacks and turns them into the rules of one stylesheet, expanding CSS
 * shorthand properties into longhand properties on the way. The parser must call startSelector,
 * then property for each declaration, then endSelector. property resolves each lexical unit chain
 * to values, explodeShorthandProperty maps those values to longhand properties in the current
 * block, and endSelector attaches that block to one rule per selector. A skip counter, raised by
 * media blocks that match no filter, makes all three calls return at once. Parse problems are
 * wrapped and pushed onto an error stack instead of being thrown. Imports and tab descriptions are
 * parsed again through the owner engine, which must be set before either is needed.
 */
package de.lanrovia.util.style.engine.handlers;

import de.lanrovia.util.IntegerFactory;
import de.lanrovia.util.Pair;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.log.StaticLogger;
import de.lanrovia.util.style.engine.CSSEngineBase;
import de.lanrovia.util.style.engine.components.CSSProperties;
import de.lanrovia.util.style.engine.components.CSSProperty;
import de.lanrovia.util.style.engine.components.CSSRule;
import de.lanrovia.util.style.engine.components.CSSRules;
import de.lanrovia.util.style.engine.components.CSSStylesheet;
import de.lanrovia.util.style.engine.constants.PropertyConstants;
import de.lanrovia.util.style.CSSPropertyFilter;
import de.lanrovia.util.style.CSSUnitsMap;
import de.lanrovia.util.style.engine.selectors.ExtendedSelector;
import de.lanrovia.util.style.val.CSSListValue;
import de.lanrovia.util.style.val.CSSValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.w3c.css.sac.CSSParseException;
import org.w3c.css.sac.DocumentHandler;
import org.w3c.css.sac.ErrorHandler;
import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.LexicalUnit;
import org.w3c.css.sac.SACMediaList;
import org.w3c.css.sac.SelectorList;

public abstract class ExtendedHandler implements DocumentHandler, ErrorHandler
{
    /**
     * Shared by every instance. It gives the debug output in endSelector, the warnings for
     * unsupported functions and the override message for unknown white-space values.
     */
    private static LogSource logger;

    /**
     * Declarations of the selector block being parsed. startSelector replaces it, and endSelector
     * hands this same object to every rule it builds.
     */
    private CSSProperties properties;
    /**
     * Receives one rule per selector for the handler's whole lifetime. initialize does not replace
     * it, so rules from several parses collect in it.
     */
    private CSSStylesheet stylesheet;
    /**
     * Wrapped parse problems in the order they arrived. Errors, warnings and fatal errors all land
     * here and are read through getErrors.
     */
    private Stack errors;

    /**
     * Media names that startMedia and importStyle accept. When the set is empty, media blocks are
     * never skipped, but an import that lists any media is then never parsed.
     */
    private HashSet mediaFilters;

    private int parsingMode;

    /**
     * Nesting depth of media blocks that matched no filter. While it is above zero, selectors and
     * declarations are dropped; startMedia and endMedia raise and lower it in pairs.
     */
    private int skip;

    /**
     * Directory of the document being parsed, as a URL string. startDocument sets it, and
     * importStyle puts it in front of relative import paths.
     */
    private String baseURI;

    /**
     * Text quoted at the front of every stored error message. Callers can set it to point at the
     * spot being parsed; it starts as "[n/a]".
     */
    public String errorContext;

    /**
     * Engine that parses imported stylesheets and tab descriptions. It stays null until
     * setOwnerEngine is called.
     */
    private CSSEngineBase ownerEngine;

    /**
     * Keyword sets the shorthand expansion uses to decide which longhand an identifier belongs to.
     * Only values of type 3 or 5 are looked up, by the exact text toStringCSS returns.
     */
    private static final Set borderTypeValues;
    private static final Set borderWidthValues;
    private static final Set backgroundRepeatValues;
    private static final Set backgroundPositionValues;
    private static final Set backgroundAttachmentValues;
    private static final Set backgroundImageValues;
    private static final Set colorValues;
    private static final Set fontStyleValues;
    private static final Set fontVariantValues;
    private static final Set fontWeightValues;
    private static final Set fontSizeValues;
    private static final Set lineHeightValues;
    private static final Set listStyleImageValues;
    private static final Set listStyleTypeValues;
    private static final Set listStylePositionValues;
    private static final Set fontFamilyValues;

    static
    {
        logger = StaticLogger.getLogger();

        borderTypeValues = new HashSet();
        borderWidthValues = new HashSet();
        backgroundRepeatValues = new HashSet();
        backgroundPositionValues = new HashSet();
        backgroundAttachmentValues = new HashSet();
        backgroundImageValues = new HashSet();
        colorValues = new HashSet();
        fontStyleValues = new HashSet();
        fontVariantValues = new HashSet();
        fontWeightValues = new HashSet();
        fontSizeValues = new HashSet();
        lineHeightValues = new HashSet();
        listStyleImageValues = new HashSet();
        listStyleTypeValues = new HashSet();
        listStylePositionValues = new HashSet();
        fontFamilyValues = new HashSet();

        listStylePositionValues.add("inside");
        listStylePositionValues.add("outside");

        fontFamilyValues.add("serif");
        fontFamilyValues.add("sans-serif");
        fontFamilyValues.add("cursive");
        fontFamilyValues.add("fantasy");
        fontFamilyValues.add("monospace");

        listStyleTypeValues.add("disc");
        listStyleTypeValues.add("circle");
        listStyleTypeValues.add("square");
        listStyleTypeValues.add("decimal");
        listStyleTypeValues.add("decimal-leading-zero");
        listStyleTypeValues.add("lower-roman");
        listStyleTypeValues.add("upper-roman");
        listStyleTypeValues.add("lower-greek");
        listStyleTypeValues.add("lower-alpha");
        listStyleTypeValues.add("lower-latin");
        listStyleTypeValues.add("upper-alpha");
        listStyleTypeValues.add("upper-latin");
        listStyleTypeValues.add("hebrew");
        listStyleTypeValues.add("armenian");
        listStyleTypeValues.add("georgian");
        listStyleTypeValues.add("cjk-ideographic");
        listStyleTypeValues.add("hiragana");
        listStyleTypeValues.add("katakana");
        listStyleTypeValues.add("hiragana-iroha");
        listStyleTypeValues.add("katakana-iroha");
        // "none" is also in listStyleImageValues. The list-style expansion checks this set first,
        // so a lone "none" always becomes list-style-type and list-style-image keeps its default.
        listStyleTypeValues.add("none");

        listStyleImageValues.add("none");
 
        lineHeightValues.add("normal");
        
        fontStyleValues.add("normal");
        fontStyleValues.add("italic");
        fontStyleValues.add("oblique");

        fontSizeValues.add("xx-small");
        fontSizeValues.add("x-small");
        fontSizeValues.add("small");
        fontSizeValues.add("medium");
        fontSizeValues.add("large");
        fontSizeValues.add("x-large");
        fontSizeValues.add("xx-large");

        fontWeightValues.add("normal");
        fontWeightValues.add("bold");
        fontWeightValues.add("bolder");
        fontWeightValues.add("lighter");
        // Numeric weights are stored as strings. They only match when such a value reaches the
        // identifier branch as type 3 or 5 with exactly this text.
        fontWeightValues.add("100");
        fontWeightValues.add("200");
        fontWeightValues.add("300");
        fontWeightValues.add("400");
        fontWeightValues.add("500");
        fontWeightValues.add("600");
        fontWeightValues.add("700");
        fontWeightValues.add("800");
        fontWeightValues.add("900");
 
        fontVariantValues.add("normal");
        fontVariantValues.add("small-caps");
 
        // Used by the background and border expansions. An identifier outside this set falls into
        // background-position for background and is dropped for the border shorthands.
        colorValues.add("transparent");
        colorValues.add("black");
        colorValues.add("white");
        colorValues.add("red");
        colorValues.add("yellow");
        colorValues.add("lime");
        colorValues.add("aqua");
        colorValues.add("blue");
        colorValues.add("fuchsia");
        colorValues.add("gray");
        colorValues.add("grey");
        colorValues.add("silver");
        colorValues.add("maroon");
        colorValues.add("olive");
        colorValues.add("green");
        colorValues.add("teal");
        colorValues.add("navy");
        colorValues.add("purple");
        colorValues.add("orange");

        borderTypeValues.add("none");
        borderTypeValues.add("hidden");
        borderTypeValues.add("dotted");
        borderTypeValues.add("dashed");
        borderTypeValues.add("solid");
        borderTypeValues.add("double");
        borderTypeValues.add("groove");
        borderTypeValues.add("ridge");
        borderTypeValues.add("inset");
        borderTypeValues.add("outset");

        borderWidthValues.add("thin");
        borderWidthValues.add("medium");
        borderWidthValues.add("thick");
 
        backgroundRepeatValues.add("repeat");
        backgroundRepeatValues.add("repeat-x");
        backgroundRepeatValues.add("repeat-y");
        backgroundRepeatValues.add("no-repeat");

        backgroundPositionValues.add("top");
        backgroundPositionValues.add("center");
        backgroundPositionValues.add("bottom");
        backgroundPositionValues.add("left");
        backgroundPositionValues.add("right");

        backgroundAttachmentValues.add("scroll");
        backgroundAttachmentValues.add("fixed");

        backgroundImageValues.add("none");
    }

    /**
     * Creates the stylesheet, which only happens here, then calls initialize, which re-creates the
     * per-parse fields already set above. The owner engine starts out null.
     */
    public ExtendedHandler()
    {
        super();

        properties = new CSSProperties();
        stylesheet = new CSSStylesheet();
        errors = new Stack();

        mediaFilters = new HashSet();

        skip = 0;
        baseURI = "";

        errorContext = "[n/a]";

        ownerEngine = null;

        initialize();
    }
    
    /**
     * Must be called before a stylesheet with imports is parsed or a single-value tab property is
     * expanded, because both paths call into this engine.
     */
    public void setOwnerEngine(CSSEngineBase theEngine) {
        ownerEngine = theEngine;
    }

    /**
     * Resets the per-parse state so the handler can take another document. The media filters are
     * cleared as well, so addMediaFilter must be called after initialize. The stylesheet and the
     * owner engine are kept, so rules from earlier parses stay in getCSSRules.
     */
    public void initialize()
    {
        properties = new CSSProperties();

        errors = new Stack();
        mediaFilters = new HashSet();
        skip = 0;
        baseURI = "";
        errorContext = "[n/a]";
    }

    /**
     * A name counts only if it equals the media name the parser reports, case included. Duplicates
     * are absorbed by the set.
     */
    public void addMediaFilter(String medium)
    {
        mediaFilters.add(medium);
    }

    /**
     * Returns null rather than an empty stack when nothing was reported, so callers must test for
     * null. When it is not null, this is the live stack, not a copy.
     */
    public Stack getErrors()
    {
        if (errors == null || errors.size() == 0)
        {
            return null;
        }
        else
        {
            return errors;
        }
    }

    public void startPage(String name, String modifier)
    {
        // pages are ignored
    }

    public void endPage(String name, String modifier)
    {
        // pages are ignored
    }

    /**
     * A fresh properties object per block keeps the declarations of the previous block out of the
     * new rules. Inside an excluded media block the old object is left alone.
     */
    public void startSelector(SelectorList selectors)
    {
        if (skip > 0)
        {
            return;
        }

        properties = new CSSProperties();
    }

    /**
     * Builds one CSSRule per selector in the list, all with the same properties object. So "a, b {
     * color: red }" gives two rules sharing one block. The cast requires the parser to produce
     * ExtendedSelector instances. An empty selector list produces no rule, and the block's
     * properties are then dropped.
     */
    public void endSelector(SelectorList selectors)
    {
        if (skip > 0)
        {
            return;
        }

        for (int i = 0; i < selectors.getLength(); i++)
        {
            ExtendedSelector selector = (ExtendedSelector)selectors.item(i);

            // Checked first so the index is not boxed and the message not built when debug output
            // is off.
            if (logger.isDebugEnabled())
            {
                logger.debug("parsed selector {1}: {0}", selector, IntegerFactory.get(i));
            }

            stylesheet.getCSSRules().add(new CSSRule(selector, properties));
        }
    }

    /**
     * Turns one declaration into one or more longhand properties in the current block. Values are
     * first resolved from the lexical unit chain, then handed to explodeShorthandProperty with the
     * original name and importance.
     */
    public void property(String name, LexicalUnit value, boolean important)
    {
        if (skip > 0)
        {
            return;
        }

        List resolvedValues = resolveLexicalUnit(value, name);

        // A value made only of unsupported functions resolves to nothing and is ignored.
        if (resolvedValues.isEmpty())
        {
            return;
        }

        // The important flag is copied onto every longhand, so !important on a shorthand covers
        // all of its parts.
        List expandedProperties = explodeShorthandProperty(name, resolvedValues, important);

        // Adding in list order means the order comes from the map iteration in
        // resolveShorthandList, not from the order in the stylesheet.
        for (int x = 0; x < expandedProperties.size(); x++)
        {
            properties.add(expandedProperties.get(x));
        }
    }

    public void importStyle(String uri, SACMediaList mediaList, String defaultNS)
    {
        boolean parseValue = true;

        DiskFile iFile = new DiskFile(uri);

        // Relative paths are resolved against the directory of the importing document, which
        // startDocument recorded. Absolute paths are used as given.
        if (iFile.isRelative())
        {
            iFile = new DiskFile(baseURI + uri);

            uri = iFile.toURLString();
        }

        // An import with no media list is always parsed. With a list, it is parsed only when some
        // medium is among the filters. For example, a list of "print" against filters {"screen"}
        // is skipped, but against {"print", "screen"} it is parsed.
        if (mediaList.getLength() > 0)
        {
            parseValue = false;

            for (int i = 0; i < mediaList.getLength(); i++)
            {
                if (mediaFilters.contains(mediaList.item(i)))
                {
                    parseValue = true;
                }
            }
        }

        if (parseValue)
        {
            try
            {
                // Any failure, including a missing owner engine, is caught and turned into a parse
                // error below, so one broken import does not end the parse.
                ownerEngine.parseStylesheet(new InputProxy(uri));
            }
            catch (Exception e)
            {
                // The line and column are -1 because the failure belongs to the imported file as a
                // whole, not to a place in it.
                error(new CSSParseException("Error while processing external stylesheet \"" + uri + "\": " + e.getMessage(), uri, -1, -1, e));
            }
        }
    }

    /**
     * With no filters set, every media block is processed. Otherwise one matching medium is
     * enough. A block that matches none raises skip, and nested excluded blocks raise it further.
     */
    public void startMedia(SACMediaList mediaList)
    {
        boolean match = false;

        if (mediaFilters.size() > 0)
        {
            for (int i = 0; i < mediaList.getLength(); i++)
            {
                if (mediaFilters.contains(mediaList.item(i)))
                {
                    match = true;

                    break;
                }
            }

            if (!match)
            {
                skip ++;
            }
        }
    }

    /**
     * Repeats the test from startMedia on the same list, so the counter drops exactly when it was
     * raised. The two tests must stay identical or the counter goes out of balance for the rest of
     * the document.
     */
    public void endMedia(SACMediaList mediaList)
    {
        boolean match = false;

        if (mediaFilters.size() > 0)
        {
            for (int i = 0; i < mediaList.getLength(); i++)
            {
                if (mediaFilters.contains(mediaList.item(i)))
                {
                    match = true;

                    break;
                }
            }

            if (!match)
            {
                skip--;
            }
        }
    }

    public void ignorableAtRule(String atRule)
    {
        // ignored
    }

    public void namespaceDeclaration(String prefix, String uri)
    {
        // ignored
    }

    public void comment(String text)
    {
        // ignored
    }

    /**
     * The new exception keeps the original's URI, line and column, but takes its text from
     * toString, with errorContext in front. For example: at "[n/a]..." : followed by the original
     * text. Nothing is thrown, so reporting never stops the handler.
     */
    public void error(CSSParseException exception)
    {
        errors.push(new CSSParseException("at \"" + errorContext + "...\" : " + exception.toString(), exception.getURI(), exception.getLineNumber(), exception.getColumnNumber()));
    }

    /**
     * Warnings go on the same stack as errors, so getErrors cannot tell the two apart.
     */
    public void warning(CSSParseException exception)
    {
        errors.push(new CSSParseException("at \"" + errorContext + "...\" : " + exception.toString(), exception.getURI(), exception.getLineNumber(), exception.getColumnNumber()));
    }

    /**
     * Fatal errors are stored like the rest. The handler itself does not abort, whatever the
     * parser does next.
     */
    public void fatalError(CSSParseException exception)
    {
        errors.push(new CSSParseException("at \"" + errorContext + "...\" : " + exception.toString(), exception.getURI(), exception.getLineNumber(), exception.getColumnNumber()));
    }

    /**
     * Walks the chain of lexical units through getNextLexicalUnit and collects one CSSValue for
     * each unit that is kept. The result can be empty, which property treats as a declaration to
     * ignore.
     */
    private List<CSSValue> resolveLexicalUnit(LexicalUnit lUnit, String name)
    {
        ArrayList values = new ArrayList();

        while (lUnit != null)
        {
            switch (lUnit.getLexicalUnitType())
            {
                // operators and sub-expressions are skipped
                case LexicalUnit.SAC_OPERATOR_COMMA:
                case LexicalUnit.SAC_OPERATOR_PLUS:
                case LexicalUnit.SAC_OPERATOR_MINUS:
                case LexicalUnit.SAC_OPERATOR_MULTIPLY:
                case LexicalUnit.SAC_OPERATOR_SLASH:
                case LexicalUnit.SAC_OPERATOR_MOD:
                case LexicalUnit.SAC_OPERATOR_EXP:
                case LexicalUnit.SAC_OPERATOR_LT:
                case LexicalUnit.SAC_OPERATOR_GT:
                case LexicalUnit.SAC_OPERATOR_LE:
                case LexicalUnit.SAC_OPERATOR_GE:
                case LexicalUnit.SAC_OPERATOR_TILDE:
                case LexicalUnit.SAC_SUB_EXPRESSION:
                    // Dropping operators flattens the expression. "12px/14px" becomes two values,
                    // and the commas in "Arial, serif" vanish, which is why the shorthand code
                    // sees plain value lists.
                    break;
                case LexicalUnit.SAC_COUNTER_FUNCTION:
                    logger.warn("counter() function not supported");
                    break;
                case LexicalUnit.SAC_COUNTERS_FUNCTION:
                    logger.warn("counters() function not supported");
                    break;
                case LexicalUnit.SAC_RECT_FUNCTION:
                    logger.warn("rect() function not supported");
                    break;
                case LexicalUnit.SAC_UNICODERANGE:
                    logger.warn("unicode range not supported");
                    break;
                case LexicalUnit.SAC_FUNCTION:

                    // Only rgba is kept among generic functions. The name must match exactly, so
                    // any other spelling is warned about and dropped.
                    if (lUnit.getFunctionName().equals("rgba"))
                    {
                        values.add(CSSValue.createFromLexicalUnit(lUnit, name));
                    }
                    else
                    {
                        logger.warn(lUnit.getFunctionName() + "() not supported");
                    }

                    break;

                // Every other unit type becomes a value through CSSValue, with the property name
                // passed along so the value can be built for that property.
                default: values.add(CSSValue.createFromLexicalUnit(lUnit, name)); break;
            }

            lUnit = lUnit.getNextLexicalUnit();
        }

        return values;
    }

    /**
     * Keeps only the directory part of the document's URI, so a relative import such as "a.css" in
     * ".../styles/main.css" resolves to ".../styles/a.css".
     */
    public void startDocument(InputSource source)
    {
        baseURI = new DiskFile(source.getURI(), false).getPathOnly().toURLString();
    }

    public void endDocument(InputSource source)
    {
        // do nothing on document end
    }

    public void startFontFace()
    {
        // ignored
    }

    public void endFontFace()
    {
        // ignored
    }

    /**
     * Maps a property name and its resolved values onto longhand names in a map, then converts the
     * map into CSSProperty objects. A later value written to the same longhand replaces an earlier
     * one. The value list is never empty here, because property returns before calling this.
     */
    private List<CSSProperty> explodeShorthandProperty(String name, List<CSSValue> values, boolean important)
    {
        HashMap map = new HashMap();
        List result = new ArrayList();

        // Lowercasing makes the shorthand tests case-insensitive and means pass-through properties
        // are stored under lowercase names.
        name = name.toLowerCase();

        if (name.equals("background"))
        {
            // Longhands the value does not name keep these defaults. background-position has no
            // default and appears only when some value lands on it.
            map.put("background-color", CSSValue.createColor("transparent"));
            map.put("background-image", CSSValue.createIdent("none"));
            map.put("background-repeat", CSSValue.createIdent("repeat"));
            map.put("background-attachment", CSSValue.createIdent("scroll"));

            for (int i = 0; i < values.size(); i++)
            {
                CSSValue value = values.get(i);

                switch (value.getValueType())
                {
                    case 3:
                    case 5:

                        String ident = value.toStringCSS();

                        // The order of checks settles identifiers that could fit several
                        // longhands. Image keywords come first, then repeat, attachment and color
                        // names; anything else counts as a position.
                        if (backgroundImageValues.contains(ident))
                        {
                            map.put("background-image", value);
                        }
                        else if (backgroundRepeatValues.contains(ident))
                        {
                            map.put("background-repeat", value);
                        }
                        else if (backgroundAttachmentValues.contains(ident))
                        {
                            map.put("background-attachment", value);
                        }
                        else if (colorValues.contains(ident))
                        {
                            map.put("background-color", value);
                        }
                        else
                        {
                            // Each position keyword overwrites the last one, so "left top" keeps
                            // only "top".
                            map.put("background-position", value);
                        }

                        break;

                    // A type 6 value is taken as the image, whatever its text.
                    case 6:

                        map.put("background-image", value);

                        break;

                    // A type 7 value sets the color without any keyword check.
                    case 7:

                        map.put("background-color", value);

                        break;

                    // A type 17 value is copied to all five longhands, replacing every default.
                    case 17:

                        map.put("background-color", value);
                        map.put("background-image", value);
                        map.put("background-repeat", value);
                        map.put("background-attachment", value);
                        map.put("background-position", value);

                        break;

                    // Any other value type, such as a length, is taken as the position. For
                    // "background: red no-repeat 10px", with red and no-repeat as identifiers, the
                    // result is color red, repeat no-repeat, position 10px, and the defaults for
                    // image and attachment.
                    default:

                        map.put("background-position", value);

                        break;
                }
            }

            return resolveShorthandList(result, map, important);
        }
        else if (name.equals("border-color"))
        {
            CSSValue leftValue, rightValue, topValue, bottomValue;
            leftValue = rightValue = topValue = bottomValue = null;

            // The count of values picks the usual box mapping. One value sets all four sides. Two
            // set top/bottom and left/right. Three set top, left/right and bottom. Four or more
            // set top, right, bottom and left, and any values past the fourth are ignored.
            switch (values.size())
            {
                case 1:

                    leftValue = values.get(0);
                    rightValue = leftValue;
                    topValue = leftValue;
                    bottomValue = leftValue;

                    break;

                case 2:

                    topValue = values.get(0);
                    bottomValue = topValue;
                    leftValue = values.get(1);
                    rightValue = leftValue;

                    break;

                case 3:

                    topValue = values.get(0);
                    leftValue = values.get(1);
                    rightValue = leftValue;
                    bottomValue = values.get(2);

                    break;

                default:

                    topValue = values.get(0);
                    rightValue = values.get(1);
                    bottomValue = values.get(2);
                    leftValue = values.get(3);

                    break;
            }

            map.put("border-left-color", leftValue);
            map.put("border-right-color", rightValue);
            map.put("border-top-color", topValue);
            map.put("border-bottom-color", bottomValue);

            return resolveShorthandList(result, map, important);
        }

        else if (name.equals("border-width"))
        {
            CSSValue leftValue, rightValue, topValue, bottomValue;
            leftValue = rightValue = topValue = bottomValue = null;

            switch (values.size())
            {
                case 1:

                    leftValue = values.get(0);
                    rightValue = leftValue;
                    topValue = leftValue;
                    bottomValue = leftValue;

                    break;

                case 2:

                    topValue = values.get(0);
                    bottomValue = topValue;
                    leftValue = values.get(1);
                    rightValue = leftValue;

                    break;

                case 3:

                    topValue = values.get(0);
                    leftValue = values.get(1);
                    rightValue = leftValue;
                    bottomValue = values.get(2);

                    break;

                default:

                    topValue = values.get(0);
                    rightValue = values.get(1);
                    bottomValue = values.get(2);
                    leftValue = values.get(3);

                    break;
            }

            map.put("border-left-width", leftValue);
            map.put("border-right-width", rightValue);
            map.put("border-top-width", topValue);
            map.put("border-bottom-width", bottomValue);

            return resolveShorthandList(result, map, important);
        }
        else if (name.equals("border-style"))
        {
            CSSValue leftValue, rightValue, topValue, bottomValue;
            leftValue = rightValue = topValue = bottomValue = null;

            switch (values.size())
            {
                case 1:

                    leftValue = values.get(0);
                    rightValue = leftValue;
                    topValue = leftValue;
                    bottomValue = leftValue;

                    break;

                case 2:

                    topValue = values.get(0);
                    bottomValue = topValue;
                    leftValue = values.get(1);
                    rightValue = leftValue;

                    break;

                case 3:

                    topValue = values.get(0);
                    leftValue = values.get(1);
                    rightValue = leftValue;
                    bottomValue = values.get(2);

                    break;

                default:

                    topValue = values.get(0);
                    rightValue = values.get(1);
                    bottomValue = values.get(2);
                    leftValue = values.get(3);

                    break;
            }

            map.put("border-left-style", leftValue);
            map.put("border-right-style", rightValue);
            map.put("border-top-style", topValue);
            map.put("border-bottom-style", bottomValue);

            return resolveShorthandList(result, map, important);
        }
        else if (name.equals("border-top"))
        {
            map.put("border-top-width", CSSValue.createIdent("medium"));
            map.put("border-top-style", CSSValue.createIdent("none"));
            map.put("border-top-color", CSSValue.createAlias(3));

            for (int i = 0; i < values.size(); i++)
            {
                CSSValue value = values.get(i);

                switch (value.getValueType())
                {
                    case 3:
                    case 5:

                        String ident = value.toStringCSS();

                        if (borderTypeValues.contains(ident))
                        {
                            map.put("border-top-style", value);
                        }
                        else if (borderWidthValues.contains(ident))
                        {
                            map.put("border-top-width", value);
                        }
                        else if (colorValues.contains(ident))
                        {
                            map.put("border-top-color", value);
                        }

                        break;

                    case 7:

                        map.put("border-top-color", value);

                        break;

                    case 17:

                        map.put("border-top-color", value);
                        map.put("border-top-style", value);
                        map.put("border-top-width", value);

                        break;

                    default:

                        map.put("border-top-width", value);

                        break;
                }
            }

            return resolveShorthandList(result, map, important);
        }
        else if (name.equals("border-right"))
        {
            map.put("border-right-width", CSSValue.createIdent("medium"));
            map.put("border-right-style", CSSValue.createIdent("none"));
            map.put("border-right-color", CSSValue.createAlias(3));

            for (int i = 0; i < values.size(); i++)
            {
                CSSValue value = values.get(i);

                switch (value.getValueType())
                {
                    case 3:
                    case 5:

                        String ident = value.toStringCSS();

                        if (borderTypeValues.contains(ident))
                        {
                            map.put("border-right-style", value);
                        }
                        else if (borderWidthValues.contains(ident))
                        {
                            map.put("border-right-width", value);
                        }
                        else if (colorValues.contains(ident))
                        {
                            map.put("border-right-color", value);
                        }

                        break;

                    case 7:

                        map.put("border-right-color", value);

                        break;

                    case 17:

                        map.put("border-right-color", value);
                        map.put("border-right-style", value);
                        map.put("border-right-width", value);

                        break;

                    default:

                        map.put("border-right-width", value);

                        break;
                }
            }

            return resolveShorthandList(result, map, important);
        }
        else if (name.equals("border-bottom"))
        {
            map.put("border-bottom-width", CSSValue.createIdent("medium"));
            map.put("border-bottom-style", CSSValue.createIdent("none"));
            map.put("border-bottom-color", CSSValue.createAlias(3));

            for (int i = 0; i < values.size(); i++)
            {
                CSSValue value = values.get(i);

                switch (value.getValueType())
                {
                    case 3:
                    case 5:

                        String ident = value.toStringCSS();

                        if (borderTypeValues.contains(ident))
                        {
                            map.put("border-bottom-style", value);
                        }
                        else if (borderWidthValues.contains(ident))
                        {
                            map.put("border-bottom-width", value);
                        }
                        else if (colorValues.contains(ident))
                        {
                            map.put("border-bottom-color", value);
                        }

                        break;

                    case 7:

                        map.put("border-bottom-color", value);

                        break;

                    case 17:

                        map.put("border-bottom-color", value);
                        map.put("border-bottom-style", value);
                        map.put("border-bottom-width", value);

                        break;

                    default:

                        map.put("border-bottom-width", value);

                        break;
                }
            }

            return resolveShorthandList(result, map, important);
        }
        else if (name.equals("border-left"))
        {
            map.put("border-left-width", CSSValue.createIdent("medium"));
            map.put("border-left-style", CSSValue.createIdent("none"));
            map.put("border-left-color", CSSValue.createAlias(3));

            for (int i = 0; i < values.size(); i++)
            {
                CSSValue value = values.get(i);

                switch (value.getValueType())
                {
                    case 3:
                    case 5:

                        String ident = value.toStringCSS();

                        if (borderTypeValues.contains(ident))
                        {
                            map.put("border-left-style", value);
                        }
                        else if (borderWidthValues.contains(ident))
                        {
                            map.put("border-left-width", value);
                        }
                        else if (colorValues.contains(ident))
                        {
                            map.put("border-left-color", value);
                        }
                        
                        break;

                    case 7:

                        map.put("border-left-color", value);

                        break;

                    case 17:

                        map.put("border-left-color", value);
                        map.put("border-left-width", value);
                        map.put("border-left-style", value);

                        break;

                    default:

                        map.put("border-left-width", value);

                        break;
                }
            }
        
            return resolveShorthandList(result, map, important);
        }
        else if (name.equals(PropertyConstants.translateToName(213)))
        {
            map.put(PropertyConstants.translateToName(25), CSSValue.createIdent("medium"));
            map.put(PropertyConstants.translateToName(21), CSSValue.createIdent("none"));
            map.put(PropertyConstants.translateToName(23), CSSValue.createAlias(3));

            for (int i = 0; i < values.size(); i++)
            {
                CSSValue value = values.get(i);

                switch (value.getValueType())
                {
                    case 3:
                    case 5:

                        String ident = value.toStringCSS();

                        if (borderTypeValues.contains(ident))
                        {
                            map.put(PropertyConstants.translateToName(21), value);
                        }
                        else if (borderWidthValues.contains(ident))
                        {
                            map.put(PropertyConstants.translateToName(25), value);
                        }
                        else if (colorValues.contains(ident))
                        {
                            map.put(PropertyConstants.translateToName(23), value);
                        }
                        
                        break;

                    case 7:

                        map.put(PropertyConstants.translateToName(23), value);

                        break;

                    case 17:

                        map.put(PropertyConstants.translateToName(23), value);
                        map.put(PropertyConstants.translateToName(25), value);
                        map.put(PropertyConstants.translateToName(21), value);

                        break;

                    default:

                        map.put(PropertyConstants.translateToName(25), value);

                        break;
                }
            }
        
            return resolveShorthandList(result, map, important);
        }
        else if (name.equals(PropertyConstants.translateToName(212)))
        {
            map.put(PropertyConstants.translateToName(24), CSSValue.createIdent("medium"));
            map.put(PropertyConstants.translateToName(20), CSSValue.createIdent("none"));
            map.put(PropertyConstants.translateToName(22), CSSValue.createAlias(3));

            for (int i = 0; i < values.size(); i++)
            {
                CSSValue value = values.get(i);

                switch (value.getValueType())
                {
                    case 3:
                    case 5:

                        String ident = value.toStringCSS();

                        if (borderTypeValues.contains(ident))
                        {
                            map.put(PropertyConstants.translateToName(20), value);
                        }
                        else if (borderWidthValues.contains(ident))
                        {
                            map.put(PropertyConstants.translateToName(24), value);
                        }
                        else if (colorValues.contains(ident))
                        {
                            map.put(PropertyConstants.translateToName(22), value);
                        }
                        
                        break;

                    case 7:

                        map.put(PropertyConstants.translateToName(22), value);

                        break;

                    case 17:

                        map.put(PropertyConstants.translateToName(22), value);
                        map.put(PropertyConstants.translateToName(24), value);
                        map.put(PropertyConstants.translateToName(20), value);

                        break;

                    default:

                        map.put(PropertyConstants.translateToName(24), value);

                        break;
                }
            }
        
            return resolveShorthandList(result, map, important);
        }
        else if (name.equals("border"))
        {
            map.put("border-top-width", CSSValue.createIdent("medium"));
            map.put("border-top-style", CSSValue.createIdent("none"));
            map.put("border-top-color", CSSValue.createAlias(3));

            map.put("border-right-width", CSSValue.createIdent("medium"));
            map.put("border-right-style", CSSValue.createIdent("none"));
            map.put("border-right-color", CSSValue.createAlias(3));

            map.put("border-bottom-width", CSSValue.createIdent("medium"));
            map.put("border-bottom-style", CSSValue.createIdent("none"));
            map.put("border-bottom-color", CSSValue.createAlias(3));

            map.put("border-left-width", CSSValue.createIdent("medium"));
            map.put("border-left-style", CSSValue.createIdent("none"));
            map.put("border-left-color", CSSValue.createAlias(3));

            for (int i = 0; i < values.size(); i++)
            {
                CSSValue value = values.get(i);

                switch (value.getValueType())
                {
                    case 3:
                    case 5:

                        String ident = value.toStringCSS();

                        // A style keyword sets the style of all four sides. Width and color
                        // keywords do the same below.
                        if (borderTypeValues.contains(ident))
                        {
                            map.put("border-left-style", value);
                            map.put("border-top-style", value);
                            map.put("border-right-style", value);
                            map.put("border-bottom-style", value);
                        }
                        else if (borderWidthValues.contains(ident))
                        {
                            map.put("border-left-width", value);
                            map.put("border-top-width", value);
                            map.put("border-right-width", value);
                            map.put("border-bottom-width", value);
                        }
                        else if (colorValues.contains(ident))
                        {
                            map.put("border-left-color", value);
                            map.put("border-top-color", value);
                            map.put("border-right-color", value);
                            map.put("border-bottom-color", value);
                        }

                        break;

                    case 7:

                        map.put("border-left-color", value);
                        map.put("border-right-color", value);
                        map.put("border-top-color", value);
                        map.put("border-bottom-color", value);

                        break;

                    case 17:

                        map.put("border-left-width", value);
                        map.put("border-left-style", value);
                        map.put("border-left-color", value);

                        map.put("border-top-width", value);
                        map.put("border-top-style", value);
                        map.put("border-top-color", value);

                        map.put("border-right-width", value);
                        map.put("border-right-style", value);
                        map.put("border-right-color", value);

                        map.put("border-bottom-width", value);
                        map.put("border-bottom-style", value);
                        map.put("border-bottom-color", value);

                        break;

                    default:

                        map.put("border-left-width", value);
                        map.put("border-top-width", value);
                        map.put("border-right-width", value);
                        map.put("border-bottom-width", value);

                        break;
                }
            }

            return resolveShorthandList(result, map, important);
        }
        else if (name.equals("border-spacing"))
        {
            CSSValue firstValue, secondValue;

            switch (values.size())
            {
                case 1:

                    firstValue = values.get(0);
                    secondValue = firstValue;

                    map.put(PropertyConstants.translateToName(209), firstValue);
                    map.put(PropertyConstants.translateToName(210), secondValue);
                    break;

                default:

                    firstValue = values.get(0);
                    secondValue = values.get(1);

                    map.put(PropertyConstants.translateToName(209), firstValue);
                    map.put(PropertyConstants.translateToName(210), secondValue);
                    break;
            }

            return resolveShorthandList(result, map, important);
        }
        else if (name.equals("font"))
        {
            map.put("font-style", CSSValue.createIdent("normal"));
            map.put("font-variant", CSSValue.createIdent("normal"));
            map.put("font-weight", CSSValue.createIdent("normal"));
            map.put("font-size", CSSValue.createIdent("medium"));
            map.put("line-height", CSSValue.createIdent("normal"));
            map.put("font-family", CSSValue.createIdent("serif"));

            // Set once a font size has been taken, either from a size keyword or from the first
            // length. Nothing clears it afterwards.
            boolean fontSizeControl = false;

            for (int i = 0; i < values.size(); i++)
            {
                CSSValue value = values.get(i);

                switch (value.getValueType())
                {
                    case 3:
                    case 5:

                        String ident = value.toStringCSS();

                        // "normal" is skipped wherever it appears, leaving the defaults as they
                        // are.
                        if (!ident.equals("normal"))
                        {
                            if (!fontSizeControl)
                            {
                                // Before the size, the checks run style, variant, weight, size. An
                                // identifier that fits none of them is dropped.
                                if (fontStyleValues.contains(ident))
                                {
                                    map.put("font-style", value);
                                }
                                else if (fontVariantValues.contains(ident))
                                {
                                    map.put("font-variant", value);
                                }
                                else if (fontWeightValues.contains(ident))
                                {
                                    map.put("font-weight", value);
                                }
                                else if (fontSizeValues.contains(ident))
                                {
                                    map.put("font-size", value);
                                    fontSizeControl = true;
                                }
                            }
                            else
                            {
                                // After the size, a line-height keyword goes to line-height and
                                // any other identifier becomes the family. With several family
                                // names, the last one wins.
                                if (lineHeightValues.contains(ident))
                                {
                                    map.put("line-height", value);
                                }
                                else
                                {
                                    map.put("font-family", value);
                                }
                            }
                        }

                        break;

                    // A type 17 value is copied to all six parts.
                    case 17:

                        map.put("font-style", value);
                        map.put("font-variant", value);
                        map.put("font-weight", value);
                        map.put("font-size", value);
                        map.put("line-height", value);
                        map.put("font-family", value);

                        break;

                    default:

                        // The first length or type 13 value is the size, and every later one is
                        // line-height. For "italic bold 12px/14px X", with italic, bold and X as
                        // identifiers: style italic, weight bold, size 12px, line-height 14px and
                        // family X, because the slash was already dropped.
                        if (value.isLength() || value.getValueType() == 13)
                        {
                            if (!fontSizeControl)
                            {
                                map.put("font-size", value);
                                fontSizeControl = true;
                            }
                            else
                            {
                                map.put("line-height", value);
                            }
                        }
                        else
                        {
                            // Other values before the size are dropped. After it they replace the
                            // family, so the last one wins.
                            if (fontSizeControl)
                            {
                                map.put("font-family", value);
                            }
                        }

                        break;
                }
            }

            return resolveShorthandList(result, map, important);
        }
        else if (name.equals("list-style"))
        {
            map.put("list-style-image", CSSValue.createIdent("none"));
            map.put("list-style-position", CSSValue.createIdent("outside"));
            map.put("list-style-type", CSSValue.createIdent("disc"));

            for (int i = 0; i < values.size(); i++)
            {
                CSSValue value = values.get(i);

                switch (value.getValueType())
                {
                    case 3:
                    case 5:

                        String ident = value.toStringCSS();

                        if (listStyleTypeValues.contains(ident))
                        {
                            map.put("list-style-type", value);
                        }
                        else if (listStylePositionValues.contains(ident))
                        {
                            map.put("list-style-position", value);
                        }
                        else if (listStyleImageValues.contains(ident))
                        {
                            map.put("list-style-image", value);
                        }

                        break;

                    case 6:

                        map.put("list-style-image", value);

                        break;

                    case 17:

                        map.put("list-style-image", value);
                        map.put("list-style-position", value);
                        map.put("list-style-type", value);

                        break;
                }
            }

            return resolveShorthandList(result, map, important);
        }
        else if (name.equals("margin"))
        {
            CSSValue leftValue, rightValue, topValue, bottomValue;
            leftValue = rightValue = topValue = bottomValue = null;

            switch (values.size())
            {
                case 1:

                    leftValue = values.get(0);
                    rightValue = leftValue;
                    topValue = leftValue;
                    bottomValue = leftValue;

                    break;

                case 2:

                    topValue = values.get(0);
                    bottomValue = topValue;
                    leftValue = values.get(1);
                    rightValue = leftValue;

                    break;

                case 3:

                    topValue = values.get(0);
                    leftValue = values.get(1);
                    rightValue = leftValue;
                    bottomValue = values.get(2);

                    break;

                default:

                    topValue = values.get(0);
                    rightValue = values.get(1);
                    bottomValue = values.get(2);
                    leftValue = values.get(3);

                    break;
            }

            map.put("margin-left", leftValue);
            map.put("margin-right", rightValue);
            map.put("margin-top", topValue);
            map.put("margin-bottom", bottomValue);

            return resolveShorthandList(result, map, important);
        }
        else if (name.equals("padding"))
        {
            CSSValue leftValue, rightValue, topValue, bottomValue;
            leftValue = rightValue = topValue = bottomValue = null;

            switch (values.size())
            {
                case 1:

                    leftValue = values.get(0);
                    rightValue = leftValue;
                    topValue = leftValue;
                    bottomValue = leftValue;

                    break;

                case 2:

                    topValue = values.get(0);
                    bottomValue = topValue;
                    leftValue = values.get(1);
                    rightValue = leftValue;

                    break;

                case 3:

                    topValue = values.get(0);
                    leftValue = values.get(1);
                    rightValue = leftValue;
                    bottomValue = values.get(2);

                    break;

                default:

                    topValue = values.get(0);
                    rightValue = values.get(1);
                    bottomValue = values.get(2);
                    leftValue = values.get(3);

                    break;
            }

            map.put("padding-left", leftValue);
            map.put("padding-right", rightValue);
            map.put("padding-top", topValue);
            map.put("padding-bottom", bottomValue);

            return resolveShorthandList(result, map, important);
        }
        else if (name.equals("font-family"))
        {
            map.put("font-family", CSSValue.createString("Times"));
            map.put(PropertyConstants.translateToName(207), CSSValue.createIdent("serif"));

            boolean fontFamilyControl = false;

            for (int i = 0; i < values.size(); i++)
            {
                CSSValue value = values.get(i);

                switch (value.getValueType())
                {
                    case 3:
                    case 5:

                        String ident = value.toStringCSS();

                        // A generic keyword always updates the generic property. Only sans-serif,
                        // serif and monospace also pick a concrete family, and only while no named
                        // family has been seen.
                        if (fontFamilyValues.contains(ident))
                        {
                            map.put(PropertyConstants.translateToName(207), CSSValue.createIdent(ident));

                            if (!fontFamilyControl)
                            {
                                if (ident.equals("sans-serif"))
                                {
                                    map.put("font-family", CSSValue.createString("Helvetica"));
                                }
                                else if (ident.equals("serif"))
                                {
                                    map.put("font-family", CSSValue.createString("Times"));
                                }
                                else if (ident.equals("monospace"))
                                {
                                    map.put("font-family", CSSValue.createString("Courier"));
                                }
                            }
                        }
                        else
                        {
                            // The first non-generic identifier becomes the concrete family and
                            // locks it. For "Arial, sans-serif", with both as identifiers:
                            // font-family Arial, and the generic set to sans-serif, while
                            // Helvetica is never used.
                            if (!fontFamilyControl)
                            {
                                map.put("font-family", value);
                                fontFamilyControl = true;
                            }
                        }

                        break;

                    // A type 17 value goes to both properties. Values of any type other than 3, 5
                    // and 17 are ignored here.
                    case 17:

                        map.put("font-family", value);
                        map.put(PropertyConstants.translateToName(207), value);

                        break;
                }
            }

            return resolveShorthandList(result, map, important);
        }
        else if (name.equals(PropertyConstants.translateToName(215)))
        {
            if (values.size() == 1)
            {
                // A single value is turned into text and parsed again as a full declaration, so
                // its structure comes from the parser rather than from here.
                CSSValue tabvalue = getCSSValueFromTabDescription(values.get(0).getAsString());

                map.put(name, tabvalue);

                return resolveShorthandList(result, map, important);
            }
            else
            {
                CSSListValue tabvalue = CSSValue.createList();
                CSSListValue equalValue;

                int k =0;

                // values are grouped in triples
                while (k < values.size())
                {
                    equalValue = CSSValue.createList();
                    equalValue.clear();
                    equalValue.add(values.get(k++));
                    equalValue.add(values.get(k++));
                    equalValue.add(values.get(k++));

                    tabvalue.add(equalValue);
                }

                map.put(name, tabvalue);

                return resolveShorthandList(result, map, important);
            }
        }
        else if (name.equals("white-space"))
        {
            // Only the first value is read, and its text is compared exactly, so any further
            // values are ignored.
            String aValue = values.get(0).toStringCSS();

            if (aValue.equals("normal"))
            {
                map.put(PropertyConstants.translateToName(261), CSSValue.createIdent("wrap"));
                map.put(PropertyConstants.translateToName(262), CSSValue.createIdent("auto"));
                map.put(PropertyConstants.translateToName(263), CSSValue.createIdent("ignore-if-surrounding-linefeed"));
                map.put(PropertyConstants.translateToName(260), CSSValue.createIdent("collapse"));
            }
            else if (aValue.equals("pre"))
            {
                map.put(PropertyConstants.translateToName(261), CSSValue.createIdent("no-wrap"));
                map.put(PropertyConstants.translateToName(262), CSSValue.createIdent("preserve"));
                map.put(PropertyConstants.translateToName(263), CSSValue.createIdent("preserve"));
                map.put(PropertyConstants.translateToName(260), CSSValue.createIdent("preserve"));
            }
            else if (aValue.equals("nowrap"))
            {
                map.put(PropertyConstants.translateToName(261), CSSValue.createIdent("no-wrap"));
                map.put(PropertyConstants.translateToName(262), CSSValue.createIdent("auto"));
                map.put(PropertyConstants.translateToName(263), CSSValue.createIdent("ignore-if-surrounding-linefeed"));
                map.put(PropertyConstants.translateToName(260), CSSValue.createIdent("collapse"));
            }
            else if (aValue.equals("pre-wrap"))
            {
                map.put(PropertyConstants.translateToName(261), CSSValue.createIdent("wrap"));
                map.put(PropertyConstants.translateToName(262), CSSValue.createIdent("preserve"));
                map.put(PropertyConstants.translateToName(263), CSSValue.createIdent("preserve"));
                map.put(PropertyConstants.translateToName(260), CSSValue.createIdent("preserve"));
            }
            else if (aValue.equals("pre-line"))
            {
                map.put(PropertyConstants.translateToName(261), CSSValue.createIdent("wrap"));
                map.put(PropertyConstants.translateToName(262), CSSValue.createIdent("preserve"));
                map.put(PropertyConstants.translateToName(263), CSSValue.createIdent("ignore-if-surrounding-linefeed"));
                map.put(PropertyConstants.translateToName(260), CSSValue.createIdent("collapse"));
            }
            else
            {
                // An unknown keyword is logged and then mapped exactly like "normal".
                logger.messageOverride(-172, "undefined value ''{0}'' for property 'white-space'; using 'normal'", aValue);

                map.put(PropertyConstants.translateToName(261), CSSValue.createIdent("wrap"));
                map.put(PropertyConstants.translateToName(262), CSSValue.createIdent("auto"));
                map.put(PropertyConstants.translateToName(263), CSSValue.createIdent("ignore-if-surrounding-linefeed"));
                map.put(PropertyConstants.translateToName(260), CSSValue.createIdent("collapse"));
            }
        }

        else if (name.equals("size"))
        {
            CSSValue paperWidth, paperHeight;

            switch (values.size())
            {
                case 1:

                    paperWidth = values.get(0);
                    paperHeight = values.get(0);

                    // A value of type 20 is replaced by alias 34 for the width and alias 35 for
                    // the height, so the two sides can differ even when they come from one value.
                    if (paperWidth.getValueType() == 20) {
                        paperWidth = CSSValue.createAlias(34);
                    }
                    
                    if (paperHeight.getValueType() == 20) {
                        paperHeight = CSSValue.createAlias(35);
                    }
                    
                    map.put(PropertyConstants.translateToName(297), paperWidth);
                    map.put(PropertyConstants.translateToName(298), paperHeight);

                    break;

                default:

                    paperWidth = values.get(0);
                    paperHeight = values.get(1);

                    if (paperWidth.getValueType() == 20) {
                        paperWidth = CSSValue.createAlias(34);
                    }
                    
                    if (paperHeight.getValueType() == 20) {
                        paperHeight = CSSValue.createAlias(35);
                    }

                    map.put(PropertyConstants.translateToName(297), paperWidth);
                    map.put(PropertyConstants.translateToName(298), paperHeight);

                    break;
            }
        }
        
        else
        {
            // Any other property is passed through under its lowercased name. Several values are
            // wrapped in one list value.
            if (values.size() > 1)
            {
                CSSListValue compVal = CSSValue.createList();

                for (int m = 0; m < values.size(); m++)
                {
                    compVal.add(values.get(m));
                }

                map.put(name, compVal);
            }
            else
            {
                map.put(name, values.get(0));
            }

            return resolveShorthandList(result, map, important);
        }

        // Reached by the white-space and size branches, which fill the map without returning
        // inside their blocks.
        return resolveShorthandList(result, map, important);
    }

    /**
     * Appends one CSSProperty per map entry to destList and returns that same list. HashMap
     * iteration order is unspecified, so the properties do not come out in the order they were
     * written. Each longhand appears once, with the last value put under its key.
     */
    private List<CSSProperty> resolveShorthandList(List<CSSProperty> destList, HashMap propertyMap, boolean important)
    {
        Iterator iterator;
        String key;
        CSSValue value;

        iterator = propertyMap.keySet().iterator();

        while (iterator.hasNext())
        {
            key = iterator.next().toString();
            value = (CSSValue)propertyMap.get(key);

            destList.add(new CSSProperty(key, value, important));
        }

        return destList;
    }

    /**
     * Wraps the description in a one-line declaration of the tab property, parses it with a new
     * parser from the owner engine, and returns the value of the first property of the first rule.
     * The owner engine must be set, and the text must parse to at least one declaration.
     */
    public CSSValue getCSSValueFromTabDescription(String tabdesc)
    {
        // The property name passes through makeValidCSS2Identifier so that the parser accepts it
        // as a declaration name.
        String propString = PropertyConstants.makeValidCSS2Identifier(PropertyConstants.translateToName(215));
        propString += ": " + tabdesc;

        CSSStylesheet cssstylesheet = ownerEngine.makeCSSParser().parseStyleDeclaration(propString);
        CSSProperty cssprop = cssstylesheet.getCSSRules().get(0).getPropertyList().get(0);

        CSSValue result = cssprop.getValue();

        return result;
    }

    /**
     * Expects a stack of Pair objects whose first element is the property name. A pair is kept
     * when the filter returns anything but null for that name; the returned string itself is not
     * used. Kept pairs are pushed in their original order onto a new stack, and the input stays
     * unchanged.
     */
    public static Stack filterProperties(Stack pList, CSSPropertyFilter filter)
    {
        Stack map = new Stack();
        Pair prop;
        String result;

        for (int i = 0; i < pList.size(); i++)
        {
            prop = (Pair)pList.elementAt(i);

            result = filter.filter(prop.first().toString());

            if (result != null)
            {
                map.push(prop);
            }
        }

        return map;
    }

    /**
     * Joins the pairs as "name: value; " in stack order. Each value is printed with the unit and
     * precision that precisions gives for that property's name.
     */
    public static String makePropertyStringFromStack(Stack pList, CSSUnitsMap precisions)
    {
        StringBuffer result = new StringBuffer();
        Pair prop;

        for (int i = 0; i < pList.size(); i++)
        {
            prop = (Pair)pList.elementAt(i);

            // The name goes through makeValidCSS2Identifier, so the output uses names a CSS parser
            // accepts.
            result.append(PropertyConstants.makeValidCSS2Identifier(prop.first().toString()));
            result.append(": ");

            result.append
            (
                    ((CSSValue)prop.second()).toPrettyStringCSS
                    (
                            precisions.getUnitId(prop.first().toString()),
                            precisions.getUnitPrecision(prop.first().toString())
                    )
            );

            result.append("; ");
        }

        // Trimming removes only the space after the last semicolon. Two pairs give "a: 1; b: 2;",
        // and an empty stack gives "".
        String resultString = result.toString();
        return resultString.trim();
    }

    public final void setParsingMode(int mode)
    {
        parsingMode = mode;
    }

    /**
     * Returns the stylesheet's own rule collection, which keeps growing as endSelector adds rules.
     */
    public CSSRules getCSSRules()
    {
        return stylesheet.getCSSRules();
    }

    /**
     * Returns the block currently being filled. After endSelector it is still the last block,
     * until the next startSelector replaces it.
     */
    public final CSSProperties getCSSProperties()
    {
        return properties;
    }
}
