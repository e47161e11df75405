/*
 * Export and import as KeyMakerFrame.exportKey and importKey join the stores: a Compatible
 * (format other than 1) public export drops the trust packet, a Complete one keeps it, and an
 * import reads the file as public rings first and as secret rings only when that finds none.
 */
package com.ralrizo.keymaker;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ExportImportTest
{
  private static KeyGenerator generator;

  @TempDir
  File dir;

  /**
   * Each test instance starts with an empty binary-encoded public store. Tests that import more
   * than once replace it first, so the added and existing counts start from nothing. It is never
   * saved.
   */
  private PGPPublicKeyRingStore publicStore = new PGPPublicKeyRingStore( new PGPEncode( PGPEncode.Type.BINARY ) );
  /**
   * Only the private-import path of importFile writes to this store. The public-only test checks
   * that it stays empty.
   */
  private PGPSecretKeyRingStore secretStore = new PGPSecretKeyRingStore( new PGPEncode( PGPEncode.Type.BINARY ) );

  /**
   * Runs once for the class, so every test exports and imports the same generated ring and the
   * same key ID.
   */
  @BeforeAll
  public static void createKey()
    throws Exception
  {
    generator = TestKeys.create( "Export <export@example.org>", false );
  }

  /**
   * This is the master key ID of the generated ring. Both stores index rings by it, and importFile
   * also checks for duplicates by it.
   */
  private long keyID()
  {
    return generator.getPublicKeyRing().getPublicKey().getKeyID();
  }

  // The frame's export of the ring keyID with the dialog's armor, private and format options.
  private File export( String name, boolean armor, boolean exportPrivate, int format )
    throws Exception
  {
    // Each call reuses its name inside the temp directory, so a later export with the same name
    // replaces the earlier file.
    File file = new File( dir, name );
    OutputStream output = new FileOutputStream( file );
    PGPPublicKeyRing publicKeyRing = generator.getPublicKeyRing();
    // In a private export the secret ring comes first. When armored, it gets its own armored
    // block, which is ended before any public block is written after it.
    if( exportPrivate )
    {
      OutputStream out = armor ? new ArmoredOutputStream( output ) : output;
      generator.getSecretKeyRing().encode( out );
      if( armor )
      {
        out.close();
      }
    }
    // The public ring is written when the export is armored or not private. A binary private
    // export therefore holds only the secret ring, while an armored one holds a secret block
    // followed by a public block.
    if( armor || !exportPrivate )
    {
      // Any format other than 1 rebuilds the ring from its encoding and replaces its master key
      // with the setTrustData(..., -1) result. The compatible check below then expects null trust
      // data after import.
      if( format != 1 )
      {
        publicKeyRing = new PGPPublicKeyRing( publicKeyRing.getEncoded(), new BcKeyFingerprintCalculator() );
        publicKeyRing = PGPPublicKeyRing.insertPublicKey( publicKeyRing,
                                                          KeyMakerUtil.setTrustData( publicKeyRing.getPublicKey(), -1 ) );
      }
      OutputStream out = armor ? new ArmoredOutputStream( output ) : output;
      publicKeyRing.encode( out );
      out.close();
    }
    // In the non-armored case out and output are the same stream, so this second close is applied
    // to an already closed file stream.
    output.close();
    return file;
  }

  // The frame's import counts: { numberAdded, numberExisting }.
  private int[] importFile( File file )
    throws Exception
  {
    int numberAdded = 0;
    int numberExisting = 0;
    InputStream published = new FileInputStream( file );
    try
    {
      PGPPublicKeyRingStore pubStore = new PGPPublicKeyRingStore( new PGPEncode( PGPEncode.Type.BINARY ) );
      pubStore.load( published );
      // The loop update counts every ring in the file, while numberAdded counts only rings whose
      // master key ID is new to the store. Importing the same file twice therefore gives {1, 1}
      // and then {0, 1}.
      for( Iterator<?> iter = pubStore.getKeyRings(); iter.hasNext(); ++numberExisting )
      {
        PGPPublicKeyRing ring = (PGPPublicKeyRing)iter.next();
        if( !publicStore.contains( ring.getPublicKey().getKeyID() ) )
        {
          publicStore.add( ring );
          ++numberAdded;
        }
      }
    }
    catch( PGPException ex )
    {
      // not a public keyring
    }
    // A file is read as secret rings only when the public pass found none, either because the load
    // threw or because it yielded no rings. A public export never reaches this branch.
    if( numberExisting == 0 )
    {
      PGPSecretKeyRingStore secStore = new PGPSecretKeyRingStore( new PGPEncode( PGPEncode.Type.BINARY ) );
      // The file is opened again from the start, since the first stream has already been read by
      // the public load.
      secStore.load( new FileInputStream( file ) );
      for( Iterator<?> iter = secStore.getKeyRings(); iter.hasNext(); ++numberExisting )
      {
        PGPSecretKeyRing ring = (PGPSecretKeyRing)iter.next();
        long keyID = ring.getPublicKey().getKeyID();
        if( !secretStore.contains( keyID ) )
        {
          secretStore.add( ring );
          ++numberAdded;
        }
        // When the public store lacks the key, a public ring is built from every key of the secret
        // ring. The first key makes the ring from its encoding and each later key is inserted, so
        // a master key plus a subkey gives a ring of size 2.
        if( !publicStore.contains( keyID ) )
        {
          PGPPublicKeyRing publicKeyRing = null;
          for( Iterator<PGPPublicKey> keys = ring.getPublicKeys(); keys.hasNext(); )
          {
            PGPPublicKey key = keys.next();
            publicKeyRing = publicKeyRing == null ? new PGPPublicKeyRing( key.getEncoded(), new BcKeyFingerprintCalculator() )
                                                  : PGPPublicKeyRing.insertPublicKey( publicKeyRing, key );
          }
          publicStore.add( publicKeyRing );
        }
      }
    }
    return new int[] { numberAdded, numberExisting };
  }

  /**
   * Both armored and binary files are tried. The store is replaced before each import, so every
   * import counts one ring added and one found.
   */
  @Test
  public void compatiblePublicExportDropsTrustAndCompleteKeepsIt()
    throws Exception
  {
    for( boolean armor : new boolean[] { true, false } )
    {
      publicStore = new PGPPublicKeyRingStore( new PGPEncode( PGPEncode.Type.BINARY ) );
      assertArrayEquals( new int[] { 1, 1 }, importFile( export( "compatible", armor, false, 0 ) ) );
      // A compatible export leaves no trust packet on the imported master key.
      assertNull( publicStore.getPublicKeyRing( keyID() ).getPublicKey().getTrustData() );

      publicStore = new PGPPublicKeyRingStore( new PGPEncode( PGPEncode.Type.BINARY ) );
      assertArrayEquals( new int[] { 1, 1 }, importFile( export( "complete", armor, false, 1 ) ) );
      // A complete export keeps the trust packet, which is checked by its first byte read as
      // unsigned.
      assertEquals( 135, publicStore.getPublicKeyRing( keyID() ).getPublicKey().getTrustData()[0] & 0xFF );
    }
    // Importing public files never takes the secret path, so the secret store stays empty.
    assertEquals( 0, secretStore.size() );
  }

  @Test
  public void privateExportImportsIntoBothStoresAndDuplicateIsSkipped()
    throws Exception
  {
    for( boolean armor : new boolean[] { true, false } )
    {
      publicStore = new PGPPublicKeyRingStore( new PGPEncode( PGPEncode.Type.BINARY ) );
      secretStore = new PGPSecretKeyRingStore( new PGPEncode( PGPEncode.Type.BINARY ) );
      // The .asc and .pgp names only label the two files; importFile reads both through the same
      // detection.
      File file = export( armor ? "private.asc" : "private.pgp", armor, true, 1 );
      assertArrayEquals( new int[] { 1, 1 }, importFile( file ) );
      // The imported secret ring must match the generated one byte for byte.
      assertArrayEquals( generator.getSecretKeyRing().getEncoded(), secretStore.getSecretKeyRing( keyID() ).getEncoded() );
      // The public ring rebuilt from the secret ring must hold both of its keys.
      assertEquals( 2, publicStore.getPublicKeyRing( keyID() ).size() );
      // The second import of the same file finds the key in both stores, so nothing is added and
      // neither store grows.
      assertArrayEquals( new int[] { 0, 1 }, importFile( file ) );
      assertEquals( 1, publicStore.size() );
      assertEquals( 1, secretStore.size() );
    }
  }
}
