/*
 * Draws a watch face for an Android Wear canvas service that shows the current moon phase as a lit
 * disc, with analog hands or a digital time on top. Each onDraw call works out the layout from the
 * surface bounds, rescales the paints, and turns the calendar date into a Julian date and then
 * into the cycle fraction ip. It then paints the disc from ip, multiplies a background bitmap over
 * it, and draws the optional date badge and the time. While the face is visible and interactive,
 * onDraw asks for the next frame itself, so startAnimationFrame can ease the shown phase from a
 * past date toward today over those frames. A time-zone receiver is registered only while the face
 * is visible and resets mTime when the zone changes.
 */
package eu.calroren.moonphasewatchface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.Time;
import android.util.Log;
import android.view.SurfaceHolder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The service only hands out an Engine; all drawing state lives in that engine instance.
 */
public class MoonPhaseWatchFaceService extends CanvasWatchFaceService {
    /**
     * Used only to gate and tag debug logging through Log.isLoggable.
     */
    private static final String TAG = "SweepWatchFaceService";

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    private class Engine extends CanvasWatchFaceService.Engine {
        /**
         * Reset to the current time at the start of every onDraw, and by the time-zone receiver.
         */
        Time mTime;
        boolean mMute;
        /**
         * The black paints hrBackPa, minBackPa, secBackPa and centerPa are the ones picked in
         * ambient mode, and the others in interactive mode. setupPaintFloats rescales their stroke
         * widths on every frame.
         */
        Paint hrBackP, hrBackPa, hrP, minBackP, minBackPa, minP, secBackP, secBackPa, secP, centerP, centerPa, centerPx, grayFillP, blackFillP, whiteFillP, dgrayFillP, vdgrayFillP, digitalHrTextP, digitalMinTextP, digitalSecTextP, dateP;
        /**
         * Recomputed in each onDraw from the bounds; both hold the shorter side of the surface in
         * pixels.
         */
        int squareSizeMax, squareSize;
        float squareSizeMaxHalf, squareSizeHalf, squareShiftX, squareShiftY;
        float screenCenterX, screenCenterY, centerX, centerY;
        // Position within the current lunar cycle, from 0 to 1
        private double ip;
        boolean mLowBitAmbient, showDate, showAMPM;
        /**
         * backB and backBa are decoded once in onCreate; backBS and backBSa are copies scaled to
         * the current width and rebuilt only when that width changes.
         */
        Bitmap backBS, backBSa;
        Bitmap backB, backBa;
        Paint bitmapPaint;
        boolean analogClock;


        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mTime.clear(intent.getStringExtra("time-zone"));
                mTime.setToNow();
            }
        };
        boolean mRegisteredTimeZoneReceiver = false;
        boolean animateOnStart;
        /**
         * Hours by which the drawn phase lags the real date; onDraw shrinks it on each frame until
         * it reaches 0.
         */
        int startAnimationFrame = 0;

        @Override
        public void onCreate(SurfaceHolder holder) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onCreate");
            }
            super.onCreate(holder);

            analogClock = true;
            showDate = false;
            showAMPM = false;

            setWatchFaceStyle(new WatchFaceStyle.Builder(MoonPhaseWatchFaceService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setShowSystemUiTime(false)
                    .setViewProtection(WatchFaceStyle.PROTECT_STATUS_BAR | WatchFaceStyle.PROTECT_HOTWORD_INDICATOR)
                    .build());
            bitmapPaint = new Paint();
            bitmapPaint.setFilterBitmap(true);

            Resources resources = MoonPhaseWatchFaceService.this.getResources();
            // The casts need both resources to decode as BitmapDrawable, or onCreate throws
            // ClassCastException.
            Drawable backD = resources.getDrawable(R.drawable.moonphase_gfx_back);
            backB = ((BitmapDrawable) backD).getBitmap();
            Drawable backDa = resources.getDrawable(R.drawable.moonphase_gfx_back_a);
            backBa = ((BitmapDrawable) backDa).getBitmap();


            // These widths and text sizes are for a 320-pixel face; setupPaintFloats replaces them
            // with scaled values before anything is drawn.
            hrBackP = new Paint();
            hrBackP.setColor(0xff061c40);
            hrBackP.setStyle(Paint.Style.STROKE);
            hrBackP.setStrokeWidth(14);
            hrBackP.setAntiAlias(true);

            hrBackPa = new Paint();
            hrBackPa.setColor(0xff000000);
            hrBackPa.setStyle(Paint.Style.STROKE);
            hrBackPa.setStrokeWidth(14);
            hrBackPa.setAntiAlias(true);

            hrP = new Paint();
            hrP.setColor(0xffffffff);
            hrP.setStyle(Paint.Style.STROKE);
            hrP.setStrokeWidth(14);
            hrP.setAntiAlias(true);

            minBackP = new Paint();
            minBackP.setColor(0xff061c40);
            minBackP.setStyle(Paint.Style.STROKE);
            minBackP.setStrokeWidth(12);
            minBackP.setAntiAlias(true);

            minBackPa = new Paint();
            minBackPa.setColor(0xff000000);
            minBackPa.setStyle(Paint.Style.STROKE);
            minBackPa.setStrokeWidth(12);
            minBackPa.setAntiAlias(true);

            minP = new Paint();
            minP.setColor(0xffffffff);
            minP.setStyle(Paint.Style.STROKE);
            minP.setStrokeWidth(14);
            minP.setAntiAlias(true);

            secBackP = new Paint();
            secBackP.setColor(0xff061c40);
            secBackP.setStyle(Paint.Style.STROKE);
            secBackP.setStrokeWidth(9);
            secBackP.setAntiAlias(true);

            secBackPa = new Paint();
            secBackPa.setColor(0xff000000);
            secBackPa.setStyle(Paint.Style.STROKE);
            secBackPa.setStrokeWidth(4);
            secBackPa.setAntiAlias(true);

            secP = new Paint();
            secP.setColor(0xffff0000);
            secP.setStyle(Paint.Style.STROKE);
            secP.setStrokeWidth(5);
            secP.setAntiAlias(true);

            centerP = new Paint();
            centerP.setStyle(Paint.Style.FILL);
            centerP.setColor(0xFFff0000);
            centerP.setAntiAlias(true);

            centerPa = new Paint();
            centerPa.setStyle(Paint.Style.FILL);
            centerPa.setColor(0xFF000000);
            centerPa.setAntiAlias(true);

            centerPx = new Paint();
            centerPx.setStyle(Paint.Style.FILL);
            centerPx.setColor(0xFFffffff);
            centerPx.setAntiAlias(true);

            whiteFillP = new Paint();
            whiteFillP.setStyle(Paint.Style.FILL);
            whiteFillP.setColor(0xFFffffff);
            whiteFillP.setAntiAlias(true);

            blackFillP = new Paint();
            blackFillP.setStyle(Paint.Style.FILL);
            blackFillP.setColor(0xff000000);
            blackFillP.setAntiAlias(true);

            grayFillP = new Paint();
            grayFillP.setStyle(Paint.Style.FILL);
            grayFillP.setColor(0xff888888);
            grayFillP.setAntiAlias(true);

            dgrayFillP = new Paint();
            dgrayFillP.setStyle(Paint.Style.FILL);
            dgrayFillP.setColor(0xff444444);
            dgrayFillP.setAntiAlias(true);

            vdgrayFillP = new Paint();
            vdgrayFillP.setStyle(Paint.Style.FILL);
            vdgrayFillP.setColor(0xff222222);
            vdgrayFillP.setAntiAlias(true);

            dateP = new Paint();
            dateP.setStyle(Paint.Style.FILL);
            dateP.setColor(0xFFffffff);
            dateP.setTextAlign(Paint.Align.CENTER);
            dateP.setTextSize(10.0f);
            dateP.setAntiAlias(true);

            digitalHrTextP = new Paint();
            digitalHrTextP.setStyle(Paint.Style.FILL);
            digitalHrTextP.setColor(0xFFffffff);
            digitalHrTextP.setAntiAlias(true);
            digitalHrTextP.setTextAlign(Paint.Align.CENTER);
            digitalHrTextP.setFakeBoldText(true);
            digitalHrTextP.setShadowLayer(2, 0, 1, Color.BLACK);

            digitalMinTextP = new Paint();
            digitalMinTextP.setStyle(Paint.Style.FILL);
            digitalMinTextP.setColor(0xFFffffff);
            digitalMinTextP.setAntiAlias(true);
            digitalMinTextP.setTextAlign(Paint.Align.CENTER);
            digitalMinTextP.setFakeBoldText(true);
            digitalMinTextP.setShadowLayer(2, 0, 1, Color.BLACK);

            digitalSecTextP = new Paint();
            digitalSecTextP.setStyle(Paint.Style.FILL);
            digitalSecTextP.setColor(0xFFff0000);
            digitalSecTextP.setAntiAlias(true);
            digitalSecTextP.setTextAlign(Paint.Align.CENTER);
            digitalSecTextP.setFakeBoldText(true);
            digitalSecTextP.setShadowLayer(2, 0, 1, Color.BLACK);

            // mTime must exist before the first visibility change or draw, since both write to it.
            mTime = new Time();
            // Starts the catch-up animation only if the face opens in interactive mode.
            setupStartAnimation(!isInAmbientMode());
        }

        /**
         * Called on every frame after squareSize is set, so the strokes follow the current surface
         * size.
         */
        private void setupPaintFloats() {
            hrBackP.setStrokeWidth(scaledf(14));
            hrBackPa.setStrokeWidth(scaledf(14));
            hrP.setStrokeWidth(scaledf(14));

            minBackP.setStrokeWidth(scaledf(12));
            minBackPa.setStrokeWidth(scaledf(12));
            minP.setStrokeWidth(scaledf(14));

            secBackP.setStrokeWidth(scaledf(9));
            secBackPa.setStrokeWidth(scaledf(4));
            secP.setStrokeWidth(scaledf(5));

            dateP.setTextSize(scaledf(10.0f));

            digitalHrTextP.setShadowLayer(scaledf(2), 0, scaledf(1), Color.BLACK);
            digitalMinTextP.setShadowLayer(scaledf(2), 0, scaledf(1), Color.BLACK);
            digitalSecTextP.setShadowLayer(scaledf(2), 0, scaledf(1), Color.BLACK);
        }

        /**
         * true loads a lag of 675 hours for onDraw to decay; false makes the phase show the real
         * date at once.
         */
        private void setupStartAnimation(boolean setup) {
            animateOnStart = setup;
            if (animateOnStart) {
                startAnimationFrame = 675;
            } else {
                startAnimationFrame = 0;
            }


        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            // Missing from the bundle counts as false.
            mLowBitAmbient = properties.getBoolean(
                    PROPERTY_LOW_BIT_AMBIENT, false);
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onPropertiesChanged: low-bit ambient = " + mLowBitAmbient);
            }
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onTimeTick: ambient = " + isInAmbientMode());
            }

            // Ambient mode has no self-driven redraw, so this tick is what repaints the face
            // there.
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onAmbientModeChanged: " + inAmbientMode);
            }
            if (mLowBitAmbient && !inAmbientMode) {
            }
            // Leaving ambient mode replays the phase animation, and entering it cancels any
            // animation still running.
            setupStartAnimation(!inAmbientMode);
            invalidate();
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
            // Only the NONE filter counts as muted, and a repaint is requested only when that
            // state flips.
            boolean inMuteMode = (interruptionFilter == WatchFaceService.INTERRUPTION_FILTER_NONE);
            if (mMute != inMuteMode) {
                mMute = inMuteMode;
                invalidate();
            }
        }

        private int scaled(int val) {
            // Scales a length given for a 320-pixel square; with squareSize 400, scaled(14) is
            // (int)17.5 = 17.
            return (int) (val * (squareSize / 320.0f));
        }

        private float scaledf(float val) {
            return val * (squareSize / 320.0f);
        }


        @Override
        public void onDraw(Canvas canvas, Rect bounds) {

            long startTime = System.currentTimeMillis();
            mTime.set(startTime);
            // Sub-second part, used for the smooth second hand and the blinking digital colons.
            int milliseconds = (int) (startTime % 1000);

            final int screenWidth = bounds.width(), screenHeight = bounds.height();
            squareSizeMax = screenWidth > screenHeight ? screenHeight : screenWidth;
            int width = screenWidth;
            int height = screenHeight;

            screenCenterX = screenWidth / 2.0f;
            screenCenterY = screenHeight / 2.0f;
            centerX = width / 2.0f;
            centerY = height / 2.0f;

            squareSize = width > height ? height : width;
            // Since width and height are the screen size here, both shifts come out as 0.
            squareShiftX = (screenWidth - width) / 2.0f;
            squareShiftY = (screenHeight - height) / 2.0f;
            squareSizeMaxHalf = squareSizeMax / 2.0f;
            squareSizeHalf = squareSize / 2.0f;

            setupPaintFloats();

            // While the start animation runs, the phase is shown shifted back by startAnimationFrame hours
            Calendar cal = Calendar.getInstance();
            // d can drop to zero or below. For example, day 3 at hour 10 with a lag of 675 gives 3
            // + (10 - 675) / 24 ≈ -24.71, and julianDate adds d linearly, so the result is simply
            // about 28 days earlier.
            float d = cal.get(Calendar.DAY_OF_MONTH) + ((cal.get(Calendar.HOUR_OF_DAY) - startAnimationFrame) / 24.0f);

            int m = cal.get(Calendar.MONTH) + 1;
            int y = cal.get(Calendar.YEAR);

            // The lag decays by 30% per frame, taking these values: 675, 472, 330, 231, 161, 112,
            // 78, 54, 37, 25, 17, 11, 7, 4, 2. The next step floors to 1, which is clamped to 0,
            // so 15 frames are drawn with a lag.
            startAnimationFrame = (int) Math.floor(startAnimationFrame * 0.7);
            if (startAnimationFrame <= 1) {
                startAnimationFrame = 0;
            }

            // Sets ip, which every branch below reads.
            calculateMoonPhaseValue(d, m, y);
            Paint p;
            Paint circleP;

            if (isInAmbientMode()) {
                circleP = blackFillP;
            } else {
                // This color is both the unlit disc and the shadow oval, so the unlit part blends
                // with it in either mode.
                circleP = dgrayFillP;
            }

            // Clears the previous frame, since each frame is repainted in full.
            canvas.drawColor(0xff000000);

            canvas.drawCircle(squareSizeMaxHalf, squareSizeHalf, squareSizeHalf, circleP);

            // Phase geometry: ip 0 and 1 give a full white disc, 0.25 gives only the left half
            // white, 0.5 gives no white, and 0.75 gives only the right half white. Within each
            // quarter, an oval of full height and shrinking or growing width is painted either
            // white (more lit) or in the disc color (more shadow) over the half-filled disc.
            if (ip < 0.5) {
                canvas.drawRect(squareShiftX, 0, squareSizeMaxHalf, squareSize, whiteFillP);
                if (ip < 0.25) {
                    // Example: ip 0.125 gives fraction = squareSizeHalf * 0.5, so the white oval
                    // is inset a quarter of the size from each side.
                    float fraction = (float) (squareSizeHalf * (ip * 4));
                    // Skips the oval once the inset is no longer below half the width; on a square
                    // or tall surface, that is where the oval would have zero width.
                    if (fraction < width / 2.0f) {

                        canvas.drawOval(squareShiftX + fraction,
                                0,
                                squareSizeMax - squareShiftX - fraction,
                                squareSize, whiteFillP);
                    }
                } else {
                    // The inset falls from half to 0 as ip goes from 0.25 to 0.5, so the shadow
                    // oval widens until it covers the left half.
                    float fraction = squareSizeHalf * (float) (1.0 - ((ip - 0.25) * 4));

                    if (fraction < width / 2.0f) {
                        canvas.drawOval(
                                squareShiftX + fraction,
                                0, squareSizeMax - squareShiftX - fraction,
                                squareSize, circleP);
                    }
                }
            } else {
                canvas.drawRect(squareSizeMaxHalf, 0, squareSizeMax - squareShiftX, squareSize, whiteFillP);
                if (ip < 0.75) {
                    // At ip 0.5 the inset is 0 and the shadow covers the whole disc; it narrows
                    // toward 0.75 to uncover the right half.
                    float fraction = (float) (squareSizeHalf * ((ip - 0.5) * 4));

                    if (fraction < width / 2.0f) {
                        canvas.drawOval(squareShiftX + fraction,
                                0,
                                squareSizeMax - squareShiftX - fraction,
                                squareSize, circleP);
                    }
                } else {
                    // The white oval widens from 0.75 to 1 until the disc is fully white again.
                    float fraction = squareSizeHalf * (float) (1.0 - ((ip - 0.75) * 4));

                    if (fraction < width / 2.0f) {
                        canvas.drawOval(
                                squareShiftX + fraction,
                                0, squareSizeMax - squareShiftX - fraction,
                                squareSize, whiteFillP);
                    }
                }
            }

            // Scales the artwork to a width-by-width square only when the size changes, so most
            // frames reuse the cached bitmap.
            if (backBS == null || (backBS != null && (backBS.getWidth() != width || backBS.getHeight() != width))) {
                backBS = Bitmap.createScaledBitmap(backB, width, width, true);
            }
            if (backBSa == null || (backBSa != null && (backBSa.getWidth() != width || backBSa.getHeight() != width))) {
                backBSa = Bitmap.createScaledBitmap(backBa, width, width, true);

            }

            // MULTIPLY darkens the phase drawing by the artwork's colors, so white areas of the
            // artwork leave the phase visible.
            Paint overlayPaint = new Paint();
            PorterDuffXfermode multiply = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
            overlayPaint.setXfermode(multiply);

            canvas.drawBitmap(isInAmbientMode() ? backBSa : backBS, squareShiftX, 0, overlayPaint);

            // The badge is a rounded bar made of a rectangle with a circle at each end. It is
            // drawn three times, black shifted up 1 pixel, gray shifted down 1 pixel, and very
            // dark gray in place, which gives edge highlights around the centered bar spanning 0.7
            // to 1.3 of centerX at 1.4 of centerY.
            if (showDate) {
                float fontSize = scaledf(20);
                float dxx = 0.3f;
                float dyy = 0.4f;
                canvas.drawCircle(squareShiftX + (centerX * (1 - dxx)), centerY * (1 + dyy) - 1, fontSize / 2, blackFillP);
                canvas.drawRect(squareShiftX + (centerX * (1 - dxx)), centerY * (1 + dyy) - fontSize / 2 - 1, squareShiftX + centerX * (1 + dxx), (centerY * (1 + dyy) + fontSize / 2) - 1, blackFillP);
                canvas.drawCircle(squareShiftX + (centerX * (1 + dxx)), centerY * (1 + dyy) - 1, fontSize / 2, blackFillP);
                canvas.drawCircle(squareShiftX + (centerX * (1 - dxx)), centerY * (1 + dyy) + 1, fontSize / 2, grayFillP);
                canvas.drawRect(squareShiftX + (centerX * (1 - dxx)), 1 + (centerY * (1 + dyy) - fontSize / 2), squareShiftX + centerX * (1 + dxx), 1 + (centerY * (1 + dyy) + fontSize / 2), grayFillP);
                canvas.drawCircle(squareShiftX + (centerX * (1 + dxx)), centerY * (1 + dyy) + 1, fontSize / 2, grayFillP);
                canvas.drawCircle(squareShiftX + (centerX * (1 - dxx)), centerY * (1 + dyy), fontSize / 2, vdgrayFillP);
                canvas.drawRect(squareShiftX + (centerX * (1 - dxx)), centerY * (1 + dyy) - fontSize / 2, squareShiftX + centerX * (1 + dxx), centerY * (1 + dyy) + fontSize / 2, vdgrayFillP);
                canvas.drawCircle(squareShiftX + (centerX * (1 + dxx)), centerY * (1 + dyy), fontSize / 2, vdgrayFillP);

                // Sized at 80% of the bar height. The baseline offset of 0.4 times that size below
                // the bar center roughly centers the capitals vertically.
                dateP.setTextSize(fontSize * 0.8f);
                // Uses the device locale, then uppercases the result, for example a three-letter
                // month, day, and weekday.
                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, EEE", Locale.getDefault());
                String strDate = sdf.format(new Date(cal.getTimeInMillis())).toUpperCase();
                canvas.drawText(strDate, screenCenterX, squareSizeHalf * (1 + dyy) + fontSize * 0.8f * 0.4f, dateP);

            }


            // Read after mTime.set(startTime), so the time matches the milliseconds value above;
            // hours run 0 to 23.
            int xS = mTime.second;
            int xM = mTime.minute;
            int xH = mTime.hour;
            if (analogClock) {
                // The seconds, minutes and hours each carry their fractions forward, so all hands
                // move smoothly. For example, 15.5 s gives secondRad = 15.5/30·π ≈ 0.517π.
                float seconds = (xS + (milliseconds / 1000.0f));
                float secondRad = (seconds / 30.0f) * (float) Math.PI;
                float minutes = xM + (seconds / 60.0f);
                float minuteRad = (minutes / 30.0f) * (float) Math.PI;
                float hours = xH + (minutes / 60.0f);
                // 12 hours make one full turn; hours 12 to 23 land in the same places as 0 to 11
                // because sin and cos repeat every 2π.
                float hourRad = (hours / 6.0f) * (float) Math.PI;


                // Lengths in 320-pixel units. Back is the tail behind the center, and Over is the
                // reach beyond it.
                float secondLengthBack = 40;
                float secondLengthOver = 120;
                float minLengthBack = 40;
                float minLengthOver = 140;
                float hourLengthBack = 40;
                float hourLengthOver = 100;

                float secondDegree = (seconds) * (360 / 60);
                float minuteDegree = (minutes) * (360 / 60);
                float hourDegree = (hours * 30);

                float dot1 = centerX - 60;
                float dot2 = centerX - 100;
                float dot3 = centerX - 80;

                if (isInAmbientMode()) {
                    p = minBackPa;
                } else {
                    p = minBackP;
                }



                // x grows with sin and y shrinks with cos, so angle 0 points to 12 o'clock. For
                // example, minute 15 gives π/2, a hand pointing right, with a tail of 40 scaled
                // units to the left.
                canvas.drawLine(
                        squareShiftX + centerX + (float) Math.sin(minuteRad) * scaledf(-minLengthBack),
                        centerY - (float) Math.cos(minuteRad) * scaledf(-minLengthBack),
                        squareShiftX + centerX + (float) Math.sin(minuteRad) * scaledf(minLengthOver),
                        centerY - (float) Math.cos(minuteRad) * scaledf(minLengthOver), minP
                );

                if (isInAmbientMode()) {
                    p = hrBackPa;
                } else {
                    p = hrBackP;
                }
                // Drawn after the minute hand, so the hour hand sits on top where they cross.
                canvas.drawLine(
                        squareShiftX + centerX + (float) Math.sin(hourRad) * scaledf(-hourLengthBack),
                        centerY - (float) Math.cos(hourRad) * scaledf(-hourLengthBack),
                        squareShiftX + centerX + (float) Math.sin(hourRad) * scaledf(hourLengthOver),
                        centerY - (float) Math.cos(hourRad) * scaledf(hourLengthOver), hrP
                );

                // The second hand is drawn only in interactive mode, where frames run
                // continuously.
                if (!isInAmbientMode()) {
                    if (isInAmbientMode()) {
                        p = secBackPa;
                    } else {
                        p = secBackP;
                    }

                    canvas.drawLine(
                            squareShiftX + centerX + (float) Math.sin(secondRad) * scaledf(-secondLengthBack),
                            centerY - (float) Math.cos(secondRad) * scaledf(-secondLengthBack),
                            squareShiftX + centerX + (float) Math.sin(secondRad) * scaledf(secondLengthOver),
                            centerY - (float) Math.cos(secondRad) * scaledf(secondLengthOver), secP
                    );
                }


                if (isInAmbientMode()) {
                    p = centerPa;
                } else {
                    p = centerP;
                }

                // The two fixed-radius dots cover the point where the hands meet.
                canvas.drawCircle(screenCenterX, centerY, 5, p);
                canvas.drawCircle(screenCenterX, centerY, 2, centerPx);
            } else {

                float textSize = scaledf(60);
                digitalHrTextP.setTextSize(textSize);
                digitalMinTextP.setTextSize(textSize);
                digitalSecTextP.setTextSize(textSize);

                // Pads each field to two digits, so 7 becomes "07".
                String xHS = (xH < 10 ? "0" : "") + xH;
                String xMS = (xM < 10 ? "0" : "") + xM;
                String xSS = (xS < 10 ? "0" : "") + xS;

                if (isInAmbientMode()) {
                    canvas.drawText(xHS + ":" + xMS, screenCenterX, centerY + (0.4f * textSize), digitalHrTextP);
                } else {
                    // Hours and seconds sit 1.2 minute-widths left and right of the centered
                    // minutes, and the colons sit at 0.6 widths. Measuring the minutes keeps the
                    // spacing proportional to the font.
                    canvas.drawText(xHS, screenCenterX - (digitalMinTextP.measureText(xMS) * 1.2f), centerY + (0.4f * textSize), digitalHrTextP);
                    // Showing the colons only in the first half of each second makes them blink
                    // once per second.
                    if (milliseconds < 500) {
                        canvas.drawText(":", screenCenterX - (digitalMinTextP.measureText(xMS) * 0.6f), centerY + (0.4f * textSize), digitalHrTextP);
                    }
                    canvas.drawText(xMS, screenCenterX, centerY + (0.4f * textSize), digitalMinTextP);
                    if (milliseconds < 500) {
                        canvas.drawText(":", screenCenterX + (digitalMinTextP.measureText(xMS) * 0.6f), centerY + (0.4f * textSize), digitalHrTextP);
                    }
                    canvas.drawText(xSS, screenCenterX + (digitalMinTextP.measureText(xMS) * 1.2f), centerY + (0.4f * textSize), digitalSecTextP);
                }
            }

            // Keep redrawing continuously while visible and interactive.
            if (isVisible() && !isInAmbientMode()) {
                invalidate();
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            // Registering again only while visible means zone changes made while the face was
            // hidden are picked up by the reset below.
            if (visible) {
                registerReceiver();
                // Update time zone in case it changed while we weren't visible.
                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();
                invalidate();
            } else {
                unregisterReceiver();
            }
        }

        private void registerReceiver() {
            // The flag keeps registration to one at a time, because registering twice or
            // unregistering a receiver that is not registered would misbehave or throw.
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            MoonPhaseWatchFaceService.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            MoonPhaseWatchFaceService.this.unregisterReceiver(mTimeZoneReceiver);
        }



        // Julian date, with the Gregorian calendar correction applied after 2299160
        private double julianDate(double d, int m, int y) {

            int a, b, c, mon, year;

            double jd, jdgc;

            mon = m;
            // Months count from 1 here. Integer division makes (12 - mon) / 10 equal 1 for m 1 and 2
            // and 0 otherwise, so January and February count toward the previous year.
            year = y - (12 - mon) / 10;
            // Shifts the year to start in March, so mon 0 is March and the leap day falls at the
            // end of the year.
            mon = mon + 9;
            if (mon >= 12)
                mon = mon - 12;
            // Whole days from the year offset 4712, with the truncated quarter day building up the
            // leap years.
            a = (int) (365.25 * (year + 4712));
            // Days before the month within the March-based year. mon 1 gives (int)31.1 = 31, and
            // mon 2 gives (int)61.7 = 61.
            b = (int) (30.6001 * mon + 0.5);
            // Century term: year 1999 gives (19 + 49) × .75 = 51, minus 38, which is 13.
            c = (int) (((year / 100) + 49) * .75) - 38;
            jd = a + b + d + 59;

            // Julian dates at or below 2299160 keep the uncorrected value.
            if (jd > 2299160.0) {
                jdgc = jd - c;
            } else {
                jdgc = jd;
            }
            return (jdgc);
        }

        /**
         * Sets ip in the same way as calculateMoonPhaseValue, but from a whole day, and returns a
         * 1-based day count. ip 0 gives floor(14.77) + 1 = 15, ip 0.5 gives floor(0) + 1 = 1, and
         * ip 0.99 gives floor(14.47) + 1 = 15.
         */
        private double moonAge(int d, int m, int y) {

            double jdate, ag;
            jdate = julianDate(d, m, y);
            ip = (jdate + 4.867) / 29.53059;
            ip = ip - Math.floor(ip);
            if (ip < 0.5) {
                ag = 14.765295 + (ip * 29.53059);
            } else {
                ag = (ip * 29.53059) - 14.765295;
            }
            return (Math.floor(ag) + 1);
        }

        /**
         * Stores the fractional part of the cycle count in ip and returns nothing; onDraw must
         * call it before reading ip.
         */
        private void calculateMoonPhaseValue(double d, int m, int y) {

            double jdate, x;

            jdate = julianDate(d, m, y);
            // Whole cycles since the offset date, where one cycle is 29.53059 days.
            x = (jdate + 4.867) / 29.53059;
            // Subtracting the floor keeps ip in [0, 1). For example, x = 83302.25 gives 0.25, the
            // half-lit left side.
            ip = x - Math.floor(x);

        }

    }
}
