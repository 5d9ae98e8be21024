package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

import java.util.Stack;

/**
 * A list override table entry.
 * 
 */
public class RTFListTableDest extends RTFDestination {
	/** The listoverride number */
	protected int listOverrideNumber = 0;
	/** Number of the list we use */
	protected int listId = 0;
	protected int listSetting = 0;

	/** The stack which holds all overrides of this entry. */
	public Stack overrideStack = new Stack();

	/** The override currently being read */
	private RTFListOverride currentOverride;

	/**
	 * Indexed by level 0..10, the range every method guards with level <= 10.
	 */
	private boolean[] levelOverridden = new boolean[12];

	/** The list override table */
	protected RTFListOverrideTableDest listOverrideTable = null;

	/**
	 * generate a new RTFListTableDest
	 * 
	 * @param l
	 *            the list override table this dest is part of.
	 */
	public RTFListTableDest(RtfImporter importer, RTFListOverrideTableDest l) {
		super(importer);

		// This initial override ends up at stack index 0, and overrides read from the file follow
		// from index 1.
		currentOverride = new RTFListOverride(getImporter());

		for (int i = 0; i < 10; i++) {
			levelOverridden[i] = false;
		}

		listOverrideTable = l;
	}

	public int getListId() {
		return listId;
	}

	public int getListSetting() {
		return listSetting;
	}

	/**
	 * Handle an RTF token.
	 *
	 * @param token
	 *            the token to handle
	 * @return whether to continue parsing
	 */
	@Override
	public boolean processToken(RtfToken token) throws UpcastException {
		switch (token.getType()) {
		case 4:
			nestingDepth++;
			break;

		case 5:
			nestingDepth--;
			// Pushes the override still being read so the last one is kept. Returning false ends
			// the entry.
			if (nestingDepth == 0) {
				// save current Override
				if (currentOverride != null) {
					pushOverride();
				}
				return false; // End of override-table entry.
			}
			break;

		case 335:
			listId = token.getParam();
			break;

		case 600:
			listSetting = token.getParam();
			break;

		case 624:
			// The previous override is stacked first, so the dispatched token goes to the new one.
			currentOverride = pushOverride();
			setParentDest(currentOverride);
			return dispatchToken(token);

		case 625:
			listOverrideNumber = token.getParam();
			break;

		case 628:
			// Depth restarts at 1 regardless of earlier nesting.
			nestingDepth = 1;
			break;

		default:
			if (token.isDestination())
				nestingDepth++;
			break;

		}

		return true;
	}

    /** Pushes the current override, if any, and returns a new one. */
    private RTFListOverride pushOverride() {
        if (currentOverride != null) {
            overrideStack.push(currentOverride);
            currentOverride = null;
        }
        return new RTFListOverride(getImporter());
    }

	/**
	 * Returns the override at the given position of the stack.
	 * 
	 * @param level
	 * @return the override, or null if there is none
	 */
	public RTFListOverride getLevelOverride(int level) {
		// Any out-of-range index, negative included, yields null instead of an exception.
		try {
			return (RTFListOverride) overrideStack.elementAt(level);
		} catch (ArrayIndexOutOfBoundsException ex) {
			return null;
		}
	}

	/**
	 * getListLevel
	 *
	 * @param i
	 *            int
	 * @return RTFListLevel
	 */
	public RTFListLevel getListLevel(final int i) {
		try {
			// Any failure in the lookup chain yields null.
			return getImporter().getListTableNative().getList(this.listId).getListLevel(i);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * getList
	 *
	 * @return RTFListDef
	 */
	public RTFListDef getList() {
		try {
			return getImporter().getListTableNative().getList(listId);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * get current counter at level
	 *
	 * @param level
	 *            int
	 */
	public int getLevelCounter(int level) {
		// Counters live on the list definition's levels, so entries with the same listId share
		// them. Levels above 10 always report 1.
		if (level <= 10) {
			RTFListLevel ll = this.getListLevel(level);
			return (ll != null) ? ll.getCounter() : 1;
		} else {
			return 1;
		}
	}

	public void setLevelCounter(int level, int value) {
		if (level <= 10) {
			RTFListLevel ll = this.getListLevel(level);
			if (ll != null) {
				ll.setCounter(value);
			}
		}
	}

	public boolean isLevelOverridden(int level) {
		// Levels above 10 count as overridden, so overrideLevel and advanceLevel leave them alone.
		if (level <= 10) {
			return levelOverridden[level];
		} else {
			return true;
		}
	}

	public void overrideLevel(int level) {
		// Only the first call applies the override's startAt. Later calls do nothing until
		// advanceLevel clears the flag.
		if ((level <= 10) && !isLevelOverridden(level)) {
			initLevel(level);
			levelOverridden[level] = true;
		}
	}

	public void advanceLevel(int level) {
		if (level <= 10) {
			// Example: advancing level 1 from 4 gives 5. Levels 2..9 that restart then go back to
			// restartAt or 1 and lose their overridden flag.
			if (!isLevelOverridden(level))
				overrideLevel(level);

			// now advance level
			setLevelCounter(level, getLevelCounter(level) + 1);

			// reset the following levels
			for (int l = level + 1; l < 10; l++) {
				try {
					if (this.getListLevel(l).isRestLvlCounter()) {
						syncLevel(l);
						levelOverridden[l] = false;
					}

				} catch (Exception ex) {
					// If the level can't be read, the flag is still cleared.
					syncLevel(l);
					levelOverridden[l] = false;
				}
			}
		}
	}

	private void initLevel(int level) {
		if (level <= 10) {
			try {
				RTFListOverride currentOverride2 = getLevelOverride(level);
				// A startAt of 0 or less leaves the counter unchanged.
				if (currentOverride2 != null && currentOverride2.getStartAt() > 0) {
					setLevelCounter(level, currentOverride2.getStartAt());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				setLevelCounter(level, 1);
			}
		}
	}

	private void syncLevel(int level) {
		if (level <= 10) {
			try {
				RTFListLevel ll = getListLevel(level);
				// Only restarting levels are reset, and restartAt 0 means restart at 1.
				if ((ll != null) && ll.isRestLvlCounter()) {
					if (ll.getRestartAt() == 0) {
						setLevelCounter(level, 1);
					} else {
						setLevelCounter(level, ll.getRestartAt());
					}
				}
			} catch (Exception ex) {
				setLevelCounter(level, 1);
			}
		}
	}

	@Override
	public String toString() {
		return "{ ls=" + listSetting + "; key=" + listId + "; lo#="
				+ listOverrideNumber + ": " + overrideStack.toString() + "}";
	}

}
