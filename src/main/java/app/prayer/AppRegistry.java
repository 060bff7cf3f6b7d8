/*
 * Builds the app lists for a TV home screen and launches apps from them. listLaunchable asks
 * PackageManager for leanback and regular launcher activities, drops excluded packages and keeps
 * the result in a shared two-second cache. getFavourites reads a comma-separated list from shared
 * preferences, or falls back to featuredPackages. getOthers puts the launchable favourites first
 * and sorts the rest by displayed label through labelFor and LabelComparator. getFeatured takes up
 * to four of these for the home tiles, and getSignature joins that list so callers can tell when
 * it changed.
 */
package app.prayer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.text.TextUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class AppRegistry
{
    /**
     * Default favourites, used only while no "favourites" preference has been saved; their order
     * is the tile order.
     */
    public static final String[] featuredPackages =
    {
        "com.google.android.youtube.tv",
        "net.mbc.shahidTV", // Shahid TV
        "dev.ctv.tv",
        "com.tcl.browser", // TCL browser.
    };

    /**
     * listLaunchable never returns these packages, whatever launcher categories they declare.
     */
    public static final HashSet excludedPackages =
            new HashSet<String>(
                     Arrays.asList
                     (
        "fr.garroria.tv", // This app.

        "com.gathin.tvhome",

        "com.tcl.suspension",
        "com.tcl.tv"
                     ));

    /**
     * Fixed display labels that labelFor returns before it asks PackageManager; the static block
     * fills them.
     */
    public static final HashMap appLabels;

    // Return copy of device's launchable packages.
    // Only return those with launcher intent filter.
    // Exclude any packages to disregard.
    // Cache has a lifetime of 2 seconds.
    public static synchronized ArrayList listLaunchable(PrayerActivity target)
    {
        ArrayList launchable;
        // Uptime rather than wall-clock time, so setting the device clock neither stretches nor
        // expires the cache.
        long now = SystemClock.uptimeMillis();

        // A hit returns a new copy, so callers can add or remove entries without touching the
        // cache. Example: a build at uptime 10000 ms serves calls up to 11999 ms, and a call at
        // 12000 ms queries again.
        if(cachedPackages != null)
            if(now - cacheTime < 2000L)
            {
                launchable = new ArrayList(cachedPackages);
                return launchable;
            }

        PackageManager pm = target.getPackageManager();
        // LinkedHashSet keeps first-seen order and drops duplicates. A package with both a
        // leanback and a regular launcher activity, or with several launcher activities, appears
        // once, in its leanback position.
        Set packages = new LinkedHashSet<String>();

        // Leanback is queried first, so TV-specific apps come before phone-style ones in the
        // result.
        for(String category : new String[]
                {Intent.CATEGORY_LEANBACK_LAUNCHER,
                Intent.CATEGORY_LAUNCHER})
        {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(category);
            List<ResolveInfo> resolved =
                    pm.queryIntentActivities(intent, 0);

            for(ResolveInfo r : resolved)
            {
                String packageName = r.activityInfo.packageName;

                if(!excludedPackages.contains
                        (packageName))
                    packages.add(packageName);
            }
        }

        cachedPackages = new ArrayList<>(packages);
        cacheTime = now;
        launchable = new ArrayList<>(cachedPackages);
        return launchable;
    }

    /**
     * Returns false as soon as one character lies in the Unicode ARABIC block, and true otherwise,
     * including for an empty string. Characters of any other script count as Latin here.
     */
    public static boolean isLatin(String s)
    {
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            boolean arabic =
                    Character.UnicodeBlock.of(c) ==
                    Character.UnicodeBlock.ARABIC;

            if(arabic)
                // Arabic character.
                return false;
        }

        return true;
    }

    public static void launchPackage
            (Context context, String packageName)
    {
        Intent intent;
        PackageManager pm = context.getPackageManager();

        // The leanback intent is preferred and the regular launcher intent is the fallback; a
        // package with neither is silently ignored.
        intent = pm.getLeanbackLaunchIntentForPackage(packageName);

        if(intent == null)
            intent = pm.getLaunchIntentForPackage(packageName);

        if(intent == null)
            return;

        try
        {
            // NEW_TASK lets a context that is not an Activity start the app. Launch failures are
            // swallowed, so a vanished or protected package simply does nothing.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(intent); // Start app.
        } catch(ActivityNotFoundException ignored) {}
        catch(SecurityException ignored) {}
    }

    public static ArrayList getFavourites(PrayerActivity target)
    {
        // Favourites are stored as one comma-separated string of package names, the same format
        // DeferredAction writes.
        final String stored =
                target.getSharedPreferences("afnon",
                Context.MODE_PRIVATE).getString
                ("favourites", null);

        if(stored == null)
        {
            // Nothing has been saved yet, so this returns a fresh mutable copy of the defaults
            // that callers can change without altering featuredPackages.
            return new ArrayList(Arrays.
                    asList(featuredPackages));
        }

        // Known favourites.
        ArrayList favs = new ArrayList<String>();

        // Empty pieces are dropped, so "a,,b" gives [a, b]. A saved value with no non-empty
        // entries yields an empty list, not the defaults.
        for(String entry : stored.split(","))
            if(!entry.isEmpty())
                favs.add(entry);

        return favs;
    }

    public static String labelFor
            (PrayerActivity context, PrayerFormat format, String packageName)
    {
        String label;

        // Lookup order is the fixed label, then the installed app's label, then the raw package
        // name when the package is not installed.
        if(appLabels.containsKey(packageName))
        {
            label = (String) appLabels.get(packageName);
            return label;
        }

        try
        {
            PackageManager manager = context.getPackageManager();
            ApplicationInfo info = manager.getApplicationInfo(packageName, 0);
            label = manager.getApplicationLabel(info).toString();
            return label;
        } catch(PackageManager.NameNotFoundException ignored)
        {
            // No label can be found using PackageManager.
            // Return package name as-is.
            return packageName;
        }
    }

    public static ArrayList getFeatured
            (PrayerActivity context, PrayerFormat format)
    {
        // At most four tiles are filled. Launchable favourites go first in saved order, and
        // uninstalled ones are skipped. Example: favourites [A, X] with X not installed, and
        // launchable apps A, C, D, E, F sorted by label, give [A, C, D, E].
        ArrayList featured = new ArrayList<>();
        ArrayList launchable = AppRegistry.listLaunchable(context);

        for(Object entry: AppRegistry.getFavourites(context))
        {
            String packageName = (String) entry;
            boolean available = launchable.contains(packageName);

            if(available)
                if(featured.size() < 4)
                    featured.add(packageName);
        }

        // Fill the remaining places from the other launchable apps.
        ArrayList others = getOthers(context, format);

        for(Object entry: others)
        {
            String packageName = (String) entry;
            // getOthers lists the launchable favourites first again, so the contains check keeps
            // them from being added twice.
            boolean room = featured.size() < 4;
            boolean notFeatured = !featured.contains(packageName);

            if(room)
                if(notFeatured)
                    featured.add(packageName);
        }

        return featured;
    }

    public static ArrayList getOthers
            (PrayerActivity context, PrayerFormat format)
    {
        // Despite the name, the returned shelf starts with the launchable favourites in saved
        // order, followed by the remaining launchable apps sorted by label.
        ArrayList launchable = AppRegistry.listLaunchable(context);

        ArrayList favourites = AppRegistry.getFavourites(context);

        // Launchable apps that aren't favourites.
        ArrayList others = new ArrayList<String>();

        for(Object entry: launchable)
        {
            String packageName = (String) entry;
            boolean isFavourite = favourites.contains(packageName);
            boolean keep = !isFavourite;

            if(keep)
                others.add(packageName);
        }

        // Each label is resolved once into the map before sorting, so the comparator does no
        // PackageManager lookups. The French collator orders accented and mixed-case labels by
        // language rules rather than by char code.
        Collator collator = Collator.getInstance(Locale.FRENCH);
        HashMap displayedLabels = new HashMap<String, String>();

        for(Object entry: others)
        {
            String p = (String) entry;
            String clean = labelFor(context, format, p);
            displayedLabels.put(p, clean);
        }

        others.sort(new LabelComparator(collator, displayedLabels));

        ArrayList shelf = new ArrayList<String>();

        for(Object entry: favourites)
        {
            String packageName = (String) entry;

            if(launchable.contains(packageName))
                shelf.add(packageName);
        }

        shelf.addAll(others);
        return shelf;
    }

    /**
     * Signature of the home shelf: it changes when the installed apps or the favourites change.
     */
    public static String getSignature(PrayerActivity context)
    {
        // Only the featured list enters the signature, so two states with the same first four
        // tiles in the same order give the same string.
        return TextUtils.join(",", getFeatured(context, null));
    }

    /**
     * True when a label is too long for a favourite tile at the full text size.
     */
    public static boolean isLongLabel(String label)
    {
        // Counts UTF-16 chars: a 13-char label gives true and a 12-char one gives false.
        return label.length() > 12;
    }

    /**
     * Shared cache of listLaunchable, null until its first call; that method reads it and replaces
     * it while holding the class lock.
     */
    public static ArrayList cachedPackages;

    /**
     * Uptime in milliseconds of the last cache build, compared against the two-second lifetime.
     */
    public static long cacheTime;

    static
    {
        // Arabic labels, not used for lookup.
        HashMap arabicLabels = new HashMap<String, String>();
        // Only appLabels feeds labelFor, and its keys overlap featuredPackages.
        appLabels = new HashMap<String, String>();
        arabicLabels.put("com.google.android.youtube.tv", "يوتيوب");
        arabicLabels.put("net.mbc.shahidTV", "شاهد");
        arabicLabels.put("com.google.android.youtube.tvmusic", "يوتيوب ميوزك");
        arabicLabels.put("com.android.vending", "متجر Play");

        arabicLabels.put("com.tcl.ui_mediaCenter", "مشغل الوسائط");
        arabicLabels.put("com.example.salaty_tv", "صلاتي");
        arabicLabels.put("com.android.tv.settings", "الإعدادات");
        arabicLabels.put("com.google.android.play.games", "ألعاب Google Play");

        appLabels.put("com.google.android.youtube.tv",
                "YouTube");
        appLabels.put("net.mbc.shahidTV",
                "Shahid");
        appLabels.put("com.android.vending", "Play Store");
    }
}
