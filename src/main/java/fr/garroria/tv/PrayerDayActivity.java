/*
 * Builds the television screen for today's prayers: six focusable prayer rows with a status line
 * and clock time, a home button, a qibla compass card, and an overlay where the user enters which
 * compass bearing the TV faces. refreshViews builds the view tree once and calls refreshPrayers.
 * refreshPrayers rebuilds PrayerTimes when needed and calls updateScreen, which fills prayerStates
 * and then recolours each row through updatePrayerRow. dispatchKeyEvent moves focus by hand among
 * the rows and buttons, and edits facingAngle while the overlay is open. The saved facing lives in
 * the "facing" preference, where -1 means never set.
 */
package fr.garroria.tv;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.prayer.AppHelpers;
import app.prayer.PrayerFormat;
import app.prayer.DisplayScale;
import app.prayer.PrayerInfo;
import app.prayer.PrayerActivity;
import app.prayer.PrayerDataLoader;
import app.prayer.PrayerDayClickListener;
import app.prayer.PrayerDayFocusListener;
import app.prayer.PrayerDayTextColorSetter;
import app.prayer.ActivityCallback;
import app.prayer.PrayerTimes;
import app.prayer.BellClickListener;
import app.prayer.FocusFrameLayout;
import app.prayer.GlyphView;
import app.prayer.QiblaCompassView;
import app.prayer.TextColorToggleListener;
import app.prayer.FocusHighlightListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Screen subclass of PrayerActivity. Its fields hold references to views built in refreshViews.
 * Every method that reads prayerTimes needs refreshPrayers to have run first.
 */
public class PrayerDayActivity extends PrayerActivity {
   /**
    * Row that gets focus when Down is pressed on the home button.
    */
   public static final int INITIAL_INDEX = 0;
   // true si l'activité est ouverte seulement pour régler l'orientation de la télé :
   // elle se ferme dès que le réglage est enregistré ou annulé.
   public boolean roomMode;

   public FocusFrameLayout homeButton;
   /**
    * The six arrays below are indexed by prayer row 0 to 5 and are filled by the loop in
    * refreshViews; updatePrayerRow null-checks them in case it runs before that loop.
    */
   public final FocusFrameLayout[] prayerButtons = new FocusFrameLayout[6];
   public final TextView[] prayerNameViews = new TextView[6];
   public final TextView[] prayerTimeViews = new TextView[6];
   /**
    * Despite its name, this view shows the prayer's clock time (set in updateScreen);
    * prayerTimeViews shows the status line.
    */
   public final TextView[] prayerRemainingViews = new TextView[6];
   public final FrameLayout[] bellContainers = new FrameLayout[6];
   public final GlyphView[] bellIcons = new GlyphView[6];
   // 0 : passée, 1 : en cours, 2 : à venir
   public final int[] prayerStates = new int[6];
   public TextView dateLabel;
   public TextView degreeText;
   public TextView directionText;
   public TextView referenceText;
   public TextView hintText;
   public QiblaCompassView qiblaCompass;
   public FocusFrameLayout backButton;
   // ligne de prière visée par la touche gauche depuis le bouton d'orientation
   public int fallbackIndex;
   public TextView orientationLabel;
   /**
    * Facing bearing edited in the overlay, always kept in 0..359 by dispatchKeyEvent; it is
    * written to the preference only when OK is released.
    */
   public int facingAngle;
   /**
    * Non-null exactly while the orientation overlay is shown; dispatchKeyEvent uses it to choose
    * between overlay keys and focus navigation.
    */
   public FrameLayout orientationOverlay;
   public QiblaCompassView orientationCompass;
   public TextView orientationDegreeText;
   public TextView orientationDirectionText;
   /**
    * Reset when the overlay opens. A release of OK or Back closes the overlay only if its press
    * was seen here, so a stray release arriving after the overlay opens is ignored.
    */
   public boolean pressSeen;
   public PrayerTimes prayerTimes;
   public LinearLayout hintRow;
   /**
    * Epoch minute of the last PrayerTimes rebuild; -1 forces the next refreshPrayers call to
    * rebuild.
    */
   public long lastMinute = -1L;

   /**
    * Footer text. Example: all five times set, no error and a non-zero updatedAt give "Mis à jour"
    * plus day/month and time. If any time is negative, the error is shown, or the offline notice
    * when there is no error.
    */
   public static String buildStatusText(PrayerActivity activity, PrayerFormat settings) {
      PrayerInfo nowPlaying = PrayerDataLoader.getPrayerInfo(activity);
      // The last-update time is shown only when all five prayer times are set (0 or more).
      // Otherwise the last error is shown, or the offline notice if there is none.
      if (nowPlaying.fajr >= 0 && nowPlaying.zohr >= 0 && nowPlaying.asr >= 0 && nowPlaying.maghrib >= 0 && nowPlaying.icha >= 0) {
         // updatedAt is epoch milliseconds; 0 yields an empty time, so the text ends after "Mis à
         // jour ".
         String updatedAt = nowPlaying.updatedAt == 0L ? "" : new SimpleDateFormat("dd/MM HH:mm", Locale.FRANCE).format(new Date(nowPlaying.updatedAt));
         if (nowPlaying.lastError.isEmpty()) {
            return "Mis \u00e0 jour " + updatedAt;
         }
         return nowPlaying.lastError + " \u00b7 " + "Mis \u00e0 jour " + updatedAt;
      } else {
         return nowPlaying.lastError.isEmpty() ? "Horaires calcul\u00e9s (hors ligne)" : nowPlaying.lastError;
      }
   }

   @Override
   public final void refreshViews() {
      initBackground();
      buildCountdownScreen(500.0F, 24.0F, 16.0F, AppHelpers.themeDark, 0.0F);
      LinearLayout header = new LinearLayout(this);
      header.setOrientation(1);
      TextView title = createTextView(fontMarcellus, 64.0F, -1054762);
      title.setText("Horaires du jour");
      dateLabel = createTextView(fontRegular, 26.0F, AppHelpers.themeDark);
      header.addView(title);
      header.addView(dateLabel);
      adjustLineSpacing(title, 1.1F);
      LinearLayout.LayoutParams dateParams = (LinearLayout.LayoutParams) dateLabel.getLayoutParams();
      // Adds extra scaled space between the title and the date line on top of the existing margin.
      dateParams.topMargin += DisplayScale.toPx(8.0F);
      header.setClipChildren(false);
      placeView(header, 760.0F, 56.0F, -2.0F, -2.0F);
      homeButton = new FocusFrameLayout(this, 36.0F);
      homeButton.setColors(0, 1089464278, 2.0F);
      LinearLayout homeRow = new LinearLayout(this);
      homeRow.setGravity(16);
      homeRow.setPadding(DisplayScale.toPx(28.0F), 0, DisplayScale.toPx(28.0F), 0);
      GlyphView homeIcon = new GlyphView(this, 4, 2.0F);
      TextView homeText = createTextView(fontRegular, 24.0F, -1054762);
      homeText.setText("Accueil");
      homeRow.addView(homeIcon, new LinearLayout.LayoutParams(DisplayScale.toPx(28.0F), DisplayScale.toPx(28.0F)));
      LinearLayout.LayoutParams homeTextParams = new LinearLayout.LayoutParams(-2, -2);
      homeTextParams.setMarginStart(DisplayScale.toPx(12.0F));
      homeRow.addView(homeText, homeTextParams);
      homeButton.addView(homeRow, new FrameLayout.LayoutParams(-2, -1));
      homeButton.setListener(new TextColorToggleListener(homeText, homeIcon, 2));
      // Index 0 tells the shared click and focus listeners this is the home button; the
      // orientation button uses 1.
      homeButton.setOnClickListener(new PrayerDayClickListener(this, 0));
      homeButton.setOnFocusChangeListener(new PrayerDayFocusListener(this, 0));
      placeEndView(homeButton, 56.0F, -2.0F, 72.0F);
      // Each row is 104 high and placed 116 apart from y = 236, leaving 12 between rows; row 5
      // starts at 236 + 5 × 116 = 816.
      for (int i = 0; i < 6; i++) {
         FocusFrameLayout row = new FocusFrameLayout(this, 16.0F);
         row.focusScale = 1.04F;
         LinearLayout rowContent = new LinearLayout(this);
         rowContent.setGravity(16);
         rowContent.setPaddingRelative(DisplayScale.toPx(28.0F), 0, DisplayScale.toPx(20.0F), 0);
         prayerNameViews[i] = createTextView(fontRegular, 32.0F, -1054762);
         prayerTimeViews[i] = createTextView(fontRegular, 22.0F, -1054762);
         prayerTimeViews[i].setAlpha(0.85F);
         prayerRemainingViews[i] = createTextView(fontDisplay, 40.0F, -1054762);
         // Text aligned to the view end and forced left-to-right, with a minimum width so the time
         // column lines up across rows.
         prayerRemainingViews[i].setTextAlignment(6);
         prayerRemainingViews[i].setTextDirection(3);
         prayerRemainingViews[i].setMinWidth(DisplayScale.toPx(120.0F));
         prayerRemainingViews[i].setSingleLine(true);
         bellContainers[i] = new FrameLayout(this);
         bellIcons[i] = new GlyphView(this, 3, 2.0F);
         bellContainers[i].addView(bellIcons[i], new FrameLayout.LayoutParams(DisplayScale.toPx(26.0F), DisplayScale.toPx(26.0F), 17));
         prayerNameViews[i].setSingleLine(true);
         prayerTimeViews[i].setSingleLine(true);
         prayerTimeViews[i].setEllipsize(TextUtils.TruncateAt.END);
         // Unit 0 is pixels, so the size becomes DisplayScale.scale × 20 px, replacing the 22
         // given to createTextView.
         prayerTimeViews[i].setTextSize(0, DisplayScale.scale * 20.0F);
         LinearLayout timeCol = new LinearLayout(this);
         timeCol.setOrientation(1);
         timeCol.addView(prayerNameViews[i], new LinearLayout.LayoutParams(-1, -2));
         timeCol.addView(prayerTimeViews[i], new LinearLayout.LayoutParams(-1, -2));
         // Zero width with weight 1 lets the name/status column take all leftover width, pushing
         // the time and bell to the end.
         rowContent.addView(timeCol, new LinearLayout.LayoutParams(0, -2, 1.0F));
         LinearLayout.LayoutParams remainingParams = new LinearLayout.LayoutParams(-2, -2);
         remainingParams.setMarginStart(DisplayScale.toPx(20.0F));
         rowContent.addView(prayerRemainingViews[i], remainingParams);
         LinearLayout.LayoutParams bellParams = new LinearLayout.LayoutParams(DisplayScale.toPx(56.0F), DisplayScale.toPx(56.0F));
         bellParams.setMarginStart(DisplayScale.toPx(20.0F));
         rowContent.addView(bellContainers[i], bellParams);
         row.addView(rowContent, new FrameLayout.LayoutParams(-1, -1));
         // Each row listener gets the row index i, so callbacks can find the matching entries in
         // the arrays.
         row.setListener(new ActivityCallback(this, i, 0));
         row.setOnClickListener(new BellClickListener(this, i));
         row.setOnFocusChangeListener(new FocusHighlightListener(this, i, 1));
         placeWithPadding(row, 760.0F, 236.0F + i * 116.0F, 620.0F, 104.0F);
         prayerButtons[i] = row;
      }

      LinearLayout qiblaCard = new LinearLayout(this);
      qiblaCard.setOrientation(1);
      qiblaCard.setGravity(1);
      qiblaCard.setPadding(DisplayScale.toPx(32.0F), DisplayScale.toPx(28.0F), DisplayScale.toPx(32.0F), DisplayScale.toPx(28.0F));
      GradientDrawable cardBg = new GradientDrawable();
      cardBg.setColor(AppHelpers.themeMid);
      cardBg.setCornerRadius(24.0F * DisplayScale.scale);
      qiblaCard.setBackground(cardBg);
      TextView qiblaLabel = createTextView(fontRegular, 22.0F, AppHelpers.themeDark);
      applyLetterSpacing(qiblaLabel);
      qiblaLabel.setText("QIBLA");
      qiblaCompass = new QiblaCompassView(this);
      referenceText = createTextView(fontRegular, 20.0F, AppHelpers.themeDark);
      degreeText = createTextView(fontDisplay, 64.0F, AppHelpers.themeLight);
      degreeText.setTextDirection(3);
      directionText = createTextView(fontRegular, 24.0F, -1054762);
      directionText.setGravity(1);
      hintText = createTextView(fontRegular, 20.0F, AppHelpers.themeDark);
      hintText.setGravity(1);
      qiblaCard.addView(qiblaLabel, new LinearLayout.LayoutParams(-1, -2));
      // The compass gets a fixed 260 square and the texts wrap their content; the reference text
      // sits closer under the compass (8) than the others (14).
      View[] cardViews = {qiblaCompass, referenceText, degreeText, directionText, hintText};
      for (View v : cardViews) {
         LinearLayout.LayoutParams vp;
         if (v == qiblaCompass) {
            vp = new LinearLayout.LayoutParams(DisplayScale.toPx(260.0F), DisplayScale.toPx(260.0F));
         } else {
            vp = new LinearLayout.LayoutParams(-2, -2);
         }
         vp.topMargin = DisplayScale.toPx(v == referenceText ? 8.0F : 14.0F);
         qiblaCard.addView(v, vp);
      }

      adjustLineSpacing(qiblaLabel, 1.3F);
      adjustLineSpacing(referenceText, 1.3F);
      adjustLineSpacing(degreeText, 1.0F);
      adjustLineSpacing(directionText, 1.3F);
      hintText.setIncludeFontPadding(false);
      hintText.setLineHeight(DisplayScale.toPx(28.0F));
      qiblaCard.setClipChildren(false);
      placeView(qiblaCard, 1424.0F, 236.0F, 400.0F, 698.0F);
      // Despite its name, this button holds orientationLabel and is focus index 7 in
      // dispatchKeyEvent.
      backButton = new FocusFrameLayout(this, 32.0F);
      backButton.setColors(AppHelpers.themeInactive, 0, 0.0F);
      orientationLabel = createTextView(fontRegular, 22.0F, -1054762);
      orientationLabel.setGravity(17);
      backButton.addView(orientationLabel, new FrameLayout.LayoutParams(-1, -1));
      backButton.setListener(new PrayerDayTextColorSetter(this));
      backButton.setOnClickListener(new PrayerDayClickListener(this, 1));
      backButton.setOnFocusChangeListener(new PrayerDayFocusListener(this, 1));
      placeWithPadding(backButton, 1456.0F, 842.0F, 336.0F, 64.0F);
      hintRow = new LinearLayout(this);
      hintRow.setOrientation(0);
      placeView(hintRow, 760.0F, 976.0F, -2.0F, -2.0F);
      // After the tree is attached, lastMinute is reset so refreshPrayers(true) creates
      // prayerTimes; the requestFocus below reads prayerTimes.nextPrayerIndex and would fail if
      // this order changed.
      setContentView(root);
      lastMinute = -1L;
      refreshPrayers(true);
      // Focus initial sur la prochaine prière.
      prayerButtons[prayerTimes.nextPrayerIndex].requestFocus();
      // In room mode the overlay opens at once, and closing it finishes the activity.
      if (roomMode) {
         showOrientationOverlay();
      }
   }

   /**
    * Loads the saved facing, using 0 when it was never set, and adds a full-size clickable scrim
    * to root. Adding it last draws it above the screen, and the scrim consumes clicks meant for
    * views beneath. It needs prayerTimes for the needle, so it can only run after refreshPrayers.
    */
   public final void showOrientationOverlay() {
      int stored = getPrefs().getInt("facing", -1);
      facingAngle = stored < 0 ? 0 : stored;
      pressSeen = false;
      orientationOverlay = new FrameLayout(this);
      orientationOverlay.setBackgroundColor(AppHelpers.scrim);
      orientationOverlay.setClickable(true);
      LinearLayout card = new LinearLayout(this);
      card.setOrientation(1);
      card.setPadding(DisplayScale.toPx(56.0F), DisplayScale.toPx(48.0F), DisplayScale.toPx(56.0F), DisplayScale.toPx(48.0F));
      GradientDrawable cardBg = new GradientDrawable();
      cardBg.setColor(AppHelpers.themeMid);
      cardBg.setCornerRadius(24.0F * DisplayScale.scale);
      cardBg.setStroke(DisplayScale.toPx(2.0F), AppHelpers.cardStroke);
      card.setBackground(cardBg);
      TextView title = createTextView(fontMarcellus, 52.0F, AppHelpers.themeLight);
      title.setText("Orientation de la pi\u00e8ce");
      TextView explanation = createTextView(fontRegular, 26.0F, -1054762);
      explanation.setText("Placez-vous face au t\u00e9l\u00e9viseur, ouvrez la boussole de votre t\u00e9l\u00e9phone en le tenant \u00e0 plat devant vous, puis r\u00e9glez ici le nombre lu. Une seule fois suffit tant que le t\u00e9l\u00e9viseur ne bouge pas.");
      explanation.setLineHeight(DisplayScale.toPx(41.600002F));
      LinearLayout compassRow = new LinearLayout(this);
      compassRow.setGravity(16);
      orientationCompass = new QiblaCompassView(this);
      LinearLayout readouts = new LinearLayout(this);
      readouts.setOrientation(1);
      orientationDegreeText = createTextView(fontDisplay, 64.0F, -1054762);
      orientationDirectionText = createTextView(fontRegular, 28.0F, AppHelpers.themeSoft);
      readouts.addView(orientationDegreeText);
      readouts.addView(orientationDirectionText);
      compassRow.addView(orientationCompass, new LinearLayout.LayoutParams(DisplayScale.toPx(240.0F), DisplayScale.toPx(240.0F)));
      LinearLayout.LayoutParams readoutsParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
      readoutsParams.setMarginStart(DisplayScale.toPx(48.0F));
      compassRow.addView(readouts, readoutsParams);
      TextView hint = createTextView(fontRegular, 22.0F, AppHelpers.themeDark);
      // These key hints match dispatchKeyEvent: Left/Right change the bearing by 5, Up/Down snap
      // to multiples of 45, OK saves and Back cancels.
      hint.setText("\u25c0 \u25b6  5\u00b0     \u25b2 \u25bc  45\u00b0     OK  Enregistrer     Retour  Annuler");
      hint.setTextDirection(3);
      card.addView(title);
      LinearLayout.LayoutParams explanationParams = new LinearLayout.LayoutParams(-1, -2);
      explanationParams.topMargin = DisplayScale.toPx(20.0F);
      card.addView(explanation, explanationParams);
      LinearLayout.LayoutParams compassRowParams = new LinearLayout.LayoutParams(-1, -2);
      compassRowParams.topMargin = DisplayScale.toPx(32.0F);
      card.addView(compassRow, compassRowParams);
      LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-1, -2);
      hintParams.topMargin = DisplayScale.toPx(32.0F);
      card.addView(hint, hintParams);
      adjustLineSpacing(title, 1.2F);
      adjustLineSpacing(orientationDegreeText, 1.1F);
      FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(DisplayScale.toPx(1100.0F), -2, 17);
      orientationOverlay.addView(card, cardParams);
      root.addView(orientationOverlay, new FrameLayout.LayoutParams(-1, -1));
      updateCompassOverlay();
   }

   public final void updateCompassOverlay() {
      // Qibla bearing relative to the TV facing, normalised to 0..360. Example: qibla 119.4 and
      // facing 200 give -80.6 % 360 = -80.6, then +360 = 279.4, and % 360 leaves 279.4.
      double needleAngle = ((prayerTimes.qiblaDirection - facingAngle) % 360.0 + 360.0) % 360.0;
      // Example: facing 200 gives 160; facing 0 gives 360 % 360 = 0.
      orientationCompass.northBearing = (360 - facingAngle) % 360;
      orientationCompass.invalidate();
      orientationCompass.needleAngle = needleAngle;
      orientationCompass.invalidate();
      orientationDegreeText.setText(PrayerFormat.compassLabel(facingAngle));
      orientationDirectionText.setText(PrayerFormat.qiblaDirection(needleAngle));
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      // Read before super.onCreate so the flag is already set when the superclass setup runs.
      roomMode = getIntent().getBooleanExtra("room", false);
      super.onCreate(savedInstanceState);
   }

   @Override
   public final boolean dispatchKeyEvent(KeyEvent event) {
      int keyCode = event.getKeyCode();
      if (orientationOverlay != null) {
         boolean released = event.getAction() == KeyEvent.ACTION_UP;
         boolean ok = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
         if (keyCode == KeyEvent.KEYCODE_BACK || ok) {
            // A press only arms the action; saving and closing happen on release.
            if (!released) {
               pressSeen = true;
               return true;
            }
            if (!pressSeen) {
               return true;
            }
            // Back skips the save, so facingAngle's edits are lost; the next overlay reloads the
            // stored value.
            if (ok) {
               getPrefs().edit().putInt("facing", facingAngle).apply();
            }
            if (roomMode) {
               finish();
               return true;
            }
            // Outside room mode the overlay is removed. updateScreen then redraws the card with
            // the new facing, focus returns to the orientation button, and the hint row is
            // rebuilt.
            root.removeView(orientationOverlay);
            orientationOverlay = null;
            updateScreen(new Date());
            backButton.requestFocus();
            ArrayList<String> items = new ArrayList<>();
            items.add(PrayerFormat.okLabel(orientationLabel.getText().toString()));
            items.add("\u25c0  Horaires");
            populateRow(hintRow, items);
            return true;
         }
         // Other keys act only on key-down, so each auto-repeat of a held key takes another step.
         if (event.getAction() != 0) {
            return true;
         }
         int delta = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 5 : keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -5 : 0;
         int newFacing = facingAngle;
         if (delta != 0) {
            newFacing += delta;
         } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // Up snaps to the next multiple of 45 strictly above: 100 gives 100 / 45 + 1 = 3, so
            // 135; 90 also gives 135. From 315 it gives 360, which normalises to 0.
            int rel = newFacing / 45 + 1;
            newFacing = rel * 45;
         } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // Down snaps to the multiple of 45 strictly below: 100 + 44 = 144 gives 144 / 45 - 1 =
            // 2, so 90; 90 gives 45; 0 gives -45, which normalises to 315.
            newFacing += 44;
            int rel = newFacing / 45 - 1;
            newFacing = rel * 45;
         }
         // Java's % keeps the sign, so -5 becomes -5 + 360 = 355; keys other than arrows leave the
         // bearing unchanged but are still consumed.
         facingAngle = (newFacing % 360 + 360) % 360;
         updateCompassOverlay();
         return true;
      }
      // Key code 4 is Back: the press is consumed and the activity finishes on release.
      if (keyCode == 4) {
         if (event.getAction() == 1) {
            finish();
         }
         return true;
      }
      // Codes 19 to 22 are D-pad Up, Down, Left and Right. Focus is moved by hand instead of by
      // the default search, and every D-pad event is consumed, including releases.
      if (keyCode == 19 || keyCode == 20 || keyCode == 21 || keyCode == 22) {
         if (event.getAction() == 0) {
            android.view.View focusedView = getCurrentFocus();
            // 0 à 5 : prières, 6 : accueil, 7 : orientation
            int focusedIndex = -1;
            if (focusedView == homeButton) {
               focusedIndex = 6;
            } else if (focusedView == backButton) {
               focusedIndex = 7;
            } else {
               for (int i = 0; i < 6; i++) {
                  if (prayerButtons[i] == focusedView) {
                     focusedIndex = i;
                     break;
                  }
               }
            }

            int targetIndex = -1;
            // If no known view has focus, the next prayer's row takes it.
            if (focusedIndex < 0) {
               targetIndex = prayerTimes.nextPrayerIndex;
            } else if (focusedIndex == 7) {
               if (keyCode == 21) {
                  targetIndex = fallbackIndex;
               } else if (keyCode == 19) {
                  targetIndex = 6;
               }
            } else if (keyCode == 22) {
               if (focusedIndex != 6) {
                  targetIndex = 7;
               }
            } else if (keyCode == 21) {
               targetIndex = -1;
            } else if (focusedIndex == 6) {
               if (keyCode == 20) {
                  targetIndex = INITIAL_INDEX;
               }
            } else if (keyCode == 19) {
               if (focusedIndex != 0) {
                  targetIndex = focusedIndex - 1;
               } else {
                  targetIndex = 6;
               }
            } else {
               targetIndex = Math.min(5, focusedIndex + 1);
            }

            if (targetIndex == 6) {
               homeButton.requestFocus();
            } else if (targetIndex == 7) {
               backButton.requestFocus();
            } else if (targetIndex >= 0) {
               prayerButtons[targetIndex].requestFocus();
            }
         }
         return true;
      }
      return super.dispatchKeyEvent(event);
   }

   @Override
   public final void onSettingsChanged() {
      refreshPrayers(true);
   }

   @Override
   public final void updateContent() {
      // Unforced: rebuilds only when the minute changes or the next prayer time is reached, but
      // the countdown and status lines are refreshed on every call.
      refreshPrayers(false);
   }

   public final void refreshPrayers(boolean force) {
      Date now = new Date();
      long currentMinute = now.getTime() / 60000L;
      // A secondsBetween result of 0 for the next prayer time is treated as that prayer being
      // reached.
      boolean expired = prayerTimes != null && PrayerActivity.secondsBetween(prayerTimes.nextPrayerTime, now) == 0L;
      if (force || expired || currentMinute != lastMinute || prayerTimes == null) {
         lastMinute = currentMinute;
         // When expired, times are computed one second later so the calculation falls past the
         // boundary just reached.
         prayerTimes = new PrayerTimes(this, expired ? new Date(now.getTime() + 1000L) : now);
         updateScreen(now);
      }

      updateCountdown(prayerTimes, now, false);
      for (int i = 0; i < 6; i++) {
         String status;
         if (prayerStates[i] == 1) {
            status = "en cours";
         } else if (prayerStates[i] == 0) {
            status = "pass\u00e9";
         } else {
            // Upcoming rows show "dans" followed by the time left until their own prayer time.
            status = "dans ".concat(PrayerActivity.formatDuration(PrayerActivity.secondsBetween(prayerTimes.prayerTimes[i], now), false));
         }

         Date startTime = prayerTimes.adjustedTimes[i];
         // Rows 1 and 4 never get a prefix. Another row whose adjusted time differs from its
         // prayer time gets "Subh Saadiq " (row 0) or "1re heure " plus that time, e.g. "1re heure
         // <time> · passé".
         if (startTime != null && !startTime.equals(prayerTimes.prayerTimes[i]) && i != 1 && i != 4) {
            String type;
            if (i == 0) {
               type = "Subh Saadiq ";
            } else {
               type = "1re heure ";
            }

            status = type + formatTimeWithSettings(startTime, 1.0F) + " \u00b7 " + status;
         }

         prayerTimeViews[i].setText(status);
      }
   }

   /**
    * Rewrites every text that depends on prayerTimes or the saved facing, then sets prayerStates
    * and recolours each row. It needs prayerTimes to be non-null.
    */
   public final void updateScreen(Date now) {
      refreshTimeFormat();
      dateLabel.setText(formatHijriDate(prayerTimes) + " \u00b7 " + PrayerActivity.formatDate(now) + " \u00b7 " + prayerFormat.label);
      String[] names = PrayerFormat.prayerNames();
      String[] namesArabic = PrayerFormat.prayerNamesArabic();
      // On Friday the third entry (index 2) is renamed in both languages.
      if (prayerTimes.isFriday) {
         names[2] = "Djoumah";
         namesArabic[2] = "\u0627\u0644\u062c\u0645\u0639\u0629";
      }

      String nextLabel;
      if (prayerTimes.isFriday && prayerTimes.nextPrayerIndex == 2) {
         nextLabel = "DJOUMOU'A";
      } else {
         nextLabel = "PROCHAINE PRI\u00c8RE";
      }
      headerView.setText(nextLabel);
      hourView.setText(buildLabel(names[prayerTimes.nextPrayerIndex], namesArabic[prayerTimes.nextPrayerIndex]));
      PrayerActivity.fitTextSize(hourView, 520.0F, 88.0F);
      dateView.setText(prayerFormat.label);
      footerView.setText(buildStatusText(this, prayerFormat));
      for (int i = 0; i < 6; i++) {
         // The current prayer is checked first, so it is state 1 even if also marked next; the
         // next prayer or any later time gives state 2, the rest state 0.
         if (i == prayerTimes.currentIndex) {
            prayerStates[i] = 1;
         } else if (i == prayerTimes.nextPrayerIndex || prayerTimes.prayerTimes[i].after(now)) {
            prayerStates[i] = 2;
         } else {
            prayerStates[i] = 0;
         }

         prayerNameViews[i].setText(buildLabel(names[i], namesArabic[i]));
         prayerRemainingViews[i].setText(formatTimeWithSettings(prayerTimes.prayerTimes[i], 0.55F));
         updatePrayerRow(i);
      }

      degreeText.setText(Math.round(prayerTimes.qiblaDirection) + "\u00b0");
      // The facing preference decides the compass reference: -1 draws against true north, anything
      // else draws relative to the TV.
      int facing = getPrefs().getInt("facing", -1);
      orientationLabel.setText(facing >= 0 ? "Changer l'orientation" : "R\u00e9gler l'orientation");
      if (facing < 0) {
         // NaN northBearing marks "no room reference"; the needle then shows the absolute qibla
         // bearing.
         qiblaCompass.northBearing = Double.NaN;
         qiblaCompass.invalidate();
         qiblaCompass.needleAngle = prayerTimes.qiblaDirection;
         qiblaCompass.invalidate();
         referenceText.setText("\u25b2 Nord");
         // Picks one of eight 45° sectors: 119.4 / 45 = 2.65, rounded to 3, gives "Sud-est"; 350 /
         // 45 = 7.78, rounded to 8, and % 8 gives "Nord".
         directionText.setText((new String[]{"Nord", "Nord-est", "Est", "Sud-est", "Sud", "Sud-ouest", "Ouest", "Nord-ouest"})[(int) Math.round((prayerTimes.qiblaDirection
               % 360.0 + 360.0) % 360.0 / 45.0) % 8] + " \u00b7 depuis " + prayerFormat.label);
         hintText.setText("Alignez le nord de la boussole sur le vrai nord");
      } else {
         // Same relative-needle maths as updateCompassOverlay, but using the saved preference
         // instead of facingAngle.
         double needleAngle = ((prayerTimes.qiblaDirection - facing) % 360.0 + 360.0) % 360.0;
         qiblaCompass.northBearing = (360 - facing) % 360;
         qiblaCompass.invalidate();
         qiblaCompass.needleAngle = needleAngle;
         qiblaCompass.invalidate();
         referenceText.setText("\u25b2 TV");
         directionText.setText(PrayerFormat.qiblaDirection(needleAngle));
         hintText.setText("Vous faites face : ".concat(PrayerFormat.compassLabel(facing)));
      }
   }

   /**
    * Colours one row from its state and focus, and draws its bell. It does nothing until the name
    * view and bell container for that index exist.
    */
   public final void updatePrayerRow(int index) {
      if (prayerNameViews[index] != null && bellContainers[index] != null) {
         boolean selected = prayerButtons[index] != null && prayerButtons[index].isFocused();
         boolean active = prayerStates[index] == 1;
         int bgColor;
         if (active) {
            bgColor = -1054762;
         } else if (prayerStates[index] == 0) {
            bgColor = AppHelpers.passedFill;
         } else {
            bgColor = AppHelpers.themeMid;
         }
         if (prayerButtons[index] != null) {
            prayerButtons[index].setColors(bgColor, 0, 0.0F);
         }

         // A row is drawn highlighted when it has focus or is the current prayer; highlighted
         // names switch to the semibold font.
         boolean highlighted = selected || active;
         int textColor;
         if (highlighted) {
            textColor = AppHelpers.themeActive;
         } else if (prayerStates[index] == 0) {
            textColor = AppHelpers.themeDark;
         } else {
            textColor = -1054762;
         }

         TextView[] labels = {prayerNameViews[index], prayerTimeViews[index], prayerRemainingViews[index]};
         for (TextView label : labels) {
            label.setTextColor(textColor);
         }

         prayerNameViews[index].setTypeface(highlighted ? fontSemibold : fontRegular);
         // Bells are on by default for every row except index 1, until a "bell_" + index
         // preference is stored.
         boolean bellOn = getPrefs().getBoolean("bell_" + index, index != 1);
         GradientDrawable bellBg = new GradientDrawable();
         // Shape 1 is an oval, giving a round bell background.
         bellBg.setShape(1);
         if (bellOn) {
            bellBg.setColor(highlighted ? AppHelpers.themeActive : AppHelpers.themeInactive);
            bellIcons[index].setColor(AppHelpers.themeLight);
            bellContainers[index].setAlpha(1.0F);
         } else {
            // A bell that is off gets a transparent fill with a stroke and 0.7 alpha, and its
            // content description says the adhan is off.
            bellBg.setColor(0);
            bellBg.setStroke(DisplayScale.toPx(2.0F), AppHelpers.bellOffStroke);
            bellIcons[index].setColor(highlighted ? AppHelpers.themeActive : AppHelpers.themeDark);
            bellContainers[index].setAlpha(0.7F);
         }
         bellContainers[index].setBackground(bellBg);
         bellContainers[index].setContentDescription(bellOn ? "Adhan activ\u00e9" : "Adhan coup\u00e9");
      }
   }
}
