/*
 * Serves media requests from a WebView out of a local cache under files/media, downloading each
 * item once and answering with a WebResourceResponse. The constructor picks the backend for the
 * object's whole life: when the bundled cloud.json has both apiKey and projectId, requests go
 * through blobKey, firestoreDoc and downloadBlob; otherwise resolve maps them to a server URL that
 * download fetches. Both backends write to a per-thread ".part" file, rename it into place, and
 * keep the MIME type in a sibling ".type" file. prefetchAudio fills the same cache paths on one
 * background thread, so later serve calls find the files already present.
 */
package com.lanbevo.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MediaCache {
  /**
   * Size cap used only by download; firestoreDoc applies its own larger cap to the JSON body.
   */
  private static final long MAX_BYTES = 25L * 1024 * 1024;
  private final Context context;
  private final File root;
  /**
   * Null selects server mode; it is assigned once in the constructor and never changes.
   */
  private final JSONObject cloud;
  /**
   * One worker thread runs prefetch jobs, and the prefetching flag makes a call that arrives
   * during a run return at once instead of queuing.
   */
  private final ExecutorService prefetcher = Executors.newSingleThreadExecutor();
  private final AtomicBoolean prefetching = new AtomicBoolean(false);
  MediaCache(Context c) {
    context = c.getApplicationContext();
    root = new File(context.getFilesDir(), "media");
    root.mkdirs();
    // Cloud storage is used only when the bundled config has both an API key and a project id.
    JSONObject config = null;
    // A missing asset, read error or bad JSON is swallowed here and leaves cloud null, so server
    // mode is used.
    try (InputStream input = context.getAssets().open("www/offline/data/cloud.json")) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096]; int read;
      while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
      JSONObject parsed = new JSONObject(output.toString("UTF-8"));
      if (parsed.optString("apiKey").length() > 0 && parsed.optString("projectId").length() > 0) config = parsed;
    } catch (Exception ignored) {}
    cloud = config;
  }

  // Blob document key for a media request, or null when the request has none.
  private static String blobKey(Uri uri) {
    // Audio key "a:b:c" gives "audio:a:b", and a key without exactly three colon parts gives null;
    // avatar revision "abc.3" gives "avatar:abc", while a revision with no dot or a leading dot
    // gives null.
    String path = uri.getPath();
    if ("/media/audio".equals(path)) {
      String key = uri.getQueryParameter("key");
      if (key == null) return null;
      String[] parts = key.split(":");
      return parts.length == 3 ? "audio:" + parts[0] + ":" + parts[1] : null;
    }
    if ("/media/wallpaper".equals(path)) return uri.getQueryParameter("id") != null ? "wallpaper:" + uri.getQueryParameter("id") : null;
    if ("/media/intro".equals(path)) return uri.getQueryParameter("id") != null ? "intro:" + uri.getQueryParameter("id") : null;
    if ("/media/intro-sound".equals(path)) return "intro-sound";
    if ("/media/avatar".equals(path)) {
      String revision = uri.getQueryParameter("revision");
      if (revision != null && revision.indexOf('.') > 0) return "avatar:" + revision.substring(0, revision.indexOf('.'));
    }
    return null;
  }

  /**
   * Fetches one Firestore document over the REST API, with the API key passed as a query
   * parameter.
   */
  private JSONObject firestoreDoc(String document) throws IOException {
    String url = cloud.optString("firestoreUrl", "https://firestore.googleapis.com") + "/v1/projects/" + cloud.optString("projectId")
      + "/databases/(default)/documents/" + document + "?key=" + enc(cloud.optString("apiKey"));
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(10000); connection.setReadTimeout(30000);
    try {
      // Any status other than 200 becomes an IOException, which serveCloud turns into a not-found
      // response.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + connection.getResponseCode());
      try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[16384]; long total = 0; int read;
        while ((read = input.read(buffer)) > 0) { total += read; if (total > 52428800L) throw new IOException("too large"); output.write(buffer, 0, read); }
        JSONObject body = new JSONObject(output.toString("UTF-8"));
        // A document without "fields" yields an empty object, so every fieldString lookup on it
        // returns "".
        return body.optJSONObject("fields") == null ? new JSONObject() : body.getJSONObject("fields");
      } catch (JSONException error) {
        throw new IOException("bad json");
      }
    } finally { connection.disconnect(); }
  }

  /**
   * Firestore wraps each value by type, as in {"parts": {"integerValue": "3"}}; a missing field or
   * a different type gives "".
   */
  private static String fieldString(JSONObject fields, String name, String type) {
    JSONObject field = fields.optJSONObject(name);
    return field != null ? field.optString(type, "") : "";
  }

  // Large blobs are split into numbered part documents under the main document.
  private void downloadBlob(String key, File file, File typeFile) throws IOException {
    // Colons become '~' in the document id, so "audio:a:b" reads "blobs/audio~a~b".
    String document = "blobs/" + key.replace(':', '~');
    JSONObject fields = firestoreDoc(document);
    int parts = 1;
    // A missing or non-numeric parts field leaves parts at 1, so the data is read from the main
    // document itself.
    try { parts = Integer.parseInt(fieldString(fields, "parts", "integerValue")); } catch (NumberFormatException ignored) {}
    file.getParentFile().mkdirs();
    // Writing to ".part" and renaming only at the end means the cached file never exists
    // half-written. The exists() checks in serveCloud and prefetchAudio depend on this. Each thread
    // writes its own part file, so overlapping downloads of one blob never share one.
    File part = new File(file.getPath() + "." + Thread.currentThread().getId() + ".part");
    try (FileOutputStream output = new FileOutputStream(part)) {
      if (parts <= 1) output.write(Base64.decode(fieldString(fields, "data", "bytesValue"), Base64.DEFAULT));
      else for (int i = 0; i < parts; i++) output.write(Base64.decode(fieldString(firestoreDoc(document + "/parts/" + i), "data", "bytesValue"), Base64.DEFAULT));
    }
    // An empty result counts as a failure, as does a failed rename, so no zero-length file is ever
    // cached under the final name.
    if (part.length() == 0 || !part.renameTo(file)) throw new IOException("empty");
    // The type file is written only after the rename; if it is absent, serveCloud falls back to a
    // type based on the key.
    String mime = fieldString(fields, "mime", "stringValue");
    if (!mime.isEmpty()) try (FileOutputStream output = new FileOutputStream(typeFile)) { output.write(mime.getBytes("UTF-8")); }
  }

  WebResourceResponse serve(Uri uri) {
    // In cloud mode every request goes to serveCloud, and resolve and download are never used.
    if (cloud != null) return serveCloud(uri);
    String[] mapped = resolve(uri);
    if (mapped == null) return MainActivity.notFound();
    File file = new File(root, mapped[0]);
    File typeFile = new File(root, mapped[0] + ".type");
    try {
      // Files that already exist are served without any check against the server, which matches
      // the immutable caching header below.
      if (!file.exists()) download(mapped[1], "auth".equals(mapped[3]), file, typeFile);
      String type = mapped[2];
      // A fixed type from resolve takes priority; only intro media, which has an empty fixed type,
      // reads the stored server type.
      if (type.isEmpty() && typeFile.exists()) type = readSmall(typeFile);
      if (type.isEmpty()) type = "application/octet-stream";
      WebResourceResponse response = new WebResourceResponse(type, null, new FileInputStream(file));
      Map<String, String> headers = new HashMap<>();
      headers.put("Cache-Control", "max-age=31536000, immutable");
      headers.put("Access-Control-Allow-Origin", "*");
      headers.put("Content-Length", String.valueOf(file.length()));
      response.setResponseHeaders(headers);
      return response;
    } catch (IOException ignored) {
      return MainActivity.notFound();
    }
  }

  private WebResourceResponse serveCloud(Uri uri) {
    String key = blobKey(uri);
    if (key == null) return MainActivity.notFound();
    // Audio requests use the "key" parameter as the version and all others use "revision", so a
    // new revision gets a new cache file even when the blob document stays the same.
    String version = uri.getQueryParameter(uri.getQueryParameter("key") == null ? "revision" : "key");
    // Example: audio key "a:b:c" is cached under sha1("audio:a:b|a:b:c"); prefetchAudio builds the
    // same name, so both share one file.
    File file = new File(root, "cloud/" + sha1(key + "|" + (version == null ? "" : version)));
    File typeFile = new File(file.getPath() + ".type");
    try {
      if (!file.exists()) downloadBlob(key, file, typeFile);
      String type = typeFile.exists() ? readSmall(typeFile) : "";
      if (type.isEmpty()) type = key.startsWith("audio:") ? "audio/mpeg" : "application/octet-stream";
      WebResourceResponse response = new WebResourceResponse(type, null, new FileInputStream(file));
      Map<String, String> headers = new HashMap<>();
      headers.put("Cache-Control", "max-age=31536000, immutable");
      headers.put("Access-Control-Allow-Origin", "*");
      headers.put("Content-Length", String.valueOf(file.length()));
      response.setResponseHeaders(headers);
      return response;
    } catch (IOException ignored) {
      return MainActivity.notFound();
    }
  }

  // Stops after five failed downloads or when the network is no longer unmetered.
  void prefetchAudio(String json) {
    // Only one prefetch runs at a time; a call made during a run is dropped, not deferred.
    if (!prefetching.compareAndSet(false, true)) return;
    prefetcher.execute(() -> {
      try {
        JSONArray ids = new JSONArray(json);
        int failures = 0;
        // The unmetered check runs again before each item, so switching to a metered network stops
        // the run part way.
        for (int i = 0; i < ids.length() && failures < 5 && unmetered(); i++) {
          String id = ids.getString(i);
          if (cloud != null) {
            String[] parts = id.split(":");
            // Malformed ids are skipped and do not count toward the five-failure limit.
            if (parts.length != 3) continue;
            String key = "audio:" + parts[0] + ":" + parts[1];
            File file = new File(root, "cloud/" + sha1(key + "|" + id));
            if (file.exists()) continue;
            try {
              downloadBlob(key, file, new File(file.getPath() + ".type"));
            } catch (IOException ignored) {
              failures++;
            }
          } else {
            // The file name matches resolve's audio path, so serve later finds the prefetched
            // file.
            File file = new File(root, "audio/" + safe(id) + ".mp3");
            if (file.exists()) continue;
            try {
              download(Prefs.server(context) + "/app/media/audio?key=" + enc(id), true, file, new File(file.getPath() + ".type"));
            } catch (IOException ignored) {
              failures++;
            }
          }
        }
      } catch (Exception ignored) {
      } finally {
        prefetching.set(false);
      }
    });
  }

  /**
   * Returns the relative cache path, the download URL, a fixed MIME type or "", and "auth" when
   * the token header must be sent; null means not found.
   */
  private String[] resolve(Uri uri) {
    String path = uri.getPath();
    String query = uri.getEncodedQuery() == null ? "" : uri.getEncodedQuery();
    String server = Prefs.server(context);
    if ("/media/audio".equals(path)) {
      String key = uri.getQueryParameter("key");
      if (key == null || key.split(":").length != 3) return null;
      return new String[]{"audio/" + safe(key) + ".mp3", server + "/app/media/audio?key=" + enc(key), "audio/mpeg", "auth"};
    }
    if ("/media/avatar".equals(path)) {
      String uid = uri.getQueryParameter("uid"), revision = uri.getQueryParameter("revision");
      if (uid == null || revision == null) return null;
      return new String[]{"avatar/" + safe(uid + "_" + revision) + ".jpg", server + "/app/media/avatar?uid=" + enc(uid) + "&revision=" + enc(revision), "image/jpeg", "auth"};
    }
    // Only the three public paths get past this line; any other path is not found.
    if (!"/media/wallpaper".equals(path) && !"/media/intro".equals(path) && !"/media/intro-sound".equals(path)) return null;
    String type = "/media/wallpaper".equals(path) ? "image/webp" : "/media/intro-sound".equals(path) ? "audio/mpeg" : "";
    // Public media is cached under the SHA-1 of the path plus the raw query, so each distinct
    // query string gets its own file; wallpaper is fixed to image/webp, intro-sound to audio/mpeg,
    // and intro keeps the server's type.
    return new String[]{"public/" + sha1(path + "?" + query), server + path + (query.isEmpty() ? "" : "?" + query), type, ""};
  }

  private void download(String url, boolean auth, File file, File typeFile) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(10000); connection.setReadTimeout(30000);
    connection.setRequestProperty("X-Lanbevo-Android", "1");
    // The stored session token goes only to audio and avatar requests.
    if (auth) connection.setRequestProperty("X-App-Token", Prefs.token(context));
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + connection.getResponseCode());
      file.getParentFile().mkdirs();
      File part = new File(file.getPath() + "." + Thread.currentThread().getId() + ".part");
      try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(part)) {
        byte[] buffer = new byte[16384]; long total = 0; int read;
        // The limit is checked on the running total, so the download stops partway through and
        // throws once it passes MAX_BYTES.
        while ((read = input.read(buffer)) > 0) { total += read; if (total > MAX_BYTES) throw new IOException("too large"); output.write(buffer, 0, read); }
      }
      if (!part.renameTo(file)) throw new IOException("rename");
      String type = connection.getContentType();
      // Parameters are dropped before saving, so "audio/mpeg; charset=x" is stored as
      // "audio/mpeg".
      if (type != null) try (FileOutputStream output = new FileOutputStream(typeFile)) { output.write(type.split(";")[0].trim().getBytes("UTF-8")); }
    } finally { connection.disconnect(); }
  }

  private boolean unmetered() {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // No service, no active network, or a missing internet or not-metered capability all count as
    // metered.
    if (cm == null) return false;
    NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
    return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
  }

  private static String readSmall(File file) throws IOException { try (InputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] buffer = new byte[256]; int read; while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read); return output.toString("UTF-8"); } }
  /**
   * Replaces every character outside letters, digits, '_', '.' and '-', so "a:b:c" becomes
   * "a_b_c".
   */
  private static String safe(String value) { return value.replaceAll("[^A-Za-z0-9_.-]", "_"); }
  /**
   * If encoding fails, the raw value is returned unchanged.
   */
  private static String enc(String value) { try { return URLEncoder.encode(value, "UTF-8"); } catch (Exception error) { return value; } }
  /**
   * Produces 40 lowercase hex characters; if hashing fails, the sanitized input is used as the
   * name instead.
   */
  private static String sha1(String value) { try { byte[] bytes = MessageDigest.getInstance("SHA-1").digest(value.getBytes("UTF-8")); StringBuilder out = new StringBuilder(); for (byte item : bytes) out.append(String.format("%02x", item)); return out.toString(); } catch (Exception error) { return safe(value); } }
}
