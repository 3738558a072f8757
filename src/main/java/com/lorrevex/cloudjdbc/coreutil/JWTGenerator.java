/*
 * Turns a client's PEM private key and X.509 certificate into a signed RS256 JWT. The certificate
 * is parsed first, then feeds the token's thumbprint. The token's issuer, principal, two custom
 * claims and a one-hour validity window are set before the private key is decoded from PKCS#8.
 * Every failure is logged through hackLog and rethrown as a ConnectException that carries only the
 * original message, so callers handle one checked exception type.
 */
package com.lorrevex.cloudjdbc.coreutil;

import com.lorrevex.cloudjdbc.logging.hackLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.ConnectException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;

import oracle.security.restsec.jwt.JwtException;
import oracle.security.restsec.jwt.JwtToken;
import oracle.security.restsec.jwt.SigningException;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

public class JWTGenerator {
  
  public JWTGenerator() {
    super();
  }

  /**
  Issue a signed JWT for calling service with a private key and certificate
  @param fromDNS - issuer of the token
  @param toDNS - principal of the token
  @param privateKeyPEM - Client private key in PEM format
  @param certificatePEM - Client public certificate in PEM format
  @param certUUID - value of the "FenveNex" claim
  @param certFingerprint - value of the "cert" claim
  @return String - signed JWT token*/
  public String generateToken(String fromDNS, String toDNS, String privateKeyPEM, String certificatePEM, String certUUID, String certFingerprint) throws ConnectException {
    // 60 * 60 * 1000 = 3,600,000 ms, so the token expires one hour after it is issued.
    long tokenLifetime = 60 * 60 * 1000;
    
    try {
      String privateKey = privateKeyPEM;
      String publicCertificate = certificatePEM;
      // This is the name of the claim that holds certUUID; the token's issuer is set from fromDNS.
      String issuerName = "FenveNex";      
      
      // The X.509 CertificateFactory reads either PEM text with BEGIN/END lines or raw DER bytes
      // from this stream.
      ByteArrayInputStream inputStream = new ByteArrayInputStream(publicCertificate.getBytes());
      CertificateFactory  certificateFactory = CertificateFactory.getInstance("X.509");
      X509Certificate clientCertificate = (X509Certificate) certificateFactory.generateCertificate(inputStream);

      JwtToken token = new JwtToken();
      token.setAlgorithm(JwtToken.SIGN_ALGORITHM.RS256.toString());
      token.setIssuer(fromDNS); //the issuer of the requesting service
      token.setPrincipal(toDNS); //the requesting service that is acting on behalf of the principal --user 
      token.setType("JWT");
      token.setClaimParameter(issuerName, certUUID);
      token.setClaimParameter("cert", certFingerprint);
      // A single clock reading is shared by the issue and expiry times, so their gap is exactly
      // tokenLifetime.
      long ttime = System.currentTimeMillis();
      token.setIssueTime(new Date(ttime));
      token.setExpiryTime(new Date(ttime + tokenLifetime));
      token.setX509CertThumbprint(clientCertificate);

      KeyFactory privateKeyFactory = KeyFactory.getInstance("RSA");      
      Reader fileReader  = new StringReader(privateKey);
      PemReader mPemReader = new PemReader(fileReader);
      // Only the first PEM block is read, and its content must be an unencrypted PKCS#8 key
      // ("BEGIN PRIVATE KEY"). If no block is found, pemObj is null and the next line throws; the
      // general Exception branch below catches that.
      PemObject pemObj = mPemReader.readPemObject();
      byte[] privateKeyContent= pemObj.getContent();
      PrivateKey mPrivateKey = privateKeyFactory.generatePrivate(
          new PKCS8EncodedKeySpec(privateKeyContent));
      RSAPrivateKey rsaKey = (RSAPrivateKey)mPrivateKey;
      
      // The key is rebuilt from its own PKCS#8 encoding, and this rebuilt copy is the one that
      // signs the token.
      PKCS8EncodedKeySpec keySpecPKCS8 = new PKCS8EncodedKeySpec(rsaKey.getEncoded());
      privateKeyFactory = KeyFactory.getInstance("RSA");
      PrivateKey shellClientPrivateKey = privateKeyFactory.generatePrivate(keySpecPKCS8);
      String signedPrimJWToken = token.signAndSerialize(shellClientPrivateKey);
      return signedPrimJWToken;
    } catch (SigningException se) {
      // Each specific branch only logs and rethrows; the catches are ordered so that the broader
      // Exception and Throwable branches still come after them.
      hackLog.write(se);
      throw new ConnectException(se.getMessage());
    } catch (CertificateException ce) {
      hackLog.write(ce);
      throw new ConnectException(ce.getMessage());
    } catch (JwtException je) {
      hackLog.write(je);
      throw new ConnectException(je.getMessage());
    } catch (NoSuchAlgorithmException ne) {
      hackLog.write(ne);
      throw new ConnectException(ne.getMessage());
    } catch (IOException ie) {
      hackLog.write(ie);
      throw new ConnectException(ie.getMessage());
    } catch (InvalidKeySpecException ke) {
      hackLog.write(ke);
      throw new ConnectException(ke.getMessage());
    } catch (Exception ke) {
      hackLog.write(ke);
      throw new ConnectException(ke.getMessage());      
    } catch (Throwable ke) {
      // Errors are the only throwables that reach this branch, because Exception is caught above;
      // they also go to stderr before being logged.
      System.err.println(ke.getMessage());
      ke.printStackTrace();
      hackLog.write(ke);
      throw new ConnectException(ke.getMessage());      
    }    
  }
}
