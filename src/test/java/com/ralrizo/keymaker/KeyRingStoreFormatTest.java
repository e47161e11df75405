/*
 * Loading and saving the public and secret key ring stores in each encoding they detect, and the
 * rules of that detection for empty and unknown input.
 */
package com.ralrizo.keymaker;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

public class KeyRingStoreFormatTest
{
  /**
   * The ring is created once and reused by every test, including the parameterized cases.
   */
  private static KeyGenerator generator;

  @TempDir
  File dir;

  @BeforeAll
  public static void createKey()
    throws Exception
  {
    generator = TestKeys.create( "Format <format@example.org>", false );
  }

  /**
   * Runs once for each of the six encoding types, saving both store kinds in that type.
   */
  @ParameterizedTest
  @EnumSource( PGPEncode.Type.class )
  public void eachEncodingIsDetectedOnLoadAndKeptOnSave( PGPEncode.Type type )
    throws Exception
  {
    PGPPublicKeyRingStore publicStore = new PGPPublicKeyRingStore( new PGPEncode( type ) );
    publicStore.add( generator.getPublicKeyRing() );
    PGPSecretKeyRingStore secretStore = new PGPSecretKeyRingStore( new PGPEncode( type ) );
    secretStore.add( generator.getSecretKeyRing() );
    File publicFile = new File( dir, "pubring" );
    File secretFile = new File( dir, "secring" );
    publicStore.save( new FileOutputStream( publicFile ) );
    secretStore.save( new FileOutputStream( secretFile ) );

    // The loading stores start as BINARY, so for every other type a matching result proves that
    // load set the detected type. BINARY itself is only shown to stay unchanged.
    PGPEncode publicEncode = new PGPEncode( PGPEncode.Type.BINARY );
    PGPPublicKeyRingStore loadedPublic = new PGPPublicKeyRingStore( publicEncode );
    loadedPublic.load( new FileInputStream( publicFile ) );
    PGPEncode secretEncode = new PGPEncode( PGPEncode.Type.BINARY );
    PGPSecretKeyRingStore loadedSecret = new PGPSecretKeyRingStore( secretEncode );
    loadedSecret.load( new FileInputStream( secretFile ) );
    assertEquals( type, publicEncode.getType() );
    assertEquals( type, secretEncode.getType() );
    long keyID = generator.getPublicKeyRing().getPublicKey().getKeyID();
    // The loaded rings must encode exactly as the generated ones.
    assertArrayEquals( generator.getPublicKeyRing().getEncoded(), loadedPublic.getPublicKeyRing( keyID ).getEncoded() );
    assertArrayEquals( generator.getSecretKeyRing().getEncoded(), loadedSecret.getSecretKeyRing( keyID ).getEncoded() );

    File again = new File( dir, "again" );
    loadedPublic.save( new FileOutputStream( again ) );
    // Saving the loaded store again must give the same bytes as the first file. This means the
    // detected type alone is enough to reproduce the file, line endings included.
    assertArrayEquals( Files.readAllBytes( publicFile.toPath() ), Files.readAllBytes( again.toPath() ) );
  }

  @Test
  public void emptyInputIsBinaryAndUnknownTextIsAscii()
    throws Exception
  {
    PGPEncode encode = new PGPEncode( PGPEncode.Type.ASCII );
    PGPPublicKeyRingStore store = new PGPPublicKeyRingStore( encode );
    // Empty input resets the type to BINARY even though it started as ASCII, and loads no rings.
    store.load( new ByteArrayInputStream( new byte[0] ) );
    assertEquals( PGPEncode.Type.BINARY, encode.getType() );
    assertEquals( 0, store.size() );

    encode = new PGPEncode( PGPEncode.Type.BINARY );
    // Text without any key data is detected as ASCII by getDecodeStream directly, without a store.
    KeyMakerUtil.getDecodeStream( new ByteArrayInputStream( "no key here\n".getBytes( StandardCharsets.US_ASCII ) ), encode );
    assertEquals( PGPEncode.Type.ASCII, encode.getType() );
  }

  @Test
  public void ebcdicStreamsTranslateByteFF()
    throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    EBCDICOutputStream ebcdicOut = new EBCDICOutputStream( out, PGPEncode.Type.EBCDIC_25 );
    // The single-byte write and the array write must encode 0xFF the same way, as 0xDF, while 'A'
    // becomes 0xC1.
    ebcdicOut.write( 0xFF );
    ebcdicOut.write( new byte[] { (byte)0xFF, 'A' } );
    byte[] encoded = out.toByteArray();
    assertArrayEquals( new byte[] { (byte)0xDF, (byte)0xDF, (byte)0xC1 }, encoded );

    // The encoded bytes are read back with one extra 0xFF appended. All four come back in one
    // read: 0xDF returns to 0xFF, 0xC1 to 'A', and the appended 0xFF to 0x9F.
    byte[] input = Arrays.copyOf( encoded, 4 );
    input[3] = (byte)0xFF;
    byte[] decoded = new byte[4];
    assertEquals( 4, new EBCDICInputStream( new ByteArrayInputStream( input ) ).read( decoded, 0, 4 ) );
    assertArrayEquals( new byte[] { (byte)0xFF, (byte)0xFF, 'A', (byte)0x9F }, decoded );
  }

  @Test
  public void removedKeyLeavesBothStores()
    throws Exception
  {
    KeyGenerator other = TestKeys.create( "Other <other@example.org>", true );
    PGPPublicKeyRingStore publicStore = new PGPPublicKeyRingStore( new PGPEncode( PGPEncode.Type.BINARY ) );
    PGPSecretKeyRingStore secretStore = new PGPSecretKeyRingStore( new PGPEncode( PGPEncode.Type.BINARY ) );
    for( KeyGenerator keys : new KeyGenerator[] { generator, other } )
    {
      publicStore.add( keys.getPublicKeyRing() );
      secretStore.add( keys.getSecretKeyRing() );
    }
    long keyID = generator.getPublicKeyRing().getPublicKey().getKeyID();
    // The ring is removed from each store separately, and the removal must survive a save and
    // reload.
    publicStore.remove( publicStore.getPublicKeyRing( keyID ) );
    secretStore.remove( secretStore.getSecretKeyRing( keyID ) );
    publicStore = TestKeys.reload( publicStore, new File( dir, "pubring.pkr" ) );
    secretStore = TestKeys.reload( secretStore, new File( dir, "secring.skr" ) );

    assertFalse( publicStore.contains( keyID ) );
    assertFalse( secretStore.contains( keyID ) );
    assertEquals( 1, publicStore.size() );
    assertEquals( 1, secretStore.size() );
    // The other key's ring is untouched, leaving each store with just that one ring.
    assertTrue( publicStore.contains( other.getPublicKeyRing().getPublicKey().getKeyID() ) );
  }
}
