package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XmlPartDest is responsible for all types of document parts, according to
 * the type field, different types of parts are supported.
 */
public class XmlPartDest
    extends RtfHandler
{

  // The type of part
  int partType;
  // The generated XML-Node.
  Element currentElement;


  /**
   * Creates a new part without setting up a part type.
   *
   * @param h The parent handler.
   * @param lc The layout context.
   * @param n The node this part is attached to.
   */
  public XmlPartDest(RtfHandler h, LayoutContext lc, Node n)
  {
    super(h, lc, n);
    // No element is created here, so currentElement stays null and partType keeps its default 0.
    depth = 0;
  }


  public XmlPartDest(RtfHandler h, LayoutContext lc, Node n, int type)
  {
    super(h, lc, n);

    // Passing null makes the default branch create a new "floater" element.
    initPart(h, lc, n, type, null);
  }


  public XmlPartDest(RtfHandler h, LayoutContext lc, Node n, int type, Element xmlNode)
  {
    super(h, lc, n);
    initPart(h, lc, n, type, xmlNode);
  }


  // Creates the part element according to the part type and appends it to the current node.
  private void initPart(RtfHandler h, LayoutContext lc, Node n, int type, Element xmlNode)
  {
    try
    {
      partType = type;
      String uri = "http://www.infinity-loop.de/namespace/2006/upcast-internal";
      // Type 0 makes "document" and type 5 makes "part" with an empty style. Both ignore a passed
      // element. Any other type uses the passed element or a new "floater" and records the type as
      // an attribute, for example type 3 gives subdoctype="3".
      switch (partType)
      {
        case 0:
          xmlNode = getConfig().createElement(uri, "document");
          // currentNode moves to the new element, so later content nests inside it.
          currentNode = currentNode.appendChild(xmlNode);
          break;
        case 5:
          xmlNode = getConfig().createElement(uri, "part");
          getModule().getXNode(xmlNode).setCharacterStyle(new RtfStyle(getModule()));
          currentNode = currentNode.appendChild(xmlNode);
          break;
        default:
          if (xmlNode == null)
          {
            xmlNode = getConfig().createElement(uri, "floater");
          }
          getConfig().setInternalAttribute(xmlNode, "subdoctype", Integer.toString(partType));
          currentNode = currentNode.appendChild(xmlNode);
          break;
      }

      // Part types 16 and 17 keep their depth.
      if (partType == 16 || partType == 17)
        ;
      else
        depth = 0;

      currentElement = xmlNode;

      return;
    }
    catch (UpcastException e)
    {
      throw new IllegalStateException("could not create part element of type " + type, e);
    }
  }


  /**
   * Sets an attribute at the root XmlElement of this part.
   *
   * @param name The attribute name.
   * @param value The attribute value.
   */
  public void setAttribute(String name, String value)
  {
    getConfig().setInternalAttribute(currentElement, name, value);
  }


  /**
   * Adds style information to the part's root element.
   *
   * @param p The RtfStyle to write out.
   */
  public void writePart(RtfStyle p)
      throws UpcastException
  {
    getModule().getXNode(currentElement).addStyle(p);
  }


  /**
   * Runs an inline styler over the current node.
   *
   * @return the result of the inline styler
   */
  @Override
  public boolean shouldEnd()
  {
    // A new InlineStyler is built over currentNode on every call.
    return new InlineStyler(this, getContext(), currentNode).shouldEnd();
  }


  /**
   * Handles incoming parser commands.
   *
   * @param command The parser command code.
   * @param parameter The command parameter.
   * @param value The command value.
   */
  @Override
  public void handleCommand(int command, Object parameter, Object value)
  {
    switch (command)
    {
      case 3:
        // The styler runs before the active handler is flushed.
        new InlineStyler(this, getContext(), currentNode).shouldEnd();
        getContext().flush();
        break;
      default:
        super.handleCommand(command, parameter, value);
        break;
    }
  }


  @Override
  public void finish()
  {
    if (getPartType() == 2)
    {
    }
    super.finish();
    // Cleared after finishing, so setAttribute and writePart afterwards work on a null element.
    currentElement = null;
  }


  public int getPartType()
  {
    return partType;
  }

}
