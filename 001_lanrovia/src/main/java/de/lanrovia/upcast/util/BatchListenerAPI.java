/*
 * Implements each BatchListener callback as a no-op, so a batch run reporting through it writes no
 * log text, shows no progress window and changes no buttons. handleUI returns true at every stage,
 * so the run is never stopped from here.
 */
package de.lanrovia.upcast.util;

import de.lanrovia.dialog.ProgressMonitor;
import de.lanrovia.upcast.Pipeline;

/**
 * BatchListener implementation without user interface.
 */
public class BatchListenerAPI implements BatchListener {
	private Pipeline converter = null;

	public BatchListenerAPI(Pipeline ctc) {
		converter = ctc;
	}

	public void startBatch() throws Exception {
	}

	public void endBatch(boolean canceled) throws Exception {
	}

	public void addLine(String lng) {
	}

	public void addLine() {
	}

	public void addText(String txt) {
	}

	public void clearLog() {
	}

	public void setText(String x) {
	}

	public void addTimestamp() {
	}

	// always continue work
	public boolean handleUI(int currentStage) {
		return true;
	}

	public void enableUIButtons(boolean status) {
	}

	public void showProgressWindow(boolean v, ProgressMonitor pm) {
	}
}
