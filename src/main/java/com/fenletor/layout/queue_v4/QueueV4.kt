/*
 * Drives a queue client screen inside the layout's parent view. initialize() builds the JSON and
 * HTTP stack, checks for an active network, fetches the queue configuration and image URLs, then
 * asks the server for this device's licence. Each step either returns an Error or throws, and the
 * outcome decides what the container shows: the ClientFragment after a minimum three-second wait,
 * or an inflated error page with a retry button and a sixty-second automatic retry. For an
 * unregistered device, the error page's alert icon opens a password dialog whose input goes out
 * over EventBus, and a true ReturnPasswordResult triggers device registration and a fresh
 * initialize(). All coroutines run in one MainScope that stop() cancels.
 */
package com.fenletor.layout.queue_v4

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.orhanobut.logger.Logger
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import com.fenletor.common.ObjectMapper
import com.fenletor.common.R
import com.fenletor.layout.BaseLayout
import com.fenletor.layout.data.LayoutType
import com.fenletor.layout.queue_v4.client.ClientFragment
import com.fenletor.model.Config
import com.fenletor.model.DeviceRegisterParams
import com.fenletor.model.Licence
import com.fenletor.model.adapter.ColorCodeToColorAdapter
import com.fenletor.model.adapter.IntToBooleanAdapter
import com.fenletor.model.adapter.StringToFloatAdapter
import com.fenletor.model.adapter.StringToIntAdapter
import com.fenletor.model.adapter.SystemRoleAdapter
import com.fenletor.model.adapter.ThemeTypeAdapter
import com.fenletor.utils.Utils

import java.io.PrintWriter
import java.io.StringWriter
import java.net.SocketException
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * config, logo, backgroundImage and licence are lateinit and are filled only by a successful
 * initialize() run, so buildFragment() must not be reached before that path completes.
 */
class QueueV4(context: Context, type: LayoutType) : BaseLayout(context, type) {
    val scope: CoroutineScope = MainScope()
    /**
     * Kept in the companion so other code can reach them. Every preparations() and
     * downloadRequiredFiles() run overwrites them.
     */
    companion object{
        lateinit var objectMapper: ObjectMapper
        lateinit var domainUrl: String
        lateinit var webService: WebAPI
    }

    private lateinit var moshi: Moshi
    private lateinit var retrofit: Retrofit

    private lateinit var licence: Licence
    private lateinit var config: Config
    private lateinit var logo: String
    private lateinit var backgroundImage: String
    var panelLayoutY = 0
    var fullLayoutHeight = 0

    private val TAG: String = QueueV4::class.java.simpleName

    /**
     * Used as the Retrofit base URL in preparations(), so it must be set before initialize().
     * Retrofit rejects a base URL whose path does not end in a slash.
     */
    var serverDomain: String = ""
    /**
     * Passed unchanged as layoutHeight to ClientFragment, and stays -1 if nothing sets it.
     */
    var panelLayoutHeight = -1
    /**
     * retry holds the pending sixty-second retry and initialization holds the current run.
     * initialize() cancels both, so only one attempt is active at a time.
     */
    private var retry: Job? = null
    private var initialization: Job? = null

    /**
     * Embedded in the User-Agent header built in preparations().
     */
    var versionName: String = ""

    // UI component
    private var fragment: ClientFragment? = null
    /**
     * Bound only in buildErrorPage(). onMessageEvent() uses layout and progressBar, so it relies
     * on the error page having been shown first.
     */
    lateinit var layout: LinearLayout
    lateinit var textview: TextView
    lateinit var button: Button
    lateinit var erroricon: ImageView
    lateinit var version: String
    lateinit var progressBar: ProgressBar

    /**
     * Replaces the parent container's contents with a new ClientFragment carrying the downloaded
     * config and image URLs. Does nothing when stopped or when parent has no id, because the
     * fragment transaction needs a container id.
     */
    fun buildFragment() {
        if (this.isStopped) {
            return
        }
        if (parent.id != 0) {
            // Cancels scope and unregisters from EventBus before the fragment takes over the
            // container, so no retry or registration coroutine of this layout runs afterwards.
            stop()
            val clientFragment = ClientFragment.newInstance(
                    parent.id,
                    config = config,
                    logo = logo,
                    backgroundImage = backgroundImage,
                    layoutHeight = panelLayoutHeight,
                    fullLayoutHeight = fullLayoutHeight
            )
            fragment = clientFragment
            (context as FragmentActivity)
                .also { activity ->
                    activity.supportFragmentManager.beginTransaction().also { ft ->
                        ft.replace(parent.id, clientFragment, null)
                        // commit() schedules the replace on the main thread rather than running it
                        // at once.
                        ft.commit()
                    }
                }
        }
    }

    /**
     * Fills parent with an error page showing the error's code and class name, a retry button, and
     * an alert icon whose action depends on the code.
     */
    fun buildErrorPage(error: Error) {
        if (this.isStopped) {
            return
        }
        if (parent.id != 0) {
            val view = (context as Activity).layoutInflater.inflate(R.layout.queue_v4_error, null, false)
            val params = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

            // Clears whatever was shown before, such as an earlier error page, so only one error
            // page sits in the container.
            parent.removeAllViews()

            parent.addView(view, params)

            layout = view.findViewById(R.id.layout_queue_v4_error_msg)

            textview = view.findViewById(R.id.textView_queue_v4_error_msg)

            button = view.findViewById(R.id.button_queue_v4_error)

            erroricon = view.findViewById(R.id.imageview_queue_v4_error_alert)

            progressBar = view.findViewById(R.id.progressBar_queue_v4_error)

            // For example, DeviceNotRegistered yields "E1002" and "DeviceNotRegistered", and a
            // failed config download yields "E1005-A" and "GoQueueJSON".
            val initError = String.format(
                    (context as Activity).resources.getString(R.string.initialize_failed, error.code, error.javaClass.simpleName))

            textview.text = initError
            // Hides the message block, shows the spinner and restarts. initialize() itself cancels
            // the pending automatic retry.
            button.setOnClickListener {
                layout.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
                initialize()
            }
            erroricon.setOnClickListener {
                // Only DeviceNotRegistered has the bare code "E1002". Every other code is
                // prefixed, such as "E1001-A", and goes to the stack trace branch, which shows
                // nothing for NoActiveNetwork because it has no exception.
                when(error.code) {
                    "E1002" -> {
                        displayRegisterDialog()
                    }

                    else -> {
                        if (error.exception != null) {
                            val builder: AlertDialog.Builder = AlertDialog.Builder(context)
                            val sw = StringWriter()
                            error.exception.printStackTrace(PrintWriter(sw))
                            val exceptionAsString = sw.toString()
                            builder.setMessage(exceptionAsString)
                            builder.create().show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancels any pending retry and any run in progress, then runs the steps in order. A returned
     * Error ends the run early; a SocketException from any step becomes ConnectionIssues, and any
     * other exception becomes Unexpected. checkDeviceRegistration()'s result is the async block's
     * last value, so a 404 still counts as a failure.
     */
    fun initialize() {
        retry?.cancel()
        initialization?.cancel()
        initialization = scope.launch {
            // Taken before any work so that initializationSucceeded() can pad the whole run to
            // three seconds.
            val initStartTimestamp = SystemClock.elapsedRealtime()
            async<Error?> {
                try {
                    // Must run first, because it builds moshi, retrofit and webService, which the
                    // later steps use.
                    preparations()
                    if (!checkNetworkConnectivity()) {
                        return@async Error.Network.NoActiveNetwork
                    }
                    downloadRequiredFiles()?.let { error ->
                        return@async error
                    }
                    checkDeviceRegistration()
                } catch (e: Exception) {
                    if (e is SocketException) {
                        Logger.e(e, "ConnectionIssues")
                        Error.Network.ConnectionIssues(e)
                    } else {
                        Logger.e(e, "Unexpected")
                        Error.Unexpected(e)
                    }
                }
            }.await().also { error ->
                if (error != null) {
                    initializationFailed(error)
                } else {
                    initializationSucceeded(initStartTimestamp)
                }
            }
        }
    }

    /**
     * Failures here are printed and rethrown, so initialize() reports them instead of running the
     * later steps.
     */
    private suspend fun preparations() {
        try {
            // Upper-cased with the default locale and captured by the interceptor below, so every
            // request sends the same id.
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                .toUpperCase(Locale.getDefault())

            // The same instance feeds both the Retrofit converter and ObjectMapper, so responses
            // and mapped objects parse with identical adapters, including null-safe RFC 3339
            // dates.
            moshi = withContext(Dispatchers.Default) {
                 Moshi
                     .Builder()
                     .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
                     .add(StringToIntAdapter())
                     .add(StringToFloatAdapter())
                     .add(ColorCodeToColorAdapter())
                     .add(ThemeTypeAdapter())
                     .add(IntToBooleanAdapter())
                     .add(SystemRoleAdapter())
                     .build()
            }

            // A new builder for each run, so each initialize() adds exactly one User-Agent
            // interceptor.
            val httpClient = OkHttpClient.Builder()

            retrofit = withContext(Dispatchers.Default) {
                httpClient.addInterceptor { chain ->

                    val builder = chain.request().newBuilder()

                    // Built per request from the OS release, product name, app name, versionName
                    // and the upper-cased ANDROID_ID.
                    val userAgent = "webGo (Linux; Android ${Build.VERSION.RELEASE}; ${Build.PRODUCT}) ${resources.getString(R.string.app_name)}/$versionName [$androidId]"

                    builder.addHeader("User-Agent", userAgent)

                    chain.proceed(builder.build())
                }

                // Connect timeout is one minute and read and write timeouts are thirty seconds
                // each, which bounds how long a stalled network step can hold up initialize().
                Retrofit.Builder()
                    .baseUrl(serverDomain)
                    .client(
                        httpClient
                            .connectTimeout(1, TimeUnit.MINUTES)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .writeTimeout(30, TimeUnit.SECONDS)
                            .build()
                    )
                    .addConverterFactory(MoshiConverterFactory.create(moshi))
                    .build()
            }

            webService = withContext(Dispatchers.Default) {
                retrofit.create(WebAPI::class.java)
            }

            // Assigned last, so a failure earlier in this method leaves any previous mapper in
            // place.
            objectMapper = ObjectMapper(moshi)
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }

    /**
     * Clears the container and, when the run took under three seconds, waits out the rest before
     * showing the fragment. A 1200 ms run waits 1800 ms more; a run of 3000 ms or longer shows the
     * fragment at once.
     */
    private suspend fun initializationSucceeded(initStartTimestamp: Long) {
        parent.removeAllViews()
        val timeElapsed = SystemClock.elapsedRealtime() - initStartTimestamp
        if (timeElapsed < 3000) {
            // delay() suspends without blocking, and withContext returns to the main dispatcher
            // for buildFragment().
            withContext(Dispatchers.Default) {
                delay(3000 - timeElapsed)
            }
        }
        buildFragment()
    }

    /**
     * A failure always both shows the error page and arms the sixty-second retry.
     */
    private fun initializationFailed(error: Error) {
        buildErrorPage(error)
        scheduleRetry()
    }

    /**
     * Each failed run arms the next retry, so attempts repeat every minute until one succeeds or
     * scope is cancelled.
     */
    fun scheduleRetry() {
        retry = scope.launch {
            delay(60_000)
            // Cleared before the call so that initialize()'s retry?.cancel() does not cancel this
            // coroutine, which is making the call.
            retry = null
            initialize()
        }
    }

    /**
     * Looks up the licence by the upper-cased ANDROID_ID. A 404 means not registered. Any other
     * code stores the body; when the body is null, requireNotNull throws and the catch turns that
     * into Unexpected.
     */
    private suspend fun checkDeviceRegistration(): Error? {
        return withContext(Dispatchers.IO) {
            try {
                val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).toUpperCase(Locale.getDefault())
                val response = webService.getLicence(deviceId = androidId)
                when (response.code()) {
                    404 -> {
                        return@withContext Error.DeviceNotRegistered
                    }
                    else -> {
                        return@withContext null.also {
                            licence = requireNotNull(response.body())
                        }
                    }
                }
            } catch (e: Exception) {
                // Rethrown so that initialize() reports ConnectionIssues rather than Unexpected.
                if(e is SocketException) throw e
                Logger.e(e, "DeviceNotRegistered")
                Error.Unexpected(e)
            }
        }
    }

    /**
     * Loads the queue config, then builds absolute logo and background URLs from the base URL.
     * Returns null on success.
     */
    private suspend fun downloadRequiredFiles(): Error? {
        return withContext(Dispatchers.IO) {
            try {
                config = webService.goQueueJSON()
            } catch (e: Exception) {
                if(e is SocketException) throw e
                Logger.e(e, "MissingRequiredFile.GoQueueJSON")
                return@withContext Error.MissingRequiredFile.GoQueueJSON(e)
            }
            try {
                // The trailing slash is removed so that a config path starting with "/" joins with
                // exactly one slash.
                domainUrl = retrofit.baseUrl().uri().toString().removeSuffix("/")
                logo = domainUrl + config.queue.mainLogo
            } catch (e: Exception) {
                Logger.e(e, "MissingRequiredFile.Logo")
                return@withContext Error.MissingRequiredFile.Logo(e)
            }
            // Outside both try blocks, so a failure here is reported by initialize()'s own catch.
            backgroundImage = domainUrl + config.customize.clientBackgroundImage
            return@withContext null
        }
    }

    /**
     * Only checks that some network is active, not that the server is reachable. Reachability
     * problems show up later as SocketException.
     */
    private suspend fun checkNetworkConnectivity(): Boolean {
        return withContext(Dispatchers.IO) {
            val connectivityManager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.activeNetworkInfo != null
        }
    }

    /**
     * Asks for the registration password and posts a non-empty entry as CheckPasswordResult. This
     * class only reacts to the ReturnPasswordResult that comes back.
     */
    private fun displayRegisterDialog() {
        val builder = AlertDialog.Builder(context)
        val inflater = LayoutInflater.from(context)
        val dialogLayout = inflater.inflate(R.layout.dialog_queue_v4_request_device_registration, null)
        val text = dialogLayout.findViewById<EditText>(R.id.password)
        builder.setView(dialogLayout)
            .setTitle(R.string.device_register_password)
        builder.setPositiveButton(R.string.dialog_ok) { di, _ ->
            di.dismiss()
            // An empty entry just closes the dialog, with no event posted.
            val editTextInput = text.text.toString()
            if (text != null && editTextInput.isNotEmpty()) {
                EventBus.getDefault().post(QueueV4Event.CheckPasswordResult(editTextInput))
            }
        }
        builder.create().show()
    }

    /**
     * Registers this device as a client with its ANDROID_ID and local IP address. The success flag
     * is discarded: JSON errors are logged with a stack trace, cancellations are not logged, and
     * initialize() runs again in every case, so the next licence check reveals whether
     * registration worked.
     */
    private suspend fun devicesRegister(): Error? {
        return withContext(Dispatchers.IO) {
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).toUpperCase(Locale.getDefault())
            val deviceRegisterParams = DeviceRegisterParams(
                "client",
                androidId,
                Utils.getLocalIpAddress(),
                "on"
            )
            async(Dispatchers.IO) {
                try {
                    webService.devicesRegister(deviceRegisterParams)
                    true
                } catch (e: Exception) {
                    if (e is JsonDataException) {
                        val sw = StringWriter()
                        e.printStackTrace(PrintWriter(sw))
                        Log.d("request fail", "request failed@" + sw)
                    } else if (e !is CancellationException) {
                        Log.e(e.toString(), "request failed")
                    }
                    false
                }
            }.await()
            // Called from the IO context, but initialize() launches on scope, so the new run
            // executes on the main dispatcher.
            initialize()
            return@withContext null
        }
    }

    override fun start() {
        super.start()
        // Lets onMessageEvent() receive ReturnPasswordResult while the layout runs.
        EventBus.getDefault().register(this)
    }

    override fun stop() {
        super.stop()
        // Once this MainScope is cancelled, coroutines launched on it later, including retries, do
        // not run.
        scope.cancel()
        EventBus.getDefault().unregister(this)
    }
    /**
     * POSTING runs the handler on the posting thread, and the handler touches views, so the event
     * must arrive on the main thread. Only a true result acts.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(event: QueueV4Event.ReturnPasswordResult) {
        when {
            event.result -> {
                layout.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
                scope.launch {
                    devicesRegister()
                }
            }
        }
    }

    /**
     * The password round trip: CheckPasswordResult carries the typed text out, and
     * ReturnPasswordResult brings back whether it was accepted.
     */
    sealed class QueueV4Event {
        data class CheckPasswordResult(val result: String): QueueV4Event()
        data class ReturnPasswordResult(val result: Boolean): QueueV4Event()
    }

    /**
     * Each failure carries a code shown on the error page and an optional exception for the stack
     * trace dialog. Group prefixes are joined to the subtype letter, so ConnectionIssues becomes
     * "E1001-B" and Logo becomes "E1005-B".
     */
    sealed class Error(val code: String, val exception: Exception? = null) {
        sealed class Network(code: String, exception: Exception? = null): Error("E1001-$code", exception) {
            object NoActiveNetwork: Network("A", null)
            class ConnectionIssues(exception: Exception): Network("B", exception)
        }
        sealed class MissingRequiredFile(code: String, exception: Exception?): Error("E1005-$code", exception) {
            class GoQueueJSON(exception: Exception): MissingRequiredFile("A", exception)
            class Logo(exception: Exception): MissingRequiredFile("B", exception)
        }
        object DeviceNotRegistered: Error("E1002")
        class Unexpected(exception: Exception): Error("E1999", exception)
    }
}
