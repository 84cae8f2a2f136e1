/*
 * Holds the recorder's local SQLite state: audio chunk files and their status, transcribed
 * segments, gaps, markers, a word list, daily briefs with their summary parts, and a deletion log.
 * Each public method runs one statement or a short series on the helper's own database. Reads go
 * through the private query helper. Segment text, gap notes, brief JSON and summary parts are
 * encrypted with Graph.crypto and decrypted on read. Completing a segment clears that day's
 * summary parts and re-queues its brief. cleanup first warns about expiring referenced audio, then
 * deletes expired audio and old text.
 */
package cn.elteren.recorder

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import java.util.Collections

/**
 * Builds ContentValues from name/value pairs. null becomes SQL NULL and a Boolean is stored as 1
 * or 0, so values("deleted" to true) writes 1. Any type other than String, Long, Int, Float or
 * Double throws IllegalStateException through error().
 */
fun values(vararg pairs: Pair<String, Any?>) = ContentValues().apply {
    for ((k, v) in pairs) when (v) {
        null -> putNull(k); is String -> put(k, v); is Long -> put(k, v); is Int -> put(k, v)
        is Float -> put(k, v); is Double -> put(k, v); is Boolean -> put(k, if (v) 1 else 0)
        else -> error("Unsupported value") }
}

/**
 * These helpers look up columns by name and throw when the column is absent from the query. str
 * turns NULL text into "" so callers never receive null.
 */
fun Cursor.long(n: String) = getLong(getColumnIndexOrThrow(n))
fun Cursor.int(n: String) = getInt(getColumnIndexOrThrow(n))
fun Cursor.str(n: String): String = getString(getColumnIndexOrThrow(n)) ?: ""

class Store(c: Context) : SQLiteOpenHelper(c, "local.db", null, 3) {
    /**
     * Write-ahead logging lets reads proceed while a write is in progress.
     */
    init {
        setWriteAheadLoggingEnabled(true)
    }

    /**
     * SQLite leaves foreign keys off per connection, so they are enabled on every connection;
     * segments.chunk_id must then name an existing chunk.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db); db.execSQL("PRAGMA foreign_keys=ON")
    }

    override fun onCreate(db: SQLiteDatabase) {
        // One row per audio file. end starts equal to start and is set by finishChunk. deleted,
        // referenced and warned are 0/1 flags, and keep_until is an epoch-millisecond deadline
        // that cleanup reads.
        db.execSQL("CREATE TABLE chunks(id INTEGER PRIMARY KEY,path TEXT UNIQUE NOT NULL,start INTEGER NOT NULL,end INTEGER NOT NULL,status TEXT NOT NULL,deleted INTEGER DEFAULT 0,referenced INTEGER DEFAULT 0,warned INTEGER DEFAULT 0,keep_until INTEGER DEFAULT 0)")
        // UNIQUE(chunk_id,start), together with CONFLICT_IGNORE in addSegment, keeps one row when
        // the same segment is inserted twice. New segments start pending and low, with speaker 其他人
        // and reason no_enrollment, until complete overwrites them.
        db.execSQL("CREATE TABLE segments(id INTEGER PRIMARY KEY,chunk_id INTEGER NOT NULL,start INTEGER NOT NULL,end INTEGER NOT NULL,file_offset_ms INTEGER NOT NULL,text TEXT NOT NULL DEFAULT '',status TEXT NOT NULL DEFAULT 'pending',low INTEGER DEFAULT 1,speaker TEXT DEFAULT '其他人',sv_score REAL,sv_duration_ms INTEGER DEFAULT 0,sv_model_ver TEXT DEFAULT '',reason TEXT DEFAULT 'no_enrollment',engine TEXT DEFAULT '',corrected INTEGER DEFAULT 0,UNIQUE(chunk_id,start),FOREIGN KEY(chunk_id) REFERENCES chunks(id))")
        db.execSQL("CREATE INDEX segment_time ON segments(start)")
        // UNIQUE(start,reason) makes a repeated gap call for the same gap a no-op.
        db.execSQL("CREATE TABLE gaps(id INTEGER PRIMARY KEY,start INTEGER NOT NULL,end INTEGER NOT NULL,reason TEXT NOT NULL,note TEXT DEFAULT '',UNIQUE(start,reason))")
        // There is one brief per day string, so a write with CONFLICT_REPLACE overwrites the whole
        // row.
        db.execSQL("CREATE TABLE briefs(day TEXT PRIMARY KEY,json TEXT DEFAULT '',status TEXT DEFAULT 'queued',error TEXT DEFAULT '',updated INTEGER DEFAULT 0)")
        db.execSQL("CREATE TABLE deletion_log(time INTEGER,count INTEGER,bytes INTEGER)")
        db.execSQL("CREATE TABLE summary_parts(day TEXT,part INTEGER,json TEXT NOT NULL,PRIMARY KEY(day,part))")
        db.execSQL("CREATE TABLE markers(id INTEGER PRIMARY KEY,time INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE lexicon(word TEXT PRIMARY KEY, aliases TEXT DEFAULT '', created INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) {
        // Only upgrades from version 1 or 2 to 3 are handled. IF NOT EXISTS keeps the statements
        // harmless when a table already exists. Any other version pair throws, so opening the
        // database fails.
        if (old == 1 && new == 3) {
            db.execSQL("CREATE TABLE IF NOT EXISTS markers(id INTEGER PRIMARY KEY,time INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE IF NOT EXISTS lexicon(word TEXT PRIMARY KEY, aliases TEXT DEFAULT '', created INTEGER)")
        } else if (old == 2 && new == 3) {
            db.execSQL("CREATE TABLE IF NOT EXISTS lexicon(word TEXT PRIMARY KEY, aliases TEXT DEFAULT '', created INTEGER)")
        } else error("Migration required")
    }

    /**
     * Returns the new row id and throws on failure, for example on a duplicate path. The chunk
     * starts as writing with a zero-length span.
     */
    fun addChunk(path: String, start: Long) = writableDatabase.insertOrThrow(
        "chunks",
        null,
        values("path" to path, "start" to start, "end" to start, "status" to "writing")
    )

    /**
     * Sets the real end time and status vad, the status retryFailed also returns failed chunks to.
     */
    fun finishChunk(id: Long, end: Long) {
        writableDatabase.update("chunks", values("end" to end, "status" to "vad"), "id=?", arrayOf(id.toString()))
    }

    /**
     * Soft-deleted chunks are hidden here but not in chunk(id). A null status returns every live
     * chunk, oldest first.
     */
    fun chunks(status: String? = null) =
        query("SELECT * FROM chunks WHERE deleted=0" + (if (status == null) "" else " AND status=?") + " ORDER BY start",
            if (status == null) null else arrayOf(status)) { chunk(it) }

    fun chunk(id: Long) =
        query("SELECT * FROM chunks WHERE id=?", arrayOf(id.toString())) { chunk(it) }.firstOrNull()

    private fun chunk(c: Cursor) = Chunk(
        c.long("id"), c.str("path"), c.long("start"), c.long("end"),
        c.str("status"), c.int("deleted") == 1, c.int("referenced") == 1
    )

    fun addMarker(time: Long) {
        writableDatabase.insert("markers", null, values("time" to time))
    }

    /**
     * Uses the half-open day window [dayStart, dayEnd) and returns the newest marker first.
     */
    fun markers(day: String) = query(
        "SELECT time FROM markers WHERE time>=? AND time<? ORDER BY time DESC",
        arrayOf(dayStart(day).toString(), dayEnd(day).toString())
    ) { it.long("time") }

    // 词表条目：词及其别名
    data class LexiconEntry(val word: String, val aliases: String, val created: Long)

    fun lexiconAll() = query("SELECT * FROM lexicon ORDER BY created", null) {
        LexiconEntry(it.str("word"), it.str("aliases"), it.long("created"))
    }

    /**
     * Returns true only when a row was inserted. An existing word keeps its old aliases, and the
     * call returns false because the ignored insert yields -1.
     */
    fun lexiconAdd(word: String, aliases: String) = writableDatabase.insertWithOnConflict(
        "lexicon", null,
        values("word" to word, "aliases" to aliases, "created" to now()),
        SQLiteDatabase.CONFLICT_IGNORE
    ) != -1L

    fun lexiconDelete(word: String) {
        writableDatabase.delete(
            "lexicon", "word=?", arrayOf(word)
        )
    }

    /**
     * COUNT(*) always yields one row; the 0 fallback only covers an empty cursor.
     */
    fun lexiconCount(): Int = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM lexicon", null
    ).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    fun chunkStatus(id: Long, status: String) {
        writableDatabase.update("chunks", values("status" to status), "id=?", arrayOf(id.toString()))
    }

    fun addSegment(
        chunkId: Long,
        start: Long,
        end: Long,
        offset: Long,
        voiced: Long
    ) {
        writableDatabase.insertWithOnConflict(
            "segments",
            null,
            values("chunk_id" to chunkId, "start" to start, "end" to end, "file_offset_ms" to offset, "sv_duration_ms" to voiced),
            SQLiteDatabase.CONFLICT_IGNORE
        )
    }

    /**
     * Filters on segment start, so a segment crossing midnight belongs to the day it began. A null
     * day returns every segment, decrypted through segment().
     */
    fun segments(day: String? = null) =
        query(
            "SELECT * FROM segments" + (if (day == null) "" else " WHERE start>=? AND start<?") + " ORDER BY start",
            if (day == null) null else arrayOf(dayStart(day).toString(), dayEnd(day).toString())
        ) { segment(it) }

    data class VoiceScore(val score: Float, val speaker: String, val voicedMs: Long)

    // 所有已算过说话人分数的片段：分数、说话人标签、片段时长
    fun voiceScores(): List<VoiceScore> {
        /**
         * voicedMs is filled with end minus start, not with the sv_duration_ms column; a NULL
         * speaker becomes "".
         */
        val out = mutableListOf<VoiceScore>()
        readableDatabase.rawQuery(
            "SELECT sv_score,speaker,start,end FROM segments WHERE sv_score IS NOT NULL",
            null
        ).use { while (it.moveToNext()) out += VoiceScore(it.getFloat(0), it.getString(1) ?: "", it.getLong(3) - it.getLong(2)) }
        return out
    }

    // 某天片段总数、已完成数及对应的发声时长
    fun segmentStats(day: String): SegmentStats =
        readableDatabase.rawQuery(
            "SELECT COUNT(*),SUM(CASE WHEN status='done' THEN 1 ELSE 0 END),SUM(sv_duration_ms),SUM(CASE WHEN status='done' THEN sv_duration_ms ELSE 0 END) FROM segments WHERE start>=? AND start<?",
            arrayOf(dayStart(day).toString(), dayEnd(day).toString())
        ).use {
            // The second and fourth values count only done segments, and the third sums voiced
            // time over all segments.
            if (it.moveToFirst()) SegmentStats(it.getInt(0), it.getInt(1), it.getLong(2), it.getLong(3))
            else SegmentStats(0, 0, 0, 0)
        }

    // 当天是否还有未完成转写的片段
    fun hasPendingSegments(day: String) = readableDatabase.rawQuery(
        "SELECT 1 FROM segments WHERE start>=? AND start<? AND status!='done' LIMIT 1",
        arrayOf(dayStart(day).toString(), dayEnd(day).toString())
    ).use { it.moveToFirst() }

    // 解密后的文本缓存，超过 2000 条时清空
    private val textCache = Collections.synchronizedMap(LinkedHashMap<Long, String>())
    /**
     * Decrypts a segment's text once and then serves it from textCache by id; blank ciphertext
     * skips both decryption and the cache. The size check runs after insertion, so the map reaches
     * 2001 entries and is then emptied entirely. A NULL sv_score stays null rather than becoming
     * 0.
     */
    private fun segment(c: Cursor): Segment {
        val id = c.long("id")
        val text = c.str("text")
        val plain = if (text.isBlank()) "" else textCache.getOrPut(id) { Graph.crypto.plain(text) }
        if (textCache.size > 2000) textCache.clear()
        return Segment(
            id, c.long("chunk_id"), c.long("start"), c.long("end"), c.long("file_offset_ms"),
            plain, c.str("status"), c.int("low") == 1,
            c.str("speaker"),
            if (c.isNull(c.getColumnIndexOrThrow("sv_score"))) null else c.getFloat(c.getColumnIndexOrThrow("sv_score")), c.long("sv_duration_ms"), c.str("reason"),
            c.str("engine"), c.int("corrected") == 1
        )
    }

    /**
     * Updates the plaintext cache before the row, so later reads skip decryption. The day's
     * summary is invalidated because its transcript changed. The speaker model file name is stored
     * with each score.
     */
    fun complete(s: Segment, text: String, low: Boolean, sv: Verification, engine: String) {
        textCache[s.id] = text; invalidateSummary(dateOf(s.start))
        writableDatabase.update(
            "segments",
            values(
                "text" to Graph.crypto.text(text),
                "low" to low,
                "speaker" to sv.label,
                "sv_score" to sv.score,
                "reason" to sv.reason,
                "sv_model_ver" to Models.SPEAKER_FILE,
                "engine" to engine,
                "status" to "done"
            ),
            "id=?", arrayOf(s.id.toString())
        )
    }

    fun segmentStatus(id: Long, status: String) {
        writableDatabase.update("segments", values("status" to status), "id=?", arrayOf(id.toString()))
    }

    // 把该 chunk 中仍为 pending 的片段标为 failed
    fun failPendingSegmentsOfChunk(chunkId: Long) {
        // Segments already done or failed keep their status.
        writableDatabase.update(
            "segments",
            values("status" to "failed"),
            "chunk_id=? AND status='pending'",
            arrayOf(chunkId.toString())
        )
    }

    /**
     * Removes all stored summary parts of the day. If a brief exists, it keeps its JSON but goes
     * back to queued with a notice; with no brief, only the parts are removed.
     */
    fun invalidateSummary(day: String) {
        writableDatabase.delete("summary_parts", "day=?", arrayOf(day))
        brief(day)?.let { brief(day, it.json, "queued", "新转写已完成，等待更新摘要") }
    }

    /**
     * Makes failed work eligible again: segments return to pending and chunks to vad.
     */
    fun retryFailed() {
        writableDatabase.execSQL("UPDATE segments SET status='pending' WHERE status='failed'")
        writableDatabase.execSQL("UPDATE chunks SET status='vad' WHERE status='failed'")
    }

    /**
     * corrected=1 marks the label as set by hand.
     */
    fun correct(id: Long, label: String) {
        writableDatabase.update(
            "segments", values("speaker" to label, "corrected" to 1), "id=?", arrayOf(id.toString())
        )
    }

    /**
     * Drops the cached plaintext together with the row, so no read can return removed text from
     * memory.
     */
    fun deleteText(s: Segment) {
        textCache.remove(s.id); writableDatabase.delete("segments", "id=?", arrayOf(s.id.toString()))
    }

    fun gap(
        start: Long,
        end: Long,
        reason: String,
        note: String = ""
    ) {
        // Empty or reversed ranges are ignored; start 1000 with end 1000 stores nothing.
        if (end <= start) return
        writableDatabase.insertWithOnConflict(
            "gaps", null,
            values("start" to start, "end" to end, "reason" to reason, "note" to Graph.crypto.text(note)),
            SQLiteDatabase.CONFLICT_IGNORE
        )
    }

    /**
     * Returns every gap that overlaps the day, not only those starting in it, so a gap from 23:00
     * to 01:00 appears on both days. Blank notes are not decrypted.
     */
    fun gaps(day: String) =
        query(
            "SELECT * FROM gaps WHERE start<? AND end>? ORDER BY start",
            arrayOf(dayEnd(day).toString(), dayStart(day).toString())
        ) {
            Gap(
                it.long("start"),
                it.long("end"),
                it.str("reason"),
                it.str("note").let { n -> if (n.isBlank()) "" else Graph.crypto.plain(n) })
        }

    /**
     * Returns the day's brief with decrypted JSON, or null when none exists.
     */
    fun brief(day: String) = query("SELECT * FROM briefs WHERE day=?", arrayOf(day)) {
        Brief(
            day,
            it.str("json").let { j -> if (j.isBlank()) "" else Graph.crypto.plain(j) }, it.str("status"), it.str("error")
        )
    }.firstOrNull()

    /**
     * Empty json is stored as a plain empty string rather than encrypted, which the reader treats
     * as no content. updated takes the current time on each write.
     */
    fun brief(day: String, json: String, status: String, error: String = "") {
        writableDatabase.insertWithOnConflict(
            "briefs",
            null,
            values("day" to day, "json" to if (json.isEmpty()) "" else Graph.crypto.text(json), "status" to status, "error" to error, "updated" to now()),
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Returns null when the part was never saved or was cleared by invalidateSummary.
     */
    fun part(day: String, n: Int) = query(
        "SELECT json FROM summary_parts WHERE day=? AND part=?",
        arrayOf(day, n.toString())
    ) { Graph.crypto.plain(it.str("json")) }
        .firstOrNull()

    fun savePart(day: String, n: Int, json: String) {
        writableDatabase.insertWithOnConflict(
            "summary_parts",
            null,
            values("day" to day, "part" to n, "json" to Graph.crypto.text(json)),
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Flags each chunk overlapping [from, to) as referenced. A query from 10:00 to 11:00 flags a
     * chunk spanning 09:50 to 10:05. cleanup warns before deleting such chunks.
     */
    fun referenced(from: Long, to: Long) = writableDatabase.execSQL(
        "UPDATE chunks SET referenced=1 WHERE start<? AND end>?",
        arrayOf(to, from)
    )

    /**
     * A chunk still being written is never removed. The size is read before deletion. If the file
     * exists but cannot be deleted, the row is left as is so a later cleanup tries again. A
     * missing file still marks the row deleted and logs 0 bytes.
     */
    fun deleteAudio(c: Chunk) {
        if (c.status == "writing") return
        val f = File(c.path); val n = f.length(); if (f.exists() && !f.delete()) return
        writableDatabase.update("chunks", values("deleted" to true), "id=?", arrayOf(c.id.toString()))
        writableDatabase.insert("deletion_log", null, values("time" to now(), "count" to 1, "bytes" to n))
    }

    fun cleanup() {
        val days = Graph.prefs.getInt("audio_days", 30)
        val limit = now() - 86400000L * days
        // Referenced chunks ending before limit plus one day get a one-time notice and keep_until
        // one day ahead. With audio_days 30, a referenced chunk that ended 29.5 days ago is warned
        // now and held until tomorrow.
        val warning = query(
            "SELECT * FROM chunks WHERE deleted=0 AND status!='writing' AND referenced=1 AND warned=0 AND end<?",
            arrayOf((limit + 86400000L).toString())
        ) { chunk(it) }
        if (warning.isNotEmpty()) {
            Graph.prefs.edit()
                .putString("expiry_notice", "明天将删除 ${warning.size} 段被摘要引用过的音频，可在存储管理延长保留")
                .commit()
            warning.forEach {
                writableDatabase.update(
                    "chunks",
                    values("warned" to 1, "keep_until" to now() + 86400000L),
                    "id=?",
                    arrayOf(it.id.toString())
                )
            }
        }
        // Deletion needs status done, an end before the limit and a passed keep_until. A
        // referenced chunk goes only after being warned, so it always gets the grace day set
        // above, while unreferenced chunks go as soon as they are old enough.
        query(
            "SELECT * FROM chunks WHERE deleted=0 AND status='done' AND end<? AND keep_until<? AND (referenced=0 OR warned=1)",
            arrayOf(limit.toString(), now().toString())
        ) { chunk(it) }.forEach(::deleteAudio)
        val keep = Graph.prefs.getInt("text_days", 90)
        // A text_days of 0 or less keeps segments forever; the default 90 removes segments that
        // ended more than 90 days ago.
        if (keep > 0) writableDatabase.delete("segments", "end<?", arrayOf((now() - 86400000L * keep).toString()))
        // Log entries older than 30 days are pruned.
        writableDatabase.delete("deletion_log", "time<?", arrayOf((now() - 30 * 86400000L).toString()))
    }

    /**
     * Sets keep_until seven days ahead, which keeps the chunk out of cleanup's deletion query
     * until then.
     */
    fun extend(c: Chunk) {
        writableDatabase.update("chunks", values("keep_until" to now() + 7 * 86400000L), "id=?", arrayOf(c.id.toString()))
    }

    /** Ids of chunks whose keep_until lies ahead, which cleanup skips. */
    fun kept() = query("SELECT id FROM chunks WHERE keep_until>?", arrayOf(now().toString())) { it.long("id") }.toSet()

    /**
     * Sizes are shown in whole kilobytes by integer division; 1536000 bytes shows as 1500 KB.
     */
    fun deletionLog() =
        query("SELECT * FROM deletion_log ORDER BY time DESC", null) {
            "${dateOf(it.long("time"))} 删除 ${it.int("count")} 片，释放 ${it.long("bytes") / 1024} KB"
        }

    /**
     * Maps each row with f in cursor order and closes the cursor through use, even when f throws.
     */
    private fun <T> query(
        sql: String,
        a: Array<String>?,
        f: (Cursor) -> T
    ) = readableDatabase.rawQuery(sql, a).use { c ->
        mutableListOf<T>().also { r ->
            while (c.moveToNext()) r += f(c)
        }
    }
}
