/*
 * Holds a timestamp and a style code and turns them into display text. Two static helpers go with
 * it: one shifts UTC millis by the device time zone offset, and the other reads a stored int
 * preference. format always renders in UTC, so millis already shifted by toLocalMillis print as
 * local wall-clock time.
 */
package com.rallevex.esh.medibilgi;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public final class FormattedDate {
    /**
     * Both fields may be null: a null timestamp makes format return null, and a null style falls
     * back to 1.
     */
    Long timestamp;
    Integer style;

    public FormattedDate(long timestamp, int style) {
        this(Long.valueOf(timestamp), Integer.valueOf(style));
    }

    public FormattedDate(Long timestamp, Integer style) {
        this.timestamp = timestamp;
        this.style = style;
    }

    public static long toLocalMillis(long timestamp) {
        // shift by the difference between the default time zone and UTC
        long offset = TimeZone.getDefault().getOffset(timestamp) - TimeZone.getTimeZone("UTC").getOffset(timestamp);
        return timestamp + offset;
    }

    public static int readRecentDateElements(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 1 when the key has never been stored.
        return sharedPref.getInt("pref_key_most_recent_dat_elements", 1);
    }

    public String format() {
        String str;
        if (timestamp == null) {
            str = null;
        }
        else {
            int mode = style == null ? 1 : style;
            DateFormat format;
            // Only 2, 4 and 8 pick their own patterns; 1 and every other value fall to the medium
            // date-only format.
            switch (mode) {
                case 2:
                    // date and time
                    format = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT);
                    break;
                case 4:
                    // month and year only
                    format = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
                    break;
                case 8:
                    // year
                    format = new SimpleDateFormat("yyyy", Locale.getDefault());
                    break;
                default:
                    // default MEDIUM format for date only
                    format = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);
            }

            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            str = format.format(timestamp);
        }
        return str;
    }
}
