/*
 * Collects the settings for a new key pair: type, size, user ID, a passphrase typed twice, and an
 * optional expiration date. The constructor fills the type and size lists and applies the caller's
 * flag bits to lock the expire and single-key checkboxes. It also prefills an expiration date one
 * year ahead. Two item listeners keep the date field and the type list in step with their
 * checkboxes, and the single-key listener also records singleKey. The OK handler validates in a
 * fixed order and sets ok and disposes only when every check passes, leaving the results in public
 * fields. main runs the dialog on its own and reports what came back.
 */
package com.ralrizo.keymaker.gui;

import com.ralrizo.keymaker.Option;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;
import javax.swing.text.DateFormatter;

import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;

/**
 * This class represents the Create Key dialog box.
 */
public class CreateKeyDialog extends javax.swing.JDialog {

	/**
	 * Each entry pairs a label with the int copied into keySize on OK; index 1, the 2048 entry, is
	 * the constructor's default.
	 */
	Option optKeySize[] = { new Option("1024", 1024), new Option("2048", 2048),	new Option("4096", 4096), };
	/**
	 * The int of the chosen entry becomes keyType; index 0 is the entry the single-key checkbox
	 * forces.
	 */
	Option optKeyType[] = { new Option("RSA", PublicKeyAlgorithmTags.RSA_GENERAL), new Option("DSA/ElGamal", PublicKeyAlgorithmTags.DSA), };

	// Public vars
	public boolean ok; // Did the user click OK
	/**
	 * Set on every OK press, including one later rejected by validation.
	 */
	public int keyType;
	public int keySize;
	public String userID;
	public char password[];
	/**
	 * Written only by the single-key listener, never by the OK handler; it stays false unless that
	 * box is checked at some point.
	 */
	public boolean singleKey;
	/**
	 * Copied from the expire checkbox on OK.
	 */
	public boolean expire;
	/**
	 * Holds the moment the dialog was built, including the time of day, which matters for the
	 * expiry comparison on OK.
	 */
	public Date startDate; // The date the dialog was opened.
	/**
	 * Starts one year after startDate; on OK it is reparsed from the field, or set to null when
	 * expiry is off.
	 */
	public Date expireDate; // The date the key expires.
	
	// Date parser and formatter.
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
	private DateFormatter dateFormatter = new DateFormatter(dateFormat);

	/**
	 * Creates new form CreateKeyDialog
	 *
	 * @param parent
	 *            Owning frame
	 * @param modal
	 *            Modal flag
	 * @param keyTypeFlags
	 *            Key Type flags (1 = must expire, 2 = single key)
	 */
	public CreateKeyDialog(java.awt.Frame parent, boolean modal, int keyTypeFlags) {
		// The fields were initialised before this body runs, so dateFormat is ready for the date
		// prefill below.
		super(parent, modal);
		dateFormatter.setOverwriteMode(true);
		// A day or month out of range is refused, not rolled into another date.
		dateFormat.setLenient(false);

		// Attaches the checkbox item listeners before the states are set below, so those
		// setSelected calls fire the handlers.
		initComponents();

		// Make sure that Escape dismisses the dialog
		DialogUtil.installEscapeHandler(this);

		// Make the Okay action when pressing Enter/submit
		getRootPane().setDefaultButton(jButtonOK);

		// Set option list contents
		jComboBoxType.setModel(new DefaultComboBoxModel(optKeyType));
		// Both lists must hold their real models before the checkbox states are set, because
		// checking single-key makes its listener call setSelectedIndex(0) on the type list.
		jComboBoxSize.setModel(new DefaultComboBoxModel(optKeySize));
		// Index 1 selects the middle size option.
		jComboBoxSize.setSelectedIndex(1);

		// Set initial states.
		jTextUserID.setText(userID);
		// userID is still null here, so the user ID line above and these two clear the placeholder
		// text.
		jTextPassword1.setText(null);
		jTextPassword2.setText(null);
		// Bit 1 forces expiry and bit 2 forces a single key: flags 3 (binary 11) locks both boxes
		// checked, flags 2 locks only single-key, and flags 0 leaves both editable.
		if ((keyTypeFlags & KeyMakerFrame.NEW_KEY_FLAG_REQUIRE_EXPIRE_DATE) > 0) {
			// The change from unchecked to checked fires the expire listener, which keeps the date
			// field enabled.
			jCheckBoxExpire.setSelected(true);
			jCheckBoxExpire.setEnabled(false); // User can't modify
		} else {
			jCheckBoxExpire.setSelected(false);
			// The box was already unchecked, so no event fires and the date field has to be
			// disabled directly.
			jTextExpire.setEnabled(false);
		}
		if ((keyTypeFlags & KeyMakerFrame.NEW_KEY_FLAG_REQUIRE_SINGLE_KEY) > 0) {
			// The change fires the single-key listener, which selects the first type, disables the
			// type list and sets singleKey to true.
			jCheckBoxSingleKey.setSelected(true);
			jCheckBoxSingleKey.setEnabled(false); // User can't modify          
		} else {
			// No state change and no event, so singleKey keeps its default false.
			jCheckBoxSingleKey.setSelected(false);
			jCheckBoxSingleKey.setEnabled(true); // User can modify
		}

		// Set today's date for start date.
		Calendar calendar = Calendar.getInstance();
		// Captured once, so the expiry check on OK compares against when the dialog opened, not
		// when OK was pressed.
		startDate = calendar.getTime();
		
		// Default to a year from now for expiration.
		calendar.add(Calendar.YEAR, 1);
		// Calendar.add moves the year forward by one and keeps the time of day.
		expireDate = calendar.getTime();
		
		// Set the initial date.
		jTextExpire.setText(dateFormat.format(expireDate));
		
		// pack in initComponents already sized the dialog, so this stops the user shrinking it
		// below that layout.
		setMinimumSize(getSize());
	}

	/**
	 * This method is called from within the constructor
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed"
	// desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		jLabelType = new javax.swing.JLabel();
		jComboBoxType = new javax.swing.JComboBox();
		jLabelSize = new javax.swing.JLabel();
		jComboBoxSize = new javax.swing.JComboBox();
		jLabelUserID = new javax.swing.JLabel();
		jTextUserID = new javax.swing.JTextField();
		jLabelPassword1 = new javax.swing.JLabel();
		jTextPassword1 = new javax.swing.JPasswordField();
		jLabelPassword2 = new javax.swing.JLabel();
		jTextPassword2 = new javax.swing.JPasswordField();
		jPanelOptions = new javax.swing.JPanel();
		jCheckBoxSingleKey = new javax.swing.JCheckBox();
		jCheckBoxExpire = new javax.swing.JCheckBox();
		jTextExpire = new javax.swing.JFormattedTextField();
		jButtonOK = new javax.swing.JButton();
		jButtonCancel = new javax.swing.JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Create New Key-Pair");

		jLabelType.setDisplayedMnemonic('T');
		jLabelType.setLabelFor(jComboBoxType);
		jLabelType.setText("Key type:");

		// Placeholder lists and text in this method are all replaced or cleared by the
		// constructor.
		jComboBoxType.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3",
				"Item 4" }));

		jLabelSize.setDisplayedMnemonic('S');
		jLabelSize.setLabelFor(jComboBoxSize);
		jLabelSize.setText("Key size:");

		jComboBoxSize.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3",
				"Item 4" }));

		jLabelUserID.setDisplayedMnemonic('U');
		jLabelUserID.setLabelFor(jTextUserID);
		jLabelUserID.setText("User ID:");

		jTextUserID.setText("jTextFieldUserID");

		jLabelPassword1.setDisplayedMnemonic('P');
		jLabelPassword1.setLabelFor(jTextPassword1);
		jLabelPassword1.setText("Passphrase:");

		jTextPassword1.setText("jPasswordField1");

		jLabelPassword2.setDisplayedMnemonic('C');
		jLabelPassword2.setLabelFor(jTextPassword2);
		jLabelPassword2.setText("Confirm Passphrase:");

		jTextPassword2.setText("jPasswordField2");

		jPanelOptions.setBorder(javax.swing.BorderFactory.createTitledBorder("Options"));
		jPanelOptions.setName(""); // NOI18N

		jCheckBoxSingleKey.setMnemonic('R');
		jCheckBoxSingleKey.setText("Create single key");
		// Item listeners fire on both SELECTED and DESELECTED changes, whether the change comes
		// from a click or from setSelected in code.
		jCheckBoxSingleKey.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jCheckBoxSingleKeyItemStateChanged(evt);
			}
		});

		jCheckBoxExpire.setMnemonic('X');
		jCheckBoxExpire.setText("Expires on:");
		jCheckBoxExpire.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				jCheckBoxExpireItemStateChanged(evt);
			}
		});

		jTextExpire.setText("jFormattedTextField1");

		GroupLayout jPanelOptionsLayout = new GroupLayout(jPanelOptions);
		jPanelOptions.setLayout(jPanelOptionsLayout);
		// The expire checkbox is held at 117 pixels; the date field prefers 279 and stretches, and
		// the single-key box spans the row above.
		jPanelOptionsLayout.setHorizontalGroup(jPanelOptionsLayout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				GroupLayout.Alignment.TRAILING,
				jPanelOptionsLayout
						.createSequentialGroup()
						.addContainerGap()
						.addGroup(jPanelOptionsLayout
								.createParallelGroup(GroupLayout.Alignment.TRAILING)
								.addComponent(jCheckBoxSingleKey, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addGroup(jPanelOptionsLayout
										.createSequentialGroup()
										.addComponent(jCheckBoxExpire, GroupLayout.PREFERRED_SIZE, 117, GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
										.addComponent(jTextExpire, GroupLayout.DEFAULT_SIZE, 279, Short.MAX_VALUE)))
						.addContainerGap()));
		jPanelOptionsLayout.setVerticalGroup(jPanelOptionsLayout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				jPanelOptionsLayout
						.createSequentialGroup()
						.addComponent(jCheckBoxSingleKey)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 8, Short.MAX_VALUE)
						.addGroup(jPanelOptionsLayout
								.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(jCheckBoxExpire)
								.addComponent(jTextExpire, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE))));

		jButtonOK.setText("OK");
		jButtonOK.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonOKActionPerformed(evt);
			}
		});

		jButtonCancel.setText("Cancel");
		jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonCancelActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// Buttons are pushed right by a gap that may grow from 0 without limit, with a fixed 10
		// pixel gap between them; every label and field row takes the full width.
		layout.setHorizontalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addGroup(layout.createSequentialGroup().addGap(0, 0, Short.MAX_VALUE).addComponent(jButtonOK)
										.addGap(10, 10, 10).addComponent(jButtonCancel))
								.addComponent(jPanelOptions, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addGroup(layout.createSequentialGroup().addComponent(jLabelPassword1)
										.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(jTextPassword1))
								.addGroup(layout.createSequentialGroup().addComponent(jLabelPassword2)
										.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(jTextPassword2))
								.addGroup(layout.createSequentialGroup().addComponent(jLabelUserID)
										.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(jTextUserID))
								.addGroup(layout.createSequentialGroup().addComponent(jLabelSize)
										.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(jComboBoxSize, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
								.addGroup(layout.createSequentialGroup().addComponent(jLabelType)
										.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(jComboBoxType, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
						.addContainerGap()));
		// Giving the five labels one width makes every field start at the same x position; the
		// second link does the same for the two buttons.
		layout.linkSize(javax.swing.SwingConstants.HORIZONTAL,
				new Component[] { jLabelPassword1, jLabelPassword2, jLabelSize, jLabelType, jLabelUserID });
		layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new Component[] { jButtonCancel, jButtonOK });

		// Rows stack top to bottom in the same order as the fields; the options panel takes any
		// extra height.
		layout.setVerticalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabelType)
								.addComponent(jComboBoxType, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabelSize)
								.addComponent(jComboBoxSize, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(jTextUserID, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE).addComponent(jLabelUserID))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(jLabelPassword1)
								.addComponent(jTextPassword1, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jLabelPassword2)
								.addComponent(jTextPassword2, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jPanelOptions, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jButtonCancel)
								.addComponent(jButtonOK)).addContainerGap()));

		// Sizes the dialog to its preferred layout, which the constructor keeps as the minimum
		// size.
		pack();
	}// </editor-fold>//GEN-END:initComponents

	private void jCheckBoxExpireItemStateChanged(java.awt.event.ItemEvent evt)// GEN-FIRST:event_jCheckBoxExpireItemStateChanged
	{// GEN-HEADEREND:event_jCheckBoxExpireItemStateChanged
		// The date field is enabled exactly while the box is checked; this also runs when the
		// constructor checks the box.
		jTextExpire.setEnabled(evt.getStateChange() == ItemEvent.SELECTED);
	}// GEN-LAST:event_jCheckBoxExpireItemStateChanged

	/**
	 * Checks run in order: user ID, passphrase present, passphrases equal, then the date. The
	 * first failure shows a message and returns with the dialog open and ok still false. Values
	 * read before that point (keyType, keySize, userID, and expireDate when the date check fails)
	 * are already overwritten.
	 */
	private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt)// GEN-FIRST:event_jButtonOKActionPerformed
	{// GEN-HEADEREND:event_jButtonOKActionPerformed
		// Process the return values from the dialog box.
		Option option;

		// Key type
		option = (Option) jComboBoxType.getSelectedItem();
		// The cast holds because the constructor replaced the placeholder models with Option
		// arrays.
		keyType = option.value;

		// Key size
		option = (Option) jComboBoxSize.getSelectedItem();
		keySize = option.value;

		// User ID
		userID = jTextUserID.getText();
		// Only an empty string is refused; a user ID made of spaces passes.
		if (userID.isEmpty()) {
			// Display error message and return
			javax.swing.JOptionPane.showMessageDialog(this, "Missing UserID", "Error",
					javax.swing.JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Passwords
		char password1[] = jTextPassword1.getPassword();
		char password2[] = jTextPassword2.getPassword();

		// Passwords must be non-empty and equal
		if (password1 == null || password1.length == 0) {
			// Display error message and return
			javax.swing.JOptionPane.showMessageDialog(this, "Missing Passphrase", "Error",
					javax.swing.JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Arrays.equals compares length and then each char, so "abc" against "abcd" fails even
		// though one is a prefix; an empty confirm field against a typed passphrase fails too.
		if (!Arrays.equals(password1, password2)) {
			// Display error message and return
			javax.swing.JOptionPane.showMessageDialog(this, "Passphrase does not match", "Error",
					javax.swing.JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Only the first array is kept, and only once both passphrase checks pass.
		password = password1;

		// Expiration date
		expire = jCheckBoxExpire.isSelected();
		if (expire) {
			String text = jTextExpire.getText();
			try {
				// parse applies the MM/dd/yyyy pattern from the start of the text and returns a
				// date at midnight. dateFormat is not lenient, so a part such as month 13 throws.
				expireDate = dateFormat.parse(text);
				
				// Make sure the dates make sense (start date must be before expire date).
				if(expireDate != null && expireDate.getTime() < startDate.getTime()){
					javax.swing.JOptionPane
							.showMessageDialog(this,
									"Invalid expiration date, the expiration date must be after the start date",
									"Error", javax.swing.JOptionPane.ERROR_MESSAGE);
					return;
				}
			} catch (ParseException ex) {
				// Create message for msgbox
				javax.swing.JOptionPane.showMessageDialog(this, "Invalid expiration date", "Error",
						javax.swing.JOptionPane.ERROR_MESSAGE);
				// Text that does not fit the pattern lands here and leaves the dialog open.
				return;
			}
		} else {
			// A null expireDate tells the caller there is no expiration.
			expireDate = null;
		}

		// Valid data, close and return ok
		ok = true;
		// Disposing hides the dialog, which ends a modal caller's wait in setVisible.
		this.dispose();

	}// GEN-LAST:event_jButtonOKActionPerformed

	private void jButtonCancelActionPerformed(java.awt.event.ActionEvent evt)// GEN-FIRST:event_jButtonCancelActionPerformed
	{// GEN-HEADEREND:event_jButtonCancelActionPerformed
		// Cancel leaves the other public fields as they were.
		ok = false;
		this.dispose();
	}// GEN-LAST:event_jButtonCancelActionPerformed

	private void jCheckBoxSingleKeyItemStateChanged(java.awt.event.ItemEvent evt)// GEN-FIRST:event_jCheckBoxSingleKeyItemStateChanged
	{// GEN-HEADEREND:event_jCheckBoxSingleKeyItemStateChanged
		// If the "Create Single Key" checkbox is checked, then automatically
		// select the RSA type key
		// and disable the combobox for key type. Otherwise, re-enable it.
		switch (evt.getStateChange()) {
		// Checking forces the first entry of optKeyType, labelled RSA, and locks the list so the
		// type cannot change while single-key is on.
		case ItemEvent.SELECTED:
			jComboBoxType.setSelectedIndex(0);
			jComboBoxType.setEnabled(false);
			singleKey = true;
			break;

		// Unchecking unlocks the list but leaves whatever type was forced selected.
		case ItemEvent.DESELECTED:
			jComboBoxType.setEnabled(true);
			singleKey = false;
			break;
		}
	}// GEN-LAST:event_jCheckBoxSingleKeyItemStateChanged

	/**
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String args[]) {
		// Set the look and feel
		try {
			// Nimbus is used only if it is installed; otherwise the default look and feel stays.
			// Any failure is logged at SEVERE and the dialog still runs.
			for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					javax.swing.UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		} catch (ClassNotFoundException ex) {
			java.util.logging.Logger.getLogger(CreateKeyDialog.class.getName()).log(Level.SEVERE, null, ex);
		} catch (InstantiationException ex) {
			java.util.logging.Logger.getLogger(CreateKeyDialog.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IllegalAccessException ex) {
			java.util.logging.Logger.getLogger(CreateKeyDialog.class.getName()).log(Level.SEVERE, null, ex);
		} catch (javax.swing.UnsupportedLookAndFeelException ex) {
			java.util.logging.Logger.getLogger(CreateKeyDialog.class.getName()).log(Level.SEVERE, null, ex);
		}

		// An invisible frame that serves only as owner of the modal dialog.
		javax.swing.JFrame parent = new javax.swing.JFrame();

		// Run the dialog
		CreateKeyDialog ckd = new CreateKeyDialog(parent, true, 0);
		// Flags 0 leaves both checkboxes editable. Because the dialog is modal, setVisible blocks
		// until OK or Cancel disposes it.
		ckd.pack();
		ckd.setVisible(true);
		// The results are read only after setVisible returns, by which time ok tells which button
		// closed the dialog.
		if (ckd.ok) {
			javax.swing.JOptionPane.showMessageDialog(null, "UserID: " + ckd.userID + "\n" + "KeyType: " + ckd.keyType
					+ "\n" + "KeySize: " + ckd.keySize + "\n" + "Expire: " + ckd.expire + "\n" + "Expire Date: "
					+ ckd.expireDate);
		} else {
			javax.swing.JOptionPane.showMessageDialog(null, "Cancel!");
		}
		// Disposing the dialog and the frame releases their native windows, so the JVM can exit
		// once no other windows remain.
		ckd.dispose();

		// Clean up the parent frame
		parent.dispose();
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JButton jButtonCancel;
	private javax.swing.JButton jButtonOK;
	private javax.swing.JCheckBox jCheckBoxExpire;
	private javax.swing.JCheckBox jCheckBoxSingleKey;
	private javax.swing.JComboBox jComboBoxSize;
	/**
	 * Holds Option objects once the constructor has run; OK casts the selection back to Option.
	 */
	private javax.swing.JComboBox jComboBoxType;
	private javax.swing.JLabel jLabelPassword1;
	private javax.swing.JLabel jLabelPassword2;
	private javax.swing.JLabel jLabelSize;
	private javax.swing.JLabel jLabelType;
	private javax.swing.JLabel jLabelUserID;
	private javax.swing.JPanel jPanelOptions;
	/**
	 * Its text is read on OK and parsed with dateFormat.
	 */
	private javax.swing.JFormattedTextField jTextExpire;
	private javax.swing.JPasswordField jTextPassword1;
	private javax.swing.JPasswordField jTextPassword2;
	private javax.swing.JTextField jTextUserID;
	// End of variables declaration//GEN-END:variables
}
