/*
 * Collects paragraph tab stops as short strings, each an alignment letter, a leader letter and a
 * position in twips, kept sorted by position. The list renders them as a text description or a CSS
 * list value. A caller sets the alignment and leader codes for the next stop; addTab then appends
 * the position, stores the entry and resets the pending codes. The same instance serves as the
 * set's comparator, and offset is applied only on output.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.util.Units;
import de.lanrovia.util.style.val.CSSIdentValue;
import de.lanrovia.util.style.val.CSSLengthValue;
import de.lanrovia.util.style.val.CSSListValue;
import de.lanrovia.util.style.val.CSSValue;

import de.lanrovia.upcast.modules.context.RtfImporter;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Handles tab stops
 */
public class RtfTabStopList implements Comparator {
    /**
     * Codes for the next stop: character 0 is the alignment, character 1 the leader. The default
     * "ln" is rendered by describe and toCssValue as left and blank.
     */
    private StringBuffer pending = new StringBuffer("ln");
    /**
     * Added to every position only when describing or converting; the stored positions stay
     * unchanged.
     */
    private int offset = 0;
    public TreeSet tabStops = null;
    public RtfImporter module = null;

    public RtfTabStopList(RtfImporter module) {
        this.module = module;
        // The list is its own comparator, so stops sort by numeric position rather than as
        // strings, e.g. "ln720" before "ln1440".
        tabStops = new TreeSet(this);
    }

    public RtfTabStopList(RtfTabStopList other) {
        module = other.module;
        // Copying the sorted set keeps its ordering by position; the pending codes restart at "ln"
        // and the offset at 0.
        tabStops = new TreeSet(other.tabStops);
    }

    public void setAlignmentCode(char alignmentCode) {
        pending.setCharAt(0, alignmentCode);
    }

    public void setLeaderCode(char leaderCode) {
        pending.setCharAt(1, leaderCode);
    }

    public void addTab(int position) {
        // The position follows the two codes, e.g. codes 'r' and 'd' with 1440 store "rd1440". A
        // stop whose position is already present compares equal and is not added. The codes are
        // reset afterwards, so each stop needs its own codes set again.
        pending.append("" + position);
        tabStops.add(pending.toString());
        pending = new StringBuffer("ln");
    }

    public int compare(Object o1, Object o2) {
        // Positions are parsed from character 2 onwards, so every entry must hold exactly two code
        // characters followed by a decimal integer, which may be negative after a shift.
        return Integer.parseInt(((String) o1).substring(2)) - Integer.parseInt(((String) o2).substring(2));
    }

    public void setOffset(int rightAdd) {
        offset = rightAdd;
    }

    /**
     * Moves every stop by delta; e.g. with delta -720 a stop "rd1440" becomes "rd720".
     */
    public void shiftPositions(int delta) {
        TreeSet shifted = new TreeSet(this);
        for (Iterator i = tabStops.iterator(); i.hasNext();) {
            String stop = (String) i.next();
            shifted.add(stop.substring(0, 2) + (Integer.parseInt(stop.substring(2)) + delta));
        }
        tabStops = shifted;
    }

    public String describe() {
        Iterator i = tabStops.iterator();
        StringBuffer retVal = new StringBuffer();
        while (i.hasNext()) {
            String tabStop = i.next().toString();
            String align = tabStop.substring(0, 2);
            // For example "cd1440" with offset 360 is written as "center dotted 1800tw". Entries
            // are joined by single spaces, and an empty list gives an empty string.
            String pos = "" + (Integer.parseInt(tabStop.substring(2)) + offset) + "tw";
            switch (align.charAt(0)) {
            case 'c':
                retVal.append("center ");
                break;
            case 'r':
                retVal.append("right ");
                break;
            case 'd':
                retVal.append("decimal ");
                break;
            case 'b':
                retVal.append("bar ");
                break;
            // Unknown alignment codes, including the default 'l', fall back to left; unknown
            // leader codes, including 'n', fall back to blank.
            default:
                retVal.append("left ");
                break;
            }
            switch (align.charAt(1)) {
            case 'd':
                retVal.append("dotted ");
                break;
            case 'h':
                retVal.append("dashed ");
                break;
            case 't':
                retVal.append("thick-lined ");
                break;
            case 'u':
                retVal.append("lined ");
                break;
            case 'm':
                retVal.append("middle-dotted ");
                break;
            case 'e':
                retVal.append("double-dashed ");
                break;
            default:
                retVal.append("blank ");
                break;
            }
            retVal.append(pos + " ");
        }
        return retVal.toString().trim();
    }

    public CSSValue toCssValue() {
        Iterator i = tabStops.iterator();
        CSSListValue retVal = CSSValue.createList();
        while (i.hasNext()) {
            String tabStop = i.next().toString();
            String align = tabStop.substring(0, 2);
            CSSIdentValue side, leader;
            CSSLengthValue position;
            // Each stop becomes a three-item list of alignment, leader and position, added to the
            // outer list in position order.
            CSSListValue setting = CSSValue.createList();

            switch (align.charAt(0)) {
            case 'c':
                side = CSSValue.createIdent("center");
                break;
            case 'r':
                side = CSSValue.createIdent("right");
                break;
            case 'd':
                side = CSSValue.createIdent("decimal");
                break;
            case 'b':
                side = CSSValue.createIdent("bar");
                break;
            default:
                side = CSSValue.createIdent("left");
                break;
            }
            switch (align.charAt(1)) {
            case 'd':
                leader = CSSValue.createIdent("dotted");
                break;
            case 'h':
                leader = CSSValue.createIdent("dashed");
                break;
            case 't':
                leader = CSSValue.createIdent("thick-lined");
                break;
            case 'u':
                leader = CSSValue.createIdent("lined");
                break;
            case 'm':
                leader = CSSValue.createIdent("middle-dotted");
                break;
            case 'e':
                leader = CSSValue.createIdent("double-dashed");
                break;
            default:
                leader = CSSValue.createIdent("blank");
                break;
            }
            // The position includes the offset, as in describe(), and is passed in Units.TW.
            position = CSSValue.createLength(Integer.parseInt(tabStop.substring(2)) + offset, Units.TW);
            setting.add(side);
            setting.add(leader);
            setting.add(position);
            retVal.add(setting);
        }
        return retVal;
    }

    @Override
    public String toString() {
        return describe();
    }
}
