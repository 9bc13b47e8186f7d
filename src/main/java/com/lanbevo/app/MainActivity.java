package com.lanbevo.app;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;

/**
 * Shows the bundled page in a full-screen WebView, serves its /media/ requests from MediaCache and
 * gives it the "LanbevoAndroid" JavaScript bridge.
 */
public final class MainActivity extends Activity {
  static final String BRIDGE = "LanbevoAndroid";
  private MediaCache media;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    media = new MediaCache(this);
    WebView web = new WebView(this);
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    web.setWebViewClient(new WebViewClient() {
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Every other request is left to the WebView.
        return uri.getPath() != null && uri.getPath().startsWith("/media/") ? media.serve(uri) : null;
      }
    });
    web.addJavascriptInterface(new Bridge(), BRIDGE);
    setContentView(web);
    web.loadUrl("file:///android_asset/www/offline/index.html");
    // POST_NOTIFICATIONS is asked for once; the answer is left to the system.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Prefs.askedNotifications(this)) {
      Prefs.markAskedNotifications(this);
      requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
    }
  }

  // An empty 404 response for media that cannot be served.
  static WebResourceResponse notFound() {
    return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, new ByteArrayInputStream(new byte[0]));
  }

  /**
   * The page's bridge. JSON arguments are passed on as strings.
   */
  final class Bridge {
    @JavascriptInterface public void setSession(String token, String server) {
      Prefs.setSession(MainActivity.this, token, server);
    }

    @JavascriptInterface public void scheduleReminders(String json) {
      Reminders.schedule(MainActivity.this, json);
    }

    @JavascriptInterface public void prefetchAudio(String json) {
      media.prefetchAudio(json);
    }
  }
}
