/*
 * Prebuilds Integer objects for -32767 to 32767 in a static block, and valueOf hands them out by
 * index. Values outside that range come back as a new Integer.
 */
package de.lanrovia.util;

public class IntegerCache
	{
	static Integer[] cache=null;
	static int offset=0;
	
	static
		{
		initCache(-32767,32767);
		}
	
	public static void initCache(final int from, final int to)
		{
		offset = Math.abs(from);
		cache = new Integer[Math.abs(from)+ Math.abs(to) +1];
		for(int i=0;i<cache.length;++i)
			{
			cache[i]=new Integer(i-offset);
			}
		}
	
	public static Integer valueOf(int i)
		{
		try
			{
			return cache[i+offset];
			}
		catch(Exception e)
			{
			return new Integer(i);
			}
		}
	}
