package de.lanrovia.upcast.rtf;

import java.util.TreeMap;

import de.lanrovia.util.IntegerCache;
import de.lanrovia.upcast.modules.context.RtfImporter;

/** Maps an integer to a smaller sequential id, starting at 1.
* There is no remove() method: ids cannot be recycled.
*/
public class IdMapper extends RtfDestination
{
   private TreeMap idMap=new TreeMap();
   private int nextId=1;
   
   public IdMapper(RtfImporter sm)
   {
      super(sm);
    }
    
   /**
    * Each distinct id gets the next number on first use, and repeats get the same number: mapping
    * 500, 7, 500 gives 1, 2, 1.
    */
   public int mapId(int pictfileid)
   {
     Integer val=(Integer)idMap.get(IntegerCache.valueOf(pictfileid));
     
     if (val==null) 
     {
         idMap.put(IntegerCache.valueOf(pictfileid), IntegerCache.valueOf(nextId++));
         // The recursive call finds the entry just stored, so it recurses only one level.
         return mapId(pictfileid);
     }
     else
         return val.intValue();
   }

   public int lookup(int id)
   {
     return mapId(id);
   }

   /**
   * Returns the current mapping, for debugging.
   */  
   public String toString()
   {
    return idMap.toString();
   }

    
}
