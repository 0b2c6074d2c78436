/*
 * Exercises MainActivity with Phone and no broker: the saved room code, code generation, each
 * reason Connect refuses, the local test and stop, and level clamping in LovespouseCommands. Each
 * test builds its activity through activity(), which keeps the controller so tearDown can destroy
 * it before Phone ends the service.
 */
package com.pridetec.app

import android.content.Context
import android.content.pm.PackageManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val phone = Phone()
    private var controller: ActivityController<MainActivity>? = null
    /**
     * Tests seed and read the room_code key here to check what the activity loads and saves.
     */
    private val prefs get() = phone.app.getSharedPreferences("pridetec_prefs", Context.MODE_PRIVATE)

    private fun activity() = Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }.get()
    private fun MainActivity.input() = findViewById<EditText>(R.id.roomCodeInput)
    private fun MainActivity.status() = findViewById<TextView>(R.id.statusText).text.toString()
    private fun MainActivity.click(id: Int) = findViewById<Button>(id).performClick()

    @After
    fun tearDown() {
        controller?.destroy()
        phone.close()
    }

    /** Awaits each packet on air in turn, moving the clock [stepMs] between them. */
    private fun assertOnAir(stepMs: Long, vararg commands: String) {
        // assertOnAir(220, a, b, c) awaits a, steps 220 ms, awaits b, steps again, then awaits c;
        // the clock never moves before the first packet.
        commands.forEachIndexed { index, command ->
            if (index > 0) phone.step(stepMs)
            phone.awaitOnAir(command)
        }
    }

    @Test
    fun opensWithLayoutAndSavedRoomCode() {
        prefs.edit().putString("room_code", "4821-lua").commit()
        val activity = activity()
        assertEquals("4821-lua", activity.input().text.toString())
        assertEquals(BleAdvertiseService.currentStatus, activity.status())
        assertTrue(activity.findViewById<Button>(R.id.connectBtn).isShown)
    }

    @Test
    fun generateFillsAndSavesRoomCode() {
        val activity = activity()
        activity.click(R.id.generateCodeBtn)
        val code = activity.input().text.toString()
        // The code must be four digits, a dash and one of ROOM_WORDS.
        assertTrue(code, Regex("\\d{4}-(${AppConfig.ROOM_WORDS.joinToString("|")})").matches(code))
        assertEquals(code, prefs.getString("room_code", null))
    }

    @Test
    fun connectRefusesWithoutPermissionsBluetoothOrCode() {
        val activity = activity()
        activity.input().setText("4821-lua")
        // With permissions denied, Connect requests them; the result is then fed back as all
        // denied, as when the user refuses.
        shadowOf(phone.app).denyPermissions(*Phone.PERMISSIONS)
        activity.click(R.id.connectBtn)
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        )
        assertEquals("Permissões de Bluetooth e notificação são necessárias", activity.status())

        shadowOf(phone.app).grantPermissions(*Phone.PERMISSIONS)
        shadowOf(phone.adapter).setEnabled(false)
        activity.click(R.id.connectBtn)
        assertEquals("Ative o Bluetooth do celular primeiro", activity.status())

        shadowOf(phone.adapter).setEnabled(true)
        // Whitespace alone counts as no code.
        activity.input().setText("   ")
        activity.click(R.id.connectBtn)
        assertEquals("Digite ou gere um código de sala", activity.status())
        // None of the three refused attempts started the service.
        assertNull(shadowOf(phone.app).nextStartedService)
    }

    @Test
    fun localTestAndStopPutTheToyCommandsOnAir() {
        val activity = activity()
        activity.click(R.id.testLocalBtn)
        assertEquals("Testando vibração local...", activity.status())
        // Tip then base at level 2, 320 ms apart; at 1100 ms the stop of every channel, 220 ms apart.
        assertOnAir(320, "D7846F", "A7031C")
        // The first assertOnAir already moved 320 ms, so 780 more reaches the 1100 ms stop.
        phone.step(1_100 - 320)
        // The stop order is SHARED, TIP, BASE, each at level 0.
        assertOnAir(220, "E5157D", "D5964C", "A5113F")
        assertEquals("Teste local concluído", activity.status())

        activity.click(R.id.stopLocalBtn)
        assertEquals("Parada enviada", activity.status())
        // The stop button sends the same three packets again without waiting for any timer.
        assertOnAir(220, "E5157D", "D5964C", "A5113F")
    }

    @Test
    fun levelsOutsideZeroToNineAreBroughtIntoRange() {
        val (tip, base) = LovespouseCommands.dualSequence(12, -3)
        // 12 clamps to TIP[9] and -3 to BASE[0].
        assertEquals(Phone.PREFIX + "DC57D1", tip.toHex())
        assertEquals(Phone.PREFIX + "A5113F", base.toHex())
        // One past the top also clamps, to SHARED[9].
        assertEquals(Phone.PREFIX + "ECD4E0", LovespouseCommands.sharedLevel(10).toHex())
    }
}
