/*
 * Checks that reminders handed over the bridge become alarms, that a fired alarm posts a
 * notification opening MainActivity, that a boot broadcast restores them and that each new
 * schedule replaces the earlier alarms. Alarms are fired by sending their PendingIntent by hand,
 * and the main looper is idled so the broadcast receivers run.
 */
package com.lanbevo.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
  private final AlarmManager alarms = (AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE);
  private final NotificationManager notifications = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);

  private List<ScheduledAlarm> scheduled() {
    return shadowOf(alarms).getScheduledAlarms();
  }

  private static String reminder(long at, String title) {
    return "{\"at\": " + at + ", \"title\": \"" + title + "\", \"text\": \"Time to practise\"}";
  }

  @Test public void reminderFiresNotificationAndComesBackAfterReboot() throws Exception {
    // One minute ahead, so the entry counts as future and is scheduled.
    long at = System.currentTimeMillis() + 60_000;
    AppHost.bridge(AppHost.launch()).scheduleReminders("[" + reminder(at, "Lesson") + "]");
    assertEquals(1, scheduled().size());
    ScheduledAlarm alarm = scheduled().get(0);
    assertEquals(at, alarm.getTriggerAtMs());

    // Sending the PendingIntent only queues the broadcast; idling the main looper delivers it to
    // the receiver.
    alarm.operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    Notification shown = shadowOf(notifications).getAllNotifications().get(0);
    assertEquals(Reminders.CHANNEL, shown.getChannelId());
    assertEquals(R.drawable.ic_notify, shown.getSmallIcon().getResId());
    assertEquals("Lesson", shown.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

    // Cancelling first means the single alarm after the boot broadcast was scheduled again, at the
    // same time, rather than left over.
    alarms.cancel(alarm.operation);
    AppHost.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, scheduled().size());
    assertEquals(at, scheduled().get(0).getTriggerAtMs());
  }

  @Test public void skipsPastEntriesAndCancelsEarlierAlarms() throws Exception {
    MainActivity.Bridge bridge = AppHost.bridge(AppHost.launch());
    long now = System.currentTimeMillis();
    bridge.scheduleReminders("[" + reminder(now - 1000, "Past") + "," + reminder(now + 60_000, "A") + "," + reminder(now + 120_000, "B") + "]");
    // The entry one second in the past is skipped, leaving two of the three.
    assertEquals(2, scheduled().size());
    bridge.scheduleReminders("[" + reminder(now + 180_000, "C") + "]");
    // A second call replaces the earlier alarms rather than adding to them, so only C remains.
    assertEquals(1, scheduled().size());
    assertEquals(now + 180_000, scheduled().get(0).getTriggerAtMs());
  }

  @Test public void receiverIgnoresOtherActions() {
    // The explicit intent does reach the receiver, so the absence of a notification shows the
    // action is checked.
    AppHost.app().sendBroadcast(new Intent(AppHost.app(), Reminders.Receiver.class).setAction("other").putExtra("title", "Lesson"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, shadowOf(notifications).getAllNotifications().size());
  }
}
