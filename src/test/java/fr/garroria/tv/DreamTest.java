/*
 * Drives AfnonDream as a Robolectric service on the main looper's virtual clock and checks what
 * the dream shows and when it changes. The first test turns the adhan off and reads the clock,
 * date and next-prayer views. It then advances the looper to see the content move only after about
 * a minute, and starts and stops RadioPlayer to see the bottom row appear and hide. The second
 * test stores mosque data whose Icha falls in the current minute and expects the dream to stop
 * itself within two seconds.
 */
package fr.garroria.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import app.prayer.AppHelpers;
import app.prayer.RadioPlayer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 10: the screensaver. The app's packages are instrumented so that their
 * System.currentTimeMillis (the minute between moves) follows the looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.prayer", "fr.garroria.tv"})
public class DreamTest {

    @Test
    public void showsTheDayAndNextPrayerMovesAndShowsTheRadio() throws Exception {
        Context tv = StandIn.tv();
        // No adhan: no prayer ends this dream, whatever the time of day; the radio does not dim it.
        AppHelpers.getPrefs(tv).edit().putBoolean("adhan", false).putInt("radio_dark", -1).commit();
        // The minute is sampled before the dream is built, so the clock check below can accept
        // either side of a minute that turns over during setup.
        String before = new SimpleDateFormat("HH:mm").format(new Date());
        AfnonDream dream = Robolectric.buildService(AfnonDream.class).create().get();
        StandIn.dream(dream);
        String clock = dream.clockView.getText().toString();
        assertTrue(clock, clock.equals(before) || clock.equals(new SimpleDateFormat("HH:mm").format(new Date())));
        // The date line is a word, " · ", a one- or two-digit day, then a word starting with a
        // capital.
        assertTrue(dream.subtitleView.getText().toString().matches("\\p{L}+ · \\d{1,2} \\p{Lu}.+"));
        assertTrue(dream.prayerView.getText().toString().matches("(Fadjr|Zohr|Djoumah|Assr|Maghrib|Icha) \\d\\d:\\d\\d"));
        assertTrue(dream.nextPrayerView.getText().toString().startsWith("dans "));
        assertEquals(View.GONE, dream.bottomRow.getVisibility());

        float x = dream.contentLayout.getTranslationX();
        // 59 seconds must leave the translation as it was, and 4 more (63 s in all) must have
        // changed it, so the move lands between those two marks.
        shadowOf(Looper.getMainLooper()).idleFor(59, TimeUnit.SECONDS);
        assertEquals(x, dream.contentLayout.getTranslationX(), 0f);
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        assertNotEquals(x, dream.contentLayout.getTranslationX(), 0f);
        // The move changes position only; with radio_dark at -1 the content keeps full opacity.
        assertEquals(1f, dream.contentLayout.getAlpha(), 0f);

        try {
            RadioPlayer.start(tv);
            // Three seconds give the dream time to notice the radio and show its row.
            shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
            assertEquals(View.VISIBLE, dream.bottomRow.getVisibility());
            // The row must begin with the title of the station at the saved index, then " · ".
            String station = RadioPlayer.stations[RadioPlayer.savedStationIndex(tv)].title;
            assertTrue(dream.radioView.getText().toString().startsWith(station + " · "));
        } finally {
            // The radio is stopped in a finally block, so the static player is stopped even when
            // an assertion above fails.
            RadioPlayer.stop();
        }
        // One second after the stop, the row must be hidden again.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, dream.bottomRow.getVisibility());
    }

    @Test
    public void aDuePrayerEndsTheDream() throws Exception {
        Context tv = StandIn.tv();
        // The mosque's Icha is this very minute, so its adhan is due (Fadjr 5 s on, should
        // midnight pass meanwhile).
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
        long now = System.currentTimeMillis();
        // Icha is written at the current minute and Fadjr five seconds later, both as HH:mm
        // strings inside m_json; m_at is set at the same time.
        AppHelpers.getPrefs(tv).edit().putString("m_json", "{\"prayer_times\":{\"icha\":\"" + hm.format(new Date(now))
                + "\",\"fadjr\":\"" + hm.format(new Date(now + 5000)) + "\"}}").putLong("m_at", System.nanoTime()).commit();
        AfnonDream dream = Robolectric.buildService(AfnonDream.class).create().get();
        StandIn.dream(dream);
        // dreaming is a static flag: true once the dream is attached, and it must be false two
        // seconds later, with the service stopping itself.
        assertTrue(AfnonDream.dreaming);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertFalse(AfnonDream.dreaming);
        assertTrue(shadowOf(dream).isStoppedBySelf());
    }
}
