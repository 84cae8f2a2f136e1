package cn.elteren.recorder

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.media.AudioTrack
import android.media.MediaFormat
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import java.io.File
import kotlin.math.PI
import kotlin.math.sin

fun app() = RuntimeEnvironment.getApplication()

/**
 * The device part the host lacks: microphone permission, and an Opus encoder behind MediaCodec
 * (Robolectric's default codec only copies bytes), here encoding each 20 ms frame with Concentus.
 */
fun device() {
    shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    val encoder = OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP).apply { bitrate = 24000 }
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_OPUS, ShadowMediaCodec.CodecConfig(640, 4000) { input, output ->
        val pcm = ShortArray(input.remaining() / 2) { input.order(ByteOrder.LITTLE_ENDIAN).short }
        if (pcm.size == 320) { val b = ByteArray(4000); output.put(b, 0, encoder.encode(pcm, 0, 320, b, 0, b.size)) }
    })
}

/** A voice-like signal: a fundamental with two harmonics, [amp] of full scale. */
fun voice(f0: Double, amp: Double = 0.3): (Long) -> Short = { n ->
    val t = n / 16000.0
    (32767 * amp * (0.6 * sin(2 * PI * f0 * t) + 0.3 * sin(4 * PI * f0 * t) + 0.1 * sin(6 * PI * f0 * t))).toInt().toShort()
}

/** Feeds the microphone from [signal], sample by sample from sample 0, in real time unless told. */
fun microphone(realtime: Boolean = true, signal: (Long) -> Short) {
    var n = 0L
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            if (realtime) Thread.sleep(sizeInShorts / 16L)
            for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = signal(n++)
            return sizeInShorts
        }
    })
}

/** The host's part of model installation: the files, installed.sha256 and the verified marker. */
fun installModels(vararg ids: String, tokens: String = "你\n好\n们\n说\n话") {
    for (id in ids) {
        val model = Models.list.first { it.id == id }
        model.files.forEach { Models.file(app(), id, it).writeText(if (it.endsWith("tokens.txt")) tokens else "model $it") }
        File(Models.dir(app(), id), "installed.sha256").writeText(model.files.joinToString("\n") { "${sha256(Models.file(app(), id, it))}  $it" })
        File(Models.dir(app(), id), "verified").writeText(model.hash)
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** One second of the main looper's clock, so the pages' 1-second refresh runs. */
fun tick() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))

fun await(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        idle(); Thread.sleep(20)
    }
}

private val services = mutableListOf<ServiceController<RecordingService>>()

/** Starts the service the way the system would for the app's last startForegroundService call. */
fun startedService(): ServiceController<RecordingService> {
    val intent = shadowOf(app()).nextStartedService
    return Robolectric.buildService(RecordingService::class.java, intent).create().startCommand(0, 1).also { services += it }
}

/** Ends the services a test started, as the end of its process would. */
fun stopServices() { services.forEach { runCatching { it.destroy() } }; services.clear() }

/** Delivers the app's next startForegroundService intent to the running service. */
fun ServiceController<RecordingService>.deliver() = apply { get().onStartCommand(shadowOf(app()).nextStartedService, 0, 2) }

fun ServiceController<RecordingService>.send(action: String) = apply {
    get().onStartCommand(Intent(app(), RecordingService::class.java).setAction(action), 0, 3)
}

fun confirmDialog() {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
}

fun texts(v: View): List<String> = when (v) {
    is TextView -> listOf(v.text.toString())
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

fun Activity.shown() = texts(window.decorView)

fun <T : View> find(v: View, type: Class<T>, label: String? = null): List<T> = when {
    type.isInstance(v) && (label == null || (v as? TextView)?.text?.toString() == label) -> listOf(type.cast(v)!!)
    v is ViewGroup -> (0 until v.childCount).flatMap { find(v.getChildAt(it), type, label) }
    else -> emptyList()
}

fun Activity.click(label: String) {
    val view = find(window.decorView, TextView::class.java, label).firstOrNull() ?: error("no \"$label\" in ${shown()}")
    assertTrue(view.performClick()); idle()
}

fun home(): MainActivity {
    Graph.prefs.edit().putBoolean("wizard_done", true).commit()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** The device's audio output for 16-bit PCM, which Robolectric's AudioTrack leaves unwritten: forwarded to the byte path. */
@Implements(AudioTrack::class)
class DeviceAudioTrack : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, format: Int, isBlocking: Boolean): Int {
        val bytes = ByteBuffer.allocate(sizeInShorts * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until sizeInShorts) bytes.putShort(audioData[offsetInShorts + i])
        return native_write_byte(bytes.array(), 0, sizeInShorts * 2, format, isBlocking) / 2
    }
}
