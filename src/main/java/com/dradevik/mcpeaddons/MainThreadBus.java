/*
 * Singleton Otto bus whose postToMainThread queues the event on the main looper and posts it from
 * there, so subscribers receive it on the UI thread whatever thread calls it.
 */
package com.dradevik.mcpeaddons;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

public class MainThreadBus extends Bus {
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private static MainThreadBus instance;

    public static MainThreadBus getInstance() {
        if (instance == null){
            instance = new MainThreadBus();
        }
        return instance;
    }

    public void postToMainThread(final Object event){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MainThreadBus.getInstance().post(event);
            }
        });
    }
}
