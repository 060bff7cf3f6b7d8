/*
 * Runnable with two modes picked by kind. Mode 0 fetches the mosque list JSON with the API key and
 * caches it under m_list, falling back to that cache when the fetch yields nothing. It then parses
 * the active entries into MosqueRecord objects, sorts them by city and then by name, and posts a
 * mode-1 instance to PrayerDataLoader.mainHandler. Mode 1 shows the result in SettingsActivity: an
 * error row when the list is empty, otherwise an overlay list of distinct cities.
 */
package app.prayer;

import android.content.Context;
import android.widget.LinearLayout;

import fr.garroria.tv.SettingsActivity;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MosqueListLoader implements Runnable {

    public final int kind;
    public final PrayerDayTextColorSetter owner;
    public final Object payload;
    public final String key;

    /**
     * Builds the mode-1 carrier: payload holds the parsed list and key the error text, which is
     * empty after a successful fetch.
     */
    public MosqueListLoader(PrayerDayTextColorSetter prayerDayTextColorSetter, ArrayList arrayList, String str) {
        this.kind = 1;
        this.owner = prayerDayTextColorSetter;
        this.payload = arrayList;
        this.key = str;
    }

    /**
     * Builds the mode-0 loader: key is the API key and payload the Context used for preferences.
     */
    public MosqueListLoader(String str, Context context, PrayerDayTextColorSetter prayerDayTextColorSetter) {
        this.kind = 0;
        this.key = str;
        this.payload = context;
        this.owner = prayerDayTextColorSetter;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                String apiKey = this.key;
                Context context = (Context) this.payload;
                PrayerDayTextColorSetter owner = this.owner;
                // Starts as the unreachable message and is cleared only after a fetch succeeds and
                // is cached; an HTTP status replaces it, and any other IOException keeps it.
                String error = "API Runsalah injoignable";
                String json = null;
                try {
                    json = PrayerDataLoader.fetchUrl(context.getSharedPreferences("afnon", Context.MODE_PRIVATE)
                            .getString("api_url", "https://api.runsalah.re/v2/mosques"), apiKey);
                    context.getSharedPreferences("afnon", Context.MODE_PRIVATE)
                            .edit().putString("m_list", json).apply();
                    error = "";
                } catch (HttpStatusException e) {
                    // A 401 status gets the refused-key message; any other status shows its code,
                    // e.g. Erreur 503.
                    error = e.statusCode == 401 ? "Clé API refusée" : ("Erreur " + e.statusCode);
                } catch (IOException e) {
                }
                // After any failure the last cached list is used; the error text only reaches the
                // screen if the resulting list is empty.
                if (json == null) {
                    json = context.getSharedPreferences("afnon", Context.MODE_PRIVATE)
                            .getString("m_list", "");
                }
                ArrayList<MosqueRecord> mosques = new ArrayList<>();
                if (json != null && !json.isEmpty()) {
                    try {
                        JSONArray array = new JSONArray(json);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject mosque = array.getJSONObject(i);
                            // Entries without is_active count as active; inactive ones are
                            // dropped, and a missing city object gives an empty city name.
                            if (mosque.optBoolean("is_active", true)) {
                                JSONObject city = mosque.optJSONObject("city");
                                // A missing or non-numeric id throws JSONException, which ends the
                                // whole loop: records added before it are kept and still sorted
                                // below.
                                mosques.add(new MosqueRecord(mosque.getInt("id"),
                                        mosque.optString("name", "").trim(),
                                        city != null ? city.optString("name", "").trim() : "",
                                        mosque.optString("place", "").trim(),
                                        mosque.optBoolean("has_screen")));
                            }
                        }
                    } catch (JSONException ignored) {
                    }
                    Collator collator = Collator.getInstance(Locale.FRENCH);
                    // PRIMARY strength: accents and case are ignored, so "Saint-Denis" and
                    // "saint-dénis" sort as equal.
                    collator.setStrength(Collator.PRIMARY);
                    mosques.sort(new CityComparator(collator));
                }
                // Posted even when mosques is empty, so mode 1 always runs and can show the error
                // row.
                PrayerDataLoader.mainHandler.post(new MosqueListLoader(owner, mosques, error));
                return;
            default:
                ArrayList<MosqueRecord> loaded = (ArrayList) this.payload;
                String message = this.key;
                SettingsActivity settingsActivity = (SettingsActivity) this.owner.activity;
                // Nothing is shown when the activity is finishing or an overlay is already open.
                if (!settingsActivity.isFinishing() && settingsActivity.overlayLayout == null) {
                    if (loaded.isEmpty()) {
                        LinearLayout linearLayout = settingsActivity.listContainer;
                        // An empty list with empty error text means the fetch succeeded but gave
                        // no active mosque, shown as Liste indisponible : vide.
                        String shown = message.isEmpty() ? "vide" : message;
                        settingsActivity.populateRow(linearLayout, Collections.singletonList("Liste indisponible : ".concat(shown)));
                    } else {
                        // Collects each city once; since loaded is sorted by city, cities come out
                        // in that same collated order.
                        ArrayList<String> cities = new ArrayList<>();
                        Iterator<MosqueRecord> cityIterator = loaded.iterator();
                        while (cityIterator.hasNext()) {
                            MosqueRecord next = cityIterator.next();
                            if (!cities.contains(next.city)) {
                                cities.add(next.city);
                            }
                        }
                        // Stays -1 when no record matches the saved mosque id; otherwise it is the
                        // index of that mosque's city in cities, e.g. cities [A, B] with the saved
                        // mosque in B gives 1.
                        int selected = -1;
                        Iterator<MosqueRecord> selectedIterator = loaded.iterator();
                        while (selectedIterator.hasNext()) {
                            MosqueRecord next = selectedIterator.next();
                            if (next.mosqueId == PrayerDataLoader.getMosqueId(settingsActivity)) {
                                selected = cities.indexOf(next.city);
                            }
                        }
                        SettingsTask settingsTask = new SettingsTask(settingsActivity, 1);
                        // The listener receives the activity, the full mosque list, the city list
                        // and settingsTask together.
                        settingsActivity.showOverlayList("Ville", cities.toArray(new String[0]), selected, new SettingsSelectionListener(settingsActivity, loaded, cities, settingsTask), null);
                    }
                }
                return;
        }
    }
}
