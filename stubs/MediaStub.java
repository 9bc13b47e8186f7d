/*
 * Stand-in for the two outside servers that MediaCache talks to, which can't be had here: the
 * app's media server and Firestore's document REST API. It serves the files of one folder on
 * loopback. Run it alone with: java stubs/MediaStub.java <port> <folder> <token>
 *
 * App server: GET /app/media/audio?key=K (file audio/K) and /app/media/avatar?uid=U&revision=R
 * (file avatar/U_R) need X-App-Token: <token>; GET /media/wallpaper?id=I, /media/intro?id=I
 * (files wallpaper/I, intro/I) and /media/intro-sound (file intro-sound) do not.
 * Firestore: GET /v1/projects/{project}/databases/(default)/documents/blobs/{id}[/parts/{i}]
 * ?key=<token> reads file blobs/{id}; a file over partSize bytes is split into part documents.
 * A file's type is the text of <file>.type when there is one, else it is guessed from its name.
 */
package com.lanbevo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MediaStub {
  private static final Pattern DOCUMENT = Pattern.compile("/v1/projects/[^/]+/databases/\\(default\\)/documents/blobs/([^/]+)(?:/parts/(\\d+))?");
  private final HttpServer server;
  private final File folder;
  private final String token;
  private final int partSize;
  /** Every request as "METHOD path?query", with " with token" when it sent X-App-Token, in order. */
  public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

  public MediaStub(int port, File folder, String token, int partSize) throws IOException {
    this.folder = folder;
    this.token = token;
    this.partSize = partSize;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String query = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
    String sent = exchange.getRequestHeaders().getFirst("X-App-Token");
    requests.add(exchange.getRequestMethod() + " " + path + (query.isEmpty() ? "" : "?" + query) + (sent == null ? "" : " with token"));
    List<String> values = new ArrayList<>();
    String key = null;
    for (String pair : query.split("&")) {
      if (pair.isEmpty()) continue;
      String[] split = pair.split("=", 2);
      String value = URLDecoder.decode(split.length > 1 ? split[1] : "", StandardCharsets.UTF_8);
      values.add(value);
      if (split[0].equals("key")) key = value;
    }
    Matcher document = DOCUMENT.matcher(path);
    try {
      if (!"GET".equals(exchange.getRequestMethod())) send(exchange, 405, null, new byte[0]);
      else if (document.matches()) {
        if (!token.equals(key)) send(exchange, 403, null, new byte[0]);
        else firestore(exchange, file("blobs/" + document.group(1)), document.group(2));
      } else if (path.startsWith("/app/media/") && !token.equals(sent)) {
        send(exchange, 401, null, new byte[0]);
      } else if (path.matches("/app/media/(audio|avatar)|/media/(wallpaper|intro|intro-sound)")) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        File file = file(values.isEmpty() ? name : name + "/" + String.join("_", values));
        send(exchange, 200, type(file, "application/octet-stream"), Files.readAllBytes(file.toPath()));
      } else {
        send(exchange, 404, null, new byte[0]);
      }
    } catch (IOException missing) {
      send(exchange, 404, null, new byte[0]);
    } finally {
      exchange.close();
    }
  }

  // Answers one Firestore document: the whole file, or its part count and type, or part i.
  private void firestore(HttpExchange exchange, File file, String part) throws IOException {
    byte[] bytes = Files.readAllBytes(file.toPath());
    int parts = Math.max(1, (bytes.length + partSize - 1) / partSize);
    StringBuilder fields = new StringBuilder();
    if (part != null) {
      int index = Integer.parseInt(part);
      if (index >= parts || parts == 1) throw new IOException("no part " + index);
      fields.append(data(Arrays.copyOfRange(bytes, index * partSize, Math.min(bytes.length, (index + 1) * partSize))));
    } else {
      fields.append("\"parts\": {\"integerValue\": \"").append(parts).append("\"}");
      if (parts == 1) fields.append(", ").append(data(bytes));
      String type = type(file, null);
      if (type != null) fields.append(", \"mime\": {\"stringValue\": \"").append(type.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
    }
    send(exchange, 200, "application/json; charset=UTF-8", ("{\"fields\": {" + fields + "}}").getBytes(StandardCharsets.UTF_8));
  }

  private static String data(byte[] bytes) {
    return "\"data\": {\"bytesValue\": \"" + Base64.getEncoder().encodeToString(bytes) + "\"}";
  }

  // A file below the folder; a name that would leave it, or a folder, counts as missing.
  private File file(String name) throws IOException {
    File file = new File(folder, name);
    if (name.contains("..") || !file.isFile()) throw new IOException("missing " + name);
    return file;
  }

  private static String type(File file, String fallback) throws IOException {
    File typeFile = new File(file.getPath() + ".type");
    if (typeFile.isFile()) return new String(Files.readAllBytes(typeFile.toPath()), StandardCharsets.UTF_8).trim();
    String guessed = URLConnection.guessContentTypeFromName(file.getName());
    return guessed != null ? guessed : fallback;
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(body);
    }
  }

  public static void main(String[] args) throws IOException {
    MediaStub stub = new MediaStub(Integer.parseInt(args[0]), new File(args[1]), args[2], 700_000);
    System.out.println("Serving " + args[1] + " at " + stub.url());
  }
}
