/*
 * Reads one list definition: its name, id and template id, the simple and hybrid flags, and one
 * RtfListLevel per level token (333). Each level token pushes the level in progress onto levels
 * and forwards itself to a new level destination numbered by the stack size. When the outer group
 * closes, the last level is pushed, a hybrid list is padded, and processToken returns false.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;
import de.lanrovia.upcast.modules.context.RtfImporter;

import java.util.Stack;

public class ListLevelTable extends RtfDestination
{
   protected int listId=0;
   protected int templateId=0;
   protected boolean hybrid=false;
   protected boolean simple=true;
   protected String listName;
   public Stack levels=new Stack();
   /**
    * Starts as a level numbered -1, so the first level token pushes it and the levels read from
    * the input begin at index 1; two level tokens leave levels numbered -1, 1 and 2 on the stack
    * at the end.
    */
   protected RtfListLevel currentLevel=new RtfListLevel(getImporter(),-1);

   public ListLevelTable(RtfImporter sm)
   {
      super(sm);
   }

   public int getListId() { return listId; }

   @Override
   public boolean processToken(RtfToken t) throws UpcastException
   {
      int cw = t.getType();

      switch(cw)
      {
               case 4:
                  groupDepth++;
                  break;

            case 5:
            {
               groupDepth--;
               // Only the closing group that returns the depth to 0 finishes the table.
               if (groupDepth==0)
               {
                  if (currentLevel!=null)
                  {
                     levels.push(currentLevel);
                     currentLevel=null;
                  }
                  if (hybrid)
                  {
                     // pad hybrid lists to ten levels with copies of level 1 (or level 0 if it is the only one)
                     for(int levelnr=levels.size();levelnr<=9;++levelnr)
                        levels.push(((RtfListLevel)levels.get(Math.min(1,levels.size()-1))).copy());
                  }
                  return false;
               }
               break;
            }

                  case 334:
                  {
                     RtfTextDest d=new RtfTextDest(getImporter());
                     d.readDestination(t);
                     listName=d.getText();
                     break;
                  }
                  case 335:
                  listId=t.getArgument();
                  getImporter().getRootDestination().getPictureHelper().register(listId,false);
                  break;

                  case 336:
                  templateId=t.getArgument();
                  break;

                  case 337:
                  // Only argument 1 sets the flag; 0 or any other value clears it, and the same
                  // holds for hybrid.
                  simple=t.getArgument()==1;
                  break;

                  case 338:
                  hybrid=t.getArgument()==1;
                  break;





                  case 333:
                  currentLevel=startNewLevel();
                  pushDestination(currentLevel);
                  // Returns whatever the new level returns for the token that opened it.
                  return forwardToken(t);
                  default:
                  if (t.isDestination())
                  {
                              groupDepth++;
                  }
      }
      return true;
   }

   private RtfListLevel startNewLevel()
   {
     if (currentLevel!=null)
     {
       levels.push(currentLevel);
       currentLevel=null;
     }
     return new RtfListLevel(getImporter(),levels.size());
   }

   /**
   * Returns null if there is no level at the given index.
   */
   public RtfListLevel getLevel(int ilvl)
   {
      // ilvl counts the initial -1 level, so index 1 is the first level read; a negative or too
      // large index yields null.
      try
      {
         return (RtfListLevel)levels.elementAt(ilvl);
      }
      catch(ArrayIndexOutOfBoundsException e) {return null;}
   }

   public String toString()
   {
      return levels.toString();
   }
   
   /** a list with more than one level */
   public boolean isHierarchical()
   {
      return levels.size() > 2;
   }

   public boolean isNotHybrid()
   {
      return ! hybrid;
   }
}
