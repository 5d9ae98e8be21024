/*
 * Unwraps each par and inline element whose style id the importer lists as literal, after first
 * walking its contents in the importer's literal state so that each text node beneath it is
 * replaced by a CDATA section with the same data. run stores the importer and starts the walk only
 * when it is non-null; visit does nothing otherwise.
 */
package de.lanrovia.upcast.treeprocess;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.IntegerFactory;
import de.lanrovia.util.UpcastException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/** Small tree process that unwraps paragraphs and inlines with literal styles and turns their text into CDATA sections. */
public class LiteralStyleProcessor extends TreeProcessor
{
	private RtfImporter importer2 = null;
	
	public LiteralStyleProcessor(Pipeline pipeline, RtfImporter importer, UpcastDocument doc)
	{
		super(pipeline, importer, doc);
	}

	public boolean run() throws UpcastException
	{
		if(importer instanceof RtfImporter)
		{
			this.importer2 = (RtfImporter)importer;
			return super.run();
		}
		else
		{
			return false;
		}
	}

	protected void visit(Node n) throws UpcastException
	{
		if(this.importer2 == null) return;
		switch(n.getNodeType())
		{
			case Node.ELEMENT_NODE:
			{
				Element e = (Element)n;
				
				String elemName = UpcastDocument.getUpcastNodeName(e);
				if(elemName.equals("par"))
				{
					int styleId = getPipeline().getUpcastDocument().getStyleInfo(n).getParagraphStyle().getParagraphStyleId(true);
					// A paragraph style id of -1 is looked up as 0.
					if(styleId == -1) styleId = 0;
					if(this.importer2.getLiteralParagraphStyleIds().contains(IntegerFactory.valueOf(styleId)))
					{
						this.importer2.enterLiteralStyle();
						this.visitChildren(n);
						this.importer2.exitLiteralStyle();
						// Children are converted before they are lifted out, and since the par is
						// then removed the base class walk resumes at its cached next sibling, so
						// the lifted children are not visited again outside the literal state.
						while(n.getFirstChild() != null)
						{
							Node dep = n.removeChild(n.getFirstChild());
							n.getParentNode().insertBefore(dep, n);
						}
						n.getParentNode().removeChild(n);
					}
					else
					{
						this.visitChildren(n);
					}
				}
				else if(elemName.equals("inline"))
				{
					int styleId;
					try
					{
						styleId = getPipeline().getUpcastDocument().getStyleInfo(n).getCharacterStyle().getCharacterStyleId(true);
					}
					catch(Exception ex)
					{
						// Any failure reading the character style id falls back to looking up id
						// 10.
						styleId = 10;
					}
					if(this.importer2.getLiteralCharacterStyleIds().contains(IntegerFactory.valueOf(styleId)))
					{
						this.importer2.enterLiteralStyle();
						this.visitChildren(n);
						this.importer2.exitLiteralStyle();
						Element parent = (Element)(Element)n.getParentNode();
						while(n.getFirstChild() != null)
						{
							Node dep = n.removeChild(n.getFirstChild());
							parent.insertBefore(dep, n);
						}
						parent.removeChild(n);
				   }
					else
					{
						this.visitChildren(n);
					}
				}
				else
				{
					this.visitChildren(n);
				}
				break;
			}
			case Node.TEXT_NODE:
			{
				// Outside a literal element text is left as is; a replaced text node loses its
				// parent, so the walk continues with the cached sibling.
				if(this.importer2.isInLiteralStyle())
				{
					// textnodes have to go into CDATA sections...
					CDATASection w = document.createCDATASection(((Text)n).getData());
					n.getParentNode().replaceChild(w, n);
				}
				break;
			}
			case Node.CDATA_SECTION_NODE:
			{
				break;
			}
			default:
			{
				this.visitChildren(n);
				break;
			}
		}
	}
}
