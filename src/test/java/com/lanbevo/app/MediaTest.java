/*
 * Runs the WebView's /media/ requests end to end against MediaStub serving a temporary folder on
 * loopback. The app is pointed at it either as its server or, through a bundled cloud.json, as
 * Firestore. Each test writes the files to serve, opens one mode, requests paths through the
 * activity's WebViewClient and then checks both the responses and stub.requests. That list records
 * which calls reached the network and in what order, so it is how caching, token use and retry
 * limits are shown. A second hand-built server forces two downloads of one item to overlap.
 */
package com.lanbevo.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.webkit.WebResourceResponse;

import com.lanbevo.stubs.MediaStub;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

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
  private HttpServer overlap;
  private MainActivity activity;

  @Before public void start() throws IOException {
    // Port 0 lets the system pick a free port. Part size 8 splits any blob over eight bytes into
    // part documents. "secret" is both the X-App-Token and the Firestore key.
    stub = new MediaStub(0, folder.getRoot(), "secret", 8);
  }

  @After public void stop() {
    stub.stop();
    // Only tests that call overlapping create this server, so it may be null.
    if (overlap != null) overlap.stop(0);
  }

  private void file(String name, String text) throws IOException {
    File file = new File(folder.getRoot(), name);
    // Names such as audio/a:b:c include a folder, which has to exist before the write.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(UTF_8));
  }

  // Server mode, with the stand-in's token handed over as the page does.
  private void openServerMode() throws Exception {
    // Written before launch, since onCreate builds the media cache.
    AppHost.useServer(stub.url());
    activity = AppHost.launch();
    // The token must equal the stub's, or /app/media/ downloads get 401.
    AppHost.bridge(activity).setSession("secret", null);
  }

  private void openCloudMode() throws Exception {
    openCloudMode(stub.url());
  }

  private void openCloudMode(String firestoreUrl) throws Exception {
    // apiKey becomes the key query parameter on each Firestore GET, and firestoreUrl sends those
    // GETs to the given server.
    AppHost.bundleCloud("{\"apiKey\": \"secret\", \"projectId\": \"p1\", \"firestoreUrl\": \"" + firestoreUrl + "\"}");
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
    // Replaces the active network's capabilities with internet, plus not-metered when asked, so a
    // prefetch test can switch between the two.
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
  }

  private void assertServed(String path, String type, String text) throws IOException {
    WebResourceResponse response = get(path);
    assertEquals(type, response.getMimeType());
    // 31536000 seconds is 365 days, so every served item may be kept by the WebView without asking
    // again.
    assertEquals("max-age=31536000, immutable", response.getResponseHeaders().get("Cache-Control"));
    assertEquals(text, body(response));
  }

  /**
   * Answers each path with its text. The first request for held stops halfway until a second one
   * for held has come, and that one until the first is answered, so two downloads overlap.
   */
  private String overlapping(Map<String, String> answers, String held) throws IOException {
    CountDownLatch second = new CountDownLatch(1), firstDone = new CountDownLatch(1);
    // count tells the two held requests apart: the first to arrive waits, and the later one
    // releases it.
    AtomicInteger count = new AtomicInteger();
    overlap = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // A pool is needed because both held exchanges block at the same time; the server's default
    // single dispatcher thread would leave the first waiting for a second request that could never
    // be handled.
    overlap.setExecutor(Executors.newCachedThreadPool());
    overlap.createContext("/", exchange -> {
      byte[] bytes = answers.get(exchange.getRequestURI().getPath()).getBytes(UTF_8);
      // Only held is split. For example, "soundtrack" is 10 bytes: 5 are sent, then the exchange
      // stalls before the other 5.
      int half = exchange.getRequestURI().getPath().equals(held) ? bytes.length / 2 : bytes.length;
      // The full length is declared up front, so the client keeps waiting for the rest instead of
      // seeing the body end early.
      exchange.sendResponseHeaders(200, bytes.length);
      exchange.getResponseBody().write(bytes, 0, half);
      exchange.getResponseBody().flush();
      try {
        // The first request waits until the second one arrives and then 300 ms more, so both
        // downloads are in flight together. The second then waits until the first has been
        // answered, so it finishes last.
        if (half < bytes.length && count.incrementAndGet() == 1) { second.await(); Thread.sleep(300); }
        else if (half < bytes.length) { second.countDown(); firstDone.await(); }
      } catch (InterruptedException error) {
        throw new IOException(error);
      }
      exchange.getResponseBody().write(bytes, half, bytes.length - half);
      exchange.close();
      if (half < bytes.length) firstDone.countDown();
    });
    overlap.start();
    return "http://127.0.0.1:" + overlap.getAddress().getPort();
  }

  // Two page requests for one missing item at once; each must get the whole item.
  private void assertBothServed(String path, String text) throws Exception {
    ExecutorService pages = Executors.newFixedThreadPool(2);
    // Two threads let both requests reach the WebViewClient at the same time. Each body is read in
    // full, so a response holding only part of the item fails the comparison.
    Future<WebResourceResponse> first = pages.submit(() -> get(path)), second = pages.submit(() -> get(path));
    assertEquals(text, body(first.get()));
    assertEquals(text, body(second.get()));
    pages.shutdown();
  }

  @Test public void serverAudioDownloadedOnceWithTokenThenCached() throws Exception {
    file("audio/a:b:c", "sound");
    openServerMode();
    assertServed("/media/audio?key=a:b:c", "audio/mpeg", "sound");
    assertServed("/media/audio?key=a:b:c", "audio/mpeg", "sound");
    // The colons in the key are sent encoded as %3A, along with the token. There is only one
    // request, so the second answer came from the cache.
    assertEquals(List.of("GET /app/media/audio?key=a%3Ab%3Ac with token"), stub.requests);
  }

  @Test public void serverTypesAndTokenFollowTheKind() throws Exception {
    file("avatar/u1_17.3", "face");
    file("wallpaper/w1", "wall");
    file("intro/i1", "intro");
    file("intro/i1.type", "image/png; charset=binary");
    file("intro-sound", "tune");
    openServerMode();
    // uid and revision become the file u1_17.3 because the stub joins the query values with _.
    assertServed("/media/avatar?uid=u1&revision=17.3", "image/jpeg", "face");
    assertServed("/media/wallpaper?id=w1", "image/webp", "wall");
    // The .type file makes the stub send image/png with a charset parameter, and the served type
    // keeps only image/png.
    assertServed("/media/intro?id=i1", "image/png", "intro");
    assertServed("/media/intro-sound", "audio/mpeg", "tune");
    // Only audio and avatar go to /app/media/ with the token; wallpaper, intro and intro-sound go
    // to /media/ without one.
    assertEquals(List.of("GET /app/media/avatar?uid=u1&revision=17.3 with token", "GET /media/wallpaper?id=w1",
      "GET /media/intro?id=i1", "GET /media/intro-sound"), stub.requests);
  }

  @Test public void badKeysAndFailedDownloadsAnswerNotFound() throws Exception {
    file("audio/a:b:c", "sound");
    openServerMode();
    // A key of two parts gets 404 without any download, as the recorded list shows.
    assertEquals(404, get("/media/audio?key=a:b").getStatusCode());
    assertEquals(404, get("/media/wallpaper?id=none").getStatusCode());
    AppHost.bridge(activity).setSession("stale", null);
    // With a stale token the stub answers 401, which must also reach the page as 404.
    assertEquals(404, get("/media/audio?key=a:b:c").getStatusCode());
    assertEquals(List.of("GET /media/wallpaper?id=none", "GET /app/media/audio?key=a%3Ab%3Ac with token"), stub.requests);
  }

  @Test public void overlappingServerDownloadsBothServeTheWholeItem() throws Exception {
    // No token is set; this server ignores it. The first held response waits for a second request,
    // so the test only finishes if both page requests start their own download.
    AppHost.useServer(overlapping(Map.of("/app/media/audio", "soundtrack"), "/app/media/audio"));
    activity = AppHost.launch();
    // Each page must get all ten bytes even though the two downloads end at different times.
    assertBothServed("/media/audio?key=a:b:c", "soundtrack");
  }

  @Test public void cloudAudioReadFromBlobThenCached() throws Exception {
    file("blobs/audio~a~b", "sound");
    openCloudMode();
    assertServed("/media/audio?key=a:b:c", "audio/mpeg", "sound");
    assertServed("/media/audio?key=a:b:c", "audio/mpeg", "sound");
    // The key a:b:c is read from blob audio~a~b: the colons become ~ and the last part is dropped.
    // There is one request for two reads.
    assertEquals(List.of("GET /v1/projects/p1/databases/(default)/documents/blobs/audio~a~b?key=secret"), stub.requests);
  }

  @Test public void cloudJoinsPartsAndPicksTheType() throws Exception {
    file("blobs/intro~i1", "a blob in three parts");
    file("blobs/intro~i1.type", "image/gif");
    file("blobs/intro-sound", "tune");
    openCloudMode();
    // The revision is not part of the blob id. The text is 21 bytes, which makes ceil(21/8) = 3
    // parts, and the mime field supplies image/gif.
    assertServed("/media/intro?id=i1&revision=2", "image/gif", "a blob in three parts");
    // "tune" is 4 bytes and fits in the document itself. The stub names no type for it, so the
    // fallback type is served.
    assertServed("/media/intro-sound", "application/octet-stream", "tune");
    assertEquals(404, get("/media/wallpaper?id=none").getStatusCode());
    // Six requests in all: 1 document plus 3 parts for intro, 1 for intro-sound and 1 for the
    // missing wallpaper.
    assertEquals(6, stub.requests.size());
  }

  @Test public void overlappingCloudDownloadsBothServeTheWholeItem() throws Exception {
    String document = "/v1/projects/p1/databases/(default)/documents/blobs/audio~a~b";
    // The document declares two parts and the last one is held, so two reads of one item overlap
    // while they are joining parts. The two parts' bytes joined must give soundtrack.
    openCloudMode(overlapping(Map.of(document, "{\"fields\": {\"parts\": {\"integerValue\": \"2\"}}}",
      document + "/parts/0", "{\"fields\": {\"data\": {\"bytesValue\": \"c291bmQ=\"}}}",
      document + "/parts/1", "{\"fields\": {\"data\": {\"bytesValue\": \"dHJhY2s=\"}}}"), document + "/parts/1"));
    assertBothServed("/media/audio?key=a:b:c", "soundtrack");
  }

  @Test public void prefetchedAudioIsServedFromCache() throws Exception {
    file("audio/a:b:c", "sound");
    openServerMode();
    network(true);
    AppHost.bridge(activity).prefetchAudio("[\"a:b:c\"]");
    // The prefetch runs in the background, so the request waits on the cache's prefetching flag;
    // otherwise the page request could start a second download.
    AppHost.awaitPrefetch(activity);
    assertServed("/media/audio?key=a:b:c", "audio/mpeg", "sound");
    // The single recorded request shows that the page request was served from what the prefetch
    // stored.
    assertEquals(List.of("GET /app/media/audio?key=a%3Ab%3Ac with token"), stub.requests);
  }

  @Test public void cloudPrefetchIsServedFromCache() throws Exception {
    file("blobs/audio~a~b", "sound");
    openCloudMode();
    network(true);
    AppHost.bridge(activity).prefetchAudio("[\"a:b:c\"]");
    AppHost.awaitPrefetch(activity);
    assertServed("/media/audio?key=a:b:c", "audio/mpeg", "sound");
    // "sound" is 5 bytes, under the part size, so one document read covers the prefetch and none
    // is left for the page request.
    assertEquals(1, stub.requests.size());
  }

  @Test public void prefetchNeedsUnmeteredNetworkAndStopsAfterFiveFailures() throws Exception {
    openServerMode();
    network(false);
    AppHost.bridge(activity).prefetchAudio("[\"a:b:1\"]");
    AppHost.awaitPrefetch(activity);
    // On a metered network no download is attempted.
    assertEquals(0, stub.requests.size());
    network(true);
    AppHost.bridge(activity).prefetchAudio("[\"a:b:1\", \"a:b:2\", \"a:b:3\", \"a:b:4\", \"a:b:5\", \"a:b:6\", \"a:b:7\"]");
    AppHost.awaitPrefetch(activity);
    // None of the seven keys exists, so each download fails with 404. The run stops after five
    // failures, leaving two keys untried.
    assertEquals(5, stub.requests.size());
  }
}
