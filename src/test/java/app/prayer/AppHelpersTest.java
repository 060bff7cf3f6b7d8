/*
 * Checks two AppHelpers rules under Robolectric. The first is which prayer findDuePrayerIndex
 * reports: one only in a short window after its time, and only while the "adhan" switch and that
 * prayer's "bell_<index>" switch are both on. The second is which asset playAdhan and
 * playPrayerAnnouncement open. Clips are identified by their start offset in the package, which
 * the shadow media player receives in place of a path.
 */
package app.prayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The rules jobs 6 and 7 rest on: which prayer is due, and which clip plays. */
@RunWith(RobolectricTestRunner.class)
public class AppHelpersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Clears the descriptor transform set by the clip test, so later tests do not resolve
        // offsets through its map.
        DataSource.reset();
    }

    @Test
    public void duePrayerIsTheOneJustStartedWithItsAdhanOn() {
        // GregorianCalendar months start at 0, so 2 is March. Index 3 of prayerTimes is Assr and 4
        // is Maghrib, as the variable names here take them.
        PrayerTimes times = new PrayerTimes(context, new GregorianCalendar(2026, 2, 4, 12, 0).getTime());
        long assr = times.prayerTimes[3].getTime();
        long maghrib = times.prayerTimes[4].getTime();
        // Sixty seconds after Assr it is due. One second before, it is not yet due. At 121 s
        // after, the window has closed, so the window ends between 60 s and 121 s.
        assertEquals(3, AppHelpers.findDuePrayerIndex(context, times, new Date(assr + 60_000)));
        assertEquals(-1, AppHelpers.findDuePrayerIndex(context, times, new Date(assr - 1_000)));
        assertEquals(-1, AppHelpers.findDuePrayerIndex(context, times, new Date(assr + 121_000)));
        // commit writes synchronously before the next lookup. Turning off bell_3 silences Assr
        // only, so Maghrib below is still due until the global "adhan" switch goes off.
        AppHelpers.getPrefs(context).edit().putBoolean("bell_3", false).commit();
        assertEquals(-1, AppHelpers.findDuePrayerIndex(context, times, new Date(assr + 60_000)));
        assertEquals(4, AppHelpers.findDuePrayerIndex(context, times, new Date(maghrib + 60_000)));
        AppHelpers.getPrefs(context).edit().putBoolean("adhan", false).commit();
        assertEquals(-1, AppHelpers.findDuePrayerIndex(context, times, new Date(maghrib + 60_000)));
    }

    @Test
    public void adhanAndAnnouncementsPlayTheirClip() throws Exception {
        // Every source reports a 2000 ms duration with no preparation delay, so prepare succeeds
        // and players can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Each asset starts at its own offset in the package: the offset names the clip opened.
        Map<Long, String> assets = new HashMap<>();
        // Builds a map from each asset's start offset to its path. This relies on no two assets
        // sharing an offset.
        for (String dir : new String[]{"adhan", "announce"}) {
            for (String name : context.getAssets().list(dir)) {
                try (AssetFileDescriptor fd = context.getAssets().openFd(dir + "/" + name)) {
                    assets.put(fd.getStartOffset(), dir + "/" + name);
                }
            }
        }
        List<String> opened = new ArrayList<>();
        // Each descriptor the code opens is turned into its asset path and recorded, so the list
        // keeps the order of the opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            opened.add(assets.get(offset));
            return assets.get(offset);
        });

        MediaPlayer adhan = AppHelpers.playAdhan(context, "mishary");
        assertEquals(DataSource.toDataSource("adhan/mishary.mp3"), shadowOf(adhan).getDataSource());
        assertTrue(adhan.isPlaying());
        // The flag changes only index 2, which becomes now_djoumah. The other cases open
        // announce/<prefix><index>.mp3, such as before_2 and now_4.
        AppHelpers.playPrayerAnnouncement(context, "now_", 2, true);
        AppHelpers.playPrayerAnnouncement(context, "before_", 2, false);
        AppHelpers.playPrayerAnnouncement(context, "now_", 4, true);
        assertEquals(List.of("adhan/mishary.mp3", "announce/now_djoumah.mp3", "announce/before_2.mp3",
                "announce/now_4.mp3"), opened);
    }
}
