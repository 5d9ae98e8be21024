/*
 * Collects tab stops as short strings and renders them as a CSS tab list, either as text or as CSS
 * value objects. The alignment and leader setters edit a pending description. setTabPosition
 * appends the position, commits the description to a sorted set and starts a fresh one, so
 * alignment and leader must be set before the position. The class is its own comparator and orders
 * descriptions by their numeric position. Both output methods add a common twip offset to each
 * position.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.style.val.CSSIdentValue;
import de.lanrovia.util.style.val.CSSLengthValue;
import de.lanrovia.util.style.val.CSSListValue;
import de.lanrovia.util.style.val.CSSValue;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

/**
* This provides management of tab definitions for writing out to CSS style sheets.
*/
public class RTFTabVector implements Comparator
{
	private static final int kAlignmentIndex	 = 0; // The alignment is always the
	// first character in the String
	public static final char kLeftTab							 = 'l';
	public static final char kRightTab							 = 'r';
	public static final char kCenterTab						 = 'c';
	public static final char kDecimalTab						 = 'd';
	public static final char kBarTab							 = 'b';
	private static final int kLeaderIndex						 = 1; // The leader is always the
	// second character in the String
	public static final char kDotTabLeader					 = 'd';
	public static final char kMiddledotTabLeader		 = 'm';
	public static final char kHyphenTabLeader				 = 'h';
	public static final char kUnderlineTabLeader		 = 'u';
	public static final char kThickTabLeader				 = 't';
	public static final char kEqualsignTabLeader		 = 'e';
	public static final char kNoTabLeader						 = 'n';
	/**
	 * Left alignment and no leader; each description is two such characters followed by the
	 * position in twips, such as "rd720".
	 */
	private static final String kDefaultTabDescription = "ln";
	/**
	 * Description under construction; the setters overwrite its first two characters.
	 */
	private StringBuffer	curTab		 = new StringBuffer(kDefaultTabDescription);
	/**
	 * Added to every position on output and never stored in data.
	 */
	private int				positionDeltaTw	 = 0;
	public TreeSet 						data			 = null;
	public RtfImporter myFilter		 = null;

	public RTFTabVector(RtfImporter aFilter)
	{
		myFilter 	= aFilter;
		// Sorted by position through compare below.
		data		= new TreeSet(this);
	}

	public RTFTabVector(RTFTabVector original)
	{
		myFilter		= original.myFilter;
		// Passing a TreeSet selects the SortedSet constructor, so the copy keeps the original's
		// comparator; the pending description and the offset start fresh.
		data 				= new TreeSet(original.data);
	}

	public void setTabAlignment(char aAlignment)
	{
		curTab.setCharAt(
			kAlignmentIndex,
			aAlignment
		);
	}

	public void setTabLeader(char aLeader)
	{
		curTab.setCharAt(kLeaderIndex, aLeader);
	}

	/**
	 * Commits the pending description: alignment 'r', leader 'd' and then position 720 store
	 * "rd720".
	 */
	public void setTabPosition(int aPosition)
	{
		curTab.append("" + aPosition);
		// Tabs at the same position compare equal, so a second tab at a used position is not added
		// and the first one stays.
		data.add(curTab.toString());
		// Reset tab.
		curTab = new StringBuffer(kDefaultTabDescription);
	}

	public int compare(Object object1, Object object2) {
		String string1 = (String) object1;
		String string2 = (String) object2;

		// The position follows the two-character prefix, so "cn1440" gives 1440.
		int a = Integer.parseInt(string1.substring(kDefaultTabDescription.length()));
		int b = Integer.parseInt(string2.substring(kDefaultTabDescription.length()));

		return (a - b);
 	}
	
	/**
	* Sets an offset in twips that is added to every tab position on output.
	*/
	public void setCSSPositionDelta(int positionDeltaTw) {
		this.positionDeltaTw = positionDeltaTw;
	}

	/**
	 * Produces space-separated triples of alignment, leader and position: "rd720" with offset 0
	 * gives "right dotted 720tw", and an empty set gives "".
	 */
	public String getCSSValue() {
		Iterator i = data.iterator();
		StringBuffer result = new StringBuffer();

		while (i.hasNext()) {
			String curTabDescription = i.next().toString();
			char alignment =
				curTabDescription.charAt(kAlignmentIndex);
			char leader =
				curTabDescription.charAt(kLeaderIndex);
			String position =
				""
				+ (
					Integer.parseInt(
						curTabDescription.substring(
							kDefaultTabDescription.length()
						)
					)
					+ positionDeltaTw
				)
				+ "tw";

			// Any character not listed falls back to left.
			switch (alignment)
			{
				case kRightTab :
					result.append("right ");
					break;
				case kCenterTab :
					result.append("center ");
					break;
				case kDecimalTab :
					result.append("decimal ");
					break;
				case kBarTab :
					result.append("bar ");
					break;
				case kLeftTab :
				default :
					result.append("left ");
					break;
			}

			// Any character not listed falls back to blank.
			switch (leader)
			{
				case kDotTabLeader :
					result.append("dotted ");
					break;
				case kMiddledotTabLeader :
					result.append("middle-dotted ");
					break;

				case kHyphenTabLeader :
					result.append("dashed ");
					break;
				case kUnderlineTabLeader :
					result.append("lined ");
					break;
				case kThickTabLeader :
					result.append("thick-lined ");
					break;
				case kEqualsignTabLeader :
					result.append("double-dashed ");
					break;
				case kNoTabLeader :
				default :
					result.append("blank ");
					break;
			}

			result.append(position + " ");
		}

		// Trimming drops the space after the last position.
		return	result.toString().trim();
	}

	/**
	* Constructs a CSS list of tab definitions, each a list of alignment, leader and position.
	* @return CSS list of tab definitions
	*/
	public CSSValue getCSSValueAsCSSValue() {
		Iterator i = data.iterator();
		CSSListValue result = CSSValue.createList();

		while (i.hasNext()) {
			CSSListValue tab = CSSValue.createList();
			String curTabDescription = i.next().toString();
			char alignment =
				curTabDescription.charAt(kAlignmentIndex);
			char leader =
				curTabDescription.charAt(kLeaderIndex);
				CSSIdentValue alignmentValue = null;
				CSSIdentValue leaderValue = null;

			switch (alignment)
			{
				case kRightTab :
					alignmentValue = CSSValue.createIdent("right");
					break;
				case kCenterTab :
					alignmentValue = CSSValue.createIdent("center");
					break;
				case kDecimalTab :
					alignmentValue = CSSValue.createIdent("decimal");
					break;
				case kBarTab :
					alignmentValue = CSSValue.createIdent("bar");
					break;
				case kLeftTab :
				default :
					alignmentValue = CSSValue.createIdent("left");
			}

			switch (leader)
			{
				case kDotTabLeader :
					leaderValue = CSSValue.createIdent("dotted");
					break;
				case kMiddledotTabLeader :
					leaderValue = CSSValue.createIdent("middle-dotted");
					break;

				case kHyphenTabLeader :
					leaderValue = CSSValue.createIdent("dashed");
					break;
				case kUnderlineTabLeader :
					leaderValue = CSSValue.createIdent("lined");
					break;
				case kThickTabLeader :
					leaderValue = CSSValue.createIdent("thick-lined");
					break;
				case kEqualsignTabLeader :
					leaderValue = CSSValue.createIdent("double-dashed");
					break;
				case kNoTabLeader :
				default :
					leaderValue = CSSValue.createIdent("blank");
			}

			// Position plus offset, as in the text form: 720 with an offset of 360 gives 1080.
			CSSLengthValue positionValue = CSSValue.createLength(
				Integer.parseInt(
					curTabDescription.substring(
						kDefaultTabDescription.length()
					)
				)
				+ positionDeltaTw,
				5
			);

			tab.add(alignmentValue);
			tab.add(leaderValue);
			tab.add(positionValue);
			result.add(tab);
		}

		return	result;
	}

	/**
	 * String conversion uses the CSS text form.
	 */
	public String toString() {
		return	getCSSValue();
	}

}
