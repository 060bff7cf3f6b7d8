/*
 * Update helpers sharing a single-thread executor for network and file work and a main-looper
 * handler for UI posts. checkForUpdate runs at most once per six hours unless forced.
 * readCachedUpdate turns the cached manifest into an UpdateInfo when its versionCode exceeds 3.
 * downloadAndInstall checks that the app may install packages and only then queues UpdateTask kind
 * 2. openConnection, downloadTo and sha256Hex do the I/O.
 */
package app.prayer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Mise à jour automatique : manifeste JSON, téléchargement, empreinte SHA-256.
 */
public abstract class UpdateHelper {

    /**
     * A single thread runs tasks one at a time in submission order, so a check and a download
     * never overlap.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Téléchargement déjà lancé. */
    public static boolean installing;

    /**
     * Any missing field, parse error or versionCode of 3 or less yields null; versionName and
     * sha256 are optional and become empty strings when absent, but url is required.
     */
    public static UpdateInfo readCachedUpdate(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("afnon", Context.MODE_PRIVATE);
            String json = prefs.getString("update_json", "");
            if (json.isEmpty()) {
                return null;
            }
            JSONObject obj = new JSONObject(json);
            int code = obj.getInt("versionCode");
            // Codes up to 3 mean no update, e.g. 3 gives null and 4 gives an UpdateInfo.
            if (code <= 3) {
                return null;
            }
            String url = obj.getString("url");
            String name = obj.optString("versionName");
            String sha2 = obj.optString("sha256");
            return new UpdateInfo(name, url, sha2);
        } catch (Exception ignored) {
            return null;
        }
    }

    public static void checkForUpdate(PrayerActivity activity, boolean force, Runnable done) {
        Context app = activity.getApplicationContext();
        SharedPreferences prefs = AppHelpers.getPrefs(app);
        long last = prefs.getLong("update_at", 0);
        // Skips the check when the last one was less than 21 600 000 ms (six hours) ago; the
        // second condition makes a stored time in the future, e.g. after a clock change, count as
        // stale.
        if (!force && System.currentTimeMillis() - last < 21_600_000L
                && System.currentTimeMillis() >= last) {
            // done is still posted when the check is skipped.
            mainHandler.post(done);
            return;
        }
        executor.execute(new UpdateTask(app, done, 4));
    }

    public static void downloadTo(String url, File out) throws IOException {
        HttpURLConnection con = openConnection(url);
        try (InputStream in = con.getInputStream();
             FileOutputStream fos = new FileOutputStream(out)) {
            // Copies in 64 KiB chunks until read returns -1; the connection is closed in finally
            // even when reading or writing fails.
            byte[] buf = new byte[65_536];
            int n;
            while ((n = in.read(buf)) > 0) {
                fos.write(buf, 0, n);
            }
        } finally {
            con.disconnect();
        }
    }

    public static void downloadAndInstall(Context context, UpdateInfo update) {
        Context app = context.getApplicationContext();
        // Without install permission, a message task is posted and the system screen for this
        // package opens; nothing is downloaded and installing is left untouched.
        if (!app.getPackageManager().canRequestPackageInstalls()) {
            mainHandler.post(new UpdateTask(app,
                    "Autorisez Garroria TV à installer des applis, puis relancez la mise à jour", 3));
            // Écran système d'autorisation des sources inconnues.
            try {
                context.startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + app.getPackageName()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (RuntimeException ignored) {
                // Fallback to the general security settings when the per-package screen cannot be
                // started.
                context.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            return;
        }
        // installing is set on the calling thread before the task is queued, so repeated calls
        // return early while it is true.
        if (installing) {
            return;
        }
        installing = true;
        String newVersionName = update.version;
        String progress = "Téléchargement de la version " + newVersionName + "…";
        // The progress message is posted before the download task is queued on the executor.
        mainHandler.post(new UpdateTask(app, progress, 3));
        executor.execute(new UpdateTask(app, update, 2));
    }

    public static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(15_000);
        con.setReadTimeout(60_000);
        con.setRequestProperty("User-Agent", "GarroriaTV/1.2");
        con.setUseCaches(false);
        // getResponseCode sends the request; any status other than 200, e.g. 206 or 404, closes
        // the connection and throws IOException with text like HTTP 404.
        int code = con.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            con.disconnect();
            throw new IOException("HTTP " + code);
        }
        return con;
    }

    public static String sha256Hex(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            // The file is read in 64 KiB chunks into the digest; the stream is closed by
            // try-with-resources even on failure.
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
        }
        StringBuilder sb = new StringBuilder();
        byte[] digest = md.digest();
        int digestLength = digest.length;
        for (int i = 0; i < digestLength; i++) {
            // Each byte becomes two lowercase hex digits, with negative bytes formatted as
            // unsigned (for example -1 gives ff), so the result is 64 characters long.
            sb.append(String.format("%02x", digest[i]));
        }
        return sb.toString();
    }
}
