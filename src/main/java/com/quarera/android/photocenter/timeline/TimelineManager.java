/*
 * Builds the flat, mixed-type item list for a photo timeline grid and picks the jump shortcuts
 * shown above it. computeDataSet creates dated section headers newest first and places photos
 * under them. It then inserts special-moment markers, end markers and filler cells, prunes headers
 * left empty, and reports the resulting layout once to analytics. getShortCuts scans one header's
 * section of the finished list for well-filled mini headers, and setShortCuts binds up to two of
 * them to jump views that scroll the grid's layout manager. All TimelineManager methods are
 * static; the only state kept between calls is shared-preferences flags that stop the same layout
 * or shortcut from being reported twice.
 */
package com.quarera.android.photocenter.timeline;

import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.TextView;

import com.quarera.android.photocenter.timeline.TimelineAdapter.AbstractHeader;
import com.quarera.android.photocenter.timeline.TimelineAdapter.HeaderData;
import com.quarera.android.photocenter.timeline.TimelineAdapter.MiniHeaderData;
import com.quarera.android.photocenter.timeline.TimelineAdapter.ShortCut;
import com.quarera.android.photocenter.timeline.TimelineAdapter.SpecialMoment;
import com.quarera.android.photocenter.timeline.TimelineAdapter.SpecialMomentEnd;
import com.quarera.android.tools.Analytics;
import com.quarera.android.tools.PhotoManager;
import com.quarera.android.tools.SharedPreferencesManager;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.Photo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TimelineManager {

    private final static String TAG = "TimelineManager";
    /**
     * The test in getShortCuts is strictly greater, so a mini header needs at least 6 photos to
     * become a shortcut.
     */
    public final static int NB_MIN_PHOTO_IN_SHORTCUTS = 5;
    /**
     * getBestShortCuts trims to this count, and setShortCuts has only two jump views to fill.
     */
    public final static int NB_SHORTCUTS_MAX = 2;

    /**
     * Photos are taken from the front of the list while they are later than the current header's
     * begin date, so placement assumes newest-first order. The caller's list is emptied as photos
     * move into the result. The result mixes AbstractHeader, SpecialMoment, Photo,
     * SpecialMomentEnd and filler Date items.
     */
    public static List<Object> computeDataSet(List<Photo> photos, int nbColums) {
        List<Object> dataSet = new ArrayList<Object>();

        List<AbstractHeader> headers = createHeaders();
        // createSpecialMoments reads the photos before the loop below empties the list, so this
        // call must stay ahead of it.
        List<SpecialMoment> moments = createSpecialMoments(photos);

        for (int i = 0; i < headers.size(); i++) {
            Object item = headers.get(i);

            dataSet.add(item);

            // A HeaderData directly followed by a MiniHeaderData gets no photos of its own; its
            // minis take them. For example, "Last Week" is followed by "Friday", so that week's
            // photos go under Friday, Thursday and so on. The last header always pulls photos.
            if (i == headers.size() -1 || !(item instanceof HeaderData) || !(headers.get(i + 1) instanceof MiniHeaderData)) {
                Date dateBegin = ((AbstractHeader) item).getDateBegin();

                // The comparison is strict: a photo taken exactly at today 00:00:00.000 is not
                // after Today's begin, so it falls to the next, older header.
                while (!photos.isEmpty() && PhotoManager.getPhotoDate(photos.get(0)).after(dateBegin)) {
                    dataSet.add(photos.get(0));
                    photos.remove(0);
                }
            }
        }

        // Add all remaining photos
        while (! photos.isEmpty()) {
            // These are photos older than the last header's begin date, or photos left behind by
            // out-of-order input; they follow the final mini header.
            dataSet.add(photos.get(0));
            photos.remove(0);
        }

        // Special moments are inserted before pruning so that removeUselessHeaders can also drop
        // moment markers and mini headers that end up with no photos after them.
        dataSet = addSpecialMomentsInDataSet(dataSet, moments, nbColums);
        dataSet = removeUselessHeaders(dataSet);
        logDataSet(dataSet);

        return dataSet;
    }

    /**
     * Works in three passes over a new list: insert a moment marker before its first photo, drop
     * mini headers that would split a moment, then add an end marker plus grid-padding fillers
     * after each moment's last photo.
     */
    private static List<Object> addSpecialMomentsInDataSet(List<Object> oldDataSet, List<SpecialMoment> moments, int nbColumns) {
        List<Object> newDataSet = new ArrayList<Object>();
        for (Object item : oldDataSet) {
            if (item instanceof Photo) {
                Photo photo = (Photo) item;
                // getSpecialMoment removes a matched moment from the list. Each moment is
                // therefore inserted once, before the first photo in list order that falls inside
                // it; its later photos get no second marker.
                SpecialMoment moment = getSpecialMoment(PhotoManager.getPhotoDate(photo), moments);
                if (moment != null) {
                    newDataSet.add(moment);
                }
                newDataSet.add(item);
            }
            else {
                newDataSet.add(item);
            }
        }

        // Remove useless miniheaders inside a special moment
        List<Integer> indexMinHeaderToRemove = new ArrayList<Integer>();
        SpecialMoment actualMoment = null;
        int nbPhotosInSpecialMoment;
        // A mini header after a moment marker is removed when the next photo after it lies in the
        // most recently seen moment. This keeps, for example, "Noon" from splitting a moment's
        // photos. actualMoment is never cleared once set.
        for (int i = 0; i < newDataSet.size(); i++) {
            if (newDataSet.get(i) instanceof SpecialMoment) {
                actualMoment = (SpecialMoment) newDataSet.get(i);
            }

            if (newDataSet.get(i) instanceof MiniHeaderData && actualMoment != null) {
                if (isInSpecialMoment(newDataSet, actualMoment, i)) {
                    indexMinHeaderToRemove.add(i);
                }
            }
        }
        // Removing from the highest index down keeps the remaining stored indexes valid.
        for (int i = indexMinHeaderToRemove.size() - 1; i >= 0; i--) {
            // The int cast selects remove(int index); without it remove(Object) would search for
            // an equal Integer element instead.
            newDataSet.remove(((int) indexMinHeaderToRemove.get(i)));
        }

        // Calculating indexes of the end of special moments
        List<FakeDateModel> toAdd = new ArrayList<FakeDateModel>();
        int indexEnd = 0;
        SpecialMoment moment = null;
        nbPhotosInSpecialMoment = 0;
        // indexEnd is one past the last in-moment photo seen. An end is recorded when a new marker
        // or a photo outside the moment follows, and indexEnd is reset to 0 so the same end is not
        // recorded twice.
        for (int i = 0; i < newDataSet.size(); i++) {
            if (newDataSet.get(i) instanceof SpecialMoment) {
                if (indexEnd > 0) {
                    // nbEmpty is the number of cells needed to finish the last grid row. With 3
                    // columns and 4 photos it is 3 - 1 = 2; with 6 photos it is 3, which the % at
                    // insertion turns into 0.
                    int nbEmpty = (nbColumns - nbPhotosInSpecialMoment % nbColumns);
                    toAdd.add(new FakeDateModel(moment.getBegin(), indexEnd, nbEmpty));
                    indexEnd = 0;
                }
                moment = (SpecialMoment) newDataSet.get(i);
                nbPhotosInSpecialMoment = 0;
            }
            else if (newDataSet.get(i) instanceof Photo && moment != null) {
                if (isInSpecialMoment(moment, ((Photo) newDataSet.get(i)))) {
                    nbPhotosInSpecialMoment++;
                    indexEnd = i + 1;
                } else {
                    if (indexEnd > 0) {
                        int nbEmpty = (nbColumns - nbPhotosInSpecialMoment % nbColumns);
                        toAdd.add(new FakeDateModel(moment.getBegin(), indexEnd, nbEmpty));
                        indexEnd = 0;
                    }
                }
            }
        }

        // Closes a moment whose photos run to the end of the list, where no following item
        // triggered the record.
        if (indexEnd > 0 && moment != null) {
            int nbEmpty = (nbColumns - nbPhotosInSpecialMoment % nbColumns);
            toAdd.add(new FakeDateModel(moment.getBegin(), indexEnd, nbEmpty));
        }

        // Inserting from the last record to the first keeps the indexes of earlier records valid.
        for (int i = toAdd.size()-1; i >= 0; i--) {
            FakeDateModel fakeDate = toAdd.get(i);
            // Both inserts use the same index, so each filler pushes the end marker right. The
            // result is the photos, then the fillers (the moment's begin Date), then
            // SpecialMomentEnd. A nbColumns of 0 makes the % throw ArithmeticException.
            newDataSet.add(fakeDate.getIndex(), new SpecialMomentEnd(fakeDate.getDate()));
            for (int j = 0; j < fakeDate.getNbToAdd() % nbColumns; j++) {
                newDataSet.add(fakeDate.getIndex(), fakeDate.getDate());
            }
        }
        return newDataSet;
    }

    /**
     * Only the first Photo after beginIndex decides the answer; other item types are skipped, and
     * the result is false when no photo follows.
     */
    private static boolean isInSpecialMoment(List<Object> dataSet, SpecialMoment momentToTest, int beginIndex) {
        for (int i = beginIndex + 1; i < dataSet.size(); i++) {
            if (dataSet.get(i) instanceof Photo) {
                return isInSpecialMoment(momentToTest, (Photo) dataSet.get(i));
            }
        }
        return false;
    }

    private static boolean isInSpecialMoment(SpecialMoment momentToTest, Photo photoToTest) {
        return dateIsBetween(PhotoManager.getPhotoDate(photoToTest), momentToTest.getBegin(), momentToTest.getEnd());
    }

    /**
     * The first matching moment in list order wins. Celebrations come before density moments in
     * that list.
     */
    private static SpecialMoment getSpecialMoment(Date date, List<SpecialMoment> moments) {
        int specialMomentIndex = -1;

        // get the index of the special moment at the top of the list
        for (int i = 0; i < moments.size(); i++) {
            SpecialMoment moment = moments.get(i);
            if (dateIsBetween(date, moment.getBegin(), moment.getEnd())) {
                specialMomentIndex = i;
                break;
            }
        }

        // Taking the special moment at the top of the list and remove it from the list
        SpecialMoment moment = null;
        if (specialMomentIndex >= 0) {
            moment = moments.get(specialMomentIndex);
            moments.remove(specialMomentIndex);
        }
        return moment;
    }

    /**
     * Both bounds are inclusive and compared to the millisecond.
     */
    public static boolean dateIsBetween(Date date, Date begin, Date end) {
        long timeDate = date.getTime();
        long timeBegin = begin.getTime();
        long timeEnd = end.getTime();

        return timeDate >= timeBegin && timeDate <= timeEnd;
    }

    /**
     * Celebrations are kept as they are. A density moment is added only if it overlaps no moment
     * already in the list, including density moments added earlier in this loop, because the list
     * grows as it is checked.
     */
    private static List<SpecialMoment> createSpecialMoments(List<Photo> photos) {
        List<SpecialMoment> moments;

        // SPECIAL MOMENTS
        moments = CelebrationsManager.createCelebrations();

        // DENSITY
        for (SpecialMoment moment : DensityManager.getDensitySpecialMoments(photos)) {
            boolean needed = true;
            for (SpecialMoment timelineMoment : moments) {
                if (DensityManager.isOverlapping(moment, timelineMoment)) {
                    needed = false;
                }
            }
            if (needed) {
                moments.add(moment);
            }
        }

        return moments;
    }

    /**
     * Returns headers newest first; each begin date is the lower bound used in computeDataSet to
     * collect photos.
     */
    private static List<AbstractHeader> createHeaders() {
        List<AbstractHeader> dataSet = new ArrayList<AbstractHeader>();

        Date now = new Date();

        // Calendar used for the loop
        Calendar c = Calendar.getInstance();
        c.setTime(now);

        // Week and year are read from the current time before the calendar is moved.
        int thisWeek = c.get(Calendar.WEEK_OF_YEAR);
        int thisYear = c.get(Calendar.YEAR);

        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.HOUR_OF_DAY, 0);

        // TODAY
        dataSet.add(new HeaderData("Today", c.getTime()));

        // YESTERDAY
        c.setTime(now);
        // One day back from now, then truncated to midnight.
        c.add(Calendar.DATE, -1);
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.HOUR_OF_DAY, 0);
        dataSet.add(new HeaderData("Yesterday", c.getTime()));

        // Remaining days of this week
        c.add(Calendar.DATE, -1);
        // Starts at the day before yesterday. The loop stops at a Sunday or when the week number
        // changes, and the week number depends on the Calendar's first day of week. For example,
        // on a Thursday it adds Tuesday and Monday; Today and Yesterday already cover Thursday and
        // Wednesday.
        while (c.get(Calendar.WEEK_OF_YEAR) == thisWeek && c.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            // Minutes, seconds and milliseconds are still zero from the yesterday step, so only
            // the hour needs resetting.
            c.set(Calendar.HOUR_OF_DAY, 0);
            dataSet.add(new HeaderData(getDayFullString(c.get(Calendar.DAY_OF_WEEK)), c.getTime()));

            c.set(Calendar.HOUR_OF_DAY, 18);
            dataSet.add(new MiniHeaderData("Evening", c.getTime(), "Evening"));

            c.set(Calendar.HOUR_OF_DAY, 14);
            dataSet.add(new MiniHeaderData("Afternoon", c.getTime(), "Afternoon"));

            c.set(Calendar.HOUR_OF_DAY, 12);
            dataSet.add(new MiniHeaderData("Noon", c.getTime(), "Noon"));

            c.set(Calendar.HOUR_OF_DAY, 0);
            // Morning shares the day header's midnight begin. Because the day header is followed
            // by a mini header, photos are split at 18:00, 14:00, 12:00 and 00:00 instead of
            // sitting under the day header.
            dataSet.add(new MiniHeaderData("Morning", c.getTime(), "Morning"));

            c.add(Calendar.DATE, -1);
        }

        // Last weekend
        c.setTime(now);
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.HOUR_OF_DAY, 0);
        // Goes one week back, then to the Saturday of that calendar week.
        c.add(Calendar.DATE, -7);
        c.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
        dataSet.add(new HeaderData("Last Weekend", c.getTime()));

        // Saturday and Sunday of the last weekend
        c.add(Calendar.DATE, 1);
        // Sunday is the Saturday plus one day; minis are listed newest first, so Sunday comes
        // before Saturday.
        dataSet.add(new MiniHeaderData(getDayFullString(Calendar.SUNDAY), c.getTime(), getDaySimpleString(Calendar.SUNDAY)));
        c.add(Calendar.DATE, -1);
        dataSet.add(new MiniHeaderData(getDayFullString(Calendar.SATURDAY), c.getTime(), getDaySimpleString(Calendar.SATURDAY)));

        // Weekdays of last week
        c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        // The calendar is still on that Saturday, so setting MONDAY stays within the same calendar
        // week.
        dataSet.add(new HeaderData("Last Week", c.getTime()));
        c.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
        // Adds Friday back to Monday; stepping back from Monday reaches a Sunday and ends the
        // loop.
        while (c.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            dataSet.add(new MiniHeaderData(getDayFullString(c.get(Calendar.DAY_OF_WEEK)), c.getTime(), getDaySimpleString(c.get(Calendar.DAY_OF_WEEK))));
            c.add(Calendar.DATE, -1);
        }

        // This Month
        c.setTime(now);
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.DAY_OF_MONTH, 1);
        // Begins on the first day of the current month at midnight.
        dataSet.add(new HeaderData("This Month", c.getTime()));

        // Last Month
        c.add(Calendar.MONTH, -1);
        dataSet.add(new HeaderData("Last Month", c.getTime()));
        c.add(Calendar.MONTH, -1);
        // Earlier months of this year each get a full HeaderData named after the month. In January
        // and February nothing is added here, because the step before "Last Month" already leaves
        // the year.
        while (c.get(Calendar.YEAR) == thisYear) {
            dataSet.add(new HeaderData(getMonthFullString(c.get(Calendar.MONTH)), c.getTime()));
            c.add(Calendar.MONTH, -1);
        }

        // Last year
        c.setTime(now);
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.MONTH, 0);
        c.set(Calendar.YEAR, thisYear - 1);
        dataSet.add(new HeaderData("Last Year", c.getTime()));
        // December 1 of last year; the loop adds one mini header per month, from December back to
        // January.
        c.set(Calendar.MONTH, 11);
        while(c.get(Calendar.YEAR) == thisYear -1) {
            dataSet.add(new MiniHeaderData(getMonthFullString(c.get(Calendar.MONTH)), c.getTime(), getMonthSimpleString(c.get(Calendar.MONTH))));
            c.add(Calendar.MONTH, -1);
        }

        // Years from two years ago down to 2014
        c.setTime(now);
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.MONTH, 0);
        c.set(Calendar.YEAR, thisYear - 2);
        // Each year gets a header at January 1 and minis for December back to January. After the
        // inner loop the calendar sits in December of the previous year, so month and year are
        // reset to January of the next year down.
        while (c.get(Calendar.YEAR) >= 2014) {
            int currentYear = c.get(Calendar.YEAR);
            dataSet.add(new HeaderData(String.valueOf(currentYear), c.getTime()));
            c.set(Calendar.MONTH, 11);
            while(c.get(Calendar.YEAR) == currentYear) {
                dataSet.add(new MiniHeaderData(getMonthFullString(c.get(Calendar.MONTH)), c.getTime(), getMonthSimpleString(c.get(Calendar.MONTH))));
                c.add(Calendar.MONTH, -1);
            }
            c.set(Calendar.MONTH, 0);
            c.set(Calendar.YEAR, currentYear - 1);
        }

        // Earlier than 2014
        c.setTime(now);
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.MONTH, 0);
        // "Earlier" begins in year 1, but a mini header follows it, so its photos go to the year
        // minis below it.
        c.set(Calendar.YEAR, 1);
        dataSet.add(new HeaderData("Earlier", c.getTime()));
        c.set(Calendar.YEAR, 2013);
        // One mini header per year, from 2013 down to 2000, each beginning on January 1.
        while (c.get(Calendar.YEAR) >= 2000) {
            dataSet.add(new MiniHeaderData(String.valueOf(c.get(Calendar.YEAR)), c.getTime(), String.valueOf(c.get(Calendar.YEAR))));
            c.add(Calendar.YEAR, -1);
        }
        c.set(Calendar.YEAR, 1);
        // Begins in year 1 to catch every remaining photo dated from year 1 on.
        dataSet.add(new MiniHeaderData("Before 2000", c.getTime(), "Before"));

        return dataSet;
    }

    /**
     * Maps a 0 to 23 hour to 12-hour text. For example, 0 gives "12 AM", 12 gives "12 PM" and 15
     * gives "3 PM".
     */
    private static String getHourString(int hour) {
        if (hour < 12) {
            return String.valueOf(hour == 0 ? 12 : hour) + " AM";
        }
        else {
            return String.valueOf(hour > 12 ? hour - 12 : hour) + " PM";
        }
    }

    /**
     * Takes Calendar.DAY_OF_WEEK constants; any other value gives an empty string.
     */
    private static String getDayFullString(int day) {
        switch (day) {
            case Calendar.MONDAY:
                return "Monday";
            case Calendar.TUESDAY:
                return "Tuesday";
            case Calendar.WEDNESDAY:
                return "Wednesday";
            case Calendar.THURSDAY:
                return "Thursday";
            case Calendar.FRIDAY:
                return "Friday";
            case Calendar.SATURDAY:
                return "Saturday";
            case Calendar.SUNDAY:
                return "Sunday";
        }
        return "";
    }

    /**
     * Short day names are used as shortcut names for mini headers.
     */
    private static String getDaySimpleString(int day) {
        switch (day) {
            case Calendar.MONDAY:
                return "Mon";
            case Calendar.TUESDAY:
                return "Tue";
            case Calendar.WEDNESDAY:
                return "Wed";
            case Calendar.THURSDAY:
                return "Thu";
            case Calendar.FRIDAY:
                return "Fri";
            case Calendar.SATURDAY:
                return "Sat";
            case Calendar.SUNDAY:
                return "Sun";
        }
        return "";
    }

    /**
     * Takes the 0-based Calendar.MONTH constants; any other value gives an empty string.
     */
    private static String getMonthFullString(int month) {
        switch (month) {
            case Calendar.JANUARY:
                return "January";
            case Calendar.FEBRUARY:
                return "February";
            case Calendar.MARCH:
                return "March";
            case Calendar.APRIL:
                return "April";
            case Calendar.MAY:
                return "May";
            case Calendar.JUNE:
                return "June";
            case Calendar.JULY:
                return "July";
            case Calendar.AUGUST:
                return "August";
            case Calendar.SEPTEMBER:
                return "September";
            case Calendar.OCTOBER:
                return "October";
            case Calendar.NOVEMBER:
                return "November";
            case Calendar.DECEMBER:
                return "December";
        }
        return "";
    }

    /**
     * These abbreviations become shortcut names, and some are not three letters ("June", "July",
     * "Sept").
     */
    private static String getMonthSimpleString(int month) {
        switch (month) {
            case Calendar.JANUARY:
                return "Jan";
            case Calendar.FEBRUARY:
                return "Feb";
            case Calendar.MARCH:
                return "Mar";
            case Calendar.APRIL:
                return "Apr";
            case Calendar.MAY:
                return "May";
            case Calendar.JUNE:
                return "June";
            case Calendar.JULY:
                return "July";
            case Calendar.AUGUST:
                return "Aug";
            case Calendar.SEPTEMBER:
                return "Sept";
            case Calendar.OCTOBER:
                return "Oct";
            case Calendar.NOVEMBER:
                return "Nov";
            case Calendar.DECEMBER:
                return "Dec";
        }
        return "";
    }

    /**
     * Edits the list in place, walking backwards so removals don't disturb items yet to be
     * visited. The flag is true when the item after the current one is a header-type item or the
     * end of the list.
     */
    private static List<Object> removeUselessHeaders(List<Object> dataSet) {
        boolean lastHeaderWasUseless = true;
        for (int i = dataSet.size() - 1; i >= 0; i--) {
            if (dataSet.get(i) instanceof HeaderData) {
                lastHeaderWasUseless = true;
            }
            else if (dataSet.get(i) instanceof MiniHeaderData || dataSet.get(i) instanceof SpecialMoment) {
                if (lastHeaderWasUseless) {
                    dataSet.remove(i);
                }
                lastHeaderWasUseless = true;
            }
            else {
                // Photos, filler Dates and SpecialMomentEnd all count as content.
                lastHeaderWasUseless = false;
            }
        }

        // After the first pass, a HeaderData is dropped when the next item is another HeaderData.
        // The flag carries over from the first pass's last step (index 0), so a HeaderData at the
        // very end is removed only if that value is true. For example, [Today, Yesterday, Photo]
        // becomes [Yesterday, Photo].
        for (int i = dataSet.size() - 1; i >= 0; i--) {
            if (dataSet.get(i) instanceof HeaderData) {
                if (lastHeaderWasUseless) {
                    dataSet.remove(i);
                }
                lastHeaderWasUseless = true;
            }
            else {
                lastHeaderWasUseless = false;
            }
        }

        return dataSet;
    }

    /**
     * begin is the index of a HeaderData; the scan covers only its section, up to the next
     * HeaderData. Shortcut positions are dataSet indexes of the mini headers.
     */
    public static List<ShortCut> getShortCuts(List<Object> dataSet, int begin) {
        List<ShortCut> shortcuts = new ArrayList<ShortCut>();

        int i;
        int count;
        String shortcutName;
        for (i = begin + 1; i < dataSet.size() && ! (dataSet.get(i) instanceof HeaderData); i++) {
            Object item = dataSet.get(i);
            if (item instanceof MiniHeaderData) {
                shortcutName = ((MiniHeaderData) item).getShortcutName();
                count = 0;
                // Only the photos directly after the mini header are counted. A moment marker in
                // that spot gives a count of 0.
                for (int j = i + 1; j < dataSet.size() && dataSet.get(j) instanceof Photo; j++) {
                    count++;
                }
                if (count > NB_MIN_PHOTO_IN_SHORTCUTS) {
                    shortcuts.add(new ShortCut(shortcutName, i, count));
                }
            }
        }

        // A lone shortcut is dropped and an empty list stays empty, so a non-empty result always
        // holds two or more candidates before trimming.
        if (shortcuts.size() == 1) {
            shortcuts = new ArrayList<ShortCut>();
        }
        else {
            if (shortcuts.size() > NB_SHORTCUTS_MAX) {
                shortcuts = getBestShortCuts(shortcuts);
            }
            for (ShortCut shortcut : shortcuts) {
                // The key joins name and size: "Evening" with 12 photos gives "Evening12". Each
                // key is reported to analytics only once.
                String key = shortcut.getName() + shortcut.getSize();
                if (!SharedPreferencesManager.getBooleanProperty(key, false)) {
                    Analytics.trackDisplayedShortcut(shortcut.getName(), shortcut.getSize());
                    SharedPreferencesManager.setBooleanProperty(key, true);
                }
            }
        }
        return shortcuts;
    }

    /**
     * Trims the given list in place. Index 0 is the starting candidate even when it is a special
     * moment, and ties keep the earlier entry. Example with a cap of 2: sizes [10, 7, 8] lose 7
     * and leave [10, 8].
     */
    public static List<ShortCut> getBestShortCuts(List<ShortCut> shortcuts) {
        while (shortcuts.size() > NB_SHORTCUTS_MAX) {
            int smallestIndex = 0;
            int smallestValue = shortcuts.get(0).getSize();
            for (int i = 0; i < shortcuts.size(); i++) {
                if (shortcuts.get(i).getSize() < smallestValue && ! shortcuts.get(i).isSpecialMoment()) {
                    smallestValue = shortcuts.get(i).getSize();
                    smallestIndex = i;
                }
            }
            shortcuts.remove(smallestIndex);
        }
        return shortcuts;
    }

    /**
     * Hides both jump views first, so an empty list leaves both hidden. The first and second
     * shortcuts then fill the first and second views.
     */
    public static void setShortCuts(List<ShortCut> shortCuts, View mainRecyclerView, View jumpFirst, View jumpSecond, TextView topCenter, TextView topRight, final GridLayoutManager layoutManager) {
        // The height is read once here, so the click handlers keep this value even if the list is
        // resized later.
        final int height = mainRecyclerView.getHeight();

        jumpFirst.setVisibility(View.GONE);
        jumpSecond.setVisibility(View.GONE);

        if (shortCuts.size() > 0) {
            final ShortCut shortcut = shortCuts.get(0);
            jumpFirst.setVisibility(View.VISIBLE);
            ((TextView) jumpFirst.findViewById(R.id.textview_jump_1_name)).setText(shortcut.getName());
            ((TextView) jumpFirst.findViewById(R.id.textview_jump_1_description)).setText(String.valueOf(shortcut.getSize()) + " photos");
            jumpFirst.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.trackTimelineShortcutTapped(shortcut.getName(), shortcut.getSize());
                    // Scrolls to the mini header's index with an offset of one pixel less than the
                    // list height, measured from the start edge of the list.
                    layoutManager.scrollToPositionWithOffset(shortcut.getPosition(), height - 1);
                }
            });

            if (shortCuts.size() > 1) {
                final ShortCut shortcut2 = shortCuts.get(1);
                jumpSecond.setVisibility(View.VISIBLE);
                ((TextView) jumpSecond.findViewById(R.id.textview_jump_2_name)).setText(shortcut2.getName());
                ((TextView) jumpSecond.findViewById(R.id.textview_jump_2_description)).setText(String.valueOf(shortcut2.getSize()) + " photos");
                jumpSecond.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.trackTimelineShortcutTapped(shortcut2.getName(), shortcut2.getSize());
                        layoutManager.scrollToPositionWithOffset(shortcut2.getPosition(), height - 1);
                    }
                });
            }
        }
    }

    /**
     * Runs once, because the flag is set before the string is built. The string has the form
     * "/Header_Name=count", followed by that header's "/MiniHeader_Name=count" and
     * "/SpecialMoment_Name=count" parts, with spaces removed from names. For example, [Header
     * Today, Photo, Photo] gives "Header_Today=2".
     */
    private static void logDataSet(List<Object> dataSet) {
        if (!SharedPreferencesManager.getBooleanProperty("has_logged_timeline_dataset")) {
            SharedPreferencesManager.setBooleanProperty("has_logged_timeline_dataset", true);
            String mainHeaderString = "";
            String miniHeaderString = "";
            String specialString = "";

            boolean miniHeaderExists = false;
            boolean specialExists = false;

            // mainCount counts every photo under the current header; photoCount counts photos
            // outside a moment since the last mini header; specialCount counts photos inside the
            // open moment.
            int mainCount = 0;
            int photoCount = 0;
            int specialCount = 0;

            for (Object item : dataSet) {
                if (item instanceof Photo) {
                    mainCount++;
                    if (!specialExists) {
                        photoCount++;
                    }
                    else {
                        specialCount++;
                    }
                }
                else {
                    if (item instanceof HeaderData) {
                        if (photoCount > 0 && miniHeaderExists) {
                            miniHeaderString += "=" + photoCount;
                        }
                        if (mainCount > 0) {
                            mainHeaderString += "=" + mainCount;
                        }
                        // A header's mini and moment parts are added after its own count, so
                        // moment entries are grouped after the minis rather than interleaved with
                        // them.
                        mainHeaderString = mainHeaderString + miniHeaderString + specialString;
                        miniHeaderString = "";
                        mainHeaderString = mainHeaderString + "/Header_" + ((HeaderData) item).getName().replaceAll("\\s+", "");
                        mainCount = 0;
                        specialCount = 0;
                        photoCount = 0;
                        miniHeaderExists = false;
                        specialString = "";
                    } else if (item instanceof MiniHeaderData) {
                        if (photoCount > 0 && miniHeaderExists) {
                            miniHeaderString += "=" + photoCount;
                            photoCount = 0;
                        }
                        miniHeaderString = miniHeaderString + "/MiniHeader_" + ((MiniHeaderData) item).getName().replaceAll("\\s+", "");
                        miniHeaderExists = true;
                    } else if (item instanceof SpecialMoment) {
                        if (photoCount > 0 && miniHeaderExists) {
                            miniHeaderString += "=" + photoCount;
                            photoCount = 0;
                        }
                        specialString = specialString + "/SpecialMoment_" + ((SpecialMoment) item).getName().replaceAll("\\s+", "");
                        specialExists = true;
                    } else if (item instanceof SpecialMomentEnd) {
                        // Filler Dates are not Photos, so specialCount counts only real photos in
                        // the moment.
                        specialString = specialString + "=" + specialCount;
                        specialExists = false;
                        specialCount = 0;
                    }
                }
            }
            if (photoCount > 0 && miniHeaderExists) {
                miniHeaderString += "=" + photoCount;
            }
            if (mainCount > 0) {
                mainHeaderString += "=" + mainCount;
            }
            mainHeaderString = mainHeaderString + miniHeaderString + specialString;

            // substring(1) drops the leading "/"; the length check skips a layout with no items.
            if (mainHeaderString.length() > 1) {
                Analytics.trackTimeline(mainHeaderString.substring(1));
            }
        }
    }

    /**
     * Holds one pending end marker: the index to insert it at, the moment's begin date used for
     * the marker and its fillers, and the filler count before the % nbColumns reduction.
     */
    private static class FakeDateModel {
        private Date mDate;
        private int mIndex;
        private int mNbToAdd;

        public FakeDateModel(Date date, int index, int nbToAdd) {
            mDate = date;
            mIndex = index;
            mNbToAdd = nbToAdd;
        }

        public Date getDate() {
            return mDate;
        }

        public int getIndex() {
            return mIndex;
        }

        public int getNbToAdd() {
            return mNbToAdd;
        }
    }
}
