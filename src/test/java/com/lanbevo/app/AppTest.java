/*
 * Drives MainActivity through AppHost the way the launcher and the page would, checking the
 * WebView settings, which requests the WebViewClient takes over, how the bridge stores a session
 * and the one-time notification request. Each test launches its own activity, so state that
 * carries over between launches within one test, such as the stored session or the notification
 * flag, is what the assertions read.
 */
package com.lanbevo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  @Test public void launcherOpensBundledPageWithBridgeAndMedia() throws Exception {
    MainActivity activity = AppHost.launch();
    WebView web = AppHost.web(activity);
    assertTrue(web.getSettings().getJavaScriptEnabled());
    assertTrue(web.getSettings().getDomStorageEnabled());
    assertEquals("file:///android_asset/www/offline/index.html", shadowOf(web).getLastLoadedUrl());
    assertNotNull(AppHost.app().getAssets().open("www/offline/index.html"));
    assertNotNull(AppHost.bridge(activity));
    // Any /media/ path is intercepted, so an unknown one must come back as a 404. A path outside
    // /media/ gets null, which leaves the load to the WebView.
    assertEquals(404, AppHost.request(activity, "/media/unknown").getStatusCode());
    assertNull(AppHost.request(activity, "/android_asset/www/offline/index.html"));
  }

  @Test public void sessionKeepsTokenAndOnlyHttpsServer() throws Exception {
    MainActivity.Bridge bridge = AppHost.bridge(AppHost.launch());
    bridge.setSession("first", "https://one.example");
    assertEquals("first", Prefs.token(AppHost.app()));
    assertEquals("https://one.example", Prefs.server(AppHost.app()));
    bridge.setSession("second", "http://two.example");
    assertEquals("second", Prefs.token(AppHost.app()));
    assertEquals("https://one.example", Prefs.server(AppHost.app()));
  }

  @Test public void asksForNotificationsOnlyOnce() throws Exception {
    MainActivity first = AppHost.launch();
    assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, shadowOf(first).getLastRequestedPermission().requestedPermissions);
    // The second launch in the same test finds the flag that the first launch stored, so it
    // requests nothing. The shadow's last request is per activity, hence null.
    assertNull(shadowOf(AppHost.launch()).getLastRequestedPermission());
  }
}
