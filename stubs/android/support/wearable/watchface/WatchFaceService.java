// Stand-in for WatchFaceService of the Wearable Support Library (com.google.android.support:wearable),
// which no registry here serves: only what MoonPhaseWatchFaceService uses, written from its calls.
package android.support.wearable.watchface;

import android.app.NotificationManager;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;

/** A wallpaper service that the watch, its host, tells of ambient mode, time ticks, properties and muting. */
public abstract class WatchFaceService extends WallpaperService {
    /** Key of the onPropertiesChanged bundle: true when ambient mode shows fewer bits per colour. */
    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";
    public static final int INTERRUPTION_FILTER_NONE = NotificationManager.INTERRUPTION_FILTER_NONE;

    public class Engine extends WallpaperService.Engine {
        private WatchFaceStyle watchFaceStyle;
        private boolean inAmbientMode;
        private boolean visible;

        public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle) {
            this.watchFaceStyle = watchFaceStyle;
        }

        /** Called by the host with the screen's properties. */
        public void onPropertiesChanged(Bundle properties) {
        }

        /** Called by the host once a minute. */
        public void onTimeTick() {
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            this.inAmbientMode = inAmbientMode;
        }

        public final boolean isInAmbientMode() {
            return inAmbientMode;
        }

        /** Called by the host when the interruption filter, a NotificationManager value, changes. */
        public void onInterruptionFilterChanged(int interruptionFilter) {
        }

        // The framework records visibility only for a real window; the host's call is kept here instead.
        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
        }

        @Override
        public boolean isVisible() {
            return visible;
        }
    }
}
