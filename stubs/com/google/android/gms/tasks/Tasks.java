// Stand-in for Google Play services' com.google.android.gms.tasks.Tasks: blocking wait for a Task off the main thread.
package com.google.android.gms.tasks;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Tasks {
    private Tasks() {
    }

    public static <T> T await(Task<T> task, long timeout, TimeUnit unit)
            throws InterruptedException, TimeoutException {
        // Unlike the library, no check against the main thread.
        if (!task.await(timeout, unit)) {
            throw new TimeoutException("Timed out waiting for Task");
        }
        return task.getResult();
    }
}
