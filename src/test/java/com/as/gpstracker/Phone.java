/*
 * Runs the app end to end as a program: main hands the CSV and PNG paths to the single test
 * through system properties, because JUnitCore builds the test instance itself and passes it no
 * arguments. run works in a fixed order. It first sets up permissions and providers. It then
 * answers the app's requests on the main looper until the app asks for a service, and starts that
 * service by hand. It waits for a GPS request and replays the CSV at that request's interval.
 * Last, it reads the list adapter and renders the window to a bitmap.
 */
package com.as.gpstracker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The start command's phone. Robolectric is the device; this class does only the phone's part
 * and the user's: it starts the app through the manifest's launcher intent, accepts the disclosure,
 * allows the location permissions the app asks for, starts WorkerService when the app asks the
 * system to, and feeds each line of a CSV file (latitude, longitude, altitude, accuracy, speed,
 * bearing) to the LocationManager as a GPS fix. Then it prints the list's rows and writes a PNG of
 * the screen.
 * <p>
 * mvn -q test-compile exec:java -Dexec.args="example/track.csv [screen.png]"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

    /**
     * args[0] is required, so running with no arguments throws ArrayIndexOutOfBoundsException
     * before any test starts; the picture defaults to screen.png.
     */
    public static void main(String[] args) {
        System.setProperty("phone.csv", args[0]);
        System.setProperty("phone.png", args.length > 1 ? args[1] : "screen.png");
        // Running through JUnitCore puts run under the Robolectric runner, which supplies the
        // Android environment; failures are collected in the Result, not thrown here.
        Result result = JUnitCore.runClasses(Phone.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        // Robolectric leaves non-daemon threads behind
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication system = shadowOf(app);
        // Normal permissions are granted at install; location services are on.
        system.grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WAKE_LOCK, Manifest.permission.FOREGROUND_SERVICE,
                Manifest.permission.FOREGROUND_SERVICE_LOCATION, Manifest.permission.RECEIVE_BOOT_COMPLETED);
        // Location and both providers are switched on in the shadow, so the app's checks for
        // enabled location see GPS and network as available.
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        // The manifest's launcher activity is resolved at run time; if the manifest declares none,
        // launch is null and the next line throws NullPointerException.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // first prompts may already be queued on the main looper.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // The user's answers, until the app asks the system to start its service
        ShadowActivity.PermissionsRequest answered = null;
        Intent service = null;
        // Each pass idles the main looper first so posted work has run, then handles one thing in
        // priority order: a service start, a new permission request, a showing dialog. Anything
        // else throws rather than looping forever.
        while (service == null) {
            shadowOf(Looper.getMainLooper()).idle();
            service = system.getNextStartedService();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (service != null) {
                Class<? extends Service> serviceClass = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                // Robolectric only records startService calls, so the service is created and sent
                // one start command here (flags 0, startId 1), which ends the loop.
                Robolectric.buildService(serviceClass, service).create().startCommand(0, 1);
            } else if (request != null && request != answered) {
                // getLastRequestedPermission keeps returning the same request object, so
                // remembering it stops one request from being answered on every pass.
                answered = request;
                System.out.println("allowed: " + String.join(", ", request.requestedPermissions));
                // Granting in the shadow makes later permission checks by the app return granted,
                // matching the all-granted results sent below.
                system.grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                // as the system's permission dialog answers
                Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
                // dispatchRequestPermissionsResult is a hidden Activity method, reached by
                // reflection. It delivers the names and results to the activity's permission
                // callback under the original request code.
                ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                        ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                        ReflectionHelpers.ClassParameter.from(Intent.class, answer));
            } else if (dialog != null && dialog.isShowing()) {
                // The latest dialog stays the latest even after dismissal, hence the isShowing
                // test; pressing the positive button dismisses it, so the next pass does not press
                // it again.
                System.out.println("pressed " + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else {
                // No service start, no unanswered request and no open dialog means the app is
                // waiting on nothing this loop can answer.
                throw new IllegalStateException("the app asked nothing and started no service");
            }
        }

        // The device's GPS delivers a fix at each interval that the app's request asks for
        long deadline = System.currentTimeMillis() + 10000;
        // Waits in real time, polling every 50 ms for up to 10 s, until the app has registered a
        // GPS location request.
        while (shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty()) {
            if (System.currentTimeMillis() > deadline)
                throw new IllegalStateException("the app asked for no GPS fixes");
            Thread.sleep(50);
        }
        // Only the first GPS request's interval is used; every fix below is spaced by it.
        long interval = shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis();
        // Each remaining line needs six comma-separated numbers; fewer fields throw
        // ArrayIndexOutOfBoundsException and non-numeric text throws NumberFormatException.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("phone.csv")))) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            String[] v = line.split(",");
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(v[0].trim()));
            fix.setLongitude(Double.parseDouble(v[1].trim()));
            fix.setAltitude(Double.parseDouble(v[2].trim()));
            fix.setAccuracy(Float.parseFloat(v[3].trim()));
            fix.setSpeed(Float.parseFloat(v[4].trim()));
            fix.setBearing(Float.parseFloat(v[5].trim()));
            // The shadow clock moves on by one interval before each fix is stamped, so consecutive
            // fixes carry times one interval apart; an interval of 20000 ms gives fixes 20 s
            // apart.
            ShadowSystemClock.advanceBy(interval, TimeUnit.MILLISECONDS);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(fix);
            // the recorder stamps rows in whole seconds: one fix a second keeps them apart
            Thread.sleep(1000);
            // Loopers of other threads are idled so handlers there receive the fix; loopers whose
            // thread has ended are skipped, and the main looper runs last to take any work they
            // posted.
            for (Looper looper : ShadowLooper.getAllLoopers())
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
                    shadowOf(looper).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The screen: the list's rows as shown, then a picture
        ListView list = activity.findViewById(R.id.listView);
        ListAdapter adapter = list.getAdapter();
        System.out.println(activity.getTitle() + ", " + ((TextView) activity.findViewById(R.id.button3)).getText()
                + ": " + adapter.getCount() + " points");
        // Each row is built fresh by getView with no view to reuse; labels and values sit in two
        // text views as newline-separated lines and are paired by index.
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            System.out.println(((TextView) row.findViewById(R.id.textViewtime)).getText());
            String[] labels = ((TextView) row.findViewById(R.id.textView3)).getText().toString().split("\n");
            String[] values = ((TextView) row.findViewById(R.id.textView5)).getText().toString().split("\n");
            // A label with no matching value line prints an empty value; labels are left-aligned
            // and padded to 11 characters.
            for (int j = 0; j < labels.length; j++)
                System.out.printf("  %-11s %s%n", labels[j], j < values.length ? values[j] : "");
        }
        // The decor view is measured and laid out at exactly 480 by 800 before drawing; NATIVE
        // graphics mode makes draw produce real pixels in the bitmap.
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("phone.png"))) {
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + System.getProperty("phone.png"));
    }
}
