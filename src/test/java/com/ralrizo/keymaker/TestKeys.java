/*
 * Test helper: makes small key pairs through KeyGenerator and passes stores through a file, the
 * way the frame's saveKeys and loadKeys do.
 */
package com.ralrizo.keymaker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;

import org.bouncycastle.openpgp.PGPPublicKey;

/**
 * Builds small OpenPGP keys for tests and passes public and secret key ring stores through a file.
 * create returns the KeyGenerator itself, so callers can take either ring from it. Each reload
 * saves the given store to the file and reads it back into a new store, so only what save writes
 * survives the trip.
 */
public class TestKeys
{
  /**
   * Every key that create makes is protected with this passphrase.
   */
  public static final char[] PASSPHRASE = "secret words".toCharArray();

  public static KeyGenerator create( String userID, boolean masterOnly )
    throws Exception
  {
    KeyGenerator generator = new KeyGenerator();
    // Both key sizes are 1024 bits, and the key is dated at the moment of the call.
    generator.createPGPKey( PGPPublicKey.RSA_GENERAL, 1024, 1024, userID, null, PASSPHRASE, new Date(), null,
                            masterOnly, 46 );
    return generator;
  }

  public static PGPPublicKeyRingStore reload( PGPPublicKeyRingStore store, File file )
    throws Exception
  {
    store.save( new FileOutputStream( file ) );
    // The new store always uses binary encoding, whatever encoding the given store had.
    PGPPublicKeyRingStore loaded = new PGPPublicKeyRingStore( new PGPEncode( PGPEncode.Type.BINARY ) );
    loaded.load( new FileInputStream( file ) );
    return loaded;
  }

  public static PGPSecretKeyRingStore reload( PGPSecretKeyRingStore store, File file )
    throws Exception
  {
    store.save( new FileOutputStream( file ) );
    PGPSecretKeyRingStore loaded = new PGPSecretKeyRingStore( new PGPEncode( PGPEncode.Type.BINARY ) );
    loaded.load( new FileInputStream( file ) );
    return loaded;
  }
}
