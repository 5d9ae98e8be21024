package de.lanrovia.upcast.modules.ui;

import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.editor.SettingsFormPanel;

/**
 * The parameters of a module of the application layer, for the editor panels.
 */
class ModuleBaseParameters implements SettingsFormPanel.Parameters {

    private final Module module;

    ModuleBaseParameters(Module module) {
        this.module = module;
    }

    public String getParameterString(String name, String defaultValue) {
        return module.getParameterString(name, defaultValue);
    }

    public boolean getParameterBoolean(String name, boolean defaultValue) {
        return module.getParameterBoolean(name, defaultValue);
    }

    public void setParameter(String name, Object value) {
        module.setParameter(name, value);
    }
}
