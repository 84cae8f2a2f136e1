package cn.elteren.recorder

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.StandInServer
import java.io.File

/**
 * The README's start command (not part of the test suite): starts the app under Robolectric as
 * Android does (manifest → RecorderApp → MainActivity) with the stand-in server on loopback,
 * prints what the screen shows and saves target/home.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test fun start() {
        // The stand-in server for the outside services, and the settings that point the app at it.
        val server = StandInServer(File("target/standin").apply { mkdirs() }, "backup-token", "api-key")
        Graph.prefs.edit().putString("update_manifest_url", server.url("/app-release.json")).putString("chat_api_url", server.url("/chat/completions"))
            .putString("backup_url", server.url("/backup")).apply { Models.list.forEach { putString("model_${it.id}_url", server.url("/files/${it.url.substringAfterLast('/')}")) } }.commit()
        println("stand-in server: ${server.url("/")} serving ${server.folder}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        if (activity.extraPage == "wizard") {
            // A first start shows the wizard: print it, then skip through it to the home page.
            println(activity.shown().joinToString("\n", "---- 首次向导 ----\n", "\n"))
            activity.click("下一步"); activity.click("下一步"); activity.click("完成")
        }
        println(activity.shown().joinToString("\n", "---- 首页 ----\n", "\n------------"))
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 2200)
        val bitmap = Bitmap.createBitmap(1080, 2200, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved target/home.png")
        server.close()
    }
}
