/*
 * Builds the toy's advertisement payloads: every public function goes through packet, which picks
 * a table entry by level, and the sequence builders return packets in the order the service puts
 * them on air, one step apart.
 */
package com.pridetec.app

/**
 * Pacotes BLE do brinquedo de dois motores: prefixo de 8 bytes seguido de um comando de 3 bytes.
 * Cada canal tem uma tabela de comandos indexada pelo nível 0..9, em que o nível 0 para o canal.
 */
object LovespouseCommands {
    private val PREFIX = byteArrayOf(0x6D, 0xB6.toByte(), 0x43, 0xCE.toByte(), 0x97.toByte(), 0xFE.toByte(), 0x42, 0x7C)

    /* Canal compartilhado (os dois motores). */
    private val SHARED = intArrayOf(
        0xE5157D, 0xE49C6C, 0xE7075E, 0xE68E4F, 0xE1313B, 0xE0B82A, 0xE32318, 0xE2AA09, 0xED5DF1, 0xECD4E0
    )

    /* Motor 1, a ponta (level1). */
    private val TIP = intArrayOf(
        0xD5964C, 0xD41F5D, 0xD7846F, 0xD60D7E, 0xD1B20A, 0xD03B1B, 0xD3A029, 0xD22938, 0xDDDEC0, 0xDC57D1
    )

    /* Motor 2, a base (level2). */
    private val BASE = intArrayOf(
        0xA5113F, 0xA4982E, 0xA7031C, 0xA68A0D, 0xA13579, 0xA0BC68, 0xA3275A, 0xA2AE4B, 0xAD59B3, 0xACD0A2
    )

    /** Ponta e depois base, um pacote por passo da sequência. */
    fun dualSequence(levelTip: Int, levelBase: Int): List<ByteArray> =
        listOf(packet(TIP, levelTip), packet(BASE, levelBase))

    /** Parada do canal compartilhado, da ponta e da base, seguida de [next] quando dado. */
    fun stopAllSequence(next: ByteArray?): List<ByteArray> =
        listOfNotNull(packet(SHARED, 0), packet(TIP, 0), packet(BASE, 0), next)

    /** Um nível para os dois motores pelo canal compartilhado. */
    fun sharedLevel(level: Int): ByteArray = packet(SHARED, level)

    private fun packet(table: IntArray, level: Int): ByteArray {
        // Out-of-range levels are clamped, never rejected: 12 becomes 9 and -3 becomes 0.
        val command = table[level.coerceIn(0, 9)]
        // Keeps the entry's low three bytes, high first: TIP[3], 0xD60D7E, becomes D6 0D 7E after
        // the 8-byte prefix, 11 bytes in all.
        return PREFIX + byteArrayOf((command shr 16).toByte(), (command shr 8).toByte(), command.toByte())
    }
}
