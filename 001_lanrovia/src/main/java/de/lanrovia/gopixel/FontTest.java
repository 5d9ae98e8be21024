package de.lanrovia.gopixel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;

/**
 * Debug window that shows a sample line in each font named on the command line (default: the
 * logical Java fonts), to check which fonts the renderer can use.
 */
public class FontTest extends Frame {
	private final String[] fontNames;

	public FontTest(String[] fontNames) {
		super("goPixel font test");
		this.fontNames = fontNames;
		addWindowListener(new FontTestWindowAdapter(this));
		setBackground(Color.WHITE);
		setSize(600, 60 + 40 * fontNames.length);
	}

	@Override
	public void paint(Graphics g) {
		for (int i = 0; i < fontNames.length; i++) {
			Font font = new Font(fontNames[i], Font.PLAIN, 24);
			g.setFont(font);
			g.drawString(fontNames[i] + " (" + font.getFontName() + "): AaBbXx 0123 \u00c4\u00e9\u00df", 10, 60 + 40 * i);
		}
	}

	public static void main(String[] args) {
		String[] names = args.length > 0 ? args : new String[] {Font.SERIF, Font.SANS_SERIF, Font.MONOSPACED, Font.DIALOG};
		new FontTest(names).setVisible(true);
	}
}
