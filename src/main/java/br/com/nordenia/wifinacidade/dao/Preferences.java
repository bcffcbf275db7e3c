/*
 * Wraps the private SharedPreferences file APP_PREFS with static getters and setters for user and
 * app state. CPF, birthdate and password are stored encrypted with TextCrypto. The password is
 * first turned into a hex SHA-512 hash, so getPassword yields that hash, never the typed password.
 * The encrypted getters return null when decryption throws. The credential writes use commit() so
 * they land synchronously; the other writes use apply().
 */
package br.com.nordenia.wifinacidade.dao;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import br.com.nordenia.androidframework.util.TextCrypto;
import br.com.nordenia.wifinacidade.util.Common;

import java.security.GeneralSecurityException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public final class Preferences {

    // Diferença entre a data atual do aparelho e a dos servidores.
    private static final String PREFS_DIFF_TIMESTAMP_SERVER = "DIFF_TIMESTAMP_SERVER";
    // Nome do arquido de preferencias.
    private static final String APP_PREFS = "APP_PREFS";
    // Código do usuário.
    private static final String PREFS_USER_ID = "_u";
    // CPF do usuário, criptografado.
    private static final String PREFS_CPF = "USER_CPF";
    // Data de nascimento do usuário, criptografado.
    private static final String PREFS_USER_BIRTHDATE = "_dn";
    // Indica se o usuário está ativado.
    private static final String PREFS_ACTIVATED = "ACTIVATED";
    // Indica se é a primeira execução.
    private static final String PREFS_FIRST_TIME = "FIRST_TIME";
    // Último Log coletado.
    private static final String PREFS_LAST_LOG_COLLECTED = "LAST_LOG_COLLECTED";
    // Hash SHA-512, criptografado, da senha do usário.
    private static final String PREFS_PASSWORD = "PASSWORD";

    /**
     * Returns -1 when no user has been stored.
     */
    static int getUserId(Context context) {
        return getSharedPreferences(context).getInt(PREFS_USER_ID, -1);
    }

    @Nullable
    public static String getCPF(Context context) {
        String decrypted = null;

        try {
            String encrypted = getSharedPreferences(context).getString(PREFS_CPF, null);

            // An absent key gives null and an empty value is returned unchanged; only a non-empty
            // value is decrypted. Any exception from decryption yields null.
            if (!TextUtils.isEmpty(encrypted)) {
                decrypted = TextCrypto.decrypt(encrypted);
            } else {
                decrypted = encrypted;
            }
        } catch (Exception e) {
            decrypted = null;
        }

        return decrypted;
    }

    static String getBirthday(Context context) {
        String decrypted = null;

        try {
            String encrypted = getSharedPreferences(context).getString(PREFS_USER_BIRTHDATE, null);

            if (!TextUtils.isEmpty(encrypted)) {
                decrypted = TextCrypto.decrypt(encrypted);
            } else {
                decrypted = encrypted;
            }
        } catch (Exception e) {
            decrypted = null;
        }

        return decrypted;
    }

    /**
     * Defaults to 0 when no difference has been stored.
     */
    public static long getDiffTimestampServer(Context ctx) {
        return getSharedPreferences(ctx).getLong(PREFS_DIFF_TIMESTAMP_SERVER, 0);
    }

    static void storeDiffTimestampServer(Context ctx, long diff) {
        getSharedPreferences(ctx)
                .edit()
                .putLong(PREFS_DIFF_TIMESTAMP_SERVER, diff)
                .apply();
    }

    public static boolean isFirstTime(Context ctx) {
        // Reads true until storeFirstTime(false) has been called.
        return getSharedPreferences(ctx).getBoolean(PREFS_FIRST_TIME, true);
    }

    public static void storeFirstTime(Context ctx, boolean firstTime) {
        getSharedPreferences(ctx)
                .edit()
                .putBoolean(PREFS_FIRST_TIME, firstTime)
                .apply();
    }

    public static long getLastLogCollected(Context ctx) {
        // Defaults to 1 when nothing has been stored.
        return getSharedPreferences(ctx).getLong(PREFS_LAST_LOG_COLLECTED, 1);
    }

    public static void storeLastLogCollected(Context ctx, long last) {
        getSharedPreferences(ctx)
                .edit()
                .putLong(PREFS_LAST_LOG_COLLECTED, last)
                .apply();
    }

    @Nullable
    static String getPassword(Context ctx) {
        String decrypted = null;

        try {
            String encrypted = getSharedPreferences(ctx).getString(PREFS_PASSWORD, null);

            if (!TextUtils.isEmpty(encrypted)) {
                decrypted = TextCrypto.decrypt(encrypted);
            } else {
                decrypted = encrypted;
            }
        } catch (Exception e) {
            decrypted = null;
        }

        return decrypted;
    }

    @SuppressLint("ApplySharedPref")
    static void storePassword(Context context, String password) throws
            GeneralSecurityException {
        String encrypted = "";
        // A null or empty password skips hashing and stores an empty value. Otherwise the 64-byte
        // SHA-512 digest becomes a 128-character hex string before encryption.
        if (!TextUtils.isEmpty(password)) {
            byte[] array = DigestUtils.sha512(password);
            String hash = new String(Hex.encodeHex(array));
            encrypted = TextCrypto.encrypt(hash);
        }

        // commit() writes synchronously, hence the lint suppression. Unlike in
        // storeUserInformation, encryption errors propagate to the caller.
        getSharedPreferences(context)
                .edit()
                .putString(PREFS_PASSWORD, encrypted)
                .commit();
    }

    @SuppressLint("ApplySharedPref")
    public static void storeUserInformation(Context ctx, String cpf, String password, // NOSONAR
                                            int userId, String birthday, boolean activated) { //NOSONAR
        try {
            String encryptedPassword = "";
            if (!TextUtils.isEmpty(password)) {
                byte[] array = DigestUtils.sha512(password);
                String hash = new String(Hex.encodeHex(array));
                encryptedPassword = TextCrypto.encrypt(hash);
            }

            // All values are encrypted before the editor is opened, so if any encryption throws,
            // nothing is written and the error is only logged.
            String encryptedCpf = TextCrypto.encrypt(cpf);
            String encryptedBirthDate = TextCrypto.encrypt(birthday);

            // All five values go into one commit, so they are saved together.
            getSharedPreferences(ctx)
                    .edit()
                    .putString(PREFS_CPF, encryptedCpf)
                    .putString(PREFS_PASSWORD, encryptedPassword)
                    .putInt(PREFS_USER_ID, userId) //NOSONAR
                    .putString(PREFS_USER_BIRTHDATE, encryptedBirthDate)
                    .putBoolean(PREFS_ACTIVATED, activated) //NOSONAR
                    .commit(); //NOSONAR
        } catch (Exception e) {
            Log.d(Common.LOG_TAG_DEV, "Erro ao salvar dados de autenticacao", e);
        }
    }

    /**
     * Always the same private file, separate from the default file used by Settings.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
    }
}
