package cn.elteren.recorder

import kotlin.jvm.internal.Lambda

internal class ChaptersRefreshAction(private val activity: MainActivity) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        activity.runOnUiThread {
            // Rebuilds only if the chapters page is still showing when this runs.
            if (activity.extraPage == "chapters") activity.chapters()
        }
    }
}
