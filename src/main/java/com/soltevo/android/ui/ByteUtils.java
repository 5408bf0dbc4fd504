/*
 * Static helpers that turn raw values into display text: byte counts into sizes, URLs into file
 * names, millisecond durations into hour, minute and second text, Content-Disposition headers into
 * file names, and timestamps into Today or Yesterday labels, plus a reflective array resize.
 * decodeFileName builds on normalizeUrlName, which calls extractRawName once or twice. The other
 * methods stand alone, and no state is shared besides the compiled filename pattern.
 */
package com.soltevo.android.ui;

import android.app.Activity;
import com.soltevo.android.udmpro.R;

import java.lang.reflect.Array;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ByteUtils {

    /**
     * Regex used to parse content-disposition headers
     * Note: We pattern match with case-insensitivity.
     */
    private static final Pattern FILENAME_PATTERN = Pattern.compile(
            ";\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*$",
            Pattern.CASE_INSENSITIVE);

    /**
     * Thresholds are strict, so exactly 1024 prints as "1024B", while 1536 gives 1.5 and "1.5KB".
     * At most two decimals are kept, and a negative size gives an empty string.
     */
    public static String formatSize(long size) {
        DecimalFormat format = new DecimalFormat("#.##");
        if (size > 1073741824)
            return format.format(((double) size) / 1073741824.0) + "GB";
        else if (size > 1048576)
            return format.format(((double) size) / 1048576.0) + "MB";
        else if (size > 1024)
            return format.format(((double) size) / 1024.0) + "KB";
        else if (size >= 0) {
            return size + "B";
        } else return "";
    }


    /**
     * Drops one trailing slash, then takes the text after the last slash up to the first ? or &.
     * The second pass matters when a ? sits before the last slash: "h/x?a/b&c" first yields "b&c",
     * and the second pass reduces that to "b".
     */
    public static String normalizeUrlName(String urlString) {

        String name = "";
        if (urlString.endsWith("/"))
            urlString = urlString.substring(0, urlString.length() - 1);

        name = extractRawName(urlString);

        // Extract the name again if there are parameters
        if (urlString.contains("?") || urlString.contains("&"))
            name = extractRawName(name);

        return name;
    }

    public static String decodeFileName(String filePath) {


        String name = normalizeUrlName(filePath);
        try {
            // If decoding fails, for example on a malformed percent escape, the error is logged
            // and the undecoded name is returned.
            name = URLDecoder.decode(name, "UTF-8");
        } catch (Exception e) {
            UiUtils.logError("ByteUtils", "Could not decode: " + e);
        }

        return name;

    }


    /**
     * If no ? or & comes after the last slash, or one sits right after it, everything after the
     * last slash is returned. With no slash at all the slice starts at index 0.
     */
    static String extractRawName(String urlString) {
        // Get the indexes
        int queryIndex = urlString.indexOf("?");
        int ampIndex = urlString.indexOf("&");
        int lastSeperator = urlString.lastIndexOf("/");
        int minIndex;

        // Find the first of occurrence of & and ?:
        if (queryIndex < 0)
            minIndex = ampIndex;
        else if (ampIndex < 0)
            minIndex = queryIndex;
        else if (queryIndex < ampIndex)
            minIndex = queryIndex;
        else
            minIndex = ampIndex;

        // Make sure the slice is non-empty/otherwise return the string immediately
        if (minIndex > lastSeperator + 1) // Only non-empty slices
            return urlString.substring(lastSeperator + 1, minIndex);
        else
            return urlString.substring(lastSeperator + 1);
    }

    /**
     * total is in milliseconds and is scaled by timesPlayed before splitting, and the fraction
     * shows hundredths padded to two digits. For example, 3723450 ms played once gives "1 hr, 2
     * mins, 3.45 secs". The hour part is dropped under an hour, and the minute part is dropped too
     * under a minute.
     */
    public static String formatDuration(long total, double timesPlayed) {
        total = (long) (total * timesPlayed);
        long total_secs = total / 1000;
        String msec = Long.toString((total % 1000) / 10);
        if (msec.length() < 2)
            msec = "0" + msec;
        String secs = Long.toString(total_secs % 60);
        String mins = Long.toString((total_secs % 3600) / 60);
        String hrs = Long.toString(total_secs / 3600);

        if (total_secs / 3600 == 1)
            hrs = hrs + " hr";
        else
            hrs = hrs + " hrs";

        if ((total_secs % 3600) / 60 == 1)
            mins = mins + " min";
        else
            mins = mins + " mins";

        if (total_secs % 60 == 1)
            secs = secs + "." + msec + " secs";
        else
            secs = secs + "." + msec + " secs";


        if (total_secs / 3600 != 0)
            return hrs + ", " + mins + ", " + secs;
        else if (total_secs / 60 != 0)
            return mins + ", " + secs;
        else
            return "" + secs;
    }


    /**
     * Returns "" for null, for empty input, or for a header with no filename parameter at its end.
     * Group 1 captures an optional opening quote and the backreference requires the same closing
     * one, so attachment; filename="a b.txt" yields a b.txt.
     */
    public static String parseContentDispositionName(String contentDisposition) {
        String returnedName = "";
        // Extract name from Content-Disposition header
        try {
            if (contentDisposition == null || contentDisposition.equals("")) returnedName = "";
            else {
                Matcher m = FILENAME_PATTERN.matcher(contentDisposition);
                if (m.find()) {

                    returnedName = m.group(2);
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        return returnedName;
    }


    /**
     * Returns the time to display depending on local time now
     */
    public static String formatDateTime(Activity activity, String dateTime) {
        // Get now
        Calendar now = Calendar.getInstance();
        // Both now and yest are cut to local midnight, so compareTo against the truncated parsed
        // date tests only whether the days are the same.
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        Calendar yest = Calendar.getInstance();
        yest.set(Calendar.HOUR_OF_DAY, 0);
        yest.set(Calendar.MINUTE, 0);
        yest.set(Calendar.SECOND, 0);
        yest.set(Calendar.MILLISECOND, 0);
        yest.add(Calendar.DATE, -1);


        SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date now2 = new Date();
        Date date;
        try {
            // The input must match "yyyy-MM-dd HH:mm:ss" in the default time zone. Anything that
            // cannot be parsed is returned unchanged.
            date = sdfSource.parse(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
            return dateTime;
        }

        Calendar nowThen = new GregorianCalendar();
        nowThen.setTime(date);
        nowThen.set(Calendar.HOUR_OF_DAY, 0);
        nowThen.set(Calendar.MINUTE, 0);
        nowThen.set(Calendar.SECOND, 0);
        nowThen.set(Calendar.MILLISECOND, 0);
        SimpleDateFormat sdfDestination = new SimpleDateFormat("HH:mm:ss");
        String heading = "";
        String timeformat = sdfDestination.format(date);


        // A timestamp from today at 09:05:00 becomes the Today string followed by "09:05:00", and
        // yesterday works the same way. Earlier or future days return the raw input.
        if (nowThen.compareTo(now) == 0) {
            heading = activity.getResources().getString(R.string.Today) + " " + timeformat;
            return heading;
        } else if (nowThen.compareTo(yest) == 0) {
            heading = activity.getResources().getString(R.string.Yesterday) + " " + timeformat;
            return heading;
        } else

            return dateTime;


    }

    /**
     * Uses reflection, so it works for object and primitive arrays alike. It copies the first
     * min(old, new) elements: shrinking an int[5] to 3 keeps three, and growing fills the added
     * slots with defaults such as 0 or null.
     */
    public static Object resizeArray(Object oldArray, int newSize) {
        int oldSize = java.lang.reflect.Array.getLength(oldArray);
        Class elementType = oldArray.getClass().getComponentType();
        Object newArray = java.lang.reflect.Array.newInstance(elementType, newSize);
        int preserveLength = Math.min(oldSize, newSize);
        if (preserveLength > 0)
            System.arraycopy(oldArray, 0, newArray, 0, preserveLength);
        return newArray;
    }
}
