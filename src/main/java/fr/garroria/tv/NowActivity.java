/*
 * Shows the full-screen prayer-time screen and drives its sound. refreshViews reads the prayer
 * index and time from the launching Intent, builds a centred column of texts and two buttons, and
 * on its first run starts either the du'a or the adhan and schedules the timed close. playAdhan
 * and showDuaMode fill the MediaPlayer fields. stopAudio releases both players, gives back audio
 * focus and restores the music-stream volume that playAdhan raised. updateActionLabel reads which
 * player is non-null, so it runs after each start or stop. The shared handler and finishRunnable
 * carry the timed close, and onStop and onDestroy end the screen and its sound.
 */
package fr.garroria.tv;

import android.graphics.Color;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.prayer.ActionTask;
import app.prayer.AppHelpers;
import app.prayer.ColorSetter;
import app.prayer.DisplayScale;
import app.prayer.FocusFrameLayout;
import app.prayer.ArchView;
import app.prayer.NowClickListener;
import app.prayer.NowCompletionListener;
import app.prayer.PrayerActivity;
import app.prayer.PrayerFormat;
import app.prayer.PrayerTimes;

import java.util.Date;

/** Écran affiché à l'heure de la prière : adhan ou du'a. */
public class NowActivity extends PrayerActivity {

    /**
     * Index into PrayerFormat.prayerNames(), read from the "prayer" extra; it must be a valid
     * index or setting the name text throws.
     */
    public int prayer;
    public Date time;

    /**
     * Set on the first refreshViews so audio and the close timer start only once per instance,
     * even if the views are rebuilt.
     */
    public boolean started;

    /**
     * Set by showDuaMode; refreshViews reads it to decide whether scheduleAutoClose is needed.
     */
    public boolean duaMode;
    public android.media.MediaPlayer adhanPlayer;
    public android.media.MediaPlayer duaPlayer;
    public android.media.AudioFocusRequest focusRequest;

    public TextView arabicText;
    public TextView duaText;

    public FocusFrameLayout stopButton;

    public FocusFrameLayout closeButton;

    public TextView headerLabel;
    public TextView prayerName;
    public TextView timeView;
    public TextView actionLabel;
    public LinearLayout contentLayout;

    /**
     * -1 means playAdhan did not change the stream, so stopAudio has nothing to restore.
     */
    public int savedVolume = -1;
    public boolean wasMuted;
    /**
     * One shared instance, so each removeCallbacks(finishRunnable) cancels whichever delay was
     * posted last.
     */
    public final ActionTask finishRunnable = new ActionTask(this, 1);



    @Override
    public final void refreshViews() {
        // Missing extras fall back to prayer 2 and the current time, so a bare Intent still shows
        // a screen.
        prayer = getIntent().getIntExtra("prayer", 2);
        time = new Date(getIntent().getLongExtra("time", System.currentTimeMillis()));
        refreshTimeFormat();

        initBackground();
        root.setBackgroundColor(AppHelpers.darkBackground);

        ArchView hand2 = new ArchView(this);
        // A fresh ArchView gets focusLevel 2, and it is redrawn only when the value actually
        // changes.
        if (2 != hand2.focusLevel) {
            hand2.focusLevel = 2;
            hand2.invalidate();
        }
        placeView(hand2, 410, 90, 1100, 940);

        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        contentLayout.setClipChildren(false);

        TextView a1 = createTextView(fontArabic, 54, AppHelpers.themeLight);
        a1.setText("\u062d\u064e\u064a\u064e\u0651 \u0639\u064e\u0644\u064e\u0649 \u0627\u0644\u0635\u064e\u0651\u0644\u064e\u0627\u0629\u0650");
        a1.setTextDirection(View.TEXT_DIRECTION_RTL);
        TextView h = createTextView(fontRegular, 22, AppHelpers.themeDark);
        applyLetterSpacing(h);
        h.setText("C'EST L'HEURE DE");
        String[] ran = PrayerFormat.prayerNames();
        // Le vendredi, la prière de midi s'affiche comme Djoumah
        if (prayer == 2 && new PrayerTimes(this, time).isFriday) {
            ran[2] = "Djoumah";
        }
        // For example, prayer 2 on a Friday shows "Djoumah" instead of the usual name at index 2.
        TextView b1 = createTextView(fontMarcellus, 128, -1054762); b1.setText(ran[prayer]);
        TextView b2 = createTextView(fontDisplay, 64, AppHelpers.themeLight);
        b2.setText(formatTimeWithSettings(time, 0.5f));
        b2.setTextDirection(View.TEXT_DIRECTION_LTR);
        TextView h2 = createTextView(fontRegular, 24, AppHelpers.themeDark);
        h2.setText("\u00d4 Allah, Seigneur de cet appel parfait et de la pri\u00e8re qui va \u00eatre accomplie, accorde \u00e0 Muhammad al-Was\u00eela et le m\u00e9rite, et \u00e9l\u00e8ve-le \u00e0 la station digne de louange que Tu lui as promise.");

        // Hidden until showDuaMode reveals it.
        h2.setVisibility(View.GONE);

        // Kept in fields so showDuaMode can restyle, move or hide these views later.
        arabicText = a1; headerLabel = h; prayerName = b1; timeView = b2; duaText = h2;
        // The array order sets the vertical order in the column: Arabic line, header, name, time,
        // then du'a text.
        for (TextView v : new TextView[]{a1, h, b1, b2, h2}) {
            v.setGravity(Gravity.CENTER_HORIZONTAL);
            contentLayout.addView(v, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        adjustLineSpacing(a1, 1.4f);
        ((LinearLayout.LayoutParams) h.getLayoutParams()).topMargin = DisplayScale.toPx(32);
        adjustLineSpacing(b1, 1.1f);
        adjustLineSpacing(b2, 1.2f);

        // createButton adds its label as the only child, so child 0 is the text that
        // updateActionLabel rewrites.
        stopButton = createButton(AppHelpers.themeLight, 0); actionLabel = (TextView) stopButton.getChildAt(0);

        stopButton.setOnClickListener(new NowClickListener(this, 0));

        closeButton = createButton(Color.TRANSPARENT, 2);
        ((TextView) closeButton.getChildAt(0)).setText("Fermer");

        closeButton.setOnClickListener(new NowClickListener(this, 1));

        LinearLayout.LayoutParams lpStop = new LinearLayout.LayoutParams(DisplayScale.toPx(440), DisplayScale.toPx(96));
        lpStop.topMargin = DisplayScale.toPx(26);
        contentLayout.addView(stopButton, lpStop);
        LinearLayout.LayoutParams lpClose = new LinearLayout.LayoutParams(DisplayScale.toPx(440), DisplayScale.toPx(96));
        // A slightly negative top margin pulls the close button up against the stop button.
        lpClose.topMargin = DisplayScale.toPx(-2);
        contentLayout.addView(closeButton, lpClose);

        TextView hint = createTextView(fontRegular, 22, AppHelpers.themeDark);
        int mins = AppHelpers.getCallCloseTime(this);
        // With no user timer (0 minutes), the hint promises a close after the adhan; otherwise it
        // names the minutes, for example "après 5 min".
        hint.setText(mins == 0 ? "Retour pour fermer \u00b7 se ferme seul apr\u00e8s l'adhan"
                : "Retour pour fermer \u00b7 se ferme seul apr\u00e8s " + mins + " min");
        LinearLayout.LayoutParams lpHint = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpHint.topMargin = DisplayScale.toPx(10);
        contentLayout.addView(hint, lpHint);
        placeView(contentLayout, 500, 250, 920, -2);

        setContentView(root);
        // No player exists yet, so the label starts as the "listen" prompt; playAdhan or
        // showDuaMode rewrite it once audio starts.
        updateActionLabel();
        // Starts remote focus on the top button, matching the DPAD handling in dispatchKeyEvent.
        stopButton.requestFocus();
        if (!started) {
            started = true;
            // The "dua" extra skips the adhan and opens the du'a layout directly. Otherwise the
            // adhan plays unless the "adhan" preference is false, and it defaults to true.
            if (getIntent().getBooleanExtra("dua", false)) {
                showDuaMode();
            } else if (getSharedPreferences("afnon", MODE_PRIVATE)
                    .getBoolean("adhan", true)) {
                playAdhan();
            }

            // This runs after playAdhan, so adhanPlayer is already set and the one-minute fallback
            // is skipped while the adhan is playing. In du'a mode without a user timer, the du'a's
            // end or showDuaMode's 45 s close does it.
            if (!duaMode || AppHelpers.getCallCloseTime(this) > 0) {
                scheduleAutoClose();
            }
        }
    }

    @Override
    public final void updateContent() {

    }

    /** Programme la fermeture automatique selon le réglage. */
    public final void scheduleAutoClose() {

        // Clearing any earlier posting first means repeated calls replace the timer instead of
        // stacking several closes.
        handler.removeCallbacks(finishRunnable);
        int m = AppHelpers.getCallCloseTime(this);
        if (m > 0) {
            // The setting is in minutes, for example 5 × 60000 = 300000 ms.
            handler.postDelayed(finishRunnable, m * 60000L);
        } else if (adhanPlayer == null) {
            // Sans minuteur ni adhan en cours : fermeture après une minute
            handler.postDelayed(finishRunnable, 60000L);

        }
    }

    public final void showDuaMode() {
        duaMode = true;
        headerLabel.setText("DU'A APR\u00c8S L'ADHAN");
        // Removing and re-adding at index 0 moves the header from second place to the top. It
        // keeps its existing layout params, which are then changed.
        contentLayout.removeView(headerLabel);
        contentLayout.addView(headerLabel, 0); // le header (DU'A) s'affiche en haut
        ((LinearLayout.LayoutParams) headerLabel.getLayoutParams()).topMargin = DisplayScale.toPx(80);
        arabicText.setMaxWidth(DisplayScale.toPx(780));
        duaText.setMaxWidth(DisplayScale.toPx(820));
        ((LinearLayout.LayoutParams) headerLabel.getLayoutParams()).bottomMargin = DisplayScale.toPx(24);
        arabicText.setText("\u0627\u064e\u0644\u0644\u0651\u0670\u0647\u064f\u0645\u064e\u0651 \u0631\u064e\u0628\u064e\u0651 \u0647\u0670\u0630\u0650\u0647\u0650 \u0627\u0644\u062f\u064e\u0651\u0639\u0652\u0648\u064e\u0629\u0650 \u0627\u0644\u062a\u064e\u0651\u0627\u0645\u064e\u0651\u0629\u0650\u060c \u0648\u064e\u0627\u0644\u0635\u064e\u0651\u0644\u064e\u0627\u0629\u0650 \u0627\u0644\u0652\u0642\u064e\u0627\u0626\u0650\u0645\u064e\u0629\u0650\u060c \u0622\u062a\u0650 \u0645\u064f\u062d\u064e\u0645\u064e\u0651\u062f\u064b\u0627 \u0627\u0644\u0652\u0648\u064e\u0633\u0650\u064a\u0652\u0644\u064e\u0629\u064e \u0648\u064e\u0627\u0644\u0652\u0641\u064e\u0636\u0650\u064a\u0652\u0644\u064e\u0629\u064e\u060c \u0648\u064e\u0627\u0628\u0652\u0639\u064e\u062b\u0652\u0647\u064f \u0645\u064e\u0642\u064e\u0627\u0645\u064b\u0627 \u0645\u064e\u062d\u0652\u0645\u064f\u0648\u0652\u062f\u064b\u0627 \u0627\u0644\u064e\u0651\u0630\u0650\u064a\u0652 \u0648\u064e\u0639\u064e\u062f\u0652\u062a\u064e\u0647\u064f");
        // The size is set in raw pixels, 40 times the display scale, so the longer Arabic text is
        // smaller than the 54 used for the call.
        arabicText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 40 * DisplayScale.scale);

        adjustLineSpacing(arabicText, 1.6f);
        prayerName.setVisibility(View.GONE);
        timeView.setVisibility(View.GONE);
        duaText.setVisibility(View.VISIBLE);
        ((LinearLayout.LayoutParams) duaText.getLayoutParams()).topMargin = DisplayScale.toPx(20);
        // The du'a audio replaces the call; without a file, playAsset's null result takes the else
        // branch.
        duaPlayer = AppHelpers.playAsset(this, "dua/dua.mp3");
        if (duaPlayer != null) {

            duaPlayer.setOnCompletionListener(new NowCompletionListener(this, 1));

        } else {
            // Even without a du'a sound, any adhan still playing is stopped, and the volume and
            // audio focus are restored.
            stopAudio();
            // Pas de son : sans minuteur utilisateur, on ferme seul après 45 s
            if (AppHelpers.getCallCloseTime(this) == 0) {
                handler.removeCallbacks(finishRunnable);
                // This only runs when the user timer is 0; with a timer, the minute-based close
                // stays in charge.
                handler.postDelayed(finishRunnable, 45000);
            }
        }
        updateActionLabel();
    }

    public final void playAdhan() {
        // Releasing first restores any volume from an earlier call, so savedVolume below holds the
        // user's real setting and not the raised one.
        stopAudio();

        // Prend le focus audio et réveille le flux musique s'il est coupé
        AudioManager am = getSystemService(AudioManager.class);
        // Transient focus with media usage asks other apps to pause only for the length of the
        // call.
        focusRequest = new android.media.AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(new android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_MEDIA).build()).build();
        if (am != null) {
            am.requestAudioFocus(focusRequest);
            boolean mu = am.isStreamMute(AudioManager.STREAM_MUSIC);
            int v = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (mu || v <= 0) { // flux muet ou à zéro : on mémorise puis on remet un volume audible
                savedVolume = v; wasMuted = mu;
                if (mu) am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                // Raised to 13, or to the stream maximum if that is lower: a maximum of 15 gives
                // 13, and a maximum of 7 gives 7.
                am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.min(13, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
            }
        }
        // The second argument is whether the prayer index is 0, so that prayer can use a different
        // voice setting.
        adhanPlayer = AppHelpers.playAdhan(this, AppHelpers.getVoicePreference(this, prayer == 0));
        // A null player means no sound started; the label then stays on "listen" and
        // scheduleAutoClose's one-minute fallback can apply.
        if (adhanPlayer != null) adhanPlayer.setOnCompletionListener(
                new NowCompletionListener(this, 0));

        updateActionLabel();
    }

    public final void stopAudio() {

        AppHelpers.stopAndRelease(duaPlayer);
        duaPlayer = null;
        AppHelpers.stopAndRelease(adhanPlayer);
        adhanPlayer = null;
        AudioManager am = getSystemService(AudioManager.class);
        // Focus is abandoned only if playAdhan requested it, and the request is cleared so a
        // second stopAudio does nothing.
        if (am != null && focusRequest != null) am.abandonAudioFocusRequest(focusRequest);
        focusRequest = null;
        if (am != null && savedVolume >= 0) { // on rétablit le volume et la sourdine d'origine
            am.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            if (wasMuted) am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
            // Resetting to -1 makes the restore happen once, even though onDestroy calls stopAudio
            // again.
            savedVolume = -1;
        }

        updateActionLabel();
    }

    public final void updateActionLabel() {
        if (actionLabel != null) {
            // Either player being non-null counts as playing, so the du'a also shows the "stop"
            // wording.
            actionLabel.setText((adhanPlayer != null || duaPlayer != null ? "Arr\u00eater l'adhan" : "\u00c9couter l'adhan"));
        }
    }

    /**
     * borderWidth goes straight to setColors; the close button uses 2 and the stop button 0.
     */
    public final FocusFrameLayout createButton(int fill, float borderWidth) {
        FocusFrameLayout b = new FocusFrameLayout(this, 38);
        // A fill of 0 gives a button with no fill color, and any other value uses themeMid.
        b.setColors(fill == 0 ? 0 : AppHelpers.themeMid, 0x40EFE7D6, borderWidth);
        TextView l = createTextView(fontMedium, 28, -1054762);
        l.setGravity(Gravity.CENTER);

        // -1 by -1 is MATCH_PARENT, so the label fills the button and its CENTER gravity centres
        // the text.
        b.addView(l, new FrameLayout.LayoutParams(-1, -1));
        b.setListener(new ColorSetter(l, 5));

        return b;
    }

    // Télécommande : haut/bas passent d'un bouton à l'autre ; gauche/droite ne font rien.

    @Override
    public final boolean dispatchKeyEvent(android.view.KeyEvent event) {
        int key = event.getKeyCode();
        if (key == android.view.KeyEvent.KEYCODE_BACK) {
            // Both the down and up events of Back are consumed, so only the release closes the
            // screen and the default Back handling never runs.
            if (event.getAction() == android.view.KeyEvent.ACTION_UP) finish();
            return true;
        }
        if (key == android.view.KeyEvent.KEYCODE_DPAD_UP || key == android.view.KeyEvent.KEYCODE_DPAD_DOWN) {
            if (event.getAction() == android.view.KeyEvent.ACTION_DOWN)
                (key == android.view.KeyEvent.KEYCODE_DPAD_UP ? stopButton : closeButton).requestFocus();
            return true;
        }
        if (key == android.view.KeyEvent.KEYCODE_DPAD_LEFT || key == android.view.KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Left and right are consumed so focus cannot leave the two buttons sideways.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }


    @Override
    public final void onDestroy() {
        // The pending close is cancelled before stopping audio, so no posted task runs after
        // destroy.
        handler.removeCallbacks(finishRunnable);
        stopAudio();
        super.onDestroy();
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Leaving the screen for anything other than a configuration change finishes it, which
        // leads to onDestroy stopping the sound.
        if (!isChangingConfigurations()) finish();
    }
}
