package fr.garroria.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.service.dreams.DreamService;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import app.prayer.AppHelpers;
import app.prayer.PrayerDataLoader;

import com.android.internal.policy.PhoneWindow;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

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
        // synchronized with the null check: one server per JVM, shared by every test class.
        if (base == null) {
            // Port "0" lets the OS choose; the bound port is read back from the server's first
            // line.
            Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/StandInServer.java", "0").redirectErrorStream(true).start();
            // The child server is killed when the JVM exits, not after each test.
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
        // commit writes synchronously, so the prefs hold before the caller builds any activity.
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
            // The label is the last dot segment, e.g. "org.example.meteo" is shown as "meteo".
            info.applicationInfo.nonLocalizedLabel = app.substring(app.lastIndexOf('.') + 1);
            pm.installPackage(info);
            ComponentName main = new ComponentName(app, app + ".Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
            // Both launcher categories, so the app finds these under either query.
            pm.addIntentFilterForActivity(main, filter);
        }
        // Every media source reports a 2000 ms duration and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        return context;
    }

    /** Runs the main looper until the condition holds, while the app's background threads work. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // 20 s of wall-clock time; past it the test fails with an AssertionError.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            // idle runs only main-looper tasks; the sleep gives background threads time to post
            // theirs.
            Thread.sleep(20);
        }
    }

    /**
     * Presses a key on an activity, down then up, as the remote does; the focused view is reported
     * as the activity's current focus, which Robolectric leaves to the host.
     */
    static void press(Activity activity, int keyCode) {
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // Focus is set again before the up, because the down can move it.
            shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
            activity.dispatchKeyEvent(new KeyEvent(action, keyCode));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Gives the dream the window the system gives it, then attaches and starts it. */
    static void dream(DreamService dream) {
        PhoneWindow window = new PhoneWindow(dream);
        window.setWindowManager(dream.getSystemService(WindowManager.class), null, "dream", true);
        // The dream's getWindow() returns this field, which StartTv reads to draw the dream.
        ReflectionHelpers.setField(dream, "mWindow", window);
        window.getWindowManager().addView(window.getDecorView(), window.getAttributes());
        dream.onAttachedToWindow();
        dream.onDreamingStarted();
    }

    /** The texts a user sees in a view: every visible TextView, in drawing order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE hides all of its children too, even visible ones.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                // TextView subclasses such as buttons count as well.
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }

    /** Fetches the mosque data through the app's own refresh and waits for it to be stored. */
    static void refresh() throws InterruptedException {
        PrayerDataLoader.refresh(RuntimeEnvironment.getApplication(), true, null);
        // Returns only once the loader's loading flag has dropped.
        until(() -> !PrayerDataLoader.loading);
    }
}
