/*
 * Builds the app's one screen in code: a vertical column in a ScrollView with status line,
 * Start/Stop toggle, month arrows, month summary, CSV and PDF export and the settings fields. The
 * screen keeps no shift data of its own: every action writes through Store and then calls redraw,
 * which reads the running shift, the settings and the shown month's report back from the store.
 * Export takes two steps: export asks the system for a target document, and onActivityResult
 * renders the shown month and writes it there. A Start or Stop also refreshes the home screen
 * widget.
 */
package de.welranex.zeitnachweis

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.IOException
import java.time.YearMonth
import java.time.ZoneId

/** App-Bildschirm: Start/Stop, Monatsübersicht, Export und Einstellungen. */
class MainActivity : Activity() {
    private lateinit var store: Store
    /**
     * The only screen state besides the views. It starts at the current month on every new
     * instance, since nothing is kept in savedInstanceState, and only the arrow buttons change it.
     */
    private var month: YearMonth = YearMonth.now()
    private lateinit var status: TextView
    private lateinit var toggle: Button
    private lateinit var monthLabel: TextView
    private lateinit var summary: TextView
    private lateinit var name: EditText
    private lateinit var target: EditText
    private lateinit var autoBreak: CheckBox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before any view, because showSettings below and every later redraw read from it.
        store = Store(this)
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        // Adds the view to the column and hands it back with its own type, so the lateinit fields
        // get a TextView, Button or EditText without casts.
        fun <V : View> add(v: V): V = v.also { col.addView(it) }
        fun button(text: String, onClick: () -> Unit) =
            Button(this).apply { this.text = text; setOnClickListener { onClick() } }
        fun label(text: String) = TextView(this).apply { this.text = text }

        status = add(TextView(this))
        // Label starts empty; redraw sets it to Start or Stop from whether a shift runs.
        toggle = add(button("") { toggle() })
        val nav = add(LinearLayout(this))
        // The arrows only move the month; redraw then builds that month's summary anew from the
        // store.
        nav.addView(button("◀") { month = month.minusMonths(1); redraw() })
        monthLabel = label("").also { nav.addView(it) }
        nav.addView(button("▶") { month = month.plusMonths(1); redraw() })
        summary = add(TextView(this))
        add(button("CSV exportieren") { export(REQ_CSV, "text/csv", "csv") })
        add(button("PDF exportieren") { export(REQ_PDF, "application/pdf", "pdf") })
        add(label("Name"))
        name = add(EditText(this))
        add(label("Soll (Stunden pro Monat)"))
        target = add(EditText(this))
        autoBreak = add(CheckBox(this).apply { text = "Pausen automatisch abziehen" })
        add(button("Speichern") { saveSettings() })
        setContentView(ScrollView(this).apply { addView(col) })
        // Only fills the settings fields. The status, toggle and summary are first drawn by
        // onResume, which the platform runs after onCreate.
        showSettings()
    }

    override fun onResume() {
        super.onResume()
        // The widget may have changed the shifts meanwhile.
        redraw()
    }

    /**
     * Reads the clock once, so the running shift's minutes in the status line and in the summary
     * are computed for the same instant.
     */
    private fun redraw() {
        val now = System.currentTimeMillis()
        val running = store.running()
        status.text = running?.let { Fmt.runningShiftLine(Calc.netMin(it, store.getSettings(), now)) }
            ?: "Keine Schicht läuft"
        toggle.text = if (running != null) "■ Stop" else "▶ Start"
        monthLabel.text = Fmt.month(month)
        summary.text = Reports.summaryLines(report(now)).joinToString("\n")
    }

    /**
     * Uses the device's time zone, so a shift is counted in the month of the day on which it
     * starts there. The default now lets an export compute with the time of writing.
     */
    private fun report(now: Long = System.currentTimeMillis()): Report =
        Reports.build(store.load(), month, store.getSettings(), ZoneId.systemDefault(), now)

    /** The same rules as the widget's toggle. */
    private fun toggle() {
        // One instant serves as the end of a finished shift, the start of a new one and the "now"
        // of the overlap check.
        val now = System.currentTimeMillis()
        val running = store.running()
        // A running shift is ended at the current whole minute; otherwise a new shift starts at it
        // with a fresh id. A tap at 10:15:42 gives 10:15:00 either way.
        val result = running?.let { Calc.finish(it, now) } ?: Shift(store.newId(), Calc.truncMin(now))
        // Checked against everything stored; validate skips the entry with the same id, so a
        // finished shift isn't compared with its own running copy. A Stop in the start's minute
        // gives end equal to start and is refused here.
        val error = Calc.validate(result, store.load(), now)
        // The error case comes first, so a refused toggle stores nothing. A new shift goes through
        // startIfNone, which stores nothing while another shift runs.
        when {
            error != null -> toast(error)
            running != null -> store.upsert(result)
            else -> store.startIfNone(result)
        }
        // Runs on every path, so the widget's Start/Stop matches the store after any tap.
        ShiftWidget.refresh(this)
        redraw()
    }

    /**
     * Only opens the system picker; the request code tells onActivityResult which format to write.
     * The proposed name follows YearMonth's text, e.g. "Arbeitszeitnachweis-2026-03.csv".
     */
    private fun export(request: Int, type: String, ext: String) {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(type)
            .putExtra(Intent.EXTRA_TITLE, "Arbeitszeitnachweis-$month.$ext")
        startActivityForResult(intent, request)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        // A cancelled picker or a result without a target writes nothing and shows no message.
        if (resultCode != RESULT_OK || uri == null) return
        try {
            val report = report()
            // The report is built now, for the month shown at this moment. Any request code other
            // than REQ_PDF gives CSV in UTF-8.
            val bytes = if (requestCode == REQ_PDF) PdfReport.render(report)
                else Reports.csv(report).toByteArray(Charsets.UTF_8)
            // A null stream is turned into an IOException, so the one catch below reports it like
            // a failed write.
            val out = contentResolver.openOutputStream(uri) ?: throw IOException("Ziel nicht beschreibbar")
            out.use { it.write(bytes) }
            toast("Export gespeichert.")
        } catch (e: IOException) {
            toast("Export fehlgeschlagen: ${e.message}")
        }
    }

    private fun showSettings() {
        val st = store.getSettings()
        name.setText(st.name)
        // The target is kept in minutes and shown through Fmt.hm.
        target.setText(Fmt.hm(st.targetMin.toLong()))
        autoBreak.isChecked = st.autoBreak
    }

    /** Invalid Soll input saves nothing; the break rules stay as they are. */
    private fun saveSettings() {
        // parseHours yields minutes or null: "8,5" gives 510, "8:75" gives null. The return leaves
        // before anything is written.
        val targetMin = Fmt.parseHours(target.text.toString())
            ?: return toast("Soll ungültig (z. B. 160 oder 7:30), nichts gespeichert.")
        // copy keeps the stored break rules, since the screen has no field for them.
        store.setSettings(store.getSettings().copy(
            name = name.text.toString().trim(),
            targetMin = targetMin,
            autoBreak = autoBreak.isChecked,
        ))
        // Shows the values as stored, e.g. the trimmed name; redraw then applies the new target
        // and autoBreak to the summary.
        showSettings()
        redraw()
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    companion object {
        // Tell the two export results apart in onActivityResult.
        private const val REQ_CSV = 1
        private const val REQ_PDF = 2
    }
}
