package com.lanbevo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Opens MainActivity as the launcher does and reaches its WebView client and bridge as the page
 * does. The tests and the start share it.
 */
final class AppHost {
  private AppHost() {
  }

  static Context app() {
    return RuntimeEnvironment.getApplication();
  }

  // Starts the activity that the manifest's launcher intent names.
  static MainActivity launch() throws ClassNotFoundException {
    Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    return (MainActivity) Robolectric.buildActivity(type, intent).setup().get();
  }

  static WebView web(Activity activity) {
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  static MainActivity.Bridge bridge(Activity activity) {
    return (MainActivity.Bridge) shadowOf(web(activity)).getJavascriptInterface(MainActivity.BRIDGE);
  }

  // A GET of path, relative to the bundled page, through the activity's WebViewClient.
  static WebResourceResponse request(Activity activity, String path) {
    Uri url = Uri.parse("file://" + path);
    return shadowOf(web(activity)).getWebViewClient().shouldInterceptRequest(web(activity), new WebResourceRequest() {
      @Override public Uri getUrl() { return url; }
      @Override public boolean isForMainFrame() { return false; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    });
  }

  // Points the app's server setting at url (the bridge keeps https:// servers only).
  static void useServer(String url) {
    app().getSharedPreferences("lanbevo", Context.MODE_PRIVATE).edit().putString("server", url).commit();
  }

  // Bundles www/offline/data/cloud.json with the given text; call it before launch().
  static void bundleCloud(String json) throws IOException {
    File zip = new File(app().getCacheDir(), "cloud-assets.zip");
    try (ZipOutputStream output = new ZipOutputStream(new FileOutputStream(zip))) {
      output.putNextEntry(new ZipEntry("assets/www/offline/data/cloud.json"));
      output.write(json.getBytes(StandardCharsets.UTF_8));
    }
    app().getAssets().addAssetPath(zip.getPath());
  }

  // Waits up to ten seconds for the activity's audio prefetch run to end.
  static void awaitPrefetch(MainActivity activity) throws Exception {
    Field media = MainActivity.class.getDeclaredField("media");
    Field flag = MediaCache.class.getDeclaredField("prefetching");
    media.setAccessible(true);
    flag.setAccessible(true);
    AtomicBoolean running = (AtomicBoolean) flag.get(media.get(activity));
    for (int i = 0; i < 200 && running.get(); i++) Thread.sleep(50);
  }
}
