/*
 * Finds bursts of photo activity on weekends and turns them into timeline moments. Photos taken on
 * a Saturday or Sunday, other than today or yesterday, are grouped first by month and then by
 * weekend. analyseWeekend picks the three-hour window in each weekend that holds the most photos.
 * Windows with too few photos are dropped, the remainder are capped per month by photo count, and
 * each survivor becomes a grey SpecialMoment whose name gives the day and the part of the day.
 * isOverlapping is a separate interval test that callers can use to compare moments.
 */
package com.quarera.android.photocenter.timeline;

import android.graphics.Color;
import android.util.Log;

import com.quarera.android.tools.PhotoManager;
import com.quarera.common.datamodel.Photo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DensityManager {

    private static final String TAG = "DensityManager";

    /**
     * Holds the best window found for one weekend: begin is the time of the photo that opens it,
     * end is begin plus DENSITY_MOMENT_MAX_DURATION_MILLIS, and nbPhotos counts the photos inside
     * the window, including the opening one.
     */
    private static class WeekendAnalysisResult {
        private Date begin;
        private Date end;
        private int nbPhotos;

        public WeekendAnalysisResult(Date begin, Date end, int nbPhotos) {
            this.begin = begin;
            this.end = end;
            this.nbPhotos = nbPhotos;
        }

        public Date getBegin() {
            return begin;
        }

        public Date getEnd() {
            return end;
        }

        public int getNbPhotos() {
            return nbPhotos;
        }
    }

    public static final int DENSITY_MOMENT_BACKGROUND_COLOR = Color.parseColor("#424242");
    /**
     * Three hours is 10,800,000 ms, which fits easily in an int.
     */
    public static final int DENSITY_MOMENT_MAX_DURATION_MILLIS = 3 * 60 * 60 * 1000;
    public static final int NB_MIN_TO_DISPLAY_DENSITY_MOMENT = 6;
    public static final int NB_MAX_DENSITY_MOMENT_PER_MONTH = 16;

    /**
     * The photos are grouped first and the groups analysed afterwards. The result covers the
     * months in HashMap iteration order, so it is not sorted by date.
     */
    public static List<TimelineAdapter.SpecialMoment> getDensitySpecialMoments(List<Photo> photos) {
        Map<String, Map<String, List<Photo>>> photosOrderedWeekendsByMonth = getOrderedWeekendsByMonthMap(photos);
        return getDensityMoments(photosOrderedWeekendsByMonth);
    }

    /**
     * Produces a two-level map from the month key to the weekend key to the photos in that group.
     * The order of photos inside a group follows the input list.
     */
    private static Map<String, Map<String, List<Photo>>> getOrderedWeekendsByMonthMap(List<Photo> photos) {
        Map<String, Map<String, List<Photo>>> photosOrderedByMonth = new HashMap<>();
        for (Photo photo : photos) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(PhotoManager.getPhotoDate(photo));
            boolean isSaturday = cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY;
            boolean isSunday = cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
            boolean isWeekend = isSaturday || isSunday;
            if (!isWeekend) continue;
            // Photos from today and yesterday are skipped, so a weekend still in progress produces
            // no moment.
            if (isTodayOrYesterday(cal)) continue;
            // The month is shifted to 1-based. A photo from Saturday the 14th of March gets the
            // month key year_3 and the weekend key 14, and a photo from the following Sunday the
            // 15th gets the same pair of keys.
            String key = cal.get(Calendar.YEAR) + "_" + (cal.get(Calendar.MONTH) + 1);
            String weekendKey = getWeekendKey(cal.get(Calendar.DAY_OF_MONTH), isSunday);
            if (!photosOrderedByMonth.containsKey(key)) {
                List<Photo> photosOfWeekend = new ArrayList<>();
                photosOfWeekend.add(photo);
                Map<String, List<Photo>> weekendMap = new HashMap<>();
                weekendMap.put(weekendKey, photosOfWeekend);
                photosOrderedByMonth.put(key, weekendMap);
            } else {
                Map<String, List<Photo>> weekendsMap = photosOrderedByMonth.get(key);
                if (weekendsMap.containsKey(weekendKey)) {
                    weekendsMap.get(weekendKey).add(photo);
                } else {
                    List<Photo> photosOfWeekend = new ArrayList<>();
                    photosOfWeekend.add(photo);
                    weekendsMap.put(weekendKey, photosOfWeekend);
                }
            }
        }
        return photosOrderedByMonth;
    }

    /**
     * Turns each month's weekend groups into moments, keeping at most
     * NB_MAX_DENSITY_MOMENT_PER_MONTH per month.
     */
    private static List<TimelineAdapter.SpecialMoment> getDensityMoments(Map<String, Map<String, List<Photo>>> photosOrderedWeekendsByMonth) {
        List<TimelineAdapter.SpecialMoment> densityMoments = new ArrayList<>();
        for (String monthKey : photosOrderedWeekendsByMonth.keySet()) {
            Map<String, List<Photo>> weekendsMap = photosOrderedWeekendsByMonth.get(monthKey);
            Log.i(TAG, "getDensityMoments: " + monthKey + ": " + weekendsMap.keySet());
            Set<String> weekendsKeys = weekendsMap.keySet();
            List<WeekendAnalysisResult> weekendsResults = new ArrayList<>();
            for (String weekendKey : weekendsKeys) {
                List<Photo> photosForWeekend = weekendsMap.get(weekendKey);
                Log.i(TAG, "    Sat " + weekendKey + ": " + photosForWeekend.size() + " photos");
                WeekendAnalysisResult result = analyseWeekend(photosForWeekend);
                // A weekend returns null when no photo in it was taken at 7:00 or later, and such
                // a weekend is skipped.
                if (result == null) continue;
                if (result.getNbPhotos() < NB_MIN_TO_DISPLAY_DENSITY_MOMENT) continue;
                weekendsResults.add(result);
            }
            // Sorting happens only when there are more results than the cap, so months under the
            // limit keep their HashMap key order.
            if (weekendsResults.size() > NB_MAX_DENSITY_MOMENT_PER_MONTH) {
                Collections.sort(weekendsResults, new Comparator<WeekendAnalysisResult>() {
                    @Override
                    public int compare(WeekendAnalysisResult w1, WeekendAnalysisResult w2) {
                        // Sorts in descending order of photo count. Subtracting the counts cannot
                        // overflow here because each count is a small positive number.
                        return w2.getNbPhotos() - w1.getNbPhotos();
                    }
                });
                // subList returns a view that keeps the 16 weekends with the most photos; ties at
                // the cut are resolved by the order that the stable sort leaves.
                weekendsResults = weekendsResults.subList(0, NB_MAX_DENSITY_MOMENT_PER_MONTH);
            }
            for (WeekendAnalysisResult result : weekendsResults) {
                densityMoments.add(createDensityMoment(result));
            }
        }
        return densityMoments;
    }

    /**
     * Compares every photo against every other photo, so the cost grows with the square of the
     * weekend's photo count. Each photo in turn opens a window, and the best qualifying window is
     * kept.
     */
    private static WeekendAnalysisResult analyseWeekend(List<Photo> photos) {
        WeekendAnalysisResult weekendAnalysisResult = null;
        for (Photo photo : photos) {
            long start = PhotoManager.getPhotoDate(photo).getTime();
            long end = PhotoManager.getPhotoDate(photo).getTime() + DENSITY_MOMENT_MAX_DURATION_MILLIS;
            int nbPhotos = 1;
            for (Photo tmpPhoto : photos) {
                long timeTmp = PhotoManager.getPhotoDate(tmpPhoto).getTime();
                // Both bounds are strict, so other photos with exactly the start timestamp are not
                // counted, and neither is a photo exactly three hours later. For example, a window
                // opened at 10:00 counts photos at 10:30 and 12:59 but not one at 13:00, which
                // gives a count of 3.
                if (timeTmp > start && timeTmp < end) {
                    ++nbPhotos;
                }
            }
            Date startDate = new Date(start);
            // A window replaces the current best only when it has strictly more photos, so on a
            // tie the earliest such photo in list order wins. A window that opens before 7:00 is
            // never chosen, whatever its count.
            if ((weekendAnalysisResult == null || nbPhotos > weekendAnalysisResult.getNbPhotos())
                    && getHourOfDay(startDate) > 6) {
                weekendAnalysisResult = new WeekendAnalysisResult(startDate, new Date(end), nbPhotos);
            }
            Log.i(TAG, "analyseWeekend: " + PhotoManager.getPhotoDate(photo) + "   nb: " + nbPhotos);
        }
        return weekendAnalysisResult;
    }

    private static int getHourOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    private static TimelineAdapter.SpecialMoment createDensityMoment(WeekendAnalysisResult result) {
        return new TimelineAdapter.SpecialMoment(
                result.getBegin(),
                result.getEnd(),
                DENSITY_MOMENT_BACKGROUND_COLOR,
                getDensityMomentName(result.getBegin()),
                "",
                false);
    }

    private static boolean isTodayOrYesterday(Calendar aDay) {
        Date today = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(today);
        boolean isToday = (aDay.get(Calendar.YEAR) == cal.get(Calendar.YEAR) &&
                aDay.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR));
        // Stepping back one day through Calendar.add crosses year boundaries correctly: January 1
        // becomes December 31 of the previous year, which is why the year is compared again.
        cal.add(Calendar.DAY_OF_YEAR, -1);
        boolean isYesterday = (aDay.get(Calendar.YEAR) == cal.get(Calendar.YEAR) &&
                aDay.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR));
        return isToday || isYesterday;
    }

    // A Sunday is keyed by the day of its Saturday so both days share one weekend
    private static String getWeekendKey(int day, boolean isSunday) {
        // A Sunday on the 1st gets the key 0 inside its own month, while its Saturday is filed
        // under the previous month, so those two days end up in different groups.
        return (isSunday ? day - 1 : day) + "";
    }


    public static final int AFTERNOON_EMOJI_UNICODE = 0x1F388;
    public static final int EVENING_EMOJI_UNICODE = 0x1F306;
    public static final int NIGHT_EMOJI_UNICODE = 0x1F320;
    public static final int MORNING_EMOJI_UNICODE = 0x1F33B;
    public static final int NOON_EMOJI_UNICODE = 0x1F374;

    public static String getEmijoByUnicode(int unicode) {
        return new String(Character.toChars(unicode));
    }

    /**
     * Builds the label from the window's start time. Any day other than Saturday is called Sunday,
     * which holds here because every start time comes from a weekend photo.
     */
    private static String getDensityMomentName(Date weekendStart) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(weekendStart);
        String name = "";
        boolean isSaturday = cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY;
        if (isSaturday) {
            name += " Saturday";
        } else {
            name += " Sunday";
        }
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        String finish;
        String emoji;
        // The bands are: before 12 is morning, 12 to 13 is noon, 14 to 17 is afternoon, 18 to 21
        // is evening, and 22 or later is night. Because analyseWeekend never starts before 7:00,
        // morning in practice covers 7 to 11.
        if (hour < 12) {
            finish = " morning ";
            emoji = getEmijoByUnicode(MORNING_EMOJI_UNICODE);
        } else if (hour < 14) {
            finish = " noon ";
            emoji = getEmijoByUnicode(NOON_EMOJI_UNICODE);
        } else if (hour < 18) {
            finish = " afternoon ";
            emoji = getEmijoByUnicode(AFTERNOON_EMOJI_UNICODE);
        } else if (hour < 22) {
            finish = " evening ";
            emoji = getEmijoByUnicode(EVENING_EMOJI_UNICODE);
        } else {
            finish = " night ";
            emoji = getEmijoByUnicode(NIGHT_EMOJI_UNICODE);
        }
        name = name + finish;
        // For a Saturday window that starts at 15:00, the result is the balloon emoji, " Saturday
        // afternoon ", then the balloon emoji again.
        name = emoji + name + emoji;
        return name;
    }

    /**
     * Moments that only touch, one ending exactly when the other begins, do not count as
     * overlapping.
     */
    public static boolean isOverlapping(TimelineAdapter.SpecialMoment s1, TimelineAdapter.SpecialMoment s2) {
        // The two nested checks also catch identical intervals. For example, 10:00 to 12:00 and
        // 11:00 to 13:00 match through isBeginOverlapping, and the test gives the same answer
        // whichever order the moments are passed in.
        boolean isS1NestedS2 = s1.getBegin().getTime() >= s2.getBegin().getTime() &&
                s1.getEnd().getTime() <= s2.getEnd().getTime();
        boolean isS2NestedS1 = s1.getBegin().getTime() <= s2.getBegin().getTime() &&
                s1.getEnd().getTime() >= s2.getEnd().getTime();
        boolean isBeginOverlapping = s1.getBegin().getTime() < s2.getBegin().getTime() &&
                s1.getEnd().getTime() > s2.getBegin().getTime();
        boolean isEndOverlapping = s1.getBegin().getTime() < s2.getEnd().getTime() &&
                s1.getEnd().getTime() > s2.getEnd().getTime();
        return isS1NestedS2 || isS2NestedS1 || isBeginOverlapping || isEndOverlapping;
    }
}
