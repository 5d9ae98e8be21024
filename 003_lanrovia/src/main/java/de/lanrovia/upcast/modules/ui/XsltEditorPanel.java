package de.lanrovia.upcast.modules.ui;

import de.lanrovia.upcast.modules.editor.SettingsFormPanel;
import de.lanrovia.upcast.modules.impl.XsltModule;

import java.awt.Frame;

/**
 * Editor of the XSLT module: the source, the stylesheet, its parameters and the processor.
 */
public class XsltEditorPanel extends SettingsFormPanel {

    public XsltEditorPanel(Frame masterFrame, XsltModule module) {
        super(module);
        addText("Source file:", "SourceFile", "");
        addText("Stylesheet:", "Stylesheet", "");
        addChoice("XSLT processor:", "XSLTProcessor", new String[] {"saxon", "saxon6", "xalan"},
                new String[] {"Saxon", "Saxon 6", "Xalan"}, "saxon");
        addArea("Stylesheet parameters:", "StylesheetParameters", "");
    }

    public void loadSettings() {
        load();
    }

    public void saveSettings() {
        save();
    }
}
