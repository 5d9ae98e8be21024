package de.lanrovia.util.markup;

/**
 * A listener that also takes informational messages (xsl:message); the InfoListener under the name the callers use.
 */
public interface MarkupMessageListener extends InfoListener
{
}
