/*
 * A set stored as WeakHashMap keys with dummy values, so members no longer strongly referenced
 * elsewhere drop out automatically.
 */
package de.lanrovia.util;

import java.util.Iterator;
import java.util.WeakHashMap;

public class WeakObjectSet extends WeakHashMap
	{
	public WeakObjectSet(int initialCapacity)
		{
		super(initialCapacity);
		}
	
	public void add(Object obj)
		{
		this.put(obj,new Object());
		}
	
	public Iterator iterator()
		{
		return this.keySet().iterator();
		}
	
	public boolean contains(Object obj)
		{
		return this.containsKey(obj);
		}
	
	public void clearEntries()
		{
		this.clear();
		}
	}
