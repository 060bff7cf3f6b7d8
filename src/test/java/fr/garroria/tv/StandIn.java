package fr.garroria.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import app.prayer.AppHelpers;
import app.prayer.PrayerDataLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The TV's part in tests and in the start: the stand-in server of stubs/ on 127.0.0.1 (started
 * once per JVM), the preferences that point the app at it, installed apps and the media engine.
 */
final class StandIn {
    static final String KEY = "garroria-stand-in-key";
    static final String[] APPS = {"com.google.android.youtube.tv", "net.mbc.shahidTV", "org.example.replay", "org.example.meteo"};
    private static String base;

    private StandIn() {
    }

    /** Base address of the running stand-in, e.g. http://127.0.0.1:40123. */
    static synchronized String base() throws IOException {
        if (base == null) {
            Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/StandInServer.java", "0").redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            base = "http://" + line.substring("listening ".length());
        }
        return base;
    }

    /** Points api_url, screen_url, update_url and api_key at the stand-in, installs the apps and the media engine. */
    static Context tv() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        String b = base();
        AppHelpers.getPrefs(context).edit()
                .putString("api_url", b + "/v2/mosques")
                .putString("screen_url", b + "/RunGarroria/newScreen/index.html?number=1")
                .putString("update_url", b + "/update.json")
                .putString("api_key", KEY)
                .commit();
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        for (String app : APPS) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = app;
            info.applicationInfo.nonLocalizedLabel = app.substring(app.lastIndexOf('.') + 1);
            pm.installPackage(info);
            ComponentName main = new ComponentName(app, app + ".Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
            pm.addIntentFilterForActivity(main, filter);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        return context;
    }

    /** Runs the main looper until the condition holds, while the app's background threads work. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Fetches the mosque data through the app's own refresh and waits for it to be stored. */
    static void refresh() throws InterruptedException {
        PrayerDataLoader.refresh(RuntimeEnvironment.getApplication(), true, null);
        until(() -> !PrayerDataLoader.loading);
    }
}
