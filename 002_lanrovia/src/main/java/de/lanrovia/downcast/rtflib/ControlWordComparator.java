/*
 * Orders Integer keys so that keys listed in keyOrder come first, in the order they appear there.
 * All other keys follow in ascending numeric order. The constructor fills rankMap or rankIndex
 * from keyOrder, depending on useMap, and compare reads the same table.
 */
package de.lanrovia.downcast.rtflib;

import java.util.Comparator;
import java.util.TreeMap;

public class ControlWordComparator
implements Comparator
{
    
    private static boolean useMap = false;
    
    protected static final int[] keyOrder = { 
      56, 264, 7, 6, 28, 99, 217, 211, 229, 288, 2, 3, 62, 286, 21, 23, 25, 20, 22, 24,
      16, 12, 8, 42, 17, 13, 9, 41, 18, 14, 10, 43, 19, 15, 11, 40, 36, 215, 44, 60, 61, 84, 58, 216, 64
    };

    /**
     * Holds each key's position in keyOrder, or -1 if the key is not listed. Keys must lie in
     * 0..310, or compare throws ArrayIndexOutOfBoundsException.
     */
    private static int [] rankIndex = new int[311];
    private static TreeMap rankMap = new TreeMap();
    
    public ControlWordComparator()
    {
        int i;
        
        if(useMap)
        {
          for(i = 0; i < keyOrder.length; i++) 
              rankMap.put(new Integer(keyOrder[i]), new Integer(i)); 
        }
        else
        {
            for(i = 0; i < 311; i++)
                rankIndex[i] = -1;
            for(i = 0; i < keyOrder.length; i++)
                rankIndex[keyOrder[i]] = i;
        }
    }
    public final int compare(Object o1, Object o2)
    {
        if(useMap)
        {
            Integer rank1 = (Integer)rankMap.get(o1);
            Integer rank2 = (Integer)rankMap.get(o2);
            if(rank1 == null && rank2 == null) 
                return ((Integer)o1).compareTo((Integer)o2); 
            if(rank1 == null) return 1;
            if(rank2 == null) return -1;
            return rank1.compareTo(rank2);
        } 
        else
        {
            int key1, key2, rank1, rank2;
            rank1 = rankIndex[key1 = ((Integer)o1).intValue()];
            rank2 = rankIndex[key2 = ((Integer)o2).intValue()];
            // Example: keys 7 and 6 have ranks 2 and 3, so 7 sorts first. Keys 5 and 1 are both
            // unranked and compare as 5 - 1 = 4, so 1 sorts first. A ranked key always precedes an
            // unranked one.
            if(rank1 < 0 && rank2 < 0) return key1 - key2;
            if(rank1 < 0) return 1;
            if(rank2 < 0) return -1;
            return rank1 - rank2;
        } 
    }

}
