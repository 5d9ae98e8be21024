/*
 * Holds integer-keyed positioning parameters for a paragraph and turns them into an RtfStyle.
 * Values go in through setProperty, and merge combines two sets into a fresh instance.
 * calcPositionedObjectDiffStyle reads the keys through the has, is and val helpers and writes
 * paragraph properties, each named by CSSProperties.translateToName. The importer given to the
 * constructor is carried into merged copies and into the built style.
 */
package de.lanrovia.upcast.modules.impl.util;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.upcast.rtf.RtfStyle;
import de.lanrovia.util.UnitConverter;
import de.lanrovia.util.log.LogSource;
import de.lanrovia.util.style.CSSProperties;

import java.util.HashMap;
import java.util.Iterator;

public class PositionedParagraphParameters extends HashMap<Integer, Integer> {
	private RtfImporter rtfImporter = null;

	/**
	 * Constructor for PositionedParagraphParameters.
	 */
	public PositionedParagraphParameters (RtfImporter importer) {
		super ();
		
		rtfImporter = importer;
	}

	public void setProperty (int id, Integer val) {
		put (id, val);
	}
	
	/**
	 * Only an absent key yields defaultValue; a key stored with null returns null.
	 */
	public Integer getProperty (int id, Integer defaultValue) {
		if (!containsKey (id))
			return defaultValue;
		else
			return (get (id));
	}

	/**
	 * The string is parsed as a decimal Integer key before removal, so a non-numeric string throws
	 * NumberFormatException. This overloads HashMap.remove(Object) rather than replacing it.
	 */
	public void remove (String key) {
		super.remove (Integer.valueOf (key));
	}
	
	private LogSource getLogger () {
		return rtfImporter.getLogger ();
	}
	
	private UnitConverter getUnitConverter () {
		return rtfImporter.getUnitConverter ();
	}
	
	/**
	 * Builds a new map holding this map's entries first and then aSheet's, so aSheet wins on a
	 * shared key and neither input changes. Example: {813→5, 820→2} merged with {820→9} gives
	 * {813→5, 820→9}.
	 */
	public PositionedParagraphParameters merge (PositionedParagraphParameters aSheet) {
		PositionedParagraphParameters pstssNew = new PositionedParagraphParameters (getRTFImporter ());
		
		Iterator itKeys = keySet ().iterator ();
		Integer key;
		while (itKeys.hasNext ()) {
			key = (Integer) itKeys.next ();
			pstssNew.setProperty (key, getProperty (key, null));
		}
		
		Iterator itKeys1 = aSheet.keySet ().iterator ();
		while (itKeys1.hasNext ()) {
			key = (Integer) itKeys1.next ();
			pstssNew.setProperty (key, aSheet.getProperty (key, null));
		}
		
		return (pstssNew);
	}
	
	/**
	 * Returns the rtfImporter.
	 * @return RtfImporter
	 */
	public final RtfImporter getRTFImporter () {
		return rtfImporter;
	}
	
	/**
	 * A missing or null entry makes get return null, and the resulting exception is caught to
	 * return defaultVal. A stored value counts as true only when it equals 1, so 2 reads as false.
	 */
	private boolean is (int val, boolean defaultVal) {
		try {
			return get (val).intValue () == 1;
		} catch (Exception e) {
			return defaultVal;
		}
	}
	
	/**
	 * False both for an absent key and for a key stored with null.
	 */
	private boolean has (int val) {
		return get (val) != null;
	}
	
	/**
	 * Same fallback as is: returns defaultVal when the key is absent or maps to null.
	 */
	private int val (int val, int defaultVal) {
		try {
			return get (val).intValue ();
		} catch (Exception e) {
			return defaultVal;
		}
	}
	
	/**
	 * Starts from an empty style. The four numeric copies are written only for keys that are
	 * present, while every string chain below always writes a value, using a fixed fallback when
	 * no flag equals 1.
	 */
	public RtfStyle calcPositionedObjectDiffStyle () {
		RtfStyle rtfs = new RtfStyle (rtfImporter);
		
		if (has (813))
			rtfs.putInt (rtfs.getParagraphProps (),
					CSSProperties.translateToName (78),
					val (813, 0));

		if (has (820))
			rtfs.putInt (rtfs.getParagraphProps (),
					CSSProperties.translateToName (75),
					val (820, 0));

		if (has (707))
			rtfs.putInt (rtfs.getParagraphProps (),
					CSSProperties.translateToName (34),
					val (707, 0));

		if (has (706))
			rtfs.putInt (rtfs.getParagraphProps (),
					CSSProperties.translateToName (35),
					val (706, 0));

		// Each chain takes the first key whose flag equals 1 in the order tested. With both 809
		// and 807 set the result is "column", and with none set it also falls back to "column".
		if (is (809, false))
			rtfs.putString (rtfs.getParagraphProps (),
					CSSProperties.translateToName (300),
					"column");
		else if (is (807, false))
			rtfs.putString (rtfs.getParagraphProps (),
					CSSProperties.translateToName (300),
					"margin");
		else if (is (808, false))
			rtfs.putString (rtfs.getParagraphProps (),
					CSSProperties.translateToName (300),
					"page");
		else
			rtfs.putString (rtfs.getParagraphProps (),
					CSSProperties.translateToName (300),
					"column");
		
		// Same first-match rule, falling back to "margin".
		if (is (812, false))
			rtfs.putString (rtfs.getParagraphProps (),
					CSSProperties.translateToName (301),
					"paragraph");
		else if (is (810, false))
			rtfs.putString (rtfs.getParagraphProps (),
					CSSProperties.translateToName (301),
					"margin");
		else if (is (811, false))
			rtfs.putString (rtfs.getParagraphProps (),
					CSSProperties.translateToName (301),
					"page");
		else
			rtfs.putString (rtfs.getParagraphProps (),
					CSSProperties.translateToName (301),
					"margin");
		
		// This chain and the next one fall back to "none" when no listed flag is set.
		if (is (818, false))
			rtfs.putString (rtfs.getParagraphProps (),
					CSSProperties.translateToName (303),
					"left");
		else if (is (814, false))
			rtfs.putString (rtfs.getParagraphProps (),
					CSSProperties.translateToName (303),
					"center");
		else if (is (817, false))
			rtfs.putString (rtfs.getParagraphProps (),
					CSSProperties.translateToName (303),
					"right");
		else if (is (815, false))
			rtfs.putString (rtfs.getParagraphProps (),
					CSSProperties.translateToName (303),
					"inside");
		else if (is (816, false))
			rtfs.putString (rtfs.getParagraphProps (),
					CSSProperties.translateToName (303),
					"outside");
		else
			rtfs.putString (rtfs.getParagraphProps (),
					CSSProperties.translateToName (303),
					"none");
		
		if (is (825, false))
			rtfs.putString (rtfs.getParagraphProps (),
					CSSProperties.translateToName (302),
					"bottom");
		else if (is (824, false))
			rtfs.putString (rtfs.getParagraphProps (),
					CSSProperties.translateToName (302),
					"middle");
		else if (is (823, false))
			rtfs.putString (rtfs.getParagraphProps (),
					CSSProperties.translateToName (302),
					"top");
		else if (is (822, false))
			rtfs.putString (rtfs.getParagraphProps (),
					CSSProperties.translateToName (302),
					"inline");
		else if (is (826, false))
			rtfs.putString (rtfs.getParagraphProps (),
					CSSProperties.translateToName (302),
					"inside");
		else if (is (827, false))
			rtfs.putString (rtfs.getParagraphProps (),
					CSSProperties.translateToName (302),
					"outside");
		else
			rtfs.putString (rtfs.getParagraphProps (),
					CSSProperties.translateToName (302),
					"none");
		
		// With flag 828 set, property 74 becomes "absolute" and property 79 gets 100 if flag 832
		// is set, or -1000 otherwise. The two distance values in the else branch are then not
		// written.
		if (is (828, false)) {
			rtfs.putString (rtfs.getParagraphProps (),
					CSSProperties.translateToName (74),
					"absolute");
			
			if (is (832, false))
				rtfs.putInt (rtfs.getParagraphProps (),
						CSSProperties.translateToName (79),
						100);
			else
				rtfs.putInt (rtfs.getParagraphProps (),
						CSSProperties.translateToName (79),
						-1000);
		} else {
			// Key 829 supplies a shared fallback, itself 142 when absent, for keys 830 and 831.
			// With only 829→200 and 831→50 set, property 97 gets 200 and property 98 gets 50.
			int plWrapDist = val (829, 142);
			rtfs.putInt (rtfs.getParagraphProps (),
					CSSProperties.translateToName (97),
					val (830, plWrapDist));
			rtfs.putInt (rtfs.getParagraphProps (),
					CSSProperties.translateToName (98),
					val (831, plWrapDist));
		}
		
		// The three flags are tested independently in this order, so a later match overwrites an
		// earlier one. With 1049 and 1048 both set, the value ends as 0.
		if (is (1049, false))
			rtfs.putInt (rtfs.getParagraphProps (),
					CSSProperties.translateToName (299),
					270); // 270 deg
		if (is (1050, false))
			rtfs.putInt (rtfs.getParagraphProps (),
					CSSProperties.translateToName (299),
					90); // 90 deg
		if (is (1048, false))
			rtfs.putInt (rtfs.getParagraphProps (),
					CSSProperties.translateToName (299),
					0); // 0 deg
		
		return (rtfs);
	}
}
