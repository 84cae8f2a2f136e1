package cn.elteren.recorder

internal object HexByteFormatter : (Byte) -> CharSequence {
    /**
     * Two zero-padded lowercase hex digits, e.g. byte 10 gives 0a, byte -1 gives ff.
     */
    override fun invoke(p1: Byte): CharSequence = "%02x".format(p1)
}
