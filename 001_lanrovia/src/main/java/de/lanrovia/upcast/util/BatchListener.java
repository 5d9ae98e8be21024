package de.lanrovia.upcast.util;

import de.lanrovia.dialog.ProgressMonitor;

/**
 * The BatchListener interface receives notifications about the progress
 * of a batch run.
 */
public interface BatchListener {
	/**
	 * Stage values reporting whether a test failed (0) or passed (1).
	 */
	public static final int kStageTestError = 0;
	public static final int kStageTestOK = 1;

	public void startBatch() throws Exception;

	public void endBatch(boolean canceled) throws Exception;

	// a line of text
	public void addLine(String lng);

	// an empty line of text
	public void addLine();

	// a plain text string without trailing CR/LF
	public void addText(String text);

	/**
	 * Clears the text collected through addLine and addText.
	 */
	public void clearLog();

	public void setText(String text);

	public void addTimestamp();

	// called to realize updated status (GUI); returns TRUE to continue work.
	public boolean handleUI(int currentStage);

	public void enableUIButtons(boolean status);
	
	public void showProgressWindow(boolean v, ProgressMonitor pm);
}
