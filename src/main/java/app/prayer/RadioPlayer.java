/*
 * Static radio player shared by the app. start takes audio focus, keeps the screen and Wi-Fi
 * awake, and calls startPlayback, which builds a MediaPlayer for the saved station and prepares it
 * asynchronously. Failures go through scheduleRetry, which reposts retryTask with a growing delay.
 * stop tears this down and returns focus. playing records the wish to listen and gates every
 * restart, while player is replaced on each attempt; setState pushes each change to listeners.
 */
package app.prayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class RadioPlayer {

    static final String PREFS = "afnon";
    static final String KEY_STATION = "station";
    static final String DEFAULT_SID = "cairo";

    /** Flux sonores proposés à la sélection. */
    public static final RadioStation[] stations = {
        new RadioStation("cairo", "Holy Quran Radio", "Cairo · 98.2 FM",
                "https://stream.radiojar.com/8s5u5tpdtwzuv", false),
        new RadioStation("nablus", "Holy Quran Radio", "Nablus",
                "https://quran-radio.org:8899/;", false),
        new RadioStation("shabab", "Shabab FM Quran", "Nablus",
                "https://streaming.zaytonatube.com/ShababFM.aac", false),
        new RadioStation("qatar", "Holy Quran Radio", "Qatar",
                "https://live.kwikmotion.com/qmcquranradiolive/quranradio/playlist.m3u8", false),
        new RadioStation("qatar2", "Holy Quran Radio 2", "Qatar",
                "https://live.kwikmotion.com/qmcquranradio2live/quranradio2/playlist.m3u8", false),
        new RadioStation("jordan", "Holy Quran Radio", "Jordan",
                "https://jrtv-live.ercdn.net/jrradio/quranradio.m3u8", false),
        RadioStation.ofStream("mishary_alafasi", "Mishary Alafasy"),
        RadioStation.ofStream("abdulbasit_abdulsamad", "Abdul Basit Abdul Samad"),
        RadioStation.ofStream("mohammed_siddiq_alminshawi", "Mohamed Siddiq Al-Minshawi"),
        RadioStation.ofStream("mahmoud_khalil_alhussary", "Mahmoud Khalil Al-Husary"),
        RadioStation.ofStream("maher", "Maher Al-Muaiqly"),
        RadioStation.ofStream("saad_alghamdi", "Saad Al-Ghamdi"),
        RadioStation.ofStream("abdulrahman_alsudaes", "Abdul Rahman Al-Sudais"),
        RadioStation.ofStream("yasser_aldosari", "Yasser Al-Dosari"),
        RadioStation.ofStream("nasser_alqatami", "Nasser Al-Qatami"),
        RadioStation.ofStream("mohammad_rashad_alshareef", "Mohammad Rashad Al-Shareef")
    };

    /**
     * Playback states sent to listeners through setState; SIG_RECONNECT means a retry is pending
     * and SIG_PAUSED keeps selectStation from restarting.
     */
    static final int SIG_OFF = 0;
    static final int SIG_READY = 1;
    static final int SIG_PLAYING = 2;
    static final int SIG_RECONNECT = 3;
    static final int SIG_PAUSED = 4;

    /**
     * Main-looper handler used both for audio focus callbacks and for the delayed retryTask.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;

    /**
     * Current MediaPlayer; stopPlayback sets it to null and releases the old instance.
     */
    public static MediaPlayer player;
    public static AudioFocusRequest audioFocus;
    public static WifiManager.WifiLock wifiLock;
    public static Visualizer visualizer;
    /**
     * Read by EqualizerView to choose measured levels over the synthetic motion; true only after
     * Visualizer.setEnabled returned SUCCESS.
     */
    public static volatile boolean visualizing;
    /**
     * Set by start and cleared by stop; startPlayback and scheduleRetry do nothing while it is
     * false.
     */
    public static boolean playing;
    /**
     * Failed attempts since the last start or station change; it sets the retry delay and whether
     * a new attempt reports SIG_READY or SIG_RECONNECT.
     */
    public static int retryCount;
    public static int state = SIG_OFF;

    /**
     * Five band levels read by EqualizerView by index 0..4; setState zeroes them for every state
     * except SIG_PLAYING.
     */
    public static final float[] levels = new float[5];
    /**
     * Posted only by scheduleRetry and removed by startPlayback and stopPlayback, so at most one
     * retry is pending at a time.
     */
    public static final QueueFlusher retryTask = new QueueFlusher(1);

    /** Bornes des bins FFT de chaque bande, du grave à l'aigu. */
    public static final int[][] bandRanges = {{1, 2}, {3, 4}, {5, 8}, {9, 16}, {17, 40}};
    public static final float[] peaks = new float[5];
    public static final float[] decays = new float[5];

    /** Abonnés aux changements d'état de lecture. */
    public static final ArrayList<IntListener> listeners = new ArrayList<>();

    /**
     * The id is saved before any restart, so startPlayback picks the new station through
     * savedStationIndex; index must be within stations or the array access throws before anything
     * is saved.
     */
    public static void selectStation(Context context, int index) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_STATION, stations[index].id)
                .apply();
        // Restarts only while playing and not paused; resetting retryCount makes the new stream
        // report SIG_READY instead of SIG_RECONNECT.
        if (playing && state != SIG_PAUSED) {
            retryCount = 0;
            startPlayback();
        }
    }

    public static void start(Context context) {
        // Stored before the playing check, so even a repeated call refreshes the context.
        appContext = context.getApplicationContext();
        // Repeated calls while playing return here, so focus and keep-awake are taken once per
        // session.
        if (playing) {
            return;
        }
        playing = true;
        retryCount = 0;

        setKeepAwake(true);
        AudioManager audio = appContext.getSystemService(AudioManager.class);
        // Kept in audioFocus so that stop can abandon the very same request object.
        audioFocus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .setOnAudioFocusChangeListener(new AudioFocusListener(), handler)
                .build();
        if (audio != null) {
            audio.requestAudioFocus(audioFocus);
        }
        startPlayback();
    }

    public static void stop() {
        // Cleared first so startPlayback and scheduleRetry do nothing if reached afterwards.
        playing = false;
        stopPlayback();
        if (appContext != null) {
            AudioManager audio = appContext.getSystemService(AudioManager.class);
            if (audio != null && audioFocus != null) {
                audio.abandonAudioFocusRequest(audioFocus);
            }
            // Runs after playing is false, which restoreSleepTimeout requires before it writes
            // back the saved timeout.
            setKeepAwake(false);
        }
        // Cleared even when appContext is null, so the next start always builds a fresh request.
        audioFocus = null;
        // Listeners are told last, and setState zeroes levels for SIG_OFF.
        setState(SIG_OFF);
    }

    @SuppressLint("MissingPermission")
    public static void setKeepAwake(boolean on) {
        Context context = appContext;
        if (context == null) {
            return;
        }
        // Veille d'écran : on mémorise puis on désactive le délai d'inactivité,
        // restauré à l'arrêt. Nécessite WRITE_SECURE_SETTINGS :
        // sans ça, setKeepAwake ne prend que le verrou Wi-Fi.
        try {
            if (on) {
                int current = Settings.Secure.getInt(
                        context.getContentResolver(), "sleep_timeout", -1);
                // A value of -1 means the setting is absent or already disabled, so nothing is
                // saved; this keeps a second call from overwriting the saved value with -1.
                if (current != -1) {
                    AppHelpers.getPrefs(appContext).edit().putInt("sleep_saved", current).apply();
                    Settings.Secure.putInt(
                            appContext.getContentResolver(), "sleep_timeout", -1);
                }
            } else {
                restoreSleepTimeout(context);
            }
        } catch (SecurityException ignored) {
            // Non accordé : on joue sans garder l'écran allumé.
        }
        // Verrou Wi-Fi haute performance : garde le réseau vivant quand l'écran s'éteint.
        WifiManager wifi = appContext.getSystemService(WifiManager.class);
        // Taken only when none is held; it is not reference-counted, so the single release below
        // frees it.
        if (on && wifi != null && wifiLock == null) {
            wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "afnon:radio");
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();
        } else if (!on && wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    /** Restaure le délai d'inactivité écran si la lecture n'a pas repris dans l'intervalle. */
    public static void restoreSleepTimeout(Context context) {
        // While playing the timeout must stay disabled, so this returns without touching settings.
        if (playing) {
            return;
        }
        SharedPreferences prefs = AppHelpers.getPrefs(context);
        // Integer.MIN_VALUE as the default marks that no timeout was saved.
        int saved = prefs.getInt("sleep_saved", Integer.MIN_VALUE);
        if (saved == Integer.MIN_VALUE) {
            return;
        }
        try {
            Settings.Secure.putInt(
                    context.getContentResolver(), "sleep_timeout", saved);
            // The saved value is removed only after the write succeeds, so a SecurityException
            // leaves it for a later attempt.
            context.getSharedPreferences(RadioPlayer.PREFS, Context.MODE_PRIVATE).edit()
                    .remove("sleep_saved").apply();
        } catch (SecurityException ignored) {
            // Non accordé : rien à faire.
        }
    }

    public static void startPlayback() {
        // Drops a pending retry so that a manual restart and a delayed one cannot both start a
        // player.
        handler.removeCallbacks(retryTask);
        if (!playing || appContext == null) {
            return;
        }
        // Releases the previous player and visualizer before creating the next player.
        stopPlayback();
        setState(retryCount == 0 ? SIG_READY : SIG_RECONNECT);

        // Écoute directe du flux.
        MediaPlayer mp = new MediaPlayer();
        // Assigned before preparing so that stopPlayback can release this instance even while it
        // is still preparing.
        player = mp;
        mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        // A partial wake lock keeps the CPU running during playback with the screen off.
        mp.setWakeMode(appContext, PowerManager.PARTIAL_WAKE_LOCK);
        mp.setOnPreparedListener(new PlayerPreparedListener());
        mp.setOnErrorListener(new AdhanPlayerErrorListener());
        mp.setOnCompletionListener(new PlaybackCompletionListener());

        try {
            // Exceptions from setDataSource or prepareAsync lead to scheduleRetry, never to an
            // exception for the caller.
            mp.setDataSource(stations[savedStationIndex(appContext)].url);
            mp.prepareAsync();
        } catch (Exception ignored) {
            // Flux inaccessible : on va réessayer.
            scheduleRetry();
        }
    }

    public static void setState(int s) {
        state = s;
        // Every non-playing state clears levels, so the bars read zero while connecting, paused or
        // stopped.
        if (s != SIG_PLAYING) {
            Arrays.fill(levels, 0f);
        }
        // Iterating a copy lets a listener add or remove listeners inside onSelect without a
        // ConcurrentModificationException.
        ArrayList<IntListener> snapshot = new ArrayList<>(listeners);
        for (IntListener l : snapshot) {
            l.onSelect(s);
        }
    }

    // ─── Lecteur ──────────────────────────────────────────────────────────────

    /** Programme une nouvelle tentative avec un délai croissant (30 s max). */
    public static void scheduleRetry() {
        // Releases the failed player first; if playing was cleared meanwhile, nothing is
        // rescheduled and retryCount stays as it is.
        stopPlayback();
        if (!playing) {
            return;
        }
        retryCount++;
        setState(SIG_RECONNECT);
        // The delay grows by 3 s per failure and caps at 30 s: attempts 1, 2 and 3 wait 3, 6 and 9
        // s, and the tenth and later wait 30 s.
        handler.postDelayed(retryTask, Math.min(30_000L, retryCount * 3_000L));
    }

    /** Branche l'analyse du son joué, qui alimente les niveaux des barres. */
    public static void startVisualizer(MediaPlayer mp) {
        // A previous visualizer is released before attaching to the new session; a
        // RuntimeException during teardown is ignored so the new one is still created.
        if (visualizer != null) {
            try {
                visualizer.setEnabled(false);
                visualizer.release();
            } catch (RuntimeException ignored) {
            }
            visualizer = null;
        }
        visualizing = false;
        try {
            Visualizer viz = new Visualizer(mp.getAudioSessionId());
            int[] range = Visualizer.getCaptureSizeRange();
            // Asks for 256 samples clamped into the device range, e.g. a range of 128..1024 gives
            // 256 and a range of 512..1024 gives 512.
            viz.setCaptureSize(Math.max(range[0], Math.min(256, range[1])));
            // The rate is in millihertz, so it is capped at 20 Hz; only FFT data is requested, not
            // the waveform.
            viz.setDataCaptureListener(new FftBandListener(), Math.min(Visualizer.getMaxCaptureRate(), 20_000), false, true);
            int res = viz.setEnabled(true);
            // Kept even when enabling failed, so stopPlayback or the next call still releases it.
            visualizer = viz;
            visualizing = res == Visualizer.SUCCESS;
            // Diagnostic enregistré dans les préférences.
            AppHelpers.getPrefs(appContext).edit()
                    .putString("radio_viz", "session " + mp.getAudioSessionId() + " enabled " + res)
                    .apply();
        } catch (RuntimeException e) {
            visualizer = null;
            visualizing = false;
            AppHelpers.getPrefs(appContext).edit()
                    .putString("radio_viz", String.valueOf(e))
                    .apply();
        }
    }

    public static void stopPlayback() {
        // Also cancels any pending retry, so every path that stops the player also stops retrying.
        handler.removeCallbacks(retryTask);
        if (visualizer != null) {
            try {
                visualizer.setEnabled(false);
                visualizer.release();
            } catch (RuntimeException ignored) {
            }
            visualizer = null;
        }
        visualizing = false;
        // player is cleared before the release thread starts, so later calls never touch the
        // instance being released.
        MediaPlayer old = player;
        if (old != null) {
            player = null;
            // release() peut bloquer : on l'appelle hors du thread UI.
            new Thread(old::release, "radio-release").start();
        }
    }

    /**
     * Returns the index of the saved station id, or 0 when no entry matches the saved id.
     */
    public static int savedStationIndex(Context context) {
        SharedPreferences prefs = AppHelpers.getPrefs(context);
        String sid = prefs.getString(KEY_STATION, DEFAULT_SID);
        for (int i = 0; i < stations.length; i++) {
            if (stations[i].id.equals(sid)) {
                return i;
            }
        }
        return 0;
    }
}
