package de.lanrovia.upcast.modules.editor;

import de.lanrovia.upcast.modules.context.RtfImporter;

import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Modal dialog that edits the PNG compression type, prefix + ".PNG.CmprType", of the RTF
 * importer's picture conversion. The value is stored as a name: default, fast, max or none.
 */
public class PngOptionsDialog extends JDialog {

    private static final String[] kTypes = {RtfImporter.kPNGCmprTypeDefaultParamValue, RtfImporter.kPNGCmprTypeFastParamValue,
            RtfImporter.kPNGCmprTypeMaxParamValue, RtfImporter.kPNGCmprTypeNoneParamValue};

    private final RtfImporter module;
    private final String prefix;
    private final JComboBox compressionType = new JComboBox(kTypes);

    public PngOptionsDialog(RtfImporter module, String prefix, Frame parent) {
        super(parent, "PNG Output Options", true);
        this.module = module;
        this.prefix = prefix;
    }

    /** builds the dialog and selects the stored compression type (an unknown one as default) */
    public void loadSettings() {
        String v = module.getParameterString(prefix + ".PNG.CmprType", kTypes[0]);
        compressionType.setSelectedIndex(0);
        for (int i = 0; i < kTypes.length; i++)
            if (kTypes[i].equals(v))
                compressionType.setSelectedIndex(i);

        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        ok.addActionListener(e -> {
            module.setParameter(prefix + ".PNG.CmprType", kTypes[Math.max(0, compressionType.getSelectedIndex())]);
            dispose();
        });
        cancel.addActionListener(e -> dispose());
        JPanel p = new JPanel(new FlowLayout());
        p.add(new JLabel("Compression Type:"));
        p.add(compressionType);
        p.add(cancel);
        p.add(ok);
        setContentPane(p);
        getRootPane().setDefaultButton(ok);
        pack();
        setLocationRelativeTo(getParent());
    }
}
