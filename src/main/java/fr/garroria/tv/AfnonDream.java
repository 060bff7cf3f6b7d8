/*
 * Shows a non-interactive, dimmed-brightness screensaver whose whole layout is built in code. The
 * layout is a black root holding one fixed-size content frame, shifted to the right, with an icon
 * behind a centred column of clock, subtitle, accent divider, two prayer lines and a bottom row of
 * equalizer plus radio text. onAttachedToWindow builds the views, and the system calls it before
 * onDreamingStarted, so the views exist when refreshTask first runs. The start and stop callbacks
 * keep the static dreaming flag, the main-thread handler's pending refreshTask and the dimmed
 * state in step. setDimmed hides the frame and zeroes window brightness, and every stop or detach
 * path calls setDimmed(false) to undo it.
 */
package fr.garroria.tv;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.service.dreams.DreamService;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.prayer.AppHelpers;
import app.prayer.ClockTask;
import app.prayer.DisplayScale;
import app.prayer.EqualizerView;
import app.prayer.IconView;
import app.prayer.PrayerActivity;
import app.prayer.PrayerFormat;
import app.prayer.PrayerTimes;

import java.util.Random;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class AfnonDream extends DreamService {
    /** True while the dream is running. */
    public static boolean dreaming;

    /**
     * Read once, when the class is initialised, from AppHelpers.dreamAccent; only the divider uses
     * it here.
     */
    public static final int accentColor = AppHelpers.dreamAccent;

    /**
     * Every removeCallbacks in this class acts on this main-looper handler, so a refresh that must
     * be cancellable has to be posted here.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Whether the dream is currently dimmed. */
    public boolean dimmed;
    /** currentTimeMillis when the dream started. */
    public long dreamStartedAt;
    /** currentTimeMillis at attach. */
    public long lastMoveTime;

    public FrameLayout rootLayout;
    public FrameLayout contentLayout;
    public TextView clockView;
    public TextView subtitleView;

    public EqualizerView indicatorView;
    public LinearLayout bottomRow;
    public TextView radioView;

    /**
     * Loaded from the saved theme each time the dream attaches.
     */
    public PrayerFormat prayerFormat;

    /**
     * Set to null at every dream start, so no value from an earlier dream stays in the field when
     * refreshTask first runs.
     */
    public PrayerTimes prayerTimes;
    public final Random random = new Random();

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A non-interactive dream ends on user input instead of receiving it, and
        // setScreenBright(false) asks for a dimmed screen.
        setInteractive(false);
        setFullscreen(true);
        setScreenBright(false);
        // Must come first, because every toPx and DisplayScale.scale use below depends on the
        // updated scale.
        DisplayScale.updateScale(this);
        prayerFormat = PrayerActivity.loadTheme(this);

        Typeface bodyFont = getResources().getFont(R.font.alexandria_regular);
        Typeface titleFont = getResources().getFont(R.font.marcellus_regular);
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);
        // Forced LTR so the left margins and the positive X translation below place the frame the
        // same way under an RTL locale.
        rootLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        contentLayout = new FrameLayout(this);
        // Added before the info column, so the icon fills the frame and draws behind the text.
        contentLayout.addView(new IconView(this), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout infoLayout = new LinearLayout(this);
        infoLayout.setOrientation(LinearLayout.VERTICAL);
        infoLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        // The clock always stays LTR
        clockView = createText(titleFont, 128f, 0xffa69f90);
        clockView.setTextDirection(View.TEXT_DIRECTION_LTR);
        subtitleView = createText(bodyFont, 24f, 0xff7d7769);

        View initDivider = new View(this);
        initDivider.setBackgroundColor(accentColor);

        prayerView = createText(bodyFont, 28f, 0xffb8a578);
        prayerView.setTextDirection(View.TEXT_DIRECTION_LTR);
        nextPrayerView = createText(bodyFont, 24f, 0xff7d7769);

        infoLayout.addView(clockView, marginParams(0));
        infoLayout.addView(subtitleView, marginParams(10));

        // The divider is 80 scaled units wide, and Math.max keeps its height at 1 px even if
        // toPx(1) returns 0 at a small scale.
        LinearLayout.LayoutParams initDividerParams = new LinearLayout.LayoutParams(DisplayScale.toPx(80), Math.max(1, DisplayScale.toPx(1)));
        initDividerParams.topMargin = DisplayScale.toPx(28);
        initDividerParams.bottomMargin = DisplayScale.toPx(18);
        infoLayout.addView(initDivider, initDividerParams);
        infoLayout.addView(prayerView, marginParams(10));
        infoLayout.addView(nextPrayerView, marginParams(10));

        // Bottom row: equalizer indicator followed by the radio line
        bottomRow = new LinearLayout(this);
        bottomRow.setGravity(Gravity.CENTER_VERTICAL);
        indicatorView = new EqualizerView(this, 3);
        // The colour is set straight on the view's paint, so invalidate() is needed for the next
        // draw to use it.
        indicatorView.paint.setColor(0xffb8a578);
        indicatorView.invalidate();
        bottomRow.addView(indicatorView, new LinearLayout.LayoutParams(
                DisplayScale.toPx(22), DisplayScale.toPx(20)));
        radioView = createText(bodyFont, 22f, 0xff7d7769);
        LinearLayout.LayoutParams radioParams = new LinearLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT);
        radioParams.setMarginStart(DisplayScale.toPx(12));
        bottomRow.addView(radioView, radioParams);
        infoLayout.addView(bottomRow, marginParams(22));

        // Applied after the clock is in the column; the clock is the only view here whose line
        // spacing is adjusted.
        PrayerActivity.adjustLineSpacing(clockView, 1.0f);

        // The column is anchored to the frame's top, inset 20 scaled units on each side and pushed
        // 190 down, so the icon shows above it.
        FrameLayout.LayoutParams infoParams = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP);
        infoParams.leftMargin = infoParams.rightMargin = DisplayScale.toPx(20);
        infoParams.topMargin = DisplayScale.toPx(190);
        contentLayout.addView(infoLayout, infoParams);
        // Clipping is off on both the frame and the root, so text wider than the 440-wide frame is
        // not cut at its edges.
        contentLayout.setClipChildren(false);

        rootLayout.setClipChildren(false);
        // Fixed 440 by 640 scaled frame pinned top-left; its on-screen position comes only from
        // the translation set after setContentView.
        rootLayout.addView(contentLayout, new FrameLayout.LayoutParams(
                DisplayScale.toPx(440), DisplayScale.toPx(640), Gravity.TOP | Gravity.LEFT));

        setContentView(rootLayout);
        // Translation scales with the display, e.g. at scale 1.5 the frame moves to x 1710 and y
        // 375, at scale 1.0 to 1140 and 250.
        contentLayout.setTranslationX(1140f * DisplayScale.scale);
        contentLayout.setTranslationY(250 * DisplayScale.scale);

        lastMoveTime = System.currentTimeMillis();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Cleared before super so code reading the static flag sees the dream as over during
        // teardown.
        dreaming = false;
        // Leave the dimmed state so the window brightness is restored.
        setDimmed(false);
        // Drops any pending refresh so it cannot run against views of a window that is gone.
        handler.removeCallbacks(refreshTask);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDreamingStarted() {
        super.onDreamingStarted();
        dreaming = true;
        prayerTimes = null;
        dreamStartedAt = System.currentTimeMillis();
        // Removing first and then running at once ensures a refresh left pending from before does
        // not run beside this immediate one.
        handler.removeCallbacks(refreshTask);
        refreshTask.run();
    }

    @Override
    public final void onDreamingStopped() {
        dreaming = false;
        setDimmed(false);
        handler.removeCallbacks(refreshTask);
        super.onDreamingStopped();
    }

    /**
     * Built in the field initialiser, so it is non-null before any lifecycle callback uses it.
     */
    public final ClockTask refreshTask = new ClockTask(this, 0);

    /**
     * Sizes are design values scaled into pixels, e.g. 128 at scale 1.5 gives 192 px text, and the
     * text is centred horizontally.
     */
    public final TextView createText(Typeface typeface, float size, int color) {
        TextView view = new TextView(this);
        view.setTypeface(typeface);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * DisplayScale.scale);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        return view;
    }

    public long lastMinute = -1;

    /**
     * Wrap-content params whose top margin is a scaled design value, so callers give unscaled
     * gaps.
     */
    public static LinearLayout.LayoutParams marginParams(float marginTop) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        params.topMargin = DisplayScale.toPx(marginTop);
        return params;
    }

    /**
     * Hides the content and drops the window brightness to zero while dimmed;
     * dimming is skipped when the TV's audio-only window can be shown instead.
     */
    public final void setDimmed(boolean dimmed) {
        // Acts only on a real change, so repeated calls with the same value do nothing.
        if (this.dimmed != dimmed) {
            this.dimmed = dimmed;
            // Un-dimming always restores. Dimming is skipped when the TV's audio-only window is
            // shown, but the flag is still set so a later setDimmed(false) restores.
            if (!dimmed || !ScreenOffActivity.showAudioOnlyWindow(this)) {
                // Null before onAttachedToWindow has built the views, so the visibility change is
                // skipped then.
                View content = contentLayout;
                if (content != null) {
                    content.setVisibility(dimmed ? View.INVISIBLE : View.VISIBLE);
                }
                if (getWindow() != null) {
                    WindowManager.LayoutParams attributes = getWindow().getAttributes();
                    // 0.0f turns the backlight fully down, and -1.0f removes the override so the
                    // system or dream brightness applies again.
                    attributes.screenBrightness = dimmed ? 0.0f : -1.0f;
                    getWindow().setAttributes(attributes);
                }
            }
        }
    }

    /**
     * Both are created in onAttachedToWindow and stay null until then.
     */
    public TextView prayerView;
    public TextView nextPrayerView;

}
