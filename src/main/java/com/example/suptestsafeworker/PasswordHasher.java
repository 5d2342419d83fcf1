package com.example.suptestsafeworker;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checks a password against users.password_hash: the SHA-256 of the UTF-8 password as 64
 * lowercase hex digits, which is what MariaDB's SHA2(password, 256) gives.
 */
public final class PasswordHasher {
    private PasswordHasher() {}

    public static boolean verifyPassword(String password, String hash) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString().equals(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
