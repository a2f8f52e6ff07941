/*
 * Connects a Flutter UI to Android. `configureFlutterEngine` registers two method channels and one
 * event channel, and their calls are routed to handlers that save files into a user-picked folder,
 * store translations, share by email or SMS, and update notification badges. Notification extras
 * on the current intent reach Dart through `handleIntentExtras`, either as the reply to
 * "notifyFlutter" or through the event sink held while Dart listens. Saving a file runs through
 * `pickFileOrOpen`, which may start the folder picker whose answer arrives in `onActivityResult`,
 * and then through an observer on the helper's folder LiveData that writes the file and answers
 * the call.
 */
package com.example.flutter_now_tech_in_apps

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.PersistableBundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity: FlutterActivity() {

    /**
     * Shared with the Dart side; calls on this channel go to `handleMethodCall`.
     */
    private val methodChannelName = "flutterMobile"

    /**
     * Holds the name saved by the current "saveFile" call. It is reset to null before each new
     * observer, so a later call can save the same name again, while a redelivered folder within
     * one call does not save twice.
     */
    var savedFileName: String?=null

    /**
     * Selects the branch in `handleIntentExtras` that forwards the "DATA" extra and cancels only
     * the matching notification, instead of cancelling all of them.
     */
    private val hasDataExtra = true

    /**
     * Returns true only when a persisted grant matches `contentUri` by exact string and carries
     * both read and write permission; an empty grant list gives false.
     */
    private fun hasPersistedUriPermission(contentUri:String): Boolean {
        val persistedUri = activity.getContentResolver().getPersistedUriPermissions()
        var hasPermission = false
        for (i in 0..persistedUri.size-1)
        {   val stringUri = persistedUri.get(i).uri.toString()
            if (stringUri == contentUri
                && persistedUri.get(i).isWritePermission && persistedUri.get(i).isReadPermission)
            {
                hasPermission = true
                break
            }
        }
        return hasPermission
    }

    /**
     * Builds the folder helper here as well as in `configureFlutterEngine`.
     */
    override fun onCreate(savedInstanceState: Bundle?,persistentState:PersistableBundle?) {
        super.onCreate(savedInstanceState,persistentState)
        // This receiver ignores every broadcast, and `onStart` replaces it before registering.
        onFCMReceived = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
            }
        }

        fileLocationHelper = SharedFolderWriter(this)
    }

    override fun onStart() {
        super.onStart()
        // A fresh receiver is made on each start, and `onStop` unregisters that same instance, so
        // registrations stay paired.
        onFCMReceived = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
            }
        }
        // Only local broadcasts with action "MSG_FCM_RECEIVE" reach the receiver, and only between
        // `onStart` and `onStop`.
        val fcmFilter = IntentFilter("MSG_FCM_RECEIVE")
        LocalBroadcastManager.getInstance(this).registerReceiver(onFCMReceived, fcmFilter)
    }

    /**
     * Requests a document tree with read, write, persistable and prefix grants. The choice comes
     * back to `onActivityResult` under request code 1, which must match the check there.
     */
    private fun launchFolderPicker(){
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
            )
        }
        startActivityForResult(intent, 1)
    }

    /**
     * Reuses the stored folder only while a persisted read+write grant for exactly that URI
     * exists; a null or empty stored value, or a lost grant, opens the picker again.
     */
    private fun pickFileOrOpen(){
        var folderUri =AppPreferences.Companion?.getFolderUri(activity) // ?. reads the Java field Companion, not the class
        if(folderUri == null || folderUri.length == 0)
            {
                    launchFolderPicker()
            }
            else
            {
                if(hasPersistedUriPermission(folderUri))
                    fileLocationHelper.refreshFolderUri()
                else
                    launchFolderPicker()
            }
        }

    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onFCMReceived)
    }

    override fun onPause() {
        super.onPause()
        // Paired with "Foreground" in `onResume`.
        BaseApplication.setAppState("Background")
    }

    override fun onResume() {
        super.onResume()
        BaseApplication.setAppState("Foreground")
        // Each resume offers the activity's intent extras to the event sink when Dart is
        // listening; the clearing inside `handleIntentExtras` keeps the same payload from being
        // resent.
        handleIntentExtras(intent, null)
    }

    /**
     * `setIntent` is not called, so this intent is handled once here, while `getIntent()` still
     * returns the earlier intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntentExtras(intent, null)
    }

    /**
     * Returns at once unless something can receive the payload: a pending "notifyFlutter" result
     * or an active event sink.
     */
    private fun handleIntentExtras(intent: Intent?, methodResultChannel: MethodChannel.Result?) {
        if (methodResultChannel == null && eventSink == null) return

        if (intent != null) {
            try {
                val bundle = intent.extras
                if (bundle != null) {
                    val notificationManager = NotificationManagerCompat.from(this)
                    // A missing ALERT_ID gives "-1"; a non-numeric value throws, and the catch
                    // then answers null.
                    var notificationId = bundle.getString("ALERT_ID", "-1")!!.toInt()

                    if (hasDataExtra == true) {
                        // A map goes to both the pending result and the event sink; with no map,
                        // only the pending result gets null.
                        val data = intent.getSerializableExtra("DATA") as HashMap<*, *>?

                        if (data != null) {
                            // Envía el mensaje tanto a MethodChannel como a EventChannel
                            methodResultChannel?.success(data)
                            eventSink?.success(data)
                        } else {
                            methodResultChannel?.success(null)
                        }

                        // Limpia el mensaje si es necesario
                        notificationManager.cancel(notificationId)
                    } else {
                        notificationManager.cancelAll()
                        methodResultChannel?.success(null)
                    }
                } else {
                    methodResultChannel?.success(null)
                }

                // Clears the data of both the passed intent and the activity's intent, and drops
                // "DATA" from the latter, so a later `onResume` finds no payload.
                intent.setData(null)
                getIntent().setData(null)
                getIntent().removeExtra("DATA")
            } catch (e: Exception) {
                // A failure still answers the pending call with null, so Dart is not left waiting.
                e.printStackTrace()
                methodResultChannel?.success(null)
            }
        }
    }

    /**
     * `onStop` unregisters this field, so it must be assigned before then, in `onStart` or
     * `onCreate`.
     */
    lateinit var onFCMReceived: BroadcastReceiver
    private lateinit var fileLocationHelper: SharedFolderWriter

    /**
     * Every branch answers `result` right away except "saveFile", which answers later from inside
     * the folder observer.
     */
    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {

        when (call.method) {
            "saveFile"->
            {
                val localFileName = call.argument<String>("localFileName")
                if (localFileName != null)
                {

                    lifecycleScope.launch {
                        // OBSERVAR UNA SOLA VEZ
                        pickFileOrOpen()
                        // Removes observers left by earlier "saveFile" calls for this activity, so
                        // an earlier call's `result` is not answered again.
                        fileLocationHelper.getFolderLiveData().removeObservers(this@MainActivity)
                        savedFileName = null
                        // If the LiveData already holds a folder, this new active observer
                        // receives it immediately, and the file is saved without waiting for the
                        // picker.
                        fileLocationHelper.getFolderLiveData().observe(this@MainActivity, FunctionObserver<String?>  { folder ->

                            if(folder != null && folder?.length != 0)
                            {
                                // The folder value can be delivered again. This guard saves the
                                // file only once per call, so result is answered at most once per
                                // call.
                                if(savedFileName != localFileName)
                                {
                                    savedFileName = localFileName
                                    try{
                                        // Both strings are parsed as URIs. A null return and any
                                        // thrown exception are both reported as SAVE_FAILED.
                                        val uri = fileLocationHelper.saveFile(Uri.parse(folder),Uri.parse(localFileName))
                                        if(uri != null)
                                        {
                                            result.success(uri)
                                        }
                                        else
                                        {
                                            result.error("SAVE_FAILED", "File could not be saved", null)
                                        }
                                    }
                                    catch  (e: Exception){
                                        result.error("SAVE_FAILED", e.message, null)
                                    }

                                }
                            }
                        })
                    }

                }
                else {
                    // Answers at once, and no observer is added.
                    result.error("INVALID_ARGUMENT", "Local file name is null", null)
                }
            }
            "translation" -> {
                // Always answers success, because `handleTranslation` catches its own exceptions.
                handleTranslation(call)
                result.success(null)
            }
            "onSendShare" -> {
                handleShare(call)
                result.success(null)
            }
            "unreadMsgCnt" -> {
                // A null count becomes 0 for the badge broadcast; `updateNotificationBadge` parses
                // the same string again itself.
                val badgeTotal = call.argument<String>("unreadCnt")
                updateNotificationBadge(badgeTotal)
                updateBadgeCount(context,badgeTotal?.toInt() ?: 0)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Handles "pushNotificationChannel". For "notifyFlutter", `result` goes to
     * `handleIntentExtras`, which answers it in every branch when the intent is non-null.
     */
    private fun handlePushCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "notifyFlutter" -> {
                handleIntentExtras(intent,result)
            }
            "updateNotificationDot" -> {
                var dot = call.argument<Int>("dot")
                // A missing "dot" becomes "0", which `updateNotificationBadge` treats as
                // cancel-all; for example, dot 3 gives "3", which shows a count of 3.
                var dotText: String = if (dot != null) {
                    dot.toString()
                } else {
                    "0"
                }
                updateNotificationBadge(dotText)
                updateBadgeCount(context,dot?.toInt() ?: 0)
                result.success(null)

            }
            else -> result.notImplemented()
        }
    }

    /**
     * A count above zero posts notification 1, whose translated title has %s replaced by the
     * count; "5" yields a title showing 5 and number 5. Zero or null cancels all of this app's
     * notifications.
     */
    private fun updateNotificationBadge(dotText : String?){
        val notificationManager = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        if((dotText?.toInt() ?: 0) > 0)
        {
            val CHANNEL_ID = "CHANEL_ID1231234545"

            val channel = NotificationChannel(CHANNEL_ID,
                "Canal de notificaciones",
                NotificationManager.IMPORTANCE_DEFAULT)

            // Recreating a channel with an existing ID does not add a second channel, so calling
            // this on every update is allowed.
            notificationManager.createNotificationChannel(channel)

            val notification = NotificationCompat.Builder(context, CHANNEL_ID)

                .setContentTitle(StringTranslator.translate(this,"NOTIFICATION_CENTER_TITLE").replace("%s",dotText ?: "0"))
                .setContentText(StringTranslator.translate(this,"NOTIFICATION_CENTER_TEXT"))
                .setSmallIcon(com.pridalor.nm.R.drawable.icon)
                .setNumber(dotText?.toInt() ?: 0)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .build()

            // The fixed id 1 makes each update replace the previous summary instead of adding
            // another.
            notificationManager.notify(1, notification)
        }
        else{
            notificationManager.cancelAll()
        }
    }

    /**
     * A missing or unknown type does nothing, and exceptions are swallowed; the caller answers
     * success either way.
     */
    private fun handleShare(call: MethodCall) {
        try {
            var type = call.argument<String>("type")
            if (type.isNullOrEmpty()) {
                type = ""
            }
            if (type == "email") {

                // Whether a "method" argument is present chooses between the generic sender and an
                // app-specific one driven by that map as JSON.
                var fullApp = call.hasArgument("method")
                var address = call.argument<String>("emailAddress")
                var subject = call.argument<String>("emailSubject")
                var text = call.argument<String>("emailText")
                // Literal backslash-n sequences from Dart become real newlines, and a null text
                // becomes empty.
                text = text?.replace("\\n", "\n") ?: ""

                if (!fullApp) {
                    com.pridalor.nm.util.EmailUtil.sendMessageOther(this.activity, address, subject, text)
                } else {
                    val json = call.argument<HashMap<*, *>>("method")
                    val jsonObject = JSONObject(json)
                    com.pridalor.nm.util.MethodAppUtil.sendEmail(
                        this.activity, jsonObject, address, subject, text
                    )
                }
            } else if (type == "message") {
                var phoneNumber = call.argument<String>("phoneNumber")
                var smsText = call.argument<String>("smsText")
                smsText = smsText?.replace("\\n", "\n") ?: ""
                // The SMS text is copied to the clipboard before sending, in both branches.
                val clipboard = this.activity.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("text", smsText)
                clipboard.setPrimaryClip(clip)
                if (!call.hasArgument("method")) {
                    com.pridalor.nm.util.SmsUtil.sendSmsMsg(this.activity, phoneNumber, smsText)
                } else {
                    val json = call.argument<HashMap<*, *>>("method")
                    val jsonObject = JSONObject(json)
                    com.pridalor.nm.util.MethodAppUtil.sendMessage(
                        this.activity, jsonObject, smsText, phoneNumber
                    )
                }
            }
        } catch (exc: Exception) {
        }
    }

    /**
     * Broadcasts a badge count naming this package and activity class; it has an effect only where
     * a receiver for that action exists.
     */
    private  fun updateBadgeCount(context: Context, count: Int) {
        val intent = Intent("android.intent.action.BADGE_COUNT_UPDATE")
        intent.putExtra("badge_count", count)
        intent.putExtra("badge_count_package_name", context.packageName)
        intent.putExtra("badge_count_class_name", MainActivity::class.java.name)
        context.sendBroadcast(intent)
    }

    private fun handleTranslation(call: MethodCall) {
        try {
            if (call.hasArgument("keys")) {
                val json = call.argument<HashMap<*, *>>("keys")
                if (json != null) {
                    val jsonObject = JSONObject(json)

                    // Stores the keys map as a JSON string; a missing or null "keys" leaves the
                    // stored value untouched.
                    AppPreferences.Companion?.setTranslation(this.activity, jsonObject.toString())
                }
            }
        } catch (exc: Exception) {
            exc.printStackTrace()
        }
    }



    /**
     * Set while Dart listens on "pushNotificationEventChannel" and cleared on cancel;
     * `handleIntentExtras` sends through it only while it is non-null.
     */
    var eventSink: EventChannel.EventSink? = null


    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Replaces any helper created in `onCreate`.
        fileLocationHelper = SharedFolderWriter(this)

        MethodChannel(flutterEngine.dartExecutor, methodChannelName).setMethodCallHandler { call, result ->
            handleMethodCall(call, result)
        }

        MethodChannel(flutterEngine.dartExecutor, "pushNotificationChannel").setMethodCallHandler { call, result ->
            handlePushCall(call, result)
        }

        // The stream handler only stores or clears the sink; payloads are pushed later from
        // `handleIntentExtras`.
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, "pushNotificationEventChannel")
            .setStreamHandler(object : EventChannel.StreamHandler {

                override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                    eventSink = events

                }

                override fun onCancel(arguments: Any?) {
                    if (eventSink == null) return
                    eventSink = null
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only request code 1 with RESULT_OK and a non-null URI reaches the helper. A cancelled
        // picker passes nothing, so the "saveFile" observer gets no folder from it.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            data?.data?.let { folderUri ->
                fileLocationHelper.onFolderPicked(folderUri)
            }
        }
    }

    companion object

}
