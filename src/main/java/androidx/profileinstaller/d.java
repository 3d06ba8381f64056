package androidx.profileinstaller;

import android.view.Choreographer;

import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.MainCoroutineDispatcher;
import kotlinx.coroutines.android.HandlerDispatcherKt;
import kotlinx.coroutines.internal.MainDispatcherLoader;
import kotlinx.coroutines.scheduling.DefaultScheduler;

/**
 * Mode 0 runs a Runnable on the next frame; any other mode treats the target as a waiting
 * continuation.
 */
public final class d implements Choreographer.FrameCallback {

    public final int mode;
    public final Object target;

    /**
     * Mode 0 requires a Runnable target; doFrame casts it without checking.
     */
    public d(Runnable target) {
        this.mode = 0;
        this.target = target;
    }

    public d() {
        this.mode = 1;
        this.target = null;
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        switch (mode) {
            case 0: {
                ((Runnable) target).run();
                break;
            }
            default: {
                // Resumes the waiting coroutine on the main dispatcher with the frame time.
                CancellableContinuation continuation = (CancellableContinuation) target;
                int handlerDispatcherValue = HandlerDispatcherKt.a;
                DefaultScheduler defaultScheduler = Dispatchers.a;
                MainCoroutineDispatcher mainDispatcher = MainDispatcherLoader.dispatcher;
                Long frameTime = frameTimeNanos;
                continuation.resumeUndispatched(mainDispatcher, frameTime);
            }
        }
    }
}
