package de.lanrovia.upcast.treeprocessors;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.upcast.rtf.RtfStyle;
import de.lanrovia.upcast.c.d.namespace.QualifiedNameList;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.markup.XMLTools;
import de.lanrovia.util.style.CSSProperties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class PagebreakTreeprocessor extends TreeProcessor
{

	private static final String objectReplacementMarker =
		new Character('\ufffc').toString();

	private RtfImporter module2 = null;

	public PagebreakTreeprocessor(Pipeline pp, RtfImporter m, DomHelper h) {
		super(pp, m, h);

	}

	@Override
	public boolean run() throws UpcastException {
		getLogger().verbose("running pagebreak handler/optimizer");

		if(!(module instanceof RtfImporter))
			return false;

		module2 = (RtfImporter) module;

		return super.run();
	}


	@Override
	protected void processNode(Node node) throws UpcastException
	{
		if(module2 == null)
			return;

        switch (node.getNodeType())
        {
            case Node.ELEMENT_NODE:
                Element el = (Element) node;
                
                String sType = getStyleResolver().getInternalName(el);
                if (   sType.equals("inline")
                    || sType.equals("gentext")
                    || sType.equals("part")
                    || sType.equals("item")
                    || sType.equals("document")
                    || sType.equals("row")
                    || sType.equals("cell"))
                {
                    processChildren(node);
                }
                else
                {
                    // process "own" FF's only
                    Text textNode = XMLTools.findFirstTextNodeStartingWith(el, new Character('\u000c').toString(), 
                                                                           new QualifiedNameList().addAllInternal(new String[] {"floater", "choicelist"}));

                    RtfStyle rtfCharProps = null;
                    RtfStyle rtfDynamic = null;

                    if (textNode != null)
                    {                                                
                        rtfCharProps = getStyleResolver().getUserInfo(el).getCharacterStyle();
                        rtfDynamic = getStyleResolver().getUserInfo(el).getParagraphStyle();

                        if (rtfDynamic == null)
                        {
                            rtfDynamic = new RtfStyle(getModule());
                            getStyleResolver().getUserInfo(el).setParagraphStyle(rtfDynamic);
                        }

                        if (rtfCharProps == null)
                        {
                            rtfCharProps = new RtfStyle(getModule());
                            getStyleResolver().getUserInfo(el).setCharacterStyle(rtfCharProps);
                        }

                        if (getModule().getParameterBoolean("UseCSSForPagebreaks", false))
                        {
                            rtfDynamic.putString(
                                rtfDynamic.getParagraphProps(),
                                CSSProperties.translateToName(53),
                                "always");
                            rtfCharProps.putString(
                                rtfCharProps.getParagraphProps(),
                                CSSProperties.translateToName(53),
                                "always");

                            textNode.setData(objectReplacementMarker + textNode.getData().substring(1));
                        }
                        else
                        {
                            node.getParentNode().insertBefore(getStyleResolver().createElement("http://www.infinity-loop.de/namespace/2006/upcast-internal", "pagebreak"), node);
                            textNode.setData(objectReplacementMarker + textNode.getData().substring(1));
                        }
                    }

                    processChildren(node);

                    if (textNode != null)
                    {
                        while (textNode.getData().startsWith(objectReplacementMarker))
                            textNode.setData(textNode.getData().substring(1));
                    }

                }
                break;
            default:
            	processChildren(node);
		}
		
		
	}
}
