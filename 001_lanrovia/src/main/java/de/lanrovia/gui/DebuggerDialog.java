package de.lanrovia.gui;

import de.lanrovia.upcast.upl.prg.Prg;
import de.lanrovia.upcast.upl.util.Context;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * UPL debugger prompt shown at a breakpoint. The result (exit code) is 1 for "resume",
 * 2 for "terminate", 3 for "step" and 4 for "next line"; closing the window resumes.
 */
public class DebuggerDialog extends JOptionPane
{
	protected int result = 0;
	protected JFrame frame = null;
	protected Context context = null;
	protected Prg program = null;

	public DebuggerDialog(JFrame frame)
	{
		this.frame = frame;
	}

	/** sets the context and the program the debugger stopped at */
	public void setDetails(Context context, Prg program)
	{
		this.context = context;
		this.program = program;
	}

	/** sets the context and the program the debugger stopped at */
	public void setProgram(Context context, Prg program)
	{
		setDetails(context, program);
	}

	public int getResult()
	{
		return result;
	}

	public int getExitCode()
	{
		return result;
	}

	@Override
	public void show()
	{
		setRootFrame(frame);
		setOptions(new String[] { "resume", "terminate", "step", "next line" });
		setInitialValue("next line");
		setMessage("prg: " + program.toString());
		JDialog d = createDialog(frame, "Debugger");
		d.pack();
		d.setResizable(true);
		d.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		d.setVisible(true);

		Object value = getValue();
		if ("terminate".equals(value))
			result = 2;
		else if ("step".equals(value))
			result = 3;
		else if ("next line".equals(value))
			result = 4;
		else
			result = 1;
	}
}
