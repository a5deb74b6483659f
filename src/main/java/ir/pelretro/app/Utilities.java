package ir.pelretro.app;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Small text helpers shared by the screens.
 */
public class Utilities {

    /**
     * Sets a Latin typeface on the view, keeping its bold/italic style.
     */
    public static void applyEnglishFont(Context context, TextView view) {
        Typeface current = view.getTypeface();
        view.setTypeface(Typeface.create(Typeface.SANS_SERIF,
                current == null ? Typeface.NORMAL : current.getStyle()));
    }

    /**
     * The number written with Persian digits, e.g. 1250 gives "۱۲۵۰".
     */
    public static String getPersianNumber(int number) {
        char[] digits = String.valueOf(number).toCharArray();
        for (int i = 0; i < digits.length; i++) {
            if (digits[i] >= '0' && digits[i] <= '9') {
                digits[i] = (char) ('\u06F0' + (digits[i] - '0'));
            }
        }
        return new String(digits);
    }

    /**
     * Formats a duration as m:ss, e.g. 65000 gives "1:05".
     */
    public static String milliSecondsToTimer(long milliSeconds) {
        long seconds = milliSeconds / 1000;
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
