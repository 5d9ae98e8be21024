/*
 * Swing panel for a GrouperProcessor: a combo box picks the grouping order and a text area holds
 * the colour list. readCurrentUIValues loads the GroupingColors and GroupingColorOrder parameters
 * into these widgets. storeCurrentUIValues writes them back, with combo indices 0, 1 and 2 mapped
 * to "alphabetic", "first" and "only".
 */
package de.lanrovia.upcast.modules.ui;

import de.lanrovia.upcast.modules.impl.GrouperProcessor;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;



/**
 *  Grouper UI.
 */
public class GrouperUI extends JPanel 
{
    /**
     * Parent window reference, kept but not used by the methods shown.
     */
    Frame frame;
    /**
     * Supplies and receives both grouping parameters.
     */
    GrouperProcessor processor;


    public GrouperUI (Frame parent,GrouperProcessor p)
    {
        frame=parent;
        processor=p;
        // Widgets exist only after this call, so readCurrentUIValues and storeCurrentUIValues
        // depend on it.
        initComponents ();

    }


    /**
     * This method is called from within the constructor to
     * initialize the panel.
     */
    private void initComponents()
    { //GEN-BEGIN:initComponents
        OptionsLabel = new JLabel();
        GroupingOrder = new JComboBox();
        ColorsScroller = new JScrollPane();
        Colors = new JTextArea();

        setOpaque(false);
        setLayout(new GridBagLayout());

        OptionsLabel.setText("Grouping processing order:");
        GridBagConstraints gridBagConstraints1;
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.insets = new Insets(10, 20, 8, 20);
        add(OptionsLabel, gridBagConstraints1);

        // Entry order is significant because read and store translate indices 0, 1 and 2 to
        // "alphabetic", "first" and "only".
        GroupingOrder.setModel(new DefaultComboBoxModel(new String[] { "all colors in alphabetical order", "colors in specified order, then all remaining:", "only these colors in specified order:" }));
        GroupingOrder.setMinimumSize(new Dimension(360, 27));
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints1.insets = new Insets(10, 0, 8, 20);
        add(GroupingOrder, gridBagConstraints1);

        // Free text stored unchanged as GroupingColors; this class neither parses nor checks it.
        Colors.setColumns(20);
        Colors.setRows(5);
        ColorsScroller.setViewportView(Colors);

        // The colour area spans the whole second row and takes all spare width and height.
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        gridBagConstraints1.insets = new Insets(0, 20, 20, 20);
        add(ColorsScroller, gridBagConstraints1);

    } //GEN-END:initComponents



    public void readCurrentUIValues ()
    {
        Colors.setText(processor.getParameterString("GroupingColors",""));
        // Comparison is exact and case-sensitive. Only "alphabetic" selects 0 and only "only"
        // selects 2; anything else selects 1. For example, "Only" selects index 1 and is later
        // saved as "first".
        String order=processor.getParameterString("GroupingColorOrder","alphabetic");
        if (order.equals("alphabetic"))         GroupingOrder.setSelectedIndex(0);
        else if (order.equals("only"))          GroupingOrder.setSelectedIndex(2);
        else                                    GroupingOrder.setSelectedIndex(1);
    }

    public void storeCurrentUIValues ()
    {
        processor.setParameter("GroupingColors",Colors.getText());
        // default falls through into case 1, so an unexpected index such as -1 is saved as
        // "first".
        switch (GroupingOrder.getSelectedIndex())
        {
            case 0:     processor.setParameter("GroupingColorOrder","alphabetic"); break;
            case 2:     processor.setParameter("GroupingColorOrder","only");       break;
            default:
            case 1:     processor.setParameter("GroupingColorOrder","first");      break;
        }
    }


    /**
     * Widget fields, all assigned in initComponents.
     */
    private JLabel OptionsLabel;
    private JComboBox GroupingOrder;
    private JScrollPane ColorsScroller;
    private JTextArea Colors;
    // End of variables declaration//GEN-END:variables

}
