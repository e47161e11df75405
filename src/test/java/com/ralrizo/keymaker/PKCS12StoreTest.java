/*
 * PKCS12Store saves a private key with its certificate chain and loads them back.
 */
package com.ralrizo.keymaker;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

/**
 * Checks that a private key and a self-signed certificate written by PKCS12Store.save come back
 * unchanged when the same bytes are loaded with the same password. The test builds its own
 * certificate with Bouncy Castle, saves into a memory buffer, then reads that buffer through fresh
 * stores. It expects a key entry under "Store Test", the subject's common name, and expects an
 * IOException when a different password is used.
 */
public class PKCS12StoreTest
{
  @Test
  public void keyAndCertificateSurviveSaveAndLoad()
    throws Exception
  {
    KeyPair keyPair = new KeyGenerator().createKeyPair( PGPPublicKey.RSA_GENERAL, 1024 );
    X500Name subject = new X500Name( "CN=Store Test, O=Example" );
    Date now = new Date();
    // The certificate is self-signed: subject and issuer are the same name, the serial is 1, and
    // it is signed with the pair's own private key. It is valid from now for 86400000 ms, which is
    // one day.
    X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
        new JcaX509v3CertificateBuilder( subject, BigInteger.ONE, now, new Date( now.getTime() + 86400000L ), subject,
                                         keyPair.getPublic() )
            .build( new JcaContentSignerBuilder( "SHA256withRSA" ).build( keyPair.getPrivate() ) ) );

    PKCS12Store store = new PKCS12Store( null );
    store.setPrivateKey( keyPair.getPrivate() );
    store.setChain( new X509Certificate[] { certificate } );
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    store.save( out, "store words" );

    PKCS12Store loaded = new PKCS12Store( null );
    assertTrue( loaded.load( new ByteArrayInputStream( out.toByteArray() ), "store words" ) );
    assertEquals( certificate, loaded.getCertificate() );
    // The keys are compared by their encoded bytes rather than as objects, so the check does not
    // depend on the key classes' equals.
    assertArrayEquals( keyPair.getPrivate().getEncoded(), loaded.getPrivateKey().getEncoded() );
    // This reads the store field directly, so it needs the test to sit in the same package.
    assertTrue( loaded.store.isKeyEntry( "Store Test" ) );

    // A wrong password must make load throw IOException rather than return false.
    assertThrows( IOException.class,
                  () -> new PKCS12Store( null ).load( new ByteArrayInputStream( out.toByteArray() ), "other words" ) );
  }
}
