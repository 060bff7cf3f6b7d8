/*
 * Downloads one mosque's data and, when a base URL is given, four extra JSON documents, storing
 * them with error texts and timestamps in the afnon preferences. All writes go through one editor
 * committed synchronously at the end. QueueFlusher kind 0 is then posted to the main handler, so
 * queued callbacks see the new values.
 */
package app.prayer;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class MosqueFetchTask implements Runnable {
    public final String baseUrl;
    public final Context context;
    public final int mosqueId;
    public final String token;

    public MosqueFetchTask(Context context, int mosqueId, String token, String baseUrl) {
        this.context = context;
        this.mosqueId = mosqueId;
        this.token = token;
        this.baseUrl = baseUrl;
    }

    @Override
    public final void run() {
        String str;
        SharedPreferences.Editor edit = this.context.getSharedPreferences("afnon", Context.MODE_PRIVATE).edit();
        String str3 = "";
        try {
            // The endpoint is the api_url preference, or a built-in default, with the mosque id
            // appended as a path segment.
            String response = PrayerDataLoader.fetchUrl(this.context.getSharedPreferences("afnon", Context.MODE_PRIVATE).getString("api_url", "https://api.runsalah.re/v2/mosques") + "/" + this.mosqueId, this.token);
            JSONObject jSONObject = new JSONObject(response);
            // A reply whose name is missing or empty is treated like HTTP 404.
            if (jSONObject.optString("name", "").isEmpty()) {
                throw new HttpStatusException(404);
            }
            edit.putString("m_json", response);
        } catch (HttpStatusException e) {
            int i3 = e.statusCode;
            if (i3 == 404) {
                str3 = "Mosquée " + this.mosqueId + " inconnue ou désactivée";
            } else if (i3 != 401) {
                str3 = "Erreur " + i3;
            } else {
                str3 = "Clé API refusée";
            }
        } catch (IOException | JSONException unused) {
            str3 = "API Runsalah injoignable";
        }
        String str4 = this.baseUrl;
        if (str4 != null) {
            // The non-short-circuit | runs all four fetches, and the group counts as reachable if
            // any one succeeded.
            boolean fetchJsonInto = PrayerDataLoader.fetchJsonInto(edit, "s_salah", str4.concat("salahTime.php")) | PrayerDataLoader.fetchJsonInto(edit, "s_lune", str4.concat("lune.php")) | PrayerDataLoader.fetchJsonInto(edit, "s_infos", str4.concat("infos.php")) | PrayerDataLoader.fetchJsonInto(edit, "s_msg", str4.concat("message.php"));
            if (fetchJsonInto) {
                str = "";
            } else {
                str = "Écran RunGarroria injoignable";
            }
            edit.putString("s_error", str);
            if (fetchJsonInto) {
                edit.putLong("s_at", System.currentTimeMillis());
            }
        }
        edit.putString("m_error", str3);
        // m_day records today only after a successful mosque fetch, while m_at records every
        // attempt.
        if (str3.isEmpty()) {
            edit.putString("m_day", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        }
        edit.putLong("m_at", System.currentTimeMillis());
        edit.commit();
        PrayerDataLoader.mainHandler.post(new QueueFlusher(0));
    }
}
