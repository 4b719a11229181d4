package eu.calroren.moonphasewatchface;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.support.wearable.watchface.WatchFaceService;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start: does a round watch's part for the watch face under Robolectric, which stands in for
 * the watch, and writes what its screen shows. Run it with {@code mvn -B test -Dtest=WatchFaceHost}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceHost {
    static final int SIZE = 320;

    /** The watch's round screen: a SurfaceHolder over a bitmap that counts the frames posted to it. */
    static class Screen implements SurfaceHolder {
        final Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        int frames;

        @Override public Canvas lockCanvas() { return new Canvas(bitmap); }
        @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        @Override public void unlockCanvasAndPost(Canvas canvas) { frames++; }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, SIZE, SIZE); }
        @Override public Surface getSurface() { return null; }
        @Override public boolean isCreating() { return false; }
        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setType(int type) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
    }

    /** Binds the watch face service, takes its engine and hands it the screen, as the watch does. */
    static WatchFaceService.Engine attach(Screen screen) {
        WallpaperService service = Robolectric.setupService(MoonPhaseWatchFaceService.class);
        WatchFaceService.Engine engine = (WatchFaceService.Engine) service.onCreateEngine();
        engine.onCreate(screen);
        return engine;
    }

    /** Lets the watch's main looper run for that long, drawing the frames that are asked for. */
    static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void start() throws IOException {
        Screen screen = new Screen();
        WatchFaceService.Engine engine = attach(screen);
        engine.onVisibilityChanged(true);
        run(1000);
        save(screen, "target/face-interactive.png");
        engine.onAmbientModeChanged(true);
        run(1000);
        save(screen, "target/face-ambient.png");
    }

    private static void save(Screen screen, String path) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            screen.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + path + " (" + screen.frames + " frames drawn so far)");
    }
}
