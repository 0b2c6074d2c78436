/*
 * Runs as a foreground service that joins one MQTT room at a time and turns each command into BLE
 * advertisements through BleAdvertiseHelper, using packets from LovespouseCommands. The intent
 * action picks the path: start builds a RelayClient, stop puts the stop sequence on air and ends
 * the service once it has played, and the local actions send a test or a stop without the broker.
 * Every status change goes out as an in-package broadcast and, while running, as a throttled
 * notification.
 */
package com.pridetec.app

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Serviço em primeiro plano do receptor: entra na sala MQTT e transforma cada comando recebido em
 * advertisements BLE. O estado do serviço é lido e escrito só na thread principal; os callbacks do
 * RelayClient chegam de outras threads e são repassados a ela.
 */
class BleAdvertiseService : Service() {

    /**
     * Every delayed task runs on this handler, so removeCallbacksAndMessages(null) cancels the
     * heartbeat, a pending test stop, a pending notification and a pending stopSelf together.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var bleHelper: BleAdvertiseHelper? = null
    private var relayClient: RelayClient? = null
    private var roomCode: String? = null
    /**
     * Starts one throttle interval in the past, so the first notification is due at once:
     * maxOf(now, -T + T) is now.
     */
    private var lastNotifyAt = -AppConfig.NOTIFY_THROTTLE_MS

    /**
     * Republishes the connected text every HEARTBEAT_INTERVAL_MS by reposting itself; only
     * removeCallbacks or clearing the handler ends the loop.
     */
    private val heartbeat = object : Runnable {
        override fun run() {
            relayClient?.sendStatus(connectedText())
            mainHandler.postDelayed(this, AppConfig.HEARTBEAT_INTERVAL_MS)
        }
    }

    private val localTestStop = Runnable {
        sendStopSequence()
        updateStatus("Teste local concluído")
    }

    /**
     * Reads currentStatus when it runs, not when it is posted, so a delayed notification shows the
     * latest text.
     */
    private val notifyStatus = Runnable {
        lastNotifyAt = SystemClock.uptimeMillis()
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, buildNotification())
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> intent.getStringExtra(EXTRA_ROOM_CODE)?.let(::startRelay)
            ACTION_STOP -> stopRelay()
            ACTION_LOCAL_TEST -> runLocalTest()
            ACTION_LOCAL_STOP -> {
                mainHandler.removeCallbacks(localTestStop)
                sendStopSequence()
                updateStatus("Parada enviada")
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        mainHandler.removeCallbacksAndMessages(null)
        relayClient?.disconnect()
        bleHelper?.shutdown()
        isRunning = false
        isBrokerConnected = false
        super.onDestroy()
    }

    private fun startRelay(code: String) {
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("Receptor")
                .build()
        )
        // Called on every start, even for the room already joined, so a repeated start still puts
        // the service in the foreground before the early return.
        startForeground(NOTIFICATION_ID, buildNotification())
        isRunning = true
        // Same room with a live client keeps the connection; after stopRelay the client is null,
        // so the same code reconnects.
        if (code == roomCode && relayClient != null) return

        // Drops the previous room's client and whatever it had queued, including a pending stopSelf.
        mainHandler.removeCallbacksAndMessages(null)
        relayClient?.disconnect()
        isBrokerConnected = false
        roomCode = code
        if (bleHelper == null) bleHelper = BleAdvertiseHelper(this)
        // The callbacks are posted, so none runs before startRelay returns, and a connected report
        // cannot be overwritten by the connecting status set below.
        relayClient = RelayClient(
            code,
            { command -> mainHandler.post { relay(command) } },
            { connected -> mainHandler.post { onBrokerState(connected) } }
        ).also { it.connect() }
        updateStatus("Conectando à sala $code...")
    }

    private fun stopRelay() {
        mainHandler.removeCallbacksAndMessages(null)
        val stopMs = sendStopSequence()
        relayClient?.disconnect()
        relayClient = null
        isRunning = false
        isBrokerConnected = false
        updateStatus("Serviço desconectado")
        stopForeground(STOP_FOREGROUND_REMOVE)
        // The helper is shut down in onDestroy, so the stop sequence is left on air in full first.
        mainHandler.postDelayed(::stopSelf, stopMs)
    }

    /** Puts the stop of every channel on air and returns how long the sequence takes. */
    private fun sendStopSequence(): Long {
        val stop = LovespouseCommands.stopAllSequence(null)
        bleHelper?.sendSequence(stop, AppConfig.STOP_STEP_MS)
        // With next null the list holds three packets, so the result is 3 × STOP_STEP_MS.
        return stop.size * AppConfig.STOP_STEP_MS
    }

    private fun onBrokerState(connected: Boolean) {
        isBrokerConnected = connected
        // Removed first so repeated connected reports never leave two heartbeat loops posted; the
        // run below sends at once and schedules the next.
        mainHandler.removeCallbacks(heartbeat)
        if (connected) {
            updateStatus(connectedText())
            heartbeat.run()
        } else {
            updateStatus("Conexão perdida, reconectando...")
        }
    }

    private fun relay(command: RelayCommand) {
        val helper = bleHelper ?: return
        // Checked per command, so a command that arrives while Bluetooth is off is lost, not
        // queued.
        if (!helper.isBluetoothOn()) {
            updateStatus("Bluetooth desligado: comando ignorado")
            return
        }
        // A room command cancels a local test's pending stop, which would otherwise cut it off
        // when the test timer fires.
        mainHandler.removeCallbacks(localTestStop)
        // Any mode other than stop or dual, such as pulse in the tests, sends command.level on the
        // shared channel for both motors.
        when (command.mode) {
            "stop" -> sendStopSequence()
            "dual" -> helper.sendSequence(
                LovespouseCommands.dualSequence(command.levelTip, command.levelBase), AppConfig.DUAL_STEP_MS
            )
            else -> helper.send(LovespouseCommands.sharedLevel(command.level))
        }
        updateStatus("Comando recebido: ${command.mode} ${command.levelTip}/${command.levelBase}")
    }

    private fun runLocalTest() {
        // Restarting a test cancels the previous stop, so LOCAL_TEST_DURATION_MS counts from the
        // latest start.
        mainHandler.removeCallbacks(localTestStop)
        bleHelper?.sendSequence(
            LovespouseCommands.dualSequence(AppConfig.LOCAL_TEST_LEVEL, AppConfig.LOCAL_TEST_LEVEL),
            AppConfig.DUAL_STEP_MS
        )
        updateStatus("Testando vibração local...")
        mainHandler.postDelayed(localTestStop, AppConfig.LOCAL_TEST_DURATION_MS)
    }

    private fun connectedText() = "Conectado à sala $roomCode"

    private fun updateStatus(text: String) {
        currentStatus = text
        // setPackage keeps the broadcast inside the app; receivers get the text and the broker
        // flag as they were at this moment.
        sendBroadcast(
            Intent(ACTION_STATUS).setPackage(packageName)
                .putExtra("status_text", text)
                .putExtra("is_connected", isBrokerConnected)
        )
        if (!isRunning) return
        // One pending update at a time, shown no sooner than NOTIFY_THROTTLE_MS after the last one.
        mainHandler.removeCallbacks(notifyStatus)
        // Example with a throttle of 1000 ms: after a notification at 5000, updates at 5300 and
        // 5500 land in one post at 6000 that shows the 5500 text.
        mainHandler.postAtTime(
            notifyStatus, maxOf(SystemClock.uptimeMillis(), lastNotifyAt + AppConfig.NOTIFY_THROTTLE_MS)
        )
    }

    private fun buildNotification(): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle("Receptor")
            .setContentText(currentStatus)
            .setOngoing(true)
            .build()

    companion object {
        const val ACTION_START = "com.pridetec.app.START"
        const val ACTION_STOP = "com.pridetec.app.STOP_SERVICE"
        const val ACTION_LOCAL_TEST = "com.pridetec.app.LOCAL_TEST"
        const val ACTION_LOCAL_STOP = "com.pridetec.app.LOCAL_STOP"
        const val ACTION_STATUS = "com.pridetec.app.STATUS_UPDATE"
        const val EXTRA_ROOM_CODE = "room_code"
        private const val CHANNEL_ID = "receptor"
        private const val NOTIFICATION_ID = 1

        // Written only by the service on the main thread and read from other components; @Volatile
        // makes the latest write visible to them.
        @Volatile var isRunning = false
            private set
        @Volatile var isBrokerConnected = false
            private set
        @Volatile var currentStatus = "Desconectado"
            private set
    }
}
