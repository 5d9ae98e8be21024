package de.lanrovia.downcast.rtflib;

/**
 * Whitespace policy of the RTF builder: RTFLibSAX reports each element start and end and hands
 * every text node, with its data wiped, to text(), which sets the node's content.
 */
public interface WhiteSpaceHandler
{
    /**
     * an element starts; type is its CSS display value ("inline", "block", ...), the other
     * arguments are the element's white-space related property values (null if not set).
     */
    public void startElement(String type, String namespaceURI, String localName, String name, String atts);

    /**
     * the element opened last ends.
     */
    public void endElement();

    /**
     * sets the content of node from the text as it appeared in the source.
     */
    public void text(RTFOText node, String text);
}
