/*
 * Static helpers used by the network and UI code: relative-time and date text, a
 * random-plus-timestamp token, an experience curve with level lookup and progress fraction, a
 * circular avatar bitmap with a progress ring, and small wrappers for the device ID, a hash kept
 * in shared preferences, sleeping, and reading a stream to text. levelProgress builds on
 * levelForXp, which scans xpForLevel. formatDate takes its output zone from getTimeZoneId, and
 * readStream feeds every ResponseParser method.
 */
package app.network;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.icu.text.DecimalFormat;
import android.icu.text.DecimalFormatSymbols;
import android.icu.text.SimpleDateFormat;
import android.icu.util.Calendar;
import android.icu.util.TimeZone;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Locale;

import gartaro.dice.R;
import util.RandomStrings;

public abstract class AppUtils {
    /**
     * Picks the first bracket the age falls under and truncates by integer division, counting
     * months as 30 days and years as 12 such months. For example, 7200 gives "2 hours ago", 90
     * days gives "3 months ago", and 364 days still gives "12 months ago".
     */
    public static String timeAgo(long seconds) {
        if (seconds < 60) return "Less than a minute ago";
        else if (seconds < 120) return "A minute ago";
        else if (seconds < 60 * 60) return String.valueOf(seconds / 60) + " minutes ago";
        else if (seconds < 60 * 60 * 24) return String.valueOf((seconds / 60) / 60) + " hours ago";
        else if (seconds < 60 * 60 * 24 * 30) return String.valueOf(((seconds / 60) / 60) / 24) + " days ago";
        else if (seconds < 60 * 60 * 24 * 365) return String.valueOf((((seconds / 60) / 60) / 24) / 30) + " months ago";
        else return String.valueOf(((((seconds / 60) / 60) / 24) / 30) / 12) + " years ago";
    }

    public static String getMapiBaseUrl(Context context) {
        return context.getResources().getString(R.string.mapi_base_url);
    }

    /**
     * Joins 16 random characters, the current date text with spaces and colons stripped, and the
     * epoch milliseconds, separated by underscores. The date part follows the device's default
     * zone.
     */
    public static String generateToken() {
        long sessionId = System.currentTimeMillis();
        Date date = new Date();
        String dateString = date.toString();
        dateString = dateString.replace(" ", "");
        dateString = dateString.replace(":", "");
        String salt = RandomStrings.randomString(16);
        return salt + "_" + dateString + "_" + sessionId;
    }

    /**
     * Parses a yyyy-MM-dd HH:mm:ss timestamp as UTC, since the text carries no zone, and prints it
     * in the device zone as day, month name, year and 12-hour time. Any failure returns an empty
     * string.
     */
    public static String formatDate(String originalString) {
        try{
            SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            originalFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = originalFormat.parse(originalString);
            SimpleDateFormat targetFormat = new SimpleDateFormat("dd MMMM yyyy hh:mm a");
            targetFormat.setTimeZone(TimeZone.getTimeZone(AppUtils.getTimeZoneId()));

            return targetFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Looks up mShowing on the dialog's immediate superclass only; if the field is not there, the
     * exception is printed and nothing changes.
     */
    public static void setDialogShowing(DialogInterface dialog, boolean show) {
        try {
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);

            // Overwrite the dialog's private showing flag via reflection
            field.set(dialog, show);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the ID of the default calendar's zone; the display name only goes to standard
     * output.
     */
    public static String getTimeZoneId() {
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();

        System.out.println(tz.getDisplayName());
        return tz.getID();
    }

    public static double xpForLevel(int level) {
        return 300 * Math.pow(level, 1.5);
    }

    /**
     * Returns the first level from 1 to 499 whose xpForLevel threshold, 300 * i^1.5, exceeds xp,
     * or 500 if none does. An xp of 2400 gives 5, because 300 * 4^1.5 equals 2400 exactly and is
     * not greater. Any xp below 300 gives 1.
     */
    public static int levelForXp(double xp) {
        int level = 0;
        for (int i = 1; i < 500; i++) {
            if (xpForLevel(i) > xp) {
                level = i;
                break;
            }
            // Set on every miss, so the result is 500 when no threshold up to level 499 exceeds
            // xp.
            level = 500; // maxLevel
        }
        return level;
    }

    /**
     * With xp 1000, levelForXp gives 3, so start is xpForLevel(2), about 848.5, and end is
     * xpForLevel(3), about 1558.8. Progress is then 1 - 558.8 / 710.3, about 0.213, stored as
     * 0.21. Below 300 xp the range is 0 to 300, so xp 150 gives 0.5.
     */
    public static double levelProgress(double xp) {
        int level = levelForXp(xp) - 1;
        double start = xpForLevel(level);
        double end = xpForLevel(level + 1);
        double progress = 1 - ( (end - xp) / (end - start) );
        // Locale-independent symbols so the formatted text can be parsed back
        DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        return Double.valueOf(df.format(progress));
    }

    /**
     * Crops the source to the oval filling its bounds, then strokes a full ring and, over it, an
     * arc from the top sweeping clockwise by progress times 360 degrees, so a progress of 0.25
     * covers a quarter.
     */
    public static Bitmap circleProgressBitmap(Bitmap source, int strokeWidth, float progress) {
        //Circle Image
        final int w = source.getWidth();
        final int h = source.getHeight();
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, w, h);
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.RED);
        canvas.drawOval(rectF, paint);

        // SRC_IN keeps source pixels only where the oval was painted, leaving the corners
        // transparent; the red itself never shows.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, rect, rect, paint);

        int width = source.getWidth();
        int height = source.getHeight();

        int radius = Math.min(height / 2, width / 2);

        paint.setXfermode(null); // Remove

        //Circular Progressbar
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#FFB00020"));
        paint.setStrokeWidth(strokeWidth);

        RectF rect_ = new RectF();
        rect_.set(0, 0, width, height);
        canvas.drawArc(rect_, -90, 360, false, paint);

        paint.setColor(Color.parseColor("#FF018786"));
        canvas.drawArc(rect_, -90, progress * 360, false, paint);

        return output;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getStoredHash(Context context) {
       return context.getSharedPreferences(context.getString(R.string.prefs_name), Context.MODE_PRIVATE).getString("hash", null);
    }

    public static void saveStoredHash(Context context, String hash) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.prefs_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("hash", hash);
        // apply writes to disk in the background, yet getStoredHash sees the new value at once.
        editor.apply();
    }

    public static void sleepSeconds(int seconds) {
        try {
            Thread.sleep(seconds * 1000);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that catching cleared, so callers can still detect the
            // interruption; the sleep just ends early.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Concatenates lines without separators and trims the result, so "a\nb\n" becomes "ab". Any
     * read failure gives null.
     */
    public static String readStream(InputStream stream) {
        try {
            InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
            BufferedReader bufferedReader = new BufferedReader(reader);
            StringBuilder result = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                result.append(line);
            }
            return result.toString().trim();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
