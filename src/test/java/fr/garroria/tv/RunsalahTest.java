/*
 * Opens the mosque's RUNSALAH screen page in a WebView and checks that ◀ and ▶ step its stored
 * zoom. After the page finishes, the zoom is applied by evaluating JavaScript with a layout width
 * of 960 dp divided by the zoom, so 50 % gives 1920 and 40 % gives 2400.
 */
package fr.garroria.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;

import app.prayer.AppHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Job 14: the mosque's RUNSALAH screen in a WebView, ◀▶ for its zoom. */
@RunWith(RobolectricTestRunner.class)
public class RunsalahTest {

    @Test
    public void showsTheScreenPageAndArrowsZoomIt() throws Exception {
        Context tv = StandIn.tv();
        RunsalahActivity screen = Robolectric.buildActivity(RunsalahActivity.class).setup().get();
        // The shadow records the last URL loaded and the last JavaScript evaluated, which the
        // asserts read.
        ShadowWebView page = shadowOf(screen.webView);
        assertEquals(StandIn.base() + "/RunGarroria/newScreen/index.html?number=1", page.getLastLoadedUrl());
        // Once loaded, the page is laid out at the stored zoom: 960 dp shown at 50 %.
        page.getWebViewClient().onPageFinished(screen.webView, page.getLastLoadedUrl());
        assertTrue(page.getLastEvaluatedJavascript().contains("width=1920"));

        // One ◀ goes from 50 to 40 %, shows the size in a toast and lays the page out again at 960
        // / 0.4 = 2400.
        StandIn.press(screen, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(40, AppHelpers.getPrefs(tv).getInt("runsalah_zoom", 0));
        assertEquals("Taille 40 % · ◀ ▶ pour ajuster", ShadowToast.getTextOfLatestToast());
        assertTrue(page.getLastEvaluatedJavascript().contains("width=2400"));
        // 40 % is the lowest step, so a second ◀ leaves it there.
        StandIn.press(screen, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(40, AppHelpers.getPrefs(tv).getInt("runsalah_zoom", 0));
        // The steps are 50, 65, 80 and 100, and ▶ at 100 stays at 100.
        for (int step : new int[]{50, 65, 80, 100, 100}) {
            StandIn.press(screen, KeyEvent.KEYCODE_DPAD_RIGHT);
            assertEquals(step, AppHelpers.getPrefs(tv).getInt("runsalah_zoom", 0));
        }
        StandIn.press(screen, KeyEvent.KEYCODE_BACK);
        assertTrue(screen.isFinishing());
    }
}
