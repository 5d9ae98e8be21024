package de.lanrovia.util;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The weak set under the names its log callers use. Iterators run over a copy, so a listener may
 * unsubscribe while the set is walked.
 */
public class WeakSet extends WeakObjectSet
{
	public WeakSet( int initialCapacity )
	{
		super( initialCapacity );
	}

	public boolean containsItem( Object item ) { return contains( item ); }

	public void addItem( Object item ) { add( item ); }

	public void removeAllItems() { clearEntries(); }

	public Iterator itemIterator() { return iterator(); }

	public Iterator iterator() { return new ArrayList( keySet() ).iterator(); }
}
