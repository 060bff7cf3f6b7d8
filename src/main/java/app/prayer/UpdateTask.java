package app.prayer;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.provider.Settings;
import android.widget.Toast;

import fr.garroria.tv.Updater$Result;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Service tasks chosen by kind: 0 runs a test value on the overlay worker, 1 pushes the TCL key
 * behaviours, 2 downloads and installs an update, 3 shows a message, anything else checks the
 * update manifest. target and arg must match the types each case casts to.
 */
public final class UpdateTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object arg;

    /**
     * The arguments come as target, arg, kind, unlike the order of the fields.
     */
    public UpdateTask(Object target, Object arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                PrayerOverlay worker = (PrayerOverlay) this.target;
                String test = (String) this.arg;
                Date now = new Date();
                // The times are built for the current instant, so nextPrayerIndex is the prayer
                // after now.
                PrayerTimes times = new PrayerTimes(worker.activity, now);
                // "overlay" shows the reminder card over other apps, "adhan" and "dua" open the
                // call screen for the next prayer; any other value does nothing.
                if ("overlay".equals(test)) {
                    worker.show(times, now);
                } else if ("adhan".equals(test)) {
                    worker.launchNowScreen(times.nextPrayerIndex, times.nextPrayerTime, false);
                } else if ("dua".equals(test)) {
                    worker.launchNowScreen(times.nextPrayerIndex, times.nextPrayerTime, true);
                }
                return;
            }
            case 1: {
                ContentResolver resolver = (ContentResolver) this.target;
                JSONObject behaviours = (JSONObject) this.arg;
                // Each key code is its own global setting; an empty value clears a shortcut that
                // is no longer mapped. Needs WRITE_SECURE_SETTINGS, granted by adb only.
                try {
                    Iterator<String> keys = behaviours.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Settings.Global.putString(resolver, key, behaviours.optString(key));
                    }
                } catch (SecurityException ignored) {
                }
                return;
            }
            case 2: {
                Context app = (Context) this.target;
                UpdateInfo update = (UpdateInfo) this.arg;
                try {
                    // Every update uses this one fixed path in the cache directory.
                    File apk = new File(app.getCacheDir(), "update.apk");
                    UpdateHelper.downloadTo(update.url, apk);
                    // sha256 is optional in the manifest; an empty one skips the check.
                    if (!update.sha256.isEmpty()
                            && !UpdateHelper.sha256Hex(apk).equalsIgnoreCase(update.sha256)) {
                        // A Toast goes through the main thread, so the message is posted to
                        // mainHandler. The return below still runs the finally block, so
                        // installing is reset.
                        UpdateHelper.mainHandler.post(new UpdateTask(app,
                                "Mise à jour refusée : fichier téléchargé altéré (SHA-256)", 3));
                        return;
                    }
                    PackageInstaller installer = app.getPackageManager().getPackageInstaller();
                    // MODE_FULL_INSTALL means the written APK is the whole package.
                    int sessionId = installer.createSession(new PackageInstaller.SessionParams(
                            PackageInstaller.SessionParams.MODE_FULL_INSTALL));
                    try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                        try (InputStream in = new FileInputStream(apk);
                             OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
                            byte[] buf = new byte[65_536];
                            int n;
                            // read returns -1 at end of file, which ends the copy.
                            while ((n = in.read(buf)) > 0) {
                                out.write(buf, 0, n);
                            }
                            // fsync runs before the stream closes, so every byte is on disk before
                            // commit.
                            session.fsync(out);
                        }
                        // Mutable so the installer can add the status, its message and the
                        // confirmation intent that Updater$Result reads.
                        PendingIntent result = PendingIntent.getBroadcast(app, sessionId,
                                new Intent(app, Updater$Result.class),
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                        // commit returns at once. The outcome arrives later through
                        // Updater$Result.
                        session.commit(result.getIntentSender());
                    }
                } catch (Exception e) {
                    // If getMessage() is null, the text ends with "null".
                    UpdateHelper.mainHandler.post(new UpdateTask(app,
                            "Échec de la mise à jour : " + e.getMessage(), 3));
                } finally {
                    // Cleared whatever happened, so a refused or failed install can be retried.
                    UpdateHelper.installing = false;
                }
                return;
            }
            case 3: {
                Context context = (Context) this.target;
                // The application context, because the caller may be a receiver or a task.
                Toast.makeText(context.getApplicationContext(), (String) this.arg,
                        Toast.LENGTH_LONG).show();
                return;
            }
            default: {
                Context app = (Context) this.target;
                Runnable done = (Runnable) this.arg;
                try {
                    SharedPreferences prefs = AppHelpers.getPrefs(app);
                    // A stored update_url replaces the built-in manifest address.
                    String url = prefs.getString("update_url",
                            "https://tvlauncher.example/garroria-tv/update.json");
                    HttpURLConnection con = UpdateHelper.openConnection(url);
                    String body;
                    try (InputStream in = con.getInputStream()) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            bytes.write(buf, 0, n);
                        }
                        // The body is decoded as UTF-8, whatever charset the server declares.
                        body = bytes.toString(StandardCharsets.UTF_8.name());
                    } finally {
                        con.disconnect();
                    }
                    // update_at is written only after a successful fetch, so a failed check is
                    // tried again on the next resume.
                    prefs.edit().putString("update_json", body)
                            .putLong("update_at", System.currentTimeMillis()).apply();
                } catch (IOException ignored) {
                } finally {
                    // The callback always runs, so the screens refresh their update rows.
                    UpdateHelper.mainHandler.post(done);
                }
                return;
            }
        }
    }
}
