/*
 * Collects list groups (sets of level definitions) and list overrides for an RTF document, assigns
 * list items to them, and writes both as the RTF listtable and listoverridetable destinations.
 * Callers pass items through applyListItem or applyOverride. These map external group ids to
 * internal indices, create groups, overrides and levels on demand, and record the current override
 * for each group. Group indices and override ids are simply positions in their lists, and
 * overrideIdByGroup runs parallel to listGroups. In phase 1 each group gets a fresh list id,
 * stored as its mark, which the override table then references, so groups are written before
 * overrides.
 */
package de.lanrovia.downcast.rtflib;

import de.lanrovia.downcast.rtflib.list.ListDefinition;
import de.lanrovia.downcast.rtflib.list.ListGroup;
import de.lanrovia.downcast.rtflib.list.ListItem;
import de.lanrovia.downcast.rtflib.list.ListOverride;
import de.lanrovia.downcast.rtflib.list.ListPostProcessor;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.style.CSS2Parser;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

public class ListTable extends RtfElement
{
  /**
   * Shared by every ListTable instance; only its low 12 bits go into an id.
   */
  private static int sequence = 0;

  // all list groups, rendered as the RTF listtable
  private ArrayList listGroups = new ArrayList();

  // current override index per list group (-1 if none yet)
  private ArrayList overrideIdByGroup = new ArrayList();

  // all list overrides, rendered as the RTF listoverridetable
  private ArrayList overrides = new ArrayList();

  // maps external list group ids to internal group indices
  private HashMap<Integer, Integer> indexByGroupId;
  // maps internal group indices back to external list group ids
  private HashMap<Integer, Integer> groupIdByIndex;

  /**
   * Run at the start of every write call, before the phase is checked.
   */
  private ListPostProcessor postProcessor;

  public ListTable(RtfDocument doc) throws UpcastException
  {
    super(doc);
    indexByGroupId = new HashMap<>();
    groupIdByIndex = new HashMap<>();
    postProcessor = new ListPostProcessor(doc);
  }

  @Override
  protected void initialize()
  {
  }

  /**
   *
   * @return a new template id derived from the current time and a sequence number
   */
  public int nextId()
  {
    // Whole seconds are shifted above the low 12 bits, which the mask clears, and the low 12 bits
    // of the sequence fill them. For example, 3 seconds and sequence 5 give 3*4096+5 = 12293. The
    // cast truncates the long result to int.
    int id = (int)(
      ( ((System.currentTimeMillis() / 1000) << 12) & ~0xfffL) +
      (sequence++ & 0x00000fff) );

    // ids in the range -5..-1 are not handed out
    if ( (id >= -5) && (id <= -1) )
    {
      // The recursive call draws the next sequence value, so it yields a different id.
      return nextId();
    }
    return id;
  }

  protected int mapGroupId(int groupId)
  {
    Integer index = null;
    // The first time an external id appears, an internal group is created and the mapping is
    // recorded both ways; later calls with the same id return the same index.
    if ( (index = (Integer)indexByGroupId.get(groupId)) == null)
    {
      index = addListGroup();
      indexByGroupId.put(groupId, index);
      groupIdByIndex.put(index, groupId);
    }
    return index.intValue();
  }

  public final ListPostProcessor getPostProcessor()
  {
    return postProcessor;
  }

  protected int addListGroup()
  {
    // The new group's index is its position in listGroups. overrideIdByGroup grows in step, so the
    // same index addresses the group's current override, which starts at -1.
    int index = listGroups.size();
    listGroups.add(new ListGroup(this, index));
    overrideIdByGroup.add(new Integer(-1));
    return index;
  }

  protected int addOverride(int groupIndex)
  {
    // Override ids are positions in overrides. Passing the threshold only logs a message: with
    // 1999 overrides present, id 1999 gives 2000 > 1999, the message is logged and the override is
    // still added.
    int overrideId = overrides.size();
    if (overrideId + 1 > 1999)
    {
      getLogger2().message(-210, new Integer(overrideId + 1));
    }

    overrideId = overrides.size();
    overrides.add(new ListOverride(this, overrideId, groupIndex));
    // Makes the new override the group's current one, which later items of the group pick up
    // through getOverrideId.
    overrideIdByGroup.set(groupIndex, new Integer(overrideId));
    return overrideId;
  }

  protected int getOverrideId(int groupIndex)
  {
    try
    {
      // Any failure, such as an index with no group, yields -1, the same value as a group without
      // an override.
      return ((Integer)overrideIdByGroup.get(groupIndex)).intValue();
    }
    catch (Exception e)
    {
      return -1;
    }
  }

  /**
   * Shared lookup for group and override levels. src is either listGroups or overrides, and its
   * entries are treated as ListGroup. It returns null when the entry is absent, when the level is
   * missing and create is false, or when building the ListDefinition fails.
   */
  private ListDefinition findOrCreateLevel
  (
    ArrayList src,
    int srcId,
    int level,
    boolean create)
  {
    ListDefinition currentLevel = null;
    ListGroup currentGroup = null;

    try
    {
      currentGroup = (ListGroup)src.get(srcId);
    }
    catch (ArrayIndexOutOfBoundsException ae)
    {
      getLogger2().detail("list group or list override " + srcId + " not (yet) defined");
      return null;
    }

    if ( (currentLevel = currentGroup.getLevel(level)) == null)
    {
      if (!create)
      {
        // requested not to create but to return null
        return null;
      }

      // level not defined yet -> create it
      try
      {
        currentLevel = new ListDefinition(currentGroup, level);
      }
      catch (UpcastException e)
      {
        reportMessage(-167, new Object[]
          {
          "could not create new ListLevelDefinition object: " + e.toString()
          }
          );
        return null;
      }
      // Storing the level makes later lookups return this instance instead of creating another.
      currentGroup.setLevel(level, currentLevel);
    }

    return currentLevel;
  }

  public ListDefinition getGroupLevel(int groupId, int level)
  {
    // The get variants create missing levels; the find variants return null instead.
    return findOrCreateLevel(listGroups, groupId, level, true);
  }

  public ListDefinition findGroupLevel(int groupId, int level)
  {
    return findOrCreateLevel(listGroups, groupId, level, false);
  }

  public ListDefinition getOverrideLevel(int overrideId, int level)
  {
    return findOrCreateLevel(overrides, overrideId, level, true);
  }

  public ListDefinition findOverrideLevel(int overrideId, int level)
  {
    return findOrCreateLevel(overrides, overrideId, level, false);
  }

  // assigns a list group and override to the given list item
  public void applyListItem(ArrayList internalToExternalIdMap, ListItem item)
  {
    // Both ids start at -1, meaning not yet chosen; the checks after the branches rely on this.
    int newOverrideId = -1;
    int newGroupId = -1;

    // item belongs to an external list group: map it to an internal group
    if (item.hasMlGroup())
    {
      newGroupId = mapGroupId(item.getMlGroup());

      // Items of an external group use the style-specified level when they carry a style
      // reference, otherwise their actual level; the same choice is repeated for every override
      // level below.
      item.applyProperties(getGroupLevel(newGroupId, item.hasStyleRef() ?
        item.getSpecLevel() :
        item.getActLevel()),
        false);

      if (item.isFirstInList())
      {
        // For a list's first item, the two branches differ only when the group has no override
        // yet. At a non-zero level without style reference, the new override level gets no start
        // value; otherwise it starts at the item's number.
        if ( (item.getActLevel() != 0) && !item.hasStyleRef())
        {
          if (item.isDisNumber())
          {
            // item restarts numbering -> start new override
            newOverrideId = addOverride(newGroupId);
            getOverrideLevel(newOverrideId, item.hasStyleRef() ?
              item.getSpecLevel() :
              item.getActLevel())
              .setStartAt(item.getNumber());
          }
          else if (getOverrideId(newGroupId) == -1)
          {
            // no override for this group yet, but we need one
            newOverrideId = addOverride(newGroupId);
            getOverrideLevel(newOverrideId, item.hasStyleRef() ?
              item.getSpecLevel() :
              item.getActLevel());
          }
        }
        else
        {
          if (item.isDisNumber())
          {
            // item restarts numbering -> start new override
            newOverrideId = addOverride(newGroupId);
            getOverrideLevel(newOverrideId, item.hasStyleRef() ?
              item.getSpecLevel() :
              item.getActLevel())
              .setStartAt(item.getNumber());
          }
          else if (getOverrideId(newGroupId) == -1)
          {
            // no override for this group yet, but we need one
            newOverrideId = addOverride(newGroupId);
            getOverrideLevel(newOverrideId, item.hasStyleRef() ?
              item.getSpecLevel() :
              item.getActLevel())
              .setStartAt(item.getNumber());
          }
        }
      }
      else
      {
        // item is within a group
        if (item.isDisNumber())
        {
          // item restarts numbering -> start new override
          newOverrideId = addOverride(newGroupId);
          getOverrideLevel(newOverrideId, item.hasStyleRef() ?
            item.getSpecLevel() :
            item.getActLevel())
            .setStartAt(item.getNumber());
        }
        else if (getOverrideId(newGroupId) == -1)
        {
          // no override for this group yet, but we need one
          newOverrideId = addOverride(newGroupId);
          // Only creates the level in the override; unlike the restart branch, no start value is
          // set.
          getOverrideLevel(newOverrideId, item.hasStyleRef() ?
            item.getSpecLevel() :
            item.getActLevel());
        }
      }
    }
    else
    {
      // item is not in an external list group (standard lists)

      if (item.isFirstInList() && (item.getActLevel() == 0) )
      {
        // item starts list at level 0 -> create new group
        newGroupId = addListGroup();

        // and add a new level to it
        ListDefinition groupLevel = getGroupLevel(newGroupId, item.getActLevel());

        // the item's properties act as a template for the level
        item.applyProperties(groupLevel, true);

        newOverrideId = addOverride(newGroupId);
        ListDefinition overrideLevel = getOverrideLevel(newOverrideId, item.getActLevel());

        // The start value is written to the override only when it differs from the level's
        // default. For example, an item numbered 1 on a level whose default start is 1 leaves the
        // override without a start value.
        if (item.getNumber() != groupLevel.getDefaultStartAt())
        {
          overrideLevel.setStartAt(item.getNumber());
        }
      }
      else if (item.isDisNumber() || item.isDisStyle() )
      {
        // A disrupted item gets a new override on the group of the preceding item's override. It
        // shares that group's level definitions but has its own start value or properties.
        newOverrideId = addOverride(
          ( (ListOverride)overrides.get(item.getPreceding().getOverrideId())).getGroupId());
        ListDefinition overrideLevel = getOverrideLevel(newOverrideId, item.getActLevel());

        if (item.isDisNumber())
        {
          overrideLevel.setStartAt(item.getNumber());
        }

        if (item.isDisStyle())
        {
          item.applyProperties(overrideLevel, true);
        }
      }
      else
      {
        // item continues a list without disruption -> just take over override id as it is
        newOverrideId = item.getPreceding().getOverrideId();

        // When a continued list reaches a level its group has not defined yet, the item's
        // properties become that level's template; existing levels are left untouched.
        if ( (newOverrideId != -1) &&
          (findGroupLevel(getGroupIdOfOverride(newOverrideId), item.getActLevel()) == null))
        {
          ListDefinition groupLevel = getGroupLevel(getGroupIdOfOverride(newOverrideId),
            item.getActLevel());

          item.applyProperties(groupLevel, true);
        }
      }
    }

    // Both ids still -1 happens only for a standard-list item whose preceding item had no
    // override; the item is reported and gets no override id.
    if ( (newGroupId == -1) && (newOverrideId == -1))
    {
      reportMessage(-167, new Object[]
        {"no listgroup id for item " + item.toString()});
      return;
    }
    else if (newOverrideId == -1)
    {
      // Only items of an external group arrive here with a group but no override; they take the
      // group's current override.
      newOverrideId = getOverrideId(newGroupId);
    }

    if (newOverrideId == -1)
    {
      // Reached when the group has never received an override; setOverrideId is not called.
      reportMessage(-167, new Object[]
        {
        "no current list override for listgroup id " + newGroupId + " for item " + item.toString()
        }
        );
    }
    else
    {
      item.setOverrideId(newOverrideId);
    }
  }

  /**
   * Applies a numbered paragraph to the given listitem according to the specified override.
   *
   * @param item A listitem to be numbered
   *
   * @param overrideId The override id to which the item should be assigned
   *
   * @param tiLevel the level of the group whose definition is applied to the item
   */
  public void applyOverride(ListItem item, int overrideId, int tiLevel)
  {
    int groupId = getGroupIdOfOverride(overrideId);
    // The group definition is taken at tiLevel, while the override level is addressed by the
    // item's actual level, so the two can differ. The override always receives the item's number
    // as its start value.
    ListDefinition groupLevel = getGroupLevel(groupId, tiLevel);
    item.applyProperties(groupLevel, true);
    item.setOverrideId(overrideId);
    ListDefinition overrideLevel = getOverrideLevel(overrideId, item.getActLevel());
    overrideLevel.setStartAt(item.getNumber());
  }

  public int getGroupIdOfOverride(int overrideId)
  {
    ListOverride override = (ListOverride)overrides.get(overrideId);
    int groupId = override.getGroupId();
    return groupId;
  }

  public ListDefinition mergeLevel(int overrideId, int level)
  {
    int groupId = getGroupIdOfOverride(overrideId);
    // Neither level is created here. If merging throws, for example because the group level is
    // absent, the failure is reported and the unmerged group level, possibly null, is returned.
    ListDefinition overrideLevel = findOverrideLevel(overrideId, level);
    ListDefinition groupLevel = findGroupLevel(groupId, level);
    ListDefinition merged = groupLevel;
    try
    {
      merged = groupLevel.merge(overrideLevel);
    }
    catch (Exception e)
    {
      reportMessage(-167, new Object[]
        {
        "could not merge base and override list styles (base=" + groupLevel +
        ", override=" + overrideLevel + ") for override (" +
        overrideId + "->" + groupId + ", " + level + ")"
        }
        );
    }

    return merged;
  }

  @Override
  public String toString()
  {
    String instr = "";
    String s = "";
    int i;

    s = getClass().getName() + ": ";
    s += "\n";

    for (i = 0; i < listGroups.size(); i++)
    {
      try
      {
        // Each group line shows the external id it was mapped from, or null for groups created
        // directly by addListGroup; a failing entry is replaced by its exception message.
        s += "  " + ( (ListGroup)listGroups.get(i)).toString() +
          "[mapped to external list group " +
          groupIdByIndex.get((Integer)i) + "]" +
          "\n";
      }
      catch (Exception ex)
      {
        s += "  [" + ex.getMessage() + "]" + "\n";
      }
    }

    for (i = 0; i < overrides.size(); i++)
    {
      try
      {
        s += "  " + ( (ListOverride)overrides.get(i)).toString() +
          "\n";
      }
      catch (
        Exception ex)
      {
        s += "  [" + ex.getMessage() + "]" + "\n";
      }
    }

    return s;
  }

  @Override
  protected String getDisplayName()
  {
    return "ListTable";
  }

  @Override
  public void write(Writer wr, int phase) throws UpcastException
  {
    int listId;

    beginRendering();

    getLogger2().detail("BEFORE POSTPROCESS: \n");

    // The post processor runs on every call, including phases that write nothing here.
    postProcessor.process();

    getLogger2().detail("AFTER POSTPROCESS: \n{0}" + getPostProcessor());

    if (phase == 1)
    {
      try
      {
        openGroup(wr);
        writeDestination(wr, "listtable");

        for (int listIndex = 0; listIndex < listGroups.size(); listIndex++)
        {
          ListDefinition firstLevel = null;
          String listTextPrefix = null;

          newLine(wr);
          openGroup(wr);
          writeControlWord(wr, "list");

          // The template id and the list id are separate draws from nextId; the list id is also
          // used in the list name.
          writeControlValue(wr, "listtemplateid", (long)nextId());
          listId = nextId();

          // for each level....
          for (int listLevel = 0; listLevel < 9; listLevel++)
          {
            ListGroup nestedList = (ListGroup)listGroups.get(listIndex);
            ListDefinition currentLevel = nestedList.getLevel(listLevel);

            // remember the list id written for this group
            nestedList.setMark(listId);

            if (listLevel == 0)
            {
              firstLevel = currentLevel;
            }

            newLine(wr);
            openGroup(wr);

            if (currentLevel != null)
            {
              // temporarily set defaults for the level, removed again after writing
              boolean hasSetList = false;
              boolean hasSetListTab = false;
              // Defaults are applied only where the level lacks them, and flags record this so
              // they can be removed after writing. For example, level 2 without property 36
              // temporarily gets 720 + 2*360 = 1440.
              if (!currentLevel.currentGroupState().has(36))
              {
                currentLevel.setLengthProperty(36, 720 + listLevel * 360);
                hasSetList = true;
              }

              long li;
              try
              {
                li = currentLevel.currentGroupState().getLength(221);
              }
              catch (Exception e)
              {
                // A missing or unreadable property 221 counts as 0.
                li = 0;
              }

              // Property 221 is copied into property 27 in both branches; only a non-negative
              // value also triggers the tab default.
              if (li < 0)
              {
                currentLevel.currentGroupState().setLength(27, (int)li);
              }
              else
              {
                li = Math.max(li, 0);
                currentLevel.currentGroupState().setLength(27, (int)li);

                // This check, the default and its later removal use the ListTable's own group
                // state, not the level's.
                if (currentGroupState().get(215) == null)
                {
                  currentGroupState().setCss(
                    215,
                    CSS2Parser.getCSSValueFromTabDescription("left blank 0tw"));
                  hasSetListTab = true;
                }
              }

              currentLevel.write(wr, phase);

              // find a style that is mapped to the current level of the current list
              if (groupIdByIndex.get((Integer)listIndex) != null)
              {
                StyleRule styleRule = getDocument().getStyleTable().findListStyle(
                  ( (Integer)groupIdByIndex.get(listIndex)).intValue(), listLevel);

                if (styleRule != null)
                {
                  // follow the chain of styles sharing the same end field
                  int ref = styleRule.getEndField().getRef();
                  int seq = styleRule.getEndField().getSeq();

                  StyleRule prev = getDocument().getStyleTable().getLinkedRule(styleRule);

                  // Walks linked rules while they share the end field's ref and seq, so the s
                  // value names the last rule of that chain.
                  while ( (prev != null) && (prev.getEndField() != null) &&
                    (prev.getEndField().getRef() == ref) &&
                    (prev.getEndField().getSeq() == seq) )
                  {
                    styleRule = prev;
                    prev = getDocument().getStyleTable().getLinkedRule(prev);
                  }

                  writeControlValue(wr, "s", (long)styleRule.getSequence());
                }
              }

              // Removes the temporary defaults; property 27 is removed unconditionally because it
              // was set in both branches above.
              if (hasSetList)
              {
                currentLevel.currentGroupState().remove(36);
              }
              if (hasSetListTab)
              {
                currentGroupState().remove(215);
              }
              currentLevel.currentGroupState().remove(27);
            }
            else
            {
              // otherwise: store an empty level
              writeRaw(wr, "\\listlevel\\levelnfc23\\levelnfcn23" +
                "\\leveljc0\\leveljcn0\\levelfollow0\\levelstartat1" +
                "{\\leveltext\\leveltemplateid" + nextId() +
                "\\'01");

              char bullet = 8226;

              writeUnicodeChar(wr, bullet, new String("\u00B7"));

              writeRaw(wr, ";}{\\levelnumbers;}");
              // An undefined level is written as a fixed bullet level with hanging indent and tab
              // stop at 720 + 360 per level (1080 for level 1), so each list always has nine
              // levels.
              writeRaw(wr, "\\chbrdr\\brdrnone" +
                "\\brdrcf1 \\chshdng0\\chcfpat1\\chcbpat1" +
                "\\fi-360\\li" + (720 + 360 * listLevel) +
                "\\jclisttab\\tx" + (720 + 360 * listLevel) +
                " "
                );
            }

            closeGroup(wr);
          }

          newLine(wr);
          openGroup(wr);
          writeControlWord(wr, "listname");
          // The list name is derived from the list id; list id 12293 gives list12293.
          writeText(wr, "list" + listId, 0);
          writeRaw(wr, ";");
          closeGroup(wr);

          newLine(wr);
          writeControlValue(wr, "listid", (long)listId);
          closeGroup(wr);
        }

        closeGroup(wr);

        newLine(wr);
        openGroup(wr);

        writeDestination(wr, "listoverridetable");

        for (int overrideIndex = 0; overrideIndex < overrides.size(); overrideIndex++)
        {
          ListOverride override = (ListOverride)overrides.get(overrideIndex);

          override.getLevel(0);

          newLine(wr);
          openGroup(wr);
          writeControlWord(wr, "listoverride");

          // The group's mark, set while the listtable was written above, supplies the listid that
          // links the override to its list.
          writeControlValue(wr, "listid", (long)( (ListGroup)listGroups.get(override.getGroupId()))
            .getMark());

          // Nine lfolevel groups always follow, matching the count; only levels with a start value
          // carry listoverridestartat and levelstartat.
          writeControlValue(wr, "listoverridecount", 9L);

          for (int listLevel = 0; listLevel < 9;
              listLevel++)
          {
            ListDefinition overrideLevel = override.getLevel(
              listLevel);

            openGroup(wr);
            writeControlWord(wr, "lfolevel");

            if ( (overrideLevel != null) && overrideLevel.hasStartAt())
            {
              writeControlWord(wr, "listoverridestartat");
              writeControlValue(wr, "levelstartat", (long)overrideLevel.getStartAt());
            }

            closeGroup(wr);
          }

          // ls numbers are one higher than override ids, so override id 0 is written as ls 1.
          writeControlValue(wr, "ls", (long)(overrideIndex + 1));

          closeGroup(wr);
        }

        closeGroup(wr);

        newLine(wr);
      }
      catch (IOException ex2)
      {
        // IO failures are wrapped, so callers only deal with UpcastException.
        throw new UpcastException(ex2);
      }
    }

    endRendering();
  }

  @Override
  protected boolean isInline()
  {
    return false;
  }

  @Override
  protected boolean isBlockLevel()
  {
    return true;
  }
}
