/*
 * Adapts a list of record rows, each a list of strings, to a ListView. getView reuses row views
 * through a holder, formats the timestamp in a locale-aware pattern, and builds two parallel
 * multi-line texts, labels and values, so each label lines up with its value. Fields that do not
 * parse are skipped. The owning activity's selectMode decides whether the checkbox shows, and the
 * last column decides whether it is ticked.
 */
package com.as.gpstracker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

class CustomAdapter extends BaseAdapter {

    /**
     * Caches the row's child views in the view tag so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView timeView;
        TextView labelsView;
        TextView valuesView;
        CheckBox checkBox;
    }

    private final MainActivity activity;
    /**
     * Row indices used below: 1 time in seconds, 2 latitude, 3 longitude, 4 altitude, 5 accuracy,
     * 6 speed, 7 bearing, 8 source, 9 distance, 10 selection flag.
     */
    private final List<List<String>> rows;
    private final LayoutInflater inflater;

    CustomAdapter(MainActivity activity, List<List<String>> rows) {
        this.activity = activity;
        this.rows = rows;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no recycled view is available, so a new one is inflated and
        // given a holder.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_row, parent, false);
            holder.timeView = convertView.findViewById(R.id.textViewtime);
            holder.labelsView = convertView.findViewById(R.id.textView3);
            holder.valuesView = convertView.findViewById(R.id.textView5);
            holder.checkBox = convertView.findViewById(R.id.checkBox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Stored time is in seconds; SimpleDateFormat needs milliseconds, so 1000 becomes
        // 1,000,000.
        long ts = TimeUnit.SECONDS.toMillis(Long.parseLong(rows.get(position).get(1)));
        String pattern;
        // Newer platforms build the best pattern for the locale from skeleton fields, so seconds
        // and AM/PM follow local conventions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            pattern = "hmsa";
            if (DateFormat.is24HourFormat(activity))
                pattern = "Hms";
            pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), pattern);
        } else {
            // Older platforms take the app's time format and add seconds after the minutes, so
            // "h:mm a" becomes "h:mm:ss a".
            pattern = UtilsApp.getTimeFormat(activity);
            pattern = pattern.replace("mm", "mm:ss");
        }
        String dTime = new SimpleDateFormat(pattern, Locale.getDefault()).format(ts);
        holder.timeView.setText(dTime);

        // Labels and values grow in step, one line each per field, so both text views keep the
        // same line count.
        String item = "", value = "";
        try {
            double number = Double.parseDouble(rows.get(position).get(2));
            item = activity.getString(R.string.Latitude) + ":";
            value = UtilsApp.formatLatitude(number);
        } catch (NumberFormatException ignored) {
        }
        try {
            double number = Double.parseDouble(rows.get(position).get(3));
            item = item + "\n" + activity.getString(R.string.longitude) + ":";
            value = value + "\n" + UtilsApp.formatLongitude(number);
        } catch (NumberFormatException ignored) {
        }
        try {
            double number = Double.parseDouble(rows.get(position).get(4));
            // A zero altitude, accuracy, distance or speed is treated as absent and left out,
            // while latitude, longitude and bearing show even when zero.
            if (0 != number) {
                item = item + "\n" + activity.getString(R.string.altitude) + ":";
                value = value + "\n" + Math.round(number) + " " + activity.getString(R.string.meters);
            }
        } catch (NumberFormatException ignored) {
        }
        try {
            double number = Double.parseDouble(rows.get(position).get(5));
            if (0 != number) {
                item = item + "\n" + activity.getString(R.string.accuracy) + ":";
                value = value + "\n+/- " + Math.round(number) + " " + activity.getString(R.string.meters);
            }
        } catch (NumberFormatException ignored) {
        }
        try {
            // Distance can be null, so it is checked before parsing.
            if (null != rows.get(position).get(9)) {
                double number = Double.parseDouble(rows.get(position).get(9));
                if (0 != number) {
                    item = item + "\n" + activity.getString(R.string.distance) + ":";
                    value = value + "\n" + Math.round(number) + " " + activity.getString(R.string.meters);
                }
            }
        } catch (NumberFormatException ignored) {
        }
        try {
            double speed = Double.parseDouble(rows.get(position).get(6));
            if (0 != speed) {
                item = item + "\n" + activity.getString(R.string.speed) + ":";
                // A US system locale gets miles per hour, any other gets kilometres per hour,
                // truncated to whole numbers: a value of 10 gives 22 Mph or 36 Km/h.
                if (Resources.getSystem().getConfiguration().locale.equals(Locale.US)) {
                    value = value + "\n" + (int) (speed * 2.2369) + " Mph";
                } else {
                    value = value + "\n" + (int) (speed * 3600.0 / 1000.0) + " Km/h";
                }
            }
        } catch (NumberFormatException ignored) {
        }
        try {
            double number = Double.parseDouble(rows.get(position).get(7));
            item = item + "\n" + activity.getString(R.string.bearing) + ":";
            // Bearing always uses a dot and one decimal, for example 12.345 becomes 12.3°.
            value = value + "\n" + String.format(Locale.US, "%.1f", number) + "\u00B0";
        } catch (NumberFormatException ignored) {
        }
        // An empty source string adds no line.
        if (!rows.get(position).get(8).isEmpty()) {
            item = item + "\n" + activity.getString(R.string.source) + ":";
            value = value + "\n" + rows.get(position).get(8);
        }
        holder.labelsView.setText(item);
        holder.valuesView.setText(value);
        // The checkbox shows only while the activity is in select mode.
        if (!activity.selectMode) {
            holder.checkBox.setVisibility(View.GONE);
        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
        }
        // Only the exact string "1" ticks the box; any other value leaves it unticked.
        holder.checkBox.setChecked(rows.get(position).get(10).equals("1"));
        return convertView;
    }
}
