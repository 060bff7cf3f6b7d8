/*
 * Checks the radio through the static RadioPlayer: starting from the home pill or from intent
 * extras, showing the station on the screen-off activity, restarting after the stream ends or
 * fails, pausing for audio focus, and turning FFT captures into bar levels. Each test starts
 * RadioPlayer and then calls playsLive, which idles the main looper and checks the player's data
 * source, its playing flag and state 2. RadioPlayer keeps its player, state, levels and listeners
 * in static fields, so tearDown stops it and clears the listeners after every test. The released
 * helper waits until a player's shadow reaches END, which is how a stop or restart is observed.
 */
package fr.garroria.tv;

import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.prayer.AppHelpers;
import app.prayer.RadioPlayer;
import app.prayer.RadioStation;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

/** Job 9, the radio: the stand-in media engine gives every stream 2 s, so it ends after 2 s. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // StandIn.tv() gives the context that preferences and intents use in every test.
        context = StandIn.tv();
    }

    @After
    public void tearDown() {
        // The static player would otherwise keep running into the next test, and listeners left
        // behind by old activities would still be called.
        RadioPlayer.stop();
        RadioPlayer.listeners.clear();
    }

    @Test
    public void homePillPanelPlaysTheStationAndStops() {
        AppHelpers.getPrefs(context).edit().putBoolean("radio_pill", true).commit();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Index 7 of navButtons is the radio pill, shown because radio_pill is set.
        View pill = home.navButtons[7];
        StandIn.press(home, KEYCODE_DPAD_UP);
        // An update pill may sit first in the top row; if UP landed on it, one RIGHT moves on to
        // the radio pill.
        if (!pill.isFocused()) {
            StandIn.press(home, KEYCODE_DPAD_RIGHT); // past the update pill
        }
        assertTrue(pill.isFocused());
        // The first press opens the radio panel with focus on its listen button; the second starts
        // the stream.
        StandIn.press(home, KEYCODE_DPAD_CENTER);
        assertTrue(home.listenButton.isFocused());
        StandIn.press(home, KEYCODE_DPAD_CENTER);

        // With no station stored, the stream played is the cairo station's.
        playsLive("cairo");
        assertEquals("En direct", home.radioLabel.getText().toString());
        assertEquals("Holy Quran Radio · En direct", home.stationNameText.getText().toString());
        assertEquals("Arrêter", home.listenLabel.getText().toString());

        // Kept before stopping, because the stop replaces or clears the static player.
        MediaPlayer stream = RadioPlayer.player;
        StandIn.press(home, KEYCODE_DPAD_CENTER);
        assertFalse(RadioPlayer.playing);
        released(stream);
        assertEquals("Radio", home.radioLabel.getText().toString());
        assertEquals("Holy Quran Radio · Arrêtée", home.stationNameText.getText().toString());
    }

    @Test
    public void stationExtraPlaysItAndScreenOffShowsItUntilTheRadioStops() {
        // The station extra picks shabab and stores it, while test=radio starts playing at once.
        Intent intent = new Intent(context, MainActivity.class).putExtra("station", "shabab").putExtra("test", "radio");
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        playsLive("shabab");
        assertEquals("shabab", AppHelpers.getPrefs(context).getString("station", null));

        ScreenOffActivity off = Robolectric.buildActivity(ScreenOffActivity.class,
                new Intent(context, ScreenOffActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
        // The screen-off activity lists the playing station's name before its own message.
        assertTrue(text(off.getWindow().getDecorView()).startsWith("Shabab FM Quran\nÉcran éteint"));
        assertFalse(off.isFinishing());
        // Stopping the radio finishes the screen-off activity, which then has nothing left to
        // show.
        RadioPlayer.stop();
        assertTrue(off.isFinishing());
    }

    @Test
    public void endOrErrorOfTheStreamRestartsIt() {
        RadioPlayer.start(context);
        MediaPlayer first = playsLive("cairo");
        // The player shadow gives each stream 2 s, so 2100 ms lets it complete; the completion
        // moves RadioPlayer to state 3 and releases the player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(3, RadioPlayer.state);
        released(first);
        // The restart comes within 3 s and uses a new MediaPlayer rather than the released one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        MediaPlayer second = playsLive("cairo");
        assertNotSame(first, second);

        // A server-died error takes the same path as an end of stream: state 3, release, then a
        // new player.
        shadowOf(second).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertEquals(3, RadioPlayer.state);
        released(second);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotSame(second, playsLive("cairo"));
    }

    @Test
    public void adhanPausesTheRadioAndItsEndResumesIt() {
        RadioPlayer.start(context);
        MediaPlayer stream = playsLive("cairo");
        // The listener is taken from the last focus request, which RadioPlayer made when it
        // started.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(context.getSystemService(AudioManager.class))
                .getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
        // A transient loss, as when the adhan takes focus, releases the stream and moves to state
        // 4.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(4, RadioPlayer.state);
        released(stream);
        // Regaining focus starts a fresh stream of the same station.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        playsLive("cairo");

        // With radio_resume false, regaining focus leaves the radio stopped at state 0.
        AppHelpers.getPrefs(context).edit().putBoolean("radio_resume", false).commit();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(RadioPlayer.playing);
        assertEquals(0, RadioPlayer.state);
    }

    @Test
    @Config(shadows = TvVisualizer.class)
    public void equalizerFollowsTheFftOfTheStream() {
        RadioPlayer.start(context);
        playsLive("cairo");
        // Robolectric's Visualizer has no capture range, so the TvVisualizer shadow set in @Config
        // supplies it.
        ShadowVisualizer visualizer = shadowOf(RadioPlayer.visualizer);
        // A one-slot array lets the anonymous source read whichever frame the test assigns next.
        byte[][] frame = {new byte[0]};
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                // Copies only the frame's 42 bytes; the rest of the fft buffer is left as it was.
                System.arraycopy(frame[0], 0, fft, 0, frame[0].length);
                return 0;
            }
        });
        // Bin 1 (lowest band) loud, bin 20 (highest band) below the floor of 8.
        frame[0] = new byte[42];
        // In the Visualizer FFT layout, bin k has its real part at 2k and its imaginary part at
        // 2k+1, so bin 1 is (60, 80) with magnitude 100 and bin 20 is (4, 0) with magnitude 4.
        frame[0][2] = 60;
        frame[0][3] = 80;
        frame[0][40] = 4;
        visualizer.triggerDataCapture();
        // The loudest band reads 1, so levels are scaled against the loudest bin of the frame.
        assertEquals(1f, RadioPlayer.levels[0], 0.001f);
        assertEquals(0f, RadioPlayer.levels[1], 0.001f);
        assertTrue(RadioPlayer.levels[4] > 0f && RadioPlayer.levels[4] < 0.1f);
        // Silence: the bars fall back slowly.
        frame[0] = new byte[42];
        visualizer.triggerDataCapture();
        // With a silent frame the first bar decays toward zero instead of dropping at once, so
        // after one capture it lies between 0.5 and 1.
        assertTrue(RadioPlayer.levels[0] > 0.5f && RadioPlayer.levels[0] < 1f);
        RadioPlayer.stop();
        // Stopping the radio sets the levels back to zero.
        assertEquals(0f, RadioPlayer.levels[0], 0f);
    }

    /** The TV's capture range, which Robolectric's Visualizer leaves out. */
    @Implements(Visualizer.class)
    public static class TvVisualizer extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            // Minimum and maximum capture sizes in bytes, as Visualizer.getCaptureSizeRange
            // reports them.
            return new int[]{128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            // Visualizer capture rates are in millihertz, so this allows 20 captures per second.
            return 20_000;
        }
    }

    /** Runs the main looper and checks that the station's stream plays, live. */
    private static MediaPlayer playsLive(String station) {
        // Runs whatever the start posted, such as preparing and starting the player, before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer player = RadioPlayer.player;
        String url = null;
        for (RadioStation s : RadioPlayer.stations) {
            // Keeps the url of the last station with this id; if none matches, url stays null and
            // the data source check fails.
            url = s.id.equals(station) ? s.url : url;
        }
        assertEquals(DataSource.toDataSource(url), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertEquals(2, RadioPlayer.state);
        return player;
    }

    private static void released(MediaPlayer player) {
        try {
            // StandIn.until waits for the condition to hold, so a release that finishes a little
            // later is still seen.
            StandIn.until(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.END);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Joins the text of every TextView under the view, depth-first in child order, with no
     * separator.
     */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
