package com.misavo.library.util;

import com.misavo.library.dev.Debug;

import java.security.MessageDigest;

/**
 * Static String-related methods.
 */
public final class Strings {

    /**
     * Parses a boolean from String.
     * @return boolean
     */
    public static boolean parseBoolean(String value) {
        // Only "true", "1" and "yes", in any letter case, give true. Any other text, including "",
        // gives false.
        return (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("1") || value.equalsIgnoreCase("yes")) ? true : false;
    }

    /**
     * Parses a positive float from String.
     * @return 0.0 if value is < 0 or throws NumberFormatException
     */
    public static float parsePositiveFloat(String value) {
        float result = 0;
        try {
            result = Float.parseFloat(value);
        }
        catch (NumberFormatException ignore) {}
        // Unparsable text and negatives both become 0, e.g. "-2.5" gives 0 and "abc" gives 0. NaN
        // fails the >= test and also becomes 0.
        return (result >= 0) ? result : 0;
    }

    /**
     * Parses a float from String.
     *
     * @return value or 0f if NumberFormatException
     */
    public static float parseFloat(String value) {
        float result = 0;
        try {
            result = Float.parseFloat(value);
        }
        catch (NumberFormatException ignore) {}
        // "0" and unparsable text both return 0, so callers cannot tell them apart.
        return result;
    }

    /**
     * Returns string or empty if it is null.
     *
     * @return String
     */
    public static String orEmpty(String value) {
        return (value == null) ? "" : value;
    }

    /**
     * Parses a non-negative int from a String.
     *
     * @return int
     */
    public static int parseNonNegativeInt(String value) {
        int result = 0;
        try {
            result = Integer.parseInt(value);
        }
        catch (NumberFormatException ignore) {}
        // e.g. "-5" gives 0, and "2147483648" gives 0 because parseInt rejects an int overflow.
        return (result >= 0) ? result : 0;
    }

    /**
     * Parses an int from String.
     * @param value String input
     * @return parsed int result
     */
    public static int parseInt(String value) {
        int result = 0;
        try {
            result = Integer.parseInt(value);
        }
        catch (NumberFormatException ignore) {}
        return result;
    }

    /**
     * Takes input and converts to SHA-1 hex.
     *
     * @return SHA-1 hex, or null on failure
     */
    public static String sha1Hex(String input) {
        String result = null;

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] bytes = input.getBytes("UTF-8");
            md.update(bytes, 0, bytes.length);
            bytes = md.digest();

            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // "%02X" writes each byte as two uppercase hex digits, so a 20-byte digest gives
                // 40 characters.
                sb.append(String.format("%02X", b));
            }
            result = sb.toString();
        }
        catch (Exception ex) {
            // Any failure, including a null input, is logged here and null is returned.
            Debug.w("Failed to convert to SHA-1 string=" + input + "\n" + ex);
        }
        
        return result;
    }
}
