/*
 * Builds a Swing settings panel for an XML validation step, with a source-file row, a schema-type
 * combo and a holder area whose content follows the chosen type. Only the Relax NG choice shows
 * extra fields: a schema location and an XML or compact syntax choice. The other types show an
 * empty panel. loadSettings copies string parameters from the XmlValidator context into the
 * widgets and then refreshes the holder, and saveSettings writes the widgets back under the same
 * keys. The mapping between combo indices and the parameter tokens must therefore agree in both
 * methods and in updateSchemaPanel. Both file choosers pass the picked file through the context
 * pipeline's toParamRelativePath and store the returned text in a field.
 */
package de.lanrovia.upcast.modules.editor;

import de.lanrovia.upcast.modules.context.XmlValidator;
import de.lanrovia.util.inout.DiskFile;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.jdesktop.layout.GroupLayout;

/**
 * The panel keeps no settings of its own; each value lives in a widget until saveSettings copies
 * it to the context.
 */
public class RelaxNgPanel extends JPanel {
    /**
     * Parent window for the file dialogs opened by both choose buttons.
     */
    Frame frame;
    /**
     * Supplies the application preferences and pipeline used by the file choosers, and stores the
     * parameters read in loadSettings and written in saveSettings.
     */
    XmlValidator context;
    
    /**
     * Creates a new RelaxNgPanel
     */
    public RelaxNgPanel(
            Frame frameNew, XmlValidator contextNew) {
        super();
        frame = frameNew;
        context = contextNew;
        // Only the widgets are built here. The fields keep their initial text and the holder stays
        // empty until loadSettings runs or the user changes the schema type.
        initComponents();
    }
    
    /**
     * Creates every widget first, then lays them out. The three alternative panels (well-formed,
     * XML Schema, Relax NG) are built here, but none is placed in the holder; updateSchemaPanel
     * does that later.
     */
    private void initComponents() {
        GridBagConstraints gridBagConstraints;
        
        this.wellFormedPanel = new JPanel();
        this.xmlSchemaPanel = new JPanel();
        this.relaxPanel = new JPanel();
        this.schemaLabel = new JLabel();
        this.schemaField = new JTextField();
        this.chooseSchemaButton = new JButton();
        this.syntaxLabel = new JLabel();
        this.syntaxPanel = new JPanel();
        this.xmlRadio = new JRadioButton();
        this.compactRadio = new JRadioButton();
        this.syntaxGroup = new ButtonGroup();
        this.sourceLabel = new JLabel();
        this.sourceField = new JTextField();
        this.chooseSourceButton = new JButton();
        this.schemaTypeLabel = new JLabel();
        this.schemaTypeCombo = new JComboBox();
        this.schemaHolder = new JPanel();
        
        // An empty transparent panel whose group stretches from 0 to any size, so it fills the
        // holder cell. It is shown for well-formedness, DTD and any unmatched index.
        wellFormedPanel.setOpaque(false);
        GroupLayout wellFormedPanelLayout = new GroupLayout(wellFormedPanel);
        wellFormedPanel.setLayout(wellFormedPanelLayout);
        wellFormedPanelLayout.setHorizontalGroup(
                wellFormedPanelLayout.createParallelGroup(
                GroupLayout.LEADING).add(0, 100, Short.MAX_VALUE));
        wellFormedPanelLayout.setVerticalGroup(
                wellFormedPanelLayout.createParallelGroup(GroupLayout.LEADING).add(
                0, 100, Short.MAX_VALUE));
        
        // Also empty; it is shown only when the combo is at index 2 (XML Schema).
        xmlSchemaPanel.setOpaque(false);
        GroupLayout xmlSchemaPanelLayout = new GroupLayout(xmlSchemaPanel);
        xmlSchemaPanel.setLayout(xmlSchemaPanelLayout);
        xmlSchemaPanelLayout.setHorizontalGroup(
                xmlSchemaPanelLayout.createParallelGroup(
                GroupLayout.LEADING).add(0, 100, Short.MAX_VALUE));
        xmlSchemaPanelLayout.setVerticalGroup(
                xmlSchemaPanelLayout.createParallelGroup(
                GroupLayout.LEADING).add(0, 100, Short.MAX_VALUE));
        
        // Grid for the Relax NG fields. Row 0 holds the label, the schema field and its button;
        // row 1 holds the syntax label and the radio-button panel in column 1.
        relaxPanel.setOpaque(false);
        relaxPanel.setLayout(new GridBagLayout());
        
        schemaLabel.setText("Relax NG Schema file:");    // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(0, 0, 0, 8);
        relaxPanel.add(schemaLabel, gridBagConstraints);
        
        schemaField.setText("jTextField1");   // NOI18N
        // The minimum width keeps GridBagLayout from shrinking the field to nothing when the
        // holder is narrow.
        schemaField.setMinimumSize(new Dimension(320, 22));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        // The only column with horizontal weight, so column 1 takes all extra width in this grid.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 0, 0, 0);
        relaxPanel.add(schemaField, gridBagConstraints);
        
        chooseSchemaButton.setText("Choose\u2026");   // NOI18N
        // The event is forwarded so the handler can read its modifier keys.
        chooseSchemaButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onChooseSchema(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.insets = new Insets(0, 8, 0, 0);
        relaxPanel.add(chooseSchemaButton, gridBagConstraints);
        
        syntaxLabel.setText("Relax NG Syntax:");    // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_END;
        gridBagConstraints.insets = new Insets(0, 0, 0, 8);
        relaxPanel.add(syntaxLabel, gridBagConstraints);
        
        syntaxPanel.setOpaque(false);
        syntaxPanel.setLayout(new GridBagLayout());
        
        // The ButtonGroup makes the two radios mutually exclusive. Neither is selected until
        // loadSettings picks one.
        syntaxGroup.add(xmlRadio);
        xmlRadio.setText("XML syntax");  // NOI18N
        xmlRadio.setContentAreaFilled(false);
        xmlRadio.setMargin(new Insets(0, 0, 0, 0));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        syntaxPanel.add(xmlRadio, gridBagConstraints);
        
        syntaxGroup.add(compactRadio);
        compactRadio.setText("compact syntax");    // NOI18N
        compactRadio.setContentAreaFilled(false);
        compactRadio.setMargin(new Insets(0, 0, 0, 0));
        compactRadio.setVerticalAlignment(SwingConstants.TOP);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // With weight only on the second row, the extra height goes below the first radio's row,
        // and the compact radio stays at the top of its taller cell.
        gridBagConstraints.weighty = 1.0;
        syntaxPanel.add(compactRadio, gridBagConstraints);
        
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.weighty = 1.0;
        relaxPanel.add(syntaxPanel, gridBagConstraints);
        
        // From here the outer panel is laid out: row 0 holds the source file, row 1 the schema
        // type and row 2 the holder across all three columns.
        setOpaque(false);
        setLayout(new GridBagLayout());
        
        sourceLabel.setText("Source File:");  // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(0, 10, 0, 8);
        add(sourceLabel, gridBagConstraints);
        
        sourceField.setText("jTextField1");    // NOI18N
        // Minimum and preferred width are both fixed at 220, so the field never falls below that
        // width. weightx then lets it grow.
        sourceField.setMinimumSize(new Dimension(220, 22));
        sourceField.setPreferredSize(new Dimension(220, 22));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        add(sourceField, gridBagConstraints);
        
        chooseSourceButton.setText("Choose\u2026");           // NOI18N
        chooseSourceButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onChooseSource(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 8, 0, 10);
        add(chooseSourceButton, gridBagConstraints);
        
        schemaTypeLabel.setText("Schema type:");    // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(0, 10, 0, 8);
        add(schemaTypeLabel, gridBagConstraints);
        
        // Index order is part of the contract: loadSettings, saveSettings and updateSchemaPanel
        // all switch on 0 = well-formedness, 1 = DTD, 2 = XML Schema, 3 = Relax NG. Reordering
        // these entries means changing all three methods.
        schemaTypeCombo.setModel(new DefaultComboBoxModel(new String[] {
            "well-formedness", // NOI18N
            "XML DTD", // NOI18N
            "XML Schema", // NOI18N
            "Relax NG" })); // NOI18N
        // The index is set before the listener is attached, so no panel swap runs during
        // construction.
        schemaTypeCombo.setSelectedIndex(1);
        schemaTypeCombo.setPreferredSize(new Dimension(300, 27));
        // Each selection change re-runs updateSchemaPanel to swap the holder's content.
        schemaTypeCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onSchemaTypeChanged(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        add(schemaTypeCombo, gridBagConstraints);
        
        // Container for whichever type-specific panel is active. The GroupLayout installed below
        // is replaced by a GridLayout(1,1) on the first update.
        schemaHolder.setMinimumSize(new Dimension(320, 180));
        schemaHolder.setOpaque(false);
        GroupLayout schemaHolderLayout = new GroupLayout(schemaHolder);
        schemaHolder.setLayout(schemaHolderLayout);
        schemaHolderLayout.setHorizontalGroup(
                schemaHolderLayout.createParallelGroup(
                GroupLayout.LEADING).add(0, 606, Short.MAX_VALUE));
        schemaHolderLayout.setVerticalGroup(
                schemaHolderLayout.createParallelGroup(
                GroupLayout.LEADING).add(0, 186, Short.MAX_VALUE));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        // Spans all three columns and carries both weights, so the holder takes whatever space the
        // two rows above leave over.
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(4, 10, 10, 10);
        add(schemaHolder, gridBagConstraints);
    }
    
    /**
     * Displays a file open dialog to let the user choose a schema file
     */
    private void onChooseSchema(ActionEvent evt) {
        DiskFile newChoice;
        // A null result leaves the field unchanged.
        newChoice = DiskFile.PickFileOpen(
                this.frame,
                "Relax NG Schema Location",   // NOI18N
                "xmlcatalog",   // NOI18N
                null,
                this.context.getApplicationPreferences());
        if (newChoice != null) {
            // The second argument is true unless Alt was held. For example, modifiers that include
            // ALT_MASK give (mods & ALT_MASK) == ALT_MASK, so false is passed.
            this.schemaField.setText(this.context.getPipeline().toParamRelativePath(
                    newChoice.toURLString(), (evt.getModifiers() & ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK, true));
        }
    }
    
    /**
     * Updates the UI after the user changed the schema type
     */
    private void onSchemaTypeChanged(ActionEvent evt) {
        // Reads the combo's current index rather than anything from the event.
        this.updateSchemaPanel();
    }
    
    /**
     * Displays a file open dialog to let the user choose a source file
     */
    private void onChooseSource(ActionEvent evt) {
        DiskFile newChoice;
        // Same flow as onChooseSchema, but with its own dialog title and preference key, and it
        // fills the source field.
        newChoice = DiskFile.PickFileOpen(
                this.frame,
                "Source File",   // NOI18N
                "sourcefileXML",  // NOI18N
                null,
                this.context.getApplicationPreferences());
        if (newChoice != null) {
            this.sourceField.setText(this.context.getPipeline().toParamRelativePath(
                    newChoice.toURLString(), (evt.getModifiers() & ActionEvent.ALT_MASK) != ActionEvent.ALT_MASK, true));
        }
    }
    
    /**
     * loads the settings from the context to the UI fields
     */
    public void loadSettings() {
        // Missing parameters fall back to an empty string here. The holder is refreshed at the end
        // so it matches the index chosen below.
        this.sourceField.setText(this.context.getParameterString(
                "SourceFile", ""));   // NOI18N
        this.schemaField.setText(this.context.getParameterString(
                "RelaxSchemaLocation", ""));   // NOI18N
        // evaluate the type
        String schemaType = this.context.getParameterString(
                "SchemaType", "dtd");   // NOI18N
        if (schemaType.equalsIgnoreCase("dtd")) { // NOI18N
            this.schemaTypeCombo.setSelectedIndex(1);
        } else if (schemaType.equalsIgnoreCase("xmlschema")) { // NOI18N
            this.schemaTypeCombo.setSelectedIndex(2);
        } else if (schemaType.equalsIgnoreCase("relaxng")) { // NOI18N
            this.schemaTypeCombo.setSelectedIndex(3);
        } else if (schemaType.equalsIgnoreCase("wellformedness")) { // NOI18N
            this.schemaTypeCombo.setSelectedIndex(0);
        }
        // evaluate syntax
        if (this.context.getParameterString(
                "RelaxSyntax", "xml").equalsIgnoreCase(   // NOI18N
                "xml")) { // NOI18N
            this.xmlRadio.setSelected(true);
        } else {
            this.compactRadio.setSelected(true);
        }
        // update
        this.updateSchemaPanel();
    }
    
    /**
     * saves the UI fields' content to the context
     */
    public void saveSettings() {
        // Writes the same keys loadSettings reads, so a save followed by a load restores the same
        // widget state.
        this.context.setParameter("SourceFile", this.sourceField.getText());   // NOI18N
        this.context.setParameter("RelaxSchemaLocation", this.schemaField.getText());    // NOI18N
        // Maps each index back to the lowercase token loadSettings recognises. Index -1 (no
        // selection) falls to the default and writes "dtd".
        switch (this.schemaTypeCombo.getSelectedIndex()) {
            case 0:
                this.context.setParameter("SchemaType", "wellformedness");     // NOI18N
                break;
            case 1:
                this.context.setParameter("SchemaType", "dtd");    // NOI18N
                break;
            case 2:
                this.context.setParameter("SchemaType", "xmlschema");    // NOI18N
                break;
            case 3:
                this.context.setParameter("SchemaType", "relaxng");    // NOI18N
                break;
            default:
                this.context.setParameter("SchemaType", "dtd");   // NOI18N
        }
        // If neither radio is selected, which happens before loadSettings has run, "compact" is
        // written.
        if (this.xmlRadio.isSelected()) {
            this.context.setParameter("RelaxSyntax", "xml");  // NOI18N
        } else {
            this.context.setParameter("RelaxSyntax", "compact");  // NOI18N
        }
    }
    
    /**
     * updates the panel holding schema-sensitive settings after changing
     * the schema type
     */
    private void updateSchemaPanel() {
        // Each branch clears the holder and installs a GridLayout(1,1) so the single child fills
        // it. It then validates the whole panel so the outer grid re-lays out, and repaints the
        // holder so the removed panel's pixels are cleared. Indices 0, 1 and unmatched values all
        // show the empty well-formed panel.
        switch (this.schemaTypeCombo.getSelectedIndex()) {
            case 0:
                this.schemaHolder.removeAll();
                this.schemaHolder.setLayout(new GridLayout(1,1));
                this.schemaHolder.add(this.wellFormedPanel);
                this.validate();
                this.schemaHolder.repaint();
                break;
            case 1:
                this.schemaHolder.removeAll();
                this.schemaHolder.setLayout(new GridLayout(1,1));
                this.schemaHolder.add(this.wellFormedPanel);
                this.validate();
                this.schemaHolder.repaint();
                break;
            case 2:
                this.schemaHolder.removeAll();
                this.schemaHolder.setLayout(new GridLayout(1,1));
                // Index 2 shows the XML Schema panel.
                this.schemaHolder.add(this.xmlSchemaPanel);
                this.validate();
                this.schemaHolder.repaint();
                break;
            case 3:
                this.schemaHolder.removeAll();
                this.schemaHolder.setLayout(new GridLayout(1,1));
                // Index 3 is the only case that shows the Relax NG schema and syntax fields.
                this.schemaHolder.add(this.relaxPanel);
                this.validate();
                this.schemaHolder.repaint();
                break;
            default:
                this.schemaHolder.removeAll();
                this.schemaHolder.setLayout(new GridLayout(1,1));
                this.schemaHolder.add(this.wellFormedPanel);
                this.validate();
                this.schemaHolder.repaint();
                break;
        }
    }
    
    
    /**
     * These widget fields are assigned only in initComponents, which the constructor calls before
     * any other method can use them.
     */
    private JButton chooseSchemaButton;
    private JButton chooseSourceButton;
    private JPanel wellFormedPanel;
    private JRadioButton compactRadio;
    private JPanel relaxPanel;
    private JPanel syntaxPanel;
    private JTextField schemaField;
    private ButtonGroup syntaxGroup;
    private JRadioButton xmlRadio;
    private JPanel xmlSchemaPanel;
    private JComboBox schemaTypeCombo;
    private JLabel schemaTypeLabel;
    private JTextField sourceField;
    private JLabel sourceLabel;
    private JLabel syntaxLabel;
    private JPanel schemaHolder;
    private JLabel schemaLabel;
    
}
