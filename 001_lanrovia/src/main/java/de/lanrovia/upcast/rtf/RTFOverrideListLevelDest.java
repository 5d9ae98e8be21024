package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

/**
 * this is a destination event handler for RTF listoverridelevel destinations.
 * An instance of this class is called whenever a \listoverridelevel destination
 * is encountered. It creates a corresponding RTFListLevelDest for it.
 */

public class RTFOverrideListLevelDest extends RTFDestination {
    /*
     * private vars
     */
    private boolean overridesFormat = false;
    /**
     * Set together with newStartLevel by separate tokens; getStartAtValue() only reads
     * newStartLevel while this flag is true.
     */
    private boolean overridesStartAt = false;
    /**
     * Stays -1 if start-at is flagged but no value token arrives, and getStartAtValue() then
     * returns -1.
     */
    private int newStartLevel = -1;
    RTFStyle characterFormat = new RTFStyle(this.getFilter());
    RTFListLevelDest overridingListLevel = null;

    /*
     * constructor + misc stuff
     */

    /**
     * constructs a RTFOverrideListLevelDest
     *
     * @param m the importer module
     */
    public RTFOverrideListLevelDest(RtfImporter m) {
        super(m);
    }

    @Override
    public String toString() {
        return "overrFormat=" + this.overridesFormat + ", overrStart="
                + this.overridesStartAt + ", overrListLev=" + this.overridingListLevel;
    }

    @Override
    public boolean handleRTFToken(RtfToken t) throws UpcastException {

        switch (t.getControlWord()) {
            case 4:
                // group start
                curNestingLevel++;
                break;

            case 5:
                // group end
                if (--curNestingLevel == 0) {
                    // Returning false ends this destination once the group it opened is closed.
                    return false;
                }
                break;

            case 624:
                // Resetting to 1 makes the matching group end bring the count to 0 and finish this
                // destination.
                curNestingLevel = 1;
                break;

            case 626:
                this.overridesStartAt = true;
                break;

            case 627:
                this.overridesFormat = true;
                break;

            case 665:
                this.newStartLevel = t.getControlWordValue();
                break;

            case 333:
                // this override level provides its own list level
                this.overridingListLevel = new RTFListLevelDest(this.getFilter(), -1, null);
                this.setChildDestination(this.overridingListLevel);
                // The triggering token is passed on so the new list level sees its own opening.
                return this.dispatchRTFToken(t);

            default:
                if (t.getIsDestination()) {
                    this.setChildDestination(new RTFUnknownDest(this.getFilter()));
                    return this.dispatchRTFToken(t);
                }
                break;
        }
        return true;
    }

    /*
     * public methods, getters & setters
     */

    // returns the overriding list level if this override overrides the format
    public RTFListLevelDest getFormatOverride() {
        // May still return null when the format flag is set but no list level followed.
        if (this.overridesFormat) {
            return this.overridingListLevel;
        } else {
            return null;
        }
    }

    // retrieves the start-at value defined by this override
    public int getStartAtValue() {
        // Without a start-at override, 0 is returned, the same as an explicit start at 0.
        if (!this.overridesStartAt) {
            return 0;
        }

        // numbering types 23 and 255 carry no start-at value
        if ((this.getFormatOverride() != null)
                && ((this.getFormatOverride().getNumberingType() == 23)
                || (this.getFormatOverride().getNumberingType() == 255))) {
            return 0;
        } else {
            return this.newStartLevel;
        }
    }


}
