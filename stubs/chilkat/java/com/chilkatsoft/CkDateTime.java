// Stand-in for Chilkat's CkDateTime (commercial native library, not served by any registry): a point in time.
package com.chilkatsoft;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CkDateTime {
    private final Date time;

    CkDateTime(Date time) {
        this.time = time;
    }

    /**
     * Formats with the tokens YYYY MM DD hh mm ss TZD, e.g. "YYYY-MM-DDThh:mm:ssTZD" gives
     * "2027-12-17T09:30:00+01:00"; bLocal picks the default time zone, otherwise UTC ("Z").
     * Null when there is no time.
     */
    public String getAsIso8601(String format, boolean bLocal) {
        if (time == null || format == null) return null;
        Calendar c = Calendar.getInstance(bLocal ? TimeZone.getDefault() : TimeZone.getTimeZone("UTC"), Locale.ROOT);
        c.setTime(time);
        int off = (c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)) / 60000;
        String tzd = off == 0 ? "Z" : String.format(Locale.ROOT, "%c%02d:%02d", off < 0 ? '-' : '+', Math.abs(off) / 60, Math.abs(off) % 60);
        return format.replace("TZD", tzd)
                .replace("YYYY", String.format(Locale.ROOT, "%04d", c.get(Calendar.YEAR)))
                .replace("MM", two(c.get(Calendar.MONTH) + 1))
                .replace("DD", two(c.get(Calendar.DAY_OF_MONTH)))
                .replace("hh", two(c.get(Calendar.HOUR_OF_DAY)))
                .replace("mm", two(c.get(Calendar.MINUTE)))
                .replace("ss", two(c.get(Calendar.SECOND)));
    }

    private static String two(int v) {
        return String.format(Locale.ROOT, "%02d", v);
    }
}
