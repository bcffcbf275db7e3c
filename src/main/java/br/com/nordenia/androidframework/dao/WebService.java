package br.com.nordenia.androidframework.dao;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import androidx.annotation.StringRes;

import br.com.nordenia.androidframework.net.Connection;
import br.com.nordenia.androidframework.util.AndroidUtil;

/**
 * The purpose of this class is to make a generic implementation of a call using {@link Connection}.
 * Once you inherit it, implement your {@link Connection} stuffs and return a new {@link Message} with the result of the connection
 */
public abstract class WebService {

    //Constantes para as mensagens de retorno
    public static final int SUCCESS = 1;
    /**
     * Result codes for the Message a subclass returns; the base class does not set them.
     */
    public static final int FAIL = 0;

    //Nome dos campos para pegar as mensagens
    protected static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_RESULT_ITEM = "item";
    public static final String EXTRA_RESULT_LIST = "list";
    protected static final String EXTRA_SERVER_RESPONSE = "server_response";

    /**
     * Set by WebServiceTask.cancel(); run() implementations can poll isStop() to quit early.
     */
    private volatile boolean mStop = false;

    public boolean isStop() {
        return this.mStop;
    }
    public void setStop(boolean stop){
        this.mStop  = stop;
    }

    /**
     * Both readers return null when the key was never put in the Message data.
     */
    public static String getResponse(Message msg){
        return msg.getData().getString(EXTRA_SERVER_RESPONSE);
    }
    public static CharSequence getMessage(Message msg){
        return msg.getData().getCharSequence(EXTRA_MESSAGE);
    }
    protected void setMessage(Message msg, CharSequence message){
        msg.getData().putCharSequence(EXTRA_MESSAGE, message);
    }

    /**
     * The resource text is treated as HTML and formatted with args.
     */
    protected CharSequence getString(@StringRes int item, Object... args){
        return AndroidUtil.fromHtml(item, 0, args);
    }

    /**
     * The main implementation of this method is run the {@link Connection} and return a new {@link Message}
     * @param context Context of the caller
     * @param conn Object {@link Connection}
     * @param what Request code
     * @param params Optional parameter
     * @return Message with the return of {@link Connection}
     */
    public abstract Message run(Context context, Connection conn, int what, Bundle params);
}
