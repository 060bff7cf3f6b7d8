/*
 * Tests the MainActivity home screen. It covers launching through manifest categories, the six
 * prayer rows and header lines, D-pad focus across the nav buttons, what OK starts, the "test"
 * extras that pin a Friday or a Ramadan day, the rebuild on a new HOME intent, and the
 * empty-favourites case. home resolves an activity from a category, builds it and lets the looper
 * run two seconds. ok focuses a button, presses centre and returns the next started intent, and
 * focused reports which nav button has focus. After each test forgetApps clears the static
 * AppRegistry cache.
 */
package fr.garroria.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import app.prayer.AppHelpers;
import app.prayer.AppRegistry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 1: the home screen, its D-pad rules and what OK opens. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** Resolves the category through the manifest, as the launcher does, and starts that activity. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> home(String category, String test) throws Exception {
        Context context = StandIn.tv();
        StandIn.refresh();
        // The static app cache is cleared so the registry reads the installed apps again rather
        // than what an earlier test left.
        AppRegistry.cachedPackages = null;
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(category).setPackage(context.getPackageName());
        // With flags 0 the package manager picks the activity whose manifest filter carries this
        // category; its class is then set on the intent so the built activity is exactly that one.
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // Only testExtrasAndHomeKeyRebuild passes a value here ("friday"); the others pass null
        // and add no extra.
        if (test != null) {
            intent.putExtra("test", test);
        }
        // The class comes from the resolved name, and asSubclass throws ClassCastException if the
        // manifest names something that is not an Activity; the cast on return assumes it is
        // MainActivity.
        ActivityController<?> home = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup();
        // Two seconds of looper time let work posted during setup run before any assertion reads
        // the views.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        return (ActivityController<MainActivity>) home;
    }

    @Test
    public void launcherOpensHomeWithTheMosqueDay() throws Exception {
        MainActivity home = home(Intent.CATEGORY_LEANBACK_LAUNCHER, null).get();
        Intent homeKey = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(home.getPackageName());
        // The HOME category must resolve to MainActivity too, so the home key and the leanback
        // launcher open the same screen.
        assertEquals(MainActivity.class.getName(), home.getPackageManager().resolveActivity(homeKey, 0).activityInfo.name);

        // On a Friday the third row becomes Djoumah, with the mosque time 12:45 instead of Zohr's
        // 12:30.
        boolean friday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY;
        String[] names = {"Fadjr", "Lever du soleil", friday ? "Djoumah" : "Zohr", "Assr", "Maghrib", "Icha"};
        String[] starts = {"04:05", "05:30", "12:14", "16:51", "18:55", "20:15"};
        // Sunrise has no mosque time, so its row shows an em dash.
        String[] mosque = {"04:40", "\u2014", friday ? "12:45" : "12:30", "17:05", "18:58", "20:25"};
        for (int i = 0; i < 6; i++) {
            assertEquals(names[i], home.prayerNameViews[i].getText().toString());
            assertEquals(starts[i], home.prayerTimeViews[i].getText().toString());
            assertEquals(mosque[i], home.prayerTimeValues[i].getText().toString());
        }
        // The next prayer is the first mosque time still ahead, else tomorrow's Fadjr.
        String now = new SimpleDateFormat("HH:mm", Locale.FRANCE).format(new Date());
        int next = 0;
        // The loop walks from Icha down to Fadjr and skips sunrise, so the last hit is the
        // earliest mosque time after now. Zero-padded HH:mm strings compare in time order. At
        // 13:00, Icha, Maghrib and Assr are later and 12:30 is not, so next ends at 3 (Assr
        // 17:05). If none is later, next stays 0, tomorrow's Fadjr.
        for (int i : new int[]{5, 4, 3, 2, 0}) {
            next = mosque[i].compareTo(now) > 0 ? i : next;
        }
        assertEquals("Prochaine pri\u00e8re : " + names[next] + " \u00e0 " + mosque[next], home.nextPrayerText.getText().toString());
        // The greedy .* removes everything up to the last " · ", leaving the place name.
        assertEquals("Saint-Pierre", home.hijriText.getText().toString().replaceAll(".* \u00b7 ", ""));

        List<String> texts = StandIn.texts(home.getWindow().getDecorView());
        // containsAll checks that each text is present, not where it appears or in what order.
        assertTrue(texts.toString(), texts.containsAll(List.of("YouTube", "Shahid", "meteo", "Toutes\n4 applis", "FAVORIS")));
        assertEquals("Cours d'arabe pour les enfants le samedi \u00e0 14h00      \u2726      Collecte pour la r\u00e9novation de la salle d'ablutions"
                + "      \u2726      Qu'Allah accepte vos pri\u00e8res.      \u2726      Merci de garer vos v\u00e9hicules sur le parking municipal.",
                home.tickerText.getText().toString());
        // Focus starts on the first button.
        assertTrue(home.navButtons[0].isFocused());
    }

    @Test
    public void dpadMovesAsDispatchKeyEventSaysAndOkOpensTheButton() throws Exception {
        MainActivity home = home(Intent.CATEGORY_LEANBACK_LAUNCHER, null).get();
        // The update pill shows once the manifest is cached; the radio pill (off) and the TV
        // inputs (none on this TV) stay hidden and are skipped.
        StandIn.until(() -> home.navButtons[10].getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.navButtons[7].getVisibility());
        assertEquals(View.GONE, home.navButtons[9].getVisibility());
        int u = KeyEvent.KEYCODE_DPAD_UP, d = KeyEvent.KEYCODE_DPAD_DOWN, l = KeyEvent.KEYCODE_DPAD_LEFT, r = KeyEvent.KEYCODE_DPAD_RIGHT;
        // Each key's focus result is recorded. For example, UP from 0 goes to 10, RIGHT from 10
        // goes to 8 past the hidden 7, and RIGHT at 2 stays at 2. Hidden buttons 7 and 9 never
        // appear in the path, and BACK from 3 returns to 0.
        int[] keys = {u, r, r, r, r, d, u, d, l, u, d, l, l, l, r, u, l, r, KeyEvent.KEYCODE_BACK};
        List<Integer> path = new ArrayList<>();
        for (int key : keys) {
            StandIn.press(home, key);
            path.add(focused(home));
        }
        assertEquals(List.of(10, 8, 1, 2, 2, 6, 2, 6, 5, 1, 5, 4, 3, 0, 3, 10, 0, 3, 0), path);

        Application app = RuntimeEnvironment.getApplication();
        // Drains the started-activity queue so that each ok call below reads only what its own OK
        // press started.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drop what the start queued
        }
        assertEquals(PrayerDayActivity.class.getName(), ok(home, 0).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), ok(home, 2).getComponent().getClassName());
        assertEquals(AllAppsActivity.class.getName(), ok(home, 6).getComponent().getClassName());
        assertEquals(RunsalahActivity.class.getName(), ok(home, 8).getComponent().getClassName());
        // Button 5 is a favourite tile: it starts another package's activity rather than one of
        // this app's screens.
        assertEquals("org.example.meteo", ok(home, 5).getComponent().getPackageName());
    }

    @Test
    public void testExtrasAndHomeKeyRebuild() throws Exception {
        // HOME category with the "friday" extra, which pins the day to a Friday at 10:30.
        ActivityController<MainActivity> controller = home(Intent.CATEGORY_HOME, "friday");
        MainActivity home = controller.get();
        // Friday 10:30: the next prayer is the Djoumah at the mosque's 12:45.
        assertEquals("DJOUMOU'A", home.headerView.getText().toString());
        assertEquals("Prochaine pri\u00e8re : Djoumah \u00e0 12:45", home.nextPrayerText.getText().toString());
        assertEquals("12:45", home.prayerTimeValues[2].getText().toString());
        // From 10:30 to the 12:45 Djoumah is 2 h 15.
        assertEquals("2 h 15", home.countdownView.getText().toString());
        // The footer depends on whether the pinned day is in Ramadan, so the expectation is read
        // from prayerTimes.
        assertEquals(home.prayerTimes.isRamadan ? "Fin du sahour 04:40" : "Sourate Al-Kahf aujourd'hui", home.footerView.getText().toString());

        // HOME again after a setting of the screen changed (singleTask: pause, new intent, resume)
        // rebuilds it: the radio pill now shows and joins the top row.
        AppHelpers.getPrefs(home).edit().putBoolean("radio_pill", true).commit();
        // pause, newIntent and resume reproduce how a singleTask activity receives a second HOME
        // intent.
        controller.pause().newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, home.navButtons[7].getVisibility());
        assertEquals("Radio", home.radioLabel.getText().toString());
        assertTrue(home.navButtons[0].isFocused());
        StandIn.until(() -> home.navButtons[10].getVisibility() == View.VISIBLE);
        // UP from the first button reaches the top row and RIGHT now lands on 7, which the earlier
        // path skipped while it was hidden.
        StandIn.press(home, KeyEvent.KEYCODE_DPAD_UP);
        StandIn.press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(7, focused(home));

        // The ramadan extra: 15 Ramadhân at 16:30, the sahour notice and the two badges.
        controller.pause().newIntent(new Intent(Intent.ACTION_MAIN).putExtra("test", "ramadan")).resume();
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertTrue(home.hijriText.getText().toString().startsWith("15 Ramadh\u00e2n "));
        assertEquals("Fin du sahour 04:40", home.footerView.getText().toString());
        // At the pinned 16:30 the next mosque time is Assr at 17:05.
        assertEquals("Prochaine pri\u00e8re : Assr \u00e0 17:05", home.nextPrayerText.getText().toString());
        // The Fadjr and Maghrib cards gain SAHOUR and IFTAR badges before their names.
        assertEquals(List.of("SAHOUR", "Fadjr", "04:05"), StandIn.texts(home.prayerCards[0]));
        assertEquals(List.of("IFTAR", "Maghrib", "18:55"), StandIn.texts(home.prayerCards[4]));
    }

    /**
     * Robolectric restarts the uptime clock for every test, which the app's 2 s cache of the
     * launchable apps cannot tell from a moment ago: each test starts from the installed apps.
     */
    @After
    public void forgetApps() {
        AppRegistry.cachedPackages = null;
    }

    @Test
    public void aTvWithFewAppsShowsEmptyFavouriteTiles() throws Exception {
        // No launchable app: three empty tiles, which open nothing.
        Context tv = StandIn.tv();
        // Removes each app's ".Main" activity from the shadow package manager, leaving nothing
        // launchable.
        for (String app : StandIn.APPS) {
            shadowOf(tv.getPackageManager()).removeActivity(new ComponentName(app, app + ".Main"));
        }
        // The cache is cleared after the removals, so the home reads the emptied package list.
        forgetApps();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Buttons 3 to 5 are the favourite tiles; with no apps, each label is an empty string.
        assertEquals(List.of("", "", ""), List.of(label(home, 3), label(home, 4), label(home, 5)));
        assertTrue(StandIn.texts(home.getWindow().getDecorView()).contains("Toutes\n0 applis"));
        // OK on an empty tile starts nothing, so no intent is queued.
        assertNull(ok(home, 3));
    }

    /**
     * The label is the last text found under the button.
     */
    private static String label(MainActivity home, int button) {
        List<String> texts = StandIn.texts(home.navButtons[button]);
        return texts.get(texts.size() - 1);
    }

    /**
     * Focus is set directly, so OK acts on this button whatever the D-pad state was; returns null
     * when nothing started.
     */
    private static Intent ok(MainActivity home, int button) {
        home.navButtons[button].requestFocus();
        StandIn.press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Returns -1 when no nav button has focus.
     */
    private static int focused(MainActivity home) {
        for (int i = 0; i < home.navButtons.length; i++) {
            if (home.navButtons[i].isFocused()) {
                return i;
            }
        }
        return -1;
    }
}
