/*
 * Keeps the device waking up periodically through a chain of one-shot alarms. scheduleWakeUp sets
 * an RTC_WAKEUP alarm for the current time plus the interval. When it fires, onReceive takes a
 * 10-second partial wake lock and schedules the next alarm with the stored interval, so the chain
 * runs until cancelWakeUp releases the lock and cancels the pending alarm. The lock, the
 * PendingIntent and the interval are static, and the static methods that touch them are
 * synchronized on the class.
 */
package com.as.gpstracker;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

import java.util.Calendar;

public class WakeUpReceiver extends BroadcastReceiver {
    private static final String ACTION_EXTRA = "Action";
    private static final String WAKE_UP_ACTION = "WakeUp";
    /**
     * Holds the last positive interval passed to scheduleWakeUp, and 60000 ms until one is passed.
     * The call scheduleWakeUp(0) from onReceive reuses it.
     */
    private static int wakeUpIntervalMillis = 60000;
    private static PowerManager.WakeLock wakeLock = null;
    private static PendingIntent wakeUpIntent = null;

    static synchronized void scheduleWakeUp(int intervalMillis) {
        if (intervalMillis > 0) wakeUpIntervalMillis = intervalMillis;
        AlarmManager alarmManager = (AlarmManager) App.getInstance().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // The PendingIntent is built once and reused, so each scheduling replaces the same
            // alarm instead of adding another. FLAG_IMMUTABLE is required from S on.
            if (wakeUpIntent == null) {
                Intent intent = new Intent(App.getInstance(), WakeUpReceiver.class);
                intent.putExtra(ACTION_EXTRA, WAKE_UP_ACTION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    wakeUpIntent = PendingIntent.getBroadcast(App.getInstance(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
                } else {
                    wakeUpIntent = PendingIntent.getBroadcast(App.getInstance(), 0, intent, 0);
                }
            }
            // With the default interval, the alarm fires at the current wall-clock time plus 60000
            // ms.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.MILLISECOND, wakeUpIntervalMillis);
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), wakeUpIntent);
        }
    }

    static synchronized void acquireWakeLock() {
        // The lock object is created once, and only when WAKE_LOCK is granted; without that
        // permission nothing is acquired.
        if (wakeLock == null) {
            if (ContextCompat.checkSelfPermission(App.getInstance(), Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
                PowerManager powerManager = (PowerManager) App.getInstance().getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.as.gpstracker2:WakeLock");
                }
            }
        }
        // The 10-second timeout lets the system drop the lock even if releaseWakeLock is never
        // called; a lock that is already held is not acquired again.
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire(10 * 1000L);
        }
    }

    static synchronized void cancelWakeUp() {
        releaseWakeLock();
        AlarmManager alarmManager = (AlarmManager) App.getInstance().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // In a restarted process wakeUpIntent is empty while an alarm may still be pending, so
            // the PendingIntent is looked up again (extras take no part in the match).
            if (wakeUpIntent == null) {
                wakeUpIntent = PendingIntent.getBroadcast(App.getInstance(), 0, new Intent(App.getInstance(), WakeUpReceiver.class),
                        PendingIntent.FLAG_NO_CREATE | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));
            }
            if (wakeUpIntent != null) {
                alarmManager.cancel(wakeUpIntent);
                wakeUpIntent = null;
            }
        }
    }

    static synchronized void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only intents carrying the WakeUp action extra take the lock and set the next alarm; any
        // other intent is ignored.
        if (intent != null && intent.hasExtra(ACTION_EXTRA)) {
            String action = intent.getStringExtra(ACTION_EXTRA);
            if (action != null && action.equals(WAKE_UP_ACTION)) {
                acquireWakeLock();
                scheduleWakeUp(0);
            }
        }
    }
}
