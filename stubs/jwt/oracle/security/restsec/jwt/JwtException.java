/*
 * Stands in for oracle.security.restsec.jwt.JwtException of Oracle's JSON Web Token library
 * (osdt_restsec), which no registry serves: a token could not be built.
 */
package oracle.security.restsec.jwt;

public class JwtException extends Exception
{
    public JwtException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
