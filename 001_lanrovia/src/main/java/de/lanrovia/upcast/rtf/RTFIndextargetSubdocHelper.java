package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;

import org.w3c.dom.Node;

/**
 * Subdoc helper for an index target.
 */
public class RTFIndextargetSubdocHelper
	extends RTFGenericSubdocHelper
{

	public RTFIndextargetSubdocHelper(RTFBuilderHelper parent, RTFTreeBuilder treeBuilder, Node currentNode)
	{
		super(parent, treeBuilder, currentNode, 17);
		// Creating this helper sets the index entry level to 1, and finish resets it to 0.
		treeBuilder.getCurrentBuilderState().setIndexEntryLevel(1);
	}

	/**
	 * finish this index target
	 * - hand the collected contents to the tree builder
	 * - reset the index entry level
	 */
	@Override
	public void finish()
	{
		super.finish();
		
		try
		{
			getTreeBuilder().tell(45, this.getContents());
		}
		catch(UpcastException ue)
		{
			// A failed hand-over is only logged. The level is still reset below.
			getLogger().verbose("exception at finishing indextarget element: " + ue.getMessage());
		}
		getTreeBuilder().getCurrentBuilderState().setIndexEntryLevel(0);
	}

	@Override
	public String toString()
	{
		// Returns only the text content, without markup.
		return getContents().getTextContent();
	}

}
