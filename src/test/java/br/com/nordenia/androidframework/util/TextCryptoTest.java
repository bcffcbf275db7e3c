/*
 * Checks that encrypt and decrypt round-trip non-ASCII text, that two encryptions of one text
 * differ, and that cut or non-Base64 input throws GeneralSecurityException.
 */
package br.com.nordenia.androidframework.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextCryptoTest {

    @Test
    public void encryptedTextDecryptsBackAndTamperedTextFails() throws Exception {
        String first = TextCrypto.encrypt("Olá, 12345678909");
        String second = TextCrypto.encrypt("Olá, 12345678909");

        // They differ because each call draws a new random IV.
        assertNotEquals(first, second);
        assertEquals("Olá, 12345678909", TextCrypto.decrypt(first));
        assertEquals("Olá, 12345678909", TextCrypto.decrypt(second));

        byte[] data = Base64.decode(first, Base64.NO_WRAP);
        // Dropping the last byte leaves the length above 16, so the short-input check passes and
        // the failure must come from the cipher.
        String cut = Base64.encodeToString(Arrays.copyOf(data, data.length - 1), Base64.NO_WRAP);
        assertThrows(GeneralSecurityException.class, () -> TextCrypto.decrypt(cut));
        // Characters outside the Base64 alphabet exercise the decode failure path.
        assertThrows(GeneralSecurityException.class, () -> TextCrypto.decrypt("não é base64!"));
    }
}
