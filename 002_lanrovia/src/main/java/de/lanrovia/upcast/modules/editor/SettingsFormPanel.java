/*
 * Builds a two-column form in which each row pairs a label with a Swing field bound to one module
 * parameter. Each add method lays out its row and records the field, the parameter name, the
 * default and, for choices, the stored values in rows. load fills every field from the parameters
 * in that order, falling back to the recorded default, and save writes each field's current value
 * back.
 */
package de.lanrovia.upcast.modules.editor;

import de.lanrovia.upcast.modules.Module;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * A module editor panel made of rows "label: field", each row bound to one module parameter.
 * load() fills the fields from the parameters, save() writes them back.
 */
public abstract class SettingsFormPanel extends JPanel {

    /** the parameters of the edited module */
    public interface Parameters {
        String getParameterString(String name, String defaultValue);

        boolean getParameterBoolean(String name, boolean defaultValue);

        void setParameter(String name, Object value);
    }

    private final Parameters module;
    /**
     * Each entry is {field, parameter name, default}, plus a fourth element with the stored values
     * for choices. load and save tell the kinds apart by the field's type.
     */
    private final List<Object[]> rows = new ArrayList<Object[]>();
    /**
     * This is the next free grid row; each add call takes one and advances it.
     */
    private int row = 0;

    protected SettingsFormPanel(final Module m) {
        // Adapts the module to Parameters by passing each call through unchanged, so the form
        // itself works against any Parameters.
        this(new Parameters() {
            public String getParameterString(String name, String defaultValue) {
                return m.getParameterString(name, defaultValue);
            }

            public boolean getParameterBoolean(String name, boolean defaultValue) {
                return m.getParameterBoolean(name, defaultValue);
            }

            public void setParameter(String name, Object value) {
                m.setParameter(name, value);
            }
        });
    }

    protected SettingsFormPanel(Parameters module) {
        super(new GridBagLayout());
        this.module = module;
        setOpaque(false);
    }

    /** a one-line text parameter */
    protected JTextField addText(String label, String param, String def) {
        JTextField f = new JTextField(30);
        add(label, f, false);
        rows.add(new Object[] {f, param, def});
        return f;
    }

    /** a multi-line text parameter */
    protected JTextArea addArea(String label, String param, String def) {
        JTextArea a = new JTextArea(6, 30);
        // The scroll pane is what gets laid out, but the row keeps the text area itself so that
        // load and save find a JTextComponent.
        add(label, new JScrollPane(a), true);
        rows.add(new Object[] {a, param, def});
        return a;
    }

    /** a boolean parameter */
    protected JCheckBox addCheck(String label, String param, boolean def) {
        JCheckBox c = new JCheckBox(label);
        // The box carries its own text, so the label column gets an empty label. The default is
        // boxed to a Boolean, which load casts back.
        add("", c, false);
        rows.add(new Object[] {c, param, def});
        return c;
    }

    /** a parameter with one of the given values; the labels are shown in the same order */
    protected JComboBox addChoice(String label, String param, String[] values, String[] labels, String def) {
        JComboBox c = new JComboBox(labels);
        add(label, c, false);
        rows.add(new Object[] {c, param, def, values});
        return c;
    }

    private void add(String label, JComponent field, boolean grow) {
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridy = row++;
        gc.insets = new Insets(6, 12, 2, 6);
        // Growing rows anchor the label at the top right so that it stays beside the first line of
        // a tall area.
        gc.anchor = grow ? GridBagConstraints.NORTHEAST : GridBagConstraints.EAST;
        add(new JLabel(label), gc);
        gc.gridx = 1;
        gc.weightx = 1.0;
        // Only areas take extra vertical space and fill it; other fields stretch horizontally
        // only.
        gc.weighty = grow ? 1.0 : 0.0;
        gc.fill = grow ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
        gc.anchor = GridBagConstraints.WEST;
        add(field, gc);
    }

    protected void load() {
        for (Object[] r : rows) {
            String param = (String) r[1];
            if (r[0] instanceof JTextComponent) {
                ((JTextComponent) r[0]).setText(module.getParameterString(param, (String) r[2]));
            } else if (r[0] instanceof JCheckBox) {
                ((JCheckBox) r[0]).setSelected(module.getParameterBoolean(param, (Boolean) r[2]));
            } else {
                // The stored value is compared case-insensitively with each entry of values. If
                // none matches, the combo keeps its current selection, and if several match, the
                // last one wins.
                String v = module.getParameterString(param, (String) r[2]);
                String[] values = (String[]) r[3];
                for (int i = 0; i < values.length; i++)
                    if (values[i].equalsIgnoreCase(v))
                        ((JComboBox) r[0]).setSelectedIndex(i);
            }
        }
    }

    protected void save() {
        for (Object[] r : rows) {
            String param = (String) r[1];
            if (r[0] instanceof JTextComponent) {
                module.setParameter(param, ((JTextComponent) r[0]).getText());
            } else if (r[0] instanceof JCheckBox) {
                module.setParameter(param, Boolean.valueOf(((JCheckBox) r[0]).isSelected()));
            } else {
                int i = ((JComboBox) r[0]).getSelectedIndex();
                // With nothing selected the index is -1, so the first value is written instead.
                module.setParameter(param, ((String[]) r[3])[Math.max(i, 0)]);
            }
        }
    }
}
