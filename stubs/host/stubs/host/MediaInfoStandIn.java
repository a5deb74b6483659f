// Stand-in for the media decoder behind Robolectric's MediaPlayer: every data source plays for three minutes.
package stubs.host;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Robolectric's MediaPlayer only prepares a data source it has media info for. install() (once
 * per test: Robolectric resets it) gives any file or stream a three-minute duration that is
 * ready at once.
 */
public class MediaInfoStandIn implements ShadowMediaPlayer.MediaInfoProvider {

    public static final int DURATION = 3 * 60 * 1000;

    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(new MediaInfoStandIn());
    }

    @Override
    public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
        return new ShadowMediaPlayer.MediaInfo(DURATION, 0);
    }
}
