/*
 * Schedules the background routine on every launch, then either hands a user without a stored CPF
 * to registration or builds the main screen with five buttons routed through onClick. The ads
 * button starts a web service task whose result comes back to onFinish as a Message; onDestroy
 * cancels the last such task.
 */
package br.com.nordenia.wifinacidade;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import br.com.nordenia.androidframework.app.MessageListener;
import br.com.nordenia.androidframework.dao.WebService;
import br.com.nordenia.androidframework.dao.WebServiceTask;
import br.com.nordenia.wifinacidade.dao.Preferences;
import br.com.nordenia.wifinacidade.dao.WCWebService;
import br.com.nordenia.wifinacidade.service.MainRoutine;
import br.com.nordenia.wifinacidade.util.Common;

/**
 * Launcher: schedules the background routine, sends a user without a stored CPF to the
 * registration and otherwise leads to the app's screens.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, WebServiceTask.ResultListener {

    /**
     * Holds only the latest ads task; a second tap replaces the reference, so only that task is
     * cancelled in onDestroy.
     */
    private WebServiceTask mServiceTask;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the CPF check, so the routine is scheduled even when the user is sent on to
        // registration.
        MainRoutine.schedule(this);

        if (TextUtils.isEmpty(Preferences.getCPF(this))) {
            startActivity(new Intent(this, RegisterActivity.class));
            // finish drops this screen from the back stack, and the return skips setContentView,
            // so none of the button lookups run against a layout that was never set.
            finish();
            return;
        }

        setContentView(R.layout.wc_activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));
        findViewById(R.id.btn_devices).setOnClickListener(this);
        findViewById(R.id.btn_settings).setOnClickListener(this);
        findViewById(R.id.btn_about).setOnClickListener(this);
        findViewById(R.id.btn_ads).setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        if (mServiceTask != null) {
            mServiceTask.cancel();
        }
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_devices:
                startActivity(new Intent(this, DevicesActivity.class));
                break;
            case R.id.btn_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.btn_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.btn_ads:
                // The outcome arrives in onFinish through this listener, tagged with
                // ACTION_ADS_CHECK in msg.what.
                mServiceTask = WebServiceTask.start(getApplicationContext(), Common.ACTION_ADS_CHECK, new WCWebService(), this, null);
                break;
            case R.id.btn_share:
                Common.share(this);
                break;
        }
    }

    @Override public void onFinish(@NonNull Message msg) {
        // Checks for a campaign; on success "item" holds the token of the ad.
        if (msg.what == Common.ACTION_ADS_CHECK) {
            // arg1 carries the status; any status other than SUCCESS shows the text from
            // WebService.getMessage in a snackbar anchored on the ads button.
            if (msg.arg1 == WebService.SUCCESS) {
                startActivity(new Intent(this, AdvertisementActivity.class)
                        .putExtra(AdvertisementActivity.EXTRA_TOKEN, msg.getData().getString(WebService.EXTRA_RESULT_ITEM)));
            } else {
                Common.showSnackMessage(findViewById(R.id.btn_ads), WebService.getMessage(msg), MessageListener.TYPE_ERROR);
            }
        }
    }
}
