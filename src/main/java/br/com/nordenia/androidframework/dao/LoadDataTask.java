package br.com.nordenia.androidframework.dao;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import br.com.nordenia.androidframework.dominio.GenericEntity;
import br.com.nordenia.androidframework.net.Connection;

import java.util.List;

/**
 * Posts the local list via onLoad, then optionally fetches remote data and passes it to onUpdate.
 */
public class LoadDataTask<E extends GenericEntity> extends AsyncTask<Void, Void, List<E>> {

    private GenericDao<E> mDao;
    private LoadListener<E> mListener;
    private Connection mConnection;
    private boolean mUpdateLocal;

    public LoadDataTask(LoadListener<E> listener, GenericDao<E> dao) {
        this.mListener = listener;
        this.mDao = dao;
        this.mUpdateLocal = true;
    }

    public void notUpdateLocal() {
        this.mUpdateLocal = false;
    }

    @Override
    protected List<E> doInBackground(Void... voids) {
        final List<E> list = this.mDao.getFromLocal();
        // Local results go to the main thread at once, before the remote fetch, so the UI can show
        // them early.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Checked when the post runs; cancel() also nulls mListener, so this check keeps
                // run() from using the cleared field.
                if(!isCancelled()) {
                    mListener.onLoad(list);
                }
            }
        });

        if(!this.isCancelled() && this.mUpdateLocal) {
            this.mConnection = new Connection();
            return this.mDao.getFromRemote(this.mConnection);
        }
        // null tells onUpdate that the remote update was skipped or the task was cancelled.
        return null;
    }

    @Override
    protected void onPostExecute(List<E> list) {
        super.onPostExecute(list);
        // Not reached after cancellation, because AsyncTask calls onCancelled instead of
        // onPostExecute.
        this.mListener.onUpdate(list);

        this.mListener = null;
        this.mConnection = null;
        this.mDao = null;
    }

    /**
     * Interrupts the thread, aborts any open connection and drops references so the caller can be
     * collected.
     */
    public void cancel() {
        if (!this.isCancelled()) {
            this.cancel(true);
        }
        if (this.mConnection != null) {
            this.mConnection.cancel();
            this.mConnection = null;
        }
        this.mListener = null;
        this.mDao = null;
    }

    /**
     * The purpose of this interface is return a list of entities after the load of the local
     * and after the update of remote data is completed.
     *
     * The second list (returned by {@link LoadListener#onUpdate(List)}) is 'null' when the
     * remote update is skipped or the task is cancelled.
     * @param <E> the type of the return for {@link LoadListener#onLoad(List)} and {@link LoadListener#onUpdate(List)}
     */
    public interface LoadListener<E extends GenericEntity> {
        /**
         * Returns the list of entities from local data
         * @param list from local
         */
        void onLoad(List<E> list);
        /**
         * Returns the list of entities from remote
         * @param list from remote
         */
        void onUpdate(List<E> list);
    }


}
