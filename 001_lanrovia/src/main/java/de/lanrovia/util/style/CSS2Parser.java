package de.lanrovia.util.style;

import de.lanrovia.util.Pair;
import de.lanrovia.util.inout.InputProxy;
import de.lanrovia.util.style.engine.CSSEngineBase;
import de.lanrovia.util.style.engine.components.CSSProperties;
import de.lanrovia.util.style.engine.components.CSSProperty;
import de.lanrovia.util.style.engine.components.CSSRule;
import de.lanrovia.util.style.engine.components.CSSRules;
import de.lanrovia.util.style.engine.handlers.ExtendedHandler;
import de.lanrovia.util.style.val.CSSValue;

import java.util.Stack;

import org.w3c.css.sac.Parser;

/**
 * Parses CSS into rules and declarations as the converters use them: a stylesheet gives a Stack
 * of Pair(CSSSelector, declarations), declarations are a Stack of Pair(property name, CSSValue) in
 * their order, shorthands already split into their properties.
 */
public class CSS2Parser
{
    private CSSEngineBase engine = new CSSEngineBase();

    /**
     * Only @media blocks and imports for one of the media added are parsed; with none added, all.
     */
    public void addMediaFilter(String medium)
    {
        engine.getHandler().addMediaFilter(medium);
    }

    /**
     * @return the rules of this stylesheet and of those parsed before with this parser, in their
     *         order
     */
    public Stack parseStylesheet(InputProxy source) throws Exception
    {
        engine.parseStylesheet(source);
        Stack result = new Stack();
        CSSRules rules = engine.getHandler().getCSSRules();
        for (int i = 0; i < rules.size(); i++)
        {
            CSSRule rule = rules.get(i);
            result.push(new Pair(rule.getSelector(), toStack(rule.getPropertyList())));
        }
        return result;
    }

    /**
     * Parses declarations like those of a style attribute, e.g. "color: red; margin: 0".
     */
    public Stack parsePropertyList(String declarations)
    {
        return toStack(engine.parseStyleDeclaration(declarations).getCSSRules().get(0).getPropertyList());
    }

    /**
     * The errors of the parses so far, or null if there were none.
     */
    public Stack getErrors()
    {
        return engine.getHandler().getErrors();
    }

    private static Stack toStack(CSSProperties properties)
    {
        Stack result = new Stack();
        for (int i = 0; i < properties.size(); i++)
        {
            CSSProperty property = properties.get(i);
            result.push(new Pair(property.getName(), property.getValue()));
        }
        return result;
    }

    /**
     * The value of a tab stop description such as "left blank 0tw".
     */
    public static CSSValue getCSSValueFromTabDescription(String description)
    {
        return new CSSEngineBase().getHandler().getCSSValueFromTabDescription(description);
    }

    public static Stack filterProperties(Stack properties, CSSPropertyFilter filter)
    {
        return ExtendedHandler.filterProperties(properties, filter);
    }

    public static String makePropertyStringFromStack(Stack properties, CSSUnitsMap units)
    {
        return ExtendedHandler.makePropertyStringFromStack(properties, units);
    }

    /**
     * The declarations that pass the filter, written as "name: value;" with their own units.
     */
    public static String filterPropertyString(String declarations, CSSPropertyFilter filter)
    {
        return makePropertyStringFromStack(filterProperties(new CSS2Parser().parsePropertyList(declarations), filter), new CSSUnitsMap());
    }

    public static Parser newParserInstance() throws ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        return CSSEngineBase.newParserInstance();
    }
}
