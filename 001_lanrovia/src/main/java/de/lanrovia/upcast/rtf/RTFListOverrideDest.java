package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

import java.util.Stack;

/**
 * A list override: refers to a base list by its key and may override the levels of that list.
 */
public class RTFListOverrideDest extends RTFDestination {
    /** the list override count */
    protected int locount = 0;
    /**
     * key of the base list
     */
    protected int baseListRefKey = 0;
    /**
     * list index value
     */
    protected int listIndex = 0;
    /**
     * collected override list levels
     */
    public Stack overrideListLevels = new Stack();
    /**
     * keep track of the current list level
     */
    private RTFOverrideListLevelDest currentListLevel = new RTFOverrideListLevelDest(getFilter());
    /**
     * Points to the parent list override table this list belongs to.
     */
    protected RTFListOverrideTableDest parentTable = null;
    /**
     * List level usage trackings
     */
    private boolean[] usedStates = new boolean[12];

    /**
     * Only the first ten entries are set here; a new boolean array already starts all false.
     */
    public RTFListOverrideDest(RtfImporter aFilter, RTFListOverrideTableDest _parent) {
        super(aFilter);
        for (int iCount = 0; iCount < 10; iCount++) {
            usedStates[iCount] = false;
        }
        parentTable = _parent;
    }

    // interface
    public int getListOverrideCount() {
        return locount;
    }

    public int getBaseListReferenceKey() {
        return baseListRefKey;
    }

    public int getListIndex() {
        return listIndex;
    }

    private RTFListOverrideTableDest getParentTable() {
        return parentTable;
    }

    /** Process a single token */
    @Override
    public boolean handleRTFToken(RtfToken token) throws UpcastException {
        // Returns false at the brace that closes the override, true otherwise.
        switch (token.getControlWord()) {
        // brace open
        case 4:
            // one level deeper
            curNestingLevel++;
            break;
        // brace close
        case 5:
            // one level higher
            curNestingLevel--;
            // Before leaving, the level still in progress is pushed onto overrideListLevels; the
            // new level returned is dropped.
            if (curNestingLevel == 0) {
                if (currentListLevel != null) {
                    createNewListLevel();
                }
                return false;
            }
            break;
        case 600:
            listIndex = token.getControlWordValue();
            break;
        case 335:
            baseListRefKey = token.getControlWordValue();
            break;
        case 625:
            locount = token.getControlWordValue();
            break;
        case 624:
            // Each 624 stores the previous level and starts a fresh one, so overrideListLevels
            // holds the levels in order of appearance, index 0 first.
            currentListLevel = createNewListLevel();
            RTFOverrideListLevelDest newDest = currentListLevel;
            setChildDestination(newDest);
            // The same token is passed on so the new child starts from its opening.
            return dispatchRTFToken(token);
        case 628:
            // Sets the nesting level to 1 outright, whatever the brace count was before.
            curNestingLevel = 1;
            break;
        default:
            if (token.getIsDestination()) {
                // all other destinations
                curNestingLevel++;
            }
        } // switch

        return true;
    } // handle

    /**
     * Stores the current list level, if any, and returns a new one.
     */
    private RTFOverrideListLevelDest createNewListLevel() {
        if (currentListLevel != null) {
            overrideListLevels.push(currentListLevel);
            currentListLevel = null;
        }
        return new RTFOverrideListLevelDest(getFilter());
    }

    /**
     * @param level
     *            the level to use
     * @return the override level found at the given level or null if it doesn't exist
     */
    public RTFOverrideListLevelDest getOverrideLevel(int level) {
        // An index outside the stored levels returns null instead of throwing.
        RTFOverrideListLevelDest rtfLevel = null;
        try {
            // override style list has it's own levels, possibly
            rtfLevel = (RTFOverrideListLevelDest) overrideListLevels.elementAt(level);
        } catch (ArrayIndexOutOfBoundsException e) {
            // level doesn't exist
            return null;
        }

        return rtfLevel;
    } // getOverrideLevel

    public RTFListLevelDest getOriginalLevel(int level) {
        RTFListDest originalList;
        RTFListLevelDest res_level = null;

        try {
            // Any lookup failure, including a missing base list, yields null.
            originalList = getFilter().getListTableNative().getList(baseListRefKey);

            // get level's text and number template
            res_level = originalList.getLevel(level);
        } catch (Exception e) {
            // no base list found
            return null;
        }

        return res_level;
    } // getOriginalLevel

    public RTFListDest getOriginalList() {
        RTFListDest originalList;

        try {
            originalList = getFilter().getListTableNative().getList(baseListRefKey);
        } catch (Exception e) {
            // no base list found
            return null;
        }

        return originalList;
    } // getOriginalList

    public int getItemCounter(int level) {
        // Levels above 10 report a counter of 1 and are never stored.
        if (level <= 10) {
            RTFListLevelDest originalLevel = getOriginalLevel(level);
            if (originalLevel != null) {
                return originalLevel.getListItemCounter();
            }
        }
        return 1;
    } // getItemCounter

    public void setItemCounter(int level, int value) {
        if (level <= 10) {
            RTFListLevelDest originalLevel = getOriginalLevel(level);
            originalLevel.setListItemCounter(value);
        }
    } // setItemCounter

    public boolean isUsed(int level) {
        if (level <= 10) {
            // Levels above 10 always count as used, so setUsed never resets them.
            return usedStates[level];
        }
        return true;
    } // isUsed

    public void setUsed(int level) {
        // The first use of a level resets its counter to the start value; later uses keep
        // counting.
        if (level <= 10 && !isUsed(level)) {
            // reset to start value
            resetItemCounter(level);
            usedStates[level] = true;
        }
    } // setUsed

    public void incrementItemCounter(int level) {
        if (level <= 10) {
            if (!isUsed(level)) {
                setUsed(level);
            }
            // The counter lives on the base list's level object, so every override of the same
            // base list shares it.
            RTFListLevelDest originalLevel = getOriginalLevel(level);
            if (originalLevel != null) {
                originalLevel.setListItemCounter(originalLevel.getListItemCounter() + 1);
            }

            // reset all subordinate list counts
            for (int skipLevel = level + 1; skipLevel < 10; skipLevel++) {
                try {
                    RTFListLevelDest levelWalker = getOriginalLevel(skipLevel);
                    if (levelWalker.restartLevelNumbering()) {
                        resetItemCounterSubordinate(skipLevel);
                        usedStates[skipLevel] = false;
                    }
                } catch (Exception e) {
                    resetItemCounterSubordinate(skipLevel);
                    usedStates[skipLevel] = false;
                }
            }
        }
    } // incrementItemCounter

    /**
     * Only an override level with a start value above 0 changes the counter; otherwise it is left
     * as it is.
     */
    private void resetItemCounter(int level) {
        if (level <= 10) {
            try {
                RTFOverrideListLevelDest level_overrideBase = getOverrideLevel(level);
                if (level_overrideBase != null) {
                    if (level_overrideBase.getStartAtValue() > 0) {
                        setItemCounter(level, level_overrideBase.getStartAtValue());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (getOriginalLevel(level) != null) {
                    setItemCounter(level, 1);
                }
            }
        }
    } // resetItemCounter

    /**
     * Uses the base list's level: a start value of 0 restarts at 1, any other value restarts at
     * that value.
     */
    private void resetItemCounterSubordinate(int level) {
        if (level <= 10) {
            try {
                // get the original base style's level definition
                RTFListLevelDest level_original = getOriginalLevel(level);
                if (level_original != null) {
                    if (level_original.restartLevelNumbering()) {
                        if (level_original.getStartAtValue() == 0) {
                            setItemCounter(level, 1);
                        } else {
                            setItemCounter(level, level_original.getStartAtValue());
                        }
                    }
                }
            } catch (Exception e) {
                setItemCounter(level, 1);
            }
        }
    } // resetItemCounterSubordinate

    /**
     * Returns a comprehensive string representation
     *
     * @return a string representation
     */
    @Override
    public java.lang.String toString() {
        return "{ ls=" + listIndex + "; key=" + baseListRefKey + "; lo#=" + locount + ": " + overrideListLevels.toString() + "}";
    } // toString
}
