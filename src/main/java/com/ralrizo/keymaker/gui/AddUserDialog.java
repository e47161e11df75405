/*
 * Collects a user ID and a passphrase, plus the secret key ring they are to be added to. The
 * constructor lists only the secret rings from the given store, preselects the ring passed in, and
 * clears the placeholder text. The OK handler copies the chosen ring, user ID and passphrase into
 * package-visible fields and refuses an empty user ID; only then does it set ok and dispose.
 * Cancel only clears ok and disposes. Callers show the dialog, wait for it to close, and check ok
 * before using the other fields.
 */
package com.ralrizo.keymaker.gui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;

/**
 * Results come back through fields rather than a return value, so they mean something only after
 * the dialog has closed with ok set to true.
 */
public class AddUserDialog extends javax.swing.JDialog {

	// public vars
	boolean ok; // Did the user click OK?
	/**
	 * Text of the user ID field as read on OK; it is never empty once ok is true.
	 */
	String userID;
	/**
	 * Chars read from the passphrase field on OK; it may be empty, because only the user ID is
	 * checked.
	 */
	char[] password; // char array for passwords.
	/**
	 * Starts as the ring passed to the constructor and is replaced by the combo box selection on
	 * OK, so after Cancel it still holds that argument.
	 */
	KeyRing keyRing;

	/**
	 * Creates new form AddUserDialog
	 *
	 * @param parent
	 *            Owning frame
	 * @param modal
	 *            Modal flag
	 */
	public AddUserDialog(java.awt.Frame parent, boolean modal, KeyRingStore keyRingStore, KeyRing addTo) {
		super(parent, modal);
		// Builds, lays out and packs every component; it must run before the lines below touch
		// jButtonOK, the combo box or the text fields, which are null until then.
		this.initComponents();

		// Make sure that Escape dismisses the dialog
		DialogUtil.installEscapeHandler(this);

		// Make the Okay action when pressing Enter/submit
		getRootPane().setDefaultButton(jButtonOK);

		// Default result if the user cancels; OK overwrites it with whatever the combo box shows.
		keyRing = addTo;

		// Fill the key list with the secret key rings from keyRingStore.
		List<KeyRing> keyRingList = new ArrayList<KeyRing>();
		// The store is walked with a raw iterator, so each element is cast to KeyRing; rings that
		// are not secret are skipped, and a store with none leaves the combo box empty.
		for (Iterator iterator = keyRingStore.iterator(); iterator.hasNext();) {
			KeyRing ring = (KeyRing) iterator.next();
			if (ring.isSecret()) {
				keyRingList.add(ring);
			}
		}
		// A DefaultComboBoxModel built from a non-empty array starts with its first element
		// selected, replacing the placeholder model.
		jComboBoxKey.setModel(new DefaultComboBoxModel(keyRingList.toArray()));
		// If addTo is not one of the listed secret rings, a non-editable JComboBox keeps the
		// current selection: the first secret ring, or null when none were listed. That is what OK
		// will hand back.
		jComboBoxKey.setSelectedItem(addTo);

		// Set initial states.
		jTextUserID.setText(null);
		// Both fields are cleared so the placeholder text set during component setup never shows.
		jTextPassword.setText(null);
		
		// pack already sized the dialog, so its packed size becomes the floor; the user can
		// enlarge it but not shrink it below the layout.
		setMinimumSize(getSize());
	}

	/**
	 * This method is called from within the constructor
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed"
	// desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		jLabelKey = new javax.swing.JLabel();
		jComboBoxKey = new javax.swing.JComboBox();
		jPanelOptions = new javax.swing.JPanel();
		jLabelUserID = new javax.swing.JLabel();
		jTextUserID = new javax.swing.JTextField();
		jLabelPassword = new javax.swing.JLabel();
		jTextPassword = new javax.swing.JPasswordField();
		jButtonOK = new javax.swing.JButton();
		jButtonCancel = new javax.swing.JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Add New User ID");

		jLabelKey.setDisplayedMnemonic('K');
		jLabelKey.setLabelFor(jComboBoxKey);
		jLabelKey.setText("Key to edit:");

		// Placeholder list; the constructor replaces it with the secret rings.
		jComboBoxKey.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3",
				"Item 4" }));

		jPanelOptions.setBorder(javax.swing.BorderFactory.createTitledBorder("Options"));

		jLabelUserID.setDisplayedMnemonic('U');
		jLabelUserID.setLabelFor(jTextUserID);
		jLabelUserID.setText("User ID to add:");

		// Placeholder text, cleared by the constructor.
		jTextUserID.setText("jTextField1");

		jLabelPassword.setDisplayedMnemonic('P');
		jLabelPassword.setLabelFor(jTextPassword);
		jLabelPassword.setText("Passphrase:");

		jTextPassword.setText("jPasswordField1");

		// Options panel: each label sits left of its field, and the fields take the remaining
		// width; the passphrase field prefers 329 pixels and may grow without limit.
		GroupLayout jPanelOptionsLayout = new GroupLayout(jPanelOptions);
		jPanelOptions.setLayout(jPanelOptionsLayout);
		jPanelOptionsLayout.setHorizontalGroup(jPanelOptionsLayout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				jPanelOptionsLayout
						.createSequentialGroup()
						.addContainerGap()
						.addGroup(jPanelOptionsLayout
								.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addGroup(jPanelOptionsLayout.createSequentialGroup().addComponent(jLabelUserID)
										.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(jTextUserID))
								.addGroup(jPanelOptionsLayout
										.createSequentialGroup()
										.addComponent(jLabelPassword)
										.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
										.addComponent(jTextPassword,
												GroupLayout.DEFAULT_SIZE, 329, Short.MAX_VALUE)))
						.addContainerGap()));
		// Linking the label widths makes both fields start at the same x position.
		jPanelOptionsLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL,
				new Component[] { jLabelPassword, jLabelUserID });

		jPanelOptionsLayout.setVerticalGroup(jPanelOptionsLayout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				jPanelOptionsLayout
						.createSequentialGroup()
						.addGroup(jPanelOptionsLayout
								.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(jLabelUserID)
								.addComponent(jTextUserID, GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(jPanelOptionsLayout
								.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(jLabelPassword)
								.addComponent(jTextPassword, GroupLayout.PREFERRED_SIZE,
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

		// Content pane, top to bottom: the key row, the options panel, then the two buttons pushed
		// right by a gap that may grow from 0 without limit.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(jPanelOptions, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addGroup(layout.createSequentialGroup().addComponent(jLabelKey)
										.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(jComboBoxKey, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
								.addGroup(GroupLayout.Alignment.TRAILING,
										layout.createSequentialGroup().addGap(0, 0, Short.MAX_VALUE).addComponent(jButtonOK)
												.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
												.addComponent(jButtonCancel)))
						.addContainerGap()));

		// Gives OK and Cancel the same width.
		layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new Component[] { jButtonCancel, jButtonOK });

		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabelKey)
								.addComponent(jComboBoxKey, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jPanelOptions, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jButtonOK)
								.addComponent(jButtonCancel))
						.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		// Sizes the dialog to the preferred sizes, which the constructor then keeps as the
		// minimum.
		pack();
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * All three values are read before validation, so a rejected attempt still overwrites keyRing,
	 * userID and password while ok stays false.
	 */
	private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jButtonOKActionPerformed
		// Process the return values from the dialog box.
		keyRing = (KeyRing) jComboBoxKey.getSelectedItem();
		userID = jTextUserID.getText();
		password = jTextPassword.getPassword();

		// Only an empty string is refused, so a user ID made of spaces passes; on refusal the
		// dialog stays open for correction.
		if (userID.isEmpty()) {
			// Display error message and return
			javax.swing.JOptionPane.showMessageDialog(this, "Please enter a UserID", "Error",
					javax.swing.JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Dialog box closed successfully.
		ok = true;
		// Disposing hides the dialog, which lets a modal setVisible call in the caller return.
		this.dispose();
	}// GEN-LAST:event_jButtonOKActionPerformed

	private void jButtonCancelActionPerformed(java.awt.event.ActionEvent evt)// GEN-FIRST:event_jButtonCancelActionPerformed
	{// GEN-HEADEREND:event_jButtonCancelActionPerformed
		// Cancel leaves userID and password as they were and keyRing at its last value.
		ok = false;
		this.dispose();
	}// GEN-LAST:event_jButtonCancelActionPerformed

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JButton jButtonCancel;
	private javax.swing.JButton jButtonOK;
	/**
	 * Holds KeyRing objects once the constructor has run; OK casts the selection back to KeyRing.
	 */
	private javax.swing.JComboBox jComboBoxKey;
	private javax.swing.JLabel jLabelKey;
	private javax.swing.JLabel jLabelPassword;
	private javax.swing.JLabel jLabelUserID;
	private javax.swing.JPanel jPanelOptions;
	private javax.swing.JPasswordField jTextPassword;
	private javax.swing.JTextField jTextUserID;
	// End of variables declaration//GEN-END:variables
}
