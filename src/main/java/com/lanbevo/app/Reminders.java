/*
 * Turns a JSON array of entries with at, title and text into exact alarms and shows each one as a
 * notification when it fires. schedule first cancels the alarms counted on the last run, then sets
 * up to 60 future ones and saves the JSON and new count through Prefs. Receiver handles the alarm
 * broadcast by calling show, and Boot calls schedule again with the saved JSON.
 */
package com.lanbevo.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Reminders {
  private static final String ACTION = "com.lanbevo.app.REMINDER";
  static final String CHANNEL = "reminders";

  private Reminders() {
  }

  static void schedule(Context context, String json) {
    Context app = context.getApplicationContext();
    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    if (alarms == null) return;
    int previous = Prefs.notificationCount(app);
    // Cancelling works because pending builds a matching intent with the same request code; extras
    // are ignored when intents are matched.
    for (int i = 0; i < previous; i++) {
      alarms.cancel(pending(app, i, null, null));
    }
    int count = 0;
    try {
      JSONArray notifications = new JSONArray(json == null ? "[]" : json);
      long now = System.currentTimeMillis();
      // count numbers only the scheduled entries, so with entries at a past time, a future time
      // and another future time, the alarms get indices 0 and 1.
      for (int i = 0; i < notifications.length() && count < 60; i++) {
        JSONObject notification = notifications.getJSONObject(i);
        long at = notification.optLong("at", 0);
        // Entries with no "at", or with a time already passed, are skipped.
        if (at <= now) continue;
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(app, count++,
          notification.optString("title", "LANBEVO"), notification.optString("text", "")));
      }
      // The full array is saved, including past entries; a later reschedule skips those again.
      Prefs.setNotifications(app, notifications.toString(), count);
    } catch (Exception ignored) {
      // On a parse error the saved list is cleared, but the count still covers any alarms set
      // before the error so that they can be cancelled later.
      Prefs.setNotifications(app, "[]", count);
    }
  }

  private static PendingIntent pending(Context context, int index, String title, String text) {
    Intent intent = new Intent(context, Receiver.class).setAction(ACTION);
    if (title != null) intent.putExtra("title", title).putExtra("text", text).putExtra("index", index);
    // The request code is index + 1000, so an alarm with a reused index replaces the earlier one.
    return PendingIntent.getBroadcast(context, index + 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static void show(Context context, String title, String text, int index) {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) return;
    Notification.Builder builder;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (manager.getNotificationChannel(CHANNEL) == null) {
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Напоминания", NotificationManager.IMPORTANCE_DEFAULT));
      }
      builder = new Notification.Builder(context, CHANNEL);
    } else {
      builder = new Notification.Builder(context);
    }
    PendingIntent open = PendingIntent.getActivity(context, 0,
      new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    builder.setSmallIcon(R.drawable.ic_notify).setContentTitle(title).setContentText(text)
      .setStyle(new Notification.BigTextStyle().bigText(text)).setAutoCancel(true).setContentIntent(open);
    try {
      // The notification id is 2000 + index, so a reminder with the same index replaces the one
      // still shown.
      manager.notify(2000 + index, builder.build());
    } catch (SecurityException ignored) {
    }
  }

  public static class Receiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      if (!ACTION.equals(intent.getAction())) return;
      show(context, intent.getStringExtra("title"), intent.getStringExtra("text"), intent.getIntExtra("index", 0));
    }
  }

  public static class Boot extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      // The intent's action is not checked; any broadcast sent to this receiver reschedules from
      // the saved list.
      schedule(context, Prefs.notifications(context));
    }
  }
}
