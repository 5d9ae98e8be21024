/*
 * Wraps the rule list that parseStyleDeclaration fills with its one rule.
 */
package de.lanrovia.util.style.engine.components;

/**
 * A parsed stylesheet.
 */
public class CSSStylesheet
{
    private CSSRules rules = new CSSRules();

    public CSSRules getCSSRules()
    {
        return rules;
    }
}
