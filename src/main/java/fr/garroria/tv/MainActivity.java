/*
 * Builds and drives a TV home screen with a clock, Gregorian and Hijri dates, six prayer cards
 * showing start and congregation times, a top bar of action pills, three favorite app tiles, an
 * all-apps tile and a scrolling ticker. refreshViews creates every view and fills navButtons and
 * navLabels by fixed index. updateClock then computes a PrayerTimes at most once per minute, and
 * updateDisplay repaints texts and card colors from it. A prayer-soon panel or a radio panel can
 * sit over the screen, and closing either one makes every nav button focusable again.
 * dispatchKeyEvent moves D-pad focus across the indexed buttons by hand, and onResume and onPause
 * add and remove the radio and global refresh listeners.
 */
package fr.garroria.tv;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.DashPathEffect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.icu.util.IslamicCalendar;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.prayer.TextColorSetter;
import app.prayer.AppHelpers;
import app.prayer.ThemeColorListener;
import app.prayer.MainRefreshListener;
import app.prayer.PrayerFormat;
import app.prayer.RadioStation;
import app.prayer.DisplayScale;
import app.prayer.RadioPlayer;
import app.prayer.ColorSetter;
import app.prayer.EqualizerView;
import app.prayer.UpdateHelper;
import app.prayer.UpdateInfo;
import app.prayer.TintHighlighter;
import app.prayer.PrayerActivity;
import app.prayer.PrayerInfo;
import app.prayer.ClickDispatcher;
import app.prayer.PrayerDataLoader;
import app.prayer.PrayerTimes;
import app.prayer.AppRegistry;
import app.prayer.FocusFrameLayout;
import app.prayer.GlyphView;
import app.prayer.UpdateTask;
import app.prayer.MainActivityTask;
import app.prayer.PrayerOverlay;
import app.prayer.ActionClickListener;
import app.prayer.TextColorToggleListener;
import app.prayer.FocusHighlightListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Ecran principal : horloge, horaires des prieres, raccourcis
 * et bandeau d'actualites.
 */
public class MainActivity extends PrayerActivity {
    public TextView clockText;
    public TextView dateText;
    public TextView hijriText;
    public TextView prayerTimesText;
    public TextView wifiText;
    public TextView tickerText;
    public TextView nextPrayerText;
    public LinearLayout hintBar;
    public PrayerTimes prayerTimes;
    public boolean compactMode;
    public LinearLayout overlayLayout;
    public FocusFrameLayout agreeButton;
    public FocusFrameLayout scheduleButton;
    public Date lastPrayerDate;
    public GlyphView radioIcon;
    public GlyphView listenIcon;
    public EqualizerView radioToggle;
    public EqualizerView listenToggle;
    public TextView radioLabel;
    public TextView stationNameText;
    public TextView listenLabel;
    public LinearLayout radioOverlay;
    public FocusFrameLayout listenButton;
    public FocusFrameLayout screenOffButton;
    /**
     * Milliseconds added to the system clock in updateClock only. The friday and ramadan test
     * intents set it to simulate another moment, and the now test resets it to zero.
     */
    public long timeOffset;
    public TextView updateText;
    /**
     * Index map filled by refreshViews: 0 profile card, 1 network, 2 settings, 3 to 5 favorite
     * tiles, 6 all apps, 7 radio pill, 8 show-screen pill, 9 TV inputs, 10 update pill.
     * dispatchKeyEvent's navigation arithmetic depends on this numbering.
     */
    public final View[] navButtons = new View[11];
    public final TextView[] statusLabels = new TextView[6];
    /**
     * The six per-prayer arrays share one index. 1 is sunrise (prayerTimes[1] feeds the sun-times
     * label), 2 is renamed Djoumah on Fridays, and 0 and 4 are the Fajr and Maghrib slots that
     * Ramadan relabels.
     */
    public final TextView[] prayerNameViews = new TextView[6];
    public final TextView[] prayerTimeViews = new TextView[6];
    public final View[] prayerCards = new View[6];
    public final View[] prayerTimeBackgrounds = new View[6];
    public final TextView[] prayerTimeValues = new TextView[6];
    public final String[] navLabels = new String[11];
    public final TextView[] prayerArabicViews = new TextView[6];
    /**
     * -1 can never equal a real minute index, so setting it forces the next updateClock to rebuild
     * prayerTimes and repaint.
     */
    public long lastMinute = -1L;
    /**
     * Snapshot of stateSignature taken at the end of refreshViews; onResume rebuilds the screen
     * when the current signature differs from it.
     */
    public String lastState = "";
    /**
     * Kept as one instance so the remove in onPause matches the object that onResume added to
     * RadioPlayer.listeners.
     */
    public final MainRefreshListener refreshListener = new MainRefreshListener(this);

    /** Signature des applis installees : un changement reconstruit l'ecran. */
    public final String stateSignature() {
        // Joins the registry signature and the launchable-app count with a bar. With 42 apps the
        // text ends in "|42", and installing one more changes it to "|43", which triggers a
        // rebuild in onResume.
        return AppRegistry.getSignature(this) + "|"
                + AppRegistry.listLaunchable(this).size();
    }

    public final FocusFrameLayout createButton(String text, boolean primary) {
        FocusFrameLayout frame = new FocusFrameLayout(this, 34f);
        // Primary buttons get the theme fill with a zero stroke width, secondary ones a
        // transparent fill with a 2-unit stroke; the label color below is inverted to match the
        // style.
        frame.setColors(primary ? AppHelpers.themeActive : 0, AppHelpers.overlayButtonStroke, primary ? 0f : 2f);
        TextView label = createTextView(fontRegular, 24f, primary ? -1054762 : AppHelpers.themeActive);
        label.setText(text);
        // Gravity 17 centers the text. The label fills the frame's height and wraps its width, so
        // the 32 scaled px of side padding sets the button's width.
        label.setGravity(17);
        label.setPadding(DisplayScale.toPx(32f), 0, DisplayScale.toPx(32f), 0);
        frame.addView(label, new FrameLayout.LayoutParams(-2, -1));
        frame.setListener(new TextColorSetter(label, primary));
        return frame;
    }

    public final void refreshRadioHints(View focusedView) {
        // Runs only while the radio panel is open; the hint bar must also exist.
        if (radioOverlay == null || hintBar == null) {
            return;
        }
        ArrayList<String> hints = new ArrayList<>();
        String actionLabel;
        // The OK hint names the focused action: turning the screen off when that button has focus,
        // otherwise stop or listen depending on RadioPlayer.playing.
        if (focusedView == screenOffButton) {
            actionLabel = "\u00c9teindre l'\u00e9cran";
        } else {
            actionLabel = RadioPlayer.playing ? "Arr\u00eater" : "\u00c9couter";
        }
        hints.add(PrayerFormat.okLabel(actionLabel));
        hints.add("Retour  Fermer");
        populateRow(hintBar, hints);
    }

    public final void closeRadioOverlay(boolean restoreFocus) {
        LinearLayout panel = radioOverlay;
        // Does nothing when no radio panel is open, so callers may invoke it unconditionally.
        if (panel != null) {
            root.removeView(panel);
            radioOverlay = null;
            View[] buttons = navButtons;
            // Undoes the focus lock, letting D-pad focus reach every nav button again.
            for (View button : buttons) {
                if (button != null) {
                    button.setFocusable(true);
                }
            }
            if (restoreFocus) {
                // With restoreFocus, focus goes to the radio pill at index 7, the button that
                // leads to this panel; showPrayerSoonOverlay passes false because it moves focus
                // itself.
                buttons[7].requestFocus();
            }
        }
    }

    public final void closeOverlay() {
        LinearLayout panel = overlayLayout;
        if (panel == null) {
            return;
        }
        root.removeView(panel);
        overlayLayout = null;
        View[] buttons = navButtons;
        for (View button : buttons) {
            if (button != null) {
                button.setFocusable(true);
            }
        }
        // Focus always returns to the profile card at index 0 after the prayer-soon panel closes.
        buttons[0].requestFocus();
    }

    public final FocusFrameLayout createSettingsRow(GlyphView icon, TextView label, String text) {
        FocusFrameLayout frame = new FocusFrameLayout(this, 34f);
        // Unlike createButton, the row always has the theme fill and a 2-unit stroke; the icon is
        // 26 scaled px square with a 12 px gap before the label.
        frame.setColors(AppHelpers.themeActive, 0x40efe7d6, 2f);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(16);
        row.setPadding(DisplayScale.toPx(28f), 0,
                DisplayScale.toPx(32f), 0);
        label.setText(text);
        row.addView(icon, new LinearLayout.LayoutParams(
                DisplayScale.toPx(26f), DisplayScale.toPx(26f)));
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-2, -2);
        textParams.setMarginStart(DisplayScale.toPx(12f));
        row.addView(label, textParams);
        frame.addView(row, new FrameLayout.LayoutParams(-2, -1));
        // ThemeColorListener receives the label, the icon and the frame so that all three can be
        // recolored together on focus changes.
        frame.setListener(new ThemeColorListener(this, label, icon, frame));
        return frame;
    }

    public final void updateClock(boolean force) {
        // Every time computed on this screen is shifted by timeOffset, so test intents can move
        // the displayed day without touching the system clock.
        Date now = new Date(System.currentTimeMillis() + timeOffset);
        // Minute index since the epoch: 12:34:59 and 12:35:00 fall in different indexes, so the
        // rebuild below happens once per minute.
        long minute = now.getTime() / 60000L;
        // A null prayerTimes also forces a rebuild; handleIntent nulls it after changing
        // timeOffset.
        if (force || minute != lastMinute || prayerTimes == null) {
            lastMinute = minute;
            prayerTimes = new PrayerTimes(this, now);
            updateDisplay(now);
        }
        // Heure de la prochaine priere atteinte : on recalcule juste apres.
        if (secondsBetween(prayerTimes.nextPrayerTime, now) == 0L) {
            // Builds the times from a moment one second after the reached time, while
            // updateDisplay still receives the real now for the clock text.
            prayerTimes = new PrayerTimes(this, new Date(now.getTime() + 1000L));
            updateDisplay(now);
        }
        // Runs on every call, unlike the rebuild above, which happens only on a minute change or
        // at the prayer boundary.
        updateCountdown(prayerTimes, now, compactMode);
    }

    public final void updateDisplay(Date now) {
        refreshTimeFormat();
        clockText.setText(formatTimeWithSettings(now, 0.4f));
        String sunriseText = formatTimeWithSettings(prayerTimes.prayerTimes[1], 1f).toString();
        // The date line is the date, a middle dot, then the sun-times label from sunrise, zawal
        // and sunset. A missing zawal or sunset is passed as null.
        dateText.setText(formatDate(now) + " \u00b7 "
                + PrayerFormat.sunTimesLabel(sunriseText,
                prayerTimes.zawal == null ? null : formatTimeWithSettings(prayerTimes.zawal, 1f).toString(),
                prayerTimes.sunset == null ? null : formatTimeWithSettings(prayerTimes.sunset, 1f).toString()));
        hijriText.setText(formatHijriDate(prayerTimes) + " \u00b7 " + prayerFormat.label);
        // Same sun-times label without the date, written to prayerTimesText, which refreshViews
        // keeps hidden.
        String timesForToday = formatTimeWithSettings(prayerTimes.prayerTimes[1], 1f).toString();
        prayerTimesText.setText(PrayerFormat.sunTimesLabel(timesForToday,
                prayerTimes.zawal == null ? null : formatTimeWithSettings(prayerTimes.zawal, 1f).toString(),
                prayerTimes.sunset == null ? null : formatTimeWithSettings(prayerTimes.sunset, 1f).toString()));
        String[] names = PrayerFormat.prayerNames();
        String[] arabicNames = PrayerFormat.prayerNamesArabic();
        // The Friday rename is applied to the local arrays, so it reaches the headline,
        // nextPrayerText and the name of card 2.
        if (prayerTimes.isFriday) {
            names[2] = "Djoumah";
            arabicNames[2] = "\u0627\u0644\u062c\u0645\u0639\u0629";
        }
        // Only the Arabic view of index 2 is rewritten on every repaint; the other Arabic names
        // are set once in refreshViews.
        prayerArabicViews[2].setText(arabicNames[2]);
        String nextTimeText = formatTimeWithSettings(prayerTimes.nextPrayerTime, 1f).toString();
        String nextName = names[prayerTimes.nextPrayerIndex];
        String nextArabicName = arabicNames[prayerTimes.nextPrayerIndex];
        String firstHourInfo = "";
        Date firstHour = prayerTimes.adjustedTimes[prayerTimes.nextPrayerIndex];
        // Shows the start time only when it differs from the mosque time and the next prayer is
        // not index 4. For example, an adjusted 13:05 against a mosque time of 13:30 gives "1re
        // heure 13:05"; equal times show nothing.
        if (firstHour != null && !firstHour.equals(prayerTimes.nextPrayerTime) && prayerTimes.nextPrayerIndex != 4) {
            firstHourInfo = "1re heure " + formatTimeWithSettings(firstHour, 1f);
        }
        // When not every time could be computed, the offline notice replaces any first-hour text.
        if (!prayerTimes.allTimesValid) {
            firstHourInfo = "Horaires calcul\u00e9s (hors ligne)";
        }
        // The headline reads DJOUMOU'A only when it is Friday and the next prayer is index 2.
        String title = prayerTimes.isFriday && prayerTimes.nextPrayerIndex == 2
                ? "DJOUMOU'A" : "PROCHAINE PRI\u00c8RE";
        // Notice priority follows the order of assignment: the Friday Al-Kahf reminder,
        // overwritten by a forbidden-time warning, which is in turn overwritten by the Ramadan
        // sahour line.
        String notice = "";
        if (prayerTimes.isFriday) {
            notice = "Sourate Al-Kahf aujourd'hui";
        }
        // Starts as sunset so that the third branch below can keep it unchanged.
        Date forbiddenUntil = prayerTimes.sunset;
        Date sunrise = prayerTimes.prayerTimes[1];
        Date zawalEnds = prayerTimes.adjustedTimes[2];
        // Forbidden periods: the 15 minutes after sunrise, the period between the start and the end
        // of zawal, and the last 15 minutes before sunset. Outside these there is no warning.
        if (sunrise != null && !now.before(sunrise)
                && now.getTime() < sunrise.getTime() + 15 * 60000) {
            // Example: with sunrise at 07:00 and now at 07:10, the warning runs until 07:15. At
            // exactly 07:15 this branch no longer matches.
            forbiddenUntil = new Date(sunrise.getTime() + 15 * 60000);
        } else if (prayerTimes.zawal != null && zawalEnds != null
                && !now.before(prayerTimes.zawal) && now.before(zawalEnds)) {
            // Example: with zawal at 12:50, adjustedTimes[2] at 13:05 and now at 12:55, the
            // warning runs until 13:05. The start is inclusive and the end exclusive.
            forbiddenUntil = zawalEnds;
        } else if (forbiddenUntil != null && now.getTime() >= forbiddenUntil.getTime() - 15 * 60000
                && now.before(forbiddenUntil)) {
            // conserve la valeur reelle
        } else {
            // Example with sunset at 18:00: at 17:50 the third branch keeps 18:00, while at 17:40
            // no warning is shown.
            forbiddenUntil = null;
        }
        if (forbiddenUntil != null) {
            notice = "Temps interdit jusqu'\u00e0 " + formatTimeWithSettings(forbiddenUntil, 1f).toString();
        }
        if (prayerTimes.isRamadan) {
            // During Ramadan the sahour line always replaces any Friday or forbidden-time notice,
            // using nextFajr.
            notice = "Fin du sahour " + formatTimeWithSettings(prayerTimes.nextFajr, 1f).toString();
            if (prayerTimes.nextPrayerIndex == 4) {
                // When the next prayer is index 4, the headline switches to Iftar. The first-hour
                // line then shows the Maghrib name and time and replaces earlier text, including
                // the offline notice.
                firstHourInfo = PrayerFormat.prayerNames()[4] + " " + nextTimeText;
                title = "IFTAR DANS";
                nextName = "Iftar";
                nextArabicName = "\u0627\u0644\u0625\u0641\u0637\u0627\u0631";
            }
        }
        headerView.setText(title);
        hourView.setText(buildLabel(nextName, nextArabicName));
        fitTextSize(hourView, 520f, 88f);
        dateView.setText(firstHourInfo);
        // This line uses names, so it shows Djoumah on Fridays but never the Iftar rename.
        nextPrayerText.setText("Prochaine pri\u00e8re : " + names[prayerTimes.nextPrayerIndex] + " \u00e0 " + nextTimeText);
        fitTextSize(nextPrayerText, 520f, 30f);
        footerView.setText(notice);
        // The footer is hidden only outside Fridays, Ramadan and the three forbidden periods.
        footerView.setVisibility(notice.isEmpty() ? View.GONE : View.VISIBLE);
        for (int i = 0; i < 6; i++) {
            String badge = "";
            // The current prayer takes priority over the next. During Ramadan, indexes 0 and 4 are
            // always overwritten with SAHOUR and IFTAR.
            if (i == prayerTimes.currentIndex) {
                badge = "EN COURS";
            } else if (i == prayerTimes.nextPrayerIndex) {
                badge = "SUIVANTE";
            }
            if (prayerTimes.isRamadan && i == 0) {
                badge = "SAHOUR";
            }
            if (prayerTimes.isRamadan && i == 4) {
                badge = "IFTAR";
            }
            // The next prayer is never treated as passed; any other one is passed once its time is
            // at or before now. This needs prayerTimes[i] to be non-null for every index except
            // the next one.
            boolean passed = i != prayerTimes.nextPrayerIndex && !prayerTimes.prayerTimes[i].after(now);
            int background;
            int textColor;
            int strokeColor;
            boolean bold;
            // There are four card styles with this priority: current (light fill), next
            // (transparent with a light stroke), passed (dimmed fill), upcoming (mid fill).
            if (i == prayerTimes.currentIndex) {
                background = -1054762;
                textColor = AppHelpers.themeActive;
                strokeColor = 0;
                bold = true;
            } else if (i == prayerTimes.nextPrayerIndex) {
                background = 0;
                strokeColor = AppHelpers.themeLight;
                textColor = strokeColor;
                bold = true;
            } else if (passed) {
                background = AppHelpers.passedFill;
                textColor = AppHelpers.themeDark;
                bold = false;
                strokeColor = 0;
            } else {
                background = AppHelpers.themeMid;
                strokeColor = 0;
                bold = false;
                textColor = -1054762;
            }
            GradientDrawable cardBg = new GradientDrawable();
            cardBg.setCornerRadius(14f * DisplayScale.scale);
            cardBg.setColor(background);
            // A stroke is drawn only for a non-zero color, which in practice means only the next
            // prayer's card.
            if (strokeColor != 0) {
                cardBg.setStroke(DisplayScale.toPx(3f), strokeColor);
            }
            prayerCards[i].setBackground(cardBg);
            statusLabels[i].setText(badge);
            // Pendant le ramadan, le badge remplace le nom arabe de Fajr et Maghrib.
            boolean badgeShown = prayerTimes.isRamadan && (i == 0 || i == 4);
            statusLabels[i].setVisibility(badgeShown ? View.VISIBLE : View.GONE);
            prayerArabicViews[i].setVisibility(badgeShown ? View.GONE : View.VISIBLE);
            prayerNameViews[i].setText(names[i]);
            fitTextSize(prayerNameViews[i], 127.33333f, 26f);
            // Size in pixels: 34 or 30 times the display scale, for example 51 px or 45 px at a
            // scale of 1.5. The comparison below skips setTextSize and the line-spacing call when
            // nothing changed.
            float timeSize = (use24HourClock ? 34f : 30f) * DisplayScale.scale;
            if (prayerTimeViews[i].getTextSize() != timeSize) {
                prayerTimeViews[i].setTextSize(0, timeSize);
                adjustLineSpacing(prayerTimeViews[i], 1.1f);
            }
            // The card row, under "DÉBUT DU TEMPS", shows the start time (adjustedTimes) when
            // there is one, otherwise the mosque time.
            Date rowTime = prayerTimes.adjustedTimes[i] == null
                    ? prayerTimes.prayerTimes[i] : prayerTimes.adjustedTimes[i];
            prayerTimeViews[i].setText(formatTimeWithSettings(rowTime, 0.55f));
            GradientDrawable timeBackground = new GradientDrawable();
            timeBackground.setCornerRadius(14f * DisplayScale.scale);
            int timeTextColor;
            // Sunrise has no congregation time, so its box always shows an em dash with the passed
            // colors, whatever its state.
            if (i == 1) {
                timeBackground.setColor(AppHelpers.passedFill);
                timeTextColor = AppHelpers.themeDark;
                prayerTimeValues[i].setText("\u2014");
            } else {
                // Same priority as the card, except that the next prayer's box gets a mid fill
                // with a light stroke instead of a transparent one.
                if (i == prayerTimes.currentIndex) {
                    timeBackground.setColor(-1054762);
                    timeTextColor = AppHelpers.themeActive;
                } else if (i == prayerTimes.nextPrayerIndex) {
                    timeBackground.setColor(AppHelpers.themeMid);
                    timeBackground.setStroke(DisplayScale.toPx(3f), AppHelpers.themeLight);
                    timeTextColor = AppHelpers.themeLight;
                } else if (passed) {
                    timeBackground.setColor(AppHelpers.passedFill);
                    timeTextColor = AppHelpers.themeDark;
                } else {
                    timeBackground.setColor(AppHelpers.themeMid);
                    timeTextColor = AppHelpers.themeSoft;
                }
                // The congregation row shows the mosque time prayerTimes[i], while the card above
                // shows the start time when there is one.
                prayerTimeValues[i].setText(formatTimeWithSettings(prayerTimes.prayerTimes[i], 0.55f));
            }
            prayerTimeBackgrounds[i].setBackground(timeBackground);
            prayerTimeValues[i].setTextColor(timeTextColor);
            Typeface rowFont;
            if (bold) {
                rowFont = fontSemibold;
            } else {
                rowFont = fontRegular;
            }
            // textColor covers the badge, the name and the start time. The Arabic name is colored
            // separately, so the next prayer's Arabic text falls to the light branch.
            TextView[] rowViews = {statusLabels[i], prayerNameViews[i], prayerTimeViews[i]};
            for (TextView rowView : rowViews) {
                rowView.setTextColor(textColor);
            }
            int arabicColor;
            if (i == prayerTimes.currentIndex) {
                arabicColor = AppHelpers.themeActive;
            } else if (passed) {
                arabicColor = AppHelpers.themeDark;
            } else {
                arabicColor = AppHelpers.themeLight;
            }
            prayerArabicViews[i].setTextColor(arabicColor);
            // Badges always use the regular font with 0.2 em letter spacing; only the name and
            // start time switch to semibold.
            statusLabels[i].setTypeface(fontRegular);
            prayerNameViews[i].setTypeface(rowFont);
            prayerTimeViews[i].setTypeface(rowFont);
            statusLabels[i].setLetterSpacing(0.2f);
        }
    }

    public final void updateTicker() {
        // Returns early while refreshViews has not yet created the ticker.
        if (tickerText == null) {
            return;
        }
        PrayerInfo info = PrayerDataLoader.getPrayerInfo(this);
        // Works on a copy, so appending messages leaves info.infoTexts unchanged.
        ArrayList<String> items = new ArrayList<>(info.infoTexts);
        for (String extra : info.messages) {
            // Collapses every whitespace run, newlines included, into a single space so that each
            // message fits the single-line marquee; "A\n  B" becomes "A B".
            items.add(extra.replaceAll("\\s+", " "));
        }
        // Items are joined with a star between wide gaps; an empty list yields an empty line,
        // which hides the ticker below.
        String line = TextUtils.join("      \u2726      ", items);
        // Text is reset only when it changed, so an unchanged line is not set again on every
        // settings change.
        if (!line.equals(tickerText.getText().toString())) {
            tickerText.setText(line);
        }
        tickerText.setVisibility(line.isEmpty() ? View.GONE : View.VISIBLE);
        // La selection lance le defilement du bandeau.
        tickerText.setSelected(true);
    }

    public final void handleIntent(Intent intent) {
        // L'extra "station" choisit la station radio par son identifiant.
        String forcedStation = intent == null ? null : intent.getStringExtra("station");
        if (forcedStation != null) {
            // Removing the extra from the intent keeps a later pass over the same intent object
            // from applying it again.
            intent.removeExtra("station");
            // There is no break, so if several stations share the id the last one wins; an unknown
            // id selects nothing.
            for (int i = 0; i < RadioPlayer.stations.length; i++) {
                if (RadioPlayer.stations[i].id.equals(forcedStation)) {
                    RadioPlayer.selectStation(this, i);
                }
            }
        }
        // L'extra "test" simule une situation pour verifier l'affichage.
        String test = intent == null ? null : intent.getStringExtra("test");
        if (test == null) {
            return;
        }
        // The test extra is consumed before dispatch for the same reason as the station extra.
        intent.removeExtra("test");
        if ("reminder".equals(test)) {
            // Posting to the root view's queue runs task 1 after the current intent handling has
            // returned.
            root.post(new MainActivityTask(this, 1));
            return;
        }
        if ("friday".equals(test) || "ramadan".equals(test) || "now".equals(test)) {
            Calendar simulated = Calendar.getInstance();
            if ("friday".equals(test)) {
                // Moves forward day by day to the next Friday, or keeps today if it is already
                // Friday; from a Wednesday it adds two days.
                while (simulated.get(Calendar.DAY_OF_WEEK) != Calendar.FRIDAY) {
                    simulated.add(Calendar.DATE, 1);
                }
                // Only the hour and minute are set; the seconds of the current time are kept.
                simulated.set(Calendar.HOUR_OF_DAY, 10);
                simulated.set(Calendar.MINUTE, 30);
            } else if ("ramadan".equals(test)) {
                // Umm al-Qura Hijri calendar, whose month field is zero-based, so month 8 is
                // Ramadan.
                IslamicCalendar hijriDate = new IslamicCalendar();
                hijriDate.setCalculationType(IslamicCalendar.CalculationType.ISLAMIC_UMALQURA);
                // After Ramadan, the date moves to the next Hijri year so the simulated day lies
                // ahead. During Ramadan it stays in this year, even if the 15th has already
                // passed.
                if (hijriDate.get(Calendar.MONTH) > 8) {
                    hijriDate.add(Calendar.YEAR, 1);
                }
                hijriDate.set(Calendar.MONTH, 8);
                hijriDate.set(Calendar.DAY_OF_MONTH, 15);
                simulated.setTime(hijriDate.getTime());
                simulated.set(Calendar.HOUR_OF_DAY, 16);
                simulated.set(Calendar.MINUTE, 30);
            }
            // The offset is the gap between the simulated and the real moment; a simulated day two
            // days ahead gives about 172,800,000 ms. "now" returns to the real clock.
            timeOffset = "now".equals(test) ? 0L : simulated.getTimeInMillis() - System.currentTimeMillis();
            // Resetting the minute and nulling prayerTimes makes the next updateClock recompute
            // for the shifted time.
            lastMinute = -1L;
            prayerTimes = null;
            return;
        }
        if ("radio".equals(test)) {
            // Acts as a toggle: stops when playing, starts otherwise.
            if (RadioPlayer.playing) {
                RadioPlayer.stop();
                return;
            }
            RadioPlayer.start(this);
            return;
        }
        if ("alarm".equals(test)) {
            // Schedules a one-time alarm with a delay of 60000 ms.
            AppHelpers.setOneTimeAlarm(this, 60000L);
            return;
        }
        // Tout autre test est relaye au recepteur des touches distantes.
        PrayerOverlay routerWorker = RemoteKeys.worker;
        // Any other test value is handed to the remote-key worker with an 8000 ms delay, but only
        // when that worker exists.
        if (routerWorker != null) {
            routerWorker.handler.postDelayed(new UpdateTask(routerWorker, test, 0), 8000L);
        }
    }

    public final void showPrayerSoonOverlay() {
        // Replaces an open prayer-soon panel. closeOverlay focuses button 0, and agreeButton takes
        // focus later.
        if (overlayLayout != null) {
            closeOverlay();
        }
        // Passes false so that closing a radio panel does not pull focus to the radio pill.
        closeRadioOverlay(false);
        // Uses the real clock, not timeOffset, when computing the times for this panel.
        Date now = new Date();
        prayerTimes = new PrayerTimes(this, now);
        // The prayer shown here is saved; updateContent closes the overlay as soon as the next prayer
        // changes.
        lastPrayerDate = prayerTimes.nextPrayerTime;
        refreshTimeFormat();
        overlayLayout = new LinearLayout(this);
        overlayLayout.setOrientation(1);
        overlayLayout.setPadding(DisplayScale.toPx(36f),
                DisplayScale.toPx(32f), DisplayScale.toPx(36f), DisplayScale.toPx(32f));
        GradientDrawable overlayBg = new GradientDrawable();
        overlayBg.setColor(-1054762);
        overlayBg.setCornerRadius(24f * DisplayScale.scale);
        overlayBg.setStroke(DisplayScale.toPx(6f), AppHelpers.overlayStroke);
        overlayLayout.setBackground(overlayBg);
        overlayLayout.setClipChildren(false);
        overlayLayout.setClipToPadding(false);
        String[] names = PrayerFormat.prayerNames();
        if (prayerTimes.isFriday) {
            names[2] = "Djoumah";
        }
        TextView approachLabel = createTextView(fontRegular, 20f, -10859998);
        applyLetterSpacing(approachLabel);
        approachLabel.setText("LA PRI\u00c8RE APPROCHE");
        TextView overlayTitle = createTextView(fontDisplay, 52f, AppHelpers.themeActive);
        // Minutes are rounded up: 61 s gives (61+59)/60 = 2, 60 s gives 1 and 0 s gives 0. The
        // exact duration is formatted alongside.
        overlayTitle.setText(PrayerFormat.countdownLabel(names[prayerTimes.nextPrayerIndex],
                (secondsBetween(prayerTimes.nextPrayerTime, now) + 59L) / 60L,
                formatDuration(secondsBetween(prayerTimes.nextPrayerTime, now), false)));
        TextView detail = createTextView(fontRegular, 24f, AppHelpers.cardStroke);
        detail.setText("\u00c0 la mosqu\u00e9e \u00e0 " + formatTimeWithSettings(prayerTimes.nextPrayerTime, 1f)
                + " \u00b7 Retour pour fermer");
        overlayLayout.addView(approachLabel);
        overlayLayout.addView(overlayTitle);
        overlayLayout.addView(detail);
        adjustLineSpacing(overlayTitle, 1.15f);
        LinearLayout.LayoutParams detailParams = (LinearLayout.LayoutParams) detail.getLayoutParams();
        // Adds 6 scaled px to the margin the LinearLayout assigned when detail was added.
        detailParams.topMargin += DisplayScale.toPx(6f);
        LinearLayout buttonRow = new LinearLayout(this);
        buttonRow.setClipChildren(false);
        agreeButton = createButton("D'accord", true);
        agreeButton.setOnClickListener(new ActionClickListener(this, 0));
        scheduleButton = createButton("Horaires du jour", false);
        scheduleButton.setOnClickListener(new ActionClickListener(this, 1));
        buttonRow.addView(agreeButton, new LinearLayout.LayoutParams(-2, DisplayScale.toPx(88f)));
        LinearLayout.LayoutParams schedParams = new LinearLayout.LayoutParams(-2, DisplayScale.toPx(88f));
        // Negative start margins pull the second button and the whole row slightly left.
        schedParams.setMarginStart(DisplayScale.toPx(-4f));
        buttonRow.addView(scheduleButton, schedParams);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-2, -2);
        rowParams.topMargin = DisplayScale.toPx(14f);
        rowParams.setMarginStart(-DisplayScale.toPx(10f));
        overlayLayout.addView(buttonRow, rowParams);
        // Panel 680 scaled px wide, anchored at the bottom end (gravity 8388693), 96 px from the
        // end and 56 px from the bottom.
        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(DisplayScale.toPx(680f), -2, 8388693);
        overlayParams.setMarginEnd(DisplayScale.toPx(96f));
        overlayParams.bottomMargin = DisplayScale.toPx(56f);
        root.addView(overlayLayout, overlayParams);
        // Making the nav buttons unfocusable confines D-pad focus to the panel; closeOverlay turns
        // them back on.
        for (View button : navButtons) {
            if (button != null) {
                button.setFocusable(false);
            }
        }
        agreeButton.requestFocus();
        ArrayList<String> hints = new ArrayList<>();
        hints.add(PrayerFormat.okLabel("D'accord"));
        // The replace turns the text into "Retour  Fermer", the same hint the radio panel shows.
        hints.add("Retour  Accueil".replace("Accueil", "Fermer"));
        populateRow(hintBar, hints);
    }

    public final void updateRadioUi() {
        // Returns early before refreshViews has built the radio pill and its label.
        if (radioLabel == null || navButtons[7] == null) {
            return;
        }
        // The pill follows the saved station index, so its title is current even before playback
        // starts.
        RadioStation pending = RadioPlayer.stations[RadioPlayer.savedStationIndex(this)];
        navLabels[7] = pending.title;
        int state = RadioPlayer.state;
        boolean playing = RadioPlayer.playing;
        // State 2 counts as loading and drives the equalizer animation. The pill shows state 3
        // with the label of state 1, while the panel below uses the raw state.
        boolean loading = state == 2;
        boolean focused = navButtons[7].isFocused();
        int labelState = state == 3 ? 1 : state;
        radioLabel.setText(playing ? PrayerFormat.radioStateLabel(labelState) : "Radio");
        // L'icone statique laisse la place a l'animation pendant la lecture.
        radioIcon.setVisibility(playing ? View.GONE : View.VISIBLE);
        radioToggle.setVisibility(playing ? View.VISIBLE : View.GONE);
        // The animation flag is toggled and redrawn only on change.
        if (radioToggle.animating != loading) {
            radioToggle.animating = loading;
            radioToggle.invalidate();
        }
        // A focused pill uses the theme active color; otherwise the fixed light color is used.
        int radioContentColor = focused ? AppHelpers.themeActive : -1054762;
        radioLabel.setTextColor(radioContentColor);
        radioIcon.setColor(radioContentColor);
        radioToggle.paint.setColor(focused ? AppHelpers.themeActive : AppHelpers.themeLight);
        // Redrawn every time, because the paint color may change without the animation flag
        // changing.
        radioToggle.invalidate();
        ((FocusFrameLayout) navButtons[7]).setColors(AppHelpers.themeMid,
                playing ? AppHelpers.accentBorder : 0x40efe7d6, 2f);
        // Panel views are touched only while the radio panel is open; stationNameText,
        // listenToggle, listenLabel and listenIcon must exist then.
        if (radioOverlay != null) {
            stationNameText.setText(RadioPlayer.stations[RadioPlayer.savedStationIndex(this)].title
                    + " \u00b7 " + PrayerFormat.radioStateLabel(state));
            if (listenToggle.animating != loading) {
                listenToggle.animating = loading;
                listenToggle.invalidate();
            }
            listenLabel.setText(playing ? "Arr\u00eater" : "\u00c9couter");
            // The listen icon type swaps between 9 while playing and 8 otherwise, redrawn only on
            // change.
            int iconType = playing ? 9 : 8;
            if (listenIcon.iconType != iconType) {
                listenIcon.iconType = iconType;
                listenIcon.invalidate();
            }
        }
    }

    public final void bindUpdateBanner(View pill) {
        UpdateInfo cached = UpdateHelper.readCachedUpdate(this);
        // With no cached update the pill is gone, which also removes it from the top-row
        // navigation in dispatchKeyEvent.
        pill.setVisibility(cached == null ? View.GONE : View.VISIBLE);
        if (cached != null) {
            String version = cached.version;
            updateText.setText("Mise \u00e0 jour " + version);
            // The nav label names the version, e.g. "Installer la version 2.1" for a cached
            // version "2.1".
            navLabels[10] = "Installer la version " + version;
        }
    }

    @Override
    public final void refreshViews() {
        // The overlay references are cleared because initBackground discards their views; leaving
        // them set would block key handling.
        initBackground();
        overlayLayout = null;
        radioOverlay = null;
        // Builds the countdown block inherited from PrayerActivity; headerView, hourView, dateView
        // and footerView used by updateDisplay come from it.
        buildCountdownScreen(488f, 26f, 12f, AppHelpers.themeSoft, 8f);
        FocusFrameLayout profileCard = new FocusFrameLayout(this, 36f);
        profileCard.setColors(0, AppHelpers.accentBorder, 2f);
        LinearLayout prayerRow = new LinearLayout(this);
        prayerRow.setGravity(17);
        GlyphView mosqueMark = new GlyphView(this, 2, 1.8f);
        TextView requirements = createTextView(fontRegular, 22f, -1054762);
        requirements.setText("Horaires et Qibla");
        int iconPx = DisplayScale.toPx(24f);
        prayerRow.addView(mosqueMark, new LinearLayout.LayoutParams(iconPx, iconPx));
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-2, -2);
        labelParams.setMarginStart(DisplayScale.toPx(12f));
        prayerRow.addView(requirements, labelParams);
        profileCard.addView(prayerRow, new FrameLayout.LayoutParams(-1, -1));
        profileCard.setListener(new TextColorToggleListener(requirements, mosqueMark, 0));
        profileCard.setOnClickListener(new ActionClickListener(this, 2));
        // navLabels holds the spoken or hinted text for each index; it is filled next to each
        // navButtons entry.
        navLabels[0] = "Horaires et Qibla";
        placeWithPadding(profileCard, 96f, 36f, 320f, 56f);
        nextPrayerText = createTextView(fontMedium, 30f, AppHelpers.themeLight);
        nextPrayerText.setGravity(1);
        nextPrayerText.setSingleLine(true);
        placeView(nextPrayerText, 136f, 920f, 520f, -2f);
        navButtons[0] = profileCard;
        LinearLayout clockColumn = new LinearLayout(this);
        clockColumn.setOrientation(1);
        // Tabular figures ("tnum") give every digit the same width, so the clock does not shift as
        // digits change. Forced LTR keeps the time order intact.
        clockText = createTextView(fontClock, 96f, -1054762);
        clockText.setIncludeFontPadding(false);
        clockText.setTextDirection(View.TEXT_DIRECTION_LTR);
        clockText.setFontFeatureSettings("tnum");
        hijriText = createTextView(fontRegular, 26f, -1054762);
        dateText = createTextView(fontRegular, 24f, AppHelpers.themeDark);
        prayerTimesText = createTextView(fontRegular, 22f, AppHelpers.themeSoft);
        prayerTimesText.setSingleLine(true);
        clockColumn.addView(clockText);
        clockColumn.addView(hijriText);
        clockColumn.addView(dateText);
        // Added to the column but hidden; updateDisplay still fills it.
        prayerTimesText.setVisibility(View.GONE);
        clockColumn.addView(prayerTimesText);
        ((LinearLayout.LayoutParams) hijriText.getLayoutParams()).topMargin = DisplayScale.toPx(6f);
        ((LinearLayout.LayoutParams) dateText.getLayoutParams()).topMargin = DisplayScale.toPx(6f);
        ((LinearLayout.LayoutParams) prayerTimesText.getLayoutParams()).topMargin = DisplayScale.toPx(6f);
        adjustLineSpacing(clockText, 1.0f);
        clockColumn.setClipChildren(false);
        placeView(clockColumn, 760f, 56f, -2f, -2f);
        FocusFrameLayout updatePill = new FocusFrameLayout(this, 36f);
        updatePill.setColors(AppHelpers.themeLight, 0, 0f);
        TextView updateLabel = createTextView(fontSemibold, 24f, AppHelpers.themeActive);
        updateLabel.setGravity(17);
        updateLabel.setPadding(DisplayScale.toPx(28f), 0, DisplayScale.toPx(28f), 0);
        updatePill.addView(updateLabel, new FrameLayout.LayoutParams(-2, -1));
        updatePill.setOnClickListener(new ActionClickListener(this, 5));
        // updateText must be set before bindUpdateBanner, which writes the version into it.
        updateText = updateLabel;
        bindUpdateBanner(updatePill);
        navButtons[10] = updatePill;
        FocusFrameLayout radioPill = new FocusFrameLayout(this, 36f);
        radioPill.setColors(AppHelpers.themeMid, 0x40efe7d6, 2f);
        LinearLayout radioRow = new LinearLayout(this);
        radioRow.setGravity(16);
        radioRow.setPadding(DisplayScale.toPx(28f), 0,
                DisplayScale.toPx(28f), 0);
        FrameLayout radioIconBox = new FrameLayout(this);
        // The static icon and the 22 px equalizer are stacked in one 30 px box; updateRadioUi
        // shows only one of them.
        radioIconBox.addView(radioIcon = new GlyphView(this, 7, 2f),
                new FrameLayout.LayoutParams(-1, -1));
        radioIconBox.addView(radioToggle = new EqualizerView(this, 3),
                new FrameLayout.LayoutParams(DisplayScale.toPx(22f),
                        DisplayScale.toPx(22f), 17));
        radioLabel = createTextView(fontRegular, 24f, -1054762);
        radioLabel.setSingleLine(true);
        radioRow.addView(radioIconBox, new LinearLayout.LayoutParams(
                DisplayScale.toPx(30f), DisplayScale.toPx(30f)));
        LinearLayout.LayoutParams radioLabelParams = new LinearLayout.LayoutParams(-2, -2);
        radioLabelParams.setMarginStart(DisplayScale.toPx(14f));
        radioRow.addView(radioLabel, radioLabelParams);
        radioPill.addView(radioRow, new FrameLayout.LayoutParams(-2, -1));
        navButtons[7] = radioPill;
        // The pill gets its own MainRefreshListener, separate from the refreshListener registered
        // with RadioPlayer.
        radioPill.setListener(new MainRefreshListener(this));
        radioPill.setOnClickListener(new ActionClickListener(this, 4));
        navLabels[7] = RadioPlayer.stations[RadioPlayer.savedStationIndex(this)].title;
        navButtons[7] = radioPill;
        // The radio pill stays hidden unless the "radio_pill" preference is true; hidden pills
        // drop out of D-pad navigation.
        if (!getSharedPreferences("afnon", MODE_PRIVATE)
                .getBoolean("radio_pill", false)) {
            navButtons[7].setVisibility(View.GONE);
        }
        FocusFrameLayout showButton = new FocusFrameLayout(this, 36f);
        showButton.setColors(AppHelpers.themeMid, 0x40efe7d6, 2f);
        LinearLayout screenRow = new LinearLayout(this);
        screenRow.setGravity(16);
        screenRow.setPadding(DisplayScale.toPx(28f), 0,
                DisplayScale.toPx(28f), 0);
        GlyphView screenIcon = new GlyphView(this, 6, 1.6f);
        screenIcon.setColor(AppHelpers.themeLight);
        TextView screenLabel = createTextView(fontMedium, 24f, -1054762);
        screenLabel.setText("Afficher RUNSALAH");
        screenRow.addView(screenIcon, new LinearLayout.LayoutParams(
                DisplayScale.toPx(24f), DisplayScale.toPx(30f)));
        LinearLayout.LayoutParams screenLabelParams = new LinearLayout.LayoutParams(-2, -2);
        screenLabelParams.setMarginStart(DisplayScale.toPx(14f));
        screenRow.addView(screenLabel, screenLabelParams);
        showButton.addView(screenRow, new FrameLayout.LayoutParams(-2, -1));
        showButton.setListener(new TextColorToggleListener(screenLabel, screenIcon, 1));
        showButton.setOnClickListener(new ActionClickListener(this, 7));
        navLabels[8] = "Afficher RUNSALAH";
        navButtons[8] = showButton;
        // The show-screen pill is hidden when no usable screen URL can be derived.
        if (PrayerDataLoader.normalizeBaseUrl(PrayerDataLoader.getScreenUrl(this)) == null) {
            navButtons[8].setVisibility(View.GONE);
        }
        FocusFrameLayout inputsButton = new FocusFrameLayout(this, 36f);
        inputsButton.setColors(AppHelpers.themeMid, 0x40efe7d6, 2f);
        TextView inputsLabel = createTextView(fontMedium, 24f, -1054762);
        inputsLabel.setText("Source");
        inputsLabel.setGravity(17);
        inputsLabel.setPadding(DisplayScale.toPx(28f), 0, DisplayScale.toPx(28f), 0);
        inputsButton.addView(inputsLabel, new FrameLayout.LayoutParams(-2, -1));
        inputsButton.setListener(new ColorSetter(inputsLabel, 2));
        // Le vrai navigateur HDMI du televiseur.
        Intent hdmiIntent = new Intent("com.android.tv.action.VIEW_INPUTS");
        // When no activity handles the TV inputs action, the app helper's intent is tried. If both
        // are null the button is hidden, though a listener is still attached.
        if (getPackageManager().resolveActivity(hdmiIntent, 0) == null) {
            hdmiIntent = AppHelpers.getInputSourceIntent(this);
        }
        if (hdmiIntent == null) {
            inputsButton.setVisibility(View.GONE);
        }
        inputsButton.setOnClickListener(new ClickDispatcher(this, hdmiIntent, 1));
        navLabels[9] = "Entr\u00e9es du t\u00e9l\u00e9viseur (HDMI\u2026)";
        navButtons[9] = inputsButton;
        FocusFrameLayout networkButton = new FocusFrameLayout(this, 36f);
        networkButton.setColors(AppHelpers.themeMid, 0x40efe7d6, 2f);
        GlyphView networkIcon = new GlyphView(this, 0, 2f);
        wifiText = createTextView(fontRegular, 24f, -1054762);
        // The network pill is a 92 px square with only a centered 32 px icon.
        networkButton.addView(networkIcon, new FrameLayout.LayoutParams(
                DisplayScale.toPx(32f), DisplayScale.toPx(32f), 17));
        networkButton.setListener(new TintHighlighter(networkIcon, 1));
        networkButton.setOnClickListener(new ActionClickListener(this, 3));
        navLabels[1] = "R\u00e9glages r\u00e9seau";
        networkButton.setContentDescription("R\u00e9glages r\u00e9seau");
        navButtons[1] = networkButton;
        // Top bar order is update, radio, show screen, inputs, network; settings is placed
        // separately at the far end. This matches topOrder in dispatchKeyEvent.
        LinearLayout topBar = new LinearLayout(this);
        topBar.setClipChildren(false);
        topBar.addView(navButtons[10], new LinearLayout.LayoutParams(-2, DisplayScale.toPx(92f)));
        LinearLayout.LayoutParams radioParams = new LinearLayout.LayoutParams(-2, DisplayScale.toPx(92f));
        radioParams.setMarginStart(DisplayScale.toPx(0f));
        topBar.addView(navButtons[7], radioParams);
        LinearLayout.LayoutParams showParams = new LinearLayout.LayoutParams(-2, DisplayScale.toPx(92f));
        showParams.setMarginStart(DisplayScale.toPx(0f));
        topBar.addView(navButtons[8], showParams);
        LinearLayout.LayoutParams inputsParams = new LinearLayout.LayoutParams(-2, DisplayScale.toPx(92f));
        inputsParams.setMarginStart(DisplayScale.toPx(0f));
        topBar.addView(navButtons[9], inputsParams);
        LinearLayout.LayoutParams networkParams = new LinearLayout.LayoutParams(
                DisplayScale.toPx(92f), DisplayScale.toPx(92f));
        networkParams.setMarginStart(DisplayScale.toPx(0f));
        topBar.addView(navButtons[1], networkParams);
        // Gravity 8388661 anchors the bar at the top end, 178 scaled px from the end and 46 from
        // the top.
        FrameLayout.LayoutParams topBarParams = new FrameLayout.LayoutParams(-2, -2, 8388661);
        topBarParams.setMarginEnd(DisplayScale.toPx(178f));
        topBarParams.topMargin = DisplayScale.toPx(46f);
        root.addView(topBar, topBarParams);
        FocusFrameLayout settingsButton = new FocusFrameLayout(this, 36f);
        settingsButton.setColors(AppHelpers.themeMid, 0x40efe7d6, 2f);
        GlyphView settingsIcon = new GlyphView(this, 1, 1.8f);
        settingsButton.addView(settingsIcon, new FrameLayout.LayoutParams(
                DisplayScale.toPx(34f), DisplayScale.toPx(34f), 17));
        settingsButton.setContentDescription("R\u00e9glages");
        settingsButton.setListener(new TintHighlighter(settingsIcon, 2));
        settingsButton.setOnClickListener(new ActionClickListener(this, 10));
        navLabels[2] = "R\u00e9glages";
        placeEndView(settingsButton, 56f, 72f, 72f);
        navButtons[2] = settingsButton;
        // Each card stacks a hidden badge, a weighted spacer, the Arabic name, the name and the
        // start time; the spacer pushes the last three to the bottom of the 152-high card.
        for (int i = 0; i < 6; i++) {
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(1);
            card.setPadding(DisplayScale.toPx(20f), DisplayScale.toPx(16f),
                    DisplayScale.toPx(20f), DisplayScale.toPx(16f));
            statusLabels[i] = createTextView(fontRegular, 20f, -1054762);
            statusLabels[i].setSingleLine(true);
            TextView arabicView = createTextView(fontArabic, 28f, AppHelpers.themeLight);
            prayerArabicViews[i] = arabicView;
            arabicView.setText(PrayerFormat.prayerNamesArabic()[i]);
            prayerArabicViews[i].setIncludeFontPadding(false);
            prayerArabicViews[i].setTextDirection(View.TEXT_DIRECTION_RTL);
            prayerNameViews[i] = createTextView(fontRegular, 26f, -1054762);
            TextView timeView = createTextView(fontRegular, 34f, -1054762);
            prayerTimeViews[i] = timeView;
            timeView.setTextDirection(View.TEXT_DIRECTION_LTR);
            prayerTimeViews[i].setTextAlignment(5);
            prayerTimeViews[i].setFontFeatureSettings("tnum");
            prayerTimeViews[i].setSingleLine(true);
            statusLabels[i].setVisibility(View.GONE);
            card.addView(statusLabels[i], new LinearLayout.LayoutParams(-1, -2));
            card.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1.0f));
            prayerArabicViews[i].setGravity(8388613);
            card.addView(prayerArabicViews[i], new LinearLayout.LayoutParams(-1, -2));
            card.addView(prayerNameViews[i], new LinearLayout.LayoutParams(-1, -2));
            card.addView(prayerTimeViews[i], new LinearLayout.LayoutParams(-1, -2));
            adjustLineSpacing(prayerNameViews[i], 1.1f);
            adjustLineSpacing(prayerTimeViews[i], 1.1f);
            card.setClipChildren(false);
            prayerCards[i] = card;
            float x = i * 179.33333f + 760f;
            // Columns step by 179.33 with a width of 167.33: card 0 starts at 760 and card 5 at
            // 1656.67, so the row ends at 1824.
            placeView(card, x, 288f, 167.33333f, 152f);
            LinearLayout timeBox = new LinearLayout(this);
            timeBox.setGravity(16);
            timeBox.setPadding(DisplayScale.toPx(20f), 0, DisplayScale.toPx(20f), 0);
            prayerTimeValues[i] = createTextView(fontMedium, 34f, -1054762);
            prayerTimeValues[i].setFontFeatureSettings("tnum");
            prayerTimeValues[i].setSingleLine(true);
            timeBox.addView(prayerTimeValues[i], new LinearLayout.LayoutParams(-1, -2));
            prayerTimeBackgrounds[i] = timeBox;
            // The congregation box sits in the same column at y 498, 80 high, below its header.
            placeView(timeBox, x, 498f, 167.33333f, 80f);
        }
        TextView startHeader = createTextView(fontRegular, 20f, AppHelpers.themeDark);
        applyLetterSpacing(startHeader);
        startHeader.setText("D\u00c9BUT DU TEMPS");
        // Headers sit just above their rows: 258 above the cards at 288, and 466 above the boxes
        // at 498.
        placeView(startHeader, 760f, 258f, -2f, -2f);
        TextView congregationHeader = createTextView(fontRegular, 20f, AppHelpers.themeLight);
        applyLetterSpacing(congregationHeader);
        congregationHeader.setText("DJAMAAT \u00c0 LA MOSQU\u00c9E");
        placeView(congregationHeader, 760f, 466f, -2f, -2f);
        TextView favoritesHeader = createTextView(fontRegular, 22f, AppHelpers.themeDark);
        applyLetterSpacing(favoritesHeader);
        favoritesHeader.setText("FAVORIS");
        placeView(favoritesHeader, 760f, 610f, -2f, -2f);
        ArrayList<String> favorites = AppRegistry.getFeatured(this, prayerFormat);
        for (int i = 0; i < 3; i++) {
            // Favorites occupy navButtons 3 to 5, which dispatchKeyEvent treats as the bottom row
            // along with 6.
            int slot = i + 3;
            // getFeatured may return fewer than three entries; an empty slot has a null package,
            // which gives an empty label and no icon.
            String packageName = i < favorites.size() ? favorites.get(i) : null;
            // Tiles start at 760, 1032 and 1304; the all-apps tile at 1576 continues the 272 step
            // and ends at 1824 like the cards.
            float x = i * 272f + 760f;
            FocusFrameLayout tile = new FocusFrameLayout(this, 18f);
            LinearLayout tileColumn = new LinearLayout(this);
            tileColumn.setOrientation(1);
            tileColumn.setPadding(DisplayScale.toPx(24f), DisplayScale.toPx(22f),
                    DisplayScale.toPx(24f), DisplayScale.toPx(22f));
            ImageView appIcon = new ImageView(this);
            appIcon.setScaleType(ImageView.ScaleType.FIT_START);
            Drawable drawable = null;
            try {
                // An uninstalled package throws NameNotFoundException, which leaves the ImageView
                // empty.
                drawable = getPackageManager().getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                // application desinstallee : pas d'icone
            }
            if (drawable != null) {
                appIcon.setImageDrawable(drawable);
            }
            String appLabel;
            if (packageName == null) {
                appLabel = "";
            } else {
                appLabel = AppRegistry.labelFor(this, prayerFormat, packageName);
            }
            // Labels the registry considers long get 28 instead of 30 so that more of them fit
            // before the ellipsis.
            TextView appName = createTextView(fontMedium, AppRegistry.isLongLabel(appLabel) ? 28f : 30f, -1054762);
            appName.setText(appLabel);
            appName.setSingleLine(true);
            appName.setEllipsize(TextUtils.TruncateAt.END);
            tileColumn.addView(appIcon, new LinearLayout.LayoutParams(
                    DisplayScale.toPx(48f), DisplayScale.toPx(48f)));
            tileColumn.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1.0f));
            tileColumn.addView(appName, new LinearLayout.LayoutParams(-1, -2));
            tile.addView(tileColumn, new FrameLayout.LayoutParams(-1, -1));
            tile.setListener(new ColorSetter(appName, 4));
            tile.setOnClickListener(new ClickDispatcher(this, packageName, 2));
            navLabels[slot] = appLabel;
            placeWithPadding(tile, x, 652f, 248f, 150f);
            navButtons[slot] = tile;
        }
        FocusFrameLayout allAppsTile = new FocusFrameLayout(this, 14f);
        allAppsTile.setColors(0, 0x4defe7d6, 2f);
        float scale = DisplayScale.scale;
        // Dashed border: 8 scaled px drawn, then 6 px skipped.
        float[] dashes = {8f * scale, 6f * scale};
        DashPathEffect dashEffect = new DashPathEffect(dashes, 0f);
        allAppsTile.borderPaint.setPathEffect(dashEffect);
        TextView allAppsLabel = createTextView(fontRegular, 22f, -1054762);
        int appCount = AppRegistry.listLaunchable(this).size();
        // The count is taken at build time, e.g. "Toutes\n42 applis"; lastState includes the same
        // count, so onResume rebuilds when it changes.
        allAppsLabel.setText("Toutes\n" + appCount + " applis");
        // Sets 28 scaled pixels directly (unit 0 is px), overriding the 22 passed to
        // createTextView.
        allAppsLabel.setTextSize(0, DisplayScale.scale * 28f);
        allAppsLabel.setPadding(DisplayScale.toPx(24f), DisplayScale.toPx(22f),
                DisplayScale.toPx(24f), DisplayScale.toPx(22f));
        allAppsLabel.setGravity(8388691);
        allAppsTile.addView(allAppsLabel, new FrameLayout.LayoutParams(-1, -1));
        allAppsTile.setListener(new ColorSetter(allAppsLabel, 3));
        allAppsTile.setOnClickListener(new ActionClickListener(this, 6));
        navLabels[6] = "Toutes les applis";
        placeWithPadding(allAppsTile, 1576f, 652f, 248f, 150f);
        navButtons[6] = allAppsTile;
        hintBar = new LinearLayout(this);
        hintBar.setOrientation(0);
        placeView(hintBar, 760f, 950f, -2f, -2f);
        tickerText = createTextView(fontRegular, 24f, -1054762);
        tickerText.setSingleLine(true);
        // Marquee repeats forever (-1). The ticker cannot take focus, so the setSelected call in
        // updateTicker is what keeps it scrolling.
        tickerText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tickerText.setMarqueeRepeatLimit(-1);
        tickerText.setHorizontalFadingEdgeEnabled(true);
        tickerText.setFocusable(false);
        placeView(tickerText, 760f, 1004f, 1064f, -2f);
        // Must run after tickerText exists, otherwise updateTicker returns at once.
        updateTicker();
        // All eleven indexes are filled by this point, so no entry is null; each listener receives
        // its index.
        for (int i = 0; i < 11; i++) {
            navButtons[i].setOnFocusChangeListener(new FocusHighlightListener(this, i, 0));
        }
        setContentView(root);
        // Recorded after the build so onResume compares against the apps this layout shows.
        lastState = stateSignature();
        lastMinute = -1L;
        // Forcing updateClock fills every text and card color before the first frame.
        updateClock(true);
        navButtons[0].requestFocus();
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Touche "entree TV" de la telecommande : ouvre le choix de source.
        if (keyCode == 178) {
            // Key 178 is the remote's TV input key. It is handled only when an input intent
            // exists; otherwise it falls through to the checks below and reaches super.
            Intent intent = AppHelpers.getInputSourceIntent(this);
            if (intent != null) {
                // Launches on key up (action 1) only if not canceled, with FLAG_ACTIVITY_NEW_TASK.
                // Key down is consumed too, and a failed start is swallowed.
                if (event.getAction() == 1 && !event.isCanceled()) {
                    try {
                        startActivity(intent.addFlags(268435456));
                        return true;
                    } catch (RuntimeException e) {
                        return true;
                    }
                }
                return true;
            }
        }
        if (radioOverlay != null) {
            // Back (4) closes the radio panel on key up and sends focus to the radio pill.
            if (keyCode == 4) {
                if (event.getAction() == 1) {
                    closeRadioOverlay(true);
                    return true;
                }
            } else if (keyCode == 21 || keyCode == 22) {
                // Left (21) focuses the listen button and right (22) the screen-off button. Up and
                // down are consumed by the final return; any other key, such as OK, goes to super.
                if (event.getAction() == 0) {
                    (keyCode == 22 ? screenOffButton : listenButton).requestFocus();
                    return true;
                }
            } else if (keyCode != 19 && keyCode != 20) {
                return super.dispatchKeyEvent(event);
            }
        } else if (overlayLayout != null) {
            // The prayer-soon panel follows the same pattern: back closes it, left and right
            // switch between its two buttons.
            if (keyCode == 4) {
                if (event.getAction() == 1) {
                    closeOverlay();
                    return true;
                }
            } else if (keyCode == 21 || keyCode == 22) {
                if (event.getAction() == 0) {
                    (keyCode == 22 ? scheduleButton : agreeButton).requestFocus();
                    return true;
                }
            } else if (keyCode != 19 && keyCode != 20) {
                return super.dispatchKeyEvent(event);
            }
        } else {
            View[] buttons = navButtons;
            if (keyCode == 4) {
                // On the main screen, back never leaves the activity; it returns focus to the
                // profile card.
                if (event.getAction() == 1) {
                    buttons[0].requestFocus();
                    return true;
                }
            } else {
                if (keyCode != 21 && keyCode != 22 && keyCode != 19 && keyCode != 20) {
                    return super.dispatchKeyEvent(event);
                }
                // Movement happens on key down only; the matching key up reaches the final return
                // and is consumed.
                if (event.getAction() == 0) {
                    View currentFocus = getCurrentFocus();
                    int current = -1;
                    for (int i = 0; i < 11; i++) {
                        if (buttons[i] == currentFocus) {
                            current = i;
                            break;
                        }
                    }
                    // If focus is on no nav button, any arrow puts it on the profile card.
                    if (current < 0) {
                        buttons[0].requestFocus();
                        return true;
                    }
                    boolean left = keyCode == 21;
                    boolean right = keyCode == 22;
                    boolean up = keyCode == 19;
                    boolean down = keyCode == 20;
                    // Boutons visibles de la barre du haut, de gauche a droite.
                    ArrayList<Integer> topRow = new ArrayList<>();
                    // Settings (2) is the rightmost entry. Since buttons 1 and 2 are never hidden
                    // here, topRow always holds at least two indexes.
                    int[] topOrder = {10, 7, 8, 9, 1, 2};
                    for (int index : topOrder) {
                        View view = buttons[index];
                        if (view != null && view.getVisibility() == View.VISIBLE) {
                            topRow.add(index);
                        }
                    }
                    // position is -1 for the profile card and the bottom row (3 to 6).
                    int position = topRow.indexOf(current);
                    int target = -1;
                    // From the profile card, right goes to the first favorite and up to the
                    // leftmost visible top button; left and down do nothing.
                    if (current == 0) {
                        if (right) {
                            target = 3;
                        } else if (up) {
                            target = topRow.get(0);
                        }
                    } else if (position >= 0) {
                        if (left) {
                            // Left from the leftmost top button wraps to the profile card; right
                            // from the rightmost does nothing.
                            target = position != 0 ? topRow.get(position - 1) : 0;
                        } else if (right) {
                            if (position != topRow.size() - 1) {
                                target = topRow.get(position + 1);
                            }
                        } else if (down) {
                            // Right-aligns the rows. With six top buttons, settings (position 5)
                            // maps to 6 and network (position 4) to 5, while positions 0 and 1
                            // clamp to 3. With four, position 3 maps to 6 and position 0 to 3.
                            target = Math.max(3, 6 - (topRow.size() - 1 - position));
                        }
                    } else if (left) {
                        // In the bottom row, left from the first favorite goes back to the profile
                        // card; right stops at the all-apps tile.
                        target = current != 3 ? current - 1 : 0;
                    } else if (right) {
                        if (current != 6) {
                            target = current + 1;
                        }
                    } else if (up) {
                        // Inverse of the down mapping: with six top buttons, 6 goes to settings
                        // and 3 to index 8 at position 2. Short rows clamp to the leftmost.
                        target = topRow.get(Math.max(0, topRow.size() - 1 - (6 - current)));
                    }
                    if (target >= 0) {
                        View view = buttons[target];
                        if (view != null) {
                            view.requestFocus();
                            return true;
                        }
                    }
                    // An arrow with no target is still consumed so that focus never escapes the
                    // layout.
                    return true;
                }
            }
        }
        // Every key not handled above is consumed, including back on key down and up or down
        // inside either panel.
        return true;
    }

    @Override
    public final void onSettingsChanged() {
        // Forces a full repaint and ticker refresh so changed settings show at once.
        lastMinute = -1L;
        updateTicker();
        updateClock(true);
    }

    @Override
    public final void updateContent() {
        // updateContent is overridden from PrayerActivity and moves the clock forward without
        // forcing a rebuild.
        updateClock(false);
        if (overlayLayout != null) {
            PrayerTimes times = prayerTimes;
            // Once the next prayer differs from the one the panel was opened for, the panel
            // closes.
            if (times != null && !times.nextPrayerTime.equals(lastPrayerDate)) {
                closeOverlay();
            }
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Runs after super.onCreate, so the launch intent's station and test extras apply to this
        // screen.
        handleIntent(getIntent());
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // shouldRebuild decides whether the new intent needs the full layout rebuilt before
        // anything else.
        if (shouldRebuild(intent)) {
            refreshViews();
        }
        // Task 0 is posted to the root queue and runs after this method, after any rebuild.
        root.post(new MainActivityTask(this, 0));
        handleIntent(intent);
    }

    @Override
    public final void onPause() {
        // Clearing the global listener and unregistering from RadioPlayer stops a paused screen
        // from receiving refresh and radio callbacks.
        AppHelpers.currentListener = null;
        RadioPlayer.listeners.remove(refreshListener);
        super.onPause();
    }

    @Override
    public final void onResume() {
        // Rebuilds when the installed apps changed while paused, so favorites and the app count
        // stay current.
        if (!lastState.equals(stateSignature())) {
            refreshViews();
        }
        // Forces the next updateClock to rebuild the times after a pause of any length.
        lastMinute = -1L;
        if (wifiText != null) {
            String network = currentSsid();
            // Without an SSID the label falls back to "Wi-Fi". With a network named "Maison" the
            // nav label becomes "Réglages réseau · Maison".
            wifiText.setText(network == null ? "Wi-Fi" : network);
            String suffix;
            if (network == null) {
                suffix = "";
            } else {
                suffix = " \u00b7 ".concat(network);
            }
            navLabels[1] = "R\u00e9glages r\u00e9seau".concat(suffix);
        }
        super.onResume();
        // A fresh global listener is installed on each resume, matching the clear in onPause.
        AppHelpers.currentListener = new MainRefreshListener(this);
        AppHelpers.register(this);
        // Checks for an update without forcing; task 2 is the callback handed to the check.
        UpdateHelper.checkForUpdate(this, false, new MainActivityTask(this, 2));
        // The contains check avoids a second registration of the same listener if onResume runs
        // twice without onPause.
        if (!RadioPlayer.listeners.contains(refreshListener)) {
            RadioPlayer.listeners.add(refreshListener);
        }
        // Syncs the radio pill with the player state, which may have changed while paused.
        updateRadioUi();
    }
}
