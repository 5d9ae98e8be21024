/*
 * Base for searchers that walk a NodeList using the start and end flags of each node's NodeMarker
 * in one namespace, with the same scan rules as the marker painters. A static table holds one
 * shared instance per lowercase keyword, fetched through getInstanceFromKey, and subclasses
 * implement search for a list and a position. The protected find methods scan from firstPos and
 * return an index. -1 means nothing found, and -i-2 means the scan stopped at index i on a marker
 * of the other kind because ignoreInbetweenNodes is false.
 */
package de.lanrovia.upcast.util.search;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.util.UpcastException;

import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class NodeSearcher
{
	/**
	 * True lets scans pass over opposite-kind markers; false makes them stop there. Instances are
	 * shared, so changing the flag on one affects every caller of that keyword.
	 */
	protected boolean ignoreInbetweenNodes = true;
	
	public abstract boolean search(Pipeline pipeline, String ns, NodeList nodelist, int firstPos) throws UpcastException;

	/* Type declaration and static creation of instance per key */

	private static HashMap<String, NodeSearcher> keywordInstances = new HashMap<String, NodeSearcher>();
	
	/**
	 * Each keyword maps to one instance created here, so every lookup of that keyword returns the
	 * same object.
	 */
	static
	{
		keywordInstances.put(SelfSearcher.getIdentificationKeyword(), new SelfSearcher());
	
		keywordInstances.put(Start2StartIgnoreSearcher.getIdentificationKeyword(), new Start2StartIgnoreSearcher());
		keywordInstances.put(Start2StartObserveSearcher.getIdentificationKeyword(), new Start2StartObserveSearcher());
		
		keywordInstances.put(End2EndIgnoreSearcher.getIdentificationKeyword(), new End2EndIgnoreSearcher());
		keywordInstances.put(End2EndObserveSearcher.getIdentificationKeyword(), new End2EndObserveSearcher());		
		
		keywordInstances.put(Start2EndIgnoreSearcher.getIdentificationKeyword(), new Start2EndIgnoreSearcher());		
		keywordInstances.put(Start2EndObserveSearcher.getIdentificationKeyword(), new Start2EndObserveSearcher());		
		
		keywordInstances.put(Start2HereIgnoreSearcher.getIdentificationKeyword(), new Start2HereIgnoreSearcher());		
		keywordInstances.put(Start2HereObserveSearcher.getIdentificationKeyword(), new Start2HereObserveSearcher());		
		
		keywordInstances.put(Here2EndIgnoreSearcher.getIdentificationKeyword(), new Here2EndIgnoreSearcher());		
		keywordInstances.put(Here2EndObserveSearcher.getIdentificationKeyword(), new Here2EndObserveSearcher());		
	}
	
	public static NodeSearcher getInstanceFromKey(String key)
	{
		// Lowercasing lets keys match in any case. Unknown keys give null, and a null key throws
		// NullPointerException.
		return (NodeSearcher) keywordInstances.get(key.toLowerCase());
	}	
	
	/* Helper */
	
	protected static final NodeMarker getNodeMarker(Pipeline pipeline, String namespace, Node node) throws UpcastException
	{
		// Reads the marker for the namespace from the search node attached to node.
		return UpcastDocument.getSearchXNode(node).getNodeMarker(namespace);
	}	
	
	/* calculated relative, starting with the given index */			
	
	protected int findPreviousStart(Pipeline pipeline, String namespace, NodeList nodelist, int firstPos, boolean from) throws UpcastException
	{
		// Nearest start at or before firstPos with from set, else strictly before it; -1 means no
		// start. Example: start at 1, end at 3, firstPos 5 yields 1, or -5 when observing.
		if (getNodeMarker(pipeline, namespace, nodelist.item(firstPos)).isStart && from)
		{
			return firstPos;
		}
		else
		{
			NodeMarker cm;
			int fidx = -1;
			
			// Every stop code -i-2 is at most -2, and index i is recovered as -(code+2).
			for (int i=firstPos-1; i>=0; i--)
			{
				cm = getNodeMarker(pipeline, namespace, nodelist.item(i));

				if (cm.isEnd && !ignoreInbetweenNodes)
				{				
					fidx = -i-2; // -2 not -1 to correctly distinquish from -1 as "nothing found"
					break;
				}				
				else
				if (cm.isStart)
				{
					fidx = i;
					break;
				}			
			}
		
			return fidx;
		}			
	}
	
	protected int findPreviousEnd(Pipeline pipeline, String namespace, NodeList nodelist, int firstPos, boolean from) throws UpcastException
	{
		// Nearest end at or before firstPos; observing, a start at i met first gives -i-2.
		// Example: end at 0, start at 2, firstPos 4 gives 0, or -4.
		if (getNodeMarker(pipeline, namespace, nodelist.item(firstPos)).isEnd && from)
		{
			return firstPos;
		}
		else
		{
			NodeMarker cm;
			int fidx = -1;

			for (int i=firstPos-1; i>=0; i--)
			{
				cm = getNodeMarker(pipeline, namespace, nodelist.item(i));

				if (cm.isEnd)
				{
					fidx = i;
					break;
				}				
				else
				if (cm.isStart && !ignoreInbetweenNodes)
				{
					fidx = -i -2; // -2 not -1 to correctly distinquish from -1 as "nothing found"
					break;
				}
			}
		
			return fidx;				
		}
	}

	protected int findNextStart(Pipeline pipeline, String namespace, NodeList nodelist, int firstPos, boolean from) throws UpcastException
	{
		// Nearest start after firstPos, or firstPos itself with from set. Running off the list
		// yields -1.
		if (getNodeMarker(pipeline, namespace, nodelist.item(firstPos)).isStart && from)
		{
			return firstPos;
		}
		else
		{
			NodeMarker cm;
			int fidx = -1;		
			
			for (int i=firstPos+1; i<nodelist.getLength(); i++)
			{
				cm = getNodeMarker(pipeline, namespace, nodelist.item(i));
				
				if (cm.isStart)
				{
					fidx = i;
					break;
				}				
				else
				if (cm.isEnd && !ignoreInbetweenNodes)
				{
					fidx = -i -2; // -2 not -1 to correctly distinquish from -1 as "nothing found"
					break;
				}
			}
			
			return fidx;
		}
	}

	protected int findNextEnd(Pipeline pipeline, String namespace, NodeList nodelist, int firstPos, boolean from) throws UpcastException
	{
		// The start test runs first, so when observing, a node flagged both start and end stops
		// the scan with -i-2 instead of matching as the end.
		if (getNodeMarker(pipeline, namespace, nodelist.item(firstPos)).isEnd && from)
		{
			return firstPos;
		}
		else
		{		
			NodeMarker cm;
			int fidx = -1;
			
			for (int i=firstPos+1; i<nodelist.getLength(); i++)
			{
				cm = getNodeMarker(pipeline, namespace, nodelist.item(i));
								
				if (cm.isStart && !ignoreInbetweenNodes)
				{
					fidx = -i -2; // -2 not -1 to correctly distinquish from -1 as "nothing found"
					break;
				}				
				else
				if (cm.isEnd)
				{
					fidx = i;
					break;
				}
			}
			
			return fidx;
		}
	}	
}
