/*
 * Masks ID-card, bank-card and mobile numbers in text by keeping a few characters at each end of a
 * match and starring the middle.
 */
package cn.elteren.recorder

/** 脱敏：身份证号、银行卡号、手机号只留首尾几位，中间换成星号。 */
object Redactor {
    private val idCard = Regex("(?<![0-9])[1-9][0-9]{5}(?:19|20)[0-9]{2}(?:0[1-9]|1[0-2])(?:0[1-9]|[12][0-9]|3[01])[0-9]{3}[0-9Xx](?![0-9A-Za-z])")
    private val bankCard = Regex("(?<![0-9])[0-9]{16,19}(?![0-9])")
    private val phone = Regex("(?<![0-9])1[3-9][0-9]{9}(?![0-9])")

    /**
     * An 11-digit phone number with head 3 and tail 4 keeps 7 characters and gets 4 stars; an
     * 18-character ID keeps 10 and gets 8.
     */
    private fun mask(s: String, head: Int, tail: Int) = s.take(head) + "*".repeat(s.length - head - tail) + s.takeLast(tail)

    /**
     * ID cards are masked first because an all-digit 18-character ID also fits the 16 to 19 digit
     * bank-card pattern, and once starred it no longer matches.
     */
    fun apply(text: String): String = text
        .replace(idCard) { mask(it.value, 6, 4) }
        .replace(bankCard) { mask(it.value, 4, 4) }
        .replace(phone) { mask(it.value, 3, 4) }
}
