package de.lanrovia.upcast.modules.ui;

import de.lanrovia.upcast.modules.editor.SettingsFormPanel;
import de.lanrovia.upcast.modules.impl.XmlExportModule;

import java.awt.Frame;

/**
 * Editor of the XML export module: destination, images, encoding, table model and serialization.
 */
public class XmlExportEditorPanel extends SettingsFormPanel {

    public XmlExportEditorPanel(Frame masterFrame, XmlExportModule module) {
        super(new ModuleBaseParameters(module));
        addText("Destination file:", "DestinationFile", "${pipeline:DestinationFolder#url}/${pipeline:SourceFile#urlbasename}.xml");
        addText("Image destination folder:", "ImageDestinationFolder", "${local:DestinationFile#urlpath}");
        addText("Output encoding:", "OutputEncoding", "UTF-8");
        addChoice("Table model:", "TableModel", new String[] {"HTML", "CALS", "NATIVE"}, new String[] {"HTML", "CALS", "native"}, "HTML");
        addCheck("Pretty print", "PrettyPrint", false);
        addCheck("Include generator info", "IncludeGeneratorInfo", true);
        addCheck("Mark text nodes", "MarkTextNodes", false);
        addCheck("Explode style info", "ExplodeStyleInfo", false);
        addArea("Serialization filter:", "SerializationFilter", "");
    }

    public void loadSettings() {
        load();
    }

    public void saveSettings() {
        save();
    }
}
