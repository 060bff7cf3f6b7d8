/*
 * Shows a full-screen WebView page loaded from PrayerDataLoader.getScreenUrl, whose size the user
 * changes with the left and right keys. The chosen size is stored as "runsalah_zoom" in the
 * "afnon" preferences and applied by rewriting the page's viewport meta tag through JavaScript;
 * Back closes the activity.
 */
package fr.garroria.tv;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import app.prayer.AppHelpers;
import app.prayer.MosqueWebClient;
import app.prayer.PrayerActivity;
import app.prayer.PrayerDataLoader;

public class RunsalahActivity extends Activity {

    public WebView webView;

    /**
     * The viewport width is the screen width in dp times 100 divided by the zoom: a 1920-pixel
     * screen at density 2 is 960 dp, giving width=1920 at zoom 50 and width=960 at zoom 100, so a
     * larger zoom shows larger content. A missing meta tag is created first.
     */
    public final void applyViewportZoom() {
        final float density = getResources().getDisplayMetrics().density;
        final float dpWidth = getResources().getDisplayMetrics().widthPixels / density;
        final int widthPercent = Math.round(
            dpWidth * 100f / getSharedPreferences("afnon", 0).getInt("runsalah_zoom", 50));
        final String js =
            "(function(){var m=document.querySelector('meta[name=viewport]');"
                + "if(!m){m=document.createElement('meta');m.name='viewport';document.head.appendChild(m);}"
                + "m.setAttribute('content','width=" + widthPercent + "');})()";
        webView.evaluateJavascript(js, null);
    }

    @Override
    public final boolean dispatchKeyEvent(final KeyEvent event) {
        final int keyCode = event.getKeyCode();
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    final int direction = (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) ? 1 : -1;
                    final int[] zoomLevels = AppHelpers.sizeSteps;
                    // Finds the stored zoom among the first five steps; if none matches, cur stays
                    // 0, so the press moves to the first or second step. The result is clamped to
                    // indices 0 to 4, so pressing past either end keeps the edge value.
                    int cur = 0;
                    for (int i = 0; i < 5; i++)
                        if (zoomLevels[i] == getSharedPreferences("afnon", 0).getInt("runsalah_zoom", 50))
                            cur = i;
                    final int next = Math.max(0, Math.min(4, cur + direction));
                    final int newZoom = zoomLevels[next];
                    getSharedPreferences("afnon", 0).edit().putInt("runsalah_zoom", newZoom).apply();
                    applyViewportZoom();
                    PrayerActivity.loadTheme(this);
                    Toast.makeText(this, "Taille " + zoomLevels[next] + " % · ◀ ▶ pour ajuster",
                                  Toast.LENGTH_SHORT).show();
                }
                // Left and right releases are consumed too, so only the down event changes the
                // size.
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
        // Back is consumed for both actions and closes the activity only on release.
        if (event.getAction() == KeyEvent.ACTION_UP)
            finish();
        return true;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        webView = new WebView(this);
        webView.setBackgroundColor(Color.BLACK);
        webView.setFocusable(false);
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webView.setWebViewClient(new MosqueWebClient(this));
        // Hides the navigation and status bars in immersive sticky mode.
        webView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        setContentView(webView);
        webView.loadUrl(PrayerDataLoader.getScreenUrl(this));
    }

    @Override
    public final void onDestroy() {
        // The WebView is destroyed explicitly so its resources go with the activity.
        if (webView != null)
            webView.destroy();
        super.onDestroy();
    }
}
