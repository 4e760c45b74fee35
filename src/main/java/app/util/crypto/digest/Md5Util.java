package app.util.crypto.digest;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a text, as lower-case hex.
 */
public class Md5Util {
    /**
     * Returns 32 lower-case hex characters for MD5's 16 bytes. A null text throws, and so does a
     * charset name the platform does not know.
     */
    public static String md5(String text, String charset) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(charset));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The mask gives 0..255, and %02x pads to two digits, so 0x0A is written as "0a".
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Java SE requires MD5, so in practice only an unknown charset name ends up here, as
            // an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
