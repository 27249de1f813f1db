/*
 * Shows and edits the tracker's settings. onCreate applies the saved language, hides rows that do
 * not apply to this device, and fills the checkboxes, the location-provider radio buttons and the
 * value labels from UtilsApp preferences. Taps on settings rows are dispatched by view id in
 * mainMenuButtonClick. That method either writes a preference at once or opens a dialog whose
 * handler (applyDistance, applyInterval, applyZoom, applyAccuracy, applyAutoDelete,
 * onLanguageChecked) checks the input, stores it and updates the label. Provider, wake-up,
 * interval, distance and accuracy changes restart WorkerService when it is running. Static flags
 * on MainActivity tell that screen to reload or recreate.
 */
package com.as.gpstracker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Locale;

/**
 * The five provider radio buttons are kept mutually exclusive by hand: every branch that selects
 * one clears the other four. Adding a provider therefore needs a field, a case in the switch in
 * onCreate and a matching branch in mainMenuButtonClick, or two buttons can end up checked at
 * once.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Inverted meaning: the box is checked when the system reports notifications for this app as
     * disabled, so it reads as "notification hidden". It is refreshed from the system in onCreate
     * and in onNotificationSettingsResult, and is never written to preferences.
     */
    CheckBox notificationCheckBox;
    /**
     * Mirrors the boolean stored under UtilsApp.KEY_WAKEUP; the wake-up row toggles both together.
     */
    CheckBox wakeUpCheckBox;
    /**
     * The labels below each show a stored value followed by its unit string. They are set in
     * onCreate and again by the matching apply method after a change is saved.
     */
    TextView intervalText;
    TextView zoomText;
    TextView accuracyText;
    TextView autoDeleteText;
    TextView distanceText;
    TextView languageText;
    /**
     * Selected when RecordGps.PROVIDER_FUSED is stored; the field names do not follow the mode
     * numbers, so check the switch in onCreate before relying on them.
     */
    RadioButton radioMode3;
    RadioButton radioMode0;
    RadioButton radioMode1;
    RadioButton radioMode2;
    RadioButton radioMode4;
    /**
     * Display density used to turn the 20 dp dialog margins into pixels; for example, a density of
     * 2.0 gives a 40 px margin on each side.
     */
    float density;

    /**
     * Two-letter code of the language the UI currently uses, forced to "en" when UtilsApp does not
     * support it; the language dialog uses it to pre-check the current choice.
     */
    String language;

    /**
     * Registered in onCreate; launching the notification settings through it lets
     * onNotificationSettingsResult run when the user comes back.
     */
    ActivityResultLauncher<Intent> activityLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved language, or the default when nothing is stored, must be applied before
        // setContentView so that the inflated layout and every getString call below use that
        // locale.
        UtilsApp.setLocale(SettingsActivity.this,UtilsApp.getString(UtilsApp.KEY_LANGUAGE,UtilsApp.getDefaultLanguage()));
        setContentView(R.layout.activity_settings);
        // Navigation bar colouring only exists from Lollipop on, so older devices keep their
        // default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        setTitle(getString(R.string.settings));
        // AndroidX requires registerForActivityResult to be called before the activity is started,
        // which is why it is done here rather than at the moment the notification dialog is
        // confirmed.
        activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onNotificationSettingsResult);
        if (getSupportActionBar() != null) {
            // The back-arrow drawable is tinted white with SRC_ATOP so it stays visible on the
            // action bar; if the drawable cannot be loaded, the default up indicator is kept while
            // up navigation is still enabled.
            Drawable backArrow = AppCompatResources.getDrawable(this, R.drawable.ic_baseline_arrow_circle_left_36);
            if (backArrow != null) {
                backArrow.setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(backArrow);
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        density = getResources().getDisplayMetrics().density;
        // The language is read back from the configuration after setLocale, so it reflects what is
        // actually shown; an unsupported code falls back to English so the dialog still has a
        // match.
        language = getResources().getConfiguration().locale.getLanguage();
        if (!UtilsApp.isSupportedLanguage(language)) {
            language = "en";
        }
        languageText = findViewById(R.id.textView98);
        languageText.setText(new Locale(language).getDisplayName());
        // When BuildConfig.ENABLED is set, the notification row is removed entirely; the same flag
        // also skips the direct battery-optimisation request in mainMenuButtonClick.
        if (BuildConfig.ENABLED) {
            findViewById(R.id.linearLayout633).setVisibility(View.GONE);
        }
        // The autostart row is only shown when AutoStart reports that the device offers such a
        // setting.
        if (!AutoStart.isAvailable(App.getInstance())) {
            findViewById(R.id.linearLayout1922).setVisibility(View.GONE);
        }
        // isIgnoringBatteryOptimizations exists only from Marshmallow on. The battery row is
        // hidden both when the app is already exempt and on older releases, where there is nothing
        // to change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm;
            pm = (PowerManager) App.getInstance().getSystemService(Context.POWER_SERVICE);
            if (pm.isIgnoringBatteryOptimizations(App.getInstance().getPackageName())) {
                findViewById(R.id.linearLayout1225).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.linearLayout1225).setVisibility(View.GONE);
        }
        notificationCheckBox = findViewById(R.id.checkbox633);
        // Checked when notifications are disabled; see the field comment for why the value is
        // negated.
        notificationCheckBox.setChecked(!NotificationManagerCompat.from(SettingsActivity.this).areNotificationsEnabled());
        wakeUpCheckBox = findViewById(R.id.checkbox1824);
        wakeUpCheckBox.setChecked(UtilsApp.getBoolean(UtilsApp.KEY_WAKEUP, UtilsApp.DEFAULT_WAKEUP));
        radioMode3 = findViewById(R.id.checkbox592);
        radioMode0 = findViewById(R.id.checkbox622);
        radioMode1 = findViewById(R.id.checkbox623);
        radioMode2 = findViewById(R.id.checkbox624);
        radioMode4 = findViewById(R.id.checkbox328);
        if (ContextCompat.checkSelfPermission(App.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            radioMode1.setEnabled(false);
            findViewById(R.id.linearLayout623).setEnabled(false);
            findViewById(R.id.tw623).setEnabled(false);
            findViewById(R.id.tw624).setEnabled(false);
        }
        // The stored mode may be replaced below for display only; the preference itself is not
        // rewritten until the user taps a provider row.
        int mode = UtilsApp.getInt(UtilsApp.KEY_LOCATION_MODE, UtilsApp.DEFAULT_LOCATION_MODE);
        // Without Google Play services the fused provider cannot be used, so its controls are
        // disabled and a stored fused mode is shown as the default provider instead. For example,
        // stored PROVIDER_FUSED on a device without Play services checks radioMode0.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(App.getInstance()) != ConnectionResult.SUCCESS) {
            if (mode == RecordGps.PROVIDER_FUSED) {
                mode = RecordGps.PROVIDER_DEFAULT;
            }
            radioMode3.setEnabled(false);
            findViewById(R.id.linearLayout592).setEnabled(false);
            findViewById(R.id.textView592).setEnabled(false);
            findViewById(R.id.textView5922).setEnabled(false);
        }
        if (mode == RecordGps.PROVIDER_GPS && !radioMode1.isEnabled()) {
            mode = RecordGps.PROVIDER_DEFAULT;
        }
        // Checks exactly one radio button for the effective mode. A stored value matching none of
        // the five cases leaves all buttons unchecked.
        switch (mode) {
            case RecordGps.PROVIDER_DEFAULT:
                radioMode0.setChecked(true);
                radioMode1.setChecked(false);
                radioMode2.setChecked(false);
                radioMode3.setChecked(false);
                radioMode4.setChecked(false);
                break;
            case RecordGps.PROVIDER_GPS:
                radioMode0.setChecked(false);
                radioMode1.setChecked(true);
                radioMode2.setChecked(false);
                radioMode3.setChecked(false);
                radioMode4.setChecked(false);
                break;
            case RecordGps.PROVIDER_NETWORK:
                radioMode0.setChecked(false);
                radioMode1.setChecked(false);
                radioMode2.setChecked(true);
                radioMode3.setChecked(false);
                radioMode4.setChecked(false);
                break;
            case RecordGps.PROVIDER_FUSED:
                radioMode0.setChecked(false);
                radioMode1.setChecked(false);
                radioMode2.setChecked(false);
                radioMode3.setChecked(true);
                radioMode4.setChecked(false);
                break;
            case RecordGps.PROVIDER_PASSIVE:
                radioMode0.setChecked(false);
                radioMode1.setChecked(false);
                radioMode2.setChecked(false);
                radioMode3.setChecked(false);
                radioMode4.setChecked(true);
                break;
        }
        distanceText = findViewById(R.id.textView81);
        // Each label is the stored integer, or its default, joined to a localised unit with a
        // space, for example "50 meters" when 50 is stored and R.string.meters is "meters".
        String text = UtilsApp.getInt(UtilsApp.KEY_DISTANCE, UtilsApp.DEFAULT_DISTANCE) + " " + getString(R.string.meters);
        distanceText.setText(text);
        intervalText = findViewById(R.id.textView82);
        text = UtilsApp.getInt(UtilsApp.KEY_INTERVAL, UtilsApp.DEFAULT_INTERVAL) + " " + getString(R.string.seconds);
        intervalText.setText(text);
        zoomText = findViewById(R.id.textView8233);
        // getInt returns a boxed Integer here, which is why toString can be called on it; zoom has
        // no unit suffix.
        text = UtilsApp.getInt(UtilsApp.KEY_ZOOM, UtilsApp.DEFAULT_ZOOM).toString();
        zoomText.setText(text);
        accuracyText = findViewById(R.id.textView8288);
        text = UtilsApp.getInt(UtilsApp.KEY_ACCURACY, UtilsApp.DEFAULT_ACCURACY) + " " + getString(R.string.meters);
        accuracyText.setText(text);
        autoDeleteText = findViewById(R.id.textView583);
        text = UtilsApp.getInt(UtilsApp.KEY_AUTO_DELETE_DAYS, UtilsApp.DEFAULT_AUTO_DELETE_DAYS) + " " + getString(R.string.days);
        autoDeleteText.setText(text);
        ((TextView) findViewById(R.id.textView42)).setText(String.format(getString(R.string.interval_desc), UtilsApp.DEFAULT_INTERVAL));
        ((TextView) findViewById(R.id.textView41)).setText(String.format(getString(R.string.distance_desc), UtilsApp.DEFAULT_DISTANCE));
        ((TextView) findViewById(R.id.textView411)).setText(String.format(getString(R.string.zoom_desc), UtilsApp.DEFAULT_ZOOM));
        ((TextView) findViewById(R.id.textView499)).setText(String.format(getString(R.string.accuracy_desc), UtilsApp.DEFAULT_ACCURACY));
    }

    /**
     * The action-bar up arrow closes this screen. Every item, including home, is still passed to
     * the superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Click handler shared by all settings rows, dispatched by the tapped view's id. Each branch
     * either updates state at once or builds a dialog whose button handler does the work. The lint
     * suppression covers the direct battery-optimisation request intent used in one branch.
     */
    @SuppressLint("BatteryLife")
    public void mainMenuButtonClick(View v) {
        int id = v.getId();
        // Language picker: one radio button is built per entry in UtilsApp.supportedLanguages.
        // Each button is labelled with the locale's display name in the current UI language, and
        // its code is stored as the tag for onLanguageChecked to read.
        if (id == R.id.linearLayout5346) {
            final Dialog dialog = new Dialog(SettingsActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.lang_dialog);
            RadioGroup rg = dialog.findViewById(R.id.radio_group);
            String[] langs = UtilsApp.supportedLanguages;
            for (String lang : langs) {
                RadioButton rButton = new RadioButton(SettingsActivity.this);
                rButton.setText(new Locale(lang).getDisplayName());
                rButton.setTag(lang);
                // Start/end padding is unavailable before Jelly Bean MR1, so left/right padding is
                // used there. Either way each side grows by 20 raw pixels, which are not scaled by
                // density.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    rButton.setPadding(rButton.getPaddingLeft() + 20, rButton.getPaddingTop() + 20, rButton.getPaddingRight() + 20, rButton.getPaddingBottom() + 20);
                } else {
                    rButton.setPadding(rButton.getPaddingStart() + 20, rButton.getPaddingTop() + 20, rButton.getPaddingEnd() + 20, rButton.getPaddingBottom() + 20);
                }
                // The current language is pre-checked before the button is added, and the change
                // listener is attached only after the loop. That order keeps this pre-selection
                // from firing onLanguageChecked and closing the dialog at once.
                if (language.equals(lang)) {
                    rButton.setChecked(true);
                }
                rg.addView(rButton);
            }
            // Choosing any other language saves it and recreates the screen; Cancel just closes
            // the dialog without changes.
            rg.setOnCheckedChangeListener((group, checkedId) -> onLanguageChecked(dialog, group, checkedId));
            Button btnCancel = dialog.findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(button -> dialog.dismiss());
            dialog.show();
        } else if (id == R.id.linearLayout1922) {
            AlertDialog.Builder adb = new AlertDialog.Builder(SettingsActivity.this);
            adb.setIcon(R.mipmap.ic_launcher);
            adb.setTitle(getString(R.string.app_name));
            String desc = String.format(getString(R.string.activate_autostart_desc), getString(R.string.app_name)) + "<br /><br /><a href=\"" + UtilsApp.getLocalizedBaseUrl() + "instructions/autostart/\">" + getString(R.string.further_info) + "</a>";
            // The flagged fromHtml overload exists only from Nougat on; older releases use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                adb.setMessage(Html.fromHtml(desc, Html.FROM_HTML_MODE_LEGACY));
            } else {
                //noinspection deprecation
                adb.setMessage(Html.fromHtml(desc));
            }
            adb.setPositiveButton(getString(R.string.next), (dialog, which) -> onAutostartNext(SettingsActivity.this, dialog, which));
            AlertDialog alertDialog = adb.create();
            alertDialog.setCancelable(true);
            alertDialog.show();
            // The message view is looked up only after show(), because the dialog builds its
            // content views when first shown. LinkMovementMethod makes the anchor in the message
            // tappable; the null check falls back to a fresh instance if the shared one is
            // missing.
            TextView textView = alertDialog.findViewById(android.R.id.message);
            MovementMethod movementMethod = LinkMovementMethod.getInstance();
            if (movementMethod == null) movementMethod = new LinkMovementMethod();
            textView.setMovementMethod(movementMethod);
        } else if (id == R.id.linearLayout1225) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean success = false;
                if (!BuildConfig.ENABLED) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        // The package URI names this app, so the system dialog asks about this
                        // package only.
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        success = true;
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
                if (!success) {
                    // From Android 12 on, the dialog text differs and "Next" opens this app's
                    // details page; on older releases "Next" opens the general
                    // battery-optimisation list.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        AlertDialog.Builder adb = new AlertDialog.Builder(SettingsActivity.this);
                        adb.setIcon(R.mipmap.ic_launcher);
                        adb.setTitle(getString(R.string.app_name));
                        String desc = getString(R.string.deactivate_optimise_battery_usage_a12) + "<br /><br /><a href=\"" + UtilsApp.getLocalizedBaseUrl() + "instructions/battery-optimization/\">" + getString(R.string.further_info) + "</a>";
                        adb.setMessage(Html.fromHtml(desc, Html.FROM_HTML_MODE_LEGACY));
                        adb.setPositiveButton(getString(R.string.next), (dialog, which) -> openAppDetailsSettings(SettingsActivity.this, dialog, which));
                        AlertDialog alertDialog = adb.create();
                        alertDialog.setCancelable(true);
                        alertDialog.show();
                        TextView textView = alertDialog.findViewById(android.R.id.message);
                        MovementMethod movementMethod = LinkMovementMethod.getInstance();
                        if (movementMethod == null) movementMethod = new LinkMovementMethod();
                        textView.setMovementMethod(movementMethod);
                    } else {
                        AlertDialog.Builder adb = new AlertDialog.Builder(SettingsActivity.this);
                        adb.setIcon(R.mipmap.ic_launcher);
                        adb.setTitle(getString(R.string.app_name));
                        String desc = String.format(getString(R.string.deactivate_optimise_battery_usage), getString(R.string.app_name)) + "<br /><br /><a href=\"" + UtilsApp.getLocalizedBaseUrl() + "instructions/battery-optimization/\">" + getString(R.string.further_info) + "</a>";
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            adb.setMessage(Html.fromHtml(desc, Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            //noinspection deprecation
                            adb.setMessage(Html.fromHtml(desc));
                        }
                        adb.setPositiveButton(getString(R.string.next), (dialog, which) -> openBatterySettings(SettingsActivity.this, dialog, which));
                        AlertDialog alertDialog = adb.create();
                        alertDialog.setCancelable(true);
                        alertDialog.show();
                        TextView textView = alertDialog.findViewById(android.R.id.message);
                        MovementMethod movementMethod = LinkMovementMethod.getInstance();
                        if (movementMethod == null) movementMethod = new LinkMovementMethod();
                        textView.setMovementMethod(movementMethod);
                    }
                }
            }
        } else if (id == R.id.linearLayout633) {
            AlertDialog.Builder adb = new AlertDialog.Builder(SettingsActivity.this);
            if (!notificationCheckBox.isChecked()) {
                adb.setMessage(getString(R.string.hide_notification_desc));
            } else {
                adb.setMessage(getString(R.string.show_notification_desc));
            }
            adb.setPositiveButton(getString(R.string.ok), (dialog, which) -> openNotificationSettings(dialog, which));
            adb.create().show();
        } else if (id == R.id.linearLayout622) {
            if (!radioMode0.isChecked()) {
                radioMode0.setChecked(true);
                radioMode1.setChecked(false);
                radioMode2.setChecked(false);
                radioMode3.setChecked(false);
                radioMode4.setChecked(false);
                UtilsApp.putInt(UtilsApp.KEY_LOCATION_MODE, RecordGps.PROVIDER_DEFAULT);
                if (WorkerService.isRunning) {
                    WorkerService.restart();
                }
            }
        } else if (id == R.id.linearLayout623) {
            if (!radioMode1.isChecked()) {
                radioMode0.setChecked(false);
                radioMode1.setChecked(true);
                radioMode2.setChecked(false);
                radioMode3.setChecked(false);
                radioMode4.setChecked(false);
                UtilsApp.putInt(UtilsApp.KEY_LOCATION_MODE, RecordGps.PROVIDER_GPS);
                if (WorkerService.isRunning) {
                    WorkerService.restart();
                }
            }
        } else if (id == R.id.linearLayout624) {
            if (!radioMode2.isChecked()) {
                radioMode0.setChecked(false);
                radioMode1.setChecked(false);
                radioMode2.setChecked(true);
                radioMode3.setChecked(false);
                radioMode4.setChecked(false);
                UtilsApp.putInt(UtilsApp.KEY_LOCATION_MODE, RecordGps.PROVIDER_NETWORK);
                if (WorkerService.isRunning) {
                    WorkerService.restart();
                }
            }
        } else if (id == R.id.linearLayout592) {
            if (!radioMode3.isChecked()) {
                radioMode0.setChecked(false);
                radioMode1.setChecked(false);
                radioMode2.setChecked(false);
                radioMode3.setChecked(true);
                radioMode4.setChecked(false);
                UtilsApp.putInt(UtilsApp.KEY_LOCATION_MODE, RecordGps.PROVIDER_FUSED);
                if (WorkerService.isRunning) {
                    WorkerService.restart();
                }
            }
        } else if (id == R.id.linearLayout328) {
            if (!radioMode4.isChecked()) {
                radioMode0.setChecked(false);
                radioMode1.setChecked(false);
                radioMode2.setChecked(false);
                radioMode3.setChecked(false);
                radioMode4.setChecked(true);
                UtilsApp.putInt(UtilsApp.KEY_LOCATION_MODE, RecordGps.PROVIDER_PASSIVE);
                if (WorkerService.isRunning) {
                    WorkerService.restart();
                }
            }
        } else if (id == R.id.linearLayout21) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            builder.setMessage(String.format(getString(R.string.distance_desc), UtilsApp.DEFAULT_DISTANCE));
            final EditText editDialog = new EditText(SettingsActivity.this);
            editDialog.setInputType(InputType.TYPE_CLASS_NUMBER);
            editDialog.setText(String.valueOf(UtilsApp.getInt(UtilsApp.KEY_DISTANCE, UtilsApp.DEFAULT_DISTANCE)));
            FrameLayout container = new FrameLayout(SettingsActivity.this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins((int) (20 * density), 0, (int) (20 * density), 0);
            editDialog.setLayoutParams(params);
            container.addView(editDialog);
            builder.setView(container);
            builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> applyDistance(editDialog, dialog, which));
            builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.cancel());
            final AlertDialog inputDialog = builder.create();
            // Asks for the soft keyboard to open together with the dialog; the window can be null,
            // so it is checked first.
            if (inputDialog.getWindow() != null) {
                inputDialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
            // Focus and select-all run after show(), so the first key typed replaces the old value
            // instead of appending to it.
            inputDialog.show();
            editDialog.requestFocus();
            editDialog.selectAll();
            // OK is disabled only while the field is empty. Text that is non-empty but not a valid
            // int, such as a number too large for int, still enables it; applyDistance then drops
            // it and saves nothing.
            editDialog.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() != 0)
                        inputDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    else
                        inputDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            // Read as (hardware Enter with a key event) OR (the keyboard's Done action); either
            // one presses OK programmatically so the value is applied without tapping the button.
            editDialog.setOnEditorActionListener((textView, actionId, event) -> {
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                    inputDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    return true;
                }
                return false;
            });
        } else if (id == R.id.linearLayout22) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            builder.setMessage(String.format(getString(R.string.interval_desc), UtilsApp.DEFAULT_INTERVAL));
            final EditText editDialog = new EditText(SettingsActivity.this);
            editDialog.setInputType(InputType.TYPE_CLASS_NUMBER);
            editDialog.setText(String.valueOf(UtilsApp.getInt(UtilsApp.KEY_INTERVAL, UtilsApp.DEFAULT_INTERVAL)));
            FrameLayout container = new FrameLayout(SettingsActivity.this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins((int) (20 * density), 0, (int) (20 * density), 0);
            editDialog.setLayoutParams(params);
            container.addView(editDialog);
            builder.setView(container);
            builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> applyInterval(editDialog, dialog, which));
            builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.cancel());
            final AlertDialog inputDialog = builder.create();
            if (inputDialog.getWindow() != null) {
                inputDialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
            inputDialog.show();
            editDialog.requestFocus();
            editDialog.selectAll();
            // The same empty-field rule as the distance dialog: a non-numeric or overflowing entry
            // is left for applyInterval to reject.
            editDialog.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() != 0)
                        inputDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    else
                        inputDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            editDialog.setOnEditorActionListener((textView, actionId, event) -> {
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                    inputDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    return true;
                }
                return false;
            });
        } else if (id == R.id.linearLayout92) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            builder.setMessage(String.format(getString(R.string.zoom_desc), UtilsApp.DEFAULT_ZOOM));
            final EditText editDialog = new EditText(SettingsActivity.this);
            editDialog.setInputType(InputType.TYPE_CLASS_NUMBER);
            editDialog.setText(String.valueOf(UtilsApp.getInt(UtilsApp.KEY_ZOOM, UtilsApp.DEFAULT_ZOOM)));
            FrameLayout container = new FrameLayout(SettingsActivity.this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins((int) (20 * density), 0, (int) (20 * density), 0);
            editDialog.setLayoutParams(params);
            container.addView(editDialog);
            builder.setView(container);
            builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> applyZoom(editDialog, dialog, which));
            builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.cancel());
            final AlertDialog inputDialog = builder.create();
            if (inputDialog.getWindow() != null) {
                inputDialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
            inputDialog.show();
            editDialog.requestFocus();
            editDialog.selectAll();
            editDialog.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() != 0)
                        inputDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    else
                        inputDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            editDialog.setOnEditorActionListener((textView, actionId, event) -> {
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                    inputDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    return true;
                }
                return false;
            });
        } else if (id == R.id.linearLayout9333) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            builder.setMessage(String.format(getString(R.string.accuracy_desc), UtilsApp.DEFAULT_ACCURACY));
            final EditText editDialog = new EditText(SettingsActivity.this);
            editDialog.setInputType(InputType.TYPE_CLASS_NUMBER);
            editDialog.setText(String.valueOf(UtilsApp.getInt(UtilsApp.KEY_ACCURACY, UtilsApp.DEFAULT_ACCURACY)));
            FrameLayout container = new FrameLayout(SettingsActivity.this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins((int) (20 * density), 0, (int) (20 * density), 0);
            editDialog.setLayoutParams(params);
            container.addView(editDialog);
            builder.setView(container);
            builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> applyAccuracy(editDialog, dialog, which));
            builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.cancel());
            final AlertDialog inputDialog = builder.create();
            if (inputDialog.getWindow() != null) {
                inputDialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
            inputDialog.show();
            editDialog.requestFocus();
            editDialog.selectAll();
            editDialog.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() != 0)
                        inputDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    else
                        inputDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            editDialog.setOnEditorActionListener((textView, actionId, event) -> {
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                    inputDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    return true;
                }
                return false;
            });
        } else if (id == R.id.linearLayout1824) {
            wakeUpCheckBox.setChecked(!wakeUpCheckBox.isChecked());
            UtilsApp.putBoolean(UtilsApp.KEY_WAKEUP, wakeUpCheckBox.isChecked());
            if (WorkerService.isRunning) {
                WorkerService.restart();
            }
        } else if (id == R.id.linearLayout3923) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            builder.setMessage(getString(R.string.auto_delete_desc));
            final EditText editDialog = new EditText(SettingsActivity.this);
            editDialog.setInputType(InputType.TYPE_CLASS_NUMBER);
            editDialog.setText(String.valueOf(UtilsApp.getInt(UtilsApp.KEY_AUTO_DELETE_DAYS, UtilsApp.DEFAULT_AUTO_DELETE_DAYS)));
            FrameLayout container = new FrameLayout(SettingsActivity.this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins((int) (20 * density), 0, (int) (20 * density), 0);
            editDialog.setLayoutParams(params);
            container.addView(editDialog);
            builder.setView(container);
            builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> applyAutoDelete(editDialog, dialog, which));
            builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.cancel());
            final AlertDialog inputDialog = builder.create();
            if (inputDialog.getWindow() != null) {
                inputDialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
            inputDialog.show();
            editDialog.requestFocus();
            editDialog.selectAll();
            editDialog.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Parses on every edit. For example, "0" disables OK, "007" parses to 7 and
                    // enables it, and a value beyond int range throws NumberFormatException and
                    // disables it.
                    if (s.length() > 0) {
                        try {
                            int i = Integer.parseInt(s.toString());
                            inputDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(i > 0);
                        } catch (NumberFormatException e) {
                            inputDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        }
                    } else
                        inputDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            editDialog.setOnEditorActionListener((textView, actionId, event) -> {
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                    inputDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    return true;
                }
                return false;
            });
        } else if (id == R.id.lldelall) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            builder.setMessage(getString(R.string.ask_delete_all));
            // Set up the buttons
            builder.setCancelable(true);
            builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                DataBaseHelper.recreateTable();
                MainActivity.needReload = true;
            });
            builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.cancel());
            builder.show();
        }
    }

    /**
     * Finds the checked button by comparing ids. The buttons were added without explicit ids, so
     * RadioGroup assigned them when each was added. Its tag holds the language code, which is
     * saved before recreate().
     */
    private void onLanguageChecked(Dialog dialog, RadioGroup radioGroup, int checkedId) {
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            RadioButton btn = (RadioButton) radioGroup.getChildAt(i);
            if (btn.getId() == checkedId) {
                String selectedLanguage = btn.getTag().toString();
                UtilsApp.putString(UtilsApp.KEY_LANGUAGE, selectedLanguage);
                dialog.dismiss();
                // recreate() reruns onCreate, which reapplies the newly saved language at its
                // first step. The MainActivity flag asks that screen to rebuild itself in the new
                // locale too.
                recreate();
                MainActivity.needRecreate = true;
                break;
            }
        }
    }

    /**
     * Shared pattern of the apply methods: parse the text and ignore non-numeric or overflowing
     * input. Values of zero or less, or equal to what is stored, change nothing. For example, with
     * 30 stored, "30" and "0" do nothing, while "60" stores 60, shows "60" plus the seconds
     * string, and restarts a running WorkerService.
     */
    private void applyInterval(EditText editText, DialogInterface dialog, int which) {
        try {
            Integer value = Integer.parseInt(editText.getText().toString());
            // The comparison uses equals because getInt returns a boxed Integer; == on two boxed
            // values would compare references.
            if (value > 0 && !value.equals(UtilsApp.getInt(UtilsApp.KEY_INTERVAL, UtilsApp.DEFAULT_INTERVAL))) {
                UtilsApp.putInt(UtilsApp.KEY_INTERVAL, value);
                String s = value + " " + SettingsActivity.this.getString(R.string.seconds);
                intervalText.setText(s);
                if (WorkerService.isRunning) {
                    WorkerService.restart();
                }
            }
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * The cap to 18 happens after the "differs from stored" test. With 18 stored, entering 25
     * passes the test, is capped to 18 and rewrites the same value. With 12 stored, entering 25
     * stores 18. Zoom changes do not restart WorkerService.
     */
    private void applyZoom(EditText editText, DialogInterface dialog, int which) {
        try {
            Integer value = Integer.parseInt(editText.getText().toString());
            if (value > 0 && !value.equals(UtilsApp.getInt(UtilsApp.KEY_ZOOM, UtilsApp.DEFAULT_ZOOM))) {
                if (value > 18) {
                    value = 18;
                }
                UtilsApp.putInt(UtilsApp.KEY_ZOOM, value);
                String s = String.valueOf(value);
                zoomText.setText(s);
            }
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Stores the accuracy in meters under the same rules as applyInterval, restarting a running
     * WorkerService.
     */
    private void applyAccuracy(EditText editText, DialogInterface dialog, int which) {
        try {
            Integer value = Integer.parseInt(editText.getText().toString());
            if (value > 0 && !value.equals(UtilsApp.getInt(UtilsApp.KEY_ACCURACY, UtilsApp.DEFAULT_ACCURACY))) {
                UtilsApp.putInt(UtilsApp.KEY_ACCURACY, value);
                String s = value + " " + SettingsActivity.this.getString(R.string.meters);
                accuracyText.setText(s);
                if (WorkerService.isRunning) {
                    WorkerService.restart();
                }
            }
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * After saving a new day count, AutoDelete.updateSchedule() is called so that the deletion
     * schedule uses it.
     */
    private void applyAutoDelete(EditText editText, DialogInterface dialog, int which) {
        // Zero, negative, unchanged or unparseable day counts leave the stored value and the
        // schedule untouched. The label is updated only after the schedule has been refreshed.
        try {
            Integer value = Integer.parseInt(editText.getText().toString());
            if (value > 0 && !value.equals(UtilsApp.getInt(UtilsApp.KEY_AUTO_DELETE_DAYS, UtilsApp.DEFAULT_AUTO_DELETE_DAYS))) {
                UtilsApp.putInt(UtilsApp.KEY_AUTO_DELETE_DAYS, value);
                AutoDelete.updateSchedule();
                String s = value + " " + SettingsActivity.this.getString(R.string.days);
                autoDeleteText.setText(s);
            }
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Stores the distance in meters under the same parse, positive and changed checks, then
     * restarts a running WorkerService.
     */
    private void applyDistance(EditText editText, DialogInterface dialog, int which) {
        try {
            Integer value = Integer.parseInt(editText.getText().toString());
            if (value > 0 && !value.equals(UtilsApp.getInt(UtilsApp.KEY_DISTANCE, UtilsApp.DEFAULT_DISTANCE))) {
                UtilsApp.putInt(UtilsApp.KEY_DISTANCE, value);
                String s = value + " " + SettingsActivity.this.getString(R.string.meters);
                distanceText.setText(s);
                if (WorkerService.isRunning) {
                    WorkerService.restart();
                }
            }
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Picks the notification-settings screen by platform level: the public app-notification action
     * from Nougat MR1 on, the same action string with package and uid extras from Lollipop, and
     * the app-details page on KitKat. Earlier releases try the app-details page and, if no
     * activity handles it, fall back to the app list. Every path uses activityLauncher, so the
     * checkbox is refreshed on return.
     */
    private void openNotificationSettings(DialogInterface dialog, int which) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            activityLauncher.launch(intent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent();
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", "com.as.gpstracker2");
            intent.putExtra("app_uid", getApplicationInfo().uid);
            activityLauncher.launch(intent);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + "com.as.gpstracker2"));
            activityLauncher.launch(intent);
        } else {
            try {
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.parse("package:" + "com.as.gpstracker2"));
                activityLauncher.launch(intent);
            } catch (ActivityNotFoundException e) {
                Intent intent = new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS");
                activityLauncher.launch(intent);
            }
        }
    }

    /**
     * Opens this app's system details page in a new task. Any exception while starting it is shown
     * to the user as its message in a simple OK dialog instead of being thrown.
     */
    private void openAppDetailsSettings(Context context, DialogInterface dialog, int which) {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } catch (Exception ex) {
            new AlertDialog.Builder(context)
                    .setMessage(ex.getMessage())
                    .setPositiveButton(getString(R.string.ok), null)
                    .setCancelable(true)
                    .show();
        }
    }

    /**
     * Opens the system list of battery-optimisation exemptions, not a per-app page. Failures are
     * reported through the same message dialog.
     */
    private void openBatterySettings(Context context, DialogInterface dialog, int which) {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } catch (Exception ex) {
            new AlertDialog.Builder(context)
                    .setMessage(ex.getMessage())
                    .setPositiveButton(getString(R.string.ok), null)
                    .setCancelable(true)
                    .show();
        }
    }

    /**
     * AutoStart.open returns false when it cannot open an autostart screen, which leads to a "not
     * available" notice. Exceptions it throws are shown as their message in the same style of
     * dialog.
     */
    private void onAutostartNext(Context context, DialogInterface dialog, int which) {
        try {
            if (!AutoStart.open(context)) {
                new AlertDialog.Builder(context)
                        .setMessage(context.getString(R.string.autostart_not_available))
                        .setPositiveButton(getString(R.string.ok), null)
                        .setCancelable(true)
                        .show();
            }
        } catch (Exception ex) {
            new AlertDialog.Builder(context)
                    .setMessage(ex.getMessage())
                    .setPositiveButton(getString(R.string.ok), null)
                    .setCancelable(true)
                    .show();
        }
    }

    /**
     * The result code is not used. Whatever the user did in system settings, the checkbox is
     * re-derived from the current notification state, again inverted.
     */
    private void onNotificationSettingsResult(ActivityResult result) {
        notificationCheckBox.setChecked(!NotificationManagerCompat.from(this).areNotificationsEnabled());
    }
}
