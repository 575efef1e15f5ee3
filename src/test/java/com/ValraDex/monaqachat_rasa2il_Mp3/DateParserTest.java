/*
 * Checks that DateParser.parse turns one instant, written in RFC 822 and ISO 8601 forms with
 * differently written zones, into the same time, and that unreadable input, trailing text and null
 * all return null.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The feed dates the episode screen turns into its relative date. */
public class DateParserTest {

    /**
     * The instant the zoned forms below must all reach.
     */
    private static final long JUNE_10_2003_4AM_UTC = 1055217600000L;

    @Test
    public void readsRfc822AndIso8601FormsAndRefusesOthers() {
        assertEquals(JUNE_10_2003_4AM_UTC, DateParser.parse("Tue, 10 Jun 2003 04:00:00 GMT").getTime());
        // Surrounding spaces are allowed, and the weekday and seconds may be left out; 06:00 at
        // +0200 is 04:00 UTC.
        assertEquals(JUNE_10_2003_4AM_UTC, DateParser.parse(" 10 Jun 2003 06:00 +0200 ").getTime());
        // EDT is four hours behind UTC, so 00:00 EDT is 04:00 UTC.
        assertEquals(JUNE_10_2003_4AM_UTC, DateParser.parse("Tue, 10 Jun 2003 00:00:00 EDT").getTime());
        assertEquals(JUNE_10_2003_4AM_UTC, DateParser.parse("2003-06-10T06:00:00+02:00").getTime());
        assertEquals(JUNE_10_2003_4AM_UTC, DateParser.parse("2003-06-10T04:00:00Z").getTime());
        // A bare date parses to midnight UTC, four hours before the reference instant.
        assertEquals(JUNE_10_2003_4AM_UTC - 4 * 3600000L, DateParser.parse("2003-06-10").getTime());
        assertNull(DateParser.parse("yesterday"));
        // A valid date followed by extra text is rejected rather than read as a prefix.
        assertNull(DateParser.parse("Tue, 10 Jun 2003 04:00:00 GMT and more"));
        assertNull(DateParser.parse(null));
    }
}
