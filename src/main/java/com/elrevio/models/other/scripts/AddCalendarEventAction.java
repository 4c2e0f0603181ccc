/*
 * Opens the calendar event editor through an ACTION_EDIT intent with the event MIME type. The
 * intent carries begin and end times, an all-day flag, title, location and notes read from the
 * action's keys. Dates are parsed with the date_format pattern; unless local is true, the text is
 * first read as GMT and rendered in the device zone. The end time comes from end_date, or failing
 * that from start_date plus a duration in minutes. initTimeFormats must run before any date
 * parsing, and exec calls it first for that reason.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.managers.LogMgr;
import com.elrevio.util.Util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class AddCalendarEventAction extends ESAction {
    private static final String TAG = AddCalendarEventAction.class.getSimpleName();

    private static final String CALENDAR_EVENT_ADD = "event_add";
    private static final String CALENDAR_INTENT = "vnd.android.cursor.item/event";

    public static final String EVENT_ALL_DAY = "allDay";
    public static final String EVENT_BEGIN_TIME = "beginTime";
    public static final String EVENT_DESCRIPTION = "description";
    public static final String EVENT_END_TIME = "endTime";
    public static final String EVENT_LOCATION = "eventLocation";
    public static final String EVENT_TITLE = "title";

    /**
     * Both formats are built together on the first exec and then reused by this instance, so a
     * later change to date_format is not picked up.
     */
    private DateFormat gmtFormat;
    private DateFormat localFormat;

    @Override
    public String getType() {
        return CALENDAR_EVENT_ADD;
    }

    @Override
    public boolean exec(Activity context, View v) {
        initTimeFormats();
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType(CALENDAR_INTENT);


        // Just use defaults if the start time is null for some reason
        Long beginTime = null;
        // An empty or unparseable start_date leaves this null, and the intent then gets 0, the
        // Unix epoch.
        Date beginDate = getStartDate();
        if (beginDate != null) {
            beginTime = beginDate.getTime();
        }
        if (beginTime == null) {
            LogMgr.error(TAG, "Something went wrong when getting the start date, default is the unix epoch");
            beginTime = 0L;
        }

        intent.putExtra(EVENT_BEGIN_TIME, beginTime);
        // The end extra is left out when there is neither a parseable end date nor a usable
        // duration.
        Long endTime = getStopTime();
        if (endTime != null) {
            intent.putExtra(EVENT_END_TIME, endTime);
        }
        intent.putExtra(EVENT_ALL_DAY, isAllDay());
        intent.putExtra(EVENT_TITLE, getTitle());
        intent.putExtra(EVENT_LOCATION, getLocation());
        intent.putExtra(EVENT_DESCRIPTION, getNotes());
        context.startActivity(intent);
        return true;
    }

    private String getDuration() {
        return expandKey("duration");
    }

    private String getEndDate() {
        return expandKey("end_date");
    }

    private String getTitle() {
        return Util.blankIfNull(expandKey("title"));
    }

    private String getNotes() {
        return Util.blankIfNull(expandKey("notes"));
    }

    private String getLocation() {
        return Util.blankIfNull(expandKey("location"));
    }

    private String getDateFormat() {
        return Util.blankIfNull(expandKey("date_format"));
    }

    private boolean isLocalTimeZone() {
        return Util.getBool(expandKey("local"));
    }

    private Date getStartDate() {
        Date retval = null;
        String rawDate = expandKey("start_date");
        if (!TextUtils.isEmpty(rawDate)) {
            String localDate = rawDate;
            try {
                // In GMT mode the text is parsed as GMT and re-formatted in the device zone, and
                // the final local parse gives back that instant; e.g. with pattern HH:mm in a
                // UTC+2 zone, "10:00" becomes "12:00" local, meaning 10:00 GMT.
                if (!isLocalTimeZone()) {
                    final Date date = gmtFormat.parse(rawDate);
                    localDate = localFormat.format(date);
                }
                retval = localFormat.parse(localDate);
            } catch (ParseException pe) {
                LogMgr.error(TAG, pe);
            }
        }
        return retval;
    }

    private Long getStopTime() {
        Long retval = null;
        final String endString = getEndDate();
        // An empty or missing end_date triggers the duration fallback, which needs both a
        // non-empty duration and a parseable start date.
        if (TextUtils.isEmpty(endString)) {
            // Try calculating duration
            String rawDuration = getDuration();
            Date startDate = getStartDate();
            if (!TextUtils.isEmpty(rawDuration) && startDate != null) {
                // The duration is counted in minutes, e.g. 90 on a 10:00 start gives an end of
                // 11:30.
                final int durationInMinutes = Util.zeroIfNotValid(rawDuration);
                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(startDate);
                calendar.add(Calendar.MINUTE, durationInMinutes);
                retval = calendar.getTimeInMillis();
            }
        } else {
            if (!TextUtils.isEmpty(endString)) {
                String endDate = endString;
                try {
                    if (!isLocalTimeZone()) {
                        final Date date = gmtFormat.parse(endString);
                        endDate = localFormat.format(date);
                    }
                    // A parse failure is logged and leaves the end time null.
                    retval = localFormat.parse(endDate).getTime();
                } catch (ParseException e) {
                    LogMgr.error(TAG, e);
                }
            }
        }
        return retval;
    }

    private boolean isAllDay() {
        boolean retval = false;
        // Uses null checks where getStopTime uses emptiness checks, so an empty end_date or
        // duration here counts as present and the event is not all-day.
        if (getEndDate() == null && getDuration() == null) {
            retval = true;
        }
        return retval;
    }

    private void initTimeFormats() {
        if (gmtFormat == null && localFormat == null) {
            gmtFormat = new SimpleDateFormat(getDateFormat());
            gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            localFormat = new SimpleDateFormat(getDateFormat());
            // The local zone is the device default at the moment the formats are first built.
            TimeZone tz = Calendar.getInstance().getTimeZone();
            localFormat.setTimeZone(tz);
        }
    }
}
