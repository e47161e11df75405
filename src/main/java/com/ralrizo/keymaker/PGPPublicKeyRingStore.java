/*
 * Keeps a BouncyCastle public key ring collection in memory, loads it from a stream in any
 * encoding getDecodeStream recognises, and writes it back as binary, ASCII armor or EBCDIC armor.
 * The PGPEncode given to the constructor is shared with load, which overwrites its type with the
 * detected encoding. A later save therefore writes the rings in the format they were read in. The
 * collection is null until load or add, and most lookups treat that as empty. Each change replaces
 * the field with a new immutable collection. Ring lookups by key ID use isPublicKeyIDMatch on each
 * master key, so a 32-bit short ID also finds a ring.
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
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;

/**
 * This class is a wrapper class for BouncyCastle's PGPPublicKeyRingCollection class. It provides methods and access to
 * the underlying class.
 *
 */
@SuppressWarnings( "UnnecessaryFullyQualifiedName" )
public class PGPPublicKeyRingStore
  implements PGPKeyRingStore
{
  /**
   * Null until load or add runs; replaced wholesale on every add, remove or update because
   * BouncyCastle collections are immutable.
   */
  protected PGPPublicKeyRingCollection collection;
  /**
   * Passed to getDecodeStream during load, which sets its type, and read by save to choose the
   * output encoding.
   */
  protected PGPEncode encode;

  /**
   * Creates and initialize a new PGPPublicKeyRingStore.
   * <p/>
   * The encode parameter passed in defines what output encoding the keyring will be saved as.
   * 
   * @param encode
   *          encoding type to use when saving data.
   */
  public PGPPublicKeyRingStore( PGPEncode encode )
  {
    this.encode = encode;
  }

  /**
   * Load a set of Public Key Rings from a data input stream. The input stream will be decoded if needed.
   *
   * @param is
   *          Input stream to load
   * @throws IOException
   * @throws PGPException
   */
  public void load( InputStream is )
    throws IOException, PGPException
  {
    // This call writes the detected encoding into encode, so loading changes how save will write.
    InputStream decodeStream = KeyMakerUtil.getDecodeStream( is, encode );

    // Any rings held before are discarded, not merged.
    collection = new PGPPublicKeyRingCollection( decodeStream, new BcKeyFingerprintCalculator() );
    // The caller's stream is closed once parsing through the wrapper has finished.
    is.close();
  }

  /**
   * Write the public key rings to an output stream.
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
                    // Closing the armor stream writes the armor footer; skipping it would leave
                    // the output incomplete.
                    aos.close();
                    break;
      // EBCDIC is armored, converted to EBCDIC.
      // Stack into a armor encoder -> EBCDIC converter -> target.
      default:
                    // The collection's bytes are armored first, and the armored text then passes
                    // through the EBCDIC converter, which receives the stored EBCDIC type.
                    OutputStream eos = new EBCDICOutputStream( os, encode.getType() );
                    aos = new ArmoredOutputStream( eos );
                    collection.encode( aos );
                    // aos is closed before eos so the armor footer reaches the converter before
                    // the converter itself is closed.
                    aos.close();
                    eos.close();
    }

    // os is closed on every path once encoding finishes, so callers cannot append to it
    // afterwards.
    os.close();
  }

  /**
   * Add a new key ring.
   *
   * @param ring
   *          public key ring
   * @throws IOException
   * @throws PGPException
   */
  public void add( PGPPublicKeyRing ring )
    throws IOException, PGPException
  {
    if( collection == null )
    {
      // The first ring seeds a new collection by re-parsing its own encoding.
      collection = new PGPPublicKeyRingCollection( ring.getEncoded(), new BcKeyFingerprintCalculator() );
    }
    else
    {
      // BouncyCastle throws IllegalArgumentException for a ring whose master key ID is already in
      // the collection.
      collection = PGPPublicKeyRingCollection.addPublicKeyRing( collection, ring );
    }
  }

  /**
   * Remove a key ring.
   *
   * @param ring
   *          public key ring
   */
  public void remove( PGPPublicKeyRing ring )
  {
    if( collection != null )
    {
      // Removal matches on the ring's master key ID, and BouncyCastle throws
      // IllegalArgumentException when no such ring is held; with no collection the call does
      // nothing.
      collection = PGPPublicKeyRingCollection.removePublicKeyRing( collection, ring );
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
   * @return proxy to PGPPublicKeyRingCollection.contains()
   * @throws PGPException
   */
  public boolean contains( long keyID )
    throws PGPException
  {
    if( collection == null )
    {
      return false;
    }

    return collection.contains( keyID );
  }

  /**
   * Wrapper for BouncyCastle collection
   *
   * @return proxy to PGPPublicKeyRingCollection.getKeyRings()
   */
  public Iterator getKeyRings()
  {
    if( collection == null )
    {
      // Callers get null, not an empty iterator, when nothing has been loaded or added.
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
   * Lookup a public key by key ID.
   *
   * @param keyID
   *          key ID to lookup
   * @return public key
   * @throws PGPException
   */
  public PGPPublicKey getPublicKey( long keyID )
    throws PGPException
  {
    PGPPublicKeyRing ring = getPublicKeyRing( keyID );

    if( ring == null )
    {
      return null;
    }

    // Always the ring's master key, never a subkey.
    return ring.getPublicKey();
  }

  /**
   * Lookup a public key ring by key ID. The search is performed on the master key of each ring.
   *
   * @param keyID
   *          key ID to find
   * @return public key rings
   * @throws PGPException
   */
  @SuppressWarnings( "UnnecessaryFullyQualifiedName" )
  public PGPPublicKeyRing getPublicKeyRing( long keyID )
    throws PGPException
  {
    if( collection == null )
    {
      return null;
    }

    // Iterate over keys and keyRings looking for a key ID ring that matches.
    Iterator<?> keyRings = collection.getKeyRings();

    while( keyRings.hasNext() )
    {
      // A linear scan returns the first ring in iteration order whose master key ID matches under
      // the 32-bit rule, so rings sharing a low half resolve to whichever comes first; subkeys are
      // not searched.
      PGPPublicKeyRing ring = (PGPPublicKeyRing)keyRings.next();

      if( KeyMakerUtil.isPublicKeyIDMatch( keyID, ring.getPublicKey().getKeyID() ) )
      {
        return ring;
      }
    }

    return null;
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
      // Unlike getPublicKeyRing, this is BouncyCastle's exact 64-bit lookup, which also covers
      // subkeys. Only the key's first user ID is returned, and a key with none gives null.
      PGPPublicKey key = collection.getPublicKey( keyID );

      if( key != null )
      {
        Iterator itr = key.getUserIDs();

        if( itr.hasNext() )
        {
          name = (String)itr.next();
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
   * Replace the current public key ring with the passed in version.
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

    // BouncyCastle returns the ring holding this exact key ID, whether it is the master key or a
    // subkey.
    PGPPublicKeyRing existingPublicKeyRing = collection.getPublicKeyRing( keyID );
    if( existingPublicKeyRing == null )
    {
      return false;
    }

    // Replace the key in place: insertPublicKey swaps the key with the same key ID, where removing
    // the master key first would leave a subkey at the head of the ring, which Bouncy Castle refuses.
    PGPPublicKeyRing replacementKeyRing =
                                          PGPPublicKeyRing.insertPublicKey( existingPublicKeyRing, replacementKey );

    // Switch key rings.
    collection = PGPPublicKeyRingCollection.removePublicKeyRing( collection, existingPublicKeyRing );
    // Adding only after the old ring is gone matters, because the collection refuses a second ring
    // with the same master key ID.
    collection = PGPPublicKeyRingCollection.addPublicKeyRing( collection, replacementKeyRing );

    return true;
  }

  /**
   * Attempt to locate the file containing the Public Key Rings.
   *
   * @return file as File or null if unable to locate.
   */
  public static File locateDefaultFile()
  {
    String userHome = System.getProperty( "user.home" );
    // The os.name match ignores case, and any name without "windows" takes the Unix-style branch.
    String OS = System.getProperty( "os.name" ).toLowerCase();

    // Candidates are tried in a fixed order and the first existing regular file wins; a directory
    // with one of these names is passed over by isFile.
    if( OS.contains( "windows" ) )
    {
      // PGP style location under My Documents
      File path = new File( userHome, "My Documents/PGP/pubring.pkr" );
      if( path.isFile() )
      {
        return path;
      }
      // PGP style location under Documents
      path = new File( userHome, "Documents/PGP/pubring.pkr" );
      if( path.isFile() )
      {
        return path;
      }

      // Guess the GPG4Win style directory and file name
      String appDir = System.getenv( "APPDATA" );
      // If APPDATA is unset, File ignores the null parent and this becomes a path relative to the
      // working directory.
      path = new File( appDir, "gnupg/pubring.gpg" );
      if( path.isFile() )
      {
        return path;
      }
    }
    else
    {
      // PGP style location in the home directory
      File path = new File( userHome, ".pgp/pubring.pkr" );
      if( path.isFile() )
      {
        return path;
      }

      // default file locations for *nix systems.
      path = new File( userHome, ".gnupg/pubring.gpg" );
      if( path.isFile() )
      {
        return path;
      }
    }

    // Null means none of the candidate paths is an existing file.
    return null;
  }
}
