/*
 * Builds a fixed set of holiday markers for the timeline. Each celebration becomes a one-day
 * SpecialMoment that runs from local midnight to the next midnight and carries a display color and
 * a label framed by the same emoji on both sides. createCelebrations lists the holidays year by
 * year, newest year first, and hands each one to addCelebration, which does the date arithmetic.
 * The labels are built once, during class initialization, through getEmijoByUnicode.
 */
package com.quarera.android.photocenter.timeline;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CelebrationsManager {

    /**
     * These code points are all above 0xFFFF, so each emoji needs a surrogate pair of two Java
     * chars and cannot fit in a single char; getEmijoByUnicode does the conversion.
     */
    public static final int CHRISTMAS_TREE_UNICODE = 0x1F384;
    public static final int PARTY_POPPER_UNICODE = 0x1F389;
    public static final int TURKEY_UNICODE = 0x1F357;
    public static final int FIREWORKS_UNICODE = 0x1F386;
    public static final int BOUQUET_UNICODE = 0x1F490;
    public static final int RABBIT_UNICODE = 0x1F430;
    public static final int GHOST_UNICODE = 0x1F47B;

    /**
     * Color.parseColor returns packed ARGB ints, and a six-digit string gets full opacity.
     */
    public static final int CHRISTMAS_COLOR = Color.parseColor("#E57373");
    public static final int NEW_YEARS_EVE_COLOR = Color.parseColor("#90A4AE");
    public static final int THANKSGIVING_COLOR = Color.parseColor("#8D6E63");
    public static final int INDEPENDENCE_DAY_COLOR = Color.parseColor("#7986CB");
    public static final int MOTHERS_DAY_COLOR = Color.parseColor("#F48FB1");
    public static final int EASTER_COLOR = Color.parseColor("#D4E157");
    public static final int HALLOWEEN_COLOR = Color.parseColor("#FF8A65");

    /**
     * These labels are computed during static initialization. The code point constants they read
     * are compile-time constants, so they already hold their values when these lines run. Each
     * label has the form emoji, space, name, space, emoji.
     */
    public static final String CHRISTMAS_STRING = getEmijoByUnicode(CHRISTMAS_TREE_UNICODE) + " Christmas " + getEmijoByUnicode(CHRISTMAS_TREE_UNICODE);
    public static final String NEW_YEARS_EVE_STRING = getEmijoByUnicode(PARTY_POPPER_UNICODE) + " New Year's Eve " + getEmijoByUnicode(PARTY_POPPER_UNICODE);
    public static final String THANKSGIVING_STRING = getEmijoByUnicode(TURKEY_UNICODE) + " Thanksgiving " + getEmijoByUnicode(TURKEY_UNICODE);
    public static final String INDEPENDENCE_DAY_STRING = getEmijoByUnicode(FIREWORKS_UNICODE) + " Independence day " + getEmijoByUnicode(FIREWORKS_UNICODE);
    public static final String MOTHERS_DAY_STRING = getEmijoByUnicode(BOUQUET_UNICODE) + " Mother's Day " + getEmijoByUnicode(BOUQUET_UNICODE);
    public static final String EASTER_STRING = getEmijoByUnicode(RABBIT_UNICODE) + " Easter Sunday " + getEmijoByUnicode(RABBIT_UNICODE);
    public static final String HALLOWEEN_STRING = getEmijoByUnicode(GHOST_UNICODE) + " Halloween " + getEmijoByUnicode(GHOST_UNICODE);

    // Months are zero-based, as in Calendar.MONTH
    public static List<TimelineAdapter.SpecialMoment> createCelebrations() {
        // A new ArrayList is built on every call, so a caller can change the returned list without
        // affecting later calls. Within a year the entries go from the latest month down, and then
        // the previous year follows.
        List<TimelineAdapter.SpecialMoment> moments = new ArrayList<>();
        // The arguments are day, zero-based month and year, so day 31 with month 11 gives the last
        // day of December.
        addCelebration(moments, 31, 11, 2020, NEW_YEARS_EVE_COLOR, NEW_YEARS_EVE_STRING);
        addCelebration(moments, 25, 11, 2020, CHRISTMAS_COLOR, CHRISTMAS_STRING);
        addCelebration(moments, 26, 10, 2020, THANKSGIVING_COLOR, THANKSGIVING_STRING);
        addCelebration(moments, 31, 9, 2020, HALLOWEEN_COLOR, HALLOWEEN_STRING);
        addCelebration(moments, 4, 6, 2020, INDEPENDENCE_DAY_COLOR, INDEPENDENCE_DAY_STRING);
        addCelebration(moments, 10, 4, 2020, MOTHERS_DAY_COLOR, MOTHERS_DAY_STRING);
        addCelebration(moments, 12, 3, 2020, EASTER_COLOR, EASTER_STRING);
        addCelebration(moments, 31, 11, 2019, NEW_YEARS_EVE_COLOR, NEW_YEARS_EVE_STRING);
        addCelebration(moments, 25, 11, 2019, CHRISTMAS_COLOR, CHRISTMAS_STRING);
        addCelebration(moments, 28, 10, 2019, THANKSGIVING_COLOR, THANKSGIVING_STRING);
        addCelebration(moments, 31, 9, 2019, HALLOWEEN_COLOR, HALLOWEEN_STRING);
        addCelebration(moments, 4, 6, 2019, INDEPENDENCE_DAY_COLOR, INDEPENDENCE_DAY_STRING);
        addCelebration(moments, 12, 4, 2019, MOTHERS_DAY_COLOR, MOTHERS_DAY_STRING);
        addCelebration(moments, 21, 3, 2019, EASTER_COLOR, EASTER_STRING);
        addCelebration(moments, 31, 11, 2018, NEW_YEARS_EVE_COLOR, NEW_YEARS_EVE_STRING);
        addCelebration(moments, 25, 11, 2018, CHRISTMAS_COLOR, CHRISTMAS_STRING);
        addCelebration(moments, 22, 10, 2018, THANKSGIVING_COLOR, THANKSGIVING_STRING);
        addCelebration(moments, 31, 9, 2018, HALLOWEEN_COLOR, HALLOWEEN_STRING);
        addCelebration(moments, 4, 6, 2018, INDEPENDENCE_DAY_COLOR, INDEPENDENCE_DAY_STRING);
        addCelebration(moments, 13, 4, 2018, MOTHERS_DAY_COLOR, MOTHERS_DAY_STRING);
        addCelebration(moments, 1, 3, 2018, EASTER_COLOR, EASTER_STRING);
        addCelebration(moments, 31, 11, 2017, NEW_YEARS_EVE_COLOR, NEW_YEARS_EVE_STRING);
        addCelebration(moments, 25, 11, 2017, CHRISTMAS_COLOR, CHRISTMAS_STRING);
        addCelebration(moments, 23, 10, 2017, THANKSGIVING_COLOR, THANKSGIVING_STRING);
        addCelebration(moments, 31, 9, 2017, HALLOWEEN_COLOR, HALLOWEEN_STRING);
        addCelebration(moments, 4, 6, 2017, INDEPENDENCE_DAY_COLOR, INDEPENDENCE_DAY_STRING);
        addCelebration(moments, 14, 4, 2017, MOTHERS_DAY_COLOR, MOTHERS_DAY_STRING);
        addCelebration(moments, 16, 3, 2017, EASTER_COLOR, EASTER_STRING);
        addCelebration(moments, 31, 11, 2016, NEW_YEARS_EVE_COLOR, NEW_YEARS_EVE_STRING);
        addCelebration(moments, 25, 11, 2016, CHRISTMAS_COLOR, CHRISTMAS_STRING);
        addCelebration(moments, 24, 10, 2016, THANKSGIVING_COLOR, THANKSGIVING_STRING);
        addCelebration(moments, 31, 9, 2016, HALLOWEEN_COLOR, HALLOWEEN_STRING);
        addCelebration(moments, 4, 6, 2016, INDEPENDENCE_DAY_COLOR, INDEPENDENCE_DAY_STRING);
        addCelebration(moments, 8, 4, 2016, MOTHERS_DAY_COLOR, MOTHERS_DAY_STRING);
        addCelebration(moments, 27, 2, 2016, EASTER_COLOR, EASTER_STRING);
        addCelebration(moments, 31, 11, 2015, NEW_YEARS_EVE_COLOR, NEW_YEARS_EVE_STRING);
        addCelebration(moments, 25, 11, 2015, CHRISTMAS_COLOR, CHRISTMAS_STRING);
        addCelebration(moments, 26, 10, 2015, THANKSGIVING_COLOR, THANKSGIVING_STRING);
        addCelebration(moments, 31, 9, 2015, HALLOWEEN_COLOR, HALLOWEEN_STRING);
        addCelebration(moments, 4, 6, 2015, INDEPENDENCE_DAY_COLOR, INDEPENDENCE_DAY_STRING);
        addCelebration(moments, 10, 4, 2015, MOTHERS_DAY_COLOR, MOTHERS_DAY_STRING);
        addCelebration(moments, 5, 3, 2015, EASTER_COLOR, EASTER_STRING);
        addCelebration(moments, 31, 11, 2014, NEW_YEARS_EVE_COLOR, NEW_YEARS_EVE_STRING);
        addCelebration(moments, 25, 11, 2014, CHRISTMAS_COLOR, CHRISTMAS_STRING);
        addCelebration(moments, 27, 10, 2014, THANKSGIVING_COLOR, THANKSGIVING_STRING);
        addCelebration(moments, 31, 9, 2014, HALLOWEEN_COLOR, HALLOWEEN_STRING);
        addCelebration(moments, 4, 6, 2014, INDEPENDENCE_DAY_COLOR, INDEPENDENCE_DAY_STRING);
        addCelebration(moments, 11, 4, 2014, MOTHERS_DAY_COLOR, MOTHERS_DAY_STRING);
        addCelebration(moments, 20, 3, 2014, EASTER_COLOR, EASTER_STRING);
        return moments;
    }

    /**
     * Appends one SpecialMoment that covers a whole local day. Calendar.getInstance is lenient by
     * default, so a day past the end of the month rolls into the following month instead of
     * throwing.
     */
    private static void addCelebration(List<TimelineAdapter.SpecialMoment> moments,
                                       int day,
                                       int month,
                                       int year,
                                       int color,
                                       String name) {
        // The current time serves only as a starting value. Every field from year down to
        // millisecond is overwritten, so the result depends on the default time zone but not on
        // when this runs.
        Date date = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Clearing the time-of-day fields makes the moment begin at midnight in the device's
        // default time zone.
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        Date startDate = cal.getTime();
        // Adding one calendar day instead of 24 hours of milliseconds keeps the end at the next
        // midnight, even across a daylight-saving change where that day lasts 23 or 25 hours.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        Date endDate = cal.getTime();
        // Every celebration passes an empty string and true as the last two constructor arguments,
        // while DensityManager passes false in the last position.
        moments.add(new TimelineAdapter.SpecialMoment(startDate, endDate, color, name, "", true));
    }

    /**
     * Character.toChars returns one char for a code point in the Basic Multilingual Plane and a
     * surrogate pair above it. For example, 0x1F384 yields a String of length 2. It throws
     * IllegalArgumentException for a value that is not a valid code point.
     */
    public static String getEmijoByUnicode(int unicode) {
        return new String(Character.toChars(unicode));
    }
}
