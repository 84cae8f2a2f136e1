/*
 * Splits 16-bit PCM into voice regions by scoring fixed 512-sample windows with a Silero VAD. Each
 * window's speech flag is recorded. A region opens after 4000 samples of speech, with 8000 samples
 * of lead-in, and closes after 8000 samples without speech or at a 480000-sample cap. emitRegion
 * keeps only regions containing at least 4000 speech-flagged samples.
 */
package cn.elteren.recorder

import android.content.Context
import com.k2fsa.sherpa.onnx.SileroVadModelConfig
import com.k2fsa.sherpa.onnx.Vad
import com.k2fsa.sherpa.onnx.VadModelConfig

object VadRegions {
 /**
  * The same stored threshold feeds both the model config and the comparison in find.
  */
 fun vadThreshold(): Float = Graph.prefs.getFloat("vad_threshold", 0.5f)

 fun config(c: Context): VadModelConfig = VadModelConfig(
  SileroVadModelConfig(
   Models.file(c, "vad", "silero_vad.onnx").absolutePath,
   minSilenceDuration = 0.5f,
   minSpeechDuration = 0.25f,
   windowSize = 512,
   maxSpeechDuration = 30f,
   threshold = vadThreshold(),
  ),
  numThreads = 1,
 )

 /**
  * A new Vad is built per call and released in finally, so no state carries between calls.
  */
 fun find(c: Context, pcm: ShortArray): List<VoiceRegion> {
  // The window count rounds up, so a short tail still gets a window.
  val vad = Vad(config = config(c)); val out = ArrayList<VoiceRegion>(); val windows = (pcm.size + 511) / 512
  val speech = BooleanArray(windows); val threshold = vadThreshold()
  try {
   var start = -1; var end = -1; var regionStart = -1
   for (w in 0 until windows) {
    // Samples are scaled by 1/32768 into [-1, 1). The last window is zero-padded to 512.
    val base = w * 512; val one = FloatArray(512) { val i = base + it; if (i < pcm.size) pcm[i] / 32768f else 0f }
    val active = vad.compute(one) >= threshold; speech[w] = active
    if (active) {
     if (start < 0) start = base; end = minOf(pcm.size, base + 512)
     // Example: speech starting at sample 10240 opens a region once it reaches 14240, with
     // regionStart = 2240.
     if (regionStart < 0 && end - start >= 4000) regionStart = maxOf(0, start - 8000)
    } else if (regionStart < 0) start = -1
    else if (base + 512 - end >= 8000) { emitRegion(pcm, speech, out, regionStart, end); regionStart = -1; start = -1 }
    // cap a region's length, continuing with a new one if speech goes on
    if (regionStart >= 0 && base + 512 - regionStart >= 480000) {
     // Example: with regionStart 0, the window at base 479744 reaches 480256, so the cut is
     // 480000. If speech is still active, a new region begins there without lead-in.
     val cut = minOf(pcm.size, regionStart + 480000)
     emitRegion(pcm, speech, out, regionStart, cut)
     regionStart = -1; start = -1
     if (active) { start = cut; regionStart = cut }
    }
   }
   // A region still open at the end runs to the last sample.
   if (regionStart >= 0) { emitRegion(pcm, speech, out, regionStart, pcm.size); regionStart = -1; start = -1 }
  } finally { vad.release() }
  return out
 }

 private fun emitRegion(pcm: ShortArray, speech: BooleanArray, out: MutableList<VoiceRegion>, rawStart: Int, rawEnd: Int) {
  val start = rawStart.coerceAtLeast(0); val end = rawEnd.coerceAtMost(pcm.size)
  if (end <= start) return
  var speechSamples = 0
  // Example: for start 1000 and end 2000, windows 1 and 2 are scanned. Window 1 contributes only
  // samples 1000 to 1024, which is 24.
  for (w in start / 512 until ((end + 511) / 512)) if (speech[w]) {
   val ws = w * 512; speechSamples += (minOf(end, ws + 512) - maxOf(start, ws)).coerceAtLeast(0)
  }
  if (speechSamples >= 4000) out += VoiceRegion(start, end, speechSamples)
 }
}
