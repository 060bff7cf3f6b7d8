/*
 * A settings row whose behaviour is chosen by the integer kind3, with every overridden OptionItem
 * method switching on it and sending unlisted kinds to the base class. Values live in
 * SharedPreferences, read through AppHelpers helpers or the "afnon" file, and are written back
 * with apply(). Slider kinds tie getCount, getLabelAt, getKindValue and onLevelChanged together;
 * choice kinds tie getEntries, getProgress and onIndexChanged; toggles pair isChecked with
 * onToggled. Taps hand off to the owning activity for pickers, dialogs and overlay lists. Each
 * write that touches the wake alarm is followed by AppHelpers.scheduleNextAlarm so the pending
 * alarm matches the new settings.
 */
package app.prayer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;

import fr.garroria.tv.PrayerDayActivity;
import fr.garroria.tv.SettingsActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public final class SettingItem extends OptionItem {

    /**
     * Both fields hold a SettingsActivity: activity is used for UI calls such as overlays,
     * formatting and dialogs, and context for preference reads and writes.
     */
    public final SettingsActivity activity, context;
    // Which setting this item stands for
    public final int kind3;
    
        /**
         * Base item type 3. The overloads below differ only in the type of their unused marker
         * parameter, and that type picks the base type passed to super: byte gives 2, char gives 0
         * and boolean gives 1.
         */
        public SettingItem(SettingsActivity settingsActivity, SettingsActivity context, int i) {
           super(3);
            this.kind3 = i;
            this.context = context;
            this.activity = settingsActivity;
        }

        // The extra parameter only selects the base item type
        public SettingItem(SettingsActivity settingsActivity, SettingsActivity context, int i, byte marker) {
            super(2);
            this.kind3 = i;
            this.context = context;
            this.activity = settingsActivity;
        }

        public SettingItem(SettingsActivity settingsActivity, SettingsActivity context, int i, char marker) {
            super(0);
            this.kind3 = i;
            this.context = context;
            this.activity = settingsActivity;
        }

        public SettingItem(SettingsActivity settingsActivity, SettingsActivity context, int i, boolean marker) {
            super(1);
            this.kind3 = i;
            this.context = context;
            this.activity = settingsActivity;
        }

        /**
         * Returns the current position for the slider kinds in the same step units that getLabelAt
         * and onLevelChanged use.
         */
        @Override
        public int getKindValue() {
            Context ctx;
            // Kind 4 turns stored minutes into 5-minute steps, so the default 30 gives 6, shown as
            // "30 min". With an alarm time of 390 minutes (06:30), kind 5 gives hour 6 and kind 6
            // gives (390 % 60) / 5 = 6, shown as "30". Kind 19 returns the stored offset
            // unchanged.
            switch (this.kind3) {
                case 4:
                    return AppHelpers.getPrefs(this.context).getInt("alarm_before", 30) / 5;
                case 5:
                    return AppHelpers.getAlarmMinutes(this.context) / 60;
                case 6:
                    return (AppHelpers.getAlarmMinutes(this.context) % 60) / 5;
                case 19:
                    ctx = this.context;
                    return ctx.getSharedPreferences("afnon", 0).getInt("hijri_offset", 0);
                default:
                    return super.getKindValue();
            }
        }

        /**
         * The row's label, fixed per kind. Any kind not listed, including 22, falls to the default
         * label.
         */
        @Override
        public final String getSecondaryText() {
            switch (this.kind3) {
                case 0:
                    return "Du'a apr\u00e8s l'adhan";
                case 1:
                    return "Annoncer l'heure";
                case 2:
                    return "Alarme";
                case 3:
                    return "R\u00e9veil";
                case 4:
                    return "Avant le Fadjr";
                case 5:
                    return "Heure fixe";
                case 6:
                    return "Minutes";
                case 7:
                    return "Jours";
                case 8:
                    return "Ma mosqu\u00e9e";
                case 9:
                    return "Sonnerie";
                case 10:
                    return "Tester l'alarme";
                case 11:
                    return "Bouton Radio sur l'accueil";
                case 12:
                    return "Station";
                case 13:
                    return "Apr\u00e8s l'adhan";
                case 14:
                    return "\u00c9cran RUNSALAH : taille";
                case 15:
                    return "Th\u00e8me";
                case 16:
                    return "\u00c9cran RunGarroria";
                case 17:
                    return "Mise \u00e0 jour";
                case 18:
                    return "Cl\u00e9 API Runsalah";
                case 19:
                    return "Ajustement de la date h\u00e9girienne";
                case 20:
                    return "Orientation de la pi\u00e8ce";
                case 21:
                    return "Rappel vocal";
                default:
                    return "Adhan";
            }
        }

        @Override
        public String getTitle() {
            // Kinds not listed here keep the base title.
            switch (this.kind3) {
                // The stored day mask uses bit 0 for Monday up to bit 6 for Sunday, so 127 means
                // all seven days are set. Any other non-zero mask is listed by three-letter
                // prefixes in week order; for example, mask 5 (bits 0 and 2) gives "Lun, Mer".
                case 7: {
                    int alarmDays = AppHelpers.getAlarmDays(this.context);
                    if (alarmDays == 127) {
                        return "Tous les jours";
                    } else if (alarmDays == 0) {
                        return "Aucun";
                    } else {
                        ArrayList arrayList = new ArrayList();
                        for (int i = 0; i < 7; i++) {
                            if ((alarmDays & (1 << i)) != 0) {
                                arrayList.add(new String[]{"Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi", "Dimanche"}[i].substring(0, 3));
                            }
                        }
                        return String.join(", ", arrayList);
                    }
                }
                case 8:
                    return this.activity.prayerFormat.label;
                // Kind 9: the "dua" value has no entry in the sound display names, so it gets its
                // own fixed label.
                case 9: {
                    // The default "hayya" is also used in onTap to find the selected entry, so
                    // the two defaults must stay in step.
                    String sound = this.context.getSharedPreferences("afnon", 0).getString("alarm_sound", "hayya");
                    boolean equals = "dua".equals(sound);
                    PrayerFormat prayerFormat = this.activity.prayerFormat;
                    if (!equals) {
                        return AppHelpers.getSoundDisplayName(prayerFormat, sound);
                    } else {
                        return "Du'a apr\u00e8s l'adhan";
                    }
                }
                case 12: {
                    // The saved station index is used directly on the stations array, so it must
                    // be inside the array's bounds.
                    RadioStation station = RadioPlayer.stations[RadioPlayer.savedStationIndex(this.context)];
                    return PrayerFormat.stationLabel(station);
                }
                case 15:
                    // The theme name is taken from column 1 of the theme row that getProgress
                    // finds from the stored theme id.
                    return (String) AppHelpers.themes[getProgress()][1];
                case 16: {
                    // A null result from normalizeBaseUrl means no screen address is set.
                    // Otherwise only the host part of the address is shown.
                    String baseUrl = PrayerDataLoader.normalizeBaseUrl(PrayerDataLoader.getScreenUrl(this.context));
                    if (baseUrl == null) {
                        return "Aucun";
                    } else {
                        return Uri.parse(baseUrl).getHost();
                    }
                }
                case 17: {
                    // A cached update entry means a newer version is known. The same check in
                    // onTap decides between installing and checking again.
                    UpdateInfo update = UpdateHelper.readCachedUpdate(this.context);
                    if (update == null) {
                        return "\u00c0 jour";
                    } else {
                        String version = update.version;
                        return "Version " + version + " disponible \u00b7 OK pour installer";
                    }
                }
                case 18: {
                    boolean empty = PrayerDataLoader.getApiKey(this.context).isEmpty();
                    return empty ? "Absente" : "D\u00e9finie";
                }
                case 20: {
                    PrayerActivity prayerActivity = this.activity;
                    // A stored value of -1, which is also the default when none is saved, means
                    // the room orientation was never set. Any negative value shows as not defined.
                    int facing = prayerActivity.getPrefs().getInt("facing", -1);
                    return facing < 0 ? "Non d\u00e9fini" : PrayerFormat.compassLabel(facing);
                }
                default:
                    return super.getTitle();
            }
        }

        /**
         * Kinds 4, 5 and 6 report 0, and kind 19 reports -2, which equals the lowest offset
         * onLevelChanged accepts. Other kinds use the base value.
         */
        @Override
        public int getSelected() {
            switch (this.kind3) {
                case 4:
                case 5:
                case 6:
                    return 0;
                case 19:
                    return -2;
                default:
                    return super.getSelected();
            }
        }

        /**
         * The secondary line under each row. Some kinds compute it from stored settings or today's
         * prayer data, so the text changes with the settings.
         */
        @Override
        public final String getPrimaryText() {
            Context ctx = this.context;
            SettingsActivity settingsActivity = this.activity;
            switch (this.kind3) {
                case 0:
                    return "Affich\u00e9, et r\u00e9cit\u00e9 s'il a \u00e9t\u00e9 t\u00e9l\u00e9charg\u00e9, \u00e0 la fin de chaque adhan";
                case 1:
                    return "Dit \u00ab \u062d\u0627\u0646 \u0627\u0644\u0622\u0646 \u0645\u0648\u0639\u062f \u0635\u0644\u0627\u0629 \u2026 \u00bb quand l'adhan d'une pri\u00e8re est coup\u00e9";
                case 2: {
                    // The next alarm time is read only when the alarm is switched on. A value of
                    // 0, whether the alarm is off or no time was stored, selects the disabled
                    // text.
                    long j = 0;
                    if (AppHelpers.getPrefs(ctx).getBoolean("alarm_on", false)) {
                        j = ctx.getSharedPreferences("afnon", 0).getLong("alarm_next", 0);
                    }
                    if (j == 0) {
                        return "D\u00e9sactiv\u00e9e \u00b7 r\u00e9veille le t\u00e9l\u00e9viseur de sa veille";
                    }
                    // Shows the weekday, day and month in French, then the time formatted by the
                    // activity. For example, the result looks like "Prochaine : lundi 3 mars ·
                    // 05:40", though the time format depends on the activity's settings.
                    String formattedDate = new SimpleDateFormat("EEEE d MMMM", Locale.FRANCE).format(new Date(j));
                    StringBuilder sb = new StringBuilder();
                    sb.append(formattedDate);
                    sb.append(" \u00b7 ");
                    sb.append(settingsActivity.formatTimeWithSettings(new Date(j), 1.0f).toString());
                    return "Prochaine : ".concat(sb.toString());
                }
                case 3:
                    return "Suit chaque jour l'heure du Fadjr de la mosqu\u00e9e, ou une heure fixe";
                case 4: {
                    // Calendar fields 5, 11 and 12 are DAY_OF_MONTH, HOUR_OF_DAY and MINUTE. This
                    // yields tomorrow at 00:01, so the PrayerTimes is built for tomorrow's date.
                    // Entry 0 of prayerTimes is labelled as the Fadjr time.
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(5, 1);
                    calendar.set(11, 0);
                    calendar.set(12, 1);
                    String obj = settingsActivity.formatTimeWithSettings(new PrayerTimes(ctx, calendar.getTime()).prayerTimes[0], 1.0f).toString();
                    StringBuilder sb = new StringBuilder();
                    sb.append("Fadjr ");
                    sb.append("\u00e0");
                    sb.append(" la mosqu\u00e9e demain : ");
                    sb.append(obj);
                    return sb.toString();
                }
                case 5:
                    return "Pour le r\u00e9veil \u00e0 heure fixe";
                case 6:
                    return "Pour le r\u00e9veil \u00e0 heure fixe";
                case 7:
                    return "OK sur un jour pour l'ajouter ou le retirer";
                case 8: {
                    // The mosque name is added only when it is non-empty, so an unnamed mosque
                    // shows just its number and the list label.
                    int mosqueNumber = PrayerDataLoader.getMosqueId(ctx);
                    String mosqueName = PrayerDataLoader.getPrayerInfo(ctx).name;
                    return new StringBuilder("N\u00b0 ").append(mosqueNumber).append(!mosqueName.isEmpty() ? " \u00b7 ".concat(mosqueName) : "")
                            .append(" \u00b7 liste Runsalah").toString();
                }
                case 9:
                    return "Une voix d'adhan ou le du'a \u00b7 s'\u00e9coute en parcourant la liste";
                case 10:
                    return "Sonne dans 30 s : mettez le t\u00e9l\u00e9viseur en veille pour v\u00e9rifier le r\u00e9veil";
                case 11:
                    return "Masqu\u00e9 par d\u00e9faut \u00b7 la radio reste disponible ici";
                case 12:
                    // The subtitle index is 1 for a live station and 0 otherwise. This is the same
                    // mapping onTap uses for the preselected entry.
                    return (new String[]{"Radios coraniques", "R\u00e9citateurs"})[RadioPlayer.stations[RadioPlayer.savedStationIndex(ctx)].live ? 1 : 0];
                case 13:
                    return "La radio se met en pause pendant l'adhan, puis\u2026";
                case 14:
                    return "Plus petit pour un grand t\u00e9l\u00e9viseur \u00b7 aussi avec \u25c0 \u25b6 sur l'\u00e9cran RUNSALAH";
                case 15:
                    return "Couleurs de l'accueil et des menus";
                case 16:
                    return "Lever, zawal, annonces, date h\u00e9girienne \u00b7 OK pour saisir l'adresse";
                case 17:
                    return "Version install\u00e9e : 1.2 \u00b7 tvlauncher.example";
                case 18: {
                    // Only a key stored on this device counts here. A stored value that is blank
                    // or only whitespace is treated the same as no key.
                    boolean empty = ctx.getSharedPreferences("afnon", 0).getString("api_key", "").trim().isEmpty();
                    return !empty ? "Cl\u00e9 saisie sur ce t\u00e9l\u00e9viseur"
                            : "Cl\u00e9 int\u00e9gr\u00e9e \u00e0 l'application";
                }
                case 19: {
                    // Uses the activity's current prayer data, so the displayed date reflects the
                    // hijri offset only as far as formatHijriDate applies it.
                    String hijriDate = settingsActivity.formatHijriDate(settingsActivity.prayerTimes);
                    return "Aujourd'hui : ".concat(hijriDate);
                }
                case 20:
                    return "Pour indiquer la Qibla depuis votre place";
                case 21:
                    return "Dit \u00ab \u0627\u0642\u062a\u0631\u0628 \u0645\u0648\u0639\u062f \u0635\u0644\u0627\u0629 \u2026 \u00bb avec le rappel";
                default:
                    return "Jou\u00e9 \u00e0 l'heure de la mosqu\u00e9e \u00b7 peut \u00eatre coup\u00e9 pri\u00e8re par pri\u00e8re";
            }
        }

        /**
         * Switch state for the toggle kinds, each with its own default: du'a, announcement, voice
         * reminder and adhan default to on, while alarm and radio button default to off. Every
         * other kind defers to the base class.
         */
        @Override
        public boolean isChecked() {
            Context ctx;
            switch (this.kind3) {
                case 0:
                    ctx = this.context;
                    return ctx.getSharedPreferences("afnon", 0).getBoolean("dua", true);
                case 1:
                    return AppHelpers.getPrefs(this.context).getBoolean("announce", true);
                case 2:
                    return AppHelpers.getPrefs(this.context).getBoolean("alarm_on", false);
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                default:
                    return super.isChecked();
                case 11:
                    ctx = this.context;
                    return ctx.getSharedPreferences("afnon", 0).getBoolean("radio_pill", false);
                case 21:
                    return AppHelpers.getPrefs(this.context).getBoolean("remind_voice", true);
                case 22:
                    return AppHelpers.getPrefs(this.context).getBoolean("adhan", true);
            }
        }

        /**
         * Stores the choice picked from getEntries. Index 0 is the first entry, so for kinds 3 and
         * 13 it maps to true ("Avant le Fadjr", "Reprend"), and getProgress reverses the same
         * mapping.
         */
        @Override
        public void onIndexChanged(int i) {
            Context context;
            boolean z2;
            Context ctx2;
            int[] iArr;
            int i2;
            switch (this.kind3) {
                case 3:
                    context = this.context;
                    if (i == 0) {
                        z2 = true;
                    } else {
                        z2 = false;
                    }
                    context.getSharedPreferences("afnon", 0).edit().putBoolean("alarm_fajr", z2).apply();
                    // The wake-up mode changes how the alarm time is found, so the alarm is
                    // rescheduled right after the write. Calling apply() updates the in-memory
                    // preferences at once, so a read just after sees the new value.
                    AppHelpers.scheduleNextAlarm(this.context);
                    return;
                case 13:
                    ctx2 = this.context;
                    if (i == 0) {
                        z2 = true;
                    } else {
                        z2 = false;
                    }
                    ctx2.getSharedPreferences("afnon", 0).edit().putBoolean("radio_resume", z2).apply();
                    return;
                case 14:
                    iArr = AppHelpers.sizeSteps;
                    // Stores the zoom percentage itself rather than the index. The index must be
                    // within the five entries that getEntries builds from sizeSteps.
                    i2 = iArr[i];
                    ctx2 = this.context;
                    ctx2.getSharedPreferences("afnon", 0).edit().putInt("runsalah_zoom", i2).apply();
                    return;
                default:
                    return;
            }
        }

        /**
         * Turns a slider level into a stored value. The three alarm kinds then reschedule, and the
         * hijri offset does not.
         */
        @Override
        public void onLevelChanged(int i) {
            Context context;
            int value;
            int minutes;
            switch (this.kind3) {
                case 4:
                    context = this.context;
                    // Each level is 5 minutes, clamped to 0–120. For example, level 7 stores 35.
                    value = Math.max(0, Math.min(120, i * 5));
                    context.getSharedPreferences("afnon", Context.MODE_PRIVATE).edit().putInt("alarm_before", value).apply();
                    AppHelpers.scheduleNextAlarm(this.context);
                    return;
                case 5:
                    context = this.context;
                    // Keeps the current minutes and replaces the hour. From 390 (06:30), level 7
                    // gives 30 + 420 = 450 (07:30). The double modulo keeps the result within
                    // 0–1439 even for a negative value.
                    minutes = (AppHelpers.getAlarmMinutes(context) % 60) + (i * 60);
                    value = ((minutes % 1440) + 1440) % 1440;
                    context.getSharedPreferences("afnon", Context.MODE_PRIVATE).edit().putInt("alarm_min", value).apply();
                    AppHelpers.scheduleNextAlarm(this.context);
                    return;
                case 6:
                    context = this.context;
                    // Keeps the current hour and replaces the minutes in 5-minute steps. From 390
                    // (06:30), level 9 gives 360 + 45 = 405 (06:45).
                    minutes = (((AppHelpers.getAlarmMinutes(context) / 60) * 60) + (i * 5)) % 1440;
                    value = ((minutes % 1440) + 1440) % 1440;
                    context.getSharedPreferences("afnon", Context.MODE_PRIVATE).edit().putInt("alarm_min", value).apply();
                    AppHelpers.scheduleNextAlarm(this.context);
                    return;
                case 19:
                    context = this.context;
                    // The offset is clamped to the range -2 to +2 days.
                    value = Math.max(-2, Math.min(2, i));
                    context.getSharedPreferences("afnon", Context.MODE_PRIVATE).edit().putInt("hijri_offset", value).apply();
                    return;
                default:
                    return;
            }
        }

        /**
         * Handles OK on rows that open something instead of toggling or sliding. Kinds not listed
         * do nothing.
         */
        @Override
        public void onTap() {
            SettingsActivity settingsActivity;
            String[] strArr;
            Context context2;
            switch (this.kind3) {
                case 7:
                    this.activity.showDayPicker(0);
                    return;
                case 8:
                    settingsActivity = this.activity;
                    settingsActivity.loadMosqueList();
                    return;
                case 9: {
                    // Builds the stored sound values: the first special track, the first 17
                    // reciters, then "dua". A second array holds the matching labels at the same
                    // positions, so both listeners can map the chosen index back to its value.
                    ArrayList arrayList = new ArrayList();
                    arrayList.add(AppHelpers.specialTracks[0][0]);
                    String[][] reciters = AppHelpers.reciters;
                    for (int i = 0; i < 17; i++) {
                        arrayList.add(reciters[i][0]);
                    }
                    arrayList.add("dua");
                    String[] strArr3 = (String[]) arrayList.toArray(new String[0]);
                    String[] strArr4 = new String[strArr3.length];
                    int i2 = 0;
                    for (int i3 = 0; i3 < strArr3.length; i3++) {
                        if ("dua".equals(strArr3[i3])) {
                            strArr4[i3] = "Du'a apr\u00e8s l'adhan";
                        } else {
                            settingsActivity = this.activity;
                            strArr4[i3] = AppHelpers.getSoundDisplayName(settingsActivity.prayerFormat, strArr3[i3]);
                        }
                        // The saved sound, which defaults to "hayya" as in getTitle, picks the
                        // preselected entry. If no value matches, the first entry stays selected.
                        if (strArr3[i3].equals(this.context.getSharedPreferences("afnon", 0).getString("alarm_sound", "hayya"))) {
                            i2 = i3;
                        }
                    }
                    this.activity.showOverlayList("Sonnerie", strArr4, i2, new SoundSelectionListener(this, this.context, strArr3), new SoundSelectionListener(this, strArr3, this.context));
                    return;
                }
                case 10: {
                    // 30000 ms is the 30 seconds promised by this row's subtitle. A confirmation
                    // row is then shown in the activity's list container.
                    AppHelpers.setOneTimeAlarm(this.context, 30000L);
                    SettingsActivity settingsActivity2 = this.activity;
                    LinearLayout linearLayout = settingsActivity2.listContainer;
                    settingsActivity2.populateRow(linearLayout, Collections.singletonList("Sonne dans 30 s"));
                    return;
                }
                case 12: {
                    context2 = this.context;
                    RadioStation[] stations = RadioPlayer.stations;
                    int savedStationIndex = RadioPlayer.savedStationIndex(context2);
                    // The choice offered is the station group, not the station itself: 1 for a
                    // live station and 0 otherwise, in the same order as the two labels passed
                    // below.
                    if (stations[savedStationIndex].live) {
                        savedStationIndex = 1;
                    } else {
                        savedStationIndex = 0;
                    }
                    settingsActivity = this.activity;
                    settingsActivity.showOverlayList("Station", new String[]{"Radios coraniques", "R\u00e9citateurs"}, savedStationIndex, new SettingsIntAction(this, 1), null);
                    return;
                }
                case 15: {
                    strArr = new String[5];
                    // Lists the names of the first five themes, and getProgress gives the current
                    // one to preselect.
                    for (int i = 0; i < 5; i++) {
                        strArr[i] = (String) AppHelpers.themes[i][1];
                    }
                    settingsActivity = this.activity;
                    int progress = getProgress();
                    settingsActivity.showOverlayList("Th\u00e8me", strArr, progress, new SettingsIntAction(this, 2), null);
                    return;
                }
                case 16:
                    settingsActivity = this.activity;
                    // The dialog is prefilled with the current screen address. ValueListener code
                    // 2 handles the entered text, where an empty value means no screen.
                    SettingsActivity.showTextInputDialog(settingsActivity, "\u00c9cran RunGarroria",
                            "Adresse de l'\u00e9cran RunGarroria de la mosqu\u00e9e (vide : aucun)", PrayerDataLoader.getScreenUrl(this.context), false,
                            new ValueListener(this, this.context, 2));
                    return;
                case 17: {
                    // Installs a cached update if one is known. Otherwise it starts a check,
                    // passing ActionTask code 9 as the callback.
                    UpdateInfo update = UpdateHelper.readCachedUpdate(this.context);
                    if (update != null) {
                        UpdateHelper.downloadAndInstall(this.context, update);
                        return;
                    } else {
                        UpdateHelper.checkForUpdate(this.context, true, new ActionTask(this, 9));
                        return;
                    }
                }
                case 18: {
                    settingsActivity = this.activity;
                    // Only prefill the key when one was entered on this device
                    String str = !this.context.getSharedPreferences("afnon", 0).getString("api_key", "").trim().isEmpty()
                            ? PrayerDataLoader.getApiKey(this.context) : "";
                    SettingsActivity.showTextInputDialog(settingsActivity, "Cl\u00e9 API Runsalah", "Cl\u00e9 API Runsalah (vide : cl\u00e9 int\u00e9gr\u00e9e)", str, true, new ValueListener(this, this.context, 3));
                    return;
                }
                case 20:
                    // Opens the prayer-day screen with the "room" extra set, which is where the
                    // room orientation shown by this row is chosen.
                    this.activity.startIntentSafely(new Intent(this.context, PrayerDayActivity.class).putExtra("room", true));
                    return;
                default:
                    return;
            }
        }

        /**
         * Labels for the choice kinds, in the order onIndexChanged and getProgress expect.
         */
        @Override
        public String[] getEntries() {
            String[] strArr;
            switch (this.kind3) {
                case 3:
                    return new String[]{"Avant le Fadjr", "Heure fixe"};
                case 13:
                    return new String[]{"Reprend", "Reste arr\u00eat\u00e9e"};
                case 14:
                    strArr = new String[5];
                    for (int i = 0; i < 5; i++) {
                        // Each label is the zoom percentage, so a step of 50 reads "50 %".
                        strArr[i] = AppHelpers.sizeSteps[i] + " %";
                    }
                    return strArr;
                default:
                    return super.getEntries();
            }
        }

        /**
         * Label for slider position i, in the same units as getKindValue. For example, kind 5 with
         * 7 gives "07 h", and kind 6 with 9 gives "45".
         */
        @Override
        public String getLabelAt(int i) {
            switch (this.kind3) {
                case 4:
                    return (i * 5) + " min";
                case 5:
                    return String.format(Locale.FRANCE, "%02d h", Integer.valueOf(i));
                case 6:
                    return String.format(Locale.FRANCE, "%02d", Integer.valueOf(i * 5));
                case 19:
                    String str = i > 0 ? "+" : "";
                    // Positive offsets get a sign and larger values take the plural. So 1 gives
                    // "+1 jour", -2 gives "-2 jours", and 0 gives "0 jour".
                    return str + i + (Math.abs(i) <= 1 ? " jour" : " jours");
                default:
                    return super.getLabelAt(i);
            }
        }

        /**
         * Number of slider positions for each slider kind. Other kinds use the base count.
         */
        @Override
        public int getCount() {
            switch (this.kind3) {
                case 4:
                    return 24;
                case 5:
                    return 23;
                case 6:
                    return 11;
                case 19:
                    return 2;
                default:
                    return super.getCount();
            }
        }

        @Override
        public int getProgress() {
            boolean z2;
            switch (this.kind3) {
                case 3:
                    if (AppHelpers.getPrefs(this.context).getBoolean("alarm_fajr", true)) {
                        z2 = true;
                    } else {
                        z2 = false;
                    }
                    // Reverses onIndexChanged: a stored true, which is also the default, gives
                    // index 0 and false gives 1.
                    return z2 ^ true ? 1 : 0;
                case 13:
                    if (AppHelpers.getPrefs(this.context).getBoolean("radio_resume", true)) {
                        z2 = true;
                    } else {
                        z2 = false;
                    }
                    return z2 ^ true ? 1 : 0;
                case 14:
                    // Finds the index of the stored zoom, which defaults to 50, in sizeSteps. If
                    // the stored value matches none of the first five steps, it returns 1.
                    for (int i = 0; i < 5; i++) {
                        Context ctx = this.context;
                           if(AppHelpers.sizeSteps[i] == ctx.getSharedPreferences("afnon", 0).getInt("runsalah_zoom", 50))
                        {
                           return i;
                        }
                    }
                    return 1;
                case 15:
                    for (int i2 = 0; i2 < 5; i2++) {
                        // Matches the stored theme id, which defaults to "emeraude", against
                        // column 0 of the first five themes. If there is no match, the first theme
                        // is used.
                        if (AppHelpers.themes[i2][0].equals(AppHelpers.getPrefs(this.context).getString("theme", "emeraude"))) {
                            return i2;
                        }
                    }
                    return 0;
                default:
                    return super.getProgress();
            }
        }

        /**
         * Writes the toggle state to the "afnon" file. Only the alarm switch also reschedules,
         * since turning it on or off changes whether a next alarm exists.
         */
        @Override
        public void onToggled(boolean z2) {
            Context context;
            switch (this.kind3) {
                case 0:
                    this.context.getSharedPreferences("afnon", 0).edit().putBoolean("dua", z2).apply();
                    return;
                case 1:
                    this.context.getSharedPreferences("afnon", 0).edit().putBoolean("announce", z2).apply();
                    return;
                case 2:
                    context = this.context;
                    context.getSharedPreferences("afnon", 0).edit().putBoolean("alarm_on", z2).apply();
                    AppHelpers.scheduleNextAlarm(this.context);
                    return;
                case 11:
                    this.context.getSharedPreferences("afnon", 0).edit().putBoolean("radio_pill", z2).apply();
                    return;
                case 21:
                    this.context.getSharedPreferences("afnon", 0).edit().putBoolean("remind_voice", z2).apply();
                    return;
                case 22:
                    this.context.getSharedPreferences("afnon", 0).edit().putBoolean("adhan", z2).apply();
                    return;
                default:
                    return;
            }
        }
    }
