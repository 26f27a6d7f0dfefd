package com.quavilin.utils;

/**
 * Standard Base64 (RFC 4648 alphabet, with padding).
 */
public final class Base64 {

    private Base64() {
    }

    public static byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }
}
