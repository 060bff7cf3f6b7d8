package app.prayer;

/**
 * Mise à jour annoncée par le manifeste : version affichée, adresse de l'APK et empreinte SHA-256
 * (vide quand le manifeste n'en donne pas).
 */
public final class UpdateInfo {
    public final String version;
    public final String url;
    /**
     * This is compared case-insensitively with the hex digest of the downloaded file. An empty
     * value skips the check.
     */
    public final String sha256;

    public UpdateInfo(String version, String url, String sha256) {
        this.version = version;
        this.url = url;
        this.sha256 = sha256;
    }
}
