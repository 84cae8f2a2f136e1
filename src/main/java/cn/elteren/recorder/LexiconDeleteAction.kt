/*
 * Removes the entry from LexiconStore by its word, then re-renders the lexicon settings page.
 */
package cn.elteren.recorder

/** 删除词条后重渲词库页。 */
internal class LexiconDeleteAction(
    private val entry: Store.LexiconEntry,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        LexiconStore.delete(entry.word)
        activity.settingsLexicon()
    }
}
