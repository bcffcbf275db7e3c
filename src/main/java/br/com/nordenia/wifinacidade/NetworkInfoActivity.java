/*
 * Shows the current Wi-Fi network details gathered by an asynchronous log collector, and lets the
 * user send that log to the server or run a download-rate test. onStart asks for fine location
 * permission where needed, then starts collection through Common.startLogCollection. The
 * collector's result arrives in onSuccess; onError sends it there as null. The JSON is kept in
 * mLogObj and shown in the text views. Both buttons start WebServiceTask requests whose results
 * come back through onFinish, dispatched on msg.what, and the test's rate is written into mLogObj
 * so a later report carries it.
 */
package br.com.nordenia.wifinacidade;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import br.com.nordenia.androidframework.app.MessageListener;
import br.com.nordenia.androidframework.dao.WebService;
import br.com.nordenia.androidframework.dao.WebServiceTask;
import br.com.nordenia.wifinacidade.dao.WCWebService;
import br.com.nordenia.wifinacidade.interfaces.OnCompleteListener;
import br.com.nordenia.wifinacidade.util.Common;
import br.com.nordenia.wifinacidade.util.LogCollectorAsync;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkInfoActivity extends LoadingActivity implements
        View.OnClickListener,
        WebServiceTask.ResultListener,
        OnCompleteListener<JSONObject> {

    /**
     * Last collected network log, or null when collection failed; it is the payload of report()
     * and also receives the "taxa_download" entry from the connection test.
     */
    private JSONObject       mLogObj;
    private TextView mGatewayView;
    private TextView mDhcpView;
    private TextView mIpView;
    private TextView mNetmaskView;
    private TextView mDnsView;
    private TextView mSsidView;
    private TextView mMacApView;
    private TextView mMacUserView;
    private TextView mTxDownloadView;
    private Button   mReportButton;

    /**
     * Handles to the running background work, kept only so onDestroy can cancel them.
     */
    private LogCollectorAsync mCollector;
    private WebServiceTask    mTester;
    private WebServiceTask    mReporter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mGatewayView = findViewById(R.id.txv_default_gateway);
        mDhcpView    = findViewById(R.id.txv_dhcp);
        mIpView      = findViewById(R.id.txv_ip);
        mNetmaskView = findViewById(R.id.txv_netmask);
        mDnsView     = findViewById(R.id.txv_dns);
        mSsidView    = findViewById(R.id.txv_ssid);
        mMacApView   = findViewById(R.id.txv_mac_ap);
        mMacUserView = findViewById(R.id.txv_mac_user);
        mTxDownloadView  = findViewById(R.id.txv_tx_download);

        mReportButton = findViewById(R.id.btn_report);
        mReportButton.setOnClickListener(this);

        Button testButton = findViewById(R.id.btn_connection_test);
        testButton.setOnClickListener(this);
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onStart() {
        super.onStart();
        // The progress shown here is cleared by onSuccess once the collector answers; if
        // permission is refused the activity finishes instead.
        showProgress(true);


        // From API 23 the location permission is granted at runtime, so collection is deferred to
        // onRequestPermissionsResult until the user answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {

            // The request code 1 is not inspected in onRequestPermissionsResult, which treats any
            // result as the answer to this request.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            // onStart runs each time the activity becomes visible again, so collection restarts
            // and mCollector is replaced by the new task.
            mCollector = Common.startLogCollection(this, this, this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mTester != null) {
            mTester.cancel();
        }

        if (mReporter != null) {
            mReporter.cancel();
        }

        // Cancelling the collector and the tasks here stops their callbacks from touching views
        // after the activity is gone.
        if (mCollector != null && !mCollector.isCancelled()) {
            mCollector.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grantResults array, as delivered when the request is interrupted, counts as a
        // denial and closes the activity with a notice.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mCollector = Common.startLogCollection(this, this, this);
        } else {
            Toast.makeText(this, R.string.wc_msg_perm_loc_denied, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_report:
                report();
                break;
            case R.id.btn_connection_test:
                startConnectionTest();
                break;
        }
    }

    @Override
    public void onError(@Nullable Exception exception) {
        // A collection failure reuses the null path of onSuccess, which blanks every field,
        // disables reporting and hides the progress indicator.
        onSuccess(null);
    }

    @Override
    public void onFinish(@NonNull Message msg) {
        // Both web tasks report to this same listener; msg.what carries the action code passed to
        // WebServiceTask.start, which tells a report reply from a test reply.
        switch (msg.what) {
            case Common.ACTION_SEND_LOG:
                onSent(msg);
                break;
            case Common.ACTION_CONN_TEST:
                onConnectionTested(msg);
                break;
        }
    }

    @Override
    public void onSuccess(JSONObject logObj) {
        mLogObj = logObj;

        // getString throws when a key is missing, so one absent field sends control to the catch
        // block, which blanks all fields, including those already filled.
        try {

            if (mLogObj != null) {
                mGatewayView.setText(mLogObj.getString(Common.LOG_GATEWAY));
                mDhcpView.setText(mLogObj.getString(Common.LOG_DHCP));
                mIpView.setText(mLogObj.getString(Common.LOG_IP));
                mNetmaskView.setText(mLogObj.getString(Common.LOG_MASK));
                mDnsView.setText(mLogObj.getString(Common.LOG_DNS));
                mMacUserView.setText(mLogObj.getString(Common.LOG_USER_MAC));
                mMacApView.setText(mLogObj.getString(Common.LOG_AP_MAC));
                mSsidView.setText(mLogObj.getString(Common.LOG_SSID));
                // Reporting is enabled only on this path; the null path and the catch block both
                // disable it.
                mReportButton.setEnabled(true);
            } else {
                mGatewayView.setText(getString(R.string.wc_net_value_no_value));
                mDhcpView.setText(getString(R.string.wc_net_value_no_value));
                mIpView.setText(getString(R.string.wc_net_value_no_value));
                mNetmaskView.setText(getString(R.string.wc_net_value_no_value));
                mDnsView.setText(getString(R.string.wc_net_value_no_value));
                mSsidView.setText(getString(R.string.wc_net_value_no_value));
                mMacApView.setText(getString(R.string.wc_net_value_no_value));
                mMacUserView.setText(getString(R.string.wc_net_value_no_value));
                mReportButton.setEnabled(false);
            }
        } catch (JSONException e) {
            mGatewayView.setText(getString(R.string.wc_net_value_no_value));
            mDhcpView.setText(getString(R.string.wc_net_value_no_value));
            mIpView.setText(getString(R.string.wc_net_value_no_value));
            mNetmaskView.setText(getString(R.string.wc_net_value_no_value));
            mDnsView.setText(getString(R.string.wc_net_value_no_value));
            mSsidView.setText(getString(R.string.wc_net_value_no_value));
            mMacApView.setText(getString(R.string.wc_net_value_no_value));
            mMacUserView.setText(getString(R.string.wc_net_value_no_value));
            mReportButton.setEnabled(false);
        }

        // Reached on every path, including after a JSONException, so the progress indicator always
        // closes.
        showProgress(false);
    }

    private void onSent(Message msg) {
        showProgress(false);

        // On success the server's message is shown as page content, and otherwise as a short
        // notice.
        if (msg.arg1 == WebService.SUCCESS) {
            try {
                Intent it = new Intent(this, WebViewActivity.class);
                // On success the server's message text becomes the page content of
                // WebViewActivity, under the "content" and "title" extra keys.
                it.putExtra("content", WebService.getMessage(msg));
                it.putExtra("title", getString(R.string.wc_title_activity_analyze_wifi));
                startActivity(it);

            } catch (Exception e) {
                Log.e(Common.LOG_TAG, "Erro ao mostrar dialogo de resultado do report", e);
            }
        } else {
            // mGatewayView only serves as the view the snackbar attaches to.
            Common.showSnackMessage(mGatewayView, WebService.getMessage(msg), MessageListener.TYPE_ERROR);
        }
    }

    private void onConnectionTested(Message msg) {

        try {
            if ( msg.arg1 == WebService.SUCCESS) {
                // The measured rate arrives as text in the result bundle under EXTRA_RESULT_ITEM.
                String item = msg.getData().getString(WebService.EXTRA_RESULT_ITEM);

                mTxDownloadView.setText(item);
                // Stored in the log so that a report sent after a test includes the download rate.
                mLogObj.put("taxa_download", item);
            } else {
                mTxDownloadView.setText(getString(R.string.wc_label_error));
            }
        } catch (Exception e) {
            // Any exception here, such as a JSONException from put, is only logged; the progress
            // indicator is still turned off below.
            Log.d(Common.LOG_TAG_DEV, "Erro", e);
        }

        showProgress(false);
    }

    private void report() {
        showProgress(true);

        Bundle bundle = new Bundle();
        // The whole log goes to the server as one JSON string, with the download rate only if a
        // test succeeded first.
        bundle.putString(WCWebService.EXTRA_LOG, mLogObj.toString());

        // The reply arrives in onFinish with ACTION_SEND_LOG and is handled by onSent.
        mReporter = WebServiceTask.start(getApplicationContext(), Common.ACTION_SEND_LOG, new WCWebService(), this, bundle);
    }

    private void startConnectionTest(){
        showProgress(true);
        // The test needs no arguments; its reply arrives in onFinish with ACTION_CONN_TEST and is
        // handled by onConnectionTested.
        mTester = WebServiceTask.start(getApplicationContext(), Common.ACTION_CONN_TEST, new WCWebService(), this, null);
    }

    @Override
    int getContentViewResourceId() {
        // Tells the LoadingActivity base which layout to inflate for this screen.
        return R.layout.wc_activity_network_info;
    }
}
