/*
 * Full-screen alarm screen built on PrayerActivity that turns the screen on over the lock screen
 * and keeps it on. refreshViews lays out an arch icon, a centred text column (invocation, label,
 * large clock, date, next prayer) and Stop and Snooze buttons, and then fills the text through
 * updateContent. On its first run only, guarded by alarmStarted, it takes alarm audio focus,
 * raises a quiet or muted music stream, starts a looping sound and schedules an auto-stop after 10
 * minutes. onDestroy undoes each of these. onStop finishes the activity unless a configuration
 * change is under way, so leaving the screen also ends the alarm.
 */
package fr.garroria.tv;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.prayer.ActionTask;
import app.prayer.AlarmClickListener;
import app.prayer.AppHelpers;
import app.prayer.ColorSetter;
import app.prayer.DisplayScale;
import app.prayer.FocusFrameLayout;
import app.prayer.ArchView;
import app.prayer.PrayerActivity;
import app.prayer.PrayerFormat;
import app.prayer.PrayerTimes;

import java.util.Date;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class AlarmActivity extends PrayerActivity {

    /**
     * Assigned in refreshViews; updateContent returns early while bigTimeView is still null.
     */
    public TextView bigTimeView, prayerTimeView;

    public FocusFrameLayout stopButton,
                             snoozeButton;

    public MediaPlayer player;
    /**
     * Ensures the sound, volume and focus setup happen once per activity instance even when
     * refreshViews rebuilds the views.
     */
    public boolean alarmStarted;
    /** STREAM_MUSIC volume before the alarm raised it (-1 = not changed, nothing to restore). */
    public int savedVolume = -1;
    /** The stream was muted → restore the mute, not just the level. */
    public boolean wasMuted;
    /** Audio-focus request made for the alarm, abandoned in onDestroy. */
    public android.media.AudioFocusRequest focusRequest;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Turn on + unlock the screen, and keep it on for the length of the alarm.
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void refreshViews() {
        // Called before any time text is formatted, including the formatting done in updateContent
        // at the end of this method.
        refreshTimeFormat();

        initBackground();

        ArchView iconView = new ArchView(this);
        // The arch is drawn at focus level 2 here, with a redraw only when the new view's level
        // differed.
        if (iconView.focusLevel != 2) {
            iconView.focusLevel = 2;
            iconView.invalidate();
        }
        placeView(iconView, 560, 90, 800, 940);

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        mainLayout.setClipChildren(false);

        TextView invocationView = createTextView(fontArabic, 44, AppHelpers.themeLight);
        // Forced RTL so the Arabic line lays out right to left whatever the locale.
        invocationView.setTextDirection(View.TEXT_DIRECTION_RTL);
        invocationView.setText("\u0627\u0644\u0635\u064e\u0651\u0644\u064e\u0627\u0629\u064f \u062e\u064e\u064a\u0652\u0631\u064c \u0645\u0650\u0646\u064e \u0627\u0644\u0646\u064e\u0651\u0648\u0652\u0645\u0650");

        TextView alertView = createTextView(fontRegular, 24, AppHelpers.themeDark);
        applyLetterSpacing(alertView);
        alertView.setText("R\u00c9VEIL");

        bigTimeView = createTextView(fontDisplay, 170, 0xffefe7d6);
        // Tabular digits so the clock doesn't shift as the minutes change.
        bigTimeView.setFontFeatureSettings("tnum");

        TextView dateView = createTextView(fontRegular, 28, AppHelpers.themeDark);
        // Set only when the views are built; updateContent does not touch it, so it keeps the date
        // of the last build.
        dateView.setText(formatDate(new Date()));

        prayerTimeView = createTextView(fontMedium, 30, AppHelpers.themeLight);

        // Each view is added with its own new params object, which is why getLayoutParams below
        // returns params that can be edited in place to set margins.
        for (TextView view : new TextView[] {
            invocationView, alertView, bigTimeView,
            dateView, prayerTimeView }) {
            view.setGravity(Gravity.CENTER_HORIZONTAL);
            mainLayout.addView(view, new LinearLayout.LayoutParams(
                    WRAP_CONTENT, WRAP_CONTENT));
        }

        adjustLineSpacing(invocationView, 1.5f);
        LinearLayout.LayoutParams alertParams = (LinearLayout.LayoutParams) alertView.getLayoutParams();
        alertParams.topMargin = DisplayScale.toPx(28);

        adjustLineSpacing(bigTimeView, 1.05f);
        LinearLayout.LayoutParams prayerParams = (LinearLayout.LayoutParams) prayerTimeView.getLayoutParams();
        prayerParams.topMargin = DisplayScale.toPx(14);

        // Each button gets its own AlarmClickListener, told apart by the index 0 or 1; Stop is
        // drawn filled and Snooze outlined.
        stopButton = createButton("Arr\u00eater", true);
        stopButton.setOnClickListener(new AlarmClickListener(this, 0));

        snoozeButton = createButton("Encore 10 min", false);
        snoozeButton.setOnClickListener(new AlarmClickListener(this, 1));

        LinearLayout.LayoutParams stopParams = new LinearLayout.LayoutParams(
                DisplayScale.toPx(440), DisplayScale.toPx(96));
        stopParams.topMargin = DisplayScale.toPx(30);
        mainLayout.addView(stopButton, stopParams);
        LinearLayout.LayoutParams snoozeParams = new LinearLayout.LayoutParams(
                DisplayScale.toPx(440), DisplayScale.toPx(96));
        // A negative top margin pulls Snooze up by 2 scaled units so the two 96-high buttons sit
        // tight together.
        snoozeParams.topMargin = DisplayScale.toPx(-2);
        mainLayout.addView(snoozeButton, snoozeParams);

        placeView(mainLayout, 600, 260, 720, WRAP_CONTENT);

        setContentView(root);

        // Stop gets the initial focus, so a first centre press on the remote acts on it.
        stopButton.requestFocus();
        // Fills the clock and next-prayer line at once instead of leaving them empty.
        updateContent();

        if (!alarmStarted) {
            alarmStarted = true;

            // Request transient audio focus with alarm usage; abandoned in onDestroy.
            android.media.AudioManager am =
                getSystemService(android.media.AudioManager.class);
            // Transient focus with alarm usage; the request is stored so onDestroy can abandon
            // exactly this one.
            focusRequest = new android.media.AudioFocusRequest.Builder(
                    android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(new android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_ALARM)
                            .build()).build();
            if (am != null)
                am.requestAudioFocus(focusRequest);

            // Raise STREAM_MUSIC only when it is below 6 OR muted; the previous
            // state is kept in savedVolume + wasMuted and restored in onDestroy.
            if (am != null) {
                boolean muted = am.isStreamMute(android.media.AudioManager.STREAM_MUSIC);
                int cur = am.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
                // E.g. volume 3 unmuted is saved as 3 and raised to 6, or to the stream maximum if
                // that is below 6; volume 9 unmuted is left alone and savedVolume stays -1; a
                // muted stream at 8 is saved as 8 and muted, unmuted and set to 6.
                if (muted || cur < 6) {
                    savedVolume = cur;
                    wasMuted = muted;
                    if (muted)
                        am.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC,
                                android.media.AudioManager.ADJUST_UNMUTE, 0);
                    am.setStreamVolume(android.media.AudioManager.STREAM_MUSIC,
                            Math.min(6, am.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC)), 0);
                }
            }

            String sound = getSharedPreferences("afnon", MODE_PRIVATE)
                    .getString("alarm_sound", "hayya");
            // The preference defaults to "hayya"; "dua" plays a bundled asset and any other value
            // goes to playAdhan. Looping is set only if a player came back.
            player = "dua".equals(sound) ? AppHelpers.playAsset(this, "dua/dua.mp3") : AppHelpers.playAdhan(this, sound);
            if (player != null)
                player.setLooping(true);

            // Auto-stop at 10 min so the alarm cannot ring indefinitely
            // if nobody is watching.
            handler.postDelayed(autoStopTask, 10 * 60_000L);
        }
    }

    /**
     * Posted once for 10 minutes in refreshViews and removed in onDestroy.
     */
    public final ActionTask autoStopTask = new ActionTask(this, 0);

    public final FocusFrameLayout createButton(String label, boolean filled) {
        FocusFrameLayout button = new FocusFrameLayout(this, 38);
        // Filled buttons use the theme colour with no stroke; outlined ones use fill 0, which is
        // fully transparent, with a 2-unit stroke.
        int stroke = filled == true ? 0 : 2;
        button.setColors(filled ? AppHelpers.themeMid : 0, 0x40efe7d6, stroke);

        TextView labelView = createTextView(fontMedium, 28, 0xffefe7d6);
        labelView.setText(label);
        labelView.setGravity(Gravity.CENTER);
        button.addView(labelView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        button.setListener(new ColorSetter(labelView, 0));
        return button;
    }

    /** D-pad up/down moves between the buttons; back = quit.
     *  Left/right are swallowed. */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // All keys handled here are consumed on both down and up, so the base class never sees
        // them.
        int code = event.getKeyCode();
        if (code == KeyEvent.KEYCODE_BACK) {
            // Finishing only on key up makes one Back press finish once, not on both the down and
            // the up event.
            if (event.getAction() == KeyEvent.ACTION_UP) finish();
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN) {
            // Focus moves on key down only: up always selects Stop and down always selects Snooze,
            // whichever button has focus.
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                (code == KeyEvent.KEYCODE_DPAD_UP ? stopButton : snoozeButton).requestFocus();
            return true;
        }
        // Left and right are consumed so focus cannot leave the two buttons sideways.
        if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT)
            return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    public final void updateContent() {
        // Guards calls made before refreshViews has created the views.
        if (bigTimeView == null) return;

        Date currentDate = new Date();
        bigTimeView.setText(formatTimeWithSettings(currentDate, 0.4f));

        // Recomputed from the current time on each call, so the next prayer moves on as prayers
        // pass.
        PrayerTimes prayerTimes = new PrayerTimes(this, currentDate);
        String[] names = PrayerFormat.prayerNames();
        // On a Friday, entry 2 of the names is replaced before lookup, so the midday prayer shows
        // as Djoumah.
        if (prayerTimes.isFriday) names[2] = "Djoumah";
        prayerTimeView.setText(names[prayerTimes.nextPrayerIndex] + " \u00e0 la mosqu\u00e9e \u00e0 "
                + formatTimeWithSettings(prayerTimes.nextPrayerTime, 1.0f).toString());
    }

    @Override public final void onDestroy() {
        // Cancelled first so the auto-stop cannot fire after the activity is gone.
        handler.removeCallbacks(autoStopTask);
        AppHelpers.stopAndRelease(player);
        player = null;
        // Abandon the audio focus and restore the volume.
        android.media.AudioManager am = getSystemService(android.media.AudioManager.class);
        if (am != null) {
            if (focusRequest != null)
                am.abandonAudioFocusRequest(focusRequest);
            focusRequest = null;
            // savedVolume is non-negative only if refreshViews raised the stream. The level is
            // restored first, the mute is put back after it, and the reset to -1 stops a second
            // restore.
            if (savedVolume >= 0) {
                am.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, savedVolume, 0);
                if (wasMuted)
                    am.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC,
                            android.media.AudioManager.ADJUST_MUTE, 0);
                savedVolume = -1;
            }
        }
        super.onDestroy();
    }

    @Override public final void onStop() {
        super.onStop();
        // Finishing here leads to onDestroy, which stops the sound and restores focus and volume
        // once the screen is left; a rotation or other configuration change keeps it alive.
        if (isChangingConfigurations() == false) finish();
    }
}
