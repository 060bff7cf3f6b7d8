/*
 * Tests PrayerDayActivity: its six rows, the per-row adhan bell that OK toggles and saves as bell_
 * with the row index, the qibla card, and the room orientation panel that edits and saves
 * "facing". fromHome reuses HomeTest.home, presses OK on the first focused button and builds the
 * day screen from the intent home started, so the screen opens with the same intent home sends.
 * The orientation checks also open the panel from a second activity started with the "room" extra.
 */
package fr.garroria.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import app.prayer.AppHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 3: Horaires du jour, the adhan bells, the qibla card and the room orientation. */
@RunWith(RobolectricTestRunner.class)
public class PrayerDayTest {
    private static final int OK = KeyEvent.KEYCODE_DPAD_CENTER;

    /** "Horaires et Qibla" on home, then the day screen from the intent home started. */
    private static PrayerDayActivity fromHome() throws Exception {
        MainActivity home = HomeTest.home(Intent.CATEGORY_LEANBACK_LAUNCHER, null).get();
        // Home starts with focus on its first button, so OK here opens the day screen.
        StandIn.press(home, OK);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(PrayerDayActivity.class, started).setup().get();
    }

    @Test
    public void rowsShowTheDayAndOkTogglesThePrayersBell() throws Exception {
        PrayerDayActivity day = fromHome();
        boolean friday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY;
        String[] names = {"Fadjr", "Lever du soleil", friday ? "Djoumah" : "Zohr", "Assr", "Maghrib", "Icha"};
        String[] times = {"04:40", "05:30", friday ? "12:45" : "12:30", "17:05", "18:58", "20:25"};
        // Sunrise and Maghrib rows have no first-hour prefix, so their status is only the state.
        String[] firstHour = {"Subh Saadiq 04:05 \u00b7 ", "", "1re heure 12:14 \u00b7 ", "1re heure 16:51 \u00b7 ", "", "1re heure 20:15 \u00b7 "};
        int focused = -1;
        for (int i = 0; i < 6; i++) {
            assertTrue(day.prayerNameViews[i].getText().toString().startsWith(names[i] + "  "));
            assertEquals(times[i], day.prayerRemainingViews[i].getText().toString());
            String status = day.prayerTimeViews[i].getText().toString();
            // Pattern.quote matches the prefix literally, middle dot included; one of three states
            // must follow.
            assertTrue(status, status.matches(java.util.regex.Pattern.quote(firstHour[i]) + "(pass\u00e9|en cours|dans \\d.*)"));
            // Remembers which row holds focus for the bell presses below.
            focused = day.prayerButtons[i].isFocused() ? i : focused;
        }
        // Focus starts on the next prayer, which is always ahead.
        assertTrue(day.prayerTimeViews[focused].getText().toString().contains("dans "));

        SharedPreferences prefs = AppHelpers.getPrefs(day);
        StandIn.press(day, OK);
        // The read default is the opposite of the expected value, so the assertion passes only if
        // OK actually wrote the key.
        assertEquals(false, prefs.getBoolean("bell_" + focused, true));
        assertEquals("Adhan coup\u00e9", day.bellContainers[focused].getContentDescription());
        StandIn.press(day, OK);
        assertEquals(true, prefs.getBoolean("bell_" + focused, false));
        assertEquals("Adhan activ\u00e9", day.bellContainers[focused].getContentDescription());
        // Sunrise starts without adhan: Up to the first row, Down to sunrise, OK turns it on.
        for (int i = 0; i < focused; i++) {
            StandIn.press(day, KeyEvent.KEYCODE_DPAD_UP);
        }
        StandIn.press(day, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(day.prayerButtons[1].isFocused());
        assertEquals("Adhan coup\u00e9", day.bellContainers[1].getContentDescription());
        StandIn.press(day, OK);
        assertEquals(true, prefs.getBoolean("bell_1", false));
    }

    @Test
    public void qiblaCardAndOrientationPanel() throws Exception {
        PrayerDayActivity day = fromHome();
        // Saint-Pierre (La Réunion) to the Kaaba: 339°, to the north.
        assertEquals("339\u00b0", day.degreeText.getText().toString());
        assertEquals("Nord \u00b7 depuis Saint-Pierre", day.directionText.getText().toString());
        assertEquals("\u25b2 Nord", day.referenceText.getText().toString());
        assertEquals("R\u00e9gler l'orientation", day.orientationLabel.getText().toString());

        StandIn.press(day, KeyEvent.KEYCODE_DPAD_RIGHT);
        StandIn.press(day, OK);
        assertNotNull(day.orientationOverlay);
        assertTrue(StandIn.texts(day.orientationOverlay).contains("Orientation de la pi\u00e8ce"));
        // Traced steps: RIGHT adds 5° (5, 10). UP jumps to the next multiple of 45 (45, 90) and
        // DOWN to the previous one (45). LEFT subtracts 5 (40). DOWN from 40 gives 0, then wraps
        // to 315. UP from 315 wraps to 0, and LEFT from 0 wraps to 355.
        int r = KeyEvent.KEYCODE_DPAD_RIGHT, l = KeyEvent.KEYCODE_DPAD_LEFT, u = KeyEvent.KEYCODE_DPAD_UP, d = KeyEvent.KEYCODE_DPAD_DOWN;
        List<String> shown = new ArrayList<>();
        for (int key : new int[]{r, r, u, u, d, l, d, d, u, l}) {
            StandIn.press(day, key);
            // Everything up to the last space is stripped, leaving only the degree value.
            shown.add(day.orientationDegreeText.getText().toString().replaceAll(".* ", ""));
        }
        assertEquals(List.of("5\u00b0", "10\u00b0", "45\u00b0", "90\u00b0", "45\u00b0", "40\u00b0", "0\u00b0", "315\u00b0", "0\u00b0", "355\u00b0"), shown);
        StandIn.press(day, OK);
        assertNull(day.orientationOverlay);
        assertEquals(355, AppHelpers.getPrefs(day).getInt("facing", -1));
        // Once a facing is saved, the reference switches from north to the TV, and with facing 355
        // and qibla 339 the card says the qibla is ahead.
        assertEquals("\u25b2 TV", day.referenceText.getText().toString());
        assertEquals("La Qibla est devant vous", day.directionText.getText().toString());
        assertEquals("Vous faites face : Nord \u00b7 355\u00b0", day.hintText.getText().toString());
        assertEquals("Changer l'orientation", day.orientationLabel.getText().toString());

        // Retour leaves the saved angle as it was.
        StandIn.press(day, OK);
        StandIn.press(day, KeyEvent.KEYCODE_DPAD_RIGHT);
        StandIn.press(day, KeyEvent.KEYCODE_BACK);
        assertNull(day.orientationOverlay);
        assertEquals(355, AppHelpers.getPrefs(day).getInt("facing", -1));
        assertTrue(!day.isFinishing());

        // Settings' room row opens only the panel; OK saves and closes the screen.
        Intent room = new Intent(day, PrayerDayActivity.class).putExtra("room", true);
        // The "room" extra opens the panel straight away, without going through the rows.
        PrayerDayActivity roomDay = Robolectric.buildActivity(PrayerDayActivity.class, room).setup().get();
        assertNotNull(roomDay.orientationOverlay);
        // LEFT from the saved 355 gives 350, and OK saves it and finishes this activity.
        StandIn.press(roomDay, KeyEvent.KEYCODE_DPAD_LEFT);
        StandIn.press(roomDay, OK);
        // The saved value is read through the first screen's context.
        assertEquals(350, AppHelpers.getPrefs(day).getInt("facing", -1));
        assertTrue(roomDay.isFinishing());
    }
}
