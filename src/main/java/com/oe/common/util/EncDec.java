/*
 * Encrypts a string with AES in GCM mode under a key computed from a constant string, puts a fresh
 * random IV in front of the ciphertext and Base64-encodes the result. decrypt reverses these steps
 * using the same layout. Both methods wrap cryptographic errors in IllegalStateException.
 */
package com.oe.common.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption (AES-GCM) of stored credentials. The result is URL-safe Base64 text, safe to
 * keep in a properties file.
 */
public class EncDec {

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom random = new SecureRandom();

    private static SecretKeySpec key() throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest("com.oe.common.util.EncDec/credentials".getBytes(StandardCharsets.UTF_8));
        // The key is the first 16 bytes of a SHA-256 digest, so AES runs with a 128-bit key that
        // is recomputed identically on every call.
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }

    public static String encrypt(String plain) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new random 12-byte IV on each call makes the same text encrypt to different output
            // each time. decrypt reads the IV back from the first 12 bytes.
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] data = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // The layout is the IV, then the ciphertext with the 16-byte tag at its end. A 5-byte
            // text gives 12 + 5 + 16 = 33 bytes, which encode to 44 characters.
            byte[] out = ByteBuffer.allocate(iv.length + data.length).put(iv).put(data).array();
            return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    public static String decrypt(String encrypted) {
        try {
            byte[] in = Base64.getUrlDecoder().decode(encrypted);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
            // Altered or truncated input fails the tag check and ends in IllegalStateException.
            // Malformed Base64 instead throws IllegalArgumentException from the decoder above.
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Decryption failed", e);
        }
    }
}
