/*
 * Orders Integer property kinds for sorted collections. Kinds listed in the template come first,
 * in template order, and all other kinds follow in ascending numeric order. Each constructor call
 * refills shared static lookup tables from the template, so the tables are ready once any instance
 * exists. A static flag picks between a TreeMap lookup and an array lookup; both give the same
 * ordering.
 */
package de.lanrovia.upcast.util.style;

import de.lanrovia.util.IntegerFactory;

import java.util.Comparator;
import java.util.TreeMap;

public class StylePropertyComparator
	implements java.util.Comparator {
	/**
	 * Stays false in the shown code, so the array path is the one used.
	 */
	private static boolean kOldMethod = false;

	/**
	 * Array index is the sort position: kind 56 sorts first and kind 84 last among listed kinds.
	 */
	protected static final int propertySequenceTemplate[] = {
		56, 264, 7, 6, 28, 99, 217, 211, 229, 288, 2, 3, 62, 286,
		21, 23, 25, 20, 22, 24, 16, 12, 8, 42, 17, 13, 9, 41, 18, 14, 10, 43, 19, 15, 11, 40, 36, 215, 44, 60, 61,
		84
	};

	/**
	 * Holds 332 slots, so every compared kind must lie in 0..331 or the lookup throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static int reverseOrderMapInt[] = new int[332];
	
	private static TreeMap reverseOrderMap = new TreeMap();

	public StylePropertyComparator() {
		if (kOldMethod) {
			for (int i = 0; i < propertySequenceTemplate.length; i++) {
				reverseOrderMap.put(
					IntegerFactory.get(propertySequenceTemplate[i]),
					IntegerFactory.get(i)
				);
			}
		} else {
			for (int i = 0; i < 332; i++) {
				// -1 marks kinds absent from the template.
				reverseOrderMapInt[i] = -1;
			}
			
			for (int i = 0; i < propertySequenceTemplate.length; i++) {
				reverseOrderMapInt[propertySequenceTemplate[i]] = i;
			}
		}
	}

	public final int compare(Object o1, Object o2) {
		if (kOldMethod) {
			/* old algorithm: */
			Integer pos1 = (Integer) reverseOrderMap.get(o1);
			Integer pos2 = (Integer) reverseOrderMap.get(o2);

			if (pos1 == null && pos2 == null) {
				return ((Integer) o1).compareTo((Integer) o2);
			} else if (pos1 == null) {
				return 1;
			} else if (pos2 == null) {
				return -1;
			} else {
				return pos1.compareTo(pos2);
			}
		}

		/* array lookup of the sequence positions */
		int value1 = ((Integer) o1).intValue();
		int value2 = ((Integer) o2).intValue();

		int pos1 = reverseOrderMapInt[value1];
		int pos2 = reverseOrderMapInt[value2];

		// Kinds 56 and 2 sit at positions 0 and 10, giving -10, so 56 comes first. A listed kind
		// such as 84 always precedes an unlisted kind such as 5.
		if (pos1 < 0 && pos2 < 0) {
			// Both kinds are unlisted: 5 against 300 gives -295, ascending; with kinds below 332
			// the subtraction cannot overflow.
			return (value1 - value2);
		} else if (pos1 < 0) {
			return 1;
		} else if (pos2 < 0) {
			return -1;
		} else {
			return (pos1 - pos2);
		}
	}
}
