/*
 * Holds stateless static helpers for the key ring stores. They test character classes, compare key
 * IDs, format IDs and bytes as hex, and turn PGP algorithm tags and trust bytes into display
 * labels. getDecodeStream works out how an incoming key ring stream is encoded. It peeks at the
 * start of the stream inside a mark window of HEADER_LIMIT bytes and records BINARY, ASCII or one
 * of four EBCDIC line-ending styles into the caller's PGPEncode. It then rewinds and returns a
 * stream ready for parsing: the raw stream for binary data, otherwise a BouncyCastle
 * ArmoredInputStream, stacked on an EBCDIC translator when needed. The store classes use
 * isPublicKeyIDMatch to find rings by either a short or a full key ID.
 */
package com.ralrizo.keymaker;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.bcpg.ArmoredInputStream;
import org.bouncycastle.bcpg.BCPGInputStream;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.bcpg.PacketTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.TrustPacket;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;

/**
 * KeyMakerUtil contains miscellaneous functions used by the KeyMaker, that could be used to support other PGP tools.
 */
public class KeyMakerUtil
{
  // Maximum number of bytes examined when looking for the ASCII Armor header.
  private static final int HEADER_LIMIT = 4096;

  /**
   * Determine if the character is a Base64 character (a-z, A-Z, 0-9, '+', '/').
   * 
   * @param c
   *          Character to check
   * @return True if Base64 character
   */
  public static boolean isBase64( int c )
  {
    // Only the ASCII letter and digit ranges plus the two symbols count, so the '=' padding
    // character is rejected and a line containing padding is not treated as Base64 by
    // getDecodeStream.
    return ((c >= 'A') && (c <= 'Z')) ||  // A-Z
           ((c >= 'a') && (c <= 'z')) ||  // a-z
           ((c >= '0') && (c <= '9')) ||  // 0-9
           (c == '+') ||
           (c == '/');
  }

  /**
   * Determine if the character is a Hex character (a-f, A-F, 0-9).
   * 
   * @param c
   *          Character to check
   * @return True if Hex character
   */
  public static boolean isHex( int c )
  {
    return ((c >= 'A') && (c <= 'F')) ||  // A-F
           ((c >= 'a') && (c <= 'f')) ||  // a-f
           ((c >= '0') && (c <= '9'));    // 0-9
  }


  /**
   * Compare two public keys ID's the equality check can fail if signature is longer (64 bit vs 32 bit key ID) so make
   * that explicit. This implementation also checks for the case when one ID is 32 bit and the other is 64 bit by
   * masking the upper 32 bits to zero.
   *
   * @param keyID1
   *          first key ID
   * @param keyID2
   *          second key ID to compare
   * @return true if they are the same
   */
  public static boolean isPublicKeyIDMatch( long keyID1,
                                            long keyID2 )
  {
    // Check for straight base ID comparison.
    if( keyID1 == keyID2 )
    {
      return true;
    }

    // If not, check to see if one is 32 bit and the other is 64, use a mask to
    // force it to 32 bit, and then try again.
    if( (keyID1 & 0xFFFFFFFFL) == (keyID2 & 0xFFFFFFFFL) )
    {
      // Only the low 32 bits are compared here, so 0x1234567890ABCDEF matches 0x0000000090ABCDEF,
      // and any two IDs that share their low half also match.
      return true;
    }

    return false;
  }

  /**
   * Generate an uppercase hex string from a byte array.
   *
   * @param data
   *          data to convert to hex string
   * @return hex string
   */
  public static String toHexString( byte data[] )
  {
    // Each byte becomes two digits and a space follows every second byte, so {0x0A, 0xFF, 0x12}
    // gives "0AFF 12", an even byte count leaves a trailing space, and an empty array gives an
    // empty string.
    StringBuilder buffer = new StringBuilder();

    for( int i = 0; i < data.length; i++ )
    {
      // Masking with 0xFF maps negative bytes into 0-255, so (byte)0xFF prints as FF rather than
      // FFFFFFFF.
      String s = Integer.toHexString( data[i] & 0xFF ).toUpperCase();

      // Prefix the 0's in the front of values with a single character value, this keeps from appearing adjacent to the
      // value of the previous byte.
      if( s.length() == 1 )
      {
        buffer.append( "0" );
      }

      buffer.append( s );

      // Put a space between every 2 bytes.
      if( (i % 2) == 1 )
      {
        buffer.append( ' ' );
      }
    }

    return buffer.toString();
  }

  /**
   * Take a 64 bit key ID and format it as a hex string with a prefix for displaying to a user.
   *
   * @param keyID
   *          64 bit key ID
   * @return "0x" format hex string of key ID
   */
  public static String formatKeyID( long keyID )
  {
    // %016X zero-pads to 16 digits and prints a negative long as its unsigned two's-complement
    // value, so 0x1234 gives "0x0000000000001234" and -1 gives "0xFFFFFFFFFFFFFFFF".
    return String.format( "0x%1$016X", keyID );
  }

  /**
   * Take a 64 bit key ID and format it as a short hex string (last 32 bits) with a prefix for displaying to a user.
   *
   * @param keyID
   *          64 bit key ID
   * @return "0x" format short hex string of last 32 bits of key ID
   */
  public static String formatShortKeyID( long keyID )
  {
    // Masking keeps the low 32 bits as a non-negative long, so 0xAABBCCDD11223344 gives
    // "0x11223344".
    return String.format( "0x%1$08X", keyID & 0xFFFFFFFFL );
  }

  /**
   * Take a 64 bit key ID and format it as a short hex string (last 32 bits) with the long format in parens for display
   * to a user.
   *
   * @param keyID
   *          64 bit key ID
   * @return "0x" format short hex string of last 32 bits of key ID (long hex string)
   */
  public static String formatKeyIDDetail( long keyID )
  {
    StringBuilder sb = new StringBuilder();

    // Example: 0xAABBCCDD11223344 yields "0x11223344 (0xAABBCCDD11223344)".
    sb.append( formatShortKeyID( keyID ) );
    sb.append( " (" );
    sb.append( formatKeyID( keyID ) );
    sb.append( ")" );

    return sb.toString();
  }

  /**
   * Get human readable algorithm string for display
   *
   * @param algid
   *          algorithm ID
   * @param shortString
   *          return the short form
   * @return string representation
   */
  public static String getPGPAlgorithm( int algid,
                                        boolean shortString )
  {
    String algo = null;

    switch( algid )
    {
      // The three RSA tags share one label; only the ElGamal, Diffie-Hellman and unknown labels
      // differ between the short and long forms.
      case PublicKeyAlgorithmTags.RSA_ENCRYPT:
      case PublicKeyAlgorithmTags.RSA_GENERAL:
      case PublicKeyAlgorithmTags.RSA_SIGN:
                                            algo = "RSA";
                                            break;
      case PublicKeyAlgorithmTags.DSA:
                                            algo = "DSA";
                                            break;
      case PublicKeyAlgorithmTags.EC:
                                            algo = "EC";
                                            break;
      case PublicKeyAlgorithmTags.ECDSA:
                                            algo = "ECDSA";
                                            break;
      case PublicKeyAlgorithmTags.ELGAMAL_ENCRYPT:
      case PublicKeyAlgorithmTags.ELGAMAL_GENERAL:
                                            algo = shortString ? "ELG" : "ElGamal";
                                            break;
      case PublicKeyAlgorithmTags.DIFFIE_HELLMAN:
                                            algo = shortString ? "D-H" : "Diffie-Hellman";
                                            break;
      default:
                                            // Any tag without a case of its own, including other
                                            // algorithms BouncyCastle defines, is reported as
                                            // unknown.
                                            algo = shortString ? "UNK" : "Unknown";
                                            break;
    }

    return algo;
  }

  /**
   * Get human readable trust state for display
   *
   * @param publicKey
   *          key to get trust information for
   * @return string representation
   */
  @SuppressWarnings( "UnnecessaryFullyQualifiedName" )
  public static String getPGPTrust( PGPPublicKey publicKey )
  {
    String trustState = null;

    // Only the first byte of the trust data is examined below.
    byte[] trustData = publicKey.getTrustData();

    // Missing trust data is reported as unknown.
    if( trustData != null )
    {
      // Tests run in this order and the first match wins, so the disable bit outranks every level.
      // A sign-extended byte masked with these positive constants behaves like an unsigned byte.
      // Examples: 0x25 gives Disabled, 0x87 gives Implicit, 0x07 gives Complete because 0x06 is
      // tested before 0x05, and 0x04 falls through to Unknown.
      if( (trustData[0] & PGPTrust.PGP_TRUST_DISABLE) == PGPTrust.PGP_TRUST_DISABLE )
      {
        trustState = "Disabled";
      }
      else if( (trustData[0] & PGPTrust.PGP_TRUST_IMPLICIT) == PGPTrust.PGP_TRUST_IMPLICIT )
      {
        trustState = "Implicit";
      }
      else if( (trustData[0] & PGPTrust.PGP_TRUST_COMPLETE) == PGPTrust.PGP_TRUST_COMPLETE )
      {
        trustState = "Complete";
      }
      else if( (trustData[0] & PGPTrust.PGP_TRUST_MARGINAL) == PGPTrust.PGP_TRUST_MARGINAL )
      {
        trustState = "Marginal";
      }
      else if( trustData[0] == PGPTrust.PGP_TRUST_NONE )
      {
        // None needs the whole byte to be zero, not merely the level bits clear.
        trustState = "None";
      }
      else
      {
        trustState = "Unknown";
      }
    }
    else
    {
      trustState = "Unknown";
    }

    return trustState;
  }

  /**
   * Give a master key a new trust packet. Bouncy Castle has no setter for it, so the key is
   * encoded, the trust packet that follows the key packet is replaced, and the key is read back.
   *
   * @param publicKey
   *          master key to copy
   * @param trust
   *          trust value, or a negative value for a key without a trust packet
   * @return a copy of the key with the new trust packet
   * @throws IOException
   */
  public static PGPPublicKey setTrustData( PGPPublicKey publicKey,
                                           int trust )
    throws IOException
  {
    byte[] encoded = publicKey.getEncoded();
    int head = publicKey.getPublicKeyPacket().getEncoded().length;
    int tail = head;

    // Skip the old trust packet, if the key has one.
    ByteArrayInputStream in = new ByteArrayInputStream( encoded, head, encoded.length - head );
    BCPGInputStream pIn = new BCPGInputStream( in );
    if( pIn.nextPacketTag() == PacketTags.TRUST )
    {
      pIn.readPacket();
      tail = encoded.length - in.available();
    }

    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
    bOut.write( encoded, 0, head );
    if( trust >= 0 )
    {
      new BCPGOutputStream( bOut ).writePacket( new TrustPacket( trust ) );
    }
    bOut.write( encoded, tail, encoded.length - tail );

    return new PGPPublicKeyRing( bOut.toByteArray(), new BcKeyFingerprintCalculator() ).getPublicKey();
  }

  /**
   * Examine the stream got determine if data is ASCII Armored or not.
   *
   * @param is
   *          input stream to examine.
   * @param pgpEncode
   *          return information about the encoding type of the stream
   * @return a steam decoding of ASCII Armor if needed.
   * @throws IOException
   */
  public static InputStream getDecodeStream( InputStream is,
                                             PGPEncode pgpEncode )
    throws IOException
  {
    // Force the steam into a buffered mode so we can unwind if needed.
    if( !is.markSupported() )
    {
      is = new BufferedInputStream( is );
    }

    // Preset if we need to unwind the stream
    is.mark( HEADER_LIMIT );

    // Peek at the first byte of the stream to determine if it's ASCII Armor or not.
    int ch = is.read();

    // Binary data has the top bit set: 1nnnnnnn
    // ASCII Armor starts with '-' (45), EBCDIC armor starts with 0x60 (96).
    if( (ch & 0x80) > 0 )
    {
      // End of stream also lands here: read() returns -1, whose bits include 0x80, so an empty
      // stream is classified as BINARY. Resetting puts the peeked byte back so the caller parses
      // from the start.
      pgpEncode.setType( PGPEncode.Type.BINARY );
      is.reset();
      return is;
    }

    // Check for if it's an EBCDIC armored file
    if( ch == 96 )
    {
      // BINARY stays as the fallback when no terminator byte appears in the next 255 bytes or the
      // stream ends first. At most 256 bytes are read, well inside the mark window.
      PGPEncode.Type type = PGPEncode.Type.BINARY;

      // Look forward 255 bytes on the stream for an EBCDIC end of line character, that will determine the style.
      for( int i = 1; i < 256; i++ )
      {
        int ebcdic = is.read();

        if( ebcdic == -1 )
        {
          break;
        }

        // Peek ahead to determine what kind of EBCDIC the file is using.
        if( ebcdic == 0x0A )
        {
          // The first terminator found decides the style; bytes 0x0A, 0x0D, 0x15 and 0x25 map to
          // the four EBCDIC types, which save later hands to EBCDICOutputStream.
          type = PGPEncode.Type.EBCDIC_0A;
          break;
        }

        if( ebcdic == 0x0D )
        {
          type = PGPEncode.Type.EBCDIC_0D;
          break;
        }

        if( ebcdic == 0x15 )
        {
          type = PGPEncode.Type.EBCDIC_15;
          break;
        }

        if( ebcdic == 0x25 )
        {
          type = PGPEncode.Type.EBCDIC_25;
          break;
        }
      }

      pgpEncode.setType( type );
      // Rewinding gives back the bytes scanned for the terminator, so the translator sees the
      // stream from its first byte.
      is.reset();

      // If binary type, no decoding needed yet
      if( type == PGPEncode.Type.BINARY )
      {
        return is;
      }

      // Use a EBCDIC translation input stream
      is = new EBCDICInputStream( is );
      // The first character is read again through the translator so the '-' test below sees it
      // translated; the header scan then also reads translated data.
      ch = is.read();
    }
    else
    {
      // Any first byte below 0x80 other than 0x60 is treated as ASCII.
      pgpEncode.setType( PGPEncode.Type.ASCII );
    }

    // Beginning of ASCII Armor must start with a '-'
    if( ch == '-' )
    {
      // Next we are looking for a full header, the first line may contain header info so we must parse and see how
      // big. We also are looking at the next line down to see if it contains a Base64 string starting at first
      // character.
      int headerLen = 0;
      // i counts bytes read since the mark, starting at 1 for the '-' already consumed. Capping it
      // at HEADER_LIMIT keeps every reset() inside the mark. headerLen holds the offset where the
      // current line began.
      int lineLen = 1;
      int i = 1;
      boolean base64Line = true;
      boolean spaceInLine = false;
      boolean validLine = true;

      while( (i != HEADER_LIMIT) && (lineLen < 128) )
      {
        i++;

        ch = is.read();

        // Exit if EOF
        if( ch == -1 )
        {
          // At end of stream the scan gives up and the whole stream is parsed as ordinary armor
          // from the start.
          break;
        }

        // New line, stop validating this line.
        if( (ch == '\r') || (ch == '\n') )
        {
          // CR, LF and blank lines all just mark the line as finished; the next visible character
          // opens a new line.
          validLine = false;
          spaceInLine = false;
          continue;
        }

        // Remember a space in the line
        if( ch == ' ' )
        {
          // Spaces are skipped rather than tested with isBase64, so a space disqualifies a line
          // only once a later non-space character follows it.
          spaceInLine = true;
          continue;
        }

        // If so far, we have a space? Then the line is not base64
        if( spaceInLine )
        {
          base64Line = false;
        }

        // A line has ended and it was all Base64: skip everything before it and read the armor without headers.
        if( !validLine && base64Line )
        {
          // Reached on the first character after a finished all-Base64 line. Example: for
          // "-----BEGIN PGP PUBLIC KEY BLOCK-----\n\nmQEN...\nxyz" the 36-character BEGIN line and
          // two LFs put the body at offset 38. So 38 bytes are skipped, and the armor reader, told
          // there are no headers, starts at 'm'.
          is.reset();
          is.read( new byte[headerLen] );
          return new ArmoredInputStream( is, false );
        }

        // A new line starts: remember where it begins and check it for Base64.
        if( !validLine )
        {
          // headerLen = i - 1 is the offset of this line's first character, which is the number of
          // bytes to skip to reach it.
          lineLen = 0;
          headerLen = i - 1;
          validLine = true;
          spaceInLine = false;
          base64Line = true;
        }

        // Not a Base64 character, then not a valid line
        if( !isBase64( ch ) )
        {
          base64Line = false;
        }
      }
    }

    // Reset the stream to parse the armor
    is.reset();
    // Plain armor parsing is the fallback when the first character is not '-' or no all-Base64
    // line completes within HEADER_LIMIT bytes; ArmoredInputStream then reads the BEGIN line and
    // armor headers itself.
    return new ArmoredInputStream( is );
  }
}
