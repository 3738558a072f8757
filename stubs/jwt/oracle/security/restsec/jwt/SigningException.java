/*
 * Stands in for oracle.security.restsec.jwt.SigningException of Oracle's JSON Web Token library
 * (osdt_restsec), which no registry serves: a token could not be signed.
 */
package oracle.security.restsec.jwt;

public class SigningException extends Exception
{
    public SigningException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
