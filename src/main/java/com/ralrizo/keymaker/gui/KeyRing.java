/*
 * Wraps one OpenPGP key ring, public or secret, as a single entry for a key list. It turns the
 * ring's master public key into display strings: user ID, short or long key ID, algorithm, size,
 * trust, validity, status, dates, preferred ciphers and fingerprint. A ring built from a public
 * ring can later gain a matching secret ring through the secretKeyRing field, which KeyRingStore
 * sets when it pairs the two. From then on getType, isSecret and getSecretKey report a key pair.
 */
package com.ralrizo.keymaker.gui;

import com.ralrizo.keymaker.KeyMakerUtil;
import com.ralrizo.keymaker.PGPTrust;

import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;

//
// KeyRing
//
// This is an aggregator for the PGPPublicKeyRing and PGPSecretKeyRing classes.
// This is here so we can aggregate the public and private keys
// for display of "Key Pairs".
class KeyRing {
	/**
	 * Each constructor sets one of the two rings; both are set only after KeyRingStore attaches a
	 * secret ring to an entry built from a public ring.
	 */
	protected PGPPublicKeyRing publicKeyRing;
	protected PGPSecretKeyRing secretKeyRing;
	protected PGPPublicKey publicKey;
	/**
	 * Cached result of toString, built on the first call and never refreshed afterwards.
	 */
	protected String name;


	//
	// KeyRing
	//
	public KeyRing(PGPPublicKeyRing keyRing) {
		publicKeyRing = keyRing;
		// getPublicKey on a ring returns its master key, so every getter below describes the
		// master key rather than any subkey.
		publicKey = publicKeyRing.getPublicKey();
	}

	//
	// KeyRing
	//
	public KeyRing(PGPSecretKeyRing keyRing) {
		secretKeyRing = keyRing;
		publicKey = secretKeyRing.getPublicKey();
	}

	//
	// toString
	//
	@Override
	public String toString() {
		// If the key has no user ID, getUserID gives null and StringBuilder appends the text
		// "null" before the short key ID.
		if( name == null ) {
			StringBuilder sb = new StringBuilder();
			sb.append( getUserID() );
			sb.append( " " );
			sb.append( getKeyIDString( false ) );
			name = sb.toString();
		}
		return name;
	}

	//
	// getUserID
	//
	public String getUserID() {
		// Only the first user ID is used, so a key with several IDs shows just that one.
		Iterator ids = publicKey.getUserIDs();
		if (ids != null && ids.hasNext()) {
			return (String)ids.next();
		}
		return null;
	}

	//
	// getPublicKey
	//
	public PGPPublicKey getPublicKey() {
		return publicKey;
	}

	//
	// getSecretKey
	//
	public PGPSecretKey getSecretKey() {
		PGPSecretKey secretKey = null;
		if( secretKeyRing != null ) {
			secretKey = secretKeyRing.getSecretKey();
		}
		return secretKey;
	}

	//
	// getKeyID
	//
	public long getKeyID() {
		return publicKey.getKeyID();
	}

	//
	// getKeyIDString
	//
	public String getKeyIDString( boolean longKeyID ) {
		long id = getKeyID();
		if ( longKeyID ) {
			return KeyMakerUtil.formatKeyIDDetail( id );
		}
		return KeyMakerUtil.formatShortKeyID( id );
	}

	//
	// getAlgorithm
	//
	public String getAlgorithm() {
		int alg = publicKey.getAlgorithm();
		return KeyMakerUtil.getPGPAlgorithm( alg, false );
	}

	//
	// getType
	//
	public String getType() {
		// Key rings that have a secret ring are key pairs
		if( secretKeyRing != null ) {
			return "Key Pair";
		} 
		return "Public Key";
	}

	//
	// getSize
	//
	public String getSize() {
		return "" + publicKey.getBitStrength();
	}

	//
	// getTrust
	//
	public String getTrust() {
		return KeyMakerUtil.getPGPTrust( publicKey );
	}

	//
	// getValidity
	//
	public String getValidity() {
		String result = "Valid";
		// Checks run in a fixed order (revoked, expired, then trust data), and the first one that
		// fails gives "Invalid". Missing trust data also counts as invalid here, while getStatus
		// reports that case as "".
		if( publicKey.isRevoked() ) {
			return "Invalid";
		}
		else {
			Date expirationTime = getExpirationTime();
			if( expirationTime != null && 
					( expirationTime.getTime() < System.currentTimeMillis() ) ) {
				return "Invalid";
			}
			else {
				byte[] td = publicKey.getTrustData();
				if( td == null ) {
					return "Invalid";
				}
				else if( ( td[0] & PGPTrust.PGP_TRUST_DISABLE ) > 0 ) {
					return "Invalid";
				}
			}
		}
		return result;
	}

	//
	// getStatus
	//
	public String getStatus() {
		// An empty result means none of revoked, expired or the disable trust bit applies;
		// revocation wins over expiry, and expiry wins over the trust bit.
		String result = "";
		if( publicKey.isRevoked() ) {
			return "Revoked";
		}
		else {
			Date expirationTime = getExpirationTime();
			if( expirationTime != null && 
					( expirationTime.getTime() < System.currentTimeMillis() ) ) {
				return "Expired";
			}
			else {
				byte[] td = publicKey.getTrustData();
				if( td != null && ( ( td[0] & PGPTrust.PGP_TRUST_DISABLE ) > 0 ) ) {
					return "Disabled";
				}
			}
		}
		return result;
	}

	//
	// getCreationTime
	//
	public Date getCreationTime() {
		return publicKey.getCreationTime();
	}

	//
	// getExpirationTime
	//
	public Date getExpirationTime() {
		// Zero valid seconds means no expiry, so null is returned. Otherwise the seconds are
		// scaled to milliseconds and added to the creation time: a key created at 1,000,000 ms
		// with 86,400 valid seconds expires at 87,400,000 ms.
		long validTime = publicKey.getValidSeconds();
		if( validTime == 0L ) {
			return null;
		}
		else {
			long expirationTime = 
					publicKey.getCreationTime().getTime() + ( validTime * 1000L );
			return new Date( expirationTime );
		}
	}

	//
	// getPreferredSymmetricCipher
	//
	public String getPreferredSymmetricCipher() {
		StringBuilder cipherNames = new StringBuilder();

		// Signatures are scanned in the order the key returns them. Only the first one whose
		// hashed subpackets carry a preference list is used, and done stops the loop there. A list
		// of AES_256 then CAST5 yields "AES-256, CAST5".
		Iterator iter = publicKey.getSignatures();
		boolean done = false;
		while( iter.hasNext() && !done ) {
			PGPSignature sig = (PGPSignature)iter.next();
			PGPSignatureSubpacketVector hashedSubPackets = sig.getHashedSubPackets();
			if( hashedSubPackets != null ) {
				int[] prefs = hashedSubPackets.getPreferredSymmetricAlgorithms();
				if( prefs != null ) {
					for( int i = 0; i < prefs.length; ++i ) {
						if( i > 0 ) {
							cipherNames.append( ", " );
						}
						cipherNames.append( getSymmetricKeyAlgorithmName( prefs[i] ) );
					}
					done = true;
				}
			}
		}

		// Use default
		if( cipherNames.length() == 0 ){
			// An empty preference list, or no signature carrying one, leaves the builder empty; id
			// 0 (NULL) then maps to "IDEA".
			cipherNames.append( getSymmetricKeyAlgorithmName( SymmetricKeyAlgorithmTags.NULL ) );
		}

		return cipherNames.toString();
	}

	//
	// getSymmetricKeyAlgorithmName
	//
	public static String getSymmetricKeyAlgorithmName( int id ) {
		String name = null;
		// Ids not listed here, including other defined tags, give "Unknown", so the result is
		// never null.
		switch( id ) {
			case SymmetricKeyAlgorithmTags.AES_128:
				name = "AES-128";
				break;

			case SymmetricKeyAlgorithmTags.AES_192:
				name = "AES-192";
				break;

			case SymmetricKeyAlgorithmTags.AES_256:
				name = "AES-256";
				break;

			case SymmetricKeyAlgorithmTags.BLOWFISH:
				name = "Blowfish";
				break;

			case SymmetricKeyAlgorithmTags.CAST5:
				name = "CAST5";
				break;

			case SymmetricKeyAlgorithmTags.DES:
				name = "DES";
				break;

			// No algorithm given means IDEA
			case SymmetricKeyAlgorithmTags.NULL:
			case SymmetricKeyAlgorithmTags.IDEA:
				name = "IDEA";
				break;

			case SymmetricKeyAlgorithmTags.SAFER:
				name = "SAFER";
				break;

			case SymmetricKeyAlgorithmTags.TRIPLE_DES:
				name = "3DES";
				break;

			case SymmetricKeyAlgorithmTags.TWOFISH:
				name = "TwoFish";
				break;

			default:
				name = "Unknown";
				break;
		}
		return name;
	}

	//
	// getFingerprint
	//
	public String getFingerprint() {
		return KeyMakerUtil.toHexString( publicKey.getFingerprint() );
	}

	//
	// isSecret
	//
	public boolean isSecret()
	{
		return( secretKeyRing != null );
	}

	//
	// getPublicKeys
	//
	public Iterator<PGPPublicKey> getPublicKeys() {
		Iterator<PGPPublicKey> result = null;
		// When both rings are set, the public ring is used.
		if( publicKeyRing != null ) {
			result = publicKeyRing.getPublicKeys();
		}
		else if( secretKeyRing != null ) {
			result = secretKeyRing.getPublicKeys();
		}
		return result;
	}
}
