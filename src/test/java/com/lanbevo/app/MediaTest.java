package com.lanbevo.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.webkit.WebResourceResponse;

import com.lanbevo.stubs.MediaStub;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private MediaStub stub;
  private MainActivity activity;

  @Before public void start() throws IOException {
    stub = new MediaStub(0, folder.getRoot(), "secret", 8);
  }

  @After public void stop() {
    stub.stop();
  }

  private void file(String name, String text) throws IOException {
    File file = new File(folder.getRoot(), name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(UTF_8));
  }

  // Server mode, with the stand-in's token handed over as the page does.
  private void openServerMode() throws Exception {
    AppHost.useServer(stub.url());
    activity = AppHost.launch();
    AppHost.bridge(activity).setSession("secret", null);
  }

  private void openCloudMode() throws Exception {
    AppHost.bundleCloud("{\"apiKey\": \"secret\", \"projectId\": \"p1\", \"firestoreUrl\": \"" + stub.url() + "\"}");
    activity = AppHost.launch();
  }

  private WebResourceResponse get(String path) {
    return AppHost.request(activity, path);
  }

  private static String body(WebResourceResponse response) throws IOException {
    return new String(response.getData().readAllBytes(), UTF_8);
  }

  private static void network(boolean unmetered) {
    ConnectivityManager connectivity = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    if (unmetered) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
  }

  private void assertServed(String path, String type, String text) throws IOException {
    WebResourceResponse response = get(path);
    assertEquals(type, response.getMimeType());
    assertEquals("max-age=31536000, immutable", response.getResponseHeaders().get("Cache-Control"));
    assertEquals(text, body(response));
  }

  @Test public void serverAudioDownloadedOnceWithTokenThenCached() throws Exception {
    file("audio/a:b:c", "sound");
    openServerMode();
    assertServed("/media/audio?key=a:b:c", "audio/mpeg", "sound");
    assertServed("/media/audio?key=a:b:c", "audio/mpeg", "sound");
    assertEquals(List.of("GET /app/media/audio?key=a%3Ab%3Ac with token"), stub.requests);
  }

  @Test public void serverTypesAndTokenFollowTheKind() throws Exception {
    file("avatar/u1_17.3", "face");
    file("wallpaper/w1", "wall");
    file("intro/i1", "intro");
    file("intro/i1.type", "image/png; charset=binary");
    file("intro-sound", "tune");
    openServerMode();
    assertServed("/media/avatar?uid=u1&revision=17.3", "image/jpeg", "face");
    assertServed("/media/wallpaper?id=w1", "image/webp", "wall");
    assertServed("/media/intro?id=i1", "image/png", "intro");
    assertServed("/media/intro-sound", "audio/mpeg", "tune");
    assertEquals(List.of("GET /app/media/avatar?uid=u1&revision=17.3 with token", "GET /media/wallpaper?id=w1",
      "GET /media/intro?id=i1", "GET /media/intro-sound"), stub.requests);
  }

  @Test public void badKeysAndFailedDownloadsAnswerNotFound() throws Exception {
    file("audio/a:b:c", "sound");
    openServerMode();
    assertEquals(404, get("/media/audio?key=a:b").getStatusCode());
    assertEquals(404, get("/media/wallpaper?id=none").getStatusCode());
    AppHost.bridge(activity).setSession("stale", null);
    assertEquals(404, get("/media/audio?key=a:b:c").getStatusCode());
    assertEquals(List.of("GET /media/wallpaper?id=none", "GET /app/media/audio?key=a%3Ab%3Ac with token"), stub.requests);
  }

  @Test public void cloudAudioReadFromBlobThenCached() throws Exception {
    file("blobs/audio~a~b", "sound");
    openCloudMode();
    assertServed("/media/audio?key=a:b:c", "audio/mpeg", "sound");
    assertServed("/media/audio?key=a:b:c", "audio/mpeg", "sound");
    assertEquals(List.of("GET /v1/projects/p1/databases/(default)/documents/blobs/audio~a~b?key=secret"), stub.requests);
  }

  @Test public void cloudJoinsPartsAndPicksTheType() throws Exception {
    file("blobs/intro~i1", "a blob in three parts");
    file("blobs/intro~i1.type", "image/gif");
    file("blobs/intro-sound", "tune");
    openCloudMode();
    assertServed("/media/intro?id=i1&revision=2", "image/gif", "a blob in three parts");
    assertServed("/media/intro-sound", "application/octet-stream", "tune");
    assertEquals(404, get("/media/wallpaper?id=none").getStatusCode());
    assertEquals(6, stub.requests.size());
  }

  @Test public void prefetchedAudioIsServedFromCache() throws Exception {
    file("audio/a:b:c", "sound");
    openServerMode();
    network(true);
    AppHost.bridge(activity).prefetchAudio("[\"a:b:c\"]");
    AppHost.awaitPrefetch(activity);
    assertServed("/media/audio?key=a:b:c", "audio/mpeg", "sound");
    assertEquals(List.of("GET /app/media/audio?key=a%3Ab%3Ac with token"), stub.requests);
  }

  @Test public void cloudPrefetchIsServedFromCache() throws Exception {
    file("blobs/audio~a~b", "sound");
    openCloudMode();
    network(true);
    AppHost.bridge(activity).prefetchAudio("[\"a:b:c\"]");
    AppHost.awaitPrefetch(activity);
    assertServed("/media/audio?key=a:b:c", "audio/mpeg", "sound");
    assertEquals(1, stub.requests.size());
  }

  @Test public void prefetchNeedsUnmeteredNetworkAndStopsAfterFiveFailures() throws Exception {
    openServerMode();
    network(false);
    AppHost.bridge(activity).prefetchAudio("[\"a:b:1\"]");
    AppHost.awaitPrefetch(activity);
    assertEquals(0, stub.requests.size());
    network(true);
    AppHost.bridge(activity).prefetchAudio("[\"a:b:1\", \"a:b:2\", \"a:b:3\", \"a:b:4\", \"a:b:5\", \"a:b:6\", \"a:b:7\"]");
    AppHost.awaitPrefetch(activity);
    assertEquals(5, stub.requests.size());
  }
}
