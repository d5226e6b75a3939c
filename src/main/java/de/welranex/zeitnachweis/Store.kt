/*
 * Stores the list of shifts as one JSON file in app-private storage and keeps the user settings in
 * SharedPreferences. Every change reads the whole list, edits it in memory and writes it back
 * through save. All of this runs under one shared lock, so read-modify-write steps such as upsert
 * and startIfNone cannot interleave. Settings are kept as flat keys and rebuilt into at most two
 * break rules.
 */
package de.welranex.zeitnachweis

import android.content.Context
import android.util.Log
import java.io.File
import java.util.UUID
import org.json.JSONException

/**
 * Einträge-Speicher + Einstellungen.
 *
 * Daten liegen app-privat (MODE_PRIVATE unter filesDir).
 *
 * Robustheit: Datei wird erst vollständig in eine Temp-Datei geschrieben,
 * sync()ed und dann umbenannt — ein Absturz mitten im Schreiben
 * kann die bestehende Datei nicht zerstören. Alle Lese-/Schreibvorgänge
 * laufen über ein gemeinsames Lock.
 */
class Store(private val ctx: Context) {
    private val file = File(ctx.filesDir, "schichten.json")
    private val prefs = ctx.getSharedPreferences("zeitnachweis", Context.MODE_PRIVATE)

    companion object {
        private const val TAG = "DwZeitnachweis"
        // The lock lives in the companion, so it is shared by every Store instance in the process,
        // not just by one object.
        private val LOCK = Any()
    }

    fun load(): List<Shift> = synchronized(LOCK) {
        if (!file.exists()) return emptyList()
        return try {
            ShiftCodec.fromJson(file.readText(Charsets.UTF_8))
        } catch (e: JSONException) {
            // defekte Datei nicht überschreiben, sondern verschieben für Diagnose
            Log.w(TAG, "schichten.json unlesbar, wird gesichert: ${e.javaClass.simpleName}")
            // Only JSONException is caught here. I/O errors reach the caller. A broken file is
            // moved to a name with a timestamp and an empty list is returned, so the next save
            // writes a new file.
            file.renameTo(File(ctx.filesDir, "schichten.defekt-${System.currentTimeMillis()}.json"))
            emptyList()
        }
    }

    fun save(list: List<Shift>) = synchronized(LOCK) {
        val tmp = File(ctx.filesDir, "schichten.json.tmp")
        tmp.outputStream().use {
            it.write(ShiftCodec.toJson(list).toByteArray(Charsets.UTF_8))
            // The sync forces the bytes to disk before the rename, so the rename never exposes a
            // partly written file.
            it.fd.sync()
        }
        if (!tmp.renameTo(file)) {
            // Fallback, falls rename scheitert
            file.writeText(ShiftCodec.toJson(list), Charsets.UTF_8)
            tmp.delete()
        }
    }

    fun get(id: String): Shift? = load().firstOrNull { it.id == id }

    /**
     * load and save take LOCK again, which works because JVM monitors are reentrant.
     */
    fun upsert(s: Shift) = synchronized(LOCK) {
        val l = load().toMutableList()
        val i = l.indexOfFirst { it.id == s.id }
        if (i >= 0) l[i] = s else l.add(s)
        save(l)
    }

    /** Legt eine neue laufende Schicht nur an, wenn keine andere läuft. */
    fun startIfNone(s: Shift): Boolean = synchronized(LOCK) {
        val l = load().toMutableList()
        // Returns false without writing anything if any stored shift is running.
        if (l.any { it.running }) return false
        l.add(s)
        save(l)
        return true
    }

    fun delete(id: String) = synchronized(LOCK) { save(load().filter { it.id != id }) }

    fun running(): Shift? = load().firstOrNull { it.running }

    /**
     * Removes the dashes from a 32-hex-digit UUID and keeps the first 24 characters.
     */
    fun newId(): String = UUID.randomUUID().toString().replace("-", "").take(24)

    fun getSettings(): Settings {
        val rules = mutableListOf<BreakRule>()
        val a1 = prefs.getInt("r1a", 360); val b1 = prefs.getInt("r1b", 30)
        val a2 = prefs.getInt("r2a", 540); val b2 = prefs.getInt("r2b", 45)
        // A break of 0 means the rule is absent. When nothing has been saved yet, the defaults
        // give the rules (360, 30) and (540, 45).
        if (b1 > 0) rules.add(BreakRule(a1, b1))
        if (b2 > 0) rules.add(BreakRule(a2, b2))
        return Settings(
            targetMin = prefs.getInt("target", 0),
            autoBreak = prefs.getBoolean("auto", true),
            rules = rules,
            name = prefs.getString("name", "") ?: ""
        )
    }

    fun setSettings(v: Settings) {
        val r1 = v.rules.getOrNull(0); val r2 = v.rules.getOrNull(1)
        prefs.edit()
            .putInt("target", v.targetMin)
            .putBoolean("auto", v.autoBreak)
            .putInt("r1a", r1?.afterMin ?: 360).putInt("r1b", r1?.breakMin ?: 0)
            .putInt("r2a", r2?.afterMin ?: 540).putInt("r2b", r2?.breakMin ?: 0)
            .putString("name", v.name.take(80))
            .apply()
    }
}
