/*
 * KeyRingStore pairs public and secret rings into the entries the key table shows, and KeyRing
 * turns their trust data into the table's trust, validity and status columns.
 */
package com.ralrizo.keymaker.gui;

import static org.junit.jupiter.api.Assertions.*;

import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.junit.jupiter.api.Test;

import com.ralrizo.keymaker.KeyGenerator;
import com.ralrizo.keymaker.KeyMakerUtil;
import com.ralrizo.keymaker.PGPEncode;
import com.ralrizo.keymaker.PGPPublicKeyRingStore;
import com.ralrizo.keymaker.PGPSecretKeyRingStore;
import com.ralrizo.keymaker.TestKeys;

/**
 * Checks how KeyRingStore.load merges public and secret rings into table entries. Three public
 * rings and two secret rings are loaded, and the public and secret rings of the same key share a
 * key ID. Because that pair becomes one entry, five rings make four entries. The test then reads
 * each entry's type, trust, validity and status text, and checks that index lookup and indexOf
 * agree.
 */
public class KeyRingStoreTest
{
  /**
   * Returns a copy of the ring whose master key carries the given trust value. insertPublicKey
   * replaces the key that has the same key ID.
   */
  private static PGPPublicKeyRing withTrust( PGPPublicKeyRing ring, int trust )
    throws Exception
  {
    return PGPPublicKeyRing.insertPublicKey( ring, KeyMakerUtil.setTrustData( ring.getPublicKey(), trust ) );
  }

  @Test
  public void pairsRingsByKeyIDAndShowsTrustAndValidity()
    throws Exception
  {
    KeyGenerator pair = TestKeys.create( "Pair <pair@example.org>", true );
    KeyGenerator publicOnly = TestKeys.create( "Public <public@example.org>", true );
    KeyGenerator secretOnly = TestKeys.create( "Secret <secret@example.org>", true );
    KeyGenerator disabled = TestKeys.create( "Disabled <disabled@example.org>", true );
    PGPPublicKeyRingStore publicStore = new PGPPublicKeyRingStore( new PGPEncode( PGPEncode.Type.BINARY ) );
    PGPSecretKeyRingStore secretStore = new PGPSecretKeyRingStore( new PGPEncode( PGPEncode.Type.BINARY ) );
    publicStore.add( pair.getPublicKeyRing() );
    // A trust value of -1 is expected to show as "Unknown" trust and "Invalid" validity.
    publicStore.add( withTrust( publicOnly.getPublicKeyRing(), -1 ) );
    // The combined value 0xA7 is expected to read as "Disabled" in both the trust and status
    // columns.
    publicStore.add( withTrust( disabled.getPublicKeyRing(), 0x87 | 0x20 ) );
    // The secret rings are added in a different order from the public ones, so pairing has to go
    // by key ID and not by position.
    secretStore.add( secretOnly.getSecretKeyRing() );
    secretStore.add( pair.getSecretKeyRing() );

    KeyRingStore map = new KeyRingStore();
    map.load( publicStore, secretStore );
    assertEquals( 4, map.size() );
    KeyRing pairRing = map.getByKeyID( pair.getPublicKeyRing().getPublicKey().getKeyID() );
    assertEquals( pair.getSecretKeyRing().getSecretKey().getKeyID(), pairRing.getSecretKey().getKeyID() );
    assertEquals( "Key Pair", pairRing.getType() );
    // With no trust data and a secret key present, the pair reads as "Implicit", "Valid" and an
    // empty status.
    assertEquals( "Implicit", pairRing.getTrust() );
    assertEquals( "Valid", pairRing.getValidity() );
    assertEquals( "", pairRing.getStatus() );

    KeyRing publicRing = map.getByKeyID( publicOnly.getPublicKeyRing().getPublicKey().getKeyID() );
    assertNull( publicRing.getSecretKey() );
    assertEquals( "Unknown", publicRing.getTrust() );
    assertEquals( "Invalid", publicRing.getValidity() );

    KeyRing disabledRing = map.getByKeyID( disabled.getPublicKeyRing().getPublicKey().getKeyID() );
    assertEquals( "Disabled", disabledRing.getTrust() );
    assertEquals( "Invalid", disabledRing.getValidity() );
    assertEquals( "Disabled", disabledRing.getStatus() );

    // The secret-only ring follows the public rings.
    KeyRing secretRing = map.getByIndex( 3 );
    // An entry that has only a secret ring takes its key ID from that ring's public key.
    assertEquals( secretOnly.getSecretKeyRing().getPublicKey().getKeyID(), secretRing.getKeyID() );
    assertNotNull( secretRing.getSecretKey() );
    assertSame( pairRing, map.getByIndex( map.indexOf( pairRing ) ) );
  }
}
