package br.com.nordenia.androidframework.dao;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import br.com.nordenia.androidframework.net.Connection;

/**
 * The goal of this class is run a specific implementation of {@link WebService} in a Background Thread
 *
 * In the start of this class is NOT necessary input the variable 'what'
 * @see WebService
 */
public class WebServiceTask extends AsyncTask<Bundle, Void, Message> {
    /**
     * The context is held until the task ends or is cancelled, and then both paths set it to null.
     */
    @SuppressLint("StaticFieldLeak")
    private Context mContext;
    private WebService mService;
    private ResultListener mListener;
    private Connection mConn;
    private int mAction;

    /**
     * @param context  Context to build the {@link Connection}
     * @param action   Action to be executed by {@link Connection}
     * @param service  Object with generic implementation of communication to the server and his return
     * @param listener Listener to alert the Caller that have returned from server communication
     */
    private WebServiceTask(Context context, int action, WebService service, ResultListener listener) {
        this.mContext = context;
        this.mAction = action;
        this.mService = service;
        this.mListener = listener;
        // Clears a stop flag left by an earlier cancelled task, since the same service can be
        // reused.
        this.mService.setStop(false);
    }

    /**
     * Executa em paralelo
     * @param params Primeiro parametro e opcional.
     * @return Mensagem com o resultado do servico
     */
    @Override
    protected Message doInBackground(Bundle... params) {
        this.mConn = new Connection();
        Message msg = null;
        if (!this.isCancelled()) {
            if (params != null && params.length > 0) {
                // start() always passes one element, which may itself be null, so run() must
                // accept null params.
                msg = this.mService.run(this.mContext, this.mConn, this.mAction, params[0]);
            } else {
                msg = this.mService.run(this.mContext, this.mConn, this.mAction, null);
            }
        }
        if (msg != null) {
            // what is always the action, so listeners can tell requests apart whatever run() set.
            msg.what = this.mAction;
        }
        return msg;
    }

    /**
     * Executa dps da finalizacao do doInBackground
     */
    @Override
    protected void onPostExecute(Message msg) {
        super.onPostExecute(msg);
        // A null message from run(), or a cancelled task, never calls the listener.
        if (msg != null && this.mListener != null) {
            this.mListener.onFinish(msg);
        }
        if (msg != null) {
            // Recycled after onFinish returns, so the listener must copy anything it needs instead
            // of keeping the Message.
            msg.recycle();
        }

        this.mContext = null;
        this.mListener = null;
        this.mService = null;
    }

    /**
     * Creates the task and starts it on the thread pool
     * @param context  Context to build the {@link Connection}
     * @param action   Action to be executed by {@link Connection}
     * @param service  Object with generic implementation of communication to the server and his return
     * @param listener Listener to alert the Caller that have returned from server communication
     * @param params   Optional parameters passed to {@link #doInBackground}
     */
    public static WebServiceTask start(Context context, int action, WebService service, ResultListener listener, @Nullable Bundle params) {
        WebServiceTask task = new WebServiceTask(context, action, service, listener);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Bundle[]{params});
        return task;
    }

    /**
     * Method to cancel the current task (also cancel the current {@link Connection})
     */
    public void cancel() {
        if (!this.isCancelled()) {
            // cancel(true) interrupts the worker; the connection is cancelled too, because
            // blocking I/O may ignore interrupts.
            this.cancel(true);
        }

        this.mContext = null;
        this.mListener = null;

        if (this.mConn != null) {
            this.mConn.cancel();
        }

        if (this.mService != null) {
            this.mService.setStop(true);
            this.mService = null;
        }
    }

    /**
     * Use the interface to retrieve the {@link Message} wrapped with the {@link WebService}
     */
    public interface ResultListener {
        /**
         * Direct retrieve the message received from connection
         * @param msg Message with the result of the service
         */
        void onFinish(@NonNull Message msg);
    }
}
