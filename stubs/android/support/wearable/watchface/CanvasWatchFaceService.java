// Stand-in for CanvasWatchFaceService of the Wearable Support Library (com.google.android.support:wearable),
// which no registry here serves: only what MoonPhaseWatchFaceService uses, written from its calls.
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

/** A watch face that draws its frames on a Canvas of the screen that the host hands to onCreate. */
public abstract class CanvasWatchFaceService extends WatchFaceService {

    public class Engine extends WatchFaceService.Engine {
        private static final long FRAME_MILLIS = 1000 / 60;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable drawFrame = this::drawFrame;
        private SurfaceHolder holder;
        private boolean framePending;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            this.holder = holder;
        }

        /** Asks for one frame on the main looper; asking again before it is drawn asks for no other. */
        public void invalidate() {
            if (!framePending) {
                framePending = true;
                handler.postDelayed(drawFrame, FRAME_MILLIS);
            }
        }

        private void drawFrame() {
            framePending = false;
            Canvas canvas = holder.lockCanvas();
            try {
                onDraw(canvas, holder.getSurfaceFrame());
            } finally {
                holder.unlockCanvasAndPost(canvas);
            }
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }
    }
}
