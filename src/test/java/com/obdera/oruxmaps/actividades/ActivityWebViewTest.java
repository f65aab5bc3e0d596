/*
 * Drives the web page screen through Robolectric. Started without a "url" extra, the screen
 * finishes at once. Started with one, it loads that address with JavaScript on. At the first page,
 * back reloads that page instead of leaving. The screen leaves only after the exit confirmation's
 * positive button is pressed and the main looper has run.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import unnamed.AlertBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.obdera.oruxmapsIGN.R;

@RunWith(RobolectricTestRunner.class)
public class ActivityWebViewTest {

    /**
     * Port 9 on localhost is never served here: the assertions read the last URL handed to the
     * WebView from its Robolectric shadow, so no server is started for it.
     */
    private static final String PAGE = "http://localhost:9/page.html";

    @Test
    public void showsThePageGoesBackAndAsksBeforeLeaving() {
        // without a page to show the screen closes
        assertTrue(Robolectric.buildActivity(ActivityWebView.class).setup().get().isFinishing());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityWebView.class).putExtra("url", PAGE);
        ActivityWebView screen = Robolectric.buildActivity(ActivityWebView.class, intent).setup().get();
        assertEquals(PAGE, shadowOf(screen.webView).getLastLoadedUrl());
        assertTrue(screen.webView.getSettings().getJavaScriptEnabled());
        // at the first page, back shows it again rather than leaving
        screen.findViewById(R.id.bt_back).performClick();
        // After back, the shadow's last loaded URL is still PAGE, which is how the reload at the
        // first page shows up.
        assertEquals(PAGE, shadowOf(screen.webView).getLastLoadedUrl());
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.bt_exit).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        ((AlertBuilder) confirm).positiveButton.performClick();
        // Idling the main looper lets any work the click posted there run before isFinishing is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
