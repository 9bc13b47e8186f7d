package com.lanbevo.app;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import com.lanbevo.stubs.MediaStub;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start, which the test run does not pick up: opens MainActivity from the launcher
 * intent under Robolectric and prints the page it loaded. With -Dfolder=DIR it also starts the
 * stand-in (stubs/MediaStub.java) over DIR on loopback, as the app's server or, with -Dcloud=true,
 * as Firestore, hands its token over the bridge, and requests each path of -Dmedia="..." through
 * the activity's WebViewClient, printing status, type and size.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void start() throws Exception {
    String folder = System.getProperty("folder");
    MediaStub stub = folder == null ? null : new MediaStub(0, new File(folder), "start-token", 700_000);
    try {
      if (stub != null && Boolean.getBoolean("cloud")) {
        AppHost.bundleCloud("{\"apiKey\": \"start-token\", \"projectId\": \"start\", \"firestoreUrl\": \"" + stub.url() + "\"}");
      } else if (stub != null) {
        AppHost.useServer(stub.url());
      }
      MainActivity activity = AppHost.launch();
      System.out.println("Opened " + activity.getClass().getName() + " showing " + shadowOf(AppHost.web(activity)).getLastLoadedUrl());
      if (stub == null) return;
      AppHost.bridge(activity).setSession("start-token", null);
      for (String path : System.getProperty("media", "").trim().split("\\s+")) {
        if (path.isEmpty()) continue;
        WebResourceResponse response = AppHost.request(activity, path);
        // Status 0 is the WebView's default, 200.
        int status = response.getStatusCode() == 0 ? 200 : response.getStatusCode();
        System.out.println(path + " -> " + status + " " + response.getMimeType() + " " + response.getData().readAllBytes().length + " bytes");
      }
    } finally {
      if (stub != null) stub.stop();
    }
  }
}
