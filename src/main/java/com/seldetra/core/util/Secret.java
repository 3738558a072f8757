package com.seldetra.core.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps a saved password or key material out of plain sight in this user's files.
 *
 * <p>The text is sealed with AES-GCM under a key derived from the user's name and home folder,
 * which stay the same when the machine is renamed; the files themselves are owner-only. The envelope is
 * {@code v1:} followed by the Base64 of a fresh 12-byte IV and the ciphertext with its tag. Like the
 * 6.x {@code SecureString}, this guards against a casual reader, not against this same user.
 * {@code decrypt}'s context only names the secret in the message: {@code encrypt} has none to bind.
 */
public final class Secret {

    private static final String VERSION = "v1:";
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private Secret() {
    }

    /** Thrown when a secret cannot be sealed or opened. */
    public static final class SecretException extends Exception {
        private static final long serialVersionUID = 1L;

        SecretException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** Seals {@code plain} into an envelope that {@link #decrypt} opens for this user on this machine. */
    public static String encrypt(String plain) throws SecretException {
        try {
            byte[] iv = new byte[IV_BYTES];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return VERSION + Base64.getEncoder().encodeToString(
                    ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
        } catch (GeneralSecurityException e) {
            throw new SecretException("Could not protect the secret: " + e.getMessage(), e);
        }
    }

    /**
     * Opens an envelope made by {@link #encrypt}.
     *
     * @param envelope the sealed text, or {@code null}
     * @param context  what the secret belongs to (a connection name, a file), named in the message
     * @return the plain text, or {@code null} for a {@code null} envelope
     * @throws SecretException when the envelope is damaged, or was sealed by another user or machine
     */
    public static String decrypt(String envelope, String context) throws SecretException {
        if (envelope == null) return null;
        try {
            if (!envelope.startsWith(VERSION)) throw new GeneralSecurityException("not a saved secret");
            byte[] all = Base64.getDecoder().decode(envelope.substring(VERSION.length()).trim());
            if (all.length <= IV_BYTES) throw new GeneralSecurityException("too short");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, all, 0, IV_BYTES));
            return new String(cipher.doFinal(all, IV_BYTES, all.length - IV_BYTES), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new SecretException("The secret saved for " + context + " cannot be read by this user on "
                    + "this machine (it was saved elsewhere, or is damaged). Save it again.", e);
        }
    }

    /** The AES-256 key of this user on this machine. */
    private static SecretKeySpec key() throws GeneralSecurityException {
        String who = "fdbc-secret\n" + System.getProperty("user.name") + "\n" + System.getProperty("user.home");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(who.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }
}
