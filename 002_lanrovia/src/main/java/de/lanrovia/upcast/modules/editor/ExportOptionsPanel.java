/*
 * Shows and edits the CSS exporter module's settings: selector syntax, destination file, output
 * encoding and two namespace prefixes. The constructor builds every widget through initComponents,
 * so the component fields exist before any other method runs. loadSettings copies the module's
 * parameters into the widgets and saveSettings writes the widget contents back. Both map the four
 * combo box positions to the stored values css1, css2, all and xml, and both fall back to css2.
 * The Choose button opens a save dialog and puts the chosen file into the output file field, as a
 * path the pipeline makes relative.
 */
package de.lanrovia.upcast.modules.editor;

import de.lanrovia.upcast.modules.context.CssExporter;
import de.lanrovia.util.inout.DiskFile;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Options panel for the CSS export module.
 */
public class ExportOptionsPanel extends JPanel {
    Frame parentFrame;
    /**
     * The exporter whose parameters loadSettings reads and saveSettings writes; onChooseFile also
     * uses its pipeline for preferences and path conversion.
     */
    CssExporter module;

    public ExportOptionsPanel(Frame parentFrame, CssExporter module) {
        this.parentFrame = parentFrame;
        this.module = module;
        initComponents();
    }

    /**
     * Creates each widget, sets its text and listeners, then builds the GroupLayout; every private
     * component field stays null until this runs.
     */
    private void initComponents() {
        exportFormatLabel = new JLabel();
        syntaxComboBox = new JComboBox<>();
        outputFileLabel = new JLabel();
        outputFileField = new JTextField();
        chooseButton = new JButton();
        outputEncodingLabel = new JLabel();
        outputEncodingField = new JTextField();
        upcastPrefixLabel = new JLabel();
        upcastPrefixField = new JTextField();
        html4PrefixLabel = new JLabel();
        html4PrefixField = new JTextField();

        // Not opaque, so the background of the containing component shows through the panel.
        setOpaque(false);

        exportFormatLabel.setText("Export format:");

        // The order of these four entries is the index contract used by loadSettings and
        // saveSettings (0 css1, 1 css2, 2 all, 3 xml); reordering them means changing both
        // switches.
        syntaxComboBox.setModel(new DefaultComboBoxModel<>(new String[]{"CSS1 ('.class' shorthand)", "CSS2 Selectors", "CSS1 + CSS2", "XML"}));

        outputFileLabel.setText("Output File:");

        // This text is replaced by the DestinationFile parameter when loadSettings runs.
        outputFileField.setText("jTextField2");

        chooseButton.setText("Choose\u2026");
        // The ActionEvent is passed on so onChooseFile can check whether Alt was held during the
        // click.
        chooseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onChooseFile(evt);
            }
        });

        outputEncodingLabel.setText("Output encoding:");

        outputEncodingField.setText("jTextField1");

        upcastPrefixLabel.setText("upCast DTD elements namespace prefix:");

        upcastPrefixField.setText("jTextField1");
        // Typed keys go to onKeyTyped, which only prints the event and does not change the field
        // or any setting.
        upcastPrefixField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent evt) {
                onKeyTyped(evt);
            }
        });

        html4PrefixLabel.setText("HTML4 DTD elements namespace prefix:");

        html4PrefixField.setText("jTextField1");

        // Horizontally: a column of right-aligned labels, then a column of controls. The combo box
        // and both prefix fields share one non-resizable width (combo preferred 220) followed by a
        // fixed 312 gap. The file field grows from 418 with the button beside it, and the encoding
        // field stays at 200.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                        .add(layout.createSequentialGroup()
                                .addContainerGap()
                                .add(layout.createParallelGroup(GroupLayout.LEADING)
                                        .add(GroupLayout.TRAILING, outputEncodingLabel)
                                        .add(GroupLayout.TRAILING, outputFileLabel)
                                        .add(GroupLayout.TRAILING, html4PrefixLabel)
                                        .add(GroupLayout.TRAILING, upcastPrefixLabel)
                                        .add(GroupLayout.TRAILING, exportFormatLabel))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(layout.createParallelGroup(GroupLayout.LEADING)
                                        .add(layout.createSequentialGroup()
                                                .add(layout.createParallelGroup(GroupLayout.LEADING, false)
                                                        .add(html4PrefixField)
                                                        .add(upcastPrefixField)
                                                        .add(syntaxComboBox, 0, 220, Short.MAX_VALUE))
                                                .add(312, 312, 312))
                                        .add(layout.createSequentialGroup()
                                                .add(layout.createParallelGroup(GroupLayout.LEADING)
                                                        .add(outputEncodingField, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
                                                        .add(layout.createSequentialGroup()
                                                                .add(outputFileField, GroupLayout.DEFAULT_SIZE, 418, Short.MAX_VALUE)
                                                                .addPreferredGap(LayoutStyle.RELATED)
                                                                .add(chooseButton)))
                                                .addContainerGap()))));
        // Vertically the rows run format, upCast prefix, HTML4 prefix, a fixed 30 gap, output
        // file, encoding; the upCast row aligns top edges rather than baselines, and the final
        // container gap takes up any extra height.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                        .add(layout.createSequentialGroup()
                                .addContainerGap()
                                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(exportFormatLabel)
                                        .add(syntaxComboBox, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(layout.createParallelGroup(GroupLayout.LEADING)
                                        .add(upcastPrefixLabel)
                                        .add(upcastPrefixField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(html4PrefixLabel)
                                        .add(html4PrefixField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                                .add(30, 30, 30)
                                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(outputFileLabel)
                                        .add(chooseButton)
                                        .add(outputFileField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(outputEncodingLabel)
                                        .add(outputEncodingField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
    }

    private void onKeyTyped(KeyEvent evt) {
        System.out.println("keyTyped: " + evt);
    }

    /**
     * A null result means the dialog was dismissed, and the field keeps its text; the key
     * "sourcefileCSS" and the pipeline preferences go to the picker along with the title.
     */
    private void onChooseFile(ActionEvent evt) {
        DiskFile outputFile = DiskFile.PickFileSave(new JFrame(), "Choose CSS destination file", "sourcefileCSS", null, module.getPipeline().getPreferences());
        if (outputFile != null) {
            // The second toParamRelativePath argument is true for a plain click and false when Alt is
            // held: modifiers with ALT_MASK set give false.
            outputFileField.setText(module.getPipeline().toParamRelativePath(outputFile.toURLString(), (evt.getModifiers() & InputEvent.ALT_MASK) != InputEvent.ALT_MASK, true));
        }
    }

    /**
     * All component fields are assigned in initComponents and are read by loadSettings and
     * saveSettings.
     */
    private JButton chooseButton;
    private JTextField outputFileField;
    private JTextField html4PrefixField;
    private JTextField outputEncodingField;
    private JComboBox syntaxComboBox;
    private JTextField upcastPrefixField;
    private JLabel exportFormatLabel;
    private JLabel outputFileLabel;
    private JLabel outputEncodingLabel;
    private JLabel upcastPrefixLabel;
    private JLabel html4PrefixLabel;

    /**
     * Missing parameters give an empty file, encoding and upCast prefix, "html" for the HTML4
     * prefix and css2 for the syntax. Call it after construction to fill the fields from the
     * module.
     */
    public void loadSettings() {
        outputFileField.setText(module.getParameterString("DestinationFile", ""));
        outputEncodingField.setText(module.getParameterString("OutputEncoding", ""));
        String selectedSyntax = module.getParameterString("SelectorSyntax", "css2");
        // Matching ignores case, so "CSS1" selects index 0; any unrecognised value, for example
        // "css3", selects index 1, and a later saveSettings then stores "css2".
        if (selectedSyntax.equalsIgnoreCase("css1"))
            syntaxComboBox.setSelectedIndex(0);
        else if (selectedSyntax.equalsIgnoreCase("css2"))
            syntaxComboBox.setSelectedIndex(1);
        else if (selectedSyntax.equalsIgnoreCase("all"))
            syntaxComboBox.setSelectedIndex(2);
        else if (selectedSyntax.equalsIgnoreCase("xml"))
            syntaxComboBox.setSelectedIndex(3);
        else
            syntaxComboBox.setSelectedIndex(1);

        upcastPrefixField.setText(module.getParameterString("UpcastDTDNamespacePrefix", ""));
        html4PrefixField.setText(module.getParameterString("HTML4DTDNamespacePrefix", "html"));
    }

    /**
     * Writes all five parameters on every call, storing the field text as typed, including empty
     * text.
     */
    public void saveSettings() {
        module.setParameter("DestinationFile", outputFileField.getText());
        module.setParameter("OutputEncoding", outputEncodingField.getText());
        module.setParameter("UpcastDTDNamespacePrefix", upcastPrefixField.getText());
        module.setParameter("HTML4DTDNamespacePrefix", html4PrefixField.getText());
        // The selected index is mapped back to a lower-case value, so a loaded "ALL" is saved as
        // "all"; index -1 (nothing selected) takes the default branch and stores "css2".
        switch (syntaxComboBox.getSelectedIndex()) {
            case 0:
                module.setParameter("SelectorSyntax", "css1");
                break;
            case 1:
                module.setParameter("SelectorSyntax", "css2");
                break;
            case 2:
                module.setParameter("SelectorSyntax", "all");
                break;
            case 3:
                module.setParameter("SelectorSyntax", "xml");
                break;
            default:
                module.setParameter("SelectorSyntax", "css2");
                break;
        }
    }
}
