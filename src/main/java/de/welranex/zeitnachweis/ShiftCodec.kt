/*
 * Converts a list of shifts to and from a JSON object whose "shifts" array holds one object per
 * shift, with JSON null for a missing end or pause start. fromJson skips any entry that fails a
 * check rather than rejecting the whole text, and toJson writes the same field names that fromJson
 * reads.
 */
package de.welranex.zeitnachweis

import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON-(De)Serialisierung der Schichten. Plausibilitätsprüfung beim
 * Einlesen.
 */
object ShiftCodec {

    private val ID_OK = Regex("^[A-Za-z0-9_-]{1,64}$")

    /** Prüft: ID-Format; Start vorhanden; Ende nach Start (falls vorhanden). Zeiten werden auf Minuten gekürzt. */
    fun fromJson(text: String): List<Shift> {
        val arr = JSONObject(text).optJSONArray("shifts") ?: return emptyList()
        val out = mutableListOf<Shift>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // A missing or malformed id skips the entry; for example, "a b" fails because of the
            // space, as does any id longer than 64 characters.
            val id = o.optString("id", "").takeIf { ID_OK.matches(it) } ?: continue
            if (!o.has("startMs") || o.isNull("startMs")) continue
            val start = Calc.truncMin(o.optLong("startMs"))
            // isNull is also true when the key is absent, so a missing endMs means an open shift.
            val end = if (o.isNull("endMs")) null else Calc.truncMin(o.optLong("endMs"))
            // The check runs after truncation, so a start at 09:00:10 and an end at 09:00:50 both
            // become 09:00 and the entry is dropped.
            if (end != null && end <= start) continue
            val pause = if (o.isNull("pauseStartMs")) null else Calc.truncMin(o.optLong("pauseStartMs"))
            // Clamped to a single day, so -5 becomes 0 and 2000 becomes 1440.
            val breakMin = o.optInt("breakMin", 0).coerceIn(0, 24 * 60)
            val note = o.optString("note", "").take(200)
            out += Shift(id, start, end, breakMin, pause, note)
        }
        return out
    }

    fun toJson(list: List<Shift>): String {
        val arr = JSONArray()
        for (s in list) {
            arr.put(JSONObject().apply {
                put("id", s.id); put("startMs", s.startMs)
                put("endMs", s.endMs ?: JSONObject.NULL)
                put("breakMin", s.breakMin)
                put("pauseStartMs", s.pauseStartMs ?: JSONObject.NULL)
                put("note", s.note)
            })
        }
        return JSONObject().put("version", 1).put("shifts", arr).toString()
    }
}
