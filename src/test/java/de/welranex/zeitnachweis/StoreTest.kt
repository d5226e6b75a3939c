/*
 * Tests Store and ShiftCodec on the application's files dir: shifts and settings survive a new
 * Store, a second running shift is refused, a broken file is moved aside, and implausible entries
 * are dropped on reading.
 */
package de.welranex.zeitnachweis

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val store = Store(ctx)

    @Test
    fun savesLoadsStartsAndDeletes() {
        val done = Shift("a", 60_000, 3_600_000, 15, note = "Inventur")
        store.save(listOf(done))
        // A second Store reads the same file, so the data was written and not just kept in memory.
        assertEquals(listOf(done), Store(ctx).load())
        assertTrue(store.startIfNone(Shift("b", 7_200_000)))
        // "b" still runs, so "c" is refused.
        assertFalse(store.startIfNone(Shift("c", 7_260_000)))
        assertEquals("b", store.running()!!.id)
        // Same id, so "b" is replaced, not added.
        store.upsert(Shift("b", 7_200_000, 9_000_000))
        store.delete("a")
        assertEquals(listOf(Shift("b", 7_200_000, 9_000_000)), store.load())
    }

    @Test
    fun brokenFileIsMovedAsideAndReadAsEmpty() {
        // Not JSON: load yields nothing and renames the file to a schichten.defekt- name.
        File(ctx.filesDir, "schichten.json").writeText("{kaputt")
        assertEquals(emptyList<Shift>(), store.load())
        assertEquals(1, ctx.filesDir.list()!!.count { it.startsWith("schichten.defekt-") })
        assertFalse(File(ctx.filesDir, "schichten.json").exists())
    }

    @Test
    fun settingsRoundTripWithARuleDropped() {
        // Without a stored file the defaults come back.
        assertEquals(Settings(), store.getSettings())
        val st = Settings(9_600, false, listOf(BreakRule(300, 20)), "Erika Muster")
        store.setSettings(st)
        assertEquals(st, store.getSettings())
    }

    @Test
    fun codecDropsImplausibleShifts() {
        // "ok" is cut to whole minutes (90000 to 60000), its break to 1440 and its note to 200
        // characters. The bad id and the missing start are dropped; "same-minute" truncates to
        // equal start and end and is dropped too. "run" keeps its pause, truncated to 120000.
        val json = """{"shifts":[
            {"id":"ok","startMs":90000,"endMs":3630000,"breakMin":5000,"note":"${"x".repeat(300)}"},
            {"id":"bad id!","startMs":0},
            {"id":"nostart","endMs":60000},
            {"id":"same-minute","startMs":540010,"endMs":540050},
            {"id":"run","startMs":120000,"pauseStartMs":150000}
        ]}"""
        assertEquals(
            listOf(Shift("ok", 60_000, 3_600_000, 24 * 60, note = "x".repeat(200)), Shift("run", 120_000, pauseStartMs = 120_000)),
            ShiftCodec.fromJson(json)
        )
        // A missing shifts list reads as empty.
        assertEquals(emptyList<Shift>(), ShiftCodec.fromJson("{}"))
    }
}
