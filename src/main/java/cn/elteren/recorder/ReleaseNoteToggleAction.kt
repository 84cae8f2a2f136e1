/*
 * Toggles a release note: if it is open, its version is removed from expandedNotes, and if it is
 * closed, the version is added. The release notes page then redraws.
 */
package cn.elteren.recorder

internal class ReleaseNoteToggleAction(
    private val isOpen: Boolean,
    private val activity: MainActivity,
    private val note: ReleaseNote,
) : () -> Unit {
    override fun invoke() {
        if (isOpen) activity.expandedNotes.remove(note.version)
        else activity.expandedNotes.add(note.version)
        activity.settingsReleaseNotes()
    }
}
