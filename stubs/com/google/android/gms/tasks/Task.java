// Stand-in for Google Play services' com.google.android.gms.tasks.Task: the result of an asynchronous call, completed
// once by its producer; getResult throws while it is pending, as the real one does.
package com.google.android.gms.tasks;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Task<T> {
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile T result;

    /**
     * A second call here overwrites; the library throws.
     */
    public void setResult(T result) {
        this.result = result;
        done.countDown();
    }

    public boolean isComplete() {
        return done.getCount() == 0;
    }

    public T getResult() {
        if (!isComplete()) {
            throw new IllegalStateException("Task is not yet complete");
        }
        return result;
    }

    /** Waits for completion; false when the time ran out. */
    boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        return done.await(timeout, unit);
    }
}
