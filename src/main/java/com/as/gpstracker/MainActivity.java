/*
 * Shows the recorded location fixes for one day, either as a list or as an OpenLayers map in a
 * WebView, and lets the user move between days, select rows, delete them or export them as NMEA
 * sentences. The rows for the shown day live in records, which the list adapter, the map page
 * builder and the delete and export threads all read, and which currentDate, selectMode and the
 * map flags describe. The updateReceiver reloads the list when a new fix arrives and no worker
 * thread is using the rows. Starting tracking runs through a chain of dialogs and permission
 * launchers: disclosure, location permission, background permission, location settings, network,
 * and finally the tracking service.
 */
package com.as.gpstracker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Implements OnDateSetListener so that onDateClick can pass the activity itself as the date
 * picker's callback; the chosen day arrives in onDateSet.
 */
public class MainActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {
    ImageButton prevButton;
    ImageButton nextButton;
    Button dateButton;
    Button listButton;
    Button mapButton;
    ListView listView;
    WebView webView;
    ProgressBar progressBar;
    /**
     * When true, a tap toggles a row's selection flag instead of opening the map, and
     * onPrepareOptionsMenu shows the delete and cancel items.
     */
    Boolean selectMode = false;
    /**
     * Set and cleared by the WebViewClient callbacks, so that switching to the map while a page is
     * still loading shows the progress bar again.
     */
    Boolean pageLoading = false;
    /**
     * False after reloadList, which means the map page no longer matches records and must be
     * rebuilt before it is shown.
     */
    Boolean mapLoaded = false;
    /**
     * Index of the row drawn with the green marker and centred on the map; onItemClick rebuilds
     * the page only when a different row is tapped.
     */
    int mapPosition = -1;
    /**
     * Start of the shown day in milliseconds, as returned by UtilsApp.getDayStart, and the key for
     * every DataBaseHelper day query.
     */
    long currentDate;
    CustomAdapter adapter;
    ActivityResultLauncher<String> internetPermissionLauncher;
    ActivityResultLauncher<String> backgroundPermissionLauncher;
    ActivityResultLauncher<String[]> locationPermissionLauncher;
    /**
     * One inner list of strings per fix. The code reads position 0 as the record id for deletion,
     * 1 as a timestamp in seconds, 2 as latitude, 3 as longitude, 6 as speed, 7 as bearing, and
     * uses 10 as the selection flag "1" or "0". The adapter holds this same list instance, so
     * every change here must be followed by notifyDataSetChanged.
     */
    List<List<String>> records = new ArrayList<>();
    /**
     * The last delete or export thread. While it is alive it goes through records, so a new fix
     * does not reload the list.
     */
    Thread worker;
    /**
     * Static flags read and cleared in onResume: needReload reloads the day's rows and
     * needRecreate recreates the activity.
     */
    public static Boolean needRecreate;
    /**
     * The chained assignment starts both flags at false.
     */
    public static Boolean needReload = needRecreate = false;
    /**
     * Registered for the local broadcast action in onCreate and unregistered in onDestroy; only an
     * intent whose "message" extra equals "update" has any effect.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String msg = intent.getStringExtra("message");
                if (msg != null) {
                    if (msg.equals("update")) {
                        // The list is reloaded only when today is on screen, because a new point
                        // can only change today's rows, and no delete or export thread is going
                        // through the rows. The nav buttons are refreshed in every case, since a
                        // new day of data can enable "next".
                        if ((worker == null || !worker.isAlive()) &&
                                UtilsApp.getDayStart(Calendar.getInstance().getTimeInMillis()) == currentDate) {
                            reloadList();
                        }
                        updateNavButtons();
                    }
                }
            }
        }
    };

    /**
     * startActivity returns at once, so the network check and the tracking start that follow run
     * immediately, not after the user comes back from the location settings screen.
     */
    private void onEnableGpsClick(DialogInterface dialogInterface, int i) {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        checkNetwork();
    }

    private void onHomepageClick(View v) {
        // The app query parameter is appended to the site root that UtilsApp supplies.
        UtilsApp.openUrl(this, UtilsApp.getSiteRoot() + "/?app=com.as.gpstracker2");
    }

    private void onDateClick(View v) {
        // The picker opens on the day that is shown now; Calendar months are zero-based, which is
        // also what DatePickerDialog takes, so no adjustment is needed.
        DatePickerDialog datePickerDialog;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentDate);
        int yy = calendar.get(Calendar.YEAR);
        int mm = calendar.get(Calendar.MONTH);
        int dd = calendar.get(Calendar.DAY_OF_MONTH);
        datePickerDialog = new DatePickerDialog(this, this, yy, mm, dd);
        datePickerDialog.show();
    }

    private void onListClick(View v) {
        // The list view is shown at once because records already hold the day; the progress bar is
        // hidden even if a map page is still loading behind the list.
        listButton.setEnabled(false);
        mapButton.setEnabled(true);
        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.INVISIBLE);
        // Makes onPrepareOptionsMenu rebuild the menu for list mode, where the select, export and
        // delete items appear.
        invalidateOptionsMenu();
    }

    private void onMapClick(View v) {
        mapButton.setEnabled(false);
        listButton.setEnabled(true);
        webView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.INVISIBLE);
        // After a reload the page is rebuilt centred on the first row; otherwise the page already
        // loaded, with its chosen marker, is kept.
        if (!mapLoaded) {
            showMap(0);
        }
        if (pageLoading) {
            progressBar.setVisibility(View.VISIBLE);
        }
        invalidateOptionsMenu();
    }

    private void onInternetPermissionResult(Boolean isGranted) {
        // The permission is checked again here rather than taking isGranted, and on API 23 and up
        // a refusal shows a dialog whose Next button launches the same request again, so the user
        // cycles until it is granted or they cancel.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.INTERNET)
                != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(getString(R.string.need_permission_internet));
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.next),
                        (dialog, which) -> onInternetPermissionNext(dialog, which)
                );
                builder.setNegativeButton(getString(R.string.cancel),
                        (dialog, which) -> dialog.cancel()
                );
                builder.show();
            }
        }
    }

    private void onBackgroundPermissionResult(Boolean isGranted) {
        // Whatever the answer, the chain goes on to the GPS check, because tracking can still run
        // without background access.
        checkGps();
    }

    private void onLocationPermissionResult(Map<String, Boolean> isGranted) {
        // Either fine or coarse location is enough to continue; only when both are refused does
        // one of the two dialogs appear.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            // When the system will not show a rationale for either permission, the refusal is
            // treated as final and the user is sent towards the app settings page; otherwise a
            // rationale dialog offers to ask again.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // denied
                showPermissionDenied();
            } else {
                // denied without don't show again
                showPermissionRationale();
            }
        } else {
            // has permission
            checkBackgroundPermission();
        }
    }

    /**
     * Entering select mode by long press selects only the pressed row and clears all others;
     * leaving it clears every flag. Returning true consumes the press so no click follows it.
     */
    private boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        selectMode = !selectMode;
        for (int i = 0; i < records.size(); i++) {
            if (selectMode) {
                if (position == i) {
                    records.get(i).set(10, "1");
                } else {
                    records.get(i).set(10, "0");
                }
            } else {
                records.get(i).set(10, "0");
            }
        }
        adapter.notifyDataSetChanged();
        invalidateOptionsMenu();
        return true;
    }

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In select mode a tap only flips this row's flag between "1" and "0".
        if (selectMode) {
            if (records.get(position).get(10).equals("1")) {
                records.get(position).set(10, "0");
            } else {
                records.get(position).set(10, "1");
            }
            adapter.notifyDataSetChanged();
        } else {
            // The map page is rebuilt when it is stale or another row is tapped, so tapping the
            // same row twice reuses the loaded page.
            if (!mapLoaded || mapPosition != position) {
                showMap(position);
            }
            mapButton.setEnabled(false);
            listButton.setEnabled(true);
            webView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
            if (pageLoading) {
                progressBar.setVisibility(View.VISIBLE);
            }
            invalidateOptionsMenu();
        }
    }

    private void onPrevClick(View v) {
        // DataBaseHelper returns 0 when no earlier day has data; the shown day then stays, but the
        // buttons and select mode are still reset.
        long dt = DataBaseHelper.getPrevDate(currentDate);
        if (dt != 0) {
            currentDate = dt;
            java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
            dateButton.setText(dateFormat.format(currentDate));
            reloadList();
        }
        updateNavButtons();
        // Selection is dropped when the day changes, since reloadList has just replaced the rows
        // it applied to.
        selectMode = false;
        invalidateOptionsMenu();
    }

    private void onNextClick(View v) {
        // Same as onPrevClick but towards later days; 0 again means there is no later day with
        // data.
        long dt = DataBaseHelper.getNextDate(currentDate);
        if (dt != 0) {
            currentDate = dt;
            java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
            dateButton.setText(dateFormat.format(currentDate));
            reloadList();
        }
        updateNavButtons();
        selectMode = false;
        invalidateOptionsMenu();
    }

    /**
     * Deletes the selected rows on a background thread while a modal progress dialog is shown.
     * Each row whose flag is "1" is removed from the database and, only if that succeeds, from
     * records through the iterator, so records keeps matching the stored data; a row that fails
     * stays in the list and a message is shown.
     */
    private void onDeleteConfirmed(DialogInterface dialogInterface, int i) {
        // remove selected
        ProgressDialog progressDlg = new ProgressDialog(this, 0);

        final Thread thread = new Thread() {

            @Override
            public void run() {
                Iterator<List<String>> iterator = records.iterator();
                // The interrupt flag set by the dialog's cancel button stops the loop between
                // rows, so rows already deleted stay deleted.
                while (!Thread.currentThread().isInterrupted() && iterator.hasNext()) {
                    try {
                        // Any exception from the sleep also ends the loop, giving the interrupt a
                        // second point at which to stop it.
                        Thread.sleep(0);
                    } catch (Exception e) {
                        break;
                    }
                    List<String> row = iterator.next();
                    if (row.get(10).equals("1")) {
                        if (DataBaseHelper.deleteRecord(row.get(0))) {
                            iterator.remove();
                        } else {
                            showMessage("Error delete record: " + row.get(0));
                        }
                    }
                }
                // The finishing step touches views and the adapter, so it is posted to the UI
                // thread.
                runOnUiThread(() -> onFinished(progressDlg));
            }

            private void onFinished(ProgressDialog progressDlg) {
                progressDlg.dismiss();
                selectMode = false;
                invalidateOptionsMenu();
                // When every row of the day was deleted, the view moves to a nearby day with data.
                // Because the argument equals currentDate, findDateWithData takes its later-first
                // branch: the next day with data, then the previous one, then today.
                if (records.size() == 0) {
                    currentDate = findDateWithData(currentDate);
                    updateNavButtons();
                    java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(App.getInstance());
                    dateButton.setText(dateFormat.format(currentDate));
                    reloadList();
                } else {
                    adapter.notifyDataSetChanged();
                }
            }

        };

        progressDlg.setMessage(getString(R.string.please_wait));
        progressDlg.setCancelable(false);
        // Cancel interrupts the running thread and closes the dialog; the thread still posts
        // onFinished when its loop stops, so the list shows the rows removed so far.
        progressDlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                (dialog, which) -> {
                    if (thread.isAlive())
                        thread.interrupt();
                    dialog.dismiss();
                }
        );

        progressDlg.show();
        // Stored so that updateReceiver leaves records alone while this thread iterates them; both
        // assignments run on the UI thread, so no broadcast is handled between them.
        worker = thread;
        thread.start();
    }

    private void onDisclosureAccepted(DialogInterface dialogInterface, int i) {
        // Saving acceptance means checkDisclosure skips the dialog on later starts and goes
        // straight to the permission check.
        UtilsApp.putBoolean(UtilsApp.PREF_DISCLOSURE_ACCEPTED, Boolean.TRUE);
        checkLocationPermission();
    }

    private void onBackgroundCancel(DialogInterface dialogInterface, int i) {
        // Declining background access does not stop tracking; the chain continues with the GPS
        // check.
        dialogInterface.cancel();
        checkGps();
    }

    private void onBackgroundNext(DialogInterface dialogInterface, int i) {
        // The answer arrives in onBackgroundPermissionResult.
        backgroundPermissionLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    private void onLocationPermissionNext(DialogInterface dialogInterface, int i) {
        // The answer arrives in onLocationPermissionResult, which may show this rationale again.
        locationPermissionLauncher.launch(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        });
    }

    private void onOpenAppSettings(DialogInterface dialogInterface, int i) {
        // Opens this app's details page in system settings, the only place left to grant a
        // permission the user has refused for good.
        Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        settingsIntent.setData(Uri.fromParts("package", App.getInstance().getPackageName(), null));
        startActivity(settingsIntent);
    }

    private void onLocationSettingsFailure(Exception e) {
        // Only a resolvable failure is acted on: the system dialog for enabling location is
        // started with request code 1, and onActivityResult continues the chain when it closes.
        // Other exception types are not acted on here.
        if (e instanceof ResolvableApiException) {
            try {
                ResolvableApiException resolvable = (ResolvableApiException) e;
                resolvable.startResolutionForResult(MainActivity.this, 1);
            } catch (IntentSender.SendIntentException e1) {
                // If the system dialog cannot be launched, the app's own dialog offers to open the
                // location settings instead.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(getString(R.string.ask_start_gps));
                builder.setCancelable(false);
                builder.setNegativeButton(getString(R.string.cancel),
                        (dialog, which) -> dialog.cancel()
                );
                builder.setPositiveButton(getString(R.string.enable_gps),
                        (dialog, which) -> onEnableGpsClick(dialog, which)
                );
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    private void onEnableWifiClick(DialogInterface dialogInterface, int i) {
        // As with the GPS settings, the network check and tracking start run right away rather
        // than after the Wi-Fi screen closes.
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        checkNetwork();
    }

    private void onInternetPermissionNext(DialogInterface dialogInterface, int i) {
        // The answer comes back to onInternetPermissionResult.
        internetPermissionLauncher.launch(Manifest.permission.INTERNET);
    }

    /**
     * Returns dt if it has records; otherwise the search direction follows where dt lies relative
     * to the day shown now. For a day D before the shown day it tries the previous day with data
     * before D, then the next after D; for D on or after the shown day it tries next first, then
     * previous. If the database has no other day, today's start is returned, which may itself be
     * empty.
     */
    long findDateWithData(long dt) {
        if (DataBaseHelper.haveRecordsForDay(dt)) {
            return dt;
        } else if (dt < currentDate) {
            long found;
            found = DataBaseHelper.getPrevDate(dt);
            if (found != 0) {
                return found;
            }
            found = DataBaseHelper.getNextDate(dt);
            if (found != 0) {
                return found;
            }
            return UtilsApp.getDayStart(Calendar.getInstance().getTimeInMillis());
        } else {
            long found;
            found = DataBaseHelper.getNextDate(dt);
            if (found != 0) {
                return found;
            }
            found = DataBaseHelper.getPrevDate(dt);
            if (found != 0) {
                return found;
            }
            return UtilsApp.getDayStart(Calendar.getInstance().getTimeInMillis());
        }
    }

    /**
     * Replaces the rows with those stored for currentDate and marks the map stale. With no rows
     * both view buttons are disabled and the no-data text shows; otherwise both are enabled.
     */
    void reloadList() {
        mapLoaded = false;
        records.clear();
        // The rows are filled into the shared list instance, since the adapter keeps a reference
        // to it and would not see a new list.
        DataBaseHelper.getRecordsForDay(currentDate, records);
        adapter.notifyDataSetChanged();
        TextView tv = findViewById(R.id.nodatatxt);
        if (records.size() == 0) {
            listButton.setEnabled(false);
            mapButton.setEnabled(false);
            tv.setVisibility(View.VISIBLE);
        } else {
            listButton.setEnabled(true);
            mapButton.setEnabled(true);
            tv.setVisibility(View.GONE);
        }
        // A visible map is rebuilt at once on the first row; a hidden one waits until onMapClick
        // or onItemClick, which check mapLoaded.
        if (webView.getVisibility() == View.VISIBLE) {
            showMap(0);
        }
    }

    /**
     * Builds an HTML page with one marker per row and the selected row highlighted and centred,
     * writes it to map.html in the cache directory and loads it by file URL. The page refers to
     * OpenLayers.js and the marker icons by absolute file path in the same directory, so those
     * assets are copied there before it loads.
     */
    void showMap(int selected) {
        String basedir = getCacheDir().getAbsolutePath();
        File dir = new File(basedir);
        if (!dir.exists()) {
            if (!dir.mkdir()) {
                showMessage("Cannot create directory: " + basedir);
            }
        }
        // Set before the page is written, so a failed write does not cause an immediate rebuild on
        // the next view switch.
        mapLoaded = true;
        mapPosition = selected;
        String html = null;
        // A day without rows gets a plain message page with no script, so none of the map assets
        // are needed for it.
        if (records.size() == 0) {
            html = "<!DOCTYPE html>\n<html><head><meta name='viewport' content='initial-scale=1.0, user-scalable=no' />" +
                    "<meta http-equiv='Content-Type' content='text/html; charset=utf-8' />" +
                    "<title>" + getString(R.string.app_name) + "</title></head>" +
                    "<body><div style=\"padding:30px;text-align:center\">" +
                    getString(R.string.no_data) + "</div></body></html>";
        } else {
            html = "<!DOCTYPE html>\n<html><head><meta name='viewport' content='initial-scale=1.0, user-scalable=no' />" +
                    "<meta http-equiv='Content-Type' content='text/html; charset=utf-8' />" +
                    "<title>" + getString(R.string.app_name) + "</title>" +
                    "<style>html,body,#mapdiv{height:100%}body{margin:0px;padding:0px}</style></head>" +
                    "<body><div id='mapdiv'></div>" +
                    "<script src='file:///" + basedir + "/OpenLayers.js'></script>" +
                    "<script>var current = " + selected + ";var markers = [";
            // Each row becomes a JavaScript entry of longitude, latitude and a time label; the
            // stored timestamp is in seconds, so for example 3600 becomes 3600000 ms before
            // formatting.
            for (int i = 0; i < records.size(); i++) {
                long dt = TimeUnit.SECONDS.toMillis(Long.parseLong(records.get(i).get(1)));
                SimpleDateFormat sdf;
                // From API 18 the label uses the locale's best pattern with seconds, "Hms" for
                // 24-hour devices or "hmsa" for 12-hour ones; older devices insert seconds after
                // the minutes of the app's own time format.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    sdf = new SimpleDateFormat(
                            android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(),
                                    android.text.format.DateFormat.is24HourFormat(this) ? "Hms" : "hmsa"),
                            Locale.getDefault());
                } else {
                    sdf = new SimpleDateFormat(UtilsApp.getTimeFormat(this).replace("mm", "mm:ss"), Locale.getDefault());
                }
                String timeText = sdf.format(dt);
                // The time label is placed inside single quotes in the script, while latitude and
                // longitude are inserted as raw numbers.
                html += "[" + records.get(i).get(3) + "," + records.get(i).get(2) + ",'" + timeText + "'],";
            }
            // The script transforms each longitude and latitude pair from EPSG:4326 into the map's
            // projection, adds a marker feature with the time label above it, and joins each
            // marker to the next with a thin red line. The centre is the current entry, at the
            // zoom level stored in settings.
            html += "];" +
                    "var epsg4326 = new OpenLayers.Projection('EPSG:4326');" +
                    "map = new OpenLayers.Map('mapdiv');" +
                    "map.addLayer(new OpenLayers.Layer.OSM());" +
                    "map.addControls([new OpenLayers.Control.ScaleLine()]);" +
                    "var projectTo = map.getProjectionObject();" +
                    "var vector = new OpenLayers.Layer.Vector();" +
                    "var marker = '';" +
                    "var x = 0;" +
                    "for (var i = 0; i < markers.length; i++) {" +
                    "var feature = new OpenLayers.Feature.Vector(" +
                    "new OpenLayers.Geometry.Point(markers[i][0],markers[i][1])" +
                    ".transform(epsg4326,projectTo));" +
                    "if(i == current){" +
                    "marker = 'file:///" + basedir + "/green.png';" +
                    "} else {" +
                    "marker = 'file:///" + basedir + "/red.png';" +
                    "}" +
                    "feature.style = {" +
                    "label:markers[i][2]," +
                    "labelXOffset:0,labelYOffset:38," +
                    "externalGraphic:marker,graphicHeight:32,graphicWidth:32," +
                    "graphicXOffset:-16,graphicYOffset:-32};" +
                    "vector.addFeatures(feature);" +
                    "map.addLayer(vector);" +
                    "x = i+1;" +
                    "if(x < markers.length){" +
                    "var points = [new OpenLayers.Geometry.Point(markers[i][0],markers[i][1]).transform(epsg4326,projectTo)," +
                    "new OpenLayers.Geometry.Point(markers[x][0],markers[x][1]).transform(epsg4326,projectTo)];" +
                    "var feature = new OpenLayers.Feature.Vector(new OpenLayers.Geometry.LineString(points));" +
                    "feature.style = {strokeWidth:1.5,strokeColor:'red',strokeOpacity:0.7};" +
                    "vector.addFeatures(feature);" +
                    "map.addLayer(vector);" +
                    "}" +
                    "}" +
                    "map.setCenter(new OpenLayers.LonLat(markers[current][0],markers[current][1])" +
                    ".transform(epsg4326,projectTo)," +
                    UtilsApp.getInt(UtilsApp.KEY_ZOOM, UtilsApp.DEFAULT_ZOOM) +
                    ");" +
                    "</script></body></html>";

            // Each asset is copied only when it is missing, so later calls reuse the files already
            // in the cache directory.
            File redIcon = new File(basedir + "/red.png");
            if (!redIcon.exists()) {
                copyAsset("red.png", basedir);
            }

            File greenIcon = new File(basedir + "/green.png");
            if (!greenIcon.exists()) {
                copyAsset("green.png", basedir);
            }

            File js = new File(basedir + "/OpenLayers.js");
            if (!js.exists()) {
                copyAsset("OpenLayers.js", basedir);
            }

            // The nested theme directories are created one level at a time, because mkdir creates
            // only the last element of a path.
            File theme = new File(basedir + "/theme");
            if (!theme.exists()) {
                if (!theme.mkdir()) {
                    showMessage("Cannot create directory: " + basedir + "/theme");
                }
            }

            File theme_default = new File(basedir + "/theme/default");
            if (!theme_default.exists()) {
                if (!theme_default.mkdir()) {
                    showMessage("Cannot create directory: " + basedir + "/theme/default");
                }
            }

            File css = new File(basedir + "/theme/default/style.css");
            if (!css.exists()) {
                copyAsset("style.css", basedir + "/theme/default");
            }
        }
        // The page is rewritten on every call; if writing throws, a message is shown and the old
        // file, if any, is still loaded.
        File file = new File(basedir + "/map.html");
        try {
            // If file does not exists, then create it
            if (!file.exists() && !file.createNewFile()) {
                return;
            }
            // Rewrite the file
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(file, false))) {
                bw.write(html);
            }
        } catch (Exception e) {
            showMessage("Cannot save file: " + basedir + "/map.html \n" + e);
        }
        // Loading starts the WebViewClient callbacks that show and hide the progress bar.
        webView.loadUrl("file:///" + file.getAbsolutePath());
    }

    /**
     * Streams the named asset into a file of the same name in directory in 4096-byte chunks. An
     * IOException is turned into one message naming the file, and both streams are closed
     * afterwards whether or not the copy succeeded.
     */
    void copyAsset(String fileName, String directory) {
        AssetManager assetManager = getAssets();
        InputStream in = null;
        OutputStream out = null;
        String err = "";
        try {
            in = assetManager.open(fileName);
            File outFile = new File(directory, fileName);
            out = new FileOutputStream(outFile);
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            err = " \n" + e;
        }
        // err stays empty unless the copy threw, so the message appears only on failure.
        if (!err.equals("")) showMessage("Cannot save file: " + fileName + err);
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                showMessage("Error: " + e);
            }
        }
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                showMessage("Error: " + e);
            }
        }
    }

    /**
     * Posts to the UI thread, so the delete and export worker threads can call it directly.
     */
    void showMessage(String msg) {
        runOnUiThread(() -> {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(msg);
            alertDialog.setCancelable(true);
            AlertDialog alert = alertDialog.create();
            alert.show();
        });
    }

    /**
     * Storing PREF_TRACKING as true lets onCreate resume tracking on the next launch; refreshing
     * the menu swaps start for stop.
     */
    void startTracking() {
        // Start service
        WorkerService.start();
        UtilsApp.putBoolean(UtilsApp.PREF_TRACKING, true);
        invalidateOptionsMenu();
    }

    /**
     * Entry point of the permission and settings chain that ends in startTracking.
     */
    void requestTracking() {
        // check disclosure if need
        checkDisclosure();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from onLocationSettingsFailure; the chain goes on to the network
        // check whatever resultCode the settings dialog returned.
        if (requestCode == 1) {
            checkNetwork();
        }
    }

    /**
     * The setup order matters: the locale is applied before the layout is inflated, the launchers
     * are registered while the activity is still being created, currentDate is chosen before the
     * date text and nav buttons, and every view is looked up before requestTracking and
     * reloadList, which use them.
     */
    @SuppressLint({"SetJavaScriptEnabled", "BatteryLife"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Apply stored setting
        UtilsApp.setLocale(MainActivity.this,
                UtilsApp.getString(UtilsApp.KEY_LANGUAGE,
                        UtilsApp.getDefaultLanguage()));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setLogo(R.mipmap.ic_launcher);
            // The leading spaces keep the title text apart from the logo.
            getSupportActionBar().setTitle("  " + getString(R.string.app_name));
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }

        setContentView(R.layout.activity_main);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        findViewById(R.id.l11).setOnClickListener(
                v -> onHomepageClick(v)
        );

        TextView tw = findViewById(R.id.tvwww);
        // Shows the host supplied by UtilsApp under the clickable area that opens the homepage.
        tw.setText(UtilsApp.getWwwHost());

        // AndroidX requires result launchers to be registered before the activity is started,
        // which is why all three are created here and not when first needed.
        internetPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                isGranted -> onInternetPermissionResult(isGranted)
        );

        backgroundPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                isGranted -> onBackgroundPermissionResult(isGranted)
        );

        locationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                isGranted -> onLocationPermissionResult(isGranted)
        );

        // currentDate is set to today before the search so that findDateWithData sees equal values
        // and tries later days first, then earlier ones, when today has no rows.
        long curr = UtilsApp.getDayStart(Calendar.getInstance().getTimeInMillis());
        currentDate = curr;
        currentDate = findDateWithData(curr);

        listView = findViewById(R.id.listView);
        // The adapter keeps this records instance, which is why every method here refills or edits
        // it in place.
        adapter = new CustomAdapter(this, records);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener((parent, view, position, id) ->
                onItemLongClick(parent, view, position, id)
        );
        listView.setOnItemClickListener(
                (parent, view, position, id) -> onItemClick(parent, view, position, id)
        );

        progressBar = findViewById(R.id.progressBar2);

        webView = findViewById(R.id.webView);
        // JavaScript runs the OpenLayers script, and the file access settings let the generated
        // page load its script and icons from the cache directory by file URL; the cache mode
        // prefers cached resources over the network.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        }
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // The progress bar and pageLoading follow the page load, so onMapClick and onItemClick can
        // show the bar again if a load is still running.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                pageLoading = false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
                pageLoading = true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                super.onReceivedError(view, request, error);
                // The URL and description getters of the error are used only from API 23; older
                // devices get a generic text.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Toast.makeText(MainActivity.this, "Cannot load page:" +
                            request.getUrl() + " " + error.getDescription(), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MainActivity.this, "Cannot load page",
                            Toast.LENGTH_LONG).show();
                }
                progressBar.setVisibility(View.GONE);
                pageLoading = false;
            }

        });

        prevButton = findViewById(R.id.button1);
        prevButton.setOnClickListener(
                v -> onPrevClick(v)
        );

        nextButton = findViewById(R.id.button2);
        nextButton.setOnClickListener(
                v -> onNextClick(v)
        );

        dateButton = findViewById(R.id.button3);
        dateButton.setOnClickListener(
                v -> onDateClick(v)
        );

        // The date button uses the device's short date format and is refreshed wherever
        // currentDate changes.
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
        dateButton.setText(dateFormat.format(currentDate));
        updateNavButtons();

        // The list is the starting view, so its button begins disabled and only the map button can
        // be pressed.
        selectMode = false;
        listButton = findViewById(R.id.toggleButton1);
        listButton.setEnabled(false);
        listButton.setOnClickListener(
                v -> onListClick(v)
        );

        mapButton = findViewById(R.id.toggleButton2);
        mapButton.setOnClickListener(
                v -> onMapClick(v)
        );

        // Fixes arrive as local broadcasts on this action; the receiver is removed again in
        // onDestroy.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(updateReceiver, new IntentFilter("com.as.gpstracker2_Broadcast"));

        // Check permission for app
        if (ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.INTERNET)
                != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                internetPermissionLauncher.launch(Manifest.permission.INTERNET);
            }
        }

        // Resume tracking if it was enabled
        if (UtilsApp.getBoolean(UtilsApp.PREF_TRACKING, true)) {
            requestTracking();
        }

        reloadList();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            try {
                // Forcing menu overflow icon
                ViewConfiguration config = ViewConfiguration.get(this);
                Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            } catch (Exception e) {
                // ignore error
            }
        }

        // The battery optimisation request is made only in builds without the disclosure flag and
        // only once: PREF_BATTERY_ASKED is stored before the settings screen opens, so even a
        // failed launch is not retried.
        if (!BuildConfig.SHOW_DISCLOSURE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check Battery optimization
            PowerManager powerManager = (PowerManager) App.getInstance()
                    .getSystemService(Context.POWER_SERVICE);
            boolean ignoreBatteryOptimization = powerManager
                    .isIgnoringBatteryOptimizations(App.getInstance().getPackageName());
            if (!ignoreBatteryOptimization && !UtilsApp.getBoolean(UtilsApp.PREF_BATTERY_ASKED, false)) {
                UtilsApp.putBoolean(UtilsApp.PREF_BATTERY_ASKED, true);
                try {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + App.getInstance().getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    showMessage("Error: " + e);
                }
            }
        }
    }

    /**
     * setOptionalIconsVisible makes icons show in the overflow menu; it is restricted AndroidX
     * API, hence the lint suppression.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.btn, menu);
        if (menu instanceof MenuBuilder) {
            MenuBuilder m = (MenuBuilder) menu;
            m.setOptionalIconsVisible(true);
        }
        return true;
    }

    /**
     * The chosen day is put into a Calendar that keeps the current time of day and is then cut to
     * the day start. If that day has no rows, findDateWithData compares it with the old
     * currentDate to choose the search direction.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        long curr = UtilsApp.getDayStart(cal.getTimeInMillis());
        currentDate = findDateWithData(curr);
        updateNavButtons();
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
        dateButton.setText(dateFormat.format(currentDate));
        reloadList();
    }

    /**
     * The receiver is unregistered first so no late update touches views that are being torn down;
     * JavaScript is switched off in the WebView.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(updateReceiver);
        if (webView != null) {
            webView.getSettings().setJavaScriptEnabled(false);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Start goes through the full permission chain each time rather than starting the service
        // directly.
        if ((item.getItemId() == R.id.action_start) ||
                (item.getItemId() == R.id.action_menu_start)) {
            requestTracking();
        } else if ((item.getItemId() == R.id.action_stop) ||
                (item.getItemId() == R.id.action_menu_stop)) {
            // Stop acts only while the service reports it is running, and clears PREF_TRACKING so
            // the next launch does not resume tracking.
            if (WorkerService.isRunning) {
                WorkerService.stop();
                UtilsApp.putBoolean(UtilsApp.PREF_TRACKING, false);
                invalidateOptionsMenu();
            }
        } else if (item.getItemId() == R.id.action_select_mode) {
            // Toggling select mode from the menu also clears every selection flag, so no row
            // starts selected.
            selectMode = !selectMode;
            for (int i = 0; i < records.size(); i++) {
                records.get(i).set(10, "0");
            }
            adapter.notifyDataSetChanged();
            invalidateOptionsMenu();
        } else if (item.getItemId() == R.id.action_select_all) {
            // Select all turns select mode on if needed and marks every row of the day.
            selectMode = true;
            for (int i = 0; i < records.size(); i++) {
                records.get(i).set(10, "1");
            }
            adapter.notifyDataSetChanged();
            invalidateOptionsMenu();
        } else if (item.getItemId() == R.id.action_export) {
            // Exports the selected rows as $GPRMC sentences on a background thread, writes them to
            // a .nmea file in the cache directory and offers it through a share intent; the
            // progress dialog and cancel button work as in onDeleteConfirmed.
            ProgressDialog progressDlg = new ProgressDialog(this, 0);
            final Thread thread = new Thread() {
                @Override
                public void run() {
                    StringBuilder result = new StringBuilder();
                    StringBuilder row = new StringBuilder();
                    Iterator<List<String>> iterator = records.iterator();
                    // NMEA time and date are UTC.
                    SimpleDateFormat utcTime = new SimpleDateFormat("HHmmss", Locale.US);
                    SimpleDateFormat utcDate = new SimpleDateFormat("ddMMyy", Locale.US);
                    utcTime.setTimeZone(TimeZone.getTimeZone("UTC"));
                    utcDate.setTimeZone(TimeZone.getTimeZone("UTC"));
                    while (!Thread.currentThread().isInterrupted() && iterator.hasNext()) {
                        try {
                            Thread.sleep(0);
                        } catch (Exception e) {
                            break;
                        }
                        List<String> record = iterator.next();
                        // Only rows flagged "1" are written; the export item is enabled only in
                        // select mode.
                        if (record.get(10).equals("1")) {
                            row.setLength(0);
                            row.append("$GPRMC");
                            row.append(",");

                            // Time
                            long dt = TimeUnit.SECONDS.toMillis(Long.parseLong(record.get(1)));
                            row.append(utcTime.format(dt));
                            row.append(",");

                            // GPS indicator
                            row.append("A");
                            row.append(",");

                            // Latitude
                            double num = Double.parseDouble(record.get(2));
                            // FORMAT_MINUTES gives "D:M.MMMMM" with the default locale's decimal
                            // separator. The minutes are padded to two digits and written with a
                            // point, so joining the parts gives NMEA ddmm.mmmm, for example 55.5 ->
                            // "55:30" -> "5530" and 52.125 -> "52:7.5" -> "5207.5", then the
                            // hemisphere from the sign. Degrees are padded to two digits here and
                            // to three for the longitude.
                            String[] arr = Location.convert(Math.abs(num), Location.FORMAT_MINUTES).replace(',', '.').split(":");
                            // Padding uses substring on a string of zeros: degrees "7" give
                            // "00".substring(1), which is "0", so the field starts "07", while
                            // "55" gives an empty prefix.
                            row.append("00".substring(arr[0].length())).append(arr[0]);
                            // A point at index 1 or a length of 1 means the minutes have a single
                            // integer digit, as in "7.5" or "7", and both get a leading zero.
                            if (arr[1].indexOf('.') == 1 || arr[1].length() == 1)
                                row.append("0");
                            row.append(arr[1]);
                            if (num < 0) {
                                row.append(",S");
                            } else {
                                row.append(",N");
                            }
                            row.append(",");

                            // Longitude
                            num = Double.parseDouble(record.get(3));
                            arr = Location.convert(Math.abs(num), Location.FORMAT_MINUTES).replace(',', '.').split(":");
                            // Longitude degrees are padded to three digits the same way: "13"
                            // gives "000".substring(2), which is "0", so the field starts "013".
                            row.append("000".substring(arr[0].length())).append(arr[0]);
                            if (arr[1].indexOf('.') == 1 || arr[1].length() == 1)
                                row.append("0");
                            row.append(arr[1]);
                            if (num < 0) {
                                row.append(",W");
                            } else {
                                row.append(",E");
                            }
                            row.append(",");

                            // Speed, stored in m/s, written in knots
                            if (!record.get(6).isEmpty())
                                row.append(String.format(Locale.US, "%.1f", Double.parseDouble(record.get(6)) * 3600 / 1852));
                            row.append(",");

                            // Bearing
                            row.append(record.get(7));
                            row.append(",");

                            // Date
                            row.append(utcDate.format(dt));
                            row.append(",");

                            // Magnetic Variation
                            row.append(",");

                            // East/West
                            row.append(",");

                            // Mode
                            row.append("A");

                            // Checksum
                            row.append(UtilsApp.getNmeaChecksum(row.toString()));

                            // Sentences are separated by CR LF.
                            result.append(row.toString());
                            result.append("\r\n");
                        }
                    }
                    // The file is named after the shown day, so exporting the same day again
                    // overwrites the earlier file.
                    String dt = android.text.format.DateFormat.format("ddMMyyyy", currentDate).toString();
                    File folder = App.getInstance().getCacheDir();
                    File file = new File(folder, dt + ".nmea");

                    try {
                        // If file does not exists, then create it
                        if (!file.exists() && !file.createNewFile()) {
                            return;
                        }
                        // Rewrite the file
                        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file, false))) {
                            bw.write(result.toString());
                        }
                    } catch (Exception e) {
                        showMessage("Error: " + e);
                    }

                    // The file is shared through a content URI with read permission granted, so
                    // the receiving app can read it from this app's cache directory.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    Uri contentUri = FileProvider.getUriForFile(
                            getApplicationContext(),
                            "com.as.gpstracker2.ShareContentProvider", file);
                    intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    intent.setType("text/plain");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        showMessage("Error: " + e);
                    }
                    // The dialog and selection state are reset on the UI thread after the share
                    // intent has been started.
                    runOnUiThread(() -> onFinished(progressDlg));
                }

                private void onFinished(ProgressDialog progressDlg) {
                    progressDlg.dismiss();
                    selectMode = false;
                    adapter.notifyDataSetChanged();
                    invalidateOptionsMenu();
                }
            };

            progressDlg.setMessage(getString(R.string.please_wait));
            progressDlg.setCancelable(false);
            progressDlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                    (dialog, which) -> {
                        if (thread.isAlive()) {
                            thread.interrupt();
                        }
                        dialog.dismiss();
                    }
            );
            progressDlg.show();
            // Recorded as worker so updateReceiver does not reload records while this thread
            // iterates them.
            worker = thread;
            thread.start();
        } else if ((item.getItemId() == R.id.action_menu_delete) ||
                (item.getItemId() == R.id.action_delete)) {
            // Only asks for confirmation; the rows are removed in onDeleteConfirmed.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.ask_delete));
            builder.setCancelable(true);
            builder.setPositiveButton(getString(R.string.ok),
                    (dialog, which) -> onDeleteConfirmed(dialog, which)
            );
            builder.setNegativeButton(getString(R.string.cancel),
                    (dialog, which) -> dialog.cancel()
            );
            builder.show();
        } else if (item.getItemId() == R.id.action_cancel) {
            // Cancel leaves select mode and clears every flag, the same way onItemLongClick does
            // when leaving it.
            selectMode = false;
            for (int i = 0; i < records.size(); i++) {
                records.get(i).set(10, "0");
            }
            adapter.notifyDataSetChanged();
            invalidateOptionsMenu();
        } else if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (item.getItemId() == R.id.action_privacypolicy) {
            UtilsApp.openUrl(this, "https://www.tracker-site.example/en/privacy-policy/gps-tracker/");
        } else if (item.getItemId() == R.id.action_about) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(getString(R.string.app_name));
            alertDialog.setCancelable(true);
            alertDialog.setIcon(R.mipmap.ic_launcher);
            alertDialog.setPositiveButton(getString(R.string.ok), null);
            TextView tw = new TextView(this);
            // Linkify turns the host text into a clickable link, and the movement method makes the
            // link respond to taps.
            SpannableString s = new SpannableString(
                    getString(R.string.version) + ": " + BuildConfig.VERSION_NAME +
                            "\r\n" +
                            getString(R.string.homepage) +
                            ": " +
                            UtilsApp.getWwwHost());
            Linkify.addLinks(s, Linkify.WEB_URLS);
            tw.setText(s);
            MovementMethod m = LinkMovementMethod.getInstance();
            if (m == null) {
                m = new LinkMovementMethod();
            }
            tw.setMovementMethod(m);
            FrameLayout container = new FrameLayout(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The 20 dp margin is converted to pixels with the screen density; at density 2.0 it
            // becomes 40 px on each side.
            float d = getResources().getDisplayMetrics().density;
            int margin = (int) (20 * d);
            params.setMargins(margin, margin, margin, margin);
            tw.setLayoutParams(params);
            container.addView(tw);
            alertDialog.setView(container);
            AlertDialog alert = alertDialog.create();
            alert.show();
        }
        // The super call runs for every item, including those handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and inflated again on every invalidateOptionsMenu, so visibility
        // always starts from the menu resource and reflects the current state.
        menu.clear();
        getMenuInflater().inflate(R.menu.btn, menu);
        // In map mode the row actions are hidden, since they act on the list; in list mode they
        // show, with delete and cancel only while select mode is on.
        if (webView.getVisibility() == View.VISIBLE) {
            //map
            menu.findItem(R.id.action_delete).setVisible(false);
            menu.findItem(R.id.action_cancel).setVisible(false);
            menu.findItem(R.id.action_select_mode).setVisible(false);
            menu.findItem(R.id.action_select_all).setVisible(false);
            menu.findItem(R.id.action_export).setVisible(false);
            menu.findItem(R.id.action_menu_delete).setVisible(false);
        } else {
            //list
            menu.findItem(R.id.action_delete).setVisible(selectMode);
            menu.findItem(R.id.action_cancel).setVisible(selectMode);
            menu.findItem(R.id.action_select_mode).setVisible(true);
            menu.findItem(R.id.action_select_all).setVisible(true);
            menu.findItem(R.id.action_export).setVisible(true);
            menu.findItem(R.id.action_menu_delete).setVisible(true);
        }
        // Start and stop follow WorkerService.isRunning, and export and delete are enabled only
        // while rows can be selected.
        menu.findItem(R.id.action_start).setVisible(!WorkerService.isRunning);
        menu.findItem(R.id.action_stop).setVisible(WorkerService.isRunning);
        menu.findItem(R.id.action_menu_start).setEnabled(!WorkerService.isRunning);
        menu.findItem(R.id.action_menu_stop).setEnabled(WorkerService.isRunning);
        menu.findItem(R.id.action_export).setEnabled(selectMode);
        menu.findItem(R.id.action_menu_delete).setEnabled(selectMode);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each flag is cleared before it is acted on, so a later resume does not repeat the reload
        // or recreate.
        if (needReload) {
            needReload = false;
            selectMode = false;
            invalidateOptionsMenu();
            reloadList();
        }
        if (needRecreate) {
            needRecreate = false;
            recreate();
        }
    }

    /**
     * A 0 from DataBaseHelper means there is no earlier or later day with data; the button is then
     * disabled and drawn at half opacity.
     */
    void updateNavButtons() {
        long dt = DataBaseHelper.getPrevDate(currentDate);
        if (dt == 0) {
            prevButton.setEnabled(false);
            prevButton.setAlpha(0.5f);
        } else {
            prevButton.setEnabled(true);
            prevButton.setAlpha(1f);
        }
        dt = DataBaseHelper.getNextDate(currentDate);
        if (dt == 0) {
            nextButton.setEnabled(false);
            nextButton.setAlpha(0.5f);
        } else {
            nextButton.setEnabled(true);
            nextButton.setAlpha(1f);
        }
    }

    /**
     * When location is off, the settings client is asked to check a request using the stored
     * interval, given in seconds, so 30 becomes 30000 ms. Only the failure path is handled; it
     * goes to onLocationSettingsFailure, while location that is already on goes straight to the
     * network check.
     */
    void checkGps() {
        // check GPS enabled
        if (!UtilsApp.isLocationEnabled(this)) {
            LocationRequest request = LocationRequest.create();
            int interval = UtilsApp.getInt(UtilsApp.KEY_INTERVAL, UtilsApp.DEFAULT_INTERVAL);
            request.setInterval(interval * 1000);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(request);
            LocationServices.getSettingsClient(MainActivity.this)
                    .checkLocationSettings(builder.build())
                    .addOnFailureListener(this, e -> onLocationSettingsFailure(e));
        } else {
            checkNetwork();
        }
    }

    /**
     * A dialog offers the Wi-Fi settings when there is no network, but tracking is started right
     * after it is shown, not after the user answers.
     */
    void checkNetwork() {
        //check Network enabled
        if (!UtilsApp.isNetworkConnected(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.inet_not_enabled));
            builder.setCancelable(true);
            builder.setNegativeButton(getString(R.string.cancel),
                    (dialog, which) -> dialog.cancel()
            );
            builder.setPositiveButton(getString(R.string.enable_wifi),
                    (dialog, which) -> onEnableWifiClick(dialog, which)
            );
            AlertDialog alert = builder.create();
            alert.show();
        }
        startTracking();
    }

    void checkBackgroundPermission() {
        // Background location exists as a separate permission only from API 29; below that the
        // chain goes straight to the GPS check.
        if (ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Android 10 and above
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                showBackgroundLocationDialog();
            } else {
                // no background permission before Android 10
                checkGps();
            }
        } else {
            checkGps();
        }
    }

    void checkLocationPermission() {
        // Either fine or coarse location is enough. Below API 23 permissions cannot be requested
        // at run time, so the chain continues to the GPS check directly.
        if (ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(MainActivity.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                locationPermissionLauncher.launch(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                });
            } else {
                checkGps();
            }
        } else {
            checkBackgroundPermission();
        }
    }

    /**
     * Builds without the disclosure flag skip the dialog. Otherwise it appears until accepted;
     * cancelling only dismisses it, so the chain stops there and tracking is not started.
     */
    void checkDisclosure() {
        if (!BuildConfig.SHOW_DISCLOSURE) {
            checkLocationPermission();
            return;
        }
        if (!UtilsApp.getBoolean(UtilsApp.PREF_DISCLOSURE_ACCEPTED, Boolean.FALSE)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setCancelable(false);
            String disclosureMsg = getString(R.string.disclosure_msg1) + "\n\n" +
                    getString(R.string.disclosure_msg2);
            builder.setMessage(disclosureMsg);
            builder.setNegativeButton(getString(R.string.cancel),
                    (dialog, which) -> dialog.dismiss()
            );
            builder.setPositiveButton(getString(R.string.accept),
                    (dialog, which) -> onDisclosureAccepted(dialog, which)
            );
            builder.create().show();
        } else {
            checkLocationPermission();
        }
    }

    /**
     * From API 30 the bold label is the system's own name for the "all the time" option, otherwise
     * the app's string; it is inserted into the description and rendered as HTML so the label
     * appears in bold.
     */
    void showBackgroundLocationDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            String label;
            CharSequence backgroundPermissionOptionLabel =
                    getString(R.string.all_the_time);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                PackageManager packageManager = getPackageManager();
                backgroundPermissionOptionLabel =
                        packageManager.getBackgroundPermissionOptionLabel();
            }
            label = "<b>" + backgroundPermissionOptionLabel + "</b>";
            String permission_desc = String.format(
                    getString(R.string.background_location_desc), label);
            // The two-argument fromHtml exists from API 24; older devices use the single-argument
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setMessage(Html.fromHtml(permission_desc, Html.FROM_HTML_MODE_LEGACY));
            } else {
                builder.setMessage(Html.fromHtml(permission_desc));
            }
            builder.setCancelable(false);
            builder.setNegativeButton(getString(R.string.cancel),
                    (dialog, which) -> onBackgroundCancel(dialog, which)
            );
            builder.setPositiveButton(getString(R.string.next),
                    (dialog, which) -> onBackgroundNext(dialog, which)
            );
            builder.show();
        } else {
            checkGps();
        }
    }

    /**
     * Shown when the user refused but may still be asked; Next requests both location permissions
     * again.
     */
    void showPermissionRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage(getString(R.string.need_permission_gps));
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.cancel),
                (dialog, which) -> dialog.cancel()
        );
        builder.setPositiveButton(getString(R.string.next),
                (dialog, which) -> onLocationPermissionNext(dialog, which)
        );
        builder.show();
    }

    /**
     * Shown when the system will not ask again; Next opens the app's settings page, where the user
     * can grant location by hand.
     */
    void showPermissionDenied() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage(getString(R.string.need_permission_gps) + " " +
                getString(R.string.need_permission_gps_ext));
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.cancel),
                (dialog, which) -> dialog.cancel()
        );
        builder.setPositiveButton(getString(R.string.next),
                (dialog, which) -> onOpenAppSettings(dialog, which)
        );
        builder.show();
    }
}
