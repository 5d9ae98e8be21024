/*
 * Map that holds its values through WeakReference, so the garbage collector may reclaim a value
 * that is still mapped. Keys stay strongly held in a HashMap delegate. size, isEmpty, containsKey
 * and keySet therefore still count entries whose value is gone, while get and remove return null
 * for them. entrySet is not supported.
 */
package de.lanrovia.util;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An HashMap with weak references at its values, so that values may be
 * garbage collected while they are still mapped.
 * 
 * <p>
 */
public class WeakValueHashMap<K, V> implements Map<K, V>
{
  /**
   * Entries are never dropped automatically when a value is collected; only remove or clear shrink
   * this map.
   */
  private HashMap<K, WeakReference<V>> mapDelegate = new HashMap<K, WeakReference<V>>();
  
  @Override
  public int size()
  {
    return mapDelegate.size();
  }
  
  @Override
  public boolean isEmpty()
  {
    return mapDelegate.isEmpty();
  }
  
  @Override
  public boolean containsKey( Object key )
  {
    return mapDelegate.containsKey( key );
  }
  
  @Override
  public boolean containsValue( Object value )
  {
    final Collection<WeakReference<V>> values = mapDelegate.values();
    
    if ( value == null )
    {
      // garbage collected values are null in the values collection,
      // so null is never reported as a contained value
      return false;
    }
    
    // A collected value makes entry.get() return null, which equals never matches, so such entries
    // are skipped.
    for ( WeakReference<V> entry : values )
    {
      if ( value == null && entry == null )
      {
        return true;
      } else if ( value.equals( entry.get() ) ) // could be null in the values collecction now
      {
        return true;
      }
    }
    
    return false;
  }
  
  @Override
  public V get( Object key )
  {
    WeakReference<V> ref = mapDelegate.get( key );
    
    if ( ref == null )
    {
      return null;
    }
    
    // Null here cannot tell an absent key from a value that has been collected.
    return ref.get();
  }
  
  @Override
  public V put( K key, V value )
  {
    // The old value is read before it is overwritten, so a collected predecessor is reported as
    // null.
    V previousValue = get( key );
    mapDelegate.put( key, new WeakReference<V>( value ) );
    return previousValue;
  }
  
  @Override
  public V remove( Object key )
  {
    WeakReference<V> removedEntry = mapDelegate.remove( key );
    
    if ( removedEntry == null )
    {
      return null;
    }
    
    return removedEntry.get();
  }
  
  @Override
  public void putAll( Map<? extends K, ? extends V> values )
  {
    final Set<? extends Entry<? extends K, ? extends V>> entries = values.entrySet();
    
    for ( Entry<? extends K, ? extends V> entry : entries )
    {
      // Unlike put, no previous values are gathered.
      mapDelegate.put( entry.getKey(), new WeakReference<V>( entry.getValue() ) );
    }
  }
  
  @Override
  public void clear()
  {
    mapDelegate.clear();
  }
  
  @Override
  public Set<K> keySet()
  {
    return mapDelegate.keySet();
  }
  
  @Override
  public Collection<V> values()
  {
    // A new set is built on each call; collected values show up in it as null.
    final Set<V> result = new HashSet<V>();
    
    for ( WeakReference<V> entry : mapDelegate.values() )
    {
      if ( entry == null )
      {
        result.add( null );
      } else
      {
        result.add( entry.get() );
      }
    }
    
    return result;
  }
  
  @Override
  public Set<Entry<K, V>> entrySet()
  {
    throw new UnsupportedOperationException( "de.lanrovia.util.WeakValueHashMap does not implement the entrySet() method" );
  }
}
