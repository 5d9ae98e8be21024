package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.core.UpcastDocument;
import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.markup.XNode;

import org.w3c.dom.Node;

/**
 * define a Destination *ANY* rtf destination can be.
 * 
 */

public class RTFDestination
{

	protected final int kStateVirgin = 0;

	/**
	 * the importer
	 */
	private RtfImporter myFilter = null;

	/**
	 * any child destination I delegate my action to
	 */
	private RTFDestination childDestination = null;

	/**
	 * Starts at 0. The opening destination token raises it to 1, and the token that brings it back
	 * below 1 ends the destination.
	 */
	protected int curNestingLevel = 0;

	/**
	 * returns the XNode for the given DOM node
	 */
	public XNode getXNode( Node n ) throws UpcastException
	{
		return getFilter().getPipeline().getUpcastDocument().getXNode( n );
	}

	public RTFDestination( RtfImporter f )
	{
		myFilter = f;
	}

	protected LogSource getLogger()
	{
		if( myFilter != null )
			return myFilter.getLogger();
		else
			throw new IllegalStateException( "unconnected logger!!!" );
	}

	/**
	 * called every time for every RTF token, unless a child destination has been spawned;
	 * returns false once this destination has ended
	 */
	public boolean handleRTFToken( RtfToken t ) throws UpcastException
	{
		switch( t.getControlWord() )
		{
			/**
			 * group tokens: handle these in the actual destinations
			 */
			case 4:
				curNestingLevel++;
				break;

			case 5:
				curNestingLevel--;
				if( curNestingLevel < 1 ) return false;

				break;

			default:
				if( t.getIsDestination() ) curNestingLevel++;

				break;
		}

		return true;
	}

	/**
	 * returns the root destination
	 */
	protected RTFRTFDest getRootDestination()
	{
		return getFilter().getRootDestination();
	}

	/**
	 * convenience methods
	 */
	protected RtfImporter getFilter()
	{
		return myFilter;
	}

	protected UpcastDocument getDoc()
	{
		return getFilter().getDoc();
	}

	protected void setCurrentNode( Node n )
	{
		getFilter().setCurrentNode( n );
	}

	protected Node getCurrentNode()
	{
		return getFilter().getCurrentNode();
	}

	protected RTFTreeBuilder getTreeBuilder()
	{
		return getFilter().getTreeBuilder();
	}

	/**
	 * Return the child destination
	 */
	protected RTFDestination getChildDestination()
	{
		return childDestination;
	}

	/**
	 * Set the child destination
	 */
	protected void setChildDestination( RTFDestination dest )
	{
		childDestination = dest;
	}

	/**
	 * dispatch to to sub-destinations if they exist
	 */
	public boolean dispatchRTFToken( RtfToken t ) throws UpcastException
	{

		// While a child exists, it receives every token. When the child ends it is dropped, and
		// the ending token does not reach this destination.
		if( getChildDestination() != null )
		{

			if( !( getChildDestination().dispatchRTFToken( t ) ) )
			{
				setChildDestination( (RTFDestination)null );
			}

			return true;
		}
		else
			return handleRTFToken( t );
	}

	/**
	 * dispatch to to sub-destinations if they exist
	 */
	public boolean dispatchRTFTokenNOP( RtfToken t ) throws UpcastException
	{

		if( getChildDestination() != null )
		{

			if( !( getChildDestination().dispatchRTFTokenNOP( t ) ) )
			{
				setChildDestination( (RTFDestination)null );
			}

			return true;
		}
		else
			return handleRTFTokenNOP( t );
	}

	/**
	 * this consumes text only - no children will be created, nor dispatches will be made ever!
	 */
	public boolean consumeSelf() throws UpcastException
	{

		// A group opener is held back until the next token shows whether it begins a destination.
		int lastGroupWasOpener = 0;

		RtfToken t = null;

		while( ( t = getFilter().getNextTokenNormalized() ) != null )
		{

			if( t.getIsDestination() )
			{
				// A destination word that does not directly follow an opener loses its destination
				// flag.
				if( t.getIsDestination() && lastGroupWasOpener == 0 )
				{
					t.setIsDestination( false );
				}

				lastGroupWasOpener = 0;
				this.handleRTFTokenNOP( t );
				continue;
			}

			switch( t.getControlWord() )
			{
				case 4:
					if( lastGroupWasOpener != 0 )
					{
						this.handleRTFTokenNOP( new RtfToken( 4, 0 ) ); // re-inject
					}

					lastGroupWasOpener = 1; // until NEXT, that IS
					break;

				default:
					// WAIT honor the implicit group ends!
					if( lastGroupWasOpener != 0 )
					{
						this.handleRTFTokenNOP( new RtfToken( 4, 0 ) ); // re-inject
						lastGroupWasOpener = 0;
					}

					if( !handleRTFTokenNOP( t ) ) return false;

					break;

			}
		}

		// Running out of tokens also reports the end of the destination.
		return false;
	}

	/*
	 * like handleRTFToken(), but only tracks nesting and skips nested destinations
	 */
	private boolean handleRTFTokenNOP( RtfToken t ) throws UpcastException
	{

		switch( t.getControlWord() )
		{
			/**
			 * group tokens: handle these in the actual destinations
			 */
			case 4:
				curNestingLevel++;
				break;

			case 5:
				curNestingLevel--;
				if( curNestingLevel < 1 ) return false;

				break;

			default:
				if( t.getIsDestination() )
				{

					// a new group
					if( curNestingLevel == 0 )
					{
						curNestingLevel++;
					}
					else
					{
						// A nested destination is skipped whole. The synthetic token raises the
						// handler's level to 1, and consumeSelf() reads until that level drops
						// below 1.
						RTFUnknownDest h = new RTFUnknownDest( getFilter() );
						RtfToken t1 = new RtfToken();
						t1.setIsDestination( true );
						h.dispatchRTFTokenNOP( t1 );
						h.consumeSelf();
					}
				}

				break;
		}

		return true;
	}

	/**
	 * processes tokens, dispatching them, until this destination ends
	 */
	public boolean processWholeDestination( RtfToken t ) throws UpcastException
	{

		int lastGroupWasOpener = 0;

		// An initial token that already ends the destination stops processing before anything is
		// read.
		if( t != null )
		{
			if( !this.dispatchRTFToken( t ) ) return false;
		}

		while( ( t = getFilter().getNextTokenNormalized() ) != null )
		{

			if( t.getIsDestination() )
			{
				// When the held opener precedes a destination token, the opener is dropped and the
				// destination token itself counts as the group opening.
				if( t.getIsDestination() && lastGroupWasOpener == 0 )
				{
					t.setIsDestination( false );
				}

				lastGroupWasOpener = 0;
				// The result is ignored here, so only tokens in the default branch can end the
				// loop.
				this.dispatchRTFToken( t );
				continue;
			}

			switch( t.getControlWord() )
			{
				case 4:
					// we have a WAITING groupBegin
					if( lastGroupWasOpener != 0 )
					{
						// Two openers in a row: the earlier one is passed on and the new one is
						// held.
						this.dispatchRTFToken( new RtfToken( 4, 0 ) ); // re-inject
					}

					lastGroupWasOpener = 1; // until NEXT, that IS
					break;

				default:
					// WAIT honor the implicit group ends!
					if( lastGroupWasOpener != 0 )
					{
						this.dispatchRTFToken( new RtfToken( 4, 0 ) ); // re-inject
						lastGroupWasOpener = 0;
					}

					if( !dispatchRTFToken( t ) ) return false;

					break;

			}
		}

		return false;
	}

	/*
	 * skips raw tokens up to the end of the current group; always returns FALSE
	 */
	public boolean skipDestinationRaw( RtfToken t )
	{
		// The opening of the group is assumed to be consumed already, hence the start at 1.
		int nestLevel = 1;
		do
		{
			t = getFilter().getNextTokenRaw();
			if( t.getControlWord() == 4 )
			{
				nestLevel++;
			}
			else if( t.getControlWord() == 5 )
			{
				nestLevel--;
			}
		} while( nestLevel > 0 );

		return false;
	}

	/**
	 * just a special session to go through the destination hierarchy to get some information
	 * about where we are...
	 */
	public RTFDestination getParentInDestinationHierarchy( String destinationClass )
	{

		// The walk follows the chain of child destinations from the root.
		RTFDestination walkDest = getRootDestination();
		RTFDestination destBefore = null;
		RTFDestination destLastButThisOne = null;
		while( walkDest != null )
		{
			if( this == walkDest )
			{

				// walkDest is now US, destBefore is the recent PARENT
				if( destinationClass == null )
				{
					return destBefore;
				}
				else
				{
					return destLastButThisOne;
				}
			}
			if( destinationClass != null )
			{
				// Matching is by class-name suffix; the nearest matching ancestor wins.
				if( walkDest.getClass().getName().endsWith( destinationClass ) )
					destLastButThisOne = walkDest;
			}

			destBefore = walkDest;
			walkDest = walkDest.getChildDestination();
		}

		// If this destination is not in the chain, the last match found is still returned.
		// getParent() returns null in that case.
		return destLastButThisOne;
	}

	/**
	 * just a special session to go through the destination hierarchy to get some information
	 * about where we are...
	 */
	protected RTFDestination getParent( String destinationClass )
	{

		RTFDestination walkDest = getRootDestination();
		RTFDestination destBefore = null;
		RTFDestination destLastButThisOne = null;
		while( walkDest != null )
		{
			if( this == walkDest )
			{

				// walkDest is now US, destBefore is the recent PARENT
				if( destinationClass == null )
				{
					return destBefore;
				}
				else
				{
					return destLastButThisOne;
				}
			}
			if( destinationClass != null )
			{
				if( walkDest.getClass().getName().endsWith( destinationClass ) )
					destLastButThisOne = walkDest;
			}

			destBefore = walkDest;
			walkDest = walkDest.getChildDestination();
		}

		// Returns null when this destination is not in the chain from the root.
		return null;
	}

	/**
	 * just a special session to go through the destination hierarchy to get some information
	 * about where we are...
	 */
	protected RTFDestination getParent()
	{
		return getParent( null );
	}

	/**
	 * Style stack manipulation routines. Styles are shared among all destinations
	 */
	protected void pushStyle( RTFStyle N )
	{
		getFilter().getStyleStack().push( N );
		// The level equals the stack size after the push, so the first style pushed gets 1.
		peekStyle().setNestingLevel( getFilter().getStyleStack().size() );

		return;
	}

	protected RTFStyle peekStyle()
	{
		return (RTFStyle)getFilter().getStyleStack().peek();
	}

	protected RTFStyle popStyle()
	{
		if( getFilter().getStyleStack().size() <= 1 )
		{
			return (RTFStyle)getFilter().getStyleStack().peek();
		}
		else
		{
			return (RTFStyle)getFilter().getStyleStack().pop();
		}
	}

	/**
	 * create a string containing the path to us
	 */
	public String getDestinationNestingString()
	{
		RTFDestination d = this;
		String s = "";

		do
		{
			// Builds root-first paths such as "RTFRTFDest/RTFDeletedContentDest/", always with a
			// trailing slash.
			s = d.getClass().getName().substring( d.getClass().getName().lastIndexOf( "." ) + 1 ) + "/" + s;
			d = d.getParent();
		} while( d != null );

		return s;
	}

	/**
	 * logging
	 */
	protected void logNesting( String what )
	{
		// The nesting string walks the whole hierarchy, so it is built only when debug logging is
		// on.
		if (getLogger().isDebugEnabled() )
		getLogger().detail(
				"[" + this.getClass().getName().substring( this.getClass().getName().lastIndexOf( "." ) + 1 ) + "] " +
						what + " :: " + getDestinationNestingString() );
	}

	public Pipeline getConverterParent()
	{
		return getFilter().getPipeline();
	}
}
