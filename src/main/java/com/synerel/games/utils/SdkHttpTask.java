/*
 * Runs a GET to a shared base URL plus a query on a new thread, retrying until the listener
 * accepts an answer, then hands the last answer to onResponse on the main looper. doGet returns a
 * task handle, and passing that handle back as running to the next doGet cancels it, which calls
 * the old listener's onCancelled at once. The mRunning flag decides whether a task may still
 * report, so a cancelled task never reaches onResponse. The base URL is read when doGet runs, so
 * it has to be set before then.
 */
package com.synerel.games.utils;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** A GET to the WeChat API off the main thread; its answer goes to the listener on the main thread. */
public class SdkHttpTask {
    /**
     * With three empty or rejected answers in a row the loop ends, and the third answer, possibly
     * "", still goes to onResponse.
     */
    private static final int MAX_TRIES = 3;
    private static String sWebHttp = "";

    private final Handler mHandler;
    private final SdkHttpListener mListener;
    /**
     * Written by cancel on the caller's thread and by the posted answer on the main thread, and
     * read by the worker, hence volatile.
     */
    private volatile boolean mRunning = true;

    private SdkHttpTask(Context context, SdkHttpListener listener) {
        mHandler = new Handler(context.getMainLooper());
        mListener = listener;
    }

    public static void initWebHttps(String url) {
        sWebHttp = url;
    }

    public static void addWebHttp(String url) {
        // Replaces the base URL just as initWebHttps does; nothing is appended.
        sWebHttp = url;
    }

    public static SdkHttpTask doGet(Context context, SdkHttpTask running, final SdkHttpListener listener, String query) {
        if (running != null) {
            running.cancel();
        }
        final SdkHttpTask task = new SdkHttpTask(context, listener);
        final String url = sWebHttp + query;
        new Thread(new Runnable() {
            public void run() {
                String response = "";
                // The flag is checked before each try, so a cancel stops further tries but not the
                // GET already in flight, whose answer still goes to onCheckResponse.
                for (int i = 0; i < MAX_TRIES && task.mRunning; i++) {
                    response = get(url);
                    if (listener.onCheckResponse(response)) {
                        break;
                    }
                }
                final String answer = response;
                task.mHandler.post(new Runnable() {
                    public void run() {
                        // Clearing the flag here means a later doGet that passes this finished
                        // task as running does not call onCancelled.
                        if (task.mRunning) {
                            task.mRunning = false;
                            listener.onResponse(answer);
                        }
                    }
                });
            }
        }).start();
        return task;
    }

    private void cancel() {
        if (mRunning) {
            mRunning = false;
            mListener.onCancelled();
        }
    }

    private static String get(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5 * 1000);
            conn.setReadTimeout(5 * 1000);
            // getInputStream throws an IOException for HTTP error statuses as well as network
            // faults, so both become "" at the catch.
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            is.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
}
