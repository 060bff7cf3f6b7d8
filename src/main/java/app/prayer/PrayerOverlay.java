/*
 * Shows a pre-prayer reminder as a system overlay card in the top-right corner, and launches the
 * full-screen NowActivity when a prayer is due. show builds the card with an icon, countdown,
 * mosque-time hint and progress bar. It adds the card through WindowManager and schedules its
 * removal on the main-thread handler. hide removes the current card, and both show and
 * launchNowScreen call it first. The three prayer strings start from the "afnon" preferences, and
 * are empty when unset.
 */
package app.prayer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.garroria.tv.NowActivity;
import fr.garroria.tv.R;
import fr.garroria.tv.RemoteKeys;

import java.util.Date;

public final class PrayerOverlay {
    public String calledPrayer;
    public String remindedPrayer;
    public String announcedPrayer;
    /**
     * The card currently attached to the window manager, or null when none is; show sets it only
     * after addView succeeds, and hide clears it.
     */
    public LinearLayout overlayView;
    public final RemoteKeys activity;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ClockTask checkTask = new ClockTask(this, 1);

    public PrayerOverlay(RemoteKeys activity) {
        this.activity = activity;
        remindedPrayer = activity.getSharedPreferences("afnon", 0).getString("reminded", "");
        calledPrayer = activity.getSharedPreferences("afnon", 0).getString("called", "");
        announcedPrayer = activity.getSharedPreferences("afnon", 0).getString("announced", "");
    }

    /**
     * Does nothing when no card is attached. A failure from removeView is swallowed and
     * overlayView is still cleared, so the next show starts without a stale reference.
     */
    public final void hide() {
        if (overlayView == null) {
            return;
        }
        try {
            activity.getSystemService(WindowManager.class).removeView(overlayView);
        } catch (RuntimeException ignored) {
        }
        overlayView = null;
    }

    /**
     * time must be non-null, because its epoch milliseconds go into the time extra; the reminder
     * card is removed before the call screen starts.
     */
    public final void launchNowScreen(int prayer, Date time, boolean duaAudible) {
        hide();
        Context context = activity;
        PowerManager power = context.getSystemService(PowerManager.class);
        // Wake the screen briefly so the full-screen call can show
        if (power != null && !power.isInteractive()) {
            try {
                // The wake lock releases itself after 5000 ms, and ON_AFTER_RELEASE holds the
                // screen on a little past that; if acquiring it throws, the activity is still
                // started.
                power.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "afnon:call").acquire(5000L);
            } catch (RuntimeException ignored) {
            }
        }
        // FLAG_ACTIVITY_NEW_TASK lets the launch work from a context that is not an activity; a
        // refused start is swallowed and not retried.
        Intent intent = new Intent(context, NowActivity.class).putExtra("prayer", prayer).putExtra("time", time.getTime()).putExtra("dua", duaAudible).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * next must carry a non-null nextPrayerTime and a nextPrayerIndex within the names array;
     * calling hide first keeps at most one card attached.
     */
    public final void show(PrayerTimes next, Date now) {
        hide();
        DisplayScale.updateScale(activity);
        PrayerFormat format = PrayerActivity.loadTheme(activity);
        boolean c24 = AppHelpers.is24HourClock(activity);
        Typeface sans = activity.getResources().getFont(R.font.alexandria_regular);
        Typeface serif = activity.getResources().getFont(R.font.marcellus_regular);
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        card.setPadding(DisplayScale.toPx(28), DisplayScale.toPx(24), DisplayScale.toPx(28), 0);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(AppHelpers.themeActive);
        bg.setCornerRadius(24 * DisplayScale.scale);
        bg.setStroke(DisplayScale.toPx(2), AppHelpers.themeLight);
        card.setBackground(bg);
        card.setClipToOutline(true);
        card.setClipToPadding(false);
        LinearLayout body = new LinearLayout(activity);
        body.setGravity(Gravity.CENTER_VERTICAL);
        GlyphView mosque = new GlyphView(activity, 6, 1.2f);
        mosque.setColor(AppHelpers.themeLight);
        body.addView(mosque, new LinearLayout.LayoutParams(DisplayScale.toPx(56), DisplayScale.toPx(72)));
        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        String[] names = PrayerFormat.prayerNames();
        // On Fridays the slot-2 name becomes Djoumah, so a next prayer at index 2 reads that way
        // in the countdown.
        if (next.isFriday) names[2] = "Djoumah";
        Date prayerTime = next.nextPrayerTime;
        // Rounds the seconds up to whole minutes: 61 s gives (61 + 59) / 60 = 2, and 60 s gives 1,
        // so the label never shows 0 while at least one second remains.
        long mins = (PrayerActivity.secondsBetween(prayerTime, now) + 59) / 60;
        TextView label = createTextView(sans, 20, AppHelpers.themeDark, "LA PRIÈRE APPROCHE");
        label.setLetterSpacing(0.2f);
        TextView countdown = createTextView(serif, 44, 0xFFEFE7D6,
                PrayerFormat.countdownLabel(names[next.nextPrayerIndex], mins, PrayerActivity.formatDuration(PrayerActivity.secondsBetween(prayerTime, now), false)));
        TextView hint = createTextView(sans, 22, AppHelpers.themeDark, "À la mosquée à " + PrayerActivity.formatTime(format, prayerTime, c24, 1.0f) + " · disparaît dans 12 s");
        text.addView(label);
        text.addView(countdown);
        text.addView(hint);
        PrayerActivity.adjustLineSpacing(countdown, 1.1f);
        ((LinearLayout.LayoutParams) hint.getLayoutParams()).topMargin = DisplayScale.toPx(4);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
        textParams.setMarginStart(DisplayScale.toPx(20));
        body.addView(text, textParams);
        card.addView(body);
        FrameLayout progress = new FrameLayout(activity);
        progress.setBackgroundColor(AppHelpers.progressTrack);
        View fill = new View(activity);
        fill.setBackgroundColor(AppHelpers.themeLight);
        progress.addView(fill, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(-1, DisplayScale.toPx(6));
        barParams.topMargin = DisplayScale.toPx(18);
        // Negative start and end margins equal to the card's 28-unit side padding stretch the bar
        // edge to edge. With zero bottom padding the bar sits on the bottom edge, and
        // clipToOutline clips it to the rounded corners.
        barParams.setMarginStart(-DisplayScale.toPx(28));
        barParams.setMarginEnd(-DisplayScale.toPx(28));
        card.addView(progress, barParams);
        // Non-interactive overlay in the top-right corner, above other apps
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(DisplayScale.toPx(640), -2, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, -3);
        // The window cannot be touched or focused, so key presses keep going to what is
        // underneath; -3 is PixelFormat.TRANSLUCENT, and with TOP|RIGHT gravity x and y are insets
        // from the right and top edges.
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.x = DisplayScale.toPx(96);
        params.y = DisplayScale.toPx(56);
        WindowManager wm = activity.getSystemService(WindowManager.class);
        try {
            wm.addView(card, params);
        } catch (RuntimeException denied) {
            return;
        }
        overlayView = card;
        fill.post(new ActionTask(fill, format));
        ActionTask autoHide = new ActionTask(this, 3);
        // The 12000 ms delay matches the "disparaît dans 12 s" text in the hint.
        // The token lets a later show cancel this auto-hide before it removes the new card.
        handler.removeCallbacksAndMessages(this);
        handler.postDelayed(autoHide, this, 12000);
    }

    public final TextView createTextView(Typeface typeface, float size, int color, String text) {
        TextView v = new TextView(activity);
        v.setTypeface(typeface);
        // Sizes are design units scaled by DisplayScale.scale and applied as pixels, so 20 at
        // scale 1.5 gives 30 px.
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * DisplayScale.scale);
        v.setTextColor(color);
        v.setText(text);
        return v;
    }
}
