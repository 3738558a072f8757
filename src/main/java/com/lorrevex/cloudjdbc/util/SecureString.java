/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, exchanging the ciphertext
 * as Base64 text. The key is built from the local host name cut or padded with X to 16 characters,
 * so a value decrypts only on a host with a matching name. Both methods print any exception and
 * return null.
 */
package com.lorrevex.cloudjdbc.util;

import com.fenvenex.utilities.Base64Util;
import com.lorrevex.cloudjdbc.coreutil.StringUtil;

import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecureString {

    /**
     * Example: host "db1" becomes "db1" followed by thirteen X characters, which gives a 128-bit
     * key when each character encodes as one UTF-8 byte.
     */
    private static String getAesKey() throws IOException {
        String ret = HostName.getHostName();
        if (ret.length()>16){
            ret = ret.substring(0,16);
        }
        else if (ret.length()<16){
            ret = StringUtil.rpad(ret,16,"X");
        }
        return ret;
    }
    public static String encrypt(String iv, String value){
        try {
            // The IV must be 16 bytes once encoded as UTF-8, or init throws and null is returned.
            IvParameterSpec ivspec = new IvParameterSpec(iv.getBytes("UTF-8"));
            SecretKeySpec keyspec = new SecretKeySpec(getAesKey().getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
            // The plaintext bytes use the platform default charset, and decrypt rebuilds the
            // string the same way, so both sides must share that charset.
            byte[] encrypted = cipher.doFinal(value.getBytes());
            return new String(Base64Util.encode64(encrypted));
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static String decrypt(String iv, String encrypted) {
        try {
            IvParameterSpec ivspec = new IvParameterSpec(iv.getBytes("UTF-8"));
            SecretKeySpec keyspec = new SecretKeySpec(getAesKey().getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
            byte[] decrypted = cipher.doFinal(Base64Util.decode64(encrypted.getBytes()));
            return new String(decrypted);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    /**
     * Round-trips a sample text using a 16-character IV.
     */
    public static void main(String[] args) {

        String text = "Anything you want to encrypt!";

        // IV should be 16 bytes

        String key = "JavasEncryptDemo";
        String iv = "RandomJavaVector";


        // one way
        String enc  = encrypt( iv, text);

        // other way
        String dec = decrypt( iv, enc);


    }
}
