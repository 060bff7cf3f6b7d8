package app.prayer;

import android.content.Intent;
import android.provider.Settings;

import fr.garroria.tv.PrayerDayActivity;
import fr.garroria.tv.SettingsActivity;

/**
 * Settings row whose type code picks its texts and tap action. Type 0 opens Wi-Fi settings, type 1
 * opens the TV's system settings, and any other type shows the data status and reloads it.
 */
public final class SettingsMenuItem extends OptionItem {
    public final int itemType;
    public final SettingsActivity settings;
    public SettingsMenuItem(SettingsActivity activity, int type) {
        super(0);
        this.itemType = type;
        this.settings = activity;
    }

    @Override public final String getPrimaryText() {
        switch (this.itemType) {
            case 0:
                return "Wi-Fi et Ethernet";
            case 1:
                return "Image, son, applications et système";
            default:
                // Every type other than 0 and 1 shows the status text built from the activity's
                // prayer format.
                return PrayerDayActivity.buildStatusText(settings, this.settings.prayerFormat);
        }
    }

    @Override public final String getSecondaryText() {
        switch (this.itemType) {
            case 0:
                return "Réglages réseau du téléviseur";
            case 1:
                return "Réglages du téléviseur";
            default:
                return "Actualiser maintenant";
        }
    }

    @Override public String getTitle() {
        switch (this.itemType) {
            case 0:
                // Only the Wi-Fi row shows the current network name, and it shows an empty string
                // when none is known.
                String ssid = this.settings.currentSsid();
                return ssid == null ? "" : ssid;
            default:
                return super.getTitle();
        }
    }

    /**
     * Taps follow the same type split as the texts: the first two launch system screens through
     * startIntentSafely, and the rest reload the activity's data.
     */
    @Override public final void onTap() { int itemType = this.itemType; SettingsActivity settings = this.settings; switch (itemType) { case 0:
                    settings.startIntentSafely(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    break;
                case 1:
                    settings.startIntentSafely(new Intent(Settings.ACTION_SETTINGS));
                    break;
                default:
                    settings.reloadData();
                    break;
            } }
}
