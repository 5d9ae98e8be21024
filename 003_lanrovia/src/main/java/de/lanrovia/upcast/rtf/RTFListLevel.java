/*
 * Reads one level of a list definition from its RTF group: number type, alignment, level text and
 * numbers, follow, legal and restart flags, indent and character formatting. Every token it does
 * not handle is applied to the character format. When the outermost group closes, the level is
 * finalized: the first-line indent is copied into the character format, a positive restart value
 * becomes the counter, and the level text is translated through the font of the character format.
 * RTFListTableDest reads and advances the counter while numbering list items.
 */
package de.lanrovia.upcast.rtf;

import de.lanrovia.upcast.modules.context.RtfImporter;
import de.lanrovia.util.UpcastException;
import de.lanrovia.util.enc.FontProxy;

public class RTFListLevel extends RTFDestination implements Cloneable {
	protected int numberType = 0;
	protected int alignment = 0;
	protected String levelText = new String();
	protected String levelNumbers = new String();
	protected int levelFollow = 0;
	protected boolean levelLegal = false;
	protected boolean restLvlCounter = true;
	protected int levelIndex = 0;
	RTFStyle characterFormat = new RTFStyle(getImporter());
	/**
	 * A value of -1 means no indent has been seen yet; only the first indent token is kept.
	 */
	protected int firstLineIndent = -1;
	protected int leftIndent = -1;

	private boolean levelTextSeen = true;
	/**
	 * Starts at 1. A positive restartAt overwrites it when the group closes, so restartAt 5 makes
	 * the first number 5.
	 */
	private int counter = 1;
	private int restartAt = 0;
	private RTFListDef listTable = null;

	public RTFListLevel(RtfImporter importer, int levelIndex, RTFListDef listTable) {
		super(importer);
		this.listTable = listTable;
		if (levelIndex >= 0) {
			this.levelIndex = levelIndex;
		}
	}

	/**
	 * Object.clone copies fields shallowly, so the copy shares characterFormat and listTable with
	 * this level. Null is returned only if cloning is refused.
	 */
	public RTFListLevel copy() {
		try {
			return (RTFListLevel) clone();
		} catch (CloneNotSupportedException ex) {
			return null;
		}
	}

	public int getNumberType() {
		return numberType;
	}

	public int getRestartAt() {
		return restartAt;
	}

	@Override
	public boolean processToken(RtfToken token) throws UpcastException {
		int type = token.getType();

		switch (type) {
		case 4:
			nestingDepth++;
			break;
		case 5:
			nestingDepth--;
			// Finalization runs only when the depth returns to zero, after every nested group has
			// closed.
			if (nestingDepth == 0) {
				if (firstLineIndent != -1) {
					characterFormat.applyToken(new RtfToken(261, firstLineIndent));
				}

				if (getRestartAt() > 0) {
					this.setCounter(getRestartAt());
				}

				// try to decode levelText
				FontProxy proxy = this.getFont();

				// Without a resolvable font the level text stays as read. Otherwise each character
				// is translated on its own through the code page 1252 translator with this font.
				if (proxy != null) {
					StringBuffer buffer = new StringBuffer(this.levelText.length());
					for (int i = 0; i < this.levelText.length(); i++) {
						buffer.append(getImporter().getUnicodeTranslator(1252).translate(proxy, this.levelText.charAt(i)));
					}

					if (getLogger().isDebugEnabled())
						getLogger().detail("list level text (in font " + proxy + "): " + this.levelText + " -> " + buffer.toString());

					this.levelText = buffer.toString();
				}
				return false;
			}
			break;
		case 125:
			characterFormat.setStyleNumber(token.getParam());
			try {
				// If the style lookup throws, the failure is logged as debug output and the base
				// style is set to null.
				characterFormat.setBaseStyle(getImporter().getStyleTableNative().lookupStyle(token.getParam(), 2));
			} catch (Exception ex) {
				getImporter().issueDebug(7,
						"referenced style not found in stylesheet: " + token.getParam());
				characterFormat.setBaseStyle((RTFStyle) null);
			}

			break;
		case 329:
			// Level numbers here, and level text (328), are nested destinations, so a text builder
			// consumes the whole group and returns its text.
			RTFTextBuilder textBuilder = new RTFTextBuilder(getImporter());
			textBuilder.parse(token);
			levelNumbers = textBuilder.getText();
			break;
		case 261:
			if (firstLineIndent == -1)
				firstLineIndent = token.getParam();
			levelTextSeen = true;
			break;
		case 328:
			RTFTextBuilder textBuilder2 = new RTFTextBuilder(getImporter());
			textBuilder2.parse(token);
			this.levelText = textBuilder2.getText();
			break;
		case 327:
			alignment = token.getParam();
			break;
		case 330:
			levelFollow = token.getParam();
			break;
		case 331:
			levelLegal = (token.getParam() == 1);
			break;
		case 332:
			// The test is inverted: a parameter of 0 means the counter restarts, and any other
			// value means it does not.
			this.restLvlCounter = token.getParam() == 0;
			break;
		case 326:
			this.numberType = token.getParam();
			break;
		case 764:
			levelTextSeen = false;
			break;
		case 765:
			if (!levelTextSeen && firstLineIndent == -1) {
			}
			levelTextSeen = true;
			break;
		case 665:
			this.restartAt = token.getParam();
			break;
		default:
			// Counting nested destinations keeps the closing token of that group from ending this
			// level early.
			if (token.isDestination())
				nestingDepth++;
			characterFormat.applyToken(token);
			break;
		}
		return true;
	}

	// -- Getters ------------------------------------------------------------

	public String getLevelText() {
		return levelText;
	}

	public int getAlignment() {
		return alignment;
	}

	public int getLevelFollow() {
		return levelFollow;
	}

	public RTFStyle getCharacterFormat() {
		return characterFormat;
	}

	public boolean isRestLvlCounter() {
		return restLvlCounter;
	}

	public FontProxy getFont() {
		RTFFont font = null;

		try {
			// Any exception while looking up the font index or its font table entry yields null.
			font = getImporter().getFontTableNative().getFontEntry(
					characterFormat.getIntAttribute(characterFormat.getAttributeSet(),
							"_CHRfont", true)).getFont();

		} catch (Exception ex) {
		}
		if (font != null) {
			return ((FontProxy) font);
		} else {
			return null;
		}
	}

	public String getColor() {
		String bgColor = null;

		try {
			bgColor = characterFormat.getStringAttribute(characterFormat.getAttributeSet(),
					"color", true);
		} catch (Exception ex) {
		}

		return bgColor;
	}

	public double getFontSize(final int unit) {
		int fontsize = -1;

		try {
			// Returns -1 if the size attribute cannot be read. Otherwise the size is converted
			// from unit 9 to the requested unit.
			fontsize = characterFormat.getIntAttribute(characterFormat.getAttributeSet(),
					"_CHRfsize", true);
		} catch (Exception ex) {
			return -1;
		}

		return getImporter().getUnitConverter().convert(fontsize,
				9, unit);
	}

	public int getCounter() {
		return counter;
	}

	public void setCounter(final int counter) {
		this.counter = counter;
	}

	@Override
	public String toString() {
		return new StringBuilder()
				.append("RTFListLevel @ numberType=").append(numberType)
				.append(";alignment=").append(alignment)
				.append(";levelText=\"").append(levelText).append("\"")
				.append(";levelNumbers=\"").append(levelNumbers).append("\"")
				.append(";levelFollow=").append(levelFollow)
				.append(";levelLegal=").append(levelLegal)
				.append(";restLvlCounter=").append(restLvlCounter)
				.append(";characterFormat=").append(characterFormat)
				.append(";firstLineIndent=").append(firstLineIndent)
				.append(";leftIndent=").append(leftIndent)
				.append(";curcounter=").append(this.getCounter()).append("\n")
				.toString();
	}
}
