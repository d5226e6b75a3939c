/*
 * Drives MainActivity under Robolectric through its views: buttons are found by their text and
 * clicked, the shown texts are read from the whole view tree, and effects are checked in Store and
 * in the latest toast. Each click redraws from the store, so shifts saved through the test's own
 * Store are seen on the next click. A helper runs both exports through a faked document picker and
 * returns the written file.
 */
package de.welranex.zeitnachweis

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import java.io.File
import java.time.YearMonth
import java.time.ZoneId
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh Store handle and a
     * freshly created, started and resumed activity.
     */
    private val store = Store(RuntimeEnvironment.getApplication())
    /**
     * Read from the clock like the activity's own start month.
     */
    private val month = YearMonth.now()
    private fun at(ym: YearMonth, day: Int, hour: Int) =
        ym.atDay(day).atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val views get() = activity.window.decorView.tree()
    /**
     * Clicks the first Button with exactly this text and throws if there is none, e.g. "■ Stop"
     * exists only while a shift runs.
     */
    private fun click(text: String) = views.filterIsInstance<Button>().first { it.text == text }.performClick()
    private fun texts() = activity.window.decorView.texts()

    @Test
    fun startThenStopAndAStopInTheSameMinuteIsRefused() {
        click("▶ Start")
        val started = store.running()!!
        assertTrue(texts().any { it.startsWith("Aktuelle Schicht: ") })
        // Moves the start an hour back, so the Stop falls at least a minute after it.
        store.upsert(started.copy(startMs = started.startMs - 3_600_000))
        click("■ Stop")
        assertTrue(store.load().single().endMs != null)
        assertTrue(texts().contains("Keine Schicht läuft"))

        // Starts in the coming minute, so a Stop now truncates to its start or before and is
        // refused.
        val next = Shift("n", Calc.truncMin(System.currentTimeMillis()) + 60_000)
        store.save(listOf(next))
        // onResume redraws, so the toggle reads Stop for the shift saved behind the screen's back.
        controller.pause().resume() // the screen catches up with the store
        click("■ Stop")
        // The refused Stop leaves the store exactly as saved.
        assertEquals(listOf(next), store.load())
        assertEquals("Ende muss nach dem Beginn liegen (mindestens eine Minute).", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun monthSwitchShowsThatMonthsSummary() {
        store.save(listOf(Shift("p", at(month.minusMonths(1), 10, 8), at(month.minusMonths(1), 10, 12))))
        click("◀")
        assertTrue(texts().contains(Fmt.month(month.minusMonths(1))))
        assertTrue(texts().any { it.startsWith("Schichten: 1 an 1 Tagen\nArbeitszeit gesamt: 4:00 h") })
        click("▶")
        // The current month holds no shifts in this test.
        assertTrue(texts().any { it.startsWith("Schichten: 0 an 0 Tagen") })
    }

    /**
     * Stores a 4 h shift on the 1st, clicks the export button, checks the create-document request,
     * then answers it with a file in the cache dir, which the activity writes through its content
     * resolver.
     */
    private fun export(button: String, ext: String): File {
        store.save(listOf(Shift("a", at(month, 1, 8), at(month, 1, 12))))
        click(button)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        assertEquals("Arbeitszeitnachweis-$month.$ext", request.intent.getStringExtra(Intent.EXTRA_TITLE))
        val file = File(activity.cacheDir, "export.$ext")
        // Hands the result to onActivityResult as the picker would.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertEquals("Export gespeichert.", ShadowToast.getTextOfLatestToast())
        return file
    }

    @Test
    fun csvExportWritesTheMonth() {
        // CSV lines end in CR LF.
        val lines = export("CSV exportieren", "csv").readText().split("\r\n")
        assertTrue(lines[0].startsWith("# Arbeitszeitnachweis"))
        assertTrue(lines.contains("Datum;Wochentag;Beginn;Ende;Pause_Minuten;Arbeitszeit_hmm;Arbeitszeit_Dezimalstunden;Notiz"))
        assertTrue(lines.any { it.startsWith(Fmt.date(month.atDay(1)) + ";") && it.contains(";08:00;12:00;0;4:00;") })
        // The single 4 h shift makes the sum, as hours:minutes and as decimal hours.
        assertTrue(lines.contains("Summe;;;;;4:00;4,00;"))
    }

    @Test
    fun pdfExportWritesTheMonth() {
        // A month with one shift fits on one page.
        Loader.loadPDF(export("PDF exportieren", "pdf")).use { assertEquals(1, it.numberOfPages) }
    }

    @Test
    fun settingsChangeTheSummaryAndAnInvalidSollSavesNothing() {
        fun edits() = views.filterIsInstance<EditText>()
        store.save(listOf(Shift("a", at(month, 1, 6), at(month, 1, 13))))
        edits()[0].setText("Erika")
        // "8,5" becomes 510 minutes.
        edits()[1].setText("8,5")
        // With autoBreak off the 7 h shift counts in full: 7:00 against 8:30 leaves 1:30 short.
        views.filterIsInstance<CheckBox>().single().isChecked = false
        click("Speichern")
        assertEquals(Settings(510, false, Settings.DEFAULT_RULES, "Erika"), store.getSettings())
        assertTrue(texts().any { it.contains("Arbeitszeit gesamt: 7:00 h (7,00)\nSoll: 8:30 h\nMinusstunden: 1:30 h") })

        // 75 minutes are refused, so the stored target stays 510.
        edits()[1].setText("8:75")
        click("Speichern")
        assertEquals(510, store.getSettings().targetMin)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Soll ungültig"))
    }
}
