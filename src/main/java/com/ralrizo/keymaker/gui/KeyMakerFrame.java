/*
 * A Swing main window that manages a pair of OpenPGP keyrings, one public and one secret, read
 * from disk into publicKeyStore and secretKeyStore. The constructor reads a bundled version
 * resource, builds the widgets and menus, registers the Bouncy Castle provider, reads user
 * settings from an XML properties file, loads both keyrings and fills the key table. Selecting a
 * row in the key table leads to updatePanels, which refills the detail labels and rebuilds the
 * user ID, signature and subkey table models for that ring. Editing actions open a dialog where
 * needed, change one or both stores, write both keyring files through saveKeys and refresh the key
 * table. The nested table models read the shared stores and the frame's shared date format, so a
 * reload through loadKeys changes what they show.
 */
package com.ralrizo.keymaker.gui;

import com.ralrizo.keymaker.KeyGenerator;
import com.ralrizo.keymaker.KeyMakerUtil;
import com.ralrizo.keymaker.PGPEncode;
import com.ralrizo.keymaker.PGPPublicKeyRingStore;
import com.ralrizo.keymaker.PGPSecretKeyRingStore;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;

/**
 * Implements ListSelectionListener so that loadTable can register the frame itself on the key
 * table's selection model; every selection change in the main table is routed to updatePanels
 * through valueChanged.
 */
public class KeyMakerFrame extends javax.swing.JFrame implements ListSelectionListener {

    /**
     * Shared cursors used around slow keyring work; each action that switches to CURSOR_WAIT
     * switches back to CURSOR_DEFAULT on its success path and also inside its catch block, before
     * any error dialog is shown.
     */
    private static final Cursor CURSOR_DEFAULT = Cursor.getDefaultCursor();
    private static final Cursor CURSOR_WAIT = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    //
    // properties names
    //
    final static String PROP_PUBLIC_KEY_RING = "public-keyring";
    /**
     * Keys used in the XML settings file. The two keyring entries hold file paths and are removed
     * when the user leaves them empty, which makes loadKeys fall back to default locations; the
     * flags entry holds newKeyFlags written in hexadecimal.
     */
    final static String PROP_SECRET_KEY_RING = "secret-keyring";
    final static String PROP_NEW_KEY_FLAGS = "new-key-flags";
    //
    // New key flags
    //
    static final int NEW_KEY_FLAG_DEFAULT = 0x00;
    /**
     * Bit values meant to be combined into newKeyFlags, which is passed to the create-key and
     * settings dialogs; for example 0x01 | 0x02 gives 0x03, which saveProperties stores as the
     * text "3".
     */
    static final int NEW_KEY_FLAG_REQUIRE_EXPIRE_DATE = 0x01;
    static final int NEW_KEY_FLAG_REQUIRE_SINGLE_KEY = 0x02;
    //
    // Swing
    //
    private javax.swing.JButton jButtonAddUser;
    private javax.swing.JButton jButtonCreateKey;
    private javax.swing.JButton jButtonCreateSubKey;
    private javax.swing.JButton jButtonExport;
    private javax.swing.JButton jButtonImport;
    private javax.swing.JButton jButtonRemove;
    private javax.swing.JButton jButtonSign;
    private javax.swing.JLabel jLabelAlgorithm;
    private javax.swing.JLabel jLabelCipher;
    private javax.swing.JLabel jLabelCreated;
    private javax.swing.JLabel jLabelExpires;
    private javax.swing.JLabel jLabelFingerprint;
    private javax.swing.JLabel jLabelKeyID;
    private javax.swing.JLabel jLabelPrimaryUserID;
    private javax.swing.JLabel jLabelSize;
    private javax.swing.JLabel jLabelTrust;
    private javax.swing.JLabel jLabelType;
    private javax.swing.JLabel jLabelValidity;
    private javax.swing.JPanel jPanelGeneral;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPaneSignature;
    private javax.swing.JScrollPane jScrollPaneSubKeys;
    private javax.swing.JScrollPane jScrollPaneUserID;
    private javax.swing.JTabbedPane jTabbedPaneGeneral;
    private javax.swing.JTable jTable;
    private javax.swing.JTable jTableSignature;
    private javax.swing.JTable jTableSubKey;
    private javax.swing.JTable jTableUserID;
    private javax.swing.JLabel jTextAlgorithm;
    private javax.swing.JLabel jTextCipher;
    private javax.swing.JLabel jTextCreated;
    private javax.swing.JLabel jTextExpires;
    private javax.swing.JLabel jTextFingerprint;
    private javax.swing.JLabel jTextKeyID;
    private javax.swing.JLabel jTextPrimaryUserID;
    private javax.swing.JLabel jTextSize;
    private javax.swing.JLabel jTextTrust;
    private javax.swing.JLabel jTextType;
    private javax.swing.JLabel jTextValidity;
    private javax.swing.JMenuItem jMenuItemAddUser;
    private javax.swing.JMenuItem jMenuItemCreateKey;
    private javax.swing.JMenuItem jMenuItemCreateSubKey;
    private javax.swing.JMenuItem jMenuItemExport;
    private javax.swing.JMenuItem jMenuItemImport;
    private javax.swing.JMenuItem jMenuItemRemove;
    private javax.swing.JMenuItem jMenuItemSign;
    //
    // KeyMaker
    //
    private File publicFile;
    /**
     * Binary encoding setting handed to each public store that loadKeys creates; importKey builds
     * its own separate binary encoders for the stores it uses to parse an import file.
     */
    private PGPEncode publicEncode = new PGPEncode(PGPEncode.Type.BINARY);
    /**
     * Replaced by a new instance on every loadKeys call, so code that holds on to an older store
     * reference would see stale contents after a reload or a settings change.
     */
    private PGPPublicKeyRingStore publicKeyStore;
    private File secretFile;
    private PGPEncode secretEncode = new PGPEncode(PGPEncode.Type.BINARY);
    private PGPSecretKeyRingStore secretKeyStore;
    /**
     * Persisted by saveProperties in hexadecimal and restored by loadProperties; defaults to 0
     * when the settings file is missing or the stored text cannot be parsed.
     */
    private int newKeyFlags = NEW_KEY_FLAG_DEFAULT;

    private KeyTableModel keyTableModel;
    private UserIDTableModel userIDTableModel;
    private SignatureTableModel signatureTableModel;
    private SubKeyTableModel subKeyTableModel;
    /**
     * Reused by createKey and createSubKey; after each generation call the resulting rings are
     * read back at once through getPublicKeyRing and getSecretKeyRing, so those reads must follow
     * the call that produced them.
     */
    private KeyGenerator keyGenerator = new KeyGenerator();
    /**
     * Month/day/year with a 24-hour clock; used by updatePanels for creation and expiry labels and
     * by the subkey and signature table models for their date columns.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

    /**
     * Set only by loadProperties, so saveProperties depends on loadProperties having run first to
     * know where to write.
     */
    private File propertiesFile;
    private Properties properties = new Properties();

    /**
     * Shown in the About dialog; stays "snapshot" when the bundled properties resource is absent.
     */
    private String version = "snapshot";

    /**
     * Creates new form KeyMakerFrame
     */
    public KeyMakerFrame() {
        // The version text comes from a properties resource stored next to this class; when the
        // resource cannot be found the default version is kept and nothing is reported.
        InputStream is = getClass().getResourceAsStream("KeyMakerFrame.properties");
        if (is != null) {
            try {
                Properties props = new Properties();
                props.load(is);
                version = props.getProperty("version");
                // Only a plain three-part numeric version is reformatted. For example 5.2.7
                // becomes 5.02.0007, while 5.12.7 has its minor part multiplied by ten to 120 and
                // becomes 5.120.0007. Text that does not match, such as a version with a suffix,
                // is kept exactly as read.
                Pattern p = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");
                Matcher m = p.matcher(version);
                if (m.matches()) {
                    int major = Integer.parseInt(m.group(1));
                    int minor = Integer.parseInt(m.group(2));
                    if (minor > 10) {
                        minor *= 10;
                    }
                    int build = Integer.parseInt(m.group(3));
                    version = String.format("%d.%02d.%04d", major, minor, build);
                }
                is.close();
            } catch (IOException ex) {
                // ignore
            }
        }
        // Widgets and menus must exist before loadTable runs, because loadTable triggers
        // updatePanels, which enables and disables both the buttons from initComponents and the
        // menu items stored by initMenu.
        initComponents();
        initMenu();
        // The provider is added only when none named BC is registered yet, so creating a second
        // frame does not register it twice; it is inserted at a low preference position rather
        // than ahead of the existing providers.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.insertProviderAt(new BouncyCastleProvider(), Security.getProviders().length);
        }
        // Settings are read before the keyrings because loadKeys takes the configured keyring
        // paths from properties; passing true lets a first start open the settings dialog when a
        // keyring cannot be read.
        loadProperties();
        loadKeys(true);
        loadTable();
        // pack() in initComponents has already sized the frame to its preferred layout, so that
        // size becomes the smallest size the user can shrink the window to.
        setMinimumSize(getSize());
        KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        // Registered on the global focus manager, so F5 reloads the keyrings and the table no
        // matter which component has focus; returning false lets the key event continue through
        // normal dispatch.
        manager.addKeyEventDispatcher(new KeyEventDispatcher() {
            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_F5) {
                    loadKeys(false);
                    loadTable();
                }
                return false;
            }
        });
    }

    /**
     * Load properties from a file.
     */
    void loadProperties() {
        // Chooses the settings folder: under the APPDATA directory on Windows when that variable
        // is set, otherwise a folder in the user's home directory; on other systems a hidden
        // folder in the home directory.
        File keyLocation = null;
        String home = System.getProperty("user.home");
        String os = System.getProperty("os.name");
        if (os.toLowerCase().contains("windows")) {
            String appDir = System.getenv("APPDATA");
            if (appDir != null) {
                keyLocation = new File(appDir, "RALRIZO");
            } else {
                keyLocation = new File(home, "RALRIZO");
            }
        } else {
            keyLocation = new File(home, ".ralrizo");
        }
        propertiesFile = new File(keyLocation, "KeyMakerGUI.properties");
        // When no settings file exists yet, properties stays empty and newKeyFlags keeps its
        // initial 0, so loadKeys will use default keyring locations.
        if (propertiesFile.isFile()) {
            //
            // properties
            //
            try {
                InputStream is = new FileInputStream(propertiesFile);
                // Read as XML to match storeToXML in saveProperties; a read failure only shows a
                // message and the method goes on to parse whatever properties were loaded.
                properties.loadFromXML(is);
                is.close();
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(this, "Error reading properties file: " + propertiesFile.getName());
            }
            //
            // fields
            //
            try {
                String text = properties.getProperty(PROP_NEW_KEY_FLAGS);
                if (text != null) {
                    // Parsed with radix 16 to match saveProperties; for example the stored text
                    // "3" gives 0x03, and a missing entry leaves newKeyFlags unchanged.
                    newKeyFlags = Integer.parseInt(text, 16);
                }
            } catch (NumberFormatException ex) {
                // Text that is not valid hexadecimal resets the flags to 0 instead of stopping
                // startup.
                newKeyFlags = NEW_KEY_FLAG_DEFAULT;
            }
        }
    }

    /**
     * Save the properties to a file.
     */
    void saveProperties() {
        //
        // fields
        //
        String value = Integer.toHexString(newKeyFlags);
        // Written as hexadecimal text without a prefix, so a value of 0x03 is stored as "3" and
        // read back by loadProperties with radix 16.
        properties.setProperty(PROP_NEW_KEY_FLAGS, value);
        //
        // properties
        //
        try {
            // Creates the settings folder on the first save, since loadProperties never creates
            // it.
            propertiesFile.getParentFile().mkdirs();
            OutputStream os = new FileOutputStream(propertiesFile);
            properties.storeToXML(os, null);
            os.close();
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, "Error saving properties file: " + propertiesFile.getName());
        }
    }

    /**
     * Load the public and secret keyrings from their configured or default locations.
     *
     * @param createIfMissing a flag to show the settings dialog if a keyring could not be read.
     */
    void loadKeys(boolean createIfMissing) {
        // Both stores are replaced before any file is read, so after a failed read the matching
        // in-memory store is empty rather than holding the previous contents.
        String home = System.getProperty("user.home");
        String os = System.getProperty("os.name").toLowerCase();
        boolean okPublic = false;
        boolean okSecret = false;
        publicKeyStore = new PGPPublicKeyRingStore(publicEncode);
        secretKeyStore = new PGPSecretKeyRingStore(secretEncode);
        // Keyring path resolution order: the configured property first, then the store's own
        // default lookup, then a fixed OS-specific fallback path under the home directory.
        String filename = properties.getProperty(PROP_PUBLIC_KEY_RING);
        if (filename != null) {
            publicFile = new File(filename);
        } else {
            publicFile = PGPPublicKeyRingStore.locateDefaultFile();
            if (publicFile == null) {
                if (os.contains("windows")) {
                    publicFile = new File(home, "My Documents/PGP/pubring.pkr");
                } else {
                    publicFile = new File(home, ".pgp/pubring.pkr");
                }
            }
        }
        // A missing file and an unreadable file both show a message and leave okPublic false,
        // which decides below whether the settings dialog is opened.
        if (publicFile.isFile()) {
            //
            // read existing store
            //
            try {
                InputStream stream = new FileInputStream(publicFile);
                publicKeyStore.load(stream);
                okPublic = true;
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Error reading public key ring file: " + publicFile.getPath());
            }
        } else {
            JOptionPane.showMessageDialog(this, "Unable to find public key ring file: " + publicFile.getPath());
        }
        // The secret keyring is resolved in the same order as the public one, independently, so
        // one ring can be configured while the other uses its default location.
        filename = properties.getProperty(PROP_SECRET_KEY_RING);
        if (filename != null) {
            secretFile = new File(filename);
        } else {
            secretFile = PGPSecretKeyRingStore.locateDefaultFile();
            if (secretFile == null) {
                if (os.contains("windows")) {
                    secretFile = new File(home, "My Documents/PGP/secring.skr");
                } else {
                    secretFile = new File(home, ".pgp/secring.skr");
                }
            }
        }
        if (secretFile.isFile()) {
            //
            // read existing store
            //
            try {
                InputStream stream = new FileInputStream(secretFile);
                secretKeyStore.load(stream);
                okSecret = true;
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Error reading secret key ring file: " + secretFile.getPath());
            }
        } else {
            JOptionPane.showMessageDialog(this, "Unable to find secret key ring file: " + secretFile.getPath());
        }
        //
        // help user locate security files
        //
        if (createIfMissing && (!okPublic || !okSecret)) {
            updateSettings();
        }
    }

    /**
     * Output keyrings to files.
     */
    void saveKeys() {
        // Each keyring is written in its own try block, so a failure writing the public file still
        // lets the secret file be written, and each failure gets its own message.
        try {
            publicFile.getParentFile().mkdirs();
            OutputStream os = new FileOutputStream(publicFile);
            publicKeyStore.save(os);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Error saving public key ring");
        }
        try {
            secretFile.getParentFile().mkdirs();
            OutputStream os = new FileOutputStream(secretFile);
            secretKeyStore.save(os);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Error saving secret key ring");
        }
    }

    /**
     * Setup the displays and define a listener for clicks in the main table.
     */
    void loadTable() {
        // Covers a call before any keyring load has happened, since the table model below reads
        // both stores.
        if (publicKeyStore == null || secretKeyStore == null) {
            loadKeys(false);
        }
        // A fresh model is built on every call; its constructor reads both current stores, so this
        // also picks up stores replaced by loadKeys.
        keyTableModel = new KeyTableModel();
        jTable.setModel(keyTableModel);
        // Auto-created sorting means view row indexes differ from model indexes; getSelectedItem
        // and the edit actions convert between them for that reason.
        jTable.setAutoCreateRowSorter(true);
        //
        // sort by Primary UserID
        //
        RowSorter sorter = jTable.getRowSorter();
        List<RowSorter.SortKey> sortKeys = new ArrayList<>();
        // Column 0 of KeyTableModel is the primary user ID, so the key list starts sorted
        // alphabetically by it.
        sortKeys.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
        sorter.setSortKeys(sortKeys);
        //
        // table listener
        //
        ListSelectionModel model = jTable.getSelectionModel();
        model.addListSelectionListener(this);
        // With an empty store no row can be selected, so no selection event fires and updatePanels
        // is called directly to clear the labels and disable key-specific actions; otherwise
        // selecting view row 0 triggers updatePanels through valueChanged.
        if (publicKeyStore.size() == 0) {
            updatePanels();
        } else {
            model.setSelectionInterval(0, 0);
        }
    }

    /* (non-Javadoc)
     * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Every selection change, including the clearing caused by a table data change, rebuilds
        // all detail panels from the currently selected row.
        updatePanels();
    }

    /**
     * This method is called from within the constructor to initialize the form. WARNING: Do NOT modify this code. The
     * content of this method is always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        jTable = new javax.swing.JTable();
        jButtonCreateKey = new javax.swing.JButton();
        jTabbedPaneGeneral = new javax.swing.JTabbedPane();
        jPanelGeneral = new javax.swing.JPanel();
        jLabelPrimaryUserID = new javax.swing.JLabel();
        jTextPrimaryUserID = new javax.swing.JLabel();
        jLabelKeyID = new javax.swing.JLabel();
        jTextKeyID = new javax.swing.JLabel();
        jLabelType = new javax.swing.JLabel();
        jTextType = new javax.swing.JLabel();
        jLabelAlgorithm = new javax.swing.JLabel();
        jTextAlgorithm = new javax.swing.JLabel();
        jLabelSize = new javax.swing.JLabel();
        jTextSize = new javax.swing.JLabel();
        jLabelValidity = new javax.swing.JLabel();
        jTextValidity = new javax.swing.JLabel();
        jLabelTrust = new javax.swing.JLabel();
        jTextTrust = new javax.swing.JLabel();
        jLabelCreated = new javax.swing.JLabel();
        jTextCreated = new javax.swing.JLabel();
        jLabelExpires = new javax.swing.JLabel();
        jTextExpires = new javax.swing.JLabel();
        jLabelCipher = new javax.swing.JLabel();
        jTextCipher = new javax.swing.JLabel();
        jLabelFingerprint = new javax.swing.JLabel();
        jTextFingerprint = new javax.swing.JLabel();
        jScrollPaneUserID = new javax.swing.JScrollPane();
        jTableUserID = new javax.swing.JTable();
        jScrollPaneSignature = new javax.swing.JScrollPane();
        jTableSignature = new javax.swing.JTable();
        jScrollPaneSubKeys = new javax.swing.JScrollPane();
        jTableSubKey = new javax.swing.JTable();
        jButtonSign = new javax.swing.JButton();
        jButtonRemove = new javax.swing.JButton();
        jButtonExport = new javax.swing.JButton();
        jButtonImport = new javax.swing.JButton();
        jButtonCreateSubKey = new javax.swing.JButton();
        jButtonAddUser = new javax.swing.JButton();

        // Closing the window ends the application rather than only hiding the frame.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Examplesoft, Inc. Key Maker (tm)");

        // Placeholder model with dummy titles; loadTable replaces it with a KeyTableModel before
        // the window is shown.
        jTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jTable.setFillsViewportHeight(true);
        // Single selection is required because every action works on the one ring returned by
        // getSelectedItem.
        jTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        // Both press and release are forwarded because the Swing popup trigger is reported on
        // press on some platforms and on release on others; each handler checks isPopupTrigger
        // before showing the menu.
        jTable.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                jTableMouseReleased(evt);
            }
            public void mousePressed(java.awt.event.MouseEvent evt) {
                jTableMousePressed(evt);
            }
        });
        jScrollPane1.setViewportView(jTable);

        jButtonCreateKey.setMnemonic('N');
        jButtonCreateKey.setText("New Key...");
        jButtonCreateKey.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCreateKeyActionPerformed(evt);
            }
        });

        jLabelPrimaryUserID.setLabelFor(jTextPrimaryUserID);
        jLabelPrimaryUserID.setText("Primary User ID:");

        jTextPrimaryUserID.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jTextPrimaryUserID.setText("PrimaryUserID");

        jLabelKeyID.setText("Key ID:");

        jTextKeyID.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jTextKeyID.setText("KeyID");
        jTextKeyID.setToolTipText("");

        jLabelType.setText("Type:");

        jTextType.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jTextType.setText("Type");

        jLabelAlgorithm.setText("Algorithm:");
        jLabelAlgorithm.setName("jLabelAlgorithm"); // NOI18N

        jTextAlgorithm.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jTextAlgorithm.setText("Algorithm");
        jTextAlgorithm.setName("jTextAlgorithm"); // NOI18N

        jLabelSize.setText("Size:");

        jTextSize.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jTextSize.setText("Size");

        jLabelValidity.setText("Validity:");

        jTextValidity.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jTextValidity.setText("Validity");

        jLabelTrust.setText("Trust:");

        jTextTrust.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jTextTrust.setText("Trust");

        jLabelCreated.setText("Created:");

        jTextCreated.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jTextCreated.setText("Created");

        jLabelExpires.setText("Expires:");

        jTextExpires.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jTextExpires.setText("Expires");

        jLabelCipher.setText("Cipher:");

        jTextCipher.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jTextCipher.setText("Cipher");

        jLabelFingerprint.setText("Fingerprint:");

        jTextFingerprint.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jTextFingerprint.setText("Fingerprint");

        javax.swing.GroupLayout jPanelGeneralLayout = new javax.swing.GroupLayout(jPanelGeneral);
        jPanelGeneral.setLayout(jPanelGeneralLayout);
        jPanelGeneralLayout.setHorizontalGroup(
            jPanelGeneralLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelGeneralLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelGeneralLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelGeneralLayout.createSequentialGroup()
                        .addComponent(jLabelPrimaryUserID, javax.swing.GroupLayout.PREFERRED_SIZE, 91, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextPrimaryUserID, javax.swing.GroupLayout.DEFAULT_SIZE, 635, Short.MAX_VALUE))
                    .addGroup(jPanelGeneralLayout.createSequentialGroup()
                        .addComponent(jLabelFingerprint, javax.swing.GroupLayout.PREFERRED_SIZE, 79, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextFingerprint, javax.swing.GroupLayout.DEFAULT_SIZE, 635, Short.MAX_VALUE))
                    .addGroup(jPanelGeneralLayout.createSequentialGroup()
                        .addComponent(jLabelKeyID, javax.swing.GroupLayout.PREFERRED_SIZE, 79, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextKeyID, javax.swing.GroupLayout.DEFAULT_SIZE, 635, Short.MAX_VALUE))
                    .addGroup(jPanelGeneralLayout.createSequentialGroup()
                        .addComponent(jLabelSize, javax.swing.GroupLayout.PREFERRED_SIZE, 79, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextSize, javax.swing.GroupLayout.DEFAULT_SIZE, 635, Short.MAX_VALUE))
                    .addGroup(jPanelGeneralLayout.createSequentialGroup()
                        .addComponent(jLabelValidity, javax.swing.GroupLayout.PREFERRED_SIZE, 79, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextValidity, javax.swing.GroupLayout.DEFAULT_SIZE, 635, Short.MAX_VALUE))
                    .addGroup(jPanelGeneralLayout.createSequentialGroup()
                        .addComponent(jLabelTrust, javax.swing.GroupLayout.PREFERRED_SIZE, 79, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextTrust, javax.swing.GroupLayout.DEFAULT_SIZE, 635, Short.MAX_VALUE))
                    .addGroup(jPanelGeneralLayout.createSequentialGroup()
                        .addComponent(jLabelCreated, javax.swing.GroupLayout.PREFERRED_SIZE, 79, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextCreated, javax.swing.GroupLayout.DEFAULT_SIZE, 635, Short.MAX_VALUE))
                    .addGroup(jPanelGeneralLayout.createSequentialGroup()
                        .addComponent(jLabelExpires, javax.swing.GroupLayout.PREFERRED_SIZE, 79, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextExpires, javax.swing.GroupLayout.DEFAULT_SIZE, 635, Short.MAX_VALUE))
                    .addGroup(jPanelGeneralLayout.createSequentialGroup()
                        .addComponent(jLabelCipher, javax.swing.GroupLayout.PREFERRED_SIZE, 79, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTextCipher, javax.swing.GroupLayout.DEFAULT_SIZE, 635, Short.MAX_VALUE))
                    .addGroup(jPanelGeneralLayout.createSequentialGroup()
                        .addGroup(jPanelGeneralLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(jLabelAlgorithm, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 79, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabelType, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 79, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanelGeneralLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jTextType, javax.swing.GroupLayout.DEFAULT_SIZE, 635, Short.MAX_VALUE)
                            .addComponent(jTextAlgorithm, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                .addContainerGap())
        );

        // Links the widths of all field labels so the value column lines up across every row of
        // the General tab.
        jPanelGeneralLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {jLabelAlgorithm, jLabelCipher, jLabelCreated, jLabelExpires, jLabelFingerprint, jLabelKeyID, jLabelPrimaryUserID, jLabelSize, jLabelTrust, jLabelType, jLabelValidity});

        jPanelGeneralLayout.setVerticalGroup(
            jPanelGeneralLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelGeneralLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelGeneralLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelPrimaryUserID)
                    .addComponent(jTextPrimaryUserID))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelGeneralLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelKeyID)
                    .addComponent(jTextKeyID))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelGeneralLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelType)
                    .addComponent(jTextType))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelGeneralLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextAlgorithm)
                    .addComponent(jLabelAlgorithm, javax.swing.GroupLayout.PREFERRED_SIZE, 14, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelGeneralLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelSize)
                    .addComponent(jTextSize))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelGeneralLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelValidity)
                    .addComponent(jTextValidity))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelGeneralLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTrust)
                    .addComponent(jTextTrust))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelGeneralLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelCreated)
                    .addComponent(jTextCreated))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelGeneralLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelExpires)
                    .addComponent(jTextExpires))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelGeneralLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelCipher)
                    .addComponent(jTextCipher))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelGeneralLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelFingerprint)
                    .addComponent(jTextFingerprint))
                .addGap(0, 0, 0))
        );

        jTabbedPaneGeneral.addTab("General", jPanelGeneral);

        // Placeholder model; updatePanels installs a UserIDTableModel on each selection change.
        jTableUserID.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jTableUserID.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        // Same press/release pairing as the main table so the user ID popup opens on every
        // platform's trigger.
        jTableUserID.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                jTableUserIDMouseReleased(evt);
            }
            public void mousePressed(java.awt.event.MouseEvent evt) {
                jTableUserIDMousePressed(evt);
            }
        });
        jScrollPaneUserID.setViewportView(jTableUserID);

        jTabbedPaneGeneral.addTab("User IDs", jScrollPaneUserID);

        // Placeholder model replaced by a SignatureTableModel in updatePanels; this table has no
        // popup menu.
        jTableSignature.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jTableSignature.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        jScrollPaneSignature.setViewportView(jTableSignature);

        jTabbedPaneGeneral.addTab("Signatures", jScrollPaneSignature);

        jTableSubKey.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jTableSubKey.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        // Same press/release pairing, opening the subkey popup menu.
        jTableSubKey.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                jTableSubKeyMouseReleased(evt);
            }
            public void mousePressed(java.awt.event.MouseEvent evt) {
                jTableSubKeyMousePressed(evt);
            }
        });
        jScrollPaneSubKeys.setViewportView(jTableSubKey);

        jTabbedPaneGeneral.addTab("Subkeys", jScrollPaneSubKeys);

        jButtonSign.setMnemonic('S');
        jButtonSign.setText("Sign...");
        jButtonSign.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSignActionPerformed(evt);
            }
        });

        jButtonRemove.setMnemonic('R');
        jButtonRemove.setText("Remove...");
        jButtonRemove.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonRemoveActionPerformed(evt);
            }
        });

        jButtonExport.setMnemonic('E');
        jButtonExport.setText("Export...");
        jButtonExport.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonExportActionPerformed(evt);
            }
        });

        jButtonImport.setMnemonic('I');
        jButtonImport.setText("Import...");
        jButtonImport.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonImportActionPerformed(evt);
            }
        });

        jButtonCreateSubKey.setMnemonic('B');
        jButtonCreateSubKey.setText("New Subkey...");
        jButtonCreateSubKey.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCreateSubKeyActionPerformed(evt);
            }
        });

        jButtonAddUser.setMnemonic('U');
        jButtonAddUser.setText("Add User...");
        jButtonAddUser.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAddUserActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jButtonCreateKey)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonSign)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonRemove)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonExport)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonImport)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonCreateSubKey)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonAddUser))
                    .addComponent(jTabbedPaneGeneral))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 162, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonCreateKey)
                    .addComponent(jButtonSign)
                    .addComponent(jButtonRemove)
                    .addComponent(jButtonExport)
                    .addComponent(jButtonImport)
                    .addComponent(jButtonCreateSubKey)
                    .addComponent(jButtonAddUser))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTabbedPaneGeneral, javax.swing.GroupLayout.PREFERRED_SIZE, 283, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        // Sizes the frame to its preferred layout; the constructor later fixes this size as the
        // minimum.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    //
    // Create the menu and assorted menu items.
    //
    void initMenu() {
        //
        // menus
        //
        JMenuBar menuBar = new JMenuBar();
        // Final copies so the anonymous About and Exit listeners can capture them.
        final String versionInfo = version;
        final JFrame frame = this;
        //
        // Main
        //
        JMenu jMenu = new JMenu("Main");
        jMenu.setMnemonic('M');
        //
        // Settings
        //
        JMenuItem jMenuItem = new JMenuItem("Settings...", 'S');
        jMenu.add(jMenuItem);
        // AbstractAction is used only as an ActionListener here; its action properties are not
        // used by the menu item.
        jMenuItem.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                updateSettings();
            }
        });
        //
        // Seperator
        //
        JPopupMenu.Separator separator = new JPopupMenu.Separator();
        jMenu.add(separator);
        //
        // Exit
        //
        jMenuItem = new JMenuItem("Exit", 'X');
        jMenu.add(jMenuItem);
        jMenuItem.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Disposes the frame directly rather than going through a window-closing event.
                frame.dispose();
            }
        });
        menuBar.add(jMenu);
        //
        // Keys
        //
        jMenu = new JMenu("Keys");
        jMenu.setMnemonic('K');
        //
        // Create New Key
        //
        jMenuItemCreateKey = new JMenuItem("Create new key-pair...", 'N');
        jMenu.add(jMenuItemCreateKey);
        jMenuItemCreateKey.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                createKey();
            }
        });
        //
        // Refresh Key List
        //
        jMenuItem = new JMenuItem("Refresh key list", 'F');
        jMenu.add(jMenuItem);
        // Performs the same reload as the F5 key handler: both keyrings are reread from disk and
        // the key table is rebuilt, discarding the current selection.
        jMenuItem.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                loadKeys(false);
                loadTable();
            }
        });
        //
        // Import Key
        //
        jMenuItemImport = new JMenuItem("Import...", 'I');
        jMenu.add(jMenuItemImport);
        jMenuItemImport.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                importKey();
            }
        });
        //
        // Seperator
        //
        separator = new JPopupMenu.Separator();
        jMenu.add(separator);
        //
        // Export Public Key
        //
        jMenuItemExport = new JMenuItem("Export...", 'E');
        jMenu.add(jMenuItemExport);
        jMenuItemExport.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                exportKey();
            }
        });
        //
        // Remove Key
        //
        jMenuItemRemove = new JMenuItem("Remove...", 'R');
        jMenu.add(jMenuItemRemove);
        jMenuItemRemove.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                removeKey();
            }
        });
        //
        // Sign Key
        //
        jMenuItemSign = new JMenuItem("Sign...", 'S');
        jMenu.add(jMenuItemSign);
        jMenuItemSign.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                signKey();
            }
        });
        //
        // Create subkey
        //
        jMenuItemCreateSubKey = new JMenuItem("Create a new subkey...", 'B');
        jMenu.add(jMenuItemCreateSubKey);
        jMenuItemCreateSubKey.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                createSubKey();
            }
        });
        //
        // Add user
        //
        jMenuItemAddUser = new JMenuItem("Add new User ID...", 'U');
        jMenu.add(jMenuItemAddUser);
        jMenuItemAddUser.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                addUserID();
            }
        });
        menuBar.add(jMenu);
        //
        // Help
        //
        jMenu = new JMenu("Help");
        jMenu.setMnemonic('H');
        //
        // View Help
        //
        jMenuItem = new JMenuItem("View Help", 'V');
        jMenu.add(jMenuItem);
        jMenuItem.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                displayHelp();
            }
        });
        //
        // About...
        //
        jMenuItem = new JMenuItem("About...", 'A');
        jMenu.add(jMenuItem);
        jMenuItem.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Builds the About text from the version captured when the menu was created, so a
                // version set later would not appear.
                StringBuilder sb = new StringBuilder();
                sb.append("KeyMaker version " + versionInfo + "\n");
                sb.append("Portions Copyright (c) 1989-2014 Examplesoft, Inc. All Rights Reserved.\n\n");
                sb.append("This software program is protected by US Copyright law and\nInternational Treaty. Unauthorized reproduction or distribution of \nthis program, or any portion of it, may result in civil or criminal \npenalties, or prosecution. This program is for use only on those \nmachine(s) for which it is licensed. Consult your Examplesoft license\nagreement for details.\n");
                sb.append("View \"ThirdPartyLicenses.pdf\" for information on 3rd party \nsoftware modules that may be used by this software program.");
                JOptionPane.showMessageDialog(frame, sb.toString(), "About Examplesoft(R), Inc. Key Maker (tm)", JOptionPane.INFORMATION_MESSAGE, null);
            }
        });
        menuBar.add(jMenu);
        setJMenuBar(menuBar);
    }

    //
    // Show a pop-up menu
    //
    void showTablePopupMenu(Component component, int x, int y) {
        JPopupMenu popup = new JPopupMenu();
        JMenuItem jMenuItem;
        // isPrivate stays false when no row is selected, which disables subkey creation in this
        // popup.
        boolean isPrivate = false;
        KeyRing item = getSelectedItem();
        if (item != null) {
            isPrivate = item.isSecret();
        }
        //
        // Export
        //
        jMenuItem = new JMenuItem("Export...", 'E');
        jMenuItem.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                exportKey();
            }
        });
        popup.add(jMenuItem);
        //
        // Remove
        //
        jMenuItem = new JMenuItem("Remove...", 'R');
        jMenuItem.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                removeKey();
            }
        });
        popup.add(jMenuItem);
        //
        // Sign
        //
        jMenuItem = new JMenuItem("Sign...", 'S');
        jMenuItem.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                signKey();
            }
        });
        popup.add(jMenuItem);
        //
        // Create subkey
        //
        jMenuItem = new JMenuItem("Create a new subkey...", 'B');
        jMenuItem.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                createSubKey();
            }
        });
        // Subkey creation is offered only when the selected ring has a secret part, since
        // createSubKey needs the secret ring as well as the public one.
        jMenuItem.setEnabled(isPrivate);
        popup.add(jMenuItem);
        popup.show(component, x, y);
    }

    //
    // Show User ID pop-up
    //
    void showUserIDPopupMenu(Component component, int x, int y) {
        JMenuItem jMenuItem;
        int row = jTableUserID.getSelectedRow();
        KeyRing item = getSelectedItem();
        boolean isPrivate = item != null && item.isSecret();
        // Removal needs a selected user ID row and at least two user IDs, so the last remaining
        // user ID of a key cannot be removed through this menu.
        boolean canRemove = row != -1 && userIDTableModel.getRowCount() > 1;
        // The popup is shown only when at least one of its two items would be enabled; otherwise a
        // right-click in the user ID table does nothing.
        if (isPrivate || canRemove) {
            JPopupMenu popup = new JPopupMenu();
            //
            // Add User ID
            //
            jMenuItem = new JMenuItem("Add new User ID...", 'U');
            jMenuItem.addActionListener(new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    addUserID();
                }
            });
            jMenuItem.setEnabled(isPrivate);
            popup.add(jMenuItem);
            //
            // Remove
            //
            jMenuItem = new JMenuItem("Remove User ID...", 'R');
            jMenuItem.addActionListener(new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    removeUserID();
                }
            });
            jMenuItem.setEnabled(canRemove);
            popup.add(jMenuItem);
            popup.show(component, x, y);
        }
    }

    //
    // Show subkey pop-up
    //
    void showSubKeyPopupMenu(Component component, int x, int y) {
        // Always offers subkey creation; createSubKey returns early when no key row is selected.
        JPopupMenu popup = new JPopupMenu();
        JMenuItem jMenuItem;
        //
        // Create subkey
        //
        jMenuItem = new JMenuItem("Create a new subkey...", 'B');
        jMenuItem.addActionListener(new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                createSubKey();
            }
        });
        popup.add(jMenuItem);
        popup.show(component, x, y);
    }

    //
    // Update all display panels.
    //
    void updatePanels() {
        // All display values start as null, false or 0, so with no selected row the labels are
        // blanked, key-specific actions are disabled and the three detail tables are built empty.
        String primaryUserID = null;
        String keyIDString = null;
        String type = null;
        String algorithm = null;
        String size = null;
        String validity = null;
        String trust = null;
        String created = null;
        String expires = null;
        String cipher = null;
        String fingerprint = null;
        PGPPublicKey publicKey = null;
        Iterator<PGPPublicKey> subkeys = null;
        boolean isPrivate = false;
        int version = 0;
        KeyRing item = getSelectedItem();
        if (item != null) {
            //
            // general
            //
            publicKey = item.getPublicKey();
            // The primary key's packet version, used below to gate subkey creation.
            version = publicKey.getVersion();
            subkeys = item.getPublicKeys();
            isPrivate = item.isSecret();
            primaryUserID = item.getUserID();
            keyIDString = item.getKeyIDString(true);
            type = item.getType();
            algorithm = item.getAlgorithm();
            size = item.getSize();
            validity = item.getValidity();
            trust = item.getTrust();
            Date date = item.getCreationTime();
            // Expiration null is shown as "Never"; a creation time is always formatted, so
            // getCreationTime must not return null for a selected ring.
            created = dateFormat.format(date);
            date = item.getExpirationTime();
            if (date == null) {
                expires = "Never";
            } else {
                expires = dateFormat.format(date);
            }
            cipher = item.getPreferredSymmetricCipher();
            fingerprint = item.getFingerprint();
        }
        //
        // buttons
        //
        jButtonAddUser.setEnabled(isPrivate);
        jButtonCreateKey.setEnabled(true);
        // Subkey creation requires both a secret ring and a primary key version above 3; for
        // example a version 3 secret key keeps the button and menu item disabled.
        jButtonCreateSubKey.setEnabled(isPrivate && version > 3);
        // Export, remove and sign need only a selected key, while create and import are always
        // enabled.
        jButtonExport.setEnabled(publicKey != null);
        jButtonImport.setEnabled(true);
        jButtonRemove.setEnabled(publicKey != null);
        jButtonSign.setEnabled(publicKey != null);
        //
        // menu
        //
        jMenuItemAddUser.setEnabled(isPrivate);
        jMenuItemCreateKey.setEnabled(true);
        jMenuItemCreateSubKey.setEnabled(isPrivate && version > 3);
        jMenuItemExport.setEnabled(publicKey != null);
        jMenuItemImport.setEnabled(true);
        jMenuItemRemove.setEnabled(publicKey != null);
        jMenuItemSign.setEnabled(publicKey != null);
        //
        // key info
        //
        jTextPrimaryUserID.setText(primaryUserID);
        jTextKeyID.setText(keyIDString);
        jTextType.setText(type);
        jTextAlgorithm.setText(algorithm);
        jTextSize.setText(size);
        jTextValidity.setText(validity);
        jTextTrust.setText(trust);
        jTextCreated.setText(created);
        jTextExpires.setText(expires);
        jTextCipher.setText(cipher);
        jTextFingerprint.setText(fingerprint);
        //
        // user ids
        //
        userIDTableModel = new UserIDTableModel(publicKey);
        jTableUserID.setModel(userIDTableModel);
        jTableUserID.setAutoCreateRowSorter(true);
        //
        // signatures
        //
        signatureTableModel = new SignatureTableModel(publicKey);
        jTableSignature.setModel(signatureTableModel);
        jTableSignature.setAutoCreateRowSorter(true);
        //
        // subkeys
        //
        subKeyTableModel = new SubKeyTableModel(subkeys);
        jTableSubKey.setModel(subKeyTableModel);
        jTableSubKey.setAutoCreateRowSorter(true);
    }

    /**
     * Handles the create key button.
     *
     * @param evt the event.
     */
    private void jButtonCreateKeyActionPerformed(java.awt.event.ActionEvent evt) {
        // The button handlers only forward to the same methods used by the menu bar and the popup
        // menus, so behavior is identical from every entry point.
        createKey();
    }

    /**
     * Handles the sign button.
     *
     * @param evt the event.
     */
    private void jButtonSignActionPerformed(java.awt.event.ActionEvent evt) {
        signKey();
    }

    /**
     * Handles the remove button.
     *
     * @param evt the event.
     */
    private void jButtonRemoveActionPerformed(java.awt.event.ActionEvent evt) {
        removeKey();
    }

    /**
     * Handles the export button.
     *
     * @param evt the event.
     */
    private void jButtonExportActionPerformed(java.awt.event.ActionEvent evt) {
        exportKey();
    }

    /**
     * Handles the import button.
     *
     * @param evt the event.
     */
    private void jButtonImportActionPerformed(java.awt.event.ActionEvent evt) {
        importKey();
    }

    /**
     * Handles the create subkey button.
     *
     * @param evt the event.
     */
    private void jButtonCreateSubKeyActionPerformed(java.awt.event.ActionEvent evt) {
        createSubKey();
    }

    /**
     * Handles the add User ID button.
     *
     * @param evt the event.
     */
    private void jButtonAddUserActionPerformed(java.awt.event.ActionEvent evt) {
        addUserID();
    }

    /**
     * Handles a mouse click in the main table.
     *
     * @param evt the event.
     */
    private void jTableMousePressed(java.awt.event.MouseEvent evt) {
        // The popup trigger check keeps plain left clicks from opening the menu; the same check is
        // repeated in each release handler.
        if (evt.isPopupTrigger()) {
            showTablePopupMenu(evt.getComponent(), evt.getX(), evt.getY());
        }
    }

    /**
     * Handles a mouse release in the main table.
     *
     * @param evt the event.
     */
    private void jTableMouseReleased(java.awt.event.MouseEvent evt) {
        if (evt.isPopupTrigger()) {
            showTablePopupMenu(evt.getComponent(), evt.getX(), evt.getY());
        }
    }

    /**
     * Handles a mouse click in the User ID table.
     *
     * @param evt the event.
     */
    private void jTableUserIDMousePressed(java.awt.event.MouseEvent evt) {
        if (evt.isPopupTrigger()) {
            showUserIDPopupMenu(evt.getComponent(), evt.getX(), evt.getY());
        }
    }

    /**
     * Handles a mouse release in the User ID table.
     *
     * @param evt the event.
     */
    private void jTableUserIDMouseReleased(java.awt.event.MouseEvent evt) {
        if (evt.isPopupTrigger()) {
            showUserIDPopupMenu(evt.getComponent(), evt.getX(), evt.getY());
        }
    }

    /**
     * Handles a mouse click in the subkey table.
     *
     * @param evt the event.
     */
    private void jTableSubKeyMousePressed(java.awt.event.MouseEvent evt) {
        if (evt.isPopupTrigger()) {
            showSubKeyPopupMenu(evt.getComponent(), evt.getX(), evt.getY());
        }
    }

    /**
     * Handles a mouse release in the subkey table.
     *
     * @param evt the event.
     */
    private void jTableSubKeyMouseReleased(java.awt.event.MouseEvent evt) {
        if (evt.isPopupTrigger()) {
            showSubKeyPopupMenu(evt.getComponent(), evt.getX(), evt.getY());
        }
    }

    /**
     * Create a new key-pair.
     */
    private void createKey() {
        // The current newKeyFlags are passed to the dialog; the code reads the dialog's fields
        // right after setVisible returns, which relies on the dialog being modal.
        CreateKeyDialog dialog = new CreateKeyDialog(this, true, newKeyFlags);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        if (dialog.ok) {
            setCursor(CURSOR_WAIT);
            try {
                //
                // create the new key-pair
                //
                keyGenerator.createPGPKey(dialog.keyType, dialog.keySize, dialog.keySize, dialog.userID, null, dialog.password, dialog.startDate, dialog.expireDate, dialog.singleKey, KeyGenerator.PGP_KEY_FLAG_SIGNATURE | KeyGenerator.PGP_KEY_FLAG_ENCRYPTION);
                PGPPublicKeyRing publicKeyRing = keyGenerator.getPublicKeyRing();
                PGPSecretKeyRing secretKeyRing = keyGenerator.getSecretKeyRing();
                // The new rings are added to both stores and written to disk before the table is
                // rebuilt, so the new key appears in the list only after a successful save
                // attempt.
                publicKeyStore.add(publicKeyRing);
                secretKeyStore.add(secretKeyRing);
                saveKeys();
                loadTable();
            } catch (Exception ex) {
                // Resets the cursor before the error dialog so the dialog is not shown under the
                // wait cursor; the reset after the block runs on both paths.
                setCursor(CURSOR_DEFAULT);
                JOptionPane.showMessageDialog(this, "Unable to create PGP key: " + ex.getMessage());
            }
            setCursor(CURSOR_DEFAULT);
        }
    }

    /**
     * Sign the selected key.
     */
    private void signKey() {
        KeyRing selectedItem = getSelectedItem();
        // The dialog receives the whole ring map and the current selection, and the ring to sign
        // is read back from the dialog rather than from the table selection.
        SignKeyDialog signKeyDialog = new SignKeyDialog(this, true, keyTableModel.map, selectedItem, null);
        signKeyDialog.setLocationRelativeTo(this);
        signKeyDialog.setVisible(true);
        if (signKeyDialog.ok) {
            KeyRing signee = signKeyDialog.keyRing;
            Date today = new Date();
            KeyRing signer = signKeyDialog.signKeyRing;
            // The signature is exportable only when the dialog's chosen type equals
            // TYPE_EXPORTABLE; any other type produces a non-exportable signature.
            boolean exportable = signKeyDialog.type == SignKeyDialog.TYPE_EXPORTABLE;
            setCursor(CURSOR_WAIT);
            try {
                // The signee's public key is signed with the signer's secret key, unlocked by the
                // passphrase from the dialog, with the current time as signing date and the
                // dialog's expiry date.
                PGPPublicKey publicKey = KeyGenerator.addSignature(signee.getPublicKey(), signer.getSecretKey(), signKeyDialog.password, today, signKeyDialog.expireDate, exportable);
                // A null result means no signature was added, which is reported as the key already
                // being signed; the stores and files are left untouched.
                if (publicKey == null) {
                    setCursor(CURSOR_DEFAULT);
                    JOptionPane.showMessageDialog(this, "Warning: No signatures added. This key has already been signed");
                    return;
                }
                // The updated public key replaces the old one in both stores, since the secret
                // ring also carries the public key, and both files are then written.
                publicKeyStore.updatePublicKey(publicKey);
                secretKeyStore.updatePublicKey(publicKey);
                saveKeys();
                // The signee's view row is captured before the reload because load fires a full
                // data change that clears the selection; that row is then selected again and the
                // panels rebuilt from the updated stores.
                int iRow = keyTableModel.indexOf(signee);
                int viewRow = jTable.convertRowIndexToView(iRow);
                keyTableModel.load();
                jTable.setRowSelectionInterval(viewRow, viewRow);
                updatePanels();
            } catch (Exception ex) {
                setCursor(CURSOR_DEFAULT);
                JOptionPane.showMessageDialog(this, "Unable to sign PGP key: " + ex.getMessage());
            }
            setCursor(CURSOR_DEFAULT);
        }
    }

    /**
     * Remove the selected key.
     */
    private void removeKey() {
        KeyRing selectedItem = getSelectedItem();
        if (selectedItem != null) {
            // The key ID is read before the confirmation dialog; it is used to find the rings in
            // both stores.
            long keyID = selectedItem.getKeyID();
            StringBuilder sb = new StringBuilder();
            sb.append("Are you sure you want to delete this key?\n\n");
            sb.append(selectedItem.getUserID());
            sb.append(" (" + selectedItem.getKeyIDString(false) + ")");
            if (JOptionPane.showConfirmDialog(this, sb.toString(), "Confirm key deletion", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                setCursor(CURSOR_WAIT);
                try {
                    // A key may exist only in the public store, so each ring is removed only when
                    // found; a key found in neither store simply leaves both stores unchanged.
                    PGPPublicKeyRing publicKeyRing = publicKeyStore.getPublicKeyRing(keyID);
                    if (publicKeyRing != null) {
                        publicKeyStore.remove(publicKeyRing);
                    }
                    PGPSecretKeyRing secretKeyRing = secretKeyStore.getSecretKeyRing(keyID);
                    if (secretKeyRing != null) {
                        secretKeyStore.remove(secretKeyRing);
                    }
                    saveKeys();
                } catch (Exception ex) {
                    setCursor(CURSOR_DEFAULT);
                    JOptionPane.showMessageDialog(this, "Unable to remove PGP key: " + ex.getMessage());
                }
                // The table is rebuilt even after a failure so it reflects whatever the stores now
                // hold.
                loadTable();
                setCursor(CURSOR_DEFAULT);
            }
        }
    }

    /**
     * Export the selected key.
     */
    private void exportKey() {
        KeyRing selectedItem = getSelectedItem();
        // As with signing, the dialog gets the full ring map and the selection, and the ring to
        // export is read back from exportKeyDialog.keyRing.
        ExportKeyDialog exportKeyDialog = new ExportKeyDialog(this, true, keyTableModel.map, selectedItem);
        exportKeyDialog.setLocationRelativeTo(this);
        exportKeyDialog.setVisible(true);
        if (exportKeyDialog.ok) {
            //
            // select a file
            //
            JFileChooser chooser = new JFileChooser() {

                @Override
                public void approveSelection() {
                    // Runs when the user confirms the save dialog; it may add an extension and
                    // asks before overwriting, deciding whether the chooser closes.
                    File file = getSelectedFile();
                    String filename = file.getPath().toLowerCase();
                    if (getFileFilter() instanceof FileNameExtensionFilter) {
                        FileNameExtensionFilter filter = (FileNameExtensionFilter) getFileFilter();
                        String[] extensions = filter.getExtensions();
                        boolean extOK = false;
                        // The path is lowercased before comparing, so a name such as KEY.ASC
                        // already counts as having the asc extension.
                        for (int i = 0; i < extensions.length; i++) {
                            if (filename.endsWith("." + extensions[i])) {
                                extOK = true;
                                break;
                            }
                        }
                        // When no extension of the active filter matches, the first one is
                        // appended; for example "mykey" becomes "mykey.asc" with the armored
                        // filter and "mykey.pgp" with the binary filter.
                        if (!extOK) {
                            file = new File(file.getPath() + "." + extensions[0]);
                            setSelectedFile(file);
                        }
                    }
                    // Overwrite prompt for existing files: Yes accepts the file, No or closing the
                    // prompt keeps the chooser open to choose again, and Cancel closes the chooser
                    // without a selection.
                    if (file.exists() && getDialogType() == SAVE_DIALOG) {
                        int result = JOptionPane.showConfirmDialog(this, "The file exists, overwrite?", "Existing file", JOptionPane.YES_NO_CANCEL_OPTION);
                        switch (result) {
                            case JOptionPane.YES_OPTION:
                                super.approveSelection();
                                return;
                            case JOptionPane.NO_OPTION:
                                return;
                            case JOptionPane.CLOSED_OPTION:
                                return;
                            case JOptionPane.CANCEL_OPTION:
                                cancelSelection();
                                return;
                        }
                    }
                    super.approveSelection();
                }
            };
            // The filter offered depends on the armor option, so the extension appended above
            // matches the export format chosen in the dialog.
            if (exportKeyDialog.optArmor) {
                FileNameExtensionFilter filter = new FileNameExtensionFilter("Armored files (*.asc)", "asc");
                chooser.addChoosableFileFilter(filter);
                chooser.setFileFilter(filter);
            } else {
                FileNameExtensionFilter filter = new FileNameExtensionFilter("PGP files (*.pgp, *.gpg)", "pgp", "gpg");
                chooser.addChoosableFileFilter(filter);
                chooser.setFileFilter(filter);
            }
            int returnVal = chooser.showSaveDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                // Both rings are looked up by this key ID, so the export uses the ring chosen in
                // the dialog rather than the table selection.
                long keyID = exportKeyDialog.keyRing.getKeyID();
                setCursor(CURSOR_WAIT);
                OutputStream output = null;
                try {
                    File file = chooser.getSelectedFile();
                    output = new FileOutputStream(file);
                    if (exportKeyDialog.optArmor) {
                        // With both armor and private selected, the secret ring is written first
                        // and the public ring follows in the same file, each inside its own
                        // armored block.
                        if (exportKeyDialog.optPrivate) {
                            PGPSecretKeyRing secretKeyRing = secretKeyStore.getSecretKeyRing(keyID);
                            OutputStream armorOut = new ArmoredOutputStream(output);
                            secretKeyRing.encode(armorOut);
                            armorOut.close();
                        }
                        PGPPublicKeyRing publicKeyRing = publicKeyStore.getPublicKeyRing(keyID);
                        if (publicKeyRing != null) {
                            // When format is anything other than OPT_COMPLETE, the ring is
                            // re-parsed from its encoded bytes into a separate ring object and
                            // trust data is cleared on that object's primary key, so the ring held
                            // in publicKeyStore is not the one modified.
                            if (exportKeyDialog.format != ExportKeyDialog.OPT_COMPLETE) {
                                byte[] buffer = publicKeyRing.getEncoded();
                                publicKeyRing = new PGPPublicKeyRing(buffer, new BcKeyFingerprintCalculator());
                                publicKeyRing = PGPPublicKeyRing.insertPublicKey(publicKeyRing, KeyMakerUtil.setTrustData(publicKeyRing.getPublicKey(), -1));
                            }
                            OutputStream armorOut = new ArmoredOutputStream(output);
                            publicKeyRing.encode(armorOut);
                            armorOut.close();
                        }
                    } else if (exportKeyDialog.optPrivate) {
                        PGPSecretKeyRing secretKeyRing = secretKeyStore.getSecretKeyRing(keyID);
                        secretKeyRing.encode(output);
                    } else {
                        PGPPublicKeyRing publicKeyRing = publicKeyStore.getPublicKeyRing(keyID);
                        if (exportKeyDialog.format != ExportKeyDialog.OPT_COMPLETE) {
                            byte[] buffer = publicKeyRing.getEncoded();
                            publicKeyRing = new PGPPublicKeyRing(buffer, new BcKeyFingerprintCalculator());
                            publicKeyRing = PGPPublicKeyRing.insertPublicKey(publicKeyRing, KeyMakerUtil.setTrustData(publicKeyRing.getPublicKey(), -1));
                        }
                        publicKeyRing.encode(output);
                    }
                    output.close();
                } catch (Exception ex) {
                    setCursor(CURSOR_DEFAULT);
                    JOptionPane.showMessageDialog(this, "Unable to export PGP key: " + ex.getMessage());
                } finally {
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException ex) {
                            // ignore
                        }
                    }
                }
                setCursor(CURSOR_DEFAULT);
            }
        }
    }

    /**
     * Import keyrings.
     */
    private void importKey() {
        //
        // select a file
        //
        JFileChooser chooser = new JFileChooser();
        // The combined filter is added last and selected, so all three keyring extensions are
        // listed by default.
        chooser.addChoosableFileFilter(new FileNameExtensionFilter("PGP files (*.pgp, *.gpg)", "pgp", "gpg"));
        chooser.addChoosableFileFilter(new FileNameExtensionFilter("Armored files (*.asc)", "asc"));
        FileNameExtensionFilter filter = new FileNameExtensionFilter("All keyring files (*.pgp, *.gpg, *.asc)", "pgp", "gpg", "asc");
        chooser.addChoosableFileFilter(filter);
        chooser.setFileFilter(filter);
        File file;
        int returnVal = chooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            file = chooser.getSelectedFile();
        } else {
            return;
        }
        setCursor(CURSOR_WAIT);
        // numberExisting counts every ring read from the file and numberAdded only the rings that
        // were new, so their difference is the number of duplicates reported at the end.
        int numberAdded = 0;
        int numberExisting = 0;
        try {
            InputStream published = new FileInputStream(file);
            try {
                //
                // assume public
                //
                PGPPublicKeyRingStore pubStore = new PGPPublicKeyRingStore(new PGPEncode(PGPEncode.Type.BINARY));
                pubStore.load(published);
                Iterator<PGPPublicKeyRing> iter = pubStore.getKeyRings();
                while (iter.hasNext()) {
                    PGPPublicKeyRing pubKeyRing = iter.next();
                    long keyID = pubKeyRing.getPublicKey().getKeyID();
                    if (!publicKeyStore.contains(keyID)) {
                        publicKeyStore.add(pubKeyRing);
                        ++numberAdded;
                    }
                    ++numberExisting;
                }
            } catch (PGPException ex) {
                // not a public keyring, tried as a secret keyring below
            } finally {
                published.close();
            }
        } catch (IOException ex) {
            setCursor(CURSOR_DEFAULT);
            JOptionPane.showMessageDialog(this, "Error reading file: " + ex.getMessage());
            return;
        }
        // The file is reopened and parsed as secret keyrings only when the public pass found no
        // rings at all.
        if (numberExisting == 0) {
            try {
                InputStream published = new FileInputStream(file);
                try {
                    PGPSecretKeyRingStore secStore = new PGPSecretKeyRingStore(new PGPEncode(PGPEncode.Type.BINARY));
                    secStore.load(published);
                    Iterator<PGPSecretKeyRing> iter = secStore.getKeyRings();
                    while (iter.hasNext()) {
                        PGPSecretKeyRing keyRing = iter.next();
                        long keyID = keyRing.getPublicKey().getKeyID();
                        //
                        // add private key
                        //
                        if (!secretKeyStore.contains(keyID)) {
                            secretKeyStore.add(keyRing);
                            ++numberAdded;
                        }
                        //
                        // add public key (if needed)
                        //
                        if (!publicKeyStore.contains(keyID)) {
                            PGPPublicKeyRing publicKeyRing = null;
                            Iterator<PGPPublicKey> publicKeys = keyRing.getPublicKeys();
                            while (publicKeys.hasNext()) {
                                PGPPublicKey key = publicKeys.next();
                                if (publicKeyRing == null) {
                                    publicKeyRing = new PGPPublicKeyRing(key.getEncoded(), new BcKeyFingerprintCalculator());
                                } else {
                                    publicKeyRing = PGPPublicKeyRing.insertPublicKey(publicKeyRing, key);
                                }
                            }
                            publicKeyStore.add(publicKeyRing);
                        }
                        ++numberExisting;
                    }
                } catch (PGPException ex) {
                    // ignore
                } finally {
                    published.close();
                }
            } catch (IOException ex) {
                setCursor(CURSOR_DEFAULT);
                JOptionPane.showMessageDialog(this, "Error reading file: " + ex.getMessage());
                return;
            }
        }
        setCursor(CURSOR_DEFAULT);
        // Files are written and the table rebuilt only when something new was added.
        if (numberAdded > 0) {
            saveKeys();
            loadTable();
        }
        // Worked example: a file with three rings, one of them new, gives numberExisting 3 and
        // numberAdded 1, so the message reports one imported and two skipped; a file that yields
        // no rings in either pass reports that nothing could be imported.
        int numberSkipped = numberExisting - numberAdded;
        if (numberExisting == 0) {
            JOptionPane.showMessageDialog(this, "Unable to import PGP keys");
        } else if (numberAdded == 0) {
            JOptionPane.showMessageDialog(this, String.format("Skipped %d duplicate PGP key(s)", numberSkipped));
        } else {
            JOptionPane.showMessageDialog(this, String.format("Imported %d PGP key(s), skipped %d duplicate PGP keys(s)", numberAdded, numberSkipped));
        }
    }

    /**
     * Create a new subkey.
     */
    private void createSubKey() {
        KeyRing selectedItem = getSelectedItem();
        // Returns without a dialog when no key row is selected, which also covers the
        // always-enabled subkey popup menu.
        if (selectedItem == null) {
            return;
        }
        CreateSubKeyDialog dialog = new CreateSubKeyDialog(this, true, keyTableModel.map, selectedItem);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        if (dialog.ok) {
            KeyRing keyRing = dialog.keyRing;
            long keyID = keyRing.getKeyID();
            setCursor(CURSOR_WAIT);
            try {
                PGPPublicKeyRing publicKeyRing = publicKeyStore.getPublicKeyRing(keyID);
                PGPSecretKeyRing secretKeyRing = secretKeyStore.getSecretKeyRing(keyID);
                // The subkey is generated before anything is removed, so a failure here, such as a
                // wrong passphrase, leaves both stores and files unchanged.
                keyGenerator.addSubKey(publicKeyRing, secretKeyRing, dialog.keySize, dialog.startDate, dialog.expireDate, dialog.password);
                // The old rings are removed and the regenerated ones from keyGenerator added in
                // their place, rather than updated in place.
                publicKeyStore.remove(publicKeyRing);
                secretKeyStore.remove(secretKeyRing);
                publicKeyRing = keyGenerator.getPublicKeyRing();
                secretKeyRing = keyGenerator.getSecretKeyRing();
                publicKeyStore.add(publicKeyRing);
                secretKeyStore.add(secretKeyRing);
                saveKeys();
                // Same reselection sequence as in signKey: capture the view row, reload the model,
                // select the row again and rebuild the panels.
                int iRow = keyTableModel.indexOf(keyRing);
                int viewRow = jTable.convertRowIndexToView(iRow);
                keyTableModel.load();
                jTable.setRowSelectionInterval(viewRow, viewRow);
                updatePanels();
            } catch (Exception ex) {
                setCursor(CURSOR_DEFAULT);
                String msg = ex.getMessage();
                String message = "Unable to create subkey: " + msg;
                // An exception message containing "checksum" is reported as a wrong passphrase;
                // any other failure shows its own message.
                if (msg != null && msg.contains("checksum")) {
                    message = "Invalid passphrase, unable to create subkey";
                }
                JOptionPane.showMessageDialog(this, message);
            }
            setCursor(CURSOR_DEFAULT);
        }
    }

    /**
     * Add a new User ID.
     */
    private void addUserID() {
        KeyRing selectedItem = getSelectedItem();
        if (selectedItem == null) {
            return;
        }
        // The ring to change comes back from the dialog; its secret key, unlocked with the
        // dialog's passphrase, is passed along with the new user ID.
        AddUserDialog dialog = new AddUserDialog(this, true, keyTableModel.map, selectedItem);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        if (dialog.ok) {
            KeyRing keyRing = dialog.keyRing;
            setCursor(CURSOR_WAIT);
            try {
                PGPPublicKey publicKey = KeyGenerator.addUserID(keyRing.getPublicKey(), dialog.userID, keyRing.getSecretKey(), dialog.password);
                // As with signing, the updated public key replaces the old one in both stores
                // before both files are written.
                publicKeyStore.updatePublicKey(publicKey);
                secretKeyStore.updatePublicKey(publicKey);
                saveKeys();
                int iRow = keyTableModel.indexOf(keyRing);
                int viewRow = jTable.convertRowIndexToView(iRow);
                keyTableModel.load();
                jTable.setRowSelectionInterval(viewRow, viewRow);
                updatePanels();
            } catch (Exception ex) {
                setCursor(CURSOR_DEFAULT);
                String msg = ex.getMessage();
                String message = "Unable to create userid: " + msg;
                // Same passphrase detection as createSubKey: a message containing "checksum" is
                // reported as an invalid passphrase.
                if (msg != null && msg.contains("checksum")) {
                    message = "Invalid passphrase, unable to create userid";
                }
                JOptionPane.showMessageDialog(this, message);
            }
            setCursor(CURSOR_DEFAULT);
        }
    }

    /**
     * Remove a userID from a key.
     */
    private void removeUserID() {
        KeyRing selectedItem = getSelectedItem();
        if (selectedItem == null) {
            return;
        }
        // Only reached from the user ID popup, which enables removal only when a row is selected
        // and more than one user ID exists; the row check is repeated here.
        int row = jTableUserID.getSelectedRow();
        if (row != -1) {
            // The user ID table is sortable, so the view row is converted before reading the
            // model.
            int modelRow = jTableUserID.convertRowIndexToModel(row);
            String userID = userIDTableModel.getUserID(modelRow);
            // The key ID comes from the user ID model built for the selected ring, and the public
            // ring is looked up with it; only the public store is searched for the ring.
            long keyID = userIDTableModel.getKeyID();
            StringBuilder sb = new StringBuilder();
            sb.append("Are you sure you want to delete this user ID?\n\n");
            sb.append(userID);
            if (JOptionPane.showConfirmDialog(this, sb.toString(), "Confirm key deletion", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                setCursor(CURSOR_WAIT);
                try {
                    PGPPublicKeyRing publicKeyRing = publicKeyStore.getPublicKeyRing(keyID);
                    // The returned key without this user ID replaces the old key in both stores
                    // before both files are written.
                    PGPPublicKey publicKey = KeyGenerator.removeUserID(publicKeyRing.getPublicKey(), userID);
                    publicKeyStore.updatePublicKey(publicKey);
                    secretKeyStore.updatePublicKey(publicKey);
                    saveKeys();
                    int iRow = keyTableModel.indexOf(selectedItem);
                    int viewRow = jTable.convertRowIndexToView(iRow);
                    keyTableModel.load();
                    jTable.setRowSelectionInterval(viewRow, viewRow);
                    updatePanels();
                } catch (Exception ex) {
                    setCursor(CURSOR_DEFAULT);
                    JOptionPane.showMessageDialog(this, "Unable to remove PGP key: " + ex.getMessage());
                }
                setCursor(CURSOR_DEFAULT);
            }
        }
    }

    /**
     * Show the settings dialog.
     */
    private void updateSettings() {
        String publicKeyRing = properties.getProperty(PROP_PUBLIC_KEY_RING);
        String secretKeyRing = properties.getProperty(PROP_SECRET_KEY_RING);
        // The dialog is seeded with the raw property values, which are null when a default
        // location is in use, and with the current flags.
        SettingsDialog dialog = new SettingsDialog(this, true, publicKeyRing, secretKeyRing, newKeyFlags);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        if (dialog.ok) {
            //
            // public keyring
            //
            if (dialog.publicKeyRing.isEmpty()) {
                properties.remove(PROP_PUBLIC_KEY_RING);
            } else {
                properties.setProperty(PROP_PUBLIC_KEY_RING, dialog.publicKeyRing);
            }
            //
            // secret keyring
            //
            if (dialog.secretKeyRing.isEmpty()) {
                properties.remove(PROP_SECRET_KEY_RING);
            } else {
                properties.setProperty(PROP_SECRET_KEY_RING, dialog.secretKeyRing);
            }
            //
            // flags
            //
            newKeyFlags = dialog.flags;
            // Settings are saved before the reload so the new paths are on disk even if reading
            // the chosen keyrings fails; the reload passes false so a failure does not reopen this
            // dialog.
            saveProperties();
            loadKeys(false);
            loadTable();
        }
    }

    /**
     * Display the KeyMaker help URL in a browser.
     */
    private void displayHelp() {
        final String url = "http://help.examplesoft.example/km5";
        boolean done = false;
        // The browser is used only when the desktop API and its browse action are both supported;
        // any failure while browsing falls through to the message below.
        if (Desktop.isDesktopSupported()) {
            Desktop desktop = Desktop.getDesktop();
            if (desktop.isSupported(Desktop.Action.BROWSE)) {
                try {
                    desktop.browse(new URI(url));
                    done = true;
                } catch (Exception ex) {
                    // ignore
                }
            }
        }
        // The fallback message shows the help address so the user can open it by hand.
        if (!done) {
            JOptionPane.showMessageDialog(this, "Unable to open on-line help. Help is available at: " + url);
        }
    }

    /**
     * Get the selected main key.
     *
     * @return the selected item.
     */
    KeyRing getSelectedItem() {
        int selRow = jTable.getSelectedRow();
        if (selRow == -1) {
            return null;
        }
        // The main table sorts its rows, so the view index must be converted before reading from
        // the model; a row number taken straight from the view would pick the wrong ring once the
        // order differs.
        selRow = jTable.convertRowIndexToModel(selRow);
        return keyTableModel.getItem(selRow);
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /*
         * Set the Nimbus look and feel
         */
        //<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
        /*
         * If Nimbus is not available, stay with the default look and feel.
         */
        try {
            // Switches to the Nimbus look and feel when it is installed; if it is not found the
            // default look and feel stays, and a failure while setting it is only logged.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(KeyMakerFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(KeyMakerFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(KeyMakerFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(KeyMakerFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        //</editor-fold>

        /*
         * Create and display the form
         */
        java.awt.EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                // The frame is created on the event dispatch thread, so its constructor, including
                // the keyring loading and any startup dialogs, runs there.
                new KeyMakerFrame().setVisible(true);
            }
        });
    }

    /**
     * Handles the keys JTable model.
     */
    class KeyTableModel extends AbstractTableModel {

        /**
         * Column order is fixed and getValueAt depends on it; loadTable sorts by column 0.
         */
        String[] colNames = {"Primary UID", "Key ID", "Type", "Algorithm", "Size", "Trust", "Validity", "Status"};
        /**
         * Holds the displayed rings in model index order; the dialogs in signKey, exportKey,
         * createSubKey and addUserID receive this same object.
         */
        KeyRingStore map = new KeyRingStore();

        /**
         * Create a KeyTable model.
         */
        KeyTableModel() {
            // Loads immediately so a new model is populated from the current stores when loadTable
            // installs it.
            load();
        }

        /* (non-Javadoc)
         * @see javax.swing.table.TableModel#getRowCount()
         */
        @Override
        public int getRowCount() {
            return map.size();
        }

        /* (non-Javadoc)
         * @see javax.swing.table.AbstractTableModel#getColumnName(int)
         */
        @Override
        public String getColumnName(int colIndex) {
            return colNames[colIndex];
        }

        /* (non-Javadoc)
         * @see javax.swing.table.TableModel#getColumnCount()
         */
        @Override
        public int getColumnCount() {
            return colNames.length;
        }

        /* (non-Javadoc)
         * @see javax.swing.table.TableModel#getValueAt(int, int)
         */
        @Override
        public Object getValueAt(int rowIndex, int colIndex) {
            String value = null;
            // A row index with no ring yields null for every column; otherwise the column number
            // selects which ring property is shown, and an unknown column also yields null.
            KeyRing keyRing = map.getByIndex(rowIndex);
            if (keyRing == null) {
                return null;
            }
            switch (colIndex) {
                case 0:
                    value = keyRing.getUserID();
                    break;

                case 1:
                    value = keyRing.getKeyIDString(false);
                    break;

                case 2:
                    value = keyRing.getType();
                    break;

                case 3:
                    value = keyRing.getAlgorithm();
                    break;

                case 4:
                    value = keyRing.getSize();
                    break;

                case 5:
                    value = keyRing.getTrust();
                    break;

                case 6:
                    value = keyRing.getValidity();
                    break;

                case 7:
                    value = keyRing.getStatus();
                    break;
            }

            return value;
        }

        /**
         * Get a keyring.
         *
         * @param index the index of the keyring.
         * @return the keyring.
         */
        public KeyRing getItem(int index) {
            return map.getByIndex(index);
        }

        /**
         * Load the KeyStore.
         */
        public void load() {
            // Rebuilds the map from both current stores and fires a full data change, which clears
            // the table selection; callers reselect a row afterwards.
            map.load(publicKeyStore, secretKeyStore);
            fireTableDataChanged();
        }

        /**
         * Return index of the KeyRing.
         *
         * @param key the keyring to locate.
         * @return the index.
         */
        public int indexOf(KeyRing key) {
            // Returns a model index; callers convert it to a view row before selecting it.
            return map.indexOf(key);
        }
    }

    /**
     * Handles the UserID JTable model.
     */
    class UserIDTableModel extends AbstractTableModel {

        /**
         * Stays 0 when the model is built without a key.
         */
        long keyID;
        ArrayList<String> list = new ArrayList<>();

        String[] colNames = {"Name", "Type"};

        /**
         * Create a UserID model.
         *
         * @param publicKey
         */
        UserIDTableModel(PGPPublicKey publicKey) {
            // A null key gives an empty table; otherwise the user IDs are copied in the key's own
            // order, so model row indexes follow that order.
            if (publicKey != null) {
                keyID = publicKey.getKeyID();
                Iterator<String> iterator = publicKey.getUserIDs();
                while (iterator.hasNext()) {
                    list.add(iterator.next());
                }
            }
        }

        /* (non-Javadoc)
         * @see javax.swing.table.TableModel#getRowCount()
         */
        @Override
        public int getRowCount() {
            return list.size();
        }

        /* (non-Javadoc)
         * @see javax.swing.table.AbstractTableModel#getColumnName(int)
         */
        @Override
        public String getColumnName(int colIndex) {
            return colNames[colIndex];
        }

        /* (non-Javadoc)
         * @see javax.swing.table.TableModel#getColumnCount()
         */
        @Override
        public int getColumnCount() {
            return colNames.length;
        }

        /* (non-Javadoc)
         * @see javax.swing.table.TableModel#getValueAt(int, int)
         */
        @Override
        public Object getValueAt(int rowIndex, int colIndex) {
            // Column 0 holds the user ID text; every other column holds the fixed label "User ID".
            if (colIndex == 0) {
                return list.get(rowIndex);
            }
            return "User ID";
        }

        /**
         * Get the associated keyID.
         *
         * @return the keyID.
         */
        public long getKeyID() {
            return keyID;
        }

        /**
         * Get the userID of a row in the model.
         *
         * @param modelRow the row.
         * @return the userID.
         */
        public String getUserID(int modelRow) {
            return list.get(modelRow);
        }
    }

    /**
     * Handles the SubKey JTable model.
     */
    class SubKeyTableModel extends AbstractTableModel {

        /**
         * Holds only subkeys, in the order supplied by the ring's iterator.
         */
        ArrayList<PGPPublicKey> list = new ArrayList<>();
        String[] colNames = {"SubkeyID", "Valid From", "Expiry Date", "Algorithm", "Size", "Status"};

        /**
         * Create a SubKey table-model.
         *
         * @param iterator the list of keys to add.
         */
        SubKeyTableModel(Iterator<PGPPublicKey> iterator) {
            if (iterator != null) {
                while (iterator.hasNext()) {
                    PGPPublicKey publicKey = iterator.next();
                    // The primary key is skipped because its details are shown on the General tab;
                    // a null iterator gives an empty table.
                    if (!publicKey.isMasterKey()) {
                        list.add(publicKey);
                    }
                }
            }
        }

        /* (non-Javadoc)
         * @see javax.swing.table.TableModel#getRowCount()
         */
        @Override
        public int getRowCount() {
            return list.size();
        }

        /* (non-Javadoc)
         * @see javax.swing.table.AbstractTableModel#getColumnName(int)
         */
        @Override
        public String getColumnName(int colIndex) {
            return colNames[colIndex];
        }

        /* (non-Javadoc)
         * @see javax.swing.table.TableModel#getColumnCount()
         */
        @Override
        public int getColumnCount() {
            return colNames.length;
        }

        /* (non-Javadoc)
         * @see javax.swing.table.TableModel#getValueAt(int, int)
         */
        @Override
        public Object getValueAt(int rowIndex, int colIndex) {
            Object value = null;
            PGPPublicKey pubKey = list.get(rowIndex);
            if (pubKey == null) {
                return null;
            }
            //
            // Calculate the expiration date if we have a validSeconds value.
            //
            Date expDate = null;
            // The expiry date is needed only by the expiry and status columns; validSeconds of 0
            // means no expiry and leaves expDate null.
            if (colIndex == 2 || colIndex == 5) {
                long validSeconds = pubKey.getValidSeconds();
                if (validSeconds > 0) {
                    // Expiry is creation time plus the valid period in milliseconds; for example
                    // validSeconds 86400 adds 86,400,000 ms, one day after creation.
                    expDate = new Date(pubKey.getCreationTime().getTime() + validSeconds * 1000);
                }
            }
            switch (colIndex) {
                case 0:
                    value = KeyMakerUtil.formatShortKeyID(pubKey.getKeyID());
                    break;

                case 1:
                    value = dateFormat.format(pubKey.getCreationTime());
                    break;

                case 2:
                    if (expDate != null) {
                        value = dateFormat.format(expDate);
                    } else {
                        value = "Never";
                    }
                    break;

                case 3:
                    value = KeyMakerUtil.getPGPAlgorithm(pubKey.getAlgorithm(), false);
                    break;

                case 4:
                    value = pubKey.getBitStrength();
                    break;

                case 5:
                    // Revocation takes precedence over expiry; a key that is neither revoked nor
                    // past its expiry leaves the status cell empty.
                    if (pubKey.isRevoked()) {
                        value = "Revoked";
                    } else if (expDate != null && expDate.getTime() < System.currentTimeMillis()) {
                        value = "Expired";
                    }
                    break;
            }
            return value;
        }
    }

    /**
     * Handles the Signature JTable model.
     */
    class SignatureTableModel extends AbstractTableModel {

        /**
         * Kept so the signer-name column can recognise signatures made by this key itself.
         */
        PGPPublicKey publicKey;
        ArrayList<SignatureData> list = new ArrayList<>();
        String[] colNames = {"Type", "Signed User ID", "Signer Name", "Signer Key ID", "Created", "Expires"};

        /**
         * Create a SignatureTable Model using a public key.
         *
         * @param publicKey the public key.
         */
        SignatureTableModel(PGPPublicKey publicKey) {
            this.publicKey = publicKey;
            if (publicKey != null) {
                // The first user ID is remembered so signatures not tied to any user ID can still
                // be shown against one.
                String firstUser = null;
                Iterator<String> userIDs = publicKey.getUserIDs();
                while (userIDs.hasNext()) {
                    String userID = userIDs.next();
                    if (firstUser == null) {
                        firstUser = userID;
                    }
                    // Signatures bound to each user ID are listed first, grouped by user ID in the
                    // key's order.
                    Iterator<PGPSignature> sigIter = publicKey.getSignaturesForID(userID);
                    while (sigIter.hasNext()) {
                        PGPSignature signature = sigIter.next();
                        list.add(new SignatureData(userID, signature));
                    }
                }
                // Then every signature on the key is checked, and those not already listed under a
                // user ID are added against the first user ID, which is null when the key has no
                // user IDs.
                Iterator<PGPSignature> sigIter = publicKey.getSignatures();
                while (sigIter.hasNext()) {
                    PGPSignature signature = sigIter.next();
                    boolean found = false;
                    for (SignatureData data : list) {
                        // Matching uses equals on the signature objects, comparing each candidate
                        // against every row collected so far.
                        if (data.signature.equals(signature)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        list.add(new SignatureData(firstUser, signature));
                    }
                }
            }
        }

        /* (non-Javadoc)
         * @see javax.swing.table.TableModel#getRowCount()
         */
        @Override
        public int getRowCount() {
            return list.size();
        }

        /* (non-Javadoc)
         * @see javax.swing.table.AbstractTableModel#getColumnName(int)
         */
        @Override
        public String getColumnName(int colIndex) {
            return colNames[colIndex];
        }

        /* (non-Javadoc)
         * @see javax.swing.table.TableModel#getColumnCount()
         */
        @Override
        public int getColumnCount() {
            return colNames.length;
        }

        /* (non-Javadoc)
         * @see javax.swing.table.TableModel#getValueAt(int, int)
         */
        @Override
        public Object getValueAt(int rowIndex, int colIndex) {
            Object value = null;
            SignatureData data = list.get(rowIndex);
            if (data == null) {
                return null;
            }
            switch (colIndex) {
                case 0:
                    value = KeyMakerUtil.getPGPAlgorithm(data.signature.getKeyAlgorithm(), false);
                    break;

                case 1:
                    value = data.userID;
                    break;

                case 2:
                    long signerID = data.signature.getKeyID();
                    // A signature made by this key itself is labelled with the key's first user
                    // ID; any other signer is looked up in the public store by key ID and shown as
                    // "Unknown" when not found.
                    if (publicKey != null && signerID == publicKey.getKeyID()) {
                        Iterator<String> iterator = publicKey.getUserIDs();
                        if (iterator != null) {
                            value = iterator.next();
                        }
                    } else {
                        value = publicKeyStore.lookupUserID(signerID);
                        if (value == null) {
                            value = "Unknown";
                        }
                    }
                    break;

                case 3:
                    value = KeyMakerUtil.formatShortKeyID(data.signature.getKeyID());
                    break;

                case 4:
                    value = dateFormat.format(data.signature.getCreationTime());
                    break;

                case 5:
                    value = "Never";
                    // Expiry is read from the hashed subpackets; a missing vector or a period of 0
                    // leaves "Never", otherwise the period is added to the creation time, for
                    // example 3600 seconds gives one hour after signing.
                    PGPSignatureSubpacketVector packetVector = data.signature.getHashedSubPackets();
                    if (packetVector != null) {
                        long validSeconds = packetVector.getSignatureExpirationTime();
                        if (validSeconds > 0) {
                            Date date = new Date(data.signature.getCreationTime().getTime() + validSeconds * 1000);
                            value = dateFormat.format(date);
                        }
                    }
                    break;
            }
            return value;
        }
    }

    /**
     * Used by SignatureTableModel.
     */
    class SignatureData {

        /**
         * Pairs a signature with the user ID it is shown against, which may be null for a key
         * without user IDs.
         */
        String userID;
        PGPSignature signature;

        /**
         * Create a signature entry.
         *
         * @param userID
         * @param signature
         */
        public SignatureData(String userID, PGPSignature signature) {
            this.userID = userID;
            this.signature = signature;
        }
    }
}
