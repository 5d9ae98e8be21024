package de.lanrovia.upcast.modules.ui;

import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.editor.SettingsFormPanel;

import java.awt.Frame;

/**
 * Editor of the XML import module: the file to read and whether locator information is attached.
 */
public class XmlImportEditorPanel extends SettingsFormPanel {

    public XmlImportEditorPanel(Frame masterFrame, Module module) {
        super(new ModuleBaseParameters(module));
        addText("Source file:", "SourceFile", "");
        addCheck("Attach locator information", "AttachLocatorInfo", false);
    }

    public void loadSettings() {
        load();
    }

    public void saveSettings() {
        save();
    }
}
