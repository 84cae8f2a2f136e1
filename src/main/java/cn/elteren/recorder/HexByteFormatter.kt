/*
 * Formats a byte as two lowercase hex digits, so 10 gives 0a.
 */
package cn.elteren.recorder

internal object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = "%02x".format(byte)
}
