package app.prayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.garroria.tv.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Base of the six prayer screens. Every layout is drawn on a 1920×1080 design canvas: positions
 * and sizes are design px, turned into real pixels through DisplayScale. onCreate loads the theme
 * and fonts, then calls refreshViews to build the screen; while resumed a 1 Hz ClockTask calls
 * updateContent, and once a minute refreshes the mosque data, which ends in refreshViews when the
 * settings signature changed, otherwise in onSettingsChanged.
 */
public abstract class PrayerActivity extends Activity {
    /** Hijri month names, indexed by PrayerTimes.hijriMonth (0..11). */
    private static final String[] HIJRI_MONTHS = {"Mouharram", "Safar", "Rabi'oul Awwal", "Rabi'ous Th\u00e2ni", "Djoumadal Oula", "Djoumadal Oukhra", "Radjab", "Cha'baan", "Ramadh\u00e2n", "Chaww\u00e2l", "Zoul Qa'dah", "Zoul Hijjah"};

    /** Full-screen layout the current refreshViews fills; replaced by initBackground. */
    public FrameLayout root;
    /**
     * Reloaded by initBackground on every rebuild, so its label follows the stored mosque.
     */
    public PrayerFormat prayerFormat;
    /**
     * Main-looper handler, so the clock ticks and posted work run on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public Typeface fontRegular;
    public Typeface fontMedium;
    public Typeface fontSemibold;
    /** Large figures: times, countdowns, degrees. */
    public Typeface fontDisplay;
    public Typeface fontArabic;
    public Typeface fontClock;
    /** Titles. */
    public Typeface fontMarcellus;

    // Left "next prayer" panel, created by buildCountdownScreen and filled by the subclass.
    public TextView headerView;
    public TextView hourView;
    public TextView dateView;
    public TextView footerView;
    /** Panel countdown, written by updateCountdown. */
    public TextView countdownView;

    /**
     * 24-hour clock, as loaded by refreshTimeFormat. Times then carry no AM/PM suffix, so the
     * time cells can use the larger size.
     */
    public boolean use24HourClock;
    /** Settings signature at the last build; a different one means the screen must be rebuilt. */
    public String settingsSignature;

    /** Runs updateContent every second while the screen is resumed. */
    private final ClockTask clockTask = new ClockTask(this, 2);

    /**
     * Builds (or rebuilds) the whole screen: initBackground, the views, setContentView(root).
     */
    public abstract void refreshViews();

    /**
     * Called every second while resumed.
     */
    public abstract void updateContent();

    /**
     * Called after the minute's data refresh when the settings signature has not changed.
     */
    public void onSettingsChanged() {
    }

    /**
     * Handles the extras of a start intent; null when the data refresh asks for a rebuild.
     */
    public void handleIntent(Intent intent) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before loadTheme and refreshViews, since every design-px size is converted
        // through this scale.
        DisplayScale.updateScale(this);
        // Sets the AppHelpers colours that the views built by refreshViews read.
        prayerFormat = loadTheme(this);
        fontRegular = getResources().getFont(R.font.alexandria_regular);
        fontMarcellus = getResources().getFont(R.font.marcellus_regular);
        // The app ships one weight of each face: the other roles are weights of Alexandria, the
        // clock uses the title face like the screensaver clock, and Arabic lines the body face.
        fontMedium = Typeface.create(fontRegular, 500, false);
        fontSemibold = Typeface.create(fontRegular, 600, false);
        fontDisplay = Typeface.create(fontRegular, 300, false);
        fontClock = Typeface.create(fontMarcellus, Typeface.NORMAL);
        fontArabic = fontRegular;
        settingsSignature = AppHelpers.getSettingsSignature(this);
        refreshViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first tick runs as soon as the queue reaches it, not a second later.
        handler.post(clockTask);
    }

    @Override
    public void onPause() {
        // Removed before super.onPause, so no tick updates a paused screen.
        handler.removeCallbacks(clockTask);
        super.onPause();
    }

    /**
     * Starts a fresh root with the themed background. Every rebuild starts here, so the theme,
     * the mosque label and the settings signature are read again.
     */
    public void initBackground() {
        // Comes first, because the background below and every view built after it read the
        // AppHelpers colours set here.
        prayerFormat = loadTheme(this);
        settingsSignature = AppHelpers.getSettingsSignature(this);
        // A new root on every rebuild drops the views of the previous build along with the old
        // layout.
        root = new FrameLayout(this);
        // The theme accent at a quarter of its brightness fading to near black, darker than the
        // cards drawn on it.
        int top = 0xFF000000 | ((AppHelpers.themeActive >> 2) & 0x3F3F3F);
        // The mask clears the two bits each channel receives from the one above it, so every
        // channel is divided by 4 on its own. For example, accent 0xFF2E8B57 gives 0xFF0B2215.
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{top, AppHelpers.darkBackground}));
    }

    /**
     * Builds the left "next prayer" panel: the arch, then a centred column of headerView,
     * hourView, the countdown, dateView and footerView, all 520 wide around x = 396.
     *
     * @param top         y of the column's first line
     * @param textSize    size of the header, date and footer lines
     * @param gap         space between the lines
     * @param textColor   colour of the date and footer lines
     * @param extraGap    additional space above the countdown
     */
    public void buildCountdownScreen(float top, float textSize, float gap, int textColor, float extraGap) {
        ArchView arch = new ArchView(this);
        // Added before the column, so the text is drawn over the arch.
        placeView(arch, 96f, 140f, 600f, 900f);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        headerView = createTextView(fontRegular, textSize, AppHelpers.themeLight);
        applyLetterSpacing(headerView);
        hourView = createTextView(fontMarcellus, 88f, 0xFFEFE7D6);
        hourView.setSingleLine(true);
        countdownView = createTextView(fontDisplay, 44f, AppHelpers.themeLight);
        countdownView.setSingleLine(true);
        dateView = createTextView(fontRegular, textSize, textColor);
        footerView = createTextView(fontRegular, textSize, textColor);
        TextView[] lines = {headerView, hourView, countdownView, dateView, footerView};
        for (int i = 0; i < lines.length; i++) {
            lines[i].setGravity(Gravity.CENTER_HORIZONTAL);
            // Full column width, so CENTER_HORIZONTAL centres each line inside the 520 px column.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            if (i > 0) {
                // There is no margin above the first line, so the header sits exactly at top.
                params.topMargin = DisplayScale.toPx(lines[i] == countdownView ? gap + extraGap : gap);
            }
            column.addView(lines[i], params);
        }
        // The column centre is 136 + 520 / 2 = 396, which is also the arch centre, 96 + 600 / 2.
        placeView(column, 136f, top, 520f, -2f);
    }

    /**
     * Shows the time left until t.nextPrayerTime in the panel: "dans …", or only the duration in
     * compact mode.
     */
    public void updateCountdown(PrayerTimes t, Date now, boolean compact) {
        // Negative once nextPrayerTime has passed. Up to 119 s late still reads "0 min", because
        // integer division truncates toward zero.
        long seconds = secondsBetween(t.nextPrayerTime, now);
        String duration = formatDuration(seconds, false);
        // Minutes round up, as everywhere else: 61 seconds show as 2 minutes.
        countdownView.setText(compact ? duration : PrayerFormat.remainingText((seconds + 59) / 60, duration));
    }

    /**
     * A TextView in the given face, size in design px, and colour.
     */
    public TextView createTextView(Typeface typeface, float size, int color) {
        TextView view = new TextView(this);
        view.setTypeface(typeface);
        // COMPLEX_UNIT_PX takes the scaled design size as is, with no sp font scaling added on
        // top.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * DisplayScale.scale);
        view.setTextColor(color);
        return view;
    }

    /**
     * Adds v to root at design position (x, y) with design size w × h; a negative size is a
     * layout constant (-2 WRAP_CONTENT, -1 MATCH_PARENT).
     */
    public void placeView(View v, float x, float y, float w, float h) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(designSize(w), designSize(h), Gravity.TOP | Gravity.LEFT);
        params.leftMargin = DisplayScale.toPx(x);
        params.topMargin = DisplayScale.toPx(y);
        root.addView(v, params);
    }

    /**
     * placeView for a FocusFrameLayout: the box is grown by the frame's focus margin so that the
     * visible card covers (x, y, w, h).
     */
    public void placeWithPadding(View v, float x, float y, float w, float h) {
        float m = FocusFrameLayout.FOCUS_MARGIN;
        // Only real sizes grow. A w × h card becomes (w + 2m) × (h + 2m) at (x − m, y − m), while
        // -1 and -2 pass through unchanged.
        placeView(v, x - m, y - m, w < 0f ? w : w + 2f * m, h < 0f ? h : h + 2f * m);
    }

    /**
     * Pins v to the top right, its right edge on the 96 px screen margin; a FocusFrameLayout is
     * grown by its focus margin like in placeWithPadding.
     */
    public void placeEndView(View v, float y, float w, float h) {
        float m = v instanceof FocusFrameLayout ? FocusFrameLayout.FOCUS_MARGIN : 0f;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(designSize(w < 0f ? w : w + 2f * m), designSize(h < 0f ? h : h + 2f * m), Gravity.TOP | Gravity.RIGHT);
        // The margin shrinks by m, so the visible card, not its focus margin, meets the 96 px
        // screen edge.
        params.rightMargin = DisplayScale.toPx(96f - m);
        params.topMargin = DisplayScale.toPx(y - m);
        root.addView(v, params);
    }

    private static int designSize(float size) {
        // The plain cast keeps -1 and -2 as MATCH_PARENT and WRAP_CONTENT instead of scaling them.
        return size < 0f ? (int) size : DisplayScale.toPx(size);
    }

    /**
     * Line height = the current text size × mult, so call it after any size change.
     */
    public static void adjustLineSpacing(TextView view, float mult) {
        // setLineHeight takes whole pixels, so the product is rounded.
        view.setLineHeight(Math.round(view.getTextSize() * mult));
    }

    /**
     * Spacing of the small capital labels.
     */
    public static void applyLetterSpacing(TextView view) {
        view.setLetterSpacing(0.2f);
    }

    /**
     * Sets the size to maxSize, then shrinks it until the text fits maxWidth (both design px).
     */
    public static void fitTextSize(TextView view, float maxWidth, float maxSize) {
        float size = maxSize * DisplayScale.scale;
        float width = maxWidth * DisplayScale.scale;
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        // Measures the unwrapped width and shrinks by one design px per step. It stops at one
        // design px, so text that never fits ends there instead of looping forever.
        while (size > DisplayScale.scale && Layout.getDesiredWidth(view.getText(), view.getPaint()) > width) {
            size -= DisplayScale.scale;
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    /**
     * Latin name, then the Arabic name in the Arabic face.
     */
    public CharSequence buildLabel(String latin, String arabic) {
        SpannableStringBuilder label = new SpannableStringBuilder(latin);
        // Two spaces separate the names, and the span starts after them, so only the Arabic takes
        // fontArabic.
        label.append("  ");
        int start = label.length();
        label.append(arabic);
        label.setSpan(new TypefaceSpan(fontArabic), start, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return label;
    }

    /**
     * One hint per item, replacing what the row showed.
     */
    public void populateRow(LinearLayout row, List<String> items) {
        // Cleared first, so repeated calls replace the hints instead of adding to them.
        row.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            TextView hint = createTextView(fontRegular, 22f, AppHelpers.themeDark);
            hint.setText(items.get(i));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            if (i > 0) {
                // 36 design px between hints, none before the first.
                params.setMarginStart(DisplayScale.toPx(36f));
            }
            row.addView(hint, params);
        }
    }

    /**
     * formatTime with the clock setting loaded by refreshTimeFormat.
     */
    public CharSequence formatTimeWithSettings(Date date, float suffixScale) {
        return formatTime(prayerFormat, date, use24HourClock, suffixScale);
    }

    /**
     * "HH:mm" on a 24-hour clock, otherwise "h:mm AM" with the suffix at suffixScale of the text
     * size (small under the big clocks, 1 inline).
     */
    public static CharSequence formatTime(PrayerFormat format, Date date, boolean is24h, float suffixScale) {
        if (is24h) {
            // Locale.FRANCE keeps the digits and the format the same whatever the device locale.
            return new SimpleDateFormat("HH:mm", Locale.FRANCE).format(date);
        }
        String time = new SimpleDateFormat("h:mm", Locale.FRANCE).format(date);
        // Locale.ENGLISH makes the marker read AM or PM.
        String suffix = " " + new SimpleDateFormat("a", Locale.ENGLISH).format(date);
        SpannableString text = new SpannableString(time + suffix);
        // The span covers the space and the marker, so only the suffix changes size.
        text.setSpan(new RelativeSizeSpan(suffixScale), time.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /**
     * Weekday, day and month in French, e.g. "Vendredi 3 mai".
     */
    public static String formatDate(Date date) {
        String text = new SimpleDateFormat("EEEE d MMMM", Locale.FRANCE).format(date);
        // French weekday names come in lower case, for example "vendredi 3 mai", so only the first
        // letter is raised.
        return text.substring(0, 1).toUpperCase(Locale.FRANCE) + text.substring(1);
    }

    /**
     * e.g. "14 Ramadhân 1446".
     */
    public String formatHijriDate(PrayerTimes t) {
        // hijriMonth must be 0 to 11, or the lookup throws.
        return t.hijriDay + " " + HIJRI_MONTHS[t.hijriMonth] + " " + t.hijriYear;
    }

    /**
     * Time left: "12 min" under an hour, else "1 h 05", minutes rounded up. Every caller passes
     * false for the flag.
     */
    public static String formatDuration(long seconds, boolean flag) {
        // Rounded up: 1 s gives "1 min", 3541 s gives "1 h 00", and 3601 s gives "1 h 01".
        long minutes = (seconds + 59) / 60;
        if (minutes < 60) {
            return minutes + " min";
        }
        // %02d pads the minutes, so 65 minutes read "1 h 05".
        return String.format(Locale.FRANCE, "%d h %02d", minutes / 60, minutes % 60);
    }

    /**
     * Whole seconds from earlier to later; 0 means due now.
     */
    public static long secondsBetween(Date later, Date earlier) {
        // Truncated toward zero, so 1.9 s counts as 1 and a past date gives a negative value.
        return (later.getTime() - earlier.getTime()) / 1000;
    }

    /**
     * Reads the clock setting ("clock": system, 12 or 24) into use24HourClock.
     */
    public void refreshTimeFormat() {
        use24HourClock = AppHelpers.is24HourClock(this);
    }

    /**
     * Whether a new intent must rebuild the screen: the settings changed since the last build.
     */
    public boolean shouldRebuild(Intent intent) {
        return !AppHelpers.getSettingsSignature(this).equals(settingsSignature);
    }

    /**
     * Name of the connected Wi-Fi network without its quotes, or null.
     */
    public String currentSsid() {
        // The application context keeps the system service from holding on to this activity.
        WifiManager wifi = getApplicationContext().getSystemService(WifiManager.class);
        if (wifi == null) {
            return null;
        }
        WifiInfo info = wifi.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        // Android reports "<unknown ssid>" when not connected or not allowed to see the name.
        if (ssid == null || ssid.isEmpty() || "<unknown ssid>".equals(ssid)) {
            return null;
        }
        // Android quotes UTF-8 names. The length check keeps a name that is a single quote
        // character from making substring throw.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public SharedPreferences getPrefs() {
        return AppHelpers.getPrefs(this);
    }

    /**
     * startActivity that ignores a missing or refused target.
     */
    public void startIntentSafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Applies the saved theme ("theme", default "emeraude", unknown keys give the first row) to
     * the AppHelpers colours and returns the display strings, labelled with the mosque's place.
     */
    public static PrayerFormat loadTheme(Context context) {
        String key = AppHelpers.getPrefs(context).getString("theme", "emeraude");
        // The first row is the fallback when no key matches; if several rows match, the last one
        // wins.
        Object[] theme = AppHelpers.themes[0];
        for (Object[] row : AppHelpers.themes) {
            if (row[0].equals(key)) {
                theme = row;
            }
        }
        // A theme row holds its key at 0 and its colours as Integers from index 2 on; index 1 is
        // not read here.
        AppHelpers.themeActive = (Integer) theme[2];
        AppHelpers.themeLight = (Integer) theme[3];
        AppHelpers.themeDark = (Integer) theme[4];
        AppHelpers.themeMid = (Integer) theme[5];
        AppHelpers.themeSoft = (Integer) theme[6];
        AppHelpers.themeInactive = (Integer) theme[7];
        AppHelpers.themeLine = (Integer) theme[8];
        PrayerFormat format = new PrayerFormat();
        // The label is the stored mosque's city, so every theme reload also picks up a changed
        // mosque.
        format.label = PrayerDataLoader.getPrayerInfo(context).city;
        return format;
    }
}
