/*
 * Stand-in for the (obfuscated) desktop integration library net.a, which no package registry
 * serves: plain Swing, only the members the program calls. net.desktop is the same library under
 * readable names and builds on these classes.
 */
package net.a.c;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.HyperlinkListener;

/**
 * About window: icon, application name and version, build, a text (plain or HTML, whose links
 * go to the hyperlink listeners) and the copyright line.
 */
public class g extends JFrame
{
	private JLabel iconLabel = new JLabel();
	private JLabel nameLabel = new JLabel();
	private JLabel buildLabel = new JLabel();
	private JLabel copyrightLabel = new JLabel();
	private JEditorPane textPane = new JEditorPane();

	public g(String name, String version)
	{
		super("About " + name);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setResizable(false);

		nameLabel.setText(name + " " + version);
		nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD));
		iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
		nameLabel.setHorizontalAlignment(SwingConstants.CENTER);
		buildLabel.setHorizontalAlignment(SwingConstants.CENTER);
		copyrightLabel.setHorizontalAlignment(SwingConstants.CENTER);
		copyrightLabel.setFont(copyrightLabel.getFont().deriveFont(10f));
		textPane.setEditable(false);
		textPane.setOpaque(false);

		JPanel top = new JPanel(new BorderLayout(0, 4));
		top.add(iconLabel, BorderLayout.NORTH);
		top.add(nameLabel, BorderLayout.CENTER);
		top.add(buildLabel, BorderLayout.SOUTH);

		JPanel content = new JPanel(new BorderLayout(0, 8));
		content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		content.add(top, BorderLayout.NORTH);
		content.add(textPane, BorderLayout.CENTER);
		content.add(copyrightLabel, BorderLayout.SOUTH);
		setContentPane(content);
	}

	/** sets the icon */
	public void a(Icon icon)
	{
		iconLabel.setIcon(icon);
	}

	/** sets the build shown below the version */
	public void a(String build)
	{
		buildLabel.setText("Build " + build);
	}

	/** sets the copyright line */
	public void b(String copyright)
	{
		copyrightLabel.setText(copyright);
	}

	/**
	 * sets the text
	 *
	 * @param text the text
	 * @param type its content type, "text/plain" or "text/html"
	 */
	public void a(String text, String type)
	{
		textPane.setContentType(type);
		textPane.setText(text);
	}

	/** adds a listener for the links of the text */
	public void a(HyperlinkListener listener)
	{
		textPane.addHyperlinkListener(listener);
	}

	/** shows the window, centred on the screen */
	@Override
	public void show()
	{
		pack();
		setLocationRelativeTo(null);
		super.show();
	}
}
