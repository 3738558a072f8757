/*
 * Stands in for oracle.security.restsec.jwt.JwtToken of Oracle's JSON Web Token library (osdt_restsec),
 * which no registry serves. Only the members com.lorrevex.cloudjdbc.coreutil.JWTGenerator calls: header
 * (alg, typ, x5t) and claims (iss, prn, iat, exp, any other), signed RS256 with the JDK and serialised as
 * a compact JWS (base64url header.claims.signature).
 */
package oracle.security.restsec.jwt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.json.JSONObject;

public class JwtToken
{
    public enum SIGN_ALGORITHM
    {
        RS256
    }

    private final JSONObject header = new JSONObject();

    private final JSONObject claims = new JSONObject();

    public void setAlgorithm(String algorithm)
    {
        header.put("alg", algorithm);
    }

    public void setType(String type)
    {
        header.put("typ", type);
    }

    public void setIssuer(String issuer)
    {
        claims.put("iss", issuer);
    }

    public void setPrincipal(String principal)
    {
        claims.put("prn", principal);
    }

    public void setClaimParameter(String name, Object value)
    {
        claims.put(name, value);
    }

    public void setIssueTime(Date time)
    {
        claims.put("iat", time.getTime() / 1000);
    }

    public void setExpiryTime(Date time)
    {
        claims.put("exp", time.getTime() / 1000);
    }

    /**
     * Header x5t: the base64url SHA-1 thumbprint of the certificate's DER encoding.
     */
    public void setX509CertThumbprint(X509Certificate certificate) throws JwtException
    {
        try
        {
            header.put("x5t", encode(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded())));
        }
        catch (GeneralSecurityException ex)
        {
            throw new JwtException("Cannot take the certificate thumbprint: " + ex.getMessage(), ex);
        }
    }

    /**
     * Sign with SHA256withRSA and serialise as header.claims.signature.
     */
    public String signAndSerialize(PrivateKey key) throws SigningException, JwtException
    {
        if (!SIGN_ALGORITHM.RS256.toString().equals(header.optString("alg")))
        {
            throw new JwtException("Unsupported algorithm [" + header.optString("alg") + "]", null);
        }

        String signingInput = encode(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + encode(claims.toString().getBytes(StandardCharsets.UTF_8));

        try
        {
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(key);
            signer.update(signingInput.getBytes(StandardCharsets.US_ASCII));
            return signingInput + "." + encode(signer.sign());
        }
        catch (GeneralSecurityException ex)
        {
            throw new SigningException("Cannot sign the token: " + ex.getMessage(), ex);
        }
    }

    private static String encode(byte[] bytes)
    {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
