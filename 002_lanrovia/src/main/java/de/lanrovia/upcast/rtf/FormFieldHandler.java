/*
 * Collects the settings of one form field from the tokens of its group and exposes them through
 * getters, several of which are aliases. Token 650 opens the group at level 1 and emits ">>";
 * further levels are counted, and when the level falls below 1 the handler emits "<<" and returns
 * false. Numeric tokens store their parameter, flag tokens are true only for parameter 1, and text
 * tokens are read through a fresh TextDestination each time. The version sets the scale that
 * getSize applies.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.util.UpcastException;
import de.lanrovia.upcast.modules.context.RtfImporter;

import java.util.Stack;

// #######################################################################################
// ##
// ## Name: FormFieldHandler
// ## Purpose: Handles information about form fields
// ##
// #######################################################################################

public class FormFieldHandler extends RtfDestination {

	/**
	 * Stays -1 until token 670 supplies a value.
	 */
	private int type = -1;
	private int textType = 0;
	/**
	 * -1 marks "no length given"; hasSize tests for it.
	 */
	private int maxTextLength = -1;
	private String name = null;
	private String textDefaultText = null;
	private String textStyleName = null;
	private int listDefaultEntry = 0;
	private int selectedEntry = 0;
	/**
	 * Each token 681 pushes one entry, so the stack holds entries in document order and keeps
	 * duplicates.
	 */
	private Stack listEntries = new Stack();
	private String helpText = null;
	private String statusLineText = null;
	private boolean protectedFlag = false;
	private boolean hasListbox = false;
	private boolean enabled = false;
	private int version = 2;

	public FormFieldHandler(RtfImporter module) {
		super(module);
		// The module's version is capped at 2: a module value of 3 gives 2, a value of 1 stays 1.
		// Token 961 later overwrites it with the raw parameter, without the cap.
		version = Math.min(getModule().getFormFieldVersion(), 2);
	}

	@Override
	public boolean processToken(RtfToken token) throws UpcastException {

		int id = token.getId();
		int val = token.getParam();
		String raw = token.getRaw();

		// Only exactly 1 counts as true; 0 or 2 both give false.
		boolean flag = (val == 1);

		switch (id) {

			case 4 :
				level++;
				break;

			case 5 :
				level--;
				if (level < 1) {
					emit("<<");		
					return false;
				}
				break;

			case 650 :
				level = 1;
				emit(">>");
				break;

			case 670 :
				type = val;
				break;

			case 671 :
				protectedFlag = flag;
				break;

			case 672 :
				textType = val;
				break;

			case 673 :
				hasListbox = flag;
				break;

			case 674 :
				maxTextLength = val;
				break;

			case 675 :
				// Each text property uses a new TextDestination started with a synthetic token
				// 100; its text is read right after that dispatch.
				TextDestination sub = new TextDestination(getImporter());
				sub.dispatchToken(new RtfToken(100, 0));
				name = sub.getText();
				break;

			case 676 :
				TextDestination sub9 = new TextDestination(getImporter());
				sub9.dispatchToken(new RtfToken(100, 0));
				textDefaultText = sub9.getText();
				break;

			case 677 :
				listDefaultEntry = val;
				break;

			case 678 :
				TextDestination sub10 = new TextDestination(getImporter());
				sub10.dispatchToken(new RtfToken(100, 0));
				textStyleName = sub10.getText();
				break;

			case 679 :
				TextDestination sub2 = new TextDestination(getImporter());
				sub2.dispatchToken(new RtfToken(100, 0));
				helpText = sub2.getText();
				break;

			case 680 :
				TextDestination sub3 = new TextDestination(getImporter());
				sub3.dispatchToken(new RtfToken(100, 0));
				statusLineText = sub3.getText();
				break;

			case 681 :
				TextDestination sub4 = new TextDestination(getImporter());
				sub4.dispatchToken(new RtfToken(100, 0));
				listEntries.push(new String(sub4.getText()));
				break;

			case 682 :
				selectedEntry = val;
				break;

			case 960 :
				enabled = flag;
				break;

			case 961 :
				version = val;
				break;

			default :
				// Unknown destinations go to a throwaway UnknownDestination that is not kept as
				// child; other unknown tokens are ignored.
				if (token.isDestination())
					new UnknownDestination(getImporter()).dispatchToken(token);
				break;
		}

		return true;
	}

	@Override
	public String toString() {
		return "ffType=" + type + "; " +
			"ffTextType=" + textType + "; " +
			"ffMaxTextLength=" + maxTextLength + "; " +
			"ffName=" + name + "; " +
			"ffTextDefaultText=" + textDefaultText + "; " +
			"ffTextStyleName=" + textStyleName + "; " +
			"ffListDefaultEntry=" + listDefaultEntry + "; " +
			"ffSelectedEntry=" + selectedEntry + "; " +
			"ffListEntries=" + listEntries.toString() + "; " +
			"ffHelpText=" + helpText + "; " +
			"ffStatusLineText=" + statusLineText + "; " +
			"ffProtected=" + protectedFlag + "; " +
			"ffHasListbox=" + hasListbox + "; " +
			"" // fixme: things like enabled are missing here
		;
	}

	/**
	 * @return int
	 */
	public int getTextType() {
		return textType;
	}

	/**
	 * @return int
	 */
	public int getMaxTextLength() {
		return maxTextLength;
	}

	/**
	 * @return String
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return String
	 */
	public String getTextDefaultText() {
		return textDefaultText;
	}

	/**
	 * @return String
	 */
	public String getTextStyleName() {
		return textStyleName;
	}

	/**
	 * @return int
	 */
	public int getListDefaultEntry() {
		return listDefaultEntry;
	}

	/**
	 * @return int
	 */
	public int getSelectedEntry() {
		return selectedEntry;
	}

	/**
	 * @return Stack
	 */
	public Stack getListEntries() {
		return listEntries;
	}

	/**
	 * @return String
	 */
	public String getHelpText() {
		return helpText;
	}

	/**
	 * @return String
	 */
	public String getStatusLineText() {
		return statusLineText;
	}

	/**
	 * @return boolean
	 */
	public boolean isProtected() {
		return protectedFlag;
	}

	/**
	 * @return boolean
	 */
	public boolean hasListbox() {
		return hasListbox;
	}

	/**
	 * @return boolean
	 */
	public boolean isEnabled() {
		return enabled;
	}

	public double getScale() {
		// Version 2 gives 1.0 and version 1 gives 0.5; a version of 4 set by token 961 would give
		// 2.0.
		return 0.5 * version;
	}

	public String getStatusText() {
		return getStatusLineText();
	}

	public boolean isListBox() {
		return hasListbox();
	}

	/**
	 * This and getSelectedValue return the numbers read from tokens 677 and 682, not entry text.
	 */
	public int getDefaultValue() {
		return getListDefaultEntry();
	}

	public int getSelectedValue() {
		return getSelectedEntry();
	}

	/**
	 * True when a size (-1 while not given) was read.
	 */
	public boolean hasSize() {
		return maxTextLength != -1;
	}

	/**
	 * The size in points: the value read, scaled by getScale.
	 */
	public double getSize() {
		// Example: a length of 20 at version 1 gives 10.0. With no length read this is -1 times
		// the scale, so check hasSize first.
		return maxTextLength * getScale();
	}

}
