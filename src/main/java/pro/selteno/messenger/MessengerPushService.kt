/*
 * Keeps a foreground service holding an OkHttp WebSocket to the messenger endpoint, so new
 * messages can raise system notifications while the app is not on screen. Every 4 s, tokenWatcher
 * reads the credential files on the single ioExecutor thread, then hands the result back to the
 * main-thread handler. checkTokenAndReconnect then opens, replaces or drops the socket. Failures
 * and closes schedule one reconnect 5 s later. handleWsMessage turns a raw JSON frame into a
 * notification after de-duplication, own-message and foreground checks. Service state is changed
 * on the main looper, while isDestroyedFlag and reconnectPending are volatile because the io
 * thread and OkHttp callbacks also read or write them.
 */
package pro.selteno.messenger

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Base64
import android.util.Log

import androidx.core.app.NotificationCompat

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class MessengerPushService : Service() {

    companion object {
        /**
         * The id under which the service starts in the foreground; it is kept
         * apart from message notification ids 2000–3001.
         */
        private const val FG_NOTIF_ID   = 1001
        /**
         * Message notifications use the high-importance channel, and the foreground notification
         * uses the silent BG channel. Both are created in createChannels before either is posted.
         */
        private const val MSG_CHANNEL_ID = "iiai-messages"
        private const val BG_CHANNEL_ID  = "iiai-bg-sync"
        private const val WS_BASE = "wss://selteno.pro/v2/comm/ws"
    }

    /**
     * Set first in onDestroy and checked by each runnable and reconnect path, so work already
     * queued stops once the service is torn down.
     */
    @Volatile var isDestroyedFlag = false
    private var webSocket: okhttp3.WebSocket? = null
    private var client: OkHttpClient? = null
    val handler = Handler(Looper.getMainLooper())
    private var currentToken = ""
    private var currentCookie = ""
    private var currentEmail = ""
    /**
     * Rolling id for notifications that arrive without a msgId. The first such notification gets
     * 2001, and the value wraps back to 2000 after 3000.
     */
    private var notifSeq = 2000 // счётчик id уведомлений без msgId
    /**
     * Insertion-ordered set of recently handled message ids, capped at 60. The oldest id is
     * dropped first, so a repeat is only caught while its id is among the last 60 recorded.
     */
    private val seenMsgIds = linkedSetOf<String>()

    private val ioExecutor = Executors.newSingleThreadExecutor()

    /**
     * Application-level JSON ping every 25 s, sent alongside OkHttp's own protocol pings set in
     * onCreate. The try swallows send errors on a dead socket, and it reschedules itself until the
     * service is destroyed.
     */
    private val pingRunnable: Runnable = object : Runnable {
        override fun run() {
            if (isDestroyedFlag) return
            try { webSocket?.send("""{"type":"ping"}""") } catch (_: Exception) {}
            handler.postDelayed(this, 25_000)
        }
    }

    /**
     * Polls the credential files every 4 s, off the main thread, so that logins, logouts and token
     * refreshes made by the app are picked up without any explicit signal.
     */
    private val tokenWatcher = object : Runnable {
        override fun run() {
            if (isDestroyedFlag) return
            ioExecutor.execute { loadCredentialsAndCheck() }
            handler.postDelayed(this, 4_000)
        }
    }

    // Сначала dataDir, затем filesDir (без повторов по абсолютному пути)
    private fun appStorageDirs(): List<File> = buildList {
        // Each directory lookup is wrapped separately, so one throwing accessor still lets the
        // other directory be tried. distinctBy removes the second entry when both resolve to the
        // same absolute path.
        runCatching {
            dataDir?.let {
                add(it)
            }
        }
        runCatching {
            filesDir?.let {
                add(it)
            }
        }
    }.distinctBy { it.absolutePath }

    /**
     * Returns the trimmed content of the first existing, non-blank file with this name. A file
     * that is unreadable or blank falls through to the next directory, and "" is returned if none
     * qualifies.
     */
    private fun readFirstNonEmpty(name: String): String {
        for (dir in appStorageDirs()) {
            try {
                val f = File(dir, name)
                if (f.exists()) {
                    val t = f.readText().trim()
                    if (t.isNotEmpty()) return t
                }
            } catch (_: Exception) {}
        }
        return ""
    }

    /**
     * Reads the email claim from the JWT payload, which is the second dot-separated part decoded
     * as unpadded URL-safe Base64. The result is trimmed and lowercased so it compares equal to
     * sender_email. A token with fewer than two parts, bad Base64 or non-JSON payload yields "".
     */
    private fun decodeEmailFromJwt(jwt: String): String {
        return try {
            val parts = jwt.split(".")
            if (parts.size < 2) return ""
            val payloadJson = String(
                Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING),
                Charsets.UTF_8
            )
            org.json.JSONObject(payloadJson).optString("email", "").trim().lowercase()
        } catch (_: Exception) {
            ""
        }
    }

    data class StoredCreds(val token: String, val cookie: String, val email: String)

    /** Чтение учётки из файлов приложения (+ запасной путь session.json). */
    fun readCredentials(): StoredCreds {
        /**
         * The token comes from push_token.txt, and its email is decoded from it. session.json is
         * consulted only when the token or its email is missing. From it a missing token is taken
         * from "token", and a missing email from user.email or else from the fallback token's JWT.
         * The cookie always comes from refresh_cookie.txt alone. Example: the token file exists
         * but its JWT has no email claim, so the email comes from session.json user.email. A
         * malformed session.json falls back to the file values.
         */
        val t = readFirstNonEmpty("push_token.txt")
        val c = readFirstNonEmpty("refresh_cookie.txt")
        var e = if (t.isNotEmpty()) decodeEmailFromJwt(t) else ""
        if (t.isEmpty() || e.isEmpty()) {
            val raw = readFirstNonEmpty("session.json")
            if (raw.isNotEmpty()) {
                try {
                    val o = org.json.JSONObject(raw)
                    val tok = if (t.isEmpty()) o.optString("token", "").trim() else t
                    val em = if (e.isNotEmpty()) {
                        e
                    } else {
                        o.optJSONObject("user")
                            ?.optString("email", "")
                            ?.trim()
                            ?.lowercase()
                            ?.toString() ?: ""
                    }.let {
                        if (it.isEmpty() && tok.isNotEmpty()) decodeEmailFromJwt(tok) else it
                    }
                    // Returns early with the merged values, so the file-only result below is used
                    // only when session.json is absent, blank or unparsable.
                    return StoredCreds(tok, c, em)
                } catch (_: Exception) { /* ignore */ }
            }
        }
        return StoredCreds(t, c, e)
    }

    /**
     * Runs on ioExecutor. The file reads happen here, and the comparison with current state is
     * posted to the main looper, where all connection fields are changed.
     */
    private fun loadCredentialsAndCheck() {
        val creds = readCredentials()
        handler.post {
            if (!isDestroyedFlag) {
                checkTokenAndReconnect(creds.token, creds.cookie, creds.email)
            }
        }
    }

    private fun checkTokenAndReconnect(token: String, cookie: String, email: String) {
        // Both token and cookie empty means logged out. This matters only when a session was
        // active, otherwise it is a no-op. Clearing reconnectPending here does not cancel an
        // already posted reconnect, but that callback finds both fields empty and does nothing.
        if (token.isEmpty() && cookie.isEmpty()) {
            val hadSession = currentToken.isNotEmpty() || currentCookie.isNotEmpty()
            if (!hadSession) return
            // Пользователь вышел — разрываем WS
            currentToken = ""
            currentCookie = ""
            currentEmail = ""
            reconnectPending = false
            try { webSocket?.close(1000, "logged out") } catch (_: Exception) {}
            webSocket = null
            return
        }
        val credsChanged = token != currentToken || cookie != currentCookie
        // A missing socket with a reconnect already scheduled is left to scheduleReconnect, so the
        // 4 s watcher does not race it with a second connection.
        val socketMissing = webSocket == null && !reconnectPending
        if (!credsChanged && !socketMissing) return

        currentToken = token
        currentCookie = cookie
        // Falls back to the email in the token's JWT. This value is what handleWsMessage compares
        // sender_email against to suppress the user's own messages.
        currentEmail = email.ifBlank { decodeEmailFromJwt(token) }

        // При смене credentials — регистрация FCM на сервере
        if (credsChanged) {
            // FCM registration is repeated only on an actual credential change, not on plain
            // socket recovery.
            IIAIFirebaseMessagingService.ioExecutor.execute {
                IIAIFirebaseMessagingService.registerFcmToken(applicationContext)
            }
        }
        openSocket(token, cookie)
    }

    // ── WebSocket ────────────────────────────────────────────────────────────────

    private fun openSocket(token: String, cookie: String) {
        // The old socket is cancelled before the field is cleared and a new one assigned. Its
        // later onFailure or onClosed then sees webSocket != ws and does not schedule a second
        // reconnect.
        reconnectPending = false
        webSocket?.also {
            try { it.cancel() } catch (_: Exception) {}
        }
        webSocket = null

        val reqBuilder = Request.Builder()
            .url("${System.getProperty("iiai.ws_base", WS_BASE)}?device_id=android_bg")
        // Credentials go both in headers at the handshake and, for the token, in an auth frame
        // after onOpen.
        if (token.isNotEmpty())  reqBuilder.addHeader("Authorization", "Bearer $token")
        if (cookie.isNotEmpty()) reqBuilder.addHeader("Cookie", cookie)
        val req = reqBuilder.build()

        Log.i("IIAI_PUSH", "Connecting WS android_bg (hasToken=${token.isNotEmpty()}, hasCookie=${cookie.isNotEmpty()})")
        // If client is still null, newWebSocket is skipped and webSocket stays null. The watcher
        // would then retry on its next tick. onCreate builds the client before posting
        // tokenWatcher.
        webSocket = client?.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                Log.i("IIAI_PUSH", "WebSocket connected in :push process")
                // v2 auth через сообщение
                if (token.isNotEmpty()) {
                    try {
                        ws.send(
                        org.json.JSONObject()
                            .put("type", "auth")
                            .put("token", token)
                            .toString()
                        )
                    } catch (_: Exception) {}
                }
            }

            override fun onMessage(ws: WebSocket, text: String) {
                handleWsMessage(text)
            }

            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                Log.w("IIAI_PUSH", "WebSocket failure: ${t.message} http=${response?.code}")
                // Only the socket this service currently tracks triggers a reconnect, so callbacks
                // from replaced or cancelled sockets are ignored.
                // The check runs on the main looper, after openSocket has stored ws, even when
                // the failure comes before that.
                handler.post { if (webSocket == ws) { webSocket = null; scheduleReconnect() } }
            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                Log.w("IIAI_PUSH", "WebSocket closed: code=$code reason=$reason")
                if (webSocket == ws) { webSocket = null; scheduleReconnect() }
            }
        })
    }

    /**
     * Volatile because OkHttp callback threads reach scheduleReconnect, while
     * checkTokenAndReconnect reads and clears the flag on the main thread.
     */
    @Volatile private var reconnectPending = false
    private fun scheduleReconnect() {
        // At most one reconnect is pending at a time. When it fires, it does nothing if a socket
        // was opened meanwhile, or if the user logged out, leaving both credentials empty.
        if (isDestroyedFlag || reconnectPending) return
        reconnectPending = true
        handler.postDelayed({
            reconnectPending = false
            if (isDestroyedFlag || webSocket != null) return@postDelayed
            if (currentToken.isNotEmpty() || currentCookie.isNotEmpty()) {
                openSocket(currentToken, currentCookie)
            }
        }, 5_000)
    }

    fun handleWsMessage(raw: String) {
        try {
            val obj = org.json.JSONObject(raw)
            val type = obj.optString("type")

            // "ready" is only logged, and any type other than "ready" or "message" is ignored.
            if (type == "ready") {
                Log.i("IIAI_PUSH", "WS ready: user_id=${obj.optString("user_id")} device=${obj.optString("device_id")}")
                return
            }

            if (type == "message") {
                val msg = obj.optJSONObject("message") ?: return
                val msgId = msg.optString("id", "")
                // The id is recorded before the own-message and foreground checks. A message
                // skipped because the app was on screen is therefore also never notified on
                // redelivery. Messages without an id bypass this set.
                if (msgId.isNotEmpty()) {
                    synchronized(seenMsgIds) {
                        if (seenMsgIds.contains(msgId)) return
                        seenMsgIds.add(msgId)
                        if (seenMsgIds.size > 60) seenMsgIds.remove(seenMsgIds.iterator().next())
                    }
                }
                val senderEmail = msg.optString("sender_email", "").trim().lowercase()
                // Не показываем своё же сообщение
                if (currentEmail.isNotEmpty() && senderEmail == currentEmail) return

                // Приложение на экране — системное уведомление не показываем
                if (isAppInForeground()) return

                val senderName = msg.optString("sender_name", "Новое сообщение")
                    .ifBlank { "Новое сообщение" }
                // A blank body is shown as the attachment label. conversation_id is taken from the
                // message first, then from the envelope, then from chat_id, with "" if none is
                // present.
                val body = msg.optString("body", "").ifBlank { "Вложение" }
                // Приоритет conversation_id из payload сообщения
                val convId = msg.optString("conversation_id", "")
                    .ifBlank { obj.optString("conversation_id", "") }
                    .ifBlank { msg.optString("chat_id", "") }

                // Дедуп уведомлений WS и FCM
                if (IIAIFirebaseMessagingService.Companion.isDuplicateNotification(applicationContext, msgId, senderName, body)) {
                    Log.i("IIAI_PUSH", "Skip duplicate WS notification msgId=$msgId")
                    return
                }
                Log.i("IIAI_PUSH", "Showing push notification from=$senderName convId=$convId msgId=$msgId")
                showMessageNotification(senderName, body, msgId = msgId, convId = convId)
            }
        } catch (_: Exception) {}
    }

    /**
     * Видит ли пользователь сейчас приложение на экране?
     * PowerManager.isInteractive + ActivityManager.runningAppProcesses.
     */
    private fun isAppInForeground(): Boolean {
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            // A non-interactive screen counts as background even if a process is marked
            // foreground, so messages still notify while the device is locked or the screen is
            // off. Any failure also answers false, which favours showing the notification.
            if (!pm.isInteractive) return false
        } catch (_: Exception) {
            return false
        }

        return try {
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val processes = am.runningAppProcesses ?: return false
            val pkg = packageName
            // Хотя бы один процесс пакета в статусе IMPORTANCE_FOREGROUND → приложение на переднем плане
            processes.any {
                it.processName == pkg &&
                    it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            }
        } catch (_: Exception) {
            false
        }
    }

    // ── Уведомления ──────────────────────────────────────────────────────────────

    private fun showMessageNotification(title: String, text: String, msgId: String = "", convId: String = "") {
        // A partial wake lock with a 3 s timeout keeps the CPU up while the notification is
        // posted. The finally block releases it early if it is still held.
        var wake: PowerManager.WakeLock? = null
        try {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            wake = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "pro.selteno.messenger:MsgWakeLock"
            ).apply { acquire(3_000) }
        } catch (_: Exception) {}

        try {
            // extras для открытия конкретной переписки
            val openIntent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("iiai_tab", "comm")
                if (convId.isNotBlank()) putExtra("iiai_conv_id", convId)
                if (msgId.isNotBlank()) putExtra("iiai_msg_id", msgId)
            }
            // requestCode уникален по диалогу → несколько переписок не схлопываются в один PI
            val requestKey = convId.ifBlank { msgId.ifBlank { "comm" } }
            val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            val pi = PendingIntent.getActivity(this, requestKey.hashCode(), openIntent, piFlags)
            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            val notif = NotificationCompat.Builder(this, MSG_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_iiai)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setSound(soundUri)
                .setVibrate(longArrayOf(0, 220, 100, 220))
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build()

        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // With a msgId, the tag is the msgId and the id is fixed at 3001. Each message thus gets
        // its own notification, and reposting the same msgId replaces it. Without one, the rolling
        // notifSeq id is used.
        if (msgId.isNotBlank()) nm.notify(
            msgId,
            3001,
            notif
        ) else nm.notify(
            if (notifSeq > 2999) {
                2000.also { notifSeq = it }
            } else {
                (notifSeq + 1).also { notifSeq = it }
            },
            notif
        )
        } finally {
            wake?.let {
                try {
                    if (it.isHeld) it.release()
                } catch (_: Exception) {}
            }
        }
    }

    // ── Service lifecycle ─────────────────────────────────────────────────────────

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannels()
        val notification = buildForegroundNotification()
        // From API 29, the start also names the dataSync service type that the manifest declares.
        // Channels are created before this, because on O+ a notification needs an existing
        // channel.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(FG_NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(FG_NOTIF_ID, notification)
        }
        // A read timeout of 0 disables it, so an idle socket is not closed between messages.
        // OkHttp sends protocol pings every 25 s.
        client = OkHttpClient.Builder()
            .pingInterval(25, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build()
        handler.post(tokenWatcher)
        handler.postDelayed(pingRunnable, 25_000)
    }

    /**
     * When the app's task is swiped away while a session exists, a one-shot wakeup alarm restarts
     * this service about 1.5 s later.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        val creds = readCredentials()
        val hasSession = creds.token.isNotEmpty() || creds.cookie.isNotEmpty()
        if (hasSession) {
            try {
                val restart = Intent(applicationContext, MessengerPushService::class.java)
                val pi = if (android.os.Build.VERSION.SDK_INT >= 26) {
                    PendingIntent.getForegroundService(
                        applicationContext,
                        42,
                        restart,
                        PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE,
                    )
                } else {
                    PendingIntent.getService(
                        applicationContext,
                        42,
                        restart,
                        PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE,
                    )
                }
                val am = getSystemService(ALARM_SERVICE) as AlarmManager
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1_500, pi)
            } catch (_: Exception) {}
        }
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Each start request triggers an immediate credential check instead of waiting for the next 4
     * s tick. START_STICKY asks the system to recreate the service if it kills it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ioExecutor.execute { loadCredentialsAndCheck() }
        return START_STICKY
    }

    /**
     * Order matters: the flag stops runnables that are already executing, queued posts are
     * removed, and then the socket closes normally. After that the OkHttp threads and pooled
     * connections are released and the io thread is interrupted.
     */
    override fun onDestroy() {
        isDestroyedFlag = true
        handler.removeCallbacksAndMessages(null)
        try { webSocket?.close(1000, "service stopped") } catch (_: Exception) {}
        webSocket = null
        // Останавливаем потоки диспетчера OkHttp
        try {
            client?.dispatcher?.executorService?.shutdown()
            // Закрываем соединения пула OkHttp
            client?.connectionPool?.evictAll()
        } catch (_: Exception) {}
        try { ioExecutor.shutdownNow() } catch (_: Exception) {}
        super.onDestroy()
    }

    // ── Channels & notifications ──────────────────────────────────────────────────

    private fun createChannels() {
        // Channels exist only from API 26. Below that, the channel ids passed to
        // NotificationCompat are ignored.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Беззвучный канал — только закрепление foreground service
        val bgChan = NotificationChannel(
            BG_CHANNEL_ID,
            "Фоновая доставка сообщений",
            NotificationManager.IMPORTANCE_MIN
        ).apply {
            description = "Поддерживает мгновенное получение сообщений без Google/Firebase"
            setShowBadge(false)
            setSound(null, null)
            enableVibration(false)
        }
        nm.createNotificationChannel(bgChan)

        // Громкий канал для входящих
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val audioAttr = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // The vibration pattern here matches the one set per notification in
        // showMessageNotification. On O+, the channel's settings are what take effect.
        val msgChan = NotificationChannel(
            MSG_CHANNEL_ID,
            "Сообщения",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Уведомления о новых сообщениях"
            enableVibration(true)
            vibrationPattern = longArrayOf(0, 220, 100, 220)
            enableLights(true)
            setSound(soundUri, audioAttr)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
        }
        nm.createNotificationChannel(msgChan)
    }

    private fun buildForegroundNotification(): Notification {
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 differs from the hashed request keys used for message intents only by
        // chance of hash value. The foreground notification simply opens MainActivity without a
        // tab or conversation extras.
        val pi = PendingIntent.getActivity(
            this, 0, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, BG_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_iiai)
            .setContentTitle("IIAI Messenger")
            .setContentText("Прямой канал связи активен")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(pi)
            .build()
    }
}
