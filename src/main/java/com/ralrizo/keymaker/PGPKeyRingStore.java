package com.ralrizo.keymaker;

/**
 * This interface defines methods implemented by both public and private key ring stores. Normal use of this interface
 * is as an accessor for looking up user IDs from key IDs.
 *
 */
public interface PGPKeyRingStore
{
  /**
   * Lookup the primary user ID for a given key.
   *
   * @param keyID
   *          key ID to lookup
   * @return user ID or null
   */
  String lookupUserID( long keyID );
}
