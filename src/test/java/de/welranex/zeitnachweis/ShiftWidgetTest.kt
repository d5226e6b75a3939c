/*
 * Tests ShiftWidget as placed on the home screen through Robolectric's AppWidgetManager shadow. A
 * tap clicks the widget's button and then runs the main looper until idle, so work queued by the
 * click is done before the store and the widget views are checked. The widget's views are fetched
 * anew each time, so they show its latest update.
 */
package de.welranex.zeitnachweis

import android.appwidget.AppWidgetManager
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShiftWidgetTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val store = Store(ctx)
    private val widgets = shadowOf(AppWidgetManager.getInstance(ctx))
    /**
     * A widget of this layout is placed for each test instance.
     */
    private val id = widgets.createWidget(ShiftWidget::class.java, R.layout.widget_shift)

    private fun status() = widgets.getViewFor(id).findViewById<TextView>(R.id.widget_status)!!.text.toString()
    private fun button() = widgets.getViewFor(id).findViewById<Button>(R.id.widget_toggle)!!
    private fun tap() {
        button().performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startAndStopFromThePlacedWidget() {
        assertEquals("Keine Schicht läuft", status())
        tap()
        val started = store.running()
        assertNotNull(started)
        // A start from the widget lies on a whole minute.
        assertEquals(0L, started!!.startMs % 60_000)
        assertEquals("Schicht läuft", status())
        assertEquals("■ Stop", button().text.toString())
        // The button's background differs between the Stop and the Start state.
        assertEquals(0xFFFF5577.toInt(), (button().background as ColorDrawable).color)

        // Stopping needs a start at least a minute back: the shift is moved an hour back.
        store.upsert(started.copy(startMs = started.startMs - 3_600_000))
        tap()
        val stopped = store.load().single()
        assertEquals(started.startMs - 3_600_000, stopped.startMs)
        assertFalse(stopped.running)
        assertEquals("Keine Schicht läuft", status())
        assertEquals("▶ Start", button().text.toString())
        assertEquals(0xFF00D4FF.toInt(), (button().background as ColorDrawable).color)
    }

    @Test
    fun stopInTheMinuteOfTheStartStoresNothingAndSaysWhy() {
        // Starts in the coming minute, so the Stop falls into the start's minute or before it.
        val s = Shift("s1", Calc.truncMin(System.currentTimeMillis()) + 60_000)
        store.save(listOf(s))
        tap()
        // Nothing stored changes, the user gets validate's message and the widget still shows the
        // shift as running.
        assertEquals(listOf(s), store.load())
        assertEquals("Ende muss nach dem Beginn liegen (mindestens eine Minute).", ShadowToast.getTextOfLatestToast())
        assertEquals("Schicht läuft", status())
    }
}
