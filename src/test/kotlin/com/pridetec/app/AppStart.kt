/*
 * Acts as a manual harness rather than an assertion test: it never checks what it sees, it only
 * prints it, while Phone supplies Bluetooth, the permissions and the service host behind the
 * activity.
 */
package com.pridetec.app

import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app on Robolectric as a phone would, outside the default test run:
 * mvn test -Dtest=AppStart -Droom=4821-lua -Dclicks=connectBtn,testLocalBtn -Dseconds=30
 * Types -Droom into the field, clicks the buttons of -Dclicks in order, a second apart, runs the
 * main looper in real time for -Dseconds, and prints each status shown and each advertisement put on air.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val phone = Phone()
    private var shown = ""
    /**
     * Compared by reference, so a new advertisement is printed even when its payload repeats the
     * last one.
     */
    private var onAir: Any? = null

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val status = activity.findViewById<TextView>(R.id.statusText)
        System.getProperty("room")?.let { activity.findViewById<EditText>(R.id.roomCodeInput).setText(it) }
        for (name in System.getProperty("clicks", "").split(",").filter { it.isNotBlank() }) {
            println("click: $name")
            // Looks up the id by reflection on R.id, so each name must match an id field exactly;
            // an unknown name throws.
            activity.findViewById<TextView>(R.id::class.java.getField(name).getInt(null)).performClick()
            run(status, 1_000)
        }
        run(status, System.getProperty("seconds", "10").toLong() * 1_000)
    }

    private fun run(status: TextView, ms: Long) {
        val end = System.nanoTime() + ms * 1_000_000
        while (System.nanoTime() < end) {
            // Each pass sleeps 10 ms of real time and advances the looper 10 ms, keeping delayed
            // tasks roughly in step with the MQTT client's own threads.
            Thread.sleep(10)
            phone.step(10)
            if (status.text.toString() != shown) {
                shown = status.text.toString()
                println("status: $shown")
            }
            val last = shadowOf(phone.adapter.bluetoothLeAdvertiser).lastAdvertisingData
            if (last != null && last !== onAir) {
                onAir = last
                println("on air: ${phone.lastAdvertised()}")
            }
        }
    }
}
