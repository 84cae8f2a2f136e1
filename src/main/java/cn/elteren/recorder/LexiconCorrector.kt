package cn.elteren.recorder

/**
 * Deterministic post-ASR lexicon correction: replaces known aliases with
 * their lexicon word.
 */
object LexiconCorrector {

    /**
     * Returns corrected text and the number of replacements. Long aliases are
     * applied first so they win over shorter aliases that are substrings.
     */
    fun correct(text: String, entries: List<Store.LexiconEntry>): Pair<String, Int> {
        val pairs = ArrayList<Pair<String, String>>()
        entries.forEach { e ->
            e.aliases.split(',').map { it.trim() }
                .filter { it.length >= 2 && it != e.word }.forEach { alias ->
                    pairs.add(alias to e.word)
                }
        }
        pairs.sortByDescending { it.first.length }
        var out = text
        var hits = 0
        for ((alias, word) in pairs) {
            var idx = out.indexOf(alias)
            var here = 0
            while (idx >= 0) {
                here++
                idx = out.indexOf(alias, idx + alias.length)
            }
            if (here > 0) {
                out = out.replace(alias, word)
                hits += here
            }
        }
        return out to hits
    }
}
