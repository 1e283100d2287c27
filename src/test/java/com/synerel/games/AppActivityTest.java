/*
 * Checks under Robolectric that starting AppActivity puts a hidden layout holding a WebView into
 * the content view, and that WebViewHandler's show, remove and open calls act on that layout and
 * on the activity.
 */
package com.synerel.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import com.synerel.games.gameLibLua.WebViewHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    private AppActivity activity;
    private AbsoluteLayout webLayout;

    @Before
    public void start() {
        // setup drives the activity through its onCreate, so WebViewHandler.initWebViewContent has
        // already added its layout.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The web layout is expected as the content view's first child; if anything is added
        // before it, this cast fails.
        webLayout = (AbsoluteLayout) content.getChildAt(0);
    }

    @Test
    public void startAddsTheWebLayoutHidden() {
        // At start the layout is INVISIBLE; removeWebView later sets GONE, which is a different
        // state.
        assertEquals(View.INVISIBLE, webLayout.getVisibility());
        assertTrue(webLayout.getChildAt(0) instanceof WebView);
    }

    @Test
    public void showWebViewThenRemoveWebView() {
        WebViewHandler.showWebView("http://game.example/notice", 10, 20, 300, 400);
        // Runs any work the call queued on the main looper before the layout is read.
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = (WebView) webLayout.getChildAt(0);
        assertEquals(View.VISIBLE, webLayout.getVisibility());
        assertEquals("http://game.example/notice", shadowOf(web).getLastLoadedUrl());
        // The call's four numbers map to x, y, width and height in that order: 10, 20, 300, 400.
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) web.getLayoutParams();
        assertEquals(10, params.x);
        assertEquals(20, params.y);
        assertEquals(300, params.width);
        assertEquals(400, params.height);

        WebViewHandler.removeWebView();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, webLayout.getVisibility());
    }

    @Test
    public void openWebStartsAViewIntent() {
        WebViewHandler.openWeb("http://game.example/news");
        shadowOf(Looper.getMainLooper()).idle();
        // openWeb starts a view intent rather than loading the page in the embedded WebView.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("http://game.example/news"), started.getData());
    }
}
