/*
 * Tests how PrayerDataLoader and PrayerTimes turn stored preferences into what the day screen
 * shows. It covers a refresh storing mosque data, the status line for each kind of fetch failure,
 * the offline calculator when the mosque gives no times, current and next prayer with Friday's
 * Djoumah, the Hijri date with an offset and moon sightings, and the parsers for times and screen
 * addresses. store writes a body as a fetch would, at builds local dates with zeroed seconds, and
 * assertNear allows two minutes either way.
 */
package fr.garroria.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import app.prayer.AppHelpers;
import app.prayer.PrayerDataLoader;
import app.prayer.PrayerTimes;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 12 (mosque data) and 13 (offline prayer times), and the rules of PrayerTimes they feed. */
@RunWith(RobolectricTestRunner.class)
public class PrayerDataTest {
    /**
     * Starts at the current time and is pre-incremented on each store, so each m_at written
     * differs from the one before.
     */
    private static long stamp = System.currentTimeMillis();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void refreshStoresTheMosqueAndTheDayScreenShowsIt() throws Exception {
        StandIn.tv();
        StandIn.refresh();
        PrayerDayActivity day = start();
        // Assr: 17:05 at the mosque (API), 16:51 its start (the screen's salahTime).
        assertEquals("17:05", day.prayerRemainingViews[3].getText().toString());
        assertTrue(day.prayerTimeViews[3].getText().toString().startsWith("1re heure 16:51 · "));
        assertTrue(day.footerView.getText().toString().startsWith("Mis à jour "));
    }

    @Test
    public void fetchErrorsShowTheirMessages() throws Exception {
        StandIn.tv();
        // A key the server rejects. Statuses are checked by prefix because text after "Mis à jour
        // " varies.
        AppHelpers.getPrefs(context).edit().putString("api_key", "not-a-listed-key").commit();
        StandIn.refresh();
        assertStatus("Clé API refusée · Mis à jour ");

        // With a valid key again, an unknown mosque id gives its own message.
        AppHelpers.getPrefs(context).edit().putString("api_key", StandIn.KEY).putInt("mosque_id", 99).commit();
        StandIn.refresh();
        assertStatus("Mosquée 99 inconnue ou désactivée");

        // A port that was just freed, so connections to it are refused.
        String closed = "http://127.0.0.1:" + closedPort();
        AppHelpers.getPrefs(context).edit().putInt("mosque_id", 32)
                .putString("screen_url", closed + "/RunGarroria/newScreen/index.html").commit();
        StandIn.refresh();
        // Only the screen is unreachable here; the API still answers, so an update time follows.
        assertStatus("Écran RunGarroria injoignable · Mis à jour ");

        // With the API unreachable as well, the message has no update time.
        AppHelpers.getPrefs(context).edit().putString("api_url", closed + "/v2/mosques").commit();
        StandIn.refresh();
        assertStatus("API Runsalah injoignable");
    }

    @Test
    public void withoutMosqueTimesTheCalculatorGivesThem() {
        // The mosque answered without prayer times and there is no screen: the day screen says so.
        store("m_json", "{\"name\": \"Mosquée du Caire\", \"latitude\": 30.0444, \"longitude\": 31.2357}");
        assertEquals("Horaires calculés (hors ligne)", start().footerView.getText().toString());
        // Maghrib at the mosque's coordinates, else at the default position (Saint-Pierre).
        assertNear("2025-03-20T16:06:31Z", new PrayerTimes(context, at(2025, 3, 20, 12, 0)).prayerTimes[4]);
        // A null latitude makes the calculator use the default position, so the expected time
        // changes.
        store("m_json", "{\"name\": \"Mosquée\", \"latitude\": null}");
        assertNear("2024-12-13T14:55:04Z", new PrayerTimes(context, at(2024, 12, 13, 12, 0)).prayerTimes[4]);
    }

    @Test
    public void nextAndCurrentPrayerAndFridayDjoumah() {
        // Keys are used as spelled here, including djoumanh_1 and magreb.
        store("m_json", "{\"name\": \"M\", \"prayer_times\": {\"fadjr\": \"04:40\", \"zohr\": \"12:30\","
                + " \"djoumanh_1\": \"12:45\", \"assr\": \"17:05\", \"magreb\": \"18:58\", \"icha\": \"20:25\"}}");
        // Sunrise comes from s_salah, not from the mosque body.
        store("s_salah", "{\"sunrise\": \"05:30\"}");
        // Thursday 2 January 2025: {hour, minute, current, next, next hour, next minute}.
        int[][] cases = {{3, 0, -1, 0, 4, 40}, {6, 0, -1, 2, 12, 30}, {12, 30, 2, 3, 17, 5}, {19, 0, 4, 5, 20, 25}};
        for (int[] c : cases) {
            PrayerTimes times = new PrayerTimes(context, at(2025, 1, 2, c[0], c[1]));
            String at = c[0] + ":" + c[1];
            assertEquals(at, c[2], times.currentIndex);
            assertEquals(at, c[3], times.nextPrayerIndex);
            // The message is the time string; the expected Date comes from the at helper with zero
            // seconds.
            assertEquals(at, at(2025, 1, 2, c[4], c[5]), times.nextPrayerTime);
        }
        // After Icha the next prayer is tomorrow's Fadjr.
        PrayerTimes night = new PrayerTimes(context, at(2025, 1, 2, 21, 0));
        assertEquals(5, night.currentIndex);
        assertEquals(at(2025, 1, 3, 4, 40), night.nextPrayerTime);
        // Friday: Djoumah (djoumanh_1) replaces Zohr.
        PrayerTimes friday = new PrayerTimes(context, at(2025, 1, 3, 12, 0));
        assertTrue(friday.isFriday);
        assertEquals(at(2025, 1, 3, 12, 45), friday.nextPrayerTime);
        assertFalse(new PrayerTimes(context, at(2025, 1, 2, 12, 0)).isFriday);
    }

    @Test
    public void hijriDateFromUmmAlQuraOffsetAndMoonSightings() {
        // Umm al-Qura: 1 March 2025 is 1 Ramadan 1446 (month 8 counted from 0).
        assertHijri(at(2025, 3, 1, 12, 0), 1, 8, true);
        // An offset of -1 moves the date back a day, into the previous month (7) on its 29th day.
        AppHelpers.getPrefs(context).edit().putInt("hijri_offset", -1).commit();
        assertHijri(at(2025, 3, 1, 12, 0), 29, 7, false);
        // The offset is reset so that the sightings below are tested on their own.
        AppHelpers.getPrefs(context).edit().putInt("hijri_offset", 0).commit();
        // lune.php: Ramadan seen from 2 March, so 1 March is still 30 Cha'bane, and 5 March is 4 Ramadan.
        store("s_lune", "[{\"month\": 8, \"years\": 1446, \"date\": \"2025-01-31\"},"
                + " {\"month\": 9, \"years\": 1446, \"date\": \"2025-03-02\"}]");
        assertHijri(at(2025, 3, 1, 12, 0), 30, 7, false);
        assertHijri(at(2025, 3, 5, 12, 0), 4, 8, true);
    }

    @Test
    public void timeAndScreenAddressParsing() {
        // Minutes since midnight: 05:10 gives 5 × 60 + 10 = 310 and 23:59 gives 1439. "h" or "H"
        // may separate, leading space and seconds are ignored, and an hour of 24, a minute of 60,
        // a one-digit minute, words or an empty string give -1.
        String[][] times = {{"05:10", "310"}, {"5:10", "310"}, {"05h10", "310"}, {" 05H10", "310"}, {"05:10:00", "310"},
                {"23:59", "1439"}, {"24:00", "-1"}, {"12:60", "-1"}, {"5:1", "-1"}, {"midi", "-1"}, {"", "-1"}};
        for (String[] t : times) {
            assertEquals(t[0], Integer.parseInt(t[1]), PrayerDataLoader.parseTimeMinutes(t[0]));
        }
        assertEquals(-1, PrayerDataLoader.parseTimeMinutes(null));
        // A page path is replaced by /RunGarroria/api/ on the same host and port, and a missing
        // scheme becomes http. A path ending in api, in either case, is kept with a trailing slash
        // and its query dropped. Blank or null input gives null.
        String[][] urls = {
                {"http://mosque.example:25786/RunGarroria/newScreen/index.html?number=1", "http://mosque.example:25786/RunGarroria/api/"},
                {"ecran.example/RunMasdjid/index.html", "http://ecran.example/RunGarroria/api/"},
                {"https://ecran.example/x/api", "https://ecran.example/x/api/"},
                {"https://ecran.example/x/API/?a=1", "https://ecran.example/x/API/"},
                {" ecran.example:8080// ", "http://ecran.example:8080/RunGarroria/api/"}};
        for (String[] u : urls) {
            assertEquals(u[0], u[1], PrayerDataLoader.normalizeBaseUrl(u[0]));
        }
        assertNull(PrayerDataLoader.normalizeBaseUrl(" "));
        assertNull(PrayerDataLoader.normalizeBaseUrl(null));
    }

    private PrayerDayActivity start() {
        return Robolectric.buildActivity(PrayerDayActivity.class, new Intent(context, PrayerDayActivity.class)).setup().get();
    }

    /** Checks the day screen's status line; a refresh its first tick may start is let finish. */
    private void assertStatus(String prefix) throws InterruptedException {
        // The status is read straight after the screen starts, before any refresh it triggers can
        // change it.
        String status = start().footerView.getText().toString();
        StandIn.until(() -> !PrayerDataLoader.loading);
        assertTrue(status, status.startsWith(prefix));
    }

    /** Stores a fetched body as the fetch does: with today's m_day and a new m_at, so no refresh starts. */
    private void store(String key, String json) {
        // An empty screen_url leaves no screen to fetch, and m_day is today's date as yyyy-MM-dd.
        AppHelpers.getPrefs(context).edit().putString(key, json).putString("screen_url", "")
                .putString("m_day", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()))
                .putLong("m_at", ++stamp).commit();
    }

    private void assertHijri(Date date, int day, int month, boolean ramadan) {
        PrayerTimes times = new PrayerTimes(context, date);
        assertEquals(date + " day", day, times.hijriDay);
        assertEquals(date + " month", month, times.hijriMonth);
        assertEquals(ramadan, times.isRamadan);
    }

    private static void assertNear(String expected, Date got) {
        // 120000 ms is two minutes on either side of the expected instant.
        assertTrue(got.toInstant() + " vs " + expected, Math.abs(got.getTime() - Instant.parse(expected).toEpochMilli()) <= 120000L);
    }

    private static Date at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear zeroes the seconds and milliseconds, so dates compare exactly with nextPrayerTime;
        // Calendar months count from 0, hence month - 1.
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        return c.getTime();
    }

    private static int closedPort() throws Exception {
        // Port 0 asks the system for a free port; the socket closes on return, leaving nothing
        // listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
