/*
 * Drives the prayer loop end to end under Robolectric by shifting the default time zone so the
 * local time is about 12:00, then storing the mosque's day in the preferences with Assr at a
 * chosen time. Each test first calls mosqueWithAssrAt, then connects the RemoteKeys worker or
 * builds the screens directly, and advances the main looper's clock to run later turns of the 15 s
 * loop. Media players are collected through the create listener, and each one's data source is
 * reduced to an asset offset, so playing can say which asset sounds. The restoreZone hook puts the
 * real zone back after each test.
 */
package fr.garroria.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import app.prayer.AppHelpers;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

/**
 * Jobs 2, 6 and 7, run by the 15 s loop of the RemoteKeys worker: the prayer-soon reminder (and the
 * test=reminder extra), the adhan screen and the spoken announcement.
 */
@RunWith(RobolectricTestRunner.class)
public class PrayerLoopTest {
    /**
     * Captured when the test instance is built, before any test changes the default zone, so
     * restoreZone can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Filled by the ShadowMediaPlayer create listener with every player created during the test,
     * in order; a test clears it to ignore earlier sounds.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private Application app;

    /**
     * A zone where it is now 12:00 (and some seconds), so the times below never cross midnight;
     * the mosque's data as the stand-in gives it, with Assr at the given time, fetched just now.
     */
    private void mosqueWithAssrAt(String assr) throws IOException {
        // The offset is 720 minutes minus the UTC minutes of the day, so local time lands on
        // 12:mm: at 09:30 UTC (570 min) it is +150 min, and at 15:00 UTC (900 min) it is -180 min,
        // giving 12:00 either way.
        TimeZone.setDefault(new SimpleTimeZone((int) (720 - System.currentTimeMillis() / 60000 % 1440) * 60000, "noon"));
        app = (Application) StandIn.tv();
        // Registered before any player exists, so sounds started by screens or by the worker are
        // all captured.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Asset players are opened from file descriptors, which have no comparable identity;
        // turning each into "@offset" lets playing(String) match it against the offset of an asset
        // opened with openFd.
        DataSource.setFileDescriptorTransform((fd, offset) -> "@" + offset);
        // m_day is today's date in the shifted zone and m_at is now, so the loop takes these times
        // as current and fresh.
        AppHelpers.getPrefs(app).edit()
                .putString("m_json", "{\"id\": 32, \"name\": \"Mosquée Centrale de Saint-Pierre\", \"city\": {\"name\": \"Saint-Pierre\"},"
                        + " \"latitude\": -21.339696, \"longitude\": 55.474952, \"prayer_times\": {\"fadjr\": \"05:00\","
                        + " \"zohr\": \"11:00\", \"assr\": \"" + assr + "\", \"magreb\": \"18:00\", \"icha\": \"19:30\"}}")
                .putString("m_day", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()))
                .putLong("m_at", System.currentTimeMillis())
                .commit();
    }

    /**
     * TimeZone.setDefault is JVM-wide, so without this the noon zone would leak into later tests.
     */
    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void homeScreenShowsPanelAndSaysBefore() throws IOException {
        // With Assr at 12:10 and the clock at 12:00 plus some seconds, the prayer is just under 10
        // minutes away.
        mosqueWithAssrAt("12:10");
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        connectWorker();
        // The panel and the voice appear on the first turn of the loop that connectWorker runs;
        // index 3 in before_3 is Assr, as in the prayer extra of duePrayerOpensAdhanThenDua.
        assertTrue(texts(main).contains("LA PRIÈRE APPROCHE|Assr dans "));
        assertTrue(playing("announce/before_3.mp3"));

        // Focus starts on the panel's first button, so a centre press picks it and dismisses the
        // panel.
        StandIn.press(main, KeyEvent.KEYCODE_DPAD_CENTER);  // D'accord
        assertFalse(texts(main).contains("APPROCHE"));
        idle(Duration.ofSeconds(15));  // the next turn of the loop: once per prayer
        assertFalse(texts(main).contains("APPROCHE"));

        players.clear();
        // The test=reminder extra brings the panel and its voice back even though this prayer's
        // reminder was already dismissed; players is cleared first so only the replayed voice
        // counts.
        home.newIntent(new Intent(app, MainActivity.class).putExtra("test", "reminder"));
        idle(Duration.ofSeconds(1));
        assertTrue(texts(main).contains("LA PRIÈRE APPROCHE|Assr dans "));
        assertTrue(playing("announce/before_3.mp3"));
        // Moves focus to the panel's second button before pressing it.
        StandIn.press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        StandIn.press(main, KeyEvent.KEYCODE_DPAD_CENTER);  // Horaires du jour
        assertEquals(PrayerDayActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(texts(main).contains("APPROCHE"));
    }

    @Test
    public void otherAppsGetTheCardWithinRemindMinutes() throws IOException {
        mosqueWithAssrAt("12:10");
        // With the choreographer paused, the card's animation does not advance while the looper is
        // idled, so only the card's own 12 s timer removes it.
        ShadowChoreographer.setPaused(true);  // the card's 12 s bar takes its time
        // The home screen went behind another app.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        // Stopping MainActivity leaves no home screen in front, so the reminder must come as an
        // overlay; remind_voice false keeps it silent.
        AppHelpers.getPrefs(app).edit().putInt("remind", 5).putBoolean("remind_voice", false).commit();
        connectWorker();
        // Assr is about 10 minutes away, outside the 5-minute window, so no card is added.
        assertTrue(overlays().isEmpty());  // Assr is 10 min away

        // Raising the window to 15 minutes puts Assr inside it, so the next turn, 15 s later, adds
        // the card.
        AppHelpers.getPrefs(app).edit().putInt("remind", 15).commit();
        idle(Duration.ofSeconds(15));
        assertEquals(1, overlays().size());
        String card = texts(overlays().get(0));
        // The minutes are matched loosely with \d+ because the seconds past 12:00 vary between
        // runs.
        assertTrue(card, card.matches("LA PRIÈRE APPROCHE\\|Assr dans \\d+ minutes\\|À la mosquée à 12:10 · disparaît dans 12 s\\|"));
        assertFalse(players.stream().anyMatch(p -> shadowOf(p).getState() == State.STARTED));

        // After 12 s the card's timer has run out and the overlay is removed.
        idle(Duration.ofSeconds(12));
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void duePrayerOpensAdhanThenDua() throws IOException {
        // Assr at 12:00 is due at once, so the first turn of the loop starts the adhan screen.
        mosqueWithAssrAt("12:00");
        AppHelpers.getPrefs(app).edit().putString("voice", "mishary").commit();
        connectWorker();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(NowActivity.class.getName(), started.getComponent().getClassName());
        // Prayer index 3 is Assr, the same index that names before_3, now_3 and bell_3.
        assertEquals(3, started.getIntExtra("prayer", -1));
        // Formatted in the noon zone set above, so the time extra reads as 12:00 local.
        assertEquals("12:00", new SimpleDateFormat("HH:mm").format(new Date(started.getLongExtra("time", 0))));
        idle(Duration.ofSeconds(15));
        // A second turn of the loop within the same prayer starts nothing more.
        assertNull(shadowOf(app).getNextStartedActivity());  // once per prayer

        NowActivity now = Robolectric.buildActivity(NowActivity.class, started).setup().get();
        assertTrue(texts(now).contains("C'EST L'HEURE DE|Assr|12:00|Arrêter l'adhan|Fermer|Retour pour fermer · se ferme seul après l'adhan|"));
        assertTrue(playing("adhan/mishary.mp3"));
        // The player shadow runs each asset for 2 s, so 2 s of idling ends the adhan and the du'a
        // follows.
        idle(Duration.ofSeconds(2));  // the adhan ends
        assertTrue(texts(now).startsWith("DU'A APRÈS L'ADHAN|"));
        assertTrue(playing("dua/dua.mp3"));

        // The centre press on the first button stops the sound, and the label turns back to its
        // listen form; a second press starts the adhan again.
        StandIn.press(now, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(texts(now).contains("Écouter l'adhan"));
        assertTrue(playing().isEmpty());
        StandIn.press(now, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(texts(now).contains("Arrêter l'adhan"));
        assertTrue(playing("adhan/mishary.mp3"));
        // Moves to the second button, "Fermer".
        StandIn.press(now, KeyEvent.KEYCODE_DPAD_DOWN);
        StandIn.press(now, KeyEvent.KEYCODE_DPAD_CENTER);  // Fermer
        assertTrue(now.isFinishing());
    }

    @Test
    public void fadjrVoiceAndClosingByItself() throws IOException {
        mosqueWithAssrAt("12:00");
        // voice_fajr sets the voice used only for prayer 0, and dua false removes the du'a that
        // would follow.
        AppHelpers.getPrefs(app).edit().putString("voice_fajr", "alaqsa").putBoolean("dua", false).commit();
        NowActivity fadjr = screen(0);
        assertTrue(playing("adhan/alaqsa.mp3"));
        // With no du'a to play after it, the adhan's end finishes the screen.
        idle(Duration.ofSeconds(2));  // no du'a: the adhan's end closes it
        assertTrue(fadjr.isFinishing());

        // call_close of 2 keeps the screen open for 2 minutes: it stays at 119 s and closes at 120
        // s, while Assr uses the makkah voice when no voice is set.
        AppHelpers.getPrefs(app).edit().putInt("call_close", 2).commit();
        NowActivity assr = screen(3);
        assertTrue(playing("adhan/makkah.mp3"));
        assertTrue(texts(assr).contains("se ferme seul après 2 min|"));
        idle(Duration.ofSeconds(119));
        assertFalse(assr.isFinishing());
        idle(Duration.ofSeconds(1));
        assertTrue(assr.isFinishing());
    }

    @Test
    public void announcementWhenAdhanOff() throws IOException {
        mosqueWithAssrAt("12:00");
        // bell_3 false turns off the adhan for Assr, and announce false also silences the
        // announcement, so the first turn plays nothing.
        AppHelpers.getPrefs(app).edit().putBoolean("bell_3", false).putBoolean("announce", false).commit();
        connectWorker();
        assertTrue(playing().isEmpty());

        // The preference is read again on each turn, so the next one plays now_3 for Assr.
        AppHelpers.getPrefs(app).edit().putBoolean("announce", true).commit();
        idle(Duration.ofSeconds(15));
        assertTrue(playing("announce/now_3.mp3"));
        // The announcement is made once per prayer, and in place of the adhan screen none is
        // started.
        idle(Duration.ofSeconds(15));  // once per prayer
        assertTrue(playing().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The adhan screen as the worker starts it. */
    private NowActivity screen(int prayer) {
        // Time is now, so the screen shows the current time as the time of the prayer.
        Intent intent = new Intent(app, NowActivity.class).putExtra("prayer", prayer).putExtra("time", System.currentTimeMillis());
        return Robolectric.buildActivity(NowActivity.class, intent).setup().get();
    }

    /** The accessibility service as the system connects it; its worker's loop runs at once. */
    private void connectWorker() {
        // onServiceConnected is called directly, as the system would call it; the idle then runs
        // the loop's first turn.
        Robolectric.buildService(RemoteKeys.class).create().get().onServiceConnected();
        idle(Duration.ofSeconds(1));
    }

    private static void idle(Duration time) {
        // Advances the main looper's clock by the given time and runs every task due within it,
        // including the loop's delayed turns and media completions.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private List<DataSource> playing() {
        List<DataSource> sources = new ArrayList<>();
        for (MediaPlayer p : players) {
            // Only started players count; paused, stopped or released ones are left out.
            if (shadowOf(p).getState() == State.STARTED) {
                sources.add(shadowOf(p).getDataSource());
            }
        }
        return sources;
    }

    private boolean playing(String asset) throws IOException {
        // The descriptor is closed once its start offset is read; the offset alone identifies the
        // asset through the transform set in mosqueWithAssrAt.
        try (AssetFileDescriptor fd = app.getAssets().openFd(asset)) {
            return playing().contains(DataSource.toDataSource("@" + fd.getStartOffset()));
        }
    }

    /** The windows added above other apps. */
    private List<View> overlays() {
        List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews());
        // Keeps only the TYPE_APPLICATION_OVERLAY windows, so a dialog or another window of the
        // app is not taken for the card.
        views.removeIf(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type != WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        return views;
    }

    private static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts seen in a view, each followed by its separator. */
    private static String texts(View view) {
        StringBuilder all = new StringBuilder();
        for (String text : StandIn.texts(view)) {
            all.append(text).append("|");
        }
        return all.toString();
    }
}
