/*
 * Trims the word and rejects it if empty, otherwise adds it with the untrimmed alias text. It then
 * reports whether it was new and re-renders the lexicon page.
 */
package cn.elteren.recorder

import android.widget.EditText

/** 添加词条（可带别名）后重渲词库页。 */
internal class LexiconSaveAction(
    private val wordInput: EditText,
    private val activity: MainActivity,
    private val aliasInput: EditText,
) : () -> Unit {
    override fun invoke() {
        val word = wordInput.text.toString().trim()
        // A blank word stops here, with no store call and no re-render.
        if (word.isEmpty()) {
            activity.toast("先输入词条")
            return
        }
        // The result only chooses which toast appears; the page re-renders either way.
        val added = LexiconStore.add(word, aliasInput.text.toString())
        activity.toast(if (added) "已添加「$word」" else "「$word」已在词库里")
        activity.settingsLexicon()
    }
}
