// Stand-in for the fork of loopj's android-smart-image-view SmartImageView (com.loopj.android.image, served by no
// registry): an ImageView that shows an image from a URL, loaded through the WebImage cache.
package com.loopj.android.image;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;

public class SmartImageView extends ImageView {
    /** How long an image loaded without a given age stays cached: 30 days. */
    private static final long DEFAULT_MAX_AGE = 30L * 24 * 60 * 60 * 1000;
    private static ExecutorService pool = SmartImageTask.newPool();

    public SmartImageView(Context context) {
        super(context);
    }

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static synchronized void cancelAllTasks() {
        pool.shutdownNow();
        pool = SmartImageTask.newPool();
    }

    public void setImageUrl(Context context, String url) {
        setImageUrl(context, url, null, null, DEFAULT_MAX_AGE, null);
    }

    /**
     * Loads url (cached for maxAge ms) and shows it, at height x width px when given; the view
     * is shown once the image is in. The listener is told when loading ends, image or not.
     */
    public void setImageUrl(Context context, String url, final Integer height, final Integer width, long maxAge,
            SmartImageTask.OnCompleteListener listener) {
        if (url == null) {
            return;
        }
        SmartImageTask task = new SmartImageTask(context, url, System.currentTimeMillis() + maxAge,
                new SmartImageTask.Target() {
                    @Override
                    public void onLoaded(BitmapDrawable drawable) {
                        if (width != null && height != null && getLayoutParams() != null) {
                            getLayoutParams().width = width;
                            getLayoutParams().height = height;
                        }
                        setImageDrawable(drawable);
                        setVisibility(View.VISIBLE);
                    }
                }, listener);
        synchronized (SmartImageView.class) {
            pool.execute(task);
        }
    }
}
