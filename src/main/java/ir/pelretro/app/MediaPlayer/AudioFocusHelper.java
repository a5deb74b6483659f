/*
 * Requests and releases music audio focus from the system and passes focus changes on to a
 * MusicFocusable. A full gain calls onGainedAudioFocus. Permanent and transient losses call
 * onLostAudioFocus(false), and a loss that allows ducking calls onLostAudioFocus(true).
 */
package ir.pelretro.app.MediaPlayer;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    AudioManager mAM;
    MusicFocusable mFocusable;

    public AudioFocusHelper(Context ctx, MusicFocusable focusable) {
        mAM = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        mFocusable = focusable;
    }

    public boolean requestFocus() {
        // True only when focus is granted at once for the music stream; this helper is the
        // registered listener, so later changes reach onAudioFocusChange.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                mAM.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
    }

    public boolean abandonFocus() {
        // Passes the same listener instance that requestFocus registered, so the system can drop
        // that registration.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (mFocusable == null) return; // nothing to do
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // we have full focus
                mFocusable.onGainedAudioFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:

                mFocusable.onLostAudioFocus(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mFocusable.onLostAudioFocus(true);
                break;
            // Any other focus code is ignored.
            default:
        }
    }
}
