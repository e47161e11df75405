/*
 * Swing dialog, modal if the caller asks, for choosing the public and secret keyring files and two
 * new-key options. The constructor fills the fields from the given paths and flag bits, and each
 * Browse button puts a chosen file's absolute path into its text field. OK checks each non-empty
 * path and trial-loads the file, staying open if either fails, rewrites the flag bits from the
 * check boxes, sets ok and closes the dialog. After the dialog closes, ok, publicKeyRing,
 * secretKeyRing and flags hold the outcome; Cancel and the window's close box leave ok false.
 */
package com.ralrizo.keymaker.gui;

import com.ralrizo.keymaker.PGPEncode;
import com.ralrizo.keymaker.PGPPublicKeyRingStore;
import com.ralrizo.keymaker.PGPSecretKeyRingStore;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

public class SettingsDialog extends JDialog {

	/**
	 * Set true only by an OK that runs to the end; it stays false after Cancel, after closing the
	 * window, or after an OK that stopped on an unreadable file.
	 */
	boolean ok = false;

	/**
	 * These hold the constructor values until OK is pressed. OK overwrites each one with the
	 * trimmed field text before checking it, so even a rejected OK can leave new text here.
	 */
	String publicKeyRing;
	String secretKeyRing;

	// Bit 1: require expiration date, bit 2: create only single keys
	int flags;

	public SettingsDialog(Frame parent, boolean modal, 
			String publicKeyRing, String secretKeyRing, int flags ) {
		super(parent, modal);
		// The components exist only after initComponents, so it must run before the text fields,
		// check boxes and default button are used below.
		initComponents();
		DialogUtil.installEscapeHandler( this );

		// Pressing Enter in the dialog triggers OK.
		getRootPane().setDefaultButton( jButtonOK );

		this.publicKeyRing = publicKeyRing;
		this.secretKeyRing = secretKeyRing;
		this.flags = flags;

		// Replaces the "jTextField1" placeholder text set in initComponents.
		jTextPublicKeyRing.setText( publicKeyRing );
		jTextSecretKeyRing.setText( secretKeyRing );
		// For example, flags 3 ticks both boxes, while flags 2 ticks only "Create only single
		// keys".
		if( ( flags & KeyMakerFrame.NEW_KEY_FLAG_REQUIRE_SINGLE_KEY ) > 0 ) {
			jCheckBoxRequireSingleKey.setSelected( true );
		}
		if( ( flags & KeyMakerFrame.NEW_KEY_FLAG_REQUIRE_EXPIRE_DATE ) > 0 ) {
			jCheckBoxRequireExpireDate.setSelected( true );
		}

		// Save min size
		setMinimumSize( getSize() );
	}

	private void initComponents() {

		jLabelPublicKeyRing = new JLabel();
		jTextPublicKeyRing = new JTextField();
		jButtonPublicKeyBrowse = new JButton();
		jLabelSecretKeyRing = new JLabel();
		jTextSecretKeyRing = new JTextField();
		jButtonSecretKeyBrowse = new JButton();
		jButtonOK = new JButton();
		jButtonCancel = new JButton();
		jPanelNewKey = new JPanel();
		jCheckBoxRequireSingleKey = new JCheckBox();
		jCheckBoxRequireExpireDate = new JCheckBox();

		// Closing the window disposes it without touching ok, so the result reads as cancelled.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setTitle("Settings");

		jLabelPublicKeyRing.setDisplayedMnemonic('P');
		jLabelPublicKeyRing.setLabelFor(jTextPublicKeyRing);
		jLabelPublicKeyRing.setText("Public Keyring:");

		jTextPublicKeyRing.setText("jTextField1");

		jButtonPublicKeyBrowse.setMnemonic('B');
		jButtonPublicKeyBrowse.setText("Browse...");
		jButtonPublicKeyBrowse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonPublicKeyBrowseActionPerformed(evt);
			}
		});

		jLabelSecretKeyRing.setDisplayedMnemonic('S');
		jLabelSecretKeyRing.setLabelFor(jTextSecretKeyRing);
		jLabelSecretKeyRing.setText("Secret Keyring:");
		jLabelSecretKeyRing.setOpaque(true);

		jTextSecretKeyRing.setText("jTextField1");

		jButtonSecretKeyBrowse.setMnemonic('W');
		jButtonSecretKeyBrowse.setText("Browse...");
		jButtonSecretKeyBrowse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonSecretKeyBrowseActionPerformed(evt);
			}
		});

		jButtonOK.setText("OK");
		jButtonOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonOKActionPerformed(evt);
			}
		});

		jButtonCancel.setText("Cancel");
		jButtonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButtonCancelActionPerformed(evt);
			}
		});

		jPanelNewKey.setBorder(BorderFactory.createTitledBorder("New Key Options"));

		jCheckBoxRequireSingleKey.setMnemonic('R');
		jCheckBoxRequireSingleKey.setText("Create only single keys");

		jCheckBoxRequireExpireDate.setMnemonic('X');
		jCheckBoxRequireExpireDate.setText("Require expiration date");

		GroupLayout jPanelNewKeyLayout = new GroupLayout(jPanelNewKey);
		jPanelNewKey.setLayout(jPanelNewKeyLayout);
		// The two check boxes stack in one left-aligned column, and the trailing container gaps
		// absorb any extra width and height.
		jPanelNewKeyLayout.setHorizontalGroup(
				jPanelNewKeyLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanelNewKeyLayout.createSequentialGroup()
						.addContainerGap()
						.addGroup(jPanelNewKeyLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(jCheckBoxRequireSingleKey)
								.addComponent(jCheckBoxRequireExpireDate))
								.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
		jPanelNewKeyLayout.setVerticalGroup(
				jPanelNewKeyLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanelNewKeyLayout.createSequentialGroup()
						.addContainerGap()
						.addComponent(jCheckBoxRequireSingleKey)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(jCheckBoxRequireExpireDate)
						.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// Horizontally, each label and its text field form a row, and the public field stretches
		// from a preferred width of 396. A flexible leading gap pushes the browse buttons and the
		// OK/Cancel pair to the right edge.
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
								.addComponent(jPanelNewKey, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
										.addComponent(jLabelPublicKeyRing)
										.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
										.addComponent(jTextPublicKeyRing, GroupLayout.DEFAULT_SIZE, 396, Short.MAX_VALUE))
										.addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
												.addComponent(jLabelSecretKeyRing)
												.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
												.addComponent(jTextSecretKeyRing))
												.addGroup(layout.createSequentialGroup()
														.addGap(0, 0, Short.MAX_VALUE)
														.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
																.addComponent(jButtonPublicKeyBrowse, GroupLayout.Alignment.TRAILING)
																.addComponent(jButtonSecretKeyBrowse, GroupLayout.Alignment.TRAILING)
																.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
																		.addComponent(jButtonOK)
																		.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(jButtonCancel)))))
																		.addContainerGap()));

		// Equal label widths make both text fields start at the same x position.
		layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {jLabelPublicKeyRing, jLabelSecretKeyRing});

		layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {jButtonPublicKeyBrowse, jButtonSecretKeyBrowse});

		layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {jButtonCancel, jButtonOK});

		// Vertically, each browse button sits on its own row under its text field. The flexible
		// gap above OK and Cancel keeps them at the bottom when the dialog grows.
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(jLabelPublicKeyRing)
								.addComponent(jTextPublicKeyRing, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(jButtonPublicKeyBrowse)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
										.addComponent(jLabelSecretKeyRing)
										.addComponent(jTextSecretKeyRing, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
										.addComponent(jButtonSecretKeyBrowse)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(jPanelNewKey, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
												.addComponent(jButtonOK)
												.addComponent(jButtonCancel))
												.addContainerGap()));

		// Sizes the dialog to its preferred layout; the constructor then uses this size as the
		// minimum window size.
		pack();
	}

	private void jButtonPublicKeyBrowseActionPerformed(ActionEvent evt) {
		// The keyring filter is added as a choice and then made current, so the chooser opens
		// showing .pkr, .pgp and .gpg files, with the armored .asc filter as another choice.
		JFileChooser fc = new JFileChooser();

		FileNameExtensionFilter filter = new FileNameExtensionFilter(
				"Public Keyring files (*.pkr, *.pgp, *.gpg)",
				"pkr", "pgp", "gpg"
				);
		fc.addChoosableFileFilter( filter );
		fc.addChoosableFileFilter( 
				new FileNameExtensionFilter( "Armored files (*.asc)", "asc" ) );
		fc.setFileFilter( filter );

		// Cancelling the chooser leaves the text field unchanged, and the chosen path is not
		// checked until OK is pressed.
		if( fc.showOpenDialog( this ) == JFileChooser.APPROVE_OPTION ) { 
			File file = fc.getSelectedFile();
			jTextPublicKeyRing.setText( file.getAbsolutePath() );
		}
	}

	private void jButtonSecretKeyBrowseActionPerformed(ActionEvent evt) {
		// Same steps as the public browse handler, with .skr in place of .pkr and the result going
		// to the secret keyring field.
		JFileChooser fc = new JFileChooser();

		FileNameExtensionFilter filter = new FileNameExtensionFilter(
				"Secret Keyring files (*.skr, *.pgp, *.gpg)",
				"skr", "pgp", "gpg"
				);
		fc.addChoosableFileFilter( filter );
		fc.addChoosableFileFilter( 
				new FileNameExtensionFilter( "Armored files (*.asc)", "asc" ) );
		fc.setFileFilter( filter );

		if( fc.showOpenDialog( this ) == JFileChooser.APPROVE_OPTION ) { 
			File file = fc.getSelectedFile();
			jTextSecretKeyRing.setText( file.getAbsolutePath() );
		}
	}

	private void jButtonOKActionPerformed(ActionEvent evt) {

		// Is the public keyring valid?
		publicKeyRing = jTextPublicKeyRing.getText().trim();
		// An empty field skips all checks, so either keyring can be left unset.
		if( publicKeyRing.length() > 0 ) {
			File pkrFile = new File( publicKeyRing );
			// For an unreadable file the method returns before ok or flags change and before the
			// secret path is read, so the dialog stays open.
			if( !pkrFile.canRead() ) {
				JOptionPane.showMessageDialog( 
						this,	"Unable to read public key file: " + publicKeyRing );
				return;
			}
			else {
				// This store exists only to trial-load the file and is dropped afterwards.
				PGPPublicKeyRingStore pkrStore = new PGPPublicKeyRingStore( 
						new PGPEncode( PGPEncode.Type.BINARY ) );
				try {
					pkrStore.load( new FileInputStream( pkrFile ) );
				}
				catch( Exception ex ) {
					// A load failure shows a message and returns like an unreadable file, so the
					// dialog stays open and ok is not set.
					JOptionPane.showMessageDialog( 
							this, "Error reading public key ring file: " + pkrFile.getPath() );
					return;
				}
			}
		}

		// Is the secret keyring valid?
		secretKeyRing = jTextSecretKeyRing.getText().trim();
		if( secretKeyRing.length() > 0 ) {
			File skrFile = new File( secretKeyRing );
			if( !skrFile.canRead() ) {
				JOptionPane.showMessageDialog( 
						this,	"Unable to read secret key file: " + secretKeyRing );
				return;
			}
			else {
				PGPSecretKeyRingStore skrStore = new PGPSecretKeyRingStore( 
						new PGPEncode( PGPEncode.Type.BINARY ) );
				try {
					skrStore.load( new FileInputStream( skrFile ) );
				}
				catch( Exception ex ) {
					JOptionPane.showMessageDialog( 
							this, "Error reading secret key ring file: " + skrFile.getPath() );
					return;
				}
			}
		}

		// Do flags
		if( jCheckBoxRequireExpireDate.isSelected() ) {
			// Only bits 1 and 2 are rewritten, so any other bits from the constructor pass
			// through. For example, flags 4 with both boxes ticked becomes 7, and with neither box
			// ticked stays 4.
			flags |= KeyMakerFrame.NEW_KEY_FLAG_REQUIRE_EXPIRE_DATE;
		}
		else {
			flags &= ~KeyMakerFrame.NEW_KEY_FLAG_REQUIRE_EXPIRE_DATE;
		}
		if( jCheckBoxRequireSingleKey.isSelected() ) {
			flags |= KeyMakerFrame.NEW_KEY_FLAG_REQUIRE_SINGLE_KEY;
		}
		else {
			flags &= ~KeyMakerFrame.NEW_KEY_FLAG_REQUIRE_SINGLE_KEY;
		}

		ok = true;
		dispose();
	}

	private void jButtonCancelActionPerformed(ActionEvent evt) {
		// Only ok is reset; flags keep their constructor value because they are rewritten only on
		// OK.
		ok = false;
		dispose();
	}

	/**
	 * All widgets are created in initComponents and are null until it runs.
	 */
	private JButton jButtonCancel;
	private JButton jButtonOK;
	private JButton jButtonPublicKeyBrowse;
	private JButton jButtonSecretKeyBrowse;
	private JCheckBox jCheckBoxRequireExpireDate;
	private JCheckBox jCheckBoxRequireSingleKey;
	private JLabel jLabelPublicKeyRing;
	private JLabel jLabelSecretKeyRing;
	private JPanel jPanelNewKey;
	private JTextField jTextPublicKeyRing;
	private JTextField jTextSecretKeyRing;
}
