/*
 * Lists the user's devices in a swipe-to-refresh RecyclerView backed by DeviceAdapter. onCreate
 * starts a list request right away, and onRefresh cancels the current request, calls the adapter's
 * destroy and starts another. Each reply arrives in onFinish and either fills the adapter or shows
 * an error. The floating button opens AddDeviceActivity for a result, and a returned Device is
 * added to the adapter without reloading. The adapter sends messages and a zero-device notice back
 * through DeviceMessageListener.
 */
package br.com.nordenia.wifinacidade;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.nordenia.androidframework.app.MessageListener;
import br.com.nordenia.androidframework.dao.WebService;
import br.com.nordenia.androidframework.dao.WebServiceTask;
import br.com.nordenia.androidframework.util.Util;
import br.com.nordenia.wifinacidade.adapter.DeviceAdapter;
import br.com.nordenia.wifinacidade.dao.WCWebService;
import br.com.nordenia.wifinacidade.domain.Device;
import br.com.nordenia.wifinacidade.util.Common;

import java.util.ArrayList;

public class DevicesActivity extends AppCompatActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener
        , WebServiceTask.ResultListener, DeviceAdapter.DeviceMessageListener {

    /**
     * Request code matching the add-device result in onActivityResult.
     */
    private final int RC_ADD_DEVICE = 1;

    private WCWebService        mService;
    /**
     * Holds the latest list request, which onRefresh and onDestroy cancel.
     */
    private WebServiceTask      mServiceTask;
    private RecyclerView        mContentView;
    private View                mNoContentView;
    private SwipeRefreshLayout  mRefreshView;
    private DeviceAdapter       mAdapter;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wc_activity_devices);
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            //noinspection ConstantConditions
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mRefreshView = findViewById(R.id.srl_refresh);
        mRefreshView.setOnRefreshListener(this);
        // The refresh spinner cycles through the primary and accent colors.
        mRefreshView.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);

        findViewById(R.id.fab_add_device).setOnClickListener(this);
        mNoContentView = findViewById(R.id.view_no_content);
        ((TextView) mNoContentView.findViewById(R.id.txv_no_content)).setText(R.string.wc_msg_no_devices);

        // The adapter starts with no data; the list fills in when the list request completes.
        mAdapter = new DeviceAdapter(null, this);
        mContentView = findViewById(R.id.rcv_devices);
        // Draws a divider between the vertically stacked rows.
        mContentView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mContentView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        mContentView.setAdapter(mAdapter);

        mService = new WCWebService();
        // The spinner is shown by hand for the first load, since setRefreshing(true) does not call
        // onRefresh; onDeviceListed turns it off.
        mRefreshView.setRefreshing(true);
        // The list request takes no params.
        mServiceTask = WebServiceTask.start(getApplicationContext()
                , Common.ACTION_DEVICE_LS, mService, this, null);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        if (mServiceTask != null) {
            mServiceTask.cancel();
        }
        // The adapter's destroy runs on teardown, just as it does before each refresh.
        mAdapter.destroy();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful add changes the list; a cancelled add comes back as RESULT_CANCELED
        // and is ignored.
        if (requestCode == RC_ADD_DEVICE && resultCode == RESULT_OK) {
            // The list is made visible first, because it may have been hidden as empty before this
            // device was added.
            toggleContent(true);
            mAdapter.addDevice(data.getParcelableExtra(AddDeviceActivity.EXTRA_DEVICE));
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override public void onClick(View v) {
        if (v.getId() == R.id.fab_add_device) {
            addDevice();
        }
    }

    @Override public void onRefresh() {
        // onCreate always assigns mServiceTask, so it is set here, and the running request is
        // cancelled before a new one replaces it.
        mServiceTask.cancel();
        mAdapter.destroy();
        mServiceTask = WebServiceTask.start(getApplicationContext()
                , Common.ACTION_DEVICE_LS, mService, this, null);
    }

    @Override public void onFinish(Message msg) {
        switch (msg.what) {
            case Common.ACTION_DEVICE_LS:
                onDeviceListed(msg);
                break;
        }
    }

    private void addDevice() {
        // Adding needs a connection; when offline, a snackbar anchored to the no-content view is
        // shown instead.
        if (Common.notConnected()) {
            Common.showSnackMessage(mNoContentView, getString(R.string.wc_error_no_connection)
                    , MessageListener.TYPE_ERROR);
        }
        else {
            startActivityForResult(new Intent(this, AddDeviceActivity.class), RC_ADD_DEVICE);
        }
    }

    @Override public void showMessage(CharSequence msg, int type) {
        // Messages from the adapter appear as snackbars on the list view.
        Common.showSnackMessage(mContentView, msg, type);
    }

    @Override public void showMessage(@StringRes int resId, int type, Object... formatArgs) {
        // The resource is formatted with formatArgs before it is shown.
        Common.showSnackMessage(mContentView, getString(resId, formatArgs), type);
    }

    @Override public void onZeroDevice() {
        // The adapter calls this when it reports zero devices, which swaps in the no-content view.
        toggleContent(false);
    }

    /**
     * Keeps exactly one of the list and the no-content view visible.
     */
    private void toggleContent(boolean hasContent) {
        if (hasContent) {
            mNoContentView.setVisibility(View.GONE);
            mContentView.setVisibility(View.VISIBLE);
        }
        else {
            mNoContentView.setVisibility(View.VISIBLE);
            mContentView.setVisibility(View.GONE);
        }
    }

    private void onDeviceListed(Message msg) {
        if (msg.arg1 == WebService.SUCCESS) {
            ArrayList<Device> devices = msg.getData().getParcelableArrayList(WebService.EXTRA_RESULT_LIST);
            mAdapter.setDevices(devices);
            // An empty result shows the no-content text instead of an empty list.
            toggleContent(!Util.isEmpty(devices));
        }
        else {
            // On failure the visibility is left as it was and only an error snackbar is shown.
            Common.showSnackMessage(mContentView, WebService.getMessage(msg)
                    , MessageListener.TYPE_ERROR);
        }
        // The spinner stops after both success and failure.
        mRefreshView.setRefreshing(false);
    }
}
