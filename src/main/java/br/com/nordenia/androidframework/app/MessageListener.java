/*
 * Callback that shows a message from text or from a format resource, tagged by a type constant.
 */
package br.com.nordenia.androidframework.app;

import androidx.annotation.StringRes;

public interface MessageListener {
    int TYPE_DEFAULT = 0;
    int TYPE_SUCCESS = 1;
    int TYPE_ERROR = 2;

    void showMessage(@StringRes int message, int type, Object... args);
    void showMessage(CharSequence message, int type);
}
