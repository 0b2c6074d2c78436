/*
 * Hosts the one screen where the user picks a room code and either passes it to the foreground
 * advertising service or drives a local advertising helper directly. Button taps go through
 * withPermissions, which runs the action at once or keeps it in pendingAction until the permission
 * dialog returns. While the service runs, local test and stop requests are forwarded to it as
 * intent actions. Otherwise a lazily created helper sends the sequences itself, and a delayed
 * runnable ends the local test. Status arrives through a broadcast receiver, live only between
 * onStart and onStop, and from the service's static fields, which are read on every onStart.
 */
package com.pridetec.app

import android.Manifest
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.security.SecureRandom
import kotlin.random.asKotlinRandom

class MainActivity : AppCompatActivity() {
    private lateinit var roomCodeInput: EditText
    private lateinit var generateCodeBtn: Button
    private lateinit var statusText: TextView
    private lateinit var connectBtn: Button
    private lateinit var disconnectBtn: Button
    private lateinit var testLocalBtn: Button
    private lateinit var stopLocalBtn: Button

    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Backs generateRoomCode; the SecureRandom is wrapped so Kotlin's nextInt(from, until) and
     * List.random can use it.
     */
    private val codeRandom = SecureRandom().asKotlinRandom()
    private var localBleHelper: BleAdvertiseHelper? = null
    /**
     * Holds at most one deferred action; a second permission request made before the first result
     * arrives overwrites it.
     */
    private var pendingAction: (() -> Unit)? = null

    /**
     * Ends a local test by sending the stop-all sequence. It is scheduled by runLocalTest and
     * cancelled by every path that starts, stops or restarts, so it cannot fire after the service
     * has taken over.
     */
    private val localTestStopRunnable = Runnable {
        localBleHelper?.sendSequence(LovespouseCommands.stopAllSequence(null), AppConfig.STOP_STEP_MS)
        statusText.text = "Teste local concluído"
    }

    /**
     * Below API 31 the list is empty, so hasAllPermissions is true and withPermissions never
     * launches the dialog.
     */
    private val requiredPermissions: Array<String> = buildList {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            add(Manifest.permission.BLUETOOTH_ADVERTISE)
            add(Manifest.permission.BLUETOOTH_CONNECT)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(Manifest.permission.POST_NOTIFICATIONS)
        }
    }.toTypedArray()

    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            val action = pendingAction
            // Cleared before the check so a denied request does not leave a stale action to run on
            // a later grant.
            pendingAction = null
            // Every requested permission must be granted; one denial drops the action and only
            // shows the message.
            if (results.values.all { it }) {
                action?.invoke()
            } else {
                statusText.text = "Permissões de Bluetooth e notificação são necessárias"
            }
        }

    private val statusReceiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(context: android.content.Context?, intent: Intent?) {
            // Broadcasts without a status_text extra are ignored entirely, including their
            // is_connected flag.
            val statusMsg = intent?.getStringExtra("status_text") ?: return
            val connected = intent.getBooleanExtra("is_connected", false)
            renderStatus(statusMsg, connected)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        roomCodeInput = findViewById(R.id.roomCodeInput)
        generateCodeBtn = findViewById(R.id.generateCodeBtn)
        statusText = findViewById(R.id.statusText)
        connectBtn = findViewById(R.id.connectBtn)
        disconnectBtn = findViewById(R.id.disconnectBtn)
        testLocalBtn = findViewById(R.id.testLocalBtn)
        stopLocalBtn = findViewById(R.id.stopLocalBtn)

        // Restore saved code
        val prefs = getSharedPreferences("pridetec_prefs", MODE_PRIVATE)
        val savedCode = prefs.getString("room_code", null)
        if (!savedCode.isNullOrBlank()) {
            roomCodeInput.setText(savedCode)
        }

        generateCodeBtn.setOnClickListener {
            val code = generateRoomCode()
            roomCodeInput.setText(code)
            saveRoomCode(code)
        }

        connectBtn.setOnClickListener {
            withPermissions { startReceiverService() }
        }

        disconnectBtn.setOnClickListener {
            stopReceiverService()
        }

        testLocalBtn.setOnClickListener {
            withPermissions { runLocalTest() }
        }

        stopLocalBtn.setOnClickListener {
            withPermissions { runLocalStop() }
        }
    }

    override fun onStart() {
        super.onStart()

        val filter = IntentFilter("com.pridetec.app.STATUS_UPDATE")
        // Not exported, so only broadcasts from this app reach statusReceiver.
        ContextCompat.registerReceiver(
            this,
            statusReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // Sync button states with actual service state
        renderStatus(BleAdvertiseService.currentStatus, BleAdvertiseService.isBrokerConnected)
    }

    override fun onStop() {
        super.onStop()
        // Paired with the registration in onStart; updates sent while stopped are missed, which is
        // why onStart re-reads the service state.
        unregisterReceiver(statusReceiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Null drops every pending callback, including localTestStopRunnable, before the helper is
        // shut down.
        uiHandler.removeCallbacksAndMessages(null)
        localBleHelper?.shutdown()
        localBleHelper = null
    }

    /**
     * The connected flag only picks the text color; the disconnect button follows
     * BleAdvertiseService.isRunning, so it can be enabled while the broker is not connected.
     */
    private fun renderStatus(text: String, connected: Boolean) {
        statusText.text = text
        statusText.setTextColor(
            if (connected) {
                0xFF8FBF8A.toInt()
            } else {
                0xFFA6AD9F.toInt()
            }
        )
        disconnectBtn.isEnabled = BleAdvertiseService.isRunning
        disconnectBtn.alpha = if (BleAdvertiseService.isRunning) 1f else 0.45f
    }

    private fun generateRoomCode(): String {
        // The upper bound is exclusive, so the number runs from 1000 through 9998, giving codes
        // such as 4821-<word>.
        val number = codeRandom.nextInt(1000, 9999)
        val word = AppConfig.ROOM_WORDS.random(codeRandom)
        return "$number-$word"
    }

    private fun saveRoomCode(code: String) {
        getSharedPreferences("pridetec_prefs", MODE_PRIVATE).edit()
            .putString("room_code", code)
            .apply()
    }

    /**
     * Runs the action synchronously when all permissions are already granted; otherwise it runs
     * later from permissionLauncher's callback, or not at all.
     */
    private fun withPermissions(action: () -> Unit) {
        if (hasAllPermissions()) {
            action()
        } else {
            pendingAction = action
            permissionLauncher.launch(requiredPermissions)
        }
    }

    private fun hasAllPermissions(): Boolean =
        requiredPermissions.all {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }

    /**
     * Creates the helper on first use and keeps it until onDestroy; ensureBluetoothEnabled creates
     * it as a side effect.
     */
    private fun getOrCreateLocalHelper(): BleAdvertiseHelper =
        localBleHelper ?: BleAdvertiseHelper(this).also { localBleHelper = it }

    private fun ensureBluetoothEnabled(): Boolean {
        val helper = getOrCreateLocalHelper()
        if (!helper.isBluetoothOn()) {
            renderStatus("Ative o Bluetooth do celular primeiro", false)
            return false
        }
        return true
    }

    private fun startReceiverService() {
        // Bluetooth is checked before the code, so with both missing only the Bluetooth message
        // appears.
        if (!ensureBluetoothEnabled()) return

        val code = roomCodeInput.text.toString().trim()
        if (code.isEmpty()) {
            renderStatus("Digite ou gere um código de sala", false)
            return
        }

        // Only a non-blank, trimmed code is saved, so a typed code survives restarts just as a
        // generated one does.
        saveRoomCode(code)
        // Cancels a pending local stop and halts the local helper so neither keeps running
        // alongside the service.
        uiHandler.removeCallbacks(localTestStopRunnable)
        localBleHelper?.stop()

        val intent = Intent(this, BleAdvertiseService::class.java).apply {
            action = "com.pridetec.app.START"
            putExtra("room_code", code)
        }
        // The status stays "not connected" until the service broadcasts its own update.
        ContextCompat.startForegroundService(this, intent)
        renderStatus("Iniciando serviço em segundo plano...", false)
    }

    private fun stopReceiverService() {
        uiHandler.removeCallbacks(localTestStopRunnable)
        // A running service is told to stop itself and reports back by broadcast; without it, only
        // an existing local helper is sent the stop-all sequence, and none is created.
        if (BleAdvertiseService.isRunning) {
            startService(
                Intent(this, BleAdvertiseService::class.java)
                    .setAction("com.pridetec.app.STOP_SERVICE")
            )
        } else {
            localBleHelper?.sendSequence(LovespouseCommands.stopAllSequence(null), AppConfig.STOP_STEP_MS)
            renderStatus("Serviço desconectado", false)
        }
    }

    private fun runLocalTest() {
        if (!ensureBluetoothEnabled()) return
        // While the service runs, the test is delegated to it and no local stop timer is
        // scheduled.
        if (BleAdvertiseService.isRunning) {
            startService(
                Intent(this, BleAdvertiseService::class.java)
                    .setAction("com.pridetec.app.LOCAL_TEST")
            )
            statusText.text = "Testando vibração local..."
        } else {
            // Removing the earlier callback means repeated taps restart the LOCAL_TEST_DURATION_MS
            // countdown instead of stacking stops.
            uiHandler.removeCallbacks(localTestStopRunnable)
            getOrCreateLocalHelper().sendSequence(
                LovespouseCommands.dualSequence(AppConfig.LOCAL_TEST_LEVEL, AppConfig.LOCAL_TEST_LEVEL),
                AppConfig.DUAL_STEP_MS
            )
            statusText.text = "Testando vibração local..."
            uiHandler.postDelayed(localTestStopRunnable, AppConfig.LOCAL_TEST_DURATION_MS)
        }
    }

    private fun runLocalStop() {
        if (!ensureBluetoothEnabled()) return
        if (BleAdvertiseService.isRunning) {
            startService(
                Intent(this, BleAdvertiseService::class.java)
                    .setAction("com.pridetec.app.LOCAL_STOP")
            )
        } else {
            // Also cancels the scheduled stop so it does not resend the sequence or overwrite the
            // status later.
            uiHandler.removeCallbacks(localTestStopRunnable)
            getOrCreateLocalHelper().sendSequence(LovespouseCommands.stopAllSequence(null), AppConfig.STOP_STEP_MS)
        }
        // Set on both branches, whether or not the service actually handled the request.
        statusText.text = "Parada enviada"
    }
}
