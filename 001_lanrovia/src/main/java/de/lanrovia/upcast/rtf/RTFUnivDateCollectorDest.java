package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;

import java.util.Calendar;
import java.util.GregorianCalendar;

/*
 *  collects the six components of a date as defined in rtf
 *  special knowledge used:
 *  month value for use in Calendar class is months - 1
 */
public class RTFUnivDateCollectorDest extends RTFDestination {
	/**
	 * Any component whose control word never arrives stays 0.
	 */
	protected int year, month, day, hour, minute, second;

	protected RTFUnivDateCollectorDest(RtfImporter newFilter) {
		super(newFilter);
	}

	@Override
	public boolean handleRTFToken(RtfToken token) throws UpcastException {
		int value = token.getControlWordValue();
		switch (token.getControlWord()) {
			case 4: // groupStart
				curNestingLevel++;
				break;
			case 5: // groupEnd
				curNestingLevel--;
				// Below level 1 the closing brace of this destination's own group has been
				// reached, and false ends it.
				if (curNestingLevel < 1)
					return false;
				break;
			case 100:
				curNestingLevel = 1;
				break;
			case 173:
				year = value;
				break;
			case 174:
				// For example, a value of 3 is stored as 2, which Calendar reads as March.
				month = value - 1;
				break; // conversion to jdk standard
			case 175:
				day = value;
				break;
			case 176:
				hour = value;
				break;
			case 177:
				minute = value;
				break;
			case 399:
				second = value;
				break;
		}
		return true;
	}

	/**
	 * Calendar is lenient here: a day left at 0 rolls back to the last day of the month before.
	 */
	public Calendar getDate() {
		return new GregorianCalendar(year, month, day, hour, minute, second);
	}
}
