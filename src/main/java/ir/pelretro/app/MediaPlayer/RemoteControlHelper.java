package ir.pelretro.app.MediaPlayer;

import android.media.AudioManager;
import android.media.RemoteControlClient;

/**
 * Registers MusicService's lock-screen remote control client with the audio manager.
 */
public class RemoteControlHelper {

    public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClient remoteControlClient) {
        audioManager.registerRemoteControlClient(remoteControlClient);
    }
}
