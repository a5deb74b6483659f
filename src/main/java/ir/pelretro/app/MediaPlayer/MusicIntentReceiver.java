/*
 * Filters the two broadcasts it gets: any noisy-audio broadcast pauses, and a media key is mapped
 * by its key code to one start intent for MusicService whose action names the command. Key
 * releases, repeats and key codes outside the switch start nothing.
 */
package ir.pelretro.app.MediaPlayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

/**
 * Turns media button presses and "audio becoming noisy" (headphones unplugged) into MusicService
 * actions.
 */
public class MusicIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Checked first, since this broadcast carries no key event.
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            startService(context, MusicService.ACTION_PAUSE, false);
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only the first down event of a press counts.
            if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN || keyEvent.getRepeatCount() > 0)
                return;
            switch (keyEvent.getKeyCode()) {
                // The headset hook toggles like play/pause but also sets the headset extra, so the
                // service can tell the two apart.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    startService(context, MusicService.ACTION_TOGGLE_PLAYBACK, true);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    startService(context, MusicService.ACTION_TOGGLE_PLAYBACK, false);
                    break;
                // The playOnly extra marks a real play key, so it does not toggle when playback is
                // already running.
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    // Play alone: the notification's button sends ACTION_PLAY as a toggle
                    context.startService(new Intent(MusicService.ACTION_PLAY, null, context, MusicService.class)
                            .putExtra("playOnly", true));
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    startService(context, MusicService.ACTION_PAUSE, false);
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    startService(context, MusicService.ACTION_STOP, false);
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    startService(context, MusicService.ACTION_NEXT, false);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    startService(context, MusicService.ACTION_PREVIOUS, false);
                    break;
            }
        }
    }

    /**
     * Builds an explicit intent for MusicService with the command as its action; the headset extra
     * is added only when asked for, so it is absent for every key but the hook.
     */
    private void startService(Context context, String action, boolean headset) {
        Intent i = new Intent(action, null, context, MusicService.class);
        if (headset)
            i.putExtra("headset", true);
        context.startService(i);
    }
}
