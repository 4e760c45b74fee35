package lib.crypto.core.util;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands for the maker's crypto library (lib.crypto): the request body encoding. AES/ECB with
 * PKCS5 padding, keyed by the MD5 of the key bytes; decrypt undoes encrypt (the server side).
 */
public class ByteEncryptor {

    public static byte[] encrypt(byte[] key, byte[] data) throws Exception {
        return cipher(Cipher.ENCRYPT_MODE, key).doFinal(data);
    }

    public static byte[] decrypt(byte[] key, byte[] data) throws Exception {
        return cipher(Cipher.DECRYPT_MODE, key).doFinal(data);
    }

    private static Cipher cipher(int mode, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key), "AES"));
        return cipher;
    }
}
