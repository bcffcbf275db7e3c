/*
 * Reads and writes the default SharedPreferences file obtained from PreferenceManager. That file
 * holds the automatic-connection flag and the account nickname and phone. The keys are public
 * constants, so other code can refer to the same entries. Every write here uses apply(), which is
 * asynchronous.
 */
package br.com.nordenia.wifinacidade.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;

@SuppressWarnings("SameParameterValue")
public final class Settings {

    public static final String KEY_AUTOMATIC_CONNECTION = "automatic_connection";
    public static final String KEY_ACCOUNT_NICKNAME = "account_name";
    public static final String KEY_ACCOUNT_PHONE = "account_phone";
    public static final String KEY_ACCOUNT_CPF = "account_cpf";
    public static final String KEY_ACCOUNT_PASSWORD = "account_password";

    public static boolean isAutomaticConnection(Context context) {
        // Defaults to true when never stored.
        return getSettings(context).getBoolean(KEY_AUTOMATIC_CONNECTION, true);
    }

    public static void storeAutomaticConnection(Context context, boolean automatic) {
        getSettings(context).edit()
                .putBoolean(KEY_AUTOMATIC_CONNECTION, automatic)
                .apply();
    }

    @Nullable
    public static String getNickname(Context context) {
        // Returns null when no nickname has been stored.
        return getSettings(context).getString(KEY_ACCOUNT_NICKNAME, null);
    }

    static void storeNickname(Context context, String nickname) {
        getSettings(context).edit()
                .putString(KEY_ACCOUNT_NICKNAME, nickname)
                .apply();
    }

    static void storePhone(Context context, String phone) {
        getSettings(context).edit()
                .putString(KEY_ACCOUNT_PHONE, phone)
                .apply();
    }

    /**
     * Writes nickname and phone in one edit.
     */
    public static void storeUserInformation(Context context, String nickname, String phone) {
        getSettings(context).edit()
                .putString(KEY_ACCOUNT_NICKNAME, nickname)
                .putString(KEY_ACCOUNT_PHONE, phone)
                .apply();
    }

    public static SharedPreferences getSettings(Context context) {
        // The app's default preferences file, distinct from the APP_PREFS file used by
        // Preferences.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
