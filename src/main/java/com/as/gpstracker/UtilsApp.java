/*
 * Static helpers shared across the app: a preferences store whose keys are SHA-1 hashed,
 * in-process broadcasts, coordinate and NMEA checksum formatting, computing the start of the local
 * day, assembling the site URLs, switching the locale, and checking whether location and network
 * are available. Each put and get helper passes the caller's name through hashKey, so the file
 * holds only hex digests and a value can be read back only with the exact name it was written
 * under. The URL helpers chain: getLocalizedBaseUrl calls getSiteRoot, which appends getWwwHost,
 * which in turn appends getSiteDomain. getDayStart relies on getOffsetDifference for its zone
 * shift.
 */
package com.as.gpstracker;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

class UtilsApp {
    /**
     * These defaults are returned when a setting was never stored.
     */
    static int DEFAULT_ZOOM = 18;
    static int DEFAULT_AUTO_DELETE_DAYS = 90;
    static boolean DEFAULT_WAKEUP = true;
    /**
     * The KEY_ and PREF_ strings are names handed to the put and get helpers; they are hashed
     * there, so none of them appears literally in the preferences file.
     */
    static String KEY_LANGUAGE = "LANGUAGE";
    static String PREF_TRACKING = "LAST_STATE";
    static String KEY_ZOOM = "VIEW_ZOOM";
    static String KEY_AUTO_DELETE_DAYS = "AUTODELETE";
    static String PREF_DISCLOSURE_ACCEPTED = "DISCLOSURE_SHOWN";
    static String PREF_BATTERY_ASKED = "ASKED_BATTERY_OPTIMIZATION";
    static String KEY_LOCATION_MODE = "GPS_MODE";
    static String KEY_INTERVAL = "GPS_INTERVAL";
    static String KEY_DISTANCE = "GPS_DISTANCE";
    static String KEY_ACCURACY = "GPS_ACCURACY";
    static String KEY_WAKEUP = "GPS_WAKEUP";
    static final int OPTION_0 = 0;
    static final int OPTION_1 = 1;
    static final int OPTION_2 = 2;
    static final int OPTION_3 = 3;
    static final int OPTION_4 = 4;
    static final int OPTION_5 = 5;
    static final int OPTION_6 = 6;
    static final int OPTION_7 = 7;
    static final int OPTION_8 = 8;
    static final int OPTION_9 = 9;
    static final int OPTION_10 = 10;
    static int DEFAULT_LOCATION_MODE = RecordGps.PROVIDER_FUSED;
    static int DEFAULT_INTERVAL = 20;
    static int DEFAULT_DISTANCE = 30;
    static int DEFAULT_ACCURACY = 100;
    /**
     * getDefaultLanguage and isSupportedLanguage check against this list. Any language not in it
     * falls back to "en".
     */
    static String[] supportedLanguages = {"en", "de", "es", "fr", "it", "ru", "ja", "zh", "ko", "pt", "cs", "pl", "hu", "nl", "da", "sv", "no", "fi", "th"};
    /**
     * This field is opened when the class is first used, through App.getInstance(), so the App
     * instance must exist before any UtilsApp member is touched. Every put and get helper below
     * works on this one private preferences file.
     */
    private static final SharedPreferences prefs = App.getInstance().getSharedPreferences("com.as.gpstracker2", Context.MODE_PRIVATE);

    /**
     * Only receivers registered with LocalBroadcastManager in this process get the intent. The
     * value travels as a string extra under the key given in type.
     */
    static void sendLocalBroadcast(String action, String type, String value) {
        Intent intent = new Intent(action);
        intent.putExtra(type, value);
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
    }

    static void putString(String prefName, String settingValue) {
        // commit writes synchronously, so the value is on disk before the method returns; the lint
        // warning that suggests apply is suppressed for that reason.
        @SuppressLint("ApplySharedPref") SharedPreferences.Editor editor = prefs.edit();
        editor.putString(UtilsApp.hashKey(prefName), settingValue);
        editor.commit();
    }

    static void putInt(String prefName, Integer settingValue) {
        @SuppressLint("ApplySharedPref") SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(UtilsApp.hashKey(prefName), settingValue);
        editor.commit();
    }

    static void putBoolean(String prefName, Boolean settingValue) {
        @SuppressLint("ApplySharedPref") SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(UtilsApp.hashKey(prefName), settingValue);
        editor.commit();
    }

    /**
     * The name is hashed the same way as in putInt. The default comes back when nothing is stored,
     * and reading a name that was stored with another type throws ClassCastException.
     */
    static Integer getInt(String prefName, Integer defaultValue) {
        return prefs.getInt(UtilsApp.hashKey(prefName), defaultValue);
    }

    static Boolean getBoolean(String prefName, Boolean defaultValue) {
        return prefs.getBoolean(UtilsApp.hashKey(prefName), defaultValue);
    }

    static String getString(String prefName, String defaultValue) {
        return prefs.getString(UtilsApp.hashKey(prefName), defaultValue);
    }

    /**
     * Reads the system time format through reflection, falling back to "HH:mm".
     */
    static String getTimeFormat(Context context) {
        // getTimeFormatString is a hidden static method, so it is looked up by name, made
        // accessible and invoked with a null receiver. Any failure along the way, such as the
        // method being absent, ends in the catch.
        try {
            Method method = DateFormat.class.getDeclaredMethod("getTimeFormatString", Context.class);
            method.setAccessible(true);
            return (String) method.invoke(null, context);
        } catch (Exception e) {
            return "HH:mm";
        }
    }

    /**
     * Returns the UTC milliseconds of the local midnight that starts the day containing timestamp.
     * offsetDiff equals minus the local offset, so subtracting it moves the timestamp to local
     * wall-clock time, whole days are counted, and adding it back moves that midnight to UTC. At
     * UTC+2, timestamp 169,200,000 (day 1, 23:00 UTC) gives offsetDiff -7,200,000; 176,400,000 ms
     * truncates to 2 days, and 172,800,000 - 7,200,000 = 165,600,000, which is local midnight of
     * day 2.
     */
    static long getDayStart(long timestamp) {
        TimeZone timeZoneLocal = TimeZone.getDefault();
        TimeZone timeZoneUTC = TimeZone.getTimeZone("UTC");
        long offsetDiff = getOffsetDifference(timestamp, timeZoneLocal, timeZoneUTC);
        long dayCount = TimeUnit.MILLISECONDS.toDays(timestamp + -1 * offsetDiff);
        long dayMillis = TimeUnit.DAYS.toMillis(dayCount);
        return dayMillis + offsetDiff;
    }

    /**
     * Takes the language of the current resources configuration, such as "de". A language missing
     * from supportedLanguages, such as "tr", becomes "en".
     */
    static String getDefaultLanguage() {
        String result = App.getInstance().getResources().getConfiguration().locale.getLanguage();
        if (!UtilsApp.isSupportedLanguage(result)) result = "en";
        return result;
    }

    /**
     * Fills a buffer of nine spaces one character code at a time, giving a fixed nine-character
     * string; getWwwHost appends it after its own four characters.
     */
    static String getSiteDomain() {
        final StringBuilder obfuscatedDomain = new StringBuilder(new String(new char[9]).replace("\0", " "));
        obfuscatedDomain.setCharAt(0, (char) 120);
        obfuscatedDomain.setCharAt(1, (char) 46);
        obfuscatedDomain.setCharAt(2, (char) 101);
        obfuscatedDomain.setCharAt(3, (char) 120);
        obfuscatedDomain.setCharAt(4, (char) 97);
        obfuscatedDomain.setCharAt(5, (char) 109);
        obfuscatedDomain.setCharAt(6, (char) 112);
        obfuscatedDomain.setCharAt(7, (char) 108);
        obfuscatedDomain.setCharAt(8, (char) 101);
        return obfuscatedDomain.toString();
    }

    /**
     * An unsaved language falls back to "en" and "zh" is mapped to "zh-cn". The code is wrapped as
     * getSiteRoot() + "/" + code + "/", so "de" gives the site root followed by "/de/".
     */
    static String getLocalizedBaseUrl() {
        String localizedUrl = UtilsApp.getString(UtilsApp.KEY_LANGUAGE, "");
        if (localizedUrl.isEmpty()) localizedUrl = "en";
        if (localizedUrl.equals("zh")) localizedUrl = "zh-cn";
        localizedUrl = getSiteRoot() + "/" + localizedUrl + "/";
        return localizedUrl;
    }

    /**
     * Eight fixed characters built the same way come first, and getWwwHost() is appended after
     * them.
     */
    static String getSiteRoot() {
        final StringBuilder obfuscatedSiteRoot = new StringBuilder(new String(new char[8]).replace("\0", " "));
        obfuscatedSiteRoot.setCharAt(0, (char) 104);
        obfuscatedSiteRoot.setCharAt(1, (char) 116);
        obfuscatedSiteRoot.setCharAt(2, (char) 116);
        obfuscatedSiteRoot.setCharAt(3, (char) 112);
        obfuscatedSiteRoot.setCharAt(4, (char) 115);
        obfuscatedSiteRoot.setCharAt(5, (char) 58);
        obfuscatedSiteRoot.setCharAt(6, (char) 47);
        obfuscatedSiteRoot.setCharAt(7, (char) 47);
        String siteRoot = obfuscatedSiteRoot.toString();
        siteRoot = siteRoot + getWwwHost();
        return siteRoot;
    }

    /**
     * The sign picks the hemisphere letter, and zero counts as N. Location.convert splits the
     * absolute value into degrees, minutes and seconds separated by ':', and these get the °, '
     * and " marks; for example, -48.5 yields "S 48°30'", then the seconds field and a double
     * quote.
     */
    static String formatLatitude(double latitude) {
        StringBuilder builder = new StringBuilder();
        if (latitude < 0.0) {
            builder.append("S ");
        } else
            builder.append("N ");
        String[] lat = Location.convert(Math.abs(latitude), Location.FORMAT_SECONDS).split(":");
        builder.append(lat[0]);
        builder.append("°");
        builder.append(lat[1]);
        builder.append("'");
        builder.append(lat[2]);
        builder.append("\"");
        return builder.toString();
    }

    /**
     * Same steps as formatLatitude, using W for negative values and E for zero and above.
     */
    static String formatLongitude(double longitude) {
        StringBuilder builder = new StringBuilder();
        if (longitude < 0.0) {
            builder.append("W ");
        } else
            builder.append("E ");
        String[] lat = Location.convert(Math.abs(longitude), Location.FORMAT_SECONDS).split(":");
        builder.append(lat[0]);
        builder.append("°");
        builder.append(lat[1]);
        builder.append("'");
        builder.append(lat[2]);
        builder.append("\"");
        return builder.toString();
    }

    /**
     * Calculates the NMEA checksum for a sentence.
     * <p/>
     *
     * @param sentence the sentence to be calculated; a leading '$' is skipped and
     *                 anything from '*' on is ignored
     * @return a string with a leading '*' followed by the checksum as uppercase hex digits
     */
    static String getNmeaChecksum(String sentence) {
        // Remove leading $
        if (sentence.startsWith("$")) {
            sentence = sentence.substring(1, sentence.length());
        }
        // Find '*' if it exists
        final int starDelim = sentence.indexOf('*');
        // Without a '*', the whole remaining sentence is summed.
        final int len = (starDelim == -1) ? sentence.length() : starDelim;
        int checksum = 0;
        // Calculate checksum
        for (int i = 0; i < len; i++) {
            // The checksum is the XOR of the character codes; for example, "AB" gives 0x41 ^ 0x42
            // = 0x03.
            checksum = checksum ^ sentence.charAt(i);
        }
        // Format into string
        final String hexsum = Integer.toHexString(checksum);
        // Integer.toHexString drops leading zeros, so a one-digit sum is padded: 0x03 becomes
        // "*03", while 0x4f becomes "*4F".
        return "*" + ((hexsum.length() == 1) ? ("0" + hexsum) : hexsum).toUpperCase();
    }

    /**
     * Four fixed characters built from their codes, followed by getSiteDomain().
     */
    static String getWwwHost() {
        final StringBuilder obfuscatedWwwHost = new StringBuilder(new String(new char[4]).replace("\0", " "));
        obfuscatedWwwHost.setCharAt(0, (char) 119);
        obfuscatedWwwHost.setCharAt(1, (char) 119);
        obfuscatedWwwHost.setCharAt(2, (char) 119);
        obfuscatedWwwHost.setCharAt(3, (char) 46);
        String wwwHost = obfuscatedWwwHost.toString();
        wwwHost = wwwHost + getSiteDomain();
        return wwwHost;
    }

    /**
     * The match is exact and case-sensitive, so "DE" or "en-US" do not count as supported.
     */
    static Boolean isSupportedLanguage(String languageCode) {
        List list = Arrays.asList(supportedLanguages);
        return list.contains(languageCode);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the viewer. If starting throws, for
     * example because no app handles ACTION_VIEW for the URL, a dialog that back or outside taps
     * cannot dismiss offers OK, which retries through the system chooser. Showing that dialog
     * needs a context that can host a window, such as an Activity.
     */
    static void openUrl(final Context context, final String webUrl) {
        try {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
            webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(webIntent);
        } catch (Exception e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("No application can handle this request. Please install a web browser.");
            builder.setCancelable(false);
            builder.setPositiveButton(context.getString(R.string.ok), (dialog, which) -> {
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
                webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(Intent.createChooser(webIntent, "Browse with"));
            });
            builder.create().show();
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first; the inner loop runs twice per
     * byte, and j marks the second pass. The byte is sign-extended to int before >>> 4, and & 15
     * keeps only the wanted nibble, so -1 (0xFF) gives "ff" and 0x0A gives "0a".
     */
    private static String toHexString(byte[] buffer) {
        final StringBuilder strBuf = new StringBuilder();
        for (int i = 0; i < buffer.length; i++) {
            int c = (buffer[i] >>> 4) & 15;
            int j = 0;
            while (true) {
                if ((c >= 0) && (c <= 9)) {
                    strBuf.append((char) (c + '0'));
                } else {
                    strBuf.append((char) (c - 10 + 'a'));
                }
                if (j >= 1)
                    break;
                j++;
                c = buffer[i] & 15;
            }
        }
        return strBuf.toString();
    }

    /**
     * Returns the SHA-1 hash of the key as hex, or an empty string on failure.
     */
    private static String hashKey(String keyName) {
        try {
            final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");

            // ISO-8859-1 encodes one byte per character, so keyName.length() equals the byte
            // count. The 20-byte digest turns into a 40-character hex key.
            sha1.update(keyName.getBytes("iso-8859-1"), 0, keyName.length());
            final byte[] sha1hash = sha1.digest();

            return UtilsApp.toHexString(sha1hash);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Computes the difference between two TimeZones and returns the offset.
     */
    static long getOffsetDifference(long timestamp, TimeZone timezoneFrom, TimeZone timezoneTo) {
        int offsetFrom = timezoneFrom.getOffset(timestamp);
        int offsetTo = timezoneTo.getOffset(timestamp);
        int result;
        if (offsetFrom >= 0) { //from is east of UTC
            if (offsetTo > 0) { //to is east of UTC
                result = -1 * (offsetFrom - Math.abs(offsetTo));
            } else { //to is west of UTC
                result = -1 * (offsetFrom + Math.abs(offsetTo));
            }
        } else { //from is west of UTC
            if (offsetTo > 0) { //to is east of UTC
                result = Math.abs(offsetFrom) + offsetTo;
            } else { //to is west of UTC
                result = (offsetTo <= 0) ? -1 * (Math.abs(offsetTo)) : offsetTo;
                result = (Math.abs(offsetFrom)) + result;
            }
        }
        return result;
    }

    /**
     * Verifies if user has enabled location
     */
    static Boolean isLocationEnabled(Context context) {
        // A missing LocationManager leaves the result false; otherwise a single enabled provider
        // is enough.
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean locationAvailable = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (lm != null) {
                // On Q and later, the fused provider is also checked besides GPS and network.
                locationAvailable = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || lm.isProviderEnabled(LocationManager.FUSED_PROVIDER);
            }
        } else {
            if (lm != null) {
                locationAvailable = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
        }
        return locationAvailable;
    }

    /**
     * Verifies that network is connected to the internet
     */
    static boolean isNetworkConnected(Context context) {
        // Having no active network counts as not connected.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Sets the application's current language
     */
    static void setLocale(Context context, String languageCode) {
        // An empty code leaves both the JVM default locale and the resources untouched. Otherwise
        // a copy of the configuration gets the new locale and is pushed back through
        // updateConfiguration on this context's resources. Locale.setDefault also changes
        // formatting for the whole process.
        if (!languageCode.isEmpty()) {
            Resources resources = context.getResources();
            Configuration config = new Configuration(resources.getConfiguration());
            Locale languageLocale = new Locale(languageCode);
            Locale.setDefault(languageLocale);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                config.setLocale(languageLocale);
            } else {
                config.locale = languageLocale;
            }
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }

}
