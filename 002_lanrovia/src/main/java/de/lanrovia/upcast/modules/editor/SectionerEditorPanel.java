package de.lanrovia.upcast.modules.editor;

import de.lanrovia.upcast.modules.context.Sectioner;

import java.awt.Frame;

/**
 * Editor of the sectioning module: how the text before the first heading is grouped, and how
 * empty headings and parts are treated.
 */
public class SectionerEditorPanel extends SettingsFormPanel {

    public SectionerEditorPanel(Frame parent, Sectioner module) {
        super(module);
        addChoice("Group section intro:", "GroupSectionIntro", new String[] {"never", "always", "child"},
                new String[] {"never", "always", "only when a subsection follows"}, "never");
        addCheck("Group empty headings", "GroupEmptyHeadings", false);
        addCheck("Part is a grouping level", "PartIsGrouping", true);
    }

    public void loadParameters() {
        load();
    }

    public void saveParameters() {
        save();
    }
}
