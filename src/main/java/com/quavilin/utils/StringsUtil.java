package com.quavilin.utils;

import android.content.Context;
import android.text.format.DateUtils;

import com.quavilin.R;

/**
 * Utility class for {@link String} and {@link CharSequence} related tasks.
 */
public final class StringsUtil {

    /**
     * 60 * 1000 = 60,000 ms, one minute.
     */
    private static final long ONE_MINUTE_MILLIS = 60 * 1000;

    /**
     * Range of timestamps are detailed, we do however prefer to have more readable version for recent messages.
     *
     * @param time    Original timestamp
     * @param now     Current timestamp
     * @param context Application context
     * @return Relative timestamp by default and the "just posted" text for less than a minute diff
     */
    public static CharSequence getRelativeTimestamp(long time, long now, Context context) {
        long diff = now - time;
        // A time in the future gives a negative diff, so it also counts as just posted.
        if (diff < ONE_MINUTE_MILLIS) {
            return context.getString(R.string.just_posted);
        }

        // A minimum resolution of one minute means spans are never reported in seconds.
        return DateUtils.getRelativeTimeSpanString(time, now, ONE_MINUTE_MILLIS);
    }

}
