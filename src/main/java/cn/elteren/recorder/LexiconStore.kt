package cn.elteren.recorder

import java.io.File

/** Lexicon access + ASR hotwords file refresh. */
object LexiconStore {

    @Volatile private var cached: List<Store.LexiconEntry>? = null

    fun all(): List<Store.LexiconEntry> {
        cached?.let { return it }
        return Graph.db.lexiconAll().also { cached = it }
    }

    fun words(): List<String> = all().map { it.word }
    fun count(): Int = Graph.db.lexiconCount()

    /** Keeps at most five distinct aliases per term. */
    fun add(word: String, aliases: String): Boolean {
        val cleaned = aliases.split(',', '，').map { it.trim() }
            .filter { it.isNotEmpty() && it != word }.distinct().take(5).joinToString(",")
        val ok = Graph.db.lexiconAdd(word, cleaned)
        if (ok) { cached = null; rewriteHotwords() }
        return ok
    }

    fun delete(word: String) {
        Graph.db.lexiconDelete(word); cached = null; rewriteHotwords()
    }

    /** Returns the hotwords file path, or "" when the file is missing or empty. */
    fun hotwordsPath(): String {
        val f = hotwordsFile()
        return if (f.exists() && f.length() > 0) f.absolutePath else ""
    }

    private fun hotwordsFile(): File = File(Graph.context.filesDir, "lexicon/hotwords.txt")
        .also { it.parentFile!!.mkdirs() }

    /** Writes up to 100 lexicon words, one per line; removes the file when there are none. */
    fun rewriteHotwords() {
        val words = Graph.db.lexiconAll().map { it.word }.take(100)
        val f = hotwordsFile()
        if (words.isEmpty()) { runCatching { f.delete() }; return }
        f.writeText(words.joinToString("\n") + "\n")
    }
}
