/*
 * Receives SdkHttpTask results: onCheckResponse judges each try on the worker thread, and
 * onResponse or onCancelled ends the request.
 */
package com.synerel.games.utils;

public interface SdkHttpListener {
    void onResponse(String response);

    void onCancelled();

    boolean onCheckResponse(String response);
}
