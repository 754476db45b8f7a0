/*
 * Turns the first 8 bytes of a fingerprint into a 12-character code and groups it with dashes for
 * display. It also canonicalizes a typed code so that it can be compared with fromFingerprint's
 * output by plain string equality.
 */
package com.velvator.galaxylink

/**
 * Short, typeable codes derived from an identity fingerprint, shown in groups
 * of four and compared as canonical strings.
 */
object PairingCode {
    // Crockford base32: uppercase, no I/L/O/U — unambiguous to read off a screen
    // and to type. 5 bits per char.
    const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    const val LENGTH = 12

    /** Derive the visual code from a side's fingerprint. [fingerprint] must be
     *  at least 8 bytes. */
    fun fromFingerprint(fingerprint: ByteArray): String {
        require(fingerprint.size >= 8)
        var v = 0L
        // Packs the bytes big-endian; the mask stops negative bytes from sign-extending over the
        // bits already packed.
        for (i in 0 until 8) v = (v shl 8) or (fingerprint[i].toLong() and 0xFFL)
        // Shifting drops the low 4 of the 64 bits.
        v = v ushr 4 // a clean 60 bits = 12 chars * 5 bits
        val sb = StringBuilder(LENGTH)
        for (i in LENGTH - 1 downTo 0) {
            // The most significant 5-bit group comes first: if the top five bits are 00011, the
            // first character is '3'.
            sb.append(ALPHABET[((v ushr (i * 5)) and 0x1FL).toInt()])
        }
        return sb.toString()
    }

    /** Human-presentation grouping: ABCD-EFGH-IJKL. */
    fun display(code: String): String = code.chunked(4).joinToString("-")

    /**
     * Canonicalize a code the user typed. Returns the raw uppercase Crockford
     * string, or null if it isn't syntactically valid (wrong length or a char
     * outside the alphabet). Folds the usual transcription confusables (I/L→1,
     * O→0). Comparison is a plain equality of two canonical strings.
     */
    fun normalize(input: String): String? {
        // Example: "abcd-efgh-ijkl" becomes "ABCDEFGH1JK1", which is valid; a 'U' is not folded
        // and makes the result null.
        val s = input.uppercase()
            .filterNot { it == '-' || it.isWhitespace() }
            .map { when (it) { 'I', 'L' -> '1'; 'O' -> '0'; else -> it } }
            .joinToString("")
        // The length is checked after dashes and whitespace are stripped, so grouped input is
        // accepted.
        return s.takeIf { it.length == LENGTH && it.all { c -> c in ALPHABET } }
    }
}
