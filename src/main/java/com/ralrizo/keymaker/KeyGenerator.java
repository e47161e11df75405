/*
 * Builds and edits OpenPGP keys with Bouncy Castle. createKeyPair supplies raw JCA key pairs from
 * per-algorithm generators cached on the instance. createPGPKey turns one of these into an RSA or
 * DSA master key, optionally adds an RSA or ElGamal encryption subkey, and stores the public and
 * secret rings that the getters return; addSubKey also replaces those two fields. The static
 * methods add or remove certifications and user IDs on a PGPPublicKey; each produces a new key
 * object and carries the trust byte across through copyTrustData. The cached generators and rings
 * are unsynchronized instance state.
 */
package com.ralrizo.keymaker;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyPacket;
import org.bouncycastle.bcpg.PublicSubkeyPacket;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ElGamalParameterSpec;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyFlags;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;
import org.bouncycastle.openpgp.operator.PBESecretKeyEncryptor;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.PGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyConverter;

public class KeyGenerator {

    /**
     * Flag set given to the master key when an encryption subkey is added; PGP_KEY_FLAG_ENCRYPTION
     * goes on every subkey this class creates.
     */
    public static final int PGP_KEY_FLAG_SIGNATURE = (PGPKeyFlags.CAN_SIGN | PGPKeyFlags.CAN_AUTHENTICATE);
    public static final int PGP_KEY_FLAG_ENCRYPTION = (PGPKeyFlags.CAN_ENCRYPT_COMMS | PGPKeyFlags.CAN_ENCRYPT_STORAGE);

    /**
     * Provider name used for the key pair generators and both key converters.
     */
    static final String PROVIDER_NAME  = BouncyCastleProvider.PROVIDER_NAME;
    /**
     * Passed as the S2K count argument to each BcPBESecretKeyEncryptorBuilder that protects secret
     * keys with the pass phrase.
     */
    static final int    PBE_S2K_ROUNDS = 181;

    // Reusable generators/pools
    protected KeyPairGenerator rsaKeyPairGenerator;
    /**
     * Size each generator was last initialized with. 0 means not yet initialized, and
     * createKeyPair re-initializes only when a request differs, so repeated calls at one size
     * reuse the same setup.
     */
    protected int              rsaKeySize = 0;
    protected KeyPairGenerator dsaKeyPairGenerator;
    /**
     * DSA generation ignores the requested size and always initializes to 1024.
     */
    protected int              dsaKeySize = 0;
    protected KeyPairGenerator elgamalKeyPairGenerator;
    protected int              elgamalKeySize = 0;
    
    /**
     * Results of the last createPGPKey or addSubKey call; null before either succeeds.
     */
    protected PGPPublicKeyRing publicKeyRing;
    protected PGPSecretKeyRing secretKeyRing;

    /**
     * Registers the Bouncy Castle provider only if none of that name is installed. Because
     * positions are 1-based, insertProviderAt with the provider count places it just ahead of the
     * currently last provider.
     */
    public KeyGenerator() {
        if (Security.getProvider(PROVIDER_NAME) == null) {
            Security.insertProviderAt(new BouncyCastleProvider(), Security.getProviders().length);
        }
    }

    //
    // Crypto Support
    //

    public KeyPair createKeyPair(int algorithm, int keySize) throws GeneralSecurityException {
        KeyPair kp = null;
        // Dispatches on the PGP algorithm constant; each branch lazily creates its generator and
        // then reuses it. For example, RSA at 2048 twice initializes once, and a following RSA
        // request at 4096 initializes again before generating.
        switch(algorithm) {
            case PGPPublicKey.RSA_GENERAL:
                if (rsaKeyPairGenerator == null) {
                    rsaKeyPairGenerator = KeyPairGenerator.getInstance("RSA", PROVIDER_NAME);
                }
                if (rsaKeySize != keySize) {
                    rsaKeySize = keySize;
                    rsaKeyPairGenerator.initialize(rsaKeySize);
                }
                kp = rsaKeyPairGenerator.generateKeyPair();
                break;
            case PGPPublicKey.DSA:
                if (dsaKeyPairGenerator == null) {
                    dsaKeyPairGenerator = KeyPairGenerator.getInstance("DSA", PROVIDER_NAME);
                }
                if (dsaKeySize != 1024) {
                    dsaKeySize = 1024;
                    dsaKeyPairGenerator.initialize(dsaKeySize);
                }
                kp = dsaKeyPairGenerator.generateKeyPair();
                break;
            case PGPPublicKey.ELGAMAL_ENCRYPT:
                if (elgamalKeyPairGenerator == null) {
                    elgamalKeyPairGenerator = KeyPairGenerator.getInstance("ELGAMAL", PROVIDER_NAME);
                }
                // ElGamal is initialized with a fixed (p, g) group per supported size instead of a
                // plain size; only 1024, 2048 and 4096 are accepted.
                if (elgamalKeySize != keySize ){
                	BigInteger p=null;
                	BigInteger g=null;
                	switch (keySize) {
	                	case 4096:
	                	{
		                     p = new BigInteger(
	                             "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD1"
	                           + "29024E088A67CC74020BBEA63B139B22514A08798E3404DD"
	                           + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245"
	                           + "E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
	                           + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3D"
	                           + "C2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F"
	                           + "83655D23DCA3AD961C62F356208552BB9ED529077096966D"
	                           + "670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
	                           + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9"
	                           + "DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
	                           + "15728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64"
	                           + "ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7"
	                           + "ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6B"
	                           + "F12FFA06D98A0864D87602733EC86A64521F2B18177B200C"
	                           + "BBE117577A615D6C770988C0BAD946E208E24FA074E5AB31"
	                           + "43DB5BFCE0FD108E4B82D120A92108011A723C12A787E6D7"
	                           + "88719A10BDBA5B2699C327186AF4E23C1A946834B6150BDA"
	                           + "2583E9CA2AD44CE8DBBBC2DB04DE8EF92E8EFC141FBECAA6"
	                           + "287C59474E6BC05D99B2964FA090C3A2233BA186515BE7ED"
	                           + "1F612970CEE2D7AFB81BDD762170481CD0069127D5B05AA9"
	                           + "93B4EA988D8FDDC186FFB7DC90A6C08F4DF435C934063199"
	                           + "FFFFFFFFFFFFFFFF",
	                           16);
	
	                     g = new BigInteger(
	                           "0000000000000000000000000000000000000000000000000000000" +
	                           "0000000000000000000000000000000000000000000000000000000" +
	                           "0002", 16);
	                		break;
	                	}
	                	case 2048:
	                	{
		                     p = new BigInteger(
	                             "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD1"
	                           + "29024E088A67CC74020BBEA63B139B22514A08798E3404DD"
	                           + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245"
	                           + "E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
	                           + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3D"
	                           + "C2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F"
	                           + "83655D23DCA3AD961C62F356208552BB9ED529077096966D"
	                           + "670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
	                           + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9"
	                           + "DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
	                           + "15728E5A8AACAA68FFFFFFFFFFFFFFFF",
	                           16);
	
	                     g = new BigInteger(
	                           "0000000000000000000000000000000000000000000000000000000" +
	                           "0000000000000000000000000000000000000000000000000000000" +
	                           "0002", 16);
	                		break;
	                	}
	                	case 1024:
	                	{
		                     p = new BigInteger(
	                             "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD1"
	                           + "29024E088A67CC74020BBEA63B139B22514A08798E3404DD"
	                           + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245"
	                           + "E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
	                           + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381"
	                           + "FFFFFFFFFFFFFFFF",
	                           16);
	
	                     g = new BigInteger(
	                           "0000000000000000000000000000000000000000000000000000000" +
	                           "0000000000000000000000000000000000000000000000000000000" +
	                           "0002", 16);
	                		break;
	                	}
	               	default:
	               		throw new IllegalArgumentException("Invalid ElGamal key size");
                	}

                    // With explicit parameters, the size of the generated key follows p rather
                    // than keySize directly.
                    ElGamalParameterSpec elParams =  new ElGamalParameterSpec(p, g);
                    elgamalKeyPairGenerator.initialize(elParams);
                    // Recorded only once the generator is set up, so a refused size is refused again.
                    elgamalKeySize = keySize;
                }
                kp = elgamalKeyPairGenerator.generateKeyPair();
                break;
            // Only RSA_GENERAL, DSA and ELGAMAL_ENCRYPT are handled; any other constant throws.
            default:
                throw new IllegalArgumentException("Invalid format: "+algorithm);
        }
        return kp;
    }
    
    //
    // PGP Support
    //

    public void createPGPKey(int algorithm, int keyStrength, int subKeyStrength, String userID, KeyPair keyPair, char[] passPhrase, Date fromDate, Date toDate, boolean masterOnly, int flags)
            throws IOException, PGPException, GeneralSecurityException {
    	// The master key signs the certifications below, so only the signing algorithms RSA and
    	// DSA are allowed here; ElGamal appears only as a subkey.
    	if (algorithm != PGPPublicKey.RSA_GENERAL && algorithm != PGPPublicKey.DSA) {
    		throw new IllegalArgumentException("Invalid format");
    	}
        // keyStrength only matters when no keyPair is supplied.
        if (keyPair == null) {
            keyPair = createKeyPair(algorithm, keyStrength);
        }

        JcaPGPKeyConverter converter = new JcaPGPKeyConverter();
        converter.setProvider(BouncyCastleProvider.PROVIDER_NAME);
        // fromDate becomes the creation time recorded for the master key and is reused for the
        // subkey.
        PGPPublicKey kp_p  = converter.getPGPPublicKey(algorithm, keyPair.getPublic(), fromDate);
        PGPPrivateKey kp_s = converter.getPGPPrivateKey(kp_p, keyPair.getPrivate());

        // Set up the master key pair
        PGPKeyPair pgpMasterKeyPair = new PGPKeyPair(kp_p, kp_s);

        BcPGPDigestCalculatorProvider sha1Calculator = new BcPGPDigestCalculatorProvider();
        PGPDigestCalculator digestCalculator = sha1Calculator.get(HashAlgorithmTags.SHA1);
        // Self-certifications are hashed with SHA-1 and signed with the master key's algorithm.
        BcPGPContentSignerBuilder signerBuilder = new BcPGPContentSignerBuilder(kp_p.getAlgorithm(), HashAlgorithmTags.SHA1);
        // Secret keys in the rings are encrypted with AES-256 under passPhrase, with the S2K using
        // the SHA-1 calculator.
        PBESecretKeyEncryptor secretKeyEncryptor = new BcPBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256, digestCalculator, PBE_S2K_ROUNDS).build(passPhrase);
        PGPSignatureSubpacketGenerator subPackets = new PGPSignatureSubpacketGenerator();
        // With masterOnly the caller's flags go on the single key; otherwise the master is limited
        // to signing and authentication, and encryption moves to the subkey.
        if (masterOnly)
        	subPackets.setKeyFlags(false, flags);
        else
        	subPackets.setKeyFlags(false, PGP_KEY_FLAG_SIGNATURE);
        // Each preference list is ordered most preferred first.
        subPackets.setPreferredCompressionAlgorithms(false, new int[] {PGPCompressedData.ZIP, PGPCompressedData.ZLIB, PGPCompressedData.BZIP2});
        subPackets.setPreferredHashAlgorithms(false, new int[] {HashAlgorithmTags.SHA256, HashAlgorithmTags.SHA384, HashAlgorithmTags.SHA512, HashAlgorithmTags.SHA1});
        subPackets.setPreferredSymmetricAlgorithms(false, new int[] {SymmetricKeyAlgorithmTags.AES_256, SymmetricKeyAlgorithmTags.AES_192, SymmetricKeyAlgorithmTags.AES_128, SymmetricKeyAlgorithmTags.CAST5, SymmetricKeyAlgorithmTags.TRIPLE_DES});

        long lifeInSeconds = 0;
        if (toDate != null) {
            // Lifetime is whole seconds from fromDate to toDate, so fromDate must be set whenever
            // toDate is; dates 30 days apart give 2,592,000. Without toDate no expiration
            // subpacket is written and the key does not expire.
            lifeInSeconds = ((toDate.getTime() - fromDate.getTime())/1000L);
            subPackets.setKeyExpirationTime(false, lifeInSeconds); // forever = 0, else max time
        }

        // The generator self-certifies userID with the master key, attaching the hashed subpackets
        // built above and no unhashed ones.
        PGPKeyRingGenerator keyRingGen = new PGPKeyRingGenerator(
                PGPSignature.DEFAULT_CERTIFICATION, pgpMasterKeyPair, userID,
                digestCalculator, subPackets.generate(), null,
                signerBuilder, secretKeyEncryptor);

        // Add an encryption subkey unless only the master key is wanted
        if (!masterOnly) {
	        // A fresh subpacket set, so the subkey binding carries only encryption flags and the
	        // lifetime, not the master's preferences.
	        subPackets = new PGPSignatureSubpacketGenerator();
	        subPackets.setKeyFlags(false, PGP_KEY_FLAG_ENCRYPTION);
	        // A zero lifetime (no toDate, or toDate equal to fromDate) adds no expiration to the
	        // subkey.
	        if (lifeInSeconds != 0)
	            subPackets.setKeyExpirationTime(false, lifeInSeconds);
	
	    	// DSA cannot encrypt, so a DSA master gets an ElGamal subkey, which limits
	    	// subKeyStrength to 1024, 2048 or 4096; an RSA master gets an RSA subkey.
	    	if (algorithm == PGPPublicKey.DSA)
	    		algorithm = PGPPublicKey.ELGAMAL_ENCRYPT;
	        KeyPair encKeyPair = createKeyPair(algorithm, subKeyStrength);
	        PGPPublicKey encKeyPair_p  = converter.getPGPPublicKey(algorithm, encKeyPair.getPublic(), fromDate);
	        PGPPrivateKey encKeyPair_s = converter.getPGPPrivateKey(encKeyPair_p, encKeyPair.getPrivate());
	        PGPKeyPair encPgpKeyPair = new PGPKeyPair(encKeyPair_p, encKeyPair_s);
	        // The ring generator signs the subkey binding with the master key.
	        keyRingGen.addSubKey(encPgpKeyPair, subPackets.generate(), null);
        }

        // Both rings come from the same generator, so they hold the same master key and subkey.
        publicKeyRing = keyRingGen.generatePublicKeyRing();
        // Implicit trust on the new master key
        publicKeyRing = PGPPublicKeyRing.insertPublicKey(publicKeyRing, KeyMakerUtil.setTrustData(publicKeyRing.getPublicKey(), PGPTrust.PGP_TRUST_IMPLICIT));
        secretKeyRing = keyRingGen.generateSecretKeyRing();
        secretKeyRing = PGPSecretKeyRing.insertSecretKey(secretKeyRing, PGPSecretKey.replacePublicKey(secretKeyRing.getSecretKey(), KeyMakerUtil.setTrustData(secretKeyRing.getPublicKey(), PGPTrust.PGP_TRUST_IMPLICIT)));
    }
    
    public PGPPublicKeyRing getPublicKeyRing() {
    	return publicKeyRing;
    }

    public PGPSecretKeyRing getSecretKeyRing() {
    	return secretKeyRing;
    }

    public void addSubKey(PGPPublicKeyRing inPublicKeyRing, PGPSecretKeyRing inSecretKeyRing, int keyStrength, Date fromDate, Date toDate, char[] passPhrase)
    		throws GeneralSecurityException, IOException, PGPException {
    	// Without fromDate, now is the subkey's creation time and the base for its expiry.
    	if (fromDate == null)
    		fromDate = new Date();

    	PGPDigestCalculatorProvider sha1Calculator = new BcPGPDigestCalculatorProvider();    	
    	PGPPublicKey pgpMasterKey = inSecretKeyRing.getPublicKey();
    	// passPhrase must unlock the master secret key; the same pass phrase then encrypts the new
    	// subkey.
    	PGPPrivateKey masterPrivateKey = inSecretKeyRing.getSecretKey().extractPrivateKey(
    			new BcPBESecretKeyDecryptorBuilder(sha1Calculator).build(passPhrase));
    	
    	// The subkey algorithm follows the master: ElGamal for DSA, RSA otherwise, sized by
    	// keyStrength.
    	int algorithm = PGPPublicKey.RSA_GENERAL;
        if (pgpMasterKey.getAlgorithm() == PGPPublicKey.DSA)
	        algorithm = PGPPublicKey.ELGAMAL_ENCRYPT;
	    KeyPair encKeyPair = createKeyPair(algorithm, keyStrength);
	    
	    JcaPGPKeyConverter converter = new JcaPGPKeyConverter();
        converter.setProvider(BouncyCastleProvider.PROVIDER_NAME);
	    PGPPublicKey pgpSubKey = converter.getPGPPublicKey(algorithm, encKeyPair.getPublic(), fromDate);
	    PGPPrivateKey subPrivateKey = converter.getPGPPrivateKey(pgpSubKey, encKeyPair.getPrivate());
	
	    PGPSignatureGenerator sGen = new PGPSignatureGenerator(
	            new BcPGPContentSignerBuilder(pgpMasterKey.getAlgorithm(), HashAlgorithmTags.SHA1));
	    // The master private key makes a SUBKEY_BINDING certification over the new subkey.
	    sGen.init(PGPSignature.SUBKEY_BINDING, masterPrivateKey);
	
	    PGPSignatureSubpacketGenerator subPackets = new PGPSignatureSubpacketGenerator();
        subPackets.setKeyFlags(false, PGP_KEY_FLAG_ENCRYPTION);
        // Expiry is seconds from fromDate to toDate; without toDate the subkey does not expire.
        if (toDate != null)
        	subPackets.setKeyExpirationTime(false, ((toDate.getTime() - fromDate.getTime())/1000L));
        sGen.setHashedSubpackets(subPackets.generate());
        sGen.setUnhashedSubpackets(null);
	
	    List<PGPSignature> subSignatures = new ArrayList<PGPSignature>();
	    subSignatures.add(sGen.generateCertification(pgpMasterKey, pgpSubKey));
	
	    PBESecretKeyEncryptor secretKeyEncryptor = new BcPBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256, sha1Calculator.get(HashAlgorithmTags.SHA1), PBE_S2K_ROUNDS).build(passPhrase);
	    PublicKeyPacket pkp = pgpSubKey.getPublicKeyPacket();
	    // Rebuilding the packet as a PublicSubkeyPacket with the same algorithm, time and key
	    // material marks the key as a subkey before it is inserted into the rings.
	    pkp = new PublicSubkeyPacket(pkp.getAlgorithm(), pkp.getTime(), pkp.getKey());
	    // The public subkey is built with the binding signature as its signature list.
	    PGPPublicKey cpk = PGPPublicKey.addCertification(new PGPPublicKey(pkp, new BcKeyFingerprintCalculator()), subSignatures.get(0));
	    PGPSecretKey csk = new PGPSecretKey(subPrivateKey, cpk, sha1Calculator.get(HashAlgorithmTags.SHA1), false, secretKeyEncryptor);
	
	    // The rings returned by insertion are read back from their own encoding, so that the new
	    // key is a real subkey with its binding signature, and stored in the fields, where the
	    // getters expose them.
	    publicKeyRing = new PGPPublicKeyRing(PGPPublicKeyRing.insertPublicKey(inPublicKeyRing, cpk).getEncoded(), new BcKeyFingerprintCalculator());
	    secretKeyRing = new PGPSecretKeyRing(PGPSecretKeyRing.insertSecretKey(inSecretKeyRing, csk).getEncoded(), new BcKeyFingerprintCalculator());
    }

    // 
    // Adds a 3rd party signature to the publicKey from the privateKey
    //
    public static PGPPublicKey addSignature(PGPPublicKey pgpPK, PGPSecretKey pgpSK, char[] passPhrase, Date fromDate, Date toDate, boolean exportable)
    	throws PGPException, SignatureException, IOException {
    	// Signature creation time defaults to now.
    	if (fromDate == null)
    		fromDate = new Date();

        BcPGPDigestCalculatorProvider sha1Calculator = new BcPGPDigestCalculatorProvider();
        // Unlocks the signer's private key with passPhrase.
        PGPPrivateKey pgpPrivateKey = pgpSK.extractPrivateKey(
                new BcPBESecretKeyDecryptorBuilder(sha1Calculator).build(passPhrase));

        PGPSignatureGenerator sigGen = new PGPSignatureGenerator(
                new BcPGPContentSignerBuilder(pgpSK.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA1));
        sigGen.init(PGPSignature.DEFAULT_CERTIFICATION, pgpPrivateKey);

        PGPSignatureSubpacketGenerator subPackets = new PGPSignatureSubpacketGenerator();
        subPackets.setSignatureCreationTime(false, fromDate);
        // Expiration is written only when toDate is later than fromDate, so one hour later gives
        // 3600 seconds; otherwise the signature never expires.
        if (toDate != null && toDate.after(fromDate))
        	subPackets.setSignatureExpirationTime(false, ((toDate.getTime() - fromDate.getTime())/1000L));
        // The exportable subpacket is always written, false marking a local signature.
        subPackets.setExportable(false, exportable);
        sigGen.setHashedSubpackets(subPackets.generate());

        // Counts new certifications so an unchanged key can be reported.
        int added = 0;
        @SuppressWarnings("unchecked")
        Iterator<String> it = pgpPK.getUserIDs();
        // Each user ID without a signature from pgpSK's key ID gets one certification, so a second
        // identical call adds nothing.
        while (it.hasNext()) {
            String uid = it.next();
            boolean found = false;
        	@SuppressWarnings("unchecked")
            Iterator<PGPSignature> sit = pgpPK.getSignaturesForID(uid);
            while (sit.hasNext()) {
                PGPSignature s0 = sit.next();
                if (s0.getKeyID() == pgpSK.getKeyID()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                PGPSignature sig = sigGen.generateCertification(uid, pgpPK);
                PGPPublicKey newPK = PGPPublicKey.addCertification(pgpPK, uid, sig);
                newPK = copyTrustData(pgpPK, newPK);
                // Later certifications are added to the updated key, so all of them accumulate in
                // the result.
                pgpPK = newPK;
                added++;
            }
        }

        // null tells the caller that no user ID needed a signature, which includes a key with no
        // user IDs.
        if (added == 0)
        	return null;
        return pgpPK;
    }
    
    /**
     * Removes every signature on the key issued by keyID and returns the resulting key, or pgpPK
     * itself if none match.
     */
    public static PGPPublicKey removeSignature(PGPPublicKey pgpPK, long keyID) throws IOException {
    	@SuppressWarnings("unchecked")
		Iterator<PGPSignature> sIt = pgpPK.getSignatures();
    	while (sIt.hasNext()) {
    		PGPSignature sig = sIt.next();
    		if (sig.getKeyID() == keyID) {
    			PGPPublicKey newPK = PGPPublicKey.removeCertification(pgpPK, sig);
    			newPK = copyTrustData(pgpPK, newPK);
    			pgpPK = newPK;
    			// The iterator belonged to the previous key object, so scanning restarts on the
    			// new one; the loop ends when a pass finds no further match. Two matching
    			// signatures cost two removals and two restarts.
    			sIt = pgpPK.getSignatures();
    		}
    	}
    	return pgpPK;
    }

    /**
     * Self-certifies a new user ID and returns the new key. pgpSK is unlocked with passPhrase, and
     * the signer is built with pgpPK's algorithm, so pgpSK needs a key of that algorithm.
     */
    public static PGPPublicKey addUserID(PGPPublicKey pgpPK, String userID, PGPSecretKey pgpSK, char[] passPhrase) 
    	throws PGPException, SignatureException, IOException {
        BcPGPDigestCalculatorProvider sha1Calculator = new BcPGPDigestCalculatorProvider();
        PGPPrivateKey pgpPrivateKey = pgpSK.extractPrivateKey(
                        new BcPBESecretKeyDecryptorBuilder(sha1Calculator).build(passPhrase));

        PGPSignatureGenerator sigGen = new PGPSignatureGenerator(
                new BcPGPContentSignerBuilder(pgpPK.getAlgorithm(), HashAlgorithmTags.SHA1));
        sigGen.init(PGPSignature.DEFAULT_CERTIFICATION, pgpPrivateKey);
        PGPSignatureSubpacketGenerator subPackets = new PGPSignatureSubpacketGenerator();

        @SuppressWarnings("unchecked")
        Iterator<PGPSignature> it = pgpPK.getSignatures();
        // Copies key flags and preference lists from the first self-signature that has hashed
        // subpackets, so the new user ID advertises the same settings; flags of 0 and absent lists
        // are not copied.
        while (it.hasNext()) {
        	// Should get some self signature
        	PGPSignature sig = it.next();
        	if (pgpPK.getKeyID() == sig.getKeyID()) {
        		PGPSignatureSubpacketVector sv = sig.getHashedSubPackets();
        		if (sv == null)
        			continue;
        		int i = sv.getKeyFlags();
        		if (i != 0)
        			subPackets.setKeyFlags(false, i);
        		int[] iArray = sv.getPreferredCompressionAlgorithms();
        		if (iArray != null)
        			subPackets.setPreferredCompressionAlgorithms(false, iArray);
        		iArray = sv.getPreferredHashAlgorithms();
        		if (iArray != null)
        			subPackets.setPreferredHashAlgorithms(false, iArray);
        		iArray = sv.getPreferredSymmetricAlgorithms();
        		if (iArray != null)
        			subPackets.setPreferredSymmetricAlgorithms(false, iArray);
        		break;
        	}
        }

        // A positive validity period is repeated as the key expiration; 0 means the key has no
        // expiry, and none is written.
        long keyExpiry = pgpPK.getValidSeconds();
        if (keyExpiry > 0L)
        	subPackets.setKeyExpirationTime(false, keyExpiry);
        sigGen.setHashedSubpackets(subPackets.generate());

        PGPSignature sig = sigGen.generateCertification(userID, pgpPK);
        PGPPublicKey newPK = PGPPublicKey.addCertification(pgpPK, userID, sig);
    	newPK = copyTrustData(pgpPK, newPK);
        return newPK;
    }

    /**
     * Drops userID together with its certifications and keeps the old trust byte on the returned
     * key.
     */
    public static PGPPublicKey removeUserID(PGPPublicKey pgpPK, String userID) throws IOException {
        PGPPublicKey newPK = PGPPublicKey.removeCertification(pgpPK, userID);
        newPK = copyTrustData(pgpPK, newPK);
    	return newPK;
    }

    /**
     * Carries only the first trust byte over; masking with 0xFF keeps it unsigned, so byte 0x87 is
     * passed as 135 instead of -121. A key without trust data leaves newPK untouched.
     */
    public static PGPPublicKey copyTrustData(PGPPublicKey oldPK, PGPPublicKey newPK) throws IOException {
    	byte[] trustData = oldPK.getTrustData();
    	if (trustData != null) {
    		newPK = KeyMakerUtil.setTrustData(newPK, trustData[0] & 0xFF);
    	}
    	return newPK;
    }

}
