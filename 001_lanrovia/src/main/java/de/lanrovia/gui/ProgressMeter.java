package de.lanrovia.gui;

import de.lanrovia.dialog.ProgressMonitor;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * Progress display of a pipeline under the names the 001 and 003 callers use; the progress
 * logic itself is {@link de.lanrovia.dialog.ProgressMonitor}. The label is the task title, the
 * sub label its detail line; value and maximum give the progress of the current task.
 */
public class ProgressMeter extends ProgressMonitor
{
	public ProgressMeter()
	{
		super();
	}

	/** connects the meter to the task label, the sub label and the progress bar of a window */
	public void setVisualComponents(JLabel taskLabel, JLabel subLabel, JProgressBar progressBar)
	{
		setComponents(taskLabel, subLabel, progressBar);
	}

	public void setLabel(String label)
	{
		setTitle(label);
	}

	public void setStatus(String label)
	{
		setTitle(label);
	}

	public void setDescription(String label)
	{
		setTitle(label);
	}

	public void setMessage(String label)
	{
		setTitle(label);
	}

	public void setSubLabel(String label)
	{
		setDetail(label);
	}

	public void setMaximum(long max)
	{
		setSubMax(max);
	}

	public void setValue(long value)
	{
		setSubProgress(value);
	}

	public long getValue()
	{
		return getSubProgress();
	}

	/** same as {@link #setMaximum(long)}, the name CSSExporter2 calls */
	public void b(long max)
	{
		setMaximum(max);
	}

	/** same as {@link #setValue(long)}, the name CSSExporter2 calls */
	public void c(long value)
	{
		setValue(value);
	}

	/** sets the progress of the current task to its maximum */
	public void finishCurrentTask()
	{
		setSubProgress(getSubMax());
	}
}
