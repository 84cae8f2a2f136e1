/*
 * One brief entry; every field has an empty default, so BriefItem() is valid.
 */
package cn.elteren.recorder

data class BriefItem(
    var text: String = "",
    var quote: String = "",
    var owner: String = "",
    var deadline: String = "",
    var source_range: SourceRange = SourceRange()
)
