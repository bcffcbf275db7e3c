/*
 * Callback that receives a clicked item view and its adapter position.
 */
package br.com.nordenia.androidframework.widget;

import android.view.View;

public interface OnItemClickListener {
    void onClick(View itemView, int position);
}
