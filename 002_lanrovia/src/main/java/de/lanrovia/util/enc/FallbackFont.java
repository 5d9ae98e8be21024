package de.lanrovia.util.enc;

/**
 * The font that UnicodeEncodingConverter.findDefiningFont falls back to; it is named there and has no members of
 * its own.
 */
public interface FallbackFont {
}
