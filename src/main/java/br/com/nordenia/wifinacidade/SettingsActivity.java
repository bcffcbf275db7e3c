/*
 * Shows account, advanced and logout settings in a platform PreferenceFragment inside a toolbar
 * screen. onCreate places AccountPreferenceFragment, which loads three preference XML resources
 * and attaches its listeners through setUpSetting. Edited text values are checked locally and sent
 * to the server with a WebServiceTask, and the change listener returns false for them, so the
 * framework does not save the new value itself. Turning automatic connection on may first ask the
 * system to exempt the app from battery optimizations; the switch is stored and checked only when
 * that screen returns RESULT_OK.
 */
package br.com.nordenia.wifinacidade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.nordenia.androidframework.app.App;
import br.com.nordenia.androidframework.dao.WebServiceTask;
import br.com.nordenia.wifinacidade.dao.Settings;
import br.com.nordenia.wifinacidade.dao.WCWebService;
import br.com.nordenia.wifinacidade.util.Common;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wc_activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The fragment comes from android.preference, so it must go through the platform
        // getFragmentManager, not the support manager.
        getFragmentManager().beginTransaction().replace(R.id.frl_container, new AccountPreferenceFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ( item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With dispSummary true, the summary shows the string stored under the preference's key, or an
     * empty string when none is stored.
     */
    private static void setUpSetting(final Preference preference, Preference.OnPreferenceChangeListener listener, boolean dispSummary) {
        preference.setOnPreferenceChangeListener(listener);

        if (dispSummary)
            preference.setSummary(Settings.getSettings(preference.getContext()).getString(preference.getKey(), ""));
    }

    /**
     * Each account field change is checked locally and, when valid, sent to the server.
     */
    public static class AccountPreferenceFragment extends PreferenceFragment implements
            Preference.OnPreferenceClickListener,
            Preference.OnPreferenceChangeListener,
            WebServiceTask.ResultListener {

        /**
         * Request code matched in onActivityResult to recognise the return from the
         * battery-optimization screen.
         */
        private static final int RC_WHITELIST = 2;

        private final String KEY_BTN_LOGOUT = "btn_logout";
        private final String KEY_BTN_WEBSITE = "btn_website";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.wc_pref_account);
            addPreferencesFromResource(R.xml.wc_pref_advanced);
            addPreferencesFromResource(R.xml.wc_pref_logout);

            // The CPF row shows only the masked value and gets no change listener here.
            findPreference(Settings.KEY_ACCOUNT_CPF).setSummary(Common.getMaskedCpf(getActivity()));

            findPreference(KEY_BTN_LOGOUT).setOnPreferenceClickListener(this);
            findPreference(KEY_BTN_WEBSITE).setOnPreferenceClickListener(this);

            Preference name = findPreference(Settings.KEY_ACCOUNT_NICKNAME);
            Preference phone = findPreference(Settings.KEY_ACCOUNT_PHONE);
            Preference password = findPreference(Settings.KEY_ACCOUNT_PASSWORD);

            Preference autoConnect = findPreference(Settings.KEY_AUTOMATIC_CONNECTION);

            setUpSetting(name, this, true);
            setUpSetting(phone, this, true);
            // Password and the automatic-connection switch pass false, so the password is never
            // written into a summary.
            setUpSetting(password, this, false);
            setUpSetting(autoConnect, this, false);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            if (requestCode == RC_WHITELIST && resultCode == Activity.RESULT_OK) {
                // onPreferenceChange returned false, so the switch is still off; it is stored and
                // checked here by hand, and a cancelled screen leaves it off.
                Settings.storeAutomaticConnection(getActivity(), true);
                SwitchPreference autoConnect = (SwitchPreference)findPreference(Settings.KEY_AUTOMATIC_CONNECTION);
                autoConnect.setChecked(true);
            }
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Keys other than the two buttons fall through and return false.
            switch (preference.getKey()) {
                case KEY_BTN_LOGOUT:
                    Common.disconnect(preference.getContext());
                    return true;
                case KEY_BTN_WEBSITE:
                    Common.goTo(preference.getContext(), getString(R.string.vendor_web_app));
                    return true;
            }

            return false;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            if (preference instanceof EditTextPreference) {
                String newStringValue = newValue.toString();

                // Only a value that differs from the stored one is validated and sent; an
                // unchanged value sends no request but still updates the summary below.
                String oldStringValue = Settings.getSettings(getActivity()).getString(preference.getKey(), "");
                boolean valid = true;

                if (!oldStringValue.equals(newStringValue)) {

                    Bundle bundle = new Bundle();

                    switch (preference.getKey()){
                        case Settings.KEY_ACCOUNT_NICKNAME:
                            bundle.putString(WCWebService.EXTRA_NICKNAME, newStringValue);

                            // An empty nickname is rejected before any request is made.
                            if (TextUtils.isEmpty(newStringValue)) {
                                valid = false;
                                Toast.makeText(getActivity(), R.string.wc_invalid_name, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case Settings.KEY_ACCOUNT_PHONE:
                            bundle.putString(WCWebService.EXTRA_PHONE, newStringValue);

                            // Only the length is checked, from 8 to 11 characters inclusive: a
                            // 7-character value is rejected, an 11-character one accepted.
                            if (newStringValue.length() < 8 || newStringValue.length() > 11) {
                                valid = false;
                                Toast.makeText(getActivity(), R.string.wc_invalid_phone, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case Settings.KEY_ACCOUNT_PASSWORD:
                            bundle.putString(WCWebService.EXTRA_PASSWORD, newStringValue);

                            // Passwords shorter than 3 characters are rejected.
                            if(newStringValue.length() < 3){
                                valid = false;
                                Toast.makeText(getActivity(), R.string.wc_invalid_pass, Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }

                    // Sent only after validation passes; the task handle is not kept, so nothing
                    // cancels it later, and the reply goes to onFinish.
                    if (valid)
                        WebServiceTask.start(App.getContext(), Common.ACTION_UPDATE_USER, new WCWebService(), this, bundle);
                }


                // The password is kept out of the summary so it never appears on screen, and a
                // rejected value is not shown either.
                if (valid && !preference.getKey().equals(Settings.KEY_ACCOUNT_PASSWORD))
                    preference.setSummary(newStringValue);

                // Returning false stops the framework from saving newValue or updating the
                // preference, so the summary set above is the only visible change.
                return false;
            } else {

                // Only switching automatic connection on is checked here; switching it off reaches
                // the final return true and is saved normally.
                if(preference.getKey().equals(Settings.KEY_AUTOMATIC_CONNECTION) && (Boolean)newValue){

                    String packageName = getActivity().getPackageName();
                    PowerManager pm = (PowerManager) getActivity().getApplicationContext().getSystemService(Context.POWER_SERVICE);

                    // Before API 23, or when the app is already exempt, control falls through to
                    // return true and the switch turns on at once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !pm.isIgnoringBatteryOptimizations(packageName)) {
                        Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                        intent.setData(Uri.parse("package:" + packageName));
                        startActivityForResult(intent, RC_WHITELIST);

                        // Returning false keeps the switch off until onActivityResult confirms the
                        // exemption.
                        return false;

                    }
                }
            }

            return true;
        }


        @Override
        public void onFinish(Message msg) {
            // Only failures are shown, and only while the fragment is still attached to an
            // activity; a successful update gives no message.
            if (msg.arg1 == WCWebService.FAIL && getActivity() != null)
                Toast.makeText(getActivity(), WCWebService.getMessage(msg), Toast.LENGTH_LONG).show();
        }
    }
}
