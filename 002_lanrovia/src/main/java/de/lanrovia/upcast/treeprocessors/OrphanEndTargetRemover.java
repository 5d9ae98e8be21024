/*
 * Removes every endtarget element whose id was not seen on a target earlier in the traversal.
 * processNode records target ids and queues unmatched endtargets while the tree is walked, and run
 * removes the queued nodes only after the walk, so the traversal never meets a changed tree. An
 * endtarget placed before its target is removed as well.
 */
package de.lanrovia.upcast.treeprocessors;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.DomHelper;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OrphanEndTargetRemover extends TreeProcessor
{
	private HashMap<String, Node> targets;
	private ArrayList<Node> orphans;

	public OrphanEndTargetRemover(Pipeline upcast, RtfImporter module, DomHelper styleResolver)
	{
		super(upcast, module, styleResolver);
		this.targets = new HashMap<String, Node>();
		this.orphans = new ArrayList<Node>();
	}

	@Override
	public boolean run() throws UpcastException
	{
		getLogger().verbose("running orphaned <endtarget/> remover");
		boolean result = super.run();

		for(int i = 0; i < this.orphans.size(); i++)
		{
			DomHelper doc = this.getStyleResolver();
			doc.removeChild(this.orphans.get(i).getParentNode(), this.orphans.get(i));
		}

		return result;
	}

	@Override
	protected void processNode(Node current) throws UpcastException
	{
		String id;
		Element node;
		switch(current.getNodeType())
		{
			case Node.ELEMENT_NODE:
				node = (Element)current;
				String nodename = this.getStyleResolver().getInternalName(node);

				if(nodename.equals("target"))
				{
					id = this.getStyleResolver().getInternalAttribute(node, "id");
					this.targets.put(id, node);
				}
				else if(nodename.equals("endtarget"))
				{
					id = this.getStyleResolver().getInternalAttribute(node, "id");
					// Only targets already visited count, since the check happens when the
					// endtarget is reached.
					if(this.targets.get(id) == null)
					{
						this.orphans.add(node);
					}
				}
		}

		// Recursion happens for every node type, because the switch only records nodes and never
		// returns.
		this.processChildren(current);
	}
}
