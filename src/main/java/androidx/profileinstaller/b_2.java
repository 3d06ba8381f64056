package androidx.profileinstaller;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Random;

/**
 * Schedules the profile write on the main looper after a randomized delay.
 */
public final class b_2 implements Runnable {

    public final ProfileInstallerInitializer initializer;
    public final Context context;

    public b_2(ProfileInstallerInitializer initializer, Context context) {
        this.initializer = initializer;
        this.context = context;
    }

    /**
     * nextInt(1000) yields 0..999, so the delay is 5000..5999 ms; e.g. a jitter of 420 gives 5420
     * ms.
     */
    @Override
    public final void run() {
        // From API 28, an async handler is created on the main looper; older versions use a plain
        // main-looper Handler.
        Handler handler = Build.VERSION.SDK_INT >= 28
                ? ProfileInstallerInitializer.Handler28Impl.createAsync(Looper.getMainLooper())
                : new Handler(Looper.getMainLooper());
        // Delay between 5 and 6 seconds.
        int jitter = new Random().nextInt(Math.max(1000, 1));
        handler.postDelayed(new c_2(context, 0), jitter + 5000);
    }
}
