// Stand-in for WatchFaceStyle of the Wearable Support Library (com.google.android.support:wearable),
// which no registry here serves: only what MoonPhaseWatchFaceService uses, written from its calls.
package android.support.wearable.watchface;

import android.app.Service;

/** How the watch shows its own UI over a watch face; the style holds what its builder was given. */
public class WatchFaceStyle {
    public static final int PEEK_MODE_SHORT = 1;
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;
    public static final int PROTECT_STATUS_BAR = 1;
    public static final int PROTECT_HOTWORD_INDICATOR = 1 << 1;

    final int cardPeekMode;
    final int backgroundVisibility;
    final boolean showSystemUiTime;
    final int viewProtection;

    private WatchFaceStyle(Builder builder) {
        cardPeekMode = builder.cardPeekMode;
        backgroundVisibility = builder.backgroundVisibility;
        showSystemUiTime = builder.showSystemUiTime;
        viewProtection = builder.viewProtection;
    }

    public static class Builder {
        private int cardPeekMode;
        private int backgroundVisibility;
        private boolean showSystemUiTime = true;
        private int viewProtection;

        public Builder(Service service) {
        }

        public Builder setCardPeekMode(int cardPeekMode) {
            this.cardPeekMode = cardPeekMode;
            return this;
        }

        public Builder setBackgroundVisibility(int backgroundVisibility) {
            this.backgroundVisibility = backgroundVisibility;
            return this;
        }

        public Builder setShowSystemUiTime(boolean showSystemUiTime) {
            this.showSystemUiTime = showSystemUiTime;
            return this;
        }

        public Builder setViewProtection(int viewProtection) {
            this.viewProtection = viewProtection;
            return this;
        }

        public WatchFaceStyle build() {
            return new WatchFaceStyle(this);
        }
    }
}
