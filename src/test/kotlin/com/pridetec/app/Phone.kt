/*
 * Plays the phone's system side: step advances the main looper, then starts the service for each
 * intent the app sent and destroys it once it stops itself. await and awaitOnAir poll step until a
 * condition holds. The single service controller persists across steps, so later intents reach the
 * same instance.
 */
package com.pridetec.app

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.os.Looper
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The phone's part under Robolectric: Bluetooth on, the permissions granted, the service host that
 * runs the services the app starts, and the main looper's clock.
 */
class Phone {
    val app: Application = RuntimeEnvironment.getApplication()
    val adapter: BluetoothAdapter = app.getSystemService(BluetoothManager::class.java).adapter
    var service: ServiceController<BleAdvertiseService>? = null
        private set

    init {
        shadowOf(app).grantPermissions(*PERMISSIONS)
        shadowOf(adapter).setEnabled(true)
    }

    /** Manufacturer data of the last advertisement put on air, in hex. */
    fun lastAdvertised(): String? =
        shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData?.manufacturerSpecificData?.get(0xFF)?.toHex()

    /** Steps until the toy command [command] (hex, after the packet prefix) is the last one put on air. */
    fun awaitOnAir(command: String) = await("$PREFIX$command on air") { lastAdvertised() == PREFIX + command }

    /** Runs the main looper [ms] ahead, then hands each started service its intent and ends a stopped one. */
    fun step(ms: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            // Created once and reused, so later intents reach the running instance, as on a
            // device.
            val controller = service ?: Robolectric.buildService(BleAdvertiseService::class.java).create()
            service = controller.withIntent(intent).startCommand(0, 0)
        }
        // stopSelf only marks the service; destroying it here runs onDestroy as the system would.
        service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let {
            it.destroy()
            service = null
        }
    }

    /** Steps without moving the clock until [condition] holds, for at most about ten seconds. */
    fun await(what: String, condition: () -> Boolean) {
        // 1000 polls with 10 ms sleeps give about ten seconds; step() with no argument runs only
        // the tasks already due.
        repeat(1_000) {
            step()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    fun close() {
        service?.destroy()
        service = null
    }

    companion object {
        const val PREFIX = "6DB643CE97FE427C"
        val PERMISSIONS = arrayOf(
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.POST_NOTIFICATIONS
        )
    }
}

/**
 * Two uppercase digits per byte, read as unsigned: 0xD1.toByte() formats as D1.
 */
fun ByteArray.toHex(): String = joinToString("") { "%02X".format(it) }
