package de.lanrovia.upcast.modules.editor;

import de.lanrovia.upcast.modules.context.XmlImporter;

import java.awt.Frame;

/**
 * Editor of the XML import module: the file to read and the treatment of ignorable whitespace.
 */
public class XmlImportPanel extends SettingsFormPanel {

    public XmlImportPanel(Frame parent, XmlImporter module) {
        super(module);
        addText("Source file:", "SourceFile", "");
        addCheck("Discard ignorable whitespace", "DiscardIgnorableWhitespace", true);
    }

    public void loadSettings() {
        load();
    }

    public void saveSettings() {
        save();
    }
}
