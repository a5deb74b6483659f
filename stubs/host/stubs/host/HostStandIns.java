// Stand-in for the Android host's part that Robolectric leaves out: MediaStore, media decoding and running the app's services.
package stubs.host;

import android.app.Application;
import android.content.ComponentName;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ir.pelretro.app.MediaPlayer.MusicService;
import ir.pelretro.app.providers.downloads.DownloadService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Call register() in each test (Robolectric resets all of it) before Main starts. The media
 * scanner is a shadow: list {@link MediaScannerStandIn} in the Robolectric config.
 */
public final class HostStandIns {

    private HostStandIns() {
    }

    public static void register() {
        MediaStoreStandIn.register();
        MediaInfoStandIn.install();
        hostServices();
    }

    /**
     * Android creates a service that the app binds or starts; Robolectric only records the call.
     * Main binds MusicService and starts DownloadService, so both are created here and the bind
     * hands over MusicService's binder.
     */
    private static void hostServices() {
        Application app = RuntimeEnvironment.getApplication();
        MusicService music = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                music.onBind(null));
        Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
    }
}
