/*
 * Builds a remote-driven settings screen: a fixed column of seven category cards on the left and,
 * on the right, a list of option rows that is rebuilt for whichever category is selected.
 * refreshViews lays out the whole screen, then buildItems creates the rows, and refreshItems with
 * bindItem fills and redraws them from the current prayer times and each item's getters.
 * dispatchKeyEvent handles every remote key by walking a small state machine kept in fields.
 * categoryFocused, selectedCategory and selectedIndex say where focus is, editingItem and
 * editingValue hold an unsaved value that left and right adjust, and overlayLayout marks a modal
 * list from showOverlayList that captures keys until Back closes it. After a saved change,
 * showSaveHint fades in the "Enregistré" hint and hides it again 2 s later.
 */
package fr.garroria.tv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.prayer.AdhanSettingsItem;
import app.prayer.AppHelpers;
import app.prayer.OptionItem;
import app.prayer.ToggleSwitchView;
import app.prayer.PrayerFormat;
import app.prayer.IconView;
import app.prayer.ActionTask;
import app.prayer.DisplayScale;
import app.prayer.MosqueListLoader;
import app.prayer.PrayerActivity;
import app.prayer.SettingsTask;
import app.prayer.SettingsIntAction;
import app.prayer.PrayerDataLoader;
import app.prayer.ValueListener;
import app.prayer.PrayerTimes;
import app.prayer.TextInputOkListener;
import app.prayer.TextInputEditorListener;
import app.prayer.PrayerDayTextColorSetter;
import app.prayer.ReminderSelector;
import app.prayer.ActivityCallback;
import app.prayer.FocusTextColorizer;
import app.prayer.FocusFrameLayout;
import app.prayer.DialogDismissListener;
import app.prayer.GlyphView;
import app.prayer.SettingOption;
import app.prayer.SettingItem;
import app.prayer.RadioSettingItem;
import app.prayer.SettingsMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.function.IntConsumer;

import static app.prayer.DisplayScale.toPx;

public class SettingsActivity extends PrayerActivity {

    /**
     * Index i is the weekday whose bit is 1 << i in the alarm-day mask that showDayPicker reads,
     * so the array must keep Monday first.
     */
    private static final String[] ALARM_DAY_NAMES =
            {"Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi", "Dimanche"};

    /**
     * Shows the time under the "Assr aujourd'hui" label in the bottom-left panel; refreshItems
     * writes it, and every refreshViews creates it again.
     */
    public TextView clockView2;
    public static final int accentColor = AppHelpers.lapisAccent;

    /**
     * Index 0 to 6 of the category shown on the right; it picks the branch in buildItems and the
     * card drawn as selected, and it survives refreshViews.
     */
    public int selectedCategory = 0;
    /**
     * True while D-pad focus is on the category column rather than on a row; it starts true so the
     * screen opens on the cards, and refreshViews uses it to restore focus after a rebuild.
     */
    public boolean categoryFocused = true;
    /**
     * Both arrays are sized for exactly seven categories and are filled by refreshViews;
     * updateCategoryStyle and setItemsFocusable expect the slots to be set, so they must not run
     * before the first refreshViews.
     */
    public final FocusFrameLayout[] categoryCards = new FocusFrameLayout[7];
    public final TextView[] categoryLabels = new TextView[7];
    public TextView sectionTitle;
    public LinearLayout listContainer;
    /**
     * Rows of the current category in display order; each item's owner is its row view, which
     * buildItems removes from root before it replaces the list.
     */
    public final ArrayList<OptionItem> items = new ArrayList<>();
    /**
     * Position in items of the focused row; it is kept across category switches, and refreshViews
     * clamps it to the new list size.
     */
    public int selectedIndex;

    /**
     * Non-null only while an options or steps row is in edit mode; editingValue holds the pending
     * value, which is written back only when commitEdit(true) finds it differs from the stored
     * one.
     */
    public OptionItem editingItem;
    public int editingValue;
    public TextView saveHint;
    /**
     * Non-null while a modal list from showOverlayList is on screen; dispatchKeyEvent checks it
     * first and sends keys through the overlay branch.
     */
    public FrameLayout overlayLayout;
    /**
     * Run once after Back closes the overlay, after the rows and focus are restored; both
     * refreshViews and the close path clear it.
     */
    public Runnable overlayDismiss;
    /**
     * Released and set to null on rebuild, when the overlay closes and in onPause, so playback
     * does not outlive the screen state that started it.
     */
    public MediaPlayer player;
    /**
     * One shared instance that showSaveHint posts 2000 ms after the latest save; keeping the same
     * object lets removeCallbacks cancel a pending run.
     */
    public final SettingsTask hideHintRunnable = new SettingsTask(this, 2);
    /**
     * Null until the first refreshItems; bindItem does nothing while it is null.
     */
    public PrayerTimes prayerTimes;

    /**
     * Shows a single-line text field in an alert dialog, filled in advance with value. The same
     * listener goes to the Save button and to the keyboard's Done action, and the editor listener
     * also gets the dialog. Cancel has no listener, so it only dismisses and never calls listener.
     */
    public static void showTextInputDialog(SettingsActivity activity, String title, String message, String value,
            boolean noSuggestions, ValueListener listener) {
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setText(value);
        // Puts the cursor after the last character so that typing adds to the existing value.
        input.setSelection(input.getText().length());
        // Text class: either without suggestions or as a URI field
        input.setInputType((noSuggestions ? InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_TEXT_VARIATION_URI) | InputType.TYPE_CLASS_TEXT);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(title).setMessage(message).setView(input);
        AlertDialog dialog = builder.setPositiveButton("Enregistrer", new TextInputOkListener(listener, input))
                .setNegativeButton("Annuler", null).create();
        // This listener is set after create() because it needs the dialog instance.
        input.setOnEditorActionListener(new TextInputEditorListener(listener, input, dialog));
        dialog.show();
    }

    /**
     * Returns a new array that holds the same String references in the same order, so changing the
     * copy's slots leaves texts untouched; an empty input gives an empty array.
     */
    public static String[] copyStrings(SettingsActivity activity, String[] texts) {
        String[] copy = new String[texts.length];
        for (int i = 0; i < texts.length; i++) {
            copy[i] = texts[i];
        }
        return copy;
    }

    /**
     * Fills the drawable with color and rounds the corners by radius times DisplayScale.scale, so
     * callers pass unscaled units; radius 24 at scale 1.5 gives 36 px corners. Color 0 gives a
     * transparent fill, which bindItem uses for the outline-only edit frame.
     */
    public static GradientDrawable createRoundedBackground(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius * DisplayScale.scale);
        return drawable;
    }

    /**
     * Rebuilds the right-hand list for selectedCategory: it removes the old row views from root,
     * recreates the item list, makes a row view for each item, and lets refreshItems fill them. It
     * needs root, sectionTitle, the category arrays and clockView2 from refreshViews to exist
     * first.
     */
    public final void buildItems() {
        for (OptionItem item : items) {
            // The old owners are still attached to root; without this, rows of the previous
            // category would stay stacked under the new ones.
            root.removeView(item.owner);
        }
        items.clear();
        sectionTitle.setText(categoryTitle(selectedCategory));
        // The network heading leaves out the SSID suffix that categoryTitle adds to the card
        // label.
        if (selectedCategory == 5) sectionTitle.setText("R\u00e9seau");
        // All seven cards are restyled because the selected card may have changed.
        for (int i = 0; i < 7; i++) updateCategoryStyle(i);

        switch (selectedCategory) {
            case 0:
                items.addAll(Arrays.asList(
                        new SettingItem(this, this, 8, '\0'),
                        new SettingItem(this, this, 16, '\0'),
                        new SettingItem(this, this, 18, '\0'),
                        new SettingsMenuItem(this, 2),
                        new SettingItem(this, this, 19, (byte) 0),
                        new SettingItem(this, this, 20, '\0')));
                break;
            case 1:
                items.addAll(Arrays.asList(
                        new SettingOption(this, this, 3),
                        new SettingItem(this, this, 21),
                        new SettingItem(this, this, 22),
                        new SettingOption(this, this, 0),
                        new SettingItem(this, this, 0),
                        new SettingItem(this, this, 1),
                        new SettingOption(this, this, 1),
                        new AdhanSettingsItem(this, false),
                        new AdhanSettingsItem(this, true)));
                break;
            case 2:
                items.addAll(Arrays.asList(
                        new SettingItem(this, this, 2),
                        new SettingItem(this, this, 3, false),
                        new SettingItem(this, this, 4, (byte) 0),
                        new SettingItem(this, this, 5, (byte) 0),
                        new SettingItem(this, this, 6, (byte) 0),
                        new SettingItem(this, this, 7, '\0'),
                        new SettingItem(this, this, 9, '\0'),
                        new SettingItem(this, this, 10, '\0')));
                break;
            case 3:
                items.addAll(Arrays.asList(
                        new SettingItem(this, this, 11),
                        new RadioSettingItem(this, this),
                        new SettingItem(this, this, 12, '\0'),
                        new SettingItem(this, this, 13, false),
                        new SettingOption(this, this, 2)));
                break;
            case 4:
                items.addAll(Arrays.asList(
                        new SettingItem(this, this, 14, false),
                        new SettingItem(this, this, 15, '\0'),
                        new SettingOption(this, this, 4)));
                break;
            case 5:
                items.addAll(Arrays.asList(
                        new SettingsMenuItem(this, 0)));
                break;
            // Category 6, and any other value, lists the TV-settings entries.
            default:
                items.addAll(Arrays.asList(
                        new SettingItem(this, this, 17, '\0'),
                        new SettingsMenuItem(this, 1)));
                break;
        }

        for (int i = 0; i < items.size(); i++) {
            OptionItem item = items.get(i);
            FocusFrameLayout row = new FocusFrameLayout(this, 16);
            // Linking owner lets bindItem, focusItem, commitEdit and setItemsFocusable reach the
            // row view through the item.
            item.owner = row;
            row.focusScale = 1.02f;
            row.setColors(AppHelpers.themeMid, 0, 0);
            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setGravity(Gravity.CENTER_VERTICAL);
            rowLayout.setPadding(toPx(28), 0, toPx(28), 0);
            LinearLayout texts = new LinearLayout(this);
            texts.setOrientation(LinearLayout.VERTICAL);
            item.titleView = createTextView(fontMedium, 26, 0xffefe7d6);
            item.summaryView = createTextView(fontRegular, 20, 0xffefe7d6);
            item.summaryView.setSingleLine(true);
            texts.addView(item.titleView);
            texts.addView(item.summaryView);
            adjustLineSpacing(item.titleView, 1.25f);
            adjustLineSpacing(item.summaryView, 1.35f);
            rowLayout.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // The container holds the control on the right of the row; bindItem empties and
            // refills it on every bind.
            item.container = new LinearLayout(this);
            item.container.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            vp.setMarginStart(toPx(24));
            rowLayout.addView(item.container, vp);
            item.owner.addView(rowLayout, new FrameLayout.LayoutParams(-1, -1));
            item.owner.setListener(new ValueListener(this, item, 1));
            // Rows are placed at fixed positions, starting at y 112 and 88 apart with height 80,
            // so row i = 2 sits at 288; the list does not scroll.
            placeWithPadding(item.owner, 640, 112 + i * 88, 1184, 80);
        }
        // Draws the new rows right away; refreshItems sets prayerTimes before it binds them.
        refreshItems();
    }

    /** Recomputes the prayer times and rebinds every row. */
    public final void refreshItems() {
        // A new PrayerTimes for the current date is built on each call, so the rows and the clock
        // reflect a setting that was just changed.
        prayerTimes = new PrayerTimes(this, new Date());
        // Each row is redrawn with its current focus state, so focus colours survive the refresh.
        for (OptionItem item : items) bindItem(item, item.owner.isFocused());
        // Shows index 3 of prayerTimes, formatted with the time settings at scale 1.0 and joined
        // by buildLabel with the Arabic label.
        clockView2.setText(buildLabel(formatTimeWithSettings(prayerTimes.prayerTimes[3], 1.0f).toString(), "العصر"));
    }

    public final void loadMosqueList() {
        // Shows a loading line in the bottom strip, then runs MosqueListLoader on
        // PrayerDataLoader's executor, so this method returns before the load finishes.
        populateRow(listContainer, Collections.singletonList("Chargement de la liste\u2026"));
        PrayerDayTextColorSetter callback = new PrayerDayTextColorSetter(this);
        ExecutorService executor = PrayerDataLoader.executor;
        // The loader gets the application context, not the activity, together with getApiKey's
        // result and the callback.
        Context applicationContext = getApplicationContext();
        String endpoint = PrayerDataLoader.getApiKey(applicationContext);
        executor.execute(new MosqueListLoader(endpoint, applicationContext, callback));
    }

    /** Shows the “Enregistré” message and refreshes the prayer data. */
    public final void reloadData() {
        // The hint appears at once, before the refresh reports back through SettingsTask 0.
        showSaveHint();
        PrayerDataLoader.refresh(this, true, new SettingsTask(this, 0));
    }

    /**
     * Values of OptionItem.kind pick both the control bindItem draws and what OK does: a label
     * with an icon, a segmented pill edited with left and right, a − value + stepper, and a
     * toggle. Any other kind is drawn as a toggle, and OK calls onTap on it.
     */
    private static final int kindChoice = 0;
    private static final int kindOptions = 1;
    private static final int kindSteps = 2;
    private static final int kindSwitch = 3;

    /**
     * Redraws one row: it colours the labels by focus, hides an empty summary, then empties the
     * right-hand container and refills it for item.kind. While the row is editingItem, the control
     * shows editingValue instead of the stored value and gets a rounded outline.
     */
    public final void bindItem(OptionItem item, boolean focused) {
        if (prayerTimes == null) return;
        int labelColor = focused ? AppHelpers.themeActive : 0xffefe7d6;
        // titleView shows getSecondaryText and summaryView shows getPrimaryText, in that crossed
        // order.
        item.titleView.setText(item.getSecondaryText());
        item.titleView.setTextColor(labelColor);
        String summary = item.getPrimaryText();
        item.summaryView.setText(summary);
        // GONE collapses an empty summary so the title alone is centred in the row.
        item.summaryView.setVisibility(summary.isEmpty() ? View.GONE : View.VISIBLE);
        item.summaryView.setTextColor(labelColor);
        item.summaryView.setAlpha(0.75f);
        // Controls are recreated on every bind, so nothing from an earlier value stays behind.
        item.container.removeAllViews();
        boolean editing = (item == editingItem);
        if (editing) {
            GradientDrawable bg = createRoundedBackground(0, 34);
            bg.setStroke(toPx(3), AppHelpers.themeActive);
            item.container.setBackground(bg);
            int p = toPx(6);
            item.container.setPadding(p, p, p, p);
        } else {
            // Rows that are not being edited reset background and padding, because the same
            // container may have had the frame on an earlier bind.
            item.container.setBackground(null);
            item.container.setPadding(0, 0, 0, 0);
        }
        switch (item.kind) {
            case kindOptions: {
                LinearLayout pill = new LinearLayout(this);
                int pad = toPx(6);
                pill.setPadding(pad, pad, pad, pad);
                pill.setBackground(createRoundedBackground(focused ? AppHelpers.focusedPill : AppHelpers.themeActive, 30));
                // Each entry becomes a segment, and only the one at the current index is filled;
                // with three entries and value 1, only the middle segment gets the selected
                // background. An index outside the entries leaves none selected.
                String[] options = item.getEntries();
                for (int i = 0; i < options.length; i++) {
                    int selectedIndex = editing ? editingValue : item.getProgress();
                    boolean selected = i == selectedIndex;
                    int textColor = selected ? (focused ? 0xffefe7d6 : AppHelpers.themeActive) : (focused ? AppHelpers.themeActive : AppHelpers.themeDark);
                    TextView option = createTextView(fontRegular, 22, textColor);
                    option.setText(options[i]);
                    option.setGravity(Gravity.CENTER);
                    option.setPadding(toPx(24), 0, toPx(24), 0);
                    if (selected) {
                        GradientDrawable selBg = createRoundedBackground(focused ? AppHelpers.themeActive : 0xffefe7d6, 26);
                        if (focused) selBg.setStroke(toPx(3), 0xffefe7d6);
                        option.setBackground(selBg);
                    }
                    LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, toPx(52));
                    if (i > 0) ip.setMarginStart(toPx(6));
                    pill.addView(option, ip);
                }
                item.container.addView(pill);
                break;
            }
            case kindSteps: {
                item.container.addView(createStepButton("−"), new LinearLayout.LayoutParams(toPx(48), toPx(48)));
                TextView value = createTextView(fontRegular, 26, labelColor);
                // getLabelAt turns the number into display text; the minimum width keeps the − and
                // + buttons from shifting when the label length changes.
                value.setText(item.getLabelAt(editing ? editingValue : item.getKindValue()));
                value.setGravity(Gravity.CENTER);
                value.setMinWidth(toPx(150));
                LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                vp.setMarginStart(toPx(18));
                vp.setMarginEnd(toPx(18));
                item.container.addView(value, vp);
                item.container.addView(createStepButton("+"), new LinearLayout.LayoutParams(toPx(48), toPx(48)));
                break;
            }
            default: {
                // Options, steps and choice have their own cases; every other kind, including
                // kindSwitch, gets a toggle that reflects isChecked.
                item.container.addView(new ToggleSwitchView(this, item.isChecked(), focused),
                        new LinearLayout.LayoutParams(toPx(88), toPx(48)));
                break;
            }
            // Choice rows show getTitle next to an icon; in dispatchKeyEvent, OK on them reaches
            // the default branch and calls onTap.
            case kindChoice: {
                TextView label = createTextView(fontRegular, 24, labelColor);
                label.setText(item.getTitle());
                label.setSingleLine(true);
                item.container.addView(label);
                IconView ico = new IconView(this, labelColor);
                LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(toPx(22), toPx(22));
                ip.setMarginStart(toPx(12));
                item.container.addView(ico, ip);
                break;
            }
        }
    }

    /**
     * Returns the label for a category index; index 5 adds the current network name when
     * currentSsid returns one, and any index above 5 gives the TV-settings label.
     */
    public final String categoryTitle(int category) {
        switch (category) {
            case 0: return "Mosqu\u00e9e";
            case 1: return "Rappels et adhan";
            case 2: return "Alarme";
            case 3: return "Radio";
            case 4: return "Affichage";
            case 5: {
                String ssid = currentSsid();
                return ssid == null ? "R\u00e9seau" : "R\u00e9seau \u00b7 ".concat(ssid);
            }
            default: return "R\u00e9glages du t\u00e9l\u00e9viseur";
        }
    }

    /**
     * Moves focus to the selected card and fills the bottom hint strip with the hints for the
     * category column.
     */
    public final void focusCategories() {
        categoryFocused = true;
        categoryCards[selectedCategory].requestFocus();
        ArrayList<String> hints = new ArrayList<>();
        hints.add("\u25b2\u25bc  D\u00e9placer");
        hints.add("OK  Ouvrir");
        hints.add("Retour  Accueil");
        populateRow(listContainer, hints);
    }

    /**
     * Styles one card from two states: selected gives a filled background with a stroke width of
     * 2, and focused gives the active text colour. For the label, focused wins over selected. A
     * missing card skips the colours, but its label must already exist.
     */
    public final void updateCategoryStyle(int category) {
        boolean focused = categoryCards[category] != null && categoryCards[category].isFocused();
        boolean selected = category == selectedCategory;
        FocusFrameLayout card = categoryCards[category];
        if (card != null) {
            card.setColors(selected ? AppHelpers.themeMid : 0, AppHelpers.themeLight, selected ? 2 : 0);
        }
        categoryLabels[category].setTextColor(focused ? AppHelpers.themeActive : (selected ? 0xffefe7d6 : AppHelpers.themeDark));
    }

    /**
     * Puts focus on row index, which must be inside items, and shows the hints for that row's
     * kind. Restyling the selected category afterwards makes its label drop the focused colour now
     * that the card has lost focus.
     */
    public final void focusItem(int index) {
        categoryFocused = false;
        selectedIndex = index;
        OptionItem item = items.get(index);
        item.owner.requestFocus();
        ArrayList<String> hints = new ArrayList<>();
        hints.add("\u25b2\u25bc  D\u00e9placer");
        hints.add(item.kind == kindChoice ? "OK  Choisir"
                : item.kind == kindSwitch ? "OK  Activer/D\u00e9sactiver"
                : "OK  Modifier");
        hints.add("Retour  Menu");
        populateRow(listContainer, hints);
        updateCategoryStyle(selectedCategory);
    }

    /**
     * Leaves edit mode and requires editingItem to be non-null. With save true and a changed
     * value, it writes through onIndexChanged for options or onLevelChanged for steps, then shows
     * the saved hint. editingItem is cleared first so the refresh below draws the row without the
     * edit frame.
     */
    public final void commitEdit(boolean save) {
        OptionItem item = editingItem;
        editingItem = null;
        if (save && editingValue != (item.kind == kindOptions ? item.getProgress() : item.getKindValue())) {
            if (item.kind == kindOptions) item.onIndexChanged(editingValue);
            else item.onLevelChanged(editingValue);
            showSaveHint();
        }
        // Refresh and refocus are skipped when items no longer holds the edited item, so
        // selectedIndex is not applied to a list without that row.
        if (items.contains(item)) {
            refreshItems();
            focusItem(selectedIndex);
        }
    }

    /**
     * Builds one row per prayer index, with a check mark if its bell is enabled or a dash if not,
     * followed by the entries from prayerNames and prayerNamesArabic; ReminderSelector receives
     * the choice, and the row at startIndex gets focus first.
     */
    public final void showAdhanPicker(int[] prayers, int startIndex) {
        String[] rows = new String[prayers.length];
        for (int i = 0; i < prayers.length; i++) {
            int prayer = prayers[i];
            boolean enabled = AppHelpers.isBellEnabled(this, prayer);
            rows[i] = (enabled ? "✓  " : "—  ") + PrayerFormat.prayerNames()[prayer] + "   " + PrayerFormat.prayerNamesArabic()[prayer];
        }
        showOverlayList("Adhan par pri\u00e8re", rows, startIndex, new ReminderSelector(this, prayers), null);
    }

    /**
     * Reads each weekday from the alarm-day bitmask, where bit i set means ALARM_DAY_NAMES[i] is
     * on; mask 5 (binary 101) puts a check mark on Lundi and Mercredi and a dash on the rest.
     */
    public final void showDayPicker(int startIndex) {
        String[] rows = new String[ALARM_DAY_NAMES.length];
        int mask = AppHelpers.getAlarmDays(this);
        for (int i = 0; i < rows.length; i++) {
            boolean selected = (mask & (1 << i)) != 0;
            rows[i] = (selected ? "✓  " : "—  ") + ALARM_DAY_NAMES[i];
        }
        showOverlayList("Jours", rows, startIndex, new SettingsIntAction(this, 0), null);
    }

    /**
     * Opens a modal list over the whole screen: a scrim layer, a centred panel toPx(900) wide and
     * a scrolling column of rows. OK on a row goes through DialogDismissListener with select and
     * the row index, and focus changes reach change through FocusTextColorizer. Cards and rows
     * underneath stay unfocusable until Back closes the overlay in dispatchKeyEvent.
     */
    public final void showOverlayList(String title, String[] rows, int startIndex, IntConsumer select, IntConsumer change) {
        overlayLayout = new FrameLayout(this);
        overlayLayout.setBackgroundColor(AppHelpers.scrim);
        // A clickable scrim takes touches, so they do not reach the views underneath.
        overlayLayout.setClickable(true);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(toPx(48), toPx(40), toPx(48), toPx(32));
        GradientDrawable panelBg = createRoundedBackground(AppHelpers.themeMid, 24);
        panelBg.setStroke(toPx(2), AppHelpers.cardStroke);
        panel.setBackground(panelBg);
        panel.setClipChildren(true);
        TextView heading = createTextView(fontMarcellus, 44, AppHelpers.themeLight);
        heading.setText(title);
        panel.addView(heading);
        adjustLineSpacing(heading, 1.2f);
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        int scrollPad = toPx(10);
        scroll.setPadding(scrollPad, scrollPad, scrollPad, scrollPad);
        scroll.setClipToPadding(true);
        scroll.setClipChildren(true);
        LinearLayout rowsLayout = new LinearLayout(this);
        rowsLayout.setOrientation(LinearLayout.VERTICAL);
        rowsLayout.setClipChildren(false);
        FocusFrameLayout first = null;
        for (int i = 0; i < rows.length; i++) {
            boolean selected = (i == startIndex);
            FocusFrameLayout row = new FocusFrameLayout(this, 14);
            row.focusScale = 1f;
            row.setColors(selected ? AppHelpers.themeInactive : 0, 0, 0);
            TextView label = createTextView(selected ? fontMedium : fontRegular, 26, 0xffefe7d6);
            label.setText(rows[i]);
            label.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            label.setPadding(toPx(24), 0, toPx(24), 0);
            row.addView(label, new FrameLayout.LayoutParams(-1, -1));
            row.setListener(new FocusTextColorizer(label, selected, change, i));
            row.setOnClickListener(new DialogDismissListener(this, select, i));
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, toPx(88));
            // Each row after the first overlaps the one before by 14, so rows are 74 apart
            // although each is 88 tall.
            if (i > 0) rp.topMargin = toPx(-14);
            rowsLayout.addView(row, rp);
            // Row 0 is the fallback focus target, and the startIndex row replaces it when there is
            // one; an out-of-range startIndex leaves focus on row 0, and with no rows nothing is
            // focused.
            if (selected || first == null) first = row;
        }
        scroll.addView(rowsLayout);
        // The height fits at most eight rows of 74 plus 20 for the scroll padding above and below;
        // seven day rows give 20 + 7 * 74 = 538, while twelve rows are capped at 612 and scroll.
        float listHeight = 20 + Math.min(rows.length, 8) * 74;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, toPx(listHeight));
        lp.topMargin = toPx(10);
        // Negative side margins cancel the scroll view's horizontal padding, so the rows line up
        // with the panel's content edges.
        lp.setMarginStart(-scrollPad);
        lp.setMarginEnd(-scrollPad);
        panel.addView(scroll, lp);
        overlayLayout.addView(panel, new FrameLayout.LayoutParams(toPx(900), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Without this, up and down could move focus out of the overlay to the cards or rows
        // behind it.
        setItemsFocusable(false);
        root.addView(overlayLayout, new FrameLayout.LayoutParams(-1, -1));
        // Posting runs the action on the first row in a later pass of the message loop, after the
        // overlay has been added to root.
        if (first != null) root.post(new ActionTask(first, 7));
        ArrayList<String> hints = new ArrayList<>();
        hints.add("\u25b2\u25bc  D\u00e9placer");
        hints.add("OK  Choisir");
        hints.add("Retour  Annuler");
        populateRow(listContainer, hints);
    }

    /**
     * Cancels any pending hide, fades in over 200 ms, then schedules the hide again, so a second
     * save within 2 s keeps the hint up for a full 2 s after the latest save.
     */
    public final void showSaveHint() {
        saveHint.removeCallbacks(hideHintRunnable);
        saveHint.animate().alpha(1f).setDuration(200);
        saveHint.postDelayed(hideHintRunnable, 2000);
    }

    /**
     * Covers every category card and every row of the current category; all seven cards must
     * exist.
     */
    public final void setItemsFocusable(boolean focusable) {
        for (FocusFrameLayout card : categoryCards) card.setFocusable(focusable);
        for (OptionItem i : items) i.owner.setFocusable(focusable);
    }

    /**
     * The step button is a plain label with no click listener; the value changes only through left
     * and right while editing.
     */
    public final TextView createStepButton(String symbol) {
        TextView b = createTextView(fontRegular, 26, 0xffefe7d6);
        b.setText(symbol);
        b.setGravity(Gravity.CENTER);
        b.setIncludeFontPadding(false);
        b.setBackground(createRoundedBackground(AppHelpers.themeInactive, 24));
        return b;
    }

    // Build interface

    @Override
    public final void refreshViews() {
        // The whole view tree is rebuilt here, so playback, the overlay and any edit in progress
        // are dropped instead of being carried into the new views.
        AppHelpers.stopAndRelease(player); player = null;
        overlayLayout = null; overlayDismiss = null; editingItem = null;
        initBackground(); root.setBackgroundColor(AppHelpers.themeActive);
        refreshTimeFormat();

        // Bandeau latéral
        View side = new View(this); side.setBackgroundColor(accentColor);
        // The accent band covers x 0 to 560 of the layout, behind the category column.
        placeView(side, 0, 0, 560, 1080);

        LinearLayout heading = new LinearLayout(this);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        GlyphView gear = new GlyphView(this, 6, 1.3f);
        gear.setColor(AppHelpers.themeLight);
        heading.addView(gear, new LinearLayout.LayoutParams(toPx(36), toPx(46)));
        TextView title = createTextView(fontMarcellus, 52, 0xffefe7d6);
        title.setText("R\u00e9glages");
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.setMarginStart(toPx(16));
        heading.addView(title, tp);
        adjustLineSpacing(title, 1.1f);
        heading.setClipChildren(false);
        placeView(heading, 96, 56, -2, -2);

        // Cards are placed at y 152 + i * 86 with height 76, so card 6 starts at 668; each gets an
        // ActivityCallback with its index.
        for (int i = 0; i < 7; i++) {
            FocusFrameLayout card = new FocusFrameLayout(this, 14);
            card.focusScale = 1.04f;
            TextView label = createTextView(fontRegular, 26, AppHelpers.themeDark);
            label.setText(categoryTitle(i));
            label.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            label.setPadding(toPx(24), 0, toPx(24), 0);
            label.setSingleLine(true);
            card.addView(label, new FrameLayout.LayoutParams(-1, -1));
            categoryLabels[i] = label;
            card.setListener(new ActivityCallback(this, i, 1));
            placeWithPadding(card, 96, 152 + i * 86, 424, 76);
            categoryCards[i] = card;
        }
        LinearLayout clockPanel = new LinearLayout(this);
        clockPanel.setOrientation(LinearLayout.VERTICAL);
        clockPanel.setPadding(toPx(24), toPx(20), toPx(24), toPx(20));
        clockPanel.setBackground(createRoundedBackground(AppHelpers.themeMid, 16));
        TextView nextLabel = createTextView(fontRegular, 20, AppHelpers.themeDark);
        nextLabel.setText("Assr aujourd'hui \u00e0 la mosqu\u00e9e");
        clockView2 = createTextView(fontDisplay, 36, AppHelpers.themeLight);
        clockView2.setTextDirection(View.TEXT_DIRECTION_LTR);
        clockPanel.addView(nextLabel);
        clockPanel.addView(clockView2);
        adjustLineSpacing(clockView2, 1.2f);
        LinearLayout.LayoutParams cl = (LinearLayout.LayoutParams) clockView2.getLayoutParams();
        // Changes the params that addView already set, moving the clock 6 further below its label.
        cl.topMargin += toPx(6);
        placeView(clockPanel, 96, 900, 424, 124);

        sectionTitle = createTextView(fontRegular, 22, AppHelpers.themeDark);
        applyLetterSpacing(sectionTitle);
        sectionTitle.setAllCaps(true);
        placeView(sectionTitle, 640, 56, -2, -2);
        listContainer = new LinearLayout(this);
        listContainer.setOrientation(LinearLayout.HORIZONTAL);
        // listContainer is the bottom hint strip that populateRow fills; saveHint sits on the same
        // y but is aligned to the end edge.
        placeView(listContainer, 640, 976, -2, -2);
        saveHint = createTextView(fontMedium, 22, AppHelpers.themeLight);
        saveHint.setText("\u2713  Enregistr\u00e9");
        saveHint.setAlpha(0f);
        placeEndView(saveHint, 976, -2, -2);

        // buildItems must come after all the views above exist, because it styles the cards and
        // refreshItems writes clockView2.
        setContentView(root);
        buildItems();
        // Focus goes back to where it was: the cards if they had it or the category has no rows,
        // otherwise the saved row clamped to the new list, so selectedIndex 7 with three rows
        // focuses row 2.
        if (categoryFocused || items.isEmpty()) focusCategories();
        else focusItem(Math.min(selectedIndex, items.size() - 1));
    }

    /**
     * Does nothing on this screen.
     */
    @Override
    public final void updateContent() {}

    // Remote control

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Handles remote keys in layers: an open overlay first, then Back, then OK and the arrows,
        // depending on whether focus is on the cards, on a row being edited or on a row. OK and
        // the arrows act on key-down and Back acts on key-up; the other half of each handled key
        // is still consumed.
        int keyCode = event.getKeyCode();
        boolean isDown = event.getAction() == KeyEvent.ACTION_DOWN;

        // While the overlay is open, only Back is handled here; up, down and OK go to the default
        // dispatch so the overlay rows move focus and fire their click listeners, and left and
        // right are swallowed.
        if (overlayLayout != null) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // Closing goes in a set order: stop sound, remove the layer, restore
                    // focusability, redraw and refocus the row, and only then call the saved
                    // dismiss callback, so it sees the restored screen.
                    if (!isDown) {
                        Runnable dismiss = overlayDismiss;
                        AppHelpers.stopAndRelease(player); player = null;
                        root.removeView(overlayLayout);
                        overlayLayout = null;
                        overlayDismiss = null;
                        setItemsFocusable(true);
                        refreshItems();
                        focusItem(selectedIndex);
                        if (dismiss != null) dismiss.run();
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    return true;
            }
            return super.dispatchKeyEvent(event);
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isDown) {
                // Back steps out one level: it cancels an edit without saving, otherwise leaves
                // the rows for the cards, and from the cards finishes the activity.
                if (editingItem != null) commitEdit(false);
                else if (categoryFocused) finish();
                else focusCategories();
            }
            return true;
        }
        boolean accept = keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
        boolean horizontal = keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
        boolean vertical = keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
        // Keys that are not OK or an arrow keep their default handling.
        if (!accept && !horizontal && !vertical) return super.dispatchKeyEvent(event);
        if (!isDown) return true;
        // Held OK repeats are dropped so one press cannot toggle or commit several times, while
        // held arrows keep repeating.
        if (accept && event.getRepeatCount() > 0) return true;
        // delta is +1 only for right and -1 for every other key; step is -1 only for up and +1
        // otherwise.
        int delta = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1;
        int step = keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1;

        if (categoryFocused) {
            if (vertical) {
                int next = selectedCategory + step;
                // Moving stops at the first and last of the seven cards without wrapping, and each
                // move rebuilds the rows for the new category.
                if (next >= 0 && next < 7 && next != selectedCategory) {
                    selectedCategory = next;
                    buildItems();
                    focusCategories();
                }
                return true;
            }
            // On OK, the network and TV-settings cards open system settings screens through
            // startIntentSafely instead of entering their rows.
            if (accept && selectedCategory == 5) {
                startIntentSafely(new Intent(Settings.ACTION_WIFI_SETTINGS));
                return true;
            }
            if (accept && selectedCategory == 6) {
                startIntentSafely(new Intent(Settings.ACTION_SETTINGS));
                return true;
            }
            // OK or right enters the first row when the category has rows; left, and OK on an
            // empty category, only consume the key.
            if ((accept || delta > 0) && !items.isEmpty()) focusItem(0);
            return true;
        }

        OptionItem editing = editingItem;
        if (editing != null) {
            int kind = editing.kind;
            // While editing, up and down do nothing; left and right change the pending value
            // within bounds and redraw only when it actually moves.
            if (accept) commitEdit(true);
            else if (horizontal) {
                int from = kind == kindOptions ? 0 : editing.getSelected();
                int till = kind == kindOptions ? editing.getEntries().length - 1 : editing.getCount();
                // Clamps to [from, till], which is 0 to entries - 1 for options and getSelected to
                // getCount for steps; with three entries and value 2, right gives min(2, 3) = 2,
                // so nothing redraws.
                int value = Math.max(from, Math.min(till, editingValue + delta));
                if (value != editingValue) {
                    editingValue = value;
                    bindItem(editing, true);
                }
            }
            return true;
        }

        OptionItem focused = items.get(selectedIndex);
        if (vertical) {
            int next = selectedIndex + step;
            // Row navigation stops at the ends without wrapping.
            if (next >= 0 && next < items.size()) focusItem(next);
            return true;
        }
        if (horizontal) {
            // Right on a row is ignored; left returns to the category cards.
            if (delta > 0) return true;
            focusCategories();
            return true;
        }
        switch (focused.kind) {
            case kindOptions:
            case kindSteps:
                // OK enters edit mode with the stored value as the pending one; only a later OK
                // through commitEdit saves it.
                editingItem = focused;
                editingValue = focused.kind == kindOptions ? focused.getProgress() : focused.getKindValue();
                bindItem(focused, true);
                ArrayList<String> hints = new ArrayList<>();
                hints.add("\u25c0\u25b6  Changer");
                hints.add("OK  Enregistrer");
                hints.add("Retour  Annuler");
                populateRow(listContainer, hints);
                return true;
            case kindSwitch:
                focused.onToggled(!focused.isChecked());
                // Switches flip at once, and the saved hint appears for every switch except a
                // RadioSettingItem.
                if (!(focused instanceof RadioSettingItem)) showSaveHint();
                refreshItems();
                return true;
            default:
                // Choice rows and any other kind pass OK to the item's onTap.
                focused.onTap();
                return true;
        }
    }

    /**
     * Releases the player when the activity is paused.
     */
    @Override
    public final void onPause() { AppHelpers.stopAndRelease(player); player = null; super.onPause(); }
}
