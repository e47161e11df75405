/*
 * Shows a dialog that gathers the settings for a new subkey and leaves them in package-visible
 * fields for the caller to read after the dialog is disposed. The constructor fills the master-key
 * list from the store, picks a default size and writes default dates into both date fields. The
 * checkboxes only switch their date fields on and off. OK reads the controls in order and stops at
 * the first bad value with an error box, leaving the dialog open; only a full pass sets ok to
 * true. Cancel sets ok to false, while the close box and Escape dispose without touching it.
 */
package com.ralrizo.keymaker.gui;

import com.ralrizo.keymaker.Option;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.text.DateFormatter;

/**
 * GUI for creating a new sub key from another key.
 */
public class CreateSubKeyDialog extends JDialog
{
    private JButton      jButtonCancel;
    private JButton      jButtonOK;
    private JCheckBox    jCheckBoxEnd;
    private JCheckBox    jCheckBoxStart;
    private JComboBox    jComboBoxKey;
    private JComboBox    jComboBoxSize;
    private JLabel       jLabelKey;
    private JLabel       jLabelPassword;
    private JLabel       jLabelSize;
    private JPanel       jPanelOptions;
    private JPasswordField jTextPassword;
    private JFormattedTextField jTextEnd;
    private JFormattedTextField jTextStart;

    /**
     * Choices for the size combo; each Option's value is the bit count that OK copies into
     * keySize.
     */
    Option[] optKeySize =
    {
        new Option("1024", 1024),
        new Option("2048", 2048),
        new Option("4096", 4096),
    };

	/**
	 * Both dates seed the text fields in the constructor. OK resets each to null and sets it again
	 * only when its checkbox is ticked and its text parses, so after OK a null date means that
	 * option was left off.
	 */
	Date expireDate;
	Date startDate;
    KeyRing keyRing;

	/**
	 * Starts false; a fully validated OK sets it true and Cancel sets it false.
	 */
	boolean ok;
	/**
	 * Read from the passphrase field on OK before the dates are checked, so a later date error
	 * leaves it already set.
	 */
	char[] password;
	int keySize;
	/**
	 * Two-digit month and day with a four-digit year; used both to write the default dates into
	 * the fields and to parse the user's text back on OK.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
	DateFormatter dateFormatter = new DateFormatter(dateFormat);
    
    /** Creates the dialog */
    public CreateSubKeyDialog(Frame parent, 
    		boolean modal, KeyRingStore keyRingStore, KeyRing sourceKey)
    {
        super(parent, modal);
        
        dateFormatter.setOverwriteMode(true);
        // A day or month out of range is refused, not rolled into another date.
        dateFormat.setLenient(false);
        
        initComponents();
        DialogUtil.installEscapeHandler(this);
        getRootPane().setDefaultButton(jButtonOK);
        
        // List of available keys
        keyRing = sourceKey;

        // Only secret rings whose public key version is above 3 are offered; other rings in the
        // store are skipped.
        ArrayList<KeyRing> rings = new ArrayList<KeyRing>(); 
        for (Iterator it = keyRingStore.iterator(); it.hasNext();)
        {
        	KeyRing ring = (KeyRing) it.next();
        	if (ring.isSecret() && ring.getPublicKey().getVersion() > 3)
        	{
        		rings.add(ring);
        	}
        }
        jComboBoxKey.setModel(new DefaultComboBoxModel(rings.toArray()));        
        // A non-editable JComboBox ignores setSelectedItem for an object not in its list. So if
        // sourceKey was filtered out, the model's own default (its first entry) stays selected.
        // With an empty list nothing is selected, and OK then reports an invalid master key.
        jComboBoxKey.setSelectedItem(keyRing);

        // Key size options
        jComboBoxSize.setModel(new DefaultComboBoxModel(optKeySize));
        // Index 1 of optKeySize is the 2048 entry, so 2048 is the default size.
        jComboBoxSize.setSelectedIndex(1);
        
        // Passphrase
        jTextPassword.setText(null);
        
        // Lifetime options
        jCheckBoxStart.setSelected(false);
        // Calendar.getInstance gives the current moment, which becomes the default start date.
        Calendar c = Calendar.getInstance();
		startDate = c.getTime();
		// The date fields start disabled to match their unticked checkboxes. setSelected(false) on
		// a box that is already unticked fires no ItemEvent, so the listeners would not do this
		// themselves.
		jTextStart.setEnabled(false);
		jTextStart.setText(dateFormat.format(startDate));
		jCheckBoxEnd.setSelected(false);
		// add changes c in place, which is why startDate had to be captured first; the default
		// expiry is exactly one year after the default start.
		c.add(Calendar.YEAR, 1);
        expireDate = c.getTime();
		jTextEnd.setEnabled(false);
		jTextEnd.setText(dateFormat.format(expireDate));
		
		// Lock in minimum dialog size
		setMinimumSize(getSize());
    }

    /**
     * Builds and lays out every control, wires the listeners to the handler methods, then packs.
     * The placeholder list items and texts set here are replaced by the constructor, but only
     * after pack has already sized the window.
     */
    private void initComponents()
    {
        jLabelKey = new JLabel();
        jComboBoxKey = new JComboBox<>();
        jLabelSize = new JLabel();
        jComboBoxSize = new JComboBox<>();
        jLabelPassword = new JLabel();
        jTextPassword = new JPasswordField();
        jPanelOptions = new JPanel();
        jCheckBoxStart = new JCheckBox();
        jTextStart = new JFormattedTextField();
        jCheckBoxEnd = new JCheckBox();
        jTextEnd = new JFormattedTextField();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        // Closing through the title bar, or by Escape via DialogUtil, disposes the dialog without
        // running either button handler, so ok keeps its current value.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Create Subkey");
        
        jLabelKey.setDisplayedMnemonic('M');
        jLabelKey.setLabelFor(jComboBoxKey);
        jLabelKey.setText("Master key:");

        jComboBoxKey.setModel(new DefaultComboBoxModel<>(new String[] { 
        		"Item 1", "Item 2", "Item 3", "Item 4" 
        	}));

        jLabelSize.setDisplayedMnemonic('K');
        jLabelSize.setLabelFor(jComboBoxSize);
        jLabelSize.setText("Key size:");

        jComboBoxSize.setModel(new DefaultComboBoxModel<>(new String[] { 
        		"Item 1", "Item 2", "Item 3", "Item 4" 
        	}));

        jLabelPassword.setDisplayedMnemonic('P');
        jLabelPassword.setLabelFor(jTextPassword);
        jLabelPassword.setText("Passphrase:");

        // Placeholder text, cleared by the constructor's setText(null).
        jTextPassword.setText("jPasswordField1");

        jPanelOptions.setBorder(BorderFactory.createTitledBorder("Lifetime"));

        jCheckBoxStart.setMnemonic('S');
        jCheckBoxStart.setText("Start date:");
        jCheckBoxStart.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt)
            {
                jCheckBoxStartItemStateChanged(evt);
            }
        });

        jTextStart.setText("jFormattedTextField1");

        jCheckBoxEnd.setMnemonic('X');
        jCheckBoxEnd.setText("Expiry date:");
        jCheckBoxEnd.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt)
            {
                jCheckBoxEndItemStateChanged(evt);
            }
        });

        jTextEnd.setText("jFormattedTextField1");

        GroupLayout jPanelOptionsLayout = new GroupLayout(jPanelOptions);
        jPanelOptions.setLayout(jPanelOptionsLayout);
        jPanelOptionsLayout.setHorizontalGroup(
        		jPanelOptionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelOptionsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelOptionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelOptionsLayout.createSequentialGroup()
                        .addComponent(jCheckBoxStart)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jTextStart, GroupLayout.DEFAULT_SIZE, 311, Short.MAX_VALUE))
                    .addGroup(jPanelOptionsLayout.createSequentialGroup()
                        .addComponent(jCheckBoxEnd)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jTextEnd)))
                .addContainerGap())
        );
        
        // Gives both checkboxes the width of the wider one, so the two date fields start at the
        // same horizontal position.
        jPanelOptionsLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {jCheckBoxEnd, jCheckBoxStart});

        jPanelOptionsLayout.setVerticalGroup(
        		jPanelOptionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelOptionsLayout.createSequentialGroup()
                .addGroup(jPanelOptionsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jCheckBoxStart)
                    .addComponent(jTextStart, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelOptionsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jCheckBoxEnd)
                    .addComponent(jTextEnd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
        );

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				jButtonOKActionPerformed(e);
			}
		});

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				jButtonCancelActionPerformed(e);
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
                        .addComponent(jLabelPassword)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jTextPassword))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelSize)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jComboBoxSize, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jButtonOK)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonCancel)))
                .addContainerGap())
        );
        // Equal label widths line the three input controls up in one column, and equal button
        // widths keep OK and Cancel the same size.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {jLabelKey, jLabelPassword, jLabelSize});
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
                    .addComponent(jLabelSize)
                    .addComponent(jComboBoxSize, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelPassword)
                    .addComponent(jTextPassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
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
    // User clicks Ok Button
    //
    private void jButtonOKActionPerformed(ActionEvent e) 
    {
    	// Master key
        keyRing = (KeyRing)jComboBoxKey.getSelectedItem();
        // A null selection arises when no eligible ring was listed. The error leaves the dialog
        // open so the user can still cancel.
        if (keyRing == null)
        {
        	JOptionPane.showMessageDialog(this, "Invalid master key", 
        			"Error", JOptionPane.ERROR_MESSAGE);
        	return;
        }

        // Key size
        keySize = ((Option)jComboBoxSize.getSelectedItem()).value;
    	
        // Passphrase
        password = jTextPassword.getPassword();        
        
        // Start date
        startDate = null;
        // Unticked means no start date: startDate stays null even though the field still shows the
        // default date.
        if (jCheckBoxStart.isSelected())
        {
        	String date = jTextStart.getText();
        	try
			{
				// Text that does not match the MM/dd/yyyy pattern, or names a day or month out of
				// range, lands in the catch, which shows an error and returns with the dialog
				// still open.
				startDate = dateFormat.parse(date);
			}
        	catch (ParseException e1)
			{
	        	JOptionPane.showMessageDialog(this, "Invalid start date", 
	        			"Error", JOptionPane.ERROR_MESSAGE);
	        	return;
			}
        }

        // Expiration date
        expireDate = null;
        if (jCheckBoxEnd.isSelected())
        {
        	String date = jTextEnd.getText();
        	try
			{
        		expireDate = dateFormat.parse(date);
        		// Checked only when a start date was given. The strict less-than lets an expiry on
        		// the same day as the start pass, while an expiry one day earlier is rejected.
        		// Without a start date, any parseable expiry is accepted.
        		if (startDate != null && expireDate.getTime() < startDate.getTime())
        		{
    	        	JOptionPane.showMessageDialog(this, 
    	        			"Invalid expiration date, the expiration date must be after the start date", 
    	        			"Error", JOptionPane.ERROR_MESSAGE);
    	        	// expireDate already holds the rejected value here; ok is left unchanged and
    	        	// the dialog stays open.
    	        	return;        			
        		}
			}
        	catch (ParseException e1)
			{
	        	JOptionPane.showMessageDialog(this, "Invalid expiry date", 
	        			"Error", JOptionPane.ERROR_MESSAGE);
	        	return;
			}
        }

        // Reached only after every check passed. dispose ends a modal show, so the caller resumes
        // and reads the fields.
        ok = true;
        dispose();
    }

    //
    // User clicks Cancel button
    //
    private void jButtonCancelActionPerformed(ActionEvent e) 
    {
    	// Marks the result as cancelled. The other fields may still hold values from an earlier
    	// failed OK, so callers must test ok first.
    	ok = false;
        dispose();
    }

    //
    // User checks, or unchecks, "Start date" checkbox
    //
    private void jCheckBoxStartItemStateChanged(ItemEvent e)
    {
    	// Enables the text field only while its box is ticked. The text itself is kept, so ticking
    	// the box again restores the last entry.
    	jTextStart.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
    }

    //
    // User checks, or unchecks, "Expire date" checkbox
    //
    private void jCheckBoxEndItemStateChanged(ItemEvent e)
    {
    	// Same rule as the start field, applied to the expiry field.
    	jTextEnd.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
    }
}
