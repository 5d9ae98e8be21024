/*
 * Builds a pipeline module, shown in the UI as a deprecated grouper, whose run step hands the
 * module itself to ColorGrouper and then lets the pipeline go on. Configuration starts with an
 * empty colour list and alphabetic colour order. A GrouperEditorPanel is built on the first editor
 * request and reused. UI reads and stores reach it only after that.
 */
package de.lanrovia.upcast.modules.context;

import de.lanrovia.license.UpcastLicense;
import de.lanrovia.license.UpcastLicense.LicenseStatus;
import de.lanrovia.upcast.Pipeline;
import de.lanrovia.upcast.app.AbstractComponent.ExecutionResult;
import de.lanrovia.upcast.modules.Module;
import de.lanrovia.upcast.modules.process.grouping.ColorGrouper;
import de.lanrovia.upcast.modules.editor.GrouperEditorPanel;

import java.awt.Frame;

import javax.swing.JComponent;

public class GrouperModule extends Module {
    public GrouperModule(Pipeline parent) {
        super(parent);
    }

    public GrouperModule() {
    }

    public int getVersion() {
        return 0x110;
    }

    public String getDisplayedComponentClassName() {
        return "[DEPRECATED:] Grouper";
    }

    public String getModuleUIShorthand() {
        return ("GRP");
    }

    /**
     * Reports full licensing for any license object and client type.
     */
    public LicenseStatus getLicensingState(UpcastLicense licenseObject, ClientType clientType) {
        return LicenseStatus.FullyLicensed;
    }

    public String getInternalComponentClassName() {
        return "grouper";
    }

    /**
     * Calls the superclass defaults first, then sets the grouping parameters so they take
     * precedence.
     */
    public void initializeConfiguration() {
        super.initializeConfiguration();
        setParameter("GroupingColors", "");
        setParameter("GroupingColorOrder", "alphabetic");
    }

    /**
     * Always returns CONTINUE, so the pipeline proceeds whatever the grouping did.
     */
    protected ExecutionResult performAction() {
        new ColorGrouper(this).group();
        return ExecutionResult.CONTINUE;
    }


    private GrouperEditorPanel editorPanel = null;

    /**
     * Builds the panel once with the first Frame passed in; later calls return that same panel and
     * ignore their argument.
     */
    public JComponent getEditorUI(Frame f) {
        if (editorPanel == null) {
            editorPanel = new GrouperEditorPanel(f, this);
        }
        return editorPanel;
    }

    /**
     * Before the first getEditorUI call only the superclass values are read, because no panel
     * exists yet.
     */
    public void readCurrentUIValues() {
        super.readCurrentUIValues();
        if (editorPanel != null)
            editorPanel.loadSettings();
    }

    public void storeCurrentUIValues() {
        super.storeCurrentUIValues();
        if (editorPanel != null)
            editorPanel.saveSettings();
    }

}
