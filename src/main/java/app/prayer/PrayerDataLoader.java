/*
 * Fetches mosque and screen data in the background, keeps it as JSON strings in shared preferences
 * and turns it into a PrayerInfo on demand. refresh skips work when today's mosque data is under
 * 30 minutes old. Otherwise it queues the caller's callback and hands one MosqueFetchTask to a
 * single-thread executor, and the loading flag stops a second fetch from starting. getPrayerInfo
 * parses the stored strings, fills missing mosque times from the screen data and caches the
 * result. setMosqueId and setScreenUrl remove the stored data they make stale and drop the cache,
 * so the next read rebuilds it.
 */
package app.prayer;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Loads the mosque's prayer times and messages, building the model that the activities read
public abstract class PrayerDataLoader {
    /**
     * A single worker thread, so fetch tasks run one after another and off the main thread.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts callbacks to the main thread, as refresh does when the data is still fresh.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Callbacks waiting for the running fetch, guarded by synchronizing on this list together with
     * loading.
     */
    public static final ArrayList pendingCallbacks = new ArrayList();
    /**
     * True once a fetch has been handed to the executor; in refresh it is read and set only inside
     * the pendingCallbacks lock.
     */
    public static boolean loading = false;

    /**
     * Every stored data key: the four mosque keys followed by the six summaryPrefKeys, built in
     * the static block below; setMosqueId removes all ten.
     */
    public static final String[] allPrefKeys;

    /**
     * Keys of the screen data; setScreenUrl removes only these and keeps the mosque data.
     */
    public static final String[] summaryPrefKeys = {"s_salah", "s_lune", "s_infos", "s_msg", "s_at", "s_error"};

    static {
        // summaryPrefKeys is initialised before this block because its declaration comes first, so
        // the copy at offset 4 sees its six entries.
        String[] strArr = {"m_json", "m_at", "m_day", "m_error"};
        String[] strArr2 = new String[10];
        allPrefKeys = strArr2;
        System.arraycopy(strArr, 0, strArr2, 0, 4);
        System.arraycopy(summaryPrefKeys, 0, strArr2, 4, 6);
    }
    /**
     * The last PrayerInfo built and the key it was built for, shared by every caller because both
     * fields are static.
     */
    public static PrayerInfo cachedInfo = null;
    public static String cacheKey = null;

    // Builds the prayer model from the JSON stored in the preferences, cached until the mosque, fetch times or error change
    public static PrayerInfo getPrayerInfo(Context context) {
        SharedPreferences prefs = AppHelpers.getPrefs(context);
        // Cache key, for example '32|5000|0|' for mosque 32 fetched at 5000 ms, with no screen
        // fetch and no mosque error; a change to any part forces a rebuild.
        String str = getMosqueId(context) + "|" + prefs.getLong("m_at", 0L) + "|" + prefs.getLong("s_at", 0L) + "|" + prefs.getString("m_error", "");
        PrayerInfo nowPlaying = cachedInfo;
        // A hit returns the same shared instance, so changes a caller makes to it are seen by
        // every later caller until the key changes.
        if (nowPlaying != null && str.equals(cacheKey)) {
            return nowPlaying;
        }
        PrayerInfo nowPlaying2 = new PrayerInfo();
        // Malformed mosque JSON is swallowed: fields set before the error keep their values, and
        // the rest keep their initial values.
        try {
            String string = prefs.getString("m_json", "");
            if (!string.isEmpty()) {
                JSONObject jSONObject = new JSONObject(string);
                nowPlaying2.name = jSONObject.optString("name", "").trim();
                JSONObject jSONObjectOptJSONObject2 = jSONObject.optJSONObject("city");
                // The city may be an object with a name or a plain string, and either way it is
                // trimmed.
                nowPlaying2.city = (jSONObjectOptJSONObject2 != null ? jSONObjectOptJSONObject2.optString("name", "") : jSONObject.optString("city", "")).trim();
                // Coordinates are set only when both keys are present and not null, and a value
                // that is not numeric still becomes NaN.
                if (!jSONObject.isNull("latitude") && !jSONObject.isNull("longitude")) {
                    nowPlaying2.latitude = jSONObject.optDouble("latitude", Double.NaN);
                    nowPlaying2.longitude = jSONObject.optDouble("longitude", Double.NaN);
                }
                JSONObject jSONObjectOptJSONObject3 = jSONObject.optJSONObject("prayer_times");
                if (jSONObjectOptJSONObject3 != null) {
                    // Each time becomes minutes after midnight, or -1 when it is absent or
                    // malformed, because optString gives an empty string for a missing key.
                    nowPlaying2.fajr = parseTimeMinutes(jSONObjectOptJSONObject3.optString("fadjr"));
                    nowPlaying2.zohr = parseTimeMinutes(jSONObjectOptJSONObject3.optString("zohr"));
                    nowPlaying2.jumuah = parseTimeMinutes(jSONObjectOptJSONObject3.optString("djoumanh_1"));
                    nowPlaying2.asr = parseTimeMinutes(jSONObjectOptJSONObject3.optString("assr"));
                    nowPlaying2.maghrib = parseTimeMinutes(jSONObjectOptJSONObject3.optString("magreb"));
                    nowPlaying2.icha = parseTimeMinutes(jSONObjectOptJSONObject3.optString("icha"));
                }
            }
        } catch (JSONException unused) {
        }
        // Screen data fills the sun times and supplies any prayer time the mosque data left
        // negative. A JSON error anywhere here ends the whole block, including the lunar dates,
        // infos and messages.
        try {
            String string2 = prefs.getString("s_salah", "");
            if (!string2.isEmpty()) {
                JSONObject jSONObject2 = new JSONObject(string2);
                nowPlaying2.subhSadiq = parseTimeMinutes(jSONObject2.optString("subhSadiq"));
                nowPlaying2.sunrise = parseTimeMinutes(jSONObject2.optString("sunrise"));
                nowPlaying2.zawal = parseTimeMinutes(jSONObject2.optString("zawal"));
                nowPlaying2.sunset = parseTimeMinutes(jSONObject2.optString("sunset"));
                nowPlaying2.startZohr = parseTimeMinutes(jSONObject2.optString("startZohr"));
                nowPlaying2.startAssr = parseTimeMinutes(jSONObject2.optString("startAssr"));
                nowPlaying2.startMaghrib = parseTimeMinutes(jSONObject2.optString("startMagreb"));
                nowPlaying2.startIcha = parseTimeMinutes(jSONObject2.optString("startIcha"));
                if (nowPlaying2.fajr < 0) {
                    nowPlaying2.fajr = parseTimeMinutes(jSONObject2.optString("fadjr"));
                }
                if (nowPlaying2.zohr < 0) {
                    nowPlaying2.zohr = parseTimeMinutes(jSONObject2.optString("zohr"));
                }
                if (nowPlaying2.jumuah < 0) {
                    // The Friday fallback reads the screen key 'djoummah', which is not the mosque
                    // key 'djoumanh_1'.
                    nowPlaying2.jumuah = parseTimeMinutes(jSONObject2.optString("djoummah"));
                }
                if (nowPlaying2.asr < 0) {
                    nowPlaying2.asr = parseTimeMinutes(jSONObject2.optString("assr"));
                }
                // Maghrib has no separate fallback key here and takes the start-of-maghrib time
                // parsed above.
                if (nowPlaying2.maghrib < 0) {
                    nowPlaying2.maghrib = nowPlaying2.startMaghrib;
                }
                if (nowPlaying2.icha < 0) {
                    nowPlaying2.icha = parseTimeMinutes(jSONObject2.optString("icha"));
                }
            }
            String string3 = prefs.getString("s_lune", "");
            if (!string3.isEmpty()) {
                JSONArray jSONArray = new JSONArray(string3);
                // Dates parse as midnight in the default time zone, and the US locale keeps the
                // digit parsing fixed.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                for (int i = 0; i < jSONArray.length(); i++) {
                    // An entry that is not an object throws out of the whole screen block, unlike
                    // a bad date, which skips only that entry.
                    JSONObject jSONObject3 = jSONArray.getJSONObject(i);
                    Date dateParse;
                    try {
                        dateParse = simpleDateFormat.parse(jSONObject3.getString("date"));
                    } catch (ParseException | JSONException unused) {
                        // an unparsable or missing date skips the entry
                        continue;
                    }
                    // An entry without a month is skipped; years is unused.
                    if (dateParse != null && jSONObject3.has("month")) {
                        // Each tuple is {month, years or 0, epoch millis of the date}; getInt
                        // still throws when the month is not a number, ending the block.
                        nowPlaying2.lunarDates.add(new long[]{jSONObject3.getInt("month"), jSONObject3.optInt("years"), dateParse.getTime()});
                    }
                }
                nowPlaying2.lunarDates.sort(new TimeTupleComparator());
            }
            String string4 = prefs.getString("s_infos", "");
            if (!string4.isEmpty()) {
                JSONArray jSONArray2 = new JSONArray(string4);
                for (int i2 = 0; i2 < jSONArray2.length(); i2++) {
                    JSONObject jSONObject4 = jSONArray2.getJSONObject(i2);
                    // Because clean trims, a text made only of blanks comes back empty and is
                    // skipped.
                    String strReplaceAll = clean(jSONObject4.optString("text"));
                    // 'active' defaults to 1, so an entry without the flag is kept and only an
                    // explicit 0 hides it.
                    if (jSONObject4.optInt("active", 1) != 0 && !strReplaceAll.isEmpty()) {
                        nowPlaying2.infoTexts.add(strReplaceAll);
                    }
                }
            }
            String string5 = prefs.getString("s_msg", "");
            if (!string5.isEmpty()) {
                JSONArray jSONArray3 = new JSONArray(string5);
                for (int i3 = 0; i3 < jSONArray3.length(); i3++) {
                    // Messages have no active flag; only text that is empty after cleaning is
                    // dropped.
                    String strReplaceAll2 = clean(jSONArray3.getJSONObject(i3).optString("message"));
                    if (!strReplaceAll2.isEmpty()) {
                        nowPlaying2.messages.add(strReplaceAll2);
                    }
                }
            }
        } catch (JSONException unused2) {
        }
        // The newer of the two fetch times, or 0 when neither was ever stored.
        nowPlaying2.updatedAt = Math.max(prefs.getLong("m_at", 0L), prefs.getLong("s_at", 0L));
        // The mosque API's error comes first; without one, the screen's error is shown.
        String mosqueError = prefs.getString("m_error", "");
        nowPlaying2.lastError = mosqueError.isEmpty() ? prefs.getString("s_error", "") : mosqueError;
        // The cache and its key are written together, and a model built after a JSON error is
        // cached as well until one part of the key changes.
        cachedInfo = nowPlaying2;
        cacheKey = str;
        return nowPlaying2;
    }

    // Fetches the url and stores the body under the key when it looks like JSON
    public static boolean fetchJsonInto(SharedPreferences.Editor editor, String key, String url) {
        try {
            String strTrim = fetchUrl(url, null).trim();
            if (strTrim.startsWith("[") || strTrim.startsWith("{")) {
                editor.putString(key, strTrim);
                return true;
            }
        } catch (IOException unused) {
        }
        return false;
    }

    // GETs the address over HTTP, with the key (if any) in the X-Api-Key header
    public static String fetchUrl(String url, String apiKey) throws IOException {
        String body;
        HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // With both timeouts at 15 seconds, an unresponsive server fails the call instead of
            // blocking the single worker thread.
            httpURLConnection.setConnectTimeout(15000);
            httpURLConnection.setReadTimeout(15000);
            httpURLConnection.setRequestProperty("Accept", "application/json");
            httpURLConnection.setRequestProperty("User-Agent", "GarroriaTV/1.2");
            if (apiKey != null && !apiKey.isEmpty()) {
                // the API key is sent in the X-Api-Key header
                httpURLConnection.setRequestProperty("X-Api-Key", apiKey);
            }
            int responseCode = httpURLConnection.getResponseCode();
            // Any status other than 200, other 2xx codes included, throws HttpStatusException
            // before the body is read.
            if (responseCode != 200) {
                throw new HttpStatusException(responseCode);
            }
            try (InputStream inputStream = httpURLConnection.getInputStream()) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] bArr = new byte[8192];
                while (true) {
                    // read returns -1 at end of stream, and 0 is also treated as the end.
                    int i = inputStream.read(bArr);
                    if (i <= 0) {
                        break;
                    }
                    byteArrayOutputStream.write(bArr, 0, i);
                }
                // The body is decoded as UTF-8 whatever charset the response declares.
                body = byteArrayOutputStream.toString(StandardCharsets.UTF_8.name());
            }
            return body;
        } finally {
            // The connection is disconnected on success and on every exception.
            httpURLConnection.disconnect();
        }
    }

    // Turns a screen address into the base url of its API
    public static String normalizeBaseUrl(String str) {
        if (str == null) {
            return null;
        }
        String strTrim = str.trim();
        if (strTrim.isEmpty()) {
            return null;
        }
        if (!strTrim.startsWith("http://") && !strTrim.startsWith("https://")) {
            strTrim = "http://" + strTrim;
        }
        // 63 is '?', so the query string is cut off before the path is matched.
        int iIndexOf = strTrim.indexOf(63);
        if (iIndexOf >= 0) {
            strTrim = strTrim.substring(0, iIndexOf);
        }
        // Markers are searched case-insensitively in a lowercased copy, and the original text is
        // cut at the same index.
        String lowerCase = strTrim.toLowerCase(Locale.ROOT);
        int iIndexOf2 = lowerCase.indexOf("/runmasdjid/");
        if (iIndexOf2 >= 0) {
            return strTrim.substring(0, iIndexOf2) + "/RunGarroria/api/";
        }
        int iIndexOf3 = lowerCase.indexOf("/newscreen/");
        if (iIndexOf3 >= 0) {
            return strTrim.substring(0, iIndexOf3) + "/api/";
        }
        if (lowerCase.endsWith("/api/")) {
            return strTrim;
        }
        if (lowerCase.endsWith("/api")) {
            return strTrim + "/";
        }
        return strTrim.replaceAll("/+$", "") + "/RunGarroria/api/";
    }

    // The screen address of the mosque: 'screen_url' from the preferences, else the preset of the mosque 32, else empty (none)
    public static String getScreenUrl(Context context) {
        // The default depends on the current mosque id, but a stored value wins, even an empty
        // one.
        return context.getSharedPreferences("afnon", Context.MODE_PRIVATE).getString("screen_url", getMosqueId(context) == 32 ? "http://mosque.example:25786/RunGarroria/newScreen/index.html?number=1" : "");
    }

    /**
     * Null becomes empty; carriage returns are dropped, runs of spaces and tabs become one space,
     * and the ends are trimmed.
     */
    private static String clean(String str) {
        if (str == null) return "";
        return str.replace("\r", "").replaceAll("[ \t]+", " ").trim();
    }

    // The mosque id stored in the preferences. Default: 32
    public static int getMosqueId(Context context) {
        return AppHelpers.getPrefs(context).getInt("mosque_id", 32);
    }

    // The stored API key, else the built-in one decoded from the constants below
    public static String getApiKey(Context context) {
        // A stored key that is blank after trimming counts as unset.
        String string = AppHelpers.getPrefs(context).getString("api_key", "");
        if (string.trim().isEmpty()) {
            // The built-in key is rebuilt at each call. Each digit pair of the reversed hex string
            // gives one byte, XORed with the matching Base64-decoded byte and with i*31; the loop
            // stops at the shorter of the two arrays.
            String encoding = new StringBuilder("4f0290645871c20e06045d8f11846436ecde61cd8b9ae4a6721582d3e79682e6cfa7a3dc7f1d7efea9ca22ff097f96b8a8c865ab642cb09c1e9f319dcd789057").reverse().toString();
            byte[] blob = Base64.decode("RiGJ45XsJ1kEecAl/6FYaRkH7O+qyD8yP9mRhM3Yuwq2skF6VTH8roeM3ey4UEdKg8p1BI2N/asd/yaRNQmTMw==", 0);
            byte[] bArr = new byte[encoding.length() / 2];
            for (int i = 0; i < bArr.length && i < blob.length; i++) {
                bArr[i] = (byte) ((Integer.parseInt(encoding.substring(i * 2, (i * 2) + 2), 16) ^ blob[i]) ^ (i * 31));
            }
            return new String(bArr, StandardCharsets.UTF_8);
        }
        return string.trim();
    }

    /**
     * Reads a leading 'H:MM' or 'HhMM' after optional blanks as minutes after midnight: '13:05'
     * gives 785 and '7h30' gives 450. Text after the minutes is ignored. Null, no match, an hour
     * of 24 or more, or a minute of 60 or more gives -1.
     */
    public static int parseTimeMinutes(String text) {
        if (text == null) return -1;
        Matcher matcher = Pattern.compile("^\\s*(\\d{1,2})[:hH](\\d{2})").matcher(text);
        if (!matcher.find()) {
            return -1;
        }
        int hh = Integer.parseInt(matcher.group(1));
        int mm = Integer.parseInt(matcher.group(2));
        return (hh >= 24 || mm >= 60) ? -1 : hh * 60 + mm;
    }

    /**
     * Gets the callback run on the main thread: it is posted at once when the data is fresh, and
     * otherwise queued for the background fetch.
     */
    public static void refresh(ContextWrapper contextWrapper, boolean force, Runnable runnable) {
        Context applicationContext = contextWrapper.getApplicationContext();
        SharedPreferences prefs = AppHelpers.getPrefs(applicationContext);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String strFormat = simpleDateFormat.format(new Date());
        // Data counts as current only when m_day is today's date and m_at is under 30 minutes old;
        // an m_at in the future fails the >= 0 test and forces a fetch.
        boolean fetchedToday = strFormat.equals(prefs.getString("m_day", ""));
        boolean fresh = System.currentTimeMillis() - prefs.getLong("m_at", 0L) < 30 * 60 * 1000
                && System.currentTimeMillis() - prefs.getLong("m_at", 0L) >= 0L;
        // force skips this check but still joins a fetch that is already running rather than
        // starting another.
        if (fetchedToday && fresh && !force) {
            if (runnable != null) {
                mainHandler.post(runnable);
                return;
            }
            return;
        }
        // The callback is queued before loading is checked, so a call made during a fetch only
        // adds its callback and returns.
        synchronized (pendingCallbacks) {
            if (runnable != null) {
                pendingCallbacks.add(runnable);
            }
            if (loading) {
                return;
            }
            loading = true;
        }
        // Settings are read here and passed to the task, so changes made afterwards do not affect
        // a fetch already queued.
        int mosqueId = getMosqueId(applicationContext);
        String apiKey = getApiKey(applicationContext);
        String screenUrl = normalizeBaseUrl(getScreenUrl(applicationContext));
        executor.execute(new MosqueFetchTask(applicationContext, mosqueId, apiKey, screenUrl));
    }

    public static void setMosqueId(Context context, int i) {
        // Choosing the current mosque again does nothing and keeps its stored data.
        if (i == getMosqueId(context)) {
            return;
        }
        SharedPreferences.Editor editorPutInt = context.getSharedPreferences("afnon", Context.MODE_PRIVATE).edit().putInt("mosque_id", i);
        // The screen url resets to the preset for mosque 32 and to empty for any other, and every
        // key in allPrefKeys is removed, so the next read holds no data of the old mosque.
        editorPutInt.putString("screen_url", i == 32 ? "http://mosque.example:25786/RunGarroria/newScreen/index.html?number=1" : "");
        for (String str : allPrefKeys) {
            editorPutInt.remove(str);
        }
        editorPutInt.apply();
        // Dropping the cache forces the next getPrayerInfo to rebuild from the cleared
        // preferences.
        cachedInfo = null;
    }

    // Stores the screen address and clears the cached screen data so that it is fetched again
    public static void setScreenUrl(PrayerActivity activity, String url) {
        // A null url is stored as empty, which getScreenUrl then returns instead of the mosque 32
        // preset; the mosque data keys are kept.
        SharedPreferences.Editor editorRemove = activity.getSharedPreferences("afnon", Context.MODE_PRIVATE).edit().putString("screen_url", url == null ? "" : url.trim());
        for (String str2 : summaryPrefKeys) {
            editorRemove.remove(str2);
        }
        editorRemove.apply();
        // Removing s_at alone can leave the cache key unchanged, for example when it was already
        // 0, so the cache is cleared to force a rebuild.
        cachedInfo = null;
    }
}
