package com.pridetec.app

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.util.Log

/**
 * Envia comandos BLE como advertisements durante uma janela curta.
 *
 * Todas as operações do Advertiser ficam serializadas em uma única thread dedicada,
 * evitando corrida entre start/stop. A classe rastreia o conteúdo atualmente anunciado:
 * repetir o mesmo conteúdo com um anúncio ativo apenas prolonga a janela; conteúdo
 * diferente para o anúncio atual e inicia um novo.
 */
class BleAdvertiseHelper(context: Context) {

    private val adapter: BluetoothAdapter? =
        context.applicationContext.getSystemService(BluetoothManager::class.java)?.adapter
    private val settings: AdvertiseSettings = AdvertiseSettings.Builder()
        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
        .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
        .setConnectable(false)
        .build()

    /* Anúncio ativo e o conteúdo anunciado. */
    private var activeCallback: AdvertiseCallback? = null
    private var activeBytes: ByteArray? = null

    /* Contador de pedidos para ignorar eventos agendados por pedidos anteriores. */
    private var generation = 0

    /**
     * All fields below are read and written only on this thread, so they need no locking.
     */
    private val handlerThread = HandlerThread("BleAdvertiseThread").also { it.start() }
    private val handler = Handler(handlerThread.looper)

    /**
     * Re-read on every use because the adapter returns no advertiser while Bluetooth is off.
     */
    private val advertiser: BluetoothLeAdvertiser?
        get() = adapter?.bluetoothLeAdvertiser

    fun isBluetoothOn(): Boolean = adapter?.isEnabled == true

    /** Anuncia uma frequência única pela duração configurada. */
    fun send(bytes: ByteArray, durationMs: Long = AppConfig.COMMAND_ADVERTISE_MS) {
        handler.post { sendInternal(bytes, durationMs) }
    }

    /** Anuncia frequências em sequência com uma pausa entre elas. */
    fun sendSequence(codes: List<ByteArray>, stepMs: Long) {
        handler.post { sendSequenceInternal(codes, stepMs) }
    }

    /** Cancela um anúncio BLE ainda em curso. */
    fun stop() {
        handler.post {
            // Drops pending delayed stops and sequence steps; the generation bump makes any
            // already-captured gen stale.
            handler.removeCallbacksAndMessages(null)
            generation++
            stopActive()
        }
    }

    /** Libera a thread interna; a instância não será reutilizada. */
    fun shutdown() {
        handler.post {
            handler.removeCallbacksAndMessages(null)
            generation++
            stopActive()
            // Posts made after this are dropped by the quitting looper.
            handlerThread.quitSafely()
        }
    }

    private fun sendInternal(bytes: ByteArray, durationMs: Long) {
        handler.removeCallbacksAndMessages(null)
        generation++
        val gen = generation

        /*
         * Mesmo conteúdo: a publicidade já está ativa, não precisa trocar nada.
         * Conteúdo diferente ou nada anunciando: inicia um novo anúncio.
         */
        var started = true
        // Same bytes already on air: the advertisement is kept and only the delayed stop is
        // rescheduled.
        if (!(activeCallback != null && activeBytes?.contentEquals(bytes) == true)) {
            started = startAdvertising(bytes)
        }
        // A failed start schedules no stop, since nothing is advertising.
        if (!started) return

        /* A verificação de geração garante que apenas o pedido mais recente pare o BLE. */
        handler.postDelayed({ if (gen == generation) stopActive() }, durationMs)
    }

    private fun sendSequenceInternal(codes: List<ByteArray>, stepMs: Long) {
        handler.removeCallbacksAndMessages(null)
        generation++
        val gen = generation
        sequenceStep(codes, 0, gen, stepMs)
    }

    private fun sequenceStep(codes: List<ByteArray>, index: Int, gen: Int, stepMs: Long) {
        // A newer send, sequence or stop has superseded this chain.
        if (gen != generation) return
        if (index >= codes.size) {
            stopActive()
            return
        }
        // A failed step ends the sequence. Example: 3 codes with stepMs 320 start at 0, 320 and
        // 640 ms and stop at 960 ms.
        if (!startAdvertising(codes[index])) return
        /* Próximo passo ou término após o intervalo configurado. */
        handler.postDelayed({ sequenceStep(codes, index + 1, gen, stepMs) }, stepMs)
    }

    /*
     * Para o anúncio atual e publica um novo advertisement.
     * advertiser inexistente (Bluetooth desligado ou sem suporte BLE) retorna
     * false; activeCallback/activeBytes identificam o pacote atualmente ativo.
     */
    private fun startAdvertising(bytes: ByteArray): Boolean {
        val advertiser = this.advertiser ?: run {
            Log.e(TAG, "BLE advertiser indisponível (Bluetooth desligado ou sem suporte)")
            return false
        }

        // Only one advertisement is kept at a time.
        stopActive()

        val data = AdvertiseData.Builder()
            .addManufacturerData(0xFF, bytes)
            .build()

        val callback = createCallback()
        return try {
            advertiser.startAdvertising(settings, data, callback)
            // Recorded once the call returns; a later asynchronous failure clears it in
            // onStartFailure.
            activeCallback = callback
            activeBytes = bytes
            true
        } catch (error: SecurityException) {
            Log.e(TAG, "Permissão de Bluetooth ausente", error)
            false
        } catch (error: IllegalStateException) {
            Log.e(TAG, "Bluetooth não está pronto", error)
            false
        }
    }

    private fun createCallback(): AdvertiseCallback = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            Log.e(TAG, "Falha ao anunciar: $errorCode")
            val failed = this
            // The failure arrives off the handler thread; the identity check keeps a late failure
            // of an older callback from clearing a newer one.
            handler.post {
                if (activeCallback === failed) {
                    activeCallback = null
                    activeBytes = null
                }
            }
        }
    }

    /* Interrompe o advertisement ativo usando o callback que o iniciou. */
    private fun stopActive() {
        val callback = activeCallback ?: return
        try {
            advertiser?.stopAdvertising(callback)
        } catch (ignored: SecurityException) {
        } catch (ignored: IllegalStateException) {
        }
        // Cleared even if stopAdvertising threw.
        activeCallback = null
        activeBytes = null
    }

    private companion object {
        const val TAG = "BleAdvertise"
    }
}
