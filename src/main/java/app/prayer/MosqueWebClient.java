package app.prayer;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.garroria.tv.RunsalahActivity;

/**
 * Keeps navigation inside the RUNSALAH WebView and applies the stored zoom once each page has
 * loaded, since the zoom is set by script on the loaded document.
 */
public final class MosqueWebClient extends WebViewClient {
    public final RunsalahActivity activity;

    public MosqueWebClient(RunsalahActivity activity) {
        this.activity = activity;
    }

    @Override // android.webkit.WebViewClient
    public final void onPageFinished(WebView view, String url) {
        // Runs after every page load, including reloads, because each new document starts without
        // the zoom.
        activity.applyViewportZoom();
    }
}
