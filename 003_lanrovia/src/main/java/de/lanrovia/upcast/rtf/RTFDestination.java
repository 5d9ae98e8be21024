/*
 * Base token loop for RTF destinations: processTokens pulls normalized tokens from the importer
 * and passes each to dispatchToken, which forwards it to a delegate set with setParentDest or else
 * runs processToken. processToken tracks group nesting and returns false once the destination's
 * own group closes, which ends the loop or drops the delegate. Delegates form a chain from the
 * importer's root destination, which the ancestor searches and getDestPath walk. Styles live on
 * the importer's shared stack, so pushes and pops must pair with group starts and ends.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.markup.XNode;

import org.w3c.dom.Node;

/**
 * base rtf destination, implements basic token processing logic
 */
public class RTFDestination
{

	/*
		CONSTANTS
	 */
	final protected int startLevel = 0;


	private RtfImporter importer = null;
	private RTFDestination parentDest = null;
	/**
	 * Starts at 0; a group start or destination token raises it to 1, and the group end that
	 * brings it below 1 finishes the destination.
	 */
	protected int nestingDepth = 0;


	/*
		CONSTRUCTION
	 */
	public RTFDestination(RtfImporter importer)
	{
		this.importer = importer;
	}


	/*
		LOGGER ACCESS
	 */
	protected LogSource getLogger()
	{
		if (importer != null) { return importer.getLogger(); }
		throw new IllegalStateException("unconnected logger!!!");
	}

	/*
		CORE PROCESSING
	 */
	public boolean processToken(RtfToken token) throws UpcastException
	{
		switch (token.getMajor())
		{
			case 4: // group start

				nestingDepth++;
				break;

			case 5: // group end

				nestingDepth--;
				if (nestingDepth < 1)
				{
					return false;
				}
				break;

			default:
				if (token.isDestination())
				{
					// a nested destination counts as one more nesting level
					nestingDepth++;
				}
		}
		return true;
	}

	protected RTFRTFDest getRootDest()
	{
		return getImporter().getRootDestination();
	}

	protected RtfImporter getImporter()
	{
		return importer;
	}

	protected UpcastDocument getDocument()
	{
		return getImporter().getDoc();
	}

	protected RTFTreeBuilder getTreeBuilder2()
	{
		return getImporter().getTreeBuilder();
	}

	protected RTFDestination getParentDest()
	{
		return parentDest;
	}

	protected void setParentDest(RTFDestination parentDest)
	{
		this.parentDest = parentDest;
	}


	public boolean dispatchToken(RtfToken token) throws UpcastException
	{
		// While a delegate is set it gets every token and this method reports true; once the
		// delegate returns false it is dropped, so the next token reaches this destination again.
		if (getParentDest() != null)
		{
			if (!getParentDest().dispatchToken(token))
			{
				setParentDest((RTFDestination) null);
			}
			return true;
		}
		return processToken(token);
	}

	public boolean processTokens(RtfToken firstToken) throws UpcastException
	{
		RtfToken token;
		boolean groupStartPending = false;

		// A token the caller already read goes first; if it already ends the destination, nothing
		// more is read.
		if (firstToken != null)
		{
			if (!dispatchToken(firstToken))
			{
				return false;
			}
		}
		while ((token = getImporter().getNextTokenNormalized()) != null)
		{
			if (!token.isDestination())
			{
				switch (token.getMajor())
				{
					// hold back a group start; a directly following destination
					// token opens the group itself
					case 4:
						if (groupStartPending)
						{
							// With two group starts in a row, the earlier one is sent now and the
							// newer one stays pending.
							dispatchToken(new RtfToken(4, 0));
						}
						groupStartPending = true;
					break;

					default:
						if (groupStartPending)
						{
							dispatchToken(new RtfToken(4, 0));
							groupStartPending = false;
						}
						if (!dispatchToken(token))
						{
							return false;
						}
					break;
				}
			}
			else
			{
				// A destination token without a directly preceding group start loses its
				// destination flag and is handled as a plain control word.
				if (!groupStartPending)
				{
					token.setDestination(false);
				}
				groupStartPending = false;
				dispatchToken(token);
			}
		}
		return false;
	}

	public boolean skipGroup(RtfToken firstToken)
	{
		RtfToken token;
		// Starts at 1 because the opening brace was already consumed; raw tokens {, }, } take it
		// to 2, 1, 0. The result is always false, so callers report the destination finished.
		int count = 1;

		do
		{
			token = getImporter().getNextTokenRaw();
			if (token.getMajor() == 4)
			{
				count++;
			}
			else if (token.getMajor() == 5)
			{
				count--;
			}
		}
		while (count > 0);

		return false;
	}

	public RTFDestination findAncestor(String qualifiedClassName)
	{
		RTFDestination ancestor = getRootDest();
		RTFDestination lastAncestor = null;
		RTFDestination result = null;
		while (ancestor != null)
		{
			if (this == ancestor)
			{
				if (qualifiedClassName == null)
				{
					result = lastAncestor;
				}
				else
				{
					result = (RTFDestination) result;
				}
				return result;
			}
			if (qualifiedClassName != null && ancestor.getClass().getName().endsWith(qualifiedClassName))
			{
				result = ancestor;
			}
			lastAncestor = ancestor;
			ancestor = ancestor.getParentDest();
		}
		return result;
	}

	/**
	 * Walks the delegate chain from the root until it meets this destination; a null name yields
	 * the destination just before it, otherwise the last earlier one whose class name ends with
	 * the given text. Returns null when this destination is not in the chain.
	 */
	protected RTFDestination findAncestorByName(String qualifiedClassName)
	{
		RTFDestination ancestor = getRootDest();
		RTFDestination lastAncestor = null;
		RTFDestination result = null;
		while (ancestor != null)
		{
			if (this == ancestor)
			{
				if (qualifiedClassName == null)
				{
					return lastAncestor;
				}
				return result;
			}
			if (qualifiedClassName != null && ancestor.getClass().getName().endsWith(qualifiedClassName))
			{
				result = ancestor;
			}
			lastAncestor = ancestor;
			ancestor = ancestor.getParentDest();
		}
		return null;
	}

	protected RTFDestination getEnclosingDest()
	{
		return findAncestorByName((String) null);
	}

	protected void pushStyle(RTFStyle s)
	{
		getImporter().getStyleStack().push(s);
		// The new top style records the stack size after the push, e.g. 3 when two styles were
		// already stacked.
		getStyle().setStackDepth(getImporter().getStyleStack().size());
	}

	protected RTFStyle getStyle()
	{
		return (RTFStyle) getImporter().getStyleStack().peek();
	}

	protected RTFStyle popStyle()
	{
		if (getImporter().getStyleStack().size() > 1) return (RTFStyle) getImporter().getStyleStack().pop();
		return (RTFStyle) getImporter().getStyleStack().pop();
	}

	public String getDestPath()
	{
		RTFDestination traverser = this;
		String result = "";
		do
		{
			// Simple class names are prefixed outward, giving e.g. "Outer/Inner/" with a trailing
			// slash.
			result = traverser.getClass().getName().substring(traverser.getClass().getName().lastIndexOf(".") + 1) + "/" + result;
			traverser = traverser.getEnclosingDest();
		}
		while (traverser != null);
		return result;
	}

	protected void logDebug(String msg)
	{
		if (getLogger().isDebugEnabled())
		{
			getLogger().detail("[" + getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1) + "] " + msg + " :: " + getDestPath());
		}
	}

	public XNode toXNode(Node node) throws UpcastException
	{
		return getImporter().getPipeline().getNodeFactory().createXNode(node);
	}

	public Pipeline getPipeline2()
	{
		return getImporter().getPipeline();
	}
}
