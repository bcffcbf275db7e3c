/*
 * Lets the user register a device by MAC address and optional nickname, either typed in or filled
 * from a scanned code. Scanning runs in BarCodeReaderActivity for a result, and that result either
 * fills the MAC field or shows an error snackbar. Submitting checks connectivity and the MAC,
 * shows progress, and starts a WebServiceTask whose reply comes back through onFinish. On success
 * the created Device is returned to the caller under EXTRA_DEVICE with RESULT_OK, and a back press
 * returns RESULT_CANCELED.
 */
package br.com.nordenia.wifinacidade;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;

import br.com.nordenia.androidframework.app.BarCodeReaderActivity;
import br.com.nordenia.androidframework.app.MessageListener;
import br.com.nordenia.androidframework.dao.WebService;
import br.com.nordenia.androidframework.dao.WebServiceTask;
import br.com.nordenia.androidframework.util.AndroidUtil;
import br.com.nordenia.wifinacidade.dao.WCWebService;
import br.com.nordenia.wifinacidade.domain.Device;
import br.com.nordenia.wifinacidade.util.Common;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

public class AddDeviceActivity extends LoadingActivity implements View.OnClickListener, WebServiceTask.ResultListener {

    /**
     * Request code that ties the scanner's result back to onActivityResult.
     */
    private static final int RC_BAR_CODE = 1;
    /**
     * Intent extra key under which the added Device goes back to the calling activity, which reads
     * it with the same key.
     */
    static final String EXTRA_DEVICE     = "device";

    private WebService         mService;
    private WebServiceTask     mServiceTask;
    private TextInputLayout    mMacInput;
    private EditText           mMacView;
    private EditText           mNameView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views are looked up inside the inherited mContainerView rather than the whole window.
        mMacInput = mContainerView.findViewById(R.id.input_mac);
        mMacView  = mContainerView.findViewById(R.id.edt_mac);
        mNameView = mContainerView.findViewById(R.id.edt_device_nick);
        mContainerView.findViewById(R.id.btn_add).setOnClickListener(this);
        mContainerView.findViewById(R.id.imv_btn_qr_code).setOnClickListener(this);

        mService = new WCWebService();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // A task exists only after a submit has passed validation, so the field can still be null
        // here.
        if (mServiceTask != null) {
            mServiceTask.cancel();
        }
    }

    @Override public void onBackPressed() {
        // Back press reports RESULT_CANCELED explicitly, so the caller's RESULT_OK check adds
        // nothing.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_BAR_CODE) {
            switch (resultCode) {
                case RESULT_OK:
                    // The regex passed in startBarCodeReader requires at least three @-separated
                    // fields, and index 1 after splitting keeps the second one. For example,
                    // "x@AA:BB:CC:DD:EE:FF@y" yields "AA:BB:CC:DD:EE:FF".
                    mMacView.setText(data.getStringExtra(BarCodeReaderActivity.EXTRA_INFO_PC).split("[@]")[1]);
                    break;
                // Both errors come back from the bar code reader with an error extra; a denied
                // camera also offers a shortcut to this app's settings.
                case BarCodeReaderActivity.RESULT_ERROR:
                    Common.showSnackMessage(mContainerView, data.getStringExtra(BarCodeReaderActivity.EXTRA_ERROR), MessageListener.TYPE_ERROR);
                    break;
                case BarCodeReaderActivity.RESULT_DENIED:
                    // Unlike the plain error case, this snackbar is built first and shown only
                    // after its settings action is attached.
                    Snackbar snackbar = Common.getSnackMessage(mContainerView, data.getStringExtra(BarCodeReaderActivity.EXTRA_ERROR)
                            , MessageListener.TYPE_ERROR);
                    snackbar.setAction(R.string.wc_msg_button_open_config, view -> {
                        // Build intent that displays the App settings screen.
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A package: URI naming this app points the details settings screen at it,
                        // so the user can grant the denied camera permission there.
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            //noinspection deprecation
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        }
                        else {
                            //noinspection deprecation
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        }
                        AndroidUtil.startImplicitIntent(this, intent);
                    });
                    snackbar.show();
                    break;
            }
        }
    }

    @Override public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_add:
                submit();
                break;
            case R.id.imv_btn_qr_code:
                startBarCodeReader();
                break;
        }
    }

    /**
     * Only device-add results are handled; any other message code is ignored.
     */
    @Override public void onFinish(@NonNull Message msg) {
        switch (msg.what) {
            case Common.ACTION_DEVICE_ADD:
                onAdded(msg);
                break;
        }
    }

    private void startBarCodeReader() {
        Intent intent = new Intent(this, BarCodeReaderActivity.class);
        intent.putExtra(BarCodeReaderActivity.EXTRA_MESSAGE, AndroidUtil.fromHtml(R.string.wc_msg_add_device_code_reader, 0));
        // Accepts one field of letters, digits, colon, dot or underscore followed by two or more
        // @-prefixed fields of the same characters, so the split in onActivityResult has an index
        // 1 whenever the text matches.
        intent.putExtra(BarCodeReaderActivity.EXTRA_REGEX, "^[a-zA-Z0-9:._]+(@[a-zA-Z0-9:._]+){2,}$");
        startActivityForResult(intent, RC_BAR_CODE);
    }

    private void submit() {
        // Clears any MAC error left from an earlier attempt before validating again.
        mMacInput.setErrorEnabled(false);

        // Connectivity is checked first, so an offline attempt shows a snackbar without flagging
        // the MAC field.
        if (Common.notConnected()) {
            Common.showSnackMessage(mContainerView, getString(R.string.wc_error_no_connection)
                    , MessageListener.TYPE_ERROR);
            return;
        }

        String macAddress = mMacView.getText().toString();

        // An invalid MAC shows an inline error on the input layout and sends no request.
        if (Common.isNotValidMAC(macAddress) ) {
            mMacInput.setError(getString(R.string.wc_invalid_mac));
            return;
        }

        // onAdded turns progress off only on failure, because on success the activity finishes.
        showProgress(true);

        Bundle params = new Bundle();
        params.putString(WCWebService.EXTRA_MAC, macAddress);

        // The nickname key is added only when text was typed, so an empty field sends no nickname
        // at all.
        if (!TextUtils.isEmpty(mNameView.getText())) {
            params.putString(WCWebService.EXTRA_NICKNAME, mNameView.getText().toString());
        }

        // The task is kept so onDestroy can cancel it. Its reply comes back to onFinish with what
        // set to ACTION_DEVICE_ADD.
        mServiceTask = WebServiceTask.start(getApplicationContext()
                , Common.ACTION_DEVICE_ADD, mService, this, params);
    }

    private void onAdded(Message msg) {
        // On success the response bundle carries the Device under "item".
        if (msg.arg1 == WebService.SUCCESS) {
            Intent data = new Intent();
            data.putExtra(EXTRA_DEVICE, (Device) msg.getData().getParcelable(WebService.EXTRA_RESULT_ITEM));
            setResult(RESULT_OK, data);

            // The result is set before finish, so the caller receives the device together with the
            // toast.
            Toast.makeText(this, R.string.wc_msg_add_device_success, Toast.LENGTH_SHORT).show();
            finish();
        }
        else {
            showProgress(false);
            // On failure the screen stays open with the form usable again. The error text comes
            // from WebService.getMessage, and the snackbar is anchored to mLoadingImageView.
            Common.showSnackMessage(mLoadingImageView, WebService.getMessage(msg)
                    , MessageListener.TYPE_ERROR);
        }
    }

    /**
     * Supplies this screen's layout to LoadingActivity.
     */
    @Override int getContentViewResourceId() {
        return R.layout.wc_activity_add_device;
    }
}
