package com.ValraDex.monaqachat_rasa2il_Mp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatterBlinkerTest {

    @Test
    public void timesReadMinutesAndSeconds() {
        assertEquals("0:00", TimeFormatter.formatMillis(-1));
        assertEquals("0:59", TimeFormatter.formatMillis(59999));
        assertEquals("62:03", TimeFormatter.formatMillis(3723000));
        assertEquals("1:30", TimeFormatter.formatSeconds(90));
    }

    @Test
    public void blinkerTicksFromStartUntilStop() {
        AtomicInteger ticks = new AtomicInteger();
        Blinker blinker = new Blinker(ticks::incrementAndGet);
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * Blinker.INTERVAL_MS));
        assertEquals(3, ticks.get());
        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * Blinker.INTERVAL_MS));
        assertEquals(3, ticks.get());
    }
}
