/*
 * Starts tracking from broadcasts. The custom start action launches WorkerService when the
 * tracking preference is on; the preference defaults to on. The boot actions instead schedule an
 * alarm that sends the start action back to this receiver ten seconds later. Action names are
 * matched ignoring case.
 */
package com.as.gpstracker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

public class StartReceiver extends BroadcastReceiver {
    public static final String ACTION_START = "com.as.gpstracker2.start";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(ACTION_START)) {
                if (UtilsApp.getBoolean(UtilsApp.PREF_TRACKING, true))
                    WorkerService.start();
            } else //noinspection ConstantConditions
                if (action.equalsIgnoreCase("android.intent.action.BOOT_COMPLETED") ||
                        action.equalsIgnoreCase("android.intent.action.LOCKED_BOOT_COMPLETED") ||
                        action.equalsIgnoreCase("android.intent.action.QUICKBOOT_POWERON") ||
                        action.equalsIgnoreCase("com.htc.intent.action.QUICKBOOT_POWERON")) {
                    // The alarm is one-shot; RTC_WAKEUP wakes the device when it fires, 10000 ms
                    // after the current time.
                    AlarmManager alarmManager = (AlarmManager) App.getInstance().getSystemService(Context.ALARM_SERVICE);
                    if (alarmManager != null) {
                        Intent runIntent = new Intent(App.getInstance(), StartReceiver.class);
                        runIntent.setAction(ACTION_START);
                        runIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        PendingIntent pendingIntent;
                        // From API level S a PendingIntent must declare its mutability, hence the
                        // immutable flag. Request code 0 with the same intent yields the same
                        // PendingIntent, so repeated boot broadcasts replace one alarm instead of
                        // adding more.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            pendingIntent = PendingIntent.getBroadcast(App.getInstance(), 0, runIntent, PendingIntent.FLAG_IMMUTABLE);
                        else
                            pendingIntent = PendingIntent.getBroadcast(App.getInstance(), 0, runIntent, 0);
                        if (pendingIntent != null) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(System.currentTimeMillis());
                            calendar.add(Calendar.MILLISECOND, 10000);
                            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                        }
                    }
                }
        }
    }
}
