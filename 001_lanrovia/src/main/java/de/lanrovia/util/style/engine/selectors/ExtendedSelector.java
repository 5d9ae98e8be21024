package de.lanrovia.util.style.engine.selectors;

import org.w3c.css.sac.Selector;

/**
 * A selector as the engine keeps it in its rules; {@link de.lanrovia.util.style.CSSSelector} is
 * the one in use.
 */
public abstract class ExtendedSelector implements Selector
{
}
