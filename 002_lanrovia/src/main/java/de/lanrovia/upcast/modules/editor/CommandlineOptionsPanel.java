/*
 * Builds the settings form of the command line module: text rows for the command, the timeout and
 * the stdout and stderr targets, a checkbox for waiting, and an area for environment variables.
 * readValues and storeValues copy between these fields and the module's parameters.
 */
package de.lanrovia.upcast.modules.editor;

import de.lanrovia.upcast.modules.context.CommandlineModule;

import java.awt.Frame;

/**
 * Editor of the command line module: the command, its environment, waiting and redirection.
 */
public class CommandlineOptionsPanel extends SettingsFormPanel {

    public CommandlineOptionsPanel(Frame parent, CommandlineModule module) {
        super(module);
        addText("Command line:", "Commandline", "");
        addCheck("Wait for completion", "WaitForCompletion", true);
        // The timeout is a plain text row, so whatever is typed is stored as a string and not
        // checked as a number.
        addText("Timeout (seconds, 0 = none):", "WaitForCompletionTimeout", "0");
        addText("Redirect stdout to:", "RedirectStdout", "");
        addText("Redirect stderr to:", "RedirectStderr", "");
        addArea("Environment variables:", "CommandlineEnvvars", "");
    }

    public void readValues() {
        load();
    }

    public void storeValues() {
        save();
    }
}
