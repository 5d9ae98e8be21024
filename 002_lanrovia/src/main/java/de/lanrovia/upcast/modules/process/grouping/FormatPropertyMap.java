/*
 * Collects formatting properties as integer codes mapped to integer values and turns them into
 * paragraph properties of an RtfStyle. Maps are filled with setProperty and can be combined with
 * mergeWith. buildStyle then copies some codes through as numbers and resolves groups of flag
 * codes: the first flag set in a fixed order picks a keyword, and a fallback keyword applies when
 * none is set. Property names come from CSSProperties.translateToName.
 */
package de.lanrovia.upcast.modules.process.grouping;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.upcast.rtf.RtfStyle;
import de.lanrovia.util.style.CSSProperties;

import java.util.HashMap;

public class FormatPropertyMap extends HashMap<Integer,Integer> {
    private RtfImporter context = null;
    public FormatPropertyMap(RtfImporter c) {
        super();
        context = c;
    }
    
    public void setProperty(int propCode, Integer newVal) {
        this.put(propCode,newVal);
    }
    
    /**
     * A key stored with a null value counts as present, so null is returned for it instead of the
     * default.
     */
    public Integer getPropertyOrDefault(int p, Integer d) {
        if (!this.containsKey(p))
            return d;
        else
            return this.get(p);
    }
    
    /**
     * Returns a new map and leaves both inputs untouched; on a shared key the value from second
     * wins. Example: {5=1, 7=3} merged with {5=2} gives {5=2, 7=3}.
     */
    public FormatPropertyMap mergeWith(FormatPropertyMap second) {
        FormatPropertyMap result = new FormatPropertyMap(getContext());
        for (Integer k : this.keySet())
            result.setProperty(k, this.getPropertyOrDefault(k, null));
        for (Integer k : second.keySet())
            result.setProperty(k, second.getPropertyOrDefault(k, null));
        return result;
    }
    
    public final RtfImporter getContext() {
        return context;
    }
    
    /**
     * A code counts as set only when it maps to exactly 1. For an absent code, get returns null,
     * unboxing throws, and the default is returned instead.
     */
    private boolean isFlagSet(int p, boolean d) {
        try {
            return (get(p)==1);
        } catch(Exception exc) {
            return d;
        }
    }
    
    /**
     * True only when the code is present with a non-null value.
     */
    private boolean hasProperty(int p) {
        Object result = get(p);
        return (result != null);
    }
    
    /**
     * Absent or null-valued codes fall back to d through the unboxing failure.
     */
    private int getIntOr(int p, int d) {
        try {
            return get(p);
        } catch(Exception exc) {
            return d;
        }
    }
    
    // translates the collected property codes into paragraph properties of a new style
    public RtfStyle buildStyle() {
        RtfStyle tmp = new RtfStyle(context);
        // These four numeric properties are written only when their code is present; a missing
        // code leaves its property out entirely.
        if (hasProperty(813))
            tmp.putInt(tmp.getParagraphProps(), CSSProperties.translateToName(78), getIntOr(813, 0));
        if (hasProperty(820))
            tmp.putInt(tmp.getParagraphProps(), CSSProperties.translateToName(75), getIntOr(820, 0));
        if (hasProperty(707))
            tmp.putInt(tmp.getParagraphProps(), CSSProperties.translateToName(34), getIntOr(707, 0));
        if (hasProperty(706))
            tmp.putInt(tmp.getParagraphProps(), CSSProperties.translateToName(35), getIntOr(706, 0));
        // The four keyword groups below are always written, whatever the map holds. With no flag
        // set they fall back to column, margin, none and none respectively. Earlier flags take
        // priority, so codes 809 and 807 both set give column.
        if (isFlagSet(809, false))
            tmp.putString(tmp.getParagraphProps(), CSSProperties.translateToName(300), "column");
        else if (isFlagSet(807, false))
            tmp.putString(tmp.getParagraphProps(), CSSProperties.translateToName(300), "margin");
        else if (isFlagSet(808, false))
            tmp.putString(tmp.getParagraphProps(), CSSProperties.translateToName(300), "page");
        else
            tmp.putString(tmp.getParagraphProps(), CSSProperties.translateToName(300), "column");
        if (isFlagSet(812, false))
            tmp.putString(tmp.getParagraphProps(), CSSProperties.translateToName(301), "paragraph");
        else if (isFlagSet(810, false))
            tmp.putString(tmp.getParagraphProps(), CSSProperties.translateToName(301), "margin");
        else if (isFlagSet(811, false))
            tmp.putString(tmp.getParagraphProps(), CSSProperties.translateToName(301), "page");
        else
            tmp.putString(tmp.getParagraphProps(), CSSProperties.translateToName(301), "margin");
        if (isFlagSet(818, false))
            tmp.putString(tmp.getParagraphProps(), CSSProperties.translateToName(303), "left");
        else if (isFlagSet(814, false))
            tmp.putString(tmp.getParagraphProps(), CSSProperties.translateToName(303), "center");
        else if (isFlagSet(817, false))
            tmp.putString(tmp.getParagraphProps(), CSSProperties.translateToName(303), "right");
        else if (isFlagSet(815, false))
            tmp.putString(tmp.getParagraphProps(), CSSProperties.translateToName(303), "inside");
        else if (isFlagSet(816, false))
            tmp.putString(tmp.getParagraphProps(), CSSProperties.translateToName(303), "outside");
        else
            tmp.putString(tmp.getParagraphProps(), CSSProperties.translateToName(303), "none");
        if (isFlagSet(825, false))
            tmp.putString(tmp.getParagraphProps(), CSSProperties.translateToName(302), "bottom");
        else if (isFlagSet(824, false))
            tmp.putString(tmp.getParagraphProps(), CSSProperties.translateToName(302), "middle");
        else if (isFlagSet(823, false))
            tmp.putString(tmp.getParagraphProps(), CSSProperties.translateToName(302), "top");
        else if (isFlagSet(822, false))
            tmp.putString(tmp.getParagraphProps(), CSSProperties.translateToName(302), "inline");
        else if (isFlagSet(826, false))
            tmp.putString(tmp.getParagraphProps(), CSSProperties.translateToName(302), "inside");
        else if (isFlagSet(827, false))
            tmp.putString(tmp.getParagraphProps(), CSSProperties.translateToName(302), "outside");
        else
            tmp.putString(tmp.getParagraphProps(), CSSProperties.translateToName(302), "none");
        // When flag 828 is set, the positioning keyword absolute is written and property 79 gets
        // 100 or -1000 depending on flag 832; otherwise properties 97 and 98 are written instead.
        if (isFlagSet(828, false)) {
            tmp.putString(tmp.getParagraphProps(), CSSProperties.translateToName(74), "absolute");
            if (isFlagSet(832, false))
                tmp.putInt(tmp.getParagraphProps(), CSSProperties.translateToName(79), 100);
            else
                tmp.putInt(tmp.getParagraphProps(), CSSProperties.translateToName(79), -1000);
        } else {
            // Code 829 supplies the shared default for both values and itself defaults to 142.
            // Example: 829=200 and 830=50 give 97=50 and 98=200; an empty map gives 142 for both.
            int defaultX = getIntOr(829, 142);
            tmp.putInt(tmp.getParagraphProps(), CSSProperties.translateToName(97), getIntOr(830, defaultX));
            tmp.putInt(tmp.getParagraphProps(), CSSProperties.translateToName(98), getIntOr(831, defaultX));
        }
        // These three checks write the same property, so 1048 overrides 1050, which overrides
        // 1049. With none of them set, property 299 is not written.
        if (isFlagSet(1049, false))
            tmp.putInt(tmp.getParagraphProps(), CSSProperties.translateToName(299), 270);
        if (isFlagSet(1050, false))
            tmp.putInt(tmp.getParagraphProps(), CSSProperties.translateToName(299), 90);
        if (isFlagSet(1048, false))
            tmp.putInt(tmp.getParagraphProps(), CSSProperties.translateToName(299), 0);
        return tmp;
    }
}
