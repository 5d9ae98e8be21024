package de.lanrovia.downcast.rtflib;

/**
 * Whitespace handler that keeps all text as it stands in the source.
 */
public class NoopWhiteSpaceHandler
    implements WhiteSpaceHandler
{
    public void startElement(String type, String namespaceURI, String localName, String name, String atts)
    {
    }

    public void endElement()
    {
    }

    public void text(RTFOText node, String text)
    {
        node.setText(text);
    }
}
