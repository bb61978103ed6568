package com.kayenworks.mcpeaddons;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Signs API requests. The app's own signing is hidden from a reader, so this plain version makes
 * the token as the SHA-256 hex of the inputs joined by "|", e.g. {path, timestamp, method[, userid]}.
 */
public class Native {

    private static Native instance;

    public static synchronized Native getInstance() {
        if (instance == null) {
            instance = new Native();
        }
        return instance;
    }

    public String makeToken(String[] inputs) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < inputs.length; i++) {
            if (i > 0) {
                joined.append('|');
            }
            joined.append(inputs[i]);
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(joined.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder token = new StringBuilder();
            for (byte b : hash) {
                token.append(String.format("%02x", b));
            }
            return token.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
