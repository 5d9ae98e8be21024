package de.lanrovia.util.enc;

import de.lanrovia.util.inout.InputProxy;

/**
 * The font configuration of a pipeline: the standard font table with the user's overrides; the StandardFonts
 * under the name the callers use.
 */
public class FontConfiguration extends StandardFonts {

	public FontConfiguration(InputProxy userOverrides, InputProxy definitions) {
		super(userOverrides, definitions);
	}

	/** the text of the user's overrides */
	public String getText() {
		return getUserOverrideSourcecode();
	}
}
