package fr.garroria.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.prayer.AppHelpers;
import app.prayer.UpdateHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowToast;

/** Job 15: the update check on home's resume, the pill, the download, its SHA-256 and PackageInstaller. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Test
    public void homeCachesTheManifestShowsThePillAndOkInstalls() throws Exception {
        Application tv = (Application) StandIn.tv();
        // Install permission is granted first, so OK goes on to the download. Without it the pill
        // opens the unknown-sources settings, as the second test shows.
        shadowOf(tv.getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity home = home();
        // The check stores the fetched manifest under update_json, and its versionName is "1.3".
        assertTrue(AppHelpers.getPrefs(tv).getString("update_json", "").contains("\"1.3\""));
        // Up from the first button reaches the pill, OK installs.
        StandIn.press(home, KeyEvent.KEYCODE_DPAD_UP);
        StandIn.press(home, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Téléchargement de la version 1.3…", ShadowToast.getTextOfLatestToast());
        StandIn.until(() -> !UpdateHelper.installing);
        PackageInstaller installer = tv.getPackageManager().getPackageInstaller();
        // Exactly one session shows that the downloaded APK passed its hash check and was written
        // to PackageInstaller.
        assertEquals(1, installer.getAllSessions().size());
        // The installer's answer reaches Updater$Result.
        ((ShadowPackageInstaller) shadowOf(installer)).setSessionFails(installer.getAllSessions().get(0).getSessionId());
        StandIn.until(() -> ShadowToast.getTextOfLatestToast().startsWith("Mise à jour refusée : "));
    }

    @Test
    public void aWrongSha256OrNoPermissionStopsTheInstall() throws Exception {
        Application tv = (Application) StandIn.tv();
        // Checked a moment ago, so home keeps this cached manifest whose SHA-256 is wrong.
        AppHelpers.getPrefs(tv).edit().putLong("update_at", System.currentTimeMillis()).putString("update_json", "{\"versionCode\":4,\"versionName\":\"1.3\",\"url\":\""
                + StandIn.base() + "/garroria-tv.apk\",\"sha256\":\"" + "0".repeat(64) + "\"}").commit();
        MainActivity home = home();
        View pill = pill(home.getWindow().getDecorView());
        // This first click comes before any permission, so nothing downloads. The user gets a
        // toast and the settings screen instead.
        pill.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Autorisez Garroria TV à installer des applis"));
        // The settings intent is started from the application context, so it is recorded on the
        // application's shadow.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(tv).getNextStartedActivity().getAction());

        shadowOf(tv.getPackageManager()).setCanRequestPackageInstalls(true);
        pill.performClick();
        StandIn.until(() -> !UpdateHelper.installing);
        StandIn.until(() -> ShadowToast.getTextOfLatestToast().startsWith("Mise à jour refusée : fichier téléchargé altéré"));
        // No session is left, so the tampered file never reached PackageInstaller.
        assertTrue(tv.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void updaterResultAsksTheUserOrReportsARefusal() throws Exception {
        Application tv = (Application) StandIn.tv();
        // Stands for the installer's confirmation screen. A pending-user-action status must start
        // exactly this intent.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        tv.sendBroadcast(new Intent(tv, Updater$Result.class).putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        StandIn.until(() -> shadowOf(tv).peekNextStartedActivity() != null);
        assertEquals(confirm.getAction(), shadowOf(tv).getNextStartedActivity().getAction());
        // The status message from the installer is appended to the refusal toast.
        tv.sendBroadcast(new Intent(tv, Updater$Result.class).putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE_ABORTED).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "annulée"));
        StandIn.until(() -> "Mise à jour refusée : annulée".equals(ShadowToast.getTextOfLatestToast()));
        tv.sendBroadcast(new Intent(tv, Updater$Result.class).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        shadowOf(Looper.getMainLooper()).idle();
        // STATUS_SUCCESS adds no toast, so only the earlier "annulée" toast has been shown.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /** Home as the launcher starts it, once its update check has answered and the pill shows. */
    private static MainActivity home() throws InterruptedException {
        MainActivity home = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
        // If the pill never appears, StandIn.until fails after 20 seconds.
        StandIn.until(() -> pill(home.getWindow().getDecorView()) != null);
        return home;
    }

    private static View pill(View view) {
        // The pill is the parent of the TextView with this exact text. A hidden parent gives null,
        // so home() keeps waiting. The search is depth-first and returns the first match.
        if (view instanceof TextView && "Mise à jour 1.3".equals(((TextView) view).getText().toString())) {
            View parent = (View) view.getParent();
            return parent.isShown() ? parent : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = pill(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
