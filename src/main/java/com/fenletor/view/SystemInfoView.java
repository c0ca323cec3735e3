/*
 * collect() assembles one report string in sections separated by blank lines. The constructor sets
 * it on a single padded, selectable TextView, the one child a ScrollView may hold.
 */
package com.fenletor.view;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenletor.collector.DeviceInfoDataFactory;
import com.fenletor.collector.DisplayManagerCollector;

/**
 * Scrollable text of the device's system information: the device info text (ids, ip, Android
 * and app versions), the model, memory, external storage and the displays. It is read once, when
 * the view is made.
 */
public class SystemInfoView extends ScrollView {

    public SystemInfoView(Context context) {
        super(context);
        TextView textView = new TextView(context);
        // 16 dp converted to pixels for the screen density, e.g. 32 px at density 2.0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextIsSelectable(true);
        textView.setText(collect(context));
        addView(textView);
    }

    private static String collect(Context context) {
        StringBuilder text = new StringBuilder();
        text.append(new DeviceInfoDataFactory(context).getDeviceInfoData()).append("\n\n");
        text.append("model: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
        text.append("sdk: ").append(Build.VERSION.SDK_INT).append('\n');

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The memory line is left out when the service is not available.
        if (activityManager != null) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // availMem and totalMem are in bytes and are rendered with the platform's size units.
            text.append("memory: ").append(Formatter.formatFileSize(context, memoryInfo.availMem))
                    .append(" free of ").append(Formatter.formatFileSize(context, memoryInfo.totalMem)).append('\n');
        }

        // The state text, such as "mounted", is always written. The sizes follow only when StatFs
        // can read the directory.
        text.append("storage: ").append(Environment.getExternalStorageState());
        try {
            // StatFs throws IllegalArgumentException for a path it cannot stat. The catch turns
            // this into "size unknown", so the rest of the report still builds.
            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            text.append(", ").append(Formatter.formatFileSize(context, statFs.getAvailableBytes()))
                    .append(" free of ").append(Formatter.formatFileSize(context, statFs.getTotalBytes()));
        } catch (RuntimeException e) {
            text.append(", size unknown");
        }
        text.append("\n\n");

        // The displays come last, after a blank line.
        text.append(DisplayManagerCollector.collectDisplays(context));
        return text.toString();
    }
}
