package de.lanrovia.gui;

import java.awt.Font;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Message dialog under the names the 001 callers use; the dialog itself is
 * {@link de.lanrovia.dialog.MessageDialog}. The selected option is the index of the pressed
 * button; closing the window counts as 1.
 */
public class MessageDialog extends de.lanrovia.dialog.MessageDialog
{
	/** number of buttons added through addButton */
	private int buttonCount = 0;

	/** shows the message in a scrollable text area instead of labels */
	private boolean useTextArea = false;

	/**
	 * @param parent the parent frame, may be null
	 */
	public MessageDialog(JFrame parent)
	{
		super(parent);
	}

	/**
	 * @param parent the parent frame, may be null
	 * @param type   "plain", "info", "warn"/"warning", "question" or "error"
	 * @param title  the title of the dialog
	 * @param msg    the message to display
	 * @param opts   the button texts, separated by '|'; a leading '*' marks the default button
	 */
	public MessageDialog(JFrame parent, String type, String title, String msg, String opts)
	{
		super(parent, type, title, msg, opts);
	}

	public void setMessage(String s)
	{
		setMessageText(s);
	}

	public void setHeading(String s)
	{
		setTitle(s);
	}

	public void setOkButtonText(String s)
	{
		setFirstOption(s);
	}

	public void setCancelButtonText(String s)
	{
		setSecondOption(s);
	}

	/**
	 * Adds a button; the first call replaces the default "OK" button, up to three buttons.
	 *
	 * @param s the text of the button
	 */
	public void addButton(String s)
	{
		if (buttonCount == 0)
			setFirstOption(s);
		else if (buttonCount == 1)
			setSecondOption(s);
		else
			setThirdOption(s);
		buttonCount++;
	}

	public void markAsError()
	{
		setErrorType();
	}

	/** shows the message in a scrollable, monospaced text area (for long texts) */
	public void setupTextArea()
	{
		useTextArea = true;
	}

	/**
	 * Wraps a text message into a scrollable text area when {@link #setupTextArea()} was called.
	 */
	@Override
	public void setMessage(Object message)
	{
		if (useTextArea && message instanceof String)
		{
			JTextArea area = new JTextArea((String) message, 20, 80);
			area.setEditable(false);
			area.setFont(new Font("Monospaced", Font.PLAIN, 12));
			area.setCaretPosition(0);
			super.setMessage(new JScrollPane(area));
		}
		else
			super.setMessage(message);
	}

	public int getSelectedOption()
	{
		return getResult();
	}
}
