/*
 * Formats epoch-millisecond timestamps in the device's locale and time zone. The short form shows
 * only the time for today and a medium date for any other day. The long form combines the time and
 * a long date through a string resource. All formatters are built once in the constructor and
 * reused.
 */
package com.calrevio.gmailwidget.util;

import android.content.Context;

import com.calrevio.gmailwidget.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
    /**
     * Shared by every getShortDate call, which overwrites its time before comparing fields.
     */
    private final GregorianCalendar mCalendar;
    private final DateFormat mTimeFormat;
    private final DateFormat mLongDateFormat;
    private final DateFormat mMediumDateFormat;
    private final Context mContext;

    public DateUtils(Context context) {
        mContext = context;
        mCalendar = new GregorianCalendar(TimeZone.getDefault(), Locale.getDefault());

        mTimeFormat = android.text.format.DateFormat.getTimeFormat(context);
        mMediumDateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        mLongDateFormat = android.text.format.DateFormat.getLongDateFormat(context);
    }

    public String getShortDate(long epochTimestamp) {
        Date date = new Date(epochTimestamp);
        mCalendar.setTime(date);

        // Taken fresh on each call, so an instance that lives past midnight still compares against
        // the current day.
        Calendar today = Calendar.getInstance();
        String formatted;

        // All three fields must match; comparing the day alone would show only a time for the 5th
        // of last month when today is the 5th.
        if (mCalendar.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH) &&
            mCalendar.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
            mCalendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            formatted = mTimeFormat.format(date);
        } else {
            formatted = mMediumDateFormat.format(date);
        }
        return formatted;
    }

    public String getLongDate(long epochTimestamp) {
        Date input = new Date(epochTimestamp);
        // Time first, then long date, filling the resource's two format arguments in that order.
        return mContext.getString(R.string.time_date_long, mTimeFormat.format(input), mLongDateFormat.format(input));
    }
}
