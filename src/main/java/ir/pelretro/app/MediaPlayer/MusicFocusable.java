/*
 * Receives focus changes from AudioFocusHelper; canDuck is true when playback may go on at lower
 * volume.
 */
package ir.pelretro.app.MediaPlayer;

public interface MusicFocusable {
    void onGainedAudioFocus();

    void onLostAudioFocus(boolean canDuck);
}
