/*
 * Collects location fixes on a background thread and stores those that pass accuracy and distance
 * filters. start reads the settings and falls back to the default mode when Play Services or the
 * fine-location permission is missing. It then publishes the values in atomics and launches a
 * fresh GpsThread after stopping any earlier one. The thread prepares a Looper, registers the
 * listeners for the chosen mode on it, and feeds each fix, plus any cached last-known fix, to
 * processLocation, which writes a row through DataBaseHelper, broadcasts an update and releases
 * the wake lock. stop interrupts the thread; a once-a-second timer sees the flag and quits the
 * looper, after which the thread unregisters its listeners.
 */
package com.as.gpstracker;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs location tracking on a dedicated Looper thread. The settings are read into atomics by
 * start and then read by that thread and by the listener callbacks.
 */
class RecordGps {
    /**
     * The values stored for the location-mode setting; run switches on them, and any other value
     * makes the thread register nothing.
     */
    public static final int PROVIDER_DEFAULT = 0;
    public static final int PROVIDER_GPS = 1;
    public static final int PROVIDER_NETWORK = 2;
    public static final int PROVIDER_FUSED = 3;
    public static final int PROVIDER_PASSIVE = 4;

    /**
     * The constants used as fallback values here and in start must be passed identically in both
     * places. The atomics are overwritten on every start call.
     */
    private static final AtomicInteger providerType = new AtomicInteger(UtilsApp.DEFAULT_LOCATION_MODE);
    private static final AtomicInteger minTimeMs = new AtomicInteger(UtilsApp.DEFAULT_INTERVAL);
    private static final AtomicInteger minDistance = new AtomicInteger(UtilsApp.DEFAULT_DISTANCE);
    private static final AtomicInteger maxAccuracy = new AtomicInteger(UtilsApp.DEFAULT_ACCURACY);
    /**
     * The last accepted fix, against which each new fix is measured for the distance filter. It
     * starts with latitude and longitude 0, which processLocation reads as no previous fix. Access
     * is guarded by locking this object because fixes arrive both on the looper thread and through
     * the fused last-location listener, which runs on the main thread.
     */
    private static final Location lastLocation = new Location("");

    /**
     * The current worker, or null; start replaces it on every call instead of reusing it.
     */
    private static GpsThread thread = null;

    /**
     * Because stop runs first, a settings change takes effect through a brand-new thread. The
     * interval setting is in seconds and is multiplied by 1000, so 30 becomes 30000 ms for both
     * the location requests and the wake-up schedule.
     */
    static void start() {
        stop();
        int tempProvider = UtilsApp.getInt(UtilsApp.KEY_LOCATION_MODE, UtilsApp.DEFAULT_LOCATION_MODE);
        if (tempProvider == RecordGps.PROVIDER_FUSED)
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(App.getInstance()) != ConnectionResult.SUCCESS)
                tempProvider = RecordGps.PROVIDER_DEFAULT;
        if (tempProvider == RecordGps.PROVIDER_GPS)
            if (ContextCompat.checkSelfPermission(App.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                tempProvider = RecordGps.PROVIDER_DEFAULT;
        // The atomics are written before thread.start below, so the new thread sees these values
        // when run reads them.
        providerType.set(tempProvider);
        minTimeMs.set(UtilsApp.getInt(UtilsApp.KEY_INTERVAL, UtilsApp.DEFAULT_INTERVAL) * 1000);
        minDistance.set(UtilsApp.getInt(UtilsApp.KEY_DISTANCE, UtilsApp.DEFAULT_DISTANCE));
        maxAccuracy.set(UtilsApp.getInt(UtilsApp.KEY_ACCURACY, UtilsApp.DEFAULT_ACCURACY));

        // stop has just set thread to null, so this branch creates a new worker on each call.
        if (thread == null) {
            thread = new GpsThread();
            thread.start();
        }
        // Wake-ups are scheduled only when that setting is on, at the same period as the location
        // interval.
        if (UtilsApp.getBoolean(UtilsApp.KEY_WAKEUP, UtilsApp.DEFAULT_WAKEUP))
            WakeUpReceiver.scheduleWakeUp(UtilsApp.getInt(UtilsApp.KEY_INTERVAL, UtilsApp.DEFAULT_INTERVAL) * 1000);
    }

    /**
     * Interrupting does not end the thread at once; the timer inside run notices the flag within
     * about a second and quits the looper. Wake-ups are cancelled only when a thread reference
     * existed.
     */
    static void stop() {
        if (thread != null) {
            if (thread.isAlive())
                thread.interrupt();
            thread = null;
            WakeUpReceiver.cancelWakeUp();
        }
    }

    private static class GpsThread extends Thread {
        /**
         * Filters one fix and stores it if it survives. A fix whose reported accuracy exceeds
         * maxAccuracy, such as 35.0 m against a limit of 20, is dropped. A fix with no accuracy
         * passes, with an empty accuracy string. The wake-lock release at the end is reached only
         * by fixes that pass both filters.
         */
        private void processLocation(@NonNull Location location) {
            String strAccuracy = "";
            if (location.hasAccuracy()) {
                float accuracy = location.getAccuracy();
                strAccuracy = Float.toString(accuracy);
                if (accuracy > maxAccuracy.get()) {
                    Log.i("com.as.gpstracker2", "Accuracy: " + strAccuracy + " > " + maxAccuracy.get());
                    return;
                }
            }
            String strDistance = "";
            // The distance check and the update of lastLocation form one step under the lock, so
            // two fixes arriving together cannot both be measured against the same old point.
            synchronized (lastLocation) {
                // A stored point at exactly 0,0 counts as no previous fix, so the first accepted
                // fix skips the distance check and is stored with an empty distance.
                if (lastLocation.getLatitude() != 0 || lastLocation.getLongitude() != 0) {
                    float distance = lastLocation.distanceTo(location);
                    // Skipped fixes do not move lastLocation, so distance builds up from the last
                    // stored fix. With a limit of 10 m, fixes 4 m and 8 m away are skipped, and
                    // one 12 m away is stored with distance "12.0".
                    if (distance < minDistance.get()) {
                        Log.i("com.as.gpstracker2", "Location skiped distance: " + distance + " < " + minDistance.get());
                        return;
                    }
                    strDistance = Float.toString(distance);
                }
                lastLocation.set(location);
            }

            // "gps" becomes "GPS" and "network" becomes "A-GPS", both matched ignoring case; a
            // null name becomes empty and any other name is upper-cased, so "fused" is stored as
            // "FUSED".
            String provider = location.getProvider();
            if (provider == null)
                provider = "";
            if (provider.equalsIgnoreCase("gps"))
                provider = "GPS";
            else if (provider.equalsIgnoreCase("network"))
                provider = "A-GPS";
            else
                provider = provider.toUpperCase();
            String strAltitude = "";
            if (location.hasAltitude())
                strAltitude = Double.toString(location.getAltitude());
            String strBearing = "";
            if (location.hasBearing())
                strBearing = Float.toString(location.getBearing());
            String strSpeed = "";
            if (location.hasSpeed())
                strSpeed = Float.toString(location.getSpeed());
            String strLatitude = Double.toString(location.getLatitude());
            String strLongitude = Double.toString(location.getLongitude());
            // The row time is the wall clock at processing, not the fix's own time, so a cached
            // last-known fix replayed at startup is stamped with the current moment.
            long time = Calendar.getInstance().getTimeInMillis();
            if (!DataBaseHelper.insertRecord(time, provider, strLatitude, strLongitude, strAltitude, strAccuracy, strSpeed, strBearing, strDistance))
                Log.e("com.as.gpstracker2", "Error AddRecord");
            else
                UtilsApp.sendLocalBroadcast("com.as.gpstracker2_Broadcast","message","update");
            WakeUpReceiver.releaseWakeLock();
        }

        /**
         * The fused last-location task can deliver null when no fix is cached, so null is filtered
         * here before processLocation.
         */
        private void handleLocation(Location location) {
            if (location != null)
                processLocation(location);
        }

        /**
         * Looper.prepare has to run before myLooper and before any request that names looper, so
         * that listener callbacks are delivered on this thread. The GPS, network and passive
         * branches first replay the provider's last known fix. They then register for updates at
         * minTimeMs with a minimum distance of 0, which leaves distance filtering to
         * processLocation.
         */
        @Override
        public void run() {
            Looper.prepare();
            Looper looper = Looper.myLooper();
            try {
                LocationListener listenerGps = null;
                LocationListener listenerNetwork = null;
                LocationListener listenerPassive = null;
                LocationCallback callback = null;
                FusedLocationProviderClient fusedLocation = null;
                LocationManager locationManager;
                // Reads the mode fixed by start. The listener and client variables stay null for
                // modes that do not use them, and the cleanup after the loop relies on that.
                switch (providerType.get()) {

                    // Default mode registers GPS and network listeners independently, each under
                    // its own permission check, so fixes from both sources share the same filters
                    // and the same lastLocation.
                    case PROVIDER_DEFAULT:
                        locationManager = (LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE);
                        if (ContextCompat.checkSelfPermission(App.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                                Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                if (location != null)
                                    processLocation(location);
                                listenerGps = new LocationListener() {
                                    @Override
                                    public void onStatusChanged(String provider, int status, Bundle extras) {
                                    }

                                    @Override
                                    public void onProviderEnabled(@NonNull String provider) {
                                    }

                                    @Override
                                    public void onProviderDisabled(@NonNull String provider) {
                                    }

                                    @Override
                                    public void onLocationChanged(@NonNull Location location) {
                                        processLocation(location);
                                    }
                                };

                                // A minimum distance of 0 means the platform delivers by time
                                // alone.
                                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMs.get(), 0, listenerGps, looper);
                            } else
                                Log.e("com.as.gpstracker2", "Provider " + LocationManager.GPS_PROVIDER + " not found!");
                        } else
                            Log.e("com.as.gpstracker2", "Permission " + Manifest.permission.ACCESS_FINE_LOCATION + " not granted!");

                        // Network location needs only one of fine or coarse permission, so this
                        // half can register even when the GPS half above was skipped.
                        if ((ContextCompat.checkSelfPermission(App.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                                (ContextCompat.checkSelfPermission(App.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                                Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                if (location != null)
                                    processLocation(location);
                                listenerNetwork = new LocationListener() {
                                    @Override
                                    public void onStatusChanged(String provider, int status, Bundle extras) {
                                    }

                                    @Override
                                    public void onProviderEnabled(@NonNull String provider) {
                                    }

                                    @Override
                                    public void onProviderDisabled(@NonNull String provider) {
                                    }

                                    @Override
                                    public void onLocationChanged(@NonNull Location location) {
                                        processLocation(location);
                                    }
                                };

                                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimeMs.get(), 0, listenerNetwork, looper);
                            } else
                                Log.e("com.as.gpstracker2", "Provider " + LocationManager.NETWORK_PROVIDER + " not found!");
                        } else
                            Log.e("com.as.gpstracker2", "Permission " + Manifest.permission.ACCESS_FINE_LOCATION + " or " + Manifest.permission.ACCESS_COARSE_LOCATION + " not granted!");

                        break;

                    // Same as the GPS half of default mode. start already redirects this mode to
                    // default when fine-location permission is missing, so this check only matters
                    // if the permission changes after start.
                    case PROVIDER_GPS:
                        locationManager = (LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE);
                        if (ContextCompat.checkSelfPermission(App.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                                Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                if (location != null)
                                    processLocation(location);
                                listenerGps = new LocationListener() {
                                    @Override
                                    public void onStatusChanged(String provider, int status, Bundle extras) {
                                    }

                                    @Override
                                    public void onProviderEnabled(@NonNull String provider) {
                                    }

                                    @Override
                                    public void onProviderDisabled(@NonNull String provider) {
                                    }

                                    @Override
                                    public void onLocationChanged(@NonNull Location location) {
                                        processLocation(location);
                                    }
                                };

                                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMs.get(), 0, listenerGps, looper);
                            } else
                                Log.e("com.as.gpstracker2", "Provider " + LocationManager.GPS_PROVIDER + " not found!");
                        } else
                            Log.e("com.as.gpstracker2", "Permission " + Manifest.permission.ACCESS_FINE_LOCATION + " not granted!");
                        break;

                    // Same as the network half of default mode.
                    case PROVIDER_NETWORK:
                        locationManager = (LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE);
                        if ((ContextCompat.checkSelfPermission(App.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                                (ContextCompat.checkSelfPermission(App.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                                Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                if (location != null)
                                    processLocation(location);
                                listenerNetwork = new LocationListener() {
                                    @Override
                                    public void onStatusChanged(String provider, int status, Bundle extras) {
                                    }

                                    @Override
                                    public void onProviderEnabled(@NonNull String provider) {
                                    }

                                    @Override
                                    public void onProviderDisabled(@NonNull String provider) {
                                    }

                                    @Override
                                    public void onLocationChanged(@NonNull Location location) {
                                        processLocation(location);
                                    }
                                };

                                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimeMs.get(), 0, listenerNetwork, looper);
                            } else
                                Log.e("com.as.gpstracker2", "Provider " + LocationManager.NETWORK_PROVIDER + " not found!");
                        } else
                            Log.e("com.as.gpstracker2", "Permission " + Manifest.permission.ACCESS_FINE_LOCATION + " or " + Manifest.permission.ACCESS_COARSE_LOCATION + " not granted!");
                        break;

                    // locationManager stays null because this mode unregisters through
                    // fusedLocation instead.
                    case PROVIDER_FUSED:
                        locationManager = null;
                        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(App.getInstance()) == ConnectionResult.SUCCESS) {
                            if ((ContextCompat.checkSelfPermission(App.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                                    (ContextCompat.checkSelfPermission(App.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                                // Interval and fastest interval are both minTimeMs, so updates are
                                // requested at the configured period and are not delivered more
                                // often than it.
                                final LocationRequest request = LocationRequest.create();
                                request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                                request.setInterval(minTimeMs.get());
                                request.setFastestInterval(minTimeMs.get());

                                callback = new LocationCallback() {
                                    @Override
                                    public void onLocationResult(@NonNull LocationResult locationResult) {
                                        // getLastLocation on a result picks the newest fix in that
                                        // batch; earlier fixes in the same result are not stored.
                                        processLocation(locationResult.getLastLocation());
                                    }
                                };

                                fusedLocation = LocationServices.getFusedLocationProviderClient(App.getInstance());
                                // The cached fix reaches the success listener asynchronously, on
                                // the main thread rather than this looper, and possibly after the
                                // update registration below.
                                fusedLocation.getLastLocation().addOnSuccessListener(location -> handleLocation(location));

                                fusedLocation.requestLocationUpdates(request, callback, looper);
                            } else
                                Log.e("com.as.gpstracker2", "Permission " + Manifest.permission.ACCESS_FINE_LOCATION + " or " + Manifest.permission.ACCESS_COARSE_LOCATION + " not granted!");
                        } else
                            Log.e("com.as.gpstracker2", "Google Play Services not available!");
                        break;

                    // The passive provider only receives fixes that something else on the device
                    // requests; otherwise this follows the network pattern.
                    case PROVIDER_PASSIVE:
                        locationManager = (LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE);
                        if ((ContextCompat.checkSelfPermission(App.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                                (ContextCompat.checkSelfPermission(App.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                            if (locationManager.getAllProviders().contains(LocationManager.PASSIVE_PROVIDER)) {
                                Location location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                                if (location != null)
                                    processLocation(location);
                                listenerPassive = new LocationListener() {
                                    @Override
                                    public void onStatusChanged(String provider, int status, Bundle extras) {
                                    }

                                    @Override
                                    public void onProviderEnabled(@NonNull String provider) {
                                    }

                                    @Override
                                    public void onProviderDisabled(@NonNull String provider) {
                                    }

                                    @Override
                                    public void onLocationChanged(@NonNull Location location) {
                                        processLocation(location);
                                    }
                                };

                                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, minTimeMs.get(), 0, listenerPassive, looper);
                            } else
                                Log.e("com.as.gpstracker2", "Provider " + LocationManager.PASSIVE_PROVIDER + " not found!");
                        } else
                            Log.e("com.as.gpstracker2", "Permission " + Manifest.permission.ACCESS_FINE_LOCATION + " or " + Manifest.permission.ACCESS_COARSE_LOCATION + " not granted!");
                        break;

                    // An unknown mode registers nothing but still enters the loop, so the thread
                    // idles until stop interrupts it.
                    default:
                        locationManager = null;
                }

                // Quit the looper once this thread has been interrupted
                Timer timer = new Timer();
                // Looper.loop does not return on interrupt, so this timer checks the worker's
                // interrupt flag every 1000 ms. isInterrupted here is the enclosing GpsThread's
                // method. Once the flag is set, the timer quits the looper and cancels itself,
                // which lets loop return.
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        if (isInterrupted()) {
                            if (looper != null)
                                looper.quit();
                            timer.cancel();
                        }
                    }
                }, 0, 1000L);

                // Blocks here, dispatching location callbacks, until the timer quits the looper.
                Looper.loop();

                // Cleanup runs after loop returns and only while some location permission is still
                // granted. A non-null listener means its branch assigned locationManager, and a
                // non-null callback means fusedLocation was assigned.
                if ((ContextCompat.checkSelfPermission(App.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                        (ContextCompat.checkSelfPermission(App.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    if (callback != null) {
                        fusedLocation.removeLocationUpdates(callback);
                    }
                    if (listenerGps != null)
                        locationManager.removeUpdates(listenerGps);
                    if (listenerNetwork != null)
                        locationManager.removeUpdates(listenerNetwork);
                    if (listenerPassive != null)
                        locationManager.removeUpdates(listenerPassive);
                }

            } catch (Exception e) {
                // Any exception, including one during registration, ends the thread after logging;
                // in that case loop is never entered and nothing is unregistered.
                Log.e("com.as.gpstracker2", "Error: " + e);
            }
        }
    }
}
