/*
 * Turns the callbacks of a SAC CSS parser into SAX events on the given ContentHandler, building
 * the XML stylesheet tree one callback at a time. Each paired SAC callback (media, page,
 * font-face, selector) opens an element in its start method and closes it in its end method, so
 * the output nests exactly as the parser calls them; startDocument must come first and endDocument
 * last. SAX errors are rethrown as CSSException, the only exception the SAC handler methods may
 * throw. Property values are turned back into CSS text by value().
 */
package de.lanrovia.upcast.modules.impl.util.css;

import de.lanrovia.util.style.val.CSSValue;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.DocumentHandler;
import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.LexicalUnit;
import org.w3c.css.sac.SACMediaList;
import org.w3c.css.sac.SelectorList;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes the stylesheet a SAC parser reads as XML in the cssx namespace:
 * &lt;cssx:css-stylesheet&gt; holds cssx:import, cssx:namespace, cssx:media, cssx:page,
 * cssx:font-face and cssx:rule elements; each rule has a "selector" attribute and one
 * &lt;cssx:property name="..." value="..."/&gt; per declaration, with important="true" for
 * "!important".
 */
public class CSSSerializer implements DocumentHandler
{
    public static final String kNamespace = "http://www.infinity-loop.de/namespace/cssx";
    public static final String kPrefix = "cssx";

    private ContentHandler out;

    public CSSSerializer(ContentHandler out)
    {
        this.out = out;
    }

    /**
     * attributes holds name/value pairs, so its length must be even; a pair whose value is null is
     * skipped, e.g. {"prefix", null, "uri", "u"} gives only uri="u". Attributes have no namespace.
     */
    private void start(String name, String[] attributes)
    {
        AttributesImpl atts = new AttributesImpl();
        for (int i = 0; i < attributes.length; i += 2)
        {
            if (attributes[i + 1] != null)
            {
                atts.addAttribute("", attributes[i], attributes[i], "CDATA", attributes[i + 1]);
            }
        }
        try
        {
            out.startElement(kNamespace, name, kPrefix + ":" + name, atts);
        }
        catch (SAXException e)
        {
            // The SAX error is wrapped so that it passes through the parser's call as a
            // CSSException.
            throw new CSSException(e);
        }
    }

    private void end(String name)
    {
        try
        {
            out.endElement(kNamespace, name, kPrefix + ":" + name);
        }
        catch (SAXException e)
        {
            throw new CSSException(e);
        }
    }

    /**
     * Items are joined with ", ", e.g. screen and print give "screen, print"; a null list gives
     * "", so the attribute is still written, but empty.
     */
    private static String media(SACMediaList media)
    {
        StringBuffer result = new StringBuffer();
        for (int i = 0; media != null && i < media.getLength(); i++)
        {
            result.append(i > 0 ? ", " : "").append(media.item(i));
        }
        return result.toString();
    }

    /**
     * The CSS text of a value, e.g. "12pt/14pt Arial, sans-serif".
     */
    private static String value(LexicalUnit lu, String property)
    {
        StringBuffer result = new StringBuffer();
        // Tokens are separated by one space, except after a slash: for 12pt / 14pt Arial ,
        // sans-serif the comma and slash are appended bare, then each following token adds a space
        // unless the text ends in "/", giving "12pt/14pt Arial, sans-serif".
        for (; lu != null; lu = lu.getNextLexicalUnit())
        {
            switch (lu.getLexicalUnitType())
            {
                case LexicalUnit.SAC_OPERATOR_COMMA:
                    result.append(",");
                    break;
                case LexicalUnit.SAC_OPERATOR_SLASH:
                    result.append("/");
                    break;
                case LexicalUnit.SAC_FUNCTION:
                case LexicalUnit.SAC_COUNTER_FUNCTION:
                case LexicalUnit.SAC_COUNTERS_FUNCTION:
                case LexicalUnit.SAC_RECT_FUNCTION:
                case LexicalUnit.SAC_ATTR:
                case LexicalUnit.SAC_UNICODERANGE:
                    // Functions, attr(), and unicode ranges keep the parser's own text instead of
                    // going through CSSValue.
                    result.append(result.length() > 0 && !result.toString().endsWith("/") ? " " : "").append(lu.toString());
                    break;
                default:
                    // The property name is passed so that the value is read as that property
                    // expects.
                    result.append(result.length() > 0 && !result.toString().endsWith("/") ? " " : "").append(CSSValue.createFromLexicalUnit(lu, property).toStringCSS());
            }
        }
        return result.toString();
    }

    public void startDocument(InputSource source)
    {
        try
        {
            out.startDocument();
            // The prefix is mapped before the root element starts, so it is declared on the root.
            out.startPrefixMapping(kPrefix, kNamespace);
        }
        catch (SAXException e)
        {
            throw new CSSException(e);
        }
        start("css-stylesheet", new String[0]);
    }

    public void endDocument(InputSource source)
    {
        // The root closes before the mapping ends, reversing the order of startDocument.
        end("css-stylesheet");
        try
        {
            out.endPrefixMapping(kPrefix);
            out.endDocument();
        }
        catch (SAXException e)
        {
            throw new CSSException(e);
        }
    }

    public void comment(String text)
    {
        // comments are not written
    }

    public void ignorableAtRule(String atRule)
    {
        // unknown at-rules are not written
    }

    public void namespaceDeclaration(String prefix, String uri)
    {
        start("namespace", new String[] { "prefix", prefix, "uri", uri });
        end("namespace");
    }

    public void importStyle(String uri, SACMediaList media, String defaultNamespaceURI)
    {
        start("import", new String[] { "href", uri, "media", media(media) });
        end("import");
    }

    public void startMedia(SACMediaList media)
    {
        // The media element stays open until endMedia, so the rules reported in between become its
        // children.
        start("media", new String[] { "media", media(media) });
    }

    public void endMedia(SACMediaList media)
    {
        end("media");
    }

    public void startPage(String name, String pseudoPage)
    {
        // A page without a name or pseudo-page has null for it, so that attribute is left out.
        start("page", new String[] { "name", name, "pseudo-page", pseudoPage });
    }

    public void endPage(String name, String pseudoPage)
    {
        end("page");
    }

    public void startFontFace()
    {
        start("font-face", new String[0]);
    }

    public void endFontFace()
    {
        end("font-face");
    }

    public void startSelector(SelectorList selectors)
    {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < selectors.getLength(); i++)
        {
            text.append(i > 0 ? ", " : "").append(selectors.item(i));
        }
        start("rule", new String[] { "selector", text.toString() });
    }

    public void endSelector(SelectorList selectors)
    {
        end("rule");
    }

    public void property(String name, LexicalUnit value, boolean important)
    {
        // important is null unless set, so the attribute appears only for !important declarations.
        start("property", new String[] { "name", name, "value", value(value, name), "important", important ? "true" : null });
        end("property");
    }
}
