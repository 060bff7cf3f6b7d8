/*
 * Blacks out the screen while the radio keeps playing: a black window at brightness 0 shows an
 * equalizer and the current station title. It closes on release of any key other than volume and
 * mute, when it stops being visible, or when the radio is not playing on resume. It listens to
 * RadioPlayer through IntListener between onResume and onPause, and onSelect closes it on value 0.
 * The static showAudioOnlyWindow asks system settings packages to show an audio-only window
 * instead.
 */
package fr.garroria.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.prayer.ActionTask;
import app.prayer.DisplayScale;
import app.prayer.EqualizerView;
import app.prayer.IntListener;
import app.prayer.PrayerActivity;
import app.prayer.RadioPlayer;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class ScreenOffActivity extends Activity implements IntListener {

    /**
     * Tries each package in order and returns true on the first that starts a service for the
     * action; a RuntimeException skips to the next package, and false means neither accepted.
     */
    public static boolean showAudioOnlyWindow(Context context) {
        for (final String pkg : new String[]{"com.android.tv.settings",
                                             "com.tcl.settings"})
            try {
                if (context.startService(new Intent("com.tcl.settings.SHOW_WINDOW")
                        .setPackage(pkg).putExtra("Type", "AudioOnly")) != null)
                    return true;
            } catch (final RuntimeException runtimeException) {
            }
        return false;
    }
    @Override
    public final void onSelect(int value) {
        // Value 0 from RadioPlayer closes the screen; other values are ignored.
        if (value == 0)
            finish();
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Volume up, volume down and mute must still work here.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE)
            return super.dispatchKeyEvent(event);
        // Every other key is consumed: the down event does nothing and the release closes the
        // activity.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            finish();
        }
        return true;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayScale.updateScale(this);
        PrayerActivity.loadTheme(this);
        Typeface f = getResources().getFont(R.font.alexandria_regular);
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundColor(Color.BLACK);
        frameLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        EqualizerView equalizerView = new EqualizerView(this, 5);
        equalizerView.paint.setColor(-8554647);
        equalizerView.invalidate();
        // Animation is switched on only if the view is not already animating, followed by a
        // redraw.
        if (!equalizerView.animating) {
            equalizerView.animating = true;
            equalizerView.invalidate();
        }
        linearLayout.addView(equalizerView, new LinearLayout.LayoutParams(DisplayScale.toPx(56.0f), DisplayScale.toPx(48.0f)));
        TextView textView = new TextView(this);
        textView.setTypeface(f);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24.0f * DisplayScale.scale);
        textView.setTextColor(-5857392);
        textView.setGravity(Gravity.CENTER);
        // The title comes from the saved station index into RadioPlayer.stations, followed by a
        // fixed French hint on a second line.
        textView.setText(RadioPlayer.stations[RadioPlayer.savedStationIndex(this)].title.concat("\nÉcran éteint, la radio continue · une touche pour revenir"));
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        layoutParams2.topMargin = DisplayScale.toPx(20.0f);
        linearLayout.addView(textView, layoutParams2);
        frameLayout.addView(linearLayout, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        setContentView(frameLayout);
        linearLayout.postDelayed(new ActionTask(linearLayout, 6), 6000L);
        // FLAG_KEEP_SCREEN_ON keeps the panel on, with the brightness
        // at 0.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        frameLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        // Only this window's brightness is overridden; the system brightness setting is left as it
        // is.
        attributes.screenBrightness = 0.0f;
        getWindow().setAttributes(attributes);
    }

    @Override
    public final void onPause() {
        RadioPlayer.listeners.remove(this);
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The contains check keeps a single registration of this activity. If the radio stopped
        // while the screen was away, it closes at once.
        if (!RadioPlayer.listeners.contains(this))
            RadioPlayer.listeners.add(this);
        if (!RadioPlayer.playing) {
            finish();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Leaving the screen for any reason other than a configuration change closes it, so
        // returning never lands on the black screen.
        if (!isChangingConfigurations()) {
            finish();
        }
    }
}
