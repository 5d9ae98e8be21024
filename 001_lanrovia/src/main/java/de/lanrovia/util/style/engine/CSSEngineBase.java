package de.lanrovia.util.style.engine;

import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.style.CSSSelector;
import de.lanrovia.util.style.engine.components.CSSRule;
import de.lanrovia.util.style.engine.components.CSSStylesheet;
import de.lanrovia.util.style.engine.handlers.ExtendedHandler;

import java.io.IOException;
import java.io.StringReader;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.Parser;
import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SelectorList;
import org.w3c.css.sac.helpers.ParserFactory;

/**
 * Parses stylesheets and declarations with a SAC parser into the rules of its handler. The SAC
 * parser is the class named by the system property "org.w3c.css.sac.parser", by default the CSS
 * 2.1 parser of the cssparser library.
 */
public class CSSEngineBase
{
    public static final String kDefaultSACParser = "com.steadystate.css.parser.SACParserCSS21";

    private ExtendedHandler handler;

    public CSSEngineBase()
    {
        handler = new ExtendedHandler()
        {
            // the SAC parser's selectors become CSSSelectors
            public void endSelector(SelectorList selectors)
            {
                super.endSelector(new SelectorArray(selectors));
            }

            // a page rule is kept as a rule with a page selector
            public void startPage(String name, String pseudoPage)
            {
                startSelector(null);
            }

            public void endPage(String name, String pseudoPage)
            {
                CSSSelector page = new CSSSelector();
                page.setPageRuleName(name != null ? name : (pseudoPage != null ? pseudoPage : ""));
                super.endSelector(new SelectorArray(page));
            }
        };
        handler.setOwnerEngine(this);
    }

    public ExtendedHandler getHandler()
    {
        return handler;
    }

    public static Parser newParserInstance() throws ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        if (System.getProperty("org.w3c.css.sac.parser") == null)
        {
            System.setProperty("org.w3c.css.sac.parser", kDefaultSACParser);
        }
        return new ParserFactory().makeParser();
    }

    /**
     * Adds the rules of the stylesheet to those of the handler, after the rules parsed before.
     */
    public void parseStylesheet(InputProxy source) throws Exception
    {
        InputSource input = new InputSource(source.getCharacterStream());
        input.setURI(source.getSystemId());
        handler.errorContext = input.getURI();
        Parser parser = newParserInstance();
        parser.setDocumentHandler(handler);
        parser.setErrorHandler(handler);
        parser.parseStyleSheet(input);
    }

    /**
     * A new engine for parsing on its own.
     */
    public CSSEngineBase makeCSSParser()
    {
        return new CSSEngineBase();
    }

    /**
     * Parses declarations like those of a style attribute ("color: red; margin: 0") into a
     * stylesheet with one rule that has no selector.
     */
    public CSSStylesheet parseStyleDeclaration(String declaration)
    {
        handler.startSelector(null);
        handler.errorContext = declaration;
        try
        {
            Parser parser = newParserInstance();
            parser.setDocumentHandler(handler);
            parser.setErrorHandler(handler);
            parser.parseStyleDeclaration(new InputSource(new StringReader(declaration)));
        }
        catch (IOException | ReflectiveOperationException e)
        {
            throw new CSSException(e);
        }
        CSSStylesheet result = new CSSStylesheet();
        result.getCSSRules().add(new CSSRule(null, handler.getCSSProperties()));
        return result;
    }

    private static class SelectorArray implements SelectorList
    {
        private Selector[] items;

        SelectorArray(Selector page)
        {
            items = new Selector[] { page };
        }

        SelectorArray(SelectorList selectors)
        {
            items = new Selector[selectors.getLength()];
            for (int i = 0; i < items.length; i++)
            {
                items[i] = new CSSSelector(selectors.item(i));
            }
        }

        public int getLength()
        {
            return items.length;
        }

        public Selector item(int index)
        {
            return items[index];
        }
    }
}
