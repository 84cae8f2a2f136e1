package cn.elteren.recorder

/**
 * Every field has a default, so BriefPart() builds an empty part with no arguments.
 */
data class BriefPart(
    var summary: String = "",
    var decisions: List<BriefItem> = emptyList(),
    var todos: List<BriefItem> = emptyList(),
    var source_range: SourceRange = SourceRange(),
)
