/*
 * Drives SettingsActivity only with remote key presses: a number row, text rows, a choice list, a
 * switch, an options row, the city and mosque chooser, and the categories that open system
 * screens. Each test starts from StandIn.refresh and a fresh activity, so the key sequences depend
 * on the default rows and their order; adding or moving a row breaks them. Most saves are checked
 * twice, in the preferences and through saved, which watches the save hint fade in and out on the
 * main looper.
 */
package fr.garroria.tv;

import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import app.prayer.AppHelpers;
import app.prayer.PrayerDataLoader;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings (job 4): every kind of row driven with the remote, the mosque chooser, system screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private SettingsActivity tv;
    private SharedPreferences prefs;

    @Before
    public void start() throws Exception {
        Context context = StandIn.tv();
        // Called before the activity is built, so the mosque data the rows show is ready.
        StandIn.refresh();
        prefs = AppHelpers.getPrefs(context);
        tv = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void eachKindOfRowSavesWithTheRemote() {
        // Steps: Mosquée › "Ajustement de la date hégirienne", OK, ► (+1), OK.
        press(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN);
        assertTrue(focusedRow().startsWith("Ajustement de la date hégirienne"));
        // OK edits the row, ► adds one day and OK saves it.
        press(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        assertEquals(1, prefs.getInt("hijri_offset", 0));
        saved();
        assertTrue(focusedRow().contains("+1 jour"));

        // Text input: "Clé API Runsalah", OK opens the dialog prefilled with the key typed before.
        press(KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER);
        EditText input = find(dialog().getWindow().getDecorView(), EditText.class);
        assertEquals(StandIn.KEY, input.getText().toString());
        // Surrounding spaces are trimmed before saving, as the next assert shows.
        input.setText(" second-stand-in-key ");
        confirm();
        assertEquals("second-stand-in-key", prefs.getString("api_key", ""));
        saved();

        // Choice list: Rappels et adhan › "Rappel avant la prière", OK, ▼ (15 → 20 min), OK.
        press(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER);
        // The chooser is built in overlayLayout and lists every value, the focused one being the
        // stored 15 min.
        assertTrue(texts(tv.overlayLayout).startsWith("Rappel avant la prière\n5 min\n10 min\n15 min\n20 min"));
        press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        assertEquals(20, prefs.getInt("remind", 15));
        saved();
        assertEquals("Rappel avant la prière\nSur l'accueil et par-dessus la vidéo\n20 min\n", focusedRow());

        // Switch: "Adhan", OK flips it.
        press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        assertTrue(focusedRow().startsWith("Adhan\n"));
        assertEquals(false, prefs.getBoolean("adhan", true));
        saved();

        // Options: Affichage › "Horloge", OK, ◀ (24 h → 12 h), OK.
        press(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER,
                KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_CENTER);
        assertTrue(focusedRow().startsWith("Horloge"));
        assertEquals("12", prefs.getString("clock", "24"));
        saved();
    }

    @Test
    public void cityThenMosqueChooserLoadsTheNewMosque() throws Exception {
        // The first row of Mosquée opens the city list, which is built after loading, hence the
        // wait below.
        press(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER);
        StandIn.until(() -> tv.overlayLayout != null);
        // Saint-Louis's only mosque is inactive; the current mosque's city (Saint-Pierre) is preselected.
        assertEquals("Ville\nLe Tampon\nSaint-Denis\nSaint-Pierre\n", texts(tv.overlayLayout));
        assertEquals("Saint-Pierre\n", texts(focused()));
        // UP moves from Saint-Pierre to Saint-Denis, and OK lists its mosques.
        press(KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER);
        assertEquals("Saint-Denis\nMosquée de Sainte-Clotilde · 8 avenue de la Victoire · écran\n"
                + "Mosquée du Barachois · 21 rue Maréchal Leclerc\n", texts(tv.overlayLayout));
        press(KEYCODE_DPAD_CENTER);
        // Choosing a mosque stores its id at once; the row shows it only after its data is loaded.
        assertEquals(15, prefs.getInt("mosque_id", 32));
        StandIn.until(() -> focusedRow().contains("N° 15 · Mosquée de Sainte-Clotilde"));
        assertTrue(focusedRow().endsWith("Saint-Denis\n"));
    }

    @Test
    public void emptyInputsFallBack() throws Exception {
        // An emptied screen address (keyboard's "done") means no screen.
        press(KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        EditText input = find(dialog().getWindow().getDecorView(), EditText.class);
        input.setText("");
        // The keyboard's done action saves the field, like the dialog's button.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("", prefs.getString("screen_url", null));
        // Saving the address reloads the mosque's data, so the row is read only once loading
        // stops.
        StandIn.until(() -> !PrayerDataLoader.loading);
        saved();
        assertTrue(focusedRow().endsWith("Aucun\n"));
        // A blank API key is stored empty: the built-in key is used again.
        press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        find(dialog().getWindow().getDecorView(), EditText.class).setText("   ");
        confirm();
        assertEquals("", prefs.getString("api_key", null));
        StandIn.until(() -> !PrayerDataLoader.loading);
        // An empty stored key shows as the built-in key, still counted as set.
        assertEquals("Clé API Runsalah\nClé intégrée à l'application\nDéfinie\n", focusedRow());
    }

    @Test
    public void networkAndTvCategoriesOpenTheSystemScreens() {
        // Five DOWN from the first category reach the network one, whose OK opens the system Wi-Fi
        // settings rather than a list of rows.
        press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(tv).getNextStartedActivity().getAction());
        // The category after it opens the system settings.
        press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(tv).getNextStartedActivity().getAction());
    }

    private void press(int... keys) {
        for (int key : keys) {
            StandIn.press(tv, key);
        }
    }

    /** "✓ Enregistré" fades in, then out after 2 s. */
    private void saved() {
        // After 500 ms the hint is fully shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1f, tv.saveHint.getAlpha(), 0f);
        // Three more seconds cover its 2 s stay and the fade out, ending at alpha 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0f, tv.saveHint.getAlpha(), 0f);
    }

    /** "Enregistrer" on the text dialog. */
    private static void confirm() {
        // Clicking the positive button saves the field, and the idle runs what the save posts.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        // The dialog most recently shown, as ShadowAlertDialog records it.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private View focused() {
        // Reads the focus from the window, so it follows the focus as keys move it.
        return tv.getWindow().getDecorView().findFocus();
    }

    private String focusedRow() {
        return texts(focused());
    }

    /** The texts seen in a view, each followed by its separator. */
    private static String texts(View view) {
        // Joins with a newline after each text, so a row with a title, a hint and a value gives
        // three lines.
        StringBuilder all = new StringBuilder();
        for (String text : StandIn.texts(view)) {
            all.append(text).append('\n');
        }
        return all.toString();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first and returns the first match, the view itself included, or null when
        // there is none.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
