/*
 * Pins TimeFormatter's output for negative, under-a-minute, over-an-hour and whole-second inputs.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Every time on the screens reads "m:ss", also past an hour and before a time is known. */
public class TimeFormatterTest {

    @Test
    public void timesReadMinutesAndSeconds() {
        assertEquals("0:00", TimeFormatter.formatMillis(-1));
        // 59999 ms reads 0:59, so leftover milliseconds are dropped, not rounded up.
        assertEquals("0:59", TimeFormatter.formatMillis(59999));
        // 3723000 ms is 3723 s, which is 62 minutes and 3 seconds, with no hour field.
        assertEquals("62:03", TimeFormatter.formatMillis(3723000));
        assertEquals("1:30", TimeFormatter.formatSeconds(90));
    }
}
