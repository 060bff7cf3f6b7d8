package fr.garroria.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * Starts the app as the TV does, for the README's start command (the test run leaves it out:
 * its name does not end in Test). -Dtv.start names the component (default: the launcher
 * intent's activity), -Dtv.extras gives string extras ("test=friday,station=cairo"),
 * -Dtv.seconds how long the main looper runs, -Dtv.shot where the screenshot goes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartTv {

    @Test
    public void start() throws Exception {
        Context context = StandIn.tv();
        // The refresh runs before any component is built, so the screen reads mosque data that has
        // already been stored instead of starting from an empty store.
        StandIn.refresh();
        String start = System.getProperty("tv.start", "");
        Intent intent;
        if (start.isEmpty()) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(context.getPackageName());
            ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
            intent = launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        } else {
            // A name with a leading dot gets the package prepended, so ".MainActivity" becomes
            // fr.garroria.tv.MainActivity. A full class name is used as given.
            intent = new Intent().setClassName(context, (start.startsWith(".") ? context.getPackageName() : "") + start);
        }
        // An unset property splits into one empty string, which has no '=' and adds nothing. Each
        // pair is split at its first '=', so "a=b=c" gives key a and value "b=c".
        for (String extra : System.getProperty("tv.extras", "").split(",")) {
            if (extra.contains("=")) {
                intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
            }
        }
        View screen;
        // The class must be loadable on the test classpath. Whether it is an Activity decides
        // which branch builds it.
        Class<?> component = Class.forName(intent.getComponent().getClassName());
        if (Activity.class.isAssignableFrom(component)) {
            // setup() takes the activity through create, start and resume and makes it visible
            // before the looper runs.
            Activity activity = Robolectric.buildActivity(component.asSubclass(Activity.class), intent).setup().get();
            run();
            screen = activity.getWindow().getDecorView();
        } else {
            // A service: the accessibility service is connected, the dream attached and started.
            android.app.Service service = Robolectric.buildService(component.asSubclass(android.app.Service.class), intent).create().get();
            if (service instanceof RemoteKeys) {
                ((RemoteKeys) service).onServiceConnected();
            }
            if (service instanceof AfnonDream) {
                StandIn.dream((AfnonDream) service);
            }
            run();
            // Only a dream has a window to capture. Any other service leaves screen null, so
            // nothing is printed or drawn.
            screen = service instanceof AfnonDream ? ((AfnonDream) service).getWindow().getDecorView() : null;
        }
        if (screen != null) {
            for (String text : StandIn.texts(screen)) {
                if (!text.isEmpty()) {
                    System.out.println(text);
                }
            }
            // The decor is measured and laid out at a fixed 1080p, so the bitmap below and the
            // view have the same size.
            screen.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 1920, 1080);
            Bitmap bitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            String shot = System.getProperty("tv.shot", "target/screen.png");
            try (FileOutputStream out = new FileOutputStream(shot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + shot);
        }
    }

    /** Runs the main looper for tv.seconds, second by second, letting the app's threads work. */
    private static void run() throws InterruptedException {
        // With the default of 3, the looper clock moves three seconds in 1-second steps. The 100
        // ms real sleep after each step gives background threads time to post their results.
        int seconds = Integer.parseInt(System.getProperty("tv.seconds", "3"));
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            Thread.sleep(100);
        }
    }
}
