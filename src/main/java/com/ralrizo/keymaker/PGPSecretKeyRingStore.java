/*
 * Does for secret key rings what the public store does for public ones. It holds a BouncyCastle
 * secret key ring collection and loads it through getDecodeStream, which writes the detected
 * encoding into the shared PGPEncode. It saves the rings as binary, ASCII armor or EBCDIC armor
 * based on that type. The collection is null until load or add and is replaced by a new immutable
 * collection on each change. Rings are found by master key ID with the 32-bit-tolerant
 * isPublicKeyIDMatch, while contains, lookupUserID and updatePublicKey use BouncyCastle's exact
 * lookups. updatePublicKey gives a ring's master secret key a new public half while keeping its
 * secret material.
 */
package com.ralrizo.keymaker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;

/**
 * This class is a wrapper class for BouncyCastle's PGPSecretKeyRingCollection class. It provides methods and access to
 * the underlying class.
 *
 */
public class PGPSecretKeyRingStore
  implements PGPKeyRingStore
{
  /**
   * Null until load or add; every add, remove or update swaps in a new collection object.
   */
  protected PGPSecretKeyRingCollection collection;
  /**
   * load overwrites its type with the detected encoding, and save reads it to pick binary, ASCII
   * or EBCDIC output.
   */
  protected PGPEncode encode;

  /**
   * Creates and initialize a new PGPSecretKeyRingStore.
   * <p/>
   * The encode parameter passed in defines what output encoding the keyring will be saved as.
   *
   * @param encode
   *          encoding type to use when saving data.
   */
  public PGPSecretKeyRingStore( PGPEncode encode )
  {
    this.encode = encode;
  }

  /**
   * Load a set of Secret Key Rings from a data input stream. The input stream will be decoded if needed.
   *
   * @param is
   *          Input stream to load
   * @throws IOException
   * @throws PGPException
   */
  public void load( InputStream is )
    throws IOException, PGPException
  {
    // Detection rewrites encode's type, so a later save writes in the format that was read.
    InputStream decodeStream = KeyMakerUtil.getDecodeStream( is, encode );

    // Any rings held before are replaced, not merged.
    collection = new PGPSecretKeyRingCollection( decodeStream, new BcKeyFingerprintCalculator() );
    // The caller's stream is closed here after parsing.
    is.close();
  }

  /**
   * Write the secret key rings to an output stream.
   * <p/>
   * The format will be EBCDIC, ASCII or binary depending upon what was passed in by the constructor.
   *
   * @param os
   *          output stream
   * @throws IOException
   * @throws PGPException
   */
  public void save( OutputStream os )
    throws IOException, PGPException
  {
    if( collection == null )
    {
      // With nothing loaded, save writes nothing and leaves os open.
      return;
    }

    switch( encode.getType() )
    {
      // Default is binary, just flush the memory ring.
      case BINARY:
                    collection.encode( os );
                    break;
      // ASCII is just armored.
      case ASCII:
                    OutputStream aos = new ArmoredOutputStream( os );
                    collection.encode( aos );
                    aos.close();
                    // Closing writes the armor footer.
                    break;
      // EBCDIC is armored, converted to EBCDIC.
      // Stack into a armor encoder -> EBCDIC converter -> target.
      default:
                    // Armor is produced first and then passed through the EBCDIC converter set to
                    // the stored type.
                    OutputStream eos = new EBCDICOutputStream( os, encode.getType() );
                    aos = new ArmoredOutputStream( eos );
                    collection.encode( aos );
                    aos.close();
                    // Closing in this order pushes the armor footer into the converter before it
                    // closes.
                    eos.close();
    }

    // Every path that writes also closes os.
    os.close();
  }

  /**
   * Add a new key ring.
   *
   * @param ring
   *          secret key ring
   * @throws IOException
   * @throws PGPException
   */
  public void add( PGPSecretKeyRing ring )
    throws IOException, PGPException
  {
    if( collection == null )
    {
      // The first ring seeds a new collection from its own encoding.
      collection = new PGPSecretKeyRingCollection( ring.getEncoded(), new BcKeyFingerprintCalculator() );
    }
    else
    {
      // BouncyCastle throws IllegalArgumentException if a ring with the same master key ID is
      // already held.
      collection = PGPSecretKeyRingCollection.addSecretKeyRing( collection, ring );
    }
  }

  /**
   * Remove a key ring.
   *
   * @param ring
   *          secret key ring
   */
  public void remove( PGPSecretKeyRing ring )
  {
    if( collection != null )
    {
      // BouncyCastle throws IllegalArgumentException when no ring with this master key ID is held.
      collection = PGPSecretKeyRingCollection.removeSecretKeyRing( collection, ring );
    }
  }

  /**
   * @return number of rings
   */
  public int size()
  {
    if( collection == null )
    {
      return 0;
    }

    return collection.size();
  }

  /**
   * Wrapper for BouncyCastle collection
   *
   * @param keyID
   *          public key ring's key ID to lookup.
   * @return proxy to PGPSecretKeyRingCollection.contains()
   * @throws PGPException
   */
  public boolean contains( long keyID )
    throws PGPException
  {
    if( collection == null )
    {
      return false;
    }

    // This is BouncyCastle's exact test against every key in every ring, not the 32-bit match used
    // by getSecretKeyRing.
    return collection.contains( keyID );
  }

  /**
   * Wrapper for BouncyCastle collection
   *
   * @return proxy to PGPSecretKeyRingCollection.getKeyRings()
   */
  @SuppressWarnings( "UnnecessaryFullyQualifiedName" )
  public Iterator getKeyRings()
  {
    if( collection == null )
    {
      // Null, not an empty iterator, when nothing is loaded.
      return null;
    }

    return collection.getKeyRings();
  }

  /**
   * Wrapper for BouncyCastle collection
   *
   * @param userID
   *          key to match on
   * @param matchPartial
   *          should the match be partial or whole
   * @param ignoreCase
   *          should the case of the match matter
   * @return list of matched keys
   * @throws PGPException
   */
  @SuppressWarnings( "UnnecessaryFullyQualifiedName" )
  public Iterator getKeyRings( String userID,
                               boolean matchPartial,
                               boolean ignoreCase )
    throws PGPException
  {
    if( collection == null )
    {
      return null;
    }

    return collection.getKeyRings( userID, matchPartial, ignoreCase );
  }

  /**
   * Lookup a secret key by key ID.
   *
   * @param keyID
   *          key ID to lookup
   * @return secret key
   * @throws PGPException
   */
  public PGPSecretKey getSecretKey( long keyID )
    throws PGPException
  {
    PGPSecretKeyRing ring = getSecretKeyRing( keyID );

    if( ring == null )
    {
      return null;
    }

    // Gives the ring's master secret key, never a subkey.
    return ring.getSecretKey();
  }

  /**
   * Lookup a secret key ring by key ID. The search is performed on the master key of each ring.
   *
   * @param keyID
   *          key ID to find
   * @return secret key rings
   * @throws PGPException
   */
  @SuppressWarnings( "UnnecessaryFullyQualifiedName" )
  public PGPSecretKeyRing getSecretKeyRing( long keyID )
    throws PGPException
  {
    if( collection == null )
    {
      return null;
    }

    // Iterate over keys and keyRings looking for a key ID that matches.
    Iterator keyRings = collection.getKeyRings();

    while( keyRings.hasNext() )
    {
      // First ring in iteration order whose master key ID matches under the 32-bit rule wins;
      // subkey IDs are not compared.
      PGPSecretKeyRing ring = (PGPSecretKeyRing)keyRings.next();

      if( KeyMakerUtil.isPublicKeyIDMatch( keyID, ring.getPublicKey().getKeyID() ) )
      {
        return ring;
      }
    }

    return null;
  }

  /**
   * Replace the public key of the current secret key ring with the passed in version.
   *
   * @param replacementKey
   *          key that will replace the current version
   * @return true if completed, false if the replacement failed.
   * @throws PGPException
   */
  public boolean updatePublicKey( PGPPublicKey replacementKey )
    throws PGPException
  {
    if( collection == null )
    {
      return false;
    }

    long keyID = replacementKey.getKeyID();

    // Exact 64-bit lookup of the ring that holds this key ID as master key or subkey.
    PGPSecretKeyRing existingSecretKeyRing = collection.getSecretKeyRing( keyID );
    if( existingSecretKeyRing == null )
    {
      return false;
    }

    // Check incoming key for signatures that were not created by the master key
    // and remove them.
    Iterator signatures = replacementKey.getSignatures();
    // The iterator walks the signatures of the key as passed in, while each removal yields a new
    // key object held in replacementKey, so removals accumulate.
    while( signatures.hasNext() )
    {
      PGPSignature signature = (PGPSignature)signatures.next();
      // Only signatures issued by the key's own ID survive; a certification from any other key ID
      // is stripped before merging.
      if( signature.getKeyID() != keyID )
      {
        replacementKey = PGPPublicKey.removeCertification( replacementKey, signature );
      }
    }

    PGPSecretKey existingMasterKey = existingSecretKeyRing.getSecretKey();
    // replacePublicKey pairs the existing secret material with the filtered public key.
    PGPSecretKey replacementMasterKey =
                                        PGPSecretKey.replacePublicKey( existingMasterKey, replacementKey );

    // Remove the existing master key from the key ring.
    PGPSecretKeyRing strippedSecretKeyRing =
                            PGPSecretKeyRing.removeSecretKey( existingSecretKeyRing, existingMasterKey );

    // Add the new master key to the key ring.
    PGPSecretKeyRing replacementKeyRing =
                                          PGPSecretKeyRing.insertSecretKey( strippedSecretKeyRing, replacementMasterKey );

    // Switch key rings.
    collection = PGPSecretKeyRingCollection.removeSecretKeyRing( collection, existingSecretKeyRing );
    // The old ring must be removed first, since the collection refuses a second ring with the same
    // master key ID.
    collection = PGPSecretKeyRingCollection.addSecretKeyRing( collection, replacementKeyRing );

    return true;
  }

  /**
   * Lookup the primary user ID for a given key.
   *
   * @param keyID
   *          key ID to lookup
   * @return user ID or null
   */
  @Override
  public String lookupUserID( long keyID )
  {
    String name = null;

    try
    {
      // Exact 64-bit lookup across master keys and subkeys; the user ID is read from the key's
      // public half.
      PGPSecretKey key = collection.getSecretKey( keyID );

      if( key != null )
      {
        PGPPublicKey pubKey = key.getPublicKey();

        if( pubKey != null )
        {
          Iterator itr = pubKey.getUserIDs();

          if( itr.hasNext() )
          {
            // Only the first user ID is returned.
            name = (String)itr.next();
          }
        }
      }
    }
    catch( Exception ignore )
    {
      // Ignore any exceptions, just return null for name.
    }

    return name;
  }

  /**
   * Attempt to locate the default file containing the secret keyrings
   *
   * @return file as File or null if unable to locate.
   */
  public static File locateDefaultFile()
  {
    String userHome = System.getProperty( "user.home" );
    // Matching ignores case; any other system takes the Unix-style branch.
    String OS = System.getProperty( "os.name" ).toLowerCase();

    // The first existing regular file in this fixed order is returned.
    if( OS.contains( "windows" ) )
    {
      // PGP style location under My Documents
      File path = new File( userHome, "My Documents/PGP/secring.skr" );
      if( path.isFile() )
      {
        return path;
      }
      // PGP style location under Documents
      path = new File( userHome, "Documents/PGP/secring.skr" );
      if( path.isFile() )
      {
        return path;
      }

      // Guess the GPG4Win style directory and file name
      String appDir = System.getenv( "APPDATA" );
      // With APPDATA unset the null parent is ignored, giving a path relative to the working
      // directory.
      path = new File( appDir, "gnupg/secring.gpg" );
      if( path.isFile() )
      {
        return path;
      }
    }
    else
    {
      // PGP style location in the home directory
      File path = new File( userHome, ".pgp/secring.skr" );
      if( path.isFile() )
      {
        return path;
      }

      // default file locations for *nix systems.
      path = new File( userHome, ".gnupg/secring.gpg" );
      if( path.isFile() )
      {
        return path;
      }
    }

    // Null when no candidate exists.
    return null;
  }
}
