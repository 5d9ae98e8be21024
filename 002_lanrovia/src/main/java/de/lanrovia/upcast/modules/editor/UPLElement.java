/*
 * Edits the settings of a Unicode translation module in a Swing panel. The constructor builds the
 * widgets, loadParameters copies the module's stored parameters into them, and saveParameters
 * writes the widget values back under the same keys. The three file actions open a picker owned by
 * parentFrame and turn the chosen file into a path through the module's pipeline before placing it
 * in a field or in the map text. Two checkboxes gate the XML version and DOCTYPE fields. An
 * unchecked box is stored as an empty version or a "*" DOCTYPE, and loading maps those values back
 * to unchecked.
 */
package de.lanrovia.upcast.modules.editor;

import de.lanrovia.upcast.modules.context.UnicodeTranslationModule;
import de.lanrovia.util.inout.DiskFile;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Settings panel for the Unicode translation step: source and destination file,
 * translation map, output encoding, XML declaration and DOCTYPE options.
 */
public class UPLElement extends JPanel
{
    /**
     * Owner window passed to each of the three file pickers opened from this panel.
     */
    Frame                                       parentFrame;
    /**
     * Source of stored parameters, application preferences and the pipeline that turns chosen
     * files into paths. Load, save and all three file actions read it.
     */
    UnicodeTranslationModule                    module;
    
    /**
     * Stores the owner and module, then builds the widgets. The fields show no stored values until
     * loadParameters is called.
     */
    public UPLElement(Frame parentFrame, UnicodeTranslationModule module) {
        this.parentFrame    = parentFrame;
        this.module         = module;
        initComponents();
    }

	/**
	 * Creates every widget, sets texts and defaults, wires the buttons and checkboxes to the
	 * handlers below, and arranges everything with the swing-layout GroupLayout. All widgets are
	 * created first because the layout code refers to each of them.
	 */
	private void initComponents() {
    	sourceLabel = new javax.swing.JLabel();
        sourceField = new javax.swing.JTextField();
        chooseSourceButton = new javax.swing.JButton();
        unicodeMapLabel = new javax.swing.JLabel();
        unicodeMapScroll = new javax.swing.JScrollPane();
        unicodeMapArea = new javax.swing.JTextArea();
        includeMapButton = new javax.swing.JButton();
        destinationLabel = new javax.swing.JLabel();
        destinationField = new javax.swing.JTextField();
        chooseDestButton = new javax.swing.JButton();
        optionsLabel = new javax.swing.JLabel();
        xmlVersionField = new javax.swing.JTextField();
        encodingLabel = new javax.swing.JLabel();
        encodingField = new javax.swing.JTextField();
        doctypeField = new javax.swing.JTextField();
        xmlDeclCheck = new javax.swing.JCheckBox();
        doctypeCheck = new javax.swing.JCheckBox();

        setOpaque(false);

        sourceLabel.setText("Source File:");

        // This text, and the same text in destinationField, encodingField and doctypeField, is
        // replaced as soon as loadParameters runs.
        sourceField.setText("jTextField1");

        chooseSourceButton.setText("Choose\u2026");
        chooseSourceButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chooseSource(evt);
            }
        });

        unicodeMapLabel.setText("Unicode Translation Map:");

        // The layout below uses this 400 by 100 minimum as the floor for the map area. It asks for
        // 545 wide and 134 high, and lets the area grow without limit in both directions.
        unicodeMapScroll.setMinimumSize(new java.awt.Dimension(400, 100));
        unicodeMapScroll.setPreferredSize(new java.awt.Dimension(400, 100));

        unicodeMapArea.setColumns(20);
        unicodeMapArea.setRows(5);
        unicodeMapScroll.setViewportView(unicodeMapArea);

        includeMapButton.setText("Include external Unicode Translation Map\u2026");
        includeMapButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                includeUnicodeMap(evt);
            }
        });

        destinationLabel.setText("Destination File:");

        destinationField.setText("jTextField1");

        chooseDestButton.setText("Choose\u2026");
        chooseDestButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chooseDestination(evt);
            }
        });

        optionsLabel.setText("Options:");

        xmlVersionField.setColumns(10);
        // 1.0 is the version shown before any load. onXmlVersionToggled puts back the same value
        // when the box is checked while the field is blank.
        xmlVersionField.setText("1.0");
        xmlVersionField.setMinimumSize(new java.awt.Dimension(60, 28));

        encodingLabel.setText("Output encoding:");

        encodingField.setText("jTextField1");

        doctypeField.setText("jTextField1");
        doctypeField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onDoctypeAction(evt);
            }
        });

        xmlDeclCheck.setText("Write XML declaration with version attribute value:");
        xmlDeclCheck.setContentAreaFilled(false);
        // Toggling the box only enables or disables the version field. The version itself is
        // stored by saveParameters.
        xmlDeclCheck.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onXmlVersionToggled(evt);
            }
        });

        doctypeCheck.setText("Override DOCTYPE declaration:");
        doctypeCheck.setContentAreaFilled(false);
        doctypeCheck.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onDoctypeToggled(evt);
            }
        });

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
        this.setLayout(layout);
        // Horizontal axis: a right-aligned column of labels, then one column holding all fields,
        // with includeMapButton pinned to the right edge across the full width. Fields given
        // Short.MAX_VALUE as maximum absorb any extra width. doctypeField is indented 23 pixels so
        // it sits under the text of its checkbox.
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                            .add(optionsLabel)
                            .add(sourceLabel)
                            .add(unicodeMapLabel)
                            .add(destinationLabel)
                            .add(encodingLabel))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(layout.createSequentialGroup()
                                .add(xmlDeclCheck)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(xmlVersionField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 190, Short.MAX_VALUE))
                            .add(encodingField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 207, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                                .add(destinationField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 432, Short.MAX_VALUE)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(chooseDestButton))
                            .add(layout.createSequentialGroup()
                                .add(sourceField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 432, Short.MAX_VALUE)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                                .add(chooseSourceButton))
                            .add(unicodeMapScroll, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 545, Short.MAX_VALUE)
                            .add(doctypeCheck)
                            .add(layout.createSequentialGroup()
                                .add(23, 23, 23)
                                .add(doctypeField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 522, Short.MAX_VALUE))))
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, includeMapButton))
                .addContainerGap())
        );
        // Vertical axis: rows use baseline alignment so each label lines up with its field text.
        // The text fields are held at their preferred height, while the map area starts at 134 and
        // can grow. Fixed gaps of 32 and 27 pixels set off the options block and the bottom edge.
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(chooseSourceButton)
                    .add(sourceField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(sourceLabel))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(unicodeMapScroll, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 134, Short.MAX_VALUE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(includeMapButton))
                    .add(unicodeMapLabel))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(chooseDestButton)
                    .add(destinationField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(destinationLabel))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(encodingField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(encodingLabel))
                .add(32, 32, 32)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(xmlDeclCheck)
                    .add(optionsLabel)
                    .add(xmlVersionField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(doctypeCheck)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(doctypeField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(27, 27, 27))
        );
    }

    /**
     * Lets the user pick an output file and stores it in destinationField as a pipeline path. If
     * the picker returns null, the field keeps its current text.
     */
    private void chooseDestination(ActionEvent evt) {
        DiskFile file = DiskFile.PickFileSave(parentFrame, "Output file", "destfileXML", null, 
        		module.getApplicationPreferences() 
        		);
        
        // Holding Alt while clicking passes false instead of true as the second toParamRelativePath
        // argument.
        if (file != null) destinationField.setText(module.getPipeline().toParamRelativePath(file.toURLString(), 
        		(evt.getModifiers() & InputEvent.ALT_MASK) != InputEvent.ALT_MASK, true)
        		);
    }

    /**
     * Appends an include block for a picked map file to the end of the map text, keeping the
     * existing lines.
     */
    private void includeUnicodeMap(ActionEvent evt) {
        DiskFile file = DiskFile.PickFileOpen(parentFrame, "Add Unicode Translation Map", "ucmapfiles", null,
        		module.getApplicationPreferences()
        		);
        
        if (file != null) {    
	        // After trim the text can no longer end in a line break. The test therefore adds
	        // exactly one newline whenever the map is non-empty and none when it is empty, so the
	        // new block always starts on its own line.
	        String current = unicodeMapArea.getText().trim();
	        if (!current.endsWith("\n") && !current.endsWith("\r\n") && !current.endsWith("\r") && (current.trim().length() != 0))
	            current = current + "\n";

	        // The same Alt-key rule as in chooseDestination picks the second argument. Example:
	        // "${pipeline:ParamBase}/maps/greek.map" becomes "file:maps/greek.map". A result with
	        // neither prefix is used as returned.
	        String file2 = module.getPipeline().toParamRelativePath(file.toURLString(), (evt.getModifiers() & InputEvent.ALT_MASK) != InputEvent.ALT_MASK, true);
	        // pipeline-relative paths are turned into plain file: references for the include directive
	        if (file2.startsWith("${pipeline:PipelineBase}/"))
	            file2 = "file:" + file2.substring("${pipeline:PipelineBase}/".length());
	        else if (file2.startsWith("${pipeline:ParamBase}/"))
	            file2 = "file:" + file2.substring("${pipeline:ParamBase}/".length());            
	        // With file2 = "file:maps/greek.map", the area gains three lines, each ending in a
	        // newline: a "### >>> START" line naming the file, "${include:file:maps/greek.map}",
	        // and a "### <<< END" line.
	        unicodeMapArea.setText(current + "### >>> START: included file " + file2 + " ###\n" + 
	            "${include:" + file2 + "}\n" + 
	            "### <<< END: " + file2 + " ###\n"
	            );	        
        }
    }

    /**
     * Picks an input file the way chooseDestination picks an output file, but with an open dialog,
     * and writes the result to sourceField. A null result leaves the field as it is.
     */
    private void chooseSource(ActionEvent evt) {    
        DiskFile file = DiskFile.PickFileOpen(parentFrame, "Input File", "sourcefileXML", null,
        		module.getApplicationPreferences()
        		);
        // As in chooseDestination, holding Alt passes false instead of true as the second
        // argument.
        if (file != null) sourceField.setText(module.getPipeline().toParamRelativePath(file.toURLString(), 
        		(evt.getModifiers() & InputEvent.ALT_MASK) != InputEvent.ALT_MASK, true)
        		);
    }

    /**
     * Keeps the version field usable only while the XML declaration box is checked. Checking it
     * while the field is blank fills in 1.0, so a freshly checked box starts with a version to
     * store.
     */
    private void onXmlVersionToggled(ActionEvent e) {
        if (xmlDeclCheck.isSelected()) {
            xmlVersionField.setEnabled(true);
            if (xmlVersionField.getText().trim().length() == 0)
                xmlVersionField.setText("1.0");
        }
        else
            xmlVersionField.setEnabled(false);
    }

    /**
     * Enables the DOCTYPE text only while the override box is checked. The text stays in the field
     * when disabled, but saveParameters then stores "*" instead.
     */
    private void onDoctypeToggled(ActionEvent e) {
        if (doctypeCheck.isSelected())
            doctypeField.setEnabled(true);
        else
            doctypeField.setEnabled(false);
    }

    private void onDoctypeAction(ActionEvent e) {
    }
    
    /**
     * Copies stored parameters into the widgets, using the defaults shown for missing keys. It
     * then derives both checkbox states and the matching enabled flags from the stored values.
     */
    public void loadParameters()
    {
        sourceField.setText(module.getParameterString("SourceFile", ""));
        destinationField.setText(module.getParameterString("DestinationFile", ""));
        encodingField.setText(module.getParameterString("OutputEncoding", "UTF-8"));
        // The version field gets the stored text even when it is empty. In that case the
        // declaration box below stays unchecked.
        xmlVersionField.setText(module.getParameterString("XMLVersion", "1.0"));

        unicodeMapArea.setText(module.getParameterString("UnicodeTranslationMap", ""));
        doctypeField.setText(module.getParameterString("DOCTYPEDeclaration", "*"));           
        // A stored "*", after trimming, means no override. For example, "*" or " * " leaves the
        // box unchecked, while any other text checks it. A missing key also falls back to "*".
        doctypeCheck.setSelected(!module.getParameterString("DOCTYPEDeclaration", "*").trim().equals("*"));
        // Only an empty or blank stored version unchecks the declaration box. A missing key
        // defaults to 1.0 and checks it.
        xmlDeclCheck.setSelected(module.getParameterString("XMLVersion", "1.0").trim().length() != 0);
                
        // The enabled flags are set here by hand because setSelected does not fire the action
        // listeners that keep them in step during clicks.
        if (xmlDeclCheck.isSelected())
            xmlVersionField.setEnabled(true);
        else
            xmlVersionField.setEnabled(false);

        if (doctypeCheck.isSelected())
            doctypeField.setEnabled(true);
        else
            doctypeField.setEnabled(false);                                        
    }
    
    /**
     * Writes each widget value back to the module under the keys loadParameters reads. The two
     * checkboxes decide the final XMLVersion and DOCTYPEDeclaration values.
     */
    public void saveParameters()
    {
        module.setParameter("SourceFile", sourceField.getText());
        module.setParameter("DestinationFile", destinationField.getText());
        module.setParameter("OutputEncoding", encodingField.getText());
        // A later write in this method replaces this XMLVersion value with the checkbox-dependent
        // one.
        module.setParameter("XMLVersion", xmlVersionField.getText()); 
        module.setParameter("UnicodeTranslationMap", unicodeMapArea.getText());
        
        // An unchecked override stores "*" whatever the field holds, which loadParameters reads
        // back as unchecked.
        if (doctypeCheck.isSelected())
            module.setParameter("DOCTYPEDeclaration", doctypeField.getText());
        else
            module.setParameter("DOCTYPEDeclaration", "*");
        // An unchecked declaration box stores an empty version, the value loadParameters treats as
        // unchecked. For example, a checked box with "1.1" stores "1.1", and an unchecked box
        // stores "".
        if (xmlDeclCheck.isSelected()) 
            module.setParameter("XMLVersion", xmlVersionField.getText());
        else   
            module.setParameter("XMLVersion", "");                         
    }

    /**
     * Widgets created in initComponents. The handlers and the load and save methods read and write
     * them directly.
     */
    private JButton chooseDestButton;
    private JButton chooseSourceButton;
    private JTextField destinationField;
    private JTextField doctypeField;
    private JButton includeMapButton;
    private JTextField encodingField;
    private JCheckBox doctypeCheck;
    private JTextField sourceField;
    private JLabel sourceLabel;
	
    private JTextArea unicodeMapArea;
    
    private JScrollPane unicodeMapScroll;
    private JCheckBox xmlDeclCheck;
    private JTextField xmlVersionField;
    
    private JLabel unicodeMapLabel;
    private JLabel destinationLabel;
    private JLabel optionsLabel;
    private JLabel encodingLabel;


}
