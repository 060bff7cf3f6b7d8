/*
 * Static helpers that build French display strings for countdowns, compass and Qibla directions,
 * prayer names, radio states, stations and sun times.
 */
package app.prayer;

public final class PrayerFormat {
    public String label;

    /**
     * Below 60 minutes it shows the minute count, singular only for 1; otherwise the caller's
     * preformatted str2 is used through remainingText.
     */
    public static String countdownLabel(String str, long j, String str2) {
        if (j < 60) {
            StringBuilder sb = new StringBuilder();
            sb.append(str);
            sb.append(" dans ");
            sb.append(j);
            sb.append(j == 1 ? " minute" : " minutes");
            return sb.toString();
        }
        return str + " " + remainingText(j, str2);
    }

    public static String compassLabel(int i) {
        // Normalizes any int, negatives included, into 0 to 360, then rounds to the nearest 45°
        // sector, and % 8 wraps 337.5° and above back to north. For example, -30 becomes 330, 7.33
        // rounds to 7 (Nord-ouest), and the label shows the original -30°.
        int round = ((int) Math.round((((i % 360.0d) + 360.0d) % 360.0d) / 45.0d)) % 8;
        return new String[]{"Nord", "Nord-est", "Est", "Sud-est", "Sud", "Sud-ouest", "Ouest", "Nord-ouest"}[round] + " · " + i + "°";
    }

    public static String okLabel(String str) {
        return "OK  " + str;
    }

    public static String remainingText(long j, String str) {
        if (j < 60) {
            return "dans " + j + " min";
        }
        return "dans " + str;
    }

    /**
     * Returns a new array each call, so callers may change entries.
     */
    public static String[] prayerNames() {
        return new String[]{"Fadjr", "Lever du soleil", "Zohr", "Assr", "Maghrib", "Icha"};
    }

    public static String[] prayerNamesArabic() {
        return new String[]{"الفجر", "الشروق", "الظهر", "العصر", "المغرب", "العشاء"};
    }

    public static String qiblaDirection(double d) {
        // Same sector rounding as compassLabel, with 0 meaning straight ahead and angles growing
        // clockwise toward the right.
        return "La Qibla est " + new String[]{"devant vous", "devant, à droite", "à votre droite", "derrière, à droite", "derrière vous", "derrière, à gauche", "à votre gauche", "devant, à gauche"}[((int) Math.round((((d % 360.0d) + 360.0d) % 360.0d) / 45.0d)) % 8];
    }

    /**
     * Values 1 to 4 mean connecting, live, signal lost and retrying, and paused for adhan; any
     * other value reads as stopped.
     */
    public static String radioStateLabel(int i) {
        if (i == 1) {
            return "Connexion…";
        }
        if (i == 2) {
            return "En direct";
        }
        if (i == 3) {
            return "Signal perdu · nouvel essai";
        }
        if (i != 4) {
            return "Arrêtée";
        }
        return "En pause pour l'adhan";
    }

    public static String stationLabel(RadioStation radioStation) {
        if (radioStation.live) {
            return radioStation.title;
        }
        return radioStation.title + " · " + radioStation.subtitle;
    }

    public static String sunTimesLabel(String str, String str2, String str3) {
        StringBuilder sb = new StringBuilder("Lever du soleil " + str);
        if (str2 != null) {
            sb.append(" · Zawal ");
            sb.append(str2);
        }
        if (str3 != null) {
            sb.append(" · Coucher ");
            sb.append(str3);
        }
        return sb.toString();
    }
}
