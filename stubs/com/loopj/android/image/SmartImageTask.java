// Stand-in for the fork of loopj's android-smart-image-view SmartImageTask (com.loopj.android.image, served by no
// registry): loads one image through the WebImage cache off the main thread and hands it back on the main thread.
package com.loopj.android.image;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SmartImageTask implements Runnable {
    public interface OnCompleteListener {
        void onComplete();
    }

    interface Target {
        void onLoaded(BitmapDrawable drawable);
    }

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final String url;
    private final long expiresAt;
    private final Target target;
    private final OnCompleteListener listener;

    SmartImageTask(Context context, String url, long expiresAt, Target target, OnCompleteListener listener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.url = url;
        this.expiresAt = expiresAt;
        this.target = target;
        this.listener = listener;
    }

    @Override
    public void run() {
        final BitmapDrawable drawable = WebImage.getDrawable(url, expiresAt, context);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (drawable != null) {
                    target.onLoaded(drawable);
                }
                if (listener != null) {
                    listener.onComplete();
                }
            }
        });
    }

    static ExecutorService newPool() {
        return Executors.newFixedThreadPool(4);
    }
}
