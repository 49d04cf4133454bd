package org.selrivo;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 of a UTF-8 string as hex: MD5 in upper case, MD5LC in lower case (the password hash). */
public class MD5Util {

    public static String MD5(String s) {
        // Upper case is derived from the lower-case form, so both hash the same bytes.
        return MD5LC(s).toUpperCase();
    }

    public static String MD5LC(String s) {
        try {
            // Null is hashed as the empty string.
            byte[] digest = MessageDigest.getInstance("MD5").digest((s == null ? "" : s).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff keeps negative bytes to two digits and %02x keeps leading zeros, so the
                // result is always 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 and UTF-8 are required on every Java platform, so these checked exceptions are
            // only rethrown unchecked.
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
