/*
 * Exception carrying a numeric status that SummaryWorker maps to a message and a retry choice.
 */
package cn.elteren.recorder

class SummaryFailure(val status: Int) : Exception()
