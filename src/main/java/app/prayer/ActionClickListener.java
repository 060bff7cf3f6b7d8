/*
 * Handles clicks for the main screen's buttons and for the radio panel it builds. Each instance
 * stores one action code, and onClick switches on it. Codes 0 to 3 and 5 to 7 open screens, system
 * settings or an update install. Code 4 builds the radio panel, and its two buttons get new
 * listeners with codes 8 and 9. Code 8 toggles playback, and code 9 starts the radio and blanks
 * the screen. Any other code opens the app settings.
 */
package app.prayer;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.garroria.tv.AllAppsActivity;
import fr.garroria.tv.MainActivity;
import fr.garroria.tv.PrayerDayActivity;
import fr.garroria.tv.RunsalahActivity;
import fr.garroria.tv.ScreenOffActivity;
import fr.garroria.tv.SettingsActivity;

/**
 * One listener per button: the action code picks the branch and the activity supplies every view
 * and helper the branch touches.
 */
public final class ActionClickListener implements View.OnClickListener {
    /**
     * Codes 0–9 have their own branch; any other value falls to the default branch, which opens
     * SettingsActivity.
     */
    public final int action;
    public final MainActivity activity;
    public ActionClickListener(MainActivity activity, int action) { this.action = action; this.activity = activity; }
    /**
     * Code 0 only dismisses the current overlay; code 1 dismisses it before launching the prayer
     * day screen so the overlay is not left open underneath.
     */
    @Override public final void onClick(View view) { switch (action) { case 0:
                    activity.closeOverlay();
                    break;
                case 1:
                    activity.closeOverlay();
                    activity.startIntentSafely(new Intent(activity, PrayerDayActivity.class));
                    break;
                case 2:
                    // Unlike code 1, this launch calls startActivity directly, so a launch failure
                    // is not handled by startIntentSafely here.
                    activity.startActivity(new Intent(activity, PrayerDayActivity.class));
                    break;
                case 3:
                    // Opens the system Wi-Fi screen through startIntentSafely, which is the path
                    // taken for the intent-based launches in this switch apart from codes 2 and 6.
                    activity.startIntentSafely(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    break;
                case 4:
                    // The panel is built only when neither it nor another overlay is showing, so
                    // repeated presses while one is open do nothing and never stack a second
                    // panel.
                    if (activity.radioOverlay == null && activity.overlayLayout == null) {
                        // The panel is a vertical column: a header (equalizer plus three text
                        // lines), a row of two buttons, then a hint line.
                        activity.radioOverlay = new LinearLayout(activity);
                        activity.radioOverlay.setOrientation(LinearLayout.VERTICAL);
                        activity.radioOverlay.setPadding(DisplayScale.toPx(36f), DisplayScale.toPx(30f),
                                DisplayScale.toPx(36f), DisplayScale.toPx(30f));
                        GradientDrawable dialogBg = new GradientDrawable();
                        dialogBg.setColor(AppHelpers.themeInactive);
                        dialogBg.setCornerRadius(24 * DisplayScale.scale);
                        dialogBg.setStroke(DisplayScale.toPx(2f), AppHelpers.cardStroke);
                        activity.radioOverlay.setBackground(dialogBg);
                        // Clipping is turned off here and on the button row so content shifted by
                        // the negative margins below is still drawn past the padding.
                        activity.radioOverlay.setClipChildren(false);
                        activity.radioOverlay.setClipToPadding(false);

                        LinearLayout header = new LinearLayout(activity);
                        header.setGravity(android.view.Gravity.CENTER_VERTICAL);
                        // The equalizer, station name text, listen icon, label and both buttons
                        // are kept in activity fields, unlike the local title and stop views, so
                        // other activity methods can reach them after this branch returns.
                        activity.listenToggle = new EqualizerView(activity, 5);
                        activity.listenToggle.paint.setColor(AppHelpers.themeLight);
                        activity.listenToggle.invalidate();
                        header.addView(activity.listenToggle, new LinearLayout.LayoutParams(
                                DisplayScale.toPx(72f), DisplayScale.toPx(64f)));

                        LinearLayout headerText = new LinearLayout(activity);
                        headerText.setOrientation(LinearLayout.VERTICAL);
                        TextView radioLabel = activity.createTextView(activity.fontRegular, 20f,
                                AppHelpers.themeDark);
                        activity.applyLetterSpacing(radioLabel);
                        radioLabel.setText("Radio");
                        TextView stationTitle = activity.createTextView(activity.fontMarcellus, 48f, 0xFFEFE7D6);
                        // The title comes from the saved station index, looked up in
                        // RadioPlayer.stations; stationNameText below is created without text
                        // here.
                        stationTitle.setText(RadioPlayer.stations[RadioPlayer.savedStationIndex(activity)].title);
                        activity.stationNameText = activity.createTextView(activity.fontRegular, 24f,
                                AppHelpers.themeLight);
                        headerText.addView(radioLabel);
                        headerText.addView(stationTitle);
                        headerText.addView(activity.stationNameText);
                        PrayerActivity.adjustLineSpacing(stationTitle, 1.15f);
                        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0,
                                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                        textLp.setMarginStart(DisplayScale.toPx(28f));
                        header.addView(headerText, textLp);
                        activity.radioOverlay.addView(header);

                        LinearLayout row = new LinearLayout(activity);
                        row.setClipChildren(false);

                        activity.listenIcon = new GlyphView(activity, 8, 2f);
                        activity.listenLabel = activity.createTextView(activity.fontRegular, 24f, 0xFFEFE7D6);
                        activity.listenButton = activity.createSettingsRow(activity.listenIcon,
                                activity.listenLabel, "Écouter");
                        // The listen button reuses this class with code 8, so pressing it toggles
                        // playback.
                        activity.listenButton.setOnClickListener(new ActionClickListener(activity, 8));

                        GlyphView stopIcon = new GlyphView(activity, 10, 2f);
                        TextView stopLabel = activity.createTextView(activity.fontRegular, 24f, 0xFFEFE7D6);
                        activity.screenOffButton = activity.createSettingsRow(stopIcon, stopLabel, "Éteindre l'écran");
                        // The screen-off button gets code 9, which closes this panel before
                        // switching the screen off.
                        activity.screenOffButton.setOnClickListener(new ActionClickListener(activity, 9));

                        row.addView(activity.listenButton, new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, DisplayScale.toPx(88f)));
                        LinearLayout.LayoutParams offLp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, DisplayScale.toPx(88f));
                        // A small negative start margin pulls the second button toward the first;
                        // the row itself is shifted 10 units to the left below.
                        offLp.setMarginStart(DisplayScale.toPx(-4f));
                        row.addView(activity.screenOffButton, offLp);
                        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        rowLp.topMargin = DisplayScale.toPx(18f);
                        rowLp.setMarginStart(-DisplayScale.toPx(10f));
                        activity.radioOverlay.addView(row, rowLp);

                        TextView radioHint = activity.createTextView(activity.fontRegular, 20f,
                                AppHelpers.themeDark);
                        radioHint.setText("Continue sur l'accueil et l'écran de veille · s'arrête si une autre appli joue du son");
                        LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        hintLp.topMargin = DisplayScale.toPx(10f);
                        activity.radioOverlay.addView(radioHint, hintLp);

                        // The panel is 720 units wide, anchored to the top end corner of the root,
                        // 96 in from the end edge and 152 down from the top.
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                DisplayScale.toPx(720f), FrameLayout.LayoutParams.WRAP_CONTENT,
                                Gravity.END | Gravity.TOP);
                        lp.setMarginEnd(DisplayScale.toPx(96f));
                        lp.topMargin = DisplayScale.toPx(152f);
                        activity.root.addView(activity.radioOverlay, lp);
                        // Radio intercepts focus from nav while open.
                        for (View navButton : activity.navButtons) {
                            // Skipping null entries lets navButtons contain empty slots; these
                            // buttons are not made focusable again in this method.
                            if (navButton != null) {
                                navButton.setFocusable(false);
                            }
                        }
                        // The UI refresh runs only after every view above exists and the panel is
                        // attached, and focus then goes to the listen button so the hint bar
                        // reflects it.
                        activity.updateRadioUi();
                        activity.listenButton.requestFocus();
                        activity.refreshRadioHints(activity.listenButton);
                    }
                    break;
                case 5:
                    // Does nothing when no update is cached; otherwise the cached info is handed
                    // on for download and install.
                    UpdateInfo ui = UpdateHelper.readCachedUpdate(activity);
                    if (ui != null) {
                        UpdateHelper.downloadAndInstall(activity, ui);
                    }
                    break;
                case 6:
                    activity.startActivity(new Intent(activity, AllAppsActivity.class));
                    break;
                case 7:
                    activity.startIntentSafely(new Intent(activity, RunsalahActivity.class));
                    break;
                case 8:
                    // Toggles on the shared RadioPlayer.playing flag, so the result follows the
                    // player's global state, not this button's.
                    if (RadioPlayer.playing) {
                        RadioPlayer.stop();
                    } else {
                        RadioPlayer.start(activity);
                    }
                    break;
                case 9:
                    // The panel is closed first, and playback is started only if not already
                    // running, so the radio keeps playing once the screen goes dark.
                    activity.closeRadioOverlay(true);
                    if (!RadioPlayer.playing) {
                        RadioPlayer.start(activity);
                    }
                    // The audio-only window is tried first; ScreenOffActivity is launched only
                    // when that call returns false.
                    if (!ScreenOffActivity.showAudioOnlyWindow(activity)) {
                        try {
                            // A RuntimeException from the launch is swallowed, leaving the radio
                            // playing on the current screen.
                            activity.startActivity(new Intent(activity, ScreenOffActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (RuntimeException ignored) {
                        }
                    }
                    break;
                default:
                    // Every code without its own case, such as 10 or -1, lands here and opens the
                    // app settings.
                    activity.startIntentSafely(new Intent(activity, SettingsActivity.class));
                    break;
            } }
}
