/*
 * Builds the settings form for the Unicode translation module. Each field is registered with a
 * label, a setting name and a default. loadParameters and saveParameters hand over to the base
 * form's load and save.
 */
package de.lanrovia.upcast.modules.editor;

import de.lanrovia.upcast.modules.context.UnicodeTranslationModule;

import java.awt.Frame;

/**
 * Editor of the Unicode translation module: source and destination file, translation map and
 * how the result is written.
 */
public class XmlOutputPanel extends SettingsFormPanel {

    public XmlOutputPanel(Frame parent, UnicodeTranslationModule module) {
        super(module);
        // Both file defaults are built from the pipeline's SourceFile, so the destination name
        // follows the source unless it is edited.
        addText("Source file:", "SourceFile", "${pipeline:SourceFile#localbasename}");
        addText("Destination file:", "DestinationFile", "${pipeline:SourceFile#localbasename}-utmapped.xml");
        addText("Unicode translation map:", "UnicodeTranslationMap", "");
        addText("Output encoding:", "OutputEncoding", "UTF-8");
        // The first array holds the shown labels and the second the stored values, in matching
        // order; 1.0 is preselected.
        addChoice("XML version:", "XMLVersion", new String[] {"1.0", "1.1"}, new String[] {"1.0", "1.1"}, "1.0");
        addText("DOCTYPE declaration:", "DOCTYPEDeclaration", "*");
    }

    public void loadParameters() {
        load();
    }

    public void saveParameters() {
        save();
    }
}
