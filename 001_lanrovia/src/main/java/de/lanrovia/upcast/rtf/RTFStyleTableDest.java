/*
 * Builds the style table from the stylesheet group and answers lookups on it. handleToken holds
 * back each group start until it sees the next token, so a style-number token that opens an entry
 * can carry the group start itself. handleStyleToken runs a state machine that applies formatting
 * and name characters to the current RTFStyle. An entry is stored in the Hashtable only when
 * finishCurrentStyle runs for the next entry or at the closing group end, which also links
 * based-on styles. Lookups, list merging and default font sizes then work on that table.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.Pair;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.Utility;
import de.lanrovia.util.style.CSSProperties;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
* Reads in the style sheet and builds its own internal list of all styles defined. Information about the generated
* <code>RTFStyle</code>s are interpreted in <code>RTFStyle.finishRTFStyle()</code>.
* @see RTFStyle
*/
public class RTFStyleTableDest extends RTFDestination2
{

	private boolean		firstEntry		         = true;
	/**
	 * Parser state: 2 waits for a new entry, 5 applies formatting tokens, 6 collects name
	 * characters, 3 follows the ';' that ends the name.
	 */
	private int			state			         = 0;
	/**
	 * True while a group start has been received but not yet passed to handleStyleToken.
	 */
	private boolean		pendingGroupStart		 = false;
	/**
	 * Maps type prefix plus style number to an RTFStyle; a later style with the same key replaces
	 * the earlier one.
	 */
	private Hashtable	styles			         = new Hashtable();
	/**
	 * Entry being parsed; it is stored only when finishCurrentStyle is next called.
	 */
	private RTFStyle	currentStyle	         = null;
	/**
	 * Set once token 630 arrives without a DefaultFontSize parameter; it moves the default size
	 * from 20 to 24 half-points.
	 */
	private boolean		word2000Detected		 = false;

	/**
	 * Adds paragraph style 0 named Normal, with the default paragraph settings, and character
	 * style 10 named Default Paragraph Font. Both go through addStyle directly, so they skip the
	 * font defaults that finishCurrentStyle fills in. Stylesheet entries with the same keys later
	 * replace them. Returns this for chaining.
	 */
	public RTFStyleTableDest addDefaultStyles() {

		// Create Normal
        currentStyle = finishCurrentStyle();
		currentStyle.setStyleType(2);
		currentStyle.setParagraphStyleNumber(0);
        initStyleDefaults(getImporter(), currentStyle);
        currentStyle.saveDefaults();
        currentStyle.setStyleName("Normal");
		
        addStyle(currentStyle);
		// Cleared so the next finishCurrentStyle call does not store Normal a second time.
		currentStyle = null;
		// Create Default Paragraph Font
		currentStyle = finishCurrentStyle();
		currentStyle.setStyleType(1);
		currentStyle.setCharacterStyleNumber(10);
		currentStyle.setStyleName("Default Paragraph Font");
		currentStyle.setProperty(currentStyle.getCharProperties(), CSSProperties.translateToName(296), currentStyle.getStyleName());
		addStyle(currentStyle);
		currentStyle = null;
        return this;
    }

	public RTFStyleTableDest(RtfImporter importer)
	{
		super(importer);
		// Set default values
		getRoot().setFontSize(getDefaultFontSize());
	}

	@Override
	public boolean handleToken(RtfToken token) throws UpcastException {
		// When a group start is already pending, the new one is passed on at once and the pending
		// one is replayed later, so the number of group starts seen stays the same.
		if(token.getTokenId()==4) {
            // Hold back the group start until the next token is known
            if(!pendingGroupStart) {
                pendingGroupStart = true;
                return true;
            }
            return(handleStyleToken(token));
            
        }
        else if( 
		token.getTokenId()==125
		|| token.getTokenId()==222
		|| token.getTokenId()==246
		|| token.getTokenId()==1066
        ) {
            // These four tokens open a style entry, so the held-back group start is dropped and
            // the token itself is marked as a group start; its case in handleStyleToken raises
            // depth in its place.
            pendingGroupStart = false;
            token.setGroupStart(true);
		}
        if(pendingGroupStart) {
            // Any other token first replays the held-back group start as a synthetic token, then
            // is handled itself.
            handleStyleToken(new RtfToken(4, 1));
            pendingGroupStart = false;
        }
        return(handleStyleToken(token));
	}
    
    
   /**
    * Returns false only at the group end that brings depth to 0, which ends the stylesheet; every
    * other path returns true.
    */
   public boolean handleStyleToken(RtfToken token) throws UpcastException {
        
        RTFDestinationHandler destinationHandler = null;

		switch (token.getTokenId())	{

			case 3 :
			case 6 :
				// In state 2 characters are ignored silently, in 4 or 5 they start the name, and
				// in 3 or any other state a warning is logged and they are skipped.
				switch (state) {
					case 2 :
						return true;
					case 4 :
					case 5 :
						state = 6;
						break;
					case 6 :
						break;
					default :
						getLog().warn("Character data '" + (char) token.getValue()
								+ "' in style definition not allowed here, skipping");
						return true;
				}
				// ';' ends the style name
				if (token.getValue() != 59) {
					currentStyle.appendToName((char) token.getValue());
					break;
				}
				// In state 3 further characters only log warnings, and the default case stops
				// applying formatting to the style.
				state = 3;
				break;

			case 135 :
				// Handed to the importer's token handler, not to the current style.
				getTokenHandler().processToken(token);
			break;
               

			case 4 :
				depth++;
				// A group start while waiting opens a paragraph entry without a number token, so
				// the style is numbered 0.
				if (state == 2) {
					// Start a new style entry
					currentStyle = finishCurrentStyle();
                    currentStyle.setParagraphStyleNumber(0);
					currentStyle.setStyleType(2);
					
					state = 5;
					initStyleDefaults(getImporter(), currentStyle);
                    currentStyle.saveDefaults();
					// The size is removed so that finishCurrentStyle supplies the default size
					// unless the entry sets its own.
					currentStyle.removeProperty(
						currentStyle.getCharProperties(),
						"_CHRfsize"
					);
					// A failure applying these two tokens is ignored and leaves the style as it
					// was.
					try {
						currentStyle.applyToken(new RtfToken(264, 0));
						currentStyle.applyToken(new RtfToken(265, 0));
					} catch (Exception e) {
						// Ignore
					}
				}
				break;

			case 5 :
				
				depth--;

                // Depth 0 closes the stylesheet: the last entry is stored, based-on links are
                // resolved, and false ends the destination.
                if (depth==0) {
                    currentStyle = finishCurrentStyle();
					currentStyle = null;
					linkBasedOnStyles();
                    if (getLog().isDebugEnabled()) {
                        getLog().detail("final Stylesheet: " + styles);
                    }
					return false;
                
                }
                else if (depth == 1) {// Quit / New entry
                    // Depth 1 means an entry group closed; the style is finished here but stored
                    // only at the next finishCurrentStyle call.
                    if(currentStyle!=null) {
                        currentStyle.finishRTFStyle();
                    }
					state = 2;
                }
			break;

            case 103 :
                // Resets the parser to wait for an entry at depth 1, whatever state it was in.
                state = 2;
                depth = 1;
            break;

			case 117 :
				// This token is ignored entirely.
				return true;

			case 125 :
				// Outside state 2 this token does nothing; inside it the token opens a paragraph
				// entry.
				if (state == 2) {
					// Start a new style entry
					depth++;
					currentStyle = finishCurrentStyle();
					currentStyle.setStyleType(2);
					// The token value is the style number, which becomes part of the storage key.
					currentStyle.setParagraphStyleNumber(token.getValue());
					
					state = 5;
					initStyleDefaults(getImporter(), currentStyle);
					currentStyle.saveDefaults();
					currentStyle.removeProperty(
						currentStyle.getCharProperties(),
						"_CHRfsize"
					);
				}
				break;

			case 246 :
				// Section entries get no paragraph defaults, unlike paragraph entries.
				if (state == 2) {
					// Start a new style entry
					depth++;
					currentStyle = finishCurrentStyle();
					currentStyle.setStyleType(3);
					currentStyle.setSectionStyleNumber(token.getValue());
					
					state = 5;
				}
				break;

			case 1066 :
				// Table entries, like section entries, get no paragraph defaults.
				if (state == 2) {
					// Start a new style entry
					depth++;
					currentStyle = finishCurrentStyle();
					currentStyle.setStyleType(4);
					currentStyle.setTableStyleNumber(
						token.getValue()
					);
					
					state = 5;
				}
				break;

			case 222 :
				// Character entries get no paragraph defaults either.
				if (state == 2) {
					// Start a new style entry
					depth++;
					currentStyle = finishCurrentStyle();
					currentStyle.setStyleType(1);
					currentStyle.setCharacterStyleNumber(token.getValue());
					state = 5;
				}
				break;

			case 224 :
				// For a character style the token is applied but the saved number is put back, so
				// the key the style is stored under does not change; other styles fall through to
				// the default handling.
				if (currentStyle != null && currentStyle.getStyleType()==1) {
                    int savedValue = currentStyle.getCharacterStyleNumber(true);
                    currentStyle.applyToken(token);
                    currentStyle.setCharacterStyleNumber(savedValue);
					break;
				}
				// ...else FALL-THROUGH

			default :
				// Nested destinations go to a separate handler, and the token still passes through
				// the steps below.
				if (token.isDestinationToken()) {
                    destinationHandler = new RTFDestinationHandler(getImporter());
   					destinationHandler.handleDestination(token);
                }

				// Only state 5 applies formatting, so tokens after the name's ';' leave the style
				// unchanged.
				if (state == 5) {
					// Handle all other RTF tokens
					currentStyle.applyToken(token);
				}

				// When DefaultFontSize is set, detection never happens and the parameter keeps
				// priority.
				if (token.getTokenId() == 630 &&
				!word2000Detected) {
					// Use 12pt instead of 10pt as default font size
                    // if not explicitly set
					if ((getImporter().getParameterInt(
							"DefaultFontSize",
							-1
						))
						< 0) {
						getLog().info("This is (most probably) a Word 2000 document. We'll use 12pt default font size (instead of 10pt).");
						word2000Detected = true;
					}
				}

				// Update default paragraph values
				getRoot().setFontSize(getDefaultFontSize());

				break;
		}
		return true;
	}

	/**
	* Stores the current style, if any, and returns a new empty one.
	*/
	private RTFStyle finishCurrentStyle() {
		if (currentStyle != null) {
			// Defaults are filled in unless the style both has a non-zero table style number and
			// is auto-redefine.
			if (currentStyle.getTableStyleNumber(true) == 0 ||
			!currentStyle.isAutoRedefine() ||
			(currentStyle.getCharacterStyleNumber(true) == 10 &&
			currentStyle.getStyleType() == 1 && !currentStyle.isAutoRedefine())) {
				// The font is copied from the root only when the importer has a font table.
				if (!currentStyle.hasProperty(
					currentStyle.getCharProperties(),
					"_CHRfont"
				) && getImporter().getFontTableNative() != null) {
					currentStyle.setProperty(
						currentStyle.getCharProperties(),
						"_CHRfont",
						getRoot().getFont()
					);
				}
				if (!currentStyle.hasProperty(
					currentStyle.getCharProperties(),
					"_CHRfsize"
				)) {
					// With no DefaultFontSize parameter this is 20, or 24 once word2000Detected is
					// set.
					currentStyle.setProperty(
						currentStyle.getCharProperties(),
						"_CHRfsize",
						getDefaultFontSize()
					);
				}
				if (!currentStyle.hasProperty(
					currentStyle.getParaProperties(),
					"_outllev"
				)) {
					// An outline level of -1 is stored when the entry set none.
					currentStyle.setProperty(
						currentStyle.getParaProperties(),
						"_outllev",
						-1
					);
				}
			}
			// Stored after its defaults, so the key reflects the style's final type and number.
			addStyle(currentStyle);
			currentStyle = null;
		}
		// Always returns a new empty style, whether or not one was stored.
		return	(new RTFStyle(getImporter()));

	}

	/**
	* @return enumeration of the keys of all generated <code>RTFStyle</code>s
	*/
	public Enumeration styleKeys() {
		return styles.keys();
	}

	/**
	* @param idx a style's number
	* @param type a style's RTF stylesheet type (1 to 4, or 0 for any type)
	* @return a <code>RTFStyle</code> object corresponding to the requested parameters
	*/
	public RTFStyle findStyleByIndex(int idx, int type) {
		// Types 1, 2, 3 and 4 are tried in turn and the first hit wins: with character style 10
		// and paragraph style 10 both present, index 10 gives the character style.
		if (type == 0) // 0 = any type
		 {
			RTFStyle style = null;

			style = (RTFStyle) styles.get(RTFStyle.TYPE_PREFIXES[1] + idx);
			if (style != null) {
				return	style;
			}

			style = (RTFStyle) styles.get(RTFStyle.TYPE_PREFIXES[2] + idx);
			if (style != null) {
				return	style;
			}

			style = (RTFStyle) styles.get(RTFStyle.TYPE_PREFIXES[3] + idx);
			if (style != null) {
				return	style;
			}

			style = (RTFStyle) styles.get(RTFStyle.TYPE_PREFIXES[4] + idx);
			return	style;
		} else {
			return	(RTFStyle) styles.get(RTFStyle.TYPE_PREFIXES[type] + idx);
		}
	}

	/**
	* @param name a style's key in the style table
	* @return the <code>RTFStyle</code> stored under that key
	*/
	public RTFStyle getStyleByName(String name) {

		return	(RTFStyle) styles.get(name);
	}

	/**
	* Adds a <code>RTFStyle</code> object to the style table and sets the style's name
	* as CSS property according to its type.
	*/
	public void addStyle(RTFStyle style) {

		// A style with an existing key replaces the stored one, and section styles (type 3) get no
		// name property.
		styles.put(RTFStyle.TYPE_PREFIXES[style.getStyleType()] + style.getStyleNumber(true), style);

		switch (style.getStyleType())
		{
			case 1 :
				style.setProperty(
					style.getCharProperties(),
					CSSProperties.translateToName(296),
					style.getStyleName()
				);
				break;

			case 2 :
				style.setProperty(
					style.getParaProperties(),
					CSSProperties.translateToName(295),
					style.getStyleName()
				);
				break;

			case 4 :
				style.setProperty(
					style.getTableProperties(),
					CSSProperties.translateToName(329),
					style.getStyleName()
				);
				break;
			default :
				break;
		}
	}

	/**
	* Finds the number of the style with the given name.
	* @param name a style's name
	* @param type a style's RTF stylesheet type (1 to 4, or 0 for any type)
	* @return the index of a style, or -1 if not found
	*/
	public int findStyleIndex(String name, int type) {

		if (type == 0) {
			// Hashtable order is unspecified, so when several styles share the name, which index
			// is returned is not fixed.
			for (Enumeration styleKeys = styleKeys(); styleKeys.hasMoreElements();)
			{
				String currentKey = (String) styleKeys.nextElement();
				// The key is read as a number after its first character, so every key has to be a
				// one-character prefix followed by digits or parseInt throws.
				int idx = Integer.parseInt(currentKey.substring(1));
				RTFStyle style = (RTFStyle) styles.get(currentKey);
				if (style != null && name.equals(style.getStyleName())) {
					return	idx;
				}
			}
		} else {
			
			for (Enumeration styleKeys = styleKeys(); styleKeys.hasMoreElements();)
			{
				// Each key's number is looked up again with the requested type, so a character
				// style key numbered 5 still finds paragraph style 5 when type is 2.
				int idx = Integer.parseInt(((String) styleKeys.nextElement()).substring(1));
				RTFStyle style = findStyleByIndex(idx, type);
				if (style != null && name.equals(style.getStyleName())) {
					return	idx;
				}
			}

		}
		return	-1;
	}

	/**
	* Checks if a style's name is unique within all its other styles belonging to the current stylesheet
	*/
	public boolean isStyleNameUnique(RTFStyle currentStyle, String name)
	{
		for (Enumeration styleKeys = styleKeys(); styleKeys.hasMoreElements();)
		{
			String currentKey			 = (String) styleKeys.nextElement();
			RTFStyle style 				 = (RTFStyle) styles.get(currentKey);
			String iterateName			 = style.getStyleName();
			// Compared by identity, so the style itself is not counted; true when no other stored
			// style has the name.
			if ((currentStyle != style) && name.equals(iterateName))
			{
				return false;
			}
		}
		return true;
	}

	public String toString() {
		return	styles.toString();
	}

	/**
	* Links styles in <code>RTFStyle</code>s internal structures according to their <code>BasedOn</code> index.
	*/
	private void linkBasedOnStyles() {
		for (Enumeration styleKeys = styles.keys(); styleKeys.hasMoreElements();)
		{
			RTFStyle style = (RTFStyle) styles.get(styleKeys.nextElement());
			// Each style is linked to the style of its based-on number and the same type; when
			// none exists, findStyleByIndex returns null and that null is passed on.
			if (style != null && style.getBasedOnIndex() != 222) {
				style.setBasedOnStyle(this.findStyleByIndex(style.getBasedOnIndex(),
																				style.getStyleType()));
			}
		}
	}

	public int styleCount() {
		return	styles.size();
	}

	/**
	* Returns the appropriate Default font size according to the importer property "DefaultFontSize".
	*/
	public int getDefaultFontSize()	{
		// Parameter in points, -1 when absent.
		int defaultFontSize = (getImporter().getParameterInt(
									"DefaultFontSize",
									-1));
		//*2 because fs is measured in half-points
		defaultFontSize *= 2;

		// For example, a parameter of 11 gives 22; an absent one gives -2, which means 24 after
		// detection, else 20. A parameter of 0 gives 0.
		if (defaultFontSize < 0) {
			if (word2000Detected) {
				return	24;
			} else {
				return	20;
			}
		} else {
			return	defaultFontSize;
		}
	}

	/**
	* Links listtable information with List styles
	*/
	public void applyListOverrides() {
		RTFListOverrideTableDest listOverrideTable = this.getImporter().getListOverrideTableNative();
		
		for (Iterator i = Utility.convertHashtableToStack(styles).iterator();i.hasNext();)
		{
			RTFStyle style = (RTFStyle) ((Pair)i.next()).second();

			int listID = style.getListId();
			int listLevel = style.getListLevel();
			style.getListOverrideId();

			// Only styles with a positive list id and a non-negative level get list properties;
			// all others are marked with list type "none".
			if (listID > 0 && listLevel >= 0) {
				boolean isRestartOnSection = listOverrideTable.getOverride(listID).getList().isHierarchical();
				style.setProperty(
					style.getParaProperties(),
					CSSProperties.translateToName(308),
					(isRestartOnSection ? "hierarchical" : "simple")
				);

				String alignment = null;
				// Alignment codes: 1 center, 2 right, 0 or any other value left.
				switch (
					listOverrideTable.getLevelAlignment(
						listID,
						listLevel
					)
				) {
					default :
					case 0 :
						alignment = "left";
						break;
					case 1 :
						alignment = "center";
						break;
					case 2 :
						alignment = "right";
				}
				style.setProperty(
					style.getParaProperties(),
					CSSProperties.translateToName(219),
					alignment
				);

				String followNumber = null;
				// Follow codes: 0 tab, 2 nothing, 1 or any other value space.
				switch (
					listOverrideTable.getLevelFollow(
						listID,
						listLevel
					)
				) {
					case 0 :
						followNumber = "tab";
						break;
					default :
					case 1 :
						followNumber = "space";
						break;
					case 2 :
						followNumber = "nothing";
						break;
				}
				style.setProperty(
					style.getParaProperties(),
					CSSProperties.translateToName(220),
					followNumber
				);

				String listNumberFormat = listOverrideTable.getLevelNumberFormat(
					listID,
					listLevel
				);
				style.setProperty(
					style.getParaProperties(),
					CSSProperties.translateToName(218),
					ListNumberFormatter.format(
						listNumberFormat,
						getLog()
					)
				);

				style.setProperty(
					style.getParaProperties(),
					CSSProperties.translateToName(221),
					style.getListStart()
				);

				style.setProperty(
					style.getParaProperties(),
					"_lstyl",
					listOverrideTable.getLevelStyle(
						listID,
						listLevel
					)
				);

				if (listOverrideTable.getLevelPrefix(
					listID,
					listLevel
				)
					!= null) {
					style.setProperty(
						style.getParaProperties(),
						CSSProperties.translateToName(272),
						listOverrideTable.getLevelPrefix(
							listID,
							listLevel
						)
					);
				}

				// The measure is written only when non-negative, as points; 18 gives "18pt".
				if (listOverrideTable.getLevelMeasure(listID, listLevel, 6) >= 0) {
					style.setProperty(
						style.getParaProperties(),
						CSSProperties.translateToName(273),
						listOverrideTable.getLevelMeasure(
							listID,
							listLevel,
							6
						)
						+ "pt"
					);
				}

				if (listOverrideTable.getLevelSuffix(
					listID,
					listLevel
				)
					!= null) {
					style.setProperty(
						style.getParaProperties(),
						CSSProperties.translateToName(306),
						listOverrideTable.getLevelSuffix(
							listID,
							listLevel
						)
					);
				}

				style.setProperty(
					style.getParaProperties(),
					CSSProperties.translateToName(289),
					(listOverrideTable.isLevelRestart(listID, listLevel) ? "on-parent-increment" : "never")
				);

				// The list level itself is stored as a paragraph property.
				style.setProperty(
					style.getParaProperties(),
					CSSProperties.translateToName(99),
					listLevel
				);
			} else {
				style.setProperty(
					style.getParaProperties(),
					CSSProperties.translateToName(308),
					("none")
				);
			}
		}
	}

	/**
	* Locates and returns the style index of the default "Normal"-Style. If there's no
	* valid entry found, 0 is returned.
	* @return a styles index pointing to a style named "Normal", or 0 if "Normal"
	* cannot be found
	*/
	public int getNormalStyleIndex() {
		// A missing Normal paragraph style gives -1, which becomes 0.
		int normalStyle = this.findStyleIndex("Normal", 2);
		if (normalStyle < 0) { //Error
			normalStyle = 0;
		}
		return	normalStyle;
	}

	/**
	* Applies the default paragraph settings to a new style.
	*/
	public static void initStyleDefaults(RtfImporter importer, RTFStyle style) {
		// Steps run in order, and any exception silently stops the rest, leaving later defaults
		// unset.
		try {
			style.applyToken(new RtfToken(262, 0));
			style.applyToken(new RtfToken(263, 0));
			style.applyToken(new RtfToken(261, 0));
			style.applyToken(new RtfToken(257, 1));
			style.setProperty(
				style.getParaProperties(),
				"_slmult",
				0
			); // MSO-Multiple
			style.applyToken(new RtfToken(266, 0));
			style.setProperty(
				style.getParaProperties(),
				"page-break-after",
				"auto"
			);
			style.setProperty(
				style.getParaProperties(),
				"float",
				"none"
			);

			// Padding settings
			style.setProperty(
				style.getParaProperties(),
				"margin-top",
				0
			);
			style.setProperty(
				style.getParaProperties(),
				"margin-bottom",
				0
			);
			style.setProperty(
				style.getParaProperties(),
				"padding-top",
				0
			);
			style.setProperty(
				style.getParaProperties(),
				"padding-left",
				0
			);
			style.setProperty(
				style.getParaProperties(),
				"padding-right",
				0
			);
			style.setProperty(
				style.getParaProperties(),
				"padding-bottom",
				0
			);

			style.initFontBase(
				100,
				100
			);
			style.initLineBase(
				100,
				0
			);
			style.initSpacingBase(
				100,
				0
			);
			
			// Attached last, so it is absent when an earlier step throws.
			style.setProperty(style.getParaProperties(), RTFStyle.DEFAULTS_PROPERTY, new RTFStyleDefaults(importer));
			
		} catch (Exception e) {
		}
	}

}
