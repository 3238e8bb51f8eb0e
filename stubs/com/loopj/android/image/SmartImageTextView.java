// Stand-in for the fork of loopj's android-smart-image-view text-and-image view (com.loopj.android.image, served by
// no registry): a TextView whose left drawable is an image from a URL, loaded through the WebImage cache.
package com.loopj.android.image;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;

public class SmartImageTextView extends TextView {
    /** Images shown here stay cached for a day. */
    private static final long MAX_AGE = 24L * 60 * 60 * 1000;
    private static ExecutorService pool = SmartImageTask.newPool();

    public SmartImageTextView(Context context) {
        super(context);
    }

    public static synchronized void cancelAllTasks() {
        pool.shutdownNow();
        pool = SmartImageTask.newPool();
    }

    /**
     * Loads url and sets it as the left drawable, height x width px when both are given, else
     * its own size, times scale when scale is above 1.
     */
    public void setImageUrl(Context context, String url, final Integer height, final Integer width, final int scale) {
        SmartImageTask task = new SmartImageTask(context, url, System.currentTimeMillis() + MAX_AGE,
                new SmartImageTask.Target() {
                    @Override
                    public void onLoaded(BitmapDrawable drawable) {
                        int w = width != null && height != null ? width : drawable.getIntrinsicWidth();
                        int h = width != null && height != null ? height : drawable.getIntrinsicHeight();
                        int factor = scale > 1 ? scale : 1;
                        drawable.setBounds(0, 0, w * factor, h * factor);
                        setCompoundDrawables(drawable, null, null, null);
                    }
                }, null);
        synchronized (SmartImageTextView.class) {
            pool.execute(task);
        }
    }
}
