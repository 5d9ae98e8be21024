package de.lanrovia.downcast.rtflib.list;

import de.lanrovia.downcast.rtflib.RTFElement;
import de.lanrovia.downcast.rtflib.RTFPicture;
import de.lanrovia.downcast.rtflib.RTFProperty;
import de.lanrovia.downcast.rtflib.RTFPropertySet;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.RomanNumeral;
import de.lanrovia.util.style.CSSProperties;
import de.lanrovia.util.style.val.CSSValue;

import java.io.IOException;
import java.io.Writer;

/**
* Represents a <c>listlevel</c> structure inside the list table.
*/
public class ListLevel extends RTFElement {

	/**
	 * The level number.
	 */
	private int level = 0;

	/**
	 * A reference to the parent list.
	 */
	private ListDefinition parentLevel = null;

	/**
	 * If this flag is set, the override value is used for this level.
	 */
	private boolean overridden = false;

	/**
	 * A flag whether <field>value<field> was set, or whether it is still
	 * unused.
	 */
	private boolean valueSet = false;

	/**
	 * The number value to be used, if this flag is set.
	 */
	private int value = 1;

	/**
	 * The level goes together with an rtflist object
	 */
	public ListLevel(ListDefinition parentLevel, int level)
		throws UpcastException {
		// A null parentLevel fails here, before any field is set.
		super(parentLevel.getDocument());

		setParentLevel(parentLevel);
		setLevel(level);
	}

	public ListLevel(ListDefinition parentLevel, int level, ListLevel sourceLevel)
		throws UpcastException
	{
		super(parentLevel.getDocument());

		setParentLevel(parentLevel);
		setLevel(level);
		// sourceLevel must be non-null; this level's property set is built from the source level's
		// properties.
		setProperties(new RTFPropertySet(getDocument(), this, sourceLevel.getProperties()));
	}

	/**
	* The parent list.
	*/
	public ListDefinition getParentLevel(){
		return this.parentLevel;
	}

	protected void setParentLevel(ListDefinition parent){
		this.parentLevel = parent;
	}

	/**
	* The level number.
	*/
	public int getLevel(){
		return this.level;
	}

	protected void setLevel(int value){
		this.level = value;
	}

	/**
	* The number value to be used, if {@link #isValueSet()} returns <code>true</code>.
	*/
	public final int getValue(){
		return this.value;
	}

	/**
	* If this list is deliberately restarted (e.g. due to restart="false")
	* the desired value needs to be set here.
	*/
	public final void setValue(int value){
		this.value = value;
		this.valueSet = true;
	}

	/**
	* The start value from the list properties (default 1).<br>
	* If the level is restarted, the value returned by {@link #getValue()} must be used.
	*/
	public int getStartAt(){
		return getProperties().getInt(211, 1);
	}

	/**
	* Whether the override properties are used for this level.
	*/
	public final boolean isOverridden(){
		return this.overridden;
	}

	/**
	* Set the <field>overridden</field> flag.
	*/
	public final void setOverridden(boolean value){
		this.overridden = value;
	}

	/**
	* Test whether the <field>value</field> property was actually set, or whether it is still unused.
	*/
	public final boolean isValueSet(){
		return this.valueSet;
	}

	/**
	* Test if this fragment is used to generate a numbering marker or not.<br>
	* This method returns <code>true</code> if the fragment does not contain a CSS marker,
	* and the CSS instructs to use <em>no marker at all</em> with this list.
	*/
	public final boolean isNoMarker(){
		// A missing property 29 counts as "none", so a level without it can still report no
		// marker.
		if (getProperties().getString(29, "none").equalsIgnoreCase("none")){
			// only if no marker text is given, or the marker text contains level placeholders
			if ((getProperties().getString(218, "").equals("")) 
					|| !this.getLevelPlaceholders().equals("")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	* The string representation of this level structure.
	* @return	The string of this list structure.
	*/
	@Override
	public String toString() {
		String out = "";

		this.getProperties().resetIterator();
		while (this.getProperties().hasNextProperty())
		{
			RTFProperty p = this.getProperties().nextProperty();
			out += "{" + p.getName() + "=" + p.getValue() + "}";
		}

		return out;
	}

	public ListLevel derive(ListLevel sourceLevel)
		throws UpcastException
	{

		// The result always starts from this level's own properties, parent list and level number.
		ListLevel childLevel = new ListLevel(getParentLevel(), getLevel(), this);

		if (sourceLevel == null)
		{
			return childLevel;
		}

		//handle the override flag
		if (sourceLevel.isOverridden()) {
			// Properties of sourceLevel are merged in only when it is flagged as overridden, not
			// merely because they exist.
			childLevel.setProperties(RTFPropertySet.merge(childLevel.getProperties(), sourceLevel.getProperties()));
		}

		//restart the list
		if (sourceLevel.isValueSet()) {
			// The restart value is carried over only if sourceLevel had it set explicitly, so the
			// default of 1 never leaks in.
			childLevel.setValue(sourceLevel.getValue());
		}

		return childLevel;
	}

	/**
	* Returns the numbering type for this level (including NONE and BULLET).
	*/
	public int getNumberingType(){
		String cssType = getProperties().getStringOrNull(29);

		if (cssType == null)
		{
			//list-style-type not specified, do not generate number
			return 255;
		}

		cssType = cssType.trim();
		cssType = cssType.toLowerCase();

		if (cssType.equals("disc")) {
			return 23;
		}
		if (cssType.equals("circle")) {
			return 18;
		}
		// "square" gets the same code as "disc"; getBulletText tells the two apart.
		if (cssType.equals("square")) {
			return 23;
		}

		//missing: disc-leader
		//missing: footnotes-ordered
		//missing: tables-ordered

		if (cssType.equals("decimal")) {
			return 0;
		}
		if (cssType.equals("decimal-leading-zero")) {
			return 22;
		}
		if (cssType.equals("lower-roman")) {
			return 2;
		}
		if (cssType.equals("upper-roman")) {
			return 1;
		}
		if (cssType.equals("lower-greek")) {
			return 4;
		}
		if (cssType.equals("lower-alpha")) {
			return 4;
		}
		if (cssType.equals("lower-latin")) {
			return 4;
		}
		if (cssType.equals("upper-alpha")) {
			return 3;
		}
		if (cssType.equals("upper-latin")) {
			return 3;
		}
		if (cssType.equals("hebrew")) {
			return 47;
		}
		if (cssType.equals("armenian")) {
			return 0;
		}
		if (cssType.equals("georgian")) {
			return 0;
		}
		if (cssType.equals("cjk-ideographic")) {
			return 10;
		}
		if (cssType.equals("hiragana")) {
			return 12;
		}
		if (cssType.equals("katakana")) {
			return 12;
		}
		if (cssType.equals("hiragana-iroha")) {
			return 13;
		}
		if (cssType.equals("katakana-iroha")) {
			return 13;
		}

		// Same code as a missing property 29, which isMarker-related callers treat as no number.
		if (cssType.equals("none")) {
			return 255;
		}

		// handle CUSTOM values for list bullet types
		if (cssType.equals("hyphen")) {
			return 23;
		}

		// Any unrecognised style falls back to the same code as "decimal".
		return 0;
	}

	/**
	* Calculate the needed bullet marker text (only for list-style-type=BULLET).
	*/
	public String getBulletText(){
		String cssType = getProperties().getStringOrNull(29);

		if (cssType == null) {
			return "";	//no list style type
		}

		cssType = cssType.trim();
		cssType = cssType.toLowerCase();

		if (cssType.equals("disc")) {
			return "\u2022";
		}
		if (cssType.equals("circle")) {
			return "\u25E6";
		}
		if (cssType.equals("square")) {
			return "\u25A0";
		}

		//missing: disc-leader
		//missing: footnotes-ordered
		//missing: tables-ordered

		if (cssType.equals("none")) {
			return "";	//no bullet character
		}

		// handle CUSTOM values for list bullet types
		if (cssType.equals("hyphen")) {
			return "\u2043";
		}
		if (cssType.equals("box")) {
			return "\u25A1";
		}
		if (cssType.equals("check")) {
			return "\u2713";
		}
		if (cssType.equals("diamond")) {
			return "\u25C6";
		}

		// For non-bullet styles this yields "%" plus the level, e.g. "%2" for level 2, which
		// getLevelTemplate turns into placeholder character 2.
		return "%"+getLevel();	//placeholder for the level number
	}

	/**
	 * The leveltext is calculated as follows:<br>
	 * <ol>
	 *   <li>Load the leveltext string, or use the bullet text as default</li>
	 *   <li>Parse the leveltext-string: a "%" followed by a digit from 0 to 8 is converted
	 *   to the character with that code (a level placeholder), or to a bullet for bullet styles;
	 *   "%c" is replaced by the character with the level number, or by a bullet for bullet styles;
	 *   "%" followed by any other character outputs that character;
	 *   all other characters are output as is</li>
	 *   <li>The result is prefixed by a character holding the number of characters</li>
	 * </ol>
	 */
	protected String getLevelTemplate()
	{
		String			  cssType = null;
		StringBuffer	ret		  = new StringBuffer();
		String			  tmp		  = null;

		cssType = getBulletText();	//default marker text

		// Marker text 218 wins over the bullet default whenever it is present.
		tmp = getProperties().getString(218, cssType);
		boolean isMarker = false;
		for (int i = 0; i < tmp.length(); i++)
		{
			char a = tmp.charAt(i);

			switch (a)
			{
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
					// A digit counts only right after a "%"; a bare digit is copied as text.
					if (isMarker)
					{
						//skip numbering information when bullet
						if (getNumberingType() == 23)
						{
							// Bullet numbering types replace every placeholder with a bullet, so
							// no level numbers reach the template.
							ret.append(new Character('\u2022').toString());
						}
						else
						{
							//this is the escape character for list numbers
							ret.append((char)(a - '0'));
						}

						isMarker = false;
					}
					else
					{
						ret.append(a);
					}
					break;
				case 'c':
					if (isMarker)
					{
						//skip numbering information when bullet
						if (getNumberingType() == 23)
						{
							ret.append(new Character('\u2022').toString());
						}
						else
						{
							//the level number as character
							ret.append((char)getLevel());
						}

						isMarker = false;
					}
					else
					{
						ret.append(a);
					}
					break;
				case '%':
					// "%%" yields a literal "%". A "%" at the very end of the string is dropped,
					// because no character follows to clear the flag.
					if (isMarker)
					{
						ret.append(a);
						isMarker = false;
					}
					else
					{
						//next character will escape and vanish
						isMarker = true;
					}
					break;
				default:
					if (isMarker)
					{
						ret.append(a);
						isMarker = false;
					}
					else
					{
						ret.append(a);
					}
			}
		}

		// The length is stored as one leading character. Example: "%0.%1" gives body 0 '.' 1,
		// three characters, so the prefix is code 3.
		return (char)ret.length()+ret.toString();
	}

	/**
	 * The positions of the level placeholders inside the level template.
	 */
	protected String getLevelPlaceholders(){
		String tmp    = getLevelTemplate();
		String result = "";

		// Starting at 1 skips the length prefix, but the positions recorded still count it.
		// Example: prefix, 0, '.', 1 gives positions 1 and 3.
		for (int i = 1; i < tmp.length(); i++)
		{
			// Every code from 0 to 8 counts, including a level number written by "%c" when the
			// level is 8 or below.
			if ((tmp.charAt(i) >= 0) && (tmp.charAt(i) <= 8))
			{
				result += (char)i;
			}
		}
		return result;
	}

	public String formatNumber(int numberingType, int number){
		String marker = "";

		switch (numberingType) {
		case 0:
			marker = Integer.toString(number);
			break;
		case 1:
			marker = RomanNumeral.toRoman(number, true).toUpperCase();
			break;
		case 2:
			marker = RomanNumeral.toRoman(number, true).toLowerCase();
			break;
		case 3:
			// Number 1 maps to "A" and 3 to "C"; the same offset rule applies in the lower-case
			// branch below.
			marker = (new Character((char)(((int)('A')) + number -1))).toString().toUpperCase();
			break;
		case 4:
			marker = (new Character((char)(((int) 'a') + (int) number -1))).toString().toLowerCase();
			break;
		case 23:
			marker = new Character('\u2022').toString();
			break;
		case 255:
			marker = "";		//do not add a placeholder
			break;
		default:
			marker = "?";
		}

		return marker;
	}

	public String formatText(LevelNumber rebin)
		throws UpcastException
	{
		StringBuffer ret = new StringBuffer();
		LevelNumber[]	rib = new LevelNumber[15];

		// Level indexes must stay below 15 to fit the array; a negative index ends the walk up the
		// parents.
		while (rebin != null && rebin.getLevelIndex() >= 0)
		{
			rib[rebin.getLevelIndex()] = rebin;
			rebin = rebin.getParentNumber();
		}

		// Only codes from 0 to 8 count as placeholders here; every other character is copied
		// unchanged.
		String	 template = getLevelTemplate().substring(1);	//remove 'number of characters' value

		for (int i = 0; i < template.length(); i++)
		{
			char a = template.charAt(i);

			if (a <= 8)
			{
				//this is a placeholder for a variable

				if (rib[a] != null)
				{
					// Each placeholder is formatted with the numbering type of the level it refers
					// to, not this level's type.
					ret.append(this.formatNumber(rib[a].getListLevel().getNumberingType(), rib[a].getNumber()));
				} else {
					//list number for this item not known
					ret.append('?');
				}
			} else {
				//write unmodified character
				ret.append(a);
			}
		}	//for each character

		//append the "follow"-string
		ret.append(this.getFollowString());

		return ret.toString();
	}

	protected int getJustification(){
		String cssAlign = getProperties().getString(219, "left");

		if (cssAlign.equals("left")) {
			return 0;
		}
		if (cssAlign.equals("center")) {
			return 1;
		}
		if (cssAlign.equals("right")) {
			return 2;
		}

		return 0;
	}

	protected boolean isRestartEnabled()
	{
		boolean restartOnParent = false;
		
		String cssRestart = getProperties().getString(289, "on-parent-increment");
		if (cssRestart.equals("never"))
			restartOnParent = false;
		else 
			restartOnParent = true;
		
		return restartOnParent;
	}

	protected int getFollowType()
	{
		// determine default value for follow string depending on marker position and marker type
		boolean markerInside = getProperties().getString(30, 
				CSSProperties.getPropertyDefaultValue(
						30).getAsString()).equals("inside");
		// The default depends on the numbering type: "none" when no number is generated, otherwise
		// "space" for an inside marker and "tab" for any other.
		String cssFollow = getProperties().getString(220,
				getNumberingType() == 255 ? "none" : (markerInside ? "space" : "tab"));
		
		if (cssFollow.equals("tab"))
			return 0;
		if (cssFollow.equals("space"))
			return 1;
		if (cssFollow.equals("nothing") || cssFollow.equals("none"))
			return 2;

		// Unknown follow values are treated as tab.
		return 0;
	}

	protected String getFollowString()
	{
		// unknown follow types fall back to tab
		switch (getFollowType())
		{
			case 2:
				return "";
			case 0:
				return "\t";
			case 1:
				return " ";
		}

		return "\t";
	}

	@Override
	public boolean acceptsProperty(
		Writer writer,
		int step,
		RTFProperty	property)
		throws UpcastException
	{
		switch (property.getId())
		{
			// Only properties 28, 29 and 30 are accepted by this element; all others are refused.
			case 28:
			case 29:
			case 30:
				return true;
		}

		return false;
	}

	@Override
	protected boolean isInlineAllowed(){
		return true;
	}
	
	@Override
	protected boolean isBlockOnly() {
		return false;
	}

	/**
	* Output the list-level definition.
	*/
	@Override
	public void writeContent(Writer writer, int step)
		throws UpcastException
	{
		beginOutput();
		try {
			//step 1 writes the definition, step 0 is rejected
			if (step == 1){
				writeControlWord(writer, "listlevel");

				writeControlWordValue(writer, "levelnfc", getNumberingType());
				writeControlWordValue(writer, "levelnfcn", getNumberingType());

				writeControlWordValue(writer, "leveljc", this.getJustification());
				writeControlWordValue(writer, "leveljcn", this.getJustification());

				writeControlWordValue(writer, "levelstartat", getStartAt());

				writeControlWordText(writer, "levelnorestart", (isRestartEnabled() ? "0":"1"));

				openGroup(writer);
				writeControlWord(writer, "leveltext"); {
					String marker = getLevelTemplate();

					//check for an included picture marker
					RTFPicture imgbullet = getPictureBullet();
					if (imgbullet != null)
					{
						// The context is saved so that property 1 applies only to the marker text
						// written before the restore below.
						getOutputContext().save();
						getOutputContext().addProperty(
						  RTFProperty.create(this, 1,
									CSSValue.createString(imgbullet.getString(0)))
						);
					}

					//level text = character count + characters
					writeRaw(writer, " ");
					// The first template character is the length prefix and is written separately
					// from the marker text.
					writeChars(writer, marker.substring(0, 1), 8);		//character count as single character
					writeText(writer, marker.substring(1), 0);		//marker content

					//only the unescaped marker content must be added to the picture tag
					if (imgbullet != null)
					{
						//restore normal mode
						getOutputContext().restore();
					}

					writeRaw(writer, ";");
				} closeGroup(writer);

				openGroup(writer);
				writeControlWord(writer, "levelnumbers"); {
					String levelPlaceholders = getLevelPlaceholders();
					writeText(writer, levelPlaceholders, 8);
					writeRaw(writer, ";");
				} closeGroup(writer);

				writeControlWordValue(writer, "levelfollow", this.getFollowType());
				writeControlWordText(writer, "levelnorestart", (isRestartEnabled() ? "0" : "1"));

				//output the collected properties
				getProperties().write(writer, step);
			} else if (step == 0) {
				throw new IOException();
			}
		} catch (IOException e) {
			throw new UpcastException(e);
		}
		endOutput();
	}

	/**
	* Returns the picture used as bullet, or <code>null</code>.
	*/
	public RTFPicture getPictureBullet(){
		return (RTFPicture)getProperties().getObject(272);
	}

	/** 
	* Get the text indent from marker value to text.
	* @return negative if not available.
	*/
	public int getTextIndent(){
		int value = getProperties().getLength(273, -1);
		if (value >= 0)
		{
			// Only non-negative lengths are converted; a missing or negative value returns -1
			// without conversion.
			return (int)getUnitConverter().convert(value, 5, 9);
		}
		
		return -1;
	}
}
