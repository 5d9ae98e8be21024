/*
 * Builds the settings form of the module that runs another pipeline document. The rows cover the
 * document path, the realm mode, a flag for exported modules only, version and build requirements,
 * and pipeline variables. loadParameters and saveParameters copy between these fields and the
 * module's parameters.
 */
package de.lanrovia.upcast.modules.editor;

import de.lanrovia.upcast.modules.context.ExternalPipelineProcessor;

import java.awt.Frame;

/**
 * Editor of the module that runs another pipeline document.
 */
public class ExternalPipelineEditorPanel extends SettingsFormPanel {

    public ExternalPipelineEditorPanel(Frame parent, ExternalPipelineProcessor module) {
        super(module);
        addText("Pipeline document:", "SourceFile", "${pipeline:SourceFile}");
        // Here the stored values and the shown labels are the same words. load matches them
        // ignoring case, so a stored "Shared" selects the second entry.
        addChoice("Pipeline realm:", "PipelineRealmMode", new String[] {"separate", "shared"},
                new String[] {"separate", "shared"}, "separate");
        addCheck("Only run exported modules", "OnlyRunExportedModules", false);
        addText("Required component version:", "RequiredComponentVersion", "*");
        addText("Required component build:", "RequiredComponentBuild", "*");
        addArea("Pipeline variables:", "PipelineVariables", "");
    }

    public void loadParameters() {
        load();
    }

    public void saveParameters() {
        save();
    }
}
