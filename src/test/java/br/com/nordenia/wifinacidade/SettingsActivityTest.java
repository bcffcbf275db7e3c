/*
 * Runs the settings screen under Robolectric and drives its preference fragment directly. Each
 * test starts from a cleared Environment and a freshly registered user. The tests then call the
 * preferences' own listeners as if the user had edited or clicked them. The checks cover four
 * things: the masked CPF summary, a name change that lands only after the server answers, local
 * validation that refuses bad values with a toast and sends nothing, and logout emptying both
 * preference stores before opening MainActivity.
 */
package br.com.nordenia.wifinacidade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import br.com.nordenia.wifinacidade.context.Environment;
import br.com.nordenia.wifinacidade.dao.Preferences;
import br.com.nordenia.wifinacidade.dao.Settings;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Context context;
    private String cpf;
    private SettingsActivity activity;
    private PreferenceFragment fragment;

    @Before
    public void setUp() {
        // Environment keeps static state that would otherwise carry over from an earlier test, so
        // it is cleared before the user is registered.
        Environment.clear();
        context = Harness.context();
        cpf = Harness.registerUser();
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The settings live as a PreferenceFragment inside frl_container; the cast throws if a
        // different fragment type is placed there.
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.frl_container);
    }

    /**
     * Invokes the change listener the way the framework would after an edit, skipping the dialog.
     * It throws NullPointerException if the key has no preference or the preference has no
     * listener.
     */
    private void change(String key, String value) {
        Preference preference = fragment.findPreference(key);
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    @Test
    public void showsTheMaskedCpfAndStoresANewNameAfterTheServerAnswers() {
        // Only the digits from index 5 onward are shown. For 12345678909 this builds
        // xxx.xx6.789-09.
        assertEquals("xxx.xx" + cpf.charAt(5) + "." + cpf.substring(6, 9) + "-" + cpf.substring(9),
                fragment.findPreference("account_cpf").getSummary().toString());

        change("account_name", "Novo Nome");

        // The nickname is written only once the server replies, so the test polls Settings instead
        // of reading it right away.
        Harness.waitFor(() -> "Novo Nome".equals(Settings.getNickname(context)));
        assertEquals("Novo Nome", fragment.findPreference("account_name").getSummary().toString());
    }

    @Test
    public void refusesAnEmptyNameAWrongPhoneAndAShortPasswordWithoutSending() {
        // The request count must still be zero at the end, which shows each invalid value is
        // refused before any network call.
        AtomicInteger sent = Harness.countRequests();
        change("account_name", "");
        assertEquals(activity.getString(R.string.wc_invalid_name), ShadowToast.getTextOfLatestToast());
        change("account_phone", "1234567");
        assertEquals(activity.getString(R.string.wc_invalid_phone), ShadowToast.getTextOfLatestToast());
        change("account_password", "ab");
        assertEquals(activity.getString(R.string.wc_invalid_pass), ShadowToast.getTextOfLatestToast());
        assertEquals(0, sent.get());
        // The name from registration is still in place, so the empty name was not stored.
        assertEquals("Maria", Settings.getNickname(context));
    }

    @Test
    public void logoutClearsBothPreferenceFilesAndReturnsToTheStart() {
        Preference logout = fragment.findPreference("btn_logout");
        logout.getOnPreferenceClickListener().onPreferenceClick(logout);

        assertTrue(Settings.getSettings(context).getAll().isEmpty());
        assertTrue(Preferences.getSharedPreferences(context).getAll().isEmpty());
        // The logout listener starts the next activity; the shadow records it instead of launching
        // it.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
