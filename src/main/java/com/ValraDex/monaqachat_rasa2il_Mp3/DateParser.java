/*
 * Tries each pattern in turn on the trimmed text and returns the first date that uses up the whole
 * text. Before that, ISO zone suffixes are rewritten into a form SimpleDateFormat can read.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates of a podcast feed: an RSS pubDate in RFC 822 form ("Tue, 10 Jun 2003 04:00:00 GMT",
 * "10 Jun 2003 04:00 +0200", ...) or an ISO 8601 date ("2003-06-10T04:00:00Z", "2003-06-10").
 */
public final class DateParser {

    /**
     * Longer forms come first. "2003-06-10T04:00Z" fails the two seconds patterns at the '+' that
     * follows the minutes, and the minutes pattern reads it. The bare date pattern later in the
     * list would take only its first ten characters, and that result is refused below.
     */
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm z",
            "EEE, d MMM yyyy",
            "d MMM yyyy",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mmZ",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /** Returns null when the text is in none of the forms above. A date without a zone is taken as UTC. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        // ISO 8601 zones "Z" and "+02:00" in the RFC 822 form "+0000" / "+0200" that SimpleDateFormat reads.
        if (s.matches("\\d{4}-\\d\\d-\\d\\dT.*")) {
            s = s.replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        }
        for (String pattern : FORMATS) {
            // Each attempt builds its own SimpleDateFormat because instances are not thread-safe.
            // Locale.US lets English day and month names parse on a device set to any language.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(s, position);
            // The whole-text check keeps a shorter pattern from accepting only a prefix of the
            // text.
            if (date != null && position.getIndex() == s.length()) {
                return date;
            }
        }
        return null;
    }
}
