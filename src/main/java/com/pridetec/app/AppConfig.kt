package com.pridetec.app

/**
 * Values here are shared by the BLE and MQTT code; changing timing constants changes how long each
 * command stays on air.
 */
object AppConfig {
    const val PROTOCOL_VERSION = 3

    const val LOCAL_TEST_DURATION_MS = 1_100L
    const val LOCAL_TEST_LEVEL = 2

    /*
     * Brokers MQTT públicos, em ordem de tentativa: TLS primeiro, TCP depois. A propriedade de
     * sistema pridetec.broker (URIs separadas por vírgula) aponta o app para outro broker.
     */
    val BROKER_URIS: Array<String>
        get() = System.getProperty("pridetec.broker")?.split(",")?.toTypedArray() ?: arrayOf(
            "ssl://broker.hivemq.com:8883",
            "tcp://broker.hivemq.com:1883"
        )
    const val TOPIC_PREFIX = "pridetec"

    const val PREFS_NAME = "pridetec_prefs"
    const val PREF_ROOM_CODE = "room_code"

    /**
     * Default window for send; repeating the same bytes within it extends the window instead of
     * restarting the advertisement.
     */
    const val COMMAND_ADVERTISE_MS = 950L
    const val HEARTBEAT_INTERVAL_MS = 5_000L

    const val NOTIFY_THROTTLE_MS = 1_000L
    const val CONNECT_TIMEOUT_SEC = 15
    const val KEEPALIVE_SEC = 30

    const val MAX_INFLIGHT = 100

    const val DUAL_STEP_MS = 320L

    const val DISCONNECT_TIMEOUT_MS = 500L

    const val STOP_STEP_MS = 220L

    val ROOM_WORDS = listOf(
        "morango", "canela", "jasmim", "veludo", "ameixa", "cereja",
        "lavanda", "baunilha", "pimenta", "orvalho", "lua", "brasa"
    )
}
