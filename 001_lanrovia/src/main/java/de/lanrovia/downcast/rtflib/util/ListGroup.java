package de.lanrovia.downcast.rtflib.util;

import de.lanrovia.downcast.rtflib.RTFODocument;
import de.lanrovia.downcast.rtflib.RTFOListTable;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.sys.HostProperties;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A list group holding list level definitions by level.
 */
public class ListGroup {

    /**
     * List level definitions keyed by level. Levels may be missing.
     */
    private java.util.HashMap levels = new java.util.HashMap();

    /**
     * The owning list table.
     */
    private RTFOListTable owner = null;

    /**
     * Index of this list group.
     */
    protected int listGroupIndex = -1;

    /**
     * Unique id of this list group.
     */
    private int uuid;

    /**
     * @param owner the table.
     * @param level the list group index
     */
    public ListGroup(final RTFOListTable owner, final int level) {
        this.owner = owner;
        listGroupIndex = level;
    }

    /**
     * @param owner the owning table
     * @param level the list group index
     * @param parent the list group whose level definitions are copied
     */
    public ListGroup(final RTFOListTable owner, final int level, final ListGroup parent) {
        this.owner = owner;
        listGroupIndex = level;

        // Each copied level is rebuilt as a new ListLevelDefinition bound to this group, so the
        // two groups share no definitions. Map order is unspecified but does not affect the
        // result, since levels are unique keys.
        for (Iterator levels = parent.getLevels().values().iterator(); levels.hasNext(); ) {
            ListLevelDefinition level2 = (ListLevelDefinition) levels.next();
            try {
                setLevel(level2.getListLevel(), new ListLevelDefinition(this, level2.getListLevel(), level2));
            } catch (UpcastException e) {
                // A level that fails to copy is logged and skipped, and the remaining levels are
                // still copied.
                getLogger().message(-167, new Object[] {e.toString()});
            }
        }
    }

    /**
     * @return the current list table.
     */
    public RTFOListTable getListTable() {
        return owner;
    }

    /**
     * @return the log.
     */
    protected LogSource getLogger() {
        // A group built with a null owner throws here, including from the copy constructor's error
        // path.
        if (owner != null) {
            return owner.getLogger();
        } else {
            throw new IllegalStateException("unconnected logger!!!");
        }
    }

    /**
     * @return the owning document of the list table
     */
    public RTFODocument getOwnerDocument() {
        return owner.getOwnerDocument();
    }

    /**
     * @param level the listing level
     * @return the level definition at the given level, or null
     */
    public ListLevelDefinition getLevel(final int level) {
        // Lookup uses Integer value equality, so a fresh Integer finds the stored key.
        return (ListLevelDefinition) levels.get(new Integer(level));
    }

    /**
     * @param level the level
     * @param llein the level definition
     */
    public void setLevel(final int level, final ListLevelDefinition llein) {
        // An existing definition at the same level is replaced.
        levels.put(new Integer(level), llein);
    }

    /**
     * @return all defined levels.
     */
    public final HashMap getLevels() {
        // Returns the live map, so changes by callers affect this group.
        return levels;
    }

    /**
     * @return string for debugging.
     */
    @Override
    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append("List group " + listGroupIndex + " = " + HostProperties.getLineSep());
        // Only levels 0 to 8 are printed, and levels outside that range are not shown.
        for (int i = 0; i < 9; i++) {
            ListLevelDefinition llein = getLevel(i);
            if (llein != null) {
                b.append("  " + i + "  " + llein.toString());
            } else {
                b.append("  " + i + "  " + "<n/a>");
            }
            b.append(HostProperties.getLineSep());
        }
        return b.toString();
    }

    /**
     * @param uuid the id
     */
    public final void setUUID(final int uuid) {
        // Constructors do not assign the id, so it stays 0 until this is called.
        this.uuid = uuid;
    }

    /**
     * @return the id
     */
    public final int getUUID() {
        return uuid;
    }
}
