/*
 * Builds the RTF list table and list override table from list items. handleItem assigns each item
 * to an internal list group, creating groups, level definitions and overrides as needed, and binds
 * the item to an override index. Groups and overrides sit in two lists whose indices serve as
 * their ids, and curListGroupOverride records, per group, the override that later items continue.
 * External manual group numbers map to internal groups in both directions. render post-processes
 * the collector, then writes every group's nine levels before the overrides; the overrides
 * reference each group by the list id assigned in that first pass, so this order must hold.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.downcast.rtflib.util.ListCollector;
import de.lanrovia.downcast.rtflib.util.ListCollectorItem;
import de.lanrovia.downcast.rtflib.util.ListGroup;
import de.lanrovia.downcast.rtflib.util.ListLevelDefinition;
import de.lanrovia.downcast.rtflib.util.ListOverride;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.CSS2Parser;
import de.lanrovia.util.style.engine.constants.PropertyConstants;
import de.lanrovia.util.style.val.CSSValue;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * RTFO object class representing the list table (in the header)
 * of an RTF document. <br>
 * <br>
 * The ListTable object is responsible for the generation of the
 * RTF <code>&#92;listtable</code>,
 * <code>&#92;listoverridetable</code> (including <code>lfolevel</code>)
 * header groups in its <code>render()</code> method. <br>
 * <br>
 * It acts as a container for the list groups (the <code>list</code> groups)
 * and the list overrides.
 * <br>
 *
 * <br>
 */
public class RTFOListTable extends RTFOBase {

   /**
    *  Auxiliary list formatting constants. These provide sensible default
    *  values for some list indentation parameters that are not defined by
    *  converters.
    */
   private final static int kListIndentationIncrementTw = 360;
   /**
    * Serves as the level-0 default left margin: level b defaults to 720 + 360*b twips, so level 2
    * gets 1440.
    */
   private final static int kListBaseLevelIndentTw = 720;
   private final static int kListNumberingOutdentTw = 360;


   /**
    *   Counter for ring-buffer mechanism in getNextListUID().
    */
   private static int ringCounter = 0;

   /**
    * Holds ListGroup objects; a group's index here is its internal id, used by
    * curListGroupOverride, listGroupMapping and the base index of each override.
    */
   private ArrayList   listGroups  = new ArrayList();


   /**
    * Runs parallel to listGroups: entry g is the index of the override group g currently uses, or
    * -1 before any exists. Both create methods append -1 to keep the two lists aligned.
    */
   private ArrayList curListGroupOverride = new ArrayList();


   /**
    * Holds ListOverride objects; index i is the override id stored on items and is written as \ls
    * i+1.
    */
   private ArrayList   listOverrides = new ArrayList();


   /**
    * Maps an external manual list group number to its internal group index. The reverse map lets
    * render and toString go back from internal to external, and yields null for groups created
    * automatically.
    */
   private HashMap<Integer, Integer>   listGroupMapping = new HashMap<>();
   private HashMap<Integer, Integer>   listGroupMappingReverse = new HashMap<>();

   /**
    * Returns the internal group for an external number and creates it on first request. Asking for
    * 7 when three groups exist creates group 3 and records 7->3 and 3->7; later calls for 7 return
    * 3.
    */
   protected int getListGroupMappingCreate(int sListGroup) {
      ListGroup lg = null;
      Integer iLG = listGroupMapping.get(sListGroup);
      if (iLG == null) {
         int i = createListGroup();
         listGroupMapping.put(sListGroup,i);
         listGroupMappingReverse.put(i, sListGroup);
         return i;
      } else {
         return iLG.intValue();
      }
   }

   private ListCollector   listCollector;

   public final ListCollector getListCollector() {
      return listCollector;
   }


   public RTFOListTable(RTFODocument theOwner) throws UpcastException {
      super(theOwner);
      listCollector = new ListCollector(theOwner);
   }


   @Override
   protected void initialize() {
   }



   /**
    * Builds an id from the current time in seconds, kept in the upper 20 bits, plus a 12-bit
    * rolling counter in the lower bits. At second 1 with counter 5 this gives 4096 + 5 = 4101.
    * Results from -5 to -1 are discarded, and the next counter value is tried.
    */
   public int getNextListUID() {
      int i = (int)((System.currentTimeMillis()/1000L)<<12) & 0xfffff000 ;
      i += (ringCounter++ & 0xfff);
      if (i >= -5 && i <= -1) {
         return getNextListUID();
      } else {
         return i;
      }
   }



   /**
    * Appends an empty group whose id equals its index and marks it as having no current override.
    */
   protected int createListGroup() {
      listGroups.add( new ListGroup( this, listGroups.size() ) );
      curListGroupOverride.add(new Integer(-1));
      return listGroups.size()-1;
   }


   /**
    * Works like createListGroup, but builds the new group from the last existing one. At least one
    * group must exist, otherwise get(-1) throws IndexOutOfBoundsException.
    */
   protected int createListGroupCopy() {
      listGroups.add( new ListGroup( this, listGroups.size(), (ListGroup)listGroups.get(listGroups.size()-1) ) );
      curListGroupOverride.add(new Integer(-1));
      return listGroups.size()-1;
   }


   /**
    * Appends an override based on group list and makes it that group's current override, so items
    * that continue the group pick it up. Past 1999 overrides a message is logged, but the override
    * is still added.
    */
   protected int createListOverride(int list) {
      if (listOverrides.size()+1 > 1999) {
         this.getLogger().message(-210, Integer.valueOf(listOverrides.size()+1) );
      }
      listOverrides.add( new ListOverride( this, listOverrides.size(), list ) );
      curListGroupOverride.set(list, new Integer(listOverrides.size()-1));
      return listOverrides.size()-1;
   }


   /**
    * Returns the group's current override index. It returns -1 when none has been created yet, and
    * also when the group index is out of range, because the lookup failure is swallowed.
    */
   protected int getCurrentListOverride(int list) {
      int i = -1;
      try {
         i = ((Integer)curListGroupOverride.get(list)).intValue();
      } catch (Exception e) {
         i = -1;
      }
      return i;
   }

   /**
    * Shared lookup for base levels and override levels: it fetches the container entry, then the
    * level. An undefined entry is logged and yields null. A missing level yields null unless
    * create is set; in that case a new definition is made and stored on the entry, and a
    * construction failure is logged and yields null.
    */
   private ListLevelDefinition getListEntry(ArrayList groupContainer, int group, int entry, boolean create) {
      ListGroup lg = null;
      ListLevelDefinition rc = null;
      try {
         lg = (ListGroup)groupContainer.get(group);
      } catch (IndexOutOfBoundsException tt) {
         this.getLogger().detail("list group or list override " + group + " not (yet) defined");
         return null;
      }
      rc = lg.getLevel(entry);
      if (rc == null) {
         if (create) {
            try {
               rc = new ListLevelDefinition(lg, entry);
            } catch (UpcastException tt) {
               logMessage(-167, new Object[]{"could not create new ListLevelDefinition object: " + tt.toString()});
               return null;
            }
            lg.setLevel(entry, rc);
         } else {
            return null;
         }
      }
      return rc;
   }


   public ListLevelDefinition getListLevelCreate(int group, int entry) {
      return getListEntry(listGroups, group, entry, true);
   }


   public ListLevelDefinition getListLevel(int group, int entry) {
      return getListEntry(listGroups, group, entry, false);
   }


   public ListLevelDefinition getOverrideLevelCreate(int group, int entry) {
      return getListEntry(listOverrides, group, entry, true);
   }


   public ListLevelDefinition getOverrideLevel(int group, int entry) {
      return getListEntry(listOverrides, group, entry, false);
   }


   /**
    * Assigns one item to a group and an override. Items with a manual group use the mapped
    * internal group, and the level used is the specified level for list style references,
    * otherwise the actual level. A numbering discontinuity always opens a new override starting at
    * the item's number. Otherwise the group's current override is reused, or one is created if
    * none exists.
    */
   public void handleItem(ArrayList stack, ListCollectorItem currentItem) {
      int listgroupId = -1;
      int listoverrideId = -1;
      if (currentItem.isManualListGroup()) {
         listgroupId = getListGroupMappingCreate(currentItem.getManualListGroup());
         // The item's label format is copied into the mapped group's base level; the automatic
         // path below passes true instead of false here.
         currentItem.copyLabelFormat( getListLevelCreate( listgroupId,
                                                            currentItem.isListStyleReference()
                                                          ? currentItem.getSpecifiedListLevel()
                                                          : currentItem.getActualListLevel() ),
                                       false );
         // Both sub-branches for a first item behave alike, with one difference when a fresh
         // override is created without a discontinuity: only the level-0 or style-reference case
         // sets its start value to the item number, just as later items never do.
         if (currentItem.isFirstInList()) {
            if ((currentItem.getActualListLevel() != 0) && !currentItem.isListStyleReference()) {
               if (currentItem.isDiscontinuityNumber()) {
                  listoverrideId = createListOverride(listgroupId);
                  getOverrideLevelCreate( listoverrideId,
                                            currentItem.isListStyleReference()
                                          ? currentItem.getSpecifiedListLevel()
                                          : currentItem.getActualListLevel() ).setStartAtValue(currentItem.getItemNumber());
               } else {
                  if (getCurrentListOverride(listgroupId) == -1) {
                     listoverrideId = createListOverride(listgroupId);
                     getOverrideLevelCreate( listoverrideId,
                                               currentItem.isListStyleReference()
                                             ? currentItem.getSpecifiedListLevel()
                                             : currentItem.getActualListLevel() );
                  } else {
                     /*  Insert current as new part of current override  */
                  }
               }
            } else {
               if (currentItem.isDiscontinuityNumber()) {
                  listoverrideId = createListOverride(listgroupId);
                  getOverrideLevelCreate( listoverrideId,
                                            currentItem.isListStyleReference()
                                          ? currentItem.getSpecifiedListLevel()
                                          : currentItem.getActualListLevel() ).setStartAtValue(currentItem.getItemNumber());
               } else {
                  if (getCurrentListOverride(listgroupId) == -1) {
                     listoverrideId = createListOverride(listgroupId);
                     getOverrideLevelCreate( listoverrideId,
                                               currentItem.isListStyleReference()

                                             ? currentItem.getSpecifiedListLevel()
                                             : currentItem.getActualListLevel() ).setStartAtValue(currentItem.getItemNumber());
                  } else {
                     /*  Insert current as new part of current override  */
                  }
               }
            }
         } else {
            if (currentItem.isDiscontinuityNumber()) {
               listoverrideId = createListOverride(listgroupId);
               getOverrideLevelCreate( listoverrideId,
                                         currentItem.isListStyleReference()
                                       ? currentItem.getSpecifiedListLevel()
                                       : currentItem.getActualListLevel() ).setStartAtValue(currentItem.getItemNumber());
            } else {
               if (getCurrentListOverride(listgroupId) == -1) {
                  listoverrideId = createListOverride(listgroupId);
                  getOverrideLevelCreate( listoverrideId,
                                            currentItem.isListStyleReference()

                                          ? currentItem.getSpecifiedListLevel()
                                          : currentItem.getActualListLevel() );
               } else {
                  /*  Insert current as new part of current override  */
               }
            }
         }
      } else {
         // Automatic lists: a first item at level 0 opens a new group whose level takes the item's
         // label format, plus a new override. The override's start is set only when the item
         // number differs from the base start, so item 1 against a base start of 1 leaves the
         // override without a start value.
         if (currentItem.isFirstInList() && (currentItem.getActualListLevel() == 0)) {
            listgroupId = createListGroup();
            ListLevelDefinition llbase = getListLevelCreate(listgroupId, currentItem.getActualListLevel());
            currentItem.copyLabelFormat(llbase, true);
            listoverrideId = createListOverride(listgroupId);
            ListLevelDefinition lloverride = getOverrideLevelCreate(listoverrideId, currentItem.getActualListLevel());
            if (currentItem.getItemNumber() != llbase.getListStartValue()) {
               lloverride.setStartAtValue(currentItem.getItemNumber());
            }
         } else {
            // Later or deeper items follow the preceding item's override, so getPreceding must
            // return an item that already has one. A discontinuity starts a new override on the
            // same base group: a number break sets the item number as its start, and a style break
            // copies the item's label format into it.
            if (   currentItem.isDiscontinuityNumber()
                 ||
                   currentItem.isDiscontinuityStyle() ) {
               listoverrideId =
                  createListOverride(
                     ((ListOverride)listOverrides.get(
                        currentItem.getPreceding().getListOverride())).getBaseListGroupIndex());
               ListLevelDefinition lloverride = getOverrideLevelCreate(listoverrideId, currentItem.getActualListLevel());
               if (currentItem.isDiscontinuityNumber()) {
                  lloverride.setStartAtValue(currentItem.getItemNumber());
               }
               if (currentItem.isDiscontinuityStyle()) {
                  currentItem.copyLabelFormat(lloverride, true);
               }
            } else {
               // Otherwise the item continues the preceding override. The base group gets a level
               // for this depth only the first time it is needed, so the first item at a new depth
               // defines that level's label format.
               listoverrideId =
                  currentItem
                     .getPreceding()
                     .getListOverride();
               int baseLgIndex = this.getBaseListGroup(listoverrideId);
               ListLevelDefinition llexists = this.getListLevel(baseLgIndex,currentItem.getActualListLevel());
               if (llexists == null) {
                  currentItem.copyLabelFormat( this.getListLevelCreate(baseLgIndex,currentItem.getActualListLevel()), true);
               }
            }
         }
      }
      // Reuse paths leave listoverrideId at -1 while listgroupId is set, so the group's current
      // override is looked up here. If neither id is set, or no override exists, the item is
      // logged and left unbound.
      if ((listgroupId != -1) || (listoverrideId != -1)) {
         if (listoverrideId == -1) listoverrideId = getCurrentListOverride(listgroupId);
         if (listoverrideId != -1) {
            currentItem.setListOverride(listoverrideId);
         } else {
            logMessage(-167, new Object[]{"no current list override for listgroup id " + listgroupId
                                                                  + " for item " + currentItem.toString()});
         }
      } else {
         logMessage(-167, new Object[]{"no listgroup id for item " + currentItem.toString()});
      }
   }



   /**
    * Binds an item to a given override. Its label format goes into the base group's level at
    * listlevel, and the override level at the item's actual level starts at the item's number.
    */
   public void addToListGroup(ListCollectorItem i, int listoverrideId, int listlevel) {
      ListLevelDefinition llbase = getListLevelCreate(getBaseListGroup(listoverrideId), listlevel);
      i.copyLabelFormat(llbase, true);
      i.setListOverride(listoverrideId);
      ListLevelDefinition lloverride = getOverrideLevelCreate(listoverrideId, i.getActualListLevel());
      lloverride.setStartAtValue(i.getItemNumber());
   }


   /**
    * An unknown override index throws IndexOutOfBoundsException from the list access.
    */
   public int getBaseListGroup(int overrideIndex) {
      return ((ListOverride)listOverrides.get(overrideIndex)).getBaseListGroupIndex();
   }


   /**
    * Combines the base group's level with the override's level through merge. If merging throws,
    * which includes a missing base level, the failure is logged and the base level is returned as
    * is, possibly null.
    */
   public ListLevelDefinition getFinalListLevelDefinition(int overrideIndex, int levelIndex) {
      int listgroup = getBaseListGroup(overrideIndex);
      ListLevelDefinition overrideLL = getOverrideLevel(overrideIndex, levelIndex);
      ListLevelDefinition baseLL = getListLevel(listgroup, levelIndex);
      try {
         return baseLL.merge(overrideLL);
      } catch (Exception e) {
         logMessage(
            -167,
            new Object[]{"could not merge base and override list styles (base=" + baseLL + ", override=" + overrideLL +") for override (" + overrideIndex + "->" + listgroup + ", " + levelIndex + ")"}
         );
         return baseLL;
      }
   }


    /**
     * Copies the template, replacing each 'c' that directly follows a '%' with the item number
     * while keeping the '%' itself. For example, "%c." with number 3 becomes "%3.", and a 'c'
     * anywhere else is kept.
     */
    public static CSSValue expandListMarkerTemplate(CSSValue _itemvalStrcls, int _itemNumber) {
       String src = _itemvalStrcls.getAsString();
       StringBuffer t = new StringBuffer();
       boolean rightAfterPercent = false;
       for (int i=0; i < src.length(); i++) {
          switch (src.charAt(i)) {
             case '%':
                rightAfterPercent = true;
                t.append("%");
                break;
             default:
                if (rightAfterPercent && (src.charAt(i) == 'c')) {
                   t.append(""+_itemNumber);
                } else {
                   t.append(src.charAt(i));
                }
                rightAfterPercent = false;
          }
       }
       return CSSValue.createString(t.toString());
    }



   /**
    * Lists every group with its external group number, shown as null for automatic groups, then
    * every override. An exception from an entry is written in brackets instead of stopping the
    * dump.
    */
   @Override
   public String toString() {
      String buf = "";
      int i;

      buf = this.getClass().getName() + ": \n";
      for (i=0; i < listGroups.size(); i++) {
         try {
             buf += "  " + ((ListGroup)listGroups.get(i)).toString() + "[mapped to external list group " + listGroupMappingReverse.get(i) + "]\n";
         } catch (Exception e) {
            buf += "  [" + e.getMessage() + "]\n";
         }
      }
      for (i=0; i < listOverrides.size(); i++) {
         try {
            buf += "  " + ((ListOverride)listOverrides.get(i)).toString() + "\n";
         } catch (Exception e) {
            buf += "  [" + e.getMessage() + "]\n";
         }
      }
      return buf;
   }

   @Override
   protected String getUserClassName() {
      return "ListTable";
   }

   /**
    * Post-processing runs in every render mode, but output is written only for mode 1;
    * IOExceptions are wrapped in UpcastException.
    */
   @Override
   public void render(Writer out, int rendermode) throws UpcastException {
      logRenderEnter();
      getLogger().detail( "BEFORE POSTPROCESS: \n" );
      listCollector.postProcess();
      getLogger().detail( "AFTER POSTPROCESS: \n{0}" + getListCollector() );
      if ( rendermode == 1 ) {
         try {
            writeOpenGroup(out);
            writeRTFControlAsterisk(out, "listtable");




            int b;
            for (int i=0; i < listGroups.size(); i++) {
               ListLevelDefinition firstLevel = null;
               ListLevelDefinition ll = null;
               writeNewline(out);
               writeOpenGroup(out);
               writeRTFControl(out, "list");
               // Each group gets a fresh template id and a separate list id. The list id is stored
               // on the group with setUUID so that the override table can reference it.
               writeRTFControl(out, "listtemplateid", this.getNextListUID() );
               int b_tmp = this.getNextListUID();  // list id of this group
               int b_act = 0;
               // Nine levels are written for every group; a level the group lacks gets a default
               // bullet level instead.
               for (b=0; b < 9; b++) {
                  ll = ((ListGroup)listGroups.get(i)).getLevel(b);


                  if (b == 0) firstLevel = ll;
                  ((ListGroup)listGroups.get(i)).setUUID(b_tmp);
                  writeNewline(out);
                  writeOpenGroup(out);
                  if (ll != null) {
                     boolean autoShort = false, autoFirst = false;



                     // A missing left margin is filled temporarily with 720 + 360*b twips and
                     // removed after rendering through autoFirst.
                     if (!ll.getProperties().exists(PropertyConstants.kCSS_MarginLeft)) {
                        ll.setPropertyTwips(PropertyConstants.kCSS_MarginLeft, kListBaseLevelIndentTw+kListIndentationIncrementTw*b);
                        autoFirst = true;
                     }
                     // b_act sums the margins of the defined levels to give each level's absolute
                     // left indent. With no margins set, level 0 gets 720 and level 1 gets 720 +
                     // 1080 = 1800.
                     b_act += ll.getProperties().getPropertyAsTwips( PropertyConstants.kCSS_MarginLeft );
                     ll.setPropertyTwips(PropertyConstants.kCSS_LeftIndent, b_act);




                     long sz = 0;
                     try {
                        // An unreadable marker offset counts as 0. The offset becomes the level's
                        // text indent, and a negative value gives a hanging first line.
                        sz = ll.getProperties().getPropertyAsTwips( PropertyConstants.kCSS_ListMarkerOffset );
                     } catch (Exception tt) {
                        sz = 0;
                     }
                     if (sz < 0) {
                        ll.getProperties().setPropertyTwips(PropertyConstants.kCSS_TextIndent, (int)sz);
                     } else {
                        sz = Math.max(sz, 0);
                        ll.getProperties().setPropertyTwips(PropertyConstants.kCSS_TextIndent, (int)sz);
                        // When this table object has no tab stops, a default left tab at 0 is
                        // added for the level's rendering and removed again through autoShort.
                        if (getProperties().getProperty(PropertyConstants.kCSS_TabStops) == null) {
                           getProperties().setProperty(PropertyConstants.kCSS_TabStops, CSS2Parser.getCSSValueFromTabDescription("left blank 0tw"));
                           autoShort = true;
                        }




                     }
                     ll.render(out, rendermode);





                     // Levels of groups that came from an external manual number are linked to the
                     // stylesheet style referring to that group and level. The walk climbs base
                     // styles as long as they refer to the same group and level, so the number of
                     // the topmost such style is written as \s.
                     if (listGroupMappingReverse.get(i) != null) {
                        RTFOStyleDefinition s = getOwnerDocument().getStylesheet().getListReferringStyle(listGroupMappingReverse.get(i).intValue(), b);
                        if (s != null) {
                           int external_list_level = s.getListItemInfoRef().getManualListGroup();
                           int external_list_entry = s.getListItemInfoRef().getSpecifiedListLevel();

                           for (RTFOStyleDefinition it = getOwnerDocument().getStylesheet().getSpecifiedBaseStyle(s); it != null; it = getOwnerDocument().getStylesheet().getSpecifiedBaseStyle(it)) {
                              if (it.getListItemInfoRef() != null) {
                                 if (it.getListItemInfoRef().getManualListGroup()      == external_list_level) {
                                    if (it.getListItemInfoRef().getSpecifiedListLevel() == external_list_entry) {
                                       s = it;
                                       continue;
                                    }
                                 }
                              }
                              break;
                           }
                           writeRTFControl(out, "s", s.getStyleNumber());
                        }
                     }




                     // Added defaults are taken out again. Text-indent and left-indent are removed
                     // in every case, whether or not they were set before.
                     if (autoFirst) {
                        ll.getProperties().removeProperty(PropertyConstants.kCSS_MarginLeft);
                     }
                     if (autoShort) {
                        getProperties().removeProperty(PropertyConstants.kCSS_TabStops);
                     }

                     ll.getProperties().removeProperty(PropertyConstants.kCSS_TextIndent);
                     ll.getProperties().removeProperty(PropertyConstants.kCSS_LeftIndent);
                  } else {
                     // A missing level becomes a bullet level whose indent and tab stop equal the
                     // default margin for level b, e.g. 1440 twips at b = 2, with a 360-twip
                     // hanging first line; this value is not summed across levels.
                     writeLiteral(out, "\\listlevel\\levelnfc23\\levelnfcn23\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1" +
                                       "{\\leveltext\\leveltemplateid"+this.getNextListUID()+"\\'01");
                     writeUnicodeChar(out,'\u2022',"\u00b7");
                     writeLiteral(out,";}{\\levelnumbers;}");
                     writeLiteral(out,"\\chbrdr\\brdrnone\\brdrcf1 \\chshdng0\\chcfpat1\\chcbpat1\\fi-360\\li" + (kListBaseLevelIndentTw+kListIndentationIncrementTw*b) + "\\jclisttab\\tx" + (kListBaseLevelIndentTw+kListIndentationIncrementTw*b) + " ");
                  }
                  writeCloseGroup(out);
               }
               writeNewline(out);
               writeOpenGroup(out);
               // The list name is built from the list id, e.g. list4101.
               writeRTFControl(out, "listname");
               writeText(out, "list"+b_tmp, 0);
               writeLiteral(out, ";");
               writeCloseGroup(out);
               writeNewline(out);
               writeRTFControl(out, "listid", b_tmp);
               writeCloseGroup(out);
            }
            writeCloseGroup(out);
            writeNewline(out);
            writeOpenGroup(out);


            writeRTFControlAsterisk(out, "listoverridetable");
            for (int i=0; i < listOverrides.size(); i++) {
               ListLevelDefinition ll = null;
               ListOverride lo = (ListOverride)listOverrides.get(i);
               ll=lo.getLevel(0);
               writeNewline(out);
               writeOpenGroup(out);
               writeRTFControl(out, "listoverride");
               // The list id read here is assigned while the list table is written, which is why
               // overrides must come after all groups.
               writeRTFControl(out, "listid", ((ListGroup)listGroups.get(lo.getBaseListGroupIndex())).getUUID());
               writeRTFControl(out, "listoverridecount", 9L);
               // Each of the nine lfolevel groups carries a start value only where the override
               // level sets one; other levels are written empty.
               for (b=0; b < 9; b++) {
                  ll = lo.getLevel(b);
                  writeOpenGroup(out);
                  writeRTFControl(out, "lfolevel");
                  if (ll != null) {
                     if (ll.isOverridesStartat()) {
                        writeRTFControl(out, "listoverridestartat");
                        writeRTFControl(out, "levelstartat", ll.getStartAtValue());
                     }
                  }
                  writeCloseGroup(out);
               }




               // Override numbers count from 1, so override index 0 is written as \ls1.
               writeRTFControl(out, "ls", i+1);
               writeCloseGroup(out);
            }
            writeCloseGroup(out);
            writeNewline(out);
         }
         catch (IOException _e) {
            throw new UpcastException( _e );
         }
      }
      logRenderExit();
   }


   @Override
   protected boolean isInlineElement() {
      return false;
   }


   @Override
   protected boolean isSubdocElement() {
      return true;
   }

}



/*
 * Emacs customization parameters
 * NEXT LINE:           THIS LINE CONTAINS MODE-LINE BREAK *(Don't remove break marker!)
 * Local variables:
 * mode:                java
 * c-indent-level:      3
 * c-continued-statement-offset: 3
 * c-brace-offset:      -3
 * c-label-offset:      -3
 * c-argdecl-indent:     0
 * c-continued-brace-offset:   0
 * c-auto-newline:      nil
 * c-tab-always-indent: t
 * c-comment-only-line-offset: 0
 * End:
 */
