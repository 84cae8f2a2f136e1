/*
 * Pairs two int bounds, first and last, with a voiced count.
 */
package cn.elteren.recorder

data class VoiceRegion(val first: Int, val last: Int, val voiced: Int)
