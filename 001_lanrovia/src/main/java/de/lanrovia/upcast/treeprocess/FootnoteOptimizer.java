package de.lanrovia.upcast.treeprocess;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.upcast.rtf.RTFStyle;
import de.lanrovia.upcast.util.namespace.QualifiedName;
import de.lanrovia.util.Pair;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.markup.XMLTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Takes the bogyy footnote structure from import and
 * tries to turn it into meaningful stuff.
 */
public class FootnoteOptimizer extends TreeProcessor
{
	/** Helper class that groups together inline elements that
	 * reference a particular target.
	 */
	private class FootnoteGroup extends Pair<ArrayList<Element>, Element>
	{
		public FootnoteGroup()
		{
		}

		public void addElement(Element e)
		{
			if(first() == null)
				setFirst(new ArrayList<Element>());
			first().add(e);
		}

		public void setTarget(Element e)
		{
			setSecond(e);
		}

		public Element getTarget()
		{
			return second();
		}

		public ArrayList<Element> getElements()
		{
			return first();
		}
	}

	private RtfImporter rtfImporter = null;
	/**
	 * Key is component 0 of an inline's mangled _ref; every inline with that key joins one group.
	 */
	private HashMap<String, FootnoteGroup> footnotes = new HashMap<String, FootnoteGroup>();
	private int phase = 0;
	private ArrayList<Element> markedForDeletion = new ArrayList<Element>();
	
	public FootnoteOptimizer(Pipeline p, RtfImporter i, UpcastDocument d)
	{
		super(p,i,d);
	}

	/** Run the "optimizer". */
	public boolean run() throws UpcastException
	{
		this.getLogger().verbose("running footnote optimizer");
		// find all inline elements with a _ref style
		if(importer instanceof RtfImporter)
		{
			// The field is declared RtfImporter, so this fails only for a null importer.
			this.rtfImporter = (RtfImporter)importer;
		}
		else
			return false;
		
		// make two passes:
		// one: run and create groups
		// two: set targets
		phase = 1;
		// Phase 1 must cover the whole tree first: a target can precede its references, and phase
		// 2 links only ids already collected.
		super.run();
		phase = 2;
		super.run();
		// remove all target markers marked for deletion
		for(int i=0; i<markedForDeletion.size(); i++)
		{
			try
			{
				XMLTools.removeNodeOnly((Node)markedForDeletion.get(i));
			}
			catch(Exception e)
			{
				this.getLogger().warn("FootnoteRefProcessor: could not delete node marked for deletion [" + e.getMessage() + "]");
			}
		}
		// set the _ref for all references to match the correct target
		Iterator itGroups = footnotes.values().iterator();
		while(itGroups.hasNext())
		{
			FootnoteGroup gr = (FootnoteGroup)itGroups.next();
			Iterator itElements = gr.getElements().iterator();
			while(itElements.hasNext())
			{
				Element thisInline = (Element)itElements.next();
				RTFStyle rs = this.getPipeline().getUpcastDocument().getStyleInfo(thisInline).getCharacterStyle();
				String refId = rs.getStringProperty(rs.getCharacterProperties(), "_ref");
				// A group with no target is reported once per referencing inline, and its _ref is
				// left as is.
				if(gr.getTarget() == null)
				{
					this.getLogger().message(-223, Utility.getMangledComponent(0,refId), XMLTools.collectTextNodesContent(thisInline, null));
				}
				else
				{
					rs.setProperty(rs.getCharacterProperties(), "_ref", Utility.setMangledComponent(refId, 0, UpcastDocument.getUpcastAttribute(gr.getTarget(), "id")));
				}
			}
		}
		return true;
	}

	/** Visitor method. Implements the actual logic to perform processing. */
	protected void visit(Node n) throws UpcastException
	{
		if(n.getNodeType() != Node.ELEMENT_NODE)
		{
			visitChildren(n);
			return;
		}
		Element e = (Element)n;
		switch(this.phase)
		{
			case 1:
				// look for inline elements whose "_ref" points to a note number
				String elemName = UpcastDocument.getUpcastNodeName(e);
				if(elemName.equals("inline"))
				{
					Map style = this.getPipeline().getUpcastDocument().getStyleInfo(e).getCharacterStyle().getCharacterProperties();
					if(style.containsKey("_ref"))
					{
						String compCode = style.get("_ref").toString();
						String id = Utility.getMangledComponent(0, compCode);
						// Only references whose component 1 contains "notenumber" are grouped.
						if(Utility.getMangledComponent(1,compCode).indexOf("notenumber")>=0)
						{
							if(this.footnotes.get(id) == null)
								this.footnotes.put(id, new FootnoteGroup());
							this.footnotes.get(id).addElement(e);
						}
					}
				}
				visitChildren(n);
				break;
			case 2:
				// find all targets and link the current group to it, remove it
				elemName = UpcastDocument.getUpcastNodeName(e);
				if(elemName.equals("target"))
				{
					String id = UpcastDocument.getUpcastAttribute(e, "id");
					if(this.footnotes.containsKey(id))
					{
						// find the section that is a footnote body
						String ucNs = this.getUpcastDocument().getNamespaceManager().getPrefixForNamespace("http://www.infinity-loop.de/namespace/2006/upcast-internal") + ":";
						Element footnoteSection = findFloaterAncestor(e);
						if(footnoteSection == null)
						{
							// The first following floater of subdoctype "1" is taken, even if
							// floaters of another kind come before it.
							List foundBodies = XMLTools.evaluateXPathDOM(this.getUpcastDocument().getNamespaceManager(), this.getUpcastDocument(), e, "following::"+ucNs+"floater"+"[@"+ucNs+"subdoctype"+"='"+Integer.valueOf(1)+"'][1]");
							if(foundBodies.size()>0)
								footnoteSection = (Element)foundBodies.get(0);
						}
						if(footnoteSection != null)
						{
							// If several targets carry one id, the last one in document order sets
							// the group's target.
							this.footnotes.get(id).setTarget(footnoteSection);
							// give id and rawtarget to target
							this.getUpcastDocument().setUpcastAttribute(footnoteSection, "id", UpcastDocument.getUpcastAttribute(e, "id"));
							this.getUpcastDocument().setUpcastAttribute(footnoteSection, "rawtarget", UpcastDocument.getUpcastAttribute(e, "id"));
							// remove the tag
							this.markedForDeletion.add(e);
						}
					}
					visitChildren(e);
				}
				else if(elemName.equals("endtarget"))
				{
					// An endtarget is dropped whenever its id was referenced, even if no footnote
					// body was found for the matching target.
					if(this.footnotes.containsKey(UpcastDocument.getUpcastAttribute(e, "id")))
					{
						this.markedForDeletion.add(e);
					}
					visitChildren(e);
				}
				else
				{
					visitChildren(n);
				}
				break;
			default:
				// illegal phase
				break;
		}
	}

	/** Small utility method to go up ancestor until we find a floater
	 *  with subdoctype==footnote. Return null on failure. */
	private Element findFloaterAncestor(Element e)
	{
		Element current = e;
		// Climbs past floaters with other subdoctypes; the innermost floater with subdoctype "1"
		// wins.
		while((current = XMLTools.findNamedAncestor(new QualifiedName("http://www.infinity-loop.de/namespace/2006/upcast-internal","floater"), current)) != null)
		{
			String type = UpcastDocument.getUpcastAttribute(current, "subdoctype");
			if(type.equals("1"))
				return current;
		}
		return null;
	}

}
