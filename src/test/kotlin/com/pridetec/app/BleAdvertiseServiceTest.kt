/*
 * Runs the receiver against a real broker: setUp starts mosquitto on a free loopback port, puts
 * its URI in the pridetec.broker property and connects a peer client that plays the room's other
 * side. The peer publishes to the cmd topic and collects the JSON from the status topic, while
 * Phone moves the main looper and hosts the service. tearDown takes everything down in reverse
 * order.
 */
package com.pridetec.app

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Connect, relay and disconnect through a real MQTT broker on loopback, Debian's mosquitto. */
@RunWith(RobolectricTestRunner::class)
class BleAdvertiseServiceTest {
    private val room = "4821-lua"
    private lateinit var broker: Process
    private lateinit var peer: MqttClient
    private val statuses = CopyOnWriteArrayList<JSONObject>()
    private val phone = Phone()
    private lateinit var controller: ActivityController<MainActivity>

    private fun MainActivity.status() = findViewById<TextView>(R.id.statusText).text.toString()

    @Before
    fun setUp() {
        // Binding port 0 lets the OS pick a free port; the socket is closed again so mosquitto can
        // bind it.
        val port = ServerSocket(0).use { it.localPort }
        broker = ProcessBuilder("mosquitto", "-p", port.toString())
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start()
        val uri = "tcp://127.0.0.1:$port"
        System.setProperty("pridetec.broker", uri)
        peer = MqttClient(uri, "peer", MemoryPersistence())
        // The process starts before the broker listens, so the peer retries until a connect
        // succeeds.
        phone.await("broker") { runCatching { peer.connect() }.isSuccess }
    }

    @After
    fun tearDown() {
        // The activity and service go first, while the broker still runs, then the peer and the
        // broker process.
        controller.destroy()
        phone.close()
        peer.disconnectForcibly(500, 500)
        peer.close()
        broker.destroy()
        broker.waitFor()
        System.clearProperty("pridetec.broker")
    }

    /** Types the room code, clicks Connect and waits for the screen to show the room joined. */
    private fun connect(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<EditText>(R.id.roomCodeInput).setText(room)
        activity.findViewById<Button>(R.id.connectBtn).performClick()
        phone.await("connected") { activity.status() == "Conectado à sala $room" }
        // Subscribed only after the room is joined, so the first status seen is the one already
        // held on the topic.
        peer.subscribe("pridetec/$room/status") { _, message -> statuses.add(JSONObject(message.toString())) }
        return activity
    }

    /**
     * QoS 1 and not retained, unlike the command published before joining in the retained-command
     * test.
     */
    private fun publish(command: String) = peer.publish("pridetec/$room/cmd", command.toByteArray(), 1, false)

    @Test
    fun connectJoinsTheRoomAndPublishesOnlineStatus() {
        connect()
        phone.await("retained status") { statuses.isNotEmpty() }
        assertEquals(true, statuses[0].getBoolean("online"))
        assertEquals("Conectado à sala $room", statuses[0].getString("text"))

        // Moving the clock one heartbeat interval fires the reposted heartbeat, which gives the
        // second status.
        phone.step(AppConfig.HEARTBEAT_INTERVAL_MS)
        phone.await("heartbeat") { statuses.size == 2 }
        val notification = shadowOf(phone.app.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertEquals("Conectado à sala $room", notification.extras.getCharSequence(Notification.EXTRA_TEXT))
    }

    @Test
    fun commandsFromTheRoomGoOnAir() {
        val activity = connect()
        publish("""{"mode":"dual","level1":3,"level2":1}""")
        // level1 3 picks TIP[3]; after one DUAL_STEP_MS, level2 1 picks BASE[1].
        phone.awaitOnAir("D60D7E")
        phone.step(AppConfig.DUAL_STEP_MS)
        phone.awaitOnAir("A4982E")

        publish("""{"mode":"pulse","level":4}""")
        // level 4 on the shared channel is SHARED[4]; the status reads 4/4 because both per-motor
        // levels follow level.
        phone.awaitOnAir("E1313B")
        assertEquals("Comando recebido: pulse 4/4", activity.status())
    }

    @Test
    fun retainedUnnamedAndBluetoothOffCommandsStayOffAir() {
        val relayed = CopyOnWriteArrayList<String>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                intent.getStringExtra("status_text")!!.takeIf { it.startsWith("Comando") }?.let(relayed::add)
            }
        }
        // Registered before connecting so every relayed-command status is caught; only texts
        // starting with Comando are kept.
        phone.app.registerReceiver(receiver, IntentFilter(BleAdvertiseService.ACTION_STATUS), Context.RECEIVER_NOT_EXPORTED)
        // Retained and published before the room is joined, so it reaches the receiver on
        // subscribing; it must still stay off air.
        peer.publish("pridetec/$room/cmd", """{"mode":"pulse","level":9}""".toByteArray(), 1, true)
        val activity = connect()
        // Has no mode field and is expected to be dropped, not sent as a shared level.
        publish("""{"level":8}""")
        // A per-motor level falls back to level where it is missing.
        publish("""{"mode":"dual","level":3,"level2":5}""")
        phone.awaitOnAir("D60D7E")
        phone.step(AppConfig.DUAL_STEP_MS)
        phone.awaitOnAir("A0BC68")
        // Exactly one relay shows that both the retained command and the unnamed command stayed
        // off air.
        assertEquals(listOf("Comando recebido: dual 3/5"), relayed)

        shadowOf(phone.adapter).setEnabled(false)
        publish("""{"mode":"pulse","level":2}""")
        phone.await("Bluetooth off status") { activity.status() == "Bluetooth desligado: comando ignorado" }
        shadowOf(phone.adapter).setEnabled(true)
        // The ignored pulse left the air unchanged: the last advertisement is still the dual
        // command's base packet.
        assertEquals(Phone.PREFIX + "A0BC68", phone.lastAdvertised())
    }

    @Test
    fun disconnectPublishesOfflineAndStopsTheService() {
        val activity = connect()
        activity.findViewById<Button>(R.id.disconnectBtn).performClick()
        phone.await("offline status") { statuses.any { !it.getBoolean("online") } }
        assertEquals("Receptor desconectado", statuses.last().getString("text"))
        phone.awaitOnAir("E5157D")
        // Three stop packets take 3 × STOP_STEP_MS, after which the delayed stopSelf fires and
        // Phone.step destroys the service.
        phone.step(3 * AppConfig.STOP_STEP_MS)
        assertNull(phone.service)
        assertFalse(BleAdvertiseService.isRunning)
        assertEquals("Serviço desconectado", activity.status())
        assertFalse(activity.findViewById<Button>(R.id.disconnectBtn).isEnabled)
    }
}
