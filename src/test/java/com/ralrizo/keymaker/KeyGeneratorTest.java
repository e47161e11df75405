/*
 * The key jobs of the frame (create key pair, create subkey, add and remove a user ID, sign and
 * unsign a key) through KeyGenerator and the stores, each saved to a file and read back.
 */
package com.ralrizo.keymaker;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job's result is saved to files in the temp directory and loaded back before most checks.
 * This way the assertions read what the stores wrote, not the objects passed in.
 */
public class KeyGeneratorTest
{
  @TempDir
  File dir;

  private PGPPublicKeyRingStore publicStore = new PGPPublicKeyRingStore( new PGPEncode( PGPEncode.Type.BINARY ) );
  private PGPSecretKeyRingStore secretStore = new PGPSecretKeyRingStore( new PGPEncode( PGPEncode.Type.BINARY ) );

  /**
   * The returned stores replace the fields, so every lookup after a call goes to the reloaded
   * data. Rings added before the call survive only if saving and loading keep them.
   */
  private void reload()
    throws Exception
  {
    publicStore = TestKeys.reload( publicStore, new File( dir, "pubring.pkr" ) );
    secretStore = TestKeys.reload( secretStore, new File( dir, "secring.skr" ) );
  }

  /**
   * Keys are collected in ring order. The tests take index 0 as the master key and index 1 as the
   * subkey.
   */
  private static List<PGPPublicKey> keys( PGPPublicKeyRing ring )
  {
    List<PGPPublicKey> list = new ArrayList<PGPPublicKey>();
    ring.getPublicKeys().forEachRemaining( list::add );
    return list;
  }

  /**
   * User IDs are kept in the key's order, which lets the tests compare whole lists, including
   * order, after adding or removing an ID.
   */
  private static List<String> userIDs( PGPPublicKey key )
  {
    List<String> list = new ArrayList<String>();
    key.getUserIDs().forEachRemaining( list::add );
    return list;
  }

  /**
   * Extracting the private key only succeeds with the right passphrase, otherwise it throws
   * PGPException. The extracted key is discarded, because the call serves purely as a check.
   */
  private static void unlock( PGPSecretKey key, char[] passphrase )
    throws PGPException
  {
    key.extractPrivateKey( new BcPBESecretKeyDecryptorBuilder( new BcPGPDigestCalculatorProvider() ).build( passphrase ) );
  }

  @Test
  public void createdKeyPairsKeepTrustAndSubkeyAfterReload()
    throws Exception
  {
    // One RSA ring comes from the shared helper and one DSA ring is made directly, so both
    // creation paths go through the same save-and-reload checks.
    KeyGenerator rsa = TestKeys.create( "RSA <rsa@example.org>", false );
    KeyGenerator dsa = new KeyGenerator();
    dsa.createPGPKey( PGPPublicKey.DSA, 0, 1024, "DSA <dsa@example.org>", null, TestKeys.PASSPHRASE, new Date(),
                      null, false, 46 );
    for( KeyGenerator generator : new KeyGenerator[] { rsa, dsa } )
    {
      publicStore.add( generator.getPublicKeyRing() );
      secretStore.add( generator.getSecretKeyRing() );
    }
    reload();

    long rsaID = rsa.getPublicKeyRing().getPublicKey().getKeyID();
    long dsaID = dsa.getPublicKeyRing().getPublicKey().getKeyID();
    // After reload, both master keys carry the same first trust byte in the public and secret
    // stores, and getPGPTrust reports it as "Implicit".
    for( long keyID : new long[] { rsaID, dsaID } )
    {
      assertEquals( 135, publicStore.getPublicKeyRing( keyID ).getPublicKey().getTrustData()[0] & 0xFF );
      assertEquals( 135, secretStore.getSecretKeyRing( keyID ).getPublicKey().getTrustData()[0] & 0xFF );
      assertEquals( "Implicit", KeyMakerUtil.getPGPTrust( publicStore.getPublicKeyRing( keyID ).getPublicKey() ) );
    }
    // The DSA ring is checked to hold a DSA master key followed by an ElGamal encryption subkey.
    List<PGPPublicKey> dsaKeys = keys( publicStore.getPublicKeyRing( dsaID ) );
    assertEquals( PGPPublicKey.DSA, dsaKeys.get( 0 ).getAlgorithm() );
    assertEquals( PGPPublicKey.ELGAMAL_ENCRYPT, dsaKeys.get( 1 ).getAlgorithm() );
    assertEquals( "RSA <rsa@example.org>", publicStore.lookupUserID( rsaID ) );
    // The reloaded DSA secret master key must still unlock with the passphrase it was created
    // with.
    unlock( secretStore.getSecretKeyRing( dsaID ).getSecretKey(), TestKeys.PASSPHRASE );
    // The ElGamal size 3072 is refused with IllegalArgumentException. Calling twice checks that
    // the first refusal does not change the outcome of the next call.
    for( int attempt = 0; attempt < 2; attempt++ )
    {
      assertThrows( IllegalArgumentException.class, () -> dsa.createKeyPair( PGPPublicKey.ELGAMAL_ENCRYPT, 3072 ) );
    }
  }

  @Test
  public void addedSubKeyIsBoundAndUnlocksAfterReload()
    throws Exception
  {
    KeyGenerator generator = TestKeys.create( "Sub <sub@example.org>", true );
    PGPPublicKeyRing publicRing = generator.getPublicKeyRing();
    // The subkey is added with the same passphrase that protects the master key. publicRing keeps
    // the ring from before the call, and it is read later only for its master key ID, which does
    // not change.
    generator.addSubKey( publicRing, generator.getSecretKeyRing(), 1024, null, null, TestKeys.PASSPHRASE );
    // The rings as addSubKey leaves them, before any save, as the frame's Subkeys tab reads them.
    PGPPublicKey fresh = keys( generator.getPublicKeyRing() ).get( 1 );
    // Both the public ring and the secret ring's copy of the new subkey must already be unrevoked
    // and carry a subkey binding as their first key signature.
    for( PGPPublicKey key : new PGPPublicKey[] { fresh,
        generator.getSecretKeyRing().getSecretKey( fresh.getKeyID() ).getPublicKey() } )
    {
      assertFalse( key.isRevoked() );
      assertEquals( PGPSignature.SUBKEY_BINDING, key.getKeySignatures().next().getSignatureType() );
    }
    publicStore.add( generator.getPublicKeyRing() );
    secretStore.add( generator.getSecretKeyRing() );
    reload();

    long keyID = publicRing.getPublicKey().getKeyID();
    List<PGPPublicKey> loaded = keys( publicStore.getPublicKeyRing( keyID ) );
    assertEquals( 2, loaded.size() );
    PGPPublicKey master = loaded.get( 0 );
    PGPPublicKey subKey = loaded.get( 1 );
    assertFalse( subKey.isMasterKey() );
    assertEquals( 135, master.getTrustData()[0] & 0xFF );
    PGPSignature binding = subKey.getSignatures().next();
    assertEquals( PGPSignature.SUBKEY_BINDING, binding.getSignatureType() );
    // The binding is checked against the master key over the master and subkey pair, so a subkey
    // signed by anything else would fail here.
    binding.init( new BcPGPContentVerifierBuilderProvider(), master );
    assertTrue( binding.verifyCertification( master, subKey ) );
    PGPSecretKeyRing secretRing = secretStore.getSecretKeyRing( keyID );
    // The reloaded secret subkey must unlock with the same passphrase.
    unlock( secretRing.getSecretKey( subKey.getKeyID() ), TestKeys.PASSPHRASE );
  }

  @Test
  public void userIDAddedAndRemovedInBothStores()
    throws Exception
  {
    KeyGenerator generator = TestKeys.create( "First <first@example.org>", false );
    publicStore.add( generator.getPublicKeyRing() );
    secretStore.add( generator.getSecretKeyRing() );
    long keyID = generator.getPublicKeyRing().getPublicKey().getKeyID();

    // Adding the ID needs the secret master key and passphrase. The result is a new public key
    // that still has to be put into each store.
    PGPPublicKey added = KeyGenerator.addUserID( publicStore.getPublicKeyRing( keyID ).getPublicKey(),
                                                 "Second <second@example.org>",
                                                 secretStore.getSecretKeyRing( keyID ).getSecretKey(),
                                                 TestKeys.PASSPHRASE );
    // The update returns true in both stores that hold the ring. An empty store has no ring for
    // the key and returns false.
    assertTrue( publicStore.updatePublicKey( added ) );
    assertTrue( secretStore.updatePublicKey( added ) );
    assertFalse( new PGPSecretKeyRingStore( new PGPEncode( PGPEncode.Type.BINARY ) ).updatePublicKey( added ) );
    reload();
    PGPPublicKey key = publicStore.getPublicKeyRing( keyID ).getPublicKey();
    assertEquals( List.of( "First <first@example.org>", "Second <second@example.org>" ), userIDs( key ) );
    assertEquals( 2, userIDs( secretStore.getSecretKeyRing( keyID ).getPublicKey() ).size() );
    // The new ID's certification verifies with the key's own public key, so it is a
    // self-signature.
    PGPSignature certification = key.getSignaturesForID( "Second <second@example.org>" ).next();
    certification.init( new BcPGPContentVerifierBuilderProvider(), key );
    assertTrue( certification.verifyCertification( "Second <second@example.org>", key ) );

    // Removing an ID needs no secret key. The result is again written into both stores, and the
    // trust byte must survive the change.
    PGPPublicKey removed = KeyGenerator.removeUserID( key, "First <first@example.org>" );
    publicStore.updatePublicKey( removed );
    secretStore.updatePublicKey( removed );
    reload();
    key = publicStore.getPublicKeyRing( keyID ).getPublicKey();
    assertEquals( List.of( "Second <second@example.org>" ), userIDs( key ) );
    assertEquals( List.of( "Second <second@example.org>" ),
                  userIDs( secretStore.getSecretKeyRing( keyID ).getPublicKey() ) );
    assertEquals( 135, key.getTrustData()[0] & 0xFF );
  }

  @Test
  public void signaturesAddedOnceAndRemoved()
    throws Exception
  {
    KeyGenerator signee = TestKeys.create( "Signee <signee@example.org>", true );
    PGPSecretKey signer = TestKeys.create( "Signer <signer@example.org>", true ).getSecretKeyRing().getSecretKey();
    PGPPublicKey key = signee.getPublicKeyRing().getPublicKey();
    // The expiry is one day ahead (86400000 ms), so the signature is still valid when verified.
    Date expiry = new Date( System.currentTimeMillis() + 86400000L );

    // This is an exportable signature with an expiry.
    PGPPublicKey exported = KeyGenerator.addSignature( key, signer, TestKeys.PASSPHRASE, null, expiry, true );
    // A second signature by the same signer yields null instead of a duplicate, whatever the
    // options.
    assertNull( KeyGenerator.addSignature( exported, signer, TestKeys.PASSPHRASE, null, null, true ) );
    publicStore.add( signee.getPublicKeyRing() );
    publicStore.updatePublicKey( exported );
    publicStore = TestKeys.reload( publicStore, new File( dir, "pubring.pkr" ) );
    PGPPublicKey loaded = publicStore.getPublicKeyRing( key.getKeyID() ).getPublicKey();
    PGPSignature signature = signatureBy( loaded, signer.getKeyID() );
    // After reload the hashed subpackets still mark the signature exportable and hold a positive
    // expiration time.
    assertTrue( signature.getHashedSubPackets().isExportable() );
    assertTrue( signature.getHashedSubPackets().getSignatureExpirationTime() > 0 );
    signature.init( new BcPGPContentVerifierBuilderProvider(), signer.getPublicKey() );
    assertTrue( signature.verifyCertification( "Signee <signee@example.org>", loaded ) );
    assertEquals( 135, loaded.getTrustData()[0] & 0xFF );

    // Only the signer's signature is removed. The key's own self-signature, issued under its own
    // key ID, stays, as does the trust byte.
    PGPPublicKey unsigned = KeyGenerator.removeSignature( loaded, signer.getKeyID() );
    assertNull( signatureBy( unsigned, signer.getKeyID() ) );
    assertNotNull( signatureBy( unsigned, key.getKeyID() ) );
    assertEquals( 135, unsigned.getTrustData()[0] & 0xFF );

    // Signing again after removal is allowed. Passing false gives a signature marked
    // non-exportable.
    PGPPublicKey local = KeyGenerator.addSignature( unsigned, signer, TestKeys.PASSPHRASE, null, null, false );
    assertFalse( signatureBy( local, signer.getKeyID() ).getHashedSubPackets().isExportable() );
  }

  /**
   * Returns the first signature on the key whose issuer key ID matches, or null when none does.
   */
  private static PGPSignature signatureBy( PGPPublicKey key, long keyID )
  {
    for( Iterator<PGPSignature> it = key.getSignatures(); it.hasNext(); )
    {
      PGPSignature signature = it.next();
      if( signature.getKeyID() == keyID )
      {
        return signature;
      }
    }
    return null;
  }

  @Test
  public void wrongPassphraseRefusedWithChecksumMessage()
    throws Exception
  {
    KeyGenerator generator = TestKeys.create( "Locked <locked@example.org>", true );
    PGPPublicKeyRing publicRing = generator.getPublicKeyRing();
    PGPSecretKeyRing secretRing = generator.getSecretKeyRing();
    char[] wrong = "other words".toCharArray();
    // Adding a subkey with a wrong passphrase throws PGPException whose message mentions a
    // checksum. The message is also passed to the assertion so an unexpected text is shown on
    // failure.
    PGPException subKey = assertThrows( PGPException.class,
                                        () -> generator.addSubKey( publicRing, secretRing, 1024, null, null, wrong ) );
    assertTrue( subKey.getMessage().contains( "checksum" ), subKey.getMessage() );
    // Adding a user ID and signing with the wrong passphrase must throw PGPException too.
    assertThrows( PGPException.class, () -> KeyGenerator.addUserID( publicRing.getPublicKey(), "x", secretRing.getSecretKey(), wrong ) );
    assertThrows( PGPException.class, () -> KeyGenerator.addSignature( publicRing.getPublicKey(), secretRing.getSecretKey(), wrong, null, null, true ) );
  }
}
