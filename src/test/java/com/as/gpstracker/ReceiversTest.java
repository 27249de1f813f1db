/*
 * Tests the two receivers against Robolectric's shadow alarm manager and application.
 * StartReceiver answers boot actions with an RTC_WAKEUP alarm 10 s ahead whose PendingIntent comes
 * back to StartReceiver with ACTION_START. That action starts WorkerService only when
 * PREF_TRACKING is true. WakeUpReceiver's alarm takes a wake lock and schedules the next alarm,
 * and cancelWakeUp must stop the chain even with its static PendingIntent cleared. tearDown stops
 * the service and cancels the wake-up so no alarm or static state carries into the next test.
 */
package com.as.gpstracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;

/** StartReceiver's boot alarm and start action, WakeUpReceiver's alarm chain. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * getNextScheduledAlarm removes the alarm it returns, while peekNextScheduledAlarm leaves it;
     * the tests pick one or the other on purpose.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @After
    public void tearDown() {
        WorkerService.stop();
        WakeUpReceiver.cancelWakeUp();
    }

    @Test
    public void boot_setsStartAlarmTenSecondsLater() {
        // Each action's alarm is removed as it is read, so the next iteration sees only its own
        // alarm.
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED,
                "android.intent.action.QUICKBOOT_POWERON", "com.htc.intent.action.QUICKBOOT_POWERON"}) {
            long now = System.currentTimeMillis();
            new StartReceiver().onReceive(app, new Intent(action));
            ScheduledAlarm a = alarms.getNextScheduledAlarm();
            assertEquals(AlarmManager.RTC_WAKEUP, a.type);
            // A one-second tolerance covers the time between taking now and the receiver
            // scheduling.
            assertEquals(action, now + 10000, a.triggerAtTime, 1e3);
            Intent start = shadowOf(a.operation).getSavedIntent();
            assertEquals(StartReceiver.ACTION_START, start.getAction());
            assertEquals(StartReceiver.class.getName(), start.getComponent().getClassName());
        }
        new StartReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        // Because every boot alarm was removed above, null here shows that the screen-on action
        // scheduled nothing.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void startAction_startsServiceOnlyWhenTrackingWasOn() {
        // Tracking is switched off first, so this boot-and-fire must start no service; switched
        // on, the same sequence must start WorkerService.
        UtilsApp.putBoolean(UtilsApp.PREF_TRACKING, false);
        bootAndFire();
        assertNull(shadowApp.getNextStartedService());
        UtilsApp.putBoolean(UtilsApp.PREF_TRACKING, true);
        bootAndFire();
        assertEquals(WorkerService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void wakeUp_takesWakeLockAndSetsNextAlarmAtLastInterval() {
        shadowApp.grantPermissions(Manifest.permission.WAKE_LOCK); // a normal permission on a device
        long now = System.currentTimeMillis();
        WakeUpReceiver.scheduleWakeUp(5000);
        ScheduledAlarm a = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, a.type);
        assertEquals(now + 5000, a.triggerAtTime, 1e3);
        // Firing sends the alarm's PendingIntent; idling the main looper runs the receiver, which
        // takes the lock and schedules again.
        alarms.fireAlarm(a);
        shadowOf(Looper.getMainLooper()).idle();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals("com.as.gpstracker2:WakeLock", shadowOf(lock).getTag());
        // Removing that alarm here lets the null check below show that an Action extra other than
        // the wake-up one ends the chain without scheduling.
        assertEquals(now + 5000, alarms.getNextScheduledAlarm().triggerAtTime, 1e3); // 0 kept the interval
        new WakeUpReceiver().onReceive(app, new Intent().putExtra("Action", "Other"));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void cancelWakeUp_stopsTheChainInARestartedProcess() throws Exception {
        WakeUpReceiver.scheduleWakeUp(5000);
        // Clearing the static wakeUpIntent by reflection leaves cancelWakeUp with no stored
        // PendingIntent, yet the alarm must still be gone afterwards.
        Field pending = WakeUpReceiver.class.getDeclaredField("wakeUpIntent");
        pending.setAccessible(true);
        pending.set(null, null); // static fields start empty in a new process
        WakeUpReceiver.cancelWakeUp();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    /**
     * Boot schedules the start alarm, firing delivers ACTION_START, and idling runs the receiver's
     * handling on the main looper.
     */
    private void bootAndFire() {
        new StartReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
