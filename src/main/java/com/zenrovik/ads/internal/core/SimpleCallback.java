/*
 * Retrofit callback for calls whose reply is not used: any response logs the request URL with its
 * HTTP status, and a failure logs the URL and the throwable, both only in debug mode.
 */
package com.zenrovik.ads.internal.core;

import com.zenrovik.ads.internal.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * For fire-and-forget reports: the outcome is only logged.
 */
class SimpleCallback<T> implements Callback<T> {
    private static final String TAG = "SimpleCallback";

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        Log.d(TAG, call.request().url() + " -> " + response.code());
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        Log.d(TAG, call.request().url() + " failed");
        Log.printStackTrace(t);
    }
}
