/*
 * Shows a dialog for signing one key ring with the secret key of another. The choices are left in
 * package-visible fields for the caller to read after disposal. The constructor lists every ring
 * in the store as the key to sign, selecting the given one, and only secret rings as signers,
 * selecting the given signer or else the first. OK stops at the first bad value with an error box
 * and leaves the dialog open; only a full pass sets ok to true. Cancel sets ok to false, while the
 * close box and Escape dispose without changing it.
 */
package com.ralrizo.keymaker.gui;

import com.ralrizo.keymaker.Option;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

/**
 * GUI for selecting the key to sign, the signing key and the signature options.
 */
public class SignKeyDialog extends JDialog
{
	// Signature types
	static final int TYPE_EXPORTABLE = 0;
	static final int TYPE_LOCAL = 1;

	Option[] optType =
	{
		new Option("Exportable", TYPE_EXPORTABLE),
		new Option("Local (non-exportable)", TYPE_LOCAL),
	};

	// Components
	private JButton jButtonCancel;
	private JButton jButtonOK;
	private JComboBox jComboBoxKey;
	private JComboBox jComboBoxSignKey;
	private JComboBox jComboBoxType;
	private JLabel jLabelExpire;
	private JLabel jLabelKey;
	private JLabel jLabelPassword;
	private JLabel jLabelSignKey;
	private JLabel jLabelType;
	private JFormattedTextField jTextExpire;
	private JPasswordField jTextPassword;

	// User selection
	KeyRing keyRing;
	KeyRing signKeyRing;
	/**
	 * TYPE_EXPORTABLE or TYPE_LOCAL, read on OK.
	 */
	int type;
	char[] password;
	/**
	 * Null when the expiry field is left empty, meaning the signature does not expire.
	 */
	Date expireDate;

	// Ok or Cancel
	boolean ok;

	SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");

	/** Creates the dialog */
	public SignKeyDialog(Frame parent,
			boolean modal, KeyRingStore keyRingStore, KeyRing sourceKey, KeyRing signKey)
	{
		super(parent, modal);
		// A day or month out of range is refused, not rolled into another date.
		dateFormat.setLenient(false);
		initComponents();
		DialogUtil.installEscapeHandler(this);
		getRootPane().setDefaultButton(jButtonOK);

		// Any ring may be signed, but only a secret ring can sign.
		ArrayList<KeyRing> rings = new ArrayList<KeyRing>();
		ArrayList<KeyRing> signers = new ArrayList<KeyRing>();
		for (Iterator it = keyRingStore.iterator(); it.hasNext();)
		{
			KeyRing ring = (KeyRing) it.next();
			rings.add(ring);
			if (ring.isSecret())
			{
				signers.add(ring);
			}
		}
		jComboBoxKey.setModel(new DefaultComboBoxModel(rings.toArray()));
		jComboBoxKey.setSelectedItem(sourceKey);
		jComboBoxSignKey.setModel(new DefaultComboBoxModel(signers.toArray()));
		// A null signKey is ignored, leaving the first secret ring selected.
		jComboBoxSignKey.setSelectedItem(signKey);

		jComboBoxType.setModel(new DefaultComboBoxModel(optType));
		jComboBoxType.setSelectedIndex(TYPE_EXPORTABLE);

		jTextPassword.setText(null);
		jTextExpire.setText(null);

		// Lock in minimum dialog size
		setMinimumSize(getSize());
	}

	@SuppressWarnings("unchecked")
	private void initComponents()
	{
		jLabelKey = new JLabel();
		jComboBoxKey = new JComboBox<>();
		jLabelSignKey = new JLabel();
		jComboBoxSignKey = new JComboBox<>();
		jLabelType = new JLabel();
		jComboBoxType = new JComboBox<>();
		jLabelPassword = new JLabel();
		jTextPassword = new JPasswordField();
		jLabelExpire = new JLabel();
		jTextExpire = new JFormattedTextField();
		jButtonOK = new JButton();
		jButtonCancel = new JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Sign Key");

		jLabelKey.setDisplayedMnemonic('K');
		jLabelKey.setLabelFor(jComboBoxKey);
		jLabelKey.setText("Key to sign:");

		jLabelSignKey.setDisplayedMnemonic('S');
		jLabelSignKey.setLabelFor(jComboBoxSignKey);
		jLabelSignKey.setText("Signing key:");

		jLabelType.setDisplayedMnemonic('T');
		jLabelType.setLabelFor(jComboBoxType);
		jLabelType.setText("Signature type:");

		jLabelPassword.setDisplayedMnemonic('P');
		jLabelPassword.setLabelFor(jTextPassword);
		jLabelPassword.setText("Passphrase:");

		jLabelExpire.setDisplayedMnemonic('X');
		jLabelExpire.setLabelFor(jTextExpire);
		jLabelExpire.setText("Expiry date:");
		jTextExpire.setToolTipText("MM/dd/yyyy, empty for no expiry");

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
					.addGroup(layout.createSequentialGroup()
						.addComponent(jLabelKey)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(jComboBoxKey, 0, 320, Short.MAX_VALUE))
					.addGroup(layout.createSequentialGroup()
						.addComponent(jLabelSignKey)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(jComboBoxSignKey, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
					.addGroup(layout.createSequentialGroup()
						.addComponent(jLabelType)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(jComboBoxType, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
					.addGroup(layout.createSequentialGroup()
						.addComponent(jLabelPassword)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(jTextPassword))
					.addGroup(layout.createSequentialGroup()
						.addComponent(jLabelExpire)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(jTextExpire))
					.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
						.addGap(0, 0, Short.MAX_VALUE)
						.addComponent(jButtonOK)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jButtonCancel)))
				.addContainerGap())
		);
		layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {jLabelExpire, jLabelKey, jLabelPassword, jLabelSignKey, jLabelType});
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
					.addComponent(jLabelSignKey)
					.addComponent(jComboBoxSignKey, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabelType)
					.addComponent(jComboBoxType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabelPassword)
					.addComponent(jTextPassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabelExpire)
					.addComponent(jTextExpire, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jButtonOK)
					.addComponent(jButtonCancel))
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		pack();
	}

	//
	// User clicks OK button
	//
	private void jButtonOKActionPerformed(ActionEvent evt)
	{
		keyRing = (KeyRing)jComboBoxKey.getSelectedItem();
		signKeyRing = (KeyRing)jComboBoxSignKey.getSelectedItem();
		// No secret ring was listed, so nothing can sign.
		if (keyRing == null || signKeyRing == null)
		{
			JOptionPane.showMessageDialog(this, "No secret key to sign with",
					"Error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		type = ((Option)jComboBoxType.getSelectedItem()).value;
		password = jTextPassword.getPassword();

		// Expiration date
		expireDate = null;
		String date = jTextExpire.getText().trim();
		if (date.length() > 0)
		{
			try
			{
				expireDate = dateFormat.parse(date);
			}
			catch (ParseException e)
			{
				JOptionPane.showMessageDialog(this, "Invalid expiry date",
						"Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}

		ok = true;
		dispose();
	}

	//
	// User clicks CANCEL button
	//
	private void jButtonCancelActionPerformed(ActionEvent evt)
	{
		ok = false;
		dispose();
	}
}
