/*
 * Hashes sign-in values into a hex signature with the JDK's MessageDigest.
 */
package ru.pelraro.mrgservice.support.internal.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestUtils {
    /**
     * The support widget's signature: the SHA-256 hex digest of the four values joined in order, a
     * missing value counting as empty.
     */
    @NonNull
    public static String getSignature(@Nullable String authType, @Nullable String projectId,
                                      @Nullable String userId, @Nullable String secret) {
        StringBuilder joined = new StringBuilder();
        // Example: ("p", null, "u", "s") joins to "pus" before hashing.
        for (String value : new String[]{authType, projectId, userId, secret}) {
            joined.append(value == null ? "" : value);
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(joined.toString().getBytes(StandardCharsets.UTF_8))) {
                // %02x writes each byte as two lowercase hex digits, so a byte of -1 becomes ff
                // and the 32 digest bytes give 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
