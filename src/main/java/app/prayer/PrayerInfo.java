package app.prayer;

import java.util.ArrayList;

/**
 * The mosque's data as built by PrayerDataLoader.getPrayerInfo from the stored API answer and
 * screen feeds. Times are minutes of the day; a value below zero means "not set".
 */
public final class PrayerInfo {
    public String name = "";
    public String city = "";
    // NaN until the API gives both coordinates, then PrayerTimes uses them instead of the fallback.
    public double latitude = Double.NaN;
    public double longitude = Double.NaN;

    // Times at the mosque (API prayer_times, else the screen's salahTime).
    public int fajr = -1;
    /**
     * Minutes since midnight: 13:30 is 13 × 60 + 30 = 810.
     */
    public int zohr = -1;
    public int jumuah = -1;
    public int asr = -1;
    public int maghrib = -1;
    public int icha = -1;

    // Sun times and prayer start times from the screen's salahTime.
    public int subhSadiq = -1;
    public int sunrise = -1;
    public int zawal = -1;
    public int sunset = -1;
    public int startZohr = -1;
    public int startAssr = -1;
    public int startMaghrib = -1;
    public int startIcha = -1;

    /**
     * Hijri month starts from lune.php, each {month 1 to 12, year, start date in millis}, newest
     * first.
     */
    public final ArrayList<long[]> lunarDates = new ArrayList<>();
    public final ArrayList<String> infoTexts = new ArrayList<>();
    public final ArrayList<String> messages = new ArrayList<>();

    public long updatedAt;
    public String lastError = "";
}
