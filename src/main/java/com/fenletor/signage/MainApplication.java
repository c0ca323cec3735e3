/*
 * Sets up process-wide services when the app starts. attachBaseContext gives the application
 * context to the MQTT, API and config singletons and starts ACRA crash reporting. onCreate then
 * starts the patrol worker, the image loader, this class as default uncaught-exception handler and
 * an ANR watchdog. An uncaught exception is logged, reported silently through ACRA and followed by
 * App.restart. ACRA hands its reports to the sender that the nested factory named in the
 * annotation creates, and that sender submits the stack trace as a log entry.
 */
package com.fenletor.signage;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDex;

import com.github.anrwatchdog.ANRWatchDog;
import com.ralvato.appextensions.App;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.orhanobut.logger.Logger;
import com.fenletor.common.Debug;
import com.fenletor.common.PatrolWorker;
import com.fenletor.mqtt.MQTTManager;
import com.fenletor.signage.api.CallAPI;
import com.fenletor.signage.core.ConfigManager;
import com.fenletor.signage.core.SubmitLogManager;
import com.fenletor.utils.Utils;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.AcraCore;
import org.acra.config.CoreConfiguration;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.data.CrashReportData;
import org.acra.data.StringFormat;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.acra.sender.ReportSenderFactory;

@AcraCore(reportSenderFactoryClasses = MainApplication.YourOwnSenderFactory.class)
public class MainApplication extends Application implements Thread.UncaughtExceptionHandler {
    public static final String TAG = MainApplication.class.getSimpleName();

    /**
     * Captured when the object is built, before onCreate installs this class as the default
     * handler.
     */
    Thread.UncaughtExceptionHandler _uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed before any class from a secondary dex file is loaded, so it
        // comes straight after super.attachBaseContext.
        MultiDex.install(this);
        MQTTManager.Companion.setContext(this);
        CallAPI.INSTANCE.setContext(this);
        ConfigManager.newInstance(this);
        // The following line triggers the initialization of ACRA
        ACRA.init(this,
                new CoreConfigurationBuilder(this).setBuildConfigClass(BuildConfig.class).setReportFormat(StringFormat.KEY_VALUE_LIST));
    }

    @Override
    public void onCreate() {
        Debug.setShowLog(false);
        Debug.setShowLayoutInfo(false);
        super.onCreate();
        PatrolWorker.Companion.startPatrol(App.getContext());

        initImageLoader(getApplicationContext());
        // Replaces whatever default handler was in place before this line, so later uncaught
        // exceptions on threads without their own handler reach uncaughtException below.
        Thread.setDefaultUncaughtExceptionHandler(this);

        // Fires when the main thread stays unresponsive for 20000 ms (20 s). Stalls while a
        // debugger is attached are ignored, and only the main thread's stack is reported.
        ANRWatchDog anrWatchDog = new ANRWatchDog(20000);
        anrWatchDog.setIgnoreDebugger(true);
        anrWatchDog.setReportMainThreadOnly().start();
    }

    @SuppressWarnings("deprecation")
    public static void initImageLoader(Context context) {
        // Images show stub, empty or error drawables while loading, for an empty URI or on
        // failure. RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888, which halves bitmap
        // memory.
        DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Loader threads run at priority 3 (NORM_PRIORITY 5 minus 2). Weak references let cached
        // bitmaps be collected, only one size of each image stays in memory, disk cache files are
        // named by MD5 hash, and LIFO loads the newest request first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(imageOptions)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .memoryCache(new WeakMemoryCache())
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();

        // The ImageLoader singleton must be initialised like this before any display call uses it.
        ImageLoader.getInstance().init(config);
    }


    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.d(TAG, "uncaughtException", ex);
        Logger.e(ex, "uncaughtException");
        // A silent ACRA report runs the report senders without showing the user a crash dialog;
        // the restart follows once the report is handed over.
        ACRA.getErrorReporter().handleSilentException(ex);
        App.restart();
    }

    public static class YourOwnSender implements ReportSender {

        @Override
        public void send(@NonNull Context context, @NonNull CrashReportData errorContent) throws ReportSenderException {
            // The config is initialised from the context ACRA passes in before SubmitLogManager
            // builds the crushReport entry from the STACK_TRACE field.
            ConfigManager.newInstance(context).init();
            SubmitLogManager.getInstance().init()
                    .setAction("crushReport")
                    .setDetail(errorContent.getString(ReportField.STACK_TRACE))
                    .start();
            Utils.setCombinedBarVisibility(true);
        }

    }

    // Extend the SenderFactory so we can return your sender:
    public static class YourOwnSenderFactory implements ReportSenderFactory {

        @NonNull
        @Override
        public ReportSender create(@NonNull Context context, @NonNull CoreConfiguration config) {
            // Each call returns a new sender, and enabled returning true keeps the factory active
            // for every configuration.
            return new YourOwnSender();
        }

        @Override
        public boolean enabled(@NonNull CoreConfiguration config) {
            return true;
        }

    }
}
