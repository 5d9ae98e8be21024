/*
 * Walks the tree and looks for paragraphs and inlines whose style id the RTF import module lists
 * as literal. Every text node below such an element becomes a CDATA section, and the element is
 * then unwrapped: its children move in front of it and it is removed. Literal mode is held in the
 * module between enterLiteralStyle and exitLiteralStyle around the child walk, so text nodes read
 * isInLiteralStyle when visited. run proceeds only for an RtfImporter module.
 */
package de.lanrovia.upcast.treeprocessors;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.IntegerCache;
import de.lanrovia.util.UpcastException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class LiteralStyleWalker extends TreeProcessor
{
    /**
     * Set by run; while it is null, processNode returns at once.
     */
    private RtfImporter literalModule = null;

    public LiteralStyleWalker(Pipeline upcast, RtfImporter module, DomHelper styleResolver)
    {
        super(upcast, module, styleResolver);
    }

    @Override
    public boolean run() throws UpcastException
    {
        // only run for the RTF import module
        if(this.module instanceof RtfImporter)
        {
            this.literalModule = (RtfImporter)this.module;
        }
        else
        {
            // Returning false here means no node is visited for other module types.
            return false;
        }

        return super.run();
    }

    @Override
    protected void processNode(Node node) throws UpcastException
    {
        if( this.literalModule == null ) { return; }

        switch(node.getNodeType()) {
            case Node.ELEMENT_NODE:
                Element e = (Element)node;
                DomHelper docDriver=this.getStyleResolver();
                String nodename = docDriver.getInternalName(e);
                int pId = 0, cId = 10;

                if (nodename.equals("par"))
                {
                    // The id is read with readParagraphId(true); a result of -1 is mapped to 0
                    // before the set lookup.
                    pId = this.getUpcast().getDomHelper().getUserInfo(node).getParagraphStyle().readParagraphId(true);

                    if (pId == -1) pId = 0;

                    if (this.literalModule.getLiteralParagraphStyleIds().contains(IntegerCache.valueOf(pId)))
                    {
                        // Children are processed between enter and exit, so their text is already
                        // converted when the element is unwrapped.
                        this.literalModule.enterLiteralStyle();
                        this.processChildren(node);
                        this.literalModule.exitLiteralStyle();

                        // Children are moved in order to just before the paragraph, then the empty
                        // paragraph is removed; getParentNode is used without a check, so the
                        // paragraph must have a parent.
                        while (node.getFirstChild() != null)
                        {
                            Node tmp = node.removeChild(node.getFirstChild());
                            node.getParentNode().insertBefore(tmp, node);
                        }

                        node.getParentNode().removeChild(node);
                    }
                    else
                    {
                        this.processChildren(node);
                    }
                }
                else if (nodename.equals("inline"))
                {
                    try {
                        // If reading the character id throws, the default 10 is used for the
                        // lookup.
                        cId = this.getUpcast().getDomHelper().getUserInfo(node).getCharacterStyle().readCharacterId(true);
                    } catch (Exception ex)
                    {
                        cId = 10;
                    }

                    if(this.literalModule.getLiteralCharacterStyleIds().contains(IntegerCache.valueOf(cId)))
                    {
                        this.literalModule.enterLiteralStyle();
                        this.processChildren(node);
                        this.literalModule.exitLiteralStyle();

                        // The same unwrapping as for paragraphs, with the parent cast to Element.
                        Element parent = (Element) node.getParentNode();
                        while (node.getFirstChild() != null)
                            parent.insertBefore(node.removeChild(node.getFirstChild()), node);

                        parent.removeChild(node);
                    }
                    else
                    {
                        this.processChildren(node);
                    }
                }
                else
                {
                    this.processChildren(node);
                }
                break;

            case Node.CDATA_SECTION_NODE:
                // CDATA sections are left as they are, so converted text is not wrapped again.
                break;

            case Node.TEXT_NODE:
                if(this.literalModule.isInLiteralStyle())
                {
                    // The text's data goes into a new CDATA section that takes the text node's
                    // place in its parent.
                    CDATASection cdata = this.styleResolver.createCDataNode(((Text)node).getData());
                    node.getParentNode().replaceChild(cdata, node);
                }
                break;

            default:
                this.processChildren(node);
                break;
        }
    }
}
