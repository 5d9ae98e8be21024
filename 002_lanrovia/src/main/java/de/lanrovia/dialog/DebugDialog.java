/*
 * Shows a modal option pane when the UPL debugger stops. It offers resume, terminate, step and
 * next line, and turns the chosen button into an integer that the caller reads with getResult
 * after show returns. Before showing, a caller attaches either a statement with its node context
 * or an executable program. The message shows the statement's source position and text when a
 * statement is attached, otherwise the program. Choosing next line with a statement attached also
 * sets the environment's break line to that statement's source line.
 */
package de.lanrovia.dialog;

import de.lanrovia.upcast.upl.ast.Statement;
import de.lanrovia.upcast.upl.compile.NodeContext;
import de.lanrovia.upcast.upl.prg.Prg;
import de.lanrovia.upcast.upl.util.Context;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class DebugDialog extends JOptionPane
{
    private static final long serialVersionUID = 8770551022555915636L;
    /**
     * Choice code set by show: 1 resume, 2 terminate, 3 step, 4 next line; it stays 0 until show
     * has run.
     */
    protected int result = 0;
    protected JFrame frame = null;
    protected NodeContext context = null;
    protected Statement element = null;
    protected Prg program = null;

    public DebugDialog(JFrame frame)
    {
        this.frame = frame;
    }

    public void attach(NodeContext context, Statement element)
    {
        this.context = context;
        this.element = element;
    }

    /** the same for an executable UPL node (Prg), where the debugger stopped */
    public void attach(Context context, Prg program)
    {
        this.program = program;
    }

    public int getResult()
    {
        return(result);
    }

    @Override
    public void show()
    {
        JDialog d;

        setRootFrame(frame);
        setOptions(new String[]
                { "resume", "terminate", "step", "next line" });
        setInitialValue("next line");
        // An attached statement takes precedence over the program, so the program is only shown
        // when no statement was attached.
        setMessage(element == null ? "prg: " + program : element.getSource().getPosition() + "  prg:" + element.toString());
        d = createDialog(frame, "Debugger");
        d.pack();
        d.setResizable(true);
        // Closing the window through its frame does nothing, so the user has to pick one of the
        // four options.
        d.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        // Blocks here, because the dialog returned by createDialog is modal.
        d.show();

        if(getValue() != null)
        {
            if(getValue().toString().equals("resume"))
            {
                result = 1;
            }
            else if(getValue().toString().equals("terminate"))
            {
                result = 2;
            }
            else if(getValue().toString().equals("step"))
            {
                result = 3;
            }
            else if(getValue().toString().equals("next line"))
            {
                result = 4;
                // context is set by the same attach call as element, so a non-null element means
                // the statement's context was attached too.
                if (element != null)
                    context.getEnvironment().setBreakLine(element.getSource().getLine());
            }
        }
        else
        {
            // A null value, with no option chosen, is treated as resume.
            result = 1;
        }
    }
}
