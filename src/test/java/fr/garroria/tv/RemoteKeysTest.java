/*
 * Tests the RemoteKeys accessibility service: remote keys mapped to apps or screens, keys passed
 * through, and windows of one app redirected to another. Each test turns off the adhan, the
 * announcement and the reminder in the preferences before connect, so the service's prayer loop
 * starts no screen, and every started activity comes from a key or a redirect. The service reads
 * the key map and the redirects on onServiceConnected, so a test that changes the map calls it
 * again before pressing.
 */
package fr.garroria.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import app.prayer.AppHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 11: the accessibility service's key shortcuts and app redirects. */
@RunWith(RobolectricTestRunner.class)
public class RemoteKeysTest {

    @Test
    public void keysLaunchTheirAppsAndScreensAndOthersPassThrough() throws Exception {
        Context tv = StandIn.tv();
        // Nothing of the prayer loop may start a screen meanwhile.
        AppHelpers.getPrefs(tv).edit().putBoolean("adhan", false).putBoolean("announce", false).putInt("remind", 0).commit();
        RemoteKeys keys = connect();
        // The default map: BUTTON_3 is YouTube.
        assertEquals("com.google.android.youtube.tv", launched(keys, KeyEvent.KEYCODE_BUTTON_3).getComponent().getPackageName());
        // Raw key codes with no constant used here still map to the app's own screens.
        assertEquals(AllAppsActivity.class.getName(), launched(keys, 284).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), launched(keys, 83).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), launched(keys, 176).getComponent().getClassName());
        // An unmapped key returns false, so the system passes it on to the app in front.
        assertFalse(keys.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP)));

        // A stored map replaces the defaults; names and codes both work; an app that is not
        // installed passes its key through; a cancelled press launches nothing.
        AppHelpers.getPrefs(tv).edit().putString("keys", "PROG_RED=org.example.replay,184=org.example.absent").commit();
        // Reloads the map, which is read at connection.
        keys.onServiceConnected();
        assertEquals("org.example.replay", launched(keys, KeyEvent.KEYCODE_PROG_RED).getComponent().getPackageName());
        // BUTTON_3 is not in the stored map, so the defaults are gone and it passes through.
        assertFalse(keys.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_3)));
        assertFalse(keys.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 184)));
        // The up is consumed but, being cancelled, launches nothing, as the following null check
        // shows.
        assertTrue(keys.onKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PROG_RED), KeyEvent.FLAG_CANCELED)));
        assertNull(shadowOf(keys).getNextStartedActivity());
    }

    @Test
    public void redirectsSendAnAppsActivityToAnother() throws Exception {
        Context tv = StandIn.tv();
        AppHelpers.getPrefs(tv).edit().putBoolean("adhan", false).putBoolean("announce", false).putInt("remind", 0)
                .putString("redirects", "org.example.meteo=org.example.replay").commit();
        RemoteKeys keys = connect();
        // A dialog's window, or another app's, is left alone.
        keys.onAccessibilityEvent(window("org.example.meteo", "android.app.AlertDialog"));
        keys.onAccessibilityEvent(window("org.example.replay", "org.example.replay.Main"));
        assertNull(shadowOf(keys).getNextStartedActivity());
        keys.onAccessibilityEvent(window("org.example.meteo", "org.example.meteo.Main"));
        // The redirect starts two activities, first the target package's, then the app's
        // MainActivity.
        assertEquals("org.example.replay", shadowOf(keys).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(MainActivity.class.getName(), shadowOf(keys).getNextStartedActivity().getComponent().getClassName());
    }

    private static RemoteKeys connect() {
        RemoteKeys keys = Robolectric.buildService(RemoteKeys.class).create().get();
        keys.onServiceConnected();
        return keys;
    }

    /** Presses the key as the remote does; the down is consumed and launches nothing, the up launches. */
    private static Intent launched(RemoteKeys keys, int keyCode) {
        // The down must be consumed, or the app in front would see half a press.
        assertTrue(keys.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        assertNull(shadowOf(keys).getNextStartedActivity());
        assertTrue(keys.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode)));
        return shadowOf(keys).getNextStartedActivity();
    }

    private static AccessibilityEvent window(String pkg, String cls) {
        // A window-state change is the event type the redirects react to.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(cls);
        return event;
    }
}
