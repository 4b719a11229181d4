/*
 * Drives the watch face engine through WatchFaceHost: each test attaches an engine to its own
 * Screen, switches visibility and ambient mode, and advances the main looper with run so that
 * posted frames get drawn. It then checks frame counts or reads back pixel colours of the screen's
 * bitmap. Reflection reaches the private phase calculation, which leaves its result in a field
 * rather than returning it.
 */
package eu.calroren.moonphasewatchface;

import static eu.calroren.moonphasewatchface.WatchFaceHost.SIZE;
import static eu.calroren.moonphasewatchface.WatchFaceHost.attach;
import static eu.calroren.moonphasewatchface.WatchFaceHost.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.support.wearable.watchface.WatchFaceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.function.IntPredicate;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoonPhaseWatchFaceServiceTest {
    /**
     * SIZE is 320, so the centre pixel is (160, 160).
     */
    private static final int CENTER = SIZE / 2;

    private final WatchFaceHost.Screen screen = new WatchFaceHost.Screen();

    private WatchFaceService.Engine startVisible() {
        WatchFaceService.Engine engine = attach(screen);
        engine.onVisibilityChanged(true);
        return engine;
    }

    /**
     * The engine is made visible before it goes ambient, and the 100 ms run lets the frame that
     * the switch asks for be drawn.
     */
    private WatchFaceService.Engine startAmbient() {
        WatchFaceService.Engine engine = startVisible();
        engine.onAmbientModeChanged(true);
        run(100);
        return engine;
    }

    /**
     * Angles run clockwise from twelve o'clock, and y is subtracted because screen y grows
     * downward: angle 0 at radius 80 reads (160, 80).
     */
    private int pixel(double angle, double radius) {
        return screen.bitmap.getPixel((int) (CENTER + Math.sin(angle) * radius),
                (int) (CENTER - Math.cos(angle) * radius));
    }

    private int count(IntPredicate color) {
        int n = 0;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                if (color.test(screen.bitmap.getPixel(x, y))) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Which pixels of the moon's rim, beyond the reach of the hands, are lit. */
    private boolean[] litRim() {
        boolean[] lit = new boolean[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // Distance is measured from each pixel's centre, hence the 0.5. The 151 to 155
                // band is a ring thin enough that only the rim falls in it.
                double r = Math.hypot(x + 0.5 - CENTER, y + 0.5 - CENTER);
                lit[y * SIZE + x] = r > 151 && r < 155 && Color.red(screen.bitmap.getPixel(x, y)) > 128;
            }
        }
        return lit;
    }

    @Test
    public void startedAndVisibleItDrawsFramesOnTheScreen() {
        startVisible();
        run(100);
        assertTrue(screen.frames > 0);
        // The bitmap starts fully transparent, so alpha 255 near the top edge shows the frame
        // painted there.
        assertEquals(255, Color.alpha(screen.bitmap.getPixel(CENTER, 20)));
    }

    @Test
    public void interactiveFrameHasRedAndWhiteHandsOverTheDial() {
        startVisible();
        run(1000);
        assertTrue(count(c -> c == Color.RED) > 300);
        assertTrue(count(c -> c == Color.WHITE) > 1500);
    }

    @Test
    public void ambientFrameHasNoRedAndABlackCentreDotAroundAWhiteCore() {
        startAmbient();
        // A margin of 60 counts only clearly reddish pixels, so grey antialiased edges do not fail
        // the check.
        assertEquals(0, count(c -> Color.red(c) > Color.green(c) + 60));
        assertEquals(Color.WHITE, screen.bitmap.getPixel(CENTER, CENTER));
        assertEquals(Color.BLACK, screen.bitmap.getPixel(CENTER + 3, CENTER));
        assertEquals(Color.BLACK, screen.bitmap.getPixel(CENTER, CENTER - 4));
    }

    @Test
    public void framesFollowOneAnotherOnlyWhileVisibleAndInteractive() {
        WatchFaceService.Engine engine = startVisible();
        run(500);
        int frames = screen.frames;
        run(500);
        // At 16 ms per frame, 500 ms allows about 31 frames, so more than 20 means frames keep
        // following one another.
        assertTrue(screen.frames > frames + 20);

        engine.onAmbientModeChanged(true);
        run(100);
        frames = screen.frames;
        run(1000);
        assertEquals(frames, screen.frames);

        engine.onAmbientModeChanged(false);
        run(100);
        engine.onVisibilityChanged(false);
        run(100);
        frames = screen.frames;
        run(1000);
        assertEquals(frames, screen.frames);
    }

    @Test
    public void startAnimationSweepsToTodaysPhaseAtCreationAndOnLeavingAmbient() {
        WatchFaceService.Engine engine = startVisible();
        // The first frame is posted 16 ms after it is asked for, so this run draws exactly one.
        run(16);
        assertEquals(1, screen.frames);
        boolean[] first = litRim();
        run(1000);
        boolean[] settled = litRim();
        // The rim differs between the first frame and one second later because the sweep moves it.
        // A further 100 ms leaves it unchanged once the sweep has ended.
        assertFalse(Arrays.equals(first, settled));
        run(100);
        assertArrayEquals(settled, litRim());

        engine.onAmbientModeChanged(true);
        run(100);
        engine.onAmbientModeChanged(false);
        int frames = screen.frames;
        run(16);
        assertEquals(frames + 1, screen.frames);
        // Leaving ambient draws a frame within 16 ms, and its rim differs from the settled one, so
        // the sweep has started again.
        assertFalse(Arrays.equals(settled, litRim()));
    }

    @Test
    public void timeZoneBroadcastTurnsTheHourHandWhileVisible() {
        TimeZone defaultZone = TimeZone.getDefault();
        // The default zone is set to UTC so that the hand angles computed below with
        // ZoneOffset.UTC match what the face draws before the broadcast.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            WatchFaceService.Engine engine = startVisible();
            assertEquals(1, timeZoneReceivers());
            engine.onVisibilityChanged(false);
            assertEquals(0, timeZoneReceivers());

            engine.onVisibilityChanged(true);
            engine.onAmbientModeChanged(true);
            run(100);
            LocalTime now = LocalTime.now(ZoneOffset.UTC);
            double minutes = now.getMinute() + now.getSecond() / 60.0;
            // One hour turns the hand by π/6, so 3:00 gives π/2. Hours past 12 overshoot 2π, which
            // sin and cos absorb.
            double hourAngle = (now.getHour() + minutes / 60) / 6 * Math.PI;
            double minuteAngle = minutes / 30 * Math.PI;
            // Reads the hour hand's half-turned place, or its present one where the minute hand lies.
            double away = Math.abs(Math.IEEEremainder(minuteAngle - hourAngle - Math.PI, 2 * Math.PI));
            // If the minute hand lies within 0.3 rad of the half-turned place, the test reads the
            // hour hand's present place instead.
            boolean readTurned = away > 0.3;
            double angle = readTurned ? hourAngle + Math.PI : hourAngle;
            assertEquals(!readTurned, pixel(angle, 80) == Color.WHITE);

            // Etc/GMT-6 is six hours ahead of UTC, which turns the hour hand by 6/6·π, exactly
            // half a turn.
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Etc/GMT-6"));
            // In ambient mode, the tick is what redraws the face with the new zone.
            engine.onTimeTick();
            run(100);
            assertEquals(readTurned, pixel(angle, 80) == Color.WHITE);
        } finally {
            TimeZone.setDefault(defaultZone);
        }
    }

    private static long timeZoneReceivers() {
        // Counts the application's registered receivers whose filter holds the time zone action,
        // using Robolectric's shadow.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.intentFilter.hasAction(Intent.ACTION_TIMEZONE_CHANGED)).count();
    }

    @Test
    public void inAmbientEachTimeTickDrawsOneFrame() {
        WatchFaceService.Engine engine = startAmbient();
        int frames = screen.frames;
        engine.onTimeTick();
        run(1000);
        // Ambient mode schedules no frames of its own, so a whole second adds only the one frame
        // the tick asked for.
        assertEquals(frames + 1, screen.frames);
    }

    @Test
    public void muteChangesDrawAFrameAndRepeatsDoNot() {
        WatchFaceService.Engine engine = startAmbient();
        int frames = screen.frames;
        engine.onInterruptionFilterChanged(WatchFaceService.INTERRUPTION_FILTER_NONE);
        run(100);
        assertEquals(frames + 1, screen.frames);
        // The filter has not changed, so no frame is drawn.
        engine.onInterruptionFilterChanged(WatchFaceService.INTERRUPTION_FILTER_NONE);
        run(100);
        assertEquals(frames + 1, screen.frames);
        engine.onInterruptionFilterChanged(NotificationManager.INTERRUPTION_FILTER_ALL);
        run(100);
        assertEquals(frames + 2, screen.frames);
    }

    @Test
    public void phaseIsNewAndFullOnKnownDates() throws Exception {
        WatchFaceService.Engine engine = attach(screen);
        // Its arguments are a day that carries the hour as a fraction (18/24 = 0.75), a month and
        // a year.
        Method calculate = engine.getClass().getDeclaredMethod("calculateMoonPhaseValue", double.class, int.class, int.class);
        Field ip = engine.getClass().getDeclaredField("ip");
        calculate.setAccessible(true);
        ip.setAccessible(true);

        calculate.invoke(engine, 8 + 18 / 24.0, 4, 2024);
        assertEquals(0.5, ip.getDouble(engine), 0.03);
        calculate.invoke(engine, 19 + 18 / 24.0, 8, 2024);
        double full = ip.getDouble(engine);
        // A full moon may land near 0 or near 1, so the smaller distance to either end is checked.
        assertEquals(0, Math.min(full, 1 - full), 0.03);
    }
}
