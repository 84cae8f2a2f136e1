package cn.elteren.recorder

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.TextUtils
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.io.File
import kotlin.math.abs
import kotlin.math.sin

/** 主界面：首页、转写记录、章节、存储、设置各页与首次向导，视图全部由代码构建。 */
class MainActivity : Activity() {
    /** The page shown besides home (null), e.g. "records", "chapters", "storage", "settings". */
    var extraPage: String? = null
    /** How many of the day's newest segments the records page lists. */
    var limit = 150
    /** Versions whose release notes are expanded. */
    val expandedNotes = mutableSetOf<String>()

    private lateinit var scroll: ScrollView
    private lateinit var page: LinearLayout
    private val handler = Handler(Looper.getMainLooper())
    private var player: Playback? = null
    private var window = 30
    private val rowViews = HashMap<Long, View>()
    private val openGaps = mutableSetOf<Long>()
    private var chapterData: Pair<List<Pair<String, String>>, DailyBrief?>? = null
    private var person: String? = null
    private var crashText: String? = null
    private var enrollStatus = ""
    private var enrollMean: FloatArray? = null
    private var wave: TextView? = null
    private var recorded: TextView? = null
    private var shownState = ""
    /** Updates the records page's player panel in place. */
    private var panel: (() -> Unit)? = null
    /** The transcription pass end the records page was drawn after. */
    private var shownRun = 0L

    private val refresh = object : Runnable {
        override fun run() {
            when (extraPage) {
                null -> if (homeKey() != shownState) render() else { wave?.text = waveText(); recorded?.text = recordedText() }
                "records" -> if (Graph.prefs.getLong("transcribe_last_run", 0) != shownRun) loadRecords() else panel?.invoke()
            }
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 24, 32, 48) }
        scroll = ScrollView(this).apply { addView(page) }
        setContentView(scroll)
        if (Graph.prefs.getBoolean("wizard_done", false)) render() else wizard(Graph.prefs.getInt("wizard_step", 0))
    }

    override fun onResume() { super.onResume(); handler.postDelayed(refresh, 1000) }

    override fun onPause() { handler.removeCallbacks(refresh); super.onPause() }

    override fun onDestroy() { player?.close(); player = null; super.onDestroy() }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 2) service("START")
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        when (extraPage) {
            null, "wizard" -> super.onBackPressed()
            "settings", "records", "chapters" -> homePage()
            else -> settings()
        }
    }

    // ---- view helpers ----
    private fun start(name: String?, title: String) {
        extraPage = name; page.removeAllViews(); rowViews.clear(); wave = null; recorded = null; panel = null
        if (name != null) text(title, 20f)
    }

    private fun text(s: CharSequence, size: Float = 15f) =
        TextView(this).apply { text = s; textSize = size; setPadding(0, 8, 0, 8) }.also(page::addView)

    private fun btn(label: String, action: () -> Unit) = Button(this).apply { text = label; setOnClickListener { action() } }

    private fun button(label: String, action: () -> Unit) = btn(label, action).also(page::addView)

    private fun row(vararg views: View) = LinearLayout(this).apply { views.forEach { addView(it) } }.also(page::addView)

    private fun input(hint: String, value: String = "", type: Int = InputType.TYPE_CLASS_TEXT) =
        EditText(this).apply { this.hint = hint; setText(value); inputType = type }.also(page::addView)

    private fun secret(hint: String) = input(hint).apply { transformationMethod = PasswordTransformationMethod.getInstance() }

    private fun check(label: String, key: String, default: Boolean) = CheckBox(this).apply {
        text = label; isChecked = Graph.prefs.getBoolean(key, default)
        setOnCheckedChangeListener { _, on -> Graph.prefs.edit().putBoolean(key, on).commit() }
    }.also(page::addView)

    private fun spinner(items: List<String>, selected: Int) = Spinner(this).apply {
        adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_item, items)
        setSelection(selected.coerceAtLeast(0))
    }.also(page::addView)

    private fun home() = button("返回首页") { homePage() }

    private fun mb(bytes: Long) = if (bytes < 1_000_000) "${bytes / 1000} KB" else "%.1f MB".format(bytes / 1e6)

    fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    fun confirm(title: String, message: String, button: String, action: () -> Unit) {
        AlertDialog.Builder(this).setTitle(title).setMessage(message)
            .setPositiveButton(button) { _, _ -> action() }.setNegativeButton("取消", null).show()
    }

    private fun service(action: String) {
        RecordingService.tryStart(this, action)
        val shown = extraPage
        handler.postDelayed({ if (extraPage == shown) RenderAction(this).invoke() }, 500)
    }

    private fun waveText() = RecordingService.levelsSnapshot().takeLast(40)
        .joinToString("") { "▁▂▃▄▅▆▇█"[(it * 7.99f).toInt().coerceIn(0, 7)].toString() }.ifEmpty { "（未在录音）" }

    private fun homeKey() = Graph.state() + Graph.prefs.getBoolean("vor_paused", false)

    private fun recordedText() = "今日已录 ${elapsed(RecordingService.todayRecordedMs())} · 有效语音 ${elapsed(LiveVad.todayMs(this))}"

    /** 重渲当前页：声纹页、敏感时段页，其余为首页。 */
    fun render() = when (extraPage) {
        "voice" -> { enrollStatus = ""; settingsVoice() }
        "periods" -> periods()
        else -> homePage()
    }

    // ---- home ----
    private fun homePage() {
        start(null, "")
        val state = Graph.state()
        shownState = homeKey()
        val recording = state == "recording"
        val mascot = ImageView(this).apply { setImageResource(R.drawable.mascot); tag = "mascot"; setTag(R.drawable.mascot, 0) }
        page.addView(mascot, LinearLayout.LayoutParams(180, 180))
        mascot.post(MascotFrame(0, this, recording, 1f, 6.0))
        text(when (state) { "recording" -> "● 正在录音"; "paused" -> "已暂停"; "error" -> "录音已中断"; else -> "已停止" }, 22f)
        Graph.prefs.getString("detail", "")?.takeIf { it.isNotBlank() }?.let { text(it) }
        when (state) {
            "recording" -> row(btn("暂停") { service("PAUSE") }, btn("停止") { stop() }, btn("🔖 打点") { service("MARK"); toast("已打点") })
            "paused" -> row(btn("继续录音") { service("RESUME") }, btn("停止") { stop() })
            else -> button("开始录音") {
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) service("START")
                else requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 2)
            }
        }
        wave = text(waveText())
        val day = today()
        val stats = Graph.db.segmentStats(day)
        recorded = text(recordedText())
        text("今日 ${stats.total} 段，已转写 ${stats.done} 段（语音 ${elapsed(stats.doneVoiced)} / ${elapsed(stats.voiced)}）" +
            if (Graph.db.hasPendingSegments(day)) " · 还有待转写" else "")
        if (Graph.prefs.getBoolean("vor_paused", false)) text("声控录音：静音中，暂停写入")
        text(progress())
        val brief = Graph.db.brief(day)
        val summary = brief?.let { runCatching { BriefGenerator.gson.fromJson(it.json, DailyBrief::class.java).summary }.getOrNull() }
        val status = when (brief?.status) { null -> "未生成"; "queued" -> "等待生成"; "generating" -> "生成中"; else -> brief.status }
        val note = brief?.error?.ifBlank { null } ?: status
        text("今日摘要：" + (summary?.let { if (brief?.status == "done") it else "$it（$note）" } ?: note) +
            (Graph.prefs.getString("summary_progress", "")?.takeIf { it.isNotBlank() && brief?.status == "generating" }?.let { "（$it）" } ?: ""))
        for (key in listOf("recovery_notice", "interruption_notice", "call_notice", "expiry_notice")) {
            Graph.prefs.getString(key, null)?.let { notice -> text("⚠ $notice"); button("知道了", RemoveKeyAction(key, this)) }
        }
        if (Graph.prefs.contains("low_battery_saved")) {
            text("⚠ 电量低，已于 ${clock(Graph.prefs.getLong("low_battery_saved", 0))} 保存当前录音")
            button("知道了", RemoveKeyAction("low_battery_saved", this))
        }
        val active = SensitivePeriods.active()
        if (active.isNotEmpty()) {
            text("敏感时段中（${active.first().note}），将于 ${clock(active.maxOf { it.end })} 恢复")
            button("取消本次") { service("OVERRIDE") }
        } else SensitivePeriods.occurrences().filter { it.start > now() && !Graph.prefs.getBoolean("override_${it.id}", false) }
            .minByOrNull { it.start }?.let { next ->
                text("下一个敏感时段 ${clock(next.start)}–${clock(next.end)} ${next.note}")
                button("取消本次", OverrideAction(next, this))
            }
        row(btn("转写记录") { limit = 150; loadRecords() }, btn("章节速览") { chapterData = null; chapters() })
        row(btn("存储管理") { storage() }, btn("设置") { settings() })
    }

    private fun stop() = confirm("停止录音？", "停止后麦克风关闭，不再自动恢复录音。", "停止") { service("STOP") }

    private fun progress(): String {
        val p = Graph.prefs
        val done = p.getInt("transcribe_done", 0); val total = p.getInt("transcribe_total", 0)
        return "转写：" + when (p.getString("transcribe_state", "")) {
            "running" -> "进行中 $done/$total ${p.getString("transcribe_current", "")}（更新于 ${clock(p.getLong("transcribe_updated", 0))}）"
            "paused_power" -> "电量低，已暂停"
            "paused_heat" -> "手机偏热，已暂停"
            "waiting_model" -> "等待模型就绪"
            "idle" -> "空闲，上轮完成 ${p.getInt("transcribe_last_done", 0)} 段（${clock(p.getLong("transcribe_last_run", 0))}）"
            else -> "尚未运行"
        }
    }

    // ---- records ----
    fun loadRecords() {
        start("records", "转写记录 · ${today()}")
        shownRun = Graph.prefs.getLong("transcribe_last_run", 0)
        player?.let { p ->
            val info = text("")
            val toggle = btn("") { p.toggle(); loadRecords() }
            row(toggle, btn("-10秒") { p.seek(-10) }, btn("+10秒") { p.seek(10) }, btn("倍速") { p.faster(); loadRecords() })
            val bar = SeekBar(this).apply {
                max = 1000
                setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(s: SeekBar, value: Int, user: Boolean) { if (user) p.seekFraction(value) }
                    override fun onStartTrackingTouch(s: SeekBar) = Unit
                    override fun onStopTrackingTouch(s: SeekBar) = Unit
                })
            }.also(page::addView)
            panel = {
                info.text = "播放 ${p.segment?.let { clock(it.start) } ?: "加载中"} · ${p.speed} 倍速"
                toggle.text = if (p.playing) "暂停" else "播放"
                bar.progress = if (p.pcm.isEmpty()) 0 else (p.position.toLong() * 1000 / p.pcm.size).toInt()
            }.also { it() }
        }
        val day = today()
        val all = Graph.db.segments(day)
        val shown = all.sortedByDescending { it.start }.take(limit)
        button("视图：每 $window 分钟（点此切换）") { window = if (window == 30) 10 else 30; loadRecords() }
        val markers = Graph.db.markers(day)
        markers.forEach { t ->
            button("🔖 ${clock(t)}") {
                shown.minByOrNull { abs(it.start - t) }?.let { s -> rowViews[s.id]?.let { v -> scroll.smoothScrollTo(0, v.top) } }
            }
        }
        val span = window * 60_000L
        shown.groupBy { it.start / span }.toSortedMap(reverseOrder()).forEach { (w, segs) ->
            text("${clock(w * span)}–${clock((w + 1) * span)} · ${segs.size} 段", 17f)
            segs.sortedWith(WindowStartDescendingComparator).forEach(::segmentRow)
        }
        if (all.size > limit) button("加载更多", LoadMoreAction(this))
        Graph.db.gaps(day).forEach { g ->
            val detail = "${clock(g.start)}–${clock(g.end)} 未录音：" + when (g.reason) {
                "user" -> "手动暂停"; "sensitive" -> "敏感时段"; "mic" -> "麦克风被占用"; "vor" -> "声控静音"
                "storage" -> "存储不足"; else -> "系统中断"
            } + if (g.note.isNotBlank()) "（${g.note}）" else ""
            val long = g.end - g.start >= 60_000
            if (long && g.start !in openGaps) {
                val s = (g.end - g.start) / 1000
                text("静音约 ${s / 60} 分 ${s % 60} 秒").setOnClickListener { openGaps += g.start; loadRecords() }
            } else text(detail)
        }
        if (all.any { it.status == "failed" }) button("重试失败段") {
            Graph.db.retryFailed(); Jobs.transcribeNow(this); toast("已重新排队转写"); loadRecords()
        }
        Graph.db.chunks().filter { c -> dateOf(c.start) == day && c.status != "writing" && all.none { it.chunk == c.id } }.forEach { c ->
            button("▶ 整段 ${clock(c.start)}–${clock(c.end)}", PlayChunkAction(this, c))
        }
        row(btn("导出文本", ExportAction(this)), btn("导出 Markdown 分享") { MarkdownExport.exportAndShare(this, day) })
        home()
    }

    private fun segmentRow(s: Segment) {
        val status = when (s.status) { "failed" -> " · 转写失败"; "pending" -> " · 待转写"; "expired" -> " · 音频已过期"; else -> "" }
        rowViews[s.id] = text("${clock(s.start)}–${clock(s.end)} · ${s.speaker.ifBlank { "未区分" }}$status")
        text(s.text.ifBlank { "（暂无文字）" }).apply {
            maxLines = 3; ellipsize = TextUtils.TruncateAt.END
            setOnClickListener { ToggleMaxLinesAction(this).invoke() }
        }
        val actions = mutableListOf(btn("播放") { play(s) }, btn("改说话人", CorrectSpeakerAction(s, this)), btn("删除") {
            AlertDialog.Builder(this).setTitle("删除这段？")
                .setItems(arrayOf("删除文字", "删除整块音频")) { _, which -> DeleteSegmentAction(which, s, this).invoke() }.show()
        })
        if (s.status == "failed") actions += btn("重新转写", TranscribeAction(s, this))
        row(*actions.toTypedArray())
    }

    fun play(segment: Segment) {
        val p = player ?: Playback().also { player = it }
        p.load(segment, { runOnUiThread { toast("音频已删除或无法解码") }; ReloadRecordsAction(this).invoke() })
        if (extraPage == "records") loadRecords()
    }

    // ---- chapters ----
    fun chapters() {
        val data = chapterData
        if (data == null) {
            start("chapters", "章节速览 · ${today()}"); text("正在整理…")
            Graph.io.execute {
                val day = today()
                val segs = Graph.db.segments(day).filter { it.status == "done" && it.text.isNotBlank() }
                val windows = segs.groupBy { it.start / 1_800_000L }.toSortedMap().map { (w, list) ->
                    "${clock(w * 1_800_000L)}–${clock((w + 1) * 1_800_000L)}" to list.joinToString(" ", transform = ChapterJoinedSegmentText)
                }
                val brief = Graph.db.brief(day)
                    ?.let { runCatching { BriefGenerator.gson.fromJson(it.json, DailyBrief::class.java) }.getOrNull() }
                chapterData = windows to brief
                ChaptersRefreshAction(this).invoke()
            }
            return
        }
        chapterData = null
        start("chapters", "章节速览 · ${today()}")
        if (data.first.isEmpty()) text("今天还没有转写文字")
        data.first.forEach { (title, body) -> text(title, 17f); text(body).maxLines = 6 }
        val brief = data.second
        if (brief == null) text("今日摘要尚未生成") else {
            text("决定（${brief.decisions.size}）", 17f)
            brief.decisions.forEach { text("• ${it.text}\n  「${it.quote}」") }
            text("待办（${brief.todos.size}）", 17f)
            brief.todos.sortedWith(compareBy { it.deadline.ifBlank { "9999" } }).forEach {
                text("☐ ${it.text}" + (if (it.deadline.isNotBlank()) " · 截止 ${it.deadline}" else "") + (if (it.owner.isNotBlank()) " · ${it.owner}" else ""))
            }
            text("提到的人", 17f)
            brief.people.forEach { name ->
                button(name) { person = if (person == name) null else name; chapterData = data; chapters() }
                if (person == name) (brief.decisions + brief.todos).filter { name in it.text || name in it.quote || name == it.owner }
                    .map { it.text }.ifEmpty { listOf("没有相关条目") }.forEach { text("  · $it") }
            }
        }
        button("刷新") { chapters() }
        home()
    }

    // ---- storage ----
    fun storage() {
        start("storage", "存储管理")
        val chunks = Graph.db.chunks().filter { !it.deleted }
        text("音频共 ${mb(chunks.sumOf { File(it.path).length() })} · 剩余空间 ${mb(Graph.available())}")
        chunks.groupBy { dateOf(it.start) }.toSortedMap(reverseOrder()).forEach { (day, list) ->
            text("$day · ${list.size} 段 · ${mb(list.sumOf { File(it.path).length() })}")
            row(btn("延长 7 天", ExtendAction(list, this)), btn("删除这天音频") {
                confirm("删除 $day 的音频？", "只删音频，文字与摘要保留。删除后无法恢复。", "删除") {
                    DeleteThenRefreshAction(list.filter { it.status != "writing" }, this).invoke()
                }
            })
        }
        val audioDays = Graph.prefs.getInt("audio_days", 30)
        text("音频保留期：$audioDays 天")
        val presets = listOf(3, 7, 14, 30)
        val spin = spinner(presets.map { "$it 天" } + "自定义", presets.indexOf(audioDays).let { if (it < 0) 4 else it })
        button("保存保留期", AudioDaysSaveAction(spin, this))
        button("清理 $audioDays 天前音频") {
            // Built at the tap, so a day just extended is skipped, as Store.cleanup skips it.
            val kept = Graph.db.kept()
            val old = Graph.db.chunks().filter { it.status == "done" && it.end < now() - 86_400_000L * audioDays && it.id !in kept }
            CleanupConfirmAction(old.filter { !it.referenced }, this, audioDays, old.count { it.referenced }).invoke()
        }
        text("删除记录", 17f)
        Graph.db.deletionLog().ifEmpty { listOf("暂无") }.forEach { text(it) }
        home()
    }

    fun customAudioDays() {
        val field = EditText(this).apply { inputType = InputType.TYPE_CLASS_NUMBER; hint = "天数（1–3650）" }
        AlertDialog.Builder(this).setTitle("自定义音频保留天数").setView(field).setPositiveButton("保存") { _, _ ->
            val days = field.text.toString().toIntOrNull()?.takeIf { it in 1..3650 }
            if (days == null) toast("请输入 1–3650 的天数") else {
                Graph.prefs.edit().putInt("audio_days", days).commit(); toast("音频保留期已改为 $days 天")
            }
            storage()
        }.setNegativeButton("取消", null).show()
    }

    // ---- settings ----
    private fun settings() {
        start("settings", "设置")
        button("录音") { settingsRecording() }
        button("敏感时段") { periods() }
        button("模型") { settingsModels() }
        button("我的声纹") { settingsVoice() }
        button("摘要服务 key") { settingsKey() }
        button("保留期") { settingsRetention() }
        button("文字备份") { settingsBackup() }
        button("词库") { settingsLexicon() }
        button("保活清单") { keepalive() }
        button("应用更新") { settingsUpdate() }
        button("崩溃日志") { settingsCrash() }
        button("版本说明") { settingsReleaseNotes() }
        button("存储管理") { storage() }
        home()
    }

    private fun settingsRecording() {
        start("recording", "录音设置")
        check("开机后自动恢复录音", "boot_resume", true)
        check("声控录音（无声时暂停写入）", "vor_enabled", false)
        val silence = input("静音多少秒后暂停", Graph.prefs.getInt("vor_silence_secs", 5).toString(), InputType.TYPE_CLASS_NUMBER)
        val vad = input("人声灵敏度阈值（0–1）", VadRegions.vadThreshold().toString(), InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        val battery = input("低电量百分比", Graph.prefs.getInt("low_battery_pct", 15).toString(), InputType.TYPE_CLASS_NUMBER)
        check("允许为填写 key 之前的日子补做摘要", "backfill_approved", false)
        button("保存") {
            val s = silence.text.toString().toIntOrNull(); val v = vad.text.toString().toFloatOrNull(); val b = battery.text.toString().toIntOrNull()
            if (s == null || s < 1 || v == null || v <= 0f || v >= 1f || b == null || b !in 1..99) { toast("请检查输入"); return@button }
            Graph.prefs.edit().putInt("vor_silence_secs", s).putFloat("vad_threshold", v).putInt("low_battery_pct", b).commit()
            toast("已保存")
        }
        button("敏感时段") { periods() }
        button("返回设置") { settings() }
    }

    fun periods() {
        start("periods", "敏感时段")
        SensitivePeriods.active().forEach { text("进行中：${it.note} 至 ${clock(it.end)}"); button("取消本次") { service("OVERRIDE") } }
        SensitivePeriods.all().forEach { p ->
            val hm = { m: Int -> "%02d:%02d".format(m / 60, m % 60) }
            text("${hm(p.startMinute)}–${hm(p.endMinute)} · " + (if (p.date.isNotEmpty()) p.date else "每周 ${p.weekdays.joinToString(",")}") + " · ${p.note}")
            button("删除", RemovePeriodAction(this, p))
        }
        text("添加时段", 17f)
        val from = input("开始 HH:mm", "22:00"); val to = input("结束 HH:mm", "07:00")
        val days = input("星期（1=周一…7=周日，逗号分隔）", "1,2,3,4,5,6,7"); val date = input("或指定日期 yyyy-MM-dd（留空按星期）")
        val note = input("备注")
        button("添加") {
            val minute = { s: String -> s.trim().split(":").takeIf { it.size == 2 }?.let { (h, m) -> h.toIntOrNull()?.let { hh -> m.toIntOrNull()?.let { mm -> if (hh in 0..23 && mm in 0..59) hh * 60 + mm else null } } } }
            val a = minute(from.text.toString()); val b = minute(to.text.toString())
            val week = days.text.toString().split(",", "，").mapNotNull { it.trim().toIntOrNull() }.filter { it in 1..7 }.distinct()
            val d = date.text.toString().trim()
            if (a == null || b == null || a == b || (d.isEmpty() && week.isEmpty()) || (d.isNotEmpty() && runCatching { java.time.LocalDate.parse(d) }.isFailure)) {
                toast("请检查时间、星期或日期"); return@button
            }
            SensitivePeriods.save(SensitivePeriods.all() + SensitivePeriod(startMinute = a, endMinute = b, weekdays = week, date = d, note = note.text.toString().trim()))
            periods()
        }
        button("返回设置") { settings() }
    }

    private fun downloadAll(ids: List<String> = Models.list.filter { it.id != "whisper" }.map { it.id }) {
        if (isMetered(this)) confirm("使用流量下载？", "当前是计费网络，模型约 ${mb(Models.list.filter { it.id in ids }.sumOf { it.bytes })}。", "下载", DownloadAllAction(ids, this))
        else DownloadAllAction(ids, this).invoke()
    }

    private fun settingsModels() {
        start("models", "模型")
        val p = Graph.prefs
        text("网络：${network(this)} · 识别引擎：${p.getString("engine", "SenseVoice")}")
        Models.list.forEach { m ->
            val state = p.getString("model_${m.id}_state", null) ?: if (Models.ready(this, m.id)) "已下载" else "未下载"
            val eta = p.getLong("model_${m.id}_eta", -1)
            text("${m.name}：$state · ${mb(p.getLong("model_${m.id}_bytes", 0))} / ${mb(m.bytes)}" +
                (if (state == "下载中" && eta >= 0) " · 剩余约 ${eta / 60} 分 ${eta % 60} 秒" else "") +
                (p.getString("model_${m.id}_error", "")?.takeIf { it.isNotBlank() }?.let { "\n$it" } ?: ""))
            row(btn("下载") { downloadAll(listOf(m.id)); settingsModels() }, btn("暂停") { Models.pause(this, m.id); settingsModels() })
        }
        button("下载全部") { downloadAll() }
        text("转写日志", 17f)
        text(p.getString("transcribe_log", "")?.ifBlank { null } ?: "暂无")
        button("返回设置") { settings() }
    }

    private fun settingsVoice() {
        start("voice", "我的声纹")
        val since = Graph.prefs.getLong("enrollment_since", 0)
        text(if (since > 0) "已录入（${dateOf(since)} ${clock(since)}）" else "未录入")
        if (enrollStatus.isNotEmpty()) text(enrollStatus)
        button("开始录入") { startEnrollment(false, FloatArray(0)) }
        enrollMean?.let { button("重新录入", EnrollmentRestartAction(this, it)) }
        button("清除声纹", VoiceClearAction(this))
        text("阈值校准", 17f)
        val p = Graph.prefs
        text("当前阈值：长段 ${VoiceThresholds.longThr()} · 中段 ${VoiceThresholds.midThr()}")
        if (p.contains("calib_time")) text("上次校准 ${dateOf(p.getLong("calib_time", 0))}：${p.getInt("calib_samples", 0)} 段（长 ${p.getInt("calib_long_n", 0)} / 中 ${p.getInt("calib_mid_n", 0)}）" +
            "；长段漏判 ${p.getInt("calib_long_miss", 0)}、误判 ${p.getInt("calib_long_false", 0)}；中段漏判 ${p.getInt("calib_mid_miss", 0)}、误判 ${p.getInt("calib_mid_false", 0)}")
        val result = text("")
        button("统计并给出建议", CalibrationAction(result, this))
        for ((tier, key) in listOf("长段" to "long", "中段" to "mid")) if (p.contains("calib_${key}_suggest")) {
            val value = p.getFloat("calib_${key}_suggest", 0f)
            button("采用${tier}建议 $value") { p.edit().putFloat("voice_thr_$key", value).commit(); toast("${tier}阈值已改为 $value"); settingsVoice() }
        }
        button("返回设置") { settings() }
    }

    fun startEnrollment(restart: Boolean, mean: FloatArray) {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { toast("请先授予录音权限"); return }
        enrollStatus = "录入中：请自然说话约 12 秒…"
        settingsVoice()
        Graph.io.execute {
            val result = runCatching {
                VoiceEngine(this).use { engine ->
                    val vectors = List(3) { engine.vector(listen(4)) }
                    val all = if (restart && mean.size == vectors[0].size) vectors + listOf(mean) else vectors
                    val avg = normalize(FloatArray(vectors[0].size) { i -> all.sumOf { it[i].toDouble() }.toFloat() / all.size })
                    avg to vectors.minOf { cosine(it, avg) }
                }
            }
            runOnUiThread {
                result.onSuccess { (avg, consistency) ->
                    if (consistency >= VoiceThresholds.CONSISTENCY) {
                        Graph.voice.save(avg); enrollMean = null; enrollStatus = "声纹已录入（一致性 %.2f）".format(consistency)
                    } else {
                        enrollMean = avg; enrollStatus = "三段录音不一致（一致性 %.2f），请在安静处重新录入".format(consistency)
                    }
                }.onFailure { enrollStatus = "录入失败：声纹模型未就绪或麦克风不可用" }
                if (extraPage == "voice") settingsVoice()
            }
        }
    }

    /** [seconds] of 16 kHz microphone audio as floats. */
    private fun listen(seconds: Int): FloatArray = Microphone.open().use { mic ->
        mic.start()
        var pcm = ShortArray(0)
        while (pcm.size < seconds * 16000) pcm += mic.read()
        FloatArray(seconds * 16000) { pcm[it] / 32768f }
    }

    private fun saveKey(key: String) {
        Graph.secrets.edit().putString("service_credential", key.trim()).commit()
        if (!Graph.prefs.contains("key_since")) Graph.prefs.edit().putLong("key_since", now()).commit()
    }

    private fun settingsKey() {
        start("key", "摘要服务 key")
        val status = text(if (Graph.secrets.getString("service_credential", "").isNullOrBlank()) "状态：未填写" else "状态：已填写")
        val field = secret("粘贴 key")
        row(btn("显示/隐藏", TogglePasswordAction(field)), btn("保存") {
            if (field.text.isBlank()) toast("先输入 key") else { saveKey(field.text.toString()); field.setText(""); status.text = "状态：已填写"; toast("已保存") }
        })
        row(btn("清除", ClearCredentialAction(status)), btn("测试连接", ConnectionTestAction(status, this)))
        val brief = Graph.db.brief(today())
        text("今日摘要：${brief?.status ?: "未生成"} ${brief?.error ?: ""} ${Graph.prefs.getString("summary_progress", "")}")
        button("立即生成今日摘要") { Jobs.summary(this, today()); toast("已加入摘要队列") }
        button("返回设置") { settings() }
    }

    /** Runs on a background thread: one short request with the saved key. */
    fun testConnection(): String = try {
        DeepSeek.requestText("只回复 OK", "ping"); "连接成功"
    } catch (f: SummaryFailure) {
        when (f.status) { 401 -> "key 无效（401）"; 402 -> "账户余额不足（402）"; 429 -> "请求过于频繁（429）"; else -> "服务异常（http ${f.status}）" }
    } catch (e: Exception) {
        "无法连接：${e.message ?: "网络异常"}"
    }

    private fun settingsRetention() {
        start("retention", "保留期")
        val audio = Graph.prefs.getInt("audio_days", 30); val textDays = Graph.prefs.getInt("text_days", 90)
        text("音频保留 $audio 天；文字保留 ${if (textDays <= 0) "永久" else "$textDays 天"}")
        val audioPresets = listOf(3, 7, 14, 30); val textPresets = listOf(30, 90, 180, 0)
        text("音频")
        val a = spinner(audioPresets.map { "$it 天" } + "自定义", audioPresets.indexOf(audio).let { if (it < 0) 4 else it })
        text("文字")
        val t = spinner(listOf("30 天", "90 天", "180 天", "永久", "自定义"), textPresets.indexOf(textDays).let { if (it < 0) 4 else it })
        button("保存", RetentionSaveAction(a, t, this))
        button("返回设置") { settings() }
    }

    fun customRetention(audio: Int?, text: Int?) {
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val a = EditText(this).apply { inputType = InputType.TYPE_CLASS_NUMBER; hint = "音频天数"; setText(audio?.toString() ?: "") }.also(box::addView)
        val t = EditText(this).apply { inputType = InputType.TYPE_CLASS_NUMBER; hint = "文字天数（0 = 永久）"; setText(text?.toString() ?: "") }.also(box::addView)
        AlertDialog.Builder(this).setTitle("自定义保留期").setView(box).setPositiveButton("保存") { _, _ ->
            val ad = a.text.toString().toIntOrNull(); val td = t.text.toString().toIntOrNull()
            if (ad == null || ad !in 1..3650 || td == null || td !in 0..3650) toast("请输入有效天数") else saveRetention(ad, td)
        }.setNegativeButton("取消", null).show()
    }

    fun saveRetention(audioDays: Int, textDays: Int) {
        Graph.prefs.edit().putInt("audio_days", audioDays).putInt("text_days", textDays).commit()
        toast("已保存：音频 $audioDays 天，文字" + if (textDays <= 0) "永久" else " $textDays 天")
        settingsRetention()
    }

    private fun settingsBackup() {
        start("backup", "文字备份")
        text("只备份转写文字与摘要，加密后上传。")
        check("开启文字备份", "backup_enabled", false)
        val url = input("备份地址", TextBackup.url())
        button("保存地址") { Graph.prefs.edit().putString("backup_url", url.text.toString().trim()).commit(); toast("已保存") }
        val token = secret("备份密钥")
        row(btn("显示/隐藏", TogglePasswordAction(token)), btn("保存密钥", BackupCardAction(token, this)))
        text(TextBackup.lastInfo())
        button("立即备份今天") {
            if (!TextBackup.enabled()) toast("请先开启文字备份") else { TextBackup.enqueue(today()); toast("已开始备份") }
        }
        button("返回设置") { settings() }
    }

    fun settingsLexicon() {
        start("lexicon", "词库")
        text("共 ${LexiconStore.count()} 条 · 已纠错 ${Graph.prefs.getInt("lexicon_corrections_total", 0)} 处")
        val word = input("词条，如人名或术语")
        val aliases = input("常被误写成（逗号分隔，最多 5 个）")
        button("添加", LexiconSaveAction(word, this, aliases))
        LexiconStore.all().forEach { e ->
            text(e.word + if (e.aliases.isNotBlank()) " ← ${e.aliases}" else "")
            button("删除", LexiconDeleteAction(e, this))
        }
        button("返回设置") { settings() }
    }

    fun keepalive() {
        start("keepalive", "保活清单")
        listOf("允许通知（录音状态常驻通知栏）", "电池优化设为不限制", "允许自启动与后台运行", "在最近任务里锁定随身录音", "关闭省电模式或把本应用加入白名单")
            .forEachIndexed { i, item ->
                val done = Graph.prefs.getBoolean("keep_$i", false)
                button((if (done) "✅ " else "⬜ ") + item, KeepAliveToggleAction(i, done, this))
            }
        button("返回设置") { settings() }
    }

    private fun settingsUpdate() {
        start("update", "应用更新")
        AppUpdate.maybeCheck(this)
        text(AppUpdate.statusText(this))
        button("检查更新") { AppUpdate.check(this, false); toast("正在检查…"); handler.postDelayed({ if (extraPage == "update") settingsUpdate() }, 1500) }
        val state = Graph.prefs.getString("update_state", "")
        AppUpdate.savedRelease(this)?.takeIf { state == "发现新版" || state == "失败重试" }?.let { rel ->
            button("下载 v${rel.versionName}（可用流量）") { AppUpdate.download(this, rel, true); settingsUpdate() }
        }
        if (state == "已下载待安装") button("安装新版") { AppUpdate.install(this) }
        button("返回设置") { settings() }
    }

    fun settingsCrash() {
        start("crash", "崩溃日志")
        text(CrashLog.summary(this))
        crashText?.let { body ->
            text(body).setTextIsSelectable(true)
            row(btn("复制") {
                getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("crash", body)); toast("已复制")
            }, btn("收起") { crashText = null; settingsCrash() })
        }
        CrashLog.list(this).forEach { e -> button("${e.timeText} ${e.headline}") { crashText = CrashLog.read(this, e.name); settingsCrash() } }
        button("清空", CrashClearAction(this))
        button("返回设置") { settings() }
    }

    fun settingsReleaseNotes() {
        start("notes", "版本说明")
        ReleaseNotes.all.forEach { note ->
            val open = note.version in expandedNotes
            button("${if (open) "▼" else "▶"} v${note.version} · ${note.date}", ReleaseNoteToggleAction(open, this, note))
            if (open) text(note.text)
        }
        button("返回设置") { settings() }
    }

    // ---- first-run wizard ----
    fun nextWizard() {
        val step = Graph.prefs.getInt("wizard_step", 0) + 1
        Graph.prefs.edit().putInt("wizard_step", step).commit()
        wizard(step)
    }

    private fun wizard(step: Int) {
        start("wizard", "欢迎使用随身录音（${(step + 1).coerceAtMost(3)}/3）")
        when (step) {
            0 -> {
                text("音频只存本机并加密；转写在手机上完成。请先允许录音与通知。")
                button("授予权限") { requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS), 1) }
                button("下一步", NextWizardAction(this))
            }
            1 -> {
                text("填写摘要服务 key 后每天生成小结；可跳过，之后在设置里填写。")
                val field = secret("摘要服务 key（可选）")
                val next = btn("下一步") { if (field.text.isNotBlank()) saveKey(field.text.toString()); nextWizard() }
                field.addTextChangedListener(StepButtonWatcher(next))
                page.addView(next)
            }
            2 -> {
                text("转写需要语音识别、人声检测与声纹模型，建议在 Wi-Fi 下载。")
                Models.list.filter { it.id != "whisper" }.forEach { text("${it.name} · ${mb(it.bytes)} · ${Graph.prefs.getString("model_${it.id}_state", "未下载")}") }
                button("下载全部模型") { downloadAll() }
                button("完成", NextWizardAction(this))
            }
            else -> { Graph.prefs.edit().putBoolean("wizard_done", true).commit(); render() }
        }
    }
}

/**
 * One frame of the home mascot's animation: a gentle float and breathing scale, pulsing while
 * recording. Frames chain on the mascot view; a re-rendered mascot restarts at frame 0 and ends
 * the older chain.
 */
fun animateMascot(index: Int, activity: MainActivity, recording: Boolean, scale: Float, offset: Double) {
    val view = activity.window.decorView.findViewWithTag<ImageView>("mascot") ?: return
    if (activity.isFinishing || view.getTag(R.drawable.mascot) != index) return
    view.setTag(R.drawable.mascot, index + 1)
    val breath = 1f + 0.03f * sin(index / 12.0).toFloat() + if (recording) 0.05f * abs(sin(index / 4.0)).toFloat() else 0f
    view.scaleX = scale * breath
    view.scaleY = scale * breath
    view.translationY = (offset * sin(index / 20.0)).toFloat()
    view.postDelayed(MascotFrame(index + 1, activity, recording, scale, offset), 50)
}
