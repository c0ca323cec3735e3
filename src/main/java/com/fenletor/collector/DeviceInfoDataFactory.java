/*
 * Gathers device and app details into a DeviceInfoData map and renders some of them as a
 * multi-line text report. createDeviceInfoData reads system settings, Build constants, the display
 * collector, the package info wrapper and the local IP into the map. getDeviceInfoData builds that
 * map, then formats a fixed subset of it together with a build timestamp. Both methods work only
 * through the stored Context, which must give access to a content resolver and a package manager.
 */
package com.fenletor.collector;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import com.fenletor.data.DeviceInfoField;
import com.fenletor.signage.BuildConfig;
import com.fenletor.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.acra.util.PackageManagerWrapper;

public class DeviceInfoDataFactory {
    private final Context context;

    public DeviceInfoDataFactory(Context context) {
        this.context = context;
    }

    /**
     * Each call reads fresh values. EnumMap accepts null values, so a missing ANDROID_ID or IP is
     * stored as null rather than skipped.
     */
    public DeviceInfoData createDeviceInfoData() {
        DeviceInfoData crashReportData = new DeviceInfoData();
        crashReportData.put(DeviceInfoField.androidID, Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID));
        crashReportData.put(DeviceInfoField.packageName, context.getPackageName());
        crashReportData.put(DeviceInfoField.androidVersion, Build.VERSION.RELEASE);
        crashReportData.put(DeviceInfoField.product, Build.PRODUCT);
        crashReportData.put(DeviceInfoField.display, DisplayManagerCollector.collectDisplays(context));
        crashReportData.put(DeviceInfoField.serial, Build.SERIAL);

        final PackageManagerWrapper pm = new PackageManagerWrapper(context);
        final PackageInfo packageInfo = pm.getPackageInfo();
        // Without package info only the version name entry is filled, so appVersionCode stays
        // absent and the report later prints it as "null".
        if (packageInfo != null) {
            crashReportData.put(DeviceInfoField.appVersionCode, Integer.toString(packageInfo.versionCode));
            crashReportData.put(DeviceInfoField.appVersionName,
                    (packageInfo.versionName != null) ? packageInfo.versionName : "not set");
        } else {
            crashReportData.put(DeviceInfoField.appVersionName, "Package info unavailable");
        }

        // Unlike androidID, deviceID is put only when the setting is non-null.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null) {
            crashReportData.put(DeviceInfoField.deviceID, androidId);
        }
        crashReportData.put(DeviceInfoField.ip, Utils.getLocalIpAddress());

        return crashReportData;
    }

    public String getDeviceInfoData() {
        String rspValue="";
        DeviceInfoData deviceInfoData = createDeviceInfoData();
        // Any exception here is swallowed and the method returns the empty string. One example is
        // a missing classes.dex entry, which leaves ze null so that getTime throws.
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            ZipFile zf = new ZipFile(ai.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            zf.close();
            ze.getTime();
            // The build date shows BuildConfig's build date in GMT+8, not the dex entry time.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            String buildtime = sdf.format(new Date(BuildConfig.buildDate));

            // Absent or null entries are concatenated as the text "null", and the last line has no
            // trailing newline.
            rspValue = "android ID  : "+ deviceInfoData.get(DeviceInfoField.androidID)+"\n";
            rspValue += "ip: "+ deviceInfoData.get(DeviceInfoField.ip)+"\n";
            rspValue += "android version: "+ deviceInfoData.get(DeviceInfoField.androidVersion)+"\n";
            rspValue += "serial: "+ deviceInfoData.get(DeviceInfoField.serial)+"\n";
            rspValue += "product: "+ deviceInfoData.get(DeviceInfoField.product)+"\n";
            rspValue += "version code: "+ deviceInfoData.get(DeviceInfoField.appVersionCode)+"\n";
            rspValue += "version name: "+ deviceInfoData.get(DeviceInfoField.appVersionName)+"\n";
            rspValue += "build date: "+ buildtime.toString();

        } catch (Exception e) {
        }
        return rspValue;
    }
}
