package cn.elteren.recorder

/** 当日简报：概览、分段结果、决策、待办、覆盖范围和提到的人，以 JSON 存于 briefs 表。 */
data class DailyBrief(
    val summary: String = "",
    val parts: List<BriefPart> = emptyList(),
    val decisions: List<BriefItem> = emptyList(),
    val todos: List<BriefItem> = emptyList(),
    val source_range: SourceRange = SourceRange(),
    val people: List<String> = emptyList(),
)
