/*
 * Shows the app's about screen with the version name and code, plus links to the vendor website,
 * the store listing, a network info screen, a support email and the logo's website. onCreate
 * registers each clickable view with this activity, and onClick picks the action by view id. The
 * support entry is made visible and clickable only when the support address string is non-empty,
 * so sendEmail can only be reached in that case.
 */
package br.com.nordenia.wifinacidade;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.nordenia.androidframework.util.AndroidUtil;
import br.com.nordenia.wifinacidade.context.Environment;
import br.com.nordenia.wifinacidade.dao.Preferences;

public class AboutActivity extends AppCompatActivity implements View.OnClickListener {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wc_activity_about);
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            //noinspection ConstantConditions
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The version and link views are looked up inside the info content view rather than in the
        // whole window.
        View infoContent = findViewById(R.id.view_info_content);
        ((TextView) infoContent.findViewById(R.id.txv_version)).setText(getString(R.string.wc_app_version
                , AndroidUtil.getAppVersionName(), AndroidUtil.getAppVersionCode()));
        infoContent.findViewById(R.id.txv_website).setOnClickListener(this);
        infoContent.findViewById(R.id.txv_rate).setOnClickListener(this);
        infoContent.findViewById(R.id.txv_network_info).setOnClickListener(this);

        // An empty support address leaves the support entry as the layout defines it, with no
        // click listener attached.
        if (!TextUtils.isEmpty(getString(R.string.wc_support_email))) {
            View supportButton = infoContent.findViewById(R.id.txv_support);
            supportButton.setVisibility(View.VISIBLE);
            supportButton.setOnClickListener(this);
        }
        findViewById(R.id.imv_logo_nordenia).setOnClickListener(this);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home and closes this screen instead of
        // navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txv_network_info:
                startActivity(new Intent(this, NetworkInfoActivity.class));
                break;
            case R.id.txv_rate:
                rateApp();
                break;
            case R.id.txv_support:
                sendEmail();
                break;
            case R.id.txv_website:
                AndroidUtil.browseIn(this, getString(R.string.vendor_website));
                break;
            case R.id.imv_logo_nordenia:
                AndroidUtil.browseIn(this, getString(R.string.wc_link_website_nordenia));
                break;
        }
    }

    private void rateApp() {
        Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        AndroidUtil.startImplicitIntent(this, intent);
    }

    private void sendEmail() {
        String email = getString(R.string.wc_support_email);
        String cpf = Preferences.getCPF(this);
        // A null ip becomes an empty string, so the email body gets an empty field instead of a
        // null argument.
        String ip = Environment.ip == null ? "" : Environment.ip;
        // The arguments go in this order: stored CPF, ip, OS release, SDK level, device model,
        // product, app version name and app version code. They must match the placeholder order in
        // wc_email_body.
        String body = getString(R.string.wc_email_body, cpf, ip
                , Build.VERSION.RELEASE, Build.VERSION.SDK_INT, Build.MODEL, Build.PRODUCT
                , AndroidUtil.getAppVersionName(), AndroidUtil.getAppVersionCode());
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a bare mailto: URI limits the handlers to email apps, and the
        // recipient is passed in EXTRA_EMAIL as a one-element array.
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL  , new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.wc_app_name));
        intent.putExtra(Intent.EXTRA_TEXT   , body);
        // Wrapping the intent in a chooser lets the user pick the email app, and the chooser title
        // comes from wc_email_action.
        AndroidUtil.startImplicitIntent(this
                , Intent.createChooser(intent, getString(R.string.wc_email_action)));
    }
}
