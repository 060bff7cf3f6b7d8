package app.prayer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.format.DateFormat;

import fr.garroria.tv.Alarm$Receiver;
import fr.garroria.tv.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

/**
 * Shared static helpers: the palette, the theme, voice and zoom tables, preference readers, the
 * alarm clock and the adhan and announcement players. Every member is static.
 */
public abstract class AppHelpers {

    /**
     * Thèmes proposés dans Réglages › Affichage. Each row is {key stored in "theme", label,
     * themeActive, themeLight, themeDark, themeMid, themeSoft, themeInactive, themeLine};
     * PrayerActivity.loadTheme copies the colours of the chosen row into the theme* fields.
     */
    public static final Object[][] themes = {
        {"emeraude", "\u00c9meraude", 0xFF0F4D3C, 0xFF7ED3AF, 0xFF8FAEA1, 0xFF1A2F29, 0xFFB7CEC3, 0xFF245A49, 0xFF3A6E5D},
        {"saphir", "Saphir", 0xFF173E7A, 0xFF8DB8F2, 0xFF93A6C2, 0xFF1A2536, 0xFFBAC8DE, 0xFF244E8A, 0xFF3B5E8F},
        {"ambre", "Ambre", 0xFF6B3F0C, 0xFFF0B865, 0xFFBCA888, 0xFF2E2418, 0xFFDCC7A6, 0xFF7A4E1C, 0xFF8A6A3C},
        {"grenat", "Grenat", 0xFF6E1A2A, 0xFFF29AA8, 0xFFB8939A, 0xFF2F1B20, 0xFFDDBDC3, 0xFF832B3D, 0xFF8F4A57},
        {"amethyste", "Am\u00e9thyste", 0xFF4A2570, 0xFFC6A2F0, 0xFFA898BC, 0xFF251D31, 0xFFCFC2E0, 0xFF5A3386, 0xFF6D5290}
    };

    // ─── Couleurs du thème (celles de la première ligne tant que loadTheme n'a pas tourné) ───

    /** Deep accent: text on the cream focused card, the Settings background, primary fills. */
    public static int themeActive = (Integer) themes[0][2];
    /** Light accent on dark: next prayer, headings, icons, progress fill. */
    public static int themeLight = (Integer) themes[0][3];
    /** Muted secondary text on dark: labels, hints, passed prayers. */
    public static int themeDark = (Integer) themes[0][4];
    /** Surface of cards, buttons and panels. */
    public static int themeMid = (Integer) themes[0][5];
    /** Soft text, and the widest outline of the arch. */
    public static int themeSoft = (Integer) themes[0][6];
    /** Fill of inactive or selected rows. */
    public static int themeInactive = (Integer) themes[0][7];
    /** Inner line of the arch. */
    public static int themeLine = (Integer) themes[0][8];

    // ─── Couleurs fixes ──────────────────────────────────────────────────────

    /** Border of the profile card, and of the radio pill while playing. */
    public static final int accentBorder = 0xFFC9A45C;
    /** Background of passed-prayer cards and boxes. */
    public static final int passedFill = 0xFF171A1E;
    /** Stroke of dialogs and cards; also detail text on the cream overlay. */
    public static final int cardStroke = 0xFF6E6757;
    /** Ring of a bell that is off. */
    public static final int bellOffStroke = 0xFF5C6168;
    /** Track of the overlay progress bar. */
    public static final int progressTrack = 0x40EFE7D6;
    /** Options pill background while focused. */
    public static final int focusedPill = 0xFFD8CDB4;
    /** Background of the adhan screen, and the foot of every screen's gradient. */
    public static final int darkBackground = 0xFF0E1114;
    /** Scrim behind overlays. */
    public static final int scrim = 0xCC000000;
    /** Stroke of the prayer-soon overlay on its cream background. */
    public static final int overlayStroke = 0xFFB8904A;
    /** Border of the outlined buttons on the cream overlay. */
    public static final int overlayButtonStroke = 0xFF8C8576;
    /** Divider and arch outline of the screensaver. */
    public static final int dreamAccent = 0xFF4A5058;
    /** Side band of the settings screen. */
    public static final int lapisAccent = 0xFF1F3B73;

    // ─── Tables ──────────────────────────────────────────────────────────────

    /** Voix de l'adhan : {id stored in "voice"/"voice_fajr", display name}. The lists use 17 rows. */
    public static final String[][] reciters = {
        {"makkah", "La Mecque"},
        {"madinah", "M\u00e9dine"},
        {"alaqsa", "Al-Aqsa"},
        {"mishary", "Mishary Alafasy"},
        {"abdulbasit", "Abdul Basit Abdul Samad"},
        {"minshawi", "Mohamed Siddiq Al-Minshawi"},
        {"husary", "Mahmoud Khalil Al-Husary"},
        {"sudais", "Abdul Rahman Al-Sudais"},
        {"qatami", "Nasser Al-Qatami"},
        {"mulla", "Ali Ahmad Mulla"},
        {"hamathani", "Majed Al-Hamathani"},
        {"naqshbandi", "Sayed Naqshbandi"},
        {"rifaat", "Mohamed Rifaat"},
        {"egypt", "\u00c9gypte"},
        {"turkey", "Turquie"},
        {"dubai", "Duba\u00ef"},
        {"alger", "Alger"}
    };

    /** Sonneries hors adhan, en tête de la liste du réveil : {id, display name}. */
    public static final String[][] specialTracks = {
        {"hayya", "Hayya 'ala s-sal\u00e2h"}
    };

    /** RUNSALAH zoom percentages; 50, the default, is at index 1. */
    public static final int[] sizeSteps = {40, 50, 65, 80, 100};

    // ─── Préférences ─────────────────────────────────────────────────────────

    public static SharedPreferences getPrefs(Context context) {
        // Every setting is read and written through this one file. Opening another name would
        // start from defaults.
        return context.getSharedPreferences("afnon", Context.MODE_PRIVATE);
    }

    /** "24" (default) or "12" force the format; "system" follows the TV setting. */
    public static boolean is24HourClock(Context context) {
        // Any stored value other than "system" and "12" counts as 24-hour, as does a missing one.
        String clock = getPrefs(context).getString("clock", "24");
        if ("system".equals(clock)) {
            return DateFormat.is24HourFormat(context);
        }
        return !"12".equals(clock);
    }

    /** Per-prayer adhan switch ("bell"); on by default except for sunrise, index 1. */
    public static boolean isBellEnabled(Context context, int prayer) {
        // BellClickListener writes this same key, so both sides must build it as "bell_" + index.
        return getPrefs(context).getBoolean("bell_" + prayer, prayer != 1);
    }

    /** Voice id for the adhan; Fadjr has its own choice. Defaults to the first reciter. */
    public static String getVoicePreference(Context context, boolean fajr) {
        // With nothing stored, both Fadjr and the other prayers use reciters[0][0].
        return getPrefs(context).getString(fajr ? "voice_fajr" : "voice", reciters[0][0]);
    }

    /** Minutes before the adhan screen closes itself; 0 closes it when the adhan ends. */
    public static int getCallCloseTime(Context context) {
        return getPrefs(context).getInt("call_close", 0);
    }

    /**
     * Fingerprint of the settings that need a full rebuild of a screen: theme, clock format,
     * radio pill and mosque.
     */
    public static String getSettingsSignature(PrayerActivity activity) {
        SharedPreferences prefs = getPrefs(activity);
        // The four values are joined with "|", e.g. "emeraude|24|false|" then the mosque id. A
        // change to any one of them changes the string.
        return prefs.getString("theme", "emeraude") + "|" + prefs.getString("clock", "24") + "|"
                + prefs.getBoolean("radio_pill", false) + "|" + PrayerDataLoader.getMosqueId(activity);
    }

    /**
     * Display name of a voice or sound id, looked up in reciters then specialTracks; an unknown id
     * is shown as is. The format argument is not used.
     */
    public static String getSoundDisplayName(PrayerFormat format, String id) {
        // A null id matches no row and comes back as null.
        for (String[] row : reciters) {
            if (row[0].equals(id)) {
                return row[1];
            }
        }
        for (String[] row : specialTracks) {
            if (row[0].equals(id)) {
                return row[1];
            }
        }
        return id;
    }

    // ─── Téléviseur et système ───────────────────────────────────────────────

    /** JSON array of strings to a set; null, blank or malformed input gives an empty set. */
    public static HashSet<String> parseStringSet(String json) {
        HashSet<String> set = new HashSet<>();
        // Blank or malformed text makes the JSONArray constructor throw, and the catch below
        // returns the empty set. Duplicates collapse to one entry.
        if (json == null) {
            return set;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                set.add(array.getString(i));
            }
        } catch (JSONException ignored) {
            // Liste illisible : on repart de zéro.
        }
        return set;
    }

    /** Describes "this key launches intent" for the TCL shortcut service. */
    public static JSONObject buildKeyBehavior(int keyCode, Intent intent) throws JSONException {
        JSONObject behavior = new JSONObject();
        behavior.put("keyCode", keyCode);
        behavior.put("package", intent.getPackage());
        // The intent is stored as an intent: URI string so that Intent.parseUri can rebuild it.
        behavior.put("intent", intent.toUri(Intent.URI_INTENT_SCHEME));
        return behavior;
    }

    /**
     * Fallback to the TV's source picker when VIEW_INPUTS does not resolve: the launch intent of
     * the first installed TV app, or null when there is none.
     */
    public static Intent getInputSourceIntent(Context context) {
        // The order is the priority: the first package with a launch intent wins. Its leanback
        // entry is preferred over its ordinary launcher entry.
        for (String packageName : new String[]{"com.tcl.tv", "com.google.android.tv", "com.android.tv"}) {
            Intent intent = context.getPackageManager().getLeanbackLaunchIntentForPackage(packageName);
            if (intent == null) {
                intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            }
            if (intent != null) {
                return intent;
            }
        }
        return null;
    }

    // ─── Réveil ──────────────────────────────────────────────────────────────

    /**
     * Arms the next wake-up: the one-time alarm if it is still ahead, or the regular alarm
     * (Fadjr of the day minus alarm_before minutes, or the fixed alarm_min) on the days of
     * alarm_days, whichever comes first. Cancels the alarm when there is none, and stores the
     * time in alarm_next (0 = none).
     */
    public static void scheduleNextAlarm(Context context) {
        SharedPreferences prefs = getPrefs(context);
        long now = System.currentTimeMillis();
        // 0 means no alarm, both here and in alarm_next.
        long next = 0;
        long once = prefs.getLong("alarm_once", 0);
        // A one-time alarm that has already passed is ignored here but not removed from the
        // preferences.
        if (once > now) {
            next = once;
        }
        if (prefs.getBoolean("alarm_on", false)) {
            int days = getAlarmDays(context);
            boolean beforeFajr = prefs.getBoolean("alarm_fajr", true);
            // Eight days, so a single chosen weekday whose time has passed today is found next week.
            for (int d = 0; d < 8; d++) {
                Calendar day = Calendar.getInstance();
                day.add(Calendar.DAY_OF_MONTH, d);
                day.set(Calendar.HOUR_OF_DAY, 0);
                day.set(Calendar.MINUTE, 1);
                day.set(Calendar.SECOND, 0);
                day.set(Calendar.MILLISECOND, 0);
                // Bit 0 is Monday and bit 6 Sunday; Calendar counts Sunday as 1 and Monday as 2.
                int bit = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                // Monday gives (2 + 5) % 7 = 0 and Sunday (1 + 5) % 7 = 6. With alarm_days 0,
                // every day is skipped and only the one-time alarm can remain.
                if ((days & (1 << bit)) == 0) {
                    continue;
                }
                long time;
                // With the default alarm_before of 30, a Fadjr at 05:40 rings at 05:10. The 60000L
                // keeps the product in long.
                if (beforeFajr) {
                    // Built at 00:01 so that entry 0 is that day's Fadjr, as in the settings row.
                    time = new PrayerTimes(context, day.getTime()).prayerTimes[0].getTime()
                            - prefs.getInt("alarm_before", 30) * 60000L;
                } else {
                    int minutes = getAlarmMinutes(context);
                    // The default of 390 minutes gives 390 / 60 = 6 h and 390 % 60 = 30 min.
                    day.set(Calendar.HOUR_OF_DAY, minutes / 60);
                    day.set(Calendar.MINUTE, minutes % 60);
                    time = day.getTimeInMillis();
                }
                // The first day still ahead ends the search. Only that day is compared with the
                // one-time alarm, and the earlier of the two is kept.
                if (time > now) {
                    if (next == 0 || time < next) {
                        next = time;
                    }
                    break;
                }
            }
        }
        // alarm_next is written before arming, so it is stored even when no AlarmManager is
        // available.
        prefs.edit().putLong("alarm_next", next).apply();

        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        if (alarms == null) {
            return;
        }
        // The same request code, receiver and action on every call make this the same
        // PendingIntent. Each call therefore replaces the previous alarm, and cancel matches it.
        // FLAG_IMMUTABLE is required from Android 12.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0,
                new Intent(context, Alarm$Receiver.class).setAction("fr.garroria.tv.ALARM"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        if (next == 0) {
            alarms.cancel(pending);
        } else {
            // Réveille le téléviseur de sa veille, même en mode repos.
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pending);
        }
    }

    /** Rings once after delayMs (snooze, tests); Alarm$Receiver removes alarm_once when it rings. */
    public static void setOneTimeAlarm(Context context, long delayMs) {
        // This replaces any earlier one-time alarm.
        getPrefs(context).edit().putLong("alarm_once", System.currentTimeMillis() + delayMs).apply();
        scheduleNextAlarm(context);
    }

    /** Fixed alarm time as minutes of the day, 06:30 by default. */
    public static int getAlarmMinutes(Context context) {
        // 390 = 6 × 60 + 30, i.e. 06:30.
        return getPrefs(context).getInt("alarm_min", 390);
    }

    /** Alarm days as a 7-bit mask, bit 0 = Monday … bit 6 = Sunday; every day by default. */
    public static int getAlarmDays(Context context) {
        // 127 is 0b1111111, all seven day bits set.
        return getPrefs(context).getInt("alarm_days", 127);
    }

    // ─── Adhan et annonces ───────────────────────────────────────────────────

    /**
     * First prayer (sunrise excepted) that started less than two minutes ago and whose adhan is
     * on, or -1. Nothing is due while the adhan is switched off altogether.
     */
    public static int findDuePrayerIndex(Context context, PrayerTimes times, Date now) {
        if (!getPrefs(context).getBoolean("adhan", true)) {
            return -1;
        }
        // Only indices 0 to 5 are checked. A prayer is due for 120000 ms after its time, e.g. from
        // 13:00:00 up to 13:01:59.999. When two qualify, the lower index wins.
        for (int k = 0; k < 6; k++) {
            if (k == 1) {
                continue;
            }
            long elapsed = now.getTime() - times.prayerTimes[k].getTime();
            if (elapsed >= 0 && elapsed < 120000 && isBellEnabled(context, k)) {
                return k;
            }
        }
        return -1;
    }

    /** Plays the adhan of a reciter or special-track id from assets/adhan/&lt;id&gt;.mp3. */
    public static MediaPlayer playAdhan(Context context, String voiceId) {
        // voiceId becomes the file name as is. An id with no matching asset gives null.
        return playAsset(context, "adhan/" + voiceId + ".mp3");
    }

    /**
     * Prepares and starts an asset on the music stream. Returns the player, or null when the file
     * cannot be opened or played. Audio focus is left to the caller.
     */
    public static MediaPlayer playAsset(Context context, String path) {
        MediaPlayer player = null;
        // The descriptor is closed when the try ends. MediaPlayer allows this once setDataSource
        // has returned.
        try (AssetFileDescriptor fd = context.getAssets().openFd(path)) {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            player.setOnErrorListener(new AdhanPlayerErrorListener());
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            player.prepare();
            player.start();
            return player;
        } catch (IOException | RuntimeException e) {
            // Fichier absent ou illisible : pas de son.
            stopAndRelease(player);
            return null;
        }
    }

    /** The one announcement playing, and the focus it holds; released by releaseAudio. */
    private static MediaPlayer announcePlayer;
    /**
     * Being static, these allow one announcement at a time for the whole app.
     */
    private static AudioFocusRequest announceFocus;

    /**
     * Plays the spoken clip assets/announce/&lt;prefix&gt;&lt;prayer&gt;.mp3 ("now_" when the
     * prayer time has come, "before_" when it approaches); on Fridays prayer 2 uses the
     * &lt;prefix&gt;djoumah clip. Takes transient focus, so the radio pauses meanwhile.
     */
    public static void playPrayerAnnouncement(Context context, String prefix, int prayer, boolean friday) {
        // Any announcement still playing is stopped, and its focus given back, before a new
        // request is made.
        releaseAudio(context);
        AudioManager audio = context.getSystemService(AudioManager.class);
        announceFocus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA).build()).build();
        if (audio != null) {
            // The result of the focus request is not checked, so the clip plays even if focus is
            // denied.
            audio.requestAudioFocus(announceFocus);
        }
        // For example, prefix "now_" with prayer 2 on a Friday gives "announce/now_djoumah.mp3",
        // and on other days "announce/now_2.mp3".
        String clip = prefix + (friday && prayer == 2 ? "djoumah" : String.valueOf(prayer));
        announcePlayer = playAsset(context, "announce/" + clip + ".mp3");
        if (announcePlayer != null) {
            announcePlayer.setOnCompletionListener(new NowCompletionListener(context, 2));
        } else {
            // With no clip to play, the focus just requested is given back at once.
            releaseAudio(context);
        }
    }

    /** Null-safe stop and release that ignores errors from a player in a bad state. */
    public static void stopAndRelease(MediaPlayer player) {
        if (player != null) {
            new MediaPlayerStopTask(player, 0).run();
        }
    }

    /** Releases the announcement player and gives back its audio focus. */
    public static void releaseAudio(Context context) {
        stopAndRelease(announcePlayer);
        // Clearing the fields makes a second call a no-op instead of releasing the same player
        // twice.
        announcePlayer = null;
        AudioManager audio = context.getSystemService(AudioManager.class);
        if (audio != null && announceFocus != null) {
            audio.abandonAudioFocusRequest(announceFocus);
        }
        announceFocus = null;
    }

    // ─── Écran d'accueil ─────────────────────────────────────────────────────

    /**
     * Listener of the resumed home screen, or null while it is paused; reminders then show on the
     * home screen instead of as a system overlay.
     */
    public static MainRefreshListener currentListener;

    /** Called when the home screen resumes, right after currentListener is set; nothing more to record. */
    public static void register(MainActivity activity) {
    }
}
