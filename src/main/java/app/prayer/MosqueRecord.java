package app.prayer;

/**
 * One mosque of the Runsalah list, as shown in the city and mosque chooser. address comes from
 * the "place" field and active from "has_screen" (shown as "· écran").
 */
public final class MosqueRecord {
    /**
     * Compared with the stored mosque id to mark the current mosque in the picker.
     */
    public final int mosqueId;
    public final String name;
    /**
     * Must equal the picker's city string exactly, or the mosque is not listed under that city.
     */
    public final String city;
    public final String address;
    public final boolean active;

    public MosqueRecord(int mosqueId, String name, String city, String address, boolean active) {
        this.mosqueId = mosqueId;
        this.name = name;
        this.city = city;
        this.address = address;
        this.active = active;
    }
}
