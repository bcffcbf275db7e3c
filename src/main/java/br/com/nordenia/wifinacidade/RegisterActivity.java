/*
 * Collects CPF, phone, birthday and nickname for a new account, checks the CPF and birthday
 * locally and sends all four to the server in a WebServiceTask. The birthday lives in
 * mSelectedDate, which starts 18 years before today and changes only through the date picker. The
 * text field shows it as dd/MM/yyyy, while the request uses yyyy-MM-dd. The confirm button and the
 * keyboard send action both call register, and the server reply reaches onFinish, which opens
 * MainActivity in a fresh task on success.
 */
package br.com.nordenia.wifinacidade;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.nordenia.androidframework.app.MessageListener;
import br.com.nordenia.androidframework.dao.WebService;
import br.com.nordenia.androidframework.dao.WebServiceTask;
import br.com.nordenia.androidframework.util.DateUtil;
import br.com.nordenia.wifinacidade.dao.WCWebService;
import br.com.nordenia.wifinacidade.util.Common;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Calendar;
import java.util.Date;

public class RegisterActivity extends LoadingActivity implements
        View.OnClickListener,
        WebServiceTask.ResultListener,
        TextView.OnEditorActionListener,
        DatePickerDialog.OnDateSetListener {

    /**
     * Display pattern for the birthday field; the request uses yyyy-MM-dd instead.
     */
    private final String BIRTHDAY_FORMAT = "dd/MM/yyyy";

    private EditText mCpfEditText;
    private EditText mPhoneEditText;
    private EditText mBirthdayEditText;
    private EditText mNickEditText;

    private TextInputLayout mCpfInput;
    private TextInputLayout mBirthdayInput;

    private DatePickerDialog mBirthdayDialog;
    /**
     * Source of truth for the birthday; the edit text only mirrors it and is never parsed back.
     */
    private Calendar mSelectedDate;

    private WCWebService    mService;
    private WebServiceTask mServiceTask;

    static final String EXTRA_CPF = "cpf";

    @Override
    int getContentViewResourceId() {
        return R.layout.wc_activity_register;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCpfInput = findViewById(R.id.input_cpf);
        mCpfEditText = mCpfInput.findViewById(R.id.edt_cpf);

        mPhoneEditText   = findViewById(R.id.edt_phone);
        mSelectedDate = Calendar.getInstance();
        // Moves only the year back: a year Y becomes Y-18 with the same day and month, which is
        // the date shown before the user picks one.
        mSelectedDate.add(Calendar.YEAR, -18);

        mBirthdayInput = findViewById(R.id.input_birthday);
        mBirthdayEditText = mBirthdayInput.findViewById(R.id.edt_birthday);

        mBirthdayEditText.setOnClickListener(this);
        mBirthdayEditText.setText(DateUtil.format(mSelectedDate.getTime(), BIRTHDAY_FORMAT));

        mNickEditText    = findViewById(R.id.edt_nickname);
        mNickEditText.setOnEditorActionListener(this);

        Button confirmBtn = findViewById(R.id.btn_confirm);
        confirmBtn.setOnClickListener(this);

        // A CPF handed over by the caller under EXTRA_CPF is prefilled, and focus skips ahead to
        // the phone field.
        if(getIntent().hasExtra(EXTRA_CPF)){
            mCpfEditText.setText(getIntent().getStringExtra(EXTRA_CPF));
            mPhoneEditText.requestFocus();
        }

        mService = new WCWebService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a registration still in progress when the activity goes away.
        if(mServiceTask != null)
            mServiceTask.cancel();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                register();
                break;
            case R.id.edt_birthday:
                showBirthdayDialog();
                break;
        }
    }

    @Override
    public void onFinish(Message msg) {
        if ( msg.what == Common.ACTION_REGISTER) {
            onRegistered(msg);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            // Only the send action registers; any other action returns false so the keyboard's
            // default handling runs.
            case EditorInfo.IME_ACTION_SEND:
                register();
                return true;
        }
        return false;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // DatePicker and Calendar both count months from zero, so the values pass through
        // unchanged.
        mSelectedDate.set(year, month, dayOfMonth);
        mBirthdayEditText.setText(DateUtil.format(mSelectedDate.getTime(), BIRTHDAY_FORMAT));
    }

    private void showBirthdayDialog() {
        // Built once with the date at that moment; later calls reuse the same dialog rather than
        // rebuilding it from mSelectedDate.
        if ( mBirthdayDialog == null ) {
            mBirthdayDialog = new DatePickerDialog(RegisterActivity.this, this,
                mSelectedDate.get(Calendar.YEAR), mSelectedDate.get(Calendar.MONTH), mSelectedDate.get(Calendar.DAY_OF_MONTH));
        }

        mBirthdayDialog.show();
    }

    private void register() {

        // Without a connection the method stops before touching the field errors, so earlier
        // errors stay visible.
        if ( Common.notConnected() ) {
            Common.showSnackMessage(mContainerView, getString(R.string.wc_error_no_connection), MessageListener.TYPE_ERROR);
            return;
        }

        // Old errors are cleared first so that only the result of this attempt is shown.
        mCpfInput.setError(null);
        mBirthdayInput.setError(null);

        final String cpf      = mCpfEditText.getText().toString();
        final String birthday = DateUtil.format(mSelectedDate.getTime(), "yyyy-MM-dd");

        String phone = mPhoneEditText.getText().toString();
        String nick = mNickEditText.getText().toString();

        if ( ! Common.isValidCPF(cpf)) {
            mCpfInput.setError(getString(R.string.wc_error_invalid_cpf));
            return;
        }

        Date today = new Date();
        String todayStr = DateUtil.format(today, "yyyy-MM-dd");

        // Zero-padded yyyy-MM-dd strings sort in date order, so a plain string comparison works; a
        // birthday equal to today compares as 0 and is rejected, so only earlier dates pass. Phone
        // and nickname are not checked here.
        if (birthday.compareTo(todayStr) >= 0 ) {
            mBirthdayInput.setError(getString(R.string.wc_error_invalid_birthday));
            return;
        }

        Bundle args = new Bundle();
        args.putString(WCWebService.EXTRA_CPF, cpf);
        args.putString(WCWebService.EXTRA_PHONE, phone);
        args.putString(WCWebService.EXTRA_BIRTHDAY, birthday);
        args.putString(WCWebService.EXTRA_NICKNAME, nick);

        // The reply arrives in onFinish with ACTION_REGISTER and is handled by onRegistered.
        mServiceTask = WebServiceTask.start(getApplicationContext(), Common.ACTION_REGISTER, mService, this, args);
    }

    private void onRegistered(Message msg) {
        if ( msg.arg1 == WebService.SUCCESS) {
            Toast.makeText(this, R.string.wc_msg_registered, Toast.LENGTH_SHORT).show();

            Intent it = new Intent(this, MainActivity.class);
            // NEW_TASK with CLEAR_TASK empties the current task, so Back from MainActivity cannot
            // return to this form.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(it);
        } else {
            Common.showSnackMessage(mContainerView, WebService.getMessage(msg), MessageListener.TYPE_ERROR);
        }
    }
}
