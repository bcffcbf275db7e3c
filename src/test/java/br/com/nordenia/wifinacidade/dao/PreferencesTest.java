/*
 * Stores a user's details through Preferences and checks both sides of the storage. The getters
 * return the CPF, birthday and user id as given, and the SHA-512 hex digest of the password. The
 * raw SharedPreferences values under USER_CPF, _dn and PASSWORD contain none of these in readable
 * form.
 */
package br.com.nordenia.wifinacidade.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void credentialsAreStoredEncryptedAndReadBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences stored = Preferences.getSharedPreferences(context);

        // The plain password goes in, but getPassword returns its digest, so every comparison
        // below is against sha512Hex.
        Preferences.storeUserInformation(context, "12345678909", "segredo", 7, "1990-05-20", true);

        assertEquals("12345678909", Preferences.getCPF(context));
        assertEquals("1990-05-20", Preferences.getBirthday(context));
        assertEquals(DigestUtils.sha512Hex("segredo"), Preferences.getPassword(context));
        assertEquals(7, Preferences.getUserId(context));
        // contains is used rather than equals, so the check fails if the plain value appears
        // anywhere inside the stored text.
        assertFalse(stored.getString("USER_CPF", "").contains("12345678909"));
        assertFalse(stored.getString("_dn", "").contains("1990"));
        assertFalse(stored.getString("PASSWORD", "").contains(DigestUtils.sha512Hex("segredo")));

        // storePassword replaces only the password; the digest and plain-text checks are repeated
        // on the new value.
        Preferences.storePassword(context, "nova");
        assertEquals(DigestUtils.sha512Hex("nova"), Preferences.getPassword(context));
        assertFalse(stored.getString("PASSWORD", "").contains(DigestUtils.sha512Hex("nova")));
    }
}
