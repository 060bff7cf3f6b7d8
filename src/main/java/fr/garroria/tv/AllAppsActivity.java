/*
 * Builds a full-screen grid of the apps returned by AppRegistry.getOthers, with a back button, a
 * countdown tile for the next prayer and a footer of key hints, and drives it entirely from remote
 * keys. Tiles sit five per row and three rows are shown at once; scrollToItem shifts and hides
 * rows as focus moves. The field pageIndex records the first visible row. A long press on a tile
 * opens an overlay menu of favourite actions, which closeOverlay runs or cancels. swapFavourites
 * saves a new favourites order and calls refreshViews again; pendingPackage carries the focused
 * app across that rebuild.
 */
package fr.garroria.tv;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.prayer.AllAppsClickListener;
import app.prayer.AllAppsFocusListener;
import app.prayer.AppRegistry;
import app.prayer.ClickDispatcher;
import app.prayer.ColorSetter;
import app.prayer.DeferredAction;
import app.prayer.DisplayScale;
import app.prayer.FavoriteFocusListener;
import app.prayer.FocusFrameLayout;
import app.prayer.GlyphView;
import app.prayer.ItemStyler;
import app.prayer.AppHelpers;
import app.prayer.PrayerActivity;
import app.prayer.PrayerTimes;
import app.prayer.TintHighlighter;
import app.prayer.PrayerFormat;
import app.prayer.ValueListener;

import java.util.ArrayList;
import java.util.Date;

import static app.prayer.DisplayScale.dp;

public class AllAppsActivity extends PrayerActivity {

    /**
     * Kept in the same order as packageNames, so index i in either list refers to the same app;
     * key handling and scrollToItem rely on this pairing.
     */
    public final ArrayList appTiles = new ArrayList<>();
    public ArrayList packageNames = new ArrayList<>();
    public ArrayList favourites = new ArrayList<>();
    public TextView titleView;
    public TextView subtitleView;
    public TextView appCountView;
    public FocusFrameLayout backButton;
    public FocusFrameLayout countdownTile;
    public TextView countdownLabel;
    public TextView countdownValue;
    public PrayerTimes clock;
    /**
     * Minute count since the epoch from the last clock rebuild; -1 never matches a real minute, so
     * the next updateContent recomputes the label.
     */
    public long lastMinute = -1L;

    /**
     * Set by swapFavourites just before a rebuild so refreshViews can focus the same app again;
     * cleared once used.
     */
    public String pendingPackage;
    /**
     * First grid row currently shown; rows pageIndex to pageIndex + 2 are visible.
     */
    public int pageIndex;

    /**
     * keyHeld is set by the first OK down event. longPressed is set once that press has opened the
     * menu, so the release does not also click.
     */
    public boolean keyHeld;
    public boolean longPressed;
    public FrameLayout overlayMenu;
    /**
     * True from opening the overlay until the OK release that followed the long press, which
     * dispatchKeyEvent swallows.
     */
    public boolean menuOpen;
    /**
     * Tile to refocus when the overlay is cancelled or closed without a valid entry.
     */
    public int menuTargetIndex;
    /**
     * overlayTiles and overlayActions are parallel lists; the last action is always null and
     * stands for the cancel entry.
     */
    public final ArrayList overlayTiles = new ArrayList<>();
    public final ArrayList overlayActions = new ArrayList<>();
    public static final int START_INDEX = 0;

    @Override
    public final void refreshViews() {
        initBackground();

        // The order of this list fixes the grid order and the tile indexes used everywhere else.
        packageNames = AppRegistry.getOthers(this, prayerFormat);
        favourites = AppRegistry.getFavourites(this);
        // The list is final and reused, so old tiles from a previous build must be dropped here.
        appTiles.clear();

        backButton = new FocusFrameLayout(this, 36);
        backButton.setColors(AppHelpers.themeMid, 0x40EFE7D6, 2);
        GlyphView back = new GlyphView(this, 4, 2);
        backButton.addView(back, new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER));
        backButton.setListener(new TintHighlighter(back, 0));
        backButton.setContentDescription("Retour");
        backButton.setOnClickListener(new AllAppsClickListener(this, 0));
        backButton.setOnFocusChangeListener(new AllAppsFocusListener(this, 0));
        placeWithPadding(backButton, 96, 56, 72, 72);

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = createTextView(fontMarcellus, 64, 0xFFEFE7D6);
        title.setText("Toutes les applis");

        appCountView = createTextView(fontRegular, 26, AppHelpers.themeDark);
        // Shows how many apps are in the grid.
        appCountView.setText(String.valueOf(packageNames.size()));
        head.addView(title);
        LinearLayout.LayoutParams compteLp = new LinearLayout.LayoutParams(-2, -2);
        compteLp.setMarginStart(dp(28));
        head.addView(appCountView, compteLp);
        adjustLineSpacing(title, 1.0f);
        head.setClipChildren(false);
        head.setClipToPadding(false);
        placeView(head, 196, 56, -2, 72);

        countdownTile = new FocusFrameLayout(this, 36);
        countdownTile.setColors(Color.TRANSPARENT, AppHelpers.themeLight, 2);
        LinearLayout cdRow = new LinearLayout(this);
        cdRow.setGravity(Gravity.CENTER_VERTICAL);
        cdRow.setPadding(dp(28), 0, dp(28), 0);
        GlyphView clockIcon = new GlyphView(this, 6, 2);
        countdownLabel = createTextView(fontRegular, 26, AppHelpers.themeLight);
        countdownValue = createTextView(fontDisplay, 32, 0xFFEFE7D6);
        // Forces the duration to read left to right even when the layout direction is right to
        // left.
        countdownValue.setTextDirection(View.TEXT_DIRECTION_LTR);
        countdownValue.setIncludeFontPadding(false);
        cdRow.addView(clockIcon, new LinearLayout.LayoutParams(dp(26), dp(26)));
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(-2, -2);
        labelLp.setMarginStart(dp(16));
        cdRow.addView(countdownLabel, labelLp);
        LinearLayout.LayoutParams valLp = new LinearLayout.LayoutParams(-2, -2);
        valLp.setMarginStart(dp(16));
        cdRow.addView(countdownValue, valLp);
        countdownTile.addView(cdRow, new FrameLayout.LayoutParams(-2, -1));
        countdownTile.setListener(new ValueListener(this, clockIcon, 0));
        countdownTile.setOnClickListener(new AllAppsClickListener(this, 1));
        countdownTile.setOnFocusChangeListener(new AllAppsFocusListener(this, 1));
        placeEndView(countdownTile, 56, -2, 72);

        for (int i = 0; i < packageNames.size(); i++) {
            String pkg = (String) packageNames.get(i);
            FocusFrameLayout tile = new FocusFrameLayout(this, 18);

            LinearLayout cardBody = new LinearLayout(this);
            cardBody.setOrientation(LinearLayout.VERTICAL);
            cardBody.setPadding(dp(24), dp(22), dp(24), dp(22));

            FrameLayout iconTile = new FrameLayout(this);
            FrameLayout iconMouq = new FrameLayout(this);

            ImageView icon = new ImageView(this);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Drawable d = null;
            // An unknown package leaves the icon empty; the tile is still created and stays
            // clickable.
            try { d = getPackageManager().getApplicationIcon(pkg); } catch (PackageManager.NameNotFoundException ignored) {}
            if (d != null) icon.setImageDrawable(d);
            FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER);
            iconMouq.addView(icon, iconLp);
            iconTile.addView(iconMouq, new FrameLayout.LayoutParams(dp(56), dp(56), Gravity.TOP | Gravity.START));

            // Position in the favourites list, or -1 when the app is not a favourite. Only
            // favourites get the star, and the index is handed to the focus listener.
            int favIdx = favourites.indexOf(pkg);
            GlyphView star = null;
            if (favIdx >= 0) {
                star = new GlyphView(this, 5, 2);
                star.setContentDescription("Favori");
                iconTile.addView(star, new FrameLayout.LayoutParams(dp(26), dp(26), Gravity.TOP | Gravity.END));
            }

            String label = AppRegistry.labelFor(this, prayerFormat, pkg);
            TextView name = createTextView(fontMedium, 26, 0xFFEFE7D6);
            name.setText(label);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            cardBody.addView(iconTile, new LinearLayout.LayoutParams(-1, dp(56)));

            View pad = new View(this);
            // The weighted empty view takes up the spare height, pushing the name to the bottom of
            // the card.
            cardBody.addView(pad, new LinearLayout.LayoutParams(1, 0, 1.0f));
            cardBody.addView(name, new LinearLayout.LayoutParams(-1, -2));
            tile.addView(cardBody, new FrameLayout.LayoutParams(-1, -1));
            tile.setListener(new ItemStyler(name, star, iconMouq));
            tile.setOnClickListener(new ClickDispatcher(this, pkg, 0));
            tile.setOnFocusChangeListener(new FavoriteFocusListener(this, label, favIdx));
            appTiles.add(tile);

            // The column step is 352 and the row step is 200, the same 200 that scrollToItem
            // shifts per row. For example, tile 7 is in column 2, row 1, and gets 96 + 704 = 800
            // and 200 + 200 = 400.
            int colonne = i % 5;
            int ligne = i / 5;
            placeWithPadding(tile, 96 + colonne * 352, 200 + ligne * 200, 320, 168);
        }

        FrameLayout foot = new FrameLayout(this);
        GradientDrawable footBg = new GradientDrawable();
        footBg.setColor(AppHelpers.themeMid);
        footBg.setCornerRadius(18.0F * DisplayScale.scale);
        foot.setBackground(footBg);
        foot.setPadding(dp(32), dp(24), dp(32), dp(24));

        LinearLayout titres = new LinearLayout(this);
        titres.setOrientation(LinearLayout.VERTICAL);
        titleView = createTextView(fontMedium, 30, 0xFFEFE7D6);
        subtitleView = createTextView(fontRegular, 22, AppHelpers.themeDark);
        titres.addView(titleView);
        titres.addView(subtitleView);
        ((LinearLayout.LayoutParams) subtitleView.getLayoutParams()).topMargin = dp(6);
        foot.addView(titres, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_VERTICAL | Gravity.START));

        LinearLayout troplongues = new LinearLayout(this);
        ArrayList textedesindications = new ArrayList();
        textedesindications.add("OK  Ouvrir");
        textedesindications.add("Appui long  Ranger les favoris");
        textedesindications.add("Retour  Accueil");
        for (int i = 0; i < textedesindications.size(); i++) {
            TextView t = createTextView(fontRegular, 22, AppHelpers.themeDark);
            t.setText((String) textedesindications.get(i));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            if (i > 0) lp.setMarginStart(dp(36));
            troplongues.addView(t, lp);
        }
        foot.addView(troplongues, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_VERTICAL | Gravity.END));
        placeView(foot, 96, 830, 1728, -2);

        // Installs the root built by the place calls above.
        setContentView(root);
        // The new countdownLabel view starts empty; resetting lastMinute forces updateContent to
        // fill it even when the old clock is still within the same minute.
        lastMinute = -1;
        updateContent();
        // Falls back to the first tile unless the rebuilt list still contains the app that was
        // focused before the rebuild.
        int focusIdx = START_INDEX;
        if (pendingPackage != null && packageNames.contains(pendingPackage))
            focusIdx = packageNames.indexOf(pendingPackage);
        pendingPackage = null;
        // Paging restarts from the top so scrollToItem works out the visible rows afresh. For
        // example, a pending app at index 17 is in row 3, which gives pageIndex 1. With no apps at
        // all, scrollToItem returns without focusing anything.
        pageIndex = 0;
        scrollToItem(focusIdx);
    }

    @Override
    public final void updateContent() {
        Date now = new Date();
        long minute = now.getTime() / 60000L;
        if (clock == null || minute != lastMinute || secondsBetween(clock.nextPrayerTime, now) == 0) {
            lastMinute = minute;
            // At zero the clock is rebuilt one second later, so the computation starts past the
            // current instant. For example, with now and nextPrayerTime both at 12:30:00, t
            // becomes 12:30:01.
            boolean reachedNow = clock != null && secondsBetween(clock.nextPrayerTime, now) == 0;
            Date t = reachedNow ? new Date(now.getTime() + 1000L) : now;
            clock = new PrayerTimes(this, t);
            String[] prayerNames = PrayerFormat.prayerNames();
            // On Fridays, entry 2 of the names is shown as Djoumah.
            if (clock.isFriday) prayerNames[2] = "Djoumah";
            countdownLabel.setText(prayerNames[clock.nextPrayerIndex] + " dans");
        }
        // Runs on every call, even when the clock was not rebuilt, so the seconds keep counting
        // down.
        countdownValue.setText(formatDuration(secondsBetween(clock.nextPrayerTime, now), false));
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        if (overlayMenu != null) {
            int code = event.getKeyCode();
            boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
            if (code == KeyEvent.KEYCODE_BACK) {
                // Back acts on release and closes with -1, which takes the cancel path and
                // refocuses menuTargetIndex.
                if (!down) closeOverlay(-1);
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                if (!down) {
                    // The release of the long press that opened the menu must not pick an entry
                    if (menuOpen) {
                        keyHeld = false;
                        menuOpen = false;
                        return true;
                    }
                    // Uses the index of the focused entry; focus outside the overlay gives -1,
                    // which cancels.
                    closeOverlay(overlayTiles.indexOf(getCurrentFocus()));
                }
                return true;
            }
            if (down && (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN)) {
                int i = overlayTiles.indexOf(getCurrentFocus());
                // The target is clamped to the entries. For example, up from entry 0 gives -1,
                // which stays at 0; with focus outside the menu, i is -1 and down goes to entry 0.
                int target = code == KeyEvent.KEYCODE_DPAD_UP ? i - 1 : i + 1;
                target = Math.max(0, Math.min(overlayTiles.size() - 1, target));
                ((FocusFrameLayout) overlayTiles.get(target)).requestFocus();
            }
            // Left, right and all other keys are swallowed so focus cannot leave the menu.
            return true;
        }
        int code = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        if (code == KeyEvent.KEYCODE_BACK) {
            // Back on release leaves the screen.
            if (!down) finish();
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            View focused = getCurrentFocus();
            // -2: back button, -3: countdown tile, otherwise the app tile index
            int pos = focused == backButton ? -2 : focused == countdownTile ? -3 : appTiles.indexOf(focused);

            if (!down) {
                // A short press clicks on release. keyHeld is false if this activity never saw the
                // down event, and then nothing is clicked.
                if (keyHeld && !longPressed) {
                    View v2 = getCurrentFocus();
                    if (v2 != null) v2.performClick();
                }
                keyHeld = false;
                return true;
            }
            // The first down event only records the press; later repeats of the same press are
            // checked for a long press.
            if (event.getRepeatCount() == 0) {
                keyHeld = true;
                longPressed = false;
                return true;
            }
            // Only app tiles (pos >= 0) open the menu, never the back button or the countdown
            // tile.
            if (keyHeld && !longPressed && event.isLongPress() && pos >= 0) {
                longPressed = true;
                String pkg = (String) packageNames.get(pos);
                menuTargetIndex = packageNames.indexOf(pkg);
                overlayTiles.clear();
                overlayActions.clear();
                ArrayList texts = new ArrayList();
                int favMe = favourites.indexOf(pkg);
                // For a favourite, an entry is offered only when a move is possible. For example,
                // with three favourites the one at position 0 gets only the second entry, and a
                // single favourite gets only Annuler. Each entry is paired with a DeferredAction
                // that carries the favourite position, the package and a mode number.
                if (favMe >= 0) {
                    if (favMe > 0) {
                        texts.add("Avancer dans les favoris");
                        overlayActions.add(new DeferredAction(this, favMe, pkg, 0));
                    }
                    if (favMe < favourites.size() - 1) {
                        texts.add("Reculer dans les favoris");
                        overlayActions.add(new DeferredAction(this, favMe, pkg, 1));
                    }
                } else {
                    // A non-favourite gets one entry per favourite, each with that favourite's
                    // index and mode 2; with no favourites only Annuler remains.
                    for (int i = 0; i < favourites.size(); i++) {
                        String fav = (String) favourites.get(i);
                        texts.add("Mettre dans les favoris \u00e0 la place de " + AppRegistry.labelFor(this, prayerFormat, fav));
                        overlayActions.add(new DeferredAction(this, i, pkg, 2));
                    }
                }
                // The cancel entry is always last with a null action, matching the size - 1 check
                // in closeOverlay.
                texts.add("Annuler");
                overlayActions.add(null);

                overlayMenu = new FrameLayout(this);
                overlayMenu.setBackgroundColor(AppHelpers.scrim);
                // Being clickable, the scrim takes touches instead of the tiles behind it.
                overlayMenu.setClickable(true);

                LinearLayout bodies = new LinearLayout(this);
                bodies.setOrientation(LinearLayout.VERTICAL);
                bodies.setClipChildren(false);
                bodies.setClipToPadding(false);
                bodies.setPadding(dp(48), dp(40), dp(48), dp(40));
                GradientDrawable bodiesBg = new GradientDrawable();
                bodiesBg.setColor(AppHelpers.themeMid);
                bodiesBg.setCornerRadius(24.0F * DisplayScale.scale);
                bodiesBg.setStroke(dp(2), AppHelpers.cardStroke);
                bodies.setBackground(bodiesBg);

                TextView appName = createTextView(fontMarcellus, 48, AppHelpers.themeLight);
                String pkgName = AppRegistry.labelFor(this, prayerFormat, pkg);
                appName.setText(pkgName);
                // The title direction is chosen from the script of the label.
                appName.setTextDirection(AppRegistry.isLatin(pkgName) ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_RTL);
                bodies.addView(appName);
                adjustLineSpacing(appName, 1.2f);

                for (int i = 0; i < texts.size(); i++) {
                    FocusFrameLayout vv = new FocusFrameLayout(this, 36);
                    vv.focusScale = 1.04f;
                    vv.setColors(AppHelpers.themeInactive, Color.TRANSPARENT, 0);
                    TextView txt = createTextView(fontRegular, 26, 0xFFEFE7D6);
                    txt.setText((String) texts.get(i));
                    txt.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                    txt.setPadding(dp(32), 0, dp(32), 0);
                    vv.addView(txt, new FrameLayout.LayoutParams(-1, -1));
                    vv.setListener(new ColorSetter(txt, 1));
                    LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(-1, dp(92));
                    // Entries after the first overlap the previous one by 8 instead of sitting
                    // below a gap.
                    btnLp.topMargin = dp(i == 0 ? 14 : -8);
                    bodies.addView(vv, btnLp);
                    overlayTiles.add(vv);
                }

                overlayMenu.addView(bodies, new FrameLayout.LayoutParams(dp(820), -2, Gravity.CENTER));
                root.addView(overlayMenu, new FrameLayout.LayoutParams(-1, -1));
                // Set last so the release of this same long press is recognised and ignored.
                menuOpen = true;
                ((FocusFrameLayout) overlayTiles.get(0)).requestFocus();
            }
            return true;
        }
        // Keys other than the arrows go to the superclass.
        if (code != KeyEvent.KEYCODE_DPAD_UP && code != KeyEvent.KEYCODE_DPAD_DOWN
                && code != KeyEvent.KEYCODE_DPAD_LEFT && code != KeyEvent.KEYCODE_DPAD_RIGHT) {
            return super.dispatchKeyEvent(event);
        }
        if (down) {
            View focused = getCurrentFocus();
            // -2: back button, -3: countdown tile, otherwise the app tile index
            int current = focused == backButton ? -2 : focused == countdownTile ? -3 : appTiles.indexOf(focused);
            // The header moves sideways between its two tiles. Down from the back button goes to
            // the first tile of the top visible row.
            if (current == -2 && code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                countdownTile.requestFocus();
                return true;
            }
            if (current == -2 && code == KeyEvent.KEYCODE_DPAD_DOWN) {
                scrollToItem(pageIndex * 5);
                return true;
            }
            if (current == -3 && code == KeyEvent.KEYCODE_DPAD_LEFT) {
                backButton.requestFocus();
                return true;
            }
            if (current == -3 && code == KeyEvent.KEYCODE_DPAD_DOWN) {
                // From the countdown, down goes to the last column of the top visible row, clamped
                // to the last tile. For example, with pageIndex 2 and 12 tiles, 14 becomes 11.
                scrollToItem(Math.min(appTiles.size() - 1, pageIndex * 5 + 4));
                return true;
            }

            // Left or up on the header tiles is consumed and does nothing.
            if (current == -3 || current == -2) {
                return true;
            }
            // When focus is on none of the known views, any arrow moves to the first tile.
            if (current == -1) {
                scrollToItem(0);
                return true;
            }
            int colonne = current % 5;
            if (code == KeyEvent.KEYCODE_DPAD_LEFT && colonne > 0) {
                scrollToItem(current - 1);
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_RIGHT && colonne < 4 && current + 1 < appTiles.size()) {
                scrollToItem(current + 1);
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_DOWN && current + 5 < appTiles.size()) {
                scrollToItem(current + 5);
                return true;
            }
            // When no tile sits directly below but a later row exists, down goes to the last tile.
            // For example, with 13 tiles, index 9 has no tile 14, row 1 is below row 2, and focus
            // goes to 12.
            if (code == KeyEvent.KEYCODE_DPAD_DOWN && current / 5 < (appTiles.size() - 1) / 5) {
                scrollToItem(appTiles.size() - 1);
                return true;
            }
            if (code == KeyEvent.KEYCODE_DPAD_UP && current >= 5) {
                scrollToItem(current - 5);
                return true;
            }
            // Up from the top row goes to the back button for columns 0 to 2 and to the countdown
            // for columns 3 and 4.
            if (code == KeyEvent.KEYCODE_DPAD_UP) {
                (colonne < 3 ? backButton : countdownTile).requestFocus();
                return true;
            }
        }
        // Arrow releases and moves past the grid edges are consumed.
        return true;
    }

    /**
     * Removes the overlay first, so key handling is back in normal mode whatever the action then
     * does.
     */
    public final void closeOverlay(int index) {
        root.removeView(overlayMenu);
        overlayMenu = null;
        // The last action is the cancel entry
        if (index >= 0 && index < overlayActions.size() - 1) {
            ((Runnable) overlayActions.get(index)).run();
        } else {
            scrollToItem(menuTargetIndex);
        }
    }

    public final void scrollToItem(int target) {
        // Out-of-range targets are ignored, which covers an empty grid.
        if (target < 0 || target >= appTiles.size()) return;
        // Three rows of five tiles are visible at a time
        int ligne = target / 5;
        // Paging moves only as far as needed. For example, target 17 is in row 3; from pageIndex
        // 0, 3 >= 3 makes pageIndex 1, showing rows 1 to 3. Going back to target 2 (row 0) resets
        // pageIndex to 0.
        if (ligne < pageIndex) pageIndex = ligne;
        else if (ligne >= pageIndex + 3) pageIndex = ligne - 3 + 1;
        // Every tile moves by the same offset of 200 scaled units per hidden row, matching the row
        // step used when placing tiles.
        float decalage = -(pageIndex * 200.0F * DisplayScale.scale);
        for (int i = 0; i < appTiles.size(); i++) {
            int l = i / 5;
            FocusFrameLayout v = (FocusFrameLayout) appTiles.get(i);
            v.setTranslationY(decalage);
            boolean dedans = l >= pageIndex && l < pageIndex + 3;
            // Rows outside the window are made invisible, so they cannot take focus while shifted
            // off the visible area.
            v.setVisibility(dedans ? View.VISIBLE : View.INVISIBLE);
        }
        ((FocusFrameLayout) appTiles.get(target)).requestFocus();
    }

    /**
     * Swaps two positions in a copy of the list and saves it comma-joined under "favourites". For
     * example, [a, b, c] with from 2 and to 1 is saved as "a,c,b". favourites itself is left
     * unchanged; the rebuild reloads it through AppRegistry.getFavourites. An index outside the
     * list throws IndexOutOfBoundsException.
     */
    public final void swapFavourites(int from, int to, String focusPkg) {
        ArrayList list = new ArrayList(favourites);
        String tmp = (String) list.get(from);
        list.set(from, list.get(to));
        list.set(to, tmp);
        SharedPreferences sp = getSharedPreferences("afnon", 0);
        sp.edit().putString("favourites", TextUtils.join(",", list)).apply();
        // Makes the rebuilt screen focus focusPkg again.
        pendingPackage = focusPkg;
        refreshViews();
    }

    /**
     * Fills the footer title and subtitle; only the title gets a direction, chosen from the script
     * of line1.
     */
    public final void setHeader(String line1, String line2) {
        titleView.setText(line1);
        titleView.setTextDirection(AppRegistry.isLatin(line1) ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_RTL);
        subtitleView.setText(line2);
    }
}
