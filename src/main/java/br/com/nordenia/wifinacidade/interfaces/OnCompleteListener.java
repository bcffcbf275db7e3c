/*
 * Generic callback that receives either a result or a possibly null exception.
 */
package br.com.nordenia.wifinacidade.interfaces;

import androidx.annotation.Nullable;

public interface OnCompleteListener<T> {
	void onSuccess(T result);
	void onError(@Nullable Exception e);
}
