package de.lanrovia.common;

import de.lanrovia.license.LicenseBase;
import de.lanrovia.license.UpcastLicense;
import de.lanrovia.upcast.app.UpcastApplication;
import de.lanrovia.util.gui.BasicGridLayout;
import de.lanrovia.util.inout.DiskFile;
import de.lanrovia.util.inout.InputProxy;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Class for choosing a license entry.
 */
public class LicenseChooser
{
    /**
     * Dialog for choosing a license entry.
     */
    public class LicenseChooserDialog extends JDialog
    {
        /**
         * the selected index
         */
        public int selectedIndex = 0;
        /**
         * The owning class for this dialog.
         */
        LicenseChooser owner;
        /**
         * Vector containing all license entries.
         */
        Vector licenses;
        /**
         * License list.
         */
        JList licenseList;
        /**
         * The OK button
         */
        JButton okButton;
        /**
         * Label for message text.
         */
        JLabel messageLabel;

        /**
         * Contents panel holding label, list and buttons
         */
        JPanel contentPanel;
        /**
         * scroll pane for list of licenses
         */
        JScrollPane listScroll;
        /**
         * panel for buttons at bottom
         */
        JPanel buttonPanel;
        /**
         * The selection model.
         */
        DefaultListSelectionModel selectionModel;

        /**
         * Constructs a license chooser dialog.
         * @param o the owner class
         * @param parent the parent frame (null for none)
         * @param title the dialog title
         * @param licenses the list of licenses to use
         */
        public LicenseChooserDialog(LicenseChooser o, JFrame parent, String title, Vector licenses)
        {
            super(parent, title, true);
            this.owner = o;
            this.licenses = licenses;
        }

        /**
         * Builds this dialog (required before opening).
         */
        public void buildDialog()
        {
            okButton = new JButton("OK");
            okButton.setDefaultCapable(true);
            buttonPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING,4,0));
            buttonPanel.add(okButton);
            messageLabel = new JLabel("The following Licenses have been found. Choose one:", JLabel.LEADING);

            licenseList = new JList(licenses);

            contentPanel = new JPanel(new BasicGridLayout(3, 1, 0, 10, 12, 12));
            licenseList.setSelectionModel(selectionModel = new DefaultListSelectionModel());
            listScroll = new JScrollPane(licenseList);

            contentPanel.add(messageLabel);
            contentPanel.add(listScroll);
            contentPanel.add(buttonPanel);
            this.getContentPane().add(contentPanel);

            okButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // remember the selected license
                    storeSelection();
                    LicenseChooserDialog.this.setVisible(false);
                    LicenseChooserDialog.this.dispose();
                }
            });
            this.getRootPane().setDefaultButton(okButton);
            licenseList.setSelectedIndex(0);
            licenseList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            this.pack();
            this.setLocation(0, 22);
            this.setLocationRelativeTo(this.getParent());
        }

        /**
         * Stores selection of license.
         */
        public void storeSelection()
        {
            this.selectedIndex = licenseList.getSelectedIndex();
        }
    }

    /**
     * The file paths to built in.
     */
    Stack filePaths = new Stack();

    /**
     * The resource paths to built in.
     */
    Stack resourcePaths = new Stack();

    /**
     * The pipeline.
     */
    UpcastApplication pipeline = null;


    /**
     * Constructor for the pipeline.
     * @param pipeline the upCast pipeline
     */
    public LicenseChooser(UpcastApplication pipeline)
    {
        filePaths = new Stack();
        resourcePaths = new Stack();
        this.pipeline = pipeline;
    }

    /**
     * Adds a file path.
     * @param fileName the file name
     */
    public void addFilePath(String fileName)
    {
        if (!filePaths.contains(fileName))
            filePaths.push(fileName);
    }

    /**
     * Adds a resource name.
     * @param resourceName the resource name
     */
    public void addResourcePath(String resourceName)
    {
        resourcePaths.push(resourceName);
    }

    /**
     * Filters the list of licenses for the given features.
     * @param featureCodes the feature codes of which a license must have at least one
     * @return a new list containing just these.
     */
    public Stack filterLicenses(String[] featureCodes)
    {
        Stack licenses = findLicenses();
        for (int i=licenses.size()-1; i>=0; i--)
        {
            LicenseBase l = ((LicenseEntry)licenses.elementAt(i)).getLicense();
            boolean found = false;
            for (int j=0; j<featureCodes.length; j++)
            {
                if (l.hasModule(featureCodes[j])) found = true;
            }
            if (!found)
                licenses.removeElementAt(i);
        }

        return licenses;
    }

    /**
     * Scans stored resources for licences.
     *
     * @return a list of these.
     */
    public Stack findLicenses()
    {
        Stack result = new Stack();
        for (int i = 0; i < resourcePaths.size(); i++)
        {
            try
            {
                InputStream fis = LicenseChooser.class.getResourceAsStream((String)resourcePaths.elementAt(i));
                InputProxy pl = new InputProxy(fis);
                pl.setSystemId("jar:!" + (String) resourcePaths.elementAt(i));
                if (fis != null)
                {
                    try
                    {
                        LicenseBase u = new UpcastLicense(pl);
                        if (u.supportsVersion("upCast RT", 1895))
                            result.push(new LicenseEntry((String) resourcePaths.elementAt(i), 1, u));
                    } catch (Exception ei)
                    {
                    }
                }
            } catch (Exception | Error ex)
            {
            }
        }
        for (int i = 0; i < filePaths.size(); i++)
        {
            try
            {
                DiskFile fis = new DiskFile((String)filePaths.elementAt(i));
                InputProxy pl = new InputProxy(fis);
                if (fis.getFile().exists())
                {
                    try
                    {
                        LicenseBase u = new UpcastLicense(pl);
                        if (u.supportsVersion("upCast RT", 1895))
                            result.push(new LicenseEntry((String) filePaths.elementAt(i), 2, u));
                    } catch (Exception ei)
                    {
                    }
                }
            } catch (Exception | Error ex)
            {
            }
        }

        return result;
    }

    /**
     * Lets user choose a license explicitly.
     *
     * @param autoselect return selection immediately if only one to choose from
     *
     * @param featureCodes which features to use filter for
     *
     * @return the selected license.
     */
    public UpcastLicense chooseLicense(boolean autoselect, String[] featureCodes)
    {
        final Stack licenses = filterLicenses(featureCodes);

        if (autoselect && (licenses.size() <= 1))
        {
            if (licenses.size() < 1)
                return null;
            else
                return ((LicenseEntry)licenses.firstElement()).getLicense();
        }

        try
        {
            final LicenseChooserDialog d = new LicenseChooserDialog(this, null, "License Chooser", licenses);
            d.buildDialog();

            Thread t = new Thread("infinity-loop License Chooser Thread")
            {
                @Override
                public void run()
                {
                    d.show();
                }
            };
            if (SwingUtilities.isEventDispatchThread())
                t.run();
            else
                SwingUtilities.invokeAndWait(t);

            if ((d.selectedIndex < 0) || (d.selectedIndex >= licenses.size()))
                return null;
            else
                return ((LicenseEntry)licenses.elementAt(d.selectedIndex)).getLicense();
        } catch (Exception ex)
        {
        }

        return null;
    }
}
