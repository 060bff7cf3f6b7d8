/*
 * Runs as an accessibility service that turns remote-control keys into app launches and sends the
 * windows of chosen packages to other apps. onServiceConnected must run first: it fills
 * keyPackageMap from the "keys" preference or defaultKeyMappings, writes a key table to a global
 * setting on devices with a certain system feature, decides whether the service filters key
 * events, and starts a fresh PrayerOverlay in the static worker. onKeyEvent then checks keys
 * against keyPackageMap and a fixed set of built-in keys, while onAccessibilityEvent reads the
 * "redirects" preference on each event. The static instance and worker are cleared in onDestroy.
 */
package fr.garroria.tv;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import app.prayer.AppHelpers;
import app.prayer.AppRegistry;
import app.prayer.PrayerOverlay;
import app.prayer.RadioPlayer;
import app.prayer.UpdateTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteKeys extends AccessibilityService {

    public static RemoteKeys instance;
    /**
     * Maps Integer key codes to package names; it is filled only in onServiceConnected, so it
     * stays empty until the service connects and is cleared and rebuilt on each reconnect.
     */
    public final HashMap keyPackageMap = new HashMap();

    public static PrayerOverlay worker;

    @Override
    public final void onInterrupt() {
    }

    @Override
    public final void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        // Only events of type 32 are handled; a null package or class name also ends the handler.
        if (accessibilityEvent.getEventType() == 32) {
            final CharSequence packageName = accessibilityEvent.getPackageName();
            final CharSequence className = accessibilityEvent.getClassName();
            if (packageName == null || className == null) {
                return;
            }
            final String charSequence = packageName.toString();
            // The preference is a comma list of source=target package pairs, read anew on each
            // event. Entries with no '=' or with '=' first are skipped, both sides are trimmed and
            // the first match wins, so "a.b = c.d" sends windows of a.b to c.d. An empty
            // preference splits into one empty entry that never matches.
            final String[] split = getSharedPreferences("afnon", 0).getString("redirects", "").split(",");
            int length = split.length;
            String redirectTarget = null;
            int i = 0;
            while (true) {
                if (i >= length) {
                    break;
                }
                String str = split[i];
                int indexOf = str.indexOf('=');
                if (indexOf > 0 && str.substring(0, indexOf).trim().equals(charSequence)) {
                    final int beginIndex = indexOf + 1;
                    redirectTarget = str.substring(beginIndex).trim();
                    break;
                }
                i++;
            }
            if (redirectTarget != null) {
                // Only redirect when the window is a real activity of that package
                try {
                    getPackageManager().getActivityInfo(new ComponentName(packageName.toString(), className.toString()), 0);
                } catch (PackageManager.NameNotFoundException unused) {
                    return;
                }
                // A leanback launch intent is preferred, with the normal launcher intent as
                // fallback; a target with neither is ignored.
                Intent launchIntentForPackage = getPackageManager().getLeanbackLaunchIntentForPackage(redirectTarget);
                if (launchIntentForPackage == null) {
                    launchIntentForPackage = getPackageManager().getLaunchIntentForPackage(redirectTarget);
                }
                if (launchIntentForPackage == null) {
                    return;
                }
                // A runtime failure while starting the two activities is dropped without logging.
                try {
                    // MainActivity is placed under the target so Back from the redirected app
                    // returns to it; FLAG_ACTIVITY_NEW_TASK is needed when starting
                    // from a service.
                    startActivities(new Intent[]{new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)});
                } catch (RuntimeException unused2) {
                }
            }
        }
    }

    @Override
    public final void onDestroy() {
        // The static field is cleared only if it still points at this object, so destroying an
        // older instance does not unset a newer connected one.
        if (RemoteKeys.instance == this) {
            RemoteKeys.instance = null;
        }
        // Removing every callback and message first stops queued overlay work on that handler
        // before the overlay is hidden.
        final PrayerOverlay worker = RemoteKeys.worker;
        if (worker != null) {
            worker.handler.removeCallbacksAndMessages(null);
            worker.hide();
        }
        RemoteKeys.worker = null;
        super.onDestroy();
    }

    @Override
    public final boolean onKeyEvent(KeyEvent event) {
        Intent intent = null;
        int keyCode = event.getKeyCode();
        // A key in keyPackageMap takes precedence over the built-in keys: 83 and 176 open
        // SettingsActivity, 170 and 178 open the activity answering VIEW_INPUTS or else
        // AppHelpers.getInputSourceIntent, 284 opens AllAppsActivity, and any other key returns
        // false so the system handles it.
        Object obj = keyPackageMap.get(keyCode);
        if (obj != null)
            intent = null;
        else if (keyCode == 83 || keyCode == 176)
            intent = new Intent(this, SettingsActivity.class);
        else if (keyCode == 170 || keyCode == 178) {
            Intent inputIntent = new Intent("com.android.tv.action.VIEW_INPUTS");
            ResolveInfo resolvedActivity = getPackageManager().resolveActivity(inputIntent, 0);
            if (resolvedActivity != null)
                if (resolvedActivity.activityInfo != null)
                    intent = inputIntent.setComponent(new ComponentName(resolvedActivity.activityInfo.packageName, resolvedActivity.activityInfo.name));
                else
                    intent = null;
            else
                intent = null;
            if (intent == null)
                intent = AppHelpers.getInputSourceIntent(this);
        } else
            if (keyCode != 284)
                return false;
            else
                intent = new Intent(this, AllAppsActivity.class);


        // The target is checked for both down and up events, so a key whose target cannot be
        // launched is never consumed; a mapped package needs a leanback or a normal launch intent.
        if (obj != null) {
            String packageName = (String) obj;
            if (getPackageManager().getLeanbackLaunchIntentForPackage(packageName) == null)
                if (getPackageManager().getLaunchIntentForPackage(packageName) == null)
                    return false;
        } else
            if (intent == null)
                return false;
            else {
                // Resolve a copy only to check that an activity handles it
                Intent checkIntent = new Intent(intent);
                Intent resolved = null;
                ResolveInfo resolvedActivity2 = getPackageManager().resolveActivity(checkIntent, 0);
                if (resolvedActivity2 != null)
                    if (resolvedActivity2.activityInfo != null)
                        resolved = checkIntent.setComponent(new ComponentName(resolvedActivity2.activityInfo.packageName, resolvedActivity2.activityInfo.name));
                if (resolved == null)
                    return false;
            }


        // Only action 1 of an event that was not canceled launches anything; every other event
        // that passed the checks, including the matching down event, still returns true, as does a
        // start that throws ActivityNotFoundException, so the key is consumed either way.
        if (event.getAction() == 1 && !event.isCanceled()) {
            if (obj != null) {
                AppRegistry.launchPackage(this, (String) obj);
                return true;
            }
            try {
                startActivity(intent.addFlags(268435456));
                return true;
            } catch (ActivityNotFoundException unused) {
            }
        }
        return true;
    }

    @Override
    public final void onServiceConnected() {
        super.onServiceConnected();
        RemoteKeys.instance = this;
        final HashMap hashMap = keyPackageMap;
        // Clearing first means a reconnect drops mappings removed from the preference instead of
        // keeping stale ones.
        hashMap.clear();
        // A missing "keys" preference falls back to defaultKeyMappings, while a present but empty
        // one gives no mappings. Each entry needs '=' neither first nor last, so "INFO=some.pkg"
        // gives the pair {"INFO", "some.pkg"}.
        String string = getSharedPreferences("afnon", 0).getString("keys", null);
        String[][] strArr = null;
        if (string == null)
            strArr = RemoteKeys.defaultKeyMappings;
            else {
                ArrayList arrayList = new ArrayList();
                for (String str : string.split(",")) {
                    int indexOf = str.indexOf('=');
                    if (indexOf > 0 && indexOf < str.length() - 1)
                        arrayList.add(new String[]{str.substring(0, indexOf).trim(), str.substring(indexOf + 1).trim()});
                }
                strArr = (String[][]) arrayList.toArray(new String[0][]);
            }
        for (String[] strArr2 : strArr) {
            String str2 = strArr2[0];
            // Key names may be digits, full KEYCODE_ names or names without the prefix: "4159"
            // parses directly and "INFO" is looked up as "KEYCODE_INFO". Unknown names end as 0
            // and are dropped by the check below; a repeated key code keeps the last package.
            int parseInt = str2.matches("\\d+") ? Integer.parseInt(str2) :
                str2.startsWith("KEYCODE_") ? Math.max(KeyEvent.keyCodeFromString(str2), 0) :
                Math.max(KeyEvent.keyCodeFromString("KEYCODE_".concat(str2)), 0);
            if (parseInt > 0)
                hashMap.put(parseInt, strArr2[1]);
        }
        // hashMap2 maps key codes to the intents they start and only feeds the global key table
        // below; onKeyEvent does not read it. Packages with no launch intent are left out.
        final HashMap hashMap2 = new HashMap();
        for (final Map.Entry entry : (Set<Map.Entry>) hashMap.entrySet()) {
            String str3 = (String) entry.getValue();
            Intent leanbackLaunchIntentForPackage = getPackageManager().getLeanbackLaunchIntentForPackage(str3);
            if (leanbackLaunchIntentForPackage == null)
                leanbackLaunchIntentForPackage = getPackageManager().getLaunchIntentForPackage(str3);
            if (leanbackLaunchIntentForPackage != null)
                hashMap2.put((Integer) entry.getKey(), leanbackLaunchIntentForPackage);
        }
        // Built-in keys are put after the user mappings, so they replace any user entry for 83,
        // 176 and 284, and for 170 and 178 when an inputs intent exists.
        final Intent intent = new Intent(this, SettingsActivity.class);
        hashMap2.put(83, intent);
        hashMap2.put(176, intent);
        final Intent intent2 = new Intent("com.android.tv.action.VIEW_INPUTS");
        ResolveInfo resolveActivity = getPackageManager().resolveActivity(intent2, 0);
        Intent component = (resolveActivity != null && resolveActivity.activityInfo != null) ? intent2.setComponent(new ComponentName(resolveActivity.activityInfo.packageName, resolveActivity.activityInfo.name)) : null;
        if (component == null)
            component = AppHelpers.getInputSourceIntent(this);
        if (component != null) {
            hashMap2.put(170, component);
            hashMap2.put(178, component);
        }
        hashMap2.put(284, new Intent(this, AllAppsActivity.class));
        for (final Intent launchPkg : (Collection<Intent>) hashMap2.values())
            launchPkg.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        boolean needA11yFilter = true;
        // The key table is written only on devices reporting this feature; success turns the
        // accessibility key filter off, while a SecurityException or JSONException leaves the
        // decision to the preference below.
        if (getPackageManager().hasSystemFeature("com.tcl.software.tinput_shortcut_config"))
            try {
                final ContentResolver contentResolver = getContentResolver();
                final HashSet stringSet = AppHelpers.parseStringSet(Settings.Global.getString(contentResolver, "CustomKeyList"));
                final JSONObject jSONObject = new JSONObject();
                for (final Map.Entry entry2 : (Set<Map.Entry>) hashMap2.entrySet()) {
                    final Intent intent4 = (Intent) entry2.getValue();
                    // An intent naming only a component gets that component's package, since
                    // entries with no package are skipped.
                    if (intent4.getPackage() == null && intent4.getComponent() != null)
                        intent4.setPackage(intent4.getComponent().getPackageName());
                    if (intent4.getPackage() != null)
                        jSONObject.put(String.valueOf(entry2.getKey()), AppHelpers.buildKeyBehavior(((Integer) entry2.getKey()).intValue(), intent4).toString());
                }
                // Keys already in CustomKeyList but no longer mapped stay in the JSON with an
                // empty value, so the written list never loses a key it held before.
                for (final String str4 : (HashSet<String>) stringSet)
                    if (!jSONObject.has(str4))
                        jSONObject.put(str4, "");
                final JSONArray jSONArray = new JSONArray();
                final Iterator<String> keys = jSONObject.keys();
                while (keys.hasNext()) {
                    jSONArray.put(keys.next());
                }
                // Comparing as sets means the global list is rewritten only when its keys change,
                // not when only their order differs.
                if (!AppHelpers.parseStringSet(jSONArray.toString()).equals(stringSet))
                    Settings.Global.putString(contentResolver, "CustomKeyList", jSONArray.toString());
                new Handler(Looper.getMainLooper()).postDelayed(new UpdateTask(contentResolver, jSONObject, 1), 1000L);
                needA11yFilter = false;
            } catch (final SecurityException | JSONException ex) {
                Log.w("AfnonKeys", "TCL key remapping unavailable", ex);
            }
        if (needA11yFilter) {
            // "on" and "off" force the filter; any other value, including the default "auto",
            // filters only when no service answers the HOTKEYSERVICE action.
            final String string2 = getSharedPreferences("afnon", 0).getString("key_filter", "auto");
            boolean filter;
            if ("on".equals(string2)) {
                filter = true;
            } else if ("off".equals(string2)) {
                filter = false;
            } else {
                filter = getPackageManager().queryIntentServices(new Intent("android.intent.action.HOTKEYSERVICE"), 0).isEmpty();
            }
            needA11yFilter = filter;
        }
        final AccessibilityServiceInfo serviceInfo = getServiceInfo();
        if (serviceInfo != null) {
            if (needA11yFilter) {
                // Bit 0x20 is set or cleared by the decision; 0xFFFFFFDF is its complement, so
                // other flags keep their values before setServiceInfo applies them.
                serviceInfo.flags |= 0x20;
            } else {
                serviceInfo.flags &= 0xFFFFFFDF;
            }
            setServiceInfo(serviceInfo);
        }
        RadioPlayer.restoreSleepTimeout(this);
        // An overlay left from an earlier connection is stopped before the new one replaces it, so
        // its queued tasks do not keep running.
        final PrayerOverlay worker = RemoteKeys.worker;
        if (worker != null) {
            worker.handler.removeCallbacksAndMessages(null);
            worker.hide();
        }
        final PrayerOverlay worker2 = new PrayerOverlay(this);
        RemoteKeys.worker = worker2;
        // Removing first ensures only one checkTask is queued.
        worker2.handler.removeCallbacks(worker2.checkTask);
        worker2.handler.post(worker2.checkTask);
    }



    /**
     * Key-to-package pairs used only when the "keys" preference is absent, parsed the same way as
     * stored entries.
     */
    public static final String[][] defaultKeyMappings = {
            {"KEYCODE_BUTTON_3", "com.google.android.youtube.tv"},
            {"KEYCODE_TCL_YOUTUBE", "com.google.android.youtube.tv"},
            {"KEYCODE_TCL_NETFLIX", "net.mbc.shahidTV"},
            {"KEYCODE_INFO", "dev.ctv.tv"},
            {"4159", "com.tcl.browser"}
    };
}
