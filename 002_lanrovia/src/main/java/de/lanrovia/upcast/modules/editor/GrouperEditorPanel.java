/*
 * Builds the grouper module's form: a choice of colour processing order and an area listing the
 * colours. loadSettings and saveSettings copy between these fields and the module's parameters.
 */
package de.lanrovia.upcast.modules.editor;

import de.lanrovia.upcast.modules.context.GrouperModule;

import java.awt.Frame;

/**
 * Editor of the grouper module: the order in which colours are grouped, and the colours.
 */
public class GrouperEditorPanel extends SettingsFormPanel {

    public GrouperEditorPanel(Frame parent, GrouperModule module) {
        super(module);
        // Saving stores the short value and not the label, so picking "only these colors in
        // specified order:" writes "only".
        addChoice("Grouping processing order:", "GroupingColorOrder", new String[] {"alphabetic", "first", "only"},
                new String[] {"all colors in alphabetical order", "colors in specified order, then all remaining:", "only these colors in specified order:"},
                "alphabetic");
        addArea("Colors:", "GroupingColors", "");
    }

    public void loadSettings() {
        load();
    }

    public void saveSettings() {
        save();
    }
}
