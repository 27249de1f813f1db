/*
 * Foreground service that hosts location recording. start() takes a short partial wake lock and
 * launches the service. onStartCommand then promotes it to the foreground with a cached
 * notification, releases that lock, and starts RecordGps and the AutoDelete schedule. onDestroy
 * stops both and removes the notification. The wake lock, the notification and the isRunning flag
 * are static, so they are shared across service instances and calls.
 */
package com.as.gpstracker;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Random;

public class WorkerService extends Service {
    /**
     * Set only by start() and released in onStartCommand, this lock covers the gap until the
     * service is running.
     */
    private static PowerManager.WakeLock wakeLock = null;
    /**
     * Built on first use by createNotification and reused for each later foreground start.
     */
    private static Notification notification = null;
    /**
     * Reflects only the last start() or stop() call, not whether the system is still running the
     * service.
     */
    public static boolean isRunning = false;

    /**
     * The id is random in the range 1000 to 90998. From R on, the location foreground service type
     * is declared.
     */
    void showForegroundNotification() {
        if (notification == null) createNotification();
        int notificationId = new Random().nextInt(89999) + 1000;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(notificationId, notification);
        }
    }

    /**
     * BuildConfig.ENABLED decides what a tap on the notification opens. When it is set,
     * MainActivity opens. Otherwise the app's notification settings open from Lollipop on, with
     * different extra names before O, and the app details screen opens on older versions. From O
     * the notification goes through a low-importance channel that is hidden on the lock screen.
     * Before O the legacy builder is used, with minimum priority above Jelly Bean.
     */
    private static void createNotification() {
        Intent intent;
        if (BuildConfig.ENABLED) {
            intent = new Intent(App.getInstance(), MainActivity.class);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent = new Intent();
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, App.getInstance().getPackageName());
                } else {
                    intent = new Intent();
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra("app_package", "com.as.gpstracker2");
                    intent.putExtra("app_uid", App.getInstance().getApplicationInfo().uid);
                }
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:com.as.gpstracker2"));
            } else {
                try {
                    intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:com.as.gpstracker2"));
                } catch (ActivityNotFoundException anfe) {
                    intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                }
            }
        }
        // FLAG_IMMUTABLE is required from S on. Request code 0 with an equal intent makes later
        // calls return the same PendingIntent.
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(App.getInstance(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(App.getInstance(), 0, intent, 0);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                Log.e("com.as.gpstracker2", "NotificationManager=null");
            } else {
                final String appTitle = App.getInstance().getString(R.string.app_name);
                NotificationChannel notificationChannel = new NotificationChannel("com.as.gpstracker2", appTitle, NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                notificationManager.createNotificationChannel(notificationChannel);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getInstance(), "com.as.gpstracker2")
                        .setOngoing(true)
                        .setSmallIcon(R.mipmap.map)
                        .setContentTitle(appTitle)
                        .setContentIntent(pendingIntent)
                        .setCategory("service")
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_LOW);
                notification = builder.build();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notification = new Notification.Builder(App.getInstance()).setSmallIcon(R.mipmap.map)
                        .setContentTitle(App.getInstance().getString(R.string.app_name))
                        .setContentIntent(pendingIntent).build();
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
                    notification.priority = Notification.PRIORITY_MIN;
            } else {
                notification = new Notification.Builder(App.getInstance())
                        .setContentTitle(App.getInstance().getString(R.string.app_name))
                        .setContentIntent(pendingIntent).getNotification();
            }
        }
    }

    void hideForegroundNotification() {
        // Passing true also removes the notification.
        stopForeground(true);
    }

    public static void start() {
        // Any lock left from an earlier start() is released first, so only one start lock exists
        // at a time.
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
        if (ContextCompat.checkSelfPermission(App.getInstance(), Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
            PowerManager powerManager = (PowerManager) App.getInstance().getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.as.gpstracker2:StartService");
                // Held until onStartCommand releases it, at most 10 s.
                wakeLock.acquire(10 * 1000L);
            }
        }
        // From O on, this start must use startForegroundService, which obliges the service to call
        // startForeground in onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            App.getInstance().startForegroundService(new Intent(App.getInstance(), WorkerService.class));
        } else {
            App.getInstance().startService(new Intent(App.getInstance(), WorkerService.class));
        }
        isRunning = true;
    }

    public static void stop() {
        isRunning = false;
        // stopService leads to onDestroy, which stops recording and the delete thread.
        App.getInstance().stopService(new Intent(App.getInstance().getBaseContext(), WorkerService.class));
    }

    /**
     * Stops the service and starts it again, so onStartCommand applies the current settings.
     */
    public static void restart() {
        stop();
        start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; callers only start and stop it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Recording and the delete thread are stopped before the notification is removed and the
        // service ends.
        RecordGps.stop();
        AutoDelete.stopThread();
        hideForegroundNotification();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // This call must come first, because after startForegroundService the system expects
        // startForeground soon.
        showForegroundNotification();
        // The service is running now, so the lock taken in start() is no longer needed.
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
        RecordGps.start();
        AutoDelete.updateSchedule();
        // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
        // then runs again, possibly with a null intent, and recording restarts.
        return START_STICKY;
    }
}
