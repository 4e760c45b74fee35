package lib.crypto.core.util;

import java.security.MessageDigest;

/**
 * Stands for the maker's crypto library (lib.crypto): turns a passphrase into the key text of the
 * request body encoding: the passphrase's bytes in the given charset, hashed with MD5 the given
 * number of rounds, as lower-case hex.
 */
public class KeyEncoder {

    public static String encode(String text, int rounds, String charset) {
        try {
            byte[] data = text.getBytes(charset);
            String hex = "";
            for (int i = 0; i < rounds; i++) {
                StringBuilder sb = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                    sb.append(String.format("%02x", b));
                }
                hex = sb.toString();
                data = hex.getBytes(charset);
            }
            return hex;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
