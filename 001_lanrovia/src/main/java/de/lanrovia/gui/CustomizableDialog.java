package de.lanrovia.gui;

import de.lanrovia.dialog.MessageDialog;

import javax.swing.JFrame;

/**
 * Message dialog under the names the 001 callers use; the dialog itself is
 * {@link de.lanrovia.dialog.MessageDialog}. The exit code is the index of the pressed button
 * (0 = first button, 1 = the cancel button); closing the window counts as 1.
 */
public class CustomizableDialog extends MessageDialog
{
	/**
	 * @param parent the parent frame, may be null
	 */
	public CustomizableDialog(JFrame parent)
	{
		super(parent);
	}

	/**
	 * @param parent the parent frame, may be null
	 * @param type   "plain", "info", "warn"/"warning", "question" or "error"
	 * @param title  the title of the dialog
	 * @param body   the message to display
	 * @param opts   the button texts, separated by '|'; a leading '*' marks the default button
	 */
	public CustomizableDialog(JFrame parent, String type, String title, String body, String opts)
	{
		super(parent, type, title, body, opts);
	}

	/** Builds nothing: the dialog is built when it is shown. */
	public void initComponents()
	{
	}

	public void errorMessage()
	{
		setErrorType();
	}

	public void warningMessage()
	{
		setWarningType();
	}

	public void questionMessage()
	{
		setQuestionType();
	}

	public void setTitleText(String s)
	{
		setTitle(s);
	}

	public void setBodyText(String s)
	{
		setMessageText(s);
	}

	/** sets the text of the first (OK) button */
	public void setButtonText(String s)
	{
		setFirstOption(s);
	}

	/** sets the text of the second (cancel) button, which then appears */
	public void setButtonTextCancel(String s)
	{
		setSecondOption(s);
	}

	/** @param index the button pressed on "enter": 0 = first, 1 = cancel */
	public void setDefaultButton(int index)
	{
		setInitialOption(index);
	}

	public int getExitCode()
	{
		return getResult();
	}
}
