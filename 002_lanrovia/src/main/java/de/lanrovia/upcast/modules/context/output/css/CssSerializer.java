package de.lanrovia.upcast.modules.context.output.css;

import de.lanrovia.upcast.modules.impl.util.css.CSSSerializer;

import org.xml.sax.ContentHandler;

/**
 * The CSS-to-XML serializer of the CSS exporter; the same as {@link CSSSerializer}.
 */
public class CssSerializer extends CSSSerializer
{
    public CssSerializer(ContentHandler out)
    {
        super(out);
    }
}
