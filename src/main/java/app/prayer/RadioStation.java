/*
 * Immutable description of a radio source; ofStream builds a live station with a fixed subtitle,
 * whose URL is a fixed base with the id appended.
 */
package app.prayer;

public final class RadioStation {
    public final String id;
    public final boolean live;
    public final String subtitle;
    public final String title;
    public final String url;

    public RadioStation(String str, String str2, String str3, String str4, boolean z) {
        this.id = str;
        this.title = str2;
        this.subtitle = str3;
        this.url = str4;
        this.live = z;
    }

    public static RadioStation ofStream(String str, String str2) {
        return new RadioStation(str, str2, "Recitation, around the clock", "https://backup.qurango.net/radio/".concat(str), true);
    }
}
