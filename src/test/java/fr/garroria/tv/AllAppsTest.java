/*
 * Drives AllAppsActivity with D-pad key events: launching from the grid, rearranging favourites
 * through the long-OK menu, and opening the day screen from the countdown tile. Started activities
 * are taken from the application shadow's queue, so each started() call consumes one. Grid and
 * menu contents are read as the last text in each tile. The favourites order is saved in the
 * "favourites" pref, which the home tiles follow after a pause and resume.
 */
package fr.garroria.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;

import app.prayer.AppHelpers;
import app.prayer.FocusFrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 5: the grid of all apps, launching, the favourites menu and the countdown tile. */
@RunWith(RobolectricTestRunner.class)
public class AllAppsTest {
    private static final int OK = KeyEvent.KEYCODE_DPAD_CENTER;

    @Test
    public void gridLaunchesAppsAndLongOkArrangesTheFavouritesShownOnHome() throws Exception {
        ActivityController<MainActivity> homeController = HomeTest.home(Intent.CATEGORY_LEANBACK_LAUNCHER, null);
        MainActivity home = homeController.get();
        // The grid is reached from home button 6, and the activity is then built from the intent
        // that OK produced.
        home.navButtons[6].requestFocus();
        StandIn.press(home, OK);
        AllAppsActivity apps = Robolectric.buildActivity(AllAppsActivity.class, started()).setup().get();
        // Installed favourites first, with their star, then the others by name.
        assertEquals(List.of("YouTube*", "Shahid*", "meteo", "replay"), grid(apps));
        assertEquals("4", apps.appCountView.getText().toString());
        assertEquals("YouTube", apps.titleView.getText().toString());
        assertEquals("Favori n\u00b0 1", apps.subtitleView.getText().toString());

        StandIn.press(apps, OK);
        // OK on the focused first tile starts its package.
        assertEquals("com.google.android.youtube.tv", started().getComponent().getPackageName());

        // Long OK on YouTube: it can only move back; the release opens nothing.
        longOk(apps);
        // The first favourite can only move back, so the menu offers that and Annuler.
        assertEquals(List.of("Reculer dans les favoris", "Annuler"), menu(apps));
        // Null shows that neither the long press nor its release started an activity.
        assertNull(started());
        // OK on the first entry swaps the first two favourites, so the focused app becomes
        // favourite number 2.
        StandIn.press(apps, OK);
        assertEquals(List.of("Shahid*", "YouTube*", "meteo", "replay"), grid(apps));
        assertEquals("Favori n\u00b0 2", apps.subtitleView.getText().toString());

        // Long OK on meteo: it can take a favourite's place; Down, OK puts it instead of YouTube.
        StandIn.press(apps, KeyEvent.KEYCODE_DPAD_RIGHT);
        longOk(apps);
        // The entries follow the saved order. The favourites that are not installed appear by
        // package name.
        assertEquals(List.of("Mettre dans les favoris \u00e0 la place de Shahid", "Mettre dans les favoris \u00e0 la place de YouTube",
                "Mettre dans les favoris \u00e0 la place de dev.ctv.tv", "Mettre dans les favoris \u00e0 la place de com.tcl.browser", "Annuler"), menu(apps));
        // Down then OK picks the second entry, so meteo takes that favourite's slot in the pref.
        StandIn.press(apps, KeyEvent.KEYCODE_DPAD_DOWN);
        StandIn.press(apps, OK);
        assertEquals("net.mbc.shahidTV,org.example.meteo,dev.ctv.tv,com.tcl.browser", AppHelpers.getPrefs(apps).getString("favourites", ""));
        // The displaced app loses its star and leaves the favourites group, now listed after
        // replay.
        assertEquals(List.of("Shahid*", "meteo*", "replay", "YouTube"), grid(apps));
        assertEquals("meteo", apps.titleView.getText().toString());

        // Back on home, the favourite tiles follow the saved list.
        homeController.pause().resume();
        // Resuming home rebuilds tiles 3 to 5 from the saved list.
        assertEquals(List.of("Shahid", "meteo", "replay"), List.of(label(home.navButtons[3]), label(home.navButtons[4]), label(home.navButtons[5])));
    }

    @Test
    public void countdownTileOpensTheDayScreen() throws Exception {
        StandIn.tv();
        StandIn.refresh();
        AllAppsActivity apps = Robolectric.buildActivity(AllAppsActivity.class).setup().get();
        String label = apps.countdownLabel.getText().toString();
        // The label names one of the day's prayers followed by "dans". The value is either minutes
        // or hours with two-digit minutes.
        assertEquals(label, true, label.matches("(Fadjr|Zohr|Djoumah|Assr|Maghrib|Icha) dans"));
        assertEquals(true, apps.countdownValue.getText().toString().matches("\\d+ min|\\d+ h \\d\\d"));
        // Up from the first column reaches Retour, Right the countdown tile.
        StandIn.press(apps, KeyEvent.KEYCODE_DPAD_UP);
        StandIn.press(apps, KeyEvent.KEYCODE_DPAD_RIGHT);
        StandIn.press(apps, OK);
        // OK on the countdown tile starts PrayerDayActivity.
        assertEquals(PrayerDayActivity.class.getName(), started().getComponent().getClassName());
        StandIn.press(apps, KeyEvent.KEYCODE_BACK);
        assertEquals(true, apps.isFinishing());
    }

    private static Intent started() {
        // Removes the intent from the queue and returns null when nothing was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** OK held as the remote does: a first repeat flagged as long press, a second repeat, the release. */
    private static void longOk(AllAppsActivity apps) {
        long t = SystemClock.uptimeMillis();
        // All events share the down time t. Repeat counts 0, 1 and 2 mimic the held key, and
        // FLAG_LONG_PRESS is set on the first repeat only.
        KeyEvent[] events = {new KeyEvent(t, t, KeyEvent.ACTION_DOWN, OK, 0),
                new KeyEvent(t, t + 500, KeyEvent.ACTION_DOWN, OK, 1, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_LONG_PRESS),
                new KeyEvent(t, t + 550, KeyEvent.ACTION_DOWN, OK, 2),
                new KeyEvent(t, t + 600, KeyEvent.ACTION_UP, OK, 0)};
        for (KeyEvent event : events) {
            // Focus is synced before each event so that the activity sees the tile focused after
            // the previous event.
            shadowOf(apps).setCurrentFocus(apps.getWindow().getDecorView().findFocus());
            apps.dispatchKeyEvent(event);
            // Idling runs work the activity posted while handling the key.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The app tiles' names in grid order, "*" after a favourite's star. */
    private static List<String> grid(AllAppsActivity apps) {
        List<String> names = new ArrayList<>();
        for (Object tile : apps.appTiles) {
            List<String> texts = StandIn.texts((View) tile);
            // The name is the last text in the tile, and the star is found by content description.
            names.add(texts.get(texts.size() - 1) + (hasStar((View) tile) ? "*" : ""));
        }
        return names;
    }

    private static boolean hasStar(View view) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches a content description containing "Favori", ignoring case.
        view.findViewsWithText(found, "Favori", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return !found.isEmpty();
    }

    private static List<String> menu(AllAppsActivity apps) {
        List<String> entries = new ArrayList<>();
        for (Object tile : apps.overlayTiles) {
            entries.add(label((FocusFrameLayout) tile));
        }
        return entries;
    }

    private static String label(View tile) {
        List<String> texts = StandIn.texts(tile);
        return texts.get(texts.size() - 1);
    }
}
