package de.lanrovia.gui;

import de.lanrovia.common.Constants;
import de.lanrovia.upcast.core.AppFacelessLayer;
import de.lanrovia.util.Utility;

import java.awt.geom.Rectangle2D;

import javax.swing.JFrame;

/**
 * Dialog with a message, a scrollable text and up to two buttons, under the names the 001
 * callers use; the dialog itself is {@link de.lanrovia.dialog.FlexibleDialog}. Its window bounds
 * are kept in the application preferences under the given window id.
 */
public class FlexibleDialog extends de.lanrovia.dialog.FlexibleDialog
{
	private AppFacelessLayer appObject = null;
	private String windowId = null;

	/** Creates the dialog and restores its saved window bounds, if any. */
	public FlexibleDialog(JFrame frame, AppFacelessLayer appObject, String windowId)
	{
		super(frame, null, null);
		this.appObject = appObject;
		this.windowId = windowId;

		if (windowId != null && appObject != null)
		{
			Rectangle2D d = appObject.getPreferenceAsRectangle(Constants.kWindowStateParamPrefix + windowId, null);

			if (d != null)
			{
				setBounds(Utility.ensureVisibleWindowPosition(d.getBounds()));
			}
		}
	}

	public void setTitleText(String s)
	{
		setMessage(s);
	}

	/** sets the text of the OK button (exit code 0) */
	public void setButtonText(String s)
	{
		setOkText(s);
	}

	/** sets the text of the cancel button (exit code 1), which then appears */
	public void setButtonTextCancel(String s)
	{
		setCancelText(s);
	}

	/**
	 * Shows the dialog modally and stores its bounds.
	 *
	 * @return 0 for the OK button, 1 for the cancel button, -1 when the window was closed
	 */
	public int handleDialog()
	{
		int exitCode = showDialog();

		if (windowId != null && appObject != null)
		{
			appObject.setPreference(Constants.kWindowStateParamPrefix + windowId, getBounds());
		}

		return exitCode;
	}
}
