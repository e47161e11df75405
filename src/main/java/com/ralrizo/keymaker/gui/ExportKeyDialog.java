/*
 * Shows a dialog for choosing which key ring to export, in which format, and whether to include
 * the private key and produce an armored file. The choices are left in package-visible fields for
 * the caller to read after disposal. The constructor lists every ring in the store and selects the
 * source key and the Complete format. A listener on the key list enables the private-key box only
 * for secret rings. OK copies the selections and sets ok to true with no further checks; Cancel
 * sets ok to false, while the close box and Escape dispose without changing it.
 */
package com.ralrizo.keymaker.gui;

import com.ralrizo.keymaker.Option;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

/**
 * GUI for selecting key options for exporting key data.
 */
public class ExportKeyDialog extends JDialog
{
	// Export formats
	static final int OPT_COMPATIBLE = 0;
	/**
	 * These constants are both Option values and combo indexes. optFormat lists Compatible then
	 * Complete in that order, so setSelectedIndex(OPT_COMPLETE) lands on the Complete entry;
	 * reordering optFormat would break this match.
	 */
	static final int OPT_COMPLETE = 1;

	/**
	 * OK copies the chosen Option's value into format, giving 0 for Compatible or 1 for Complete.
	 */
	Option[] optFormat = 
	{ 
		new Option("Compatible", OPT_COMPATIBLE),
		new Option("Complete", OPT_COMPLETE),
	};

	// Components
	private JButton jButtonCancel;
    private JButton jButtonOK;
    private JCheckBox jCheckBoxArmor;
    private JCheckBox jCheckBoxPrivateKey;
    private JComboBox jComboBoxFormat;
    private JComboBox jComboBoxKey;
    private JLabel jLabelFormat;
    private JLabel jLabelKey;
    private JPanel jPanelOptions;
    
    // User selection
    KeyRing keyRing;
    /**
     * format holds one of the OPT_ constants; optPrivate and optArmor hold the checkbox states as
     * read on OK.
     */
    int format;
    boolean optPrivate;
    boolean optArmor;
    
    // Ok or Cancel
	boolean ok;

    /** Creates the dialog */
    public ExportKeyDialog(Frame parent, 
    		boolean modal, KeyRingStore keyRingStore, KeyRing sourceKey)
    {
        super(parent, modal);
        initComponents();
        DialogUtil.installEscapeHandler(this);
        // Pressing Enter in the dialog activates OK.
        getRootPane().setDefaultButton(jButtonOK);
        
        // List of available keys
        keyRing = sourceKey;

        ArrayList<KeyRing> rings = new ArrayList<KeyRing>(); 
        for (Iterator it = keyRingStore.iterator(); it.hasNext();)
        {
        	KeyRing ring = (KeyRing) it.next();
        	// Every ring in the store is listed, public or secret, with no filter.
        	rings.add(ring);
        }
        jComboBoxKey.setModel(new DefaultComboBoxModel(rings.toArray()));        
        // If sourceKey is not in the list, a non-editable JComboBox ignores it and the first ring
        // stays selected.
        jComboBoxKey.setSelectedItem(keyRing);

        // Export format options
        jComboBoxFormat.setModel(new DefaultComboBoxModel(optFormat));
        jComboBoxFormat.setSelectedIndex(OPT_COMPLETE);

        // Lock in minimum dialog size
		setMinimumSize(getSize());
    }

    @SuppressWarnings("unchecked")
    private void initComponents()
    {
        jLabelKey = new JLabel();
        jComboBoxKey = new JComboBox<>();
        jLabelFormat = new JLabel();
        jComboBoxFormat = new JComboBox<>();
        jPanelOptions = new JPanel();
        jCheckBoxPrivateKey = new JCheckBox();
        jCheckBoxArmor = new JCheckBox();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        // The title bar and Escape dispose without running either handler, so ok stays false
        // unless OK ran.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Export Key");

        jLabelKey.setDisplayedMnemonic('K');
        jLabelKey.setLabelFor(jComboBoxKey);
        jLabelKey.setText("Key to export:");

        // Placeholder items, replaced by the constructor's model of real rings.
        jComboBoxKey.setModel(new DefaultComboBoxModel<>(new String[] { 
        		"Item 1", "Item 2", "Item 3", "Item 4" 
        	}));
        // Keeps the private-key box in step with the chosen ring. The constructor's
        // setSelectedItem fires this listener only when the selection actually changes. When
        // sourceKey is already the first entry, the box keeps its default enabled state.
        jComboBoxKey.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) 
            {
                jComboBoxKeyItemStateChanged(evt);
            }
        });

        jLabelFormat.setDisplayedMnemonic('X');
        jLabelFormat.setLabelFor(jComboBoxFormat);
        jLabelFormat.setText("Export format:");

        jComboBoxFormat.setModel(new DefaultComboBoxModel<>(new String[] { 
        		"Item 1", "Item 2", "Item 3", "Item 4" 
        	}));

        jPanelOptions.setBorder(BorderFactory.createTitledBorder("Options"));

        jCheckBoxPrivateKey.setMnemonic('P');
        jCheckBoxPrivateKey.setText("Export private key");

        jCheckBoxArmor.setMnemonic('A');
        jCheckBoxArmor.setText("Armored file");

        GroupLayout jPanelOptionsLayout = new GroupLayout(jPanelOptions);
        jPanelOptions.setLayout(jPanelOptionsLayout);
        jPanelOptionsLayout.setHorizontalGroup(
            jPanelOptionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelOptionsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelOptionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jCheckBoxPrivateKey, GroupLayout.DEFAULT_SIZE, 406, Short.MAX_VALUE)
                    .addComponent(jCheckBoxArmor, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanelOptionsLayout.setVerticalGroup(
            jPanelOptionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelOptionsLayout.createSequentialGroup()
                .addComponent(jCheckBoxPrivateKey)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxArmor))
        );

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) 
            {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) 
            {
                jButtonCancelActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanelOptions, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelKey)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jComboBoxKey, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelFormat)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jComboBoxFormat, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jButtonOK)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonCancel)))
                .addContainerGap())
        );
        // Equal label widths align the two combos; equal button widths keep OK and Cancel the same
        // size.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {jLabelFormat, jLabelKey});
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {jButtonCancel, jButtonOK});
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelKey)
                    .addComponent(jComboBoxKey, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelFormat)
                    .addComponent(jComboBoxFormat, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jPanelOptions, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonOK)
                    .addComponent(jButtonCancel))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Sizes the window to its preferred layout; the constructor then locks this size in as the
        // minimum.
        pack();
    }

    //
    // User clicks OK button
    //
    private void jButtonOKActionPerformed(ActionEvent evt) 
    {
        keyRing = (KeyRing)jComboBoxKey.getSelectedItem();                
        // The Option's value is OPT_COMPATIBLE or OPT_COMPLETE.
        format = ((Option)jComboBoxFormat.getSelectedItem()).value;
        optPrivate = false;
        // The checkbox is read only for a secret ring. optPrivate therefore stays false for a
        // public ring, even if the box was left enabled and ticked.
        if (keyRing.isSecret())
        {
        	optPrivate = jCheckBoxPrivateKey.isSelected();
        }
        optArmor = jCheckBoxArmor.isSelected();
        ok = true;
        // dispose ends a modal show, returning control to the caller, which then reads the
        // selection fields.
        dispose();
    }

    //
    // User clicks CANCEL button
    //
    private void jButtonCancelActionPerformed(ActionEvent evt) 
    {
    	// Marks the result as cancelled; keyRing, format and the option flags are left as they
    	// were.
    	ok = false;
        dispose();
    }

    //
    // User changes selected key
    //
    private void jComboBoxKeyItemStateChanged(ItemEvent evt) 
    {
    	// A selection change fires DESELECTED for the old item and SELECTED for the new one.
    	// Acting only on SELECTED sets the box from the newly chosen ring.
    	if (evt.getStateChange() == ItemEvent.SELECTED)
    	{
            KeyRing keyRing = (KeyRing)jComboBoxKey.getSelectedItem();
            jCheckBoxPrivateKey.setEnabled(keyRing.isSecret());
    	}
    }
}
