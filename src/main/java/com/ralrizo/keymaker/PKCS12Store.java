/*
 * Holds one key entry of a PKCS#12 key store. load reads a store and keeps the certificate chain,
 * its first certificate and the private key of a key entry it finds. save writes those fields back
 * as the only entry of a freshly emptied store. The setters let a caller supply a chain and key
 * before save, and one password protects both store and entry.
 */
package com.ralrizo.keymaker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

/**
 * Thin wrapper around PKCS12 store.
 *
 */
public class PKCS12Store
{
  /**
   * Reused by load and save; save empties it before writing.
   */
  KeyStore store;

  /**
   * chain[0] whenever load or setChain sets a chain, otherwise null.
   */
  X509Certificate certificate;
  X509Certificate[] chain;
  PrivateKey privateKey;

  public PKCS12Store( String provider )
    throws KeyStoreException, NoSuchProviderException
  {
    String type = "PKCS12";

    // The IBMJCE provider is asked for its "PKCS12KS" type; any other provider, or none, uses
    // "PKCS12".
    if( (provider != null) && provider.equals( "IBMJCE" ) )
    {
      type = "PKCS12KS";
    }

    if( provider == null )
    {
      // With no provider named, the highest-priority installed provider that supplies the type is
      // used.
      store = KeyStore.getInstance( type );
    }
    else
    {
      store = KeyStore.getInstance( type, provider );
    }
  }

  boolean load( InputStream is,
                String password )
    throws GeneralSecurityException, IOException
  {
    // Clearing first means a failed or empty load leaves nothing from an earlier load.
    certificate = null;
    chain = null;
    privateKey = null;

    store.load( is, password.toCharArray() );
    Enumeration aliases = store.aliases();

    // Every alias is visited and certificate-only entries are ignored; when several key entries
    // exist, the one enumerated last overwrites the fields.
    while( aliases.hasMoreElements() )
    {
      String alias = (String)aliases.nextElement();
      if( store.isKeyEntry( alias ) )
      {
        Certificate[] certs = store.getCertificateChain( alias );

        if( certs != null )
        {
          chain = new X509Certificate[certs.length];

          for( int i = 0; i < chain.length; i++ )
          {
            chain[i] = (X509Certificate)certs[i];
          }

          certificate = chain[0];
        }

        // The key entry is unlocked with the store password.
        privateKey = (PrivateKey)store.getKey( alias, password.toCharArray() );
      }
    }

    // True only when some key entry carried a certificate chain; a store with a key but no chain
    // returns false.
    return certificate != null;
  }

  @SuppressWarnings( { "unchecked", "rawtypes" } )
  void save( OutputStream os,
             String password )
    throws GeneralSecurityException, IOException
  {
    // Loading null re-initialises the store as empty, so the written file holds only the entry set
    // below.
    store.load( null, null );

    String alias;

    // instanceof is false for null, so without a certificate the fixed alias "My Cert" is used.
    if( certificate instanceof X509Certificate )
    {
      JcaX509CertificateHolder certHolder = new JcaX509CertificateHolder( certificate );

      RDN[] cns = certHolder.getSubject().getRDNs( BCStyle.CN );
      if( (cns == null) || (cns.length == 0) )
      {
        // No common name - use the full subject name with the e-mail OID shown as E
        Map oidLookup = new HashMap();

        oidLookup.put( BCStyle.E.getId(), "E" );

        // Without a CN the RFC 2253 subject string is used, with the e-mail attribute written as
        // E= instead of its dotted OID.
        alias = certificate.getSubjectX500Principal().getName( X500Principal.RFC2253, oidLookup );
      }
      else
      {
        // The alias becomes the first CN value, e.g. "Test Signer" for CN=Test Signer, O=Example.
        alias = IETFUtils.valueToString( cns[0].getFirst().getValue() );
      }
    }
    else
    {
      alias = "My Cert";
    }

    // The key entry and the store share the one password.
    store.setKeyEntry( alias, privateKey, password.toCharArray(), chain );
    store.store( os, password.toCharArray() );
  }

  X509Certificate getCertificate()
  {
    return certificate;
  }

  X509Certificate[] getChain()
  {
    return chain;
  }

  void setChain( X509Certificate[] chain )
  {
    this.chain = chain;
    // The first element becomes the certificate, so the array must hold at least one entry.
    this.certificate = chain[0];
  }

  PrivateKey getPrivateKey()
  {
    return privateKey;
  }

  void setPrivateKey( PrivateKey privKey )
  {
    this.privateKey = privKey;
  }
}
