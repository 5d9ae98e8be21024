package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;

import de.lanrovia.upcast.modules.context.RtfImporter;

/**
 * describes an override entry from the leveltable. This actually
 * describes an override entry form the list override table, but
 * RTF calls that a level table...
 */
public class RtfListOverride extends RtfDestination {
    private boolean overrideFormat = false;
    private boolean overrideStart = false;
    private int startValue = -1;

    RtfStyle formatting = new RtfStyle(getModule());

    RtfListLevel listLevel = null;

    /**
     * creates a new list override entry.
     */
    public RtfListOverride(RtfImporter module) {
        super(module);
    }


    /**
     * produces a human-readable representation of this object, for
     * debugging purposes.
     * @return a String of debugging text
     */
    @Override
    public String toString() {
        return "overrFormat=" + overrideFormat + ", " + "overrStart=" + overrideStart + ", " + "overrListLev=" + listLevel;
    }


    /**
     * receives one token
     * @param token the RTF token which the parser suggests augment this state
     * @return true to request further tokens, false to no longer receive them
     * @exception UpcastException when things went wrong.
     */
    @Override
    public boolean processToken(RtfToken token) throws UpcastException {
        switch (token.getType()) {
        case 4:
            depth++;
            break;

        case 5:
            depth--;
            if (depth == 0) {
                return false;
            }
            break;

        // 624 resets depth to 1. The matching type-5 token then brings it to 0 and ends the
        // override.
        case 624:
            depth = 1;
            break;

        case 627:
            overrideFormat = true;
            break;

        case 626:
            overrideStart = true;
            break;

        case 665:
            startValue = token.getValue();
            break;

        case 333:
            // Passing -1 leaves the new level's index at 0. The token is forwarded so the child
            // level sees it too.
            listLevel = new RtfListLevel(getModule(), -1);
            setChild(listLevel);
            return forwardToken(token);

        default:
            // Unknown grouped keywords are handed to a throwaway destination and are not
            // interpreted here.
            if (token.isDestination()) {
                setChild(new UnknownDestination(getModule()));
                return forwardToken(token);
            }
            break;
        }
        return true;
    }


    /**
     * retrieves the list level that should be used instead of the one
     * in the nominal listlevel
     * @return the value of this object's overrideListLevel property, as
     *           a RTFListLevel Object.
     */
    public RtfListLevel getOverrideListLevel() {
        // The parsed level is exposed only when a format override was flagged. Otherwise null is
        // returned, even if a level was parsed.
        if (overrideFormat) {
            return listLevel;
        }
        else {
            return null;
        }
    }


    /**
     * gets the START-value to assume instead of the one in the list
     * level entry in the list
     * @return the overridden start value if overrideStart is true and
     *           the list level number type is neither 255 nor 23,
     *           zero otherwise
     */
    public int getStartOverride() {
        // The start value applies only when a start override was flagged and an override level
        // exists. Number types 23 and 255 never take one. A return of 0 means no override, so an
        // explicit start value of 0 looks the same.
        if (overrideStart && getOverrideListLevel() != null && getOverrideListLevel().getNumberType() != 23 // bullets
                && getOverrideListLevel().getNumberType() != 255) { // none
            return startValue;
        }
        else {
            return 0;
        }
    }

}
