package de.lanrovia.dialog;

import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Classes to handle a message dialog to deliver info or ask for
 * user choice in some situations.
 */
public class MessageDialog extends JOptionPane
{
    /**
     * Constructor with parent frame
     * @param parent the parent frame to use for dialog
     */
    public MessageDialog(JFrame parent)
    {
        this.parentFrame = parent;
    }

    /**
     * Constructor with parent frame
     *
     * @param parent the parent frame to use for dialog
     * @param type   the dialog type
     * @param title  the title of the dialog
     * @param msg    the message to display
     * @param opts   the options text to be taken for buttons, separated by '|'; a leading '*' marks the initial option
     */
    public MessageDialog(JFrame parent, String type, String title, String msg, String opts)
    {
        this.parentFrame = parent;
        if (type.equalsIgnoreCase("plain"))
            setPlainType();
        else if (type.equalsIgnoreCase("info"))
            setInfoType();
        else if (type.equalsIgnoreCase("warn"))
            setWarningType();
        else if (type.equalsIgnoreCase("warning"))
            setWarningType();
        else if (type.equalsIgnoreCase("question"))
            setQuestionType();
        else if (type.equalsIgnoreCase("error"))
            setErrorType();
        else
            setPlainType();

        StringTokenizer st = new StringTokenizer(opts, "|");
        ArrayList lt = new ArrayList();
        int initialOption = 0;  // this one will be set to initial option!
        while (st.hasMoreTokens())
        {
            String beam = st.nextToken().trim();
            if (beam.startsWith("*"))
            {
                initialOption = lt.size();
                beam = beam.substring(1);
            }
            lt.add(beam.trim());
        }
        if (lt.size() >= 3)
        {
            setThirdOption(lt.get(2).toString());
            setSecondOption(lt.get(1).toString());
            setFirstOption(lt.get(0).toString());
        }
        else if (lt.size() == 2)
        {
            setSecondOption(lt.get(1).toString());
            setFirstOption(lt.get(0).toString());
        }
        else if (lt.size() == 1)
            setFirstOption(lt.get(0).toString());
        else
            setFirstOption("Close");
        setInitialOption(initialOption);
        setTitle(title);
        setMessageText(msg);
    }

    /**
     * the result of the dialog, that is which button has been clicked
     */
    protected int result = 0;

    /**
     * Hook for preparing the dialog before showing; does nothing here.
     * @throws Exception if something goes wrong during preparation
     */
    public void prepare() throws Exception
    {
    }

    /**
     * the parent frame of this dialog
     */
    protected JFrame parentFrame = null;

    /**
     * the message to display
     */
    protected String message = "";

    /**
     * the title of the dialog
     */
    protected String title = "";

    /**
     * the first option text to show as button
     */
    protected String firstOption = "OK";

    /**
     * the second option text to show as button
     */
    protected String secondOption = null;

    /**
     * the third option text to show as button
     */
    protected String thirdOption = null;

    /**
     * the type of the message (info etc). defaults to info.
     */
    protected int messageType = JOptionPane.INFORMATION_MESSAGE;

    /**
     * which option should be selected by default
     */
    protected int initialOption = 0;

    /**
     * switches this dialog to plain type
     */
    public void setPlainType()
    {
        this.messageType = JOptionPane.PLAIN_MESSAGE;
    }

    /**
     * switches this dialog to info type
     */
    public void setInfoType()
    {
        this.messageType = JOptionPane.INFORMATION_MESSAGE;
    }

    /**
     * switches this dialog to question type
     */
    public void setQuestionType()
    {
        this.messageType = JOptionPane.QUESTION_MESSAGE;
    }

    /**
     * switches this dialog to warning type
     */
    public void setWarningType()
    {
        this.messageType = JOptionPane.WARNING_MESSAGE;
    }

    /**
     * switches this dialog to error type
     */
    public void setErrorType()
    {
        this.messageType = JOptionPane.ERROR_MESSAGE;
    }

    /**
     * sets the text of the dialog.
     *
     * @param s the new text of the dialog
     */
    public void setMessageText(String s)
    {
        this.message = s;
    }

    /**
     * sets which option should be the default one to be pressed on "enter"
     *
     * @param value 0 = first, 1 = second, 2 = third
     */
    public void setInitialOption(int value)
    {
        this.initialOption = value;
    }

    /**
     * sets the title of the dialog
     *
     * @param s the new title of the dialog
     */
    public void setTitle(String s)
    {
        this.title = s;
    }

    /**
     * sets the first button's text
     *
     * @param s the text of the first button
     */
    public void setFirstOption(String s)
    {
        this.firstOption = s;
    }

    /**
     * sets the second button's text. when set, later also second button appears in dialog
     *
     * @param s the text of the second button
     */
    public void setSecondOption(String s)
    {
        this.secondOption = s;
    }

    /**
     * sets the third button's text. when set, later also third button appears in dialog
     *
     * @param s the text of the third button
     */
    public void setThirdOption(String s)
    {
        this.thirdOption = s;
    }

    /**
     * gets the result index
     *
     * @return 0 when user hits first button, 1 for second, etc
     */
    public int getResult()
    {
        return result;
    }

    /**
     * actually runs the dialog
     */
    @Override
    public void show()
    {
        String[] options = null;
        setRootFrame(parentFrame);
        if (thirdOption != null)
        {
            options = new String[3];
            options[0] = firstOption;
            options[1] = secondOption;
            options[2] = thirdOption;
        }
        else if (secondOption != null)
        {
            options = new String[2];
            options[0] = firstOption;
            options[1] = secondOption;
        }
        else
        {
            options = new String[1];
            options[0] = firstOption;
        }
        this.setOptions(options);
        if (this.initialOption == 0)
            setInitialValue(firstOption);
        else if (this.initialOption == 2)
            setInitialValue(thirdOption);
        else
            setInitialValue(secondOption);
        setMessage(this.message);
        setMessageType(this.messageType);
        JDialog d = createDialog(parentFrame, title);
        d.pack();
        d.setResizable(true);
        d.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        d.show();
        if (this.getValue() != null)
        {
            if (this.getValue().toString().equals(firstOption))
                result = 0;
            else if (this.getValue().toString().equals(thirdOption))
                result = 2;
            else
                result = 1;
        }
        else
            result = 1;
    }
}
