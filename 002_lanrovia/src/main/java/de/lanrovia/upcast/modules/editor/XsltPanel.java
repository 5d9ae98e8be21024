/*
 * Builds a Swing settings panel for an XSLT step. It collects a source file, one or more
 * stylesheet paths in a text area, free-text parameters, a result file, and a processor choice
 * with a version label. loadSettings fills the widgets from the Module context and rebuilds the
 * processor list by probing which processor classes can be loaded. saveSettings writes the values
 * back, mapping the combo's display names to lowercase tokens. The display names "Xalan", "Saxon
 * 6" and "Saxon 9B" are compared as literal strings in availableProcessors, loadSettings,
 * saveSettings and updateVersionLabel, so they must stay identical in all four. Each file chooser
 * passes the picked file through the context pipeline's toParamRelativePath.
 */
package de.lanrovia.upcast.modules.editor;

import com.icl.saxon.Version;

import de.lanrovia.upcast.modules.Module;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.markup.XMLTools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Stack;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.apache.xalan.xslt.EnvironmentCheck;

public class XsltPanel extends JPanel {
    /**
     * Parent window for the open and save dialogs.
     */
    Frame frame;
    /**
     * Supplies the preferences, pipeline and debug output, and stores the parameters read and
     * written by loadSettings and saveSettings.
     */
    Module context;
    
    /**
     * Creates a new Java panel holding all the UI elements required for
     * handling the XSL Transformations ModuleEditor
     */
    public XsltPanel(
            Frame frameNew, Module contextNew) {
        super();
        frame = frameNew;
        context = contextNew;
        // After construction the processor combo holds the fixed two-item model from buildUi;
        // loadSettings later replaces it with the probed list.
        buildUi();
    }
    
    /**
     * Constructs the UI elements for this instance
     */
    private void buildUi() {
        // Grid layout: column 0 holds the labels, column 1 the inputs and column 2 the choose
        // buttons. The rows are 0 source, 1 stylesheets, 2 the add button, 3 parameters, 4 result,
        // 5 processor and 6 version, though they are added here out of that order.
        GridBagConstraints gridBagConstraints;
        
        this.sourceLabel = new JLabel();
        this.sourceField = new JTextField();
        this.chooseSourceButton = new JButton();
        this.stylesheetLabel = new JLabel();
        this.stylesheetScroll = new JScrollPane();
        this.stylesheetArea = new JTextArea();
        this.resultLabel = new JLabel();
        this.resultField = new JTextField();
        this.chooseResultButton = new JButton();
        this.addStylesheetButton = new JButton();
        this.paramsLabel = new JLabel();
        this.paramsScroll = new JScrollPane();
        this.paramsArea = new JTextArea();
        this.processorLabel = new JLabel();
        this.processorCombo = new JComboBox();
        this.versionLabel = new JLabel();
        
        setOpaque(false);
        setLayout(new GridBagLayout());
        
        sourceLabel.setText("Source File:");  // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new Insets(0, 20, 8, 20);
        add(sourceLabel, gridBagConstraints);
        
        sourceField.setText("jTextField1");  // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0;
        add(sourceField, gridBagConstraints);
        
        chooseSourceButton.setText("Choose\u2026");  // NOI18N
        chooseSourceButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onChooseSource(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(0, 10, 0, 20);
        add(chooseSourceButton, gridBagConstraints);
        
        stylesheetLabel.setText("XSL Transformation File(s):");  // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        // The label spans rows 1 and 2, so it sits beside both the stylesheet area and the add
        // button beneath it.
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_END;
        gridBagConstraints.insets = new Insets(12, 20, 8, 20);
        add(stylesheetLabel, gridBagConstraints);
        
        stylesheetArea.setColumns(20);
        stylesheetArea.setRows(5);
        stylesheetScroll.setViewportView(stylesheetArea);
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        // REMAINDER lets the area cover columns 1 and 2, which lines its right edge up with the
        // choose buttons.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        // The stylesheet and parameter areas share spare height in a 0.3 to 0.7 ratio. For
        // example, 100 extra pixels give about 30 to the stylesheets and 70 to the parameters.
        gridBagConstraints.weighty = 0.3;
        gridBagConstraints.insets = new Insets(12, 0, 0, 20);
        add(stylesheetScroll, gridBagConstraints);
        
        resultLabel.setText("Result File:");  // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new Insets(12, 20, 8, 20);
        add(resultLabel, gridBagConstraints);
        
        resultField.setText("jTextField1");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(12, 0, 0, 0);
        add(resultField, gridBagConstraints);
        
        chooseResultButton.setText("Choose\u2026");  // NOI18N
        chooseResultButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onChooseResult(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(12, 10, 0, 20);
        add(chooseResultButton, gridBagConstraints);
        
        addStylesheetButton.setText("Add Transformation\u2026");  // NOI18N
        addStylesheetButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onAddStylesheet(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        // Spanning columns 1 and 2 with LINE_END anchors the button under the right end of the
        // stylesheet area.
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new Insets(0, 0, 0, 20);
        add(addStylesheetButton, gridBagConstraints);
        
        paramsLabel.setText("XSLT Parameters:");  // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_END;
        gridBagConstraints.insets = new Insets(12, 20, 8, 20);
        add(paramsLabel, gridBagConstraints);
        
        paramsArea.setColumns(20);
        paramsArea.setRows(5);
        paramsScroll.setViewportView(paramsArea);
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.weighty = 0.7;
        gridBagConstraints.insets = new Insets(12, 0, 0, 20);
        add(paramsScroll, gridBagConstraints);
        
        processorLabel.setText("XSLT Processor:");  // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_END;
        gridBagConstraints.insets = new Insets(12, 20, 8, 20);
        add(processorLabel, gridBagConstraints);
        
        // loadSettings replaces this model with the result of availableProcessors.
        processorCombo.setModel(new DefaultComboBoxModel(new String[] { "Saxon-B", "Xalan" }));  // NOI18N
        processorCombo.setMinimumSize(new Dimension(140, 27));
        processorCombo.setPreferredSize(new Dimension(140, 27));
        // Each selection change rewrites the version label via updateVersionLabel.
        processorCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onProcessorChanged(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(12, 0, 0, 20);
        add(processorCombo, gridBagConstraints);
        
        // A grey hint whose initial text stays until the processor combo fires its first action.
        versionLabel.setForeground(new Color(102, 102, 102));
        versionLabel.setText("Saxon 3.5.7");  // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = GridBagConstraints.LAST_LINE_START;
        add(versionLabel, gridBagConstraints);
    }
    
    /**
     * Updates the version label after the processor changed
     */
    private void onProcessorChanged(ActionEvent evt) {
        updateVersionLabel();
    }
    
    /**
     * Shows a file open dialog to let the user pick an XSLT stylesheet
     * for processing the source XML file
     */
    private void onAddStylesheet(ActionEvent evt) {
        // A null result (no file picked) leaves the area unchanged.
        DiskFile newStylesheet = DiskFile.PickFileOpen(
                this.frame,
                "Add XSLT File",   // NOI18N
                "xslfiles",  // NOI18N
                null,
                this.context.getApplicationPreferences());
        if ((newStylesheet != null)) {
            // Because trim removes trailing line breaks, the endsWith checks below do not match
            // after it. A separator is added unless the text is empty. For example, "a.xsl\n"
            // becomes "a.xsl", then "a.xsl\n" plus the new path, giving one path per line.
            String newXsl = this.stylesheetArea.getText().trim();
            if (!(newXsl.endsWith("\n") || newXsl.endsWith("\r\n") || newXsl.endsWith("\r") || newXsl.trim().length()==0)) {
                newXsl = newXsl + "\n"; // NOI18N
            }
            // The second argument is true unless Alt was held when the button was pressed.
            newXsl = newXsl + this.context.getPipeline().toParamRelativePath(
                    newStylesheet.toURLString(), (evt.getModifiers() & ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK, true);
            this.stylesheetArea.setText(newXsl);
        }
    }
    
    /**
     * Shows a save file dialog to let the user pick where to save the
     * resulting XML file
     */
    private void onChooseResult(ActionEvent evt) {
        // This dialog is for saving, unlike the other pickers, since it names an output file.
        DiskFile newDest = DiskFile.PickFileSave(
                this.frame,
                "XSL Transformation Result",   // NOI18N
                "destfileXML",  // NOI18N
                null,
                this.context.getApplicationPreferences());
        if (newDest != null) {
            this.resultField.setText(
                    this.context.getPipeline().toParamRelativePath(
                            newDest.toURLString(), (evt.getModifiers() & ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK, true));
        }
    }
    
    /**
     * Shows a file open dialog to let the user pick the source
     * XML file to process using the chosen stylesheet
     */
    private void onChooseSource(ActionEvent evt) {
        // Same flow as onChooseResult, but with an open dialog, and it fills the source field.
        DiskFile newSource = DiskFile.PickFileOpen(
                this.frame,
                "XML Source File",   // NOI18N
                "sourcefileXML",  // NOI18N
                null,
                this.context.getApplicationPreferences());
        if (newSource != null) {
            this.sourceField.setText(this.context.getPipeline().toParamRelativePath(
                    newSource.toURLString(), (evt.getModifiers() & ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK, true));
        }
    }
    
    /**
     * Updates the version string label when switching XSLT processors
     */
    private void updateVersionLabel() {
        // Matching is by exact display name. "Xalan", "Saxon 9B" and "Saxon 6" each query XMLTools
        // with their own key, and any other selected text shows "(none/unsupported)".
        if (processorCombo.getSelectedItem().toString().equals("Xalan")) { // NOI18N
            versionLabel.setText(XMLTools.getXSLTProcessorVersionString("xalan"));  // NOI18N
        } else if (processorCombo.getSelectedItem().toString().equals("Saxon 9B")) {  // NOI18N
            versionLabel.setText(XMLTools.getXSLTProcessorVersionString("saxon")); // NOI18N
        } else if (processorCombo.getSelectedItem().toString().equals("Saxon 6")) {    // NOI18N
            versionLabel.setText(XMLTools.getXSLTProcessorVersionString("saxon6")); // NOI18N
        } else {
            versionLabel.setText("(none/unsupported)");    // NOI18N
        }
    }
    
    /**
     * Evaluates availabilty of XSLT processors and returns a vector
     * of available processors suitable for use in a combo box
     */
    private Vector availableProcessors() {
        // Each probe touches a class of one processor; catching Throwable also covers
        // class-loading errors when that library is absent. The Stack serves as the Vector the
        // combo model needs, and the entries keep push order: Xalan, Saxon 6, Saxon 9B. If no
        // probe succeeds, the returned list is empty.
        Stack result = new Stack();
        try {
            new EnvironmentCheck();
            result.push("Xalan"); // NOI18N
        } catch (Throwable e) {
            // Failed probes are only reported at debug level 2; the panel goes on with the
            // processors that were found.
            context.issueDebug(
                    2,
                    "no Xalan processor found");                       // NOI18N
        }
        try {
            Version.getVersion();
            result.push("Saxon 6");                                     //NOI18N
        } catch (Throwable e) {
            context.issueDebug(
                    2,
                    "no Saxon 6.x (XSLT 1) processor found");          // NOI18N
        }
        try {
            // Fully qualified because the imported Version class belongs to the other Saxon
            // package probed above.
            net.sf.saxon.Version.getProductVersion();
            result.push("Saxon 9B"); // NOI18N
        } catch (Throwable e) {
            context.issueDebug(
                    2,
                    "no Saxon 9.x (XSLT 2) processor found");          // NOI18N
        }
        return result;
    }
    
    /**
     * loads the settings from the context to the UI fields
     */
    public void loadSettings() {
        // Missing text parameters default to an empty string. The processor list is rebuilt on
        // every call, so it reflects the processor classes that can be loaded at that moment.
        this.sourceField.setText(this.context.getParameterString(
                "SourceFile", ""));                                // NOI18N
        this.resultField.setText(this.context.getParameterString(
                "DestinationFile", ""));                           // NOI18N
        // params
        this.paramsArea.setText(this.context.getParameterString(
                "StylesheetParameters", ""));                      // NOI18N
        this.stylesheetArea.setText(this.context.getParameterString(
                "Stylesheet", ""));                                // NOI18N
        // the processor
        this.processorCombo.setModel(new DefaultComboBoxModel(
                availableProcessors()));
        // The "saxon" token, which is also the default, selects "Saxon 9B", and "saxon6" selects
        // "Saxon 6". Any other value, compared case-insensitively, selects "Xalan".
        if (this.context.getParameterString(
                "XSLTProcessor", "saxon").equalsIgnoreCase("saxon")) {   // NOI18N
            this.processorCombo.setSelectedItem("Saxon 9B");       //NOI18N
        } else if (this.context.getParameterString(
                "XSLTProcessor", "saxon").equalsIgnoreCase("saxon6")) {  // NOI18N
            this.processorCombo.setSelectedItem("Saxon 6");        //NOI18N
        } else {
            this.processorCombo.setSelectedItem("Xalan");          //NOI18N
        }
    }
    
    /**
     * saves the UI fields' content to the context
     */
    public void saveSettings() {
        // Writes under the same keys loadSettings reads. The stylesheet area's raw text, with one
        // path per line, is stored as a single string.
        this.context.setParameter("SourceFile",
                this.sourceField.getText());                       // NOI18N
        this.context.setParameter("DestinationFile",
                this.resultField.getText());                       // NOI18N
        this.context.setParameter("StylesheetParameters",
                this.paramsArea.getText());                        // NOI18N
        this.context.setParameter("Stylesheet",
                this.stylesheetArea.getText());                    // NOI18N
        // This is the reverse of loadSettings: Xalan becomes "xalan", Saxon 6 becomes "saxon6",
        // and every other name, including Saxon 9B, becomes "saxon".
        if (this.processorCombo.getSelectedItem().toString().equals("Xalan")) {  // NOI18N
            this.context.setParameter("XSLTProcessor", "xalan");   //NOI18N
        } else if (this.processorCombo.getSelectedItem().toString().equals("Saxon 6")) {     // NOI18N
            this.context.setParameter("XSLTProcessor", "saxon6"); //NOI18N
        } else {
            this.context.setParameter("XSLTProcessor", "saxon");   //NOI18N
        }
    }
    
    
    // Variables declaration - do not modify
    private JButton addStylesheetButton;
    /**
     * These widget fields are assigned only in buildUi, which the constructor calls before any
     * handler or settings method can run.
     */
    private JButton chooseResultButton;
    private JButton chooseSourceButton;
    private JLabel paramsLabel;
    private JTextArea paramsArea;
    private JScrollPane paramsScroll;
    private JComboBox processorCombo;
    private JLabel versionLabel;
    private JLabel processorLabel;
    private JTextField resultField;
    private JLabel resultLabel;
    private JTextField sourceField;
    private JLabel sourceLabel;
    private JTextArea stylesheetArea;
    private JLabel stylesheetLabel;
    private JScrollPane stylesheetScroll;
    // End of variables declaration
    
}
