package com.pribelio.starmagic.net.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class AesCipherTest {

    @Test
    public void aTextTurnsIntoCipherTextAndBackWithItsPassword() {
        String text = "{\"materialId\":12,\"lang\":\"en\"}";
        // The password is given as plain text, and the same call decrypts when given DECRYPT_MODE.
        String cipherText = AesCipher.transform(text, "secret", Cipher.ENCRYPT_MODE);

        assertFalse(cipherText.contains("materialId"));
        // Encryption is repeatable: the same text and password always give the same cipher text.
        assertEquals(cipherText, AesCipher.transform(text, "secret", Cipher.ENCRYPT_MODE));
        assertNotEquals(cipherText, AesCipher.transform(text, "other", Cipher.ENCRYPT_MODE));
        assertEquals(text, AesCipher.transform(cipherText, "secret", Cipher.DECRYPT_MODE));
        // A wrong password must come back with something other than the text, without throwing.
        assertNotEquals(text, AesCipher.transform(cipherText, "other", Cipher.DECRYPT_MODE));
    }
}
