package br.com.nordenia.wifinacidade.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import br.com.nordenia.wifinacidade.interfaces.OnCompleteListener;

import org.json.JSONObject;

/**
 * Collects the manual network log off the main thread; the one parameter tells whether the scan
 * results were updated. The log, or null when nothing was collected, goes to onSuccess.
 */
public class LogCollectorAsync extends AsyncTask<Boolean, Void, JSONObject> {

    /**
     * The context is held for the life of the task, so an activity passed here stays referenced
     * until onPostExecute.
     */
    @SuppressLint("StaticFieldLeak")
    private Context mContext;
    private OnCompleteListener<JSONObject> mListener;
    private Exception mError;

    public void setContext(Context context) {
        mContext = context;
    }

    public void setListener(OnCompleteListener<JSONObject> listener) {
        mListener = listener;
    }

    @SuppressLint("MissingPermission")
    @Override
    protected JSONObject doInBackground(Boolean... resultsUpdated) {
        try {
            // Only the first parameter is read; execute() with none throws, and that exception
            // reaches onError like any other.
            return Common.collectLog(mContext, Common.TYPE_LOG_MANUAL, resultsUpdated[0]);
        } catch (Exception e) {
            mError = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject log) {
        // Runs on the main thread; setListener must be called before execute(), or this throws
        // NullPointerException.
        if (mError != null) {
            mListener.onError(mError);
        } else {
            mListener.onSuccess(log);
        }
    }
}
