package ir.pelretro.app;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Prices in Persian digits (BuyDialog) and track durations as m:ss (AlbumDetails).
 */
public class UtilitiesTest {
    @Test
    public void persianDigitsAndMinutesSeconds() {
        assertEquals("\u06F5\u06F0\u06F0", Utilities.getPersianNumber(500));
        assertEquals("\u06F1\u06F2\u06F3\u06F4\u06F5\u06F6\u06F7\u06F8\u06F9\u06F0", Utilities.getPersianNumber(1234567890));
        assertEquals("0:00", Utilities.milliSecondsToTimer(999));
        assertEquals("3:41", Utilities.milliSecondsToTimer(221000));
        assertEquals("61:05", Utilities.milliSecondsToTimer(3665000));
    }
}
