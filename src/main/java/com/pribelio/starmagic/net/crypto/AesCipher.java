/*
 * Encrypts or decrypts strings with AES under a key derived from a password. The password bytes
 * seed a SHA1PRNG generator, whose provider depends on the Android API level, and that generator
 * feeds a 128-bit KeyGenerator. Encryption returns Base64 text, and decryption expects that same
 * Base64 text as input.
 */
package com.pribelio.starmagic.net.crypto;

import android.os.Build;

import com.pribelio.starmagic.net.codec.Base64Codec;
import com.pribelio.starmagic.net.codec.CryptoProvider;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    /**
     * 加密/解密
     * @param src   数据源
     * @param password 用作密钥生成的种子
     * @param type  加密/解密类型 Cipher.ENCRYPT_MODE 或 Cipher.DECRYPT_MODE
     * @return 加密后的Base64字符串或解密后的明文，失败时为null
     */
    public static String transform(String src, String password, int type){
        String result = null;
        try {
            //由密码种子确定性地生成AES密钥
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");

            // The provider depends on the API level: level 24 and up uses a CryptoProvider
            // instance, levels 17 to 23 use the provider registered as Crypto, and older levels
            // use the default. A missing Crypto provider lands in the NoSuchProviderException
            // catch.
            SecureRandom secureRandom;
            if (Build.VERSION.SDK_INT >= 24) {
                secureRandom = SecureRandom.getInstance("SHA1PRNG", new CryptoProvider());
            } else if (Build.VERSION.SDK_INT >= 17) {
                secureRandom = SecureRandom.getInstance("SHA1PRNG", "Crypto");
            } else {
                secureRandom = SecureRandom.getInstance("SHA1PRNG");
            }

            // Seeding before any output replaces the generator's own seed, so the same password
            // gives the same key on each call. A null password throws NullPointerException, which
            // is not caught here.
            secureRandom.setSeed(password.getBytes());
            keyGenerator.init(128, secureRandom);

            byte[] raw = keyGenerator.generateKey().getEncoded();
            //生成密钥
            SecretKeySpec key = new SecretKeySpec(raw,"AES");
            //生成Cipher对象，指定AES算法
            Cipher cipher = Cipher.getInstance("AES");
            //根据密钥，对Cipher对象进行初始化，ENCRYPT_MODE表示加密模式
            cipher.init(type, key);
            //加密结果经Base64编码；解密前先做Base64解码
            if (type == Cipher.ENCRYPT_MODE) {
                byte[] srcByte = src.getBytes("utf-8");
                byte[] cipherByte = cipher.doFinal(srcByte);
                result = Base64Codec.encode(cipherByte);
            } else {
                byte[] cipherByte = Base64Codec.decode(src);
                byte[] srcByte = cipher.doFinal(cipherByte);
                // The decrypted bytes are turned into a String with the platform default charset.
                result = new String(srcByte);
            }
        } catch (NoSuchAlgorithmException | BadPaddingException | IllegalBlockSizeException
                | UnsupportedEncodingException | InvalidKeyException | NoSuchPaddingException | NoSuchProviderException e) {
            e.printStackTrace();
        }
        // Returns null on any of the listed exceptions; other runtime exceptions, such as one
        // caused by a null src, propagate to the caller.
        return result;
    }
}
