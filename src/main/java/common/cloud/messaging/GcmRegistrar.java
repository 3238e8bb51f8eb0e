package common.cloud.messaging;

import android.content.Context;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.concurrent.TimeUnit;

/**
 * Push registration: makes sure this device's instance id exists before its token is read.
 */
public class GcmRegistrar {
    /**
     * Blocks until the instance id task is complete, so it must run off the main thread. Throws
     * when no id comes within 30 seconds.
     */
    public static void register(Context context) throws Exception {
        // Tasks.await throws ExecutionException when the task fails, TimeoutException after 30 s,
        // and IllegalStateException on the main thread; the id itself is discarded.
        Tasks.await(FirebaseInstanceId.getInstance().getInstanceId(), 30, TimeUnit.SECONDS);
    }
}
