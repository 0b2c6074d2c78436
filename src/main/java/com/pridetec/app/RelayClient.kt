/*
 * Keeps one room's receiver linked to an MQTT broker: it subscribes to the room's command topic,
 * turns each JSON payload into a RelayCommand for onCommand, and publishes retained JSON status
 * messages on the status topic. Connecting, status publishes, the subscribe after each connect and
 * teardown are queued in order on one single-thread executor. Message and connection-loss
 * callbacks run on the MQTT library's own threads, so client and closing are volatile. After
 * disconnect the executor is shut down, so any later call is silently dropped.
 */
package com.pridetec.app

import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONException
import org.json.JSONObject

/**
 * Cliente MQTT do receptor.
 *
 *  - comando: `{ mode, level }`, com `level1`/`level2` opcionais por motor
 *  - status: `{ text, online, proto, ts }`
 */
class RelayClient(
    roomCode: String,
    private val onCommand: (RelayCommand) -> Unit,
    private val onStateChange: (connected: Boolean) -> Unit
) {

    private val cmdTopic: String = "pridetec/$roomCode/cmd"
    private val statusTopic: String = "pridetec/$roomCode/status"

    /**
     * A single thread means closing and replacing the client never interleaves with a publish or
     * with teardown.
     */
    private val executor = Executors.newSingleThreadExecutor()
    @Volatile private var client: MqttClient? = null
    /**
     * Once set it stays true and suppresses new connects and onStateChange reports.
     */
    @Volatile private var closing = false

    fun connect() {
        runOnExecutor {
            if (closing) return@runOnExecutor
            try {
                // Calling connect again drops the previous client first; callbacks still arriving
                // from it are ignored by the client != mqtt check.
                closeClient()
                // The timestamp in the client ID makes each connection's ID distinct; buildOptions
                // supplies the full list of broker URIs.
                val mqtt = MqttClient(AppConfig.BROKER_URIS.first(),
                    "receptor-${System.currentTimeMillis()}", MemoryPersistence())
                client = mqtt
                mqtt.setCallback(Callback(mqtt))
                mqtt.connect(buildOptions())
            } catch (e: MqttException) {
                Log.e(TAG, "Falha ao conectar no broker", e)
                if (!closing) onStateChange(false)
            }
        }
    }

    fun sendStatus(text: String) = runOnExecutor { publishStatus(text, true) }

    val isConnected: Boolean get() = client?.isConnected == true

    fun disconnect() {
        if (closing) return
        closing = true
        runOnExecutor {
            // Sent before closing because a clean disconnect does not fire the will, so
            // subscribers would otherwise keep the retained online status.
            publishStatus("Receptor desconectado", false)
            closeClient()
            // From here on runOnExecutor swallows the rejection, so queued-after calls become
            // no-ops.
            executor.shutdown()
        }
    }

    private fun buildOptions() = MqttConnectOptions().apply {
        serverURIs = AppConfig.BROKER_URIS
        isAutomaticReconnect = true
        // A clean session discards subscriptions, which is why connectComplete subscribes again
        // after every automatic reconnect.
        isCleanSession = true
        connectionTimeout = AppConfig.CONNECT_TIMEOUT_SEC
        keepAliveInterval = AppConfig.KEEPALIVE_SEC
        maxInflight = AppConfig.MAX_INFLIGHT
        // On unexpected loss the broker publishes this retained offline status in place of the
        // last online one.
        setWill(statusTopic, statusPayload("Receptor offline", false), STATUS_QOS, true)
    }

    private fun statusPayload(text: String, online: Boolean): ByteArray =
        JSONObject()
            .put("text", text)
            .put("online", online)
            .put("proto", AppConfig.PROTOCOL_VERSION)
            .put("ts", System.currentTimeMillis())
            .toString()
            .toByteArray(Charsets.UTF_8)

    private fun publishStatus(text: String, online: Boolean) {
        val mqtt = client ?: return
        // Status sent while disconnected is dropped, not queued.
        if (!mqtt.isConnected) return
        try {
            mqtt.publish(statusTopic, MqttMessage(statusPayload(text, online)).apply {
                qos = STATUS_QOS
                isRetained = true
            })
        } catch (e: MqttException) {
            Log.e(TAG, "Falha ao enviar status", e)
        }
    }

    private fun parseCommand(payload: String): RelayCommand? = try {
        val json = JSONObject(payload)
        // For {"mode":"a","level":3,"level2":5}, level and levelTip are 3 and levelBase is 5; a
        // missing level gives 0, and a missing mode throws and yields null.
        val level = json.optInt("level", 0)
        RelayCommand(
            mode = json.getString("mode"),
            level = level,
            levelTip = json.optInt("level1", level),
            levelBase = json.optInt("level2", level)
        )
    } catch (exception: JSONException) {
        Log.w(TAG, "Mensagem inválida ignorada: $payload")
        null
    }

    private fun closeClient() {
        val mqtt = client ?: return
        client = null
        // Errors are ignored so close still runs and the old client is released.
        try { if (mqtt.isConnected) mqtt.disconnectForcibly(AppConfig.DISCONNECT_TIMEOUT_MS, AppConfig.DISCONNECT_TIMEOUT_MS) } catch (_: MqttException) {}
        try { mqtt.close() } catch (_: MqttException) {}
    }

    private fun runOnExecutor(block: () -> Unit) {
        try { executor.execute(block) } catch (_: RejectedExecutionException) {}
    }

    private inner class Callback(private val mqtt: MqttClient) : MqttCallbackExtended {
        override fun connectComplete(reconnect: Boolean, serverURI: String?) {
            runOnExecutor {
                // Skips callbacks from a replaced client or arriving after disconnect.
                if (closing || client != mqtt) return@runOnExecutor
                try {
                    mqtt.subscribe(cmdTopic, CMD_QOS)
                    Log.i(TAG, "${if (reconnect) "Reconectado" else "Conectado"} via $serverURI")
                    onStateChange(true)
                } catch (e: MqttException) {
                    Log.e(TAG, "Falha ao inscrever no tópico", e)
                }
            }
        }
        override fun connectionLost(cause: Throwable?) {
            Log.w(TAG, "Conexão perdida, reconectando automaticamente", cause)
            if (!closing) onStateChange(false)
        }
        override fun messageArrived(topic: String?, message: MqttMessage?) {
            // Retained messages are skipped so a stale command left on the topic is not replayed
            // on subscribe.
            if (message == null || message.isRetained) return
            parseCommand(message.toString())?.let(onCommand)
        }
        override fun deliveryComplete(token: IMqttDeliveryToken?) = Unit
    }

    private companion object {
        const val TAG = "RelayClient"
        const val CMD_QOS = 1
        const val STATUS_QOS = 0
    }
}
