package de.lanrovia.upcast.util;

import de.lanrovia.util.Pair;

import java.util.Stack;

/**
 * An InlineInfo object records a key/value feature together with the ranges
 * of child node indices over which it is active. Each range is a pair of
 * integers (first and last child index).
 */
public class InlineInfo {

	public String key;
	public Object value;
	public int touchedNodeCount = 0;
	/**
	 * Pair(first, last) ranges of child indices, inclusive, in the order they were added.
	 */
	Stack occurrence = new Stack();
	
	public InlineInfo( String key, Object value )
	{
		this.key = key;
		this.value = value;
	}
	
	/**
	 * Only the top range is checked for adjacency, so offsets are expected in ascending order. For
	 * example, adding 3, 4, 5, 7 gives (3,5) and (7,7). Adding the same offset twice pushes a
	 * second (n,n) range, and touchedNodeCount counts both.
	 */
	public void addOccurrence( int ofsParent ){
		if ( occurrence.size() > 0 ){
			// extend the last range if the new offset is adjacent to it
			Pair pa = (Pair) occurrence.peek();
			if ( ((Integer)pa.second()).intValue() == ofsParent-1 ){
				pa.setSecond( new Integer(ofsParent) );
			}
			else {
				occurrence.push( new Pair( new Integer(ofsParent), new Integer(ofsParent) ) );			
			}
		}
		else {
			occurrence.push( new Pair( new Integer(ofsParent), new Integer(ofsParent) ) );
		}
		touchedNodeCount++;
	}
	
	/**
	 * Returns the first range, in stack order, that contains the offset, or null.
	 */
	public Pair getActiveChildAt( int offsInParent ){
		for ( int i = 0; i < occurrence.size(); i++ ){
			Pair pa = (Pair) occurrence.elementAt( i );
			if ( ((Integer)pa.first()).intValue() <= offsInParent &&
				 ((Integer)pa.second()).intValue() >= offsInParent ){
				return pa;
			}
		}
		return null;
	}
	
	public boolean activeAt( int offsInParent ){
		Pair p = getActiveChildAt( offsInParent );
		return p != null;
	}
	
	/**
	 * Returns the SpanRange at the specified offset inside the parent content.
	 * Returns 0 if there is no active InlineInfo at this position.
	 */  
	public int getSpannedRange( int offsInParent ){
		Pair p = getActiveChildAt( offsInParent );
		if ( p != null ){
			return ((Integer)p.second()).intValue() - 
				   ((Integer)p.first()).intValue() + 1;
		}
		else return 0;
	}
	
	/**
	 * Returns the remaining range of childNodes which are spanned by a given
	 * childIndex, or 0 if there is no active range at this position.
	 */
	public int getRemainingSpannedRange( int offsInParent ){
		Pair p = getActiveChildAt( offsInParent );
		if ( p != null ){
			return ((Integer)p.second()).intValue() - offsInParent + 1;
		}
		else return 0;
	}
	
	/**
	 * Splits the occurrence range containing the specified offset into two
	 * ranges, the second one starting at the offset.
	 */
	public void splitSpanAt( int offsInParent ){
		Stack newOccurrence = new Stack();
		for ( int i = 0; i < occurrence.size(); i++ ){
			Pair pa = (Pair) occurrence.elementAt( i );
			int f = ((Integer)pa.first()).intValue();
			int s = ((Integer)pa.second()).intValue(); 			
			if ( offsInParent == f ){
				// leaves the current range unaffected
				newOccurrence.push( pa );
			}
			else if ( offsInParent >= f && offsInParent <= s ){
				// splits the current range in two sub-ranges
				newOccurrence.push( new Pair( new Integer(f), new Integer(offsInParent-1) ) );
				newOccurrence.push( new Pair( new Integer(offsInParent), new Integer(s) ) );
			}
			else {
				// range not affected
				newOccurrence.push( pa );
			}
		}
		// set up new occurrence offset info
		occurrence = newOccurrence;
	}
	
	public String toString(){
		// value must be non-null here.
		return "{" + key + "=" + value.toString() + ", touched="+touchedNodeCount+"; " + occurrence.toString() + "}";
	}
}
