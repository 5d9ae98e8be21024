/*
 * Orders property kind numbers, passed as Integer objects, so that kinds listed in a fixed
 * sequence table come first, in table order, and every other kind follows in ascending numeric
 * order. The constructor fills a static lookup from kind to table position, and compare reads that
 * lookup, so compare depends on a comparator having been constructed first.
 */
package de.lanrovia.downcast.rtflib;

import java.util.Comparator;
import java.util.TreeMap;

/**
* RTFOPropertyComparator - The Comparator
* for Property Templates. Property kinds listed in
* propertySequenceTemplate are ordered by their position there;
* all other kinds follow, ordered by their kind number.
*/
public class RTFOPropertyComparator implements Comparator {

/**
 * A kind's index in this array is its sort rank, so earlier entries sort first.
 */
protected static final int[] propertySequenceTemplate = {56, 264, 7, 6, 28, 99, 217, 211, 229, 288, 2, 3, 62, 286,
        21, 23, 25, 20, 22, 24, 317, 316, 315, 320, 319, 318, 16, 12, 8, 42, 17, 13, 9, 41, 18, 14, 10, 43, 19, 15,
        11, 40, 36, 215, 44, 60, 61, 84, 58, 216, 64};

// position lookup indexed by property kind; -1 for unlisted kinds
private static int[] reverseOrderMapInt = new int[332];

private static TreeMap  reverseOrderMap = new TreeMap();

private static boolean kOldMethod = false;

   public RTFOPropertyComparator()   {

      if (kOldMethod)
      {
      for (int i=0;i < propertySequenceTemplate.length;++i) {
         reverseOrderMap.put(new Integer(propertySequenceTemplate[i]),new Integer(i));
         }
      }
      else
      {
      for (int i=0;i < 332;++i) {
         // Every slot starts at -1 so that compare can tell unlisted kinds apart and place them
         // after all listed kinds.
         reverseOrderMapInt[i] = -1;
         }
   
      for (int i=0;i < propertySequenceTemplate.length;++i) {
         reverseOrderMapInt[ propertySequenceTemplate[i] ] = i;
         }
      }

   }

   /**
    * For example, 56 has rank 0 and 7 has rank 2, so compare(56, 7) returns -2 and 56 sorts first.
    */
   public final int compare(Object o1, Object o2) {
      if (kOldMethod)
      {
      Integer i1 = (Integer)reverseOrderMap.get(o1);
      Integer i2 = (Integer)reverseOrderMap.get(o2);
      if ((i1 == null) && (i2 == null)) return ((Integer)o1).compareTo((Integer)o2);
         else
         if (i1 == null) return 1;
         else
         if (i2 == null) return -1;
         else // both defined
            return i1.compareTo(i2);
      }
      else
      {
      int i1 = reverseOrderMapInt[  (Integer)o1 ];
      int i2 = reverseOrderMapInt[  (Integer)o2 ];
      // When neither kind is listed, the numeric difference decides the order: 5 and 30 give -25.
      if ((i1 < 0) && (i2 < 0)) return (((Integer)o1).intValue() - ((Integer)o2).intValue() );
         else
         if (i1 < 0) return 1;
         else
         if (i2 < 0) return -1;
         else // both defined
            return i1 - i2;
      }
      
      }
   }
