/*
 * Base list view holder that acts as a click listener and, when a view's click reaches it, passes
 * that view and the holder's current adapter position to the listener given at construction.
 */
package br.com.nordenia.androidframework.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class GenericHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private OnItemClickListener mListener;

    public GenericHolder(View itemView, OnItemClickListener listener) {
        super(itemView);
        this.mListener = listener;
    }

    @Override public void onClick(View v) {
        // getAdapterPosition is read at click time, so the position given reflects the adapter's
        // current data rather than the position when the holder was bound.
        mListener.onClick(v, getAdapterPosition());
    }
}
