package tiles.main;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the thread of a looper, the main thread for the drawable.
 */
final class UiThreadExecutor {
    private final Handler handler;

    UiThreadExecutor(Looper looper) {
        this.handler = new Handler(looper);
    }

    void post(Runnable runnable) {
        handler.post(runnable);
    }
}
