/*
 * Colour and font scheme for the UPL editor. It starts from the library's default styles and then
 * overwrites token-type slots 1 to 26 with its own colours and with plain, bold, italic or
 * bold-italic variants of the default editor font. The constructor passes true, which makes the
 * library constructor load defaults, so this override of restoreDefaults already runs while
 * DEFAULT is being built. Slot 0 and the slots above 26 keep the library's defaults.
 */
package de.lanrovia.util.gui.editor.syntax.scheme;

import java.awt.Color;
import java.awt.Font;

import javax.swing.text.StyleContext;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.Style;
import org.fife.ui.rsyntaxtextarea.SyntaxScheme;

public class UplSyntaxScheme extends SyntaxScheme
{
	/**
	 * Every UplEditor is handed this same object.
	 */
	public final static UplSyntaxScheme DEFAULT = new UplSyntaxScheme(true);

	/*******************************************************************************************
	 * UplSyntaxScheme
	 * 
	 * @param loadFromDefaults
	 ******************************************************************************************/
	public UplSyntaxScheme(boolean loadFromDefaults)
	{
		super(loadFromDefaults);
	}

	/*******************************************************************************************
	 * @see org.fife.ui.rsyntaxtextarea.SyntaxScheme#restoreDefaults(Font, boolean)
	 ******************************************************************************************/
	@Override
	public void restoreDefaults(Font baseFont, boolean fontStyles)
	{
		// The superclass call first fills every slot with library defaults. The slots set below
		// replace those values, and the rest keep them.
		super.restoreDefaults(baseFont, fontStyles);

		Color gray = new Color(0x73, 0x73, 0x73);
		// c1 and c13 are aliases of gray and c2, and c9 to c11 are all black, so slots that use
		// these variables share one colour.
		Color c1 = gray;
		Color c2 = new Color(0, 0, 0x99);
		Color c3 = new Color(0x01, 0x56, 0x05);
		Color c4 = new Color(100, 0, 200);
		Color c5 = new Color(0x99, 0x00, 0x6b);
		Color c6 = new Color(0xff, 0x00, 0x00);
		Color c7 = new Color(0x55, 0x55, 0xcc);
		Color c8 = new Color(0xbb, 0x00, 0x00);
		Color c9 = Color.black;
		Color c10 = Color.black;
		Color c11 = Color.black;
		Color c13 = c2;
		Color c14 = new Color(0xbb, 0xbb, 0xbb);

		// These fonts come from the library's default editor font, not from baseFont, and
		// fontStyles is never consulted. The styles therefore look the same whatever arguments are
		// passed.
		Font plainFont = RSyntaxTextArea.getDefaultFont();
		StyleContext sc = StyleContext.getDefaultStyleContext();
		// StyleContext.getFont returns cached fonts, so calls with the same family, style and size
		// reuse one Font object.
		Font boldFont = sc.getFont(plainFont.getFamily(), Font.BOLD, plainFont.getSize());
		Font commentFont = sc.getFont(plainFont.getFamily(), Font.ITALIC, plainFont.getSize());
		// Combining the two style bits gives 1 | 2 = 3, which is bold italic.
		Font mlCommentFont = sc.getFont(plainFont.getFamily(), Font.BOLD | Font.ITALIC, plainFont.getSize());

		// indices are token types of the syntax scheme
		setStyle(1, new Style(gray, null, commentFont));
		// A null background leaves the text area's own background showing behind the token.
		setStyle(2, new Style(gray, null, commentFont));
		setStyle(3, new Style(c1, null, commentFont));
		setStyle(4, new Style(c2, null, boldFont));
		setStyle(5, new Style(c3, null, boldFont));
		setStyle(6, new Style(c4, null));
		setStyle(7, new Style(c9, null, commentFont));
		setStyle(8, new Style(c11, null));
		setStyle(9, new Style(c11, null));
		setStyle(10, new Style(c5, null));
		setStyle(11, new Style(c5, null));
		setStyle(12, new Style(c5, null));

		setStyle(13, new Style(c7, null, boldFont));
		setStyle(14, new Style(c10, null));
		setStyle(15, new Style(c9, null, commentFont));
		setStyle(16, new Style(c14, null));
		setStyle(17, new Style(c11, null));
		setStyle(18, new Style(c11, null));
		// Slot 19 is the only one that uses the bold-italic font.
		setStyle(19, new Style(c13, null, mlCommentFont));
		setStyle(20, new Style(Color.red, null));
		setStyle(21, new Style(Color.blue, null));
		setStyle(22, new Style(new Color(0x3f, 0x7f, 0x7f), null));
		setStyle(23, new Style(c8, null));

		// Slots 24 to 26 all use pure red. The styles array must hold at least 27 entries, or this
		// throws ArrayIndexOutOfBoundsException (the library's holds 39).
		setStyle(24, new Style(c6, null));
		setStyle(25, new Style(c6, null));
		setStyle(26, new Style(c6, null));
	}
}
