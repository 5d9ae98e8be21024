/*
 * Assigns each distinct number a running index in the order of its first lookup.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.IntegerCache;

import java.util.TreeMap;

/**
 * maps numbers to consecutive indexes starting at 1
 */
public class RTFIndexMap extends RTFDestination
{

    private TreeMap indexMap = new TreeMap();
    private int nextIndex = 1;

    public RTFIndexMap(RtfImporter importer)
    {
      super(importer);
    }


    public int getIndex(int fontNum)
    {
      Integer ret = (Integer)indexMap.get(IntegerCache.valueOf(fontNum));
      if (null == ret)
      {
        // An unseen number takes the next index and the recursive call then finds it, e.g.
        // getIndex(7), getIndex(3), getIndex(7) return 1, 2, 1.
        indexMap.put(IntegerCache.valueOf(fontNum),IntegerCache.valueOf(nextIndex++));
        return getIndex(fontNum);
      }
      return ret.intValue();
    }

    @Override
    public String toString()
    {
      return indexMap.toString();
    }
}
