/*
 * Reads and writes the app's session and reminder state in one private preferences file. server
 * falls back to DEFAULT_SERVER when nothing is stored, and setSession keeps the previous server
 * unless the new one starts with https. The stored notification JSON and count are what Reminders
 * uses to cancel and restore alarms.
 */
package com.lanbevo.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the private "lanbevo" shared preferences.
 */
final class Prefs {
  static final String DEFAULT_SERVER = "https://bot-server.example";

  private Prefs() {
  }

  private static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences("lanbevo", Context.MODE_PRIVATE);
  }

  static String server(Context context) {
    String value = prefs(context).getString("server", "");
    // A stored empty string counts as unset, so it also falls back to the default server.
    return value == null || value.isEmpty() ? DEFAULT_SERVER : value;
  }

  static String token(Context context) {
    return prefs(context).getString("token", "");
  }

  static void setSession(Context context, String token, String server) {
    SharedPreferences.Editor editor = prefs(context).edit().putString("token", token == null ? "" : token);
    // The token is always written, with null stored as "", while a null or non-https server leaves
    // the old value in place.
    if (server != null && server.startsWith("https://")) editor.putString("server", server);
    editor.apply();
  }

  static String notifications(Context context) {
    return prefs(context).getString("notifications", "[]");
  }

  static void setNotifications(Context context, String json, int scheduled) {
    // The count is how many alarms were actually set, which can be fewer than the entries in the
    // JSON; Reminders relies on it to cancel exactly those alarms.
    prefs(context).edit().putString("notifications", json).putInt("notification_count", scheduled).apply();
  }

  static int notificationCount(Context context) {
    return prefs(context).getInt("notification_count", 0);
  }

  static boolean askedNotifications(Context context) {
    return prefs(context).getBoolean("asked_notifications", false);
  }

  static void markAskedNotifications(Context context) {
    prefs(context).edit().putBoolean("asked_notifications", true).apply();
  }
}
